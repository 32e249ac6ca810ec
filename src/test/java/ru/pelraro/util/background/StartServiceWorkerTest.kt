/*
 * Runs StartServiceWorker through WorkManager under Robolectric and checks three things: its final
 * work state, what reached the test server, and the analytics log lines. run wraps an intent in
 * the worker's params and enqueues a one-time request, then polls. Robolectric records service
 * starts instead of running them, so on each pass the loop hands any recorded start to a freshly
 * built SendMailService, idles TestWorld and reads the work state. events reads back the messages
 * logged under the MailAnalytics tag.
 */
package ru.pelraro.util.background

import android.content.Intent
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import ru.pelraro.app.TestWorld
import ru.pelraro.data.entities.SendMessagePersistParamsImpl
import ru.pelraro.logic.sendmessage.SendMailService
import ru.pelraro.march.internal.work.WorkerParametersExtension
import ru.pelraro.utils.serialization.SerializableIntent

@RunWith(RobolectricTestRunner::class)
class StartServiceWorkerTest {
    private fun run(intent: Intent): WorkInfo.State {
        val params = StartServiceWorker.Params().apply { this.intent = SerializableIntent(intent) }
        val request = OneTimeWorkRequestBuilder<StartServiceWorker>().setInputData(WorkerParametersExtension.toInputData(params)).build()
        val workManager = WorkManager.getInstance(TestWorld.app)
        workManager.enqueue(request)
        // The wait is capped at 20 seconds of wall time, with 20 ms sleeps between passes; if the
        // work never finishes, the test fails with an error.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            // nextStartedService removes one recorded start each time it is called, so each pass
            // handles at most one service intent.
            shadowOf(TestWorld.app as android.app.Application).nextStartedService?.let {
                Robolectric.buildIntentService(SendMailService::class.java, it).create().handleIntent()
            }
            TestWorld.idle()
            val state = workManager.getWorkInfoById(request.id).get().state
            // isFinished is true for SUCCEEDED, FAILED and CANCELLED, so any of the three ends the
            // wait and is returned.
            if (state.isFinished) return state
            Thread.sleep(20)
        }
        error("the worker did not finish")
    }

    /**
     * Only the message text of each log line is kept, so the tests compare plain strings.
     */
    private fun events() = ShadowLog.getLogsForTag("MailAnalytics").map { it.msg }

    @Test
    fun theWorkerStartsTheServiceAndSucceedsWhenTheServiceIsDone() {
        val server = TestWorld.start()
        val params = SendMessagePersistParamsImpl().apply { to = "bob@mail.example"; subject = "From the worker" }
        val intent = Intent(TestWorld.app, SendMailService::class.java).putExtra("params", params)
        assertEquals(WorkInfo.State.SUCCEEDED, run(intent))
        // single() also fails the test if the server stored no message or more than one.
        assertEquals("From the worker", server.list("/messages").single().getString("subject"))
        // The replace turns the first string into "event workerStarted StartServiceWorker".
        // containsAll ignores order and any other logged events.
        assertTrue(events().containsAll(listOf("event workerStarted, StartServiceWorker".replace(", ", " "), "event workerSuccess StartServiceWorker")))
    }

    @Test
    fun theWorkerFailsWhenTheServiceCanNotBeStarted() {
        TestWorld.start()
        // The intent has only an action and no component, so the test expects the worker to fail
        // and log the error checked next.
        assertEquals(WorkInfo.State.FAILED, run(Intent("com.my.mail.action.NOTHING")))
        assertTrue(events().any { it.startsWith("event workerError StartServiceWorker, The intent names no service") })
    }
}
