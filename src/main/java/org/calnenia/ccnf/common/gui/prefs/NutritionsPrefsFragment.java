/*
 * Builds the nutrition settings screen from R.xml.nutritions_prefs, hosted by
 * NutritionsPrefsActivity. onCreate wires the individual daily targets and energy distribution
 * entries to open their own preference activities through the host's prefsResult launcher. It also
 * removes or disables entries by edition and pro features. Between onResume and onStop the
 * fragment is a summary updater of the host, so a returning preference activity refreshes the
 * energy distribution summary. In the same span it is also a shared preference listener that
 * reverts a non-default basal metabolic rate algorithm chosen without a pro feature.
 */
package org.calnenia.ccnf.common.gui.prefs;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import app.dataload.DietAssistantEvents;

import org.calnenia.android.common.app.AbstractDialogFragmentWithOnClickListenerWithKey;
import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.prefs.IUpdateSummaryPreference;
import org.calnenia.android.common.prefs.PrefsUtil;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.DietAssistantRunStates;
import org.calnenia.ccnf.common.io.data.EventDietAssistant;
import org.calnenia.ccnf.common.io.prefs.BasalMetabolicRateAlgorithm;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.EnergyDistributionDefinition;
import org.calnenia.ccnf.common.io.prefs.IPreferencesDefaults;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;
import org.calnenia.ccnf.common.logic.prefs.IndividualDailyTargets;

public class NutritionsPrefsFragment extends PrefsFragment implements NutritionsPrefsActivity.ISummaryUpdater {

