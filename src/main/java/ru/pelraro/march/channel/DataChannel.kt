package ru.pelraro.march.channel

/**
 * A state channel keeps its last value and hands it to each new observer; an event channel hands
 * each posted value once, to the observers there are, or to the first one that comes later.
 */
class DataChannel<T>(private val keepsState: Boolean) {
    private val observers = mutableListOf<(T) -> Unit>()
    private val pending = ArrayDeque<T>()
    private var hasValue = false
    private var last: T? = null

    @Suppress("UNCHECKED_CAST")
    var value: T
        get() = last as T
        set(value) = post(value)

    fun post(value: T) {
        val targets = synchronized(this) {
            last = value
            hasValue = true
            // With no observers, an event value is queued for the first observer; with observers
            // it is only delivered.
            if (!keepsState && observers.isEmpty()) pending.addLast(value)
            observers.toList()
        }
        // Observers run outside the lock, on the posting thread.
        targets.forEach { it(value) }
    }

    /** Returns the call that stops the observation. */
    @Suppress("UNCHECKED_CAST")
    fun observe(observer: (T) -> Unit): () -> Unit {
        val replay = synchronized(this) {
            observers.add(observer)
            when {
                // A state channel replays only its last value, and only once something was posted;
                // null counts as a value.
                keepsState -> if (hasValue) listOf(last as T) else emptyList()
                else -> pending.toList().also { pending.clear() }
            }
        }
        replay.forEach(observer)
        return { synchronized(this) { observers.remove(observer) } }
    }
}
