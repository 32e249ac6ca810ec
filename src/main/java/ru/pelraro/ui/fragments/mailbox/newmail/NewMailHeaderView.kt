/*
 * Switches between a collapsed header, where one combined field stands in for Cc and Bcc, and an
 * expanded one that shows Cc, Bcc and their divider instead. The view ids come in through the
 * setters and must all be set before setup, since every lookup forces a non-null result. Setup
 * starts collapsed and expands the header when the combined field gains focus.
 */
package ru.pelraro.ui.fragments.mailbox.newmail

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/**
 * The recipient fields: To, and either the combined Cc/Bcc field or Cc and Bcc. The combined one
 * stands for both until it is focused, which opens Cc and Bcc.
 */
class NewMailHeaderView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private var toViewId = NO_ID
    private var copyViewId = NO_ID
    private var blindCopyViewId = NO_ID
    private var copyBlindCopyViewId = NO_ID
    private var dividerId = NO_ID

    fun setToViewId(id: Int) { toViewId = id }
    fun setCopyViewId(id: Int) { copyViewId = id }
    fun setBlindCopyViewId(id: Int) { blindCopyViewId = id }
    fun setCopyBlindCopyViewId(id: Int) { copyBlindCopyViewId = id }
    fun setDividerId(id: Int) { dividerId = id }

    fun setup() {
        findViewById<CompoundLetterView>(copyBlindCopyViewId)!!.getTextView().setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                setCcBccVisible(true)
                findViewById<View>(copyViewId)!!.requestFocus()
            }
        }
        setCcBccVisible(false)
    }

    fun setCcBccVisible(visible: Boolean) {
        val expanded = if (visible) VISIBLE else GONE
        findViewById<View>(copyViewId)!!.visibility = expanded
        findViewById<View>(blindCopyViewId)!!.visibility = expanded
        findViewById<View>(dividerId)!!.visibility = expanded
        findViewById<View>(copyBlindCopyViewId)!!.visibility = if (visible) GONE else VISIBLE
    }

    /**
     * Reads only the Cc view, which setCcBccVisible keeps in step with Bcc and the divider.
     */
    fun isCcBccVisible() = findViewById<View>(copyViewId)!!.visibility == VISIBLE
}
