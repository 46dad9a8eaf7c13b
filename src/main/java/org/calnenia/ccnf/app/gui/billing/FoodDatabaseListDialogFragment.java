/*
 * Shows a dialog listing the food database rows picked by the where clause in its arguments.
 * onCreateDialog checks its preconditions before the base class builds the dialog: the host must
 * be an AbstractDbAccessingActivity, and the arguments must hold a whereClause. createAdapter
 * queries that host's database with the clause and wraps the cursor in a FoodCursorAdapter, or
 * lists a single no-access message when no database is available.
 */
package org.calnenia.ccnf.app.gui.billing;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListAdapter;

import org.calnenia.android.common.app.ListDialogFragment;
import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.gui.util.AbstractDbAccessingActivity;
import org.calnenia.ccnf.app.io.database.CcnfDatabase;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.widget.ArrayAdapter;

/**
 * Features a listing of the food database.
 */
public class FoodDatabaseListDialogFragment extends ListDialogFragment {

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        if (!(getSupportActivity() instanceof AbstractDbAccessingActivity)) {
            throw new IllegalStateException("Surrounding activity has to be an AbstractDbAccessingActivity!");
        }

        final Bundle args = getArguments();
        if (!args.containsKey("whereClause")) {
            throw new IllegalStateException("Key of the where clause (KEY_WHERE_CLAUSE_STRING) was not set!");
        }

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    protected final ListAdapter createAdapter() {
        final CcnfDatabase db = ((AbstractDbAccessingActivity) getActivity()).getDatabase();

        ListAdapter ret;
        if (db == null) {
            final String[] values = new String[] {
                getSupportActivity().getString(R.string.browse_no_database_access)
            };
            ret = new ArrayAdapter<String>(getSupportActivity(), android.R.layout.simple_list_item_1,
                    android.R.id.text1, values);
        } else {
            // The clause string goes to query unchanged; BillingActivity builds it with
            // WhereClauseFactory.
            final Cursor cursor = db.query(getArguments().getString("whereClause"));
            ret = new FoodCursorAdapter(getSupportActivity(), cursor);
        }

        return ret;
    }
}
