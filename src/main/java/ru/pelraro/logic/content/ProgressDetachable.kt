package ru.pelraro.logic.content

import android.os.Handler
import android.os.Looper
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Reports progress to a target that it holds only weakly, through a key that survives
 * serialization: a copy handed to a service still reaches the target while it lives.
 */
abstract class ProgressDetachable<T, D>(target: T) : Serializable {
    /**
     * Each instance gets a fresh key. Serialized copies keep it, so they find the same target in
     * the map.
     */
    private val key = UUID.randomUUID().toString()

    init {
        targets[key] = WeakReference(target)
    }

    fun getProgressTarget(): Any? = targets[key]?.get()

    protected abstract fun onProgressUpdate(data: D)

    /** Delivers the progress on the main thread while the target lives. */
    fun updateProgress(data: D) {
        // The target may be collected between posting and running, so the check is made on the
        // main thread.
        Handler(Looper.getMainLooper()).post { if (getProgressTarget() != null) onProgressUpdate(data) }
    }

    private companion object {
        /**
         * Static to the process: a copy deserialized in another process finds no target.
         */
        val targets = ConcurrentHashMap<String, WeakReference<Any?>>()
    }
}

interface SendMessageParams {
    val to: String
    val login: String
}

interface ActionBuilder<T>
