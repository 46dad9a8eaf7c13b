/*
 * Preference screen activity that shows its layout, sets the support action bar to standard
 * navigation with the preferences title and an enabled home button, and answers that home button
 * by starting the main activity.
 */
package org.calnenia.ccnf.app.gui.prefs;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.gui.main.MainActivity;

/**
 * Activity showing preferences of the user.
 */
public class PrefsActivity2 extends AbstractCalneNiaActivity {

	/* life cycle methods --------------------------------------------------- */

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.prefs_title);
        actionBar.setHomeButtonEnabled(true);
    }
	
    /**
     * Layout used by onCreate; subclasses may override it to supply a different one.
     */
    protected int getLayoutResId() {
        return R.layout.prefs_activity;
    }

	/* GUI control methods -------------------------------------------------- */

    /**
     * Invoked when the user presses the "up" button.
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        case android.R.id.home:
            // A plain intent with no flags is used, and this activity is not finished here.
            startActivity(new Intent(this, MainActivity.class));
            result = true;
            break;
        default:
            // Any other item is left to the superclass, whose result is returned unchanged.
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }
    

	
}
