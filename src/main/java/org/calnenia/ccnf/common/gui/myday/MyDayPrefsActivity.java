/*
 * Hosts the My Day preferences screen by supplying its layout to PrefsActivity2, which does the
 * rest; onCreate only adds a developer log entry before setup.
 */
package org.calnenia.ccnf.common.gui.myday;

import android.os.Bundle;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.prefs.PrefsActivity2;

public class MyDayPrefsActivity extends PrefsActivity2 {

    @Override
    protected int getLayoutId() {
        return R.layout.myday_prefs_activity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        devLog("MyDayPrefsActivity", "onCreate");
        super.onCreate(savedInstanceState);
    }
}
