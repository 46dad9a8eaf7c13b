package org.calnenia.ccnf.common.gui.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.CombinedData;

import app.analysis.AnalysisDetails;
import app.analysis.ChartLoadCallback;
import app.myday.DaySummaryCalculator;
import velnovio.CharacterInfo;
import dialog.DialogClickListener;
import org.calnenia.googleplaybilling.prefs.LicensePreferences;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.calnenia.android.common.app.AlertYesNoDialogFragment;
import org.calnenia.android.common.billing.appstore.AppStore;
import org.calnenia.android.common.context.CalneNiaStaticApplication;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateFormatUtil;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.AdMobBannerCategories;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.context.IFullAppContext;
import org.calnenia.ccnf.common.context.IPurineAppContext;
import org.calnenia.ccnf.common.gui.diet.DietAssiSuccessCheckerUtil;
import org.calnenia.ccnf.common.gui.export.ExportActivity;
import org.calnenia.ccnf.common.gui.export.data.ExportData;
import org.calnenia.ccnf.common.gui.export.data.ExportDataSource;
import org.calnenia.ccnf.common.gui.helpcard.CcnfHelpCardDisplayerId;
import org.calnenia.ccnf.common.gui.promo.PromotionManager;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.gui.util.NoDecimalPlaceValueFormatter;
import org.calnenia.ccnf.common.gui.util.SingleDecimalPlaceValueFormatter;
import org.calnenia.ccnf.common.gui.util.serversync.IServerSyncCallback;
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncConfig;
import org.calnenia.ccnf.common.io.dataaccess.IWorldPublicDataAccess;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.logic.billing.IFullProComplimentaryUpgradeChecker;
import org.calnenia.ccnf.common.logic.characters.CharacterEnum;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;
import org.calnenia.googleplaybilling.prefs.StoredLicense;

