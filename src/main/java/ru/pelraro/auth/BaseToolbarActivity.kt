/*
 * Gives subclasses a toolbar that is set up in onCreate and a helper that hides the soft keyboard.
 * Subclasses must call super.onCreate before they touch toolbar, because the activity_toolbar
 * layout is set there.
 */
package ru.pelraro.auth

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import com.my.mail.R
import ru.pelraro.ui.CustomToolbar

/** An activity whose CustomToolbar is the support action bar above a content container. */
abstract class BaseToolbarActivity : AppCompatActivity() {
    protected lateinit var toolbar: CustomToolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toolbar)
        // Fails at once if the layout has no toolbar view, instead of leaving toolbar unset.
        toolbar = findViewById(R.id.toolbar)!!
        setSupportActionBar(toolbar)
    }

    companion object {
        @JvmStatic
        fun hideKeyboard(activity: Activity) {
            // With no focused view there is no window token to pass, so nothing happens.
            val view = activity.currentFocus ?: return
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
