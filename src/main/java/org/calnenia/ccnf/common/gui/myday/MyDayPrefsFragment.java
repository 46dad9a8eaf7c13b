/*
 * Shows the My Day preferences from their XML and adjusts them on creation. The three copy-entries
 * options are enabled only when isProVersion accepts one of the four listed features, and the
 * water summary option only when water is visible in My Day. It hides the sync button from the
 * options menu. It keeps the water summary setting consistent when the water setting changes,
 * passing every other key to PrefsFragment.
 */
package org.calnenia.ccnf.common.gui.myday;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.prefs.PrefsActivity2;
import org.calnenia.ccnf.common.gui.prefs.PrefsFragment;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

public class MyDayPrefsFragment extends PrefsFragment {

    @Override
    protected int getPrefsXmlId() {
        return R.xml.myday_prefs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final PrefsActivity2 context = (PrefsActivity2) getActivity();
        // getActivity can return null, and a finishing activity needs no setup; in either case the
        // preferences keep the enabled state from the XML.
        if ((context != null) && !context.isFinishing()) {
            devLog("MyDayPrefsFragment", "onCreate");

            final ICcnfAppContext appContext = context.getAppContext();
            final boolean isProVersion = appContext.isProVersion(context, FeatureEnum.FEATURE_FULL_PRO_CLASSIC,
                FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
                FeatureEnum.FEATURE_WORLD_PRO,
                FeatureEnum.FEATURE_PURINE2_PRO);
            final boolean myDayWaterVisible = appContext.getPreferences().isMyDayWaterVisible(context);

            final Preference pastCopy = findPreference("copyEntriesFromPast");
            // Each lookup is null-checked, so a key missing from the XML is skipped rather than
            // causing a crash.
            if (pastCopy != null) {
                pastCopy.setEnabled(isProVersion);
            }
            final Preference todayCopy = findPreference("copyEntriesFromToday");
            if (todayCopy != null) {
                todayCopy.setEnabled(isProVersion);
            }
            final Preference futureCopy = findPreference("copyEntriesFromFuture");
            if (futureCopy != null) {
                futureCopy.setEnabled(isProVersion);
            }
            final Preference waterSummary = findPreference("mydayViewWaterSummary");
            if (waterSummary != null) {
                waterSummary.setEnabled(myDayWaterVisible);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu2(final Menu menu) {
        super.onPrepareOptionsMenu2(menu);
        final MenuItem syncButton = menu.findItem(R.id.syncButton);
        if (syncButton != null) {
            syncButton.setVisible(false);
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
        // Only the water switch is handled here; a change to mydayViewWaterSummary itself goes to
        // the superclass.
        if ("mydayViewWater".equals(key)) {
            final boolean showWater = prefs.getBoolean(key, true);
            final boolean showWaterSummary = prefs.getBoolean("mydayViewWaterSummary", false);
            // Nothing is done when both are on. With water off and summary on, the summary is
            // stored off, disabled and unchecked. With water on and summary off, it is stored on,
            // enabled and checked.
            if (!showWater || !showWaterSummary) {
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("mydayViewWaterSummary", showWater);
                editor.apply();
                // The visible checkbox is updated to match the stored value; the cast assumes this
                // key is a CheckBoxPreference in the XML.
                final CheckBoxPreference waterSummary = (CheckBoxPreference) findPreference(
                    "mydayViewWaterSummary");
                if (waterSummary != null) {
                    waterSummary.setEnabled(showWater);
                    waterSummary.setChecked(showWater);
                }
            }
        } else {
            super.onSharedPreferenceChanged(prefs, key);
        }
    }
}
