/*
 * Runs a one-day server sync and then refreshes the app widgets before closing itself. onCreate
 * shows an empty layout with toolbar and nav drawer, and makes the window ignore touches. onResume
 * first asks the sync manager to relaunch a sync for this activity. Only when that returns false
 * does it start a new sync limited to today. When the sync ends, it loads today's body weight and
 * then today's consumptions and trainings with that weight; every success, cancel, failure or
 * finishing path in that chain ends with updateWidgets followed by finish().
 */
package org.calnenia.ccnf.common.gui.widget;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;

import java.util.List;

import app.dataload.BodyWeightLoader;
import org.calnenia.android.common.context.CalneNiaStaticApplication;
import org.calnenia.android.common.context.InterstitialProviders;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.gui.util.serversync.IServerSyncCallback;
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncConfig;
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncResult;
import org.calnenia.ccnf.common.io.data.BodyWeight;

public class WidgetServerSyncActivity extends AbstractNavDrawerActivity {

	@Override
    protected int getMainLayoutId() {
    	return R.id.mainLayout;
    }
    
    /**
     * Interstitial ads, banner ads and the ad unit id are all switched off for this screen, which
     * only exists while the sync runs.
     */
    @Override
    protected boolean supportsInterstitialAds(InterstitialProviders ips) {
        return false;
    }

    @Override
    protected boolean supportsBannerAds() {
        return false;
    }
    
    @Override
    protected String getAdMobUnitId() {
    	return null;
    }
    
    @Override
    public long getDateForNextActivity() {
    	return 0L;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        devLog("WidgetServerSyncActivity", "onCreate");

        // setContentView must come before findViewById, which searches only the content already
        // set; the toolbar may be absent from this layout, hence the null check.
        setContentView(R.layout.empty);
    	Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getAppContext().getAppName(this, false));
            setSupportActionBar(toolbar);
        }
        initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout);

        // the window does not receive touch events while syncing
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        final ICcnfAppContext appContext = getAppContext();
        // When relaunchServerSyncFor returns true, onResume does nothing further here, and widget
        // update and finish are left to whatever that relaunch does.
        if (!appContext.getServerSyncManager().relaunchServerSyncFor(this)) {
            // One DateNoTime instance serves as start and end of the sync range and later as the
            // day for the weight and consumption queries, so all three steps cover the same single
            // day.
            final DateNoTime today = new DateNoTime();
            final ServerSyncConfig config = new ServerSyncConfig();
            config.startDate = today.toDate();
            config.endDate = today.toDate();
            // All five data kinds are synced, even though only one day is covered.
            config.syncConsumptions = true;
            config.syncTrainings = true;
            config.syncJobActivities = true;
            config.syncWeightDiary = true;
            config.syncEvents = true;
        	// The callback does not inspect the ServerSyncResult, so a failed sync leads to the
        	// same weight and consumption loading as a successful one.
        	appContext.getServerSyncManager().performServerSync(CalneNiaStaticApplication.getInstance(getApplication(), this).getApplicationDelegate(), this, appContext, new IServerSyncCallback() {
                @Override
                public void serverSyncFinished(final ServerSyncResult result) {
                    // if we're destroyed in the meantime, finish immediately without UI updates
                    if (isFinishing()) {
                        // Even when the activity is already closing, widgets are refreshed first,
                        // so whatever the sync wrote reaches them before finish().
                        appContext.getDataAccess().updateWidgets(getApplication(), WidgetServerSyncActivity.this, appContext);
                        finish();
                        return;
                    }

                    // Loads the weight for today with the flag false. Returning true from
                    // callOnSuccessFromUiThread asks that onSuccess run on the UI thread, where
                    // isFinishing() and finish() are called.
                    BodyWeightLoader.getWeightByDate(WidgetServerSyncActivity.this, appContext.getDataAccess(), new IDataAccessCallback<BodyWeight>() {

                        @Override
                        public boolean callOnSuccessFromUiThread() {
                            return true;
                        }

                        @Override
                        public void onSuccess(final BodyWeight currentWeight) {
                            if (isFinishing()) {
                                appContext.getDataAccess().updateWidgets(getApplication(), WidgetServerSyncActivity.this, appContext);
                                finish();
                                return;
                            }

                            // Without a weight there is no kilogram value for the next query, so
                            // the chain stops here with the same widget refresh and finish.
                            if (currentWeight == null) {
                                appContext.getDataAccess().updateWidgets(getApplication(), WidgetServerSyncActivity.this, appContext);
                                finish();
                                return;
                            }

                            // This may be -1.0, the value BodyWeight uses for an unset weight; it
                            // is passed on unchanged.
                            double bodyWeightKg = currentWeight.getWeightKg();
                            // Queries today to today with the current weight; the result list does
                            // not affect the outcome, since success, cancel and failure below all
                            // do the same refresh and finish.
                            appContext.getDataAccess().getAllConsumptionsAndTrainings(WidgetServerSyncActivity.this, appContext,
                                    new IDataAccessCallback<List<IIdProvider>>() {

                                        @Override
                                        public boolean callOnSuccessFromUiThread() {
                                            return true;
                                        }

                                        @Override
                                        public void onSuccess(final List<IIdProvider> consumptions) {
                                            appContext.getDataAccess().updateWidgets(getApplication(), WidgetServerSyncActivity.this, appContext);
                                            finish();
                                        }

                                        @Override
                                        public void onCancelled() {
                                            appContext.getDataAccess().updateWidgets(getApplication(), WidgetServerSyncActivity.this, appContext);
                                            finish();
                                        }

                                        @Override
                                        public void onFailure(final IDataAccessError error) {
                                            appContext.getDataAccess().updateWidgets(getApplication(), WidgetServerSyncActivity.this, appContext);
                                            finish();
                                        }
                                    }, today, today, bodyWeightKg, true, null);
                        }

                        // Cancel and failure of the weight load also refresh widgets and finish,
                        // so no path through the callbacks leaves the touch-blocked window open.
                        @Override
                        public void onCancelled() {
                            appContext.getDataAccess().updateWidgets(getApplication(), WidgetServerSyncActivity.this, appContext);
                            finish();
                        }

                        @Override
                        public void onFailure(final IDataAccessError error) {
                            appContext.getDataAccess().updateWidgets(getApplication(), WidgetServerSyncActivity.this, appContext);
                            finish();
                        }}, today, false);
                }
            }, config);
        }
    }
}
