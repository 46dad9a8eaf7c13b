package org.calnenia.ccnf.common.gui.main;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.gui.util.WaterGlassView;
import org.calnenia.ccnf.common.gui.util.serversync.IServerSyncCallback;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.DietAssistantRunStates;
import org.calnenia.ccnf.common.io.data.EventDietAssistant;
import org.calnenia.ccnf.common.io.data.VolumeUnit;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.Gender;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;
import org.calnenia.ccnf.common.logic.main.WaterInputUtil;
import org.calnenia.ccnf.common.logic.weight.BmiStates;
import org.calnenia.ccnf.common.logic.weight.BodyFatStates;
import org.calnenia.ccnf.common.logic.weight.WaistToHeightRatioStates;
import org.calnenia.ccnf.common.logic.weight.WaistToHipRatioStates;

import app.nutrition.CentimetreConverter;
import app.weightchart.ChartColors;
import soldanix.BodyMetrics;
import dialog.DialogClickListener;
import app.dataload.DecimalUtils;
import app.dataload.UnitConverter;

public class MainActivity extends AbstractNavDrawerActivity implements
    DialogClickListener,
    DatePickerDialog.OnDateSetListener,
    SharedPreferences.OnSharedPreferenceChangeListener,
    IServerSyncCallback {

  /**
   * This is the upper date border for the first weight query of the diagram.
   */
  private DateNoTime date = new DateNoTime();

  private UnitSystem prefsUnitSystem;

  private void displayMetrics(final BodyWeight bodyWeightEvent) {
    final boolean isProVersion = getAppContext().isProVersion(this,
        FeatureEnum.FEATURE_FULL_PRO_CLASSIC,
        FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
        FeatureEnum.FEATURE_WORLD_PRO,
        FeatureEnum.FEATURE_PURINE2_PRO);

    // -1.0 marks a missing weight event. Every value below is shown as "---" unless it is greater
    // than zero.
    final double weightKg = bodyWeightEvent == null ? -1.0 : bodyWeightEvent.getWeightKg();
    final CcnfPreferences prefs = getAppContext().getPreferences();
    final double heightCm = prefs.getHeightCm(this);
    final Gender gender = prefs.getGender(this);
    final boolean pregnant = prefs.isUserPregnant(this);
    final int ageYears = prefs.getUserAge(this);

    final Resources androidResources = getResources();

    double bmi = BodyMetrics.computeBmi(weightKg, heightCm);
    TextView textView = (TextView) findViewById(R.id.bmiValueTextView);
    if (textView != null) {
      if (bmi > 0) {
        String bmiStr = DecimalUtils.format(bmi, 1, false);
        textView.setText(bmiStr);
      } else {
        textView.setText("---");
      }
    }
    // The classification is made even when bmi is not positive, so the color and message views are
    // always updated.
    BmiStates bmiState = BodyMetrics.classifyBmi(bmi, ageYears, gender, pregnant);
    View view = findViewById(R.id.bmiColorView);
    if (view != null) {
      if (androidResources != null) {
        view.setBackgroundColor(androidResources.getColor(bmiState.getColorResId(), null));
      }
    }
    TextView messageTextView = (TextView) findViewById(R.id.bmiMetricTextView);
    if (messageTextView != null) {
      // A text resource id of 0 means no message, and the view is cleared instead.
      if (bmiState.getTextResId() == 0) {
        messageTextView.setText("");
      } else {
        messageTextView.setText(bmiState.getTextResId());
      }
    }

    double bodyFatPerc = bodyWeightEvent == null ? -1.0 : bodyWeightEvent.getBodyFatPercentage();
    textView = (TextView) findViewById(R.id.bodyFatValueTextView);
    if (textView != null) {
      if (bodyFatPerc > 0) {
        String bodyFatStr = DecimalUtils.format(bodyFatPerc, 1, false);
        textView.setText(bodyFatStr);
      } else {
        textView.setText("---");
      }
    }
    BodyFatStates bodyFatState = BodyMetrics.classifyBodyFat(bodyFatPerc, ageYears, gender, pregnant);
    view = findViewById(R.id.bodyFatColorView);
    if (view != null) {
      if (androidResources != null) {
        view.setBackgroundColor(androidResources.getColor(bodyFatState.getColorResId(), null));
      }
    }
    messageTextView = (TextView) findViewById(R.id.bodyFatMetricTextView);
    if (messageTextView != null) {
      if (bodyFatState.getTextResId() == 0) {
        messageTextView.setText("");
      } else {
        messageTextView.setText(bodyFatState.getTextResId());
      }
    }

    // The waist ratios are shown only in the pro version. Otherwise they get a dash, a transparent
    // color and the pro placeholder text.
    if (isProVersion) {
      double whrCm = bodyWeightEvent == null ? -1.0 : bodyWeightEvent.getWaistCm();
      double whCm = bodyWeightEvent == null ? -1.0 : bodyWeightEvent.getHipCm();
      double whr = BodyMetrics.computeWaistToHipRatio(whrCm, whCm);
      textView = (TextView) findViewById(R.id.whrValueTextView);
      if (textView != null) {
        if (whr > 0) {
          // Ratios use three fraction digits, while BMI and body fat use one.
          String whrStr = DecimalUtils.format(whr, 3, false);
          textView.setText(whrStr);
        } else {
          textView.setText("---");
        }
      }
      WaistToHipRatioStates whrState = BodyMetrics.unknownWaistToHipState();
      view = findViewById(R.id.whrColorView);
      if (view != null) {
        if (androidResources != null) {
          view.setBackgroundColor(androidResources.getColor(whrState.getColorResId(), null));
        }
      }
      messageTextView = (TextView) findViewById(R.id.whrMetricTextView);
      if (messageTextView != null) {
        if (whrState.getTextResId() == 0) {
          messageTextView.setText("");
        } else {
          messageTextView.setText(whrState.getTextResId());
        }
      }
      // The waist-to-height ratio uses the waist value from the event and the height from the
      // preferences.
      double whtr = BodyMetrics.computeWaistToHeightRatio(whrCm, heightCm);
      textView = (TextView) findViewById(R.id.whtrValueTextView);
      if (textView != null) {
        if (whtr > 0) {
          String whtrStr = DecimalUtils.format(whtr, 3, false);
          textView.setText(whtrStr);
        } else {
          textView.setText("---");
        }
      }
      WaistToHeightRatioStates whtrState = BodyMetrics.classifyWaistToHeightRatio(whtr, ageYears, pregnant);
      view = findViewById(R.id.whtrColorView);
      if (view != null) {
        if (androidResources != null) {
          view.setBackgroundColor(androidResources.getColor(whtrState.getColorResId(), null));
        }
      }
      messageTextView = (TextView) findViewById(R.id.whtrMetricTextView);
      if (messageTextView != null) {
        if (whtrState.getTextResId() == 0) {
          messageTextView.setText("");
        } else {
          messageTextView.setText(whtrState.getTextResId());
        }
      }
    } else {
      textView = (TextView) findViewById(R.id.whrValueTextView);
      if (textView != null) {
        textView.setText("---");
      }
      view = findViewById(R.id.whrColorView);
      if (view != null) {
        if (androidResources != null) {
          view.setBackgroundColor(androidResources.getColor(org.calnenia.android.common.R.color.transparent, null));
        }
      }
      messageTextView = (TextView) findViewById(R.id.whrMetricTextView);
      if (messageTextView != null) {
        messageTextView.setText(R.string.add_weight_placeholder_pro_version);
      }
      textView = (TextView) findViewById(R.id.whtrValueTextView);
      if (textView != null) {
        textView.setText("---");
      }
      view = findViewById(R.id.whtrColorView);
      if (view != null) {
        if (androidResources != null) {
          view.setBackgroundColor(androidResources.getColor(org.calnenia.android.common.R.color.transparent, null));
        }
      }
      messageTextView = (TextView) findViewById(R.id.whtrMetricTextView);
      if (messageTextView != null) {
        messageTextView.setText(R.string.add_weight_placeholder_pro_version);
      }
    }
  }

  private void displayPurineValue(
      final int itemAmountTextViewId,
      final int itemUnitTextViewId,
      final int itemLimitTextViewId,
      final int itemColorViewId,
      final double limitG, final double purineG,
      final WeightUnit fromWeightUnit,
      final int colorResId) {
    // The argument is checked before any view lookup, so a null unit throws even when the views
    // are missing.
    if (fromWeightUnit == null) {
      throw new IllegalArgumentException("weightUnit was null");
    }
    TextView itemAmountTextView = (TextView) findViewById(itemAmountTextViewId);
    TextView itemUnitTextView = (TextView) findViewById(itemUnitTextViewId);
    TextView itemLimitTextView = (TextView) findViewById(itemLimitTextViewId);
    ImageView itemColorView = (ImageView) findViewById(itemColorViewId);
    // Nothing is updated unless all four views exist.
    if (itemAmountTextView != null && itemUnitTextView != null && itemLimitTextView != null && itemColorView != null) {
      WeightUnit displayUnit = fromWeightUnit;
      // The unit is chosen from the purine amount alone. The limit is converted to the same unit
      // so both columns compare directly.
      if (getAppContext().getPreferences().isAdjustWeightUnits(this)) {
        // pick unit best suited for the purine value
        displayUnit = UnitConverter.pickWeightUnit(purineG, fromWeightUnit, WeightUnit.getWeightUnitsForNutrient(prefsUnitSystem));
      }
      // convert values to display unit
      double displayPurineValue = UnitConverter.convertWeight(purineG, fromWeightUnit, displayUnit);

      // Below 100 one fraction digit is shown, otherwise none, so large values stay short.
      // deltaRound is half of the last shown digit: the smallest magnitude that does not format to
      // zero.
      final int numFracDigits = displayPurineValue < 100.0 ? 1 : 0;
      final double deltaRound = numFracDigits == 0 ? 0.5 : 0.05;

      double displayLimitValue = UnitConverter.convertWeight(limitG, fromWeightUnit, displayUnit);
      // limitDisplayStr has no prefix
      String limitDisplayStr = DecimalUtils.formatClamped(displayLimitValue, numFracDigits, false);
      // purineDisplayStr already contains the display unit
      String purineDisplayStr = "<" + DecimalUtils.format(displayPurineValue, numFracDigits, false) + " " + displayUnit;
      // quotaDisplayStr has a minus prefix for negative differences
      double displayQuotaValue = displayLimitValue >= 0 ? displayPurineValue - displayLimitValue : displayPurineValue;
      // Values under deltaRound would format as zero, so they get no minus sign. This avoids
      // "-0.0". For example, limit 0.50 and purine 0.47 give 0.03, shown as plain "0.0".
      String quotaDisplayPrefix = "";
      if (displayQuotaValue < 0) {
        displayQuotaValue = -displayQuotaValue;
        if (displayQuotaValue >= deltaRound) {
          quotaDisplayPrefix = getString(R.string.refcriteria_minus);
        }
      }
      // An empty prefix with a value at or above deltaRound can only come from a non-negative
      // difference, shown as "<x". For example, purine 0.8 against limit 0.5 gives "<0.3", while
      // purine 0.3 gives minus 0.2.
      final String quotaDisplayStr = quotaDisplayPrefix.isEmpty() && displayQuotaValue >= deltaRound
          ? "<" + DecimalUtils.format(displayQuotaValue, numFracDigits, false)
          : quotaDisplayPrefix + DecimalUtils.format(displayQuotaValue, numFracDigits, false);

      itemAmountTextView.setText(limitDisplayStr);
      itemUnitTextView.setText(purineDisplayStr);
      itemLimitTextView.setText(quotaDisplayStr);
      itemColorView.setImageResource(colorResId);
    }
  }

  private void displaySodiumValue(
      final int itemLabelTextViewId,
      final int itemAmountTextViewId,
      final int itemLimitTextViewId,
      final int itemUnitTextViewId,
      final int itemColorViewId,
      final double limitG, final double sodiumG,
      final WeightUnit fromWeightUnit,
      final int colorResId,
      final boolean isProVersion) {
    if (fromWeightUnit == null) {
      throw new IllegalArgumentException("weightUnit was null");
    }
    TextView itemLabelTextView = (TextView) findViewById(itemLabelTextViewId);
    TextView itemAmountTextView = (TextView) findViewById(itemAmountTextViewId);
    TextView itemLimitTextView = (TextView) findViewById(itemLimitTextViewId);
    TextView itemUnitTextView = (TextView) findViewById(itemUnitTextViewId);
    ImageView itemColorView = (ImageView) findViewById(itemColorViewId);
    if (itemLabelTextView != null && itemAmountTextView != null && itemLimitTextView != null && itemUnitTextView != null && itemColorView != null) {
      // Label and values switch together with the salt preference. Both the limit and the amount
      // pass through the same conversion so they stay comparable.
      final boolean useSaltPref = getAppContext().getPreferences().isSalt(this);
      itemLabelTextView.setText(useSaltPref ? R.string.display_text_salt : R.string.display_text_natrium);
      double displaySodiumG = useSaltPref ? CentimetreConverter.inchesToCentimetres(limitG) : limitG;
      double displayPurineG = useSaltPref ? CentimetreConverter.inchesToCentimetres(sodiumG) : sodiumG;
      WeightUnit displayUnit = fromWeightUnit;
      if (getAppContext().getPreferences().isAdjustWeightUnits(this)) {
        // pick unit best suited for sodiumG display
        displayUnit = UnitConverter.pickWeightUnit(displayPurineG, fromWeightUnit, WeightUnit.getWeightUnitsForNutrient(prefsUnitSystem));
      } else if (useSaltPref) {
        // use gram
        displayUnit = WeightUnit.GRAM;
      }
      // convert values to display unit
      displaySodiumG = UnitConverter.convertWeight(displaySodiumG, fromWeightUnit, displayUnit);
      // sodiumDisplayStr has no prefix
      final String sodiumDisplayStr = DecimalUtils.formatClamped(displaySodiumG, 1, false);
      displayPurineG = UnitConverter.convertWeight(displayPurineG, fromWeightUnit, displayUnit);
      // purineDisplayStr has no prefix
      final String purineDisplayStr = DecimalUtils.format(displayPurineG, 1, false);
      itemAmountTextView.setText(sodiumDisplayStr);
      // Without pro, the amount column shows a placeholder text and the color icon is replaced by
      // the help drawable.
      itemLimitTextView.setText(isProVersion ? purineDisplayStr : getString(R.string.display_value_pro));
      itemUnitTextView.setText(displayUnit.toString());
      itemColorView.setImageResource(isProVersion ? colorResId : R.drawable.help);
    }
  }

  private void displayWaterInput(
      final double amountMl, final double targetAmountMl,
      final VolumeUnit volumeUnit, final int drinkInGlasses, final boolean useDefaultTarget) {
    if (volumeUnit == null) {
      throw new IllegalArgumentException("volumeUnit was null");
    }
    final View waterInputSectionView = findViewById(R.id.waterInputSection);
    final WaterGlassView waterGlassView = (WaterGlassView) findViewById(R.id.waterInputGlass);
    final TextView currentAmountTextView = (TextView) findViewById(R.id.waterInputCurrentTextView);
    final TextView currentTargetAmountTextView = (TextView) findViewById(R.id.waterInputCurrentTargetTextView);
    final TextView currentUnitTextView = (TextView) findViewById(R.id.waterInputCurrentUnitTextView);
    final ImageView currentColorView = (ImageView) findViewById(R.id.waterInputStateIcon);
    if (waterInputSectionView != null && waterGlassView != null
        && currentAmountTextView != null && currentTargetAmountTextView != null
        && currentUnitTextView != null && currentColorView != null) {
      final boolean waterDashboardEnabled = getAppContext().getPreferences().isDashboardWaterVisible(this);
      final WaterInputUtil waterInputUtil = WaterInputUtil.INSTANCE;
      waterInputUtil.displayWaterInput(
          this, getAppContext(), waterDashboardEnabled,
          amountMl, targetAmountMl,
          volumeUnit, drinkInGlasses, useDefaultTarget,
          waterInputSectionView, waterGlassView,
          currentAmountTextView, currentTargetAmountTextView,
          currentUnitTextView, currentColorView);
      // The listener is set again on each call, replacing the previous one.
      currentColorView.setOnClickListener(v -> onWaterIconClick(currentColorView, v));

    }
  }

  /**
   * Loading happens in two steps. The first request finds the lower date border from the weights
   * up to the current date, and the second loads all weights between that border and the selected
   * date.
   */
  private void displayWeightDiagram(
      final int imageViewResId,
      final IDataAccessCallback<List<BodyWeight>> weightsCallback,
      EventDietAssistant dietAssiEvent) {
    final LineChart lineChart = (LineChart) findViewById(imageViewResId);
    if (lineChart == null) {
      return;
    }

    // The count 30 is passed together with the date for the first request. The outer callback
    // always receives onSuccess on the UI thread.
    getAppContext().getDataAccess().getWeightsNumberToDate(this, new IDataAccessCallback<List<BodyWeight>>() {

      @Override
      public void onFailure(IDataAccessError error) {
        weightsCallback.onFailure(error);
      }

      @Override
      public void onCancelled() {
        weightsCallback.onCancelled();
      }

      @Override
      public boolean callOnSuccessFromUiThread() {
        return true;
      }

      @Override
      public void onSuccess(final List<BodyWeight> weightsEvent1) {
        // Even when the activity is finishing, the caller still gets onSuccess, with null. A
        // caller waiting on it is never left hanging.
        if (isFinishing()) {
          weightsCallback.onSuccess(null);
          return;
        }
        // The lower chart border is the selected date minus 4 days. For example, selected 10th
        // gives 6th. If the last listed weight is older, say the 1st, the border moves back to it.
        // Only the last list element is compared.
        final Calendar gregCal = Calendar.getInstance();
        gregCal.setTime(getSelectedDate(MainActivity.this).toDate());
        gregCal.add(Calendar.DAY_OF_MONTH, -4);
        final DateNoTime lastWeightChartDate;
        {
          DateNoTime dummy = new DateNoTime(gregCal.getTime());
          if (weightsEvent1 != null && !weightsEvent1.isEmpty()) {
            // if the last weight event lies before the lower date border, use its date as lower chart border
            final DateNoTime lastWeightEventDate = weightsEvent1.get(weightsEvent1.size() - 1).getDate();
            if (lastWeightEventDate.before(dummy)) {
              dummy = lastWeightEventDate;
            }
          }
          lastWeightChartDate = dummy;
        }

        getAppContext().getDataAccess().getWeightsFromToDates(MainActivity.this, new IDataAccessCallback<List<BodyWeight>>() {

          @Override
          public void onFailure(IDataAccessError error) {
            weightsCallback.onFailure(error);
          }

          @Override
          public void onCancelled() {
            weightsCallback.onCancelled();
          }

          @Override
          public boolean callOnSuccessFromUiThread() {
            // Unlike the outer request, the thread choice is left to the caller. The chart work is
            // posted to the main looper anyway.
            return weightsCallback.callOnSuccessFromUiThread();
          }

          @Override
          public void onSuccess(List<BodyWeight> weightsEvent) {
            if (isFinishing()) {
              weightsCallback.onSuccess(null);
              return;
            }
            final List<String> valXList = new ArrayList<>();
            final List<Entry> valYList = new ArrayList<>();
            if (weightsEvent != null) {
              // Each day gets one x slot, and empty labels fill the days without a measurement.
              // The index then tracks the day offset. For example, weights on the 1st and 4th land
              // at indexes 0 and 3.
              Calendar cal2 = null;
              int ix = 0;
              for (BodyWeight weightEvent : weightsEvent) {
                final double weightKg = weightEvent.getWeightKg();
                // Negative weights are skipped without moving cal2. The next valid weight fills
                // the gap from the last kept day.
                if (weightKg >= 0) {
                  final Calendar cal = Calendar.getInstance();
                  cal.setTime(weightEvent.getDate().toDate());
                  // check if there were days when no weight measurement was taken - add an entry for them
                  if (cal2 != null) {
                    // cal2 first steps to the day after the previous entry. A second weight on the
                    // same day skips the loop and takes the next index.
                    cal2.add(Calendar.DATE, 1);
                    while (cal2.before(cal)) {
                      valXList.add("");
                      cal2.add(Calendar.DATE, 1);
                      ++ix;
                    }
                  }
                  final double weightValue = UnitConverter.convertWeight(weightKg, WeightUnit.KILOGRAM, getWeightUnit(MainActivity.this));
                  valXList.add("");
                  valYList.add(new Entry((float) weightValue, ix));
                  ++ix;
                  cal2 = cal;
                }
              }
            }
            // Chart changes are posted to the main looper. This callback runs on whatever thread
            // weightsCallback asks for.
            Handler weightsDiagramUiHandler = new Handler(Looper.getMainLooper());

            final List<Entry> finalValYList = valYList;
            final List<String> finalValXList = valXList;
            weightsDiagramUiHandler.post(() -> {
              final LineDataSet valLine = new LineDataSet(finalValYList, " ");
              valLine.setColors(new int[]{ChartColors.LINE_COLOR}, MainActivity.this);
              valLine.setLineWidth(1f);
              valLine.setDrawCircles(false);
              final List<ILineDataSet> lineDataSets = new ArrayList<>(1);
              lineDataSets.add(valLine);
              final ChartData<ILineDataSet> lineData = new LineData(finalValXList, lineDataSets);
              lineData.setDrawValues(false);
              XAxis xAxis = lineChart.getXAxis();
              xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
              xAxis.setDrawAxisLine(true);
              xAxis.setDrawGridLines(true);
              xAxis.setDrawLabels(false);

              // Axis limits and limit lines are reset on every render. Otherwise a target line or
              // widened range from an earlier render would remain.
              lineChart.getAxisLeft().resetAxisMinValue();
              lineChart.getAxisLeft().resetAxisMaxValue();
              lineChart.getAxisLeft().removeAllLimitLines();
              lineChart.getAxisLeft().setDrawLabels(false);
              lineChart.getAxisRight().resetAxisMinValue();
              lineChart.getAxisRight().resetAxisMaxValue();
              lineChart.getAxisRight().removeAllLimitLines();
              lineChart.getAxisRight().setDrawLabels(false);
              lineChart.getLegend().setTextColor(0); // transparent color
              lineChart.getLegend().setEnabled(false);

              // The target weight line is drawn only when there is data to show and the diet
              // assistant is not INACTIVE.
              if (weightsEvent != null && lineData.getYValCount() > 0 && !DietAssistantRunStates.INACTIVE.equals(dietAssiEvent.getRunState())) {
                // check if the dates of the diet assistant plan date and target weight line overlap with the chart date period
                final DateNoTime dietAssiDate = dietAssiEvent.getDate();
                final DateNoTime upperLimitDate = new DateNoTime();
                // This counts the days shared by the chart period (lower border to selected date)
                // and the diet assistant period. With no shared day, no target line is drawn.
                final int numOverlappingDays = DateUtil.getNumberOfOverlappingDays(
                    lastWeightChartDate.toDate(), getSelectedDate(MainActivity.this).toDate(),
                    dietAssiDate.toDate(), upperLimitDate.toDate());
                if (numOverlappingDays > 0) {
                  final double targetWeightKg = dietAssiEvent.getTargetWeightKg();
                  final double targetWeightDisplay = UnitConverter.convertWeight(targetWeightKg, WeightUnit.KILOGRAM, getWeightUnit(MainActivity.this));
                  LimitLine limitLine = new LimitLine((float) targetWeightDisplay, " ");
                  limitLine.setLineWidth(1.0f);
                  Resources resources = MainActivity.this.getResources();
                  if (resources != null) {
                    // If the color lookup fails, the line is still added with its default color.
                    try {
                      limitLine.setLineColor(resources.getColor(ChartColors.LIMIT_LINE_COLOR, null));
                    } catch (IllegalStateException e) {
                      Log.e("MainActivity", "Unable to access the resources of the activity: " + e.getMessage());
                    }
                  }
                  AxisBase yAxis = lineChart.getAxisLeft();
                  yAxis.setDrawLimitLinesBehindData(true);
                  yAxis.addLimitLine(limitLine);
                  final float limitLineVal = limitLine.getLimit();
                  // When the target lies outside the data, the axis is widened 1% past it so the
                  // line is not drawn on the edge. For example, target 70 with data minimum 72
                  // gives minimum 69.3. Both axes get the same value so they stay aligned.
                  if (limitLineVal < lineData.getYMin()) {
                    final float newAxisMinValue = 0.99f * limitLineVal;
                    yAxis.setAxisMinValue(newAxisMinValue);
                    lineChart.getAxisRight().setAxisMinValue(newAxisMinValue);
                  }
                  if (limitLineVal > lineData.getYMax()) {
                    final float newAxisMaxValue = 1.01f * limitLineVal;
                    yAxis.setAxisMaxValue(newAxisMaxValue);
                    lineChart.getAxisRight().setAxisMaxValue(newAxisMaxValue);
                  }
                }
              }

              lineChart.setDescription("");
              // An empty data set clears the chart instead of being set as data.
              if (lineData.getYValCount() == 0) {
                lineChart.clear();
              } else {
                lineChart.setData(lineData);
                lineChart.invalidate();
              }
            });

            // This is called right after posting, so the caller may be notified before the chart
            // is drawn.
            weightsCallback.onSuccess(weightsEvent);
          }
        }, lastWeightChartDate, getSelectedDate(MainActivity.this));
      }
    }, date, 30);
  }
}
