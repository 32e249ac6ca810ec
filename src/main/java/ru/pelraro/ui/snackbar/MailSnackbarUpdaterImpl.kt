package ru.pelraro.ui.snackbar

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import ru.pelraro.snackbar.SnackbarUpdaterImpl

/** Shows the mail screens' snackbars in their coordinator layout. */
class MailSnackbarUpdaterImpl(coordinatorLayout: ViewGroup, inflater: LayoutInflater, context: Context) :
    SnackbarUpdaterImpl(coordinatorLayout)
