package ru.ok.tracer.crash.report

import java.io.File
import ru.ok.tracer.Tracer

/**
 * The crash report module: log appends a line to the crash log, report stores a non-fatal report
 * (the log lines and the stack trace) in the app's files folder and clears the log.
 */
object TracerCrashReport {
    private val lines = StringBuilder()

    @Synchronized
    fun log(line: String) {
        // No separator is added here, so each caller ends its line with a newline.
        lines.append(line)
    }

    @Synchronized
    fun report(throwable: Throwable) {
        val dir = File(Tracer.context.filesDir, "tracer_reports").apply { mkdirs() }
        File(dir, "non_fatal_${System.nanoTime()}.txt").writeText(lines.toString() + "\n" + throwable.stackTraceToString())
        // The log is cleared only after writeText returns, so a failed write keeps the lines.
        lines.setLength(0)
    }
}
