/*
 * Shows every stored weight entry as a list inside WeightActivity and adds the add, export and
 * sync actions to its menu. onResume registers for preference changes and starts an asynchronous
 * load of all weights. The callback can run off the UI thread, so it posts to the UI thread to
 * swap in a new WeightListAdapter, restore the scroll position and start a sync when the last one
 * is older than six days. The list adapter owns the cursor: it is released when the adapter is
 * replaced or the view is destroyed, and it is closed directly if the activity is finishing. The
 * list reloads when the activity reports changed data or the unit system preference changes.
 */
package org.calnenia.ccnf.common.gui.weight;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import java.util.Date;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.app.AbstractCalneNiaListFragment;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.util.InHouseAdConfig;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.database.converter.BodyWeightConverter;
import org.calnenia.ccnf.common.io.prefs.AppLocale;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.GarmeRaConfig;

import app.weightchart.WeightDataListener;

import androidx.core.view.MenuProvider;

import ads.HouseAdConfig;

import adapter.CursorListAdapter;

public class WeightListFragment extends AbstractCalneNiaListFragment implements SharedPreferences.OnSharedPreferenceChangeListener, WeightDataListener {

    /**
     * Used only to read the clicked row in onListItemClick.
     */
    private final static BodyWeightConverter converter = new BodyWeightConverter();

    /**
     * Returns null while the fragment is not attached, which is why callers check for null.
     */
    private WeightActivity getWeightActivity() {
        return (WeightActivity) getActivity();
    }

