/*
 * Drives the compose screen's sending, draft saving, scheduling, camera and image scaling steps,
 * while the fragment, as the View, supplies the data and shows the results. Send, draft and
 * scheduled send all go through one shared path. That path stops at the first validation error;
 * otherwise it creates fresh params through the strategy, lets the view fill them and starts
 * sending. Image scale sizes are measured on a background thread and handed back on the main
 * thread through a handler.
 */
package ru.pelraro.ui.fragments.mailbox.newmail.presenter

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.my.mail.R
import java.util.Date
import ru.pelraro.data.entities.Alias
import ru.pelraro.data.entities.SendMessagePersistParamsImpl
import ru.pelraro.logic.cmd.CalcImageAttachSizes
import ru.pelraro.logic.content.ActionBuilder
import ru.pelraro.logic.content.MailAttacheEntry
import ru.pelraro.logic.content.Permission
import ru.pelraro.logic.content.SendMessageParams
import ru.pelraro.logic.content.impl.CommonDataManager
import ru.pelraro.logic.sendmessage.SendMailService
import ru.pelraro.mailbox.cmd.Cancelable
import ru.pelraro.registration.validator.UserDataValidator
import ru.pelraro.ui.RequestCode
import ru.pelraro.ui.dialogs.ProgressDialogFragment
import ru.pelraro.ui.fragments.mailbox.newmail.NewMailFragment
import ru.pelraro.ui.fragments.settings.PhotoActionInterface
import ru.pelraro.util.background.BackgroundServiceStarter
import ru.pelraro.utils.SdkUtils

interface NewMailPresenter {
    /**
     * Everything the presenter asks of the screen; the presenter itself keeps no message data.
     */
    interface View {
        fun setSendInProgress(isInProgress: Boolean)
        fun onScaleDataReady(scaleDialogData: ScaleDialogData)
        fun showScaleProgress(onCancelListener: Cancelable)
        fun dismissScaleProgress()
        fun createActionBuilder(): ActionBuilder<*>
        fun fillSendParams(sendMessageParams: SendMessagePersistParamsImpl)
        fun startSending(sendMessageParams: SendMessagePersistParamsImpl)
        fun onMessageSent(params: SendMessageParams)
        fun getSendValidationResults(): List<UserDataValidator.Result>
        fun getDraftValidationResults(): List<UserDataValidator.Result>
        fun showValidationError(result: UserDataValidator.Result)
        fun validateSendDate(): UserDataValidator.Result
        fun showErrorRes(errorMessageResId: Int)
        fun saveToDrafts()
        fun sendMessage()
        fun dismissProgressDialog()
        fun takePhoto()
        fun cannotRequestPermission(permission: Permission): Boolean
        fun isPermissionGranted(permission: Permission): Boolean
        fun showPermissionError(permission: Permission)
        fun hasLocalFileAttachments(): Boolean
        fun onAliasesLoaded(aliases: List<Alias>)
        fun getSendDate(): Date?
        fun onScheduleSendResult(eventLog: String, messageId: Long)
        fun onSchedulePickerRequested(showPicker: Boolean)
    }

    fun onPhotoReceived()
    fun onResume()
    fun onNewMailPhotoAction()
    fun saveDraft()
    fun scheduleSend()
    fun send()
    fun prepareAttachments(initialRegularCount: Int, attachments: List<MailAttacheEntry>, requestCode: RequestCode)
}

