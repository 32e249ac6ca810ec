/*
 * Records two startup-speed metrics for opening mail: one for a mail opened from a push, and one
 * for the mail list from start. Both public paths fetch the SessionMonitor from the tracker and
 * send a metric only when isFirstActivityEntry allows it. Each metric is tagged with the monitor's
 * cold or warm init state and the profile's transport type. Elapsed time comes from TimeTracker
 * timestamps chosen by that state, and is -1 when no activity is given.
 */
package ru.pelraro.util.analytics

import android.app.Activity
import java.util.Locale
import ru.pelraro.analytics.metric.MailFromPushMetric
import ru.pelraro.analytics.metric.MailsFromStartSpeedMetric
import ru.pelraro.analytics.monitor.BaseSessionMonitor
import ru.pelraro.analytics.monitor.SessionMonitor
import ru.pelraro.appmetricstracker.api.AppMetricsTracker
import ru.pelraro.appmetricstracker.api.TimeTracker
import ru.pelraro.data.entities.MailMessageContent
import ru.pelraro.logic.content.DataManager
import ru.pelraro.util.log.Level
import ru.pelraro.util.log.Log
import ru.pelraro.util.log.LogConfig

@LogConfig(logLevel = Level.D, logTag = "AppMetricsTracker")
object AppMetricsTrackerUtils {
    private val log = Log.getLog(this)

    @JvmStatic
    fun trackMailFromPush(tag: String, messageContent: MailMessageContent, metricsTracker: AppMetricsTracker, dataManager: DataManager, currentActivity: Activity?) {
        // No eventTime is passed, so the default of the current wall-clock time applies.
        trackMailFromPushAt(tag, messageContent, metricsTracker, dataManager, currentActivity)
    }

    @JvmStatic
    @JvmOverloads
    fun trackMailFromPushAt(
        tag: String,
        messageContent: MailMessageContent,
        metricsTracker: AppMetricsTracker,
        dataManager: DataManager,
        currentActivity: Activity?,
        eventTime: Long = System.currentTimeMillis()
    ) {
        val content = messageContent.formattedBodyHtml
        // A mail with an empty HTML body is only logged and never measured, and this check comes
        // before any monitor lookup.
        if (content.isEmpty()) {
            log.w("There is no content to track for ${messageContent.id}")
            return
        }
        val monitor = metricsTracker.getMonitor(SessionMonitor::class)
        if (isFirstActivityEntry(monitor, currentActivity)) {
            val transportType = dataManager.getMailboxContext().getProfile().transportType.name.lowercase(Locale.ROOT)
            val initState = monitor.initState
            // With a null activity isFirstActivityEntry returns true, so the metric is still sent
            // but carries -1 as its time.
            metricsTracker.track(
                MailFromPushMetric(
                    tag,
                    currentActivity?.let { elapsedSinceInitState(eventTime, initState) } ?: -1,
                    initState.eventName,
                    transportType,
                    messageContent.formattedBodyHtml.length,
                    messageContent.isFromCache
                )
            )
        }
    }

    @JvmStatic
    fun trackMailsFromStart(
        tag: String,
        metricsTracker: AppMetricsTracker,
        dataManager: DataManager,
        currentActivity: Activity?
    ) {
        val monitor = metricsTracker.getMonitor(SessionMonitor::class)
        if (isFirstActivityEntry(monitor, currentActivity)) {
            val transportType = dataManager.getMailboxContext().getProfile().transportType.name.lowercase(Locale.ROOT)
            val initState = monitor.initState
            // Unlike the push path, time here is measured by TimeTracker.trackSince under the same
            // tag rather than subtracted locally; -1 again marks a missing activity.
            metricsTracker.track(
                MailsFromStartSpeedMetric(
                    tag,
                    currentActivity?.let { trackerElapsedSinceInit(tag, initState) } ?: -1,
                    initState.eventName,
                    transportType
                )
            )
        }
    }

    /**
     * Subtracts the state's start mark from eventTime: for COLD, with eventTime 5000 and
     * mail_application_init_start at 1200, the result is 3800; WARM measures from
     * read_activity_create instead. The when is exhaustive, so a new State value will not compile
     * until it is handled here.
     */
    private fun elapsedSinceInitState(eventTime: Long, state: BaseSessionMonitor.State) =
        when (state) {
            BaseSessionMonitor.State.COLD -> eventTime - TimeTracker.getTimestamp("mail_application_init_start")
            BaseSessionMonitor.State.WARM -> eventTime - TimeTracker.getTimestamp("read_activity_create")
        }

    /**
     * WARM starts from first_activity_create here, not from read_activity_create as in
     * elapsedSinceInitState, so the two metrics use different warm starting points.
     */
    private fun trackerElapsedSinceInit(tag: String, state: BaseSessionMonitor.State) =
        when (state) {
            BaseSessionMonitor.State.COLD -> TimeTracker.trackSince(
                tag,
                TimeTracker.getTimestamp("mail_application_init_start"),
                false
            )

            BaseSessionMonitor.State.WARM -> TimeTracker.trackSince(
                tag,
                TimeTracker.getTimestamp("first_activity_create"),
                false
            )
        }

    /**
     * True for a null activity; otherwise true only when the monitor reports both
     * wasFirstEnteredActivity and enteredActivityOnce for this activity's class.
     */
    private fun isFirstActivityEntry(
        sessionMonitor: SessionMonitor,
        currentActivity: Activity?
    ) = currentActivity?.let {
        sessionMonitor.run {
            val activityClass = it::class.java
            val wasFirstEntered = wasFirstEnteredActivity(activityClass)
            val enteredOnce = enteredActivityOnce(activityClass)
            wasFirstEntered && enteredOnce
        }
    } ?: true
}
