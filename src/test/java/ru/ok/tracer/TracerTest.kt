/*
 * Checks the crash-reporting library's conditions, its core configuration, and the reports it
 * writes for freezes and failed assertions, all under Robolectric. Reports land as files in the
 * app's tracer_reports folder. clearLog forces out whatever earlier steps logged and deletes the
 * result, so each test that reads a report finds only its own.
 */
package ru.ok.tracer

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import ru.ok.tracer.crash.report.TracerCrashReport
import ru.pelraro.app.AppModule
import ru.pelraro.app.TestWorld
import ru.pelraro.ui.addressbook.AddressBookActivity
import ru.pelraro.util.asserter.Asserter

@RunWith(RobolectricTestRunner::class)
class TracerTest {
    /**
     * listFiles returns null while the folder does not exist; orEmpty turns that into an empty
     * array.
     */
    private fun reports() = File(TestWorld.app.filesDir, "tracer_reports").listFiles().orEmpty()

    /** Starts from an empty crash log: what earlier runs logged goes into a report that is dropped. */
    private fun clearLog() {
        TracerCrashReport.report(RuntimeException())
        reports().forEach { it.delete() }
    }

    @Test
    fun conditionsBuildFindAndKeepEveryFieldWhenWrittenAndRead() {
        // A condition without a probability fails to build, and the exception message names that
        // field.
        val error = runCatching { Condition.Builder().setTag("t").setStartEvent("s").build() }.exceptionOrNull()
        assertEquals("probability is null", error?.message)
        val never = Condition.createAppStart(0, 10)
        val always = Condition.createAppStartUi(100, 20, 3)
        val conditions = Conditions(listOf(never, always))
        // findByStartEvent returns the condition whose start event matches, and null for an event
        // that no condition starts on.
        assertEquals(always, conditions.findByStartEvent("app_start_begin"))
        assertNull(conditions.findByStartEvent("app_freeze"))

        // Round trip through the binary form: what is read back must equal what was written,
        // including the tag limit of 3.
        val bytes = ByteArrayOutputStream().also { Conditions.write(DataOutputStream(it), conditions) }.toByteArray()
        val read = Conditions.read(DataInputStream(ByteArrayInputStream(bytes)))
        assertEquals(always, read.findByStartEvent("app_start_begin"))
        assertEquals(3, read.findByStartEvent("app_start_begin")!!.tagLimit)

        // Writes a stream by hand in version 2's layout, holding one condition with tag "t", start
        // event "s" and no tag limit field. Reading it must give a tag limit of -1.
        val version2 = ByteArrayOutputStream().also {
            DataOutputStream(it).apply { writeInt(2); writeInt(1); writeUTF("t"); writeLong(100); writeUTF("s"); writeUTF("i"); writeLong(5) }
        }.toByteArray()
        assertEquals(-1, Conditions.read(DataInputStream(ByteArrayInputStream(version2))).findByStartEvent("s")!!.tagLimit)
    }

    @Test
    fun coreConfigurationComesFromTheTracerElseFromStorage() {
        // Only debug_upload is stored, so the other stored values read as null and the host falls
        // back to its default.
        TestWorld.app.getSharedPreferences("tracer_config_core", 0).edit().putBoolean("debug_upload", true).commit()
        val stored = CoreTracerConfiguration.load()
        assertTrue(stored.isDebugUpload)
        assertEquals("https://api-hprof.example", stored.host)
        assertEquals(mapOf("enabled" to null, "host" to null, "custom_app_key" to null, "debug_upload" to true), stored.values)

        val registered = CoreTracerConfiguration.Builder().withDebugUpload(false).build()
        // Once a configuration is registered through Tracer.init, load returns that very instance
        // instead of reading storage.
        Tracer.init(TestWorld.app, registered)
        assertTrue(CoreTracerConfiguration.load() === registered)
    }

    @Test
    fun aStallOverFiveSecondsIsReportedOnceAsAFreezeWhenAnActivityPauses() {
        // setup leaves the activity resumed. The log is cleared only after that, so start-up work
        // does not appear in the report.
        val controller = Robolectric.buildActivity(AddressBookActivity::class.java).setup()
        clearLog()
        // The clock jumps 6000 ms while the activity is resumed, and the pause that follows is
        // what reports the stall.
        ShadowSystemClock.advanceBy(Duration.ofMillis(6000))
        controller.pause().resume()
        TestWorld.idle()
        ShadowSystemClock.advanceBy(Duration.ofMillis(5500))
        controller.pause()
        // Reporting a crash flushes everything logged so far into one report file.
        TracerCrashReport.report(RuntimeException("report"))
        val log = reports().single().readText()
        // The back-reference \1 requires the max-freeze line to repeat the first freeze's number.
        // Together with range.first == 0, the report must open with exactly one freeze line
        // between 6000 and 6100 ms, so the later 5500 ms stall adds no freeze line of its own.
        val freeze = Regex("freeze: (\\d+) ms\nmax freeze: \\1 ms\n").find(log)
        assertTrue(log, freeze?.range?.first == 0 && freeze.groupValues[1].toInt() in 6000..6100)
    }

    @Test
    fun assertionReportsWriteTheDescriptionWithoutBlankLinesThenTheThrowable() {
        clearLog()
        // The description mixes an empty line, a null and a lone newline. The expected report
        // keeps only "first" and "second", then the message, then the throwable.
        AppModule.asserter().report("broken", IllegalStateException("cause"), Asserter.Description("first", "", null, "\n", "second"))
        // The report file may be written off the test thread, so the test polls for up to five
        // seconds.
        val deadline = System.currentTimeMillis() + 5000
        while (reports().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val report = reports().single().readText()
        assertTrue(report, report.startsWith("first\nsecond\nbroken\njava.lang.IllegalStateException: cause"))
    }
}
