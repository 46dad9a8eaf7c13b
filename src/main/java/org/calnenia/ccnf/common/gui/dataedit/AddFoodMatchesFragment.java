/*
 * Shows existing foods that match the food being created and lets the user pick one of them
 * instead. When the fragment becomes current, onChanged clears the list, builds a search string
 * from the configured food's name, brand and flavour, and asks the data access layer for exact and
 * similar foods. The callback wraps the results as list rows, or shows a single placeholder row
 * for no results or for a data error, and enables the next button. Tapping a food row opens the
 * consumption screen for that food and finishes the activity. Writes to the matches list and the
 * click listener's read of it happen under a static lock. The scroll position is saved with the
 * instance state and reapplied when new results arrive.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.nutrition.FoodPolicy;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.error.KnownHttpReturnCodes;
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError;
import org.calnenia.android.common.util.Util;
import org.calnenia.android.common.widget.DividerItemDecoration;
import org.calnenia.android.common.widget.paging.IPagingListView;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.browse.FakeNameProvider;
import org.calnenia.ccnf.common.gui.browse.NameProviderWithFavorite;
import org.calnenia.ccnf.common.gui.browse.NameProviderWithIcon;
import org.calnenia.ccnf.common.gui.myday.AddConsumptionActivity2;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.INameProvider;

/**
 * Fragment with list of matching items when creating a new food.
 */
public class AddFoodMatchesFragment extends AbstractAddFoodFragment {

    /**
     * Static, so one lock is shared by every instance of this fragment; it guards the matches
     * list.
     */
    private static final Object lock = new Object();

    /**
     * Click handler shared by all rows; it holds the fragment only through a weak reference, so
     * clicks arriving after the fragment is gone do nothing.
     */
    private static class MatchesClickListener implements View.OnClickListener {

        private final WeakReference fragmentRef;

        /**
         * Constructor.
         * 
         * @param fragment
         *            A non-null fragment
         * @throws IllegalArgumentException
         *             If the fragment was null
         */
        MatchesClickListener(final AddFoodMatchesFragment fragment) {
            super();
            if (fragment == null) {
                throw new IllegalArgumentException("fragment was null");
            }
            // The reference is raw, so get() returns Object and the caller has to cast.
            this.fragmentRef = new WeakReference(fragment);
        }

        @Override
        public void onClick(final View view) {
            final AddFoodMatchesFragment fragment = (AddFoodMatchesFragment) this.fragmentRef
                    .get();
            // A click is ignored while the fragment is gone or detached, or while its activity is
            // missing or finishing.
            if (fragment == null) {
                return;
            }
            if (fragment.isDetached()) {
                return;
            }
            final AddFoodActivity3 activity = fragment.getAddFoodActivity();
            if (activity == null) {
                return;
            }
            if (activity.isFinishing()) {
                return;
            }
            final AddFoodConfig config = activity.getConfig();
            if (config == null) {
                Log.e("AddFoodMatchesFragment", "config was null");
                return;
            }
            // The row's label view carries the item's list index as an Integer tag; a row with no
            // label or no tag does nothing.
            final View labelView = view.findViewById(R.id.label);
            if (labelView != null) {
                final Integer indexTag = (Integer) labelView.getTag();
                if (indexTag != null) {
                    final NameProviderWithFavorite info;
                    synchronized (AddFoodMatchesFragment.lock) {
                        final int listIndex = indexTag.intValue();
                        // The index is checked against the list's current size under the lock,
                        // because the list may have been replaced since the row was bound; for
                        // example, tag 3 against a list that now holds one placeholder is dropped.
                        if (listIndex < 0) {
                            return;
                        }
                        if (listIndex >= fragment.matches.size()) {
                            return;
                        }
                        info = (NameProviderWithFavorite) fragment.matches.get(indexTag.intValue());
                    }
                    // Only rows whose provider is a Food react; any other provider leaves the
                    // click without effect.
                    final INameProvider selectedItem = info.getNameProvider();
                    if (selectedItem instanceof Food) {
                        final Food food = (Food) selectedItem;
                        final Intent intent = new Intent(activity,
                                AddConsumptionActivity2.class);
                        intent.putExtra("extraFoodId", food.getId());
                        intent.putExtra("extraIsLiquid",
                                FoodPolicy.instance.isLiquid(food));
                        intent.putExtra("extraIsVirtualFoodFromRecipe", false);
                        // The EAN is forwarded only when the config holds one.
                        final String ean = config.ean;
                        if (ean != null) {
                            intent.putExtra("extraEan", ean);
                        }
                        activity.startActivity(intent);
                        try {
                            // Blocks the calling thread for 250 ms between starting the next
                            // screen and finishing this activity; an interrupt just cuts the wait
                            // short.
                            Thread.sleep(250);
                        } catch (final InterruptedException e) {
                            // ignore
                        }
                        activity.finish();
                    }
                }
            }
        }

    }

