/*
 * Shows the entries of the displayed day in a RecyclerView. It reloads them through a chain of
 * callbacks started in onRefresh, which runs from onResume, from the refresh listener and from
 * most preference changes. The placeholder rows built in onCreateView are shared with those
 * callbacks. The callbacks add the rows to their lists, and they call replaceAdapter,
 * updateSummaryAdapter and refreshWaterAmounts back on the UI thread. The fragment also remembers
 * the scroll index across refreshes and saved state. It moves between dates by horizontal swipes
 * and shows toolbar or selection menu items depending on how many rows are selected. Listeners are
 * registered in onResume and removed in onStop.
 */
package org.calnenia.ccnf.common.gui.myday;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.view.MenuProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ads.HouseAdConfig;

import app.myday.DayEntry;
import app.myday.DaySummaryCalculator;
import app.myday.JobActivityLoader;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.android.common.util.DateFormatUtil;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.ShortDateWithDayOfWeekFormat;
import org.calnenia.android.common.view.SwipeDetector;
import org.calnenia.android.common.widget.DividerItemDecoration;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.AdMobBannerCategories;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.util.InHouseAdConfig;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.JobActivity;
import org.calnenia.ccnf.common.io.data.Training;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.MealConfig;
import org.calnenia.ccnf.common.io.prefs.MealPresets;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;
import org.calnenia.ccnf.common.logic.myday.DisplayProperty;

