/*
 * Fetches a view model from the owner's ViewModelProvider and subscribes the view to the channels
 * the model names in onAttached. Values posted off the main thread are re-posted to it. On
 * ON_DESTROY every subscription stops. The model's scope is then cancelled unless the activity is
 * changing configurations, so its coroutines outlive a rotation.
 */
package ru.pelraro.march.viewmodel

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import ru.pelraro.march.channel.DataChannel

/**
 * Gets the view model from the owner's (Hilt) ViewModelProvider and binds the view to it for the
 * owner's lifecycle; values reach the view on the main thread.
 */
fun <O, V, VM : ViewModelWithData<V, *>> obtainViewModel(owner: O, cls: Class<VM>, view: V): VM
        where O : ViewModelStoreOwner, O : LifecycleOwner {
    val viewModel = ViewModelProvider(owner).get(cls)
    val main = Handler(Looper.getMainLooper())
    val stops = mutableListOf<() -> Unit>()
    viewModel.onAttached(object : ViewModel.FlowConsumer<V> {
        override fun <T> observe(source: DataChannel<T>, block: V.(T) -> Unit) {
            stops += source.observe { value ->
                if (Looper.myLooper() == Looper.getMainLooper()) view.block(value) else main.post { view.block(value) }
            }
        }
    })
    owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) {
            stops.forEach { it() }
            // A fragment uses its host activity. If neither case yields an activity, the scope is
            // cancelled.
            val activity = if (owner is Fragment) owner.activity else owner as? Activity
            if (activity?.isChangingConfigurations != true) viewModel.cancelScope()
        }
    })
    return viewModel
}
