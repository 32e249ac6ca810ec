package ru.pelraro.ui.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import com.my.mail.R
import ru.pelraro.logic.cmd.CalcImageAttachSizes
import ru.pelraro.utils.formatSize

/** Offers the scales whose total fits; the chosen one returns the scaled attachments. */
class ScaleImageAttachesDialog : ResultReceiverDialog() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val data = requireArguments().getSerializable("data") as CalcImageAttachSizes.AttachScalesData
        @Suppress("UNCHECKED_CAST")
        val choices = requireArguments().getSerializable("choices") as ArrayList<CalcImageAttachSizes.Scale>
        val labels = choices.map { getString(R.string.scale_choice, getString(SCALE_NAMES[it.ordinal]), data.sizes.getValue(it).formatSize()) }
        return AlertDialog.Builder(requireContext())
            .setTitle(requireArguments().getInt("title"))
            .setItems(labels.toTypedArray()) { _, which -> onScaleChosen(data, choices[which]) }
            .create()
    }

    private fun onScaleChosen(data: CalcImageAttachSizes.AttachScalesData, scale: CalcImageAttachSizes.Scale) {
        val calc = CalcImageAttachSizes(requireContext())
        val scaled = ArrayList(data.entries.map { calc.scaled(it, scale) })
        sendResult(Activity.RESULT_OK, Intent().putExtra("extra_scaled_attachments", scaled))
    }

    /** The scales that fit the size limit; with cloud attachments the original always fits. */
    class Creator(private val data: CalcImageAttachSizes.AttachScalesData, cloudEnabled: Boolean, sizeLimit: Long) {
        private val choices = ArrayList(data.sizes.filter { (scale, size) ->
            size <= sizeLimit || (cloudEnabled && scale == CalcImageAttachSizes.Scale.ORIGINAL)
        }.keys)

        fun canScale() = choices.isNotEmpty()

        fun createDialog(titleRes: Int): ResultReceiverDialog = ScaleImageAttachesDialog().apply {
            arguments = bundleOf("data" to data, "choices" to choices, "title" to titleRes)
        }
    }

    private companion object {
        val SCALE_NAMES = intArrayOf(R.string.scale_original, R.string.scale_large, R.string.scale_medium, R.string.scale_small)
    }
}
