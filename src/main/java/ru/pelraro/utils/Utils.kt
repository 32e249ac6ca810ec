/*
 * Groups small helpers used across the app: accessibility checks, hints and focus, the serialized
 * size of a value, checked casts, string lookup from a context, and a Locator that builds services
 * by class from the application context.
 */
package ru.pelraro.utils

import android.content.Context
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerViewAccessibilityDelegate
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import ru.pelraro.config.ConfigurationRepository

object AccessibilityUtils {
    @JvmStatic
    fun isAccessibilityEnabled(context: Context) =
        (context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager).isEnabled

    @JvmStatic
    fun setAccessibilityHint(view: View, hint: String, prefix: String?, suffix: String?) {
        // listOfNotNull drops a missing prefix or suffix. For example, hint "Send" with prefix
        // "Button" and no suffix gives "Button Send".
        view.contentDescription = listOfNotNull(prefix, hint, suffix).joinToString(" ")
    }

    /** Moves accessibility focus to the view once the owner is started. */
    @JvmStatic
    fun requestAccessibilityFocus(view: View?, owner: LifecycleOwner) {
        // post defers the work to the view's message queue, so the owner may have stopped by the
        // time it runs. The state is therefore checked again inside.
        view?.post {
            if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
            }
        }
    }

    /** Lets accessibility services read a horizontal list as a row of tabs. */
    class RecyclerAsTabViewDelegate(recyclerView: RecyclerView, val firstTabIndex: Int) : RecyclerViewAccessibilityDelegate(recyclerView)
}

object BundleSize {
    /** The size of the serialized value in bytes. */
    @JvmStatic
    fun calculate(value: Serializable): Int =
        ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(value) } }.size()
}

object CastUtils {
    @JvmStatic
    fun <T> cast(value: Any, cls: Class<T>): T = cls.cast(value)!!
}

class ContextResourceProvider private constructor(private val context: Context) {
    fun getString(res: Int, vararg args: Any): String = context.getString(res, *args)

    companion object {
        @JvmStatic
        fun from(context: Context) = ContextResourceProvider(context)
    }
}

/** Finds the app's services by their class. */
class Locator private constructor(private val context: Context) {
    /**
     * Only ConfigurationRepository has an entry, so any other class makes getValue throw. The
     * factory is called again on each locate.
     */
    fun <T> locate(cls: Class<T>): T = cls.cast(services.getValue(cls)(context))!!

    companion object {
        private val services = mapOf<Class<*>, (Context) -> Any>(ConfigurationRepository::class.java to ConfigurationRepository::from)

        @JvmStatic
        fun from(context: Context) = Locator(context.applicationContext)
    }
}
