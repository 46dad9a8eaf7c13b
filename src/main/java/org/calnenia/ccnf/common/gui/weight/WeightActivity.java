/*
 * Runs the weight screen: a two-page pager (WeightListFragment at 0, WeightChartFragment at 1)
 * with a time-span spinner added to the toolbar. The activity owns the chart range (startDate,
 * endDate) and the selected span. It builds them in onCreate from the stored TimeSpanConfig and
 * changes them through the spinner, the single-day picker, the range picker, the next/previous
 * buttons and a daily shift in onResume. Most changes are stored with saveTimeSpanConfig, and
 * every change is pushed to each distinct registered OnWeightDateSetListener through
 * onDatesChanged. Data events such as sync results, activity results, onDataChanged and
 * onDateChanged go to a separate list of WeightDataListener instances, and onDestroy empties both
 * registries.
 */
package org.calnenia.ccnf.common.gui.weight;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.calnenia.android.common.app.DatePickerDialogFragment;
import org.calnenia.android.common.context.CalneNiaStaticApplication;
import org.calnenia.android.common.context.InterstitialProviders;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.gui.diet.DietAssiSuccessCheckerUtil;
import org.calnenia.ccnf.common.gui.export.ExportActivity;
import org.calnenia.ccnf.common.gui.export.data.ExportData;
import org.calnenia.ccnf.common.gui.export.data.ExportDataSource;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.gui.util.serversync.IServerSyncCallback;
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncConfig;
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncResult;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.TimeSpanConfig;
import org.calnenia.ccnf.common.io.prefs.TransferDateOnBackModes;
import org.calnenia.ccnf.common.logic.weight.WeightDisplayProperty;

import dialog.DialogClickListener;
import app.weightchart.WeightDataListener;

import ui.DateRangePickerFragment;

public class WeightActivity extends AbstractNavDrawerActivity implements DatePickerDialog.OnDateSetListener, DialogClickListener, WeightDataListener, IServerSyncCallback, AdapterView.OnItemSelectedListener, DateRangePickerFragment.OnDateRangeSelectedListener {

    private static final String TAG = "WeightActivity";
    /**
     * Bundle keys. onSaveInstanceState writes both bounds as millisecond values and the span enum
     * under these keys, and onRestoreInstanceState reads them back.
     */
    private static final String PARAM_WEIGHT_STARTDATE = "chartStartDate";
    private static final String PARAM_WEIGHT_ENDDATE = "chartEndDate";
    private static final String PARAM_WEIGHT_TIME_SPAN = "chartTimeSpan";
    /**
     * These ids serve only as fragment tags, converted with Long.toString, for the range picker
     * and the single-day picker.
     */
    private static final long DIALOG_ID_TIME_SPAN_CHOOSE_DATE = 1118L;
    private static final long DIALOG_ID_CHOOSE_DATE = 1119L;
    /**
     * Maps each date context (chart start or end) to the listener that reports its current date
     * and redraws on range changes. One listener may sit under both contexts, so every
     * notification first copies the values into a HashSet and calls each listener once.
     */
    private final Map<OnWeightDateSetListener.ListenerContext, OnWeightDateSetListener> listeners = new ConcurrentHashMap<OnWeightDateSetListener.ListenerContext, OnWeightDateSetListener>();
    /**
     * Holds at most one listener per concrete class, because addDataListener replaces an instance
     * of the same class. Every access synchronizes on the list itself.
     */
    private final List<WeightDataListener> dataListeners = new ArrayList<WeightDataListener>();
    /**
     * Holds the context whose picker showDatePicker opened last. onDateSet uses it to decide
     * whether the picked day becomes the start or the end, and ignores picks while it is null.
     */
    private OnWeightDateSetListener.ListenerContext pendingDateContext;
    /**
     * The range and span are assigned in onCreate before anything reads them. The spinner, the
     * pickers, the paging buttons, onResume and onRestoreInstanceState replace them later.
     */
    protected DateNoTime startDate;
    protected DateNoTime endDate;
    protected WeightTimeSpans timeSpan;

    /**
     * Set just before the programmatic spinner selection in onCreate, so that the next
     * onItemSelected call only clears it instead of recomputing the range.
     */
    private boolean ignoreNextSelection;

    /**
     * Registered in onCreate. Its handler reads the extraDisplayDate extra from a finished
     * activity, then either starts a sync or forwards the date to the data listeners.
     */
    ActivityResultLauncher<Intent> activityResultLauncher;

    /**
     * Opens the single-day picker preset to the date reported by the listener for this context.
     * Nothing opens when no listener is registered, and pendingDateContext is then left as it was.
     * When the listener reports a null date, the context is already stored but no dialog appears.
     * A failure to show the dialog is logged instead of thrown.
     */
    private void showDatePicker(final OnWeightDateSetListener.ListenerContext context) {
        if (context == null) {
            throw new IllegalArgumentException("listener context was null");
        }
        final OnWeightDateSetListener listener;
        synchronized (this.listeners) {
            listener = this.listeners.get(context);
        }
        if (listener != null) {
            this.pendingDateContext = context;
            final DateNoTime date = listener.getDate(context);
            if (date != null) {
                final Bundle args = new Bundle();
                // The picker reads its preset day from the currentDate argument as epoch
                // milliseconds.
                args.putLong("currentDate", date.getTime());
                final DatePickerDialogFragment fragment = new DatePickerDialogFragment();
                fragment.setArguments(args);
                try {
                    fragment.show(getSupportFragmentManager(), Long.toString(DIALOG_ID_CHOOSE_DATE));
                } catch (final RuntimeException e) {
                    Log.e(TAG, "Display of dialog failed", e);
                }
            }
        }
    }

    /**
     * Flips the stored flag for showing weight value numbers. The range is unchanged, so
     * onDatesChanged on each distinct date listener only serves to make the listeners redraw with
     * the new setting.
     */
    private void toggleWeightValueNumbers() {
        final CcnfPreferences preferences = getAppContext().getPreferences();
        preferences.setDisplayWeightValueNumbers(this, !preferences.displayWeightValueNumbers(this));
        synchronized (this.listeners) {
            final Set<OnWeightDateSetListener> distinctListeners = new HashSet<OnWeightDateSetListener>(this.listeners.values());
            for (final OnWeightDateSetListener listener : distinctListeners) {
                listener.onDatesChanged();
            }
        }
    }

