/*
 * Dialog with a title and a list, whose adapter, click handling and builder settings come from
 * overridable hooks. onCreateDialog inflates the list layout and asks createListAdapter for an
 * adapter. If that returns null, it shows a single loading row and calls createListAdapterAsync
 * with the ListView so a subclass can fill it later. onDestroyView clears the cursor of a
 * CursorListAdapter still attached to the list.
 */
package org.calnenia.android.common.app;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import adapter.CursorListAdapter;

import org.calnenia.android.common.R;

import sections.SectionVisibility;

public class ListDialogFragment extends AbstractDialogFragmentWithOnClickListenerWithKey {

    public static final String KEY_TITLE_STRING = "titleString";

    /**
     * One-row adapter showing the loading string; returns null when the activity is gone.
     */
    private ListAdapter createLoadingAdapter() {

        final FragmentActivity activity = this.getActivity();
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        final String[] listItems = new String[]{activity.getString(R.string.dataaccess_message_loading)};

        return new ArrayAdapter<>(
                activity,
                android.R.layout.simple_list_item_1,
                android.R.id.text1,
                listItems);

    }

    protected AlertDialog.Builder configureBuilder(final AlertDialog.Builder builder) {
        return builder;
    }

    /**
     * Default adapter with four fixed strings. Subclasses replace it, and returning null switches
     * to the loading placeholder plus the async hook.
     */
    protected ListAdapter createListAdapter() {

        final Activity activity = this.getActivity();

        if (activity == null || activity.isFinishing()) {
            return null;
        }

        final String[] listItems = new String[]{"Sublight Speed", "Light Speed", "Ridiculous Speed", "Ludicrous Speed"};

        return new ArrayAdapter<>(
                activity,
                android.R.layout.simple_list_item_1,
                android.R.id.text1,
                listItems);


    }

    /**
     * Empty by default; receives the ListView that the loading placeholder is set on.
     */
    protected void createListAdapterAsync(final ListView listView) {
    }

    /**
     * Returning null leaves the list without an item click listener.
     */
    protected AdapterView.OnItemClickListener createOnItemClickListener() {
        return null;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        final FragmentActivity activity = this.getActivity();

        if (activity == null || activity.isFinishing()) {
            return dialog;
        }

        this.devLog(activity, "ListDialogFragment", "onCreateDialog");

        final Bundle args = this.getArguments();

        // Missing arguments are treated like a missing title and raise IllegalStateException.
        final String titleString = args == null ? null : args.getString(KEY_TITLE_STRING);

        if (titleString == null) {
            throw new IllegalStateException("title was not set");
        }

        final LayoutInflater li = activity.getLayoutInflater();
        final ViewGroup rootView = SectionVisibility.getRootViewGroup(activity);
        // Inflated against the activity's root view group for layout parameters, but not attached
        // to it.
        View view = li.inflate(R.layout.list_dialog_fragment, rootView, false);
        final ListView listView = (ListView) view.findViewById(android.R.id.list);

        ListAdapter listAdapter = this.createListAdapter();

        if (listAdapter == null) {
            listAdapter = this.createLoadingAdapter();
            // Runs before setAdapter below installs the placeholder, so the real adapter has to be
            // set after this call returns.
            this.createListAdapterAsync(listView);
        }

        listView.setAdapter(listAdapter);
        final AdapterView.OnItemClickListener onItemClickListener = this.createOnItemClickListener();
        if (onItemClickListener != null) {
            listView.setOnItemClickListener(onItemClickListener);
        }

        final AlertDialog infoDialog =
                this.configureBuilder(
                        new AlertDialog.Builder(activity)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setTitle(titleString)
                                .setPositiveButton(R.string.common_ok, this)
                                .setView(view)
                )
                        .create();

        if (infoDialog == null) {
            super.setShowsDialog(false);
        }

        return infoDialog;
    }

    @Override
    public void onDestroyView() {

        final Dialog dialog = this.getDialog();
        if (dialog != null) {
            final ListView listView = (ListView) dialog.findViewById(android.R.id.list);
            if (listView != null) {
                final ListAdapter listAdapter = listView.getAdapter();
                // Only a CursorListAdapter gets cleanup: it is handed a null cursor before the
                // base class destroys the view.
                if (listAdapter instanceof CursorListAdapter) {
                    ((CursorListAdapter) listAdapter).changeCursor(null);
                }
            }
        }

        super.onDestroyView();
    }

}
