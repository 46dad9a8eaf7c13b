/*
 * Builds an alert from the "titleString" and "messageString" arguments with two buttons, both
 * handled by this fragment as the click listener. It throws if the activity, the arguments or
 * either string is missing. Unlike AskAddConsumptionDialogFragment it does not check for a
 * finishing activity and leaves the dialog cancelable.
 */
package org.calnenia.ccnf.common.gui.dataedit

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import org.calnenia.android.common.app.AbstractDialogFragmentWithOnClickListenerWithKey
import org.calnenia.ccnf.common.R

/**
 * Dialog shown if a user tries to edit the name / brand.
 */
class NameBrandChangeDialog : AbstractDialogFragmentWithOnClickListenerWithKey() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog returned by the superclass is not used; the one built below is returned.
        super.onCreateDialog(savedInstanceState)

        val activity: FragmentActivity? = getActivity()
        if (activity == null) {
            throw IllegalStateException("activity was null")
        }

        // Once this check passes, requireArguments below cannot fail, so only missing keys, which
        // read as null, still throw.
        if (getArguments() == null) {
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

        // No setCancelable call is made, so back press or an outside touch can dismiss the dialog
        // without either button's click reaching the listener.
        return AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.edit_name_change_edit, this)
                .setNegativeButton(R.string.edit_name_change_new, this)
                .create()
    }

    companion object {
        private const val LOG_TAG = "NameBrandChangeDialog"
    }
}
