/*
 * Preference fragment that only hands the add_ingredient_prefs XML resource to PrefsFragment.
 */
package org.calnenia.ccnf.app.gui.dataedit;

import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.gui.prefs.PrefsFragment;

public class AddIngredientPrefsFragment extends PrefsFragment {

    @Override
    protected final int getPreferencesResId() {
        return R.xml.add_ingredient_prefs;
    }

}
