/*
 * Wraps AppCompat's alert dialog behind a fluent builder. Each Builder setter forwards to an
 * AppCompat builder and returns the same Builder, so calls chain. create() wraps the built dialog,
 * which callers can then only show or dismiss.
 */
package ru.pelraro.uikit.dialog

import android.content.Context
import android.content.DialogInterface

/** The app's alert dialog, built on AppCompat's. */
class AlertDialog private constructor(private val dialog: androidx.appcompat.app.AlertDialog) {
    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()

    class Builder(context: Context) {
        private val builder = androidx.appcompat.app.AlertDialog.Builder(context)

        fun setTitle(titleRes: Int) = apply { builder.setTitle(titleRes) }
        fun setMessage(message: String) = apply { builder.setMessage(message) }
        fun setCancelable(cancelable: Boolean) = apply { builder.setCancelable(cancelable) }
        fun setPositiveButton(textRes: Int, listener: DialogInterface.OnClickListener) = apply { builder.setPositiveButton(textRes, listener) }
        fun setNegativeButton(textRes: Int, listener: DialogInterface.OnClickListener) = apply { builder.setNegativeButton(textRes, listener) }
        // Each call builds a new AppCompat dialog from the settings made so far.
        fun create() = AlertDialog(builder.create())
    }
}
