/*
 * Shows a dialog that lists food names matching an SQL WHERE clause passed in the "whereClause"
 * argument. onCreateDialog first checks that the host is an AbstractDbAccessingActivity and that
 * the argument is present. createListAdapterAsync then asks the app's data access to run the query
 * and hands it a callback. That callback closes or consumes the returned Cursor, routes every
 * failure to the activity's error handler, and builds the locale-aware adapter on the UI thread.
 * Nothing is shown in the list until that adapter is set.
 */
package org.calnenia.ccnf.common.gui.billing;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.calnenia.android.common.app.ListDialogFragment;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError;
import org.calnenia.ccnf.common.gui.util.AbstractDbAccessingActivity;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

/**
 * A dialog which allows to browse all foods in the current food database.<br />
 * The following arguments have to be provided when instantiating the fragment:<br />
 * - "whereClause": An SQL WHERE clause that restricts the output
 */
public class FoodDatabaseListDialogFragment extends ListDialogFragment {

    /**
     * Always null; the list stays without an adapter until the asynchronous query below delivers a
     * cursor.
     */
    @Override
    protected ListAdapter createListAdapter() {
        // We do not need this here as we use an asynchronous list adapter creation.
        return null;
    }

    @Override
    protected void createListAdapterAsync(final ListView listView) {
        // The creation of the cursor happens asynchronously. Once the cursor was created the adapter is set on the
        // UI thread.

        final AbstractDbAccessingActivity activity = (AbstractDbAccessingActivity) getActivity();
        // With no live activity there is nowhere to report errors or attach an adapter, so no
        // query is started.
        if ((activity == null) || activity.isFinishing()) {
            return;
        }

        final IDataAccessCallback callback = new IDataAccessCallback() {
            @Override
            public void onSuccess(final Object result) {
                handleCursor((Cursor) result);
            }

            // A cancelled query reports nothing, so the list simply stays empty.
            @Override
            public void onCancelled() {
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                // Both query errors and the local failures below, such as a missing argument or a
                // null cursor, end up in the activity's shared error handling.
                activity.handleDataAccessError(error);
            }

            @Override
            public boolean callOnSuccessFromUiThread() {
                // Because success is not requested on the UI thread, handleCursor makes no
                // assumption about its thread and posts all view work through runOnUiThread.
                return false;
            }

            public void handleCursor(final Cursor cursor) {
                // If the activity is going away, no adapter will ever take the cursor, so it is
                // closed here to avoid leaking it.
                if (activity.isFinishing()) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return;
                }
                // A null cursor is treated as an unknown error and reported on the UI thread like
                // other failures.
                if (cursor == null) {
                    activity.runOnUiThread(
                            () -> reportFailure()
                    );
                    return;
                }

                Log.d("FoodDatabaseListDialogFragment", "Found " + cursor.getCount() + " foods.");

                // The adapter takes ownership of the cursor and is attached on the UI thread
                // because it touches the ListView.
                activity.runOnUiThread(
                        () -> {
                            // The database locale decides which name column FoodNameCursorAdapter
                            // shows for each row.
                            final AppLocale locale = activity.getAppContext().getPreferences().getDbLocale(activity);
                            final ListAdapter cursorAdapter = new FoodNameCursorAdapter(
                                    activity, cursor, locale);
                            listView.setAdapter(cursorAdapter);
                        }
                );
            }

            private void reportFailure() {
                onFailure(new UnknownDataAccessError());
            }
        };

        // This repeats the argument check from onCreateDialog but reports through the callback
        // instead of throwing.
        final BaseBundle arguments = getArguments();
        if (arguments == null) {
            callback.onFailure(new UnknownDataAccessError());
            return;
        }

        // onCreateDialog only checks that the key exists, so a key stored with a null value is
        // caught here.
        final String whereClause = arguments.getString("whereClause");
        if (whereClause == null) {
            callback.onFailure(new UnknownDataAccessError());
            return;
        }

        activity.getAppContext().getDataAccess().getAllFoodNamesAsCursor(
                activity, callback, whereClause);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // While finishing, the plain parent dialog is returned without validating the host or the
        // arguments.
        if ((activity == null) || activity.isFinishing()) {
            return super.onCreateDialog(savedInstanceState);
        }
        // createListAdapterAsync casts getActivity() to this type, so rejecting other hosts here
        // turns a later ClassCastException into a clear error.
        if (!(activity instanceof AbstractDbAccessingActivity)) {
            throw new IllegalStateException("Surrounding activity has to be an AbstractDbAccessingActivity!");
        }

        final BaseBundle arguments = getArguments();
        if (arguments == null || !arguments.containsKey("whereClause")) {
            throw new IllegalStateException("Key of the where clause (KEY_WHERE_CLAUSE_STRING) was not set!");
        }

        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // If the parent supplies no dialog, showsDialog is turned off so the fragment does not try
        // to display a null dialog.
        if (dialog == null) {
            super.setShowsDialog(false);
        }

        return dialog;
    }

}
