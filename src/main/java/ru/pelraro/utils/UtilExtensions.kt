/*
 * Formats a byte count for display. It uses Locale.US, so the decimal separator is a dot whatever
 * the device's language.
 */
package ru.pelraro.utils

import java.util.Locale

/** 512 gives "512 B", 1536 gives "1.5 KB", 26214400 gives "25.0 MB". */
fun Long.formatSize(): String {
    if (this < 1024) return "$this B"
    val units = listOf("KB", "MB", "GB")
    var value = this / 1024.0
    var unit = 0
    // Stops at GB, so two terabytes shows as "2048.0 GB".
    while (value >= 1024 && unit < units.size - 1) {
        value /= 1024
        unit++
    }
    return String.format(Locale.US, "%.1f %s", value, units[unit])
}
