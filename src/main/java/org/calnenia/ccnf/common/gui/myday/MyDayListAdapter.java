/*
 * Drives the list for one day: a header with search, help card, nutrition totals, water input, job
 * activity and mood spinners, then rows for consumptions, trainings and special NamedConsumption
 * rows told apart by numeric id. Binding the header starts a background thread that asks
 * DietAssistantEvents for the day. The DietAssistantCallback it receives then fills the totals
 * through the static accessors at the end. Click listeners read each row's position from view tags
 * written at bind time. They share the selectedPositions set and the caller's mealExpandedMap with
 * the binding code. A job activity set before the header exists is held back and applied on the
 * next header bind.
 */
package org.calnenia.ccnf.common.gui.myday;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.counting.TrafficLightIcons;
import app.counting.NutrientFormatter;

import app.myday.DayEntry;
import app.myday.DaySummaryCalculator;

import energy2.ReferenceCriteriaTable;

import app.nutrition.SaltConverter;
import app.nutrition.PurineConverter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.calnenia.android.common.helpcard.IHelpCard;
import org.calnenia.android.common.helpcard.IHelpCardDisplayer;
import org.calnenia.android.common.helpcard.IHelpCardManager;
import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.KeyboardUtil;
import org.calnenia.android.common.util.Util;
import org.calnenia.android.common.widget.BasePagingAdapter;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.browse.LabelAndSomethingViewHolder2;
import org.calnenia.ccnf.common.gui.dataedit.EditExpressTrainingActivity;
import org.calnenia.ccnf.common.gui.dataedit.EditTrainingActivity;
import org.calnenia.ccnf.common.gui.helpcard.CcnfHelpCardDisplayerId;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.DistanceUnit;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.JobActivity;
import org.calnenia.ccnf.common.io.data.JobActivityRate;
import org.calnenia.ccnf.common.io.data.Moods;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.data.Training;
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
import org.calnenia.ccnf.common.logic.main.WaterInputUtil;
import org.calnenia.ccnf.common.logic.myday.DisplayProperty;

import widgets.MoodSpinnerAdapter;

import app.dataload.DecimalUtils;
import app.dataload.DietAssistantEvents;
import app.dataload.UnitConverter;

import sections.SectionVisibility;

/**
 * Paging adapter with one header view. It also acts as the help card displayer for the day screen,
 * so the help card manager can pick a card for it and dismissals are recorded under its displayer
 * id.
 */
class MyDayListAdapter extends BasePagingAdapter implements IHelpCardDisplayer {

    /**
     * Plain ascending integer order. getSelectedPositions uses it to return positions from the
     * unordered HashSet in list order.
     */
    private final static Comparator<Integer> INTEGER_COMPARATOR = Comparator.comparingInt(integer -> integer);

    private final ItemClickListener itemClickListener;
    /**
     * Job activity rate ids, rebuilt on every header bind from the jobactivityrateids string
     * array. Spinner entry i, from the jobactivityrates array, is taken to mean the id at index i,
     * so both arrays must keep the same order. An entry that does not parse as a long is stored as
     * -1 so the indices stay aligned.
     */
    private final List<Long> jobActivityRateIds = new ArrayList<>();
    /**
     * Adapter positions the user has toggled by single clicks. Binding reads this set to choose
     * the edit icon and the dark background, and the edit listeners act only on positions found
     * here. Only clearSelection empties it as a whole.
     */
    private final Set<Integer> selectedPositions = new HashSet<>();

    /**
     * Held weakly. Almost every method re-reads it and returns early when the fragment is gone or
     * detached, or its activity is finishing, so late clicks and the background load do nothing
     * after the screen closes.
     */
    private final WeakReference<MyDayFragment> fragmentRef;
    /**
     * Chosen once at construction, with WEIGHT_VOLUME as the fallback for null. It decides what
     * the amount column of every row shows. The name label in the header is read from the stored
     * spinner index instead.
     */
    private final DisplayProperty displayProperty;
    /**
     * Passed to DaySummaryCalculator.sportTrainingValue for every training row. A value of zero or
     * below is replaced by 75 in the constructor.
     */
    private final double defaultBodyWeight;
    /**
     * Keyed by the display name of a summary row. Boolean.TRUE means expanded, while a missing key
     * or FALSE means collapsed. The map belongs to the caller, and MealToggleListener changes it
     * in place and then saves the whole map to the preferences.
     */
    private final Map mealExpandedMap;

    private final WwPointsSystem wwPointsSystem;
    private final boolean carbsIncludeFiber;
    private final boolean adjustWeightUnits;
    private final boolean carbUnitBase10;
    private final boolean considerBasicEnergyNeeds;
    private final boolean oxalicAcidFeatureEnabled;
    private final boolean oxalicAcidTrafficLight;
    /**
     * Ids of the express energy foods and the express sport, read from the app context. Rows are
     * compared against them to switch editors and to leave some amount texts at the "---" default.
     */
    private final long fakeExpressEnergyFoodId;
    private final long fakeExpressLegacyEnergyFoodId;
    private final long fakeExpressSportId;
    /**
     * A training whose sport id equals this value never gets the synced suffix on its label, even
     * when its secondary server status says it was synced.
     */
    private final long garmeRaSportId;
    private final UnitSystem unitSystem;
    private final EnergyUnit energyUnit;

    /**
     * Row background colors, resolved once in the constructor. Plain ARGB values are kept when the
     * resources cannot be read.
     */
    private final int transparentColor;
    private final int mealBackgroundColor;
    private final int primaryDarkColor;

    /**
     * Localized title of the trainings summary row. bindConsumptionRow recognizes that row by
     * comparing its name with this string, not by id.
     */
    private final String trainingsSummaryTitle;
    /**
     * Name of the meal whose summary shows a volume in milliliters instead of a weight. It is set
     * only under the ON_MEALS preset and when the configured meal number is a valid index into the
     * meal list, and it is null otherwise.
     */
    private final String liquidsPreferMealName;
    /**
     * Stored when the header holder is created. The job activity spinner listener passes it to
     * bindDisplayProperty to reload the totals after a new rate is chosen.
     */
    private MyDayViewHolder headerHolder;

    /**
     * Job activity held back by setJobActivity while no header view exists. jobActivityPending
     * marks that a value, which may itself be null, is waiting to be applied in
     * onBindHeaderViewHolder.
     */
    private JobActivity jobActivity;
    private boolean jobActivityPending;

    /**
     * Reads every display preference and id once into final fields, so they stay fixed for this
     * instance. The format methods below still re-read the adjust-units, salt and purine
     * preferences on each call. The activity must supply an app context with preferences.
     */
    MyDayListAdapter(final MyDayActivity myDayActivity, final MyDayFragment fragment,
                     final List items, final double defaultBodyWeight,
                     final DisplayProperty displayProperty, final Map mealExpandedMap) {
        super(items, true, false);
        // Checked before the WeakReference is built, because a null referent would make every
        // later method return early without any sign of the cause.
        if (fragment == null) {
            throw new IllegalArgumentException("fragment was null");
        }
        this.fragmentRef = new WeakReference<>(fragment);
        this.displayProperty = displayProperty == null ? DisplayProperty.WEIGHT_VOLUME : displayProperty;
        this.defaultBodyWeight = defaultBodyWeight <= 0D ? 75D : defaultBodyWeight;
        this.mealExpandedMap = mealExpandedMap;
        final CcnfPreferences prefs = myDayActivity.getAppContext().getPreferences();
        this.unitSystem = prefs.getUnitSystem(myDayActivity);
        this.energyUnit = prefs.getEnergyUnit(myDayActivity);
        this.wwPointsSystem = prefs.getWwPointsSystem(myDayActivity);
        this.carbsIncludeFiber = prefs.isCarbsIncludeFiber(myDayActivity);
        this.adjustWeightUnits = prefs.isAdjustWeightUnits(myDayActivity);
        this.carbUnitBase10 = prefs.isCarbUnitBase10(myDayActivity);
        this.considerBasicEnergyNeeds = prefs.isConsiderBasicEnergyNeeds4Trainings(myDayActivity);
        this.oxalicAcidFeatureEnabled = prefs.isOxalicAcidFeatureEnabled(myDayActivity);
        this.oxalicAcidTrafficLight = prefs.isOxalicAcidTrafficLight(myDayActivity);
        this.fakeExpressEnergyFoodId = myDayActivity.getAppContext().getFakeExpressEnergyFoodId();
        this.fakeExpressLegacyEnergyFoodId = myDayActivity.getAppContext().getFakeExpressLegacyEnergyFoodId();
        this.fakeExpressSportId = myDayActivity.getAppContext().getFakeExpressSportId();
        this.garmeRaSportId = myDayActivity.getAppContext().getGarmeRaSportId();
        // obtain colors
        int transparentColorTmp = Color.argb(0, 0, 0, 0);
        int mealBackgroundColorTmp = Color.argb(255, 99, 0, 0);
        int primaryDarkColorTmp = Color.argb(0, 0, 0, 0);
        final Resources myDayResources = myDayActivity.getResources();
        if (myDayResources != null) {
            try {
                transparentColorTmp = myDayResources.getColor(org.calnenia.android.common.R.color.transparent, null);
                mealBackgroundColorTmp = myDayResources.getColor(R.color.myday_meal_background, null);
                primaryDarkColorTmp = myDayResources.getColor(R.color.primary_dark, null);
            } catch (final IllegalStateException e) {
                Log.e("MyDayListAdapter", "Unable to access the resources of the activity: " + e.getMessage());
            }
        }
        this.transparentColor = transparentColorTmp;
        this.mealBackgroundColor = mealBackgroundColorTmp;
        this.primaryDarkColor = primaryDarkColorTmp;
        this.trainingsSummaryTitle = myDayActivity.getString(R.string.meal_summary_trainings);
        final MealConfig mealConfig = prefs.getMealConfig(myDayActivity);
        String liquidsPreferMealNameTmp;
        // Example: with the ON_MEALS preset, three meals and a preferred number of 1, the second
        // meal's name is stored. A number of 3 or -1 falls outside the list and leaves the field
        // null, as does any other preset.
        if (MealPresets.ON_MEALS.equals(mealConfig.getPreset())) {
            final int liquidsPreferMealNumber = mealConfig.getLiquidsPreferMealNumber();
            if (liquidsPreferMealNumber >= 0 && liquidsPreferMealNumber < mealConfig.getMeals().size()) {
                liquidsPreferMealNameTmp = mealConfig.getMeals().get(liquidsPreferMealNumber).getName();
            } else {
                liquidsPreferMealNameTmp = null;
            }
        } else {
            liquidsPreferMealNameTmp = null;
        }
        this.liquidsPreferMealName = liquidsPreferMealNameTmp;
        this.itemClickListener = new ItemClickListener();
        this.mealToggleListener = new MealToggleListener();
        // Fills NutrientFormatter's shared label map only while it reports no names loaded. The
        // salt or sodium label and the purine or uric acid label therefore follow the preferences
        // as they stood when this block last ran.
        if (!NutrientFormatter.isNamesLoaded()) {
            final Map namesMap = new HashMap<>();
            namesMap.put(FoodValueIndices.INDEX_ENERGY, myDayActivity.getString(R.string.browse_nutritionname_energy));
            namesMap.put(FoodValueIndices.INDEX_PROTEIN, myDayActivity.getString(R.string.browse_nutritionname_protein));
            namesMap.put(FoodValueIndices.INDEX_CARB, myDayActivity.getString(R.string.browse_nutritionname_carb));
            namesMap.put(FoodValueIndices.INDEX_SUGAR, myDayActivity.getString(R.string.browse_nutritionname_sugar));
            namesMap.put(FoodValueIndices.INDEX_FAT, myDayActivity.getString(R.string.browse_nutritionname_fat));
            namesMap.put(FoodValueIndices.INDEX_SFA, myDayActivity.getString(R.string.browse_nutritionname_sfa));
            namesMap.put(FoodValueIndices.INDEX_MUFA, myDayActivity.getString(R.string.browse_nutritionname_mufa));
            namesMap.put(FoodValueIndices.INDEX_PUFA, myDayActivity.getString(R.string.browse_nutritionname_unsatfat));
            namesMap.put(FoodValueIndices.INDEX_CHOLESTEROL, myDayActivity.getString(R.string.browse_nutritionname_cholesterol));
            namesMap.put(FoodValueIndices.INDEX_FIBER, myDayActivity.getString(R.string.browse_nutritionname_fiber));
            // The same isSalt preference later makes formatNatrium convert sodium values to salt,
            // so the label and the numbers agree.
            if (prefs.isSalt(myDayActivity)) {
                namesMap.put(FoodValueIndices.INDEX_NATRIUM, myDayActivity.getString(R.string.browse_nutritionname_salt));
            } else {
                namesMap.put(FoodValueIndices.INDEX_NATRIUM, myDayActivity.getString(R.string.browse_nutritionname_natrium));
            }
            namesMap.put(FoodValueIndices.INDEX_WATER, myDayActivity.getString(R.string.browse_nutritionname_water));
            namesMap.put(FoodValueIndices.INDEX_ALCOHOL, myDayActivity.getString(R.string.browse_nutritionname_alcohol));
            namesMap.put(FoodValueIndices.INDEX_POTASSIUM, myDayActivity.getString(R.string.browse_nutritionname_potassium));
            namesMap.put(FoodValueIndices.INDEX_CALCIUM, myDayActivity.getString(R.string.browse_nutritionname_calcium));
            namesMap.put(FoodValueIndices.INDEX_IRON, myDayActivity.getString(R.string.browse_nutritionname_iron));
            namesMap.put(FoodValueIndices.INDEX_IODINE, myDayActivity.getString(R.string.browse_nutritionname_iodine));
            namesMap.put(FoodValueIndices.INDEX_MAGNESIUM, myDayActivity.getString(R.string.browse_nutritionname_magnesium));
            namesMap.put(FoodValueIndices.INDEX_ZINC, myDayActivity.getString(R.string.browse_nutritionname_zinc));
            namesMap.put(FoodValueIndices.INDEX_VITAMIN_A, myDayActivity.getString(R.string.browse_nutritionname_vitamin_a));
            namesMap.put(FoodValueIndices.INDEX_VITAMIN_E, myDayActivity.getString(R.string.browse_nutritionname_vitamin_e));
            namesMap.put(FoodValueIndices.INDEX_FOLIC_ACID, myDayActivity.getString(R.string.browse_nutritionname_folic_acid));
            namesMap.put(FoodValueIndices.INDEX_VITAMIN_B1, myDayActivity.getString(R.string.browse_nutritionname_vitamin_b1));
            namesMap.put(FoodValueIndices.INDEX_VITAMIN_B2, myDayActivity.getString(R.string.browse_nutritionname_vitamin_b2));
            namesMap.put(FoodValueIndices.INDEX_VITAMIN_B3, myDayActivity.getString(R.string.browse_nutritionname_vitamin_b3));
            namesMap.put(FoodValueIndices.INDEX_VITAMIN_B6, myDayActivity.getString(R.string.browse_nutritionname_vitamin_b6));
            namesMap.put(FoodValueIndices.INDEX_VITAMIN_B12, myDayActivity.getString(R.string.browse_nutritionname_vitamin_b12));
            namesMap.put(FoodValueIndices.INDEX_VITAMIN_C, myDayActivity.getString(R.string.browse_nutritionname_vitamin_c));
            namesMap.put(FoodValueIndices.INDEX_VITAMIN_D, myDayActivity.getString(R.string.browse_nutritionname_vitamin_d));
            namesMap.put(FoodValueIndices.INDEX_CHLORINE, myDayActivity.getString(R.string.browse_nutritionname_chlorine));
            namesMap.put(FoodValueIndices.INDEX_PHOSPHOR, myDayActivity.getString(R.string.browse_nutritionname_phosphor));
            namesMap.put(FoodValueIndices.INDEX_VITAMIN_K, myDayActivity.getString(R.string.browse_nutritionname_vitamin_k));
            namesMap.put(FoodValueIndices.INDEX_FRUCTOSE, myDayActivity.getString(R.string.browse_nutritionname_fructose));
            namesMap.put(FoodValueIndices.INDEX_STARCH, myDayActivity.getString(R.string.browse_nutritionname_starch));
            namesMap.put(FoodValueIndices.INDEX_VITAMIN_B5, myDayActivity.getString(R.string.browse_nutritionname_vitamin_b5));
            namesMap.put(FoodValueIndices.INDEX_OXALIC_ACID, myDayActivity.getString(R.string.browse_nutritionname_oxalic_acid));
            // Matches formatPurine and the per-row purine handling. When isPurine is false, values
            // are shown as uric acid under the uric acid label.
            if (prefs.isPurine(myDayActivity)) {
                namesMap.put(FoodValueIndices.INDEX_PURINE, myDayActivity.getString(R.string.browse_nutritionname_purine));
            } else {
                namesMap.put(FoodValueIndices.INDEX_PURINE, myDayActivity.getString(R.string.browse_nutritionname_uricacid));
            }
            NutrientFormatter.setNameMap(myDayActivity, namesMap);
        }
    }

