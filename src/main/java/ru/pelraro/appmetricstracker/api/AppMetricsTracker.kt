/*
 * Declares the metrics tracker and keeps named start-up timestamps in a concurrent map, so any
 * thread may record or read them.
 */
package ru.pelraro.appmetricstracker.api

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import ru.pelraro.analytics.metric.Metric
import ru.pelraro.util.log.Log

interface AppMetricsTracker {
    fun <T : Any> getMonitor(cls: KClass<T>): T

    fun track(metric: Metric)
}

/** Named timestamps of the app's start and the time passed since them. */
object TimeTracker {
    private val log = Log.getLog(this)
    private val timestamps = ConcurrentHashMap<String, Long>()

    @JvmStatic
    fun putTimestamp(key: String) {
        timestamps[key] = System.currentTimeMillis()
    }

    @JvmStatic
    fun getTimestamp(key: String): Long = timestamps[key] ?: 0L

    @JvmStatic
    fun trackSince(tag: String, since: Long, flag: Boolean): Long {
        val elapsed = System.currentTimeMillis() - since
        log.d("$tag: $elapsed ms")
        return elapsed
    }
}
