/*
 * Provides the attachment picker dialog and a frame layout that shows one child at a time. The
 * dialog lists files first and actions after them in one multi-choice list, so each tapped index
 * is either a file toggle or an action. An action dismisses the dialog and starts at once, while
 * checked files reach the target fragment only through the attach button. The target fragment must
 * be a BaseFragment, and the camera action also needs it to be a NewMailPresenter.View.
 */
package ru.pelraro.ui.fragments.mailbox.newmail.filepicker

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.core.view.children
import com.my.mail.R
import java.io.File
import ru.pelraro.logic.content.MailAttacheEntry
import ru.pelraro.ui.RequestCode
import ru.pelraro.ui.dialogs.ResultReceiverDialog
import ru.pelraro.ui.fragments.BaseFragment
import ru.pelraro.ui.fragments.mailbox.newmail.presenter.NewMailPresenter

/** Shows one child at a time. */
class AnimatedViewSwitcher(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var shown = 0

    fun showChild(index: Int) {
        shown = index
        children.forEachIndexed { i, child -> child.visibility = if (i == index) VISIBLE else GONE }
    }

    /**
     * Cycles forward and wraps: with three children, index 2 goes to 0. It needs at least one
     * child, since the modulo divides by childCount.
     */
    fun toggle() = showChild((shown + 1) % childCount)

    fun setAnimated(animated: Boolean) {
        // A LayoutTransition animates the visibility changes made by showChild; null turns
        // animation off.
        layoutTransition = if (animated) android.animation.LayoutTransition() else null
    }
}

/**
 * Offers the device's pictures and downloads as a multi-choice list, the camera, another app, the
 * cloud app and money. Chosen images come back as the gallery set, other files as the file browser
 * set; each other choice starts its activity for the receiver.
 */
class FilePickerFragment : ResultReceiverDialog() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val files = listOf(Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DOWNLOADS)
            .flatMap { Environment.getExternalStoragePublicDirectory(it).listFiles()?.filter(File::isFile).orEmpty().sortedBy(File::getName) }
        // One flag per file, in the same order as the list items.
        val checked = BooleanArray(files.size)
        val args = requireArguments()
        val actions = mutableListOf(getString(R.string.picker_camera) to ::takePhoto, getString(R.string.picker_other_app) to ::pickInOtherApp)
        // The cloud entry is offered only when some activity can handle the cloud intent.
        if (cloudIntent().resolveActivity(requireContext().packageManager) != null) actions += getString(R.string.picker_cloud) to ::pickInCloud
        // Money is offered only when both has_money and is_scheduled are false.
        if (!args.getBoolean("has_money") && !args.getBoolean("is_scheduled")) actions += getString(R.string.picker_money) to ::attachMoney
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.picker_title)
            .setMultiChoiceItems((files.map { it.name } + actions.map { it.first }).toTypedArray(), null) { dialog, which, isChecked ->
                if (which < files.size) {
                    checked[which] = isChecked
                } else {
                    dialog.dismiss()
                    // With three files, tapping item 3 runs actions[0], the camera. Any files
                    // checked so far are not delivered.
                    actions[which - files.size].second()
                }
            }
            .setPositiveButton(R.string.picker_attach) { _, _ -> deliver(files.filterIndexed { i, _ -> checked[i] }) }
            .create()
    }

    private fun deliver(chosen: List<File>) {
        // Each path is split by whether it names an image. Images and other files go back under
        // separate request codes, each only when non-empty, so both calls can happen for one
        // choice.
        val (images, others) = chosen.map { it.absolutePath }.partition(MailAttacheEntry::isImage)
        val receiver = targetFragment as BaseFragment
        if (images.isNotEmpty()) receiver.onResult(RequestCode.GET_ATTACH_FROM_GALLERY_BROWSER, Activity.RESULT_OK,
            Intent().putExtra("EXT_FILE_SET", LinkedHashSet(images)))
        if (others.isNotEmpty()) receiver.onResult(RequestCode.GET_ATTACH_FROM_FILE_BROWSER, Activity.RESULT_OK,
            Intent().putStringArrayListExtra("EXT_FILE_SET", ArrayList(others)))
    }

    private fun takePhoto() = (targetFragment as NewMailPresenter.View).takePhoto()

    private fun pickInOtherApp() = (targetFragment as BaseFragment).startActivityForResult(
        Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true),
        RequestCode.GET_ATTACH_FROM_ANOTHER_APP
    )

    private fun pickInCloud() = (targetFragment as BaseFragment).startActivityForResult(cloudIntent(), RequestCode.GET_ATTACH_FROM_CLOUD)

    private fun attachMoney() = (targetFragment as BaseFragment).startActivityForResult(
        Intent(ACTION_ATTACH_MONEY).setPackage(requireContext().packageName).putExtra("login", requireArguments().getString("login")),
        RequestCode.ATTACH_MONEY
    )

    private fun cloudIntent() = Intent(ACTION_PICK_CLOUD_FILES)

    companion object {
        const val ACTION_ATTACH_MONEY = "com.my.mail.action.ATTACH_MONEY"
        const val ACTION_PICK_CLOUD_FILES = "ru.cloud.action.PICK_FILES"

        @JvmStatic
        fun newInstance(login: String?, hasMoney: Boolean, isScheduled: Boolean, sendMessageType: String) = FilePickerFragment().apply {
            arguments = bundleOf("login" to login, "has_money" to hasMoney, "is_scheduled" to isScheduled, "send_message_type" to sendMessageType)
        }
    }
}
