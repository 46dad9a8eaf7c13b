/*
 * Hosts the active-databases preferences screen. onCreate sets the layout, uses the toolbar with
 * its title as the action bar, and attaches the navigation drawer, which onOptionsItemSelected
 * consults first. The remaining overrides turn off banner ads and let a button open the shop.
 */
package org.calnenia.ccnf.common.gui.prefs;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.billing.PurchaseSources;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;

/**
 * Preferences activity related to the active databases.
 */
public class ActiveDatabasesPrefsActivity extends AbstractNavDrawerActivity {

    /** {@inheritDoc} */
    @Override
    protected int getMainLayoutId() {
        // The view that the navigation-drawer base class uses as the main layout.
        return R.id.mainLayout;
    }

    /** {@inheritDoc} */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.devLog("ActiveDatabasePrefsActivity", "onCreate"); //$NON-NLS-1$ //$NON-NLS-2$

        this.setContentView(R.layout.activedbs_prefs_activity);

        final Toolbar toolbar = this.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.prefs_activedbs_title);
            this.setSupportActionBar(toolbar);
        }

        // attach drawer
        this.initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout);

    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Local copy of the toggle, which is null if the drawer was not set up; letting it handle
        // the item first lets the toolbar's home button toggle the drawer.
        final ActionBarDrawerToggle navDrawerToggle = this.navDrawerToggle;
        if ((navDrawerToggle != null) && navDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean checkPurineTestPeriod() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean supportsBannerAds() {
        // No banner ads on this screen, so getAdMobUnitId supplies no unit id either.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    protected String getAdMobUnitId() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public long getDateForNextActivity() {
        return 0;
    }

    /**
     * Has the View-parameter signature of an XML onClick handler; the view is unused. It opens the
     * shop with PREFS_ACTIVATE_DB as purchase source and does nothing when the app context reports
     * the shop as unsupported.
     */
    public void pressedShopButton(final View view) {
        if (this.getAppContext().isShopSupported(this)) {
            this.pressedNavDrawerShopButton(PurchaseSources.PREFS_ACTIVATE_DB);
        }
    }

}