public class MainActivity extends AbstractNavDrawerActivity implements DialogClickListener, DatePickerDialog.OnDateSetListener, SharedPreferences.OnSharedPreferenceChangeListener,
                                                                       IServerSyncCallback {

    public f.b_2 prefsResult;
    
    private DateNoTime date = new DateNoTime();

    /**
     * Cleared when leaving for export or preferences.
     */
    private boolean isDateExplicitlySet;

    /**
     * Runs the launch-time checks in a fixed order. Each early return ends the chain, so the
     * upgrade dialog, a promotion, a how-to or the vote dialog each suppress every later check for
     * this launch. The day counter at the top is always updated first.
     */
    private void performChecks() {
        final ICcnfAppContext appContext = getAppContext();
        final CcnfPreferences prefs = appContext.getPreferences();
        final boolean fullEdition = CcnfEdition.FULL.equals(appContext.getEdition());
        final boolean purineEdition = CcnfEdition.PURINE.equals(appContext.getEdition());
        final Date now = new Date();

        // count active days with this version of the app:
        final Date lastAppLaunchDate = prefs.getLastAppLaunchDate(MainActivity.this);
        // The first launch only stores the date, so that day is not counted. Every later launch on
        // a new calendar day adds exactly one, however many launches happen that day.
        if (lastAppLaunchDate == null) {
            // first execution:
            prefs.setLastAppLaunchDate(MainActivity.this, now);

        } else if (!DateUtils.isToday(lastAppLaunchDate.getTime())) {
            // first execution of a new day:
            final int oldVal = prefs.getNumberOfDaysLastAppVersionIsUsed(MainActivity.this);
            prefs.setNumberOfDaysLastAppVersionIsUsed(MainActivity.this, oldVal + 1);
            prefs.setLastAppLaunchDate(MainActivity.this, now);
        }

        // check if user is eligible for free upgrade:
        final IFullProComplimentaryUpgradeChecker feu =
            ((IFullProComplimentaryUpgradeChecker) appContext.getBillingManager());
        // The upgrade dialog replaces all remaining checks for this launch.
        if (feu.isEligibleForFullProComplimentaryUpgrade(MainActivity.this, appContext)) {
            displayFreeUpgradeDialogAndRestart();
            return;
        }

        if (!prefs.isNavDrawerOpenedByUser(MainActivity.this)) {
            // open nav drawer once:
            prefs.setNavDrawerOpenedByUser(MainActivity.this);
            openNavDrawer();
        }

        // show promotion if applicable:
        final PromotionManager promotionManager = PromotionManager.getInstance();
        // A shown promotion skips the license reminder, how-to, vote and diet checks until the
        // next launch.
        if (promotionManager.show(MainActivity.this)) {
            return;
        }

        // check license expiration, maybe show the appropriate notification:
        if (fullEdition) {
            final int daysValid = ((IFullAppContext) appContext).getProPlatinumLicenseValidityDays(MainActivity.this);
            // Remaining validity of 0 to 8 days inclusive triggers the reminder. Negative values
            // never do.
            if ((daysValid >= 0) && (daysValid <= 8)) {
                final Date lastNotification = prefs.getLastLicenseEndingNotificationDisplayDate(MainActivity.this);
                if ((lastNotification == null) || !DateUtils.isToday(lastNotification.getTime())) {
                    displayLicenseReminderNotification();
                }
            }

        } else if (purineEdition) {
            final int daysValid = ((IPurineAppContext) appContext).getProLicenseValidityDays(MainActivity.this);
            if ((daysValid >= 0) && (daysValid <= 8)) {
                final Date lastNotification = prefs.getLastLicenseEndingNotificationDisplayDate(MainActivity.this);
                if ((lastNotification == null) || !DateUtils.isToday(lastNotification.getTime())) {
                    displayLicenseReminderNotification();
                }
            }

        } else {
            // other editions: use the stored licenses if the history was checked recently, else download the license history:
            final Date lastCheckDate = prefs.getLastLicenseHistoryCheckDate(MainActivity.this);
            // 3L * 24 * 60 * 60 * 1000 = 259,200,000 ms, i.e. three days. A history check younger
            // than that is answered from the stored licenses; otherwise the history is downloaded
            // again.
            if ((lastCheckDate != null) && ((now.getTime() - lastCheckDate.getTime()) < (3L * 24L * 60L * 60L * 1000L))) {
                // extract latest valid date:
                Date latestEndDate = null;
                for (CharacterInfo character : FeatureEnum.FEATURE_WORLD_PRO.getCharacters()) {
                    final StoredLicense storedLicense = prefs.getStoredLicense(MainActivity.this, character.getDescription());
                    // The empty-license placeholder is treated like a missing license.
                    if ((storedLicense != null) && !LicensePreferences.Companion.getEmptyLicense().equals(storedLicense)) {
                        final Date startDate = storedLicense.getStartDate();
                        final Date endDate = storedLicense.getEndDate();
                        // Only segments spanning more than 13 days can become the latest end date.
                        // A later but shorter segment is skipped and does not reset the search.
                        if (((latestEndDate == null) || endDate.after(latestEndDate))
                            && (DateUtil.getDateDifferenceInDays(endDate, startDate) > 13)) {
                            latestEndDate = endDate;
                        }
                    }
                }
                // Remind only while the latest end date is still in the future and at most 5 days
                // away, and at most once per calendar day.
                if ((latestEndDate != null) && latestEndDate.after(now)
                    && DateUtil.getDateDifferenceInDays(latestEndDate, now) <= 5) {
                    final Date lastNotification = prefs.getLastLicenseEndingNotificationDisplayDate(MainActivity.this);
                    if ((lastNotification == null) || !DateUtils.isToday(lastNotification.getTime())) {
                        displayLicenseReminderNotification();
                    }
                }

            } else {
                final IDataAccessCallback<List<StoredLicense>> callback = new IDataAccessCallback<List<StoredLicense>>() {

                    // Returning true has onSuccess delivered on the UI thread, so it may touch
                    // preferences and show the reminder directly.
                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        return true;
                    }

                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public void onFailure(final IDataAccessError error) {
                        MainActivity.this.handleDataAccessError(error);
                    }

                    @Override
                    public void onSuccess(final List<StoredLicense> data) {
                        // The check date is stored only on success and only while the activity is
                        // alive, so a failed or abandoned download is retried on the next launch.
                        // An empty history still counts as checked.
                        if (!isFinishing()) {
                            prefs.setLastLicenseHistoryCheckDate(MainActivity.this, now);
                            if ((data != null) && !data.isEmpty()) {
                                // extract latest valid date:
                                Date latestEndDate = null;
                                // The downloaded history is filtered by these three character
                                // descriptions, not by the feature's character list used for
                                // stored licenses.
                                final Set<String> proPFeatureIds = new HashSet<String>(3);
                                proPFeatureIds.add(CharacterEnum.BILL.getDescription());
                                proPFeatureIds.add(CharacterEnum.OREN.getDescription());
                                proPFeatureIds.add(CharacterEnum.ELLE.getDescription());
                                for (StoredLicense licenseSegment : data) {
                                    if (proPFeatureIds.contains(licenseSegment.getCharacterDesc())) {
                                        final Date startDate = licenseSegment.getStartDate();
                                        final Date endDate = licenseSegment.getEndDate();
                                        if (((latestEndDate == null) || endDate.after(latestEndDate))
                                            && (DateUtil.getDateDifferenceInDays(endDate, startDate) > 13)) {
                                            latestEndDate = endDate;
                                        }
                                    }
                                }
                                if ((latestEndDate != null) && latestEndDate.after(now)
                                    && DateUtil.getDateDifferenceInDays(latestEndDate, now) <= 5) {
                                    final Date lastNotification = prefs.getLastLicenseEndingNotificationDisplayDate(MainActivity.this);
                                    if ((lastNotification == null) || !DateUtils.isToday(lastNotification.getTime())) {
                                        MainActivity.showLicenseReminder(MainActivity.this);
                                    }
                                }
                            }
                        }
                    }
                };
                final IWorldPublicDataAccess ipda = (IWorldPublicDataAccess) appContext.getDataAccess();
                ipda.downloadLicenseHistory(callback);
            }
        }

        // display how to if applicable:
        final String howToVersion = prefs.getHowToVersion(MainActivity.this);
        if (!appContext.getHowToVersion().equals(howToVersion)) {
            // A stored "0.0" shows the beginner how-to. Any other value that differs from the
            // app's current one shows the update how-to.
            if ("0.0".equals(howToVersion)) {
                // beginner:
                displayHowToBeginner();
            } else {
                // update:
                displayHowToUpdate();
            }
            // A shown how-to postpones the vote and diet checks to a later launch.
            return;
        }

        // ask the user for a vote:
        if ((prefs.getNumberOfDaysLastAppVersionIsUsed(MainActivity.this) > ((purineEdition) ? 8 : 3))
            && !isFinishing()) {
            final AppStore currentStore = appContext.getCurrentAppStore(MainActivity.this);
            final Date lastAskForVoteDate = prefs.getAskForVoteDate(MainActivity.this);
            final int diffDays;
            if (lastAskForVoteDate == null) {
                // Never asked before yields -1, which passes the 29-day test below.
                diffDays = -1;
            } else {
                diffDays = DateUtil.getDateDifferenceInDays(new Date(), lastAskForVoteDate);
            }
            final String appVersion = prefs.getLastUsedAppVersion(MainActivity.this);
            final String askForVoteVersion = prefs.getAskForVoteVersion(MainActivity.this);
            // Asking needs: never asked or more than 29 days since the last ask, a known app
            // version that differs from the one last asked for, a Samsung or Google store, and no
            // previous vote.
            if (((diffDays < 0) || (diffDays > 29)) && (appVersion != null) && !appVersion.equals(askForVoteVersion) // re-ask after 1 app version (always ask
                                                                                                                    // for first time!)
                && (AppStore.SAMSUNG.equals(currentStore) || AppStore.GOOGLE.equals(currentStore)) && !prefs.hasAlreadyVoted(MainActivity.this)) {
                // Version and date are stored before showing, so a dialog that fails to show is
                // not retried until the conditions hold again.
                prefs.setAskForVoteVersion(MainActivity.this, appVersion);
                prefs.setAskForVoteDate(MainActivity.this, new Date());

                final Bundle dialogArgs = new Bundle();
                dialogArgs.putLong("callerKey", 1063L); //$NON-NLS-1$
                dialogArgs.putString("titleString", getString(R.string.main_dialog_like_title)); //$NON-NLS-1$
                dialogArgs.putString("messageString", getString(R.string.main_dialog_like_text)); //$NON-NLS-1$
                dialogArgs.putInt("iconId", android.R.drawable.ic_dialog_info); //$NON-NLS-1$
                final AlertYesNoDialogFragment alertDialog = new AlertYesNoDialogFragment();
                alertDialog.setArguments(dialogArgs);

                // Showing can throw, for example once the instance state has been saved. The
                // failure is only logged, and the checks still end here.
                try {
                    alertDialog.show(getSupportFragmentManager(), "1063"); //$NON-NLS-1$
                } catch (final RuntimeException e) {
                    Log.e("MainActivity", "Display of dialog failed", e); //$NON-NLS-1$ //$NON-NLS-2$
                }
                return;
            }
        }
        
        // check for diet assistant success:
        DietAssiSuccessCheckerUtil.checkForDietAssiSuccess(MainActivity.this);
    }

    @Override
    public long getDateForNextActivity() {
        // The selected day, in milliseconds, is handed to activities started from here.
        return date.getTime();
    }

    private void pressedExportButton() {
        final ExportData exportData = new ExportData(ExportDataSource.MAIN, date.toDate(), null, null, null, null, null);
        final Intent intent = new Intent(MainActivity.this, ExportActivity.class);
        intent.putExtra("extraExportData", exportData); //$NON-NLS-1$
        startActivity(intent);
        this.isDateExplicitlySet = false;
    }

    private void pressedPrefsButton() {
        // No preferences screen is opened from an activity that is already finishing.
        if (this.isFinishing()) {
            return;
        }

        final Intent intent = new Intent(MainActivity.this, MainPrefsActivity.class);
        this.prefsResult.a(intent);
        cancelSnackbar();
        this.isDateExplicitlySet = false;
    }

    private void pressedSyncButton() {
        // sync data of the selected day:
        final ServerSyncConfig config = new ServerSyncConfig();
        // Start and end are the same date, so only the selected day is synced.
        config.startDate = this.date.toDate();
        config.endDate = this.date.toDate();
        config.syncConsumptions = true;
        config.syncTrainings = true;
        config.syncJobActivities = true;
        config.syncWeightDiary = true;
        config.syncEvents = true;

        // private foods:
        {
            final ImageButton privateFoodsButton = findViewById(R.id.privateFoodsButton);
            // Private foods are included only when their button is present and visible.
            if ((privateFoodsButton != null) && (privateFoodsButton.getVisibility() == View.VISIBLE)) {
                // private foods are visible => sync them into server
                config.syncAllFoods = true;
            }
        } // end block:  private foods

        getAppContext().getServerSyncManager()
            .performServerSync(CalneNiaStaticApplication.getInstance(getApplication(), this).getApplicationDelegate(), this, getAppContext(), this, config);
    }

    /**
     * Shows/hides buttons according to current setting.
     */
    private void updateEnableState() {

        // An id below 1 means no express food is configured, so the button is removed from the
        // layout.
        if (getAppContext().getFakeExpressEnergyFoodId() < 1L) {
            final View expressButton = findViewById(R.id.expressButton);
            if (expressButton != null) {
                expressButton.setVisibility(View.GONE);
            }
        }

        final View prevDateButton = findViewById(R.id.prevDateButton);
        if (prevDateButton != null) {
            // hide back button if tracking date is reached:
            final boolean afterTrackingStartDay = DaySummaryCalculator.isAfterTrackingStartDay(this.date.toDate());
            // INVISIBLE rather than GONE keeps the button's space, so the neighbouring buttons do
            // not shift on the first tracked day.
            prevDateButton.setVisibility((afterTrackingStartDay) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Loads water values for the seven days ending on the selected day on a background thread,
     * then fills and shows the card. The card is hidden when disabled in the preferences.
     */
    private void updateWaterSummaryCard() {
        final View waterSummarySection = findViewById(R.id.waterSummarySection);
        if (waterSummarySection == null) {
            return;
        }

        final ICcnfAppContext appContext = getAppContext();
        final CcnfPreferences prefs = appContext.getPreferences();
        if (!prefs.isDashboardWaterSummaryVisible(MainActivity.this)) {
            waterSummarySection.setVisibility(View.GONE);
            return;
        }
        
        // The end is midnight of the selected day. The start is 6 days earlier, giving a 7-day
        // inclusive range: a selected 10 March covers 4 to 10 March. Calendar.add rolls across
        // month and year ends.
        final Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(this.date.toDate());
        endCalendar.set(Calendar.HOUR_OF_DAY, 0);
        endCalendar.set(Calendar.MINUTE, 0);
        endCalendar.set(Calendar.SECOND, 0);
        endCalendar.set(Calendar.MILLISECOND, 0);
        final DateNoTime endDate = new DateNoTime(endCalendar.getTime());

        endCalendar.add(Calendar.DAY_OF_YEAR, -6);
        final DateNoTime startDate = new DateNoTime(endCalendar.getTime());
        final ChartLoadCallback chartCallback = new ChartLoadCallback() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onSuccess(final AnalysisDetails unused, final CombinedData data, final boolean hasData) {
                if (isFinishing()) {
                    return;
                }
                // The callback arrives on the loader thread, while views may only be touched on
                // the main thread.
                new Handler(Looper.getMainLooper()).post(() -> displayWaterChart(startDate, endDate, data, hasData, waterSummarySection));
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                handleDataAccessError(error);
            }

            @Override
            public void onCancelled() {
                // cancelled => do nothing
            }

            // fills the water chart card and makes it visible:
            private void displayWaterChart(final DateNoTime rangeStart, final DateNoTime rangeEnd, final CombinedData data, final boolean hasData,
                                           final View section) {
                // The activity may have finished between posting and running, so this is checked
                // again.
                if (isFinishing()) {
                    return;
                }

                {
                    final TextView nutritionNameTextView = MainActivity.this.findViewById(R.id.nutritionNameTextView);
                    if (nutritionNameTextView != null) {
                        nutritionNameTextView.setText(R.string.browse_nutritionname_water);
                    }
                    final TextView nutritionUnitTextView = MainActivity.this.findViewById(R.id.nutritionUnitTextView);
                    if (nutritionUnitTextView != null) {
                        nutritionUnitTextView.setText("(ml):"); //$NON-NLS-1$
                    }
                    final TextView dateRangeTextView = MainActivity.this.findViewById(R.id.dateRangeTextView);
                    if (dateRangeTextView != null) {
                        final Calendar startCalendar = Calendar.getInstance();
                        startCalendar.setTime(rangeStart.toDate());
                        final DateFormatUtil.DateValueFormat dvf = DateFormatUtil.getDateValueFormatForTimeSpanAndStartDate(rangeStart.toDate(), rangeEnd.toDate());
                        final String startDateStr = DateFormatUtil.formatDate(MainActivity.getDateFormat(MainActivity.this), dvf,
                            DateFormatUtil.getDateFormatOrder(MainActivity.this), startCalendar, false, false);
                        final String endDateStr = MainActivity.getDateFormat(MainActivity.this).format(rangeEnd.toDate(), false);
                        // Upper-casing with a fixed English locale avoids locale-specific case
                        // rules, such as the Turkish dotted i, changing the text.
                        dateRangeTextView.setText((startDateStr + " " + MainActivity.this.getString(org.calnenia.ccnf.common.R.string.refcriteria_date_hyphen) + " " + endDateStr).toUpperCase(Locale.ENGLISH));
                    }
                }

                final CombinedChart chart = MainActivity.this.findViewById(R.id.chartView);
                if (chart != null) {
                    data.getBarData().setDrawValues(false);
                    data.getLineData().setDrawValues(false);

                    final com.github.mikephil.charting.components.Legend mpLegend = chart.getLegend();
                    mpLegend.setEnabled(false);

                    final com.github.mikephil.charting.components.XAxis mpXAxis = chart.getXAxis();
                    mpXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                    mpXAxis.setDrawAxisLine(true);
                    mpXAxis.setDrawGridLines(true);

                    // Values get one decimal place when there is data. The empty chart's axis
                    // labels get none.
                    if (hasData) {
                        chart.getAxisLeft().setValueFormatter(new SingleDecimalPlaceValueFormatter());
                    } else {
                        chart.getAxisLeft().setValueFormatter(new NoDecimalPlaceValueFormatter());
                    }
                    // The chart view is reused on every reload, so limits and limit lines from the
                    // previous load are cleared before the zero minimum is set.
                    chart.getAxisLeft().resetAxisMinValue();
                    chart.getAxisLeft().resetAxisMaxValue();
                    chart.getAxisLeft().removeAllLimitLines();

                    if (hasData) {
                        chart.getAxisRight().setValueFormatter(new SingleDecimalPlaceValueFormatter());
                    } else {
                        chart.getAxisRight().setValueFormatter(new NoDecimalPlaceValueFormatter());
                    }
                    chart.getAxisRight().resetAxisMinValue();
                    chart.getAxisRight().resetAxisMaxValue();
                    chart.getAxisRight().removeAllLimitLines();

                    // axes start at zero:
                    chart.getAxisLeft().setAxisMinValue(0.0f);
                    chart.getAxisRight().setAxisMinValue(0.0f);

                    // With no values the chart is cleared instead of receiving empty data.
                    if (data.getYValCount() == 0) {
                        chart.clear();
                    } else {
                        chart.setData(data);
                        chart.invalidate();
                    }
                }
                // The card is shown even when the chart was cleared or the chart view is absent.
                section.setVisibility(View.VISIBLE);
            }
        };
        // load the data in the background:
        new Thread(() -> loadWaterSummaryData(chartCallback, startDate, endDate)).start();
    }

    @Override
    protected String getAdMobUnitId() {
        // No ad unit is requested while the activity is finishing.
        if (isFinishing()) {
            return null;
        } else {
            return getAppContext().getAdMobBannerUnitIdForCategory(MainActivity.this, AdMobBannerCategories.MAIN);
        }
    }

    @Override
    protected int getMainLayoutId() {
        return R.id.mainLayout;
    }

    @Override
    public int getHelpCardDisplayerId() {
        return CcnfHelpCardDisplayerId.MAIN_ACTIVITY.getId();
    }
    
}