    /**
     * Warning dialog shown when the diet assistant is running. Its arguments carry caller key
     * 1054, the same key NutritionsPrefsActivity.onClick checks; there a positive button calls
     * pressedNavDrawerDietAssiButton.
     */
    public static class ActiveDietAssistantDialogFragment extends AbstractDialogFragmentWithOnClickListenerWithKey {

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // The superclass dialog created here is discarded when the activity is usable. A
            // superclass dialog is only returned when the activity is gone or finishing.
            super.onCreateDialog(savedInstanceState);
            final AbstractCalneNiaActivity activity = (AbstractCalneNiaActivity) this.getActivity();
            if ((activity != null) && !activity.isFinishing()) {
                this.devLog(activity, "ActiveDietAssistantDialogFragment", "onCreateDialog");

                final Dialog dialog = (new AlertDialog.Builder(activity)).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.prefs_inddailytargets_title).setMessage(R.string.prefs_inddailytargets_dietassistant)
                        .setPositiveButton(R.string.diet_title, this).setNegativeButton(org.calnenia.android.common.R.string.common_cancel,
                                this).create();
                // If the builder yields no dialog, the fragment is taken out of dialog mode before
                // null is returned.
                if (dialog == null) {
                    super.setShowsDialog(false);
                }
                return dialog;
            }
            return super.onCreateDialog(savedInstanceState);
        }

    }

    private static final String TAG = "NutritionsPrefsFragment";

    private NutritionsPrefsActivity getNutritionPrefsActivity() {
        return (NutritionsPrefsActivity) this.getActivity();
    }

    /**
     * Combines the fat, carb and protein labels, each followed by its percentage and the percent
     * label, joined by " / ". With 30, 50 and 20 it reads fat-label 30 percent-label / carb-label
     * 50 percent-label / protein-label 20 percent-label, then passes through maskSummary.
     */
    private void updateEnergyDistributionSummary() {
        final NutritionsPrefsActivity activity = this.getNutritionPrefsActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }

        final Preference pref = this.findPreference("energyDistributionPreference");
        if (pref != null) {
            final EnergyDistributionDefinition energyDistributionDef = activity.getAppContext().getPreferences().getEnergyDistributionDefinition(
                    activity);
            pref.setSummary(PrefsUtil.maskSummary(this.getString(R.string.browse_nutritionname_fat) + " "
                    + energyDistributionDef.getFatPercentage() + " " + this.getString(R.string.main_energy_distribution_percent) + " / "
                    + this.getString(R.string.browse_nutritionname_carb) + " " + energyDistributionDef.getCarbPercentage() + " "
                    + this.getString(R.string.main_energy_distribution_percent) + " / "
                    + this.getString(R.string.browse_nutritionname_protein) + " " + energyDistributionDef.getProteinPercentage() + " "
                    + this.getString(R.string.main_energy_distribution_percent)));
        }
    }

    @Override
    protected int getPrefsXmlId() {
        return R.xml.nutritions_prefs;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final PrefsActivity2 activity = (PrefsActivity2) this.getActivity();
        if ((activity != null) && !activity.isFinishing()) {
            this.devLog("NutritionPrefsFragment", "onCreate");

            final ICcnfAppContext appContext = activity.getAppContext();

            // definition of pro feature
            final CcnfEdition edition = appContext.getEdition();
            // Computed once when the fragment is created and captured by the energy distribution
            // listener. A pro feature gained while this fragment exists is therefore not seen by
            // that listener.
            final boolean proVersion = appContext.isProVersion(activity,
                FeatureEnum.FEATURE_FULL_PRO_CLASSIC, FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
                FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO);

            final Preference pref = this.findPreference("individualDailyTargetsPreference");
            if (pref != null) {
                pref.setOnPreferenceClickListener((Preference preference) -> {
                    final NutritionsPrefsActivity prefsActivity = (NutritionsPrefsActivity) getActivity();
                    if ((prefsActivity != null) && !prefsActivity.isFinishing()) {
                        // Access is decided by IndividualDailyTargets rather than by proVersion. A
                        // refusal shows the pro warning and still reports the click as handled.
                        if (!IndividualDailyTargets.mayOpenIndividualDailyTargetsPrefs(prefsActivity, appContext)) {
                            prefsActivity.displayProVersionWarningSnackbar();
                            return true;
                        } else {
                            // The current diet assistant event is loaded through this callback,
                            // and only a success opens anything. Failures go to the activity's
                            // data access error handling, and cancellation does nothing.
                            final IDataAccessCallback<EventDietAssistant> assistantProviderCallback = new IDataAccessCallback<EventDietAssistant>() {

                                @Override
                                public boolean callOnSuccessFromUiThread() {
                                    return true;
                                }

                                @Override
                                public void onCancelled() {
                                    // Data access was cancelled, do nothing.
                                }

                                @Override
                                public void onFailure(final IDataAccessError error) {
                                    // Data access failed, display error.
                                    prefsActivity.handleDataAccessError(error);
                                }

                                @Override
                                public void onSuccess(final EventDietAssistant result) {
                                    // Do not change UI of finishing or finished activity.
                                    if (activity.isFinishing()) {
                                        return;
                                    }
                                    // Only the INACTIVE run state opens the targets preferences;
                                    // every other run state leads to the warning dialog.
                                    if (DietAssistantRunStates.INACTIVE.equals(result.getRunState())) {
                                        // Diet assistant not active, display prefs.

                                        // Start prefs activity
                                        final Intent intent = new Intent(prefsActivity, IndividualDailyTargetsPrefsActivity.class);
                                        // When this activity returns, the launcher fires the
                                        // host's summary updaters, which reaches updateSummaries
                                        // here while the fragment is registered.
                                        prefsActivity.prefsResult.launch(intent);

                                        // Cancel existing Snackbar.
                                        prefsActivity.cancelSnackbar();
                                    } else {
                                        // Diet assistant active, display warning dialog.
                                        final Bundle bundle = new Bundle();
                                        // The dialog is tagged with the same key as a string,
                                        // "1054".
                                        bundle.putLong("callerKey", 1054L);

                                        final ActiveDietAssistantDialogFragment newFragment = new ActiveDietAssistantDialogFragment();
                                        newFragment.setArguments(bundle);
                                        // show can throw, for example an IllegalStateException
                                        // once the host has saved its state. The error is logged
                                        // and no dialog appears.
                                        try {
                                            newFragment.show(prefsActivity.getSupportFragmentManager(),
                                                Long.toString(1054L));
                                        } catch (final RuntimeException e) {
                                            Log.e(NutritionsPrefsFragment.TAG, "Display of dialog failed", e);
                                        }
                                    }
                                }
                            };

                            // Load current Diet Assistant event.
                            DietAssistantEvents.loadAssistantEventForActivity(prefsActivity, new DateNoTime(), assistantProviderCallback);

                            // True is returned right after the load starts; the outcome is handled
                            // in the callback.
                            return true;
                        }
                    }

                    // False only when the activity is gone or finishing, leaving the click to
                    // default handling.
                    return false;
                });
            }

            final Preference energyDistributionPref = this.findPreference("energyDistributionPreference");
            if (energyDistributionPref != null) {
                energyDistributionPref.setOnPreferenceClickListener((Preference preference) -> {
                    final NutritionsPrefsActivity prefsActivity = (NutritionsPrefsActivity) getActivity();
                    if ((prefsActivity != null) && !prefsActivity.isFinishing()) {
                        // Without a pro feature the click shows the warning and is still consumed;
                        // nothing is launched.
                        if (!proVersion) {
                            prefsActivity.displayProVersionWarningSnackbar();
                            return true;
                        }

                        // Start activity
                        final Intent intent = new Intent(prefsActivity, EnergyDistributionDefPrefsActivity.class);
                        prefsActivity.prefsResult.launch(intent);

                        // Cancel existing Snackbar.
                        prefsActivity.cancelSnackbar();

                        return true;
                    }

                    return false;
                });
            }

            // Only waterFromLiquidsOnly is disabled here. The basal metabolic rate algorithm is
            // checked in onSharedPreferenceChanged instead.
            if (!proVersion) {
                // Disable the pro version features
                final Preference preference = this.findPreference("waterFromLiquidsOnly");
                if (preference != null) {
                    preference.setEnabled(false);
                }
            }

            // Remove edition specific items from the settings
            if (!CcnfEdition.FULL.equals(edition) ||
                    !appContext.getPreferences().isOxalicAcidFeatureEnabled(activity)) {
                // The oxalic acid traffic light stays only in the full edition with the oxalic
                // acid feature on. Each removal needs both the category and the entry to be found.
                // In the world edition all four entries are removed: oxalic acid light, points
                // system, purine values and purine range. In the purine edition only the first two
                // are removed.
                final PreferenceCategory categoryNutritions = (PreferenceCategory) this.findPreference("categoryNutritions");
                final Preference prefOxalicAcidTrafficLight = this.findPreference("oxalicAcidTrafficLight");
                if ((categoryNutritions != null) && (prefOxalicAcidTrafficLight != null)) {
                    categoryNutritions.removePreference(prefOxalicAcidTrafficLight);
                }
            }
            if (!CcnfEdition.FULL.equals(edition)) {
                final PreferenceCategory categoryNutritions = (PreferenceCategory) this.findPreference("categoryNutritions");
                final Preference prefWwPointsSystem = this.findPreference("wwPointsSystem");
                if ((categoryNutritions != null) && (prefWwPointsSystem != null)) {
                    categoryNutritions.removePreference(prefWwPointsSystem);
                }
            }
            if (!CcnfEdition.PURINE.equals(edition)) {
                final PreferenceCategory categoryNutritions = (PreferenceCategory) this.findPreference("categoryNutritions");
                final Preference prefDisplayPurineValues = this.findPreference("displayPurineValues");
                if ((categoryNutritions != null) && (prefDisplayPurineValues != null)) {
                    categoryNutritions.removePreference(prefDisplayPurineValues);
                }
                final Preference prefPurineRangeRecipes = this.findPreference("purineRangeRecipes");
                if ((categoryNutritions != null) && (prefPurineRangeRecipes != null)) {
                    categoryNutritions.removePreference(prefPurineRangeRecipes);
                }
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu2(final Menu menu) {
        super.onPrepareOptionsMenu2(menu);

        // Hide sync button in this fragment
        final MenuItem menuItemSync = menu.findItem(R.id.syncButton);
        // The sync item is hidden on this screen whatever the edition.
        if (menuItemSync != null) {
            menuItemSync.setVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        final NutritionsPrefsActivity activity = this.getNutritionPrefsActivity();
        if (activity != null) {
            // Both registrations are undone in onStop. Refreshing the summary here picks up energy
            // distribution changes made while the screen was not resumed.
            activity.addSummaryUpdater(this);
            activity.getAppContext().getPreferences().registerOnSharedPreferenceChangeListener(activity, this);
        }
        this.updateEnergyDistributionSummary();
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        final NutritionsPrefsActivity activity = this.getNutritionPrefsActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }
        // A null key is treated as a possible change of the algorithm. Any other key except
        // basalMetabolicRateAlgorithm is ignored.
        if ((key == null) || "basalMetabolicRateAlgorithm".equals(key)) {
            // Check if pro feature is selected, but pro version not activated
            final CcnfPreferences preferences = activity.getAppContext().getPreferences();
            final BasalMetabolicRateAlgorithm alg = preferences.getBasalMetabolicRateAlgorithm(activity);
            final boolean proVersion = activity.getAppContext().isProVersion(activity,
                FeatureEnum.FEATURE_FULL_PRO_CLASSIC, FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
                FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO);
            // An algorithm other than the default, with none of the four pro features, is
            // reverted. The default algorithm is always allowed.
            if (!IPreferencesDefaults.DEFAULT_BASAL_METABOLIC_RATE_ALGORITHM.equals(alg) && !proVersion) {
                // Display the warning and reset the algorithm
                activity.displayProVersionWarningSnackbar();
                // Both the stored value and the widget are reset to the default. If this write
                // comes back through this listener, the algorithm then equals the default, so this
                // branch is not entered again.
                preferences.setBasalMetabolicRateAlgorithm(activity, IPreferencesDefaults.DEFAULT_BASAL_METABOLIC_RATE_ALGORITHM);
                final Preference pref = this.findPreference("basalMetabolicRateAlgorithm");
                // The entry must be both a ListPreference and an IUpdateSummaryPreference for
                // these casts to succeed.
                if (pref != null) {
                    ((ListPreference) pref).setValue(IPreferencesDefaults.DEFAULT_BASAL_METABOLIC_RATE_ALGORITHM.getCode());
                    ((IUpdateSummaryPreference) pref).updateSummary();
                }
            }
        }
    }

    @Override
    public void onStop() {
        final NutritionsPrefsActivity activity = this.getNutritionPrefsActivity();
        if (activity != null) {
            activity.removeSummaryUpdater(this);
            activity.getAppContext().getPreferences().unregisterOnSharedPreferenceChangeListener(activity,
                    this);
        }
        super.onStop();
    }

    @Override
    public void updateSummaries() {
        // Called by the host's summary updater manager when a launched preference activity
        // returns; it only refreshes the energy distribution summary.
        this.updateEnergyDistributionSummary();
    }
}
