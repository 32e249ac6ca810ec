/*
 * Shows a text bar at the bottom of a parent, at most one at a time: show removes the previous bar
 * before adding a new one. updateSnackbar changes only the visible bar's text and leaves its
 * removal time as it was.
 */
package ru.pelraro.snackbar

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.my.mail.R

class SnackbarParams(val message: String, val durationMs: Long = 3000)

interface SnackbarUpdater {
    fun updateSnackbar(params: SnackbarParams, previous: SnackbarParams)
    fun showSnackbar(params: SnackbarParams)
    fun handleSnackbar(params: SnackbarParams): Boolean
}

/** Shows a message bar at the bottom of its parent for the params' duration. */
open class SnackbarUpdaterImpl(private val parent: ViewGroup) {
    private var bar: TextView? = null

    fun updateSnackbar(params: SnackbarParams, previous: SnackbarParams) {
        bar?.text = params.message
    }

    fun showSnackbar(params: SnackbarParams) = show(params)

    fun show(params: SnackbarParams) {
        bar?.let(parent::removeView)
        val view = TextView(parent.context).apply {
            text = params.message
            setBackgroundResource(R.color.snackbar_bg)
            setTextColor(0xFFFFFFFF.toInt())
            setPadding(32, 24, 32, 24)
        }
        parent.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        bar = view
        // Removes the bar only if it is still current. If A is shown at 0 for 3000 ms and B at
        // 1000, A's timer does nothing and B goes at 4000.
        view.postDelayed({ if (bar === view) { parent.removeView(view); bar = null } }, params.durationMs)
    }
}