    @Override
    protected int getHeaderLayoutResId() {
        return R.layout.myday_list_header;
    }

    @Override
    protected int getItemLayoutResId() {
        return R.layout.ingredients_row;
    }

    /**
     * Builds the row holder from the listed view ids. The row's root view gets the shared item
     * click listener here; the listener ignores a view whose tag holds no position.
     */
    @Override
    protected LabelAndSomethingViewHolder2 createNewItemViewHolderInstance(final View itemView) {
        final LabelAndSomethingViewHolder2 newHolder = new LabelAndSomethingViewHolder2(itemView, 
                R.id.amountLabel, R.id.icon, R.id.nutritionLabel, R.id.addIcon, R.id.container, R.id.addIconExtender);
        itemView.setOnClickListener(this.itemClickListener);
        return newHolder;
    }

    /**
     * Base class hook with an untyped parameter. It casts to View and delegates, so headerHolder
     * is always set through the overload below.
     */
    @Override
    protected RecyclerView.ViewHolder createNewHeaderViewHolderInstance(final Object headerView) {
        return this.createNewHeaderViewHolderInstance((View) headerView);
    }

    protected RecyclerView.ViewHolder createNewHeaderViewHolderInstance(final View headerView) {
        this.headerHolder = new MyDayViewHolder(headerView);
        return this.headerHolder;
    }

    /**
     * Writes the current, recommended and remaining energy, which arrive in kcal and are converted
     * to the user's energy unit with no decimals. The current and recommended values use
     * formatClamped, while the remaining value uses format on its absolute value. Example:
     * remaining -250 kcal shows the refcriteria_minus text followed by 250 when the unit is kcal.
     */
    private void updateEnergyViews(final TextView currentTextView, final TextView recommendationTextView,
                                   final TextView remainingTextView, final TextView unitTextView,
                                   final double energyKcalCurrent, final double energyKcalRecommendation, final double remainingKcal) {
        final MyDayFragment fragment = this.fragmentRef.get();
        if (fragment == null || fragment.isDetached()) {
            return;
        }
        final MyDayActivity myDayActivity = fragment.getMyDayActivity();
        if (myDayActivity == null || myDayActivity.isFinishing()) {
            return;
        }
        // measurements are in Kcal so we need to convert
        final double currentEnergy = UnitConverter.convertEnergy(energyKcalCurrent, EnergyUnit.KCAL, this.energyUnit);
        currentTextView.setText(DecimalUtils.formatClamped(currentEnergy, 0, false));
        final double recommendationEnergy = UnitConverter.convertEnergy(energyKcalRecommendation, EnergyUnit.KCAL, this.energyUnit);
        recommendationTextView.setText(DecimalUtils.formatClamped(recommendationEnergy, 0, false));
        final double remainingEnergy = UnitConverter.convertEnergy(remainingKcal, EnergyUnit.KCAL, this.energyUnit);
        final boolean negative = remainingEnergy < 0D;
        final String remainingEnergyText = DecimalUtils.format(negative ? -remainingEnergy : remainingEnergy, 0, false);
        remainingTextView.setText(negative ? myDayActivity.getString(R.string.refcriteria_minus) + remainingEnergyText : remainingEnergyText);
        unitTextView.setText(this.energyUnit.toString());
    }

    /**
     * Shows the help card section only when a card is given. Inside it, the image is hidden for
     * resource id 0, and the headline and action button are hidden when their text is null. The
     * close view records a dismissal, and the action view runs the card's own action.
     */
    private void bindHelpCard(@Nullable final IHelpCard helpCard, final MyDayViewHolder holder) {
        final MyDayFragment fragment = this.fragmentRef.get();
        if (fragment == null || fragment.isDetached()) {
            return;
        }
        final MyDayActivity myDayActivity = fragment.getMyDayActivity();
        if (myDayActivity == null || myDayActivity.isFinishing()) {
            return;
        }
        if (holder.helpCardSection != null) {
            holder.helpCardSection.setVisibility(helpCard == null ? View.GONE : View.VISIBLE);
        }
        if (helpCard != null) {
            if (holder.helpCardCloseTextView != null) {
                holder.helpCardCloseTextView.setOnClickListener(view -> this.onHelpCardDismissed(myDayActivity, holder, view));
            }
            if (holder.helpCardImageView != null) {
                final int imageResId = helpCard.getImageResId();
                if (imageResId == 0) {
                    holder.helpCardImageView.setVisibility(View.GONE);
                } else {
                    holder.helpCardImageView.setImageResource(imageResId);
                    holder.helpCardImageView.setVisibility(View.VISIBLE);
                }
            }
            if (holder.helpCardHeadlineTextView != null) {
                final String headline = helpCard.getHeadline(myDayActivity);
                if (headline == null) {
                    holder.helpCardHeadlineTextView.setVisibility(View.GONE);
                } else {
                    holder.helpCardHeadlineTextView.setText(headline);
                    holder.helpCardHeadlineTextView.setVisibility(View.VISIBLE);
                }
            }
            if (holder.helpCardTextTextView != null) {
                holder.helpCardTextTextView.setText(helpCard.getText(myDayActivity));
            }
            if (holder.helpCardActionTextView != null) {
                final String actionText = helpCard.getActionText(myDayActivity);
                if (actionText == null) {
                    holder.helpCardActionTextView.setVisibility(View.GONE);
                } else {
                    holder.helpCardActionTextView.setText(actionText);
                    holder.helpCardActionTextView.setVisibility(View.VISIBLE);
                    holder.helpCardActionTextView.setOnClickListener(view -> helpCard.performAction(myDayActivity));
                }
            }
        }
    }

    /**
     * Sets the header's nutrient name from the stored spinner index, then reloads the totals off
     * the main thread. Example: with five sorted properties, an index of 7 or -1 falls back to
     * WEIGHT_VOLUME. The label is independent of the displayProperty field that drives the rows.
     */
    private void bindDisplayProperty(final MyDayViewHolder holder) {
        final MyDayFragment fragment = this.fragmentRef.get();
        if (fragment == null || fragment.isDetached()) {
            return;
        }
        final MyDayActivity myDayActivity = fragment.getMyDayActivity();
        if (myDayActivity == null || myDayActivity.isFinishing()) {
            return;
        }
        final ICcnfAppContext appContext = myDayActivity.getAppContext();
        final CcnfPreferences prefs = appContext.getPreferences();
        final CcnfEdition edition = appContext.getEdition();
        final boolean isProVersion = appContext.isProVersion(myDayActivity, FeatureEnum.FEATURE_FULL_PRO_CLASSIC,
                FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO);
        final int selectedPosition = prefs.getDisplayPropertySpinnerIndex(myDayActivity);
        final List items = DisplayProperty.getSortedList(edition, isProVersion, this.oxalicAcidFeatureEnabled);
        // get the currently selected display property from the spinner index; if the index is
        // out of range, default to WEIGHT_VOLUME
        DisplayProperty selectedProperty = DisplayProperty.WEIGHT_VOLUME;
        if ((selectedPosition >= 0) && (selectedPosition <= (items.size() - 1))) {
            selectedProperty = (DisplayProperty) items.get(selectedPosition);
        }
        // the PRO placeholder is not displayed, use the default instead
        if (DisplayProperty.PRO_VERSION.equals(selectedProperty)) {
            selectedProperty = DisplayProperty.WEIGHT_VOLUME;
        }
        if (holder.displayPropertyNameTextView != null) {
            // truncate the trailing colon
            final String name = selectedProperty.toString();
            holder.displayPropertyNameTextView.setText(name.endsWith(":") ? name.substring(0, name.length() - 1) : name);
        }
        // and put up the numbers off-thread
        Thread t = new Thread(() -> this.reloadNutritionValues(holder), "displayNutritionValuesAsync");
        t.start();
    }

    /**
     * Entry point run on the background thread. It forwards straight to loadDailyNutrition.
     */
    private void reloadNutritionValues(final MyDayViewHolder holder) {
        this.loadDailyNutrition(holder);
    }

    /**
     * Collects the edition, pro status, purine and GarmeRa flags and the activity's display date.
     * It then hands all of them, together with this adapter and the header holder, to a
     * DietAssistantCallback passed to DietAssistantEvents. It touches no views itself.
     */
    private void loadDailyNutrition(final MyDayViewHolder holder) {
        final MyDayFragment fragment = this.fragmentRef.get();
        if (fragment == null || fragment.isDetached()) {
            return;
        }
        final MyDayActivity myDayActivity = fragment.getMyDayActivity();
        if (myDayActivity == null || myDayActivity.isFinishing()) {
            return;
        }
        final ICcnfAppContext appContext = myDayActivity.getAppContext();
        final CcnfPreferences prefs = appContext.getPreferences();
        final CcnfEdition edition = appContext.getEdition();
        final boolean isWorld = CcnfEdition.WORLD.equals(edition);
        final boolean isPurine = CcnfEdition.PURINE.equals(edition);
        final boolean isProVersion = appContext.isProVersion(myDayActivity, FeatureEnum.FEATURE_FULL_PRO_CLASSIC,
                FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO);
        final boolean isGarmeRaActive = prefs.isGarmeRaActive(myDayActivity);
        final boolean isPurineActive = prefs.isPurine(myDayActivity);
        final DateNoTime myDayActivityDisplayDate = myDayActivity.getDisplayDate();
        DietAssistantEvents.loadAssistantEventForActivity(myDayActivity, myDayActivityDisplayDate,
                new DietAssistantCallback(this, myDayActivity,
                        prefs, myDayActivityDisplayDate, isPurine, isPurineActive, holder, isProVersion, isWorld, isGarmeRaActive, appContext));
    }

