package ru.pelraro.portal

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import ru.pelraro.logic.portal.DualModeService

class PortalManager @Inject constructor(@ApplicationContext private val context: Context) {
    /** Dual-mode services are off unless the settings turn them on. */
    fun getDualModeManager() = DualModeManager { service ->
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("dual_mode_${service.name}", false)
    }

    fun interface DualModeManager {
        fun isEnabled(service: DualModeService): Boolean
    }
}

/** The registry of optional features that the app registers at start. */
object Features {
    private val features = mutableMapOf<Class<*>, Any>()

    fun <T : Any> register(cls: Class<T>, feature: T) {
        features[cls] = feature
    }

    fun <T> getFeature(cls: Class<T>): T? = cls.cast(features[cls])
}