public class MyDayFragment extends AbstractCalneNiaFragment
        implements MyDayActivity.RefreshListener, SharedPreferences.OnSharedPreferenceChangeListener,
        MyDayActivity.ListListener {
    /**
     * Built in onCreateView. onRefresh uses it to format the text of the date button.
     */
    private ShortDateWithDayOfWeekFormat dateFormat;

    /**
     * Index of the first visible list item, remembered to restore the scroll position after refreshing the list.
     */
    private int scrollPosition;

    /**
     * The view is looked up on every call. The result is null before the fragment view exists or
     * when the layout has no list.
     */
    private RecyclerView getListView() {
        return (RecyclerView) findViewById(android.R.id.list);
    }

    /* For wrapping "manual" entries: */
    DayEntry errorItem;
    /**
     * These rows are created once per view creation in onCreateView, each with its own fixed id.
     * The callbacks add these same instances to the lists they build.
     */
    DayEntry emptyListItem;
    DayEntry noneditableDayItem;
    DayEntry addConsumptionItem;
    DayEntry addTrainingItem;
    DayEntry deleteDaySummaryItem;

    /**
     * A null input gives an empty list. Each element is cast to Consumption, and one DayEntry is
     * made for each, in order.
     */
    List wrapConsumptions(final List pConsumptions) {
        if (pConsumptions == null) {
            return new ArrayList(0);
        }
        final List overallItems = new ArrayList(pConsumptions.size());
        for (final Consumption awConsumption : (List<Consumption>) pConsumptions) {
            final DayEntry wrapper = new DayEntry(awConsumption);
            overallItems.add(wrapper);
        }
        return overallItems;
    }

    /**
     * Works like wrapConsumptions, but for Training elements.
     */
    List wrapTrainings(final List pTrainings) {
        if (pTrainings == null) {
            return new ArrayList(0);
        }
        final List overallItems = new ArrayList(pTrainings.size());
        for (final Training awTraining : (List<Training>) pTrainings) {
            final DayEntry wrapper = new DayEntry(awTraining);
            overallItems.add(wrapper);
        }
        return overallItems;
    }

    /**
     * Does nothing while the list has no MyDayListAdapter, for example before it exists.
     */
    void setJobActivityOnAdapter(final JobActivity pJobActivity) {
        final MyDayListAdapter listAdapter = getListAdapter();
        if (listAdapter != null) {
            listAdapter.setJobActivity(pJobActivity);
        }
    }

    /**
     * Called on the UI thread once the entries of the displayed day have been loaded.
     */
    void replaceAdapter(final List pFullList, final boolean pMaintainScrollPosition, final double pEnergy,
            final DisplayProperty pDisplayProperty) {

        // Rows are not applied for an activity that is gone or closing.
        final MyDayActivity activity = getMyDayActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }

        // The index must be read before setAdapter, while the old rows are still laid out.
        if (pMaintainScrollPosition) {
            // remember scroll position/index
            storeListScrollPosition();
        }

        // keep the activity's copy of the displayed entries in sync
        synchronized (MyDayActivity.LOCK) {
            // The activity's list is cleared and refilled inside the lock, so code holding the
            // same lock never sees it half-filled. Its reference stays the same.
            List displayedEntries = activity.getDisplayedEntries();
            displayedEntries.clear();
            displayedEntries.addAll(pFullList);
        }

        final RecyclerView listView = getListView();
        if (listView != null) {
            // Each call builds a new adapter, which receives pFullList itself. The activity's list
            // holds the same elements in a separate list.
            final MyDayListAdapter listAdapter = new MyDayListAdapter(activity, this, pFullList, pEnergy, pDisplayProperty,
                    activity.getMealExpandState());
            listView.setAdapter(listAdapter);

            // jump to previous scroll position
            if (pMaintainScrollPosition) {
                restoreListScrollPosition();
            }
        }
    }

    /**
     * Scrolls only when the stored index exists in the new list. For example, a stored index of 12
     * with 8 rows leaves the list at the top, and NO_POSITION (-1, stored when the list was empty)
     * is skipped.
     */
    private void restoreListScrollPosition() {
        RecyclerView listView = getListView();
        if (listView != null) {
            RecyclerView.LayoutManager layoutManager = listView.getLayoutManager();
            RecyclerView.Adapter adapter = listView.getAdapter();
            if ((layoutManager != null) && (adapter != null)) {
                int visibleItemCount = adapter.getItemCount();
                if (scrollPosition != RecyclerView.NO_POSITION) {
                    if (scrollPosition < visibleItemCount) {
                        layoutManager.scrollToPosition(scrollPosition);
                    }
                }
            }
        }
    }

    /**
     * Used on load failures and when no day flag exists. The whole list is replaced by the single
     * error row, and the scroll position is not kept.
     */
    void updateSummaryAdapter(final double pEnergy, final DisplayProperty pDisplayProperty) {
        final Activity activity = getMyDayActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }

        // show only the error entry
        final List overallItems = new ArrayList(1);
        overallItems.add(errorItem);
        replaceAdapter(overallItems, false, pEnergy, pDisplayProperty);
    }

    /**
     * Fills the adapter's water selectors from the activity's current amounts and foods.
     */
    void refreshWaterAmounts() {
        final MyDayActivity activity = getMyDayActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }

        final MyDayListAdapter listAdapter = getListAdapter();
        if (listAdapter != null) {
            listAdapter.fillWaterSpinners(activity.getWaterAmounts(), activity.getWaterFoods());
        }
    }

    /**
     * Returns null when there is no list view or when its adapter is of another type.
     */
    private MyDayListAdapter getListAdapter() {
        MyDayListAdapter listAdapter = null;
        final RecyclerView listView = getListView();
        if (listView != null) {
            final RecyclerView.Adapter adapter = listView.getAdapter();
            if (adapter instanceof MyDayListAdapter) {
                listAdapter = (MyDayListAdapter) adapter;
            }
        }
        return listAdapter;
    }

    /**
     * Updates only the selected water amount, which is lighter than refreshWaterAmounts.
     */
    private void refreshLastWaterAmount() {
        final MyDayActivity activity = getMyDayActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }

        final MyDayListAdapter listAdapter = getListAdapter();
        if (listAdapter != null) {
            listAdapter.updateWaterAmountSelection(activity.getWaterAmounts());
        }
    }

    /**
     * Updates only the selected water food.
     */
    private void refreshLastWaterFood() {
        final MyDayActivity activity = getMyDayActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }

        final MyDayListAdapter listAdapter = getListAdapter();
        if (listAdapter != null) {
            listAdapter.updateWaterFoodSelection(activity.getWaterFoods());
        }
    }

    /**
     * The argument is an output parameter. It is cleared first and stays empty when no adapter
     * exists.
     */
    @Override
    public void onListChanged(List pChangedSelectedPositions) {
        pChangedSelectedPositions.clear();
        MyDayListAdapter listAdapter = getListAdapter();
        if (listAdapter != null) {
            pChangedSelectedPositions.addAll(listAdapter.getSelectedPositions());
        }
    }


    @Override
    protected String getAdMobUnitId() {
        // Returns a banner unit id for the analysis category, or null once the activity is gone.
        final MyDayActivity activity = getMyDayActivity();
        if ((activity == null) || activity.isFinishing()) {
            return null;
        }
        return activity.getAppContext().getAdMobBannerUnitIdForCategory(activity, AdMobBannerCategories.ANALYSIS);
    }

    @Override
    protected HouseAdConfig getImageViewForHouseAdConfig() {
        return new InHouseAdConfig(getMyDayActivity());
    }

    /**
     * Clears the selection, then invalidates the options menu so onPrepareMenu hides the selection
     * items again.
     */
    @Override
    public void onListCleared() {
        final MyDayActivity activity = getMyDayActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }
        final MyDayListAdapter listAdapter = getListAdapter();
        if (listAdapter != null) {
            listAdapter.clearSelection();
        }
        activity.invalidateOptionsMenu();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle state) {

        // Returns no view when the activity is missing or closing.
        final MyDayActivity activity = getMyDayActivity();
        if ((activity == null) || activity.isFinishing()) {
            return null;
        }

        devLog("MyDayFragment", "onCreateView");

        // Reads the index saved by onSaveInstanceState, with 0 as the default. The first refresh
        // restores it, because onResume asks to keep the scroll position.
        if (state != null) {
            scrollPosition = state.getInt("scrollIndex", 0);
        }


        View root = inflater.inflate(R.layout.myday_fragment, container, false);
        setFragmentView(root);

        RecyclerView listView = getListView();
        // Without a list view the bare root is returned, and everything below is skipped: the
        // placeholder rows, the swipe detectors and the menu provider.
        if (listView == null) {
            return root;
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.scrollToPosition(0);
        listView.setLayoutManager(layoutManager);
        listView.addItemDecoration(new DividerItemDecoration(activity, 1));
        // This empty adapter, with an energy of 75 and WEIGHT_VOLUME, stays in place until the
        // first load replaces it through replaceAdapter.
        listView.setAdapter(new MyDayListAdapter(activity, this,
                Collections.EMPTY_LIST, 75d, DisplayProperty.WEIGHT_VOLUME, Collections.EMPTY_MAP));

        dateFormat = new ShortDateWithDayOfWeekFormat(activity);

        // The rows need getString, so they are built here, where the fragment is attached.
        errorItem = new DayEntry(new NamedConsumption(1L,
                getString(R.string.browse_data_access_error)));
        emptyListItem = new DayEntry(new NamedConsumption(2L,
                getString(R.string.list_consumptions_emptylist)));
        noneditableDayItem = new DayEntry(new NamedConsumption(4L,
                getString(R.string.list_consumptions_noneditable_day)));
        addConsumptionItem = new DayEntry(new NamedConsumption(3L,
                getString(R.string.list_consumptions_addconsumption)));
        addTrainingItem = new DayEntry(new NamedConsumption(6L,
                getString(R.string.list_consumptions_addtraining)));
        deleteDaySummaryItem = new DayEntry(new NamedConsumption(5L,
                getString(R.string.list_consumptions_delete_daysummary)));

        // A swipe from left to right shows the previous date, and from right to left the next
        // date. Vertical swipes are disabled below.
        final SwipeDetector.OnSwipeListener onSwipeListener = (swipeTarget, swipeType) -> {
            if (SwipeDetector.SwipeType.LEFT_TO_RIGHT.equals(swipeType)) {
                activity.pressedPrevDateButton(swipeTarget);
            }
            else if (SwipeDetector.SwipeType.RIGHT_TO_LEFT.equals(swipeType)) {
                activity.pressedNextDateButton(swipeTarget);
            }
        };

        // The same detector settings are attached to the main layout, when present, and to the
        // list itself.
        final View tempMyDayMainLayout = root.findViewById(R.id.myDayMainLayout);
        if (tempMyDayMainLayout != null) {
            new SwipeDetector(tempMyDayMainLayout)
                    .setDistanceThreshold(200).setTimeThreshold(300).setVerticalEnabled(false)
                    .setHorizontalEnabled(true).setShakeEnabled(true)
                    .setOnSwipeListener(onSwipeListener);
        }
        new SwipeDetector(listView).setDistanceThreshold(200).setTimeThreshold(300)
                .setVerticalEnabled(false).setHorizontalEnabled(true).setShakeEnabled(true)
                .setOnSwipeListener(onSwipeListener);

        // The provider is bound to the view lifecycle owner, so its items go away with the view.
        activity.addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater inflater) {
                inflater.inflate(R.menu.myday, menu);
            }

            @Override
            public boolean onMenuItemSelected(MenuItem item) {
                // Items selected after the activity starts closing are not handled.
                if (activity.isFinishing()) {
                    return false;
                }
                final int itemId = item.getItemId();

                // ---------------------------------------
                // Toolbar entries
                // ---------------------------------------
                if (itemId == R.id.displayPropertyButton) {
                    activity.pressedDisplayPropertyButton(null);
                    return true;
                }
                else if (itemId == R.id.newConsumptionButton) {
                    activity.openFoodBrowser(null);
                    return true;
                }
                else if (itemId == R.id.newTrainingButton) {
                    activity.openSportsBrowser();
                    return true;
                }
                else if (itemId == R.id.summaryButton) {
                    activity.openAnalysis();
                    return true;
                }
                else if (itemId == R.id.exportButton) {
                    activity.pressedExportButton();
                    return true;
                }
                else if (itemId == R.id.deleteButton) {
                    activity.pressedDeleteButton();
                    return true;
                }
                else if (itemId == R.id.syncButton) {
                    activity.pressedSyncButton();
                    return true;
                }
                else if (itemId == R.id.prefsButton) {
                    Intent prefsIntent = new Intent(activity, MyDayPrefsActivity.class);
                    startActivity(prefsIntent);
                    return true;
                }
                // ---------------------------------------
                // Context menu
                // ---------------------------------------
                else if (itemId == R.id.copyItem) {
                    final MyDayListAdapter listAdapter = getListAdapter();
                    if (listAdapter != null) {
                        activity.showCopyDialog(listAdapter.getSelectedPositions());
                    }
                    return true;
                }
                else if (itemId == R.id.deleteConsumptionsItem) {
                    // The result of the delete confirmation is passed on as the handled flag.
                    return activity.confirmDelete();
                }
                else if (itemId == R.id.extractRecipeItem) {
                    final MyDayListAdapter listAdapter = getListAdapter();
                    if (listAdapter != null) {
                        activity.createRecipeFromEntries(listAdapter.getSelectedPositions());
                    }
                    return true;
                }
                else if (itemId == R.id.splitRecipeItem) {
                    // A recipe is split using the first selected position. An empty selection only
                    // makes the menu refresh.
                    final MyDayListAdapter listAdapter = getListAdapter();
                    if (listAdapter != null) {
                        final List selectedPositions = listAdapter.getSelectedPositions();
                        if (selectedPositions.isEmpty()) {
                            activity.invalidateOptionsMenu();
                        }
                        else {
                            final int position = (Integer) selectedPositions.get(0);
                            activity.splitRecipe(position);
                        }
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onPrepareMenu(Menu menu) {
                if (activity.isFinishing()) {
                    return;
                }

                // Toolbar items are shown only when the drawer is closed and no row is selected.
                // Selection items need the drawer closed and at least one selected row.
                final boolean drawerOpen = activity.isNavDrawerOpen();

                final CcnfPreferences preferences = activity.getAppContext().getPreferences();
                final CcnfEdition edition = activity.getAppContext().getEdition();
                final boolean isWorldEdition = CcnfEdition.WORLD.equals(edition);
                final boolean garmeRaActive = preferences.isGarmeRaActive(activity);

                final MealConfig mealConfiguration = preferences.getMealConfig(activity);
                final boolean mealsOff = (MealPresets.OFF.equals(mealConfiguration.getPreset()));
                // Meals count as active only when the preset is not OFF and at least one meal is
                // configured. The new-consumption button is then hidden.
                final boolean mealsActive = (!mealsOff && !mealConfiguration.getMeals().isEmpty());

                final MyDayListAdapter listAdapter = getListAdapter();
                // Without an adapter the count is 0, so only the toolbar items can show.
                final int selectedCount = (listAdapter != null) ? listAdapter.getSelectedCount() : 0;

                MenuItem tempDisplayPropertyButton = menu.findItem(R.id.displayPropertyButton);
                if (tempDisplayPropertyButton != null) {
                    tempDisplayPropertyButton.setVisible(!drawerOpen && (selectedCount == 0));
                }
                MenuItem tempNewConsumptionButton = menu.findItem(R.id.newConsumptionButton);
                if (tempNewConsumptionButton != null) {
                    tempNewConsumptionButton.setVisible(!drawerOpen && (selectedCount == 0) && !mealsActive);
                }
                MenuItem tempNewTrainingButton = menu.findItem(R.id.newTrainingButton);
                if (tempNewTrainingButton != null) {
                    tempNewTrainingButton.setVisible(!drawerOpen && (selectedCount == 0));
                }
                MenuItem tempSummaryButton = menu.findItem(R.id.summaryButton);
                if (tempSummaryButton != null) {
                    tempSummaryButton.setVisible(!drawerOpen && (selectedCount == 0));
                }
                MenuItem tempExportButton = menu.findItem(R.id.exportButton);
                if (tempExportButton != null) {
                    tempExportButton.setVisible(!drawerOpen && (selectedCount == 0));
                }
                MenuItem tempDeleteButton = menu.findItem(R.id.deleteButton);
                if (tempDeleteButton != null) {
                    tempDeleteButton.setVisible(!drawerOpen && (selectedCount == 0));
                }
                MenuItem tempSyncButton = menu.findItem(R.id.syncButton);
                if (tempSyncButton != null) {
                    // The sync item additionally needs either the WORLD edition or the
                    // isGarmeRaActive preference.
                    tempSyncButton.setVisible(!drawerOpen && (isWorldEdition || garmeRaActive)
                            && (selectedCount == 0));
                }
                MenuItem tempPrefsButton = menu.findItem(R.id.prefsButton);
                if (tempPrefsButton != null) {
                    tempPrefsButton.setVisible(!drawerOpen && (selectedCount == 0));
                }

                MenuItem tempCopyItem = menu.findItem(R.id.copyItem);
                if (tempCopyItem != null) {
                    tempCopyItem.setVisible(!drawerOpen && (selectedCount > 0));
                }
                MenuItem tempExtractRecipeItem = menu.findItem(R.id.extractRecipeItem);
                if (tempExtractRecipeItem != null) {
                    // Extracting a recipe needs at least two selected rows.
                    tempExtractRecipeItem.setVisible(!drawerOpen && (selectedCount > 1));
                }
                MenuItem tempSplitRecipeItem = menu.findItem(R.id.splitRecipeItem);
                if (tempSplitRecipeItem != null) {
                    // Splitting needs exactly one selected row and an edition other than WORLD.
                    // Because the count is 1 here, listAdapter is not null in the else branch.
                    if (drawerOpen || isWorldEdition || (selectedCount != 1)) {
                        tempSplitRecipeItem.setVisible(false);
                    }
                    else {
                        // check if single selection is a recipe
                        final DayEntry selectedItem = (DayEntry) listAdapter.getItem(
                                (Integer) listAdapter.getSelectedPositions().get(0));
                        final Consumption consumption = (selectedItem == null) ? null : selectedItem.getConsumption();
                        // The item shows only for a real consumption that is not a placeholder row
                        // and not from a food. For example, a meal header or the add-consumption
                        // row hides it.
                        tempSplitRecipeItem.setVisible((consumption != null) && !(consumption instanceof NamedConsumption)
                                && !consumption.isFromFood());
                    }
                }
                MenuItem tempDeleteConsumptionsItem = menu.findItem(R.id.deleteConsumptionsItem);
                if (tempDeleteConsumptionsItem != null) {
                    tempDeleteConsumptionsItem.setVisible(!drawerOpen && (selectedCount > 0));
                }
                MenuProvider.super.onPrepareMenu(menu);
            }
        }, getViewLifecycleOwner());

        return root;
    }

    /**
     * The preference listener is removed here as well as in onStop.
     */
    @Override
    public void onDestroyView() {
        AbstractCalneNiaActivity activity = getMyDayActivity();
        if (activity != null) {
            ((ICcnfAppContext) activity.getAppContext()).getPreferences().unregisterOnSharedPreferenceChangeListener(
                    activity, this);
        }
        super.onDestroyView();
    }

    /**
     * Each resume re-registers the listeners and reloads the day, keeping the scroll position and
     * refreshing the water amounts.
     */
    @Override
    public void onResume() {
        super.onResume();

        final MyDayActivity activity = getMyDayActivity();
        if (activity != null) {
            activity.setRefreshListener(this);
            activity.setListListener(this);
            activity.getAppContext().getPreferences().registerOnSharedPreferenceChangeListener(activity, this);
        }

        onRefresh(true, true);
    }

    /**
     * The index is stored under the key that onCreateView reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // save scroll position
        storeListScrollPosition();
        outState.putInt("scrollIndex", scrollPosition);
        super.onSaveInstanceState(outState);
    }

    private void storeListScrollPosition() {
        // The index is reset to 0 first, so 0 is stored when there is no list or no
        // LinearLayoutManager. An empty list stores NO_POSITION.
        scrollPosition = 0;
        RecyclerView listView = getListView();
        if (listView != null) {
            RecyclerView.LayoutManager layoutManager = listView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                scrollPosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            }
        }
    }

    /* from SharedPreferences.OnSharedPreferenceChangeListener */
    @Override
    public void onSharedPreferenceChanged(
            final SharedPreferences pSharedPreferences, final String pKey) {
        // Changes are ignored while the activity is gone or closing.
        final Activity activity = getMyDayActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }

        // A null key, or one of the listed keys, causes a full reload at the end. Any other key
        // only updates the water selectors, as handled below. For example, "gender" reloads the
        // day, "waterInputLastAmount" updates only the selection, and an unlisted key does
        // nothing.
        if ((pKey != null)
                && (!"unitsystem2".equals(pKey))
                && (!"carbsIncludeFiber".equals(pKey))
                && (!"energyunit".equals(pKey))
                && (!"basalMetabolicRateAlgorithm".equals(pKey))
                && (!"waterFromLiquidsOnly".equals(pKey))
                && (!"wwPointsSystem".equals(pKey))
                && (!"gender".equals(pKey))
                && (!"birthday".equals(pKey))
                && (!"height".equals(pKey))
                && (!"energyDistributionCarbs".equals(pKey))
                && (!"energyDistributionProtein".equals(pKey))
                && (!"energyDistributionFat".equals(pKey))
                && (!"carbUnitBase10".equals(pKey))
                && (!"adjustWeightValues".equals(pKey))
                && (!"helpCardManagerActive".equals(pKey))
                && (!"displayPurineValues".equals(pKey))) {
            if (("waterInputAmounts".equals(pKey))
                    || ("waterInputFoods".equals(pKey))) {
                refreshWaterAmounts();
            }
            else if ("waterInputLastAmount".equals(pKey)) {
                refreshLastWaterAmount();
            }
            else if ("waterInputLastFood2".equals(pKey)) {
                refreshLastWaterFood();
            }
            return;
        }

        onRefresh(true, true);
    }

    @Override
    public void onStop() {
        // The listeners are detached so a stopped fragment receives no refresh, list or preference
        // calls.
        final MyDayActivity activity = getMyDayActivity();
        if (activity != null) {
            activity.setRefreshListener(null);
            activity.setListListener(null);
            activity.getAppContext().getPreferences().unregisterOnSharedPreferenceChangeListener(
                    activity, this);
        }
        super.onStop();
    }


    @Override
    protected boolean supportsAds() {
        return true;
    }

    protected MyDayActivity getMyDayActivity() {
        // Returns null while the fragment is detached.
        return (MyDayActivity) getActivity();
    }

    @Override
    public void onRefresh(boolean pMaintainScrollPosition, boolean pRefreshWaterAmounts) {

        final MyDayActivity activity = getMyDayActivity();
        // Nothing is loaded without an activity that is still open.
        if ((activity == null) || activity.isFinishing()) {
            return;
        }

        final View fragmentView = getFragmentView();
        // The date button and the list live in the fragment view, so there is nothing to refresh
        // before it exists.
        if (fragmentView == null) {
            return;
        }

        ICcnfAppContext appContext = activity.getAppContext();
        final CcnfPreferences preferences = appContext.getPreferences();
        final CcnfEdition edition = appContext.getEdition();
        final boolean fullEdition = CcnfEdition.FULL.equals(edition);
        final boolean proVersion = appContext.isProVersion(activity, FeatureEnum.FEATURE_FULL_PRO_CLASSIC,
                FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO,
                FeatureEnum.FEATURE_PURINE2_PRO);
        final DateNoTime time = activity.getDisplayDate();

        // Set date button text
        final String dateString = DateFormatUtil.formatDateVerbose(activity, dateFormat, time);
        final Button dateButton = (Button) fragmentView.findViewById(R.id.dateButton);
        if (dateButton != null) {
            dateButton.setText(dateString);
        }

        final View prevDateButton = fragmentView.findViewById(R.id.prevDateButton);
        if (prevDateButton != null) {
            // Before the tracking start day the button is INVISIBLE rather than GONE, so the
            // layout keeps its space.
            prevDateButton.setVisibility(DaySummaryCalculator.isAfterTrackingStartDay(time.toDate()) ? View.VISIBLE
                    : View.INVISIBLE);
        }

        final int spinnerIndex = preferences.getDisplayPropertySpinnerIndex(activity);
        final List<DisplayProperty> sortedList = DisplayProperty.getSortedList(edition, proVersion,
                preferences.isOxalicAcidFeatureEnabled(activity));
        final DisplayProperty tempDisplayProperty;
        // An index outside the sorted list falls back to WEIGHT_VOLUME. For example, an index of 5
        // with 4 properties gives WEIGHT_VOLUME.
        if ((spinnerIndex >= 0) && (spinnerIndex <= sortedList.size() - 1)) {
            tempDisplayProperty = sortedList.get(spinnerIndex);
        }
        else {
            tempDisplayProperty = DisplayProperty.WEIGHT_VOLUME;
        }
        // The PRO_VERSION entry is shown as WEIGHT_VOLUME as well.
        final DisplayProperty displayProperty = (DisplayProperty.PRO_VERSION.equals(tempDisplayProperty))
                ? DisplayProperty.WEIGHT_VOLUME
                : tempDisplayProperty;

        // Starts the load chain. The callback keeps this date, property and these flags, and later
        // steps compare that date with the activity's display date before changing the list.
        JobActivityLoader.loadJobActivity(activity, time,
                new JobActivityCallback(this, activity, preferences, time, displayProperty, pRefreshWaterAmounts,
                        fullEdition, pMaintainScrollPosition, appContext, edition, proVersion));
    }
}
