/*
 * Exposes core tracer settings, reading each getter live from the Builder it was made with, so
 * host and isDebugUpload fall back to defaults when unset. load prefers a configuration already
 * registered with Tracer under FeatureCore and otherwise rebuilds one from ConfigStorage.
 */
package ru.ok.tracer

import ru.ok.tracer.utils.config.ConfigStorage

open class CoreTracerConfiguration private constructor(
    private val builder: Builder
) : TracerConfiguration {

    val customAppKey: String?
        get() = builder.customAppKey

    val isDebugUpload: Boolean
        get() = builder.debugUpload ?: false

    val host: String
        get() = builder.host ?: "https://api-hprof.example"

    override val feature: TracerFeature
        get() = FeatureCore

    /**
     * Reports the raw builder fields, nulls included, not the defaults the getters apply; enabled
     * appears only here.
     */
    override val values: Map<String, Any?>
        get() {
            return mapOf(
                "enabled" to builder.enabled,
                "host" to builder.host,
                "custom_app_key" to builder.customAppKey,
                "debug_upload" to builder.debugUpload
            )
        }

    class Builder {
        var enabled: Boolean? = null
        var host: String? = null
        var customAppKey: String? = null
        var debugUpload: Boolean? = null

        fun build(): CoreTracerConfiguration {
            // The configuration keeps this builder, so later changes to it show through the
            // getters.
            return CoreTracerConfiguration(this)
        }

        fun withDebugUpload(value: Boolean): Builder {
            debugUpload = value
            return this
        }
    }

    companion object {
        fun load(): CoreTracerConfiguration {
            // The cast to a nullable type turns a missing entry into null, which triggers the
            // ConfigStorage fallback.
            return Tracer.configurations()[FeatureCore] as CoreTracerConfiguration? ?: run {
                val builder = Builder().apply {
                    enabled = ConfigStorage.getBoolean(FeatureCore, "enabled")
                    host = ConfigStorage.getString(FeatureCore, "host")
                    customAppKey = ConfigStorage.getString(FeatureCore, "custom_app_key")
                    debugUpload = ConfigStorage.getBoolean(FeatureCore, "debug_upload")
                }
                CoreTracerConfiguration(builder)
            }
        }
    }
}
