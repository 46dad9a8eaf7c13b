/*
 * Hosts a how-to screen inside the navigation-drawer frame. onCreate inflates the layout, titles
 * the toolbar and sets up the drawer. Ads are switched off. Pressing OK in the embedded
 * HowToFragment closes the activity, and getDateForNextActivity reports no date for screens opened
 * from here.
 */
package org.calnenia.ccnf.common.gui.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.calnenia.android.common.app.HowToFragment;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;

public class HowToActivity extends AbstractNavDrawerActivity implements HowToFragment.OkButtonListener {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        devLog("HowToActivity", "onCreate");
        
        this.setContentView(R.layout.howto_activity);
        
        final Intent intent = this.getIntent();
        // The title falls back to the app name when there is no intent or the extraActivityTitle
        // extra is missing.
        String activityTitle = null;
        if (intent != null) {
            activityTitle = intent.getStringExtra("extraActivityTitle");
        }
        if (activityTitle == null) {
            activityTitle = this.getAppContext().getAppName(this, false);
        }
        
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is optional in the layout. Without it, no support action bar is set and the
        // title is not shown in a toolbar.
        if (toolbar != null) {
            toolbar.setTitle(activityTitle);
            this.setSupportActionBar(toolbar);
        }

        initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout);
    }
    
    @Override
    protected String getAdMobUnitId() {
        return null;
    }

    @Override
    protected boolean supportsBannerAds() {
        return false;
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
    public void pressedOkButton(View view) {
        this.finish();
    }

    @Override
    public long getDateForNextActivity() {
        // Because this returns 0, help cards started from this screen, such as the training card,
        // add no display-date extra.
        return 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance to handle the menu item. The superclass handles
        // it only if the toggle is null or does not consume the item.
        return (this.navDrawerToggle != null && this.navDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item));
    }

}
