/*
 * Gives the compose screen its toolbar resources and sets up the action bar. ToolbarManager owns
 * one ToolbarConfiguration and hands out that same instance each time.
 */
package ru.pelraro.ui.fragments.view.toolbar.base

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.my.mail.R

/** The resources of the compose screen's toolbar. */
class ToolbarConfiguration {
    fun getAccountSpinnerLayout() = R.layout.toolbar_account_spinner
    fun getAccountSpinnerItemLayout() = android.R.layout.simple_spinner_dropdown_item
    fun getNewMailMenu() = R.menu.new_mail
    fun getShadowVisibility() = View.VISIBLE
    fun getSendIcon() = R.drawable.ic_send
    fun getScheduledSendIcon() = R.drawable.ic_send_scheduled
}

class ToolbarManager(private val activity: AppCompatActivity) {
    private val configuration = ToolbarConfiguration()

    fun getConfiguration() = configuration

    /** Shows the up button on the action bar. */
    fun applyConfiguration() {
        // Does nothing when the activity has no support action bar.
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }
}

/**
 * Lets a caller reach the screen's ToolbarManager.
 */
interface ToolbarManagerResolver {
    fun getToolbarManager(): ToolbarManager
}
