/*
 * Drives an analysis screen that shows details, a chart and an energy distribution for an
 * inclusive date range, held in startDate and endDate and shaped by the AnalysisTimeSpans value in
 * timeSpan. The toolbar time-span spinner, the date pickers, the previous, next and today buttons,
 * and dates handed back by other activities all change that range. Most changes then call
 * saveTimeSpanConfig and reloadReportAndSetResult. The reload hands the range to
 * AnalysisCalculator and, on the main thread, refreshes the labels and pushes the results to
 * registered chart listeners through two listener managers. Several range changes are gated by the
 * pro-version check, and a weight check on resume decides whether a server sync is relaunched.
 */
package org.calnenia.ccnf.common.gui.analysis;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.analysis.AnalysisCalculator;
import app.analysis.AnalysisDetails;
import app.analysis.ChartDataListener;
import app.analysis.ChartLoadCallback;
import app.myday.DaySummaryCalculator;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.github.mikephil.charting.data.CombinedData;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import dialog.DialogClickListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.calnenia.android.common.app.DatePickerDialogFragment;
import org.calnenia.android.common.app.InfoDialogFragment;
import org.calnenia.android.common.context.CalneNiaStaticApplication;
import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithErrorCheck;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateFormatUtil;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.android.common.util.ShortDateWithDayOfWeekFormat;
import org.calnenia.android.common.util.listener.AbstractListenerManager;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.gui.export.ExportActivity;
import org.calnenia.ccnf.common.gui.export.data.ExportData;
import org.calnenia.ccnf.common.gui.export.data.ExportDataSource;
import org.calnenia.ccnf.common.gui.myday.MyDayActivity;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.gui.util.serversync.IServerSyncCallback;
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncConfig;
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncResult;
import org.calnenia.ccnf.common.gui.weight.WeightActivity;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.GarmeRaConfig;
import org.calnenia.ccnf.common.io.prefs.Meal;
import org.calnenia.ccnf.common.io.prefs.MealConfig;
import org.calnenia.ccnf.common.io.prefs.MealPresets;
import org.calnenia.ccnf.common.io.prefs.TimeSpanConfig;
import org.calnenia.ccnf.common.io.prefs.TransferDateOnBackModes;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;
import org.calnenia.ccnf.common.logic.myday.DisplayProperty;

import ui.DateRangePickerFragment;

/**
 * Shows an analysis of a selected date with configurable time span, also allows display of summarized data for multiple dates.
 */
