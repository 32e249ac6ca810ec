/*
 * Offers the clipboard's text as a paste suggestion on the compose screen. A global focus listener
 * on the root's view tree shows the suggestion when an EditText gains focus and removes it on any
 * other focus change. release must be called to take that listener off. The last accepted text is
 * kept in the saved state, so the same text is not offered again after the screen is recreated.
 */
package ru.pelraro.ui.fragments.mailbox.newmail.clipboard

import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.my.mail.R

/**
 * While a field of the screen has focus and the clipboard holds text not offered before, offers
 * that text at the bottom of the root layout; accepting it calls insertText.
 */
class NewMailClipboardDelegate(
    private val fragment: Fragment,
    private val context: Context,
    private val callback: ClipboardSuggestsCallback,
    private val root: ViewGroup,
    savedState: Bundle?
) {
    interface ClipboardSuggestsCallback {
        fun insertText(text: String)
        fun insertTextToBody(text: String)
        fun onSuggestShown(text: String)
    }

    private val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    /**
     * Only text that was accepted is recorded, so a suggestion that is shown but not tapped can
     * appear again.
     */
    private var offered: String? = savedState?.getString(KEY_OFFERED)
    private var clipText: String? = null
    private var suggestView: TextView? = null
    private val focusListener = ViewTreeObserver.OnGlobalFocusChangeListener { _, newFocus ->
        if (newFocus is EditText) showSuggests() else hideSuggests()
    }

    init {
        root.viewTreeObserver.addOnGlobalFocusChangeListener(focusListener)
    }

    /** The clipboard can be read only while the window has focus. */
    fun onWindowFocused() {
        clipText = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString()
    }

    fun showSuggests() {
        // The clipboard is read here only while nothing is cached; later clipboard changes are
        // picked up only through onWindowFocused.
        if (clipText == null) onWindowFocused()
        val text = clipText?.takeIf { it.isNotBlank() && it != offered } ?: return
        // Stops a second suggestion from being stacked while one is shown, and skips a fragment
        // that is no longer attached.
        if (suggestView != null || !fragment.isAdded) return
        suggestView = TextView(context).apply {
            this.text = context.getString(R.string.paste_suggestion, text)
            setBackgroundResource(R.color.suggestion_bg)
            setPadding(32, 24, 32, 24)
            setOnClickListener {
                offered = text
                hideSuggests()
                callback.insertText(text)
            }
            root.addView(this, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { addRule(RelativeLayout.ALIGN_PARENT_BOTTOM) })
        }
        callback.onSuggestShown(text)
    }

    fun hideSuggests() {
        suggestView?.let(root::removeView)
        suggestView = null
    }

    fun saveState(outState: Bundle) {
        outState.putString(KEY_OFFERED, offered)
    }

    fun release() {
        hideSuggests()
        root.viewTreeObserver.removeOnGlobalFocusChangeListener(focusListener)
    }

    private companion object {
        const val KEY_OFFERED = "clipboard_offered"
    }
}
