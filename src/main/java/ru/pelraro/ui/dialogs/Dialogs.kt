package ru.pelraro.ui.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import ru.pelraro.mailbox.cmd.Cancelable
import ru.pelraro.ui.RequestCode
import ru.pelraro.ui.fragments.BaseFragment

/** A dialog whose answer goes back to its receiver's onResult with the receiver's RequestCode. */
abstract class ResultReceiverDialog : DialogFragment() {
    fun setResultReceiver(receiver: Fragment, requestCode: RequestCode) {
        setTargetFragment(receiver, requestCode.id())
    }

    protected fun sendResult(resultCode: Int, data: Intent? = null) {
        (targetFragment as? BaseFragment)?.onResult(RequestCode.from(targetRequestCode)!!, resultCode, data)
    }

    override fun onCancel(dialog: DialogInterface) {
        sendResult(Activity.RESULT_CANCELED)
    }
}

/** Asks a question; the positive button answers RESULT_OK, the negative one RESULT_CANCELED. */
open class AlertResultReceiverDialog : ResultReceiverDialog() {
    protected open fun onPositive() = sendResult(Activity.RESULT_OK)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getInt("title"))
            .setMessage(args.getInt("message"))
            .setPositiveButton(args.getInt("positive")) { _, _ -> onPositive() }
            .setNegativeButton(args.getInt("negative")) { _, _ -> sendResult(Activity.RESULT_CANCELED) }
            .create()
    }

    companion object {
        @JvmStatic
        fun newInstance(titleRes: Int, messageRes: Int, positiveRes: Int, negativeRes: Int) = AlertResultReceiverDialog().apply {
            arguments = bundleOf("title" to titleRes, "message" to messageRes, "positive" to positiveRes, "negative" to negativeRes)
        }
    }
}

/** The dialog tagged progress_dialog: a message and a horizontal progress bar. */
class ProgressDialogFragment : DialogFragment() {
    private lateinit var messageView: TextView
    private lateinit var progressBar: ProgressBar
    private var progress = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        messageView = TextView(context).apply { text = requireArguments().getString("message") }
        progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 32, 48, 32)
            addView(messageView)
            addView(progressBar)
        }
        isCancelable = false
        return AlertDialog.Builder(context).setView(content).create()
    }

    fun isShowing() = dialog?.isShowing == true

    fun getMessageView() = messageView

    fun setMessage(message: String) {
        messageView.text = message
    }

    fun setProgress(progress: Int) {
        this.progress = progress
        progressBar.progress = progress
    }

    /** Applies the last progress again, which the bar clamped to its former max. */
    fun setMax(max: Int) {
        progressBar.max = max
        progressBar.progress = progress
    }

    companion object {
        fun newInstance(message: String) = ProgressDialogFragment().apply { arguments = bundleOf("message" to message) }
    }
}

/** Shown while the image sizes are measured; cancelling it stops the measuring. */
class ScaleImageAttachesProgressDialog : DialogFragment() {
    private var cancelListener: Cancelable? = null

    fun setCancelListener(listener: Cancelable) {
        cancelListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setView(ProgressBar(requireContext()).apply { setPadding(32, 32, 32, 32) })
        .setMessage(requireArguments().getString("message"))
        .create()

    override fun onCancel(dialog: DialogInterface) {
        cancelListener?.cancel()
    }

    companion object {
        @JvmStatic
        fun newInstance(context: Context) = ScaleImageAttachesProgressDialog().apply {
            arguments = bundleOf("message" to context.getString(com.my.mail.R.string.scale_attach_progress))
        }
    }
}
