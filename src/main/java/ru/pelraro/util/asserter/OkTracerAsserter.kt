/*
 * Sends assertion reports to the Tracer crash reporter off the calling thread. Each report
 * launches a coroutine on the Default dispatcher. Under a lock on TracerCrashReport, that
 * coroutine logs the description's non-blank lines, then the message, then reports the throwable.
 */
package ru.pelraro.util.asserter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.ok.tracer.crash.report.TracerCrashReport

class OkTracerAsserter : Asserter {
    /**
     * Description entries equal to any of these are dropped before logging, so empty lines never
     * reach the report.
     */
    private val ignoredLines: List<String?> = listOf("", null, "\n")

    private val scope = CoroutineScope(Dispatchers.Default + Job())

    private fun makeReport(
        message: String,
        throwable: Throwable,
        description : Asserter.Description,
    ) {
        scope.launch {
            // The description lines and message are written before the throwable is sent, so they
            // go out together with that report; the lock keeps another report's lines out.
            synchronized(TracerCrashReport) {
                printReport(message, description)
                TracerCrashReport.report(throwable)
            }
        }
    }

    private fun printReport(
        message: String,
        description : Asserter.Description
    ) {
        val visitor = IterableVisitor()
        description.accept(visitor)
        visitor.iterable
            .toMutableList()
            .apply {
                removeAll(ignoredLines)
            }.forEach {
                TracerCrashReport.log("$it\n")
            }

        TracerCrashReport.log(message)
    }

    override fun report(message: String, description : Asserter.Description) {
        // A fresh RuntimeException captures the stack of this call, so the report points at where
        // the assertion fired even when no cause exists.
        makeReport(message, RuntimeException(), description)
    }

    override fun report(message: String, cause: Throwable, description : Asserter.Description) {
        makeReport(message, cause, description)
    }
}
