package org.calnenia.android.common.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import dialog.DialogClickListener;

/**
 * Minimal dialog fragment class for usage by the applications.
 * 
 */
public abstract class AbstractDialogFragmentWithOnClickListenerWithKey extends DialogFragment implements DialogInterface.OnClickListener {

	/** key for the long information sent to the caller */
	public static final String KEY_CALLER_LONG = "callerKey";

	/**
	 * Logs only when the host is an AbstractCalneNiaActivity; any other activity gets no log
	 * entry.
	 */
	protected void devLog(FragmentActivity activity, String method, String text) {
		if (activity instanceof AbstractCalneNiaActivity) {
			((AbstractCalneNiaActivity) activity).getAppContext().getDevLog()
					.d(method, text);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Only a NullPointerException from the superclass is swallowed; every other exception
		// still propagates.
		try {
			super.onActivityCreated(savedInstanceState);
		} catch (NullPointerException npe) {
			// ignored on purpose
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		FragmentActivity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			Bundle arguments = getArguments();
			// Without arguments the caller key falls back to 0. The cast below relies on the host
			// being a DialogClickListener, which onCreateDialog checks.
			long callerKey = (arguments == null ? 0 : arguments.getLong(KEY_CALLER_LONG));
			((DialogClickListener) activity).onClick(callerKey, dialog, which);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			// Both preconditions are checked only while the activity is alive; a finishing
			// activity gets the plain dialog instead.
			if (!(activity instanceof DialogClickListener)) {
				throw new IllegalStateException("Surrounding activity has to be a OnClickListenerWithKey!");
			}
			Bundle arguments = getArguments();
			if (arguments == null || !arguments.containsKey(KEY_CALLER_LONG)) {
				throw new IllegalStateException("Key of the caller (KEY_CALLER_LONG) was not set!");
			}
			devLog(activity, "...", "KEY_CALLER_LONG = " + arguments.getLong(KEY_CALLER_LONG));
			final Dialog dialog = super.onCreateDialog(savedInstanceState);
			if (dialog == null) {
				// no dialog has been built, set the flag to "show standard view"
				super.setShowsDialog(false);
			}
			return dialog;
		}
		return super.onCreateDialog(savedInstanceState);
	}

}