    /**
     * Returns at once without an attached, running activity; otherwise the result comes later
     * through the callback, not from this method.
     */
    private void updateList() {
        final WeightActivity weightActivity = getWeightActivity();
        if (weightActivity == null || weightActivity.isFinishing()) {
            return;
        }
        // The callback holds on to the activity it was started for, and every step first checks
        // whether that activity is finishing.
        final IDataAccessCallback onWeightLoadedCallback = new IDataAccessCallback() {

            /* (non-Javadoc)
             * @see org.calnenia.android.common.dataaccess.IDataAccessCallback#onFailure(org.calnenia.android.common.dataaccess.error.IDataAccessError)
             */
            @Override
            public void onFailure(final IDataAccessError error) {
                // Load failures are reported through the activity, and the current list stays as
                // it is.
                weightActivity.handleDataAccessError(error);
            }

            // A new adapter is built on every load, so the unit system is read again; the old
            // adapter's cursor is released only after the new adapter is installed.
            private void showWeights(@NonNull WeightActivity weightActivity, @NonNull Cursor cursor) {
                final CursorListAdapter oldAdapter = (CursorListAdapter) getListAdapter();
                setListAdapter(new WeightListAdapter(weightActivity, cursor, true));
                if (oldAdapter != null) {
                    oldAdapter.changeCursor(null);
                }
                // Restores the position saved by storeListScrollPosition before the add or edit
                // screen was opened.
                restoreListScrollPosition();
                syncWeightsIfStale();
            }

            // Starts a sync only when both GarmeRa and weight reading are enabled and the stored
            // last-sync time is more than six days old.
            private void syncWeightsIfStale() {
                if (weightActivity.isFinishing()) {
                    return;
                }
                final ICcnfAppContext appContext = weightActivity.getAppContext();
                final CcnfPreferences preferences = appContext.getPreferences();
                final GarmeRaConfig healthConfig = preferences.getGarmeRaConfig(weightActivity);
                if (healthConfig.getActive() && healthConfig.getReadWeightsActive()) {
                    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(weightActivity);
                    // With no stored value the default 0 makes the age equal to the current time,
                    // so a first sync always runs.
                    final long lastSynchronizationDate = sharedPreferences.getLong("garmeRaLastWeightsSyncDate", 0L);
                    // synchronize when the last synchronization is older than six days
                    long age = System.currentTimeMillis() - lastSynchronizationDate;
                    // 6 * 24 * 3600 = 518400 is computed as int, then multiplied by 1000L as long,
                    // which gives 518,400,000 ms; an age of exactly six days does not yet start a
                    // sync.
                    final long ageLimit = 6 * 24 * 3600 * 1000L;
                    if (age > ageLimit) {
                        try {
                            // Any IllegalArgumentException from the sync is logged, and the list
                            // stays as loaded.
                            weightActivity.pressedSyncButton();
                        } catch (final IllegalArgumentException e) {
                            Log.e("WeightListFragment", "Exception while synchronizing", e);
                        }
                    }
                }
            }

            /* (non-Javadoc)
             * @see org.calnenia.android.common.dataaccess.IDataAccessCallback#callOnSuccessFromUiThread()
             */
            @Override
            public boolean callOnSuccessFromUiThread() {
                // Returning false lets onSuccess run on a background thread, which is why
                // handleWeights posts its UI work with runOnUiThread.
                return false;
            }

            /* (non-Javadoc)
             * @see org.calnenia.android.common.dataaccess.IDataAccessCallback#onSuccess(java.lang.Object)
             */
            @Override
            public void onSuccess(final Object data) {
                handleWeights((Cursor) data);
            }

            // If the activity is finishing, the cursor is closed here because no adapter will take
            // it over.
            public void handleWeights(final Cursor cursor) {
                if (weightActivity.isFinishing()) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return;
                }
                if (cursor != null) {
                    Log.d("WeightListFragment", "Found " + cursor.getCount() + " weight entries.");
                    // perform the ui interaction on the ui thread
                    weightActivity.runOnUiThread(() -> showWeights(weightActivity, cursor));
                } else {
                    // With no cursor the list is left as it is, but the staleness check for
                    // syncing still runs.
                    weightActivity.runOnUiThread(() -> syncWeightsIfStale());
                }
            }

            @Override
            public void onCancelled() {
                // Nothing to implement
            }
        };
        // start asynchronous reading of weight entries
        weightActivity.getAppContext().getDataAccess().getAllWeightsAsCursor(weightActivity, onWeightLoadedCallback);
    }

    @Override
    protected String getAdMobUnitId() {
        // No ad unit id is given; supportsAds below also returns false.
        return null;
    }

    @Override
    protected HouseAdConfig getImageViewForHouseAdConfig() {
        return new InHouseAdConfig(getWeightActivity());
    }

    /**
     * @see WeightDataListener#onDataChanged()
     */
    @Override
    public void onDataChanged() {
        // Called by WeightActivity after entries change; it only reloads while the activity is
        // running.
        final Activity activity = getWeightActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        updateList();
    }

    @Override
    public void onDateChanged(final Date date) {
        // this method is empty because this fragment doesn't need the selected date
    }

    /**
     * @see Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // With no attached, running activity no view is created and nothing is registered.
        final WeightActivity weightActivity = getWeightActivity();
        if (weightActivity == null || weightActivity.isFinishing()) {
            return null;
        }
        devLog("WeightListFragment", "onCreateView");
        // The matching removeDataListener call is in onDestroy, not onDestroyView.
        weightActivity.addDataListener(this);
        final View fragmentView = inflater.inflate(R.layout.weight_list_fragment, container, false);
        setFragmentView(fragmentView);

        // Tying the provider to the view lifecycle owner removes these menu items together with
        // the view.
        weightActivity.addMenuProvider(new MenuProvider() {
            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem item) {
                if (weightActivity.isFinishing()) {
                    return false;
                }
                final int id = item.getItemId();
                if (id == R.id.addButton) {
                    devLog("WeightListFragment", "pressed add button");
                    // Saved so showWeights can restore the scroll position when the list reloads
                    // on return.
                    storeListScrollPosition();
                    final Intent intent = new Intent(weightActivity, AddWeightActivity.class);
                    weightActivity.activityResultLauncher.launch(intent);
                    // Any open snackbar is dismissed before leaving the list.
                    weightActivity.cancelSnackbar();
                    return true;
                }
                if (id == R.id.exportButton) {
                    final int currentPagerItem = weightActivity.getCurrentPagerItem();
                    // Export follows the visible pager page: 0 exports the numbers, 1 the chart,
                    // and any other index is logged; the item counts as handled in every case.
                    switch (currentPagerItem) {
                    case 0:
                        weightActivity.exportWeightNumbers();
                        break;
                    case 1:
                        weightActivity.exportWeightChart();
                        break;
                    default:
                        Log.e("WeightListFragment", "Invalid pager index: " + currentPagerItem);
                    }
                    return true;
                }
                if (id == R.id.syncButton) {
                    try {
                        weightActivity.pressedSyncButton();
                    } catch (final IllegalArgumentException e) {
                        Log.e("WeightListFragment", "Exception while synchronizing", e);
                    }
                    return true;
                }
                return false;
            }

            // inflates the weight menu
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Clears what the menu already holds before inflating, so the weight items are not
                // added twice.
                menu.clear();
                menuInflater.inflate(R.menu.weight, menu);
            }

            // Called when the menu is displayed to the user.
            // Shows or hides the items in the action bar depending on the current state.
            @Override
            public void onPrepareMenu(@NonNull final Menu menu) {
                if (weightActivity.isFinishing()) {
                    return;
                }
                final boolean navDrawerOpen = weightActivity.isNavDrawerOpen();
                @NonNull final ICcnfAppContext appContext = weightActivity.getAppContext();
                final boolean isWorldEdition = CcnfEdition.WORLD.equals(appContext.getEdition());
                final CcnfPreferences preferences = appContext.getPreferences();
                // Together with the edition check this decides whether the sync action is offered.
                final boolean isGarmeRaActive = preferences.isGarmeRaActive(weightActivity);

                MenuItem menuItem = menu.findItem(R.id.addButton);
                if (menuItem != null) {
                    menuItem.setVisible(!navDrawerOpen);
                }
                menuItem = menu.findItem(R.id.exportButton);
                if (menuItem != null) {
                    menuItem.setVisible(!navDrawerOpen);
                }
                menuItem = menu.findItem(R.id.syncButton);
                if (menuItem != null) {
                    // Sync is shown only while the drawer is closed and either the world edition
                    // is running or GarmeRa is active; add and export depend on the drawer alone.
                    menuItem.setVisible(!navDrawerOpen && (isWorldEdition || isGarmeRaActive));
                }
                MenuProvider.super.onPrepareMenu(menu);
            }
        }, getViewLifecycleOwner());

        return fragmentView;
    }

    /**
     * @see Fragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Ends the data-listener registration made in onCreateView, so onDataChanged is no longer
        // called for this fragment.
        final WeightActivity activity = getWeightActivity();
        if (activity != null) {
            activity.removeDataListener(this);
        }
        super.onDestroy();
    }

    /**
     * @see ListFragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        // release the cursor held by the list adapter
        final CursorListAdapter listAdapter = (CursorListAdapter) getListAdapter();
        // Passing null to changeCursor releases the adapter's cursor before the list view goes
        // away.
        if (listAdapter != null) {
            listAdapter.changeCursor(null);
        }
        // Also unregistered in onPause; this second call covers a view destroyed by another path.
        final AbstractCalneNiaActivity activity = getWeightActivity();
        if (activity != null) {
            ((ICcnfAppContext) activity.getAppContext()).getPreferences().unregisterOnSharedPreferenceChangeListener(activity, this);
        }
        super.onDestroyView();
    }


    /**
     * @see ListFragment#onListItemClick(ListView, View, int, long)
     */
    @Override
    public void onListItemClick(@NonNull final ListView listView, @NonNull final View view, final int position, final long id) {
        // Stop if the activity is presently being finished
        final WeightActivity activity = getWeightActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final Object listItem;
        // Avoid sporadic IllegalStateExceptions
        try {
            // ListFragment's getListView throws IllegalStateException when its content view is not
            // available, so the click is ignored in that case.
            listItem = getListView().getItemAtPosition(position);
        } catch (IllegalStateException e) {
            return;
        }
        // The adapter returns its cursor moved to the clicked row, so anything else is ignored.
        if (!(listItem instanceof Cursor)) {
            return;
        }
        final Cursor cursor = (Cursor) listItem;
        final BodyWeight bodyWeight = (BodyWeight) converter.convertCursorToEntry(cursor, AppLocale.EN);
        if (bodyWeight == null) {
            return;
        }
        // Entries with a date at or before the epoch are not opened for editing, only logged.
        if (bodyWeight.getDate().getTime() <= 0) {
            devLog("WeightListFragment", "Weight entry with invalid date! position " + position);
            return;
        }
        devLog("WeightListFragment", "clicked list entry, date = " + bodyWeight.getDate() + ", weight = " + bodyWeight.getWeightKg());
        storeListScrollPosition();
        final Intent intent = new Intent(activity, EditWeightActivity2.class);
        // The edit screen gets the entry's date as epoch milliseconds under the key
        // extraDisplayDate.
        intent.putExtra("extraDisplayDate", bodyWeight.getDate().getTime());
        activity.activityResultLauncher.launch(intent);
        activity.cancelSnackbar();
    }

    /**
     * @see ListFragment#onPause()
     */
    @Override
    public void onPause() {
        // Paired with the registration in onResume, so preference changes are only received while
        // the fragment is resumed.
        final AbstractCalneNiaActivity activity = getWeightActivity();
        if (activity != null) {
            ((ICcnfAppContext) activity.getAppContext()).getPreferences().unregisterOnSharedPreferenceChangeListener(activity, this);
        }
        super.onPause();
    }

    /**
     * @see Fragment#onResume()
     */
    @Override
    public void onResume() {
        // Reloads on every resume, for example after returning from the add or edit screen, and
        // refreshes the menu state.
        super.onResume();
        final AbstractCalneNiaActivity activity = getWeightActivity();
        if (activity != null) {
            ((ICcnfAppContext) activity.getAppContext()).getPreferences().registerOnSharedPreferenceChangeListener(activity, this);
            updateList();
            updateEnableState();
        }
    }

    /**
     * @see SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(SharedPreferences, String)
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, @Nullable final String key) {
        final Activity activity = getWeightActivity();
        if (activity != null && !activity.isFinishing()) {
            // A null key or a change of unitsystem2 rebuilds the list, and the new adapter then
            // picks up the new unit; all other keys are ignored.
            if (key == null || "unitsystem2".equals(key)) {
                updateList();
                updateEnableState();
            }
        }
    }

    /**
     * @see AbstractCalneNiaListFragment#supportsAds()
     */
    @Override
    protected boolean supportsAds() {
        return false;
    }

    /**
     * Invalidating the options menu makes onPrepareMenu run again, which recomputes which actions
     * are visible.
     */
    public void updateEnableState() {
        final WeightActivity activity = getWeightActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.invalidateOptionsMenu();
    }

}
