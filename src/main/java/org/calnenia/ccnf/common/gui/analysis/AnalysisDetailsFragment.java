/*
 * Fills the analysis screen's nutrition table from one AnalysisDetails result. It shows energy
 * needs, consumption and the remainder, one row per nutrient (current value, reference value, unit
 * and a state icon), and an energy progress bar. onCreateView must run before any refresh, because
 * it sets the energyUnit and unitSystem fields, the section click listener and the saved section
 * states that the row helpers read. The fragment registers as chart listener in onResume and is
 * removed in onStop. The activity hands each result to onChartChanged, which picks a row helper
 * per nutrient by edition and pro status and then re-applies section visibility through
 * updateSectionViews. Preference changes, meal spinner picks and the totals menu toggle call
 * loadReport on the activity.
 */
package org.calnenia.ccnf.common.gui.analysis;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.view.MenuProvider;

import app.analysis.AnalysisDetails;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import datetime.NutritionLabelArranger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.nutrition.SaltConverter;
import app.nutrition.CarbUnitConverter;
import app.nutrition.PurineConverter;

import ads.HouseAdConfig;

import app.myday.MacroRatios;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.AdMobBannerCategories;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.util.InHouseAdConfig;
import org.calnenia.ccnf.common.io.data.DaySummary;
import org.calnenia.ccnf.common.io.data.DaySummaryValueIndices;
import org.calnenia.ccnf.common.io.data.DietAssistantRunStates;
import org.calnenia.ccnf.common.io.data.EventDietAssistant;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.JobActivityStatisticsSummary;
import org.calnenia.ccnf.common.io.data.StatisticsSummary;
import org.calnenia.ccnf.common.io.data.TrainingStatisticsSummary;
import org.calnenia.ccnf.common.io.data.VolumeUnit;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.EnergyUnit;
import org.calnenia.ccnf.common.io.prefs.Meal;
import org.calnenia.ccnf.common.io.prefs.MealConfig;
import org.calnenia.ccnf.common.io.prefs.MealPresets;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;
import org.calnenia.ccnf.common.io.prefs.WwPointsSystem;
import org.calnenia.ccnf.common.logic.analysis.ReferenceCriteriaState;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

import app.dataload.DecimalUtils;
import app.dataload.UnitConverter;

import energy2.ReferenceCriteriaCalculator;
import energy2.ReferenceCriteriaTable;

/**
 * Fragment sub class displaying nutrition details in {@link AnalysisActivity2}.
 */