class NewMailPresenterImpl(
    private val fragment: Fragment,
    private val view: NewMailPresenter.View,
    private val strategy: SendingMessageStrategy
) : NewMailPresenter {
    private val context = fragment.requireContext().applicationContext
    private val main = Handler(Looper.getMainLooper())

    override fun send() {
        // Sending checks the send rules, while saveDraft checks the draft rules and marks the
        // params as a draft.
        deliver(view.getSendValidationResults(), false)
    }

    override fun saveDraft() {
        deliver(view.getDraftValidationResults(), true)
    }

    /** A send time that is not valid shows its error and opens the picker again. */
    override fun scheduleSend() {
        val result = view.validateSendDate()
        if (result.isError()) {
            view.showValidationError(result)
            view.onSchedulePickerRequested(true)
        } else if (deliver(view.getSendValidationResults(), false)) {
            // Reached only when delivery passed validation; the result is reported with message id
            // 0.
            view.onScheduleSendResult("scheduled", 0L)
        }
    }

    /**
     * Shows the first validation error, or sends. A draft with files to upload is sent while the
     * progress dialog shows the upload, and the screen is left only when the upload is done.
     */
    private fun deliver(results: List<UserDataValidator.Result>, draft: Boolean): Boolean {
        results.firstOrNull { it.isError() }?.let {
            view.showValidationError(it)
            // When any result is an error, nothing is sent and nothing is shown as in progress.
            return false
        }
        view.setSendInProgress(true)
        val params = strategy.createSendParams()
        params.isDraft = draft
        view.fillSendParams(params)
        if (draft && view.hasLocalFileAttachments()) {
            ProgressDialogFragment.newInstance(context.getString(R.string.uploading_attachment))
                .show(fragment.parentFragmentManager, "progress_dialog")
            // This path requires the fragment to be a NewMailFragment.
            params.progressHandler = NewMailFragment.ProgressHandler(fragment as NewMailFragment)
            // The finish callback is set up before startSending. onMessageSent runs only inside
            // it, after the progress dialog is dismissed.
            BackgroundServiceStarter(SdkUtils.getSdkVersion()).awaitFinished(context, SendMailService::class.java.name) {
                view.dismissProgressDialog()
                view.onMessageSent(params)
            }
            view.startSending(params)
        } else {
            view.startSending(params)
            // Without files to upload, the message counts as sent right after sending starts.
            view.onMessageSent(params)
        }
        return true
    }

    override fun onResume() {
        val dataManager = CommonDataManager.from(context)
        // Aliases are loaded for the current profile's login, on the calling thread, each time the
        // screen resumes.
        view.onAliasesLoaded(dataManager.getAliases(dataManager.getMailboxContext().getProfile().login))
    }

    /**
     * The fragment must implement PhotoActionInterface.
     */
    override fun onPhotoReceived() {
        (fragment as PhotoActionInterface).onPhotoTaken()
    }

    override fun onNewMailPhotoAction() {
        // Takes the photo when camera permission is granted, shows an error when it can no longer
        // be requested, and asks for it otherwise.
        when {
            view.isPermissionGranted(Permission.CAMERA) -> view.takePhoto()
            view.cannotRequestPermission(Permission.CAMERA) -> view.showPermissionError(Permission.CAMERA)
            else -> Permission.CAMERA.request(fragment)
        }
    }

    /** Images are measured at each scale for the scale dialog; without scalable images the send goes on at once. */
    override fun prepareAttachments(initialRegularCount: Int, attachments: List<MailAttacheEntry>, requestCode: RequestCode) {
        if (attachments.none { it.isScalable }) {
            // Only SELECT_DRAFT_SCALE leads to saving a draft; any other request code sends.
            if (requestCode == RequestCode.SELECT_DRAFT_SCALE) view.saveToDrafts() else view.sendMessage()
            return
        }
        var cancelled = false
        view.showScaleProgress {
            // Cancelling only hides the progress: the measuring thread runs to its end and its
            // result is dropped.
            cancelled = true
            view.dismissScaleProgress()
        }
        Thread {
            val data = CalcImageAttachSizes(context).calculate(attachments)
            // Results go back to the main looper, where the cancel flag is checked before the
            // dialog is shown.
            main.post {
                if (!cancelled) {
                    view.dismissScaleProgress()
                    view.onScaleDataReady(ScaleDialogData(data, requestCode))
                }
            }
        }.start()
    }
}

class ScaleDialogData(val scalesData: CalcImageAttachSizes.AttachScalesData, val requestCode: RequestCode)

interface SendingMessageStrategy {
    fun createSendParams(): SendMessagePersistParamsImpl
}

class NewMessageSendingStrategy : SendingMessageStrategy {
    /**
     * Creates a new params object for each send, so one send never reuses another's fields.
     */
    override fun createSendParams() = SendMessagePersistParamsImpl()
}

/**
 * Sorts a chosen send time for analytics by how far it moved from the time the picker proposed:
 * dates are {calculated send date, picked date, proposed date} in milliseconds.
 */
class ScheduleSendEvaluator : ru.pelraro.analytics.LogEvaluator<Array<Long>> {
    override fun evaluate(data: Array<Long>): String {
        // Compares the calculated date with the proposed one; the array needs at least three
        // items.
        val moved = Math.abs(data[0] - data[2])
        return when {
            moved == 0L -> "proposed"
            // For example, a gap of 1,800,000 ms (30 minutes) is within_hour, while exactly
            // 3,600,000 falls to within_day, since each bound is exclusive.
            moved < 3_600_000L -> "within_hour"
            moved < 86_400_000L -> "within_day"
            else -> "later"
        }
    }

    /**
     * Never aborts the evaluation.
     */
    override fun abort() = false
}
