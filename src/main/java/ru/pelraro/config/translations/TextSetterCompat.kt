/*
 * Sets a TextView's text from a string resource id; Java calls it as a static method.
 */
package ru.pelraro.config.translations

import android.widget.TextView

object TextSetterCompat {
    @JvmStatic
    fun setText(view: TextView, stringRes: Int) = view.setText(stringRes)
}
