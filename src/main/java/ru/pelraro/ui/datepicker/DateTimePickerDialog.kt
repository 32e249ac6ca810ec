package ru.pelraro.ui.datepicker

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.my.mail.R
import java.util.Calendar
import java.util.Date

/**
 * Chooses a send date and time, starting at "selected_time"; a choice before the min date is moved
 * up to it. The observer is the target fragment.
 */
class DateTimePickerDialog : DialogFragment() {
    interface DateTimePickerObserver {
        fun onDateTimeSelected(sendDate: Date, calculatedSendDate: Date, sendingType: String)
        fun onScheduleAction(actionName: String)
        fun onScheduleCancelAction(actionName: String)
    }

    private var minDate = Date()

    fun setMinDate(date: Date) {
        minDate = date
    }

    private val observer get() = targetFragment as DateTimePickerObserver?

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val context = requireContext()
        val start = Calendar.getInstance().apply { timeInMillis = args.getLong("selected_time", System.currentTimeMillis()) }
        val datePicker = DatePicker(context).apply {
            init(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), null)
            minDate = this@DateTimePickerDialog.minDate.time - 1000
        }
        val timePicker = TimePicker(context).apply {
            hour = start.get(Calendar.HOUR_OF_DAY)
            minute = start.get(Calendar.MINUTE)
        }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(datePicker)
            addView(timePicker)
        }
        return AlertDialog.Builder(context, args.getInt("themeResource", R.style.CaldroidMailApp))
            .setView(content)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val picked = Calendar.getInstance().apply {
                    set(datePicker.year, datePicker.month, datePicker.dayOfMonth, timePicker.hour, timePicker.minute, 0)
                    set(Calendar.MILLISECOND, 0)
                }.time
                val sendDate = if (picked.before(minDate)) minDate else picked
                observer?.onScheduleAction("Ok")
                observer?.onDateTimeSelected(picked, sendDate, args.getString("default_tab_name") ?: "date")
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> observer?.onScheduleCancelAction("Cancel") }
            .create()
    }

    override fun onCancel(dialog: DialogInterface) {
        observer?.onScheduleCancelAction("Cancel")
    }
}

object SchedulePickerHelper {
    /** Opens the picker again for the fragment, from now on. */
    @JvmStatic
    fun showPicker(fragment: Fragment, showPicker: Boolean) {
        if (!showPicker) return
        DateTimePickerDialog().apply {
            setMinDate(Date())
            arguments = bundleOf("selected_time" to System.currentTimeMillis())
            setTargetFragment(fragment, 0)
        }.show(fragment.parentFragmentManager, "DATE_TIME_PICKER_DIALOG")
    }
}