    /**
     * Shows volumes, which arrive in milliliters, as liters with one decimal. Example: 1500
     * becomes 1.5 followed by the liter unit. The current value is always shown. When reference
     * criteria are unknown, the recommended and remaining values show the display_value_pro text
     * instead of numbers.
     */
    private void updateVolumeViews(final TextView currentTextView, final TextView recommendationTextView,
                                   final TextView remainingTextView, final double currentVolume, final double recommendationVolume,
                                   final double remainingVolume, final boolean isReferenceCriteriaKnown) {
        final MyDayFragment fragment = this.fragmentRef.get();
        if (fragment == null || fragment.isDetached()) {
            return;
        }
        final MyDayActivity myDayActivity = fragment.getMyDayActivity();
        if (myDayActivity == null || myDayActivity.isFinishing()) {
            return;
        }
        // the values are converted from milliliters to liters
        final double currentVolumeLiter = currentVolume / 1000.0D;
        currentTextView.setText(DecimalUtils.formatClamped(currentVolumeLiter, 1, false) + " " + VolumeUnit.LITER);
        recommendationTextView.setText(isReferenceCriteriaKnown
                ? DecimalUtils.format(recommendationVolume / 1000.0D, 1, false) + " " + VolumeUnit.LITER
                : myDayActivity.getString(R.string.display_value_pro));
        String remainingText;
        if (isReferenceCriteriaKnown) {
            final double remainingVolumeLiter = remainingVolume / 1000D;
            final boolean negative = remainingVolumeLiter < 0D;
            // The sign is stripped before formatting so the localized minus text can be put in
            // front. Example: -0.25 l becomes that text followed by 0.3 or 0.2 liters, depending
            // on how DecimalUtils rounds.
            remainingText = DecimalUtils.format((negative ? -remainingVolumeLiter : remainingVolumeLiter), 1, false) + ' ' + VolumeUnit.LITER;
            if (negative) {
                remainingText = myDayActivity.getString(R.string.refcriteria_minus) + remainingText;
            }
        } else {
            remainingText = myDayActivity.getString(R.string.display_value_pro);
        }
        remainingTextView.setText(remainingText);
    }

    /**
     * Picks the traffic light icon for water intake against a recommendation. Example with 2000: a
     * current value of 1900 reaches 90 % (1800) and is green, 1600 reaches 75 % (1500) and is
     * yellow, and 1400 is red. A negative current value is always red.
     */
    private int referenceCriteriaResId(final double currentNutrientValue, final double recommendationNutrientValue) {
        if (currentNutrientValue < 0D) {
            return ReferenceCriteriaState.RED_LOW.getResourceId();
        }
        if ((0.9D * recommendationNutrientValue) <= currentNutrientValue) {
            return ReferenceCriteriaState.GREEN.getResourceId();
        }
        if ((0.75D * recommendationNutrientValue) <= currentNutrientValue) {
            return ReferenceCriteriaState.YELLOW_LOW.getResourceId();
        }
        return ReferenceCriteriaState.RED_LOW.getResourceId();
    }

    /**
     * Fails fast on a null unit. It returns quietly if any of the seven water views is missing
     * from the header, so DietAssistantCallback can call it on layouts without the water section.
     * The rendering is left to WaterInputUtil, with the icon chosen by referenceCriteriaResId.
     */
    private void updateWaterInput(final MyDayViewHolder holder, final double currentlyConsumedVolume, final double recommendedVolume,
                                  final VolumeUnit volumeUnit, final boolean isReferenceCriteriaKnown) {
        if (volumeUnit == null) {
            throw new IllegalArgumentException("volumeUnit was null");
        }
        final MyDayFragment fragment = this.fragmentRef.get();
        if (fragment == null || fragment.isDetached()) {
            return;
        }
        final MyDayActivity myDayActivity = fragment.getMyDayActivity();
        if (myDayActivity == null || myDayActivity.isFinishing() || holder.waterInputSection == null || holder.waterInputGlass == null || holder.waterInputCurrentTextView == null ||
            holder.waterInputCurrentTargetTextView == null || holder.waterInputCurrentUnitTextView == null || holder.waterInputStateIcon == null) {
            return;
        }
        final CcnfPreferences prefs = myDayActivity.getAppContext().getPreferences();
        final boolean waterInputAlwaysVisible = prefs.isMyDayWaterVisible(myDayActivity);
        WaterInputUtil.INSTANCE.displayWaterInput(myDayActivity, myDayActivity.getAppContext(), waterInputAlwaysVisible, currentlyConsumedVolume,
                recommendedVolume, volumeUnit, this.referenceCriteriaResId(currentlyConsumedVolume, recommendedVolume), isReferenceCriteriaKnown,
                holder.waterInputSection, holder.waterInputGlass, holder.waterInputCurrentTextView,
                holder.waterInputCurrentTargetTextView, holder.waterInputCurrentUnitTextView, holder.waterInputStateIcon);
        // The spinners are filled only when the amount spinner has no adapter or an empty one, so
        // repeated updates keep the user's current choice.
        if ((holder.waterInputAmountSpinner != null) && ((holder.waterInputAmountSpinner.getAdapter() == null) || (holder.waterInputAmountSpinner.getAdapter().getCount() < 1))) {
            this.fillWaterSpinners(myDayActivity.getWaterAmounts(), myDayActivity.getWaterFoods());
        }
        // close the keyboard instead of opening it when click on the water indicator
        holder.waterInputStateIcon.setOnClickListener(view ->
            {
                if (holder.searchEditText != null) {
                    KeyboardUtil.INSTANCE.hideKeyboard(myDayActivity, view, () -> {
                        holder.searchEditText.clearFocus();
                        holder.waterInputStateIcon.requestFocus();
                        return null;
                    });
                }
            }
        );
    }

    /**
     * Fails fast on a null unit. The recommended gram value decides the display unit when units
     * are adjusted, and the current and remaining values use that same unit so the three lines can
     * be compared. A negative recommendation means none is known, and both the recommended and
     * remaining lines then show "---".
     */
    private void updateWeightViews(final TextView currentTextView, final TextView recommendationTextView, final TextView remainingTextView,
                                   final WeightUnit resultingWeightUnit, final double currentGrams, final double recommendationGrams,
                                   final double remainingGrams, final boolean isReferenceCriteriaKnown) {
        if (resultingWeightUnit == null) {
            throw new IllegalArgumentException("weightUnit was null");
        }
        final MyDayFragment fragment = this.fragmentRef.get();
        if (fragment == null || fragment.isDetached()) {
            return;
        }
        final MyDayActivity myDayActivity = fragment.getMyDayActivity();
        if (myDayActivity == null || myDayActivity.isFinishing()) {
            return;
        }
        final ICcnfAppContext appContext = myDayActivity.getAppContext();
        final CcnfPreferences prefs = appContext.getPreferences();
        final WeightUnit displayUnit;
        if (prefs.isAdjustWeightUnits(myDayActivity)) {
            displayUnit = UnitConverter.pickWeightUnit(recommendationGrams, resultingWeightUnit, WeightUnit.getWeightUnitsForNutrient(this.unitSystem));
        } else {
            displayUnit = resultingWeightUnit;
        }
        final double currentValue = UnitConverter.convertWeight(currentGrams, resultingWeightUnit, displayUnit);
        currentTextView.setText(DecimalUtils.formatClamped(currentValue, 1, false) + ' ' + displayUnit);
        String recommendationText = "---";
        if (!(recommendationGrams < 0D)) {
            final double recommendationValue = UnitConverter.convertWeight(recommendationGrams, resultingWeightUnit, displayUnit);
            recommendationText = DecimalUtils.format(recommendationValue, 1, false) + ' ' + displayUnit;
            // When reference criteria are known the recommendation is prefixed with '<', so it
            // reads as an upper limit.
            if (isReferenceCriteriaKnown) {
                recommendationText = '<' + recommendationText;
            }
        }
        recommendationTextView.setText(recommendationText);
        String remainingText = "---";
        if (!(recommendationGrams < 0D)) {
            final double remainingValue = UnitConverter.convertWeight(remainingGrams, resultingWeightUnit, displayUnit);
            final boolean negative = remainingValue < 0D;
            if (negative) {
                remainingText = DecimalUtils.format(-remainingValue, 1, false) + ' ' + displayUnit;
            } else {
                remainingText = DecimalUtils.format(remainingValue, 1, false) + ' ' + displayUnit;
            }
            if (negative) {
                remainingText = myDayActivity.getString(R.string.refcriteria_minus) + remainingText;
            }
        }
        remainingTextView.setText(remainingText);
    }

    /**
     * Looks up the recommended daily amount for a nutrient. A null nutrient, a null table or any
     * nutrient without a case here (such as INDEX_ENERGY, INDEX_FRUCTOSE or INDEX_STARCH) gives
     * -1, which updateWeightViews shows as "---". Example with considerFiber: carb 250 and fiber
     * 30 return 280.
     */
    private double valueFor(@Nullable final FoodValueIndices nutrient, final ReferenceCriteriaTable recommendation, final boolean considerFiber) {
        if ((nutrient == null) || (recommendation == null)) {
            return -1D;
        }
        switch (nutrient) {
            case INDEX_NATRIUM -> {
                return recommendation.getSodium();
            }
            case INDEX_WATER -> {
                return recommendation.getWater();
            }
            case INDEX_POTASSIUM -> {
                return recommendation.getPotassium();
            }
            case INDEX_CHOLESTEROL -> {
                return recommendation.getCholesterol();
            }
            case INDEX_CALCIUM -> {
                return recommendation.getCalcium();
            }
            case INDEX_IRON -> {
                return recommendation.getIron();
            }
            case INDEX_IODINE -> {
                return recommendation.getIodine();
            }
            case INDEX_MAGNESIUM -> {
                return recommendation.getMagnesium();
            }
            case INDEX_ZINC -> {
                return recommendation.getZinc();
            }
            case INDEX_VITAMIN_A -> {
                return recommendation.getVitaminA();
            }
            case INDEX_VITAMIN_E -> {
                return recommendation.getVitaminE();
            }
            case INDEX_PROTEIN -> {
                return recommendation.getProtein();
            }
            case INDEX_CARB -> {
                // the fiber is added to the carbs when requested
                return considerFiber ? (recommendation.getCarb() + recommendation.getFiber()) : recommendation.getCarb();
            }
            case INDEX_SUGAR -> {
                return recommendation.getSugar();
            }
            case INDEX_FAT -> {
                return recommendation.getFat();
            }
            case INDEX_SFA -> {
                return recommendation.getSaturatedFat();
            }
            case INDEX_MUFA -> {
                return recommendation.getMonounsaturatedFat();
            }
            case INDEX_PUFA -> {
                return recommendation.getPolyunsaturatedFat();
            }
            case INDEX_FIBER -> {
                return recommendation.getFiber();
            }
            case INDEX_ALCOHOL -> {
                return recommendation.getAlcohol();
            }
            case INDEX_FOLIC_ACID -> {
                return recommendation.getFolicAcid();
            }
            case INDEX_VITAMIN_B1 -> {
                return recommendation.getVitaminB1();
            }
            case INDEX_VITAMIN_B2 -> {
                return recommendation.getVitaminB2();
            }
            case INDEX_VITAMIN_B3 -> {
                return recommendation.getVitaminB3();
            }
            case INDEX_VITAMIN_B6 -> {
                return recommendation.getVitaminB6();
            }
            case INDEX_VITAMIN_B12 -> {
                return recommendation.getVitaminB12();
            }
            case INDEX_VITAMIN_C -> {
                return recommendation.getVitaminC();
            }
            case INDEX_VITAMIN_D -> {
                return recommendation.getVitaminD();
            }
            case INDEX_CHLORINE -> {
                return recommendation.getChlorine();
            }
            case INDEX_PHOSPHOR -> {
                return recommendation.getPhosphorus();
            }
            case INDEX_VITAMIN_K -> {
                return recommendation.getVitaminK();
            }
            case INDEX_VITAMIN_B5 -> {
                return recommendation.getVitaminB5();
            }
            case INDEX_OXALIC_ACID -> {
                return recommendation.getOxalicAcid();
            }
            case INDEX_PURINE -> {
                return recommendation.getPurine();
            }
            default -> {
            }
        }
        return -1D;
    }

