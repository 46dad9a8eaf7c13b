/*
 * Shows a yes/no alert whose title and message come from the fragment arguments, and hands the
 * button press on to the hosting activity. onCreateDialog requires the host to implement
 * DialogCallbackListener and the "titleString" and "messageString" arguments to be present, then
 * registers this fragment as the listener for both buttons. onClick reads "callerKey" and
 * "itemIdLong" from the same arguments and passes them, with the dialog and the pressed button, to
 * the activity's onClick. The arguments must therefore be set before the dialog is created.
 */
package org.calnenia.ccnf.common.gui.dataedit

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import dialog.DialogCallbackListener
import org.calnenia.android.common.R
import org.calnenia.android.common.app.AbstractDialogFragmentWithOnClickListenerWithKey

/**
 * Dialog that asks the user whether a newly created element should immediately be added as consumption or not.
 */
class AskAddConsumptionDialogFragment : AbstractDialogFragmentWithOnClickListenerWithKey() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity: FragmentActivity? = getActivity()
        // A missing or finishing activity gets the superclass dialog without any of the checks
        // below, so no exception is thrown while the screen is being torn down.
        if (activity == null || activity.isFinishing) {
            return super.onCreateDialog(savedInstanceState)
        }

        devLog(activity, LOG_TAG, "onCreateDialog")

        // The cast in onClick depends on this check having passed when the dialog was built.
        if (activity !is DialogCallbackListener) {
            throw IllegalStateException("Surrounding activity has to be a OnClickListenerWithKeyAndObject!")
        }
        super.onCreateDialog(savedInstanceState)

        val args: Bundle? = getArguments()
        if (args == null || args.getString("titleString") == null) {
            throw IllegalStateException("title was not set")
        }
        val args2: Bundle? = getArguments()
        if (args2 == null || args2.getString("messageString") == null) {
            throw IllegalStateException("message was not set")
        }

        // Both cancel flags are off, so neither back press nor a touch outside closes the dialog;
        // the user has to answer through one of the two buttons.
        return AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(args.getString("titleString"))
                .setMessage(args2.getString("messageString"))
                .setPositiveButton(R.string.common_yes, this)
                .setNegativeButton(R.string.common_no, this)
                .setCancelable(false)
                .create().apply {
                    setCanceledOnTouchOutside(false)
                }
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        val activity: Activity? = getActivity()
        // A click that arrives while the activity is finishing is dropped and never reaches the
        // callback.
        if (activity == null || activity.isFinishing) {
            return
        }

        // Only the Bundle itself is checked; a missing "callerKey" or "itemIdLong" is read by
        // getLong as 0.
        val args: Bundle? = getArguments()
        if (args == null) {
            throw IllegalStateException("callerId was not set")
        }
        val args2: Bundle? = getArguments()
        if (args2 == null) {
            throw IllegalStateException("externalId was not set")
        }

        (activity as DialogCallbackListener).onClick(args.getLong("callerKey"), dialog,
                which, args2.getLong("itemIdLong"))
    }

    companion object {
        private const val LOG_TAG = "AskAddConsumptionDialogFragment"
    }
}
