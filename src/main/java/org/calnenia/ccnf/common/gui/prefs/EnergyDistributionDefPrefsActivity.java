/*
 * Activity with a navigation drawer that shows the energy distribution preferences layout under a
 * titled toolbar. onCreate sets the content, installs the toolbar as the action bar and
 * initialises the drawer; onOptionsItemSelected lets the drawer toggle handle a tap before the
 * default handling.
 */
package org.calnenia.ccnf.common.gui.prefs;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;

public class EnergyDistributionDefPrefsActivity extends AbstractNavDrawerActivity {

	@Override
	public long getDateForNextActivity() {
		return 0;
	}

	@Override
	protected int getMainLayoutId() {
		return R.id.mainLayout;
	}

	@Override
	protected boolean checkPurineTestPeriod() {
		return true;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        devLog("EnergyDistributionDefPrefsActivity", "onCreate");

        setContentView(R.layout.energydistribution_prefs_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // With no toolbar in the layout, the title and action bar setup are skipped.
        if (toolbar != null) {
            toolbar.setTitle(R.string.prefs_nutritions_energydistribution_title);
            this.setSupportActionBar(toolbar);
        }

        // Called after setContentView, whose layout holds the drawer ids passed here.
        initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// nav drawer
		if ((this.navDrawerToggle != null) && this.navDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected String getAdMobUnitId() {
		return null;
	}
	
	/**
	 * Together with the null ad unit above, this screen shows no banner ads.
	 */
	@Override
	protected boolean supportsBannerAds() {
		return false;
	}
}