    /**
     * Fills one row in three ways: a special NamedConsumption row, an ordinary consumption, or a
     * training when the entry has no consumption. Each branch sets every color, listener and
     * visibility it relies on, because recycled holders keep whatever an earlier row left behind.
     * amountText stays "---" wherever no branch assigns it.
     */
    private void bindConsumptionRow(final int position, final LabelAndSomethingViewHolder2 holder) {
        final MyDayFragment fragment = this.fragmentRef.get();
        if (fragment == null || fragment.isDetached()) {
            return;
        }
        final MyDayActivity myDayActivity = fragment.getMyDayActivity();
        if (myDayActivity == null || myDayActivity.isFinishing()) {
            return;
        }
        final DayEntry dayEntry = (DayEntry) this.getItem(position);
        if (dayEntry == null) {
            return;
        }
        final CcnfPreferences prefs = myDayActivity.getAppContext().getPreferences();
        int backgroundColor = this.transparentColor;
        final boolean isSelected = this.isSelected(position);
        // consumptions
        final Consumption consumption = dayEntry.getConsumption();
        String amountText = "---";
        if (consumption != null) {
            // check for special consumption rows
            if (consumption instanceof NamedConsumption) {
                final NamedConsumption namedConsumption = (NamedConsumption) consumption;
                final String description = namedConsumption.getName();
                final long consumptionId = consumption.getId();
                int textColor = Color.GRAY;
                int iconResId;
                int iconResId2;
                int labelTypefaceStyle;
                // Ids 1, 2, 3, 5 and 6 are action or message rows shown in italics with no amount
                // and no icon click. Id 4 is an empty spacer with the meal background. A click on
                // any of them is handled by ItemClickListener.handleSingleClick.
                if (consumptionId == 3L) {
                    // add-food row
                    iconResId = R.drawable.add_consumption_icon;
                    holder.getSomething(1).setOnClickListener(/* no reaction */ null);
                    amountText = "";
                    labelTypefaceStyle = android.graphics.Typeface.ITALIC;
                    iconResId2 = 0;
                } else if (consumption.getId() == 6L) {
                    // add-sport row
                    iconResId = R.drawable.add_training_icon;
                    holder.getSomething(1).setOnClickListener(/* no reaction */ null);
                    amountText = "";
                    labelTypefaceStyle = android.graphics.Typeface.ITALIC;
                    iconResId2 = 0;
                } else if (consumption.getId() == 1L) {
                    // error row
                    iconResId = R.drawable.data_error;
                    holder.getSomething(1).setOnClickListener(/* no reaction */ null);
                    amountText = "";
                    labelTypefaceStyle = android.graphics.Typeface.ITALIC;
                    textColor = Color.BLACK;
                    iconResId2 = 0;
                } else if (consumption.getId() == 5L) {
                    // delete-day row
                    iconResId = R.drawable.ic_delete_black;
                    holder.getSomething(1).setOnClickListener(/* no reaction */ null);
                    amountText = "";
                    labelTypefaceStyle = android.graphics.Typeface.ITALIC;
                    textColor = Color.BLACK;
                    iconResId2 = 0;
                } else if (consumption.getId() == 2L) {
                    // no-food-chosen row
                    iconResId = R.drawable.information2;
                    holder.getSomething(1).setOnClickListener(/* no reaction */ null);
                    amountText = "";
                    labelTypefaceStyle = android.graphics.Typeface.ITALIC;
                    textColor = Color.BLACK;
                    iconResId2 = 0;
                } else if (consumption.getId() == 4L) {
                    // empty-row with meal background
                    backgroundColor = this.mealBackgroundColor;
                    holder.getSomething(1).setOnClickListener(/* no reaction */ null);
                    amountText = "";
                    labelTypefaceStyle = android.graphics.Typeface.NORMAL;
                    iconResId = 0;
                    textColor = Color.WHITE;
                    iconResId2 = 0;
                } else {
                    // summary row of a meal or of the trainings
                    backgroundColor = this.mealBackgroundColor;
                    // the row is expanded only if the map holds true for its name
                    iconResId = Boolean.TRUE.equals(this.mealExpandedMap.get(description)) ? R.drawable.navigate_up_white : R.drawable.navigate_down_white;
                    holder.getSomething(1).setOnClickListener(this.mealToggleListener);
                    final double summedValue = namedConsumption.getValue();
                    // a special case is the summary row of the training part
                    if (this.trainingsSummaryTitle.equals(description)) {
                        iconResId2 = R.drawable.add_training_white_icon;
                        if (DisplayProperty.ENERGY.equals(this.displayProperty)) {
                            amountText = this.formatEnergy(myDayActivity, summedValue);
                        } else {
                            amountText = this.formatDuration(myDayActivity, (int) summedValue);
                        }
                        final TrainingAddListener trainingAddListener = new TrainingAddListener();
                        holder.getSomething(3).setOnClickListener(trainingAddListener);
                        holder.getSomething(5).setOnClickListener(trainingAddListener);
                        holder.getSomething(0).setOnClickListener(trainingAddListener);
                        labelTypefaceStyle = android.graphics.Typeface.NORMAL;
                    } else {
                        iconResId2 = R.drawable.add_consumption_white_icon;
                        // Meal totals follow the row display property. In weight or volume mode
                        // the preferred liquids meal is shown in milliliters, and other meals in
                        // grams with consumption-sized units. The nutrient modes use the same
                        // formatters as ordinary rows.
                        if (this.displayProperty.isWeightOrVolume()) {
                            if ((this.liquidsPreferMealName != null) && this.liquidsPreferMealName.equals(description)) {
                                amountText = this.formatVolume(summedValue, VolumeUnit.MILLILITER, prefs, myDayActivity);
                            } else {
                                amountText = this.formatWeight(summedValue, WeightUnit.GRAM, true, prefs, myDayActivity);
                            }
                        } else if (this.displayProperty.isWwPoints()) {
                            amountText = this.formatWwPoints(summedValue);
                        } else if (this.displayProperty.isBe()) {
                            amountText = this.formatBe(summedValue);
                        } else if (this.displayProperty.isSkaldeman()) {
                            amountText = this.formatSkaldeman(summedValue);
                        } else {
                            final FoodValueIndices valueIndex = this.displayProperty.getFoodValueIndex();
                            if (FoodValueIndices.INDEX_ENERGY.equals(valueIndex)) {
                                amountText = this.formatEnergy(myDayActivity, summedValue);
                            } else if (FoodValueIndices.INDEX_WATER.equals(valueIndex)) {
                                amountText = this.formatVolume(summedValue, VolumeUnit.MILLILITER, prefs, myDayActivity);
                            } else if (FoodValueIndices.INDEX_NATRIUM.equals(valueIndex)) {
                                amountText = this.formatNatrium(summedValue, valueIndex.getDefaultWeightUnit(), prefs, myDayActivity);
                            } else if (FoodValueIndices.INDEX_PURINE.equals(valueIndex)) {
                                amountText = this.formatPurine(summedValue, valueIndex.getDefaultWeightUnit(), prefs, myDayActivity);
                            } else {
                                amountText = this.formatWeight(summedValue, valueIndex.getDefaultWeightUnit(), false, prefs, myDayActivity);
                            }
                        }
                        // A new listener is made for each bind. It opens the food browser for the
                        // meal whose name matches this row.
                        final MealSelectListener mealSelectListener = new MealSelectListener();
                        holder.getSomething(3).setOnClickListener(mealSelectListener);
                        holder.getSomething(5).setOnClickListener(mealSelectListener);
                        holder.getSomething(0).setOnClickListener(mealSelectListener);
                        labelTypefaceStyle = android.graphics.Typeface.NORMAL;
                    }
                    textColor = Color.WHITE;
                }
                // Shared styling for all special rows. The nutrition detail view is emptied and
                // hidden, and both add views are made visible even when their icon id is 0, which
                // leaves them without a background.
                holder.getSomething(4).setBackgroundColor(backgroundColor);
                holder.getLabel().setText(description);
                holder.getLabel().setTypeface(null, labelTypefaceStyle);
                holder.getLabel().setTextColor(textColor);
                ((TextView) holder.getSomething(0)).setText(amountText);
                ((TextView) holder.getSomething(0)).setTextColor(textColor);
                ((TextView) holder.getSomething(2)).setText("");
                ((TextView) holder.getSomething(2)).setTextColor(textColor);
                holder.getSomething(2).setVisibility(View.GONE);
                // A missing drawable is logged instead of crashing, so the rest of the row is
                // still bound.
                try {
                    holder.getSomething(1).setBackgroundResource(iconResId);
                } catch (final Resources.NotFoundException e) {
                    Log.e("MyDayListAdapter", "Unable to find resource for ID " + iconResId);
                }
                try {
                    holder.getSomething(3).setBackgroundResource(iconResId2);
                } catch (final Resources.NotFoundException e) {
                    Log.e("MyDayListAdapter", "Unable to find resource for ID " + iconResId2);
                }
                holder.getSomething(3).setVisibility(View.VISIBLE);
                holder.getSomething(5).setVisibility(View.VISIBLE);
            } else {
                // a standard consumption row not a "summary" one
                final CcnfEdition edition = myDayActivity.getAppContext().getEdition();
                // normal-spaced row with black text
                if (isSelected) {
                    backgroundColor = this.primaryDarkColor;
                } else {
                    backgroundColor = this.transparentColor;
                }
                holder.getSomething(4).setBackgroundColor(backgroundColor);
                holder.getLabel().setTypeface(null, android.graphics.Typeface.NORMAL);
                holder.getLabel().setTextColor(Color.BLACK);
                ((TextView) holder.getSomething(0)).setTextColor(Color.BLACK);
                ((TextView) holder.getSomething(2)).setTextColor(Color.BLACK);
                holder.getSomething(2).setVisibility(View.VISIBLE);
                // a missing food is shown with a placeholder name
                Food food = consumption.getFood();
                // A consumption without a food gets a local Food with id 0 and the unknown-food
                // name. The label, the icon and NutrientFormatter below therefore still have an
                // object to work with.
                if (food == null) {
                    food = new Food();
                    food.setName(fragment.getString(R.string.display_unknown_food_name));
                    food.setId(0L, false);
                }
                holder.getLabel().setText(food.getName());
                // determine what to do with the icons at the start of the rows
                final int iconResId;
                if (isSelected) {
                    iconResId = R.drawable.ic_mode_edit_grey;
                } else {
                    iconResId = TrafficLightIcons.getFoodIconResId(food, false, edition, this.oxalicAcidFeatureEnabled && this.oxalicAcidTrafficLight);
                }
                try {
                    holder.getSomething(1).setBackgroundResource(iconResId);
                } catch (final Resources.NotFoundException e) {
                    Log.e("MyDayListAdapter", "Unable to find resource for ID " + iconResId);
                }
                if (isSelected) {
                    holder.getSomething(1).setOnClickListener(new EditConsumptionListener());
                } else {
                    holder.getSomething(1).setOnClickListener(this.itemClickListener);
                }
                holder.getSomething(0).setOnClickListener(this.itemClickListener);
                holder.getSomething(3).setOnClickListener(/* no reaction */ null);
                holder.getSomething(3).setVisibility(View.GONE);
                holder.getSomething(5).setOnClickListener(/* no reaction */ null);
                holder.getSomething(5).setVisibility(View.GONE);
                // this may be the weight or the volume depending on the selected display property
                if (this.displayProperty.isWeightOrVolume()) {
                    if ((consumption.getFoodId() != this.fakeExpressEnergyFoodId) && (consumption.getFoodId() != this.fakeExpressLegacyEnergyFoodId)) {
                        if (AmountType.GRAMS.equals(food.getAmountType())) {
                            final WeightUnit baseUnit = WeightUnit.GRAM;
                            final WeightUnit resultingWeightUnit;
                            // Example without unit adjustment: 100 g in a non-metric unit system
                            // is converted to ounces and shown with one decimal. With adjustment,
                            // pickWeightUnit chooses from the consumption units of the current
                            // unit system based on the amount.
                            if (prefs.isAdjustWeightUnits(myDayActivity)) {
                                // adjust weight units to the amount
                                final WeightUnit[] possibleUnits = WeightUnit.getWeightUnitsForConsumption(this.unitSystem);
                                resultingWeightUnit = UnitConverter.pickWeightUnit(consumption.getAmount(), baseUnit, possibleUnits);
                            } else {
                                // use grams in the metric system, ounces otherwise
                                if (UnitSystem.METRIC.equals(this.unitSystem)) {
                                    resultingWeightUnit = WeightUnit.GRAM;
                                } else {
                                    resultingWeightUnit = WeightUnit.OUNCE;
                                }
                            }
                            final double amount = UnitConverter.convertWeight(consumption.getAmount(), baseUnit, resultingWeightUnit);
                            amountText = DecimalUtils.format(amount, 1, false) + ' ' + resultingWeightUnit.toString();
                        } else {
                            final VolumeUnit baseUnit = VolumeUnit.MILLILITER;
                            final VolumeUnit resultingVolumeUnit;
                            if (prefs.isAdjustWeightUnits(myDayActivity)) {
                                // adjust volume units to the amount
                                final VolumeUnit[] possibleUnits = VolumeUnit.getVolumeUnitsForConsumption(this.unitSystem);
                                resultingVolumeUnit = UnitConverter.pickVolumeUnit(consumption.getAmount(), baseUnit, possibleUnits);
                            } else {
                                // use volumes in the default unit system, for example "milliliters",
                                // "imperial fluid ounces" or "US fluid ounces"
                                resultingVolumeUnit = switch (this.unitSystem) {
                                    case METRIC -> VolumeUnit.MILLILITER;
                                    case IMPERIAL -> VolumeUnit.IM_FLUID_OUNCE;
                                    case US -> VolumeUnit.US_FLUID_OUNCE;
                                };
                            }
                            final double amount = UnitConverter.convertVolume(consumption.getAmount(), baseUnit, resultingVolumeUnit);
                            amountText = DecimalUtils.format(amount, 1, false) + ' ' + resultingVolumeUnit.toString();
                        }
                    }
                } else {
                    // In nutrient modes the per-row value comes from DaySummaryCalculator. The
                    // value then goes through the same formatter chain as meal totals, so rows and
                    // summaries use the same units and sign rules.
                    final double consumptionValue = DaySummaryCalculator.computeConsumptionValue(
                            this.wwPointsSystem, this.carbsIncludeFiber,
                            this.carbUnitBase10,
                            food, consumption, this.displayProperty, this.fakeExpressEnergyFoodId,
                            this.fakeExpressLegacyEnergyFoodId);
                    // format display value depending on the property and the passed values
                    if (this.displayProperty.isWwPoints()) {
                        amountText = this.formatWwPoints(consumptionValue);
                    } else if (this.displayProperty.isBe()) {
                        amountText = this.formatBe(consumptionValue);
                    } else if (this.displayProperty.isSkaldeman()) {
                        amountText = this.formatSkaldeman(consumptionValue);
                    } else {
                        final FoodValueIndices valueIndex = this.displayProperty.getFoodValueIndex();
                        if (FoodValueIndices.INDEX_ENERGY.equals(valueIndex)) {
                            amountText = this.formatEnergy(myDayActivity, consumptionValue);
                        } else if (FoodValueIndices.INDEX_WATER.equals(valueIndex)) {
                            amountText = this.formatVolume(consumptionValue, VolumeUnit.MILLILITER, prefs, myDayActivity);
                        } else if (FoodValueIndices.INDEX_NATRIUM.equals(valueIndex)) {
                            amountText = this.formatNatrium(consumptionValue, valueIndex.getDefaultWeightUnit(), prefs, myDayActivity);
                        } else if (FoodValueIndices.INDEX_PURINE.equals(valueIndex)) {
                            amountText = this.formatPurine(consumptionValue, valueIndex.getDefaultWeightUnit(), prefs, myDayActivity);
                        } else {
                            amountText = this.formatWeight(consumptionValue, valueIndex.getDefaultWeightUnit(), false, prefs, myDayActivity);
                        }
                    }
                }
                ((TextView) holder.getSomething(0)).setText(amountText);
                // show the comment and nutritional facts that are important in the present edition
                double purineInFoodUneffective;
                if (CcnfEdition.PURINE.equals(edition)) {
                    purineInFoodUneffective = food.getValue(FoodValueIndices.INDEX_PURINE);
                    if (!prefs.isPurine(myDayActivity) && !(purineInFoodUneffective < 0D)) {
                        purineInFoodUneffective = PurineConverter.purineToUricAcid(purineInFoodUneffective);
                    }
                } else {
                    purineInFoodUneffective = -1D;
                }
                // The grey detail line is built from the food, the eaten amount and the row
                // comment by NutrientFormatter, using the label map filled in the constructor.
                final String description = NutrientFormatter.formatFood(edition, food, consumption.getAmount(), purineInFoodUneffective, this.energyUnit, this.carbsIncludeFiber,
                        this.adjustWeightUnits, this.unitSystem, this.oxalicAcidFeatureEnabled, consumption.getComment());
                ((TextView) holder.getSomething(2)).setText(description);
            }
        } else {
            // a training row
            final Training training = dayEntry.getTraining();
            if (isSelected) {
                backgroundColor = this.primaryDarkColor;
            } else {
                backgroundColor = this.transparentColor;
            }
            // normal-spaced row with black text
            holder.getSomething(4).setBackgroundColor(backgroundColor);
            holder.getLabel().setTypeface(null, android.graphics.Typeface.NORMAL);
            holder.getLabel().setTextColor(Color.BLACK);
            ((TextView) holder.getSomething(0)).setTextColor(Color.BLACK);
            ((TextView) holder.getSomething(2)).setTextColor(Color.BLACK);
            holder.getSomething(2).setVisibility(View.VISIBLE);
            // determine what to do with the icons at the start of the rows
            final int iconResId;
            if (isSelected) {
                // when the row is selected
                iconResId = R.drawable.ic_mode_edit_grey;
            } else {
                // otherwise the mini-runner is used
                iconResId = R.drawable.runner_gray;
            }
            try {
                holder.getSomething(1).setBackgroundResource(iconResId);
            } catch (final Resources.NotFoundException e) {
                Log.e("MyDayListAdapter", "Unable to find resource for ID " + iconResId);
            }
            if (isSelected) {
                holder.getSomething(1).setOnClickListener(new EditTrainingListener());
            } else {
                holder.getSomething(1).setOnClickListener(this.itemClickListener);
            }
            holder.getSomething(0).setOnClickListener(this.itemClickListener);
            holder.getSomething(3).setOnClickListener(/* no reaction */ null);
            holder.getSomething(3).setVisibility(View.GONE);
            holder.getSomething(5).setOnClickListener(/* no reaction */ null);
            holder.getSomething(5).setVisibility(View.GONE);
            // a missing sport is shown with a placeholder name
            Sport sport = training.getSport();
            if (sport == null) {
                sport = new Sport();
                sport.setName(fragment.getString(R.string.display_unknown_food_name));
                sport.setId(0L, false);
            }
            // mark trainings synced with Google Health
            final SecondaryServerStatus secondaryServerStatus = training.getSecondaryServerStatus();
            // Synced trainings get the localized service name in parentheses after the sport name.
            // Example: a sport named Running becomes "Running (suffix)". Trainings of the GarmeRa
            // sport id are excluded.
            if (training.getSportId() != this.garmeRaSportId && SecondaryServerStatus.GOOGLE_HEALTH_SYNCED.equals(secondaryServerStatus)) {
                final String sportName = sport.getName();
                final String suffix = myDayActivity.getString(R.string.google_health_sport_name);
                holder.getLabel().setText(sportName + " (" + suffix + ")");
            } else {
                holder.getLabel().setText(sport.getName());
            }
            // The amount column shows energy in ENERGY mode and the duration in every other mode.
            // For the express sport it stays "---" outside ENERGY mode.
            final double trainingValue = DaySummaryCalculator.sportTrainingValue(this.considerBasicEnergyNeeds, sport, training, this.displayProperty,
                    this.defaultBodyWeight, this.fakeExpressSportId);
            // select the display value based on the property
            if (DisplayProperty.ENERGY.equals(this.displayProperty)) {
                amountText = this.formatEnergy(myDayActivity, trainingValue);
            } else if (training.getSportId() != this.fakeExpressSportId) {
                amountText = this.formatDuration(myDayActivity, (int) trainingValue);
            }
            ((TextView) holder.getSomething(0)).setText(amountText);
            // accumulate detailed infos on the training
            final StringBuilder detailInfosBuilder = new StringBuilder();
            if ((this.fakeExpressSportId <= 0L) || (sport.getId() != this.fakeExpressSportId)) {
                detailInfosBuilder.append(this.formatDuration(myDayActivity, training.getDuration()));
                detailInfosBuilder.append(", ");
            }
            detailInfosBuilder.append(this.formatEnergy(myDayActivity,
                    DaySummaryCalculator.sportTrainingValue(this.considerBasicEnergyNeeds, sport, training, DisplayProperty.ENERGY, this.defaultBodyWeight, this.fakeExpressSportId)));
            if (training.getDistance() > 0D) {
                detailInfosBuilder.append(", ");
                detailInfosBuilder.append(this.formatDistance(myDayActivity, training.getDistance()));
            }
            final String comment = training.getComment();
            if (!Util.isNullOrTrimEmpty(comment)) {
                detailInfosBuilder.append(" | ");
                detailInfosBuilder.append(comment.replace('\n', ' '));
            }
            ((TextView) holder.getSomething(2)).setText(detailInfosBuilder.toString());
        }
    }

