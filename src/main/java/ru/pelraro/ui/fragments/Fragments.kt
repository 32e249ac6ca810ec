package ru.pelraro.ui.fragments

import android.content.Context

interface AttachMoneyViewModel {
    fun isInvalid(): Boolean
}

/** Counts how often address suggestions were shown. */
fun interface ShowCounter {
    fun onShown()
}

object ShowCounters {
    @JvmStatic
    fun from(context: Context): ShowCounter {
        val prefs = context.applicationContext.getSharedPreferences("show_counters", Context.MODE_PRIVATE)
        return ShowCounter { prefs.edit().putInt("suggestions", prefs.getInt("suggestions", 0) + 1).apply() }
    }
}