    /**
     * Stores the span code plus the bounds needed to rebuild the range. ALL_VALUES keeps only the
     * start, USER_DEFINED keeps both, and the rolling and calendar spans store -1 for both.
     * onCreate reads any negative bound as not stored and recomputes it from today.
     */
    private void saveTimeSpanConfig() {
        final long start, end;
        if (WeightTimeSpans.ALL_VALUES.equals(this.timeSpan)) {
            start = this.startDate.getTime();
            end = -1;
        } else if (WeightTimeSpans.USER_DEFINED.equals(this.timeSpan)) {
            start = this.startDate.getTime();
            end = this.endDate.getTime();
        } else {
            start = -1;
            end = -1;
        }
        final TimeSpanConfig config = new TimeSpanConfig(this.timeSpan.getCode(), start, end);
        getAppContext().getPreferences().setWeightTimeSpanConfig(this, config);
    }

    /**
     * Finds the spinner position whose entry in weightSpinnerCodes equals the current span's code.
     * That array must therefore be ordered like weightSpinnerValues, which fills the adapter. An
     * unknown code is logged and the spinner left alone, and setSelection runs only when the
     * position actually differs.
     */
    private void updateSpinnerSelection() {
        final Resources resources = getResources();
        if (resources != null) {
            final String[] codes = resources.getStringArray(R.array.weightSpinnerCodes);
            int spinnerPos = -1;
            for (int i = 0; i < codes.length; i++) {
                final String code = codes[i];
                if (this.timeSpan.getCode().equals(code)) {
                    spinnerPos = i;
                    break;
                }
            }
            if (spinnerPos < 0) {
                Log.e(TAG, "Current time span not found in spinner: " + this.timeSpan);
                return;
            }
            final Spinner spinner = findViewById(R.id.toolbar_spinner);
            // No selection is made while the activity is finishing or when the layout has no
            // spinner.
            if (spinner != null && !isFinishing()) {
                if (spinner.getSelectedItemPosition() != spinnerPos) {
                    spinner.setSelection(spinnerPos);
                }
            }
        }
    }

