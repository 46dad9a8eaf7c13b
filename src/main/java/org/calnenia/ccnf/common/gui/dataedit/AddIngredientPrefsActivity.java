/*
 * Hosts the add-ingredient preferences screen by handing its layout resource to the PrefsActivity2
 * base, which does the rest of the setup; onCreate only writes a developer log entry before
 * calling the base.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.os.Bundle;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.prefs.PrefsActivity2;

/**
 * Activity element where the user can set the add ingredient preferences.
 */
public class AddIngredientPrefsActivity extends PrefsActivity2 {

    @Override
    protected int getLayoutId() {
        return R.layout.add_ingredient_prefs_activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        AddIngredientPrefsActivity.this.devLog("AddIngredientPrefsActivity", "onCreate");
        super.onCreate(savedInstanceState);
    }

}
