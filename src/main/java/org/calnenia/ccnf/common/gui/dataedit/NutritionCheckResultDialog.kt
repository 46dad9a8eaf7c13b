/*
 * Shows the text of a nutrition check in an alert, always with a positive button and with a
 * negative button only when the "displayIgnoreButton" argument is true. Both buttons report to
 * this fragment as the click listener. The activity, arguments, title and message are checked the
 * same way as in NameBrandChangeDialog, each missing one raising IllegalStateException.
 */
package org.calnenia.ccnf.common.gui.dataedit

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import org.calnenia.android.common.app.AbstractDialogFragmentWithOnClickListenerWithKey
import org.calnenia.ccnf.common.R

/**
 * Dialog shown with the result of a nutrition check.
 *
 * Either with or without the button for ignoring the problem shown.
 */
class NutritionCheckResultDialog : AbstractDialogFragmentWithOnClickListenerWithKey() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        val activity: FragmentActivity? = getActivity()
        if (activity == null) {
            throw IllegalStateException("activity was null")
        }

        if (arguments == null) {
            throw IllegalStateException("title was not set")
        }

        devLog(activity, LOG_TAG, "onCreateDialog")

        val title: String? = requireArguments().getString("titleString")
        if (title == null) {
            throw IllegalStateException("title was not set")
        }
        val message: String? = requireArguments().getString("messageString")
        if (message == null) {
            throw IllegalStateException("message was not set")
        }

        // A caller that never sets this key gets false, so the dialog has a single button.
        val displayIgnoreButton: Boolean = requireArguments().getBoolean("displayIgnoreButton", false)
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.edit_error_dialog_button_check, this)

        // Without this branch the listener can receive only the positive button, for example a
        // dialog built with displayIgnoreButton false.
        if (displayIgnoreButton) {
            builder.setNegativeButton(R.string.edit_error_dialog_button_ignore, this)
        }

        return builder.create()
    }

    companion object {
        private const val LOG_TAG = "NutritionCheckResultDialog"
    }
}
