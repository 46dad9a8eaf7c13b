/*
 * Tests the app's home-screen widgets under Robolectric through a shadow of the widget manager.
 * Before each test a started app is created, the widget settings activity is built to be passed to
 * the data-access calls, and a 70 kg weight is stored for today. Tests create widgets, trigger the
 * app's updateWidgets and poll the widgets' views; diary entries are made through the data access.
 * Widget buttons are clicked on their views, and the started intents are run through
 * WidgetDelegationActivity to see which screen it opens.
 */
package org.calnenia.ccnf.common.gui.widget;

import static org.calnenia.ccnf.common.gui.widget.FreeWidgetUpdateWorkerKt.RESCHEDULE_ALARM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import app.dataload.UnitConverter;

import org.calnenia.android.barcode.LiveBarcodeScanningActivity;
import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.StartedApp;
import org.calnenia.ccnf.common.gui.analysis.AnalysisActivity2;
import org.calnenia.ccnf.common.gui.browse.BrowseDatabaseActivity;
import org.calnenia.ccnf.common.gui.browse.BrowseSportsDatabaseActivity;
import org.calnenia.ccnf.common.gui.prefs.WidgetPrefsActivity;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;
import org.calnenia.ccnf.common.io.prefs.EnergyUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home-screen widgets of the started app show today's diary values, refresh when an entry is
 * made, show their placeholder without Pro, and their buttons open the app's screens.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private StartedApp started;
    private ICcnfDataAccess dataAccess;
    private ShadowAppWidgetManager widgets;
    private WidgetPrefsActivity host;

    @Before
    public void startApp() {
        started = new StartedApp();
        dataAccess = started.appContext.getDataAccess();
        // the widget settings screen hosts the diary entries of the tests
        host = Robolectric.buildActivity(WidgetPrefsActivity.class).setup().get();
        // The shadow creates widgets and gives access to the views they were last updated with.
        widgets = shadowOf(AppWidgetManager.getInstance(started.app));
        final BodyWeight weight = new BodyWeight();
        weight.setWeightKg(70.0);
        weight.setDate(new DateNoTime());
        // Every test starts with this weight already stored for today.
        StartedApp.<Long>call(cb -> dataAccess.insertWeight(host, cb, weight));
    }

    /**
     * Reads the text of one view in the widget's current view tree.
     */
    private String text(final int widgetId, final int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    /**
     * Turns a shown value into a number: the app's minus string becomes "-" and everything but
     * digits, dots and "-" is dropped, so "-350 kcal" reads as -350.
     */
    private double number(final int widgetId, final int viewId) {
        return Double.parseDouble(text(widgetId, viewId).replace(started.app.getString(R.string.refcriteria_minus), "-")
                .replaceAll("[^0-9.-]", ""));
    }

    /**
     * Stores a new food under the next free ID with kcalPer100g as its energy, measured in grams,
     * then a consumption of it dated now.
     */
    private void eat(final double grams, final double kcalPer100g) {
        final long foodId = StartedApp.<Long>call(cb -> dataAccess.getNextFreeFoodId(host, cb));
        final Food food = new Food();
        food.setId(foodId, true);
        food.setName("Widget test bread");
        food.setAmountType(AmountType.GRAMS);
        food.setValue(FoodValueIndices.INDEX_ENERGY, kcalPer100g);
        StartedApp.<Boolean>call(cb -> dataAccess.insertFood(host, cb, food, null, false));
        final DateNoMilliseconds now = new DateNoMilliseconds();
        StartedApp.<Long>call(cb -> dataAccess.insertConsumption(host, cb, new Consumption(grams, foodId, now, now)));
    }

    @Test
    public void freeWidgetShowsTodayAndRefreshesWhenAnEntryIsMade() {
        // The values checked come from the updateWidgets call below, which the test waits on.
        final int id = widgets.createWidget(FreeWidgetProvider.class, R.layout.widget_free);
        started.delegate.updateWidgets();
        StartedApp.waitFor("widget values", () -> !text(id, R.id.remainingEnergyTextView).isEmpty());
        final double before = number(id, R.id.remainingEnergyTextView);
        final EnergyUnit unit = started.appContext.getPreferences().getEnergyUnit(started.app);
        // The unit label shows the energy unit's toString.
        assertEquals(unit.toString(), text(id, R.id.remainingEnergyUnitTextView));

        // 120 g at 250 kcal per 100 g is 300 kcal.
        eat(120.0, 250.0);
        // what the app does after a diary entry was saved
        started.delegate.updateWidgets();
        // Waits until the remaining energy is shown and differs from the value before eating.
        StartedApp.waitFor("widget refresh", () -> !text(id, R.id.remainingEnergyTextView).isEmpty()
                && number(id, R.id.remainingEnergyTextView) != before);
        // The 300 kcal are converted into the unit in use and must have come off the remaining
        // value, within 1.0 to allow for rounding of the shown number.
        assertEquals(before - UnitConverter.convertEnergy(300.0, EnergyUnit.KCAL, unit),
                number(id, R.id.remainingEnergyTextView), 1.0);
    }

    @Test
    public void proWidgetsShowPlaceholderWithoutPro() {
        final int energy = widgets.createWidget(ProEnergyWidgetProvider.class, R.layout.widget_pro_energy);
        final int macro = widgets.createWidget(ProMacroWidgetProvider.class, R.layout.widget_pro_macro);
        // An entry is made so that there is data to show, yet the Pro widgets must still show the
        // placeholder.
        eat(100.0, 400.0);
        started.delegate.updateWidgets();
        // Waits until both widgets show PRO before the table values are checked.
        StartedApp.waitFor("pro widgets", () -> "PRO".equals(text(macro, R.id.fatTextView))
                && "PRO".equals(text(energy, R.id.remainingEnergyTextView)));
        assertEquals("PRO", text(energy, R.id.consumptionEnergyTableTextView));
        assertEquals("PRO", text(macro, R.id.proteinTableTextView));
    }

    @Test
    public void midnightAlarmRefreshesTheWidgets() throws Exception {
        // Enabling the free widget schedules the midnight alarm.
        new FreeWidgetProvider().onEnabled(started.app);
        final AlarmManager alarms = started.app.getSystemService(AlarmManager.class);
        final ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        final Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The trigger time is one minute past midnight in local time, and later than now.
        assertEquals(0, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(1, at.get(Calendar.MINUTE));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        // the alarm's broadcast hands the refresh to the job scheduler, which re-arms the alarm
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The job is looked up by its ID and must run FreeWidgetUpdateJob with the reschedule flag
        // set.
        final JobInfo job = started.app.getSystemService(JobScheduler.class).getPendingJob(1000);
        assertNotNull(job);
        assertEquals(FreeWidgetUpdateJob.class.getName(), job.getService().getClassName());
        assertTrue(job.getExtras().getBoolean(RESCHEDULE_ALARM));
    }

    /**
     * Clicks a widget button and returns the intent it started from the app context; the assert
     * fails the test when the click starts nothing.
     */
    private Intent click(final int widgetId, final int buttonId) {
        final View button = widgets.getViewFor(widgetId).findViewById(buttonId);
        button.performClick();
        final Intent intent = shadowOf(started.app).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /**
     * Runs the widget's intent through the delegation screen, waits until that screen finishes and
     * returns the class name of the screen it started.
     */
    private String openedBy(final Intent widgetIntent) {
        final WidgetDelegationActivity activity = Robolectric.buildActivity(WidgetDelegationActivity.class, widgetIntent)
                .setup().get();
        StartedApp.waitFor("screen opened", activity::isFinishing);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void quickActionsOpenTheirScreens() throws PackageManager.NameNotFoundException {
        // the version check of the delegation screen expects the app to have been started once
        started.appContext.getPreferences().setLastUsedAppVersion(started.app,
                started.app.getPackageManager().getPackageInfo(started.app.getPackageName(), 0).versionName);
        // Both kinds of widget are created, since the chart button is on the Pro energy widget.
        final int free = widgets.createWidget(FreeWidgetProvider.class, R.layout.widget_free);
        final int energy = widgets.createWidget(ProEnergyWidgetProvider.class, R.layout.widget_pro_energy);
        started.delegate.updateWidgets();
        // The clicks are made only after the free widget shows its values.
        StartedApp.waitFor("widget values", () -> !text(free, R.id.remainingEnergyTextView).isEmpty());

        assertEquals(BrowseDatabaseActivity.class.getName(), openedBy(click(free, R.id.addConsumptionButton)));
        assertEquals(BrowseSportsDatabaseActivity.class.getName(), openedBy(click(free, R.id.addTrainingButton)));
        assertEquals(AnalysisActivity2.class.getName(), openedBy(click(energy, R.id.chartButton)));

        // With the camera permission granted, the delegation screen can start the scanner without
        // asking for it.
        shadowOf(started.app).grantPermissions(Manifest.permission.CAMERA);
        final WidgetDelegationActivity scan = Robolectric.buildActivity(WidgetDelegationActivity.class,
                click(free, R.id.barcodeButton)).setup().get();
        // Each poll advances the main looper by 300 ms, so work the delegation screen has posted
        // can run until it starts the scanner for a result.
        StartedApp.waitFor("scanner opened", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return shadowOf(scan).peekNextStartedActivityForResult() != null;
        });
        // The scanner is started for a result, not with a plain start.
        assertEquals(LiveBarcodeScanningActivity.class.getName(),
                shadowOf(scan).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