    /**
     * Shared listener for rows and their parts. Two clicks on the same position within 300 ms open
     * the editor, and any other click is handled as a single click. Its state lives in this one
     * instance, so the timing is shared across all rows.
     */
    private final class ItemClickListener implements View.OnClickListener {

        private long lastClickTime;
        private int lastClickPosition = -1;

        @Override
        public void onClick(final View view) {
            final Integer positionObj = (Integer) view.getTag();
            if (positionObj != null) {
                final int position = positionObj;
                if ((position >= 0) && (position < MyDayListAdapter.this.getItemCount())) {
                    final long clickTime = System.currentTimeMillis();
                    // check for double clicks when the same entry has been hit twice within 300 ms
                    // otherwise treat any clicks individually
                    if ((clickTime - this.lastClickTime < 300L) && (position == this.lastClickPosition)) {
                        this.openConsumptionEditor(position);
                    } else {
                        this.handleSingleClick(view, position);
                    }
                    this.lastClickTime = clickTime;
                    this.lastClickPosition = position;
                }
            }
        }

        /**
         * Opens the training or consumption editor for a row. Special rows are ignored. The
         * selection is reset before the editor starts, so the first click of the double click does
         * not leave the row marked.
         */
        private void openConsumptionEditor(final int position) {
            final MyDayFragment fragment = MyDayListAdapter.this.fragmentRef.get();
            if (fragment == null || fragment.isDetached()) {
                return;
            }
            final MyDayActivity myDayActivity = fragment.getMyDayActivity();
            if (myDayActivity == null || myDayActivity.isFinishing()) {
                return;
            }
            final DayEntry dayEntry = (DayEntry) MyDayListAdapter.this.getItem(position);
            if (dayEntry == null) {
                return;
            }
            final Consumption consumption = dayEntry.getConsumption();
            // special rows cannot be edited
            if (consumption instanceof NamedConsumption) {
                return;
            }
            myDayActivity.resetSelection();
            if (consumption == null) {
                final Training training = dayEntry.getTraining();
                final DateNoMilliseconds trainingDate = training.getDate();
                final ICcnfAppContext appContext = myDayActivity.getAppContext();
                final Intent intent;
                // The express training editor is used only when the express sport id is positive
                // and matches, so a zero id never sends ordinary trainings there.
                if (training.getSportId() == appContext.getFakeExpressSportId() && appContext.getFakeExpressSportId() > 0L) {
                    intent = new Intent(myDayActivity, EditExpressTrainingActivity.class);
                } else {
                    intent = new Intent(myDayActivity, EditTrainingActivity.class);
                }
                // The editor gets the training id, the sync status value and the training's own
                // date in milliseconds, not the screen's display date.
                intent.putExtra("extraTrainingId", training.getId());
                intent.putExtra("extraSecondaryServerStatus", training.getSecondaryServerStatus().getValue());
                intent.putExtra("extraDisplayDate", trainingDate.getTime());
                myDayActivity.startActivity(intent);
            } else {
                final DateNoMilliseconds consumptionDate = consumption.getDate();
                final ICcnfAppContext appContext = myDayActivity.getAppContext();
                final long foodId = consumption.getFoodId();
                final Intent intent;
                // Any of the six express foods, each counted only when its id is positive, opens
                // the express consumption editor. The same test appears in EditConsumptionListener
                // and must be kept in step with it.
                if (((foodId == appContext.getFakeExpressEnergyFoodId()) && (appContext.getFakeExpressEnergyFoodId() > 0L))
                        || ((foodId == appContext.getFakeExpressLegacyEnergyFoodId()) && (appContext.getFakeExpressLegacyEnergyFoodId() > 0L))
                        || ((foodId == appContext.getFakeExpressFatFoodId()) && (appContext.getFakeExpressFatFoodId() > 0L))
                        || ((foodId == appContext.getFakeExpressCarbsFoodId()) && (appContext.getFakeExpressCarbsFoodId() > 0L))
                        || ((foodId == appContext.getFakeExpressProteinFoodId()) && (appContext.getFakeExpressProteinFoodId() > 0L))
                        || ((foodId == appContext.getFakeExpressPurineFoodId()) && (appContext.getFakeExpressPurineFoodId() > 0L))) {
                    intent = new Intent(myDayActivity, EditExpressConsumptionActivity.class);
                } else {
                    intent = new Intent(myDayActivity, EditConsumptionActivity2.class);
                }
                intent.putExtra("extraConsumptionId", consumption.getId());
                intent.putExtra("extraDisplayDate", consumptionDate.getTime());
                myDayActivity.startActivity(intent);
            }
        }

        /**
         * A special row triggers its action: the food browser for ids 2 and 3, the sports browser
         * for 6, closing the activity for 1, deleting the day for 5, and a meal toggle for
         * summaries. Id 4 does nothing. Ordinary and training rows toggle their selection.
         */
        private void handleSingleClick(final View view, final int position) {
            final MyDayFragment fragment = MyDayListAdapter.this.fragmentRef.get();
            if (fragment == null || fragment.isDetached()) {
                return;
            }
            final MyDayActivity myDayActivity = fragment.getMyDayActivity();
            if (myDayActivity == null || myDayActivity.isFinishing()) {
                return;
            }
            final DayEntry dayEntry = (DayEntry) MyDayListAdapter.this.getItem(position);
            if (dayEntry == null) {
                return;
            }
            final Consumption consumption = dayEntry.getConsumption();
            // clicking on a special row
            if (consumption instanceof NamedConsumption) {
                final long consumptionId = consumption.getId();
                if (consumptionId == 2L || consumptionId == 3L) {
                    // "No food chosen" or "Add food" clicked -> should open browser
                    myDayActivity.openFoodBrowser(null);
                    return;
                } else if (consumptionId == 6L) {
                    // "Add sport" clicked -> open browser for sports
                    myDayActivity.openSportsBrowser();
                    return;
                } else if (consumptionId == 1L) {
                    // error row clicked -> close the activity
                    myDayActivity.finish();
                    return;
                } else if (consumptionId == 5L) {
                    // delete day clicked
                    myDayActivity.pressedDeleteButton();
                    return;
                } else if (consumptionId != 4L) {
                    // summary rows toggle their expanded state
                    MyDayListAdapter.this.mealToggleListener.onClick(view);
                    return;
                }
            } else {
                // the selection state is toggled for use of the context menu
                if (MyDayListAdapter.this.isSelected(position)) {
                    MyDayListAdapter.this.selectedPositions.remove(position);
                } else {
                    MyDayListAdapter.this.selectedPositions.add(position);
                }
                MyDayListAdapter.this.notifyItemChanged(position);
                myDayActivity.invalidateOptionsMenu();
            }
        }
    }

    /**
     * Assigned in the constructor and reused by summary row icons and by single clicks on
     * summaries.
     */
    private final MealToggleListener mealToggleListener;

    /**
     * Toggles the expanded state of a meal summary. Only rows with id 100 react, and the trainings
     * summary reacts only if it carries that id.
     */
    private final class MealToggleListener implements View.OnClickListener {