public class AnalysisActivity2 extends AbstractNavDrawerActivity
  implements DatePickerDialog.OnDateSetListener,
      DialogClickListener,
      IServerSyncCallback,
      AdapterView.OnItemSelectedListener,
      DateRangePickerFragment.OnDateRangeSelectedListener {
  private static final String TAG = "AnalysisActivity2";
  
  /**
   * Distinct caller keys for the three dialogs this screen opens; each is used as the fragment tag
   * when its dialog is shown, and onClick only acts itself on the weight key.
   */
  private static final long CALLER_KEY_REFCRITERIA_DAY_DATE_PICKER = 1001L;
  private static final long CALLER_KEY_REFCRITERIA_RANGE_DATE_PICKER = 1002L;
  private static final long CALLER_KEY_REFCRITERIA_WEIGHT = 1000L;
  
  /**
   * Implemented by the page fragments that need the computed AnalysisDetails after each report
   * load; the activity calls it from loadReport's callback on the main thread.
   */
  public interface ChartListener {
    void onChartChanged(AnalysisDetails details);
  }

  /**
   * Adapts the generic listener manager to ChartListener: fireEvent casts every registered
   * listener to ChartListener, so only ChartListener instances may be added through
   * addChartListener.
   */
  private static final class ChartListenerManager extends AbstractListenerManager {
    /**
     * This method declares how the listeners are called.
     * 
     * @param listener Listener to call
     * @param arguments Arguments for the listener methods.
     */
    public void dispatchChartEvent(final ChartListener listener, final Object... arguments) {
      // A null or empty argument array is silently ignored, so an event without details reaches no
      // listener.
      if (arguments == null || arguments.length <= 0) {
        return;
      }
      final Object initialArg = arguments[0];
      // A null first argument fails this instanceof test, so a load that yields no details does
      // not notify any chart listener.
      if (initialArg instanceof AnalysisDetails) {
        listener.onChartChanged((AnalysisDetails) initialArg);
      }
    }

    @Override
    public void fireEvent(final Object listener, final Object[] eventArguments) {
      dispatchChartEvent((ChartListener) listener, eventArguments);
    }
  }

  /**
   * Adapts the generic listener manager to ChartDataListener, expecting exactly three arguments:
   * the CombinedData, an optional legend list and a Boolean idle flag.
   */
  private static final class CombinedDataListenerManager extends AbstractListenerManager {
    /**
     * This method declares how the listeners are called.
     * 
     * @param listener Listener to call
     * @param arguments Arguments for the listener methods.
     */
    public void dispatchCombinedDataEvent(final ChartDataListener listener, final Object... arguments) {
      // Any other argument count drops the event, so callers must always pass three slots, even
      // when the legend is null.
      if (arguments == null || arguments.length != 3) {
        return;
      }
      if (!(arguments[0] instanceof CombinedData)) {
        return;
      }
      if (!(arguments[2] instanceof Boolean)) {
        return;
      }
      // The legend slot may be null, which loadReport uses, but anything that is not a List
      // rejects the whole event.
      if (arguments[1] != null && !(arguments[1] instanceof List<?>)) {
        return;
      }
      final CombinedData combinedData = (CombinedData) arguments[0];
      @SuppressWarnings("rawtypes")
      final List legendEntries = (List) arguments[1];
      final Boolean chartIdle = (Boolean) arguments[2];
      listener.onDataLoaded(combinedData, legendEntries, chartIdle);
    }

    @Override
    public void fireEvent(final Object listener, final Object[] eventArguments) {
      dispatchCombinedDataEvent((ChartDataListener) listener, eventArguments);
    }
  }

  /**
   * Feeds the toolbar time-span spinner with plain string labels whose order must match the
   * R.array.analysisSpinnerCodes array, because positions are translated to codes by index in
   * onItemSelected and selectSpinnerForTimeSpan. It is an inner class so that it can use the
   * activity's getLayoutInflater.
   */
  private final class TimeSpanSpinnerAdapter extends BaseAdapter {
    private final List<String> items;

    TimeSpanSpinnerAdapter() {
      this.items = new ArrayList<String>();
    }
    
    private String getLabel(final int position) {
      final String result;
      // Out-of-range positions give an empty label instead of throwing, unlike getItem, which
      // indexes the list directly.
      if (position >= 0 && position < this.items.size()) {
        result = this.items.get(position);
      } else {
        result = "";
      }
      return result;
    }

    void addItems(final String... itemsToAdd) {
      this.items.addAll(Arrays.asList(itemsToAdd));
    }
    
    @Override
    public int getCount() {
      return this.items.size();
    }
    
    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
      final View result;
      // Dropdown rows and the collapsed toolbar view use different layouts, so the tag marks which
      // layout a recycled view came from; a view of the other kind is not reused but inflated
      // fresh.
      if (convertView != null && "DROPDOWN".equals(convertView.getTag().toString())) {
        result = convertView;
      } else {
        result = getLayoutInflater().inflate(R.layout.toolbar_spinner_item_dropdown, parent, false);
        result.setTag("DROPDOWN");
      }
      ((TextView) result.findViewById(android.R.id.text1)).setText(getLabel(position));
      return result;
    }
    
    @Override
    public Object getItem(final int position) {
      return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Positions double as ids; the id is not used anywhere else to identify a time span.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final View result;
      if (convertView != null && "NON_DROPDOWN".equals(convertView.getTag().toString())) {
        result = convertView;
      } else {
        result = getLayoutInflater().inflate(R.layout.toolbar_spinner_item_actionbar, parent, false);
        result.setTag("NON_DROPDOWN");
      }
      ((TextView) result.findViewById(android.R.id.text1)).setText(getLabel(position));
      return result;
    }
  }
  
  /**
   * Supplies the three pager pages; the positions must stay in step with the tab titles set by the
   * TabLayoutMediator in onCreate and with getItemCount.
   */
  private static class AnalysisPagerAdapter extends FragmentStateAdapter {
    AnalysisPagerAdapter(final FragmentActivity fragmentActivity) {
      super(fragmentActivity);
    }

    @Override
    public Fragment createFragment(final int position) {
      final Fragment result;
      switch (position) {
      case 0:
        result = new AnalysisDetailsFragment();
        break;
      case 1:
        result = new AnalysisChartFragment();
        break;
      case 2:
        result = new AnalysisEnergyDistributionFragment();
        break;
      default:
        throw new IllegalArgumentException("position is invalid: " + position);
      }
      return result;
    }

    @Override
    public int getItemCount() {
      return 3;
    }
  }
  
  /**
   * Set in onCreate; formatDateHeader and formatDateRangeLabel use it and must not run before
   * that.
   */
  private ShortDateWithDayOfWeekFormat dateFormat;
  /**
   * First day of the shown range, inclusive; equals endDate for a single day. Some code paths
   * replace this object while others mutate it with setTime.
   */
  private DateNoTime startDate;
  /**
   * Last day of the shown range, inclusive; it anchors applyTimeSpanBounds, which derives
   * startDate backwards from it.
   */
  private DateNoTime endDate;
  /**
   * Current span kind; it decides how bounds are derived, which labels and buttons are shown, and
   * whether navigation needs the pro version.
   */
  private AnalysisTimeSpans timeSpan;
  /**
   * Pseudo-meal standing for the whole day, created in onCreate; getSelectedMeal treats a spinner
   * selection equal to it as no meal filter, and loadReport does nothing while it is still null.
   */
  private Meal wholeDayMeal;
  private final AbstractListenerManager chartListeners;
  private final AbstractListenerManager combinedDataListeners;
  /**
   * Set just before the code itself moves the spinner, so that the resulting onItemSelected
   * callback is swallowed once instead of being taken as a user choice.
   */
  private boolean ignoreSpinnerSelection;
  private ActivityResultLauncher<Intent> dayResultLauncher;
  private ActivityResultLauncher<Intent> weightResultLauncher;
  /**
   * The missing-weight info dialog currently shown, kept so that it can be dismissed once a weight
   * exists, on a failed load or before state is saved; it is cleared when any dialog button is
   * clicked.
   */
  private DialogFragment pendingDialog;
  
  /**
   * Starts with both dates at the DateNoTime default and a one-day span; onCreate and
   * onRestoreInstanceState replace these values.
   */
  public AnalysisActivity2() {
    super();
    this.startDate = new DateNoTime();
    this.endDate = new DateNoTime();
    this.timeSpan = AnalysisTimeSpans.ONE_DAY;
    this.chartListeners = new ChartListenerManager();
    this.combinedDataListeners = new CombinedDataListenerManager();
  }

  /**
   * Loads the latest body weight. Reports TRUE to the callback if a weight exists, otherwise shows an info
   * dialog and reports FALSE.
   */
  private void loadLatestWeight(final IDataAccessCallback callback) {
    // The inner callback reports TRUE once a weight is found, or FALSE after trying to show the
    // info dialog. If the activity is already finishing, the callback is never told anything.
    getAppContext().getDataAccess().getLatestWeight(this, new IDataAccessCallback() {
      public void handleLatestWeight(final BodyWeight weight) {
        if (isFinishing()) {
          return;
        }
        if (weight != null) {
          // A weight now exists, for example after returning from the weight screen, so an info
          // dialog still open from an earlier check is closed before success is reported.
          if (pendingDialog != null) {
            try {
              pendingDialog.dismiss();
            } catch (IllegalStateException e) {
              Log.w(TAG, "Exception while closing a dialog", e);
            }
            pendingDialog = null;
          }
          callback.onSuccess(Boolean.TRUE);
          return;
        }
        final Bundle bundle = new Bundle();
        // The caller key comes back through onClick, where a positive button opens the weight
        // screen.
        bundle.putLong("callerKey", CALLER_KEY_REFCRITERIA_WEIGHT);
        bundle.putString("titleString", getString(R.string.refcriteria_weight_title));
        bundle.putString("messageString", getString(R.string.refcriteria_weight_message));
        final InfoDialogFragment frag = new InfoDialogFragment();
        frag.setArguments(bundle);
        try {
          // Remembered before show so that a later dismissal can find it; a failure to show resets
          // it, and FALSE is reported either way.
          pendingDialog = frag;
          frag.show(getSupportFragmentManager(), Long.toString(CALLER_KEY_REFCRITERIA_WEIGHT));
        } catch (RuntimeException e) {
          Log.e(TAG, "Display of info dialog failed.", e);
          pendingDialog = null;
        }
        callback.onSuccess(Boolean.FALSE);
      }

      @Override
      public boolean callOnSuccessFromUiThread() {
        return true;
      }

      @Override
      public void onCancelled() {
        callback.onCancelled();
      }

      @Override
      public void onFailure(IDataAccessError error) {
        // The info dialog is also closed on a failed load before the error is passed on to the
        // caller.
        if (pendingDialog != null) {
          try {
            pendingDialog.dismiss();
          } catch (IllegalStateException e) {
            Log.w(TAG, "Exception while closing a dialog", e);
          }
          pendingDialog = null;
        }
        callback.onFailure(error);
      }

      @Override
      public void onSuccess(Object weight) {
        handleLatestWeight((BodyWeight) weight);
      }
    });
  }

  /**
   * Derives startDate, and for calendar spans also endDate, from the current endDate and timeSpan.
   * Fixed spans count back inclusively, so SEVEN_DAYS with an end on the 10th gives a start on the
   * 4th, which is 7 days.
   */
  private void applyTimeSpanBounds() {
    switch (this.timeSpan) {
    case ONE_DAY:
      // One day: the start takes the end's time but stays a separate object, so later setTime
      // calls on one do not move the other.
      this.startDate.setTime(this.endDate.getTime());
      break;
    case SEVEN_DAYS: {
      final Calendar cal = Calendar.getInstance();
      cal.setTime(this.endDate.toDate());
      cal.add(Calendar.DAY_OF_MONTH, -6);
      this.startDate = new DateNoTime(cal.getTime());
      break;
    }
    case FOURTEEN_DAYS: {
      final Calendar cal = Calendar.getInstance();
      cal.setTime(this.endDate.toDate());
      cal.add(Calendar.DAY_OF_MONTH, -13);
      this.startDate = new DateNoTime(cal.getTime());
      break;
    }
    case THIRTY_DAYS: {
      final Calendar cal = Calendar.getInstance();
      cal.setTime(this.endDate.toDate());
      cal.add(Calendar.DAY_OF_MONTH, -29);
      this.startDate = new DateNoTime(cal.getTime());
      break;
    }
    case CALENDAR_MONTH: {
      final Calendar cal = Calendar.getInstance();
      cal.setTime(this.endDate.toDate());
      // The whole month around endDate. With an end of 17 February the start becomes 1 February,
      // then adding one month gives 1 March and stepping back a day gives the last day of
      // February, 28 or 29.
      cal.set(Calendar.DAY_OF_MONTH, 1);
      this.startDate = new DateNoTime(cal.getTime());
      cal.add(Calendar.MONTH, 1);
      cal.add(Calendar.DAY_OF_MONTH, -1);
      this.endDate = new DateNoTime(cal.getTime());
      break;
    }
    case CALENDAR_WEEK: {
      final Calendar cal = Calendar.getInstance();
      cal.setTime(this.endDate.toDate());
      // Walks back day by day to the calendar's locale-dependent first weekday, then spans 7 days.
      // With Monday first and a Thursday end this steps back 3 days to Monday and ends the week on
      // Sunday.
      final int firstDayOfWeek = cal.getFirstDayOfWeek();
      while (firstDayOfWeek != cal.get(Calendar.DAY_OF_WEEK)) {
        cal.add(Calendar.DAY_OF_MONTH, -1);
      }
      this.startDate = new DateNoTime(cal.getTime());
      cal.add(Calendar.DAY_OF_MONTH, 6);
      this.endDate = new DateNoTime(cal.getTime());
      break;
    }
    case USER_DEFINED: {
      // Only the length of the stored user range is used; the range is re-anchored to the current
      // endDate.
      final TimeSpanConfig timeSpanConfig = getAppContext().getPreferences().getAnalysisTimeSpanConfig(this);
      // A start or end of zero or less, such as the -1 that saveTimeSpanConfig writes for non-user
      // spans, means no usable stored range, and the code falls back to one day.
      if (timeSpanConfig.getEndDateLong() > 0 && timeSpanConfig.getStartDateLong() > 0) {
        final Date storedEndDate = new Date(timeSpanConfig.getEndDateLong());
        final Date storedStartDate = new Date(timeSpanConfig.getStartDateLong());
        final int timeSpanNumDays = DateUtil.getDateDifferenceInDays(storedStartDate, storedEndDate);
        if (timeSpanNumDays == 0) {
          this.timeSpan = AnalysisTimeSpans.ONE_DAY;
          this.startDate.setTime(this.endDate.getTime());
        } else {
          // Lengths that match a fixed span, 6, 13 or 29 days apart in line with the offsets
          // above, switch timeSpan to that span; any other length stays USER_DEFINED. A stored
          // length of 9 therefore gives a 10-day range ending at endDate.
          if (timeSpanNumDays == 6) {
            this.timeSpan = AnalysisTimeSpans.SEVEN_DAYS;
          } else if (timeSpanNumDays == 13) {
            this.timeSpan = AnalysisTimeSpans.FOURTEEN_DAYS;
          } else if (timeSpanNumDays == 29) {
            this.timeSpan = AnalysisTimeSpans.THIRTY_DAYS;
          }
          final Calendar cal = Calendar.getInstance();
          cal.setTime(this.endDate.toDate());
          cal.add(Calendar.DAY_OF_MONTH, -timeSpanNumDays);
          this.startDate = new DateNoTime(cal.getTime());
        }
      } else {
        this.timeSpan = AnalysisTimeSpans.ONE_DAY;
        this.startDate.setTime(this.endDate.getTime());
      }
      break;
    }
    default:
      this.startDate.setTime(this.endDate.getTime());
      break;
    }
  }

  private void updateDateLabels(final int startDateButtonResId, final int endDateButtonResId) {
    // A hidden start button, as set by updateEnableState for single-date spans, means the end
    // button alone carries a verbose date.
    final boolean showNumbers = (findViewById(startDateButtonResId).getVisibility() == View.GONE);
    final String label = formatDateHeader(showNumbers);
    TextView textView = ((TextView) findViewById(endDateButtonResId));
    // Both labels are upper-cased with English rules, so the result does not depend on the device
    // locale's case mappings.
    textView.setText(label.toUpperCase(Locale.ENGLISH));
    final String startDateStr;
    if (showNumbers) {
      startDateStr = "";
    } else {
      startDateStr = formatDateRangeLabel();
    }
    textView = ((TextView) findViewById(startDateButtonResId));
    textView.setText(startDateStr.toUpperCase(Locale.ENGLISH));
  }

  @NonNull
  private String formatDateHeader(boolean showNumbers) {
    final String label;
    // A calendar month is labelled as the full month name and the year in the formatting locale,
    // whatever showNumbers is.
    if (AnalysisTimeSpans.CALENDAR_MONTH.equals(this.timeSpan)) {
      final Calendar cal = Calendar.getInstance();
      cal.setTime(this.endDate.toDate());
      final StringBuilder sb = new StringBuilder(13);
      final Locale locale = LocaleUtil.getDefault(LocaleUtil.Category.FORMAT);
      sb.append(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, locale));
      sb.append(' ');
      sb.append(cal.get(Calendar.YEAR));
      label = sb.toString();
    } else {
      if (showNumbers) {
        label = DateFormatUtil.formatDateVerbose(this, this.dateFormat, this.endDate.toDate(), true);
      } else {
        label = this.dateFormat.format(this.endDate.toDate(), false);
      }
    }
    return label;
  }

  @NonNull
  private String formatDateRangeLabel() {
    final Calendar cal = Calendar.getInstance();
    cal.setTime(this.startDate.toDate());
    String label = DateFormatUtil.formatDate(
        this.dateFormat,
        DateFormatUtil.getDateValueFormatForTimeSpanAndStartDate(this.startDate.toDate(), this.endDate.toDate()),
        DateFormatUtil.getDateFormatOrder(this), cal, false, false);
    if (AnalysisTimeSpans.CALENDAR_WEEK.equals(this.timeSpan)) {
      label = (new StringBuilder(13))
          .append(getString(R.string.refcriteria_calendarweek)).append(' ')
          .append(cal.get(Calendar.WEEK_OF_YEAR))
          .append(", ")
          .append(label).toString();
    }
    return label;
  }

  /**
   * Persists the span code. Explicit dates are stored only for USER_DEFINED, and -1 otherwise, so
   * the other spans reopen in onCreate anchored at today rather than at the last shown date.
   */
  private void saveTimeSpanConfig() {
    long storeStartDate = -1L;
    long storeEndDate = -1L;
    if (AnalysisTimeSpans.USER_DEFINED.equals(this.timeSpan)) {
      storeStartDate = this.startDate.getTime();
      storeEndDate = this.endDate.getTime();
    }
    final TimeSpanConfig timeSpanConfig = new TimeSpanConfig(this.timeSpan.getCode(), storeStartDate, storeEndDate);
    getAppContext().getPreferences().setAnalysisTimeSpanConfig(this, timeSpanConfig);
  }

  /**
   * Handles a date returned from the day screen. Zero, the default when the extra is missing, and
   * an unchanged date are ignored; otherwise the range is re-derived around the new end, persisted
   * and the spinner resynchronised.
   */
  private void onDisplayDateChanged(final long dateTime) {
    if (dateTime <= 0L || dateTime == this.endDate.getTime()) {
      return;
    }
    this.endDate.setTime(dateTime);
    applyTimeSpanBounds();
    saveTimeSpanConfig();
    selectSpinnerForTimeSpan();
    final Intent resultIntent = new Intent();
    final TransferDateOnBackModes transferDateMode = getAppContext().getPreferences().getTransferDateOnBackMode(this);
    // Unlike reloadReportAndSetResult, every mode except NEVER passes the plain end date on, with
    // no distinction for date intervals.
    if (!TransferDateOnBackModes.NEVER.equals(transferDateMode)) {
      resultIntent.putExtra("extraDisplayDate", this.endDate.getTime());
    }
    setResult(RESULT_OK, resultIntent);
    return;
  }

  private void selectSpinnerForTimeSpan() {
    final Resources res = getResources();
    if (null == res) {
      return;
    }
    // The codes array is indexed in parallel with the labels the spinner adapter was filled with
    // in onCreate.
    final String[] timeSpanCodes = res.getStringArray(R.array.analysisSpinnerCodes);
    int indexOfTimeSpan = -1;
    for (int i = 0; i < timeSpanCodes.length; i++) {
      if (this.timeSpan.getCode().equals(timeSpanCodes[i])) {
        indexOfTimeSpan = i;
        break;
      }
    }
    if (indexOfTimeSpan < 0) {
      Log.e(TAG, "Current time span not found in spinner: " + this.timeSpan);
      return;
    }
    final Spinner spinner = findViewById(R.id.toolbar_spinner);
    // The ignore flag is set only when the position really changes, because a Spinner raises no
    // selection callback for the position it already holds, and a flag left set would swallow the
    // user's next pick.
    if (spinner != null && !isFinishing() && spinner.getSelectedItemPosition() != indexOfTimeSpan) {
      this.ignoreSpinnerSelection = true;
      spinner.setSelection(indexOfTimeSpan);
    }
  }

  /**
   * Rebuilds the options menu and hides the start button and hyphen for spans shown as one date:
   * one day, a calendar month, or a user range whose start and end fall on the same day.
   */
  private void updateEnableState() {
    invalidateOptionsMenu();
    final boolean restrictToSingleDayInclDateNumbers = AnalysisTimeSpans.ONE_DAY.equals(this.timeSpan)
        || AnalysisTimeSpans.CALENDAR_MONTH.equals(this.timeSpan)
        || (AnalysisTimeSpans.USER_DEFINED.equals(this.timeSpan)
            && 0 == DateUtil.getDateDifferenceInDays(this.startDate.toDate(), this.endDate.toDate()));
    findViewById(R.id.startDateButton).setVisibility(restrictToSingleDayInclDateNumbers ? View.GONE : View.VISIBLE);
    findViewById(R.id.dateHyphenTextView).setVisibility(restrictToSingleDayInclDateNumbers ? View.GONE : View.VISIBLE);
  }

  public final void addChartListener(final ChartListener chartListener) {
    this.chartListeners.addListener(chartListener);
  }

  public final void addCombinedDataListener(final ChartDataListener chartDataListener) {
    this.combinedDataListeners.addListener(chartDataListener);
  }

  /**
   * Computes the report for the current range and meal. Results arrive through ChartLoadCallback
   * and are applied on the main thread, where labels are refreshed and both listener groups
   * notified. Before onCreate has created wholeDayMeal nothing happens.
   */
  public void loadReport() {
    if (this.wholeDayMeal == null) {
      return;
    }
    ProgressDialog progressDialog = null;
    // The difference is exclusive, so one is added to count days inclusively: 1st to 4th gives 3 +
    // 1 = 4 days, enough to show the wait dialog.
    final int requestedDays = DateUtil.getDateDifferenceInDays(this.startDate.toDate(), this.endDate.toDate()) + 1;
    if (requestedDays >= 4) {
      try {
        // Indeterminate and not cancelable; the dialog is handed to the calculator, and a failure
        // to show it just leaves null to pass on.
        progressDialog = ProgressDialog.show(this, getString(R.string.refcriteria_title), getString(R.string.refcriteria_wait_message), true, false);
      } catch (RuntimeException e) {
        Log.e(TAG, "Unable to display progress dialog.", e);
      }
    }
    final CcnfPreferences preferences = getAppContext().getPreferences();
    final Meal selectedMeal = getSelectedMeal();
    final GarmeRaConfig garmeRaConfig = preferences.getGarmeRaConfig(this);
    // The edition flag and the config are read once here and captured by the callback, so changes
    // during the load are not seen.
    final boolean forceWidgetUpdate = CcnfEdition.WORLD.equals(getAppContext().getEdition());
    DisplayProperty dispProperty = getDisplayProperty();
    final ChartLoadCallback loadCallback = new ChartLoadCallback() {
      private void applyLoadedData(AnalysisDetails details, CombinedData combinedData, boolean chartIdle, boolean forceWidgetUpdate, GarmeRaConfig garmeRaConfig) {
        updateEnableState();
        updateDateLabels(R.id.startDateButton, R.id.endDateButton);
        // Labels are refreshed before the listeners run, so fragments see matching header text and
        // data.
        chartListeners.fireEvent(new Object[] { details });
        // The legend slot is always null here, which CombinedDataListenerManager accepts.
        combinedDataListeners.fireEvent(new Object[] { combinedData, null, chartIdle });
        final long currentDayDateMs = new Date().getTime();
        // Widgets are refreshed only when the range contains today, checked by either end being
        // today or today's time lying between the two ends, and only for the WORLD edition or an
        // active GarmeRa config.
        if ((DateUtils.isToday(startDate.getTime()) || DateUtils.isToday(endDate.getTime())
            || (startDate.getTime() <= currentDayDateMs && currentDayDateMs <= endDate.getTime()))
            && (forceWidgetUpdate || garmeRaConfig.getActive())) {
          getAppContext().getDataAccess().updateWidgets(getApplication(), AnalysisActivity2.this, getAppContext());
        }
      }

      @Override
      public void onSuccess(final AnalysisDetails details, final CombinedData combinedData, final boolean chartIdle) {
        Handler h = new Handler(Looper.getMainLooper());
        // Posting to the main looper makes the view updates and listener dispatch run on the UI
        // thread, whichever thread calls onSuccess.
        h.post(() -> applyLoadedData(details, combinedData, chartIdle, forceWidgetUpdate, garmeRaConfig));
      }
    };
    final AnalysisCalculator calculator = new AnalysisCalculator();
    calculator.showAnalysis(loadCallback, this, progressDialog, selectedMeal, dispProperty, this.startDate, this.endDate);
  }

  public void reloadReportAndSetResult() {
    loadReport();
    final Intent resultIntent = new Intent();
    TransferDateOnBackModes transferDateMode = getAppContext().getPreferences().getTransferDateOnBackMode(this);
    // The shown date goes back to the caller always in ALWAYS mode, only for one-day spans in
    // NOT_FOR_DATE_INTERVALS mode, and never otherwise; onCreate and onRestoreInstanceState repeat
    // the same rule.
    if (TransferDateOnBackModes.ALWAYS.equals(transferDateMode) || (TransferDateOnBackModes.NOT_FOR_DATE_INTERVALS.equals(transferDateMode) && AnalysisTimeSpans.ONE_DAY.equals(this.timeSpan))) {
      resultIntent.putExtra("extraDisplayDate", getDateForNextActivity());
    }
    setResult(RESULT_OK, resultIntent);
  }

  /**
   * Uses the display-property spinner's choice when the spinner exists, falling back to PURINE for
   * the purine edition and ENERGY otherwise. The PRO_VERSION entry also falls back, and a spinner
   * with no selection yields null.
   */
  public DisplayProperty getDisplayProperty() {
    DisplayProperty initialVal;
    if (CcnfEdition.PURINE.equals(getAppContext().getEdition())) {
      initialVal = DisplayProperty.PURINE;
    } else {
      initialVal = DisplayProperty.ENERGY;
    }
    final DisplayProperty result;
    final Spinner displayPropertySpinner = findViewById(R.id.displayPropertySpinner);
    if (displayPropertySpinner != null) {
      final DisplayProperty displayProperty = (DisplayProperty) displayPropertySpinner.getSelectedItem();
      if (!DisplayProperty.PRO_VERSION.equals(displayProperty)) {
        result = displayProperty;
      } else {
        result = initialVal;
      }
    } else {
      result = initialVal;
    }
    return result;
  }
  
  @Nullable
  Meal getSelectedMeal() {
    final MealConfig mealConfig = getAppContext().getPreferences().getMealConfig(this);
    if (MealPresets.OFF.equals(mealConfig.getPreset())) {
      return null;
    }
    final Spinner mealSpinner = (Spinner) findViewById(R.id.mealSpinner);
    if (mealSpinner == null) {
      return null;
    }
    final Meal result;
    final Meal selectedItem = (Meal) mealSpinner.getSelectedItem();
    if (selectedItem == null) {
      result = null;
    } else if (this.wholeDayMeal.equals(selectedItem)) {
      result = null;
    } else {
      result = selectedItem;
    }
    return result;
  }

  /**
   * Returns -1 when the pager is not in the layout; otherwise the visible page index, 0 to 2, as
   * laid out by AnalysisPagerAdapter.
   */
  public int getCurrentPage() {
    ViewPager2 viewPager = findViewById(R.id.pager);
    if (viewPager == null) {
      return -1;
    }
    return viewPager.getCurrentItem();
  }

  /**
   * Hands out the live field, not a copy; because some paths replace the object and others mutate
   * it, a held reference may or may not follow later changes. The same holds for getStartDate.
   */
  public DateNoTime getEndDate() {
    return this.endDate;
  }

  public Meal getWholeDayMeal() {
    return this.wholeDayMeal;
  }

  @Override
  protected String getAdMobUnitId() {
    return null;
  }
  
  /**
   * A one-day span is exported as a single date with a null end; every other span passes both
   * range ends. The two export methods below follow the same rule.
   */
  public void exportChartData() {
    final DisplayProperty dispProperty = getDisplayProperty();
    final DateNoTime dateRangeStart;
    final DateNoTime dateRangeEnd;
    if (AnalysisTimeSpans.ONE_DAY.equals(this.timeSpan)) {
      dateRangeStart = this.endDate;
      dateRangeEnd = null;
    } else {
      dateRangeStart = this.startDate;
      dateRangeEnd = this.endDate;
    }
    final ExportData exportData = new ExportData(ExportDataSource.ANALYSIS_CHART, dateRangeStart.toDate(),
        dateRangeEnd == null ? null : dateRangeEnd.toDate(), null, null, dispProperty, null);
    final Intent showExportIntent = new Intent(this, ExportActivity.class);
    showExportIntent.putExtra("extraExportData", exportData);
    startActivity(showExportIntent);
  }

  public void exportEnergyDistribution() {
    final Meal selectedMeal = getSelectedMeal();
    final DateNoTime dateRangeStart;
    final DateNoTime dateRangeEnd;
    if (AnalysisTimeSpans.ONE_DAY.equals(this.timeSpan)) {
      dateRangeStart = this.endDate;
      dateRangeEnd = null;
    } else {
      dateRangeStart = this.startDate;
      dateRangeEnd = this.endDate;
    }
    final ExportData exportData = new ExportData(ExportDataSource.ANALYSIS_ENERGY_DISTRIBUTION, dateRangeStart.toDate(),
        dateRangeEnd == null ? null : dateRangeEnd.toDate(), selectedMeal, null, null, null);
    final Intent showExportIntent = new Intent(this, ExportActivity.class);
    showExportIntent.putExtra("extraExportData", exportData);
    startActivity(showExportIntent);
  }

  public void exportNumbers() {
    final CcnfPreferences preferences = getAppContext().getPreferences();
    final Meal selectedMeal = getSelectedMeal();
    final DateNoTime dateRangeStart;
    final DateNoTime dateRangeEnd;
    if (AnalysisTimeSpans.ONE_DAY.equals(this.timeSpan)) {
      dateRangeStart = this.endDate;
      dateRangeEnd = null;
    } else {
      dateRangeStart = this.startDate;
      dateRangeEnd = this.endDate;
    }

    // Maps each collapsible section id to its stored expanded flag; the report export then
    // includes only the expanded sections.
    final Map<Object, Boolean> sectionCodeToExpansionMap = new HashMap<Object, Boolean>();
    final boolean[] storedList = preferences.getAnalysisSectionsExpandCollapseArray(this);
    // With no stored flags, every section counts as expanded.
    if (storedList == null || storedList.length == 0) {
      for (AnalysisCollapsableSections section : AnalysisCollapsableSections.values()) {
        sectionCodeToExpansionMap.put(section.getId(), Boolean.TRUE);
      }
    } else {
      // Array index i is taken as the section id. With a stored array of length 2, only the
      // sections for ids 0 and 1 get entries, and any other section has none and is left out of
      // the export.
      for (int i = 0; i < storedList.length; i++) {
        final AnalysisCollapsableSections section = AnalysisCollapsableSections.getSectionForId(i);
        if (section != null) {
          sectionCodeToExpansionMap.put(section.getId(), storedList[i]);
        }
      }
    }

    final List<AnalysisCollapsableSections> expandedSections = new ArrayList<AnalysisCollapsableSections>();
    for (AnalysisCollapsableSections section : AnalysisCollapsableSections.values()) {
      final Boolean expanded = sectionCodeToExpansionMap.get(section.getId());
      if (Boolean.TRUE.equals(expanded)) {
        expandedSections.add(section);
      }
    }

    final ExportData exportData = new ExportData(ExportDataSource.ANALYSIS_NUMBERS, dateRangeStart.toDate(),
        dateRangeEnd == null ? null : dateRangeEnd.toDate(), selectedMeal, expandedSections, null, null);
    final Intent showExportIntent = new Intent(this, ExportActivity.class);
    showExportIntent.putExtra("extraExportData", exportData);
    startActivity(showExportIntent);
  }

  /**
   * Opens the day view for the displayed date if a single day is shown.
   */
  public void showMyDay() {
    // Only a range of one day opens the day screen; the launcher's result is fed back into
    // onDisplayDateChanged.
    if (DateUtil.getDateDifferenceInDays(this.startDate.toDate(), this.endDate.toDate()) == 0 && !isFinishing()) {
      final Intent showDayIntent = new Intent(this, MyDayActivity.class);
      showDayIntent.putExtra("extraDisplayDate", this.endDate.getTime());
      this.dayResultLauncher.launch(showDayIntent);
      cancelSnackbar();
    }
  }

  @Override
  public long getDateForNextActivity() {
    final Calendar cal = Calendar.getInstance();
    long result = this.endDate.getTime();
    if (AnalysisTimeSpans.SEVEN_DAYS.equals(this.timeSpan) || AnalysisTimeSpans.FOURTEEN_DAYS.equals(this.timeSpan)
        || AnalysisTimeSpans.THIRTY_DAYS.equals(this.timeSpan)) {
      cal.setTime(this.endDate.toDate());
      cal.add(Calendar.DAY_OF_MONTH, 1);
      long nextDayMillis = cal.getTimeInMillis();
      if (DateUtils.isToday(nextDayMillis)) {
        result = nextDayMillis;
      }
    }
    return result;
  }

  @Override
  protected int getMainLayoutId() {
    return R.id.pager;
  }

  public DateNoTime getStartDate() {
    return this.startDate;
  }

  public final void removeChartListener(final ChartListener chartListener) {
    this.chartListeners.removeListener(chartListener);
  }

  public final void removeCombinedDataListener(final ChartDataListener chartDataListener) {
    this.combinedDataListeners.removeListener(chartDataListener);
  }

  @Override
  public void onClick(final long callerKey, final DialogInterface dialog, final int which) {
    // Any dialog click ends the pending info dialog, so the reference is dropped before the
    // dismissal logic could reach a closed fragment.
    this.pendingDialog = null;
    
    if (CALLER_KEY_REFCRITERIA_WEIGHT == callerKey && DialogInterface.BUTTON_POSITIVE == which) {
      if (!isFinishing()) {
        final Intent showWeightIntent = new Intent(this, WeightActivity.class);
        // On return with RESULT_OK the weight launcher re-runs loadLatestWeight, which closes a
        // still-pending info dialog once a weight exists.
        this.weightResultLauncher.launch(showWeightIntent);
        cancelSnackbar();
      }
    } else {
      super.onClick(callerKey, dialog, which);
    }
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    devLog(TAG, "onCreate");
    setContentView(R.layout.analysis_activity);
    
    // register the launcher
    this.dayResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
      if (result.getResultCode() == RESULT_OK && result.getData() != null) {
        onDisplayDateChanged(result.getData().getLongExtra("extraDisplayDate", 0));
      }
    }); 
    this.weightResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
      if (result.getResultCode() == RESULT_OK) {
        loadLatestWeight(new DefaultDataAccessCallbackWithErrorCheck<Boolean>(this, getAppContext().getSupportConfig()));
      }
    });
    
    long dateTime = 0;
    AnalysisTimeSpans savedTimeSpan = null;
    final Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // A display date of zero means none was passed; the time span extra is honoured only
      // together with a date.
      dateTime = extras.getLong("extraDisplayDate", 0);
      savedTimeSpan = (AnalysisTimeSpans) extras.getSerializable("extraAnalysisTimeSpan");
    }
    final TimeSpanConfig timeSpanConfig = getAppContext().getPreferences().getAnalysisTimeSpanConfig(this);
    if (dateTime > 0) {
      this.endDate.setTime(dateTime);
    } else {
      // Stored end dates below zero, the -1 that saveTimeSpanConfig writes for non-user spans,
      // mean today.
      this.endDate = timeSpanConfig.getEndDateLong() < 0 ? new DateNoTime() : new DateNoTime(timeSpanConfig.getEndDateLong());
    }
    if (dateTime > 0 && savedTimeSpan != null) {
      this.timeSpan = savedTimeSpan;
    } else {
      this.timeSpan = AnalysisTimeSpans.getTimeSpanForCode(timeSpanConfig.getTimeSpanCode());
    }
    // An unknown stored code yields null, so the span falls back to one day before the bounds are
    // derived.
    if (this.timeSpan == null) {
      this.timeSpan = AnalysisTimeSpans.ONE_DAY;
    }
    applyTimeSpanBounds();
    final Toolbar toolbar = findViewById(R.id.toolbar);
    if (toolbar != null) {
      toolbar.setTitle(R.string.refcriteria_title);
      setSupportActionBar(toolbar);

      // add custom spinner to toolbar
      final View spinnerContainer = LayoutInflater.from(AnalysisActivity2.this).inflate(R.layout.toolbar_spinner, toolbar, false);
      final Toolbar.LayoutParams lp = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT);
      toolbar.addView(spinnerContainer, lp);

      final Resources res = getResources();
      final String[] timeSpanLabels = (res == null) ? new String[0] : res.getStringArray(R.array.analysisSpinnerValues);
      final TimeSpanSpinnerAdapter spinnerAdapter = new TimeSpanSpinnerAdapter();
      spinnerAdapter.addItems(timeSpanLabels);
      final Spinner spinner = (Spinner) spinnerContainer.findViewById(R.id.toolbar_spinner);
      spinner.setAdapter(spinnerAdapter);
      // For ONE_DAY the spinner keeps its initial position; otherwise it is moved to the stored
      // span, and the ignore flag absorbs the callback this causes once the listener is attached.
      if (this.timeSpan != AnalysisTimeSpans.ONE_DAY) {
        selectSpinnerForTimeSpan();
      }
      spinner.setOnItemSelectedListener(this);
    }
    
    // Built before any report load, because loadReport returns early and getSelectedMeal compares
    // against this object.
    this.wholeDayMeal = new Meal();
    this.wholeDayMeal.setName(getString(R.string.meal_wholeday));
    this.wholeDayMeal.setStartTime(0);
    this.wholeDayMeal.setEndTime(0);
    
    this.dateFormat = new ShortDateWithDayOfWeekFormat(this);
    final TabLayout tabLayout = findViewById(R.id.pager_header);
    final ViewPager2 viewPager = findViewById(R.id.pager);
    if (tabLayout != null && viewPager != null) {
      final AnalysisPagerAdapter pagerAdapter = new AnalysisPagerAdapter(this);
      // Saving is off so the pager does not restore stale state; a limit of 5 is above the 3
      // pages, so every page stays created and keeps listening.
      viewPager.setSaveEnabled(false);
      viewPager.setOffscreenPageLimit(5);
      viewPager.setAdapter(pagerAdapter);
      final TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager, (tab, pos) -> {
        switch (pos) {
        case 0:
          tab.setText(R.string.refcriteria_tab_details_title);
          break;
        case 1:
          tab.setText(R.string.refcriteria_tab_chart_title);
          break;
        case 2:
          tab.setText(R.string.refcriteria_tab_energydistribution_title);
          break;
        default:
          throw new IllegalArgumentException("position is invalid: " + pos);
        }
      });
      tabLayoutMediator.attach();
      int startItem = 0;
      if (extras != null) {
        startItem = extras.getInt("extraIndex", -1);
        // A missing extra gives -1, so zero, negative and missing indices all open the first page.
        if (startItem <= 0) {
          startItem = 0;
        }
        final DisplayProperty dispProperty = (DisplayProperty) extras.getSerializable("extraDisplayProperty");
        if (dispProperty != null) {
          final FeatureEnum[] proGuiVersionFeatures = new FeatureEnum[] { FeatureEnum.FEATURE_FULL_PRO_CLASSIC, FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
              FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO };
          final CcnfEdition edition = getAppContext().getEdition();
          final boolean isPro = getAppContext().isProVersion(this, proGuiVersionFeatures);
          final CcnfPreferences preferences = getAppContext().getPreferences();
          // The requested property is converted to its index in the list for this edition, pro
          // state and oxalic-acid setting, and stored as the preferred spinner index; a property
          // not in that list is ignored.
          final List<DisplayProperty> propertyList = DisplayProperty.getSortedList(edition, isPro, preferences.isOxalicAcidFeatureEnabled(this));
          final int propertyIndex = propertyList.indexOf(dispProperty);
          if (propertyIndex >= 0) {
            preferences.setAnalysisDisplayPropertySpinnerIndex(this, propertyIndex);
          }
        }
      }
      viewPager.setCurrentItem(startItem, false);
    }
    initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout);
    // Set result to enable waiting activity to register possible change of data
    final Intent resultIntent = new Intent();
    final TransferDateOnBackModes transferDateMode = getAppContext().getPreferences().getTransferDateOnBackMode(this);
    if (TransferDateOnBackModes.ALWAYS.equals(transferDateMode) || (TransferDateOnBackModes.NOT_FOR_DATE_INTERVALS.equals(transferDateMode) && AnalysisTimeSpans.ONE_DAY.equals(this.timeSpan))) {
      resultIntent.putExtra("extraDisplayDate", getDateForNextActivity());
    }
    setResult(RESULT_OK, resultIntent);
    return;
  }

  @Override
  public void onDateRangeSelected(Calendar newStartDate, Calendar newEndDate) {
    // The picker may return the ends in either order; they are swapped so that startDate never
    // lies after endDate.
    DateNoTime calendarStartDate = new DateNoTime(newStartDate.getTime());
    DateNoTime calendarEndDate = new DateNoTime(newEndDate.getTime());
    if (calendarStartDate.after(calendarEndDate)) {
      DateNoTime tmp = calendarStartDate;
      calendarStartDate = calendarEndDate;
      calendarEndDate = tmp;
    }
    boolean isPro = getAppContext().isProVersion(this, FeatureEnum.FEATURE_FULL_PRO_CLASSIC, FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO,
        FeatureEnum.FEATURE_PURINE2_PRO);
    // An unselectable start gives a plain invalid-date message, while an unselectable end is
    // treated as a pro-version limit and shows the pro warning.
    if (!DaySummaryCalculator.isDateSelectable(calendarStartDate, isPro)) {
      if (!isFinishing()) {
        SnackbarManager.show(Snackbar.with(this).type(SnackbarType.MULTI_LINE).text(R.string.list_consumptions_invalid_date).duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true), this);
      }
    } else if (!DaySummaryCalculator.isDateSelectable(calendarEndDate, isPro)) {
      displayProVersionWarningSnackbar();
    } else {
      this.startDate = calendarStartDate;
      this.endDate = calendarEndDate;
      // The chosen length may not fit the current span kind; DateUtil picks a fitting span, and
      // timeSpan and the spinner follow it before the range is saved and reloaded.
      final DateUtil.DateSpans newDateSpan = DateUtil.checkAndFixDateSpan(this.timeSpan.getDateSpan(), this.startDate.toDate(), this.endDate.toDate());
      if (!this.timeSpan.getDateSpan().equals(newDateSpan)) {
        this.timeSpan = AnalysisTimeSpans.getTimeSpanForDateSpan(newDateSpan);
        selectSpinnerForTimeSpan();
      }
      saveTimeSpanConfig();
      reloadReportAndSetResult();
    }
  }

  @Override
  public void onDateSet(final DatePickerDialog dialog, final int year, final int month, final int day) {   
    final boolean isPro = getAppContext().isProVersion(this, FeatureEnum.FEATURE_FULL_PRO_CLASSIC, FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
        FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO);
    final Calendar cal = Calendar.getInstance();
    // The picker's month is stored as given, as the zero-based Calendar.MONTH value.
    cal.set(Calendar.YEAR, year);
    cal.set(Calendar.MONTH, month);
    cal.set(Calendar.DAY_OF_MONTH, day);
    DateNoTime newDate = new DateNoTime(cal.getTime());
    if (DaySummaryCalculator.isDateSelectable(newDate, isPro)) {
      // For spans that keep their start, an end before the start is refused with a toast and
      // nothing changes.
      if (newDate.before(this.startDate)
        && (AnalysisTimeSpans.CALENDAR_WEEK.equals(this.timeSpan) || AnalysisTimeSpans.SEVEN_DAYS.equals(this.timeSpan)
            || AnalysisTimeSpans.FOURTEEN_DAYS.equals(this.timeSpan) || AnalysisTimeSpans.THIRTY_DAYS.equals(this.timeSpan)
            || AnalysisTimeSpans.USER_DEFINED.equals(this.timeSpan))) {
        if (!isFinishing()) {
          Toast.makeText(this, R.string.refcriteria_invalid_end_date, Toast.LENGTH_LONG).show();
        }
      } else {
        if (AnalysisTimeSpans.CALENDAR_MONTH.equals(this.timeSpan)) {
          // A calendar month snaps to the last day of the picked month: picking 10 March moves to
          // 1 March, then to 1 April, then back to 31 March.
          cal.set(Calendar.DAY_OF_MONTH, 1);
          cal.add(Calendar.MONTH, 1);
          cal.add(Calendar.DAY_OF_MONTH, -1);
          newDate = new DateNoTime(cal.getTime());
        }
        this.endDate = newDate;
        if (AnalysisTimeSpans.ONE_DAY.equals(this.timeSpan)) {
          this.startDate = new DateNoTime(this.endDate.getTime());
        } else if (AnalysisTimeSpans.CALENDAR_MONTH.equals(this.timeSpan)) {
          // Calendar is still inside the picked month, so setting day 1 gives the month's first
          // day as the start. Rolling spans keep their old start here, so their length may change
          // and is re-checked below.
          cal.set(Calendar.DAY_OF_MONTH, 1);
          this.startDate = new DateNoTime(cal.getTime());
        }
        final DateUtil.DateSpans newDateSpan = DateUtil.checkAndFixDateSpan(this.timeSpan.getDateSpan(), this.startDate.toDate(), this.endDate.toDate());
        if (!this.timeSpan.getDateSpan().equals(newDateSpan)) {
          this.timeSpan = AnalysisTimeSpans.getTimeSpanForDateSpan(newDateSpan);
          selectSpinnerForTimeSpan();
        }
        saveTimeSpanConfig();
        reloadReportAndSetResult();
      }
    } else {
      // A date that only the pro version could pick gets the pro warning; one outside even the pro
      // range gets the invalid-date message.
      if (!isPro && DaySummaryCalculator.isDateSelectable(newDate, true)) {
        // beyond pro range -> would be selectable if PRO version
        displayProVersionWarningSnackbar();
      } else if (!isFinishing()) {
        // not selectable even with the PRO version
        SnackbarManager.show(Snackbar.with(this).type(SnackbarType.MULTI_LINE).text(R.string.list_consumptions_invalid_date).duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true), this);
      }
    }
    return;
  }
  
  @Override
  protected void onDestroy() {
    // Listeners are dropped before the activity goes away, so a late report load notifies no
    // fragment.
    this.chartListeners.clear();
    this.combinedDataListeners.clear();
    super.onDestroy();
  }

  @Override
  public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
    // The flag covers exactly one callback, the one caused by selectSpinnerForTimeSpan moving the
    // spinner.
    if (this.ignoreSpinnerSelection) {
      // selection has been initiated from this code -> ignore
      this.ignoreSpinnerSelection = false;
      return;
    }
    final Resources res = getResources();
    if (null == res) {
      return;
    }
    final String[] timeSpanCodes = res.getStringArray(R.array.analysisSpinnerCodes);
    if (position < 0 || position >= timeSpanCodes.length) {
      Log.e(TAG, "Invalid time span spinner position: " + position);
      return;
    }
    final String selectedTimeSpanCode = timeSpanCodes[position];
    final AnalysisTimeSpans selTimeSpan = AnalysisTimeSpans.getTimeSpanForCode(selectedTimeSpanCode);
    if (selTimeSpan == null) {
      Log.e(TAG, "Invalid time span code: " + selectedTimeSpanCode);
      return;
    }
    // Reselecting the same span changes nothing, except USER_DEFINED, which reopens the range
    // picker so the user can pick a new range.
    if (selTimeSpan.equals(this.timeSpan) && !AnalysisTimeSpans.USER_DEFINED.equals(this.timeSpan)) {
      // no changes
      return;
    }
    final boolean isPro = getAppContext().isProVersion(this, FeatureEnum.FEATURE_FULL_PRO_CLASSIC, FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
        FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO);
    // Without the pro version, a user-defined range is refused; timeSpan is still the old value,
    // so the spinner is moved back to it.
    if (!isPro && AnalysisTimeSpans.USER_DEFINED.equals(selTimeSpan)) {
      selectSpinnerForTimeSpan();
      displayProVersionWarningSnackbar();
      return;
    }
    this.timeSpan = selTimeSpan;
    switch (this.timeSpan) {
    case ONE_DAY:
      this.endDate = new DateNoTime();
      this.startDate = new DateNoTime(this.endDate.getTime());
      break;
    case SEVEN_DAYS: {
      final Calendar cal = Calendar.getInstance();
      // Rolling spans end yesterday: with today on the 15th, SEVEN_DAYS ends on the 14th and
      // starts on the 8th.
      cal.add(Calendar.DAY_OF_MONTH, -1);
      this.endDate = new DateNoTime(cal.getTime());
      cal.add(Calendar.DAY_OF_MONTH, -6);
      this.startDate = new DateNoTime(cal.getTime());
      break;
    }
    case FOURTEEN_DAYS: {
      final Calendar cal = Calendar.getInstance();
      cal.add(Calendar.DAY_OF_MONTH, -1);
      this.endDate = new DateNoTime(cal.getTime());
      cal.add(Calendar.DAY_OF_MONTH, -13);
      this.startDate = new DateNoTime(cal.getTime());
      break;
    }
    case THIRTY_DAYS: {
      final Calendar cal = Calendar.getInstance();
      cal.add(Calendar.DAY_OF_MONTH, -1);
      this.endDate = new DateNoTime(cal.getTime());
      cal.add(Calendar.DAY_OF_MONTH, -29);
      this.startDate = new DateNoTime(cal.getTime());
      break;
    }
    case CALENDAR_MONTH: {
      final Calendar cal = Calendar.getInstance();
      // Calendar month and week spans, by contrast, contain today.
      cal.set(Calendar.DAY_OF_MONTH, 1);
      this.startDate = new DateNoTime(cal.getTime());
      cal.add(Calendar.MONTH, 1);
      cal.add(Calendar.DAY_OF_MONTH, -1);
      this.endDate = new DateNoTime(cal.getTime());
      break;
    }
    case CALENDAR_WEEK: {
      final Calendar cal = Calendar.getInstance();
      final int firstDayOfWeek = cal.getFirstDayOfWeek();
      while (firstDayOfWeek != cal.get(Calendar.DAY_OF_WEEK)) {
        cal.add(Calendar.DAY_OF_MONTH, -1);
      }
      this.startDate = new DateNoTime(cal.getTime());
      cal.add(Calendar.DAY_OF_MONTH, 6);
      this.endDate = new DateNoTime(cal.getTime());
      break;
    }
    case USER_DEFINED:
      // The picker opens with the current range; saving and reloading happen in
      // onDateRangeSelected once a range is chosen, which is why the tail of this method skips
      // USER_DEFINED.
      final Calendar startDateCal = Calendar.getInstance();
      startDateCal.setTime(this.startDate.toDate());
      final Calendar endDateCal = Calendar.getInstance();
      endDateCal.setTime(this.endDate.toDate());
      final DateRangePickerFragment datePickerFrag = DateRangePickerFragment.newInstance(this);
      datePickerFrag.setCalendars(startDateCal, endDateCal);
      try {
        datePickerFrag.show(getSupportFragmentManager(), String.valueOf(CALLER_KEY_REFCRITERIA_RANGE_DATE_PICKER));
      } catch (IllegalStateException e) {
        // If the picker cannot be shown at this point in the lifecycle, the activity is closed.
        finish();
      }
      break;
    default:
      // for safety: set defaults
      this.endDate = new DateNoTime();
      this.startDate = new DateNoTime(this.endDate.getTime());
      break;
    }
    if (!AnalysisTimeSpans.USER_DEFINED.equals(this.timeSpan)) {
      saveTimeSpanConfig();
      reloadReportAndSetResult();
    }
    return;
  }

  @Override
  public void onNothingSelected(final AdapterView<?> parent) {
    // ignore
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    // The framework restore can throw on bad or unknown parcels; the failure is logged and the
    // fields below are rebuilt regardless. This runs after onCreate, so these values replace the
    // ones derived there.
    try {
      super.onRestoreInstanceState(savedInstanceState);
    } catch (BadParcelableException | IllegalStateException | IllegalArgumentException e) {
      // if restoration failed, use default or current values
      Log.e(TAG, "super.onRestoreInstanceState(...) failed", e);
    }
    // Dates default to today; a stored value of zero is treated as missing and keeps that default.
    this.endDate = new DateNoTime();
    this.startDate = new DateNoTime(this.endDate.getTime());
    final long startDateVal = savedInstanceState.getLong("startDate", 0L);
    if (startDateVal != 0L) {
      this.startDate.setTime(startDateVal);
    }
    final long endDateVal = savedInstanceState.getLong("endDate", 0L);
    if (endDateVal != 0L) {
      this.endDate.setTime(endDateVal);
    }
    final AnalysisTimeSpans savedTimeSpan = (AnalysisTimeSpans) savedInstanceState.getSerializable("timeSpan");
    this.timeSpan = savedTimeSpan;
    if (savedTimeSpan == null) {
      // Without a stored span, the span that DateUtil rates best for the restored dates is used; a
      // stored span is checked against the dates and replaced if it no longer fits.
      this.timeSpan = AnalysisTimeSpans.getTimeSpanForDateSpan(DateUtil.getOptimalDateSpan(this.startDate.toDate(), this.endDate.toDate()));
    } else {
      final DateUtil.DateSpans newDateSpan = DateUtil.checkAndFixDateSpan(savedTimeSpan.getDateSpan(), this.startDate.toDate(), this.endDate.toDate());
      if (!this.timeSpan.getDateSpan().equals(newDateSpan)) {
        this.timeSpan = AnalysisTimeSpans.getTimeSpanForDateSpan(newDateSpan);
      }
    }
    selectSpinnerForTimeSpan();

    // Set result to enable waiting activity to register possible change of data
    final Intent resultIntent = new Intent();
    TransferDateOnBackModes transferDateMode = getAppContext().getPreferences().getTransferDateOnBackMode(this);
    if (TransferDateOnBackModes.ALWAYS.equals(transferDateMode) || (TransferDateOnBackModes.NOT_FOR_DATE_INTERVALS.equals(transferDateMode) && AnalysisTimeSpans.ONE_DAY.equals(this.timeSpan))) {
      resultIntent.putExtra("extraDisplayDate", getDateForNextActivity());
    }
    setResult(RESULT_OK, resultIntent);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs on every resume: refreshes button visibility, then checks for a weight, which shows the
    // info dialog when none exists.
    updateEnableState();
    loadLatestWeight(new IDataAccessCallback() {

      public void handleSyncState(Boolean weightExists) {
        // Server sync is relaunched only when a weight exists; otherwise pending sync state is
        // cleared.
        if (Boolean.TRUE.equals(weightExists)) {
          getAppContext().getServerSyncManager().relaunchServerSyncFor(AnalysisActivity2.this);
        } else {
          getAppContext().getServerSyncManager().clear();
        }
      }

      public boolean callOnSuccessFromUiThread() {
        return true;
      }
      
      public void onCancelled() {
      }
      
      public void onFailure(IDataAccessError error) {
        handleDataAccessError(error);
      }
      
      public void onSuccess(Object weightExists) {
        handleSyncState((Boolean) weightExists);
      }
      
    });
  }
  
  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    // The info dialog is closed before saving; if still no weight exists, the weight check in
    // onResume shows it again.
    if (this.pendingDialog != null) {
      try {
        this.pendingDialog.dismiss();
      } catch (IllegalStateException e) {
        Log.w(TAG, "Exception while closing a dialog", e);
      }
      this.pendingDialog = null;
    }
    // These keys must match the ones read in onRestoreInstanceState.
    outState.putLong("startDate", this.startDate.getTime());
    outState.putLong("endDate", this.endDate.getTime());
    outState.putSerializable("timeSpan", this.timeSpan);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void setDateFromLastActivity(long newDate) {
    // The incoming time is normalised through DateNoTime first, so a time on the same day as
    // endDate counts as unchanged.
    final DateNoTime tmpDate = new DateNoTime(newDate);
    newDate = tmpDate.getTime();
    if (newDate == this.endDate.getTime()) {
      // no changes needed
      return;
    }
    this.endDate.setTime(newDate);
    applyTimeSpanBounds();
    saveTimeSpanConfig();
    selectSpinnerForTimeSpan();
    reloadReportAndSetResult();
  }

  public void pressedDateButton(View view) {
    // Spans shown as one date open a single-day picker and all others the range picker; changing
    // the day of a calendar month or a same-day user range needs the pro version.
    if (AnalysisTimeSpans.ONE_DAY.equals(this.timeSpan) || AnalysisTimeSpans.CALENDAR_MONTH.equals(this.timeSpan)
        || (AnalysisTimeSpans.USER_DEFINED.equals(this.timeSpan)
            && 0 == DateUtil.getDateDifferenceInDays(this.startDate.toDate(), this.endDate.toDate()))) {
      // show date picker and allow to change day
      final boolean isPro = getAppContext().isProVersion(this, FeatureEnum.FEATURE_FULL_PRO_CLASSIC, FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
          FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO);
      if (!isPro && !AnalysisTimeSpans.ONE_DAY.equals(this.timeSpan)) {
        displayProVersionWarningSnackbar();
      } else {
        cancelSnackbar();
        final Bundle bundle = new Bundle();
        bundle.putLong("currentDate", this.endDate.getTime());
        final DatePickerDialogFragment frag = new DatePickerDialogFragment();
        frag.setArguments(bundle);
        try {
          frag.show(getSupportFragmentManager(), String.valueOf(CALLER_KEY_REFCRITERIA_DAY_DATE_PICKER));
        } catch (final RuntimeException e) {
          Log.e(TAG, "Unable to display date picker dialog", e);
        }
      }
    } else {
      final Calendar startDateCal = Calendar.getInstance();
      startDateCal.setTime(this.startDate.toDate());
      final Calendar endDateCal = Calendar.getInstance();
      endDateCal.setTime(this.endDate.toDate());
      final DateRangePickerFragment datePickerFrag = DateRangePickerFragment.newInstance(this);
      datePickerFrag.setCalendars(startDateCal, endDateCal);
      try {
        datePickerFrag.show(getSupportFragmentManager(), String.valueOf(CALLER_KEY_REFCRITERIA_RANGE_DATE_PICKER));
      } catch (IllegalStateException e) {
        finish();
      }
    }
  }

  /**
   * Without the pro version only single days may be stepped. The shifted range is checked at its
   * new end, and an unselectable end is treated as a pro limit.
   */
  public void pressedNextDateButton(View view) {
    final boolean isPro = getAppContext().isProVersion(this, FeatureEnum.FEATURE_FULL_PRO_CLASSIC, FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
        FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO);
    if (!isPro && !AnalysisTimeSpans.ONE_DAY.equals(this.timeSpan)) {
      displayProVersionWarningSnackbar();
      return;
    }
    final Pair<Date, Date> nextDates = DateUtil.calculateNextDates(this.timeSpan.getDateSpan(), this.startDate.toDate(), this.endDate.toDate());
    final DateNoTime newEndDate = new DateNoTime(nextDates.second);
    if (!DaySummaryCalculator.isDateSelectable(newEndDate, isPro)) {
      displayProVersionWarningSnackbar();
      return;
    }
    this.startDate = new DateNoTime(nextDates.first);
    this.endDate = new DateNoTime(nextDates.second);
    saveTimeSpanConfig();
    reloadReportAndSetResult();
    return;
  }

  /**
   * Only flips the stored preference; nothing is reloaded here.
   */
  public void pressedNumbersCheckbox(View view) {
    final boolean displayAsNumbers = getAppContext().getPreferences().displayAnalysisValueNumbers(this);
    getAppContext().getPreferences().setDisplayAnalysisValueNumbers(this, !displayAsNumbers);
    return;
  }

  /**
   * Steps the range back by one span length; here the new start is checked, and an unselectable
   * start gives the invalid-date message, not the pro warning.
   */
  public void pressedPrevDateButton(View view) {
    final boolean isPro = getAppContext().isProVersion(this, FeatureEnum.FEATURE_FULL_PRO_CLASSIC, FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
        FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO);
    if (!isPro && !AnalysisTimeSpans.ONE_DAY.equals(this.timeSpan)) {
      displayProVersionWarningSnackbar();
      return;
    }
    final Pair<Date, Date> prevDates = DateUtil.calculatePreviousDates(this.timeSpan.getDateSpan(), this.startDate.toDate(), this.endDate.toDate());
    final DateNoTime newStartDate = new DateNoTime(prevDates.first);
    if (!DaySummaryCalculator.isDateSelectable(newStartDate, isPro)) {
      // not pro related: the date is out of the selectable range
      if (!isFinishing()) {
        SnackbarManager.show(Snackbar.with(this).type(SnackbarType.MULTI_LINE).text(R.string.list_consumptions_invalid_date).duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true), this);
      }
      return;
    }
    this.startDate = newStartDate;
    this.endDate = new DateNoTime(prevDates.second);
    saveTimeSpanConfig();
    reloadReportAndSetResult();
    return;
  }

  public void pressedSyncButton() {
    // Syncs consumptions, trainings, job activities and events for exactly the shown range; the
    // result arrives in serverSyncFinished.
    final ServerSyncConfig syncConfig = new ServerSyncConfig();
    syncConfig.startDate = startDate.toDate();
    syncConfig.endDate = endDate.toDate();
    syncConfig.syncConsumptions = true;
    syncConfig.syncTrainings = true;
    syncConfig.syncJobActivities = true;
    syncConfig.syncEvents = true;
    getAppContext().getServerSyncManager().performServerSync(
        CalneNiaStaticApplication.getInstance(getApplication(), this).getApplicationDelegate(), this, getAppContext(),
        this, syncConfig);
  }

  /**
   * Resets to a one-day view of today and saves, resyncs the spinner and reloads, whatever span
   * was active.
   */
  public void pressedTodayButton(final View v) {
    cancelSnackbar();
    this.timeSpan = AnalysisTimeSpans.ONE_DAY;
    this.endDate = new DateNoTime();
    this.startDate = new DateNoTime();
    saveTimeSpanConfig();
    selectSpinnerForTimeSpan();
    reloadReportAndSetResult();
  }

  @Override
  public void serverSyncFinished(ServerSyncResult serverSyncResult) {
    // The report is reloaded after both success and failure, since a failed sync may still have
    // changed some data; any other result leaves the report as it is.
    if (ServerSyncResult.SUCCESS.equals(serverSyncResult) || ServerSyncResult.FAILURE.equals(serverSyncResult)) {
      loadReport();
    }
  }

  @Override
  protected boolean supportsBannerAds() {
    return false;
  }

}
