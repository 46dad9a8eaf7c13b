package org.calnenia.ccnf.common.gui.prefs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.fourmob.datetimepicker.date.DatePickerDialog;

import java.util.Calendar;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.diet.DietAssiSuccessCheckerUtil;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;

/**
 * Preferences activity with a toolbar and a navigation drawer.
 */
public class PrefsActivity2 extends AbstractNavDrawerActivity implements DatePickerDialog.OnDateSetListener {

    protected int getLayoutId() {
        return R.layout.prefs_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        devLog("PrefsActivity2", "onCreate");

        // The layout must be set before findViewById, or the toolbar lookup returns null.
        setContentView(getLayoutId());

        final Toolbar toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {
            // A non-null title string overrides the resource ID, so subclasses can supply a
            // runtime title.
            final String titleStr = getTitleString();
            if (titleStr == null) {
                toolbar.setTitle(getTitleResId());
            } else {
                toolbar.setTitle(titleStr);
            }
            setSupportActionBar(toolbar);
        }

        initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout);
    }

    /**
     * Returns the resource ID for the title string displayed in the top action bar.
     *
     * @return The resource ID for the title string displayed in the top action bar.
     */
    protected int getTitleResId() {
        return R.string.prefs_title;
    }

    /**
     * Returns the title string for the top action bar.
     *
     * @return The title string for the top action bar or <code>null</code>.
     */
    protected String getTitleString() {
        return null;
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
    public long getDateForNextActivity() {
        return 0L;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Pass the event to ActionBarDrawerToggle, if it returns true, then it has handled the app icon touch event
        if (navDrawerToggle != null && navDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not only on first creation.
        getAppContext().getServerSyncManager().relaunchServerSyncFor(this);
    }

    @Override
    protected boolean checkPurineTestPeriod() {
        return true;
    }

    @Override
    public void onClick(final long ident, final DialogInterface dialog, final int which) {
        // The diet assistant check gets the first chance at the click; when it reports the click
        // as handled, the superclass handler is skipped.
        if (DietAssiSuccessCheckerUtil.onClick(this, ident, which, true)) {
            return;
        }
        super.onClick(ident, dialog, which);
    }

    @Override
    public void onDateSet(final DatePickerDialog dialog, final int year, final int monthOfYear, final int dayOfMonth) {

        // Calendar months are zero-based, so monthOfYear must use the same convention (0 =
        // January) to be passed through unchanged.
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        // Clearing the time fields stores the birthday as midnight of the chosen day instead of
        // carrying the current time of day over from getInstance().
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        getAppContext().getPreferences().setUserBirthday(this, calendar);
    }
}
