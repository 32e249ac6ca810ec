package ru.pelraro.utils

import android.os.Build
import javax.inject.Inject
import javax.inject.Provider

object SdkUtils {
    @JvmStatic
    fun getSdkVersion(): Int = Build.VERSION.SDK_INT
}

/** Hands out dependencies that a background job resolves only when it runs. */
class SafetyDependenciesProvider @Inject constructor() {
    /**
     * get() runs on each call, so the dependency is resolved when provide is called, not when the
     * Provider is made.
     */
    fun <T> provide(provider: Provider<T>): T = provider.get()
}
