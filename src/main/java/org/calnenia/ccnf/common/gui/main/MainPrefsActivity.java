/*
 * Settings screen for the main view, which supplies its layout and logs its creation before the
 * base class builds it.
 */
package org.calnenia.ccnf.common.gui.main;

import android.os.Bundle;

import org.calnenia.ccnf.common.gui.prefs.PrefsActivity2;

/**
 * The settings activity for the main view.
 */
public class MainPrefsActivity extends PrefsActivity2 {

    @Override
    protected int getLayoutId() {
        return org.calnenia.ccnf.common.R.layout.main_prefs_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        devLog("MainPrefsActivity", "onCreate");
        super.onCreate(savedInstanceState);
    }
}
