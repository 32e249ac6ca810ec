/*
 * Starts the app-wide services in a fixed order inside onCreate. Tracer.init must run before
 * anything reads Tracer.context, and the lifecycle callbacks see only activities created after
 * they are registered. WorkManager obtains its configuration from getWorkManagerConfiguration,
 * which relies on the injected factory.
 */
package ru.pelraro.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.work.Configuration
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import ru.ok.tracer.FreezeSpotter
import ru.ok.tracer.Tracer
import ru.pelraro.analytics.monitor.SessionMonitor
import ru.pelraro.appmetricstracker.api.AppMetricsTracker
import ru.pelraro.appmetricstracker.api.TimeTracker
import ru.pelraro.portal.Features
import ru.pelraro.portal.features.CloudPickerFeature

/**
 * Sets going the tracer and its freeze spotting, the session monitor that the metrics read, the
 * mini cloud picker and WorkManager with the app's worker factory.
 */
@HiltAndroidApp(Application::class)
class MailApplication : Hilt_MailApplication(), Configuration.Provider {
    @Inject
    lateinit var workerFactory: MailWorkerFactory

    @Inject
    lateinit var metricsTracker: AppMetricsTracker

    override fun onCreate() {
        // Taken before super.onCreate, so the measured start includes Hilt's injection of the
        // fields below.
        TimeTracker.putTimestamp("mail_application_init_start")
        super.onCreate()
        // Passes no configurations, so Tracer.configurations() stays empty.
        Tracer.init(this)
        FreezeSpotter.start()
        // Registers the singleton tracker's SessionMonitor, so the cold or warm state that the
        // metrics read comes from this instance.
        registerActivityLifecycleCallbacks(metricsTracker.getMonitor(SessionMonitor::class))
        registerActivityLifecycleCallbacks(FreezeCheck)
        Features.register(CloudPickerFeature::class.java, CloudPickerFeature { it.getStringExtra("cloud_files_tag") })
    }

    /**
     * Workers created through this configuration come from MailWorkerFactory; Hilt has filled
     * workerFactory during super.onCreate.
     */
    override fun getWorkManagerConfiguration() = Configuration.Builder().setWorkerFactory(workerFactory).build()

    /** Checks for a main-thread freeze whenever an activity pauses. */
    private object FreezeCheck : ActivityLifecycleCallbacks {
        // Runs at every pause, whenever the user leaves an activity or moves to another one.
        override fun onActivityPaused(activity: Activity) = FreezeSpotter.checkFreeze()
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
