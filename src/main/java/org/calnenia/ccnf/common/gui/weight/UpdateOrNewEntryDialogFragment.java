/*
 * Builds a two-button alert asking whether the stored weight value should be overwritten or a new
 * value added. The message shows the original and the current date strings taken from the fragment
 * arguments. Both buttons use this fragment as click listener, and the key-based handling of the
 * answer lives in the base class. Callers must supply originalDate and currentDate as strings;
 * missing arguments raise IllegalStateException when the dialog is created.
 */
package org.calnenia.ccnf.common.gui.weight;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import org.calnenia.android.common.app.AbstractDialogFragmentWithOnClickListenerWithKey;
import org.calnenia.ccnf.common.R;

/**
 * A dialog with 2 buttons assisting the user to decide between overwriting the original weight value or adding a new weight value.
 *
 */
public class UpdateOrNewEntryDialogFragment extends AbstractDialogFragmentWithOnClickListenerWithKey
{
    private static final String lineSeparator = System.lineSeparator();

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        final FragmentActivity activity = this.getActivity();

        // Without a live activity, the base dialog is returned unchanged and the arguments are not
        // checked.
        if (activity == null || activity.isFinishing())
        {
            return dialog;
        }

        this.devLog(activity, "UpdateOrNewEntryDialogFragment", "onCreateDialog");

        final Bundle arguments = this.getArguments();
        if (arguments == null)
        {
            throw new IllegalStateException("original date was not set"); //$NON-NLS-1$
        }

        final String originalDate = arguments.getString("originalDate"); //$NON-NLS-1$
        if (originalDate == null)
        {
            throw new IllegalStateException("original date was not set"); //$NON-NLS-1$
        }

        final String currentDate = arguments.getString("currentDate"); //$NON-NLS-1$
        if (currentDate == null)
        {
            throw new IllegalStateException("current date was not set"); //$NON-NLS-1$
        }

        final String updateOrNew = this.getString(R.string.weight_tab1_update_or_new_text);

        final String title = this.getString(R.string.weight_tab1_update_or_new_title);

        final AlertDialog updateOrNewEntryAlert = new AlertDialog.Builder(activity) //
                .setIcon(android.R.drawable.ic_dialog_alert) //
                .setTitle(title) //
                .setMessage(updateOrNew + lineSeparator + originalDate + "→" + currentDate) //$NON-NLS-1$
                .setPositiveButton(R.string.weight_tab1_update_or_new_update, this) //
                .setNegativeButton(R.string.weight_tab1_update_or_new_new, this) //
                .create();

        // If no dialog was built, showing is turned off so the fragment does not try to display a
        // null dialog.
        if (updateOrNewEntryAlert == null)
        {
            this.setShowsDialog(false);
        }
        return updateOrNewEntryAlert;
    }
}
