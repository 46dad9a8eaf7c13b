/*
 * Shows the add-ingredient preferences from an XML resource and adjusts them to the app edition.
 * In the WORLD and PURINE editions the highlightNotes entry is removed from the categoryLocal
 * group after the base setup in onCreate, and the options menu hides the sync button whenever the
 * menu contains it.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.gui.prefs.PrefsActivity2;
import org.calnenia.ccnf.common.gui.prefs.PrefsFragment;

/**
 * Fragment where the user can set the add ingredient preferences.
 */
public class AddIngredientPrefsFragment extends PrefsFragment {

    @Override
    protected int getPrefsXmlId() {
        return R.xml.add_ingredient_prefs;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final PrefsActivity2 activity = (PrefsActivity2) getActivity();
        // A null or finishing activity skips the edition check, so every preference stays in
        // place.
        if ((activity != null) && !activity.isFinishing()) {
        AddIngredientPrefsFragment.this.devLog("AddIngredientPrefsFragment", "onCreate");
            final CcnfEdition edition = activity.getAppContext().getEdition();
            if (CcnfEdition.WORLD.equals(edition) || CcnfEdition.PURINE.equals(edition)) {
                final PreferenceGroup category = (PreferenceCategory) findPreference("categoryLocal");
                final Preference highlightPref = findPreference("highlightNotes");
                // Either lookup can come back null; removal happens only when both are found, so a
                // missing key is silently ignored.
                if ((category != null) && (highlightPref != null)) {
                    category.removePreference(highlightPref);
                }
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu2(final Menu menu) {
        super.onPrepareOptionsMenu2(menu);
        // Hidden rather than removed, and only when the menu actually contains the item.
        final MenuItem item = menu.findItem(R.id.syncButton);
        if (item != null) {
            item.setVisible(false);
        }
    }

}
