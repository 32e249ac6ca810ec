package ru.ok.tracer

import android.content.Context

/** A feature of the tracer; its name keys the feature's stored settings. */
interface TracerFeature {
    val name: String
}

object FeatureCore : TracerFeature {
    override val name = "core"
}

interface TracerConfiguration {
    val feature: TracerFeature
    val values: Map<String, Any?>
}

/**
 * Keeps the application context and the configurations registered when the app starts the tracer.
 */
object Tracer {
    /**
     * Reading this before init throws UninitializedPropertyAccessException, so init must run
     * before any tracer code touches the context.
     */
    lateinit var context: Context
        private set
    private var configurations: Map<TracerFeature, TracerConfiguration> = emptyMap()

    fun init(context: Context, vararg configurations: TracerConfiguration) {
        // The application context is kept so that no activity is held for the life of the process.
        this.context = context.applicationContext
        // associateBy keeps the last configuration when two of them name the same feature.
        this.configurations = configurations.associateBy { it.feature }
    }

    fun configurations(): Map<TracerFeature, TracerConfiguration?> = configurations
}
