/*
 * Shows a system time picker that starts at a time given in minutes since midnight, or at the
 * current time when none is given. The chosen time goes straight to the host activity, which must
 * implement TimePickerDialog.OnTimeSetListener. The 12- or 24-hour display follows the device
 * setting.
 */
package org.calnenia.android.common.app

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import java.util.Calendar

class TimePickerDialogFragment : DialogFragment() {

    /**
     * Logging happens only when the host is an AbstractCalneNiaActivity. Other hosts log
     * nothing.
     */
    private fun FragmentActivity.devLog(tag: String, message: String) {
        if (this is AbstractCalneNiaActivity<*>) {
            appContext.devLog.d(tag, message)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = activity
        if (context == null || context.isFinishing) {
            // With no live activity, a picker with no listener at 00:00 is returned instead of
            // throwing.
            return TimePickerDialog(context, null, 0, 0, true)
        }
        context.devLog(CLASSNAME_TAG, "onCreateDialog")

        // surrounding activity has to implement TimePickerDialog.OnTimeSetListener
        if (context !is TimePickerDialog.OnTimeSetListener) {
            throw IllegalStateException("Surrounding activity has to be a TimePickerDialog.OnTimeSetListener!")
        }
        val listener = context

        // get current time from arguments or set to default
        val currentHour: Int
        val currentMinute: Int
        // getInt returns 0 for a missing key, so an absent argument gives 00:00; null comes only
        // when there is no arguments bundle.
        val timeMinutes = arguments?.getInt(ARGUMENT_CURRENT_TIME)
        // Example: 615 minutes gives hour 10 and minute 15; a negative value falls back to the
        // current time.
        if (timeMinutes != null && timeMinutes >= 0) {
            currentHour = timeMinutes / 60
            currentMinute = timeMinutes % 60
        } else {
            // default to current time
            val calendar = Calendar.getInstance()
            currentHour = calendar[Calendar.HOUR_OF_DAY]
            currentMinute = calendar[Calendar.MINUTE]
        }

        // create the TimePickerDialog
        return TimePickerDialog(
            context,
            listener,
            currentHour,
            currentMinute,
            DateFormat.is24HourFormat(context),
        )
    }

    companion object {
        private val CLASSNAME_TAG: String = TimePickerDialogFragment::class.java.simpleName

        /**
         * Public key so callers can pass the start time, in minutes since midnight, as an Int.
         */
        const val ARGUMENT_CURRENT_TIME = "currentTime"
    }
}
