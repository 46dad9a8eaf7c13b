/*
 * Builds the alert shown when the diet assistant completes, with OK, run-forever and restart
 * buttons that all take this fragment as their click listener. Both the fragment and the alert are
 * marked non-cancelable, so back presses and outside touches do not close it and the user must
 * pick a button. If the activity is gone or finishing, the dialog from the base class is returned
 * unchanged.
 */
package org.calnenia.ccnf.common.gui.diet;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import org.calnenia.android.common.app.AbstractDialogFragmentWithOnClickListenerWithKey;
import org.calnenia.ccnf.common.R;

/**
 * An alert dialog that describes the successful completion of the diet
 * assistant.
 */
public class DietAssistantSuccessDialogFragment extends AbstractDialogFragmentWithOnClickListenerWithKey {

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Dialog newDialog = super.onCreateDialog(savedInstanceState);
		final FragmentActivity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return newDialog;
		}
		devLog(activity, "DietAssistantSuccessDialogFragment", "onCreateDialog");
		setCancelable(false);

		final AlertDialog alertDialog = new AlertDialog.Builder(activity)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.diet_title)
				.setMessage(R.string.diet_success_message)
				.setPositiveButton(org.calnenia.android.common.R.string.common_ok, this)
				.setNeutralButton(R.string.diet_success_runforever, this)
				.setNegativeButton(R.string.diet_success_restart, this)
				.setCancelable(false).create();
		if (alertDialog == null) {
			super.setShowsDialog(false); // alert dialog could not be built
		}
		return alertDialog;
	}
}
