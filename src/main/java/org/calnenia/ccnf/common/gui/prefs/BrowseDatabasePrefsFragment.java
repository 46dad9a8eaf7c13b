/*
 * Preference screen built from the browse_prefs XML. In the WORLD edition it removes the fuzzy
 * search and raw variants entries from the local browse category, and on every edition it hides
 * the sync button in the options menu.
 */
package org.calnenia.ccnf.common.gui.prefs;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;

public class BrowseDatabasePrefsFragment extends PrefsFragment {
    @Override
    protected int getPrefsXmlId() {
        return R.xml.browse_prefs;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        devLog("BrowseDatabasePrefsFragment", "onCreate");
        final PrefsActivity2 activity = (PrefsActivity2) getActivity();
        // With no activity, or one that is finishing, the XML list stays unchanged and no edition
        // check happens.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final ICcnfAppContext appContext = activity.getAppContext();
        final CcnfEdition ccnfEdition = appContext.getEdition();
        // Only the WORLD edition prunes entries; every other edition keeps the full list from the
        // XML.
        if (CcnfEdition.WORLD.equals(ccnfEdition)) {
            final PreferenceCategory localBrowsePrefCategory =
                    (PreferenceCategory) findPreference("categoryLocalBrowse");
            final Preference fuzzySearchPref = findPreference("fuzzysearch");
            // Each removal is skipped if the category or that preference key is not found, so a
            // missing key does not throw.
            if (localBrowsePrefCategory != null && fuzzySearchPref != null) {
                localBrowsePrefCategory.removePreference(fuzzySearchPref);
            }
            final Preference preferRawVariantsPref = findPreference("preferrawvariants");
            if (localBrowsePrefCategory != null && preferRawVariantsPref != null) {
                localBrowsePrefCategory.removePreference(preferRawVariantsPref);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu2(final Menu menu) {
        super.onPrepareOptionsMenu2(menu);
        // The sync action does not apply to this screen, so it is hidden whenever the menu is
        // prepared and the menu is present.
        final MenuItem item = menu.findItem(R.id.syncButton);
        if (item != null) {
            item.setVisible(false);
        }
    }
}
