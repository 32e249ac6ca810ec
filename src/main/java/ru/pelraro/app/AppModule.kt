/*
 * Tells Hilt how to build the app's singletons, the mini app interactor for each view model, and
 * the app's workers. One MailAnalytics instance serves both analytics interfaces. MiniappModule
 * reads the mini app's init data from the view model's saved state, and MailWorkerFactory builds
 * StartServiceWorker through the assisted factory.
 */
package ru.pelraro.app

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import dagger.Module
import dagger.Provides
import dagger.assisted.AssistedFactory
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ViewModelComponent
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Inject
import javax.inject.Singleton
import ru.pelraro.analytics.MailAppAnalytics
import ru.pelraro.analytics.monitor.SessionMonitor
import ru.pelraro.appmetricstracker.api.AppMetricsTracker
import ru.pelraro.logic.content.DataManager
import ru.pelraro.logic.content.impl.CommonDataManager
import ru.pelraro.marusia.MarusiaInteractor
import ru.pelraro.marusia.MarusiaInteractorImpl
import ru.pelraro.miniapp.MiniappAnalytics
import ru.pelraro.miniapp.interaction.VkAuthInteractor
import ru.pelraro.miniapp.interaction.VkAuthInteractorImpl
import ru.pelraro.miniapp.interaction.VkMiniappInteractor
import ru.pelraro.miniapp.interaction.VkMiniappInteractorImpl
import ru.pelraro.portal.PortalManager
import ru.pelraro.util.analytics.MailAnalytics
import ru.pelraro.util.analytics.MailAppMetricsTracker
import ru.pelraro.util.asserter.Asserter
import ru.pelraro.util.asserter.OkTracerAsserter
import ru.pelraro.util.background.StartServiceWorker

/** Binds each interface of the app to the class that implements it. */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    /**
     * Unscoped, so each injection asks CommonDataManager.from again.
     */
    @Provides
    fun dataManager(@ApplicationContext context: Context): DataManager = CommonDataManager.from(context)

    /**
     * Scoped to the singleton component, so the two interface bindings below hand out this one
     * object.
     */
    @Provides
    @Singleton
    fun analytics() = MailAnalytics()

    @Provides
    fun mailAppAnalytics(analytics: MailAnalytics): MailAppAnalytics = analytics

    @Provides
    fun miniappAnalytics(analytics: MailAnalytics): MiniappAnalytics = analytics

    @Provides
    fun asserter(): Asserter = OkTracerAsserter()

    @Provides
    fun marusiaInteractor(dataManager: DataManager, portalManager: PortalManager): MarusiaInteractor =
        MarusiaInteractorImpl(dataManager, portalManager)

    /**
     * One tracker, and with it one SessionMonitor, for the app's life; MailApplication asks this
     * tracker for its monitor and registers it for activity callbacks.
     */
    @Provides
    @Singleton
    fun metricsTracker(): AppMetricsTracker = MailAppMetricsTracker(SessionMonitor())

    /**
     * VkAuthInteractorImpl is built through its own injectable constructor; this only exposes it
     * under the interface.
     */
    @Provides
    fun vkAuthInteractor(interactor: VkAuthInteractorImpl): VkAuthInteractor = interactor
}

/**
 * Scoped per view model. For an activity's view model the SavedStateHandle starts with the
 * launching intent's extras, so the key matches MiniappScreen.EXTRA_INIT_DATA, and absent data
 * becomes an empty string.
 */
@Module
@InstallIn(ViewModelComponent::class)
object MiniappModule {
    /** The mini app that the screen's launching intent names. */
    @Provides
    fun vkMiniappInteractor(handle: SavedStateHandle): VkMiniappInteractor =
        VkMiniappInteractorImpl(handle.get<String>(MiniappScreen.EXTRA_INIT_DATA).orEmpty())
}

/**
 * Dagger generates the implementation: the context and worker parameters are passed at call time,
 * and any other constructor dependencies of StartServiceWorker are injected.
 */
@AssistedFactory
interface StartServiceWorkerFactory {
    fun create(context: Context, workerParameters: WorkerParameters): StartServiceWorker
}

class MailWorkerFactory @Inject constructor(private val startServiceWorkerFactory: StartServiceWorkerFactory) : WorkerFactory() {
    /**
     * Returning null for any other class name lets WorkManager fall back to creating that worker
     * with its default factory.
     */
    override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters): ListenableWorker? =
        if (workerClassName == StartServiceWorker::class.java.name) startServiceWorkerFactory.create(appContext, workerParameters) else null
}
