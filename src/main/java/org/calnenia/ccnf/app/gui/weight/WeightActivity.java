package org.calnenia.ccnf.app.gui.weight;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.calnenia.android.common.app.DatePickerDialogFragment;
import org.calnenia.android.common.dialog.ResultListener;
import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.gui.util.AbstractDbAccessingActivity;
import org.calnenia.ccnf.app.gui.util.RefreshListener;
import org.holoeverywhere.app.DatePickerDialog;
import org.holoeverywhere.widget.DatePicker;

/**
 * The activity for weight and BMI overviews over certain periods.
 * 
 */
public class WeightActivity extends AbstractDbAccessingActivity implements
        ActionBar.TabListener, ResultListener,
        DateChangeListener, DatePickerDialog.OnDateSetListener {
    
    /** The pager widget holding the chart pages. */
    private ViewPager pager;
    
    /** The date key for pending modifications of date values. */
    private DateField pendingDateKey;
    
    /** The map of date providers per date key. */
    private final Map dateProviders = new HashMap();
    /** The map of caller listeners. */
    private final Map callerListeners = new HashMap();
    
    /** The list of date listeners. */
    private final List dateListeners = new ArrayList();
    
    /** The list of refresh listeners. */
    private final List refreshListeners = new ArrayList();
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewpager);
        
        // Set up the action bar to show tabs.
        final ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        supportActionBar.setTitle(R.string.weight_title);
        supportActionBar.setHomeButtonEnabled(true);
        
        // Create the adapter that returns a fragment for each section.
        final ChartPagerAdapter adapter = new ChartPagerAdapter(this, getSupportFragmentManager());
        
        // Set up the ViewPager, attaching the adapter
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(new PageChangeListener(this, supportActionBar));
        
        // For each of the sections, add a tab to the action bar.
        for (int i = 0; i < adapter.getCount(); i++) {
            // Tabs are added in page order, so a tab's position equals its page index in
            // onTabSelected.
            final Tab tab = supportActionBar.newTab();
            tab.setText(adapter.getPageTitle(i));
            tab.setTabListener(this);
            supportActionBar.addTab(tab);
        }
        
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // Drops the references to the fragments and listeners registered here.
        dateProviders.clear();
        callerListeners.clear();
        dateListeners.clear();
        refreshListeners.clear();
        super.onDestroy();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onDateSet(final DatePicker view, final int year, final int monthOfYear,
            final int dayOfMonth) {
        
        // Acts only after showDatePicker set a key. The key stays set after the date is applied.
        if (pendingDateKey != null) {
            
            // The current time of day and the default time zone carry over; only the date parts
            // are replaced. monthOfYear is zero-based like Calendar.MONTH, so March arrives as 2.
            final Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            final Date newDate = calendar.getTime();
            
            // set new date
            final DateProvider provider1 = (DateProvider) dateProviders.get(pendingDateKey);
            if (provider1 != null) {
                provider1.setDate(pendingDateKey, newDate);
            }
            
            // set same date in all other related buttons (weight, body fat rate, BMI)
            final List pendingKeys = new ArrayList(2);
            // A chart's start or end date is copied to the same side of the other two charts. For
            // example, a new BMI end date also becomes the weight and body-fat end dates.
            // LIST_DATE propagates nothing.
            switch (pendingDateKey) {
            case WEIGHT_CHART_START_DATE:
                pendingKeys.add(DateField.BODYFAT_CHART_START_DATE);
                pendingKeys.add(DateField.BMI_CHART_START_DATE);
                break;
            case WEIGHT_CHART_END_DATE:
                pendingKeys.add(DateField.BODYFAT_CHART_END_DATE);
                pendingKeys.add(DateField.BMI_CHART_END_DATE);
                break;
            case BODYFAT_CHART_START_DATE:
                pendingKeys.add(DateField.WEIGHT_CHART_START_DATE);
                pendingKeys.add(DateField.BMI_CHART_START_DATE);
                break;
            case BODYFAT_CHART_END_DATE:
                pendingKeys.add(DateField.WEIGHT_CHART_END_DATE);
                pendingKeys.add(DateField.BMI_CHART_END_DATE);
                break;
            case BMI_CHART_START_DATE:
                pendingKeys.add(DateField.WEIGHT_CHART_START_DATE);
                pendingKeys.add(DateField.BODYFAT_CHART_START_DATE);
                break;
            case BMI_CHART_END_DATE:
                pendingKeys.add(DateField.WEIGHT_CHART_END_DATE);
                pendingKeys.add(DateField.BODYFAT_CHART_END_DATE);
                break;
            default:
                // do nothing for other date keys
                break;
            }
            
            // Keys without a registered provider, such as charts not yet created, are skipped.
            for (final Iterator it = pendingKeys.iterator(); it.hasNext();) {
                final DateField key = (DateField) it.next();
                final DateProvider provider2 = (DateProvider) dateProviders.get(key);
                if (provider2 != null) {
                    provider2.setDate(key, newDate);
                }
            }
        }
    }
    
    /**
     * Called when a modal dialog terminated and the result is known. Forwards
     * the result to the listener registered for the dialog ID.
     * @param id
     *          The dialog ID.
     * @param dialogInterface
     *          The dialog interface.
     * @param which
     *          The button that was clicked.
     */
    @Override
    public final void onDialogResult(final long id, final DialogInterface dialogInterface, final int which) {
        // The long id is boxed to Long for the lookup, matching the keys given to
        // registerCallerListener.
        final ResultListener listener = (ResultListener) callerListeners.get(id);
        if (listener != null) {
            listener.onDialogResult(id, dialogInterface, which);
        }
    }
    
    /**
     * Notifies all date listeners of changes thru {@link DateChangeListener#onDateChanged(Date)}.
     * @param newDate
     *          The new date. Should not be null.
     */
    @Override
    public final void onDateChanged(final Date newDate) {
        // Null is rejected before any listener is notified.
        if (newDate == null) {
            throw new IllegalArgumentException("date was null");
        }
        final Iterator it = dateListeners.iterator();
        while (it.hasNext()) {
            ((DateChangeListener) it.next()).onDateChanged(newDate);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onTabSelected(final Tab tab, final FragmentTransaction ft) {
        pager.setCurrentItem(tab.getPosition());
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onTabUnselected(final Tab tab, final FragmentTransaction ft) {
        // nothing to do
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onTabReselected(final Tab tab, final FragmentTransaction ft) {
        // nothing to do
    }
    
    /**
     * Notifies all refresh listeners of changes thru {@link RefreshListener#refreshData()}.
     */
    @Override
    public final void refreshData() {
        // Listeners are called in registration order.
        final Iterator it = refreshListeners.iterator();
        while (it.hasNext()) {
            ((RefreshListener) it.next()).refreshData();
        }
    }
    
    /**
     * Action handler for the list date button.
     * 
     * @param v
     *            The view where the action occured.
     */
    public void pressedDateButton(final View v) {
        showDatePicker(DateField.LIST_DATE);
    }
    
    /**
     * Action handler for the weight chart start date button.
     * 
     * @param v
     *            The view where the action occured.
     */
    public void pressedWeightStartDate(final View v) {
        showDatePicker(DateField.WEIGHT_CHART_START_DATE);
    }
    
    /**
     * Action handler for the weight chart end date button.
     * 
     * @param v
     *            The view where the action occured.
     */
    public void pressedWeightEndDate(final View v) {
        showDatePicker(DateField.WEIGHT_CHART_END_DATE);
    }
    
    /**
     * Action handler for the body fat rate chart start date button.
     * 
     * @param v
     *            The view where the action occured.
     */
    public void pressedBodyFatStartDate(final View v) {
        showDatePicker(DateField.BODYFAT_CHART_START_DATE);
    }
    
    /**
     * Action handler for the body fat rate chart end date button.
     * 
     * @param v
     *            The view where the action occured.
     */
    public void pressedBodyFatEndDate(final View v) {
        showDatePicker(DateField.BODYFAT_CHART_END_DATE);
    }
    
    /**
     * Action handler for the BMI chart start date button.
     * 
     * @param v
     *            The view where the action occured.
     */
    public void pressedBmiStartDate(final View v) {
        showDatePicker(DateField.BMI_CHART_START_DATE);
    }
    
    /**
     * Action handler for the BMI chart end date button.
     * 
     * @param v
     *            The view where the action occured.
     */
    public void pressedBmiEndDate(final View v) {
        showDatePicker(DateField.BMI_CHART_END_DATE);
    }
    
    /**
     * Shows a DatePicker for a certain date key.
     * 
     * @param key
     *            The date key. Should not be null.
     */
    private void showDatePicker(final DateField key) {
        if (key == null) {
            throw new IllegalArgumentException("listener context was null");
        }
        
        // Without a provider for the key, no picker opens and pendingDateKey stays unchanged.
        final DateProvider listener = (DateProvider) dateProviders.get(key);
        if (listener != null) {
            // Set before the dialog shows so onDateSet knows which field to update. It stays set
            // even if showing fails.
            pendingDateKey = key;
            final Date date = listener.getDate(key);
            
            final Bundle arguments = new Bundle();
            // The provider must return a non-null date for this key.
            arguments.putLong("currentDate", date.getTime());
            final DatePickerDialogFragment dateDialog = new DatePickerDialogFragment();
            dateDialog.setArguments(arguments);
            
            // If showing throws IllegalStateException, it is only logged and no picker appears.
            try {
                dateDialog.show(getSupportFragmentManager());
            } catch (IllegalStateException ex) {
                Log.e("WeightActivity", "displayDatePickerFragment(...)", ex);
            }
        }
    }
    
    /**
     * Registers a date provider.
     * 
     * @param key
     *            The date key. Should not be null.
     * @param listener
     *            The date provider. May be null to remove an existing
     *            listener.
     */
    public final void registerDateProvider(final DateField key, final DateProvider listener) {
        if (key == null) {
            throw new IllegalArgumentException("listener context was null");
        }
        // One provider per key; registering again replaces it. Chart fragments register themselves
        // under both their start and end keys.
        if (listener == null) {
            dateProviders.remove(key);
        } else {
            dateProviders.put(key, listener);
        }
    }
    
    /**
     * Registers a caller listener.
     * 
     * @param callerId
     *            The caller ID. Should not be null.
     * @param listener
     *            The caller listener. May be null to remove an existing
     *            listener.
     */
    public final void registerCallerListener(final Long callerId, final ResultListener listener) {
        if (callerId == null) {
            throw new IllegalArgumentException("caller key was null");
        }
        // One listener per caller ID; registering again replaces the previous one.
        if (listener == null) {
            callerListeners.remove(callerId);
        } else {
            callerListeners.put(callerId, listener);
        }
    }
    
    /**
     * Registers a date listener.
     * 
     * @param listener
     *            The date listener. Should not be null.
     */
    public final void addDateListener(final DateChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener was null");
        }
        // Duplicates are ignored, so each listener is notified once per change.
        if (!dateListeners.contains(listener)) {
            dateListeners.add(listener);
        }
    }
    
    /**
     * Registers a refresh listener.
     * 
     * @param listener
     *            The refresh listener. Should not be null.
     */
    public final void addRefreshListener(final RefreshListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener was null");
        }
        // Duplicates are ignored, so each listener refreshes once per call.
        if (!refreshListeners.contains(listener)) {
            refreshListeners.add(listener);
        }
    }
    
}
