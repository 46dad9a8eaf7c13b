package org.calnenia.ccnf.common.gui.main;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import dialog.DialogClickListener;

import energy2.ReferenceCriteriaCalculator;
import energy2.ReferenceCriteriaTable;

import java.util.ArrayList;
import java.util.List;

import app.nutrition.MacroSplit;
import app.nutrition.ScaleConverter;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.gui.util.serversync.IServerSyncCallback;
import org.calnenia.ccnf.common.io.data.DaySummaryValueIndices;
import org.calnenia.ccnf.common.io.data.DietAssistantRunStates;
import org.calnenia.ccnf.common.io.data.EventDietAssistant;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.JobActivityStatisticsSummary;
import org.calnenia.ccnf.common.io.data.StatisticsSummary;
import org.calnenia.ccnf.common.io.data.TrainingStatisticsSummary;
import org.calnenia.ccnf.common.io.data.VolumeUnit;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.logic.analysis.ReferenceCriteriaState;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

public class MainActivity extends AbstractNavDrawerActivity implements IServerSyncCallback, DialogClickListener, DatePickerDialog.OnDateSetListener,
		SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The day shown on the dashboard. The diet assistant counts only if its date is on or before
     * this day.
     */
    private DateNoTime date = new DateNoTime();

    /**
     * Fills the dashboard for date: energy or purine table, sodium and water, the macro rows, the
     * energy distribution chart and the bar chart. statisticsSummary and dietAssistant must be
     * non-null.
     */
    private void displayEnergyAndNutritionSummaryInternal(double weightKg,
			StatisticsSummary statisticsSummary, TrainingStatisticsSummary trainingStats,
			JobActivityStatisticsSummary jobActivityStats, EventDietAssistant dietAssistant) {
		CcnfPreferences preferences = getAppContext().getPreferences();
		// basic needs
		final ReferenceCriteriaTable basicNeedsRefValues = new ReferenceCriteriaTable(this, weightKg, 0d, true, preferences);
		// The diet assistant adds the difference between its own basic needs and the table's basic
		// needs. This applies only when it is not INACTIVE and its date is on or before the shown
		// date. dietAssistant must be non-null; null training or job stats count as 0.
		final double basicNeedsEnergy = basicNeedsRefValues.getEnergy();
		// job activity energy
		final double jobActivityEnergy = (jobActivityStats == null ? 0.0 : jobActivityStats.getEnergy());
		// training energy
		final double trainingEnergy   = (trainingStats == null ? 0.0 : trainingStats.getEnergy());
        // diet assistant energy
		final double dietAssistantEnergy = (DietAssistantRunStates.INACTIVE.equals(dietAssistant.getRunState()) ? 0d : (dietAssistant.getDate().before(date) || dietAssistant.getDate().equals(date) ? (dietAssistant
				.getBasicEnergyNeeds() - basicNeedsEnergy) : 0d));
		// energy consumed
		final ReferenceCriteriaCalculator refCriteriaCalculator = new ReferenceCriteriaCalculator(this, statisticsSummary,
				1, weightKg, trainingEnergy, jobActivityEnergy, dietAssistantEnergy, preferences);
		final ReferenceCriteriaTable refValues = refCriteriaCalculator.getCalculator();
		// A negative energy value counts as zero consumed, so it cannot raise the remaining
		// energy.
		final double energyValue = Math.max(statisticsSummary.getValue(DaySummaryValueIndices.INDEX_ENERGY), 0);
		// energy need
		final double totalEnergyNeed = (basicNeedsEnergy + jobActivityEnergy + trainingEnergy + dietAssistantEnergy);
		// energy remaining
		final double remainingEnergy = totalEnergyNeed - energyValue;
		// state
		ReferenceCriteriaState referenceCriteriaState = refCriteriaCalculator.ratioState(totalEnergyNeed, energyValue);
		final CcnfEdition edition = getAppContext().getEdition();
		final boolean isFull = CcnfEdition.FULL.equals(edition);
		final boolean isPurine = CcnfEdition.PURINE.equals(edition);
		// date
		displayDate(R.id.dateButton);
		if (isPurine) {
            // purine
            final boolean isPurineDisplayEnabled = preferences.isPurine(this);
            // update purine label
            final int purineLbl = (isPurineDisplayEnabled ? R.string.display_text_purine : R.string.display_text_uricacid);
            final TextView purineLabel = (TextView)findViewById(R.id.purineLabel);
            if (purineLabel != null) {
                purineLabel.setText(purineLbl);
            }
            // - calculate purine:
            double purine = statisticsSummary.getValue(DaySummaryValueIndices.INDEX_PURINE);
            // Without purine display the label reads uric acid. The value and its maximum must
            // both be scaled, or the state would compare mismatched units.
            if (!isPurineDisplayEnabled) {
                purine = ScaleConverter.scaleUp(purine);
            }
            double purineNeedMax = refValues.getPurine();
            if (!isPurineDisplayEnabled) {
                purineNeedMax = ScaleConverter.scaleUp(purineNeedMax);
            }
            displayPurineValue(R.id.purineEditText, R.id.purineTableTextView, R.id.purineRemainTextView,
                    R.id.purineStateIcon, purine, purineNeedMax, FoodValueIndices.INDEX_PURINE
                            .getDefaultWeightUnit(), refCriteriaCalculator.purine().getResourceId());
		}
		else {
            // The basic row folds job activity and diet assistant energy into basic needs, so the
            // rows add up: basic + training − consumed = remaining. Example: basic 1800, job 300,
            // diet −500 and training 400 give a need of 2000. Row one shows 1600, and consuming
            // 1500 leaves 500.
            displayEnergyValue(R.id.basicNeedsEnergyTableTextView, null, basicNeedsEnergy + jobActivityEnergy + dietAssistantEnergy);
            displayEnergyValue(R.id.trainingEnergyTableTextView, "+", trainingEnergy);
            displayEnergyValue(R.id.consumptionEnergyTableTextView, "\u2212", energyValue);
            displayEnergyValue(R.id.remainingEnergyTableTextView, R.id.remainingEnergyTextView, R.id.remainingEnergyStateIcon,
                    remainingEnergy, referenceCriteriaState.getResourceId());
		}
		// Non-purine editions always pass true to the sodium and water rows. The purine edition
		// passes true only with one of the listed pro features.
		final boolean purineProVersion = getAppContext().isProVersion(this, FeatureEnum.FEATURE_FULL_PRO_CLASSIC, FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO);
		// ubersicht Natrium und Wasser
		displaySodiumValue(R.id.natriumLabel, R.id.natriumEditText, R.id.natriumTableTextView, R.id.natriumUnitSpinner, R.id.natriumStateIcon, statisticsSummary
				.getValue(DaySummaryValueIndices.INDEX_NATRIUM), refValues.getSodium(), FoodValueIndices.INDEX_NATRIUM.getDefaultWeightUnit(),
				refCriteriaCalculator.getSodium().getResourceId(), purineProVersion || !isPurine);
		displayWaterInput(statisticsSummary.getValue(DaySummaryValueIndices.INDEX_WATER), refValues.getWater(), VolumeUnit.MILLILITER,
				refCriteriaCalculator.water().getResourceId(), purineProVersion || !isPurine);
		// In the purine edition the fat, carb and protein rows are reused for energy, fructose and
		// alcohol. These labels must match the values written further down.
		final TextView fatLabel = (TextView)findViewById(R.id.fatLabel);
        if (fatLabel != null) {
            fatLabel.setText(isPurine ? R.string.display_text_energy : R.string.display_text_fat);
        }
        final TextView carbLabel = (TextView)findViewById(R.id.carbLabel);
        if (carbLabel != null) {
            carbLabel.setText(isPurine ? R.string.display_text_fructose : R.string.display_text_carb);
        }
        final TextView proteinLabel = (TextView)findViewById(R.id.proteinLabel);
        if (proteinLabel != null) {
            proteinLabel.setText(isPurine ? R.string.display_text_alcohol : R.string.display_text_protein);
        }
        // - values: carbs, proteins, fat, alcohol, fructose etc.
        final double carb = statisticsSummary.getValue(DaySummaryValueIndices.INDEX_CARB);
        final double protein = statisticsSummary.getValue(DaySummaryValueIndices.INDEX_PROTEIN);
        final double fat = statisticsSummary.getValue(DaySummaryValueIndices.INDEX_FAT);
        final double alcohol = statisticsSummary.getValue(DaySummaryValueIndices.INDEX_ALCOHOL);
	    if (isPurine) {
            final double fructose = statisticsSummary.getValue(DaySummaryValueIndices.INDEX_FRUCTOSE);
            // fat/energy
            displayEnergyValue(R.id.fatEditText, "", energyValue);
            // In the purine edition the fat row shows consumed energy against the total need,
            // using the overall energy state.
            displayEnergyValue(R.id.fatTableTextView, R.id.fatUnitSpinner, R.id.fatStateIcon, totalEnergyNeed, referenceCriteriaState
                    .getResourceId());
            // carb/fructose
            displayFructoseValue(R.id.carbEditText, R.id.carbDividerView, R.id.carbUnitSpinner, R.id.carbStateIcon, fructose,
                         FoodValueIndices.INDEX_FRUCTOSE.getDefaultWeightUnit());
            // protein/alcohol
            displayWeightValue(R.id.proteinEditText, R.id.proteinTableTextView, R.id.proteinUnitSpinner, R.id.proteinStateIcon, alcohol,
                           refValues.getAlcohol(), true, FoodValueIndices.INDEX_ALCOHOL.getDefaultWeightUnit(), refCriteriaCalculator.alcohol(this, preferences).getResourceId(), purineProVersion);
            // hide sugar
            final View sugarRowView = findViewById(R.id.sugarRow);
            if (sugarRowView != null) {
                sugarRowView.setVisibility(View.GONE);
            }
		} else {
            // fiber
            final double fiber = statisticsSummary.getValue(DaySummaryValueIndices.INDEX_FIBER);
            // carb/fiber
            double carbFiberValue = carb;
            double carbFiberRef = refValues.getCarb();
            final double fiberRef = refValues.getFiber();
            // - take Carbs include Fiber preference into account:
            final boolean carbsIncludeFiber = preferences.isCarbsIncludeFiber(this);
            // With the fiber preference, a negative fiber value is ignored, and a negative carb
            // value with valid fiber uses fiber alone. Example: carb 200 and fiber 30 give 230.
            // The reference always gets the fiber reference added, so value and limit stay
            // comparable.
            if (carbsIncludeFiber) {
                if (fiber < 0d) {
                    carbFiberValue = carb;
                }
                else {
                    carbFiberValue = (carb < 0d ? fiber : carb + fiber);
                }
                carbFiberRef += fiberRef;
            }
            displayWeightValue(R.id.carbEditText, R.id.carbTableTextView, R.id.carbUnitSpinner, R.id.carbStateIcon, carbFiberValue,
                           carbFiberRef, false, FoodValueIndices.INDEX_CARB.getDefaultWeightUnit(), refCriteriaCalculator.carbohydrateWithFiber(carbsIncludeFiber)
                            .getResourceId(), true);
            // sugar
            final View sugarRowView = findViewById(R.id.sugarRow);
            // Visibility is set both ways on every call, because the same row may have been hidden
            // or shown by an earlier call or by the other edition branch.
            if (sugarRowView != null) {
                if (preferences.isDashboardDisplaysSugar(this)) {
                    sugarRowView.setVisibility(View.VISIBLE);
                    displayWeightValue(R.id.sugarEditText, R.id.sugarTableTextView, R.id.sugarUnitSpinner, R.id.sugarStateIcon, statisticsSummary
                            .getValue(DaySummaryValueIndices.INDEX_SUGAR), refValues.getSugar(), true, FoodValueIndices.INDEX_SUGAR.getDefaultWeightUnit(), refCriteriaCalculator
                            .sugar().getResourceId(), true);
                }
                else {
                    sugarRowView.setVisibility(View.GONE);
                }
            }
            // protein/fat
            displayWeightValue(R.id.proteinEditText, R.id.proteinTableTextView, R.id.proteinUnitSpinner, R.id.proteinStateIcon, protein,
                           refValues.getProtein(), false, FoodValueIndices.INDEX_PROTEIN.getDefaultWeightUnit(), refCriteriaCalculator.protein().getResourceId(), true);
            displayWeightValue(R.id.fatEditText, R.id.fatTableTextView, R.id.fatUnitSpinner, R.id.fatStateIcon, fat, refValues.getFat(), false,
                           FoodValueIndices.INDEX_FAT.getDefaultWeightUnit(), refCriteriaCalculator.fat().getResourceId(), true);
        }
		// ubersicht Oxalsaure
        final View oxalicAcidRowView = findViewById(R.id.oxalicAcidRow);
        if (oxalicAcidRowView != null) {
            // The oxalic acid row appears only in the FULL edition with the feature preference on.
            if (isFull && preferences.isOxalicAcidFeatureEnabled(this)) {
                oxalicAcidRowView.setVisibility(View.VISIBLE);
                displayWeightValue(R.id.oxalicAcidEditText, R.id.oxalicAcidTableTextView, R.id.oxalicAcidUnitSpinner, R.id.oxalicAcidStateIcon,
                        statisticsSummary.getValue(DaySummaryValueIndices.INDEX_OXALIC_ACID), refValues.getOxalicAcid(), true, FoodValueIndices.INDEX_OXALIC_ACID
                                .getDefaultWeightUnit(), refCriteriaCalculator.oxalicAcid().getResourceId(), true);
            }
            else {
                oxalicAcidRowView.setVisibility(View.GONE);
            }
        }
		// DiagramViews.
		// - Energieverteilung
		final MacroSplit.Split split = MacroSplit.calculateSplit(fat, carb, protein, alcohol);
		displayEnergyDistributionValue(R.id.distributionFatEditText, split.getFatPercent());
		displayEnergyDistributionValue(R.id.distributionCarbEditText, split.getCarbPercent());
		displayEnergyDistributionValue(R.id.distributionProteinEditText, split.getProteinPercent());
		displayEnergyDistributionValue(R.id.distributionAlcoholEditText, split.getAlcoholPercent());
		final PieChart pieChart = (PieChart)findViewById(R.id.distributionChartView);
		if (pieChart != null) {
            pieChart.setUsePercentValues(false);
            pieChart.setDescription("");
            pieChart.setDrawHoleEnabled(false);
            pieChart.setDrawCenterText(false);
            pieChart.setRotationAngle(0f);
            pieChart.setRotationEnabled(true);
            pieChart.highlightValues(null);
            // The legend is disabled and its text made transparent, and value text is transparent
            // below. The percentages are shown in their own text fields instead.
            pieChart.getLegend().setTextColor(Color.TRANSPARENT);
            pieChart.getLegend().setEnabled(false);
            pieChart.setNoDataText(getString(R.string.chart_no_data));
            // Four slices, with empty x labels. The entry order must match sliceColorResources:
            // fat, carbs, protein, alcohol.
            int nCount = 4;
            final List<String> xvals = new ArrayList<String>(4);
            for (int iIndex = 0; iIndex < nCount; iIndex++) {
                xvals.add("");
            }
            final List<Entry> yvals = new ArrayList<Entry>(nCount);
            yvals.add(new Entry((float)split.getFatPercent(), 0));
            yvals.add(new Entry((float)split.getCarbPercent(), 1));
            yvals.add(new Entry((float)split.getProteinPercent(), 2));
            yvals.add(new Entry((float)split.getAlcoholPercent(), 3));
            final int[] sliceColorResources = new int[] {
                    R.color.energy_distribution_fat, R.color.energy_distribution_carbs,
                    R.color.energy_distribution_protein, R.color.energy_distribution_alcohol,
            };
            final PieDataSet dataSet = new PieDataSet(yvals, "");
            dataSet.setSliceSpace(0f);
            dataSet.setSelectionShift(0f);
            // The colours are resource ids, resolved through this context.
            dataSet.setColors(sliceColorResources, this);
            final PieData data = new PieData(xvals, dataSet);
            data.setValueTextColor(Color.TRANSPARENT);
            pieChart.setData(data);
            pieChart.invalidate();
		}
		// power bar chart
		final Resources res = getResources();
		int progress;
		int max;
		int progressColor;
		int backgroundColor;
		final ProgressBar progressBar;
		if (isPurine) {
            progressBar = (ProgressBar)findViewById(R.id.purineBarChart);
        }
		else {
            progressBar = (ProgressBar) findViewById(R.id.energyBarChart);
        }
		// The bar is left untouched when resources or the view for this edition are missing.
		if (res != null && progressBar != null) {
			// - density value
			double densityValue;
			boolean scalePurineUp;
			// Purine density for the bar. When intake is within the limit, the lower bound is 60 %
			// of the limit; above the limit, the bound equals the limit. A zero or negative bound
			// or intake gives density 0.
			if (isPurine) {
                scalePurineUp = false;
				final double purineMax = refValues.getPurine();
				final double purine = statisticsSummary.getValue(DaySummaryValueIndices.INDEX_PURINE);
                double purineMin = purineMax;
                if (purine <= purineMax) {
                    purineMin *= 0.6; // 60 % of the maximum
                }
                if (purineMin <= 0d || purine <= 0d) {
                    densityValue = 0d;
                }
                else {
				    // Intake at or under 60 % of the limit gives density purine / purineMax, at
				    // most 0.6, so the bar shows a plain fraction of 1000.
				    if (purine <= purineMin) {
                        densityValue = purine / purineMax;
                    }
				    else {
                        // Intake between 60 % and 100 % of the limit gives density 1 / 0.6, about
                        // 1.667. This always lands in the over-limit branch with a bar maximum of
                        // 1666 and progress set from the raw purine value.
                        if (purine <= purineMax) {
                            scalePurineUp = true;
                            densityValue = purineMax / purineMin;
                        }
				        else {
                            // Over the limit, density is purine / purineMax. Example: 750 against
                            // a limit of 500 gives 1.5.
                            densityValue = purine / purineMin;
                        }
                    }
                }
				// The purine state replaces the energy state, so the bar colours below follow
				// purine rather than energy.
				referenceCriteriaState = refCriteriaCalculator.purine();
            }
			else {
                scalePurineUp = false;
				// A zero or negative need gives density 0 instead of dividing by it.
				densityValue = (totalEnergyNeed > 0.0 ? energyValue / totalEnergyNeed : 0.0);
            }			
			// - progress, maximum and colors:
			if (densityValue <= 1d) {
                final int iFraction = 1000;
                progress = (int) (densityValue * iFraction);
                max = iFraction;
                final int progressColorResource;
                final int backgroundColorResource;
                // ProgressBar:
                switch (referenceCriteriaState) {
                    case GREEN: {
                        // green
                        progressColorResource = R.color.energy_bar_chart_green;
                    }
                    break;
                    case YELLOW:
                    case YELLOW_LOW:
                    case YELLOW_HIGH: {
                        // orange
                        progressColorResource = R.color.energy_bar_chart_yellow;
                    }
                    break;
                    case RED_LOW:
                    case RED_HIGH: {
                        // red
                        progressColorResource = R.color.energy_bar_chart_red;
                    }
                    break;
                    default: {
                        // UNKNOWN:
                        progressColorResource = R.color.energy_bar_chart_background;
                    }
                    break;
                }
                backgroundColorResource = R.color.energy_bar_chart_background;
                // -- set progress colors:
                progressColor = res.getColor(progressColorResource, null);
                backgroundColor = res.getColor(backgroundColorResource, null);
            }
			else {
                // Density larger than max value:
                max = (int)(densityValue * 1000);
				// Over 1.0, the bar maximum grows with the density and the coloured part stays at
				// 1000. Example: density 1.5 gives max 1500 and progress 1000, so the last third
				// shows the overshoot.
				if (isPurine && scalePurineUp) {
                    progress = (int) (10 * statisticsSummary.getValue(DaySummaryValueIndices.INDEX_PURINE));
                }
				else {  // Energy bar chart or Purine bar chart without scalePurineUp:
                    progress = 1000;
                }
                final int progressColorResource;
                final int backgroundColorResource;
                switch (referenceCriteriaState) {
                    case GREEN: {
                        backgroundColorResource = R.color.energy_bar_chart_green;
                    }
                    break;
                    case YELLOW:
                    case YELLOW_LOW:
                    case YELLOW_HIGH: {
                        backgroundColorResource = R.color.energy_bar_chart_yellow;
                    }
                    break;
                    case RED_LOW:
                    case RED_HIGH: {
                        backgroundColorResource = R.color.energy_bar_chart_red;
                    }
                    break;
                    default: {
                        // UNKNOWN:
                        backgroundColorResource = R.color.energy_bar_chart_background;
                    }
                    break;
                }
                // In this branch the colours are swapped. The background carries the state colour
                // for the overshoot. The progress part is green, or yellow for purine in RED_HIGH.
                progressColorResource = (isPurine && ReferenceCriteriaState.RED_HIGH.equals(referenceCriteriaState) ?
                        R.color.energy_bar_chart_yellow : R.color.energy_bar_chart_green);
                // -- set progress colors:
                progressColor = res.getColor(progressColorResource, null);
                backgroundColor = res.getColor(backgroundColorResource, null);
            }
			// Apply changes:
			progressBar.setMax(max);
			progressBar.setProgress(progress);
			// The progress drawable is expected to be a LayerDrawable with progress and background
			// layers. SRC_IN tints only the visible shape of the progress layer. SRC replaces the
			// background layer's pixels with the colour.
			final LayerDrawable layers = (LayerDrawable) progressBar.getProgressDrawable();
			if (layers != null) {
				final Drawable progressDrawable = layers.findDrawableByLayerId(android.R.id.progress);
				if (progressDrawable != null) {
					progressDrawable.setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
				}
				final Drawable backgroundDrawable = layers.findDrawableByLayerId(android.R.id.background);
				if (backgroundDrawable != null) {
					backgroundDrawable.setColorFilter(backgroundColor, PorterDuff.Mode.SRC);
				}
			}
		}
		// Section visibility is read from the preferences on every refresh, so toggling a
		// preference takes effect on the next call.
		final View energyDistributionSectionView = findViewById(R.id.energyDistributionSection);
		if (energyDistributionSectionView != null) {
			energyDistributionSectionView.setVisibility(preferences.isDashboardEnergyDistributionVisible(this) ? View.VISIBLE : View.GONE);
		}
		final View nutritionSectionView = findViewById(R.id.nutritionSection);
		if (nutritionSectionView != null) {
			nutritionSectionView.setVisibility(preferences.isDashboardShortAnalysisVisible(this) ? View.VISIBLE : View.GONE);
		}
	}

}
