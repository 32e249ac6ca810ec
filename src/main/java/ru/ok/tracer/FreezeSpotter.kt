/*
 * Measures main-thread stalls by rescheduling a message every 16 ms and recording the gap between
 * runs, while checkFreeze measures the gap since the last run. start must come first so that
 * lastFrameTime holds a real timestamp.
 */
package ru.ok.tracer

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import kotlin.math.max
import ru.ok.tracer.utils.TracerEvents

object FreezeSpotter {
    private val frameIntervalMs = 16L // ~60hz

    private val handler = Handler(Looper.getMainLooper()) { msg: Message ->
        val now = SystemClock.elapsedRealtime()
        maxFreezeMs = max(maxFreezeMs, now - lastFrameTime)
        lastFrameTime = now
        msg.target.sendEmptyMessageDelayed(0, frameIntervalMs)
        true
    }

    @Volatile
    private var lastFrameTime: Long = 0
    @Volatile
    private var maxFreezeMs: Long = 0
    @Volatile
    private var reported: Boolean = false

    fun start() {
        lastFrameTime = SystemClock.elapsedRealtime()
        handler.sendEmptyMessageDelayed(0, frameIntervalMs)
    }

    fun checkFreeze() {
        val now = SystemClock.elapsedRealtime()
        val freezeMs = now - lastFrameTime
        // A gap over 5000 ms is reported once; for example, a last tick at 1000 and a check at
        // 7200 give 6200. Later calls only update and report the maximum.
        if (freezeMs > 5000 && !reported) {
            TracerEvents.reportFreeze(freezeMs.toInt())
            reported = true
        } else {
            maxFreezeMs = max(maxFreezeMs, freezeMs)
            TracerEvents.reportMaxFreeze(maxFreezeMs.toInt())
        }
    }
}