        @Override
        public void onClick(final View view) {
            final Integer positionObj = (Integer) view.getTag();
            if (positionObj != null) {
                final int position = positionObj;
                if ((position >= 0) && (position < MyDayListAdapter.this.getItemCount())) {
                    final MyDayFragment fragment = MyDayListAdapter.this.fragmentRef.get();
                    if (fragment == null || fragment.isDetached()) {
                        return;
                    }
                    final MyDayActivity myDayActivity = fragment.getMyDayActivity();
                    if (myDayActivity == null || myDayActivity.isFinishing()) {
                        return;
                    }
                    final DayEntry dayEntry = (DayEntry) MyDayListAdapter.this.getItem(position);
                    if (dayEntry == null) {
                        return;
                    }
                    final Consumption consumption = dayEntry.getConsumption();
                    // meal summary clicked -> toggle collapsed/expand state of given meal
                    if (consumption instanceof NamedConsumption) {
                        final long consumptionId = consumption.getId();
                        if (consumptionId == 100L) {
                            final NamedConsumption namedConsumption = (NamedConsumption) consumption;
                            final String mealName = namedConsumption.getName();
                            // A missing key or FALSE becomes TRUE and TRUE becomes FALSE, so the
                            // first click on a meal never seen before expands it.
                            MyDayListAdapter.this.mealExpandedMap.compute(mealName,
                                    (myMealName, existingValue) -> Boolean.TRUE.equals(existingValue) ? Boolean.FALSE : Boolean.TRUE);
                            final CcnfPreferences prefs = myDayActivity.getAppContext().getPreferences();
                            // The whole map is saved before the refresh, so the rebuilt list and
                            // later sessions see the same state.
                            prefs.setMealExpandCollapseMap(myDayActivity, MyDayListAdapter.this.mealExpandedMap);
                            myDayActivity.notifyRefresh(true, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the sports browser when any part of the trainings summary row is clicked. It checks
     * only that the row is a NamedConsumption, not its id.
     */
    private final class TrainingAddListener implements View.OnClickListener {

        @Override
        public void onClick(final View view) {
            final Integer positionObj = (Integer) view.getTag();
            if (positionObj != null) {
                final int position = positionObj;
                if ((position >= 0) && (position < MyDayListAdapter.this.getItemCount())) {
                    final MyDayFragment fragment = MyDayListAdapter.this.fragmentRef.get();
                    if (fragment == null || fragment.isDetached()) {
                        return;
                    }
                    final MyDayActivity myDayActivity = fragment.getMyDayActivity();
                    if (myDayActivity == null || myDayActivity.isFinishing()) {
                        return;
                    }
                    final DayEntry dayEntry = (DayEntry) MyDayListAdapter.this.getItem(position);
                    if (dayEntry == null) {
                        return;
                    }
                    final Consumption consumption = dayEntry.getConsumption();
                    // summary clicked -> open browser for sports
                    if (consumption instanceof NamedConsumption) {
                        myDayActivity.openSportsBrowser();
                    }
                }
            }
        }
    }

    /**
     * Opens the food browser for a meal summary (id 100). The meal is found by comparing names
     * with the current meal configuration. If no name matches, the browser is opened with null,
     * just as the add-food row does.
     */
    private final class MealSelectListener implements View.OnClickListener {

        @Override
        public void onClick(final View view) {
            final Integer positionObj = (Integer) view.getTag();
            if (positionObj != null) {
                final int position = positionObj;
                if ((position >= 0) && (position < MyDayListAdapter.this.getItemCount())) {
                    final MyDayFragment fragment = MyDayListAdapter.this.fragmentRef.get();
                    if (fragment == null || fragment.isDetached()) {
                        return;
                    }
                    final MyDayActivity myDayActivity = fragment.getMyDayActivity();
                    if (myDayActivity == null || myDayActivity.isFinishing()) {
                        return;
                    }
                    final DayEntry dayEntry = (DayEntry) MyDayListAdapter.this.getItem(position);
                    if (dayEntry == null) {
                        return;
                    }
                    final Consumption consumption = dayEntry.getConsumption();
                    // meal summary clicked -> open browser to add food to this meal
                    if (consumption instanceof NamedConsumption) {
                        final long consumptionId = consumption.getId();
                        if (consumptionId == 100L) {
                            final CcnfPreferences prefs = myDayActivity.getAppContext().getPreferences();
                            final MealConfig mealConfig = prefs.getMealConfig(myDayActivity);
                            final NamedConsumption namedConsumption = (NamedConsumption) consumption;
                            final String mealName = namedConsumption.getName();
                            Meal meal = null;
                            for (final Meal mealTmp : mealConfig.getMeals()) {
                                if (mealName.equals(mealTmp.getName())) {
                                    meal = mealTmp;
                                    break;
                                }
                            }
                            myDayActivity.openFoodBrowser(meal);
                        }
                    }
                }
            }
        }
    }

    /**
     * Edit icon listener for a selected consumption row. It does nothing when the row has since
     * been deselected, holds a training, or is a special row. Otherwise it resets the selection
     * and opens the standard or express editor with the consumption id and date.
     */
    private final class EditConsumptionListener implements View.OnClickListener {

        @Override
        public void onClick(final View view) {
            final Integer positionObj = (Integer) view.getTag();
            if (positionObj != null) {
                final int position = positionObj;
                if ((position >= 0) && (position < MyDayListAdapter.this.getItemCount())) {
                    final MyDayFragment fragment = MyDayListAdapter.this.fragmentRef.get();
                    if (fragment == null || fragment.isDetached()) {
                        return;
                    }
                    final MyDayActivity myDayActivity = fragment.getMyDayActivity();
                    if (myDayActivity == null || myDayActivity.isFinishing()) {
                        return;
                    }
                    final DayEntry dayEntry = (DayEntry) MyDayListAdapter.this.getItem(position);
                    if (dayEntry == null) {
                        return;
                    }
                    // only consider selected rows
                    if (!MyDayListAdapter.this.isSelected(position)) {
                        return;
                    }
                    final Consumption consumption = dayEntry.getConsumption();
                    // meal summary items cannot be modified here
                    if ((consumption == null) || (consumption instanceof NamedConsumption)) {
                        return;
                    }
                    // opens the standard or "express consumption" editor
                    myDayActivity.resetSelection();
                    final DateNoMilliseconds displayDate = consumption.getDate();
                    final Intent intent;
                    final ICcnfAppContext appContext = myDayActivity.getAppContext();
                    final long foodId = consumption.getFoodId();
                    if (((foodId == appContext.getFakeExpressEnergyFoodId()) && (appContext.getFakeExpressEnergyFoodId() > 0L))
                            || ((foodId == appContext.getFakeExpressLegacyEnergyFoodId()) && (appContext.getFakeExpressLegacyEnergyFoodId() > 0L))
                            || ((foodId == appContext.getFakeExpressFatFoodId()) && (appContext.getFakeExpressFatFoodId() > 0L))
                            || ((foodId == appContext.getFakeExpressCarbsFoodId()) && (appContext.getFakeExpressCarbsFoodId() > 0L))
                            || ((foodId == appContext.getFakeExpressProteinFoodId()) && (appContext.getFakeExpressProteinFoodId() > 0L))
                            || ((foodId == appContext.getFakeExpressPurineFoodId()) && (appContext.getFakeExpressPurineFoodId() > 0L))) {
                        intent = new Intent(myDayActivity, EditExpressConsumptionActivity.class);
                    } else {
                        intent = new Intent(myDayActivity, EditConsumptionActivity2.class);
                    }
                    intent.putExtra("extraConsumptionId", consumption.getId());
                    intent.putExtra("extraDisplayDate", displayDate.getTime());
                    myDayActivity.startActivity(intent);
                }
            }
        }
    }

    /**
     * Edit icon listener for a selected training row. It returns for consumption rows, then resets
     * the selection and starts the express or standard training editor with the same extras as a
     * double click.
     */
    private final class EditTrainingListener implements View.OnClickListener {

        @Override
        public void onClick(final View view) {
            final Integer positionObj = (Integer) view.getTag();
            if (positionObj != null) {
                final int position = positionObj;
                if ((position >= 0) && (position < MyDayListAdapter.this.getItemCount())) {
                    final MyDayFragment fragment = MyDayListAdapter.this.fragmentRef.get();
                    if (fragment == null || fragment.isDetached()) {
                        return;
                    }
                    final MyDayActivity myDayActivity = fragment.getMyDayActivity();
                    if (myDayActivity == null || myDayActivity.isFinishing()) {
                        return;
                    }
                    final DayEntry dayEntry = (DayEntry) MyDayListAdapter.this.getItem(position);
                    if (dayEntry == null) {
                        return;
                    }
                    // only consider selected rows
                    if (!MyDayListAdapter.this.isSelected(position)) {
                        return;
                    }
                    final Consumption consumption = dayEntry.getConsumption();
                    // only trainings are taken into account
                    if (consumption != null) {
                        return;
                    }
                    final Training training = dayEntry.getTraining();
                    final DateNoMilliseconds displayDate = training.getDate();
                    // start the edit-training activity
                    myDayActivity.resetSelection();
                    final Intent intent;
                    final ICcnfAppContext appContext = myDayActivity.getAppContext();
                    if ((training.getSportId() == appContext.getFakeExpressSportId()) && (appContext.getFakeExpressSportId() > 0L)) {
                        intent = new Intent(myDayActivity, EditExpressTrainingActivity.class);
                    } else {
                        intent = new Intent(myDayActivity, EditTrainingActivity.class);
                    }
                    intent.putExtra("extraTrainingId", training.getId());
                    intent.putExtra("extraSecondaryServerStatus", training.getSecondaryServerStatus().getValue());
                    intent.putExtra("extraDisplayDate", displayDate.getTime());
                    myDayActivity.startActivity(intent);
                }
            }
        }
    }

    /**
     * The MY_DAY id is used both when the help card manager looks up a card for this adapter and
     * when a dismissal is recorded.
     */
    @Override
    public int getHelpCardDisplayerId() {
        return CcnfHelpCardDisplayerId.MY_DAY.getId();
    }

    /**
     * Saves the current time as the last dismissal for this displayer in the common preferences.
     * It then hides the section at once, without rebinding the header.
     */
    private void onHelpCardDismissed(final MyDayActivity myDayActivity, final MyDayViewHolder holder, final View view) {
        myDayActivity.getAppContext().getCommonPreferences(myDayActivity)
                .setHelpCardDisplayerLastDismissDate(myDayActivity, this.getHelpCardDisplayerId(), new Date());
        if (holder.helpCardSection != null) {
            holder.helpCardSection.setVisibility(View.GONE);
        }
    }

    /**
     * Converts kcal to the user's unit with no decimals and appends the unit. The minus text is
     * added only for values at or below -0.5. Example: -0.3 shows "0 kcal" rather than a minus
     * zero, while -120 shows the minus text followed by 120 kcal.
     */
    private String formatEnergy(final Context context, final double value) {
        final double valueTmp;
        final boolean negative;
        if (value < 0D) {
            valueTmp = -value;
            negative = valueTmp >= 0.5D;
        } else {
            valueTmp = value;
            negative = false;
        }
        final StringBuilder formatBuffer = new StringBuilder();
        if (negative) {
            formatBuffer.append(context.getString(R.string.refcriteria_minus));
        }
        formatBuffer.append(DecimalUtils.format(UnitConverter.convertEnergy(valueTmp, EnergyUnit.KCAL, this.energyUnit), 0, false));
        formatBuffer.append(' ').append(this.energyUnit);
        return formatBuffer.toString();
    }

    /**
     * Formats minutes as hours:minutes with two-digit minutes and the localized unit. Example: 135
     * gives "2:15", 5 gives "0:05" and 60 gives "1:00". Zero or a negative value gives an empty
     * string.
     */
    private String formatDuration(final Context context, final int value) {
        final StringBuilder formatBuffer = new StringBuilder();
        if (value > 0) {
            final int hours = value / 60;
            final int minutes = value % 60;
            formatBuffer.append(hours);
            formatBuffer.append(':');
            if (minutes < 10) {
                formatBuffer.append('0');
            }
            formatBuffer.append(minutes).append(' ').append(context.getString(R.string.add_training_text_durationunits));
        }
        return formatBuffer.toString();
    }

    /**
     * Distances are stored in kilometers and shown in miles outside the metric system, with two
     * decimals and the localized unit name. Zero or a negative value gives an empty string.
     */
    private String formatDistance(final Context context, final double value) {
        final StringBuilder formatBuffer = new StringBuilder();
        if (value > 0D) {
            final String unitText;
            final DistanceUnit unit;
            if (UnitSystem.METRIC.equals(this.unitSystem)) {
                unitText = context.getString(R.string.add_training_unit_km);
                unit = DistanceUnit.KILOMETER;
            } else {
                unitText = context.getString(R.string.add_training_unit_miles);
                unit = DistanceUnit.MILE;
            }
            final double valueTmp = UnitConverter.convertDistance(value, DistanceUnit.KILOMETER, unit);
            formatBuffer.append(DecimalUtils.format(valueTmp, 2, true));
            formatBuffer.append(' ').append(unitText);
        }
        return formatBuffer.toString();
    }

    /**
     * A negative value means no value and is shown as empty text. Otherwise the value gets one
     * decimal.
     */
    private String formatBe(final double value) {
        if (value < 0D) {
            return "";
        }
        return DecimalUtils.format(value, 1, false);
    }

    /**
     * Same rule as formatBe: a negative value is blank, and anything else gets one decimal.
     */
    private String formatWwPoints(final double value) {
        if (value < 0D) {
            return "";
        }
        return DecimalUtils.format(value, 1, false);
    }

    /**
     * Unlike the other point formats, a negative value shows "---", and values get two decimals.
     */
    private String formatSkaldeman(final double value) {
        if (value < 0D) {
            return "---";
        }
        return DecimalUtils.format(value, 2, false);
    }

    /**
     * A negative value gives an empty string. With unit adjustment the unit is picked from the
     * nutrient volume units for the value, and the value is converted from the given unit and
     * shown with one decimal.
     */
    private String formatVolume(final double value, final VolumeUnit unit, final CcnfPreferences prefs, final Context context) {
        final StringBuilder formatBuffer = new StringBuilder();
        if (value >= 0D) {
            final VolumeUnit displayUnit;
            if (prefs.isAdjustWeightUnits(context)) {
                // adjust the display unit to the value
                displayUnit = UnitConverter.pickVolumeUnit(value, unit,
                        VolumeUnit.getVolumeUnitsForNutrient(this.unitSystem));
            } else {
                displayUnit = unit;
            }
            final double convertedValue = UnitConverter.convertVolume(value, unit, displayUnit);
            formatBuffer.append(DecimalUtils.format(convertedValue, 1, false)).append(' ').append(displayUnit);
        }
        return formatBuffer.toString();
    }

    /**
     * A negative value gives an empty string. isSummary chooses between the larger consumption
     * units (meal totals) and the finer nutrient units when units are adjusted; without adjustment
     * the given unit is kept.
     */
    private String formatWeight(final double value, final WeightUnit unit, final boolean isSummary, final CcnfPreferences prefs, final Context context) {
        final StringBuilder formatBuffer = new StringBuilder();
        if (value >= 0D) {
            final WeightUnit displayUnit;
            if (prefs.isAdjustWeightUnits(context)) {
                // adjust the display weight unit to the value
                final WeightUnit[] possibleUnits;
                if (isSummary) {
                    possibleUnits = WeightUnit.getWeightUnitsForConsumption(this.unitSystem);
                } else {
                    possibleUnits = WeightUnit.getWeightUnitsForNutrient(this.unitSystem);
                }
                displayUnit = UnitConverter.pickWeightUnit(value, unit, possibleUnits);
            } else {
                displayUnit = unit;
            }
            final double convertedValue = UnitConverter.convertWeight(value, unit, displayUnit);
            formatBuffer.append(DecimalUtils.format(convertedValue, 1, false)).append(' ').append(displayUnit);
        }
        return formatBuffer.toString();
    }

    /**
     * Converts to salt first when that preference is on, and then drops negative results. Example
     * without unit adjustment: in salt mode the value is always shown in grams, while sodium keeps
     * the nutrient's default unit.
     */
    private String formatNatrium(final double value, final WeightUnit unit, final CcnfPreferences prefs, final Context context) {
        final boolean showSalt = prefs.isSalt(context);
        final double adjustedValue;
        if (showSalt) {
            // isSalt is the same preference that chooses the salt label over the sodium label in
            // the constructor. In salt mode the value goes through
            // SaltConverter.sodiumToSalt before the sign check and the unit choice.
            adjustedValue = SaltConverter.sodiumToSalt(value);
        } else {
            adjustedValue = value;
        }
        final StringBuilder formatBuffer = new StringBuilder();
        if (adjustedValue >= 0D) {
            final WeightUnit displayUnit;
            if (prefs.isAdjustWeightUnits(context)) {
                // adjust the display weight unit to the value
                final WeightUnit[] possibleUnits;
                possibleUnits = WeightUnit.getWeightUnitsForNutrient(this.unitSystem);
                displayUnit = UnitConverter.pickWeightUnit(adjustedValue, unit, possibleUnits);
            } else if (showSalt) {
                // in salt display mode, only grams are used as weight unit
                displayUnit = WeightUnit.GRAM;
            } else {
                displayUnit = unit;
            }
            final double convertedValue = UnitConverter.convertWeight(adjustedValue, unit, displayUnit);
            formatBuffer.append(DecimalUtils.format(convertedValue, 1, false)).append(' ').append(displayUnit);
        }
        return formatBuffer.toString();
    }

    /**
     * Formats purine or uric acid with one decimal. Unit adjustment picks from the nutrient weight
     * units based on the converted value, and a negative input gives an empty string.
     */
    private String formatPurine(final double value, final WeightUnit unit, final CcnfPreferences prefs,
                                final Context context) {
        final double adjustedValue;
        // when isPurine is false, the constructor labels this nutrient as uric acid, and
        // non-negative values are passed through PurineConverter.purineToUricAcid. A negative value is left
        // as is and then prints as an empty string.
        if (prefs.isPurine(context) || (value < 0D)) {
            adjustedValue = value;
        } else {
            // scale the value up unless purine is displayed
            adjustedValue = PurineConverter.purineToUricAcid(value);
        }
        final StringBuilder formatBuffer = new StringBuilder();
        if (adjustedValue >= 0D) {
            final WeightUnit displayUnit;
            if (prefs.isAdjustWeightUnits(context)) {
                // adjust the display weight unit to the value
                final WeightUnit[] possibleUnits;
                possibleUnits = WeightUnit.getWeightUnitsForNutrient(this.unitSystem);
                displayUnit = UnitConverter.pickWeightUnit(adjustedValue, unit, possibleUnits);
            } else {
                displayUnit = unit;
            }
            final double convertedValue = UnitConverter.convertWeight(adjustedValue, unit, displayUnit);
            formatBuffer.append(DecimalUtils.format(convertedValue, 1, false)).append(' ').append(displayUnit);
        }
        return formatBuffer.toString();
    }

    /**
     * Rebinds the whole header each time. It rebuilds the rate ids, fills spinners only when
     * empty, applies the visibility preferences per section, applies any held-back job activity
     * and finally starts the totals reload. Later steps depend on earlier ones, so the order
     * should be kept.
     */
    @Override
    protected void onBindHeaderViewHolder(final RecyclerView.ViewHolder holder) {
        final MyDayFragment fragment = this.fragmentRef.get();
        if (fragment == null || fragment.isDetached()) {
            return;
        }
        final MyDayActivity myDayActivity = fragment.getMyDayActivity();
        if (myDayActivity == null || myDayActivity.isFinishing()) {
            return;
        }
        final ICcnfAppContext appContext = myDayActivity.getAppContext();
        final CcnfPreferences prefs = appContext.getPreferences();
        final CcnfEdition edition = appContext.getEdition();
        final boolean isPurine = CcnfEdition.PURINE.equals(edition);
        final MyDayViewHolder myDayHolder = (MyDayViewHolder) holder;
        // Cleared and rebuilt so the list always matches the spinner entries from the resources,
        // even after a configuration change.
        this.jobActivityRateIds.clear();
        final String[] strIds = myDayActivity.getResources().getStringArray(R.array.jobactivityrateids);
        long tmpId;
        for (final String strId : strIds) {
            tmpId = -1L;
            try {
                tmpId = Long.parseLong(strId);
            } catch (final NumberFormatException e) {
                // invalid id -> keep -1
            }
            this.jobActivityRateIds.add(tmpId);
        }
        if (myDayHolder.jobActivityLabel != null) {
            // Users younger than 16 see the alternative job activity label.
            if (myDayActivity.getAppContext().getPreferences().getUserAge(myDayActivity) < 16) {
                myDayHolder.jobActivityLabel.setText(R.string.list_consumptions_jobactivity_alt_text);
            } else {
                myDayHolder.jobActivityLabel.setText(R.string.list_consumptions_jobactivity_text);
            }
        }
        if (myDayHolder.jobActivitySpinner != null) {
            this.fillJobActivitySpinner(myDayHolder.jobActivitySpinner);
        }
        if (myDayHolder.searchEditText != null) {
            // Any editor action, not only search, triggers the search. Returning true marks the
            // event as handled.
            myDayHolder.searchEditText.setOnEditorActionListener((view, actionId, event) -> {
                if (!myDayActivity.isFinishing()) {
                    myDayActivity.pressedSearchButton(view);
                }
                return true;
            });
        }
        if (myDayHolder.searchSectionView != null) {
            myDayHolder.searchSectionView.setVisibility(prefs.isMyDaySearchVisible(myDayActivity) ? View.VISIBLE : View.GONE);
        }
        final IHelpCardManager helpCardManager = appContext.getHelpCardManager();
        // The manager may be absent, in which case a null card hides the help card section.
        final IHelpCard helpCard = helpCardManager == null ? null : helpCardManager.getHelpCard(this, myDayActivity);
        this.bindHelpCard(helpCard, myDayHolder);
        final boolean currentValuesVisible = prefs.isMyDayCurrentVisible(myDayActivity);
        final boolean recommendationVisible = prefs.isMyDayRecommendationVisible(myDayActivity);
        final boolean remainingValuesVisible = prefs.isMyDayRemainingVisible(myDayActivity);
        // When none of the three value rows is enabled, the whole nutrition section is hidden.
        // Otherwise each row follows its own preference.
        if (!currentValuesVisible && !recommendationVisible && !remainingValuesVisible) {
            if (myDayHolder.nutritionSection != null) {
                myDayHolder.nutritionSection.setVisibility(View.GONE);
            }
        } else {
            if (myDayHolder.nutritionSection != null) {
                myDayHolder.nutritionSection.setVisibility(View.VISIBLE);
            }
            if (myDayHolder.currentRow != null) {
                myDayHolder.currentRow.setVisibility(currentValuesVisible ? View.VISIBLE : View.GONE);
            }
            if (myDayHolder.recommendationRow != null) {
                myDayHolder.recommendationRow.setVisibility(recommendationVisible ? View.VISIBLE : View.GONE);
            }
            if (myDayHolder.remainingRow != null) {
                myDayHolder.remainingRow.setVisibility(remainingValuesVisible ? View.VISIBLE : View.GONE);
            }
        }
        // Focus is moved to a dummy view so the search field does not grab focus and open the
        // keyboard when the header is rebound.
        if (myDayHolder.dummyView != null && myDayHolder.searchEditText != null) {
            myDayHolder.searchEditText.clearFocus();
            myDayHolder.dummyView.requestFocus();
        }
        // The express button is hidden when no express energy food id is configured (below 1).
        // Nothing here shows it again.
        if (appContext.getFakeExpressEnergyFoodId() < 1L) {
            if (myDayHolder.expressButton != null) {
                myDayHolder.expressButton.setVisibility(View.GONE);
            }
        }
        if (isPurine) {
            if (myDayHolder.barcodeButton != null) {
                myDayHolder.barcodeButton.setVisibility(View.GONE);
            }
        }
        // The water section is shown only when its preference is on. The third row further depends
        // on the water summary preference.
        if (prefs.isMyDayWaterVisible(myDayActivity)) {
            if ((myDayHolder.waterInputAmountSpinner != null) && ((myDayHolder.waterInputAmountSpinner.getAdapter() == null) || (myDayHolder.waterInputAmountSpinner.getAdapter().getCount() < 1))) {
                this.fillWaterSpinners(myDayActivity.getWaterAmounts(), myDayActivity.getWaterFoods());
            }
            if (myDayHolder.waterInputSection != null) {
                myDayHolder.waterInputSection.setVisibility(View.VISIBLE);
            }
            if (myDayHolder.waterInput3rdRow != null) {
                myDayHolder.waterInput3rdRow.setVisibility(prefs.isMyDayWaterSummaryVisible(myDayActivity) ? View.VISIBLE : View.GONE);
            }
        } else {
            if (myDayHolder.waterInputSection != null) {
                myDayHolder.waterInputSection.setVisibility(View.GONE);
            }
        }
        if (myDayHolder.noteMoodSection != null) {
            myDayHolder.noteMoodSection.setVisibility(prefs.isMyDayNoteMoodVisible(myDayActivity) ? View.VISIBLE : View.GONE);
        }
        if (myDayHolder.moodSpinner != null) {
            this.fillMoodSpinner(myDayHolder.moodSpinner);
        }
        // this must run after jobActivityRateIds has been rebuilt and the spinner filled above,
        // because setJobActivity looks the rate id up in that list. It applies a value that was
        // parked while no header existed; with nothing parked it is not called.
        if (this.jobActivityPending) {
            this.setJobActivity(this.jobActivity);
        }
        // Runs last so the rate ids, spinners and held-back job activity are in place before the
        // totals are requested.
        this.bindDisplayProperty(myDayHolder);
        // always update the marks for all sections
        View headerView = myDayHolder.headerView;
        if (headerView != null) {
            SectionVisibility.setupSectionToggle(headerView, R.id.searchSection, R.id.searchCloseTextView);
            SectionVisibility.setupSectionToggle(headerView, R.id.helpCardSection, R.id.helpCardCloseTextView);
            SectionVisibility.setupSectionToggle(headerView, R.id.nutritionSection, R.id.nutritionCloseTextView);
            SectionVisibility.setupSectionToggle(headerView, R.id.waterInputSection, R.id.waterInputCloseTextView);
            SectionVisibility.setupSectionToggle(headerView, R.id.noteMoodSection, R.id.noteMoodCloseTextView);
        }
    }

    /**
     * Binds the row, then stores the position in the tag of the label and all six parts so the
     * listeners can find the entry. The label and parts 2 and 4 always get the item click
     * listener, while bindConsumptionRow decides the others.
     */
    @Override
    protected void onBindItemViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final MyDayFragment fragment = this.fragmentRef.get();
        if (fragment == null || fragment.isDetached()) {
            return;
        }
        final Activity activity = fragment.getMyDayActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final LabelAndSomethingViewHolder2 itemHolder = (LabelAndSomethingViewHolder2) holder;
        this.bindConsumptionRow(position, itemHolder);
        // the position is stored in the tags for the click listeners
        itemHolder.getLabel().setTag(position);
        itemHolder.getSomething(0).setTag(position);
        itemHolder.getSomething(1).setTag(position);
        itemHolder.getSomething(2).setTag(position);
        itemHolder.getSomething(3).setTag(position);
        itemHolder.getSomething(4).setTag(position);
        itemHolder.getSomething(5).setTag(position);
        itemHolder.getLabel().setOnClickListener(this.itemClickListener);
        itemHolder.getSomething(2).setOnClickListener(this.itemClickListener);
        itemHolder.getSomething(4).setOnClickListener(this.itemClickListener);
    }

    /**
     * Works on the header view from the base class rather than on a holder, and returns quietly
     * when the header or either water spinner is missing. The amount list and the beverage list go
     * to separate spinners.
     */
    void fillWaterSpinners(final List amounts, final List beverages) {
        final MyDayFragment fragment = this.fragmentRef.get();
        if (fragment == null || fragment.isDetached()) {
            return;
        }
        final MyDayActivity myDayActivity = fragment.getMyDayActivity();
        if (myDayActivity == null || myDayActivity.isFinishing()) {
            return;
        }
        final View header = (View) this.getHeader();
        if (header == null) {
            return;
        }
        final Spinner amountSpinner = header.findViewById(R.id.waterInputAmountSpinner);
        final Spinner beverageSpinner = header.findViewById(R.id.waterInputFoodSpinner);
        if ((amountSpinner == null) || (beverageSpinner == null)) {
            return;
        }
        WaterInputUtil.INSTANCE.fillAmountSpinner(myDayActivity, amounts, amountSpinner);
        WaterInputUtil.INSTANCE.fillFoodSpinner(myDayActivity, beverages, beverageSpinner);
    }

    /**
     * Updates only the selection of the amount spinner from the given list. It does nothing when
     * no header or spinner exists.
     */
    void updateWaterAmountSelection(final List amounts) {
        final MyDayFragment fragment = this.fragmentRef.get();
        if (fragment == null || fragment.isDetached()) {
            return;
        }
        final MyDayActivity myDayActivity = fragment.getMyDayActivity();
        if (myDayActivity == null || myDayActivity.isFinishing()) {
            return;
        }
        final View header = (View) this.getHeader();
        if (header == null) {
            return;
        }
        final Spinner amountSpinner = header.findViewById(R.id.waterInputAmountSpinner);
        if (amountSpinner != null) {
            WaterInputUtil.INSTANCE.updateWaterInputAmountSpinnerSelection(myDayActivity,
                    myDayActivity.getAppContext(), amounts, amountSpinner);
        }
    }

    /**
     * Updates only the selection of the beverage spinner from the given list. It does nothing when
     * no header or spinner exists.
     */
    void updateWaterFoodSelection(final List beverages) {
        final MyDayFragment fragment = this.fragmentRef.get();
        if (fragment == null || fragment.isDetached()) {
            return;
        }
        final MyDayActivity myDayActivity = fragment.getMyDayActivity();
        if (myDayActivity == null || myDayActivity.isFinishing()) {
            return;
        }
        final View header = (View) this.getHeader();
        if (header == null) {
            return;
        }
        final Spinner beverageSpinner = header.findViewById(R.id.waterInputFoodSpinner);
        if (beverageSpinner != null) {
            WaterInputUtil.INSTANCE.updateWaterInputFoodSpinnerSelection(myDayActivity,
                    myDayActivity.getAppContext(), beverages, beverageSpinner);
        }
    }

    /**
     * Skips spinners that already hold more than one entry, so the user's selection survives
     * header rebinds. The entries come from the jobactivityrates array in the order that
     * jobActivityRateIds follows.
     */
    private void fillJobActivitySpinner(final Spinner spinner) {
        final Adapter adapter = spinner.getAdapter();
        if ((adapter != null) && (adapter.getCount() > 1)) {
            // spinner has already been filled
            return;
        }
        final MyDayFragment fragment = this.fragmentRef.get();
        if (fragment == null || fragment.isDetached()) {
            return;
        }
        final MyDayActivity activity = fragment.getMyDayActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final String[] jobActivityRates = activity.getResources().getStringArray(R.array.jobactivityrates);
        final ArrayAdapter jobActivityRateArrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, jobActivityRates);
        jobActivityRateArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(jobActivityRateArrayAdapter);
    }

    /**
     * Skips spinners that already hold more than one entry. Otherwise it installs a fresh
     * MoodSpinnerAdapter for the activity.
     */
    private void fillMoodSpinner(final Spinner moodSpinner) {
        final Adapter adapter = moodSpinner.getAdapter();
        if ((adapter != null) && (adapter.getCount() > 1)) {
            // spinner has already been filled
            return;
        }
        final MyDayFragment fragment = this.fragmentRef.get();
        if (fragment == null || fragment.isDetached()) {
            return;
        }
        final MyDayActivity activity = fragment.getMyDayActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        moodSpinner.setAdapter(new MoodSpinnerAdapter(activity));
    }

    /**
     * Looks up by adapter position, so a selection follows the position and not the entry.
     */
    private boolean isSelected(final int position) {
        return this.selectedPositions.contains(position);
    }

    /**
     * Applies a day's job activity, note and mood to the header. With no header yet, the value is
     * held back and applied by onBindHeaderViewHolder; once a header exists, the held value is
     * cleared. A null activity selects the NONE rate, an empty note and the UNKNOWN mood.
     */
    void setJobActivity(@Nullable final JobActivity jobActivity) {
        final MyDayFragment fragment = this.fragmentRef.get();
        if (fragment == null || fragment.isDetached()) {
            return;
        }
        final Activity activity = fragment.getMyDayActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final View header = (View) this.getHeader();
        if (header == null) {
            this.jobActivity = jobActivity;
            this.jobActivityPending = true;
            return;
        }
        this.jobActivity = null;
        this.jobActivityPending = false;
        // update job activity
        final Spinner jobActivitySpinner = header.findViewById(R.id.jobActivitySpinner);
        if (jobActivitySpinner != null) {
            final long jobActivityRateId = jobActivity == null ? JobActivityRate.NONE.getId() : jobActivity.getJobActivityRateId();
            // An id not found in jobActivityRateIds gives -1 from indexOf, which is raised to 0.
            // Example: ids [1, 2, 3] with rate 5 select the first entry.
            final int index = Math.max(this.jobActivityRateIds.indexOf(jobActivityRateId), 0);
            jobActivitySpinner.setSelection(index);
            this.setupJobActivitySpinnerListener(jobActivitySpinner);
        }
        final TextView noteTextView = header.findViewById(R.id.noteTextView);
        if (noteTextView != null) {
            noteTextView.setText("");
            if (jobActivity != null) {
                String commentText = jobActivity.getComment();
                if (commentText != null) {
                    // comment lines joined by LINE_SEPARATOR are shown with spaces between
                    // them.
                    commentText = commentText.replace(MyDayActivity.LINE_SEPARATOR, " ");
                    commentText = commentText.trim();
                    noteTextView.append(commentText);
                }
            }
        }
        final Spinner moodSpinner = header.findViewById(R.id.moodSpinner);
        if (moodSpinner != null) {
            // Enum constants compare by ordinal and Moods.values() is in ordinal order, so the
            // binary search returns the mood's ordinal. That ordinal is used as the spinner
            // position.
            final Moods mood = Moods.getMoodForId(jobActivity == null ? Moods.UNKNOWN.getId() : jobActivity.getMoodId());
            moodSpinner.setSelection(Arrays.binarySearch(Moods.values(), mood));
            this.setupMoodSpinnerListener(moodSpinner);
        }
    }

    /**
     * A spinner position is mapped back to a mood through Moods.values(), the same order that
     * setJobActivity uses to select. Positions outside that range are ignored.
     */
    private void setupMoodSpinnerListener(final Spinner moodSpinner)
    {
        final MyDayFragment fragment = this.fragmentRef.get();
        if (fragment == null || fragment.isDetached()) {
            return;
        }
        final Activity activity = fragment.getMyDayActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        moodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView parent, final View view, final int position, final long id) {
                if ((position < 0) || (position >= Moods.values().length)) {
                    return;
                }
                // the user selected another mood
                final MyDayFragment fragment = MyDayListAdapter.this.fragmentRef.get();
                if (fragment == null || fragment.isDetached()) {
                    return;
                }
                final MyDayActivity myDayActivity = fragment.getMyDayActivity();
                if (myDayActivity == null || myDayActivity.isFinishing()) {
                    return;
                }
                myDayActivity.setMood(Moods.values()[position].getId());
            }

            @Override
            public void onNothingSelected(final AdapterView parent) {
                // nop
            }
        });
    }

    /**
     * A selected position is looked up in jobActivityRateIds and saved through the activity. The
     * totals are then reloaded through headerHolder, because the rate can change the
     * recommendations.
     */
    private void setupJobActivitySpinnerListener(final Spinner jobActivitySpinner) {
        final MyDayFragment fragment = this.fragmentRef.get();
        if (fragment == null || fragment.isDetached()) {
            return;
        }
        final Activity activity = fragment.getMyDayActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        jobActivitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView parent, final View view, final int position, final long id) {
                if ((position < 0) || (position >= MyDayListAdapter.this.jobActivityRateIds.size())) {
                    return;
                }
                // the user selected another job activity rate
                final MyDayFragment fragment = MyDayListAdapter.this.fragmentRef.get();
                if (fragment == null || fragment.isDetached()) {
                    return;
                }
                final MyDayActivity myDayActivity = fragment.getMyDayActivity();
                if (myDayActivity == null || myDayActivity.isFinishing()) {
                    return;
                }
                myDayActivity.setJobActivityRate(MyDayListAdapter.this.jobActivityRateIds.get(position));
                // also update the statistics directly
                MyDayListAdapter.this.bindDisplayProperty(MyDayListAdapter.this.headerHolder);
            }

            @Override
            public void onNothingSelected(final AdapterView parent) {
                // nop
            }

        });
    }

    /**
     * Returns the selected positions in ascending order. Example: a set holding 7, 2 and 5 gives
     * [2, 5, 7]. An empty selection returns Collections.emptyList(), and any other result is a
     * fixed-size list over a new array.
     */
    List getSelectedPositions() {
        if (this.selectedPositions.isEmpty()) {
            return Collections.emptyList();
        }
        final Integer[] itemArray = new Integer[this.selectedPositions.size()];
        this.selectedPositions.toArray(itemArray);
        Arrays.sort(itemArray, INTEGER_COMPARATOR);
        return Arrays.asList(itemArray);
    }

    int getSelectedCount() {
        return this.selectedPositions.size();
    }

    /**
     * Rebinds every row so none keeps the dark background or the edit icon.
     */
    void clearSelection() {
        this.selectedPositions.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Sums a nutrient over consumptions whose food values are per 100 units of amount. Example: 12
     * g protein per 100 and an amount of 250 add 12 × 2.5 = 30. A null list gives 0.
     */
    private double sumConsumptionValue(final MyDayActivity myDayActivity, final FoodValueIndices nutrient, final List consumptions) {
        if (consumptions == null) {
            return 0D;
        }
        final CcnfPreferences prefs = myDayActivity.getAppContext().getPreferences();
        final boolean onlyConsiderLiquids = prefs.isWaterFromLiquidsOnly(myDayActivity);
        double sum = 0D;
        Food food;
        double amount;
        double factor;
        double naScaled;
        for (final Consumption consumption : (List<Consumption>) consumptions) {
            food = consumption.getFood();
            amount = consumption.getAmount();
            factor = (amount / 100D);
            // Entries with no food, a food value of zero or below, or an amount of zero or below
            // are skipped. For chlorine this means a food without a positive chlorine value is
            // skipped even if it has sodium.
            if ((food == null) || (food.getValue(nutrient) <= 0D) || (amount <= 0D)) {
                continue;
            }
            if (FoodValueIndices.INDEX_WATER.equals(nutrient)) {
                // foods not measured in milliliters count only if not restricted to liquids
                if (AmountType.MILLILITERS.equals(food.getAmountType())) {
                    sum += food.getValue(nutrient) * factor;
                } else if (!onlyConsiderLiquids) {
                    sum += food.getValue(nutrient) * factor;
                }
            } else if (FoodValueIndices.INDEX_CHLORINE.equals(nutrient)) {
                // the greater of the chlorine value and the value derived from the sodium is used
                final double chlorine = food.getValue(nutrient) * factor;
                // the sodium contribution goes through SaltConverter.sodiumToChlorine, and
                // only the larger of the two results is added, never both.
                naScaled = SaltConverter.sodiumToChlorine(food.getValue(FoodValueIndices.INDEX_NATRIUM) * factor);
                sum += naScaled > chlorine ? naScaled : chlorine;
            } else {
                sum += food.getValue(nutrient) * factor;
            }
        }
        return sum;
    }

    /**
     * Static accessors that let the steps of the nutrition load chain (DietAssistantCallback to
     * NutritionUpdateCallback) reach this adapter's private helpers.
     */
    static double sumConsumptionValue(final MyDayListAdapter adapter, final MyDayActivity myDayActivity,
            final FoodValueIndices nutrient, final List consumptions) {
        return adapter.sumConsumptionValue(myDayActivity, nutrient, consumptions);
    }

    /**
     * Exposes valueFor to the load callbacks with the same rules: -1 for null input or a nutrient
     * without a case.
     */
    static double valueFor(final MyDayListAdapter adapter, @Nullable final FoodValueIndices nutrient,
            final ReferenceCriteriaTable recommendation, final boolean considerFiber) {
        return adapter.valueFor(nutrient, recommendation, considerFiber);
    }

    /**
     * Lets the load callbacks update the energy lines. The arguments are kcal values, converted
     * inside.
     */
    static void invokeUpdateEnergyViews(final MyDayListAdapter adapter, final TextView currentTextView,
            final TextView recommendationTextView, final TextView remainingTextView, final TextView unitTextView,
            final double energyKcalCurrent, final double energyKcalRecommendation, final double remainingKcal) {
        adapter.updateEnergyViews(currentTextView, recommendationTextView, remainingTextView, unitTextView,
                energyKcalCurrent, energyKcalRecommendation, remainingKcal);
    }

    /**
     * Lets the load callbacks update the volume lines. The arguments are in milliliters.
     */
    static void invokeUpdateVolumeViews(final MyDayListAdapter adapter, final TextView currentTextView,
            final TextView recommendationTextView, final TextView remainingTextView, final double currentVolume,
            final double recommendationVolume, final double remainingVolume, final boolean isReferenceCriteriaKnown) {
        adapter.updateVolumeViews(currentTextView, recommendationTextView, remainingTextView, currentVolume,
                recommendationVolume, remainingVolume, isReferenceCriteriaKnown);
    }

    /**
     * Lets the load callbacks update the water input. A null unit throws, and missing views make
     * it return quietly.
     */
    static void invokeUpdateWaterInput(final MyDayListAdapter adapter, final MyDayViewHolder holder,
            final double currentlyConsumedVolume, final double recommendedVolume, final VolumeUnit volumeUnit,
            final boolean isReferenceCriteriaKnown) {
        adapter.updateWaterInput(holder, currentlyConsumedVolume, recommendedVolume, volumeUnit, isReferenceCriteriaKnown);
    }

    /**
     * Lets the load callbacks update a nutrient's weight lines. A negative recommendation means
     * none is known and shows "---".
     */
    static void invokeUpdateWeightViews(final MyDayListAdapter adapter, final TextView currentTextView,
            final TextView recommendationTextView, final TextView remainingTextView, final WeightUnit resultingWeightUnit,
            final double currentGrams, final double recommendationGrams, final double remainingGrams,
            final boolean isReferenceCriteriaKnown) {
        adapter.updateWeightViews(currentTextView, recommendationTextView, remainingTextView, resultingWeightUnit,
                currentGrams, recommendationGrams, remainingGrams, isReferenceCriteriaKnown);
    }
}