public class AnalysisDetailsFragment extends AbstractCalneNiaFragment
		implements AnalysisActivity2.ChartListener, SharedPreferences.OnSharedPreferenceChangeListener,
		AdapterView.OnItemSelectedListener {

	/**
	 * Measurement system read from preferences in onCreateView and again in
	 * onSharedPreferenceChanged. The volume helpers switch on it to pick a default volume unit,
	 * and the weight helpers pass it to WeightUnit.getWeightUnitsForNutrient. A switch on a null
	 * enum throws NullPointerException, so no row helper may run before onCreateView has set it.
	 */
	private UnitSystem unitSystem;
	/**
	 * Target unit for every energy figure. All energy values reach the helpers in kcal and are
	 * converted to this unit, and its toString becomes the unit label. It is set together with
	 * unitSystem.
	 */
	private EnergyUnit energyUnit;
	/**
	 * Expanded flag per collapsible section, keyed by section id. An absent key counts as
	 * collapsed everywhere it is read, because the checks use Boolean.TRUE.equals. onCreateView
	 * fills the map from preferences only while it is empty, so states kept by this fragment
	 * instance survive a view rebuild without a preference read.
	 */
	private final Map<Integer,Boolean> sectionStates = new ConcurrentHashMap<>();
	/**
	 * One listener shared by every section icon and label. updateSectionViews tags those views
	 * with their section id, which is how the listener knows which section was tapped. It is
	 * created in onCreateView, so views wired before that would get a null listener.
	 */
	private SectionClickListener sectionClickListener;

	/**
	 * OnClickListener for the expand/collapse icons and labels of the sections.
	 */
	private final class SectionClickListener implements View.OnClickListener {
		/**
		 * Toggles the tapped section, writes the full set of section states to preferences and
		 * redraws the section rows. The order matters: the map changes first, so both the saved
		 * array and updateSectionViews see the new state.
		 */
		@Override
		public void onClick(final View view) {
			// The tag is the section id set in updateSectionViews; a view without a tag is
			// ignored, so stray clicks do nothing.
			final Integer sectionId = (Integer) view.getTag();
			if (sectionId != null) {
				final AnalysisActivity2 activity = getAnalysisActivity();
				// Skips the work once the activity is finishing or the fragment is detached, since
				// the preference write and the view update both need a live activity.
				if (activity != null && !activity.isFinishing() && !isDetached()) {
					final AnalysisCollapsableSections section =
							AnalysisCollapsableSections.getSectionForId(sectionId);
					if (section != null) {
						// compute flips atomically on the concurrent map. An absent entry or FALSE
						// becomes TRUE, and TRUE becomes FALSE, so the first tap on a never-stored
						// section expands it.
						sectionStates.compute(section.getId(),
								(id, value) -> Boolean.TRUE.equals(value) ? Boolean.FALSE : Boolean.TRUE);
						// The array is indexed by section id, so ids must run from 0 to
						// values().length - 1; any larger id would throw
						// ArrayIndexOutOfBoundsException here. Sections absent from the map are
						// stored as false.
						final boolean[] values = new boolean[AnalysisCollapsableSections.values().length];
						for (final AnalysisCollapsableSections sec : AnalysisCollapsableSections.values()) {
							final Boolean sectionState = sectionStates.get(sec.getId());
							values[sec.getId()] = Boolean.TRUE.equals(sectionState);
						}
						final CcnfPreferences preferences = activity.getAppContext().getPreferences();
						// Saves the same array shape that onCreateView reads back through
						// getAnalysisSectionsExpandCollapseArray when sectionStates starts empty.
						preferences.setAnalysisSectionsExpandCollapseArray(activity, values);

						// Redraws the icons and row visibility at once, without waiting for the
						// next report.
						updateSectionViews();
					}
				}
			}
		}
	}

	/**
	 * Moves the meal spinner back to its first entry. onItemSelected posts this after a non-pro
	 * user picks another meal.
	 */
	private void resetMealSpinner() {
		final View fragmentView = getFragmentView();
		if (fragmentView != null) {
			final Spinner spinner = fragmentView.findViewById(R.id.mealSpinner);
			if (spinner != null) {
				// Index 0 is the whole-day meal that setupMealSpinner puts first. If this
				// selection fires onItemSelected again for a non-pro user, position 0 shows no
				// warning and posts nothing, so the reset cannot loop.
				spinner.setSelection(0);
			}
		}
	}

	/**
	 * Turns a per-day reference value into a total for the period when totals are shown. With
	 * displayTotals true, 2000 over 7 days gives 14000. With displayTotals false the value passes
	 * through unchanged.
	 */
	private double scaleForDays(final double sourceValue, final int numberOfDays, final boolean displayTotals) {
		final double result;
		// Zero and negative values are returned as they are, so a negative marker such as -1 is
		// never multiplied into a larger negative number.
		if (sourceValue <= 0.0 || !displayTotals) {
			result = sourceValue;
		} else {
			result = sourceValue * numberOfDays;
		}
		return result;
	}

	/**
	 * Draws the energy bar from the ratio of consumption to reference and tints it by the energy
	 * criteria state. Both arguments must use the same scale: onChartChanged passes totals in sum
	 * mode and per-day values otherwise.
	 */
	private void updateEnergyBar(final double referenceValue, final double consumptionValue,
			final ReferenceCriteriaState referenceCriteriaState) {
		final Resources resources = getResources();
		// Goes through the fragment's own findViewById; a layout without the bar simply skips the
		// drawing.
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.energyBarChart);
		if (progressBar != null) {
			final int progressColor;
			final int backgroundColor;
			final int maxValue;
			final int progress;
			final double value;
			// A reference of zero or less would divide by zero, so the ratio falls back to 0 and
			// the bar shows empty.
			if (referenceValue > 0.0) {
				value = consumptionValue / referenceValue;
			} else {
				value = 0.0;
			}
			// Up to 100 %, the bar runs on a fixed scale of 1000 steps. The filled part takes the
			// state color and the rest stays in the neutral background color.
			if (value <= 1.0) {
				maxValue = 1000;
				// Example: 1500 consumed against 2000 gives ratio 0.75, so progress is 750 of
				// 1000.
				progress = (int) (value * maxValue);
				final int colorId;
				switch (referenceCriteriaState) {
				case GREEN:
					colorId = R.color.energy_bar_chart_green;
					break;
				case RED_HIGH:
				case RED_LOW:
					colorId = R.color.energy_bar_chart_red;
					break;
				case YELLOW:
				case YELLOW_HIGH:
				case YELLOW_LOW:
					colorId = R.color.energy_bar_chart_yellow;
					break;
				case UNKNOWN:
				default:
					colorId = R.color.energy_bar_chart_background;
					break;
				}
				// The null theme argument makes getColor resolve the color without a theme.
				progressColor = resources.getColor(colorId, null);
				backgroundColor = resources.getColor(R.color.energy_bar_chart_background, null);
			} else {
				// Above 100 %, the scale grows with the ratio. Example: 2500 against 2000 gives
				// 1.25, so max becomes 1250.
				maxValue = (int) (value * 1000);
				final int colorId;
				switch (referenceCriteriaState) {
				case GREEN:
					colorId = R.color.energy_bar_chart_green;
					break;
				case RED_HIGH:
				case RED_LOW:
					colorId = R.color.energy_bar_chart_red;
					break;
				case YELLOW:
				case YELLOW_HIGH:
				case YELLOW_LOW:
					colorId = R.color.energy_bar_chart_yellow;
					break;
				case UNKNOWN:
				default:
					colorId = R.color.energy_bar_chart_background;
					break;
				}
				// With progress 1000 of 1250, the green part fills 80 %, the share up to the
				// reference. The remaining 20 % is the overshoot, drawn in the background layer
				// with the state's color.
				progress = 1000;
				progressColor = resources.getColor(R.color.energy_bar_chart_green, null);
				backgroundColor = resources.getColor(colorId, null);
			}
			// setMax comes before setProgress because ProgressBar clamps progress to the current
			// max. In the reverse order, a progress of 1000 could be cut to an older, smaller max.
			progressBar.setMax(maxValue);
			progressBar.setProgress(progress);
			final Drawable progressDrawable = progressBar.getProgressDrawable();
			// The cast needs the layout's progress drawable to be a LayerDrawable with progress
			// and background layers. Otherwise this line throws, or the lookups below return null.
			final LayerDrawable layerDrawable = (LayerDrawable) progressDrawable;
			final Drawable progressLayerDrawable = layerDrawable.findDrawableByLayerId(android.R.id.progress);
			// SRC_IN recolors only the opaque pixels of the progress layer, so its shape stays
			// intact.
			progressLayerDrawable.setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
			final Drawable backgroundLayerDrawable = layerDrawable.findDrawableByLayerId(android.R.id.background);
			// SRC paints the filter color over the whole background layer regardless of that
			// layer's alpha.
			backgroundLayerDrawable.setColorFilter(backgroundColor, PorterDuff.Mode.SRC);
		}

	}

	/**
	 * Applies sectionStates to the views. It sets each section's arrow icon, wires the icon and
	 * label to sectionClickListener, shows or hides the section's rows, and pads the header's
	 * middle text when every section is collapsed. onChartChanged calls it last, so for any row
	 * listed under a section, the visibility set here is the one that remains.
	 */
	private void updateSectionViews() {
		final AnalysisActivity2 activity = getAnalysisActivity();
		if (activity != null && !activity.isFinishing()) {
			final View fragmentView = getFragmentView();
			if (fragmentView != null) {
				boolean allCollapsed = true;
				for (final AnalysisCollapsableSections section : AnalysisCollapsableSections.values()) {
					// A section with no stored state is treated as collapsed.
					final Boolean isExpanded = sectionStates.get(section.getId());
					final boolean isExpandedAsBool = Boolean.TRUE.equals(isExpanded);
					// Stays true only if no section is expanded; the header padding below depends
					// on it.
					allCollapsed &= !isExpandedAsBool;
					final ImageView imageView = (ImageView) fragmentView.findViewById(section.getIconId());
					if (imageView != null) {
						final int iconId;
						// An expanded section shows the up arrow and a collapsed one the down
						// arrow.
						if (isExpandedAsBool) {
							iconId = R.drawable.navigate_up_white;
						} else {
							iconId = R.drawable.navigate_down_white;
						}
						// A missing drawable is only logged, so one bad icon does not stop the
						// remaining sections from updating.
						try {
							imageView.setBackgroundResource(iconId);
						} catch (final Resources.NotFoundException nfe) {
							Log.e("AnalysisDetailsFragment", "Unable to find resource for ID " + iconId);
						}
						// This tag is what SectionClickListener reads to find the section.
						imageView.setTag(section.getId());
						imageView.setOnClickListener(sectionClickListener);
					}

					final TextView textView = (TextView) fragmentView.findViewById(section.getLabelId());
					if (textView != null) {
						textView.setTag(section.getId());
						textView.setOnClickListener(sectionClickListener);
					}
					// Sections without ingredient rows still get their icon and label wired above;
					// only the row visibility is skipped.
					final List<Integer> ingredientsRowIds = section.getIngredientRowIds();
					if (ingredientsRowIds != null && !ingredientsRowIds.isEmpty()) {
						final CcnfEdition edition = activity.getAppContext().getEdition();
						for (final Integer ingredientRowId : ingredientsRowIds) {
							final View viewForSection = fragmentView.findViewById(ingredientRowId);
							if (viewForSection != null) {
								final int visibility;
								// The meal energy row also needs a selected meal on the activity.
								// Without one it stays hidden even when its section is expanded,
								// which matches onChartChanged hiding it when no meal is set.
								if (ingredientRowId == R.id.mealEnergyRow) {
									// exception: "Meal energy" needs to be handled separately
									final Meal meal = activity.getSelectedMeal();
									if (isExpandedAsBool && meal != null && NutritionLabelArranger.getInstance()
											.isRowVisible(ingredientRowId, edition)) {
										visibility = View.VISIBLE;
									} else {
										visibility = View.GONE;
									}
								} else if (ingredientRowId == R.id.oxalicAcidRow) {
									// exception: "oxalic acid" needs to be handled separately
									final boolean hasOxalicAcid = activity.getAppContext().getPreferences()
											.isOxalicAcidFeatureEnabled(activity);
									if (isExpandedAsBool && hasOxalicAcid && NutritionLabelArranger
											.getInstance().isRowVisible(ingredientRowId, edition)) {
										visibility = View.VISIBLE;
									} else {
										visibility = View.GONE;
									}
								} else {
									// For every other row, the section must be expanded and
									// NutritionLabelArranger must allow the row for this edition.
									if (isExpandedAsBool && NutritionLabelArranger.getInstance()
											.isRowVisible(ingredientRowId, edition)) {
										visibility = View.VISIBLE;
									} else {
										visibility = View.GONE;
									}
								}
								// This overrides any visibility set on the same row earlier in
								// onChartChanged.
								viewForSection.setVisibility(visibility);
							}
						}
					}
				}
				// Builds the header's middle text from refcriteria_middle_of.
				final TextView middleText = fragmentView.findViewById(R.id.headerMiddleTextView);
				if (middleText != null) {
					final StringBuilder builder = new StringBuilder();
					// When all sections are collapsed, the text gets four spaces on each side;
					// otherwise it is used bare.
					if (allCollapsed) {
						builder.append("    ");
					}
					builder.append(getString(R.string.refcriteria_middle_of));
					if (allCollapsed) {
						builder.append("    ");
					}
					middleText.setText(builder.toString());
				}
			}
		}
	}

	/**
	 * Get the {@link AnalysisActivity2} parent activity.
	 * 
	 * @return parent activity
	 */
	private AnalysisActivity2 getAnalysisActivity() {
		// Returns null while the fragment has no activity. A host that is not AnalysisActivity2
		// would throw ClassCastException here.
		return (AnalysisActivity2) getActivity();
	}

	/**
	 * Fills a carb-unit row that shows both the current value and a reference value, as used for
	 * pro, full and purine editions. carbUnitBase10 picks the display_text_ke strings; otherwise
	 * the display_text_be strings are used. The view behind unitSpinnerId is written as a
	 * TextView.
	 */
	private void setBeRowWithReference(final boolean carbUnitBase10, final int labelTextViewId,
			final int currentEditTextId, final int referenceTableTextViewId, final int unitSpinnerId,
			final int stateImageViewId, final double currentValue, final double referenceValue,
			final int resourceId) {
		final View fragmentView = getFragmentView();
		if (fragmentView == null) {
			return;
		}
		String currentString;
		String referenceString;
		// The label and the unit text always switch together, so a row can never show one unit
		// family's label with the other's unit.
		if (carbUnitBase10) {
			((TextView) fragmentView.findViewById(labelTextViewId)).setText(R.string.display_text_ke);
			((TextView) fragmentView.findViewById(unitSpinnerId)).setText(R.string.display_text_ke_unit);
		} else {
			((TextView) fragmentView.findViewById(labelTextViewId)).setText(R.string.display_text_be);
			((TextView) fragmentView.findViewById(unitSpinnerId)).setText(R.string.display_text_be_unit);
		}
		// The current value goes through formatClamped and the reference through format, both with
		// precision argument 1. The same pairing recurs in most row helpers.
		currentString = DecimalUtils.formatClamped(currentValue, 1, false);
		referenceString = DecimalUtils.format(referenceValue, 1, false);
		((TextView) fragmentView.findViewById(currentEditTextId)).setText(currentString);
		((TextView) fragmentView.findViewById(referenceTableTextViewId)).setText(referenceString);
		((ImageView) fragmentView.findViewById(stateImageViewId)).setImageResource(resourceId);
	}

	/**
	 * Shows an energy amount, given in kcal, in the unit from the energyUnit field, and writes
	 * that unit's name into the unit view.
	 */
	private void setEnergyKcal(final int textViewId, final int unitSpinnerId, final double energyValue) {
		final View fragmentView = getFragmentView();
		if (fragmentView == null) {
			return;
		}

		// Negative energy is shown as 0, so a consumption or need below zero never appears with a
		// minus sign here.
		final double adjustedEnergyValue = Math.max(energyValue, 0.0);

		// Conversion always starts from kcal; only the target unit depends on the preference.
		final double convertedEnergyValue =
				UnitConverter.convertEnergy(adjustedEnergyValue, EnergyUnit.KCAL, this.energyUnit);

		final String editTextString = DecimalUtils.formatClamped(convertedEnergyValue, 1, false);

		((TextView) fragmentView.findViewById(textViewId)).setText(editTextString);
		((TextView) fragmentView.findViewById(unitSpinnerId)).setText(this.energyUnit.toString());
	}

	/**
	 * Shows an energy amount with an explicit sign text and writes the magnitude separately.
	 * onChartChanged uses it for the diet adjustment, which can be an increase or a decrease.
	 */
	private void setSignedEnergy(final int signTextViewId, final int textViewId, final int unitSpinnerId,
			final double energyValue) {
		final View fragmentView = getFragmentView();
		if (fragmentView == null) {
			return;
		}

		// Zero counts as non-negative and gets the plus string.
		final String signString = getString(energyValue < 0.0 ? R.string.refcriteria_minus : R.string.refcriteria_plus);

		// Example: -300 kcal gives the minus string in the sign view and 300 kcal, converted to
		// energyUnit, in the value view.
		final double absoluteEnergyValue = Math.abs(energyValue);
		
		final double convertedEnergyValue =
				UnitConverter.convertEnergy(absoluteEnergyValue, EnergyUnit.KCAL, this.energyUnit);

		final String editTextString = DecimalUtils.formatClamped(convertedEnergyValue, 1, false);

		((TextView) fragmentView.findViewById(signTextViewId)).setText(signString);
		((TextView) fragmentView.findViewById(textViewId)).setText(editTextString);
		((TextView) fragmentView.findViewById(unitSpinnerId)).setText(this.energyUnit.toString());
	}

	/**
	 * Shows the remaining energy, meaning need minus consumption, with a leading minus when
	 * consumption exceeds the need, and sets the energy state icon.
	 */
	private void setRemainingEnergy(final int textViewId, final int unitSpinnerId, final int stateImageViewId,
			final double energyValue, final int resourceId) {
		final View fragmentView = getFragmentView();
		if (fragmentView == null) {
			return;
		}
		
		String signString = "";
		double absEnergyValue = energyValue;
		// The value is flipped to its magnitude first; the sign, if any, is kept as separate text.
		if (absEnergyValue < 0.0) {
			absEnergyValue = -absEnergyValue;
			// The minus appears only when the deficit is at least 0.05 kcal. The check runs on the
			// kcal value, before conversion to energyUnit.
			if (absEnergyValue >= 0.05) {
				signString = getString(R.string.refcriteria_minus);
			}
		}
		final double convertedEnergyValue =
				UnitConverter.convertEnergy(absEnergyValue, EnergyUnit.KCAL, this.energyUnit);
		final String energyString = DecimalUtils.formatClamped(convertedEnergyValue, 1, false);

		// Sign and number are joined into one string because this row has no separate sign view,
		// unlike setSignedEnergy.
		final String editTextString = signString + energyString;

		((TextView) fragmentView.findViewById(textViewId)).setText(editTextString);
		((TextView) fragmentView.findViewById(unitSpinnerId)).setText(this.energyUnit.toString());
		((ImageView) fragmentView.findViewById(stateImageViewId)).setImageResource(resourceId);
	}

	/**
	 * Writes the display_value_pro string into both the current and the reference field, and sets
	 * the state icon. The non-pro branch of the fat-ratio row uses it.
	 */
	private void setProValue(final int currentEditTextId, final int referenceTableTextViewId, final int stateIconId,
			final int stateIconResId) {
		final View fragmentView = getFragmentView();
		if (fragmentView == null) {
			return;
		}
		((TextView) fragmentView.findViewById(currentEditTextId)).setText(R.string.display_value_pro);
		((TextView) fragmentView.findViewById(referenceTableTextViewId)).setText(R.string.display_value_pro);
		((ImageView) fragmentView.findViewById(stateIconId)).setImageResource(stateIconResId);
	}

	/**
	 * Shows a volume with the display_value_pro string as reference text. The display unit is
	 * chosen from the reference value and the unit system, and only the current value is converted
	 * into it.
	 */
	private void setVolumeRow(final int currentEditTextId, final int referenceTableTextViewId, final int unitSpinnerId,
			final int stateImageViewId, final double currentValue, final double referenceValue,
			final VolumeUnit volumeUnit, final int resourceId) {
		// A null unit throws even when the view is gone, so the precondition is checked on every
		// call.
		if (volumeUnit == null) {
			throw new IllegalArgumentException("volumeUnit was null");
		}
		final View fragmentView = getFragmentView();
		if (fragmentView == null) {
			return;
		}
		final VolumeUnit defaultVolumeUnit;
		// METRIC defaults to litres, IMPERIAL to imperial fluid ounces, and any other system to US
		// fluid ounces.
		switch (unitSystem) {
		case METRIC:
			defaultVolumeUnit = VolumeUnit.LITER;
			break;
		case IMPERIAL:
			defaultVolumeUnit = VolumeUnit.IM_FLUID_OUNCE;
			break;
		default:
			defaultVolumeUnit = VolumeUnit.US_FLUID_OUNCE;
			break;
		}
		final VolumeUnit displayVolumeUnit =
				UnitConverter.pickVolumeUnit(referenceValue, volumeUnit, defaultVolumeUnit);
		final double volumeInDisplayUnit = UnitConverter.convertVolume(currentValue, volumeUnit, displayVolumeUnit);
		final String currentEditTextString = DecimalUtils.formatClamped(volumeInDisplayUnit, 1, false);

		// Only the reference text is fixed; the unit chosen from the reference still applies to
		// the current value.
		final String referenceTableTextString = getString(R.string.display_value_pro);

		((TextView) fragmentView.findViewById(currentEditTextId)).setText(currentEditTextString);
		((TextView) fragmentView.findViewById(referenceTableTextViewId)).setText(referenceTableTextString);
		((TextView) fragmentView.findViewById(unitSpinnerId)).setText(displayVolumeUnit.toString());
		((ImageView) fragmentView.findViewById(stateImageViewId)).setImageResource(resourceId);
	}

	/**
	 * Fills the purine row. The purine preference decides whether values are shown as purine or
	 * converted to uric acid, and the label follows the same choice. The reference always gets a
	 * leading "<", marking it as an upper limit. It returns early while the activity is finishing
	 * or the view is gone.
	 */
	private void setPurineRow(final int labelResourceId, final int currentEditTextId,
			final int referenceTableTextViewId, final int unitSpinnerId, final int stateImageViewId,
			final double currentValue, final double referenceValue, final int resourceId) {

		final AnalysisActivity2 activity = getAnalysisActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		final View fragmentView = getFragmentView();
		if (fragmentView == null) {
			return;
		}
		// Read on every refresh, so switching the preference takes effect with the next report.
		final boolean purine = activity.getAppContext().getPreferences().isPurine(activity);
		final int labelValue = purine ? R.string.display_text_purine : R.string.display_text_uricacid;
		// The label is looked up through the fragment's findViewById and used directly, so the
		// layout must contain it.
		final TextView textView = (TextView) findViewById(labelResourceId);
		textView.setText(labelValue);

		double newCurrentValue = currentValue;
		double newReferenceValue = referenceValue;

		// Only positive values are converted to uric acid; zero and negative markers pass
		// unchanged. In purine mode no conversion happens at all.
		if (!(currentValue <= 0.0) && !purine) {
			newCurrentValue = PurineConverter.purineToUricAcid(newCurrentValue);
		}
		if (!(referenceValue <= 0.0) && !purine) {
			newReferenceValue = PurineConverter.purineToUricAcid(newReferenceValue);
		}

		// The source unit is always purine's default unit, even after conversion to uric acid.
		final WeightUnit defaultWeightUnit = FoodValueIndices.INDEX_PURINE.getDefaultWeightUnit();
		WeightUnit weightUnit = defaultWeightUnit;

		// With unit adjustment on, the display unit is picked from the converted reference.
		// Otherwise the default unit stays.
		if (activity.getAppContext().getPreferences().isAdjustWeightUnits(activity)) {
			weightUnit = UnitConverter.pickWeightUnit(newReferenceValue, defaultWeightUnit,
					WeightUnit.getWeightUnitsForNutrient(unitSystem));
		}
		final double purineDisplayValue =
				UnitConverter.convertWeight(newCurrentValue, defaultWeightUnit, weightUnit);

		final String currentEditTextString = DecimalUtils.formatClamped(purineDisplayValue, 1, false);
		// The reference uses format rather than formatClamped and gets the "<" prefix in front.
		final String referenceTableTextString = "<" + DecimalUtils.format(
				UnitConverter.convertWeight(newReferenceValue, defaultWeightUnit, weightUnit), 1, false);

		((TextView) fragmentView.findViewById(currentEditTextId)).setText(currentEditTextString);
		((TextView) fragmentView.findViewById(referenceTableTextViewId)).setText(referenceTableTextString);
		((TextView) fragmentView.findViewById(unitSpinnerId)).setText(weightUnit.toString());
		((ImageView) fragmentView.findViewById(stateImageViewId)).setImageResource(resourceId);

	}

	/**
	 * Fills the fat ratio row computed by MacroRatios. It has no unit view, and values are shown
	 * with precision argument 2 instead of 1.
	 */
	private void setSkaldemanRow(final int currentEditTextId, final int referenceTableTextViewId,
			final int stateImageViewId, final double currentValue, final double referenceValue, final int resourceId) {
		final View fragmentView = getFragmentView();
		if (fragmentView == null) {
			return;
		}
		final String currentEditTextString;
		// A negative ratio reads "---" instead of a number; the same rule applies to the reference
		// below.
		if (currentValue < 0.0) {
			currentEditTextString = "---";
		} else {
			// Precision 2 here, while every other row in this class uses 1.
			currentEditTextString = DecimalUtils.formatClamped(currentValue, 2, false);
		}
		final String referenceTableTextString;
		if (referenceValue < 0.0) {
			referenceTableTextString = "---";
		} else {
			referenceTableTextString = DecimalUtils.format(referenceValue, 2, false);
		}
		((TextView) fragmentView.findViewById(currentEditTextId)).setText(currentEditTextString);
		((TextView) fragmentView.findViewById(referenceTableTextViewId)).setText(referenceTableTextString);
		((ImageView) fragmentView.findViewById(stateImageViewId)).setImageResource(resourceId);
	}

	/**
	 * Fills the sodium row for pro editions with a real reference. With the salt preference on,
	 * the label switches to salt and both values go through SaltConverter.sodiumToSalt before the
	 * unit choice.
	 */
	private void setSaltRow(final int labelResourceId, final int currentEditTextId,
			final int referenceTableTextViewId, final int unitSpinnerId, final int stateImageViewId,
			final double currentValue, final double referenceValue, final WeightUnit weightUnit, final int resourceId) {
		// The null check comes before the activity and view checks, so a bad call fails even on a
		// finishing screen.
		if (weightUnit == null) {
			throw new IllegalArgumentException("weightUnit was null");
		}

		final AnalysisActivity2 activity = getAnalysisActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}

		final View fragmentView = getFragmentView();
		if (fragmentView == null) {
			return;
		}

		final boolean salt = activity.getAppContext().getPreferences().isSalt(activity);
		final int labelValue = salt ? R.string.display_text_salt : R.string.display_text_natrium;
		final TextView textView = fragmentView.findViewById(labelResourceId);
		if (textView != null) {
			textView.setText(labelValue);
		}

		// convert the sodium values for the salt display
		double newCurrentValue = salt ? SaltConverter.sodiumToSalt(currentValue) : currentValue;
		// Unlike the purine row, the conversion has no sign check, so negative values are
		// converted as well.
		double newReferenceValue =
				salt ? SaltConverter.sodiumToSalt(referenceValue) : referenceValue;
		// With unit adjustment on, the unit comes from the converted reference. Without it, salt
		// is shown in grams and sodium in the given unit.
		final WeightUnit preferredWeightUnit;
		if (activity.getAppContext().getPreferences().isAdjustWeightUnits(activity)) {
			preferredWeightUnit = UnitConverter.pickWeightUnit(newReferenceValue, weightUnit,
					WeightUnit.getWeightUnitsForNutrient(unitSystem));
		} else {
			preferredWeightUnit = salt ? WeightUnit.GRAM : weightUnit;
		}

		// Both converted values are still expressed in weightUnit, so the conversion to the
		// display unit starts from weightUnit.
		final String currentEditTextString = DecimalUtils.formatClamped(
				UnitConverter.convertWeight(newCurrentValue, weightUnit, preferredWeightUnit), 1, false);
		final String referenceTableTextString = DecimalUtils.format(
				UnitConverter.convertWeight(newReferenceValue, weightUnit, preferredWeightUnit), 1, false);

		((TextView) fragmentView.findViewById(currentEditTextId)).setText(currentEditTextString);
		((TextView) fragmentView.findViewById(referenceTableTextViewId)).setText(referenceTableTextString);
		((TextView) fragmentView.findViewById(unitSpinnerId)).setText(preferredWeightUnit.toString());
		((ImageView) fragmentView.findViewById(stateImageViewId)).setImageResource(resourceId);

	}

	/**
	 * Fills the water row for editions with a reference. It uses the same unit choice as
	 * setVolumeRow, but shows the real reference value converted into the display unit.
	 */
	private void setWaterRow(final int currentEditTextId, final int referenceTableTextViewId, final int unitSpinnerId,
			final int stateImageViewId, final double currentValue, final double referenceValue,
			final VolumeUnit volumeUnit, final int resourceId) {
		if (volumeUnit == null) {
			throw new IllegalArgumentException("volumeUnit was null");
		}
		final View fragmentView = getFragmentView();
		if (fragmentView == null) {
			return;
		}
		final VolumeUnit defaultVolumeUnit;
		switch (unitSystem) {
		case METRIC:
			defaultVolumeUnit = VolumeUnit.LITER;
			break;
		case IMPERIAL:
			defaultVolumeUnit = VolumeUnit.IM_FLUID_OUNCE;
			break;
		default:
			defaultVolumeUnit = VolumeUnit.US_FLUID_OUNCE;
			break;
		}
		// The unit picked from the reference is applied to both the current and the reference
		// value, so both numbers share one unit label.
		final VolumeUnit displayVolumeUnit =
				UnitConverter.pickVolumeUnit(referenceValue, volumeUnit, defaultVolumeUnit);
		final double currentDisplayValue = UnitConverter.convertVolume(currentValue, volumeUnit, displayVolumeUnit);
		final double referenceDisplayValue =
				UnitConverter.convertVolume(referenceValue, volumeUnit, displayVolumeUnit);
		final String currentEditTextString = DecimalUtils.formatClamped(currentDisplayValue, 1, false);
		final String referenceTableTextString = DecimalUtils.format(referenceDisplayValue, 1, false);

		((TextView) fragmentView.findViewById(currentEditTextId)).setText(currentEditTextString);
		((TextView) fragmentView.findViewById(referenceTableTextViewId)).setText(referenceTableTextString);
		((TextView) fragmentView.findViewById(unitSpinnerId)).setText(displayVolumeUnit.toString());
		((ImageView) fragmentView.findViewById(stateImageViewId)).setImageResource(resourceId);

	}

	/**
	 * Fills a nutrient row with a real reference and returns the unit it displayed. onChartChanged
	 * keeps that returned unit for sugar so the fructose row can use the same one.
	 */
	private WeightUnit setWeightRow(final int currentEditTextId, final int referenceTableTextViewId,
			final int unitSpinnerId, final int stateImageViewId, final double currentValue,
			final double referenceValue, final boolean referenceIsLimit, final WeightUnit weightUnit,
			final int resourceId) {
		if (weightUnit == null) {
			throw new IllegalArgumentException("weightUnit was null");
		}

		// The early returns hand back the input unit, so a caller that keeps the result never gets
		// null.
		final AnalysisActivity2 activity = getAnalysisActivity();
		if (activity == null || activity.isFinishing()) {
			return weightUnit;
		}

		final View fragmentView = getFragmentView();
		if (fragmentView == null) {
			return weightUnit;
		}

		// Unit adjustment picks from the reference value, so current and reference share the unit
		// best suited to the reference's size.
		final WeightUnit preferredWeightUnit;
		if (activity.getAppContext().getPreferences().isAdjustWeightUnits(activity)) {
			preferredWeightUnit = UnitConverter.pickWeightUnit(referenceValue, weightUnit,
					WeightUnit.getWeightUnitsForNutrient(unitSystem));
		} else {
			preferredWeightUnit = weightUnit;
		}

		final String currentEditTextString = DecimalUtils.formatClamped(
				UnitConverter.convertWeight(currentValue, weightUnit, preferredWeightUnit), 1, false);
		final String referenceTableTextString = DecimalUtils.format(
				UnitConverter.convertWeight(referenceValue, weightUnit, preferredWeightUnit), 1, false);

		// When referenceIsLimit is true, the reference text gets a leading "<". Callers use this
		// for upper limits such as sugar, cholesterol, saturated fat and alcohol.
		final String prefix = referenceIsLimit ? "<" : "";
		final String referenceTableTextDisplayString = prefix + referenceTableTextString;

		((TextView) fragmentView.findViewById(currentEditTextId)).setText(currentEditTextString);
		((TextView) fragmentView.findViewById(referenceTableTextViewId)).setText(referenceTableTextDisplayString);
		((TextView) fragmentView.findViewById(unitSpinnerId)).setText(preferredWeightUnit.toString());
		((ImageView) fragmentView.findViewById(stateImageViewId)).setImageResource(resourceId);
		// The unit actually written to the unit view.
		return preferredWeightUnit;

	}

	/**
	 * Fills the starch row, which has a current value only: no reference text is written, and the
	 * state icon is cleared to the empty drawable.
	 */
	private void setStarchRow(final int currentEditTextId, final int unitSpinnerId, final int stateImageViewId,
			final double currentValue, final WeightUnit weightUnit) {
		if (weightUnit == null) {
			throw new IllegalArgumentException("weightUnit was null");
		}

		final AnalysisActivity2 activity = getAnalysisActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}

		final View fragmentView = getFragmentView();
		if (fragmentView == null) {
			return;
		}

		final WeightUnit preferredWeightUnit;
		// With no reference available, unit adjustment picks from the current value itself.
		if (activity.getAppContext().getPreferences().isAdjustWeightUnits(activity)) {
			preferredWeightUnit = UnitConverter.pickWeightUnit(currentValue, weightUnit,
					WeightUnit.getWeightUnitsForNutrient(unitSystem));
		} else {
			preferredWeightUnit = weightUnit;
		}

		final String currentEditTextString = DecimalUtils.formatClamped(
				UnitConverter.convertWeight(currentValue, weightUnit, preferredWeightUnit), 1, false);

		((TextView) fragmentView.findViewById(currentEditTextId)).setText(currentEditTextString);
		((TextView) fragmentView.findViewById(unitSpinnerId)).setText(preferredWeightUnit.toString());
		((ImageView) fragmentView.findViewById(stateImageViewId))
				.setImageResource(org.calnenia.android.common.R.drawable.empty);

	}

	/**
	 * Fills the fructose row in a unit the caller chooses. onChartChanged passes the unit picked
	 * for sugar, so the two rows line up.
	 */
	private void setFructoseRow(final int currentEditTextId, final int unitSpinnerId, final int stateImageViewId,
			final double currentValue, final WeightUnit weightUnit, final WeightUnit displayWeightUnit) {
		if (weightUnit == null) {
			throw new IllegalArgumentException("weightUnit was null");
		}

		if (displayWeightUnit == null) {
			throw new IllegalArgumentException("displayWeightUnit was null");
		}

		final View fragmentView = getFragmentView();
		if (fragmentView == null) {
			return;
		}

		// No unit-adjustment check happens here, because the unit decision was already made for
		// the sugar row.
		final double value = UnitConverter.convertWeight(currentValue, weightUnit, displayWeightUnit);

		final String currentEditTextString = DecimalUtils.formatClamped(value, 1, false);

		((TextView) fragmentView.findViewById(currentEditTextId)).setText(currentEditTextString);
		((TextView) fragmentView.findViewById(unitSpinnerId)).setText(displayWeightUnit.toString());
		((ImageView) fragmentView.findViewById(stateImageViewId))
				.setImageResource(org.calnenia.android.common.R.drawable.empty);

	}

	/**
	 * Fills a carb-unit row without a reference. It uses the same label and unit switch as
	 * setBeRowWithReference, and the reference field gets the display_value_pro string.
	 */
	private void setBeRow(final boolean carbUnitBase10, final int labelTextViewId, final int currentEditTextId,
			final int referenceTableTextViewId, final int unitTextViewId, final int stateImageViewId,
			final double currentValue, final int resourceId) {
		final View fragmentView = getFragmentView();
		if (fragmentView == null) {
			return;
		}

		// The number is formatted before the label branch; no reference value is involved.
		final String currentEditTextString = DecimalUtils.formatClamped(currentValue, 1, false);
		final String referenceTableTextString = getString(R.string.display_value_pro);

		if (carbUnitBase10) {
			((TextView) fragmentView.findViewById(labelTextViewId)).setText(R.string.display_text_ke);
			((TextView) fragmentView.findViewById(unitTextViewId)).setText(R.string.display_text_ke_unit);
		} else {
			((TextView) fragmentView.findViewById(labelTextViewId)).setText(R.string.display_text_be);
			((TextView) fragmentView.findViewById(unitTextViewId)).setText(R.string.display_text_be_unit);
		}
		((TextView) fragmentView.findViewById(currentEditTextId)).setText(currentEditTextString);
		((TextView) fragmentView.findViewById(referenceTableTextViewId)).setText(referenceTableTextString);
		((ImageView) fragmentView.findViewById(stateImageViewId)).setImageResource(resourceId);

	}

	/**
	 * Fills the sodium or salt row for the non-pro purine path. The conversion and unit choice
	 * match setSaltRow, but the reference field gets the display_value_pro string instead of a
	 * number.
	 */
	private void setNatriumRow(final int labelResourceId, final int currentEditTextId,
			final int referenceTableTextViewId, final int unitSpinnerId, final int stateImageViewId,
			final double currentValue, final double referenceValue, final WeightUnit weightUnit, final int resourceId) {
		if (weightUnit == null) {
			throw new IllegalArgumentException("weightUnit was null");
		}

		final AnalysisActivity2 activity = getAnalysisActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		final View fragmentView = getFragmentView();
		if (fragmentView == null) {
			return;
		}
		final boolean salt = activity.getAppContext().getPreferences().isSalt(activity);
		final int labelValue = salt ? R.string.display_text_salt : R.string.display_text_natrium;
		final TextView textView = fragmentView.findViewById(labelResourceId);
		if (textView != null) {
			textView.setText(labelValue);
		}
		double newCurrentValue = currentValue;
		double newReferenceValue = referenceValue;
		// Both values convert when salt display is on; the reference is converted only so the unit
		// choice below can use it.
		if (salt) {
			newCurrentValue = SaltConverter.sodiumToSalt(newCurrentValue);
		}
		if (salt) {
			newReferenceValue = SaltConverter.sodiumToSalt(newReferenceValue);
		}
		final WeightUnit preferredWeightUnit;
		if (activity.getAppContext().getPreferences().isAdjustWeightUnits(activity)) {
			preferredWeightUnit = UnitConverter.pickWeightUnit(newReferenceValue, weightUnit,
					WeightUnit.getWeightUnitsForNutrient(unitSystem));
		} else {
			// Without unit adjustment, salt is shown in grams and sodium in its own unit.
			preferredWeightUnit = salt ? WeightUnit.GRAM : weightUnit;
		}

		final String currentEditTextString = DecimalUtils.formatClamped(
				UnitConverter.convertWeight(newCurrentValue, weightUnit, preferredWeightUnit), 1, false);
		// The reference value only steers the unit choice; it is never displayed here.
		final String referenceTableTextString = getString(R.string.display_value_pro);

		((TextView) fragmentView.findViewById(currentEditTextId)).setText(currentEditTextString);
		((TextView) fragmentView.findViewById(referenceTableTextViewId)).setText(referenceTableTextString);
		((TextView) fragmentView.findViewById(unitSpinnerId)).setText(preferredWeightUnit.toString());
		((ImageView) fragmentView.findViewById(stateImageViewId)).setImageResource(resourceId);

	}

	/**
	 * Fills a nutrient row whose reference field shows the display_value_pro string. The unit is
	 * still chosen from the reference value, which keeps the unit consistent with the pro version
	 * of the same row. It returns the displayed unit for the same reason setWeightRow does.
	 */
	private WeightUnit setNutrientRow(final int currentEditTextId, final int referenceTableTextViewId,
			final int unitSpinnerId, final int stateImageViewId, final double currentValue,
			final double referenceValue, final WeightUnit weightUnit, final int resourceId) {
		if (weightUnit == null) {
			throw new IllegalArgumentException("weightUnit was null");
		}

		final AnalysisActivity2 activity = getAnalysisActivity();
		if (activity == null || activity.isFinishing()) {
			return weightUnit;
		}
		final View fragmentView = getFragmentView();
		if (fragmentView == null) {
			return weightUnit;
		}
		final WeightUnit preferredWeightUnit;
		// The reference steers the unit choice even though its number is not shown.
		if (activity.getAppContext().getPreferences().isAdjustWeightUnits(activity)) {
			preferredWeightUnit = UnitConverter.pickWeightUnit(referenceValue, weightUnit,
					WeightUnit.getWeightUnitsForNutrient(unitSystem));
		} else {
			preferredWeightUnit = weightUnit;
		}
		final String currentEditTextString = DecimalUtils.formatClamped(
				UnitConverter.convertWeight(currentValue, weightUnit, preferredWeightUnit), 1, false);
		// Only the text of the reference field differs from setWeightRow.
		final String referenceTableTextString = getString(R.string.display_value_pro);

		((TextView) fragmentView.findViewById(currentEditTextId)).setText(currentEditTextString);
		((TextView) fragmentView.findViewById(referenceTableTextViewId)).setText(referenceTableTextString);
		((TextView) fragmentView.findViewById(unitSpinnerId)).setText(preferredWeightUnit.toString());
		((ImageView) fragmentView.findViewById(stateImageViewId)).setImageResource(resourceId);
		// The sugar row on the non-pro purine path hands this value on to fructose.
		return preferredWeightUnit;

	}

	/**
	 * Fills the WW points row: plain numbers, an empty unit text and a state icon. Both values use
	 * precision argument 1.
	 */
	private void setWwPointsRow(final int currentEditTextId, final int referenceTableTextViewId,
			final int unitSpinnerId, final int stateImageViewId, final double currentValue,
			final double referenceValue, final int resourceId) {

		final View fragmentView = getFragmentView();
		if (fragmentView == null) {
			return;
		}

		final String currentEditTextString = DecimalUtils.formatClamped(currentValue, 1, false);
		final String referenceTableTextString = DecimalUtils.format(referenceValue, 1, false);

		((TextView) fragmentView.findViewById(currentEditTextId)).setText(currentEditTextString);
		((TextView) fragmentView.findViewById(referenceTableTextViewId)).setText(referenceTableTextString);
		((TextView) fragmentView.findViewById(unitSpinnerId)).setText("");
		((ImageView) fragmentView.findViewById(stateImageViewId)).setImageResource(resourceId);
	}

	/** Setup the meal spinner. */
	private void setupMealSpinner() {
		// Builds the meal spinner from the whole-day entry plus the meals from preferences,
		// restores the stored selection, and then attaches this fragment as listener. onCreateView
		// calls it on every view creation.
		final AnalysisActivity2 activity = getAnalysisActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		final CcnfPreferences preferences = activity.getAppContext().getPreferences();
		final MealConfig mealConfig = preferences.getMealConfig(activity);
		final List<Meal> mealsList = new ArrayList<>();
		// The whole-day entry always comes first, which is why index 0 means "no single meal" in
		// onItemSelected and resetMealSpinner.
		mealsList.add(activity.getWholeDayMeal());
		mealsList.addAll(mealConfig.getMeals());

		// The array's length also bounds the stored index below.
		final Meal[] mealsArray = new Meal[mealsList.size()];
		mealsList.toArray(mealsArray);

		final ArrayAdapter<Meal> mealsArrayAdapter =
				new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, mealsArray);
		mealsArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		final View fragmentView = getFragmentView();
		final Spinner mealSpinner;
		if (fragmentView == null) {
			mealSpinner = null;
		} else {
			mealSpinner = fragmentView.findViewById(R.id.mealSpinner);
		}
		if (mealSpinner != null) {
			mealSpinner.setAdapter(mealsArrayAdapter);
			// A stored index outside the current list, for example after meals were removed from
			// the configuration, is ignored and the spinner keeps its default position.
			final int mealSpinnerIndex = preferences.getMealSpinnerIndex(activity);
			if (mealSpinnerIndex >= 0 && mealSpinnerIndex < mealsArray.length) {
				mealSpinner.setSelection(mealSpinnerIndex);

			}
			// The listener is attached after the stored selection is applied.
			mealSpinner.setOnItemSelectedListener(this);
		}
	}

	/**
	 * Recomputes every energy and nutrient row from a new analysis result. It first works out
	 * whether totals or per-day values are shown, and normalizes the summaries to match. It then
	 * builds reference tables and a ReferenceCriteriaCalculator, and fills each row through the
	 * helper that fits edition and pro status. With a meal selected, every state icon becomes the
	 * empty drawable. It ends with the energy bar, trailing row cleanup and section visibility.
	 */
	@Override
	public void onChartChanged(final AnalysisDetails analysisDetails) {
		if (analysisDetails == null) {
			return;
		}
		final AnalysisActivity2 activity = getAnalysisActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		// Sum mode, meaning totals for the whole period instead of per-day averages, needs one of
		// three pro features and the totals preference. The proVersion flag further down checks
		// four features, so the classic full pro feature unlocks pro rows but not sum mode.
		final boolean sumMode = activity.getAppContext().isProVersion(activity,
				FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
				FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO)
				&& activity.getAppContext().getPreferences().isAnalysisDisplaysTotals(activity);
		// The requested number of days, used for the basic energy total, the diet divisor and the
		// snackbar text.
		final int numberOfDays = analysisDetails.getNumberOfDaysShould();
		final int numberOfDaysDividerForNutritionData;
		final int numberOfDaysDividerForTrainingData;
		final DaySummary normalizedDaySummary;
		final DaySummary daySummary = analysisDetails.getDaySummary();
		// Only a StatisticsSummary spans several days. Any other summary is treated as a single
		// day, with both divisors 1.
		if (daySummary instanceof StatisticsSummary) {
			final StatisticsSummary statisticsSummary = (StatisticsSummary) daySummary;
			// At least 1, so the later divisions by this count cannot divide by zero.
			final int days = Math.max(statisticsSummary.getDays(), 1);
			numberOfDaysDividerForTrainingData = days;
			// In sum mode the summary stays as totals and no day divisor is applied; otherwise
			// normalizeValues turns it into averages and the divisor is the day count.
			if (sumMode) {
				normalizedDaySummary = statisticsSummary;
				numberOfDaysDividerForNutritionData = 1;
			} else {
				normalizedDaySummary = statisticsSummary.normalizeValues();
				numberOfDaysDividerForNutritionData = days;
			}
		} else {
			normalizedDaySummary = analysisDetails.getDaySummary();
			numberOfDaysDividerForNutritionData = 1;
			numberOfDaysDividerForTrainingData = 1;
		}
		// In sum mode the training summary is normalized by 1, so it stays a total.
		final int trainingDays = sumMode ? 1 : analysisDetails.getTrainingSummary().getDays();
		// Example without sum mode: 5 logged days and 3 training days normalize training by max(3,
		// 5) = 5, spreading training energy over all days instead of only the training days.
		final TrainingStatisticsSummary normalizedTrainingSummary = analysisDetails.getTrainingSummary()
				.normalizeValues(Math.max(trainingDays, numberOfDaysDividerForNutritionData));
		final JobActivityStatisticsSummary normalizedJobActivitySummary;
		final int jobActivityDays = sumMode ? 1 : analysisDetails.getJobActivitySummary().getDays();
		normalizedJobActivitySummary = analysisDetails.getJobActivitySummary()
					.normalizeValues(Math.max(jobActivityDays, numberOfDaysDividerForNutritionData));
		final CcnfPreferences ccnfPreferences =
				activity.getAppContext().getPreferences();
		// A basic reference table for the user's weight, used here only for the base energy
		// requirement.
		final ReferenceCriteriaTable referenceCriteriaTableBasic =
				new ReferenceCriteriaTable(activity, analysisDetails.getWeightKg(),
						0.0, true,
						ccnfPreferences);
		final double baseEnergyRequirement = referenceCriteriaTableBasic.getEnergy();
		final double basicEnergyReqTotal;
		// Example: base 2000 kcal over 7 requested days gives a total of 14000 in sum mode;
		// otherwise it stays 2000.
		if (sumMode) {
			basicEnergyReqTotal = (double) numberOfDays * baseEnergyRequirement;
		} else {
			basicEnergyReqTotal = baseEnergyRequirement;
		}

		// The null checks only guard the energy lookups. The normalizing calls above already
		// dereferenced the summaries.
		final double jobEnergyReq = normalizedJobActivitySummary == null ? 0.0
				: normalizedJobActivitySummary.getEnergy();
		final double trainingEnergyReq = normalizedTrainingSummary == null ? 0.0
				: normalizedTrainingSummary.getEnergy();
		double dietEnergyReq = 0.0;
		int dietNumberOfDays = 0;
		// Each active diet event adds the difference between its basic energy needs and the base
		// requirement, and counts as one diet day.
		if (analysisDetails.getEventMap() != null) {
			for (final EventDietAssistant eventDiet : analysisDetails.getEventMap().values()) {
				// Events with run state INACTIVE contribute nothing and do not count as diet days.
				if (!DietAssistantRunStates.INACTIVE.equals(eventDiet.getRunState())) {
					final double diff = eventDiet.getBasicEnergyNeeds() - baseEnergyRequirement;
					dietEnergyReq += diff;
					dietNumberOfDays++;
				}
			}
		}
		// With no active events, the diet adjustment is exactly 0 and the diet row is hidden
		// below.
		if (dietNumberOfDays <= 0) {
			dietEnergyReq = 0.0;
		} else {
			if (!sumMode) {
				// Example: three active events of -500 each over 7 requested days give -1500 /
				// max(3, 7) ≈ -214.3 per day. Sum mode keeps the -1500 total.
				dietEnergyReq /= Math.max(dietNumberOfDays, numberOfDays);
			}
		}

		// In sum mode the totals are divided by the logged-day count to get per-day figures for
		// the calculator; otherwise the values are already per day.
		final double trainingEnergyPerDay =
				sumMode ? trainingEnergyReq / numberOfDaysDividerForTrainingData : trainingEnergyReq;
		final double jobEnergyPerDay = sumMode ? jobEnergyReq / numberOfDaysDividerForTrainingData : jobEnergyReq;
		final double dietEnergyPerDay =
				sumMode ? dietEnergyReq / numberOfDaysDividerForTrainingData : dietEnergyReq;

		final ReferenceCriteriaCalculator referenceCriteriaCalculator;
		// The calculator gets the raw day summary plus the logged-day count, not the normalized
		// summary used for display.
		referenceCriteriaCalculator = new ReferenceCriteriaCalculator(activity,
				analysisDetails.getDaySummary(), numberOfDaysDividerForTrainingData,
				analysisDetails.getWeightKg(), trainingEnergyPerDay, jobEnergyPerDay, dietEnergyPerDay,
				ccnfPreferences);

		// The not-enough-data notice is shown only for multi-day summaries, because a single day
		// always takes the plain path with divisor 1.
		if (numberOfDaysDividerForTrainingData > 1 && !referenceCriteriaCalculator.hasEnoughDays()) {
			final String toastStringPart1 = getString(R.string.daysummary_toast_notenoughdata1);
			final String toastStringPart2 = getString(R.string.daysummary_toast_notenoughdata2);
			final Snackbar snackbar = Snackbar.with(activity)
					.type(SnackbarType.MULTI_LINE)
					.text(toastStringPart1 + " " + numberOfDays + " " + toastStringPart2)
					.duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true);
			// Checked again right before showing, since the Snackbar attaches to the activity.
			if (!activity.isFinishing()) {
				SnackbarManager.show(snackbar, activity);
			}
		}
		final View fragmentView = getFragmentView();
		if (fragmentView != null) {
			final ICcnfAppContext appContext = activity.getAppContext();
			final CcnfEdition edition = appContext.getEdition();
			// Exactly one edition matches, and it steers which rows exist and which helper fills
			// them.
			final boolean fullEdition = CcnfEdition.FULL.equals(edition);
			final boolean worldEdition = CcnfEdition.WORLD.equals(edition);
			final boolean purineEdition = CcnfEdition.PURINE.equals(edition);
			// Pro status here accepts four features, one more than sum mode accepts.
			final boolean proVersion = appContext.isProVersion(activity,
					FeatureEnum.FEATURE_FULL_PRO_CLASSIC,
					FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
					FeatureEnum.FEATURE_WORLD_PRO,
					FeatureEnum.FEATURE_PURINE2_PRO);

			// With the meal preset OFF, the meal row is hidden.
			final View mealTableRow = fragmentView.findViewById(R.id.mealRow);
			if (mealTableRow != null) {
				mealTableRow
						.setVisibility(MealPresets.OFF.equals(analysisDetails.getMealConfig().getPreset()) ? View.GONE
								: View.VISIBLE);
			}

			// show meal energy - hide energy needs rows
			fragmentView.findViewById(R.id.mealEnergyRow)
					.setVisibility(analysisDetails.getMeal() == null ? View.GONE : View.VISIBLE);
			// With a meal selected, all day-level energy rows are hidden and only the meal energy
			// row shows; without a meal it is the other way round.
			fragmentView.findViewById(R.id.basicNeedsEnergyRow)
					.setVisibility(analysisDetails.getMeal() == null ? View.VISIBLE : View.GONE);
			fragmentView.findViewById(R.id.jobEnergyRow)
					.setVisibility(analysisDetails.getMeal() == null ? View.VISIBLE : View.GONE);
			fragmentView.findViewById(R.id.dietEnergyRow)
					.setVisibility(analysisDetails.getMeal() == null ? View.VISIBLE : View.GONE);
			fragmentView.findViewById(R.id.trainingEnergyRow)
					.setVisibility(analysisDetails.getMeal() == null ? View.VISIBLE : View.GONE);
			fragmentView.findViewById(R.id.consumptionEnergyRow)
					.setVisibility(analysisDetails.getMeal() == null ? View.VISIBLE : View.GONE);
			fragmentView.findViewById(R.id.remainingEnergyRow)
					.setVisibility(analysisDetails.getMeal() == null ? View.VISIBLE : View.GONE);
			// The purine edition hides two divider rows; other editions leave them as the layout
			// defines them.
			if (purineEdition) {
				fragmentView.findViewById(R.id.dividerRow2)
						.setVisibility(View.GONE);
				fragmentView.findViewById(R.id.dividerRow5)
						.setVisibility(View.GONE);
			}

			// The header says "per day" only when the period has several days and values are
			// averaged.
			final TextView currentTextView = (TextView) fragmentView.findViewById(R.id.headerCurrentTextView);
			currentTextView.setText(
					numberOfDays == 1 || sumMode ? R.string.refcriteria_header_current
							: R.string.refcriteria_header_current_per_day);

			// The calculator's own reference table, scaled to this period, is used for every
			// nutrient reference below.
			final ReferenceCriteriaTable referenceCriteriaTable =
					referenceCriteriaCalculator.getCalculator();

			final boolean purine = purineEdition;

			double energyValue;
			// Negative energy, a missing-value marker, is treated as zero consumption for every
			// energy figure below.
			energyValue = normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_ENERGY);
			if (energyValue < 0.0) {
				energyValue = 0.0;
			}

			// All parts share the same scale: totals in sum mode, per-day values otherwise.
			final double referenceEnergyDayTotalValue = basicEnergyReqTotal + jobEnergyReq + trainingEnergyReq
					+ dietEnergyReq;
			// A positive difference means energy is still left; a negative one means the need is
			// exceeded.
			final double referenceEnergyDiffValue = referenceEnergyDayTotalValue - energyValue;
			// The state is always judged per day. Example: 14000 kcal consumed over 7 logged days
			// in sum mode is compared as 2000 against the per-day need.
			final ReferenceCriteriaState energyCriteriaState = referenceCriteriaCalculator.ratioState(
					baseEnergyRequirement + jobEnergyPerDay + trainingEnergyPerDay + dietEnergyPerDay,
					sumMode ? energyValue / numberOfDaysDividerForTrainingData : energyValue);

			// energy
			if (analysisDetails.getMeal() == null) {
				// Day-level energy rows: basic needs, job, diet, training, consumption and
				// remaining, in that order.
				final int energyBasicNeedsTableTextViewId = R.id.basicNeedsEnergyTableTextView;
				final int energyBasicNeedsEditTextId = R.id.basicNeedsEnergyTextView;
				final double energyBasicNeedsValue = basicEnergyReqTotal;
				setEnergyKcal(energyBasicNeedsTableTextViewId, energyBasicNeedsEditTextId,
						energyBasicNeedsValue);

				final int energyJobTableTextViewId = R.id.jobEnergyTableTextView;
				final int energyJobEditTextId = R.id.jobEnergyTextView;
				final double energyJobValue = jobEnergyReq;
				setEnergyKcal(energyJobTableTextViewId, energyJobEditTextId, energyJobValue);

				// The diet row appears only when at least one diet event was active, overriding
				// the meal-based visibility set above.
				if (dietNumberOfDays > 0) {
					fragmentView.findViewById(R.id.dietEnergyRow)
							.setVisibility(View.VISIBLE);
					final int energyDietTableTextViewId = R.id.dietEnergyTableTextView;
					final int energyDietEditTextId = R.id.dietEnergyTextView;
					final double energyDietValue = dietEnergyReq;
					final int energyDietSignTextViewId = R.id.dietEnergySignTextView;
					setSignedEnergy(energyDietSignTextViewId, energyDietTableTextViewId, energyDietEditTextId,
							energyDietValue);
				} else {
					fragmentView.findViewById(R.id.dietEnergyRow)
							.setVisibility(View.GONE);
				}

				final int energyTrainingTableTextViewId = R.id.trainingEnergyTableTextView;
				final int energyTrainingEditTextId = R.id.trainingEnergyTextView;
				final double energyTrainingValue = trainingEnergyReq;
				setEnergyKcal(energyTrainingTableTextViewId, energyTrainingEditTextId, energyTrainingValue);

				final int energyConsumptionTableTextViewId = R.id.consumptionEnergyTableTextView;
				final int energyConsumptionEditTextId = R.id.consumptionEnergyTextView;
				final double energyConsumptionValue = energyValue;
				setEnergyKcal(energyConsumptionTableTextViewId, energyConsumptionEditTextId,
						energyConsumptionValue);

				// The remaining row also carries the energy state icon computed above.
				final int energyRemainingTableTextViewId = R.id.remainingEnergyTableTextView;
				final int energyRemainingEditTextId = R.id.remainingEnergyTextView;
				final int energyRemainingStateIconId = R.id.remainingEnergyStateIcon;
				final double energyRemainingValue = referenceEnergyDiffValue;
				final int energyRemainingStateImageResourceId = energyCriteriaState.getResourceId();
				setRemainingEnergy(energyRemainingTableTextViewId, energyRemainingEditTextId,
						energyRemainingStateIconId, energyRemainingValue, energyRemainingStateImageResourceId);
			} else {
				// show meal energy
				setEnergyKcal(R.id.mealEnergyEditText, R.id.mealEnergyUnitSpinner, energyValue);
			}

			// The purine row exists only in the purine edition.
			if (purine) {
				final int purineNomValuesTextViewId = R.id.purineTextView;
				final int purineCurrentValueEditTextId = R.id.purineEditText;
				final int purineRefValueTextViewId = R.id.purineTableTextView;
				final int purineUnitSpinnerId = R.id.purineUnitSpinner;
				final int purineStateIconId = R.id.purineStateIcon;
				final double purineCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_PURINE);
				// Each reference goes through scaleForDays with the logged-day count, so in sum
				// mode it grows with the period while a missing negative reference stays negative.
				final double purineRefValue = scaleForDays(referenceCriteriaTable.getPurine(),
						numberOfDaysDividerForTrainingData, sumMode);
				// With a meal selected, the state icon is the empty drawable, because states are
				// judged for whole days only.
				final int purineStateImageResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator.purine().getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setPurineRow(purineNomValuesTextViewId, purineCurrentValueEditTextId, purineRefValueTextViewId,
						purineUnitSpinnerId, purineStateIconId, purineCurrentValue, purineRefValue,
						purineStateImageResourceId);
			}

			// The purine edition without pro shows water with the display_value_pro string as
			// reference and the UNKNOWN state icon; every other case shows the real reference and
			// a computed state.
			if (purine && !proVersion) {
				final int waterEditTextId = R.id.waterEditText;
				final int waterTableTextViewId = R.id.waterTableTextView;
				final int waterUnitSpinnerId = R.id.waterUnitSpinner;
				final int waterStateIconId = R.id.waterStateIcon;
				final double waterCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_WATER);
				final double waterRefValue = scaleForDays(referenceCriteriaTable.getWater(),
						numberOfDaysDividerForTrainingData, sumMode);
				// Water values arrive in millilitres; the helper converts them to the unit chosen
				// for display.
				final VolumeUnit waterVolumeUnit = VolumeUnit.MILLILITER;
				final int waterStateImageResourceId =
						analysisDetails.getMeal() == null ? ReferenceCriteriaState.UNKNOWN.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;

				setVolumeRow(waterEditTextId, waterTableTextViewId, waterUnitSpinnerId, waterStateIconId,
						waterCurrentValue, waterRefValue, waterVolumeUnit, waterStateImageResourceId);
			} else {
				// The pro or non-purine water row, with the real reference and the calculator's
				// water state.
				final int waterEditTextId = R.id.waterEditText;
				final int waterTableTextViewId = R.id.waterTableTextView;
				final int waterUnitSpinnerId = R.id.waterUnitSpinner;
				final int waterStateIconId = R.id.waterStateIcon;
				final double waterCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_WATER);
				final double waterRefValue = scaleForDays(referenceCriteriaTable.getWater(),
						numberOfDaysDividerForTrainingData, sumMode);
				final VolumeUnit waterVolumeUnit = VolumeUnit.MILLILITER;
				final int waterStateImageResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator.water()
								.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setWaterRow(waterEditTextId, waterTableTextViewId, waterUnitSpinnerId, waterStateIconId,
						waterCurrentValue, waterRefValue, waterVolumeUnit, waterStateImageResourceId);
			}

			// carb + fiber values

			final boolean carbsIncludeFiber =
					ccnfPreferences.isCarbsIncludeFiber(activity);
			// The raw carb value is kept separately because the carb-unit rows below use it
			// without fiber.
			final double carbValue = normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_CARB);
			final double calcFiberValue =
					normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_FIBER);
			double calcCarbValue = carbValue;
			final double calcCarbRefValue;
			if (carbsIncludeFiber) {
				// Example with fiber included: carb 200 and fiber 25 give 225. A missing carb
				// value (negative) with fiber 25 gives 25, and missing fiber leaves the carb value
				// unchanged.
				if (calcFiberValue < 0.0) { // fiber missing
					// do nothing - calcCarbValue remains unchanged
				} else if (calcCarbValue < 0.0) {
					calcCarbValue = calcFiberValue;
				} else {
					calcCarbValue += calcFiberValue;
				}
				// The reference includes fiber exactly when the current value does, so both sides
				// match.
				calcCarbRefValue = scaleForDays(referenceCriteriaTable.getCarb() + referenceCriteriaTable.getFiber(),
						numberOfDaysDividerForTrainingData, sumMode);
			} else {
				calcCarbRefValue = scaleForDays(referenceCriteriaTable.getCarb(),
						numberOfDaysDividerForTrainingData, sumMode);
			}

			// Non-pro users, and results without a density icon (id 0), see the help icon instead.
			final ImageView energyDensityImageView = (ImageView) fragmentView.findViewById(R.id.energyDensityImageView);
			if (energyDensityImageView != null) {
				final int energyDensityIconResId;
				if (!proVersion || analysisDetails.getEnergyDensityIconResId() == 0) {
					energyDensityIconResId = R.drawable.help;
				} else {
					energyDensityIconResId = analysisDetails.getEnergyDensityIconResId();
				}
				energyDensityImageView.setImageResource(energyDensityIconResId);
			}
			final TextView energyDensityTableTextView =
					(TextView) fragmentView.findViewById(R.id.energyDensityTableTextView);
			// Pro users get an empty text next to the icon; others see the display_value_pro
			// string.
			if (energyDensityTableTextView != null) {
				final String energyDensityStringValue;
				if (proVersion) {
					energyDensityStringValue = "";
				} else {
					energyDensityStringValue = getString(R.string.display_value_pro);
				}
				energyDensityTableTextView.setText(energyDensityStringValue);
			}

			// The fat ratio row does not exist in the purine edition.
			if (!purine) {
				if (proVersion) {
					final int skaldemanCurrentValueEditTextId = R.id.skaldemanEditText;
					final int skaldemanRefValueTextViewId = R.id.skaldemanTableTextView;
					final int skaldemanStateIconId = R.id.skaldemanStateIcon;
					// The ratio is computed from the raw day summary, not the normalized one.
					final double skaldemanCurrentValue = MacroRatios.summaryFatRatio(
							analysisDetails.getDaySummary());
					final double skaldemanRefValue = MacroRatios.getUpperLimit();
					final int skaldemanStateImageResourceId = referenceCriteriaCalculator
							.skaldemanCriteria().getResourceId();
					setSkaldemanRow(skaldemanCurrentValueEditTextId, skaldemanRefValueTextViewId,
							skaldemanStateIconId, skaldemanCurrentValue, skaldemanRefValue,
							skaldemanStateImageResourceId);
				} else {
					final int skaldemanCurrentValueEditTextId = R.id.skaldemanEditText;
					final int skaldemanRefValueTextViewId = R.id.skaldemanTableTextView;
					final int skaldemanStateIconId = R.id.skaldemanStateIcon;
					// Non-pro users see the display_value_pro string and the UNKNOWN icon.
					final int skaldemanStateImageResourceId = ReferenceCriteriaState.UNKNOWN.getResourceId();
					setProValue(skaldemanCurrentValueEditTextId, skaldemanRefValueTextViewId, skaldemanStateIconId,
							skaldemanStateImageResourceId);
				}
			}

			// carb row
			if (purine && !proVersion) {
				// Non-pro purine path: the display_value_pro string as reference and the UNKNOWN
				// icon.
				final int carbCurrentValueEditTextId = R.id.carbEditText;
				final int carbRefValueTextViewId = R.id.carbTableTextView;
				final int carbUnitSpinnerId = R.id.carbUnitSpinner;
				final int carbStateIconId = R.id.carbStateIcon;
				final double carbCurrentValue = calcCarbValue;
				final double carbRefValue = calcCarbRefValue;
				final WeightUnit carbWeightUnit = FoodValueIndices.INDEX_CARB.getDefaultWeightUnit();
				final int carbStateImageResourceId = analysisDetails.getMeal() == null
						? ReferenceCriteriaState.UNKNOWN.getResourceId()
						: org.calnenia.android.common.R.drawable.empty;
				setNutrientRow(carbCurrentValueEditTextId, carbRefValueTextViewId, carbUnitSpinnerId,
						carbStateIconId, carbCurrentValue, carbRefValue, carbWeightUnit, carbStateImageResourceId);
			} else {
				// All other cases compare against the real reference; the calculator judges
				// carbohydrate with or without fiber, following the preference.
				final int carbCurrentValueEditTextId = R.id.carbEditText;
				final int carbRefValueTextViewId = R.id.carbTableTextView;
				final int carbUnitSpinnerId = R.id.carbUnitSpinner;
				final int carbStateIconId = R.id.carbStateIcon;
				final double carbCurrentValue = calcCarbValue;
				final double carbRefValue = calcCarbRefValue;
				final WeightUnit carbWeightUnit = FoodValueIndices.INDEX_CARB.getDefaultWeightUnit();
				final int carbStateImageResourceId =
						analysisDetails.getMeal() == null
								? referenceCriteriaCalculator.carbohydrateWithFiber(carbsIncludeFiber)
										.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				// Carbohydrate is a target, not a limit, so the reference gets no "<".
				setWeightRow(carbCurrentValueEditTextId, carbRefValueTextViewId, carbUnitSpinnerId, carbStateIconId,
						carbCurrentValue, carbRefValue, false, carbWeightUnit, carbStateImageResourceId);
			}

			// be row
			if (!fullEdition && !purine && !proVersion) {
				// Editions other than full and purine without pro show carb units with no
				// reference. The stored preference picks base 10 or base 12.
				double breadUnitValue;
				if (ccnfPreferences.isCarbUnitBase10(activity)) {
					// Carb units come from the raw carb value, never the fiber-adjusted one.
					breadUnitValue = CarbUnitConverter.carbsToCarbUnitsBase10(carbValue);

					final int breadUnitLabelTextViewId = R.id.beLabel;
					final int breadUnitCurrentDayEditTextId = R.id.beEditText;
					final int breadUnitTableTextViewId = R.id.beTableTextView;
					final int breadUnitUnitTextViewId = R.id.beUnitTextView;
					final int breadUnitStateIconId = R.id.beStateIcon;
					final double currentDayBreadUnitValue = breadUnitValue;

					final int breadUnitStateImageResourceId =
							analysisDetails.getMeal() == null ? ReferenceCriteriaState.UNKNOWN
									.getResourceId() : org.calnenia.android.common.R.drawable.empty;

					// The first argument matches the base-10 branch, so the label strings follow
					// the conversion used.
					setBeRow(true, breadUnitLabelTextViewId, breadUnitCurrentDayEditTextId, breadUnitTableTextViewId,
							breadUnitUnitTextViewId, breadUnitStateIconId, currentDayBreadUnitValue,
							breadUnitStateImageResourceId);
				} else {
					breadUnitValue = CarbUnitConverter.carbsToCarbUnitsBase12(carbValue);

					final int breadUnitLabelTextViewId = R.id.beLabel;
					final int breadUnitCurrentDayEditTextId = R.id.beEditText;
					final int breadUnitTableTextViewId = R.id.beTableTextView;
					final int breadUnitUnitTextViewId = R.id.beUnitTextView;
					final int breadUnitStateIconId = R.id.beStateIcon;
					final double currentDayBreadUnitValue = breadUnitValue;

					final int breadUnitStateImageResourceId =
							analysisDetails.getMeal() == null ? ReferenceCriteriaState.UNKNOWN
									.getResourceId() : org.calnenia.android.common.R.drawable.empty;

					setBeRow(false, breadUnitLabelTextViewId, breadUnitCurrentDayEditTextId, breadUnitTableTextViewId,
							breadUnitUnitTextViewId, breadUnitStateIconId, currentDayBreadUnitValue,
							breadUnitStateImageResourceId);
				}

			} else if (ccnfPreferences.isCarbUnitBase10(activity)) {
				// The remaining cases show a real carb-unit reference: the tenth portion in base
				// 10, the carb portion otherwise.
				double breadUnitValue;
				breadUnitValue = CarbUnitConverter.carbsToCarbUnitsBase10(carbValue);

				final int breadUnitLabelTextViewId = R.id.beLabel;
				final int breadUnitCurrentDayEditTextId = R.id.beEditText;
				final int breadUnitTableTextViewId = R.id.beTableTextView;
				final int breadUnitUnitTextViewId = R.id.beUnitTextView;
				final int breadUnitStateIconId = R.id.beStateIcon;
				final double currentDayBreadUnitValue = breadUnitValue;

				// The reference scales like every other one, so it is a total in sum mode.
				final double breadUnitReferenceValue = scaleForDays(referenceCriteriaTable.getCarbTenthPortion(),
						numberOfDaysDividerForTrainingData, sumMode);
				final int breadUnitStateImageResourceId = analysisDetails.getMeal() == null
						? referenceCriteriaCalculator.carbohydrateRatio().getResourceId()
						: org.calnenia.android.common.R.drawable.empty;

				setBeRowWithReference(true, breadUnitLabelTextViewId, breadUnitCurrentDayEditTextId,
						breadUnitTableTextViewId, breadUnitUnitTextViewId, breadUnitStateIconId,
						currentDayBreadUnitValue, breadUnitReferenceValue, breadUnitStateImageResourceId);
			} else {
				// Base-12 path; the state comes from carbohydrate() instead of
				// carbohydrateRatio().
				double breadUnitValue;

				breadUnitValue = CarbUnitConverter.carbsToCarbUnitsBase12(carbValue);
				final int breadUnitLabelTextViewId = R.id.beLabel;
				final int breadUnitCurrentDayEditTextId = R.id.beEditText;
				final int breadUnitTableTextViewId = R.id.beTableTextView;
				final int breadUnitUnitTextViewId = R.id.beUnitTextView;
				final int breadUnitStateIconId = R.id.beStateIcon;
				final double currentDayBreadUnitValue = breadUnitValue;

				// The base-12 reference uses getCarbPortion.
				final double breadUnitReferenceValue = scaleForDays(referenceCriteriaTable.getCarbPortion(),
						numberOfDaysDividerForTrainingData, sumMode);
				final int breadUnitStateImageResourceId = analysisDetails.getMeal() == null
						? referenceCriteriaCalculator.carbohydrate().getResourceId()
						: org.calnenia.android.common.R.drawable.empty;

				setBeRowWithReference(false, breadUnitLabelTextViewId, breadUnitCurrentDayEditTextId,
						breadUnitTableTextViewId, breadUnitUnitTextViewId, breadUnitStateIconId,
						currentDayBreadUnitValue, breadUnitReferenceValue, breadUnitStateImageResourceId);
			}

			// Alcohol follows the same split: the display_value_pro string and the UNKNOWN icon
			// for non-pro editions outside full and purine, a limit row otherwise.
			if (!fullEdition && !purine && !proVersion) {
				// alcohol row
				final int alcoholCurrentValueEditTextId = R.id.alcoholEditText;
				final int alcoholRefValueTextViewId = R.id.alcoholTableTextView;
				final int alcoholUnitSpinnerId = R.id.alcoholUnitSpinner;
				final int alcoholStateIconId = R.id.alcoholStateIcon;
				final double alcoholCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_ALCOHOL);
				final double alcoholRefValue = scaleForDays(referenceCriteriaTable.getAlcohol(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit alcoholWeightUnit = FoodValueIndices.INDEX_ALCOHOL.getDefaultWeightUnit();
				final int alcoholStateImageResourceId =
						analysisDetails.getMeal() == null ? ReferenceCriteriaState.UNKNOWN.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setNutrientRow(alcoholCurrentValueEditTextId, alcoholRefValueTextViewId, alcoholUnitSpinnerId,
						alcoholStateIconId, alcoholCurrentValue, alcoholRefValue, alcoholWeightUnit,
						alcoholStateImageResourceId);
			} else {
				// alcohol row
				final int alcoholCurrentValueEditTextId = R.id.alcoholEditText;
				final int alcoholRefValueTextViewId = R.id.alcoholTableTextView;
				final int alcoholUnitSpinnerId = R.id.alcoholUnitSpinner;
				final int alcoholStateIconId = R.id.alcoholStateIcon;
				final double alcoholCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_ALCOHOL);
				final double alcoholRefValue = scaleForDays(referenceCriteriaTable.getAlcohol(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit alcoholWeightUnit = FoodValueIndices.INDEX_ALCOHOL.getDefaultWeightUnit();
				final int alcoholStateImageResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator
								.alcohol(activity, ccnfPreferences).getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				// The true flag prefixes the reference with "<", marking alcohol's reference as an
				// upper limit.
				setWeightRow(alcoholCurrentValueEditTextId, alcoholRefValueTextViewId, alcoholUnitSpinnerId,
						alcoholStateIconId, alcoholCurrentValue, alcoholRefValue, true, alcoholWeightUnit,
						alcoholStateImageResourceId);
			}

			// fiber row
			if (purine && !proVersion) {
				// Fiber row on the non-pro purine path; it shows the same fiber value that may
				// have been added to carbs above.
				final int currentDayFiberEditTextId = R.id.fiberEditText;
				final int referenceFiberTableTextViewId = R.id.fiberTableTextView;
				final int fiberUnitSpinnerId = R.id.fiberUnitSpinner;
				final int fiberStateIconId = R.id.fiberStateIcon;
				final double currentDayFiberValue = calcFiberValue;
				final double referenceFiberValue = scaleForDays(referenceCriteriaTable.getFiber(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit fiberWeightUnit = FoodValueIndices.INDEX_FIBER.getDefaultWeightUnit();
				final int fiberStateImageResourceId =
						analysisDetails.getMeal() == null ? ReferenceCriteriaState.UNKNOWN.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setNutrientRow(currentDayFiberEditTextId, referenceFiberTableTextViewId, fiberUnitSpinnerId,
						fiberStateIconId, currentDayFiberValue, referenceFiberValue, fiberWeightUnit,
						fiberStateImageResourceId);
			} else {
				// Fiber is a target here too, so no "<" prefix.
				final int currentDayFiberEditTextId = R.id.fiberEditText;
				final int referenceFiberTableTextViewId = R.id.fiberTableTextView;
				final int fiberUnitSpinnerId = R.id.fiberUnitSpinner;
				final int fiberStateIconId = R.id.fiberStateIcon;
				final double currentDayFiberValue = calcFiberValue;
				final double referenceFiberValue = scaleForDays(referenceCriteriaTable.getFiber(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit fiberWeightUnit = FoodValueIndices.INDEX_FIBER.getDefaultWeightUnit();
				final int fiberStateImageResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator.fiber()
								.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setWeightRow(currentDayFiberEditTextId, referenceFiberTableTextViewId, fiberUnitSpinnerId,
						fiberStateIconId, currentDayFiberValue, referenceFiberValue, false, fiberWeightUnit,
						fiberStateImageResourceId);
			}

			// Starch has no reference and is skipped in the purine edition.
			if (!purine) {
				// starch row
				final int currentDayStarchEditTextId = R.id.starchEditText;
				final int starchUnitSpinnerId = R.id.starchUnitSpinner;
				final int starchStateImageViewId = R.id.starchStateIcon;
				final double currentDayStarchValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_STARCH);
				final WeightUnit starchWeightUnit = FoodValueIndices.INDEX_STARCH.getDefaultWeightUnit();

				setStarchRow(currentDayStarchEditTextId, starchUnitSpinnerId, starchStateImageViewId,
						currentDayStarchValue, starchWeightUnit);
			}

			// Set by either sugar branch and then handed to the fructose row, so fructose always
			// uses sugar's display unit.
			WeightUnit sugarDisplayWeightUnit;
			if (purine && !proVersion) {
				// sugar row
				final int currentDaySugarEditTextId = R.id.sugarEditText;
				final int referenceSugarTableTextViewId = R.id.sugarTableTextView;
				final int sugarUnitSpinnerId = R.id.sugarUnitSpinner;
				final int sugarStateIconId = R.id.sugarStateIcon;
				final double currentDaySugarValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_SUGAR);
				final double referenceSugarValue = scaleForDays(referenceCriteriaTable.getSugar(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit sugarWeightUnit = FoodValueIndices.INDEX_SUGAR.getDefaultWeightUnit();
				final int sugarStateImageResourceId =
						analysisDetails.getMeal() == null ? ReferenceCriteriaState.UNKNOWN.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				// The unit returned by setNutrientRow becomes the fructose unit.
				sugarDisplayWeightUnit = setNutrientRow(currentDaySugarEditTextId, referenceSugarTableTextViewId,
						sugarUnitSpinnerId, sugarStateIconId, currentDaySugarValue, referenceSugarValue,
						sugarWeightUnit, sugarStateImageResourceId);

				// protein row
				final int currentDayProteinEditTextId = R.id.proteinEditText;
				final int referenceProteinTableTextViewId = R.id.proteinTableTextView;
				final int proteinUnitSpinnerId = R.id.proteinUnitSpinner;
				final int proteinStateIconId = R.id.proteinStateIcon;
				final double currentDayProteinValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_PROTEIN);
				final double referenceProteinValue = scaleForDays(referenceCriteriaTable.getProtein(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit proteinWeightUnit = FoodValueIndices.INDEX_PROTEIN.getDefaultWeightUnit();
				final int proteinStateImageResourceId =
						analysisDetails.getMeal() == null ? ReferenceCriteriaState.UNKNOWN.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setNutrientRow(currentDayProteinEditTextId, referenceProteinTableTextViewId, proteinUnitSpinnerId,
						proteinStateIconId, currentDayProteinValue, referenceProteinValue, proteinWeightUnit,
						proteinStateImageResourceId);
			} else {
				// sugar row
				final int currentDaySugarEditTextId = R.id.sugarEditText;
				final int referenceSugarTableTextViewId = R.id.sugarTableTextView;
				final int sugarUnitSpinnerId = R.id.sugarUnitSpinner;
				final int sugarStateIconId = R.id.sugarStateIcon;
				final double currentDaySugarValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_SUGAR);
				final double referenceSugarValue = scaleForDays(referenceCriteriaTable.getSugar(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit sugarWeightUnit = FoodValueIndices.INDEX_SUGAR.getDefaultWeightUnit();
				final int sugarStateImageResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator.sugar()
								.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				// Sugar is an upper limit, hence true; its returned unit is reused for fructose.
				sugarDisplayWeightUnit = setWeightRow(currentDaySugarEditTextId, referenceSugarTableTextViewId,
						sugarUnitSpinnerId, sugarStateIconId, currentDaySugarValue, referenceSugarValue, true,
						sugarWeightUnit, sugarStateImageResourceId);

				// protein row
				final int currentDayProteinEditTextId = R.id.proteinEditText;
				final int referenceProteinTableTextViewId = R.id.proteinTableTextView;
				final int proteinUnitSpinnerId = R.id.proteinUnitSpinner;
				final int proteinStateIconId = R.id.proteinStateIcon;
				final double currentDayProteinValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_PROTEIN);
				final double referenceProteinValue = scaleForDays(referenceCriteriaTable.getProtein(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit proteinWeightUnit = FoodValueIndices.INDEX_PROTEIN.getDefaultWeightUnit();
				final int proteinStateImageResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator.protein()
								.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setWeightRow(currentDayProteinEditTextId, referenceProteinTableTextViewId, proteinUnitSpinnerId,
						proteinStateIconId, currentDayProteinValue, referenceProteinValue, false, proteinWeightUnit,
						proteinStateImageResourceId);
			}
			{
				// fructose row
				final int currentDayFructoseEditTextId = R.id.fructoseEditText;
				final int fructoseUnitSpinnerId = R.id.fructoseUnitSpinner;
				final int fructoseStateImageViewId = R.id.fructoseStateIcon;
				// Fructose is filled in every edition and pro state.
				final double currentValue = normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_FRUCTOSE);
				final WeightUnit fructoseWeightUnit = FoodValueIndices.INDEX_FRUCTOSE.getDefaultWeightUnit();

				// sugarDisplayWeightUnit is never null here, because both helpers return their
				// input unit even when they exit early.
				setFructoseRow(currentDayFructoseEditTextId, fructoseUnitSpinnerId, fructoseStateImageViewId,
						currentValue, fructoseWeightUnit, sugarDisplayWeightUnit);
			}

			// Cholesterol uses the same edition split as alcohol.
			if (!fullEdition && !purine && !proVersion) {
				final int cholesterolCurrentValueEditTextId = R.id.cholesterolEditText;
				final int cholesterolRefValueTextViewId = R.id.cholesterolTableTextView;
				final int cholesterolUnitSpinnerId = R.id.cholesterolUnitSpinner;
				final int cholesterolStateIconId = R.id.cholesterolStateIcon;
				final double cholesterolCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_CHOLESTEROL);
				final double cholesterolRefValue = scaleForDays(referenceCriteriaTable.getCholesterol(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit cholesterolWeightUnit =
						FoodValueIndices.INDEX_CHOLESTEROL.getDefaultWeightUnit();
				final int cholesterolStateImageResourceId =
						analysisDetails.getMeal() == null ? ReferenceCriteriaState.UNKNOWN.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setNutrientRow(cholesterolCurrentValueEditTextId, cholesterolRefValueTextViewId,
						cholesterolUnitSpinnerId, cholesterolStateIconId, cholesterolCurrentValue,
						cholesterolRefValue, cholesterolWeightUnit, cholesterolStateImageResourceId);

			} else {
				final int cholesterolCurrentValueEditTextId = R.id.cholesterolEditText;
				final int cholesterolRefValueTextViewId = R.id.cholesterolTableTextView;
				final int cholesterolUnitSpinnerId = R.id.cholesterolUnitSpinner;
				final int cholesterolStateIconId = R.id.cholesterolStateIcon;
				final double cholesterolCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_CHOLESTEROL);
				final double cholesterolRefValue = scaleForDays(referenceCriteriaTable.getCholesterol(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit cholesterolWeightUnit =
						FoodValueIndices.INDEX_CHOLESTEROL.getDefaultWeightUnit();
				final int cholesterolStateImageResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator.cholesterol()
								.getResourceId() : org.calnenia.android.common.R.drawable.empty;
				// Cholesterol's reference is an upper limit.
				setWeightRow(cholesterolCurrentValueEditTextId, cholesterolRefValueTextViewId,
						cholesterolUnitSpinnerId, cholesterolStateIconId, cholesterolCurrentValue,
						cholesterolRefValue, true, cholesterolWeightUnit, cholesterolStateImageResourceId);
			}

			// The fat group (fat, saturated, mono- and polyunsaturated, sodium) uses the non-pro
			// helpers only on the purine path without pro.
			if (purine && !proVersion) {
				// fat row
				final int fatCurrentValueEditTextId = R.id.fatEditText;
				final int fatRefValueTextViewId = R.id.fatTableTextView;
				final int fatUnitSpinnerId = R.id.fatUnitSpinner;
				final int fatStateIconId = R.id.fatStateIcon;
				final double fatCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_FAT);
				final double fatRefValue = scaleForDays(referenceCriteriaTable.getFat(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit fatWeightUnit = FoodValueIndices.INDEX_FAT.getDefaultWeightUnit();
				final int fatStateImageResourceId =
						analysisDetails.getMeal() == null ? ReferenceCriteriaState.UNKNOWN.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setNutrientRow(fatCurrentValueEditTextId, fatRefValueTextViewId, fatUnitSpinnerId,
						fatStateIconId, fatCurrentValue, fatRefValue, fatWeightUnit, fatStateImageResourceId);

				// SFA row
				final int sfaCurrentValueEditTextId = R.id.sfaEditText;
				final int sfaRefValueTextViewId = R.id.sfaTableTextView;
				final int sfaUnitSpinnerId = R.id.sfaUnitSpinner;
				final int sfaStateIconId = R.id.sfaStateIcon;
				final double sfaCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_SFA);
				final double sfaRefValue = scaleForDays(referenceCriteriaTable.getSaturatedFat(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit sfaWeightUnit = FoodValueIndices.INDEX_SFA.getDefaultWeightUnit();
				final int sfaStateImageResourceId =
						analysisDetails.getMeal() == null ? ReferenceCriteriaState.UNKNOWN.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setNutrientRow(sfaCurrentValueEditTextId, sfaRefValueTextViewId, sfaUnitSpinnerId, sfaStateIconId,
						sfaCurrentValue, sfaRefValue, sfaWeightUnit, sfaStateImageResourceId);

				// MUFA row
				final int mufaCurrentValueEditTextId = R.id.mufaEditText;
				final int mufaRefValueTextViewId = R.id.mufaTableTextView;
				final int mufaUnitSpinnerId = R.id.mufaUnitSpinner;
				final int mufaStateIconId = R.id.mufaStateIcon;
				final double mufaCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_MUFA);
				final double mufaRefValue = scaleForDays(referenceCriteriaTable.getMonounsaturatedFat(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit mufaWeightUnit = FoodValueIndices.INDEX_MUFA.getDefaultWeightUnit();
				final int mufaStateImageResourceId =
						analysisDetails.getMeal() == null ? ReferenceCriteriaState.UNKNOWN.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setNutrientRow(mufaCurrentValueEditTextId, mufaRefValueTextViewId, mufaUnitSpinnerId, mufaStateIconId,
						mufaCurrentValue, mufaRefValue, mufaWeightUnit, mufaStateImageResourceId);

				// PUFA row
				final int pufaCurrentValueEditTextId = R.id.unsatFatEditText;
				final int pufaRefValueTextViewId = R.id.unsatFatTableTextView;
				final int pufaUnitSpinnerId = R.id.unsatFatUnitSpinner;
				final int pufaStateIconId = R.id.unsatFatStateIcon;
				final double pufaCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_PUFA);
				final double pufaRefValue = scaleForDays(referenceCriteriaTable.getPolyunsaturatedFat(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit pufaWeightUnit = FoodValueIndices.INDEX_PUFA.getDefaultWeightUnit();
				final int pufaStateImageResourceId =
						analysisDetails.getMeal() == null ? ReferenceCriteriaState.UNKNOWN.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setNutrientRow(pufaCurrentValueEditTextId, pufaRefValueTextViewId, pufaUnitSpinnerId, pufaStateIconId,
						pufaCurrentValue, pufaRefValue, pufaWeightUnit, pufaStateImageResourceId);

				// sodium row
				final double natriumCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_NATRIUM);
				// Sodium is scaled like the others before any salt conversion happens inside the
				// helper.
				final double natriumRefValue = scaleForDays(referenceCriteriaTable.getSodium(),
						numberOfDaysDividerForTrainingData, sumMode);

				final int natriumNutrientLabelResourceId = R.id.natriumLabel;
				final int natriumCurrentValueEditTextId = R.id.natriumEditText;
				final int natriumRefValueTextViewId = R.id.natriumTableTextView;
				final int natriumUnitSpinnerId = R.id.natriumUnitSpinner;
				final int natriumStateIconId = R.id.natriumStateIcon;
				final WeightUnit natriumWeightUnit = FoodValueIndices.INDEX_NATRIUM.getDefaultWeightUnit();
				final int natriumStateImageResourceId =
						analysisDetails.getMeal() == null ? ReferenceCriteriaState.UNKNOWN.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				// setNatriumRow shows the display_value_pro string in place of the scaled
				// reference.
				setNatriumRow(natriumNutrientLabelResourceId, natriumCurrentValueEditTextId, natriumRefValueTextViewId,
						natriumUnitSpinnerId, natriumStateIconId, natriumCurrentValue,
						natriumRefValue, natriumWeightUnit, natriumStateImageResourceId);
			} else {
				// fat row
				final int fatCurrentValueEditTextId = R.id.fatEditText;
				// Pro or non-purine fat group with real references; saturated fat gets the "<"
				// limit prefix, the others do not.
				final int fatRefValueTextViewId = R.id.fatTableTextView;
				final int fatUnitSpinnerId = R.id.fatUnitSpinner;
				final int fatStateIconId = R.id.fatStateIcon;
				final double fatCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_FAT);
				final double fatRefValue = scaleForDays(referenceCriteriaTable.getFat(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit fatWeightUnit = FoodValueIndices.INDEX_FAT.getDefaultWeightUnit();
				final int fatStateImageResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator.fat()
								.getResourceId() : org.calnenia.android.common.R.drawable.empty;
				setWeightRow(fatCurrentValueEditTextId, fatRefValueTextViewId, fatUnitSpinnerId,
						fatStateIconId, fatCurrentValue, fatRefValue, false, fatWeightUnit,
						fatStateImageResourceId);

				// SFA row
				final int sfaCurrentValueEditTextId = R.id.sfaEditText;
				final int sfaRefValueTextViewId = R.id.sfaTableTextView;
				final int sfaUnitSpinnerId = R.id.sfaUnitSpinner;
				final int sfaStateIconId = R.id.sfaStateIcon;
				final double sfaCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_SFA);
				final double sfaRefValue = scaleForDays(referenceCriteriaTable.getSaturatedFat(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit sfaWeightUnit = FoodValueIndices.INDEX_SFA.getDefaultWeightUnit();
				final int sfaStateImageResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator.saturatedFat()
								.getResourceId() : org.calnenia.android.common.R.drawable.empty;
				setWeightRow(sfaCurrentValueEditTextId, sfaRefValueTextViewId, sfaUnitSpinnerId, sfaStateIconId,
						sfaCurrentValue, sfaRefValue, true, sfaWeightUnit, sfaStateImageResourceId);

				// MUFA row
				final int mufaCurrentValueEditTextId = R.id.mufaEditText;
				final int mufaRefValueTextViewId = R.id.mufaTableTextView;
				final int mufaUnitSpinnerId = R.id.mufaUnitSpinner;
				final int mufaStateIconId = R.id.mufaStateIcon;
				final double mufaCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_MUFA);
				final double mufaRefValue = scaleForDays(referenceCriteriaTable.getMonounsaturatedFat(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit mufaWeightUnit = FoodValueIndices.INDEX_MUFA.getDefaultWeightUnit();
				final int mufaStateImageResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator
								.monounsaturatedFat().getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setWeightRow(mufaCurrentValueEditTextId, mufaRefValueTextViewId, mufaUnitSpinnerId, mufaStateIconId,
						mufaCurrentValue, mufaRefValue, false, mufaWeightUnit, mufaStateImageResourceId);

				// PUFA row
				final int pufaCurrentValueEditTextId = R.id.unsatFatEditText;
				final int pufaRefValueTextViewId = R.id.unsatFatTableTextView;
				final int pufaUnitSpinnerId = R.id.unsatFatUnitSpinner;
				final int pufaStateIconId = R.id.unsatFatStateIcon;
				final double pufaCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_PUFA);
				final double pufaRefValue = scaleForDays(referenceCriteriaTable.getPolyunsaturatedFat(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit pufaWeightUnit = FoodValueIndices.INDEX_PUFA.getDefaultWeightUnit();
				final int pufaStateImageResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator
								.polyunsaturatedFat().getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setWeightRow(pufaCurrentValueEditTextId, pufaRefValueTextViewId, pufaUnitSpinnerId, pufaStateIconId,
						pufaCurrentValue, pufaRefValue, false, pufaWeightUnit, pufaStateImageResourceId);

				// sodium row
				final double natriumCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_NATRIUM);
				final double natriumRefValue = scaleForDays(referenceCriteriaTable.getSodium(),
						numberOfDaysDividerForTrainingData, sumMode);

				final int natriumNutrientLabelResourceId = R.id.natriumLabel;
				final int natriumCurrentValueEditTextId = R.id.natriumEditText;
				final int natriumRefValueTextViewId = R.id.natriumTableTextView;
				final int natriumUnitSpinnerId = R.id.natriumUnitSpinner;
				final int natriumStateIconId = R.id.natriumStateIcon;
				final WeightUnit natriumWeightUnit = FoodValueIndices.INDEX_NATRIUM.getDefaultWeightUnit();
				final int natriumStateImageResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator.sodium()
								.getResourceId() : org.calnenia.android.common.R.drawable.empty;
				// setSaltRow shows the converted reference value.
				setSaltRow(natriumNutrientLabelResourceId, natriumCurrentValueEditTextId, natriumRefValueTextViewId,
						natriumUnitSpinnerId, natriumStateIconId, natriumCurrentValue,
						natriumRefValue, natriumWeightUnit, natriumStateImageResourceId);
			}

			// The world edition without pro shows minerals and vitamins A and E with the
			// display_value_pro string and the UNKNOWN icon; other non-purine editions get real
			// references; the purine edition fills none of these rows.
			if (worldEdition && !proVersion) {
				// potassium row
				final int potassiumCurrentValueEditTextId = R.id.potassiumEditText;
				final int potassiumRefValueTextViewId = R.id.potassiumTableTextView;
				final int potassiumUnitSpinnerId = R.id.potassiumUnitSpinner;
				final int potassiumStateIconId = R.id.potassiumStateIcon;
				final double potassiumCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_POTASSIUM);
				final double potassiumRefValue = scaleForDays(referenceCriteriaTable.getPotassium(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit potassiumWeightUnit =
						FoodValueIndices.INDEX_POTASSIUM.getDefaultWeightUnit();
				final int potassiumStateImageResourceId =
						analysisDetails.getMeal() == null ? ReferenceCriteriaState.UNKNOWN.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setNutrientRow(potassiumCurrentValueEditTextId, potassiumRefValueTextViewId, potassiumUnitSpinnerId,
						potassiumStateIconId, potassiumCurrentValue, potassiumRefValue, potassiumWeightUnit,
						potassiumStateImageResourceId);

				// magnesium row
				final int magnesiumCurrentValueEditTextId = R.id.magnesiumEditText;
				final int magnesiumRefValueTextViewId = R.id.magnesiumTableTextView;
				final int magnesiumUnitSpinnerId = R.id.magnesiumUnitSpinner;
				final int magnesiumStateIconId = R.id.magnesiumStateIcon;
				final double magnesiumCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_MAGNESIUM);
				final double magnesiumRefValue = scaleForDays(referenceCriteriaTable.getMagnesium(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit magnesiumWeightUnit =
						FoodValueIndices.INDEX_MAGNESIUM.getDefaultWeightUnit();
				final int magnesiumStateImageResourceId =
						analysisDetails.getMeal() == null ? ReferenceCriteriaState.UNKNOWN.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setNutrientRow(magnesiumCurrentValueEditTextId, magnesiumRefValueTextViewId, magnesiumUnitSpinnerId,
						magnesiumStateIconId, magnesiumCurrentValue, magnesiumRefValue, magnesiumWeightUnit,
						magnesiumStateImageResourceId);

				// calcium row
				final int calciumCurrentValueEditTextId = R.id.calciumEditText;
				final int calciumRefValueTextViewId = R.id.calciumTableTextView;
				final int calciumUnitSpinnerId = R.id.calciumUnitSpinner;
				final int calciumStateIconId = R.id.calciumStateIcon;
				final double calciumCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_CALCIUM);
				final double calciumRefValue = scaleForDays(referenceCriteriaTable.getCalcium(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit calciumWeightUnit =
						FoodValueIndices.INDEX_CALCIUM.getDefaultWeightUnit();
				final int calciumStateImageResourceId =
						analysisDetails.getMeal() == null ? ReferenceCriteriaState.UNKNOWN.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setNutrientRow(calciumCurrentValueEditTextId, calciumRefValueTextViewId, calciumUnitSpinnerId,
						calciumStateIconId, calciumCurrentValue, calciumRefValue, calciumWeightUnit,
						calciumStateImageResourceId);

				// iron row
				final int ironCurrentValueEditTextId = R.id.ironEditText;
				final int ironRefValueTextViewId = R.id.ironTableTextView;
				final int ironUnitSpinnerId = R.id.ironUnitSpinner;
				final int ironStateIconId = R.id.ironStateIcon;
				final double ironCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_IRON);
				final double ironRefValue = scaleForDays(referenceCriteriaTable.getIron(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit ironWeightUnit = FoodValueIndices.INDEX_IRON.getDefaultWeightUnit();
				final int ironStateImageResourceId =
						analysisDetails.getMeal() == null ? ReferenceCriteriaState.UNKNOWN.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setNutrientRow(ironCurrentValueEditTextId, ironRefValueTextViewId, ironUnitSpinnerId, ironStateIconId,
						ironCurrentValue, ironRefValue, ironWeightUnit, ironStateImageResourceId);

				// iodine row
				final int iodineCurrentValueEditTextId = R.id.iodineEditText;
				final int iodineRefValueTextViewId = R.id.iodineTableTextView;
				final int iodineUnitSpinnerId = R.id.iodineUnitSpinner;
				final int iodineStateIconId = R.id.iodineStateIcon;
				final double iodineCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_IODINE);
				final double iodineRefValue = scaleForDays(referenceCriteriaTable.getIodine(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit iodineWeightUnit = FoodValueIndices.INDEX_IODINE.getDefaultWeightUnit();
				final int iodineStateImageResourceId =
						analysisDetails.getMeal() == null ? ReferenceCriteriaState.UNKNOWN.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setNutrientRow(iodineCurrentValueEditTextId, iodineRefValueTextViewId, iodineUnitSpinnerId,
						iodineStateIconId, iodineCurrentValue, iodineRefValue, iodineWeightUnit,
						iodineStateImageResourceId);

				// zinc row
				final int zincCurrentValueEditTextId = R.id.zincEditText;
				final int zincRefValueTextViewId = R.id.zincTableTextView;
				final int zincUnitSpinnerId = R.id.zincUnitSpinner;
				final int zincStateIconId = R.id.zincStateIcon;
				final double zincCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_ZINC);
				final double zincRefValue = scaleForDays(referenceCriteriaTable.getZinc(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit zincWeightUnit = FoodValueIndices.INDEX_ZINC.getDefaultWeightUnit();
				final int zincStateImageResourceId =
						analysisDetails.getMeal() == null ? ReferenceCriteriaState.UNKNOWN.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setNutrientRow(zincCurrentValueEditTextId, zincRefValueTextViewId, zincUnitSpinnerId, zincStateIconId,
						zincCurrentValue, zincRefValue, zincWeightUnit, zincStateImageResourceId);

				// vitamin A row
				final int vitaminACurrentValueEditTextId = R.id.vitaminAEditText;
				final int vitaminARefValueTextViewId = R.id.vitaminATableTextView;
				final int vitaminAUnitSpinnerId = R.id.vitaminAUnitSpinner;
				final int vitaminAStateIconId = R.id.vitaminAStateIcon;
				final double vitaminACurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_VITAMIN_A);
				final double vitaminARefValue = scaleForDays(referenceCriteriaTable.getVitaminA(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit vitaminAWeightUnit =
						FoodValueIndices.INDEX_VITAMIN_A.getDefaultWeightUnit();
				final int vitaminAStateImageResourceId =
						analysisDetails.getMeal() == null ? ReferenceCriteriaState.UNKNOWN.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setNutrientRow(vitaminACurrentValueEditTextId, vitaminARefValueTextViewId, vitaminAUnitSpinnerId,
						vitaminAStateIconId, vitaminACurrentValue, vitaminARefValue, vitaminAWeightUnit,
						vitaminAStateImageResourceId);

				// vitamin E row
				final int vitaminECurrentValueEditTextId = R.id.vitaminEEditText;
				final int vitaminERefValueTextViewId = R.id.vitaminETableTextView;
				final int vitaminEUnitSpinnerId = R.id.vitaminEUnitSpinner;
				final int vitaminEStateIconId = R.id.vitaminEStateIcon;
				final double vitaminECurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_VITAMIN_E);
				final double vitaminERefValue = scaleForDays(referenceCriteriaTable.getVitaminE(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit vitaminEWeightUnit =
						FoodValueIndices.INDEX_VITAMIN_E.getDefaultWeightUnit();
				final int vitaminEStateImageResourceId =
						analysisDetails.getMeal() == null ? ReferenceCriteriaState.UNKNOWN.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setNutrientRow(vitaminECurrentValueEditTextId, vitaminERefValueTextViewId, vitaminEUnitSpinnerId,
						vitaminEStateIconId, vitaminECurrentValue, vitaminERefValue, vitaminEWeightUnit,
						vitaminEStateImageResourceId);
			} else if (!purine) {
				// potassium row
				final int potassiumCurrentValueEditTextId = R.id.potassiumEditText;
				// Non-purine minerals with computed states, none of them marked as upper limits.
				final int potassiumRefValueTextViewId = R.id.potassiumTableTextView;
				final int potassiumUnitSpinnerId = R.id.potassiumUnitSpinner;
				final int potassiumStateIconId = R.id.potassiumStateIcon;
				final double potassiumCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_POTASSIUM);
				final double potassiumRefValue = scaleForDays(referenceCriteriaTable.getPotassium(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit potassiumWeightUnit =
						FoodValueIndices.INDEX_POTASSIUM.getDefaultWeightUnit();
				final int potassiumStateImageResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator.potassium()
								.getResourceId() : org.calnenia.android.common.R.drawable.empty;
				setWeightRow(potassiumCurrentValueEditTextId, potassiumRefValueTextViewId, potassiumUnitSpinnerId,
						potassiumStateIconId, potassiumCurrentValue, potassiumRefValue, false, potassiumWeightUnit,
						potassiumStateImageResourceId);

				// magnesium row
				final int magnesiumCurrentValueEditTextId = R.id.magnesiumEditText;
				final int magnesiumRefValueTextViewId = R.id.magnesiumTableTextView;
				final int magnesiumUnitSpinnerId = R.id.magnesiumUnitSpinner;
				final int magnesiumStateIconId = R.id.magnesiumStateIcon;
				final double magnesiumCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_MAGNESIUM);
				final double magnesiumRefValue = scaleForDays(referenceCriteriaTable.getMagnesium(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit magnesiumWeightUnit =
						FoodValueIndices.INDEX_MAGNESIUM.getDefaultWeightUnit();
				final int magnesiumStateImageResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator.magnesium()
								.getResourceId() : org.calnenia.android.common.R.drawable.empty;
				setWeightRow(magnesiumCurrentValueEditTextId, magnesiumRefValueTextViewId, magnesiumUnitSpinnerId,
						magnesiumStateIconId, magnesiumCurrentValue, magnesiumRefValue, false, magnesiumWeightUnit,
						magnesiumStateImageResourceId);

				// calcium row
				final int calciumCurrentValueEditTextId = R.id.calciumEditText;
				final int calciumRefValueTextViewId = R.id.calciumTableTextView;
				final int calciumUnitSpinnerId = R.id.calciumUnitSpinner;
				final int calciumStateIconId = R.id.calciumStateIcon;
				final double calciumCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_CALCIUM);
				final double calciumRefValue = scaleForDays(referenceCriteriaTable.getCalcium(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit calciumWeightUnit =
						FoodValueIndices.INDEX_CALCIUM.getDefaultWeightUnit();
				final int calciumStateImageResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator.calcium()
								.getResourceId() : org.calnenia.android.common.R.drawable.empty;
				setWeightRow(calciumCurrentValueEditTextId, calciumRefValueTextViewId, calciumUnitSpinnerId,
						calciumStateIconId, calciumCurrentValue, calciumRefValue, false, calciumWeightUnit,
						calciumStateImageResourceId);

				// iron row
				final int ironCurrentValueEditTextId = R.id.ironEditText;
				final int ironRefValueTextViewId = R.id.ironTableTextView;
				final int ironUnitSpinnerId = R.id.ironUnitSpinner;
				final int ironStateIconId = R.id.ironStateIcon;
				final double ironCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_IRON);
				final double ironRefValue = scaleForDays(referenceCriteriaTable.getIron(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit ironWeightUnit = FoodValueIndices.INDEX_IRON.getDefaultWeightUnit();
				final int ironStateImageResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator.iron()
								.getResourceId() : org.calnenia.android.common.R.drawable.empty;
				setWeightRow(ironCurrentValueEditTextId, ironRefValueTextViewId, ironUnitSpinnerId, ironStateIconId,
						ironCurrentValue, ironRefValue, false, ironWeightUnit, ironStateImageResourceId);

				// iodine row
				final int iodineCurrentValueEditTextId = R.id.iodineEditText;
				final int iodineRefValueTextViewId = R.id.iodineTableTextView;
				final int iodineUnitSpinnerId = R.id.iodineUnitSpinner;
				final int iodineStateIconId = R.id.iodineStateIcon;
				final double iodineCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_IODINE);
				final double iodineRefValue = scaleForDays(referenceCriteriaTable.getIodine(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit iodineWeightUnit = FoodValueIndices.INDEX_IODINE.getDefaultWeightUnit();
				final int iodineStateImageResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator.iodine()
								.getResourceId() : org.calnenia.android.common.R.drawable.empty;
				setWeightRow(iodineCurrentValueEditTextId, iodineRefValueTextViewId, iodineUnitSpinnerId,
						iodineStateIconId, iodineCurrentValue, iodineRefValue, false, iodineWeightUnit,
						iodineStateImageResourceId);

				// zinc row
				final int zincCurrentValueEditTextId = R.id.zincEditText;
				final int zincRefValueTextViewId = R.id.zincTableTextView;
				final int zincUnitSpinnerId = R.id.zincUnitSpinner;
				final int zincStateIconId = R.id.zincStateIcon;
				final double zincCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_ZINC);
				final double zincRefValue = scaleForDays(referenceCriteriaTable.getZinc(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit zincWeightUnit = FoodValueIndices.INDEX_ZINC.getDefaultWeightUnit();
				final int zincStateImageResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator.zinc()
								.getResourceId() : org.calnenia.android.common.R.drawable.empty;
				setWeightRow(zincCurrentValueEditTextId, zincRefValueTextViewId, zincUnitSpinnerId, zincStateIconId,
						zincCurrentValue, zincRefValue, false, zincWeightUnit, zincStateImageResourceId);

				// vitamin A row
				final int vitaminACurrentValueEditTextId = R.id.vitaminAEditText;
				final int vitaminARefValueTextViewId = R.id.vitaminATableTextView;
				final int vitaminAUnitSpinnerId = R.id.vitaminAUnitSpinner;
				final int vitaminAStateIconId = R.id.vitaminAStateIcon;
				final double vitaminACurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_VITAMIN_A);
				final double vitaminARefValue = scaleForDays(referenceCriteriaTable.getVitaminA(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit vitaminAWeightUnit =
						FoodValueIndices.INDEX_VITAMIN_A.getDefaultWeightUnit();
				final int vitaminAStateImageResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator.vitaminA()
								.getResourceId() : org.calnenia.android.common.R.drawable.empty;
				setWeightRow(vitaminACurrentValueEditTextId, vitaminARefValueTextViewId, vitaminAUnitSpinnerId,
						vitaminAStateIconId, vitaminACurrentValue, vitaminARefValue, false, vitaminAWeightUnit,
						vitaminAStateImageResourceId);

				// vitamin E row
				final int vitaminECurrentValueEditTextId = R.id.vitaminEEditText;
				final int vitaminERefValueTextViewId = R.id.vitaminETableTextView;
				final int vitaminEUnitSpinnerId = R.id.vitaminEUnitSpinner;
				final int vitaminEStateIconId = R.id.vitaminEStateIcon;
				final double vitaminECurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_VITAMIN_E);
				final double vitaminERefValue = scaleForDays(referenceCriteriaTable.getVitaminE(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit vitaminEWeightUnit =
						FoodValueIndices.INDEX_VITAMIN_E.getDefaultWeightUnit();
				final int vitaminEStateImageResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator.vitaminE()
								.getResourceId() : org.calnenia.android.common.R.drawable.empty;
				setWeightRow(vitaminECurrentValueEditTextId, vitaminERefValueTextViewId, vitaminEUnitSpinnerId,
						vitaminEStateIconId, vitaminECurrentValue, vitaminERefValue, false, vitaminEWeightUnit,
						vitaminEStateImageResourceId);
			}

			// Folic acid and vitamin C get real references for the full edition, the purine
			// edition or any pro user; otherwise the reference field shows the display_value_pro
			// string.
			if (fullEdition || purine || proVersion) {
				final int folicCurrentValueEditTextId = R.id.folicAcidEditText;
				final int folicRefValueTextViewId = R.id.folicAcidTableTextView;
				final int folicUnitSpinnerId = R.id.folicAcidUnitSpinner;
				final int folicStateIconId = R.id.folicAcidStateIcon;
				final double folicCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_FOLIC_ACID);
				final double folicRefValue = scaleForDays(referenceCriteriaTable.getFolicAcid(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit folicWeightUnit =
						FoodValueIndices.INDEX_FOLIC_ACID.getDefaultWeightUnit();
				final int folicStateImageResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator.folicAcid()
								.getResourceId() : org.calnenia.android.common.R.drawable.empty;
				setWeightRow(folicCurrentValueEditTextId, folicRefValueTextViewId, folicUnitSpinnerId,
						folicStateIconId, folicCurrentValue, folicRefValue, false, folicWeightUnit,
						folicStateImageResourceId);

				final int vitaminCCurrentValueEditTextId = R.id.vitaminCEditText;
				final int vitaminCRefValueTextViewId = R.id.vitaminCTableTextView;
				final int vitaminCUnitSpinnerId = R.id.vitaminCUnitSpinner;
				final int vitaminCStateIconId = R.id.vitaminCStateIcon;
				final double vitaminCCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_VITAMIN_C);
				final double vitaminCRefValue = scaleForDays(referenceCriteriaTable.getVitaminC(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit vitaminCWeightUnit =
						FoodValueIndices.INDEX_VITAMIN_C.getDefaultWeightUnit();
				final int vitaminCStateImageResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator.vitaminC()
								.getResourceId() : org.calnenia.android.common.R.drawable.empty;
				setWeightRow(vitaminCCurrentValueEditTextId, vitaminCRefValueTextViewId, vitaminCUnitSpinnerId,
						vitaminCStateIconId, vitaminCCurrentValue, vitaminCRefValue, false, vitaminCWeightUnit,
						vitaminCStateImageResourceId);
			} else {
				// Remaining case: a non-pro world edition, or any other edition that is not full
				// or purine.
				final int folicCurrentValueEditTextId = R.id.folicAcidEditText;
				final int folicRefValueTextViewId = R.id.folicAcidTableTextView;
				final int folicUnitSpinnerId = R.id.folicAcidUnitSpinner;
				final int folicStateIconId = R.id.folicAcidStateIcon;
				final double folicCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_FOLIC_ACID);
				final double folicRefValue = scaleForDays(referenceCriteriaTable.getFolicAcid(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit folicWeightUnit =
						FoodValueIndices.INDEX_FOLIC_ACID.getDefaultWeightUnit();
				final int folicStateImageResourceId =
						analysisDetails.getMeal() == null ? ReferenceCriteriaState.UNKNOWN.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setNutrientRow(folicCurrentValueEditTextId, folicRefValueTextViewId, folicUnitSpinnerId,
						folicStateIconId, folicCurrentValue, folicRefValue, folicWeightUnit,
						folicStateImageResourceId);

				final int vitaminCCurrentValueEditTextId = R.id.vitaminCEditText;
				final int vitaminCRefValueTextViewId = R.id.vitaminCTableTextView;
				final int vitaminCUnitSpinnerId = R.id.vitaminCUnitSpinner;
				final int vitaminCStateIconId = R.id.vitaminCStateIcon;
				final double vitaminCCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_VITAMIN_C);
				final double vitaminCRefValue = scaleForDays(referenceCriteriaTable.getVitaminC(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit vitaminCWeightUnit =
						FoodValueIndices.INDEX_VITAMIN_C.getDefaultWeightUnit();
				final int vitaminCStateImageResourceId =
						analysisDetails.getMeal() == null ? ReferenceCriteriaState.UNKNOWN.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setNutrientRow(vitaminCCurrentValueEditTextId, vitaminCRefValueTextViewId, vitaminCUnitSpinnerId,
						vitaminCStateIconId, vitaminCCurrentValue, vitaminCRefValue, vitaminCWeightUnit,
						vitaminCStateImageResourceId);
			}

			// B vitamins, D and K follow the same world, non-purine and purine split as the
			// minerals above.
			if (worldEdition && !proVersion) {
				// B1 row
				final int vitaminB1CurrentValueEditTextId = R.id.vitaminB1EditText;
				final int vitaminB1RefValueTextViewId = R.id.vitaminB1TableTextView;
				final int vitaminB1UnitSpinnerId = R.id.vitaminB1UnitSpinner;
				final int vitaminB1StateIconId = R.id.vitaminB1StateIcon;
				final double vitaminB1CurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B1);
				final double vitaminB1RefValue = scaleForDays(referenceCriteriaTable.getVitaminB1(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit vitaminB1WeightUnit =
						FoodValueIndices.INDEX_VITAMIN_B1.getDefaultWeightUnit();
				final int vitaminB1StateImageResourceId =
						analysisDetails.getMeal() == null ? ReferenceCriteriaState.UNKNOWN.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setNutrientRow(vitaminB1CurrentValueEditTextId, vitaminB1RefValueTextViewId, vitaminB1UnitSpinnerId,
						vitaminB1StateIconId, vitaminB1CurrentValue, vitaminB1RefValue, vitaminB1WeightUnit,
						vitaminB1StateImageResourceId);

				// B2 row
				final int vitaminB2CurrentValueEditTextId = R.id.vitaminB2EditText;
				final int vitaminB2RefValueTextViewId = R.id.vitaminB2TableTextView;
				final int vitaminB2UnitSpinnerId = R.id.vitaminB2UnitSpinner;
				final int vitaminB2StateIconId = R.id.vitaminB2StateIcon;
				final double vitaminB2CurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B2);
				final double vitaminB2RefValue = scaleForDays(referenceCriteriaTable.getVitaminB2(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit vitaminB2WeightUnit =
						FoodValueIndices.INDEX_VITAMIN_B2.getDefaultWeightUnit();
				final int vitaminB2StateImageResourceId =
						analysisDetails.getMeal() == null ? ReferenceCriteriaState.UNKNOWN.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setNutrientRow(vitaminB2CurrentValueEditTextId, vitaminB2RefValueTextViewId, vitaminB2UnitSpinnerId,
						vitaminB2StateIconId, vitaminB2CurrentValue, vitaminB2RefValue, vitaminB2WeightUnit,
						vitaminB2StateImageResourceId);

				// B6 row
				final int vitaminB6CurrentValueEditTextId = R.id.vitaminB6EditText;
				final int vitaminB6RefValueTextViewId = R.id.vitaminB6TableTextView;
				final int vitaminB6UnitSpinnerId = R.id.vitaminB6UnitSpinner;
				final int vitaminB6StateIconId = R.id.vitaminB6StateIcon;
				final double vitaminB6CurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B6);
				final double vitaminB6RefValue = scaleForDays(referenceCriteriaTable.getVitaminB6(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit vitaminB6WeightUnit =
						FoodValueIndices.INDEX_VITAMIN_B6.getDefaultWeightUnit();
				final int vitaminB6StateImageResourceId =
						analysisDetails.getMeal() == null ? ReferenceCriteriaState.UNKNOWN.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setNutrientRow(vitaminB6CurrentValueEditTextId, vitaminB6RefValueTextViewId, vitaminB6UnitSpinnerId,
						vitaminB6StateIconId, vitaminB6CurrentValue, vitaminB6RefValue, vitaminB6WeightUnit,
						vitaminB6StateImageResourceId);

				// B12 row
				final int vitaminB12CurrentValueEditTextId = R.id.vitaminB12EditText;
				final int vitaminB12RefValueTextViewId = R.id.vitaminB12TableTextView;
				final int vitaminB12UnitSpinnerId = R.id.vitaminB12UnitSpinner;
				final int vitaminB12StateIconId = R.id.vitaminB12StateIcon;
				final double vitaminB12CurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B12);
				final double vitaminB12RefValue = scaleForDays(referenceCriteriaTable.getVitaminB12(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit vitaminB12WeightUnit =
						FoodValueIndices.INDEX_VITAMIN_B12.getDefaultWeightUnit();
				final int vitaminB12StateImageResourceId =
						analysisDetails.getMeal() == null ? ReferenceCriteriaState.UNKNOWN.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setNutrientRow(vitaminB12CurrentValueEditTextId, vitaminB12RefValueTextViewId, vitaminB12UnitSpinnerId,
						vitaminB12StateIconId, vitaminB12CurrentValue, vitaminB12RefValue, vitaminB12WeightUnit,
						vitaminB12StateImageResourceId);

				// vitamin D row
				final int vitaminDCurrentValueEditTextId = R.id.vitaminDEditText;
				final int vitaminDRefValueTextViewId = R.id.vitaminDTableTextView;
				final int vitaminDUnitSpinnerId = R.id.vitaminDUnitSpinner;
				final int vitaminDStateIconId = R.id.vitaminDStateIcon;
				final double vitaminDCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_VITAMIN_D);
				final double vitaminDRefValue = scaleForDays(referenceCriteriaTable.getVitaminD(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit vitaminDWeightUnit =
						FoodValueIndices.INDEX_VITAMIN_D.getDefaultWeightUnit();
				final int vitaminDStateImageResourceId =
						analysisDetails.getMeal() == null ? ReferenceCriteriaState.UNKNOWN.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setNutrientRow(vitaminDCurrentValueEditTextId, vitaminDRefValueTextViewId, vitaminDUnitSpinnerId,
						vitaminDStateIconId, vitaminDCurrentValue, vitaminDRefValue, vitaminDWeightUnit,
						vitaminDStateImageResourceId);

				// B3 row
				final int vitaminB3CurrentValueEditTextId = R.id.vitaminB3EditText;
				final int vitaminB3RefValueTextViewId = R.id.vitaminB3TableTextView;
				final int vitaminB3UnitSpinnerId = R.id.vitaminB3UnitSpinner;
				final int vitaminB3StateIconId = R.id.vitaminB3StateIcon;
				final double vitaminB3CurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B3);
				final double vitaminB3RefValue = scaleForDays(referenceCriteriaTable.getVitaminB3(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit vitaminB3WeightUnit =
						FoodValueIndices.INDEX_VITAMIN_B3.getDefaultWeightUnit();
				final int vitaminB3StateImageResourceId =
						analysisDetails.getMeal() == null ? ReferenceCriteriaState.UNKNOWN.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setNutrientRow(vitaminB3CurrentValueEditTextId, vitaminB3RefValueTextViewId, vitaminB3UnitSpinnerId,
						vitaminB3StateIconId, vitaminB3CurrentValue, vitaminB3RefValue, vitaminB3WeightUnit,
						vitaminB3StateImageResourceId);

				// vitamin K row
				final int vitaminKCurrentValueEditTextId = R.id.vitaminKEditText;
				final int vitaminKRefValueTextViewId = R.id.vitaminKTableTextView;
				final int vitaminKUnitSpinnerId = R.id.vitaminKUnitSpinner;
				final int vitaminKStateIconId = R.id.vitaminKStateIcon;
				final double vitaminKCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_VITAMIN_K);
				final double vitaminKRefValue = scaleForDays(referenceCriteriaTable.getVitaminK(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit vitaminKWeightUnit =
						FoodValueIndices.INDEX_VITAMIN_K.getDefaultWeightUnit();
				final int vitaminKStateImageResourceId =
						analysisDetails.getMeal() == null ? ReferenceCriteriaState.UNKNOWN.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setNutrientRow(vitaminKCurrentValueEditTextId, vitaminKRefValueTextViewId, vitaminKUnitSpinnerId,
						vitaminKStateIconId, vitaminKCurrentValue, vitaminKRefValue, vitaminKWeightUnit,
						vitaminKStateImageResourceId);

				// B5 row
				final int vitaminB5CurrentValueEditTextId = R.id.vitaminB5EditText;
				final int vitaminB5RefValueTextViewId = R.id.vitaminB5TableTextView;
				final int vitaminB5UnitSpinnerId = R.id.vitaminB5UnitSpinner;
				final int vitaminB5StateIconId = R.id.vitaminB5StateIcon;
				final double vitaminB5CurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B5);
				final double vitaminB5RefValue = scaleForDays(referenceCriteriaTable.getVitaminB5(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit vitaminB5WeightUnit =
						FoodValueIndices.INDEX_VITAMIN_B5.getDefaultWeightUnit();
				final int vitaminB5StateImageResourceId =
						analysisDetails.getMeal() == null ? ReferenceCriteriaState.UNKNOWN.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setNutrientRow(vitaminB5CurrentValueEditTextId, vitaminB5RefValueTextViewId, vitaminB5UnitSpinnerId,
						vitaminB5StateIconId, vitaminB5CurrentValue, vitaminB5RefValue, vitaminB5WeightUnit,
						vitaminB5StateImageResourceId);
			} else if (!purine) {
				// B1 row
				final int vitaminB1CurrentValueEditTextId = R.id.vitaminB1EditText;
				// Non-purine vitamin rows with computed states; these rows are filled in a
				// different order than the world branch, which has no effect because each writes
				// its own views.
				final int vitaminB1RefValueTextViewId = R.id.vitaminB1TableTextView;
				final int vitaminB1UnitSpinnerId = R.id.vitaminB1UnitSpinner;
				final int vitaminB1StateIconId = R.id.vitaminB1StateIcon;
				final double vitaminB1CurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B1);
				final double vitaminB1RefValue = scaleForDays(referenceCriteriaTable.getVitaminB1(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit vitaminB1WeightUnit =
						FoodValueIndices.INDEX_VITAMIN_B1.getDefaultWeightUnit();
				final int vitaminB1StateImageResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator.vitaminB1()
								.getResourceId() : org.calnenia.android.common.R.drawable.empty;
				setWeightRow(vitaminB1CurrentValueEditTextId, vitaminB1RefValueTextViewId, vitaminB1UnitSpinnerId,
						vitaminB1StateIconId, vitaminB1CurrentValue, vitaminB1RefValue, false, vitaminB1WeightUnit,
						vitaminB1StateImageResourceId);

				// B2 row
				final int vitaminB2CurrentValueEditTextId = R.id.vitaminB2EditText;
				final int vitaminB2RefValueTextViewId = R.id.vitaminB2TableTextView;
				final int vitaminB2UnitSpinnerId = R.id.vitaminB2UnitSpinner;
				final int vitaminB2StateIconId = R.id.vitaminB2StateIcon;
				final double vitaminB2CurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B2);
				final double vitaminB2RefValue = scaleForDays(referenceCriteriaTable.getVitaminB2(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit vitaminB2WeightUnit =
						FoodValueIndices.INDEX_VITAMIN_B2.getDefaultWeightUnit();
				final int vitaminB2StateImageResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator.vitaminB2()
								.getResourceId() : org.calnenia.android.common.R.drawable.empty;
				setWeightRow(vitaminB2CurrentValueEditTextId, vitaminB2RefValueTextViewId, vitaminB2UnitSpinnerId,
						vitaminB2StateIconId, vitaminB2CurrentValue, vitaminB2RefValue, false, vitaminB2WeightUnit,
						vitaminB2StateImageResourceId);

				// B6 row
				final int vitaminB6CurrentValueEditTextId = R.id.vitaminB6EditText;
				final int vitaminB6RefValueTextViewId = R.id.vitaminB6TableTextView;
				final int vitaminB6UnitSpinnerId = R.id.vitaminB6UnitSpinner;
				final int vitaminB6StateIconId = R.id.vitaminB6StateIcon;
				final double vitaminB6CurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B6);
				final double vitaminB6RefValue = scaleForDays(referenceCriteriaTable.getVitaminB6(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit vitaminB6WeightUnit =
						FoodValueIndices.INDEX_VITAMIN_B6.getDefaultWeightUnit();
				final int vitaminB6StateImageResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator.vitaminB6()
								.getResourceId() : org.calnenia.android.common.R.drawable.empty;
				setWeightRow(vitaminB6CurrentValueEditTextId, vitaminB6RefValueTextViewId, vitaminB6UnitSpinnerId,
						vitaminB6StateIconId, vitaminB6CurrentValue, vitaminB6RefValue, false, vitaminB6WeightUnit,
						vitaminB6StateImageResourceId);

				// B3 row
				final int vitaminB3CurrentValueEditTextId = R.id.vitaminB3EditText;
				final int vitaminB3RefValueTextViewId = R.id.vitaminB3TableTextView;
				final int vitaminB3UnitSpinnerId = R.id.vitaminB3UnitSpinner;
				final int vitaminB3StateIconId = R.id.vitaminB3StateIcon;
				final double vitaminB3CurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B3);
				final double vitaminB3RefValue = scaleForDays(referenceCriteriaTable.getVitaminB3(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit vitaminB3WeightUnit =
						FoodValueIndices.INDEX_VITAMIN_B3.getDefaultWeightUnit();
				final int vitaminB3StateImageResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator.vitaminB3()
								.getResourceId() : org.calnenia.android.common.R.drawable.empty;
				setWeightRow(vitaminB3CurrentValueEditTextId, vitaminB3RefValueTextViewId, vitaminB3UnitSpinnerId,
						vitaminB3StateIconId, vitaminB3CurrentValue, vitaminB3RefValue, false, vitaminB3WeightUnit,
						vitaminB3StateImageResourceId);

				// vitamin K row
				final int vitaminKCurrentValueEditTextId = R.id.vitaminKEditText;
				final int vitaminKRefValueTextViewId = R.id.vitaminKTableTextView;
				final int vitaminKUnitSpinnerId = R.id.vitaminKUnitSpinner;
				final int vitaminKStateIconId = R.id.vitaminKStateIcon;
				final double vitaminKCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_VITAMIN_K);
				final double vitaminKRefValue = scaleForDays(referenceCriteriaTable.getVitaminK(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit vitaminKWeightUnit =
						FoodValueIndices.INDEX_VITAMIN_K.getDefaultWeightUnit();
				final int vitaminKStateImageResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator.vitaminK()
								.getResourceId() : org.calnenia.android.common.R.drawable.empty;
				setWeightRow(vitaminKCurrentValueEditTextId, vitaminKRefValueTextViewId, vitaminKUnitSpinnerId,
						vitaminKStateIconId, vitaminKCurrentValue, vitaminKRefValue, false, vitaminKWeightUnit,
						vitaminKStateImageResourceId);

				// B12 row
				final int vitaminB12CurrentValueEditTextId = R.id.vitaminB12EditText;
				final int vitaminB12RefValueTextViewId = R.id.vitaminB12TableTextView;
				final int vitaminB12UnitSpinnerId = R.id.vitaminB12UnitSpinner;
				final int vitaminB12StateIconId = R.id.vitaminB12StateIcon;
				final double vitaminB12CurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B12);
				final double vitaminB12RefValue = scaleForDays(referenceCriteriaTable.getVitaminB12(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit vitaminB12WeightUnit =
						FoodValueIndices.INDEX_VITAMIN_B12.getDefaultWeightUnit();
				final int vitaminB12StateImageResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator.vitaminB12()
								.getResourceId() : org.calnenia.android.common.R.drawable.empty;
				setWeightRow(vitaminB12CurrentValueEditTextId, vitaminB12RefValueTextViewId, vitaminB12UnitSpinnerId,
						vitaminB12StateIconId, vitaminB12CurrentValue, vitaminB12RefValue, false, vitaminB12WeightUnit,
						vitaminB12StateImageResourceId);

				// vitamin D row
				final int vitaminDCurrentValueEditTextId = R.id.vitaminDEditText;
				final int vitaminDRefValueTextViewId = R.id.vitaminDTableTextView;
				final int vitaminDUnitSpinnerId = R.id.vitaminDUnitSpinner;
				final int vitaminDStateIconId = R.id.vitaminDStateIcon;
				final double vitaminDCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_VITAMIN_D);
				final double vitaminDRefValue = scaleForDays(referenceCriteriaTable.getVitaminD(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit vitaminDWeightUnit =
						FoodValueIndices.INDEX_VITAMIN_D.getDefaultWeightUnit();
				final int vitaminDStateImageResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator.vitaminD()
								.getResourceId() : org.calnenia.android.common.R.drawable.empty;
				setWeightRow(vitaminDCurrentValueEditTextId, vitaminDRefValueTextViewId, vitaminDUnitSpinnerId,
						vitaminDStateIconId, vitaminDCurrentValue, vitaminDRefValue, false, vitaminDWeightUnit,
						vitaminDStateImageResourceId);

				// B5 row
				final int vitaminB5CurrentValueEditTextId = R.id.vitaminB5EditText;
				final int vitaminB5RefValueTextViewId = R.id.vitaminB5TableTextView;
				final int vitaminB5UnitSpinnerId = R.id.vitaminB5UnitSpinner;
				final int vitaminB5StateIconId = R.id.vitaminB5StateIcon;
				final double vitaminB5CurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B5);
				final double vitaminB5RefValue = scaleForDays(referenceCriteriaTable.getVitaminB5(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit vitaminB5WeightUnit =
						FoodValueIndices.INDEX_VITAMIN_B5.getDefaultWeightUnit();
				final int vitaminB5StateImageResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator.vitaminB5()
								.getResourceId() : org.calnenia.android.common.R.drawable.empty;
				setWeightRow(vitaminB5CurrentValueEditTextId, vitaminB5RefValueTextViewId, vitaminB5UnitSpinnerId,
						vitaminB5StateIconId, vitaminB5CurrentValue, vitaminB5RefValue, false, vitaminB5WeightUnit,
						vitaminB5StateImageResourceId);
			}

			// Oxalic acid and WW points are filled only in the full edition.
			if (fullEdition) {
				final int oxalicAcidCurrentValueEditTextId = R.id.oxalicAcidEditText;
				final int oxalicAcidRefValueTextViewId = R.id.oxalicAcidTableTextView;
				final int oxalicAcidUnitSpinnerId = R.id.oxalicAcidUnitSpinner;
				final int oxalicAcidStateIconId = R.id.oxalicAcidStateIcon;
				final double oxalicAcidCurrentValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_OXALIC_ACID);
				final double oxalicAcidRefValue = scaleForDays(referenceCriteriaTable.getOxalicAcid(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit oxalicAcidWeightUnit =
						FoodValueIndices.INDEX_OXALIC_ACID.getDefaultWeightUnit();
				final int oxalicAcidStateImageResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator.oxalicAcid()
								.getResourceId() : org.calnenia.android.common.R.drawable.empty;

				// Oxalic acid's reference is an upper limit, hence true.
				setWeightRow(oxalicAcidCurrentValueEditTextId, oxalicAcidRefValueTextViewId, oxalicAcidUnitSpinnerId,
						oxalicAcidStateIconId, oxalicAcidCurrentValue, oxalicAcidRefValue, true, oxalicAcidWeightUnit,
						oxalicAcidStateImageResourceId);

				// WW points row
				final WwPointsSystem wwPointsSystem = ccnfPreferences.getWwPointsSystem(activity);
				// The WW points row reads its value straight from the normalized summary instead
				// of through an index.
				final int wwPointsCurrentValueEditTextId = R.id.wwpointsEditText;
				final int wwPointsRefValueTextViewId = R.id.wwpointsTableTextView;
				final int wwUnitSpinnerId = R.id.wwpointsUnitSpinner;
				final int wwPointsStateIconId = R.id.wwpointsStateIcon;
				final double wwPointsCurrentValue = normalizedDaySummary.getWwPoints();
				// Activity energy for the WW reference is training plus job energy per day; the
				// diet adjustment is passed separately.
				final double activityEnergyPerDay = trainingEnergyPerDay + jobEnergyPerDay;
				// The per-day WW reference is scaled like any other reference, so it becomes a
				// total in sum mode.
				final double wwPointsRefValue = scaleForDays(referenceCriteriaTable.getWeightWatchersPoints(
						wwPointsSystem, activityEnergyPerDay, dietEnergyPerDay), numberOfDaysDividerForTrainingData,
						sumMode);
				final int wwPointsResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator.wwPoints(wwPointsSystem,
								activityEnergyPerDay, dietEnergyPerDay).getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setWwPointsRow(wwPointsCurrentValueEditTextId, wwPointsRefValueTextViewId, wwUnitSpinnerId,
						wwPointsStateIconId, wwPointsCurrentValue, wwPointsRefValue, wwPointsResourceId);
			}

			if (worldEdition && !proVersion) {
				// phosphor row
				final int currentDayPhosphorEditTextId = R.id.phosphorEditText;
				final int referencePhosphorTableTextViewId = R.id.phosphorTableTextView;
				final int phosphorUnitSpinnerId = R.id.phosphorUnitSpinner;
				final int phosphorStateIconId = R.id.phosphorStateIcon;
				final double currentDayPhosphorValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_PHOSPHOR);
				final double referencePhosphorValue = scaleForDays(referenceCriteriaTable.getPhosphorus(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit phosphorWeightUnit =
						FoodValueIndices.INDEX_PHOSPHOR.getDefaultWeightUnit();
				final int phosphorStateImageResourceId =
						analysisDetails.getMeal() == null ? ReferenceCriteriaState.UNKNOWN.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setNutrientRow(currentDayPhosphorEditTextId, referencePhosphorTableTextViewId, phosphorUnitSpinnerId,
						phosphorStateIconId, currentDayPhosphorValue, referencePhosphorValue, phosphorWeightUnit,
						phosphorStateImageResourceId);

				// chlorine row
				final int currentDayChlorineEditTextId = R.id.chlorineEditText;
				final int referenceChlorineTableTextViewId = R.id.chlorineTableTextView;
				final int chlorineUnitSpinnerId = R.id.chlorineUnitSpinner;
				final int chlorineStateIconId = R.id.chlorineStateIcon;
				final double currentDayChlorineValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_CHLORINE);
				final double referenceChlorineValue = scaleForDays(referenceCriteriaTable.getChlorine(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit chlorineWeightUnit =
						FoodValueIndices.INDEX_CHLORINE.getDefaultWeightUnit();
				final int chlorineStateImageResourceId =
						analysisDetails.getMeal() == null ? ReferenceCriteriaState.UNKNOWN.getResourceId()
								: org.calnenia.android.common.R.drawable.empty;
				setNutrientRow(currentDayChlorineEditTextId, referenceChlorineTableTextViewId, chlorineUnitSpinnerId,
						chlorineStateIconId, currentDayChlorineValue, referenceChlorineValue, chlorineWeightUnit,
						chlorineStateImageResourceId);
			} else if (!purine) {
				// phosphor row
				final int currentDayPhosphorEditTextId = R.id.phosphorEditText;
				final int referencePhosphorTableTextViewId = R.id.phosphorTableTextView;
				final int phosphorUnitSpinnerId = R.id.phosphorUnitSpinner;
				final int phosphorStateIconId = R.id.phosphorStateIcon;
				final double currentDayPhosphorValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_PHOSPHOR);
				final double referencePhosphorValue = scaleForDays(referenceCriteriaTable.getPhosphorus(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit phosphorWeightUnit =
						FoodValueIndices.INDEX_PHOSPHOR.getDefaultWeightUnit();
				final int phosphorStateImageResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator.phosphorus()
								.getResourceId() : org.calnenia.android.common.R.drawable.empty;
				setWeightRow(currentDayPhosphorEditTextId, referencePhosphorTableTextViewId, phosphorUnitSpinnerId,
						phosphorStateIconId, currentDayPhosphorValue, referencePhosphorValue, false, phosphorWeightUnit,
						phosphorStateImageResourceId);

				// chlorine row
				final int currentDayChlorineEditTextId = R.id.chlorineEditText;
				final int referenceChlorineTableTextViewId = R.id.chlorineTableTextView;
				final int chlorineUnitSpinnerId = R.id.chlorineUnitSpinner;
				final int chlorineStateIconId = R.id.chlorineStateIcon;
				final double currentDayChlorineValue =
						normalizedDaySummary.getValue(DaySummaryValueIndices.INDEX_CHLORINE);
				final double referenceChlorineValue = scaleForDays(referenceCriteriaTable.getChlorine(),
						numberOfDaysDividerForTrainingData, sumMode);
				final WeightUnit chlorineWeightUnit =
						FoodValueIndices.INDEX_CHLORINE.getDefaultWeightUnit();
				final int chlorineStateImageResourceId =
						analysisDetails.getMeal() == null ? referenceCriteriaCalculator.chlorine()
								.getResourceId() : org.calnenia.android.common.R.drawable.empty;
				setWeightRow(currentDayChlorineEditTextId, referenceChlorineTableTextViewId, chlorineUnitSpinnerId,
						chlorineStateIconId, currentDayChlorineValue, referenceChlorineValue, false, chlorineWeightUnit,
						chlorineStateImageResourceId);
			}
			// The bar uses the same total and consumption as the remaining row, so both share one
			// scale.
			updateEnergyBar(referenceEnergyDayTotalValue, energyValue, energyCriteriaState);

			final TableLayout tableLayout = (TableLayout) fragmentView.findViewById(R.id.nutritionTable);
			// Runs after all rows are filled, which leaves the trailing row cleanup to work on the
			// final row visibility.
			NutritionLabelArranger.getInstance().hideTrailingRows(tableLayout);

			// Last step, so the collapse state overrides the row visibility set above.
			updateSectionViews();
		}
	}

	/**
	 * Returns the banner unit id for the analysis category, or null when there is no live
	 * activity.
	 */
	@Override
	protected String getAdMobUnitId() {
		final AnalysisActivity2 activity = getAnalysisActivity();
		if (activity != null && !activity.isFinishing()) {
			return activity.getAppContext().getAdMobBannerUnitIdForCategory(activity, AdMobBannerCategories.ANALYSIS);
		}
		return null;
	}


	/**
	 * The config gets the current activity, which may be null when the fragment is detached.
	 */
	@Override
	protected HouseAdConfig getImageViewForHouseAdConfig() {
		return new InHouseAdConfig(getAnalysisActivity());
	}

	/**
	 * Builds the view and prepares the state every refresh depends on: units, listener, section
	 * states, row layout, meal spinner, preference listener and menu. A finishing or missing
	 * activity returns null, and none of that setup happens.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		final AnalysisActivity2 activity = getAnalysisActivity();
		if (activity == null || activity.isFinishing()) {
			return null;
		}
		devLog("AnalysisDetailsFragment", "onCreateView");
		// A new listener per view, since the views it is attached to are rebuilt with each view
		// creation.
		sectionClickListener = new SectionClickListener();
		final CcnfPreferences preferences = activity.getAppContext().getPreferences();
		// Both units are read before inflation, so the row helpers never see them unset while this
		// view is alive.
		energyUnit = preferences.getEnergyUnit(activity);
		unitSystem = preferences.getUnitSystem(activity);
		final CcnfEdition edition = activity.getAppContext().getEdition();
		// Saved section states are loaded only into an empty map, so a rebuilt view keeps the
		// toggles made on this instance.
		if (sectionStates.isEmpty()) {
			final boolean[] prefValues = preferences.getAnalysisSectionsExpandCollapseArray(activity);
			// Without saved states, every section starts expanded.
			if (prefValues == null || prefValues.length == 0) {
				for (final AnalysisCollapsableSections section : AnalysisCollapsableSections.values()) {
					sectionStates.put(section.getId(), Boolean.TRUE);
				}
			} else {
				// Each saved flag goes to the section with the same id; indices without a section
				// are skipped, so an array of a different length is tolerated.
				for (int i = 0; i < prefValues.length; i++) {
					final AnalysisCollapsableSections sect = AnalysisCollapsableSections.getSectionForId(i);
					if (sect != null) {
						sectionStates.put(sect.getId(), prefValues[i]);
					}
				}
			}
		}
		// Not attached to the container here; the fragment framework adds the returned view
		// itself.
		final View view = inflater.inflate(R.layout.analysis_details_fragment, container, false);
		setFragmentView(view);
		final TableLayout tableLayout = (TableLayout) view.findViewById(R.id.nutritionTable);
		// Rows are arranged, edition rules applied, then trailing rows hidden; the cleanup comes
		// last so it sees the edition's visibility.
		NutritionLabelArranger.getInstance().arrangeRows(tableLayout);
		NutritionLabelArranger.getInstance().applyEdition(edition, tableLayout);
		NutritionLabelArranger.getInstance().hideTrailingRows(tableLayout);

		// Sets the oxalic acid row's first visibility from the feature preference;
		// updateSectionViews applies the same preference later.
		final View oxRow = view.findViewById(R.id.oxalicAcidRow);
		if (oxRow != null) {
			oxRow.setVisibility(preferences.isOxalicAcidFeatureEnabled(activity) ? View.VISIBLE : View.GONE);
		}

		// The warning text turns italic only if the layout shows it.
		final TextView textView = (TextView) view.findViewById(R.id.analysisNutritionWarningView);
		if (textView != null) {
			if (textView.getVisibility() == View.VISIBLE) {
				textView.setTypeface(null, Typeface.ITALIC);
			}
		}
		// The spinner is set up after setFragmentView, because the helper finds it through
		// getFragmentView.
		setupMealSpinner();
		// Paired with the unregister call in onDestroyView, so preference callbacks stop once the
		// view is gone.
		preferences.registerOnSharedPreferenceChangeListener(activity, this);
		// The provider is bound to the view lifecycle, so the menu entries go away with the view
		// and a rebuilt view does not add a second provider.
		activity.addMenuProvider(new MenuProvider() {
			@Override
			public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
				// Cleared first so only this fragment's refcriteria items show.
				menu.clear();
				menuInflater.inflate(R.menu.refcriteria, menu);
			}

			@Override
			public boolean onMenuItemSelected(MenuItem item) {
				if (activity.isFinishing()) {
					return false;
				}
				final int id = item.getItemId();
				// The list button, visible only for single-day ranges, opens the day view.
				if (id == R.id.listButton) {
					activity.showMyDay();
					return true;
				}  else if (id == R.id.exportButton) {
					// The export target follows the pager page: 0 energy distribution, 1 chart
					// data, 2 numbers; any other page is logged and nothing is exported.
					final int currentPage = activity.getCurrentPage();
					switch (currentPage) {
						case 0:
							activity.exportEnergyDistribution();
							break;
						case 1:
							activity.exportChartData();
							break;
						case 2:
							activity.exportNumbers();
							break;
						default:
							Log.e("AnalysisDetailsFragment", "Invalid pager index: " + currentPage);
							break;
					}
					return true;
				} else if (id == R.id.syncButton) {
					activity.pressedSyncButton();
					return true;
				} else if (id == R.id.sumButton) {
					// The totals toggle is open to the same three pro features that unlock sum
					// mode in onChartChanged.
					final boolean proVersion = ((ICcnfAppContext) activity.getAppContext()).isProVersion(activity,
							FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
							FeatureEnum.FEATURE_WORLD_PRO,
							FeatureEnum.FEATURE_PURINE2_PRO);
					if (proVersion) {
						// Stores the opposite of the item's current check state and reloads;
						// onPrepareMenu then sets the check mark from the new preference.
						activity.getAppContext().getPreferences()
								.setAnalysisDisplaysTotals(activity, !item.isChecked());
						activity.loadReport();
					} else {
						// Non-pro users get a warning instead: the full edition asks for the
						// platinum pro version, and other editions for the pro version.
						if (CcnfEdition.FULL.equals(activity.getAppContext().getEdition())) {
							activity.displayProPlatinumVersionWarningSnackbar();
						} else {
							activity.displayProVersionWarningSnackbar();
						}
					}
					return true;
				} else {
					return false;
				}
			}

			@Override
			public void onPrepareMenu(Menu menu) {
				if (activity.isFinishing()) {
					return;
				}
				// Every item is hidden while the navigation drawer is open.
				final boolean navDrawerOpen = activity.isNavDrawerOpen();
				final boolean worldEdition = CcnfEdition.WORLD.equals(activity.getAppContext().getEdition());
				final boolean proVersion = ((ICcnfAppContext) activity.getAppContext()).isProVersion(
						activity,
						FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
						FeatureEnum.FEATURE_WORLD_PRO,
						FeatureEnum.FEATURE_PURINE2_PRO
				);
				final boolean garmeRaActive = activity.getAppContext().getPreferences().isGarmeRaActive(activity);
				final boolean analysisDisplaysTotals =
						activity.getAppContext().getPreferences().isAnalysisDisplaysTotals(activity);
				{
					final MenuItem listItem = menu.findItem(R.id.listButton);
					if (listItem != null) {
						// The list item shows only when start and end date fall on the same day,
						// that is a difference of 0 days.
						listItem.setVisible(DateUtil.getDateDifferenceInDays(activity.getStartDate().toDate(), activity.getEndDate().toDate()) == 0 && !navDrawerOpen);
					}
				}
				{
					final MenuItem exportItem = menu.findItem(R.id.exportButton);
					if (exportItem != null) {
						exportItem.setVisible(!navDrawerOpen);
					}
				}
				{
					final MenuItem syncItem = menu.findItem(R.id.syncButton);
					if (syncItem != null) {
						// Sync shows for the world edition or when garmeRaActive is set.
						syncItem.setVisible(!navDrawerOpen && (worldEdition || garmeRaActive));
					}
				}
				{
					final MenuItem sumItem = menu.findItem(R.id.sumButton);
					if (sumItem != null) {
						sumItem.setVisible(!navDrawerOpen);
						// The check mark shows totals mode only for pro users, so a stored
						// preference from a lapsed pro state does not show as checked.
						sumItem.setChecked(proVersion && analysisDisplaysTotals);
					}
				}
				MenuProvider.super.onPrepareMenu(menu);
			}

		}, getViewLifecycleOwner());

		return view;
	}

	/**
	 * Unregisters the preference listener registered in onCreateView before the view is torn down.
	 */
	@Override
	public void onDestroyView() {
		final AbstractCalneNiaActivity activity = getAnalysisActivity();
		if (activity != null) {
			final CcnfPreferences preferences = ((ICcnfAppContext) activity.getAppContext()).getPreferences();
			preferences.unregisterOnSharedPreferenceChangeListener(activity, this);
		}
		super.onDestroyView();
	}

	/**
	 * A meal choice from the spinner. Pro users store the index and reload the report; non-pro
	 * users may keep only the whole-day entry.
	 */
	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		final AnalysisActivity2 activity = getAnalysisActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		final View fragmentView = getFragmentView();
		if (fragmentView == null) {
			return;
		}
		final ICcnfAppContext appContext = activity.getAppContext();
		// Meal filtering accepts the same four pro features as the proVersion flag in
		// onChartChanged.
		if (appContext.isProVersion(activity,
				FeatureEnum.FEATURE_FULL_PRO_CLASSIC, FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
				FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO)) {
			appContext.getPreferences().setMealSpinnerIndex(activity, position);

			activity.loadReport();
		} else {
			// A non-pro user picking index 0 triggers neither a warning nor a reload.
			if (position != 0) {
				activity.displayProVersionWarningSnackbar();
				// Posted so the reset runs after the current selection callback has finished,
				// instead of changing the selection from inside it.
				fragmentView.post(() -> resetMealSpinner());
			}
		}
	}

	/**
	 * A lost selection reloads the report with whatever meal the activity holds.
	 */
	@Override
	public void onNothingSelected(final AdapterView<?> parent) {
		final AnalysisActivity2 activity = getAnalysisActivity();
		if (activity != null && !activity.isFinishing()) {
			activity.loadReport();
		}
	}

	/**
	 * Registers as chart listener and asks for a fresh report each time the fragment resumes;
	 * onStop removes the registration.
	 */
	@Override
	public void onResume() {
		super.onResume();
		final AnalysisActivity2 activity = getAnalysisActivity();
		if (activity != null) {
			activity.addChartListener(this);
			activity.loadReport();
		}
	}

	/**
	 * Reloads the report when a preference affecting the table changes. Both cached units are
	 * re-read first, so the next refresh converts with the new ones.
	 */
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		// A null key is handled like a listed key; Android passes null when the preferences are
		// cleared. Any other key is ignored.
		if (key == null || "unitsystem2".equals(key) || "carbsIncludeFiber".equals(key)
				|| "energyunit".equals(key) || "basalMetabolicRateAlgorithm".equals(key)
				|| "carbUnitBase10".equals(key) || "waterFromLiquidsOnly".equals(key)
				|| "wwPointsSystem".equals(key) || "gender".equals(key)
				|| "birthday".equals(key) || "height".equals(key)
				|| "displayAnalysisValueNumbers".equals(key)
				|| "energyDistributionCarbs".equals(key)
				|| "energyDistributionProtein".equals(key)
				|| "energyDistributionFat".equals(key)
				|| "displayPurineValues".equals(key)
			) {

			final AnalysisActivity2 activity = getAnalysisActivity();
			if (activity == null || activity.isFinishing()) {
				return;
			}
			final CcnfPreferences prefs = activity.getAppContext().getPreferences();
			energyUnit = prefs.getEnergyUnit(activity);
			this.unitSystem = prefs.getUnitSystem(activity);

			activity.loadReport();
		}
	}

	/**
	 * Removes the chart listener added in onResume before the fragment stops.
	 */
	@Override
	public void onStop() {
		final AnalysisActivity2 activity = getAnalysisActivity();
		if (activity != null) {
			activity.removeChartListener(this);
		}
		super.onStop();
	}

	/**
	 * Tells the base fragment to show ads; getAdMobUnitId and getImageViewForHouseAdConfig supply
	 * the banner and house ad settings.
	 */
	@Override
	protected boolean supportsAds() {
		return true;
	}

}
