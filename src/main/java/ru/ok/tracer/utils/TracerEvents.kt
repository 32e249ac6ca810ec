/*
 * Appends freeze durations in milliseconds to the crash log, one newline-ended line each.
 */
package ru.ok.tracer.utils

import ru.ok.tracer.crash.report.TracerCrashReport

object TracerEvents {
    fun reportFreeze(ms: Int) {
        TracerCrashReport.log("freeze: $ms ms\n")
    }

    fun reportMaxFreeze(ms: Int) {
        TracerCrashReport.log("max freeze: $ms ms\n")
    }
}