    /**
     * Registers a data listener after dropping any registered listener of exactly the same class.
     * The classes are compared with equals, so subclasses do not count. A new instance therefore
     * replaces the old one instead of both receiving events. A null listener is rejected.
     */
    public void addDataListener(WeightDataListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener was null");
        }
        synchronized (this.dataListeners) {
            this.dataListeners.stream().filter(l -> l.getClass().equals(listener.getClass()))
                    .findFirst().ifPresent(this.dataListeners::remove);
            this.dataListeners.add(listener);
        }
    }

    public DateNoTime getEndDate() {
        return this.endDate;
    }

    public DateNoTime getStartDate() {
        return this.startDate;
    }

    public WeightTimeSpans getTimeSpan() {
        return this.timeSpan;
    }

    /**
     * Returns -1 when the layout has no pager, otherwise the visible page index: 0 for the list
     * and 1 for the chart.
     */
    public int getCurrentPagerItem() {
        final ViewPager2 pager = findViewById(R.id.pager);
        return pager == null ? -1 : pager.getCurrentItem();
    }

    /**
     * Opens the export screen for the chart with the current range and the property chosen in
     * displayPropertySpinner. WEIGHT is used when that spinner is missing and also takes the place
     * of PRO_VERSION. The selected item is cast directly, so that spinner's adapter must hold
     * WeightDisplayProperty values.
     */
    public void exportWeightChart() {
        WeightDisplayProperty displayProperty;
        final Spinner spinner = findViewById(R.id.displayPropertySpinner);
        if (spinner == null) {
            displayProperty = WeightDisplayProperty.WEIGHT;
        } else {
            displayProperty = (WeightDisplayProperty) spinner.getSelectedItem();
        }
        if (WeightDisplayProperty.PRO_VERSION.equals(displayProperty)) {
            displayProperty = WeightDisplayProperty.WEIGHT;
        }
        final ExportData exportData = new ExportData(ExportDataSource.WEIGHT_CHART, this.startDate.toDate(), this.endDate.toDate(), null, null, null, displayProperty);
        final Intent intent = new Intent(this, ExportActivity.class);
        intent.putExtra("extraExportData", exportData);
        startActivity(intent);
    }

    /**
     * Exports the weight numbers with no range or property; every ExportData field except the
     * source is null.
     */
    public void exportWeightNumbers() {
        final ExportData exportData = new ExportData(ExportDataSource.WEIGHT_NUMBERS, null, null, null, null, null, null);
        final Intent intent = new Intent(this, ExportActivity.class);
        intent.putExtra("extraExportData", exportData);
        startActivity(intent);
    }

    /**
     * Removes this exact instance; List.remove leaves the list unchanged when the listener was
     * never added. A null listener is rejected.
     */
    public void removeDataListener(WeightDataListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener was null");
        }
        synchronized (this.dataListeners) {
            this.dataListeners.remove(listener);
        }
    }

    /**
     * Binds a listener to a date context and replaces any earlier one for that context. Passing a
     * null listener unregisters the context, and a null context is rejected.
     */
    public void registerListener(final OnWeightDateSetListener.ListenerContext context, final OnWeightDateSetListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("listener context was null");
        }
        synchronized (this.listeners) {
            if (listener == null) {
                this.listeners.remove(context);
            } else {
                this.listeners.put(context, listener);
            }
        }
    }

    @Override
    protected String getAdMobUnitId() {
        return null;
    }

    /**
     * Always returns 0. onRestoreInstanceState puts this value into the extraDisplayDate result
     * extra.
     */
    @Override
    public long getDateForNextActivity() {
        return 0;
    }

    /**
     * Tells the base activity that the pager is the main content view.
     */
    @Override
    protected int getMainLayoutId() {
        return R.id.pager;
    }

    /**
     * Sends the change to each data listener while holding the list lock. A listener must not add
     * or remove data listeners inside this callback, because that would modify the ArrayList
     * during the for-each loop.
     */
    @Override
    public void onDataChanged() {
        synchronized (this.dataListeners) {
            for (final WeightDataListener listener : this.dataListeners) {
                listener.onDataChanged();
            }
        }
    }

    /**
     * Rejects a null date and forwards it to each data listener, under the same lock as
     * onDataChanged.
     */
    @Override
    public void onDateChanged(Date date) {
        if (date == null) {
            throw new IllegalArgumentException("date was null");
        }
        synchronized (this.dataListeners) {
            for (final WeightDataListener listener : this.dataListeners) {
                listener.onDateChanged(date);
            }
        }
    }

    /**
     * DietAssiSuccessCheckerUtil gets the first chance to handle the dialog click; only clicks it
     * does not consume reach the base class.
     */
    @Override
    public void onClick(long requestCode, DialogInterface dialog, int which) {
        if (DietAssiSuccessCheckerUtil.onClick(this, requestCode, which, true)) {
            return;
        }
        super.onClick(requestCode, dialog, which);
    }

    /**
     * Builds the screen in this order: result launcher, toolbar and span spinner, pager and tabs,
     * navigation drawer, range from preferences, then the spinner selection. The range must exist
     * before updateSpinnerSelection reads timeSpan. The activity result is preset to RESULT_OK
     * with an empty intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        devLog(TAG, "onCreate");
        setContentView(R.layout.viewpager);
        // registerForActivityResult has to be called while the activity is being created, before
        // it starts, so it is done here first.
        this.activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            final Intent intent = result.getData();
            if (result.getResultCode() == RESULT_OK && intent != null) {
                // A positive extraDisplayDate names a day to show; a missing extra (-1) or 0 means
                // none. In the WORLD edition a weight sync starts instead, and serverSyncFinished
                // later refreshes the data listeners and runs the success check.
                final long dateMillisFromResult = intent.getLongExtra("extraDisplayDate", -1);
                if (dateMillisFromResult > 0) {
                    if (CcnfEdition.WORLD.equals(getAppContext().getEdition())) {
                        pressedSyncButton();
                    } else {
                        onDateChanged(new Date(dateMillisFromResult));
                        DietAssiSuccessCheckerUtil.checkForDietAssiSuccess(this);
                    }
                } else {
                    DietAssiSuccessCheckerUtil.checkForDietAssiSuccess(this);
                }
            }
        });

        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.weight_title);
            setSupportActionBar(toolbar);
        }

        final LayoutInflater li = LayoutInflater.from(this);
        // The container is inflated with the toolbar as parent for its layout parameters but is
        // not attached yet. Below it is added with MATCH_PARENT in both directions. Without a
        // toolbar it is never attached, but the spinner inside is still configured.
        final View spinnerContainer = li.inflate(R.layout.toolbar_spinner, toolbar, false);
        final Toolbar.LayoutParams lp = new Toolbar.LayoutParams(
                Toolbar.LayoutParams.MATCH_PARENT,
                Toolbar.LayoutParams.MATCH_PARENT);

        if (toolbar != null) {
            toolbar.addView(spinnerContainer, lp);
        }

        final Resources res = getResources();
        // These labels must line up position by position with weightSpinnerCodes, which
        // onItemSelected and updateSpinnerSelection index. Without resources the spinner stays
        // empty.
        final String[] spinnerValues = res == null ? new String[0] : res.getStringArray(R.array.weightSpinnerValues);
        final StringSpinnerAdapter adapter = new StringSpinnerAdapter();
        adapter.setItems(spinnerValues);

        final Spinner spinner = spinnerContainer.findViewById(R.id.toolbar_spinner);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);

        final TabLayout tab = findViewById(R.id.pager_header);
        final ViewPager2 pager = findViewById(R.id.pager);
        if (tab != null && pager != null) {
            final WeightPagerAdapter pagerAdapter = new WeightPagerAdapter(this);
            // Turning off state saving keeps the pager from saving and restoring its own state,
            // including the adapter's fragment state, so each creation starts with new pages.
            pager.setSaveEnabled(false);
            // A limit of 5 is above the two pages, so both pages are kept even when they are not
            // visible.
            pager.setOffscreenPageLimit(5);
            pager.setAdapter(pagerAdapter);
            // The tab titles must match the pages that WeightPagerAdapter creates; any position
            // other than 0 or 1 throws.
            new TabLayoutMediator(tab, pager, (tt, position) -> {
                switch (position) {
                    case 0:
                        tt.setText(R.string.weight_tab1_title);
                        break;
                    case 1:
                        tt.setText(R.string.weight_tab2_title);
                        break;
                    default:
                        throw new IllegalArgumentException("position is invalid: " + position);
                }
            }).attach();

            final Bundle extras = getIntent().getExtras();
            int startPagerItem = 0;
            if (extras != null) {
                // extraIndex selects the first page. Only values above 0 are taken, so a missing
                // extra (-1) or 0 opens the list page.
                final int index = extras.getInt("extraIndex", -1);
                if (index > 0) {
                    startPagerItem = index;
                }
            }
            pager.setCurrentItem(startPagerItem, false);
            // The spinner container starts hidden on the list page (0) and visible otherwise. The
            // callback below toggles the view found by R.id.spinner_container on later page
            // changes.
            spinnerContainer.setVisibility(startPagerItem == 0 ? View.GONE : View.VISIBLE);
            pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

                @Override
                public void onPageSelected(int position) {
                    // the time span spinner is only shown on the chart page
                    final View container = findViewById(R.id.spinner_container);
                    if (container != null) {
                        container.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                    }
                }
            });
        }

        initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout);

        // An unknown or missing stored code falls back to NINETY_DAYS.
        final TimeSpanConfig config = getAppContext().getPreferences().getWeightTimeSpanConfig(this);
        this.timeSpan = WeightTimeSpans.getTimeSpanForCode(config.getTimeSpanCode());
        if (this.timeSpan == null) {
            this.timeSpan = WeightTimeSpans.NINETY_DAYS;
        }
        final Calendar calendar = Calendar.getInstance();
        switch (this.timeSpan) {
            // Calendar spans set the day to 1 before moving the month, so day 31 cannot roll over
            // into a shorter month. Example for a 30-day month: day 1, plus one month gives day 1
            // of the next month, minus one day gives day 30.
            case CALENDAR_MONTH:
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                this.startDate = new DateNoTime(calendar.getTime());
                calendar.add(Calendar.MONTH, 1);
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                this.endDate = new DateNoTime(calendar.getTime());
                break;
            case THIRTY_DAYS:
                this.endDate = new DateNoTime(calendar.getTime());
                calendar.add(Calendar.DAY_OF_MONTH, -29); // -30: minus days, not the day we are at
                this.startDate = new DateNoTime(calendar.getTime());
                break;
            // The quarter starts at the month index rounded down to a multiple of 3, with months
            // counted from 0. Index 7 gives (7/3)*3 = 6, so the range runs from day 1 of month 6
            // to the day before day 1 of month 9.
            case CALENDAR_QUARTER_YEAR:
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, (calendar.get(Calendar.MONTH) / 3) * 3);
                this.startDate = new DateNoTime(calendar.getTime());
                calendar.add(Calendar.MONTH, 3);
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                this.endDate = new DateNoTime(calendar.getTime());
                break;
            case NINETY_DAYS:
                this.endDate = new DateNoTime(calendar.getTime());
                calendar.add(Calendar.DAY_OF_MONTH, -89); // -90: minus days, not the day we are at
                this.startDate = new DateNoTime(calendar.getTime());
                break;
            // The day of the range ending today is included, so subtracting 179 gives 180 days.
            case ONEHUNDREDEIGHTY_DAYS:
                this.endDate = new DateNoTime(calendar.getTime());
                calendar.add(Calendar.DAY_OF_MONTH, -179);
                this.startDate = new DateNoTime(calendar.getTime());
                break;
            // The range runs from month 0 day 1 to the day before day 1 of next year, which is the
            // last day of this year.
            case CALENDAR_YEAR:
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, 0);
                this.startDate = new DateNoTime(calendar.getTime());
                calendar.add(Calendar.YEAR, 1);
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                this.endDate = new DateNoTime(calendar.getTime());
                break;
            // Subtracting 364 gives 365 days, today included.
            case THREEHUNDREDSIXTYFIVE_DAYS:
                this.endDate = new DateNoTime(calendar.getTime());
                calendar.add(Calendar.DAY_OF_MONTH, -364);
                this.startDate = new DateNoTime(calendar.getTime());
                break;
            // These spans use the stored bounds. A negative stored end becomes today, and a
            // negative stored start becomes today minus 89 days. For ALL_VALUES only the start was
            // stored, so the end becomes today.
            case ALL_VALUES:
            case USER_DEFINED:
            default:
                if (config.getEndDateLong() < 0) {
                    this.endDate = new DateNoTime(calendar.getTime());
                } else {
                    this.endDate = new DateNoTime(config.getEndDateLong());
                }
                calendar.add(Calendar.DAY_OF_MONTH, -89); // -90: minus days, not the day we are at
                if (config.getStartDateLong() < 0) {
                    this.startDate = new DateNoTime(calendar.getTime());
                } else {
                    this.startDate = new DateNoTime(config.getStartDateLong());
                }
                break;
        }

        // the following spinner selection must not be handled as a user selection
        this.ignoreNextSelection = true;
        updateSpinnerSelection();
        // Sets the result in advance so leaving the screen reports RESULT_OK, with no display date
        // extra.
        setResult(RESULT_OK, new Intent());
    }

    /**
     * Receives the range from the range picker. It truncates the end Calendar to midnight, which
     * modifies the object the caller passed. It orders the two bounds, switches to USER_DEFINED,
     * stores the config and notifies each distinct date listener.
     */
    @Override
    public void onDateRangeSelected(Calendar startDate, Calendar endDate) {
        // set time for endDate to the beginning of that day
        Date start = startDate.getTime();
        endDate.set(Calendar.HOUR_OF_DAY, 0);
        endDate.set(Calendar.MINUTE, 0);
        endDate.set(Calendar.SECOND, 0);
        endDate.set(Calendar.MILLISECOND, 0);
        Date end = endDate.getTime();

        // When the start lies after the midnight end, even on the same day, the two bounds are
        // swapped so the start never follows the end.
        if (start.after(end)) {
            final Date temp = end;
            end = start;
            start = temp;
        }

        this.startDate = new DateNoTime(start);
        this.endDate = new DateNoTime(end);
        this.timeSpan = WeightTimeSpans.USER_DEFINED;
        saveTimeSpanConfig();
        synchronized (this.listeners) {
            final Set<OnWeightDateSetListener> distinctListeners = new HashSet<OnWeightDateSetListener>(this.listeners.values());
            for (final OnWeightDateSetListener listener : distinctListeners) {
                listener.onDatesChanged();
            }
        }
    }

    /**
     * Applies the picked day to the bound named by pendingDateContext. A future day, a start after
     * the end, or an end before the start for the spans listed below is refused with a toast and
     * changes nothing. Otherwise the span is checked against the new range, the config is stored
     * and each distinct date listener is notified.
     */
    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        if (this.pendingDateContext == null) {
            return;
        }
        DateNoTime tempStartDate, tempEndDate;
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        tempStartDate = new DateNoTime(calendar.getTime());
        // A day after now is refused for both bounds; this branch shows a toast and skips the save
        // and notify step at the end.
        if (tempStartDate.after(new Date())) {
            if (!isFinishing()) {
                Toast.makeText(this, R.string.weight_tab1_error_future, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (OnWeightDateSetListener.ListenerContext.WEIGHT_CHART_START_DATE.equals(this.pendingDateContext)) {
                // A start after the current end is refused; a start on the same day is accepted.
                if (tempStartDate.after(this.endDate)) {
                    if (!isFinishing()) {
                        Toast.makeText(this, R.string.weight_tab1_error_endbeforestart, Toast.LENGTH_SHORT).show();
                    }
                    return;
                } else {
                    this.startDate = tempStartDate;
                    // With no span yet, the span is derived from the range. Otherwise
                    // checkAndFixDateSpan may return a different date span for the new range. The
                    // span and spinner change only when the result differs from the span's own
                    // date span.
                    if (this.timeSpan == null) {
                        final DateUtil.DateSpans dateSpan = DateUtil.getOptimalDateSpan(this.startDate.toDate(), this.endDate.toDate());
                        this.timeSpan = WeightTimeSpans.getTimeSpanForDateSpan(dateSpan);
                        updateSpinnerSelection();
                    } else {
                        final DateUtil.DateSpans fixedDateSpan = DateUtil.checkAndFixDateSpan(this.timeSpan.getDateSpan(), this.startDate.toDate(), this.endDate.toDate());
                        if (!this.timeSpan.getDateSpan().equals(fixedDateSpan)) {
                            this.timeSpan = WeightTimeSpans.getTimeSpanForDateSpan(fixedDateSpan);
                            updateSpinnerSelection();
                        }
                    }
                }
            } else {
                // From here the parsed day is the candidate end date.
                tempEndDate = tempStartDate;
                // An end before the start is refused only for the listed spans. For CALENDAR_MONTH
                // and CALENDAR_YEAR the start is rebuilt below from the picked day, and a null
                // span matches none of the checks.
                if (tempEndDate.before(this.startDate) && (WeightTimeSpans.THIRTY_DAYS.equals(this.timeSpan) || WeightTimeSpans.CALENDAR_QUARTER_YEAR.equals(this.timeSpan) || WeightTimeSpans.NINETY_DAYS
                    .equals(this.timeSpan) || WeightTimeSpans.ONEHUNDREDEIGHTY_DAYS.equals(this.timeSpan) || WeightTimeSpans.THREEHUNDREDSIXTYFIVE_DAYS.equals(this.timeSpan) || WeightTimeSpans.ALL_VALUES
                    .equals(this.timeSpan) || WeightTimeSpans.USER_DEFINED.equals(this.timeSpan))) {
                    if (!isFinishing()) {
                        Toast.makeText(this, R.string.weight_tab1_error_endbeforestart, Toast.LENGTH_SHORT).show();
                    }
                    return;
                } else {
                    // Calendar spans move the end to the end of the picked period. A day in a
                    // month becomes that month's last day (day 1, plus one month, minus one day),
                    // and for CALENDAR_YEAR it becomes month 11 day 31.
                    if (WeightTimeSpans.CALENDAR_MONTH.equals(this.timeSpan)) {
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        calendar.add(Calendar.MONTH, 1);
                        calendar.add(Calendar.DAY_OF_MONTH, -1);
                        tempEndDate = new DateNoTime(calendar.getTime());
                    } else if (WeightTimeSpans.CALENDAR_YEAR.equals(this.timeSpan)) {
                        calendar.set(Calendar.MONTH, 11);
                        calendar.set(Calendar.DAY_OF_MONTH, 31);
                        tempEndDate = new DateNoTime(calendar.getTime());
                    }
                    this.endDate = tempEndDate;
                    // The calendar now holds the end of the period, so the start is derived from
                    // it: day 1 of that month, or month 0 day 1 of that year. Rolling and
                    // user-defined spans keep their old start.
                    if (WeightTimeSpans.CALENDAR_MONTH.equals(this.timeSpan)) {
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        this.startDate = new DateNoTime(calendar.getTime());
                    } else if (WeightTimeSpans.CALENDAR_YEAR.equals(this.timeSpan)) {
                        calendar.set(Calendar.MONTH, 0);
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        this.startDate = new DateNoTime(calendar.getTime());
                    }
                    if (this.timeSpan == null) {
                        final DateUtil.DateSpans dateSpan = DateUtil.getOptimalDateSpan(this.startDate.toDate(), this.endDate.toDate());
                        this.timeSpan = WeightTimeSpans.getTimeSpanForDateSpan(dateSpan);
                        updateSpinnerSelection();
                    } else {
                        final DateUtil.DateSpans fixedDateSpan = DateUtil.checkAndFixDateSpan(this.timeSpan.getDateSpan(), this.startDate.toDate(), this.endDate.toDate());
                        if (!this.timeSpan.getDateSpan().equals(fixedDateSpan)) {
                            this.timeSpan = WeightTimeSpans.getTimeSpanForDateSpan(fixedDateSpan);
                            updateSpinnerSelection();
                        }
                    }
                }
            }
            // Reached only when the pick was accepted, because every refused case has either
            // returned or taken the future-day branch.
            saveTimeSpanConfig();
            synchronized (this.listeners) {
                final Set<OnWeightDateSetListener> distinctListeners = new HashSet<OnWeightDateSetListener>(this.listeners.values());
                for (final OnWeightDateSetListener listener : distinctListeners) {
                    listener.onDatesChanged();
                }
            }
        }
    }

    /**
     * Empties both registries before the base class tears down, so later notifications from this
     * activity find no listeners.
     */
    @Override
    protected void onDestroy() {
        synchronized (this.listeners) {
            this.listeners.clear();
        }
        synchronized (this.dataListeners) {
            this.dataListeners.clear();
        }
        super.onDestroy();
    }

    /**
     * Turns the spinner position into a span through the parallel weightSpinnerCodes array and
     * recomputes the range. Choosing the current span again does nothing, except USER_DEFINED,
     * which reopens the range picker. ALL_VALUES and USER_DEFINED finish later, through a data
     * query or a dialog, and store and notify there; all other spans store and notify at the end
     * of this method.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // skip the selection made programmatically in onCreate
        if (this.ignoreNextSelection) {
            this.ignoreNextSelection = false;
            return;
        }
        final Resources res = getResources();
        if (res != null) {
            final String[] codes = res.getStringArray(R.array.weightSpinnerCodes);
            if (position < 0 || position >= codes.length) {
                Log.e(TAG, "Invalid time span spinner position: " + position);
                return;
            }
            final String code = codes[position];
            final WeightTimeSpans timeSpan = WeightTimeSpans.getTimeSpanForCode(code);
            if (timeSpan == null) {
                Log.e(TAG, "Invalid time span code: " + code);
                return;
            }
            // USER_DEFINED is left out of this early return so that choosing it again still opens
            // the range picker.
            if (timeSpan.equals(this.timeSpan) && !WeightTimeSpans.USER_DEFINED.equals(this.timeSpan)) {
                return;
            }
            this.timeSpan = timeSpan;
            final Calendar calendar = Calendar.getInstance();
            // The rolling and calendar cases follow the same range rules as onCreate: a rolling
            // span of n days ends today and starts n-1 days earlier.
            switch (timeSpan) {
                case CALENDAR_MONTH:
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    this.startDate = new DateNoTime(calendar.getTime());
                    calendar.add(Calendar.MONTH, 1);
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                    this.endDate = new DateNoTime(calendar.getTime());
                    break;
                case THIRTY_DAYS:
                    this.endDate = new DateNoTime(calendar.getTime());
                    calendar.add(Calendar.DAY_OF_MONTH, -29); // -30: minus days, not the day we are at
                    this.startDate = new DateNoTime(calendar.getTime());
                    break;
                case CALENDAR_QUARTER_YEAR:
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.set(Calendar.MONTH, (calendar.get(Calendar.MONTH) / 3) * 3);
                    this.startDate = new DateNoTime(calendar.getTime());
                    calendar.add(Calendar.MONTH, 3);
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                    this.endDate = new DateNoTime(calendar.getTime());
                    break;
                case NINETY_DAYS:
                    this.endDate = new DateNoTime(calendar.getTime());
                    calendar.add(Calendar.DAY_OF_MONTH, -89); // -90: minus days, not the day we are at
                    this.startDate = new DateNoTime(calendar.getTime());
                    break;
                case ONEHUNDREDEIGHTY_DAYS:
                    this.endDate = new DateNoTime(calendar.getTime());
                    calendar.add(Calendar.DAY_OF_MONTH, -179);
                    this.startDate = new DateNoTime(calendar.getTime());
                    break;
                case CALENDAR_YEAR:
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.set(Calendar.MONTH, 0);
                    this.startDate = new DateNoTime(calendar.getTime());
                    calendar.add(Calendar.YEAR, 1);
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                    this.endDate = new DateNoTime(calendar.getTime());
                    break;
                case THREEHUNDREDSIXTYFIVE_DAYS:
                    this.endDate = new DateNoTime(calendar.getTime());
                    calendar.add(Calendar.DAY_OF_MONTH, -364);
                    this.startDate = new DateNoTime(calendar.getTime());
                    break;
                case ALL_VALUES:
                    // Queries the newest weight, and from its success the oldest; the range
                    // becomes oldest date to newest date. The outer callback returns false from
                    // callOnSuccessFromUiThread and only starts the second query. The inner one
                    // returns true and updates the fields, the spinner and the listeners.
                    final IDataAccessCallback<BodyWeight> theLatestWeightCallback = new IDataAccessCallback<BodyWeight>() {
                        @Override
                        public boolean callOnSuccessFromUiThread() {
                            return false;
                        }
                        @Override
                        public void onSuccess(final BodyWeight latestWeight) {
                            final IDataAccessCallback<BodyWeight> theOldestWeightCallback = new IDataAccessCallback<BodyWeight>() {
                                @Override
                                public boolean callOnSuccessFromUiThread() {
                                    return true;
                                }
                                @Override
                                public void onSuccess(final BodyWeight oldestWeight) {
                                    // When either query finds nothing, both bounds become the
                                    // current day and the span switches to USER_DEFINED, and the
                                    // spinner is moved to that entry.
                                    if (latestWeight == null || oldestWeight == null) {
                                        endDate = new DateNoTime();
                                        startDate = new DateNoTime(endDate.getTime());
                                        WeightActivity.this.timeSpan = WeightTimeSpans.USER_DEFINED;
                                        updateSpinnerSelection();
                                    } else {
                                        endDate = latestWeight.getDate();
                                        startDate = oldestWeight.getDate();
                                    }
                                    // For ALL_VALUES this stores the oldest date as the start and
                                    // -1 as the end. For the USER_DEFINED fallback both bounds are
                                    // stored.
                                    saveTimeSpanConfig();
                                    synchronized (listeners) {
                                        final Set<OnWeightDateSetListener> distinctListeners = new HashSet<OnWeightDateSetListener>(listeners.values());
                                        for (final OnWeightDateSetListener listener : distinctListeners) {
                                            listener.onDatesChanged();
                                        }
                                    }
                                }
                                @Override
                                public void onFailure(final IDataAccessError error) {
                                    handleDataAccessError(error);
                                }
                                @Override
                                public void onCancelled() {
                                }
                            };
                            getAppContext().getDataAccess().getOldestWeight(WeightActivity.this, theOldestWeightCallback);
                        }
                        @Override
                        public void onFailure(final IDataAccessError error) {
                            handleDataAccessError(error);
                        }
                        @Override
                        public void onCancelled() {
                        }
                    };
                    getAppContext().getDataAccess().getLatestWeight(this, theLatestWeightCallback);
                    break;
                // Opens the range picker preset to the current range. The new range arrives in
                // onDateRangeSelected, which stores it and notifies the listeners.
                case USER_DEFINED:
                    final Calendar startCalendar = Calendar.getInstance();
                    startCalendar.setTime(this.startDate.toDate());
                    final Calendar endCalendar = Calendar.getInstance();
                    endCalendar.setTime(this.endDate.toDate());
                    final DateRangePickerFragment dateRangePickerFragment = DateRangePickerFragment.newInstance(this);
                    dateRangePickerFragment.setCalendars(startCalendar, endCalendar);
                    try {
                        dateRangePickerFragment.show(getSupportFragmentManager(), Long.toString(DIALOG_ID_TIME_SPAN_CHOOSE_DATE));
                    } catch (final RuntimeException e) {
                        Log.e(TAG, "Display of dialog failed", e);
                    }
                    break;
                // Any other span gets a single-day range with start equal to end.
                default:
                    this.endDate = new DateNoTime();
                    this.startDate = new DateNoTime(this.endDate.getTime());
                    break;
            }
            // The two asynchronous spans are left out here because their own callbacks store and
            // notify once their range is known.
            if (!WeightTimeSpans.USER_DEFINED.equals(this.timeSpan) && !WeightTimeSpans.ALL_VALUES.equals(this.timeSpan)) {
                saveTimeSpanConfig();
                synchronized (this.listeners) {
                    final Set<OnWeightDateSetListener> distinctListeners = new HashSet<OnWeightDateSetListener>(this.listeners.values());
                    for (final OnWeightDateSetListener listener : distinctListeners) {
                        listener.onDatesChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // nothing to do
    }

    /**
     * The drawer toggle gets the menu item first, so the home button opens the drawer before the
     * base class sees it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (this.navDrawerToggle != null && this.navDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after onCreate, so the saved values replace the range built from preferences. A missing
     * or zero bound defaults to the last 90 days (today minus 89). The span is then checked
     * against the range, the spinner updated and the result intent rebuilt. Exceptions from the
     * base restore are logged so the rest still runs.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (BadParcelableException | IllegalStateException | IllegalArgumentException e) {
            Log.e(TAG, "super.onRestoreInstanceState(...) failed", e);
        }
        final Calendar calendar = Calendar.getInstance();
        this.endDate = new DateNoTime(calendar.getTime());
        calendar.add(Calendar.DAY_OF_MONTH, -89); // ninety days
        this.startDate = new DateNoTime(calendar.getTime());
        final long startDateRawValue = savedInstanceState.getLong(PARAM_WEIGHT_STARTDATE, 0L);
        if (startDateRawValue != 0L) {
            this.startDate.setTime(startDateRawValue);
        }
        final long endDateRawValue = savedInstanceState.getLong(PARAM_WEIGHT_ENDDATE, 0L);
        if (endDateRawValue != 0L) {
            this.endDate.setTime(endDateRawValue);
        }
        // A missing span is derived from the range. A saved span is kept unless
        // checkAndFixDateSpan returns a different date span for this range.
        this.timeSpan = (WeightTimeSpans) savedInstanceState.getSerializable(PARAM_WEIGHT_TIME_SPAN);
        if (this.timeSpan == null) {
            final DateUtil.DateSpans dateSpan = DateUtil.getOptimalDateSpan(this.startDate.toDate(), this.endDate.toDate());
            this.timeSpan = WeightTimeSpans.getTimeSpanForDateSpan(dateSpan);
        } else {
            final DateUtil.DateSpans optimalDateSpan = DateUtil.checkAndFixDateSpan(this.timeSpan.getDateSpan(), this.startDate.toDate(), this.endDate.toDate());
            if (!this.timeSpan.getDateSpan().equals(optimalDateSpan)) {
                this.timeSpan = WeightTimeSpans.getTimeSpanForDateSpan(optimalDateSpan);
            }
        }
        updateSpinnerSelection();
        // Unless the transfer mode is NEVER, the result carries getDateForNextActivity(), which is
        // 0 here.
        final Intent intent = new Intent();
        final TransferDateOnBackModes transferDateOnBackMode = getAppContext().getPreferences().getTransferDateOnBackMode(this);
        if (!TransferDateOnBackModes.NEVER.equals(transferDateOnBackMode)) {
            intent.putExtra("extraDisplayDate", getDateForNextActivity());
        }
        setResult(RESULT_OK, intent);
    }

    /**
     * On the first resume of a new day, rolling spans are shifted so they end today with the same
     * length. Calendar, ALL_VALUES and USER_DEFINED ranges stay as they are. The day is recorded
     * in preferences either way, and the very first run only records it. Nothing is stored with
     * saveTimeSpanConfig, because rolling spans keep -1 bounds in the config.
     */
    @Override
    protected void onResume() {
        final CcnfPreferences preferences = getAppContext().getPreferences();
        final Date now = new Date();
        final Date lastDashboardAutoIncrementDate = preferences.getLastDashboardAutoIncrementDate(this);
        if (lastDashboardAutoIncrementDate == null) {
            preferences.setLastDashboardAutoIncrementDate(this, now);
        } else if (!DateUtils.isToday(lastDashboardAutoIncrementDate.getTime())) {
            if (WeightTimeSpans.THIRTY_DAYS.equals(this.timeSpan) || WeightTimeSpans.NINETY_DAYS.equals(this.timeSpan) || WeightTimeSpans.ONEHUNDREDEIGHTY_DAYS
                .equals(this.timeSpan) || WeightTimeSpans.THREEHUNDREDSIXTYFIVE_DAYS.equals(this.timeSpan)) {
                final Calendar calendar = Calendar.getInstance();
                this.endDate = new DateNoTime(calendar.getTime());
                // The offsets match the inclusive lengths in onCreate: 29, 89, 179 and 364 days
                // before today. The initial 89 is overwritten by every span that can reach this
                // switch.
                int days = 89; // ninety days
                switch (this.timeSpan) {
                    case THIRTY_DAYS:
                        days = 29;
                        break;
                    case NINETY_DAYS:
                        days = 89;
                        break;
                    case ONEHUNDREDEIGHTY_DAYS:
                        days = 179;
                        break;
                    case THREEHUNDREDSIXTYFIVE_DAYS:
                        days = 364;
                        break;
                }
                calendar.add(Calendar.DAY_OF_MONTH, -days);
                this.startDate = new DateNoTime(calendar.getTime());
                synchronized (this.listeners) {
                    final Set<OnWeightDateSetListener> distinctListeners = new HashSet<OnWeightDateSetListener>(this.listeners.values());
                    for (final OnWeightDateSetListener listener : distinctListeners) {
                        listener.onDatesChanged();
                    }
                }
            }
            preferences.setLastDashboardAutoIncrementDate(this, now);
        }
        // The server sync is relaunched for this activity only after the base class has resumed.
        super.onResume();
        getAppContext().getServerSyncManager().relaunchServerSyncFor(this);
    }

    /**
     * Writes both bounds as milliseconds and the span enum as a Serializable, for
     * onRestoreInstanceState to read back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong(PARAM_WEIGHT_STARTDATE, this.startDate.getTime());
        outState.putLong(PARAM_WEIGHT_ENDDATE, this.endDate.getTime());
        outState.putSerializable(PARAM_WEIGHT_TIME_SPAN, this.timeSpan);
        super.onSaveInstanceState(outState);
    }

    /**
     * After a data access error, a weight diary sync is started.
     */
    @Override
    protected void performAfterDataAccessError() {
        pressedSyncButton();
    }

    /**
     * Shifts the range one step forward with DateUtil, using the span's date span, then notifies
     * each distinct date listener. The public signature with a View parameter is the form the
     * Android XML onClick attribute calls; the parameter is not used.
     */
    @SuppressWarnings("unused")
    public void pressedNextDateButton(final View view) {
        final Pair<Date, Date> dates = DateUtil.calculateNextDates(this.timeSpan.getDateSpan(), this.startDate.toDate(), this.endDate.toDate());
        this.startDate = new DateNoTime(dates.first);
        this.endDate = new DateNoTime(dates.second);
        synchronized (this.listeners) {
            final Set<OnWeightDateSetListener> distinctListeners = new HashSet<OnWeightDateSetListener>(this.listeners.values());
            for (final OnWeightDateSetListener listener : distinctListeners) {
                listener.onDatesChanged();
            }
        }
    }

    /**
     * Shifts the range one step back in the same way as pressedNextDateButton.
     */
    @SuppressWarnings("unused")
    public void pressedPrevDateButton(final View view) {
        final Pair<Date, Date> dates = DateUtil.calculatePreviousDates(this.timeSpan.getDateSpan(), this.startDate.toDate(), this.endDate.toDate());
        this.startDate = new DateNoTime(dates.first);
        this.endDate = new DateNoTime(dates.second);
        synchronized (this.listeners) {
            final Set<OnWeightDateSetListener> distinctListeners = new HashSet<OnWeightDateSetListener>(this.listeners.values());
            for (final OnWeightDateSetListener listener : distinctListeners) {
                listener.onDatesChanged();
            }
        }
    }

    /**
     * Requests a server sync limited to the weight diary. This activity is passed in and
     * implements IServerSyncCallback, whose serverSyncFinished refreshes the data listeners.
     */
    public void pressedSyncButton() {
        final ServerSyncConfig config = new ServerSyncConfig();
        config.syncWeightDiary = true;
        getAppContext().getServerSyncManager().performServerSync(
                CalneNiaStaticApplication.getInstance(getApplication(), this).getApplicationDelegate(), this,
                getAppContext(), this, config);
    }

    /**
     * Toggles the value-number display from its layout checkbox.
     */
    @SuppressWarnings("unused")
    public void pressedWeightCheckbox(final View view) {
        toggleWeightValueNumbers();
    }

    /**
     * Opens the single-day picker for the end bound; onDateSet receives the pick.
     */
    @SuppressWarnings("unused")
    public void pressedWeightEndDate(final View view) {
        showDatePicker(OnWeightDateSetListener.ListenerContext.WEIGHT_CHART_END_DATE);
    }

    /**
     * Opens the single-day picker for the start bound; onDateSet receives the pick.
     */
    @SuppressWarnings("unused")
    public void pressedWeightStartDate(final View view) {
        showDatePicker(OnWeightDateSetListener.ListenerContext.WEIGHT_CHART_START_DATE);
    }

    /**
     * Only SUCCESS and FAILURE refresh the data listeners and run the success check; any other
     * result is ignored.
     */
    @Override
    public void serverSyncFinished(final ServerSyncResult serverSyncResult) {
        if (!ServerSyncResult.SUCCESS.equals(serverSyncResult) && !ServerSyncResult.FAILURE.equals(serverSyncResult)) {
            return;
        }
        synchronized (this.dataListeners) {
            for (final WeightDataListener listener : this.dataListeners) {
                listener.onDataChanged();
            }
        }
        DietAssiSuccessCheckerUtil.checkForDietAssiSuccess(this);
    }

    @Override
    protected boolean supportsBannerAds() {
        return false;
    }

    @Override
    protected boolean supportsInterstitialAds(InterstitialProviders interstitialProviders) {
        return InterstitialProviders.ADMOB.equals(interstitialProviders);
    }

    /**
     * Adapter for the toolbar span spinner. It shows plain strings with one layout for the closed
     * view and another for the dropdown rows, and tells recycled views apart by their tag.
     */
    private final class StringSpinnerAdapter extends BaseAdapter {
        private final List<String> items;

        /**
         * A position out of range gives an empty string instead of throwing, unlike getItem.
         */
        private String getItemText(final int position) {
            String result = "";
            if (position >= 0 && position < this.items.size()) {
                result = this.items.get(position);
            }
            return result;
        }

        StringSpinnerAdapter() {
            super();
            this.items = new ArrayList<String>();
        }

        /**
         * Appends to the existing items instead of replacing them; onCreate calls it once, on an
         * empty list.
         */
        void setItems(String... items) {
            this.items.addAll(Arrays.asList(items));
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View result;
            // Only a view this method inflated and tagged DROPDOWN is reused, so a closed-view row
            // is never recycled as a dropdown row.
            if (convertView != null && "DROPDOWN".equals(convertView.getTag().toString())) {
                result = convertView;
            } else {
                result = getLayoutInflater().inflate(R.layout.toolbar_spinner_item_dropdown, parent, false);
                result.setTag("DROPDOWN");
            }
            final TextView textView = result.findViewById(android.R.id.text1);
            textView.setText(getItemText(position));
            return result;
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        /**
         * Item ids equal positions, so the id given to onItemSelected is the same as the position.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result;
            // Only a view tagged NON_DROPDOWN is reused for the closed view, for the same reason
            // as in getDropDownView.
            if (convertView != null && "NON_DROPDOWN".equals(convertView.getTag().toString())) {
                result = convertView;
            } else {
                result = getLayoutInflater().inflate(R.layout.toolbar_spinner_item_actionbar, parent, false);
                result.setTag("NON_DROPDOWN");
            }
            final TextView textView = result.findViewById(android.R.id.text1);
            textView.setText(getItemText(position));
            return result;
        }
    }

    /**
     * Provides two fixed pages, the list at 0 and the chart at 1. The page count, this switch and
     * the tab titles in onCreate must change together.
     */
    private static class WeightPagerAdapter extends FragmentStateAdapter {
        WeightPagerAdapter(FragmentActivity activity) {
            super(activity);
        }

        @Override
        public final int getItemCount() {
            return 2;
        }

        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case 0:
                    return new WeightListFragment();
                case 1:
                    return new WeightChartFragment();
                default:
                    throw new IllegalArgumentException("position is invalid: " + position);
            }
        }
    }
}
