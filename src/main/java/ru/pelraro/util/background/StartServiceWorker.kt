/*
 * Runs a background-service start as a WorkManager job. The worker reads a serialized Intent from
 * its parameters when it is built. In doWork it checks the DataManager, hands the intent to
 * startService, awaits the command result and maps success or failure to the WorkManager result,
 * reporting each step to analytics. StartServiceCommand does the actual start: it launches the
 * service through BackgroundServiceStarter and blocks until the service's callback fires or the
 * timeout passes.
 */
package ru.pelraro.util.background

import android.content.Context
import android.content.Intent
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.inject.Provider
import ru.pelraro.analytics.MailAppAnalytics
import ru.pelraro.logic.content.DataManager
import ru.pelraro.logic.content.impl.DataManagerChecker
import ru.pelraro.mailbox.cmd.Command
import ru.pelraro.mailbox.cmd.CommandExecutor
import ru.pelraro.mailbox.cmd.CommandStatus
import ru.pelraro.mailbox.cmd.ExecutorSelector
import ru.pelraro.march.internal.work.CustomWorkerParameters
import ru.pelraro.march.internal.work.WorkerParametersExtension
import ru.pelraro.util.log.Level
import ru.pelraro.util.log.Log
import ru.pelraro.util.log.LogConfig
import ru.pelraro.utils.SafetyDependenciesProvider
import ru.pelraro.utils.SdkUtils
import ru.pelraro.utils.serialization.SerializableIntent

@HiltWorker
@LogConfig(logLevel = Level.D, logTag = "StartServiceWorker")
class StartServiceWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted workerParameters: WorkerParameters,
    private val dataManager: Provider<DataManager>,
    private val analytics: Provider<MailAppAnalytics>,
    private val provider: SafetyDependenciesProvider
) : CoroutineWorker(context, workerParameters) {

    /**
     * Carries the intent into the worker; whoever enqueues the work must set it.
     */
    class Params : CustomWorkerParameters() {
        var intent by serializable<SerializableIntent>()
    }

    companion object {
        private val log = Log.getLog(BackgroundServiceStarter::class.java)
    }

    /**
     * Read once at construction; the !! throws if the params hold no intent, so the worker fails
     * before doWork runs.
     */
    private val intent: Intent = WorkerParametersExtension
        .getParams(workerParameters, Params())
        .intent!!
        .value()

    override suspend fun doWork(): Result {
        val analytics = provider.provide(this.analytics)
        analytics.workerStarted(javaClass.simpleName)
        val manager = provider.provide(dataManager)
        DataManagerChecker(manager).check()
        val result = manager.startService(intent).await()
        val name = javaClass.simpleName
        // The fully qualified name tells the command's Result apart from WorkManager's Result,
        // which this method returns.
        return when (val commandResult = result.result) {
            is ru.pelraro.mailbox.cmd.Result.Success -> {
                provider.provide(this.analytics).workerSuccess(name)
                Result.success()
            }

            is ru.pelraro.mailbox.cmd.Result.Failure -> {
                provider.provide(this.analytics).workerError(name, commandResult.error?.localizedMessage)
                Result.failure()
            }
        }
    }

    class StartServiceCommand(private val mContext: Context, intent: Intent?) : Command<Intent, CommandStatus<*>>(intent) {
        private val latch = CountDownLatch(1)

        // Blocks until the started service signals completion or 30 seconds pass
        private fun awaitLatch() {
            try {
                latch.await(30L, TimeUnit.SECONDS)
            } catch (e: InterruptedException) {
                log.e("Background service works long time", e)
            }
        }

        override fun onExecute(executorSelector: ExecutorSelector): CommandStatus<*> {

            // The callback lambda is the only place the latch is counted down.
            BackgroundServiceStarter(SdkUtils.getSdkVersion()).start(mContext, params) { latch.countDown() }
            // Returns OK whether the callback released the latch or the 30-second wait ran out,
            // since awaitLatch ignores the await result; the executor's thread stays blocked
            // meanwhile.
            awaitLatch()
            return CommandStatus.OK()
        }

        override fun selectCodeExecutor(executorSelector: ExecutorSelector): CommandExecutor =
            executorSelector.commandGroupExecutor
    }
}
