/*
 * Builds the meal settings screen from R.xml.meal_prefs and keeps its changing parts in step with
 * the stored MealConfig. onCreate adjusts the trainings entry by edition and pro status, fills the
 * liquids meal list through updateMealConfig, and wires the meal list entry to open
 * MealListPrefsActivity. updateMealConfig also runs as an EventBus subscriber between onStart and
 * onStop. updateEnableState refreshes the trainings enable state and the meal list summary on
 * create, on resume, on a preset change and after each list rebuild. Shared preference changes are
 * listened to from onResume until onStop.
 */
package org.calnenia.ccnf.common.gui.prefs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import org.calnenia.android.common.context.CalneNiaStaticApplication;
import org.calnenia.android.common.prefs.ListPreferenceWithSummary;
import org.calnenia.android.common.prefs.PrefsUtil;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncConfig;
import org.calnenia.ccnf.common.io.prefs.Meal;
import org.calnenia.ccnf.common.io.prefs.MealConfig;
import org.calnenia.ccnf.common.io.prefs.MealPresets;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MealPrefsFragment extends PrefsFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    // //////////////////////////////////////////
    // LIFECYCLE METHODS
    // //////////////////////////////////////////

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast assumes the host is a PrefsActivity2, and all setup is skipped when the
        // activity is missing or finishing.
        final PrefsActivity2 activity = (PrefsActivity2) getActivity();
        if (activity != null && !activity.isFinishing()) {
            devLog("MealPrefsFragment", "onCreate");

            final ICcnfAppContext appContext = activity.getAppContext();

            final CcnfEdition edition = appContext.getEdition();
            final PreferenceCategory categoryMeals = (PreferenceCategory) this.findPreference("categoryMeals");
            // In the world edition the trainings entry is taken out of its category. In the full
            // edition without either full pro feature it stays visible but disabled. Other
            // editions keep it as declared in the XML.
            if (CcnfEdition.WORLD.equals(edition)) {
                final Preference pref = this.findPreference("mealTrainings");
                if ((categoryMeals != null) && (pref != null)) {
                    categoryMeals.removePreference(pref);
                }
            } else if (CcnfEdition.FULL.equals(edition) && !appContext.isProVersion(activity,
                FeatureEnum.FEATURE_FULL_PRO_CLASSIC, FeatureEnum.FEATURE_FULL_PRO_PLATINUM)) {
                final Preference pref = this.findPreference("mealTrainings");
                if (pref != null) {
                    pref.setEnabled(false);
                }
            }

            // Called directly with a null event so the liquids list is filled before any EventBus
            // delivery; the event argument is never read.
            this.updateMealConfig(null);
            final Preference prefMealList = this.findPreference("mealList");
            if (prefMealList != null) {
                // The listener casts to MealPrefsActivity to reach its listMealsResult launcher
                // and snackbar, so this screen must be hosted by one. It returns true to mark the
                // click handled, and false only when the activity is gone or finishing.
                prefMealList.setOnPreferenceClickListener((Preference preference) -> {

                    final MealPrefsActivity prefsActivity = (MealPrefsActivity) getActivity();
                    if (prefsActivity != null && !prefsActivity.isFinishing()) {

                        // Start activity
                        final Intent intent = new Intent(prefsActivity, MealListPrefsActivity.class);
                        prefsActivity.listMealsResult.launch(intent);

                        // Cancel existing Snackbar.
                        prefsActivity.cancelSnackbar();

                        return true;
                    }

                    return false;
                });
            }
            final ListPreferenceWithSummary pref = (ListPreferenceWithSummary) this.findPreference("liquidsSpecialPreference");
            if (pref != null) {
                // Stored list values are meal indexes as strings, with "-1" for none, as built in
                // updateMealConfig. The listener always returns true, so the list keeps the chosen
                // value even when the MealConfig is not updated.
                pref.setOnPreferenceChangeListener((Preference preference, Object newValue) -> {

                    if (newValue == null) {
                        return true;
                    }

                    int value;
                    try {
                        value = Integer.parseInt(newValue.toString());
                    } catch (final NumberFormatException ex) {
                        /* ignore malformed int entry */
                        return true;
                    }

                    final MealConfig mealConfig = appContext.getPreferences().getMealConfig(activity);
                    // An index past the current meal list, for example 3 with three meals, leaves
                    // the MealConfig untouched. This can happen if the meal list changed after the
                    // entries were built.
                    if (value >= mealConfig.getMeals().size()) {
                        return true;
                    }

                    // Any negative number is normalised to -1, meaning no meal. For example "-5"
                    // is stored as -1 and the summary shows the none text.
                    if (value < 0) {
                        value = -1;
                    }

                    mealConfig.setLiquidsPreferMealNumber(value);
                    appContext.getPreferences().setMealConfig(activity, mealConfig);
                    // For value 1 with meals A, B and C the summary becomes B's masked name.
                    if (value >= 0) {
                        pref.setSummary(PrefsUtil.maskSummary(mealConfig.getMeals().get(value).getName()));
                    } else {
                        pref.setSummary(this.getString(R.string.prefs_meal_liquids_meal_none));
                    }

                    return true;
                });
            }

            this.updateEnableState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        final MealPrefsActivity activity = this.getMealPrefsActivity();
        if (activity != null) {
            // Registered here and removed in onStop, so a mealPreset change made while the screen
            // is shown refreshes the trainings state.
            activity.getAppContext().getPreferences().registerOnSharedPreferenceChangeListener(activity,
                    this);
        }

        this.updateEnableState();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered from onStart, so the event posted for the result of the meal list screen
        // arrives here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Leaves EventBus first, so no UpdateMealConfigEvent reaches the fragment while it is
        // stopping; then the preference listener is removed before the superclass stop.
        EventBus.getDefault().unregister(this);
        final MealPrefsActivity activity = this.getMealPrefsActivity();
        if (activity != null) {
            activity.getAppContext().getPreferences().unregisterOnSharedPreferenceChangeListener(activity,
                    this);
        }
        super.onStop();
    }

    // //////////////////////////////////////////
    // PREFSFRAGMENT METHODS
    // //////////////////////////////////////////

    @Override
    protected int getPrefsXmlId() {
        return R.xml.meal_prefs;
    }

    @Override
    public void onPrepareOptionsMenu2(final Menu menu) {
        super.onPrepareOptionsMenu2(menu);

        final MealPrefsActivity activity = this.getMealPrefsActivity();
        if (activity != null && !activity.isFinishing()) {
            final MenuItem menuItemSync = menu.findItem(R.id.syncButton);
            if (menuItemSync != null) {
                final boolean navDrawerOpen = activity.isNavDrawerOpen();
                final CcnfEdition edition = activity.getAppContext().getEdition();

                // Only show in world edition with closed navigation drawer
                menuItemSync.setVisible(!navDrawerOpen && CcnfEdition.WORLD.equals(edition));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected2(final MenuItem item) {
        boolean result = true;
        // The sync item is consumed here and reports true. Any other item goes to the superclass,
        // whose result is returned.
        if (item.getItemId() == R.id.syncButton) {
            // ServerSync action
            this.syncDiaryGrouping();
        } else {
            result = super.onOptionsItemSelected2(item);
        }
        return result;
    }

    // //////////////////////////
    // ONSHAREDPREFERENCECHANGELISTENER METHODS
    // //////////////////////////

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        final MealPrefsActivity activity = this.getMealPrefsActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // A null key is treated as a change of anything, so the enable state is recomputed. Keys
        // other than mealPreset are ignored.
        if ((key == null) || "mealPreset".equals(key)) {
            this.updateEnableState();
        }
    }

    /**
     * Runs on the main thread for each UpdateMealConfigEvent posted while registered, and is also
     * called from onCreate with null. It rebuilds the liquids list from the current MealConfig,
     * then refreshes the rest of the screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateMealConfig(final MealPrefsActivity.UpdateMealConfigEvent event) {
        final PrefsActivity2 activity = (PrefsActivity2) this.getActivity();
        if ((activity != null) && !activity.isFinishing()) {

            // Remove the sticky event so it is not delivered again
            EventBus.getDefault().removeStickyEvent(MealPrefsActivity.UpdateMealConfigEvent.class);

            // Get meal config list
            final ListPreferenceWithSummary liquidsSpecialPreference = (ListPreferenceWithSummary) this.findPreference("liquidsSpecialPreference");
            if (liquidsSpecialPreference != null) {
                // Grab preferences for current meals
                final MealConfig mealConfig = activity.getAppContext().getPreferences().getMealConfig(activity);

                // Create entries
                final int entryCount = 1 + mealConfig.getMeals().size();
                // Entry 0 is always the none option with value "-1", and meal i goes to entry i+1
                // with value "i". With meals A and B the entries are none, A, B and the values
                // "-1", "0", "1".
                final String[] entries = new String[entryCount];
                final String[] entryValues = new String[entryCount];
                entries[0] = this.getString(R.string.prefs_meal_liquids_meal_none);
                entryValues[0] = String.valueOf(-1);
                for (int i = 0; i < mealConfig.getMeals().size(); i++) {
                    entries[1 + i] = PrefsUtil.maskSummary(mealConfig.getMeals().get(i).getName());
                    entryValues[1 + i] = String.valueOf(i);
                }

                // Set on preference
                liquidsSpecialPreference.setEntries(entries);
                liquidsSpecialPreference.setEntryValues(entryValues);

                // Verify if currently stored meal index is in bounds;
                // if not, set to default
                final int selectedIndex = mealConfig.getLiquidsPreferMealNumber();
                // The stored meal number is shifted by one to reach its list position: stored 1
                // with three meals (entryCount 4) selects entry 2. A stored -1, or a number at or
                // past the meal count such as 3 here, falls back to the none entry. This path
                // changes only the widget, not the MealConfig.
                if ((selectedIndex >= 0) && (selectedIndex < (entryCount - 1))) {
                    liquidsSpecialPreference.setValueIndex(selectedIndex + 1);
                    liquidsSpecialPreference.setSummary(entries[selectedIndex + 1]);
                } else {
                    liquidsSpecialPreference.setValueIndex(0);
                    liquidsSpecialPreference.setSummary(entries[0]);
                }
            }

            // Update all other UI widgets that depend on
            // list of meals
            this.updateEnableState();
        }
    }

    // //////////////////////////////////////////
    // PRIVATE METHODS
    // //////////////////////////////////////////

    private MealPrefsActivity getMealPrefsActivity() {
        // Only a cast: callers check the result for null, and a host that is not a
        // MealPrefsActivity fails with a ClassCastException.
        return (MealPrefsActivity) this.getActivity();
    }

    /**
     * Reached from the sync menu item, which is shown only in the world edition. It builds a
     * ServerSyncConfig with syncProfile set and hands it to the server sync manager, together with
     * the application delegate, the activity and its app context; the fourth argument is passed as
     * null.
     */
    private void syncDiaryGrouping() {
        // Check activity is still available
        final PrefsActivity2 activity = this.getPrefsActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }

        // Setup parameters for sync
        final ServerSyncConfig serverSyncSettings = new ServerSyncConfig();
        serverSyncSettings.syncProfile = true;
        activity.getAppContext().getServerSyncManager()
                .performServerSync(
                        CalneNiaStaticApplication.getInstance(activity.getApplication(),
                                activity).getApplicationDelegate(), activity,
                        activity.getAppContext(), null, serverSyncSettings);
    }

    private void updateEnableState() {
        // Check activity is still available
        final PrefsActivity2 activity = (PrefsActivity2) this.getActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }

        // Disable training prefs if option "OFF" is set on preset
        if (activity.getAppContext().isProVersion(activity,
                FeatureEnum.FEATURE_FULL_PRO_CLASSIC, FeatureEnum.FEATURE_FULL_PRO_PLATINUM)) {
            // Evaluated only when a full pro feature is active; without one, the trainings entry
            // keeps the state onCreate gave it. Here it is disabled when the preset is
            // MealPresets.OFF and enabled for any other preset.
            final Preference prefTrainings = this.findPreference("mealTrainings");
            if (prefTrainings != null) {
                final MealPresets mealPresets = activity.getAppContext().getPreferences().getMealConfig(activity).getPreset();
                prefTrainings.setEnabled(!MealPresets.OFF.equals(mealPresets));
            }
        }

        // Get meal list activity
        final Preference prefMealList = this.findPreference("mealList");
        if (prefMealList != null) {
            // Grab preferences for current meals
            final MealConfig mealConfig = activity.getAppContext().getPreferences().getMealConfig(activity);

            // Create summary with all meal entries
            final StringBuilder summary = new StringBuilder();
            // Joins the masked meal names with ", ", for example "Breakfast, Lunch, Dinner". An
            // empty meal list gives an empty summary.
            for (final Meal meal : mealConfig.getMeals()) {
                if (!summary.toString().isEmpty()) {
                    summary.append(", ");
                }
                summary.append(PrefsUtil.maskSummary(meal.getName()));
            }

            // Set on summary of "meal list" UI widget
            prefMealList.setSummary(summary.toString());
        }
    }
}
