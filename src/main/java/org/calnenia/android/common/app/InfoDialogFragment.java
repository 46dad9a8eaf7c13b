/*
 * Simple information dialog showing the "titleString" and "messageString" arguments, with an info
 * icon and a single OK button handled by this fragment. Subclasses can adjust the builder through
 * configureBuilder before the dialog is created.
 */
package org.calnenia.android.common.app;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import org.calnenia.android.common.R;

public class InfoDialogFragment extends AbstractDialogFragmentWithOnClickListenerWithKey {

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // The base dialog is built first and returned unchanged when there is no live activity.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        final FragmentActivity activity = this.getActivity();

        if (activity == null || activity.isFinishing()) {
            return dialog;
        }

        this.devLog(activity, "InfoDialogFragment", "onCreateDialog");

        final Bundle args = this.getArguments();

        // Missing arguments and a missing title both raise the same exception message.
        if (args == null) {
            throw new IllegalStateException("title was not set");
        }

        final String titleString = args.getString("titleString");

        if (titleString == null) {
            throw new IllegalStateException("title was not set");
        }

        final String messageString = args.getString("messageString");

        if (messageString == null) {
            throw new IllegalStateException("message was not set");
        }

        final AlertDialog infoDialog =
                this.configureBuilder(
                        new AlertDialog.Builder(activity)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setTitle(titleString)
                                .setMessage(messageString)
                                .setPositiveButton(R.string.common_ok, this)
                )
                        .create();
        // If no dialog was created, the fragment stops acting as a dialog.
        if (infoDialog == null) {
            super.setShowsDialog(false);
        }
        return infoDialog;
    }

    /**
     * Hook for subclasses; the default returns the builder unchanged, and any buttons or views
     * added here become part of the dialog.
     */
    protected AlertDialog.Builder configureBuilder(final AlertDialog.Builder builder) {
        return builder;
    }

}
