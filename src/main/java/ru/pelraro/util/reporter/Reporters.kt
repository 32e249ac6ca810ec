/*
 * Builds and shows an error message. A Builder gathers an optional snackbar updater and the
 * message text, resolving string resources with the reporter's context. build() then fixes both
 * into a Report, whose show() chooses between the snackbar and a long toast. AppReporter only adds
 * a factory of its own type.
 */
package ru.pelraro.util.reporter

import android.content.Context
import android.widget.Toast
import ru.pelraro.snackbar.SnackbarParams
import ru.pelraro.snackbar.SnackbarUpdater

/** Reports an error message through the given snackbar updater, or else as a toast. */
open class AbstractErrorReporter protected constructor(private val context: Context) {
    fun builder() = Builder()

    inner class Builder {
        private var snackbarUpdater: SnackbarUpdater? = null
        private var message = ""

        fun setSnackbarUpdater(updater: SnackbarUpdater?) = apply { snackbarUpdater = updater }
        // Each message setter replaces the previous message, so the last one called wins.
        fun setMessageRes(messageRes: Int) = apply { message = context.getString(messageRes) }
        // The argument fills the resource's format placeholder through Context.getString.
        fun setFormattedMessage(messageRes: Int, arg: String) = apply { message = context.getString(messageRes, arg) }
        fun setMessage(message: String) = apply { this.message = message }
        fun build() = Report(snackbarUpdater, message)
    }

    inner class Report(private val snackbarUpdater: SnackbarUpdater?, private val message: String) {
        fun show() {
            // With no updater set, ?. yields null and the elvis branch shows the message as a long
            // toast instead.
            snackbarUpdater?.showSnackbar(SnackbarParams(message)) ?: Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        @JvmStatic
        fun from(context: Context) = AbstractErrorReporter(context)
    }
}

class AppReporter private constructor(context: Context) : AbstractErrorReporter(context) {
    companion object {
        @JvmStatic
        fun from(context: Context) = AppReporter(context)
    }
}
