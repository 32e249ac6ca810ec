/*
 * A text view that switches between the app's error and secondary text colors, resolving the color
 * through the view's own context on each call.
 */
package ru.pelraro.uikit.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.my.mail.R

class ErrorTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    fun setErrorState(error: Boolean) {
        setTextColor(ContextCompat.getColor(context, if (error) R.color.error_text else R.color.secondary_text))
    }
}
