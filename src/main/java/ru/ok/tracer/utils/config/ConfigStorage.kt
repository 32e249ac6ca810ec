package ru.ok.tracer.utils.config

import android.content.Context
import ru.ok.tracer.Tracer
import ru.ok.tracer.TracerFeature

/** Per-feature values from the tracer's SharedPreferences; null when a value is absent. */
object ConfigStorage {
    /**
     * One preferences file per feature name, for example "tracer_config_core" for FeatureCore.
     */
    private fun prefs(feature: TracerFeature) =
        Tracer.context.getSharedPreferences("tracer_config_${feature.name}", Context.MODE_PRIVATE)

    /**
     * The contains check makes an absent key read as null rather than false.
     */
    fun getBoolean(feature: TracerFeature, key: String): Boolean? =
        prefs(feature).takeIf { it.contains(key) }?.getBoolean(key, false)

    fun getString(feature: TracerFeature, key: String): String? = prefs(feature).getString(key, null)
}
