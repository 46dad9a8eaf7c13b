/*
 * Settings fragment for the main view that loads the main_prefs XML and removes whichever summary
 * entry does not fit the app edition. It also hides the sync button in the options menu.
 */
package org.calnenia.ccnf.common.gui.main;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.prefs.PrefsFragment;

/**
 * The settings fragment for the main view.
 */
public class MainPrefsFragment extends PrefsFragment {

    @Override
    protected int getPrefsXmlId() {
        return R.xml.main_prefs;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        devLog("MainPrefsFragment", "onCreate");
        // getActivity may return null when detached; in that case, or while finishing, no entry is
        // removed.
        final MainPrefsActivity activity = (MainPrefsActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            ICcnfAppContext appContext = (activity).getAppContext();
            // Example: the PURINE edition drops "mainViewEnergySummary", while any other edition
            // drops "mainViewPurineSummary", so at most one of the two stays visible.
            if (CcnfEdition.PURINE.equals(appContext.getEdition())) {
                final PreferenceGroup categoryView = (PreferenceCategory) findPreference("categoryView");
                final Preference pref = findPreference("mainViewEnergySummary");
                // findPreference yields null for a key missing from the XML, and removal is then
                // skipped.
                if (categoryView != null && pref != null) {
                    categoryView.removePreference(pref);
                }
            } else {
                final PreferenceGroup categoryView = (PreferenceCategory) findPreference("categoryView");
                final Preference pref = findPreference("mainViewPurineSummary");
                if (categoryView != null && pref != null) {
                    categoryView.removePreference(pref);
                }
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu2(Menu menu) {
        super.onPrepareOptionsMenu2(menu);
        // findItem yields null when the menu lacks the item, which the check covers.
        final MenuItem syncMenuItem = menu.findItem(R.id.syncButton);
        if (syncMenuItem != null) {
            syncMenuItem.setVisible(false);
        }
    }
}
