/*
 * Reads remote configuration values from the settings SharedPreferences, with a default for every
 * key. Each getter reads the preferences again, so a changed value is seen on the next call. The
 * repository builds a Configuration from the application context.
 */
package ru.pelraro.config

import android.content.Context
import android.content.SharedPreferences

/** The app's remote configuration, kept in the settings. */
class Configuration(private val settings: SharedPreferences) {
    class BigBundleSaveConfig(val isEnabled: Boolean, val maxSize: Int)

    class Schedule(val defaultDelayMinutes: Long, val defaultTabName: String)

    /**
     * Defaults: enabled, with a maximum size of 500000.
     */
    fun getBigBundleSaveConfig() = BigBundleSaveConfig(
        settings.getBoolean("big_bundle_save_enabled", true), settings.getInt("big_bundle_max_size", 500_000)
    )

    /**
     * Defaults: 60 minutes and the tab named date.
     */
    fun getSchedule() = Schedule(settings.getLong("schedule_default_delay_minutes", 60), settings.getString("schedule_default_tab", "date")!!)

    /** Sticker packs as "pack:sticker,sticker" entries. */
    fun getStickerPacks(): List<String> = settings.getString("sticker_packs", "classic:smile,wink,heart,star")!!.split(';')
}

class ConfigurationRepository private constructor(private val context: Context) {
    /**
     * Builds a new Configuration over the file named settings on each call.
     */
    fun getConfiguration() = Configuration(context.getSharedPreferences("settings", Context.MODE_PRIVATE))

    companion object {
        @JvmStatic
        fun from(context: Context) = ConfigurationRepository(context.applicationContext)
    }
}
