/*
 * Checks which timing metrics AppMetricsTrackerUtils logs for mails opened from push and mails
 * shown at start. Each test reads the MailAnalytics log, keeping lines that start with "metric".
 * The tracker and data manager come from the application object. Activities built with Robolectric
 * supply the start state.
 */
package ru.pelraro.util.analytics

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import ru.pelraro.app.MailApplication
import ru.pelraro.app.TestWorld
import ru.pelraro.data.entities.MailMessageContent
import ru.pelraro.logic.content.impl.CommonDataManager
import ru.pelraro.ui.addressbook.AddressBookActivity

@RunWith(RobolectricTestRunner::class)
class MetricsTest {
    private val tracker get() = (TestWorld.app as MailApplication).metricsTracker
    private val dataManager get() = CommonDataManager.from(TestWorld.app)

    /**
     * Keeps only metric lines, so other analytics events do not disturb counts.
     */
    private fun metrics() = ShadowLog.getLogsForTag("MailAnalytics").map { it.msg }.filter { it.startsWith("metric") }

    @Before
    fun signIn() {
        // Starts TestWorld and stops it, leaving its set-up in place without running it.
        TestWorld.start().stop()
    }

    @Test
    fun aMailFromPushIsTrackedOnTheFirstEntryOnlyAndNotWithoutABody() {
        val controller = Robolectric.buildActivity(AddressBookActivity::class.java).setup()
        val activity = controller.get()
        // An empty body logs no metric.
        AppMetricsTrackerUtils.trackMailFromPush("push", MailMessageContent("7", "", false), tracker, dataManager, activity)
        assertEquals(emptyList<String>(), metrics())

        AppMetricsTrackerUtils.trackMailFromPushAt("push", MailMessageContent("7", "<p>Hi</p>", true), tracker, dataManager, activity, 5200)
        val metric = metrics().single()
        assertTrue(metric, metric.startsWith("metric push {elapsed_ms="))
        // body_length is the character count of "<p>Hi</p>", which is 9.
        assertTrue(metric, metric.endsWith("init_state=cold_start, transport_type=http, body_length=9, from_cache=true}"))

        Robolectric.buildActivity(AddressBookActivity::class.java).setup()
        // A second activity and the same mail add nothing, so the count stays 1.
        AppMetricsTrackerUtils.trackMailFromPush("push", MailMessageContent("7", "<p>Hi</p>", true), tracker, dataManager, activity)
        assertEquals(1, metrics().size)
    }

    @Test
    fun mailsFromStartAreTrackedSinceTheAppsInitWithoutActivityAsMinusOne() {
        // With no activity, elapsed_ms is logged as -1.
        AppMetricsTrackerUtils.trackMailsFromStart("start", tracker, dataManager, null)
        assertEquals("metric start {elapsed_ms=-1, init_state=cold_start, transport_type=http}", metrics().single())

        val controller = Robolectric.buildActivity(AddressBookActivity::class.java).setup()
        // Pausing, stopping and starting again makes the start state warm_start.
        controller.pause().stop().start()
        AppMetricsTrackerUtils.trackMailsFromStart("start", tracker, dataManager, controller.get())
        // The elapsed time is also written under TimeTracker as "start: N ms".
        assertTrue(ShadowLog.getLogsForTag("TimeTracker").any { it.msg.matches(Regex("start: \\d+ ms")) })
        assertTrue(metrics()[1], metrics()[1].endsWith("init_state=warm_start, transport_type=http}"))
    }
}
