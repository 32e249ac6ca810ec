package ru.pelraro.view.letterview

import android.view.View

/** A field of addresses that the user edits. */
interface EditableLetterView {
    /**
     * As a fun interface, a Kotlin lambda can serve as the listener.
     */
    fun interface OnNextKeyListener {
        fun onNextKey(view: View)
    }
}