    /**
     * Raw list of row items; the same list object is handed to every adapter created below.
     */
    private final List matches = new ArrayList();

    private MatchesClickListener clickListener;

    /**
     * Position of the first visible row; -1 means no row was visible, and restore then skips it.
     */
    private int scrollIndex;

    /**
     * Placeholder rows built in onCreateView; they are null until it has run.
     */
    private NameProviderWithFavorite dataErrorProvider;

    private NameProviderWithFavorite noItemProvider;

    @Override
    public void onFoodStepsChosen(final AddFoodConfig config,
            final AddFoodSteps newFoodSteps) {
        // don't care
    }

    /**
     * The view lookups in these helpers tolerate a missing view and then do nothing.
     */
    private void setNoteLabelVisible(final boolean visible) {
        final View labelView = findViewById(R.id.matchesNoteLabel);
        if (labelView != null) {
            labelView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setNextButtonEnabled(final boolean enabled) {
        final View buttonView = findViewById(R.id.matchesNextButton);
        if (buttonView != null) {
            buttonView.setEnabled(enabled);
        }
    }

    /**
     * Does work only when this fragment is current and its view exists; it resets the list and
     * then starts a new search whose callback fills it.
     */
    @Override
    public void onChanged(final boolean currentFragment) {
        if (!currentFragment) {
            // we are not visible, enough work
            return;
        }
        if (getFragmentView() == null) {
            // fragment was not initialized, enough work
            return;
        }
        final AddFoodActivity3 activity = getAddFoodActivity();
        if (activity == null) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        final AddFoodConfig config = activity.getConfig();
        if (config == null) {
            Log.e("AddFoodMatchesFragment", "config was null");
            return;
        }
        if (config.food == null) {
            Log.e("AddFoodMatchesFragment", "food was null");
            return;
        }

        // reset everything
        setNoteLabelVisible(false);
        setNextButtonEnabled(false);
        if (clickListener == null) {
            // create the click listener lazily
            clickListener = new MatchesClickListener(this);
        }
        final RecyclerView listView = findViewById(android.R.id.list);
        if (listView != null) {
            listView.requestFocus();
        }
        // While the search runs, an empty list is installed in a fresh adapter with paging
        // switched off.
        synchronized (AddFoodMatchesFragment.lock) {
            matches.clear();
            if (listView != null) {
                // The casts assume the list view implements IPagingListView; a ClassCastException
                // or IllegalStateException is logged and the rest of the setup goes on.
                try {
                    listView.setAdapter(new AddFoodMatchesAdapter(activity,
                            clickListener, matches));
                    ((IPagingListView) listView).setHasMoreItems(false);
                    ((IPagingListView) listView).onFinishLoading(false, null);
                } catch (final IllegalStateException e) {
                    Log.w("AddFoodMatchesFragment",
                            "Exception while configuring RecyclerView", e);
                } catch (final ClassCastException e) {
                    Log.w("AddFoodMatchesFragment",
                            "Exception while configuring RecyclerView", e);
                }
            }
        }

        // determine which name and brand to search for
        String name = config.food.getName();
        final String brand = config.food.getBrand();
        // For example, name "Yogurt", brand "Farm" and flavour "Peach" give "Yogurt Farm Peach";
        // without a brand the name is followed directly by the flavour.
        if (!Util.isNullOrEmpty(brand)) {
            name += ' ' + brand;
        }
        // add the flavour
        name += " " + config.flavour;
        // A string that is blank after trimming stops the search; the string is trimmed again when
        // it is passed to the search.
        if (Util.isNullOrTrimEmpty(name)) {
            Log.e("AddFoodMatchesFragment", "no name and brand to search for");
            return;
        }
        final String ean = config.ean;

        final IDataAccessCallback callback = new IDataAccessCallback() {
            @Override
            public boolean callOnSuccessFromUiThread() {
                // Answers true to the data layer's question of whether success should be delivered
                // from the UI thread.
                return true;
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                // A 404 is handled like an empty result, so the no-item flow runs instead of the
                // error row.
                if (KnownHttpReturnCodes.CODE404_NOT_FOUND.equals(error)) {
                    // no error message, handle as empty result
                    handleMatches(new ArrayList(0));
                } else {
                    // Any other error replaces the list with the error row and passes the error to
                    // the activity.
                    displayNoDatabaseAccess();
                    activity.handleDataAccessError(error);
                }
            }

            @Override
            public void onSuccess(final Object result) {
                handleMatches((List) result);
            }

            // Turns the raw result into rows, installs them and decides whether to show the note
            // or move on.
            private void handleMatches(final List matchingItems) {
                if (isDetached()) {
                    return;
                }
                if (activity.isFinishing()) {
                    return;
                }
                // A null result is turned into an unknown error and goes through the failure path.
                if (matchingItems == null) {
                    onFailure(new UnknownDataAccessError());
                    return;
                }
                final List infoList = new ArrayList(matchingItems.size());
                // exactMatch starts true and turns false for good at the first null entry, so a
                // null separates exact from similar matches; for example, [A, null, B, C] flags A
                // true and B and C false.
                boolean exactMatch = true;
                for (final Object o : matchingItems) {
                    final Food food = (Food) o;
                    if (food == null) {
                        exactMatch = false;
                        continue;
                    }
                    infoList.add(new NameProviderWithFavorite(food, exactMatch));
                }
                // With no food at all, the single no-item placeholder becomes the list.
                final boolean noItem = infoList.isEmpty();
                if (noItem) {
                    infoList.add(noItemProvider);
                }
                synchronized (AddFoodMatchesFragment.lock) {
                    matches.clear();
                    matches.addAll(infoList);
                    final AddFoodMatchesAdapter adapter = new AddFoodMatchesAdapter(
                            activity, clickListener, matches);
                    try {
                        final RecyclerView lv = findViewById(android.R.id.list);
                        if (lv != null) {
                            lv.setAdapter(adapter);
                            ((IPagingListView) lv).setHasMoreItems(false);
                            ((IPagingListView) lv).onFinishLoading(false, null);
                        }
                    } catch (final IllegalStateException e) {
                        Log.w("AddFoodMatchesFragment",
                                "Exception while configuring RecyclerView", e);
                    } catch (final ClassCastException e) {
                        Log.w("AddFoodMatchesFragment",
                                "Exception while configuring RecyclerView", e);
                    }
                    // restore scroll bar
                    restoreListScrollPosition();
                    // The next button is enabled even when only the placeholder is shown.
                    setNextButtonEnabled(true);
                }
                // With no matches the activity is told that next was pressed (with a null view),
                // skipping this step; otherwise the note label is shown.
                if (noItem) {
                    activity.pressedMatchesNextButton(null);
                } else {
                    setNoteLabelVisible(true);
                }
            }

            // On cancel the list contents stay as they are; only the next button and the paging
            // indicator are reset, and only IllegalStateException is caught here.
            @Override
            public void onCancelled() {
                setNextButtonEnabled(false);
                final RecyclerView lv;
                try {
                    lv = findViewById(android.R.id.list);
                    if (lv != null) {
                        ((IPagingListView) lv).setHasMoreItems(false);
                        ((IPagingListView) lv).onFinishLoading(false, null);
                    }
                } catch (final IllegalStateException e) {
                    Log.w("AddFoodMatchesFragment",
                            "Exception while configuring RecyclerView", e);
                }
            }
        };
        // The search uses the trimmed name together with the EAN, which may be null.
        activity.getAppContext().getDataAccess()
                .getExactAndSimilarFoods(activity, callback, name.trim(), ean);
    }

    /**
     * Replaces the list with the single error row, hides the note and disables next, so the user
     * can't go on from an error.
     */
    private void displayNoDatabaseAccess() {
        final AddFoodActivity3 activity = getAddFoodActivity();
        if (activity == null) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        synchronized (AddFoodMatchesFragment.lock) {
            matches.clear();
            matches.add(dataErrorProvider);
            try {
                final RecyclerView lv = findViewById(android.R.id.list);
                if (lv != null) {
                    lv.setAdapter(new AddFoodMatchesAdapter(activity,
                            clickListener, matches));
                    ((IPagingListView) lv).setHasMoreItems(false);
                    ((IPagingListView) lv).onFinishLoading(false, null);
                }
            } catch (final IllegalStateException e) {
                Log.w("AddFoodMatchesFragment",
                        "Exception while configuring RecyclerView", e);
            } catch (final ClassCastException e) {
                Log.w("AddFoodMatchesFragment",
                        "Exception while configuring RecyclerView", e);
            }
        }
        setNoteLabelVisible(false);
        setNextButtonEnabled(false);
    }

    /**
     * Returns no view while the activity is missing or finishing; otherwise it builds the list
     * view and the placeholder rows.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        final AddFoodActivity3 activity = getAddFoodActivity();
        if (activity == null) {
            return null;
        }
        if (activity.isFinishing()) {
            return null;
        }
        devLog("AddFoodMatchesFragment", "onCreateView");
        this.unitSystem = activity.getAppContext().getPreferences()
                .getUnitSystem(activity);
        final View fragmentView = inflater.inflate(
                R.layout.add_food_matches_fragment, container, false);
        setFragmentView(fragmentView);

        if (clickListener == null) {
            // create the click listener lazily
            clickListener = new MatchesClickListener(this);
        }

        final RecyclerView listView = fragmentView
                .findViewById(android.R.id.list);

        LinearLayoutManager llm = new LinearLayoutManager(activity);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        // A new layout manager starts at the top; a saved position is applied only after results
        // arrive.
        llm.scrollToPosition(0);
        listView.setLayoutManager(llm);
        listView.addItemDecoration(
                new DividerItemDecoration(activity, 1));

        // Starts with an empty adapter until onChanged installs the real list.
        listView.setAdapter(new AddFoodMatchesAdapter(activity, clickListener,
                Collections.EMPTY_LIST));
        ((IPagingListView) listView).setHasMoreItems(false);
        ((IPagingListView) listView).onFinishLoading(false, null);
        // The placeholder rows take their text from string resources, each shown with its own
        // icon.
        this.dataErrorProvider = new NameProviderWithIcon(new FakeNameProvider(
                getString(R.string.browse_data_access_error)),
                R.drawable.data_error, false);
        this.noItemProvider = new NameProviderWithIcon(new FakeNameProvider(
                getString(R.string.browse_no_item_found)),
                R.drawable.information2, false);
        return fragmentView;
    }

    /**
     * Scrolls only to a stored position that exists in the current adapter; for example,
     * scrollIndex 5 with three rows is ignored, and -1 is skipped.
     */
    private void restoreListScrollPosition() {
        final RecyclerView listView = findViewById(android.R.id.list);
        if (listView == null) {
            return;
        }
        final RecyclerView.LayoutManager lm = listView.getLayoutManager();
        final RecyclerView.Adapter adapter = listView.getAdapter();
        if (lm == null || adapter == null) {
            return;
        }
        final int itemCount = adapter.getItemCount();
        if (this.scrollIndex != -1 && this.scrollIndex < itemCount) {
            lm.scrollToPosition(this.scrollIndex);
        }
    }

    /**
     * Resets to 0 first, so a missing list view or a layout manager that isn't linear saves the
     * top position.
     */
    private void storeListScrollPosition() {
        this.scrollIndex = 0;
        final RecyclerView listView = findViewById(android.R.id.list);
        if (listView == null) {
            return;
        }
        final RecyclerView.LayoutManager lm = listView.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            this.scrollIndex = ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
        }
    }

    /**
     * Captures the live position before writing it, so the saved value matches what is on screen.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        storeListScrollPosition();
        outState.putInt("scrollIndex", this.scrollIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSharedPreferenceChanged(
            final SharedPreferences sharedPreferences, final String key) {
        final AddFoodActivity3 activity = getAddFoodActivity();
        if (activity == null) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        // A null key, or a change to the unit system or to purine display, reloads the unit system
        // and reruns onChanged as the current fragment, which restarts the search.
        if (key == null || "unitsystem2".equals(key)
                || "displayPurineValues".equals(key)) {
            this.unitSystem = activity.getAppContext().getPreferences()
                    .getUnitSystem(activity);
            onChanged(true);
        }
    }

    /**
     * Only the index is restored here; it takes effect when the next results call
     * restoreListScrollPosition.
     */
    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            this.scrollIndex = savedInstanceState.getInt("scrollIndex", 0);
        }
    }

}
