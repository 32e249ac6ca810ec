package ru.pelraro.ui.fragments.mailbox

import android.content.Context
import androidx.recyclerview.widget.DefaultItemAnimator
import ru.pelraro.util.log.Log

class SimpleAnimation : DefaultItemAnimator()

/** Times the app's user-visible operations and logs their start. */
class PerformanceMonitor private constructor() {
    private val sendMessageTimer = Timer("send_message")

    fun getSendMessageTimer() = sendMessageTimer

    class Timer(private val name: String) {
        var startedAt = 0L
            private set

        fun start() {
            startedAt = System.currentTimeMillis()
            log.d("$name started")
        }
    }

    companion object {
        private val log = Log.getLog(PerformanceMonitor::class.java)
        private val instance = PerformanceMonitor()

        @JvmStatic
        fun from(context: Context) = instance
    }
}
