/*
 * Keeps the monitors it was given in a map keyed by each monitor's runtime class, and writes every
 * tracked metric's tag and fields to the debug log under the MailAnalytics tag.
 */
package ru.pelraro.util.analytics

import kotlin.reflect.KClass
import ru.pelraro.analytics.metric.Metric
import ru.pelraro.appmetricstracker.api.AppMetricsTracker
import ru.pelraro.util.log.Level
import ru.pelraro.util.log.Log
import ru.pelraro.util.log.LogConfig

/** The app's metrics tracker: holds its monitors by class and logs each tracked metric. */
@LogConfig(logLevel = Level.D, logTag = "MailAnalytics")
class MailAppMetricsTracker(vararg monitors: Any) : AppMetricsTracker {
    private val log = Log.getLog(this)
    /**
     * Keys are exact runtime classes, so a monitor is found only by its own class and not by a
     * supertype. If two monitors share a class, the last one wins.
     */
    private val monitors = monitors.associateBy { it::class }

    /**
     * getValue throws NoSuchElementException when no monitor was registered under that class.
     */
    override fun <T : Any> getMonitor(cls: KClass<T>): T = cls.java.cast(monitors.getValue(cls))

    override fun track(metric: Metric) {
        log.d("metric ${metric.tag} ${metric.fields}")
    }
}
