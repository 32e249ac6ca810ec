package ru.ok.tracer.crash.report

import java.io.File
import ru.ok.tracer.Tracer

/**
 * The crash report module: f appends a line to the crash log, g stores a non-fatal report (the log
 * lines and the stack trace) in the app's files folder and clears the log.
 */
object TracerCrashReport {
    private val log = StringBuilder()

    @Synchronized
    fun f(line: String) {
        log.append(line)
    }

    @Synchronized
    fun g(throwable: Throwable) {
        val dir = File(Tracer.context.filesDir, "tracer_reports").apply { mkdirs() }
        File(dir, "non_fatal_${System.nanoTime()}.txt").writeText(log.toString() + "\n" + throwable.stackTraceToString())
        log.setLength(0)
    }
}
