/*
 * Activity for the database browsing preferences; it gives PrefsActivity2 the
 * browse_prefs_activity layout and logs its creation.
 */
package org.calnenia.ccnf.common.gui.prefs;

import android.os.Bundle;

import org.calnenia.ccnf.common.R;

public class BrowseDatabasePrefsActivity extends PrefsActivity2 {
    @Override
    protected int getLayoutId() {
        return R.layout.browse_prefs_activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        devLog("BrowseDatabasePrefsActivity", "onCreate");
        super.onCreate(savedInstanceState);
    }
}
