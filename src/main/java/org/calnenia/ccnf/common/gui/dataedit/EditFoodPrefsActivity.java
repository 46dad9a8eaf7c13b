/*
 * Sets the layout of the preferences screen for editing food and logs creation before the parent's
 * onCreate runs.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.os.Bundle;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.prefs.PrefsActivity2;

/**
 * Preferences activity for editing food.
 */
public class EditFoodPrefsActivity  extends PrefsActivity2 {

    @Override
    protected int getLayoutId() {
        return R.layout.edit_food_prefs_activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        devLog("EditFoodPrefsActivity", "onCreate");
        super.onCreate(savedInstanceState);
    }
}
