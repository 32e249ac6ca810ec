/*
 * Base view models: ViewModelWithData calls onInitialized only on the first init, so data passed
 * again after a configuration change is ignored. launch runs blocks on the immediate main
 * dispatcher in the model's own scope. obtainViewModel cancels that scope when the owner is
 * destroyed for good; onCleared does nothing.
 */
package ru.pelraro.march.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ru.pelraro.march.channel.DataChannel

abstract class ViewModel : androidx.lifecycle.ViewModel() {
    interface FlowConsumer<V> {
        fun <T> observe(source: DataChannel<T>, block: V.(T) -> Unit)
    }
}

/**
 * A view model that is initialized once with its screen's data and bound to each view that
 * obtains it.
 */
abstract class ViewModelWithData<V, D> : ViewModel() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var initialized = false

    abstract fun onAttached(consumer: FlowConsumer<V>)

    abstract fun onInitialized(data: D)

    public override fun onCleared() {}

    fun init(data: D) {
        if (!initialized) {
            initialized = true
            onInitialized(data)
        }
    }

    fun launch(block: suspend () -> Unit) {
        scope.launch { block() }
    }

    internal fun cancelScope() = scope.cancel()
}
