/*
 * Settings activity that only supplies its own layout, add_ingredient_prefs_activity, to the
 * shared PrefsActivity2 behaviour.
 */
package org.calnenia.ccnf.app.gui.dataedit;

import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.gui.prefs.PrefsActivity2;

/**
 * Add/edit ingredient settings activity.
 */
public class AddIngredientPrefsActivity extends PrefsActivity2 {

    @Override
    protected final int getLayoutResId() {
        return R.layout.add_ingredient_prefs_activity;
    }

}
