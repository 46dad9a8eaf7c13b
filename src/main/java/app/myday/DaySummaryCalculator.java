/*
 * Turns food, consumption and training records into nutrient totals and displayed per-entry
 * values, and decides whether a calendar day may be chosen or counts as empty. createDaySummary
 * scales one food's per-100 values by an amount into a new DaySummary, using setValueClamped for
 * every nutrient. sumConsumptions and sumTrainings walk a day's entries and total them through the
 * private consumptionValue and trainingValue helpers; computeConsumptionValue and
 * sportTrainingValue repeat that per-entry logic with explicit settings instead of preferences.
 * The date checks all measure against the single trackingStartDate built at class load, and
 * checkDayEmpty answers through an asynchronous callback, sometimes after a data-access lookup.
 */
package app.myday;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.dataload.TrainingEnergyCalculator;
import app.nutrition.SaltConverter;
import app.nutrition.CarbUnitConverter;
import app.nutrition.WwPointsCalculator;

import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithoutErrorCheck;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.util.AbstractDbAccessingActivity;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.DaySummary;
import org.calnenia.ccnf.common.io.data.DaySummaryValueIndices;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.data.Training;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.WwPointsSystem;
import org.calnenia.ccnf.common.logic.myday.DisplayProperty;

/**
 * Abstract and holding only static members, so callers use the methods directly on the class.
 */
public abstract class DaySummaryCalculator {

    /**
     * Lower bound for selectable dates, set once by the static initializer to midnight in the
     * device's default time zone when the class loads.
     */
    private static final Date trackingStartDate;

    static {
        // Calendar.getInstance starts from the current time, so each time-of-day field below is
        // reset to zero to get exactly midnight.
        final Calendar cal = Calendar.getInstance();

        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, 0);
        cal.set(Calendar.YEAR, 2013);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        trackingStartDate = cal.getTime();
    }

    /**
     * Stores one nutrient value with per-index rules: GLYX is always stored as 0.0, ALKALI_ACID is
     * stored unchanged so negative balances survive, and every other index turns any negative
     * value into -1.0. For example, -2.5 becomes -1.0, while 0.0 and 3.7 stay as they are.
     */
    private static void setValueClamped(@NonNull final DaySummary target, @NonNull final DaySummaryValueIndices index, double value) {
        if (DaySummaryValueIndices.INDEX_GLYX.equals(index)) {
            value = 0.0;
        } else if (!DaySummaryValueIndices.INDEX_ALKALI_ACID.equals(index)) {
            value = value < 0.0 ? -1.0 : value;
        }
        target.setValue(index, value);
    }
    /**
     * Throws IllegalArgumentException on a null food or points system, even though both are
     * annotated non-null. An amount of zero or less returns a summary that has only today's date
     * set.
     */
    @NonNull
    public static DaySummary createDaySummary(
            @NonNull final Food food,
            final double amount,
            @NonNull final WwPointsSystem wwPointsSystem,
            final boolean considerFiberForWwPoints) {

        if (wwPointsSystem == null) {
            throw new IllegalArgumentException("wwPointsSystem was null");
        }

        if (food == null) {
            throw new IllegalArgumentException("food was null");
        }

        final DaySummary daySummary = new DaySummary();

        daySummary.setDate(new DateNoTime());

        if (amount <= 0.0) {
            return daySummary;
        }

        // Food values are per 100 units of amount, so 250 g of a food with 3.2 g protein per 100
        // gives a factor of 2.5 and 8.0 g protein.
        final double factor = amount / 100.0;

        // Points are computed from the raw amount by WwPointsCalculator and stored without going
        // through setValueClamped.
        daySummary.setWwPoints(WwPointsCalculator.calculatePointsForAmount(wwPointsSystem,
                considerFiberForWwPoints, food, amount));

        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_WATER, factor * food.getValue(FoodValueIndices.INDEX_WATER));
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_ENERGY, factor * food.getValue(FoodValueIndices.INDEX_ENERGY));
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_PURINE, factor * food.getValue(FoodValueIndices.INDEX_PURINE));
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_CARB, factor * food.getValue(FoodValueIndices.INDEX_CARB));
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_IODINE, factor * food.getValue(FoodValueIndices.INDEX_IODINE));
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_PROTEIN, factor * food.getValue(FoodValueIndices.INDEX_PROTEIN));
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_CHOLESTEROL, factor * food.getValue(FoodValueIndices.INDEX_CHOLESTEROL));
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_FAT, factor * food.getValue(FoodValueIndices.INDEX_FAT));
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_PUFA, factor * food.getValue(FoodValueIndices.INDEX_PUFA));
        // The scaled sodium is kept before clamping because the chlorine step below needs it as
        // well.
        final double natrium = factor * food.getValue(FoodValueIndices.INDEX_NATRIUM);
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_NATRIUM, natrium);
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_POTASSIUM, factor * food.getValue(FoodValueIndices.INDEX_POTASSIUM));
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_MAGNESIUM, factor * food.getValue(FoodValueIndices.INDEX_MAGNESIUM));
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_CALCIUM, factor * food.getValue(FoodValueIndices.INDEX_CALCIUM));
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_FIBER, factor * food.getValue(FoodValueIndices.INDEX_FIBER));
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_IRON, factor * food.getValue(FoodValueIndices.INDEX_IRON));
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_ZINC, factor * food.getValue(FoodValueIndices.INDEX_ZINC));
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_VITAMIN_A, factor * food.getValue(FoodValueIndices.INDEX_VITAMIN_A));
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_SUGAR, factor * food.getValue(FoodValueIndices.INDEX_SUGAR));
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_VITAMIN_E, factor * food.getValue(FoodValueIndices.INDEX_VITAMIN_E));
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_FOLIC_ACID, factor * food.getValue(FoodValueIndices.INDEX_FOLIC_ACID));
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_VITAMIN_B1, factor * food.getValue(FoodValueIndices.INDEX_VITAMIN_B1));
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_VITAMIN_B2, factor * food.getValue(FoodValueIndices.INDEX_VITAMIN_B2));
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_VITAMIN_B6, factor * food.getValue(FoodValueIndices.INDEX_VITAMIN_B6));
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_VITAMIN_C, factor * food.getValue(FoodValueIndices.INDEX_VITAMIN_C));
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_ALKALI_ACID, factor * food.getAlkaliAcid().getValue());
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_SFA, factor * food.getValue(FoodValueIndices.INDEX_SFA));
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_MUFA, factor * food.getValue(FoodValueIndices.INDEX_MUFA));
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_TRANS_FAT, factor * food.getValue(FoodValueIndices.INDEX_TRANS_FAT));
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_VITAMIN_B12, factor * food.getValue(FoodValueIndices.INDEX_VITAMIN_B12));
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_VITAMIN_B3, factor * food.getValue(FoodValueIndices.INDEX_VITAMIN_B3));
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_ALCOHOL, factor * food.getValue(FoodValueIndices.INDEX_ALCOHOL));
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_VITAMIN_D, factor * food.getValue(FoodValueIndices.INDEX_VITAMIN_D));
        // Chlorine is the larger of the food's own chlorine and the chlorine implied by its
        // sodium, so a food with sodium but no chlorine entry still contributes chlorine. The
        // unclamped sodium is used here, so a negative sodium value feeds the converter as it is.
        final double chlorine = factor * food.getValue(FoodValueIndices.INDEX_CHLORINE);
        final double chlorineFromSodium = SaltConverter.sodiumToChlorine(natrium);
        final double chloringVal = chlorineFromSodium > chlorine ? chlorineFromSodium : chlorine;
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_CHLORINE, chloringVal);
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_PHOSPHOR, factor * food.getValue(FoodValueIndices.INDEX_PHOSPHOR));
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_VITAMIN_K, factor * food.getValue(FoodValueIndices.INDEX_VITAMIN_K));
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_FRUCTOSE, factor * food.getValue(FoodValueIndices.INDEX_FRUCTOSE));
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_STARCH, factor * food.getValue(FoodValueIndices.INDEX_STARCH));
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_VITAMIN_B5, factor * food.getValue(FoodValueIndices.INDEX_VITAMIN_B5));
        setValueClamped(daySummary, DaySummaryValueIndices.INDEX_OXALIC_ACID, factor * food.getValue(FoodValueIndices.INDEX_OXALIC_ACID));

        return daySummary;
    }
    /**
     * Value of one training for a display property. For ENERGY it uses the training's own kcal,
     * and when that is zero or less and the training has a sport id above zero, it falls back to a
     * calculation from the loaded sport, duration and body weight; the result is floored at 0. For
     * any other property it returns the duration, or 0 when the training's sport id equals the
     * positive sportId passed in, which acts as an exclusion. A null training or property gives 0.
     */
    private static double trainingValue(@Nullable final Training training,
            @Nullable final DisplayProperty displayProperty,
            double weight,
            final long sportId,
            boolean considerBasicEnergyNeedsInTrainings) {

        double value = 0.0;

        if (training != null && displayProperty != null) {
            if (DisplayProperty.ENERGY.equals(displayProperty)) {
                value = training.getIndividualKcal();
                if (value <= 0.0 && training.getSportId() > 0) {
                    Sport sport = training.getSport();

                    if (sport != null) {
                        value = TrainingEnergyCalculator.calculateSportKcal(sport,
                                training.getDuration(), weight, considerBasicEnergyNeedsInTrainings);
                    }
                }
                value = Math.max(value, 0.0);
            } else {
                value = training.getDuration();
                if (training.getSportId() == sportId && sportId > 0) {
                    value = 0.0;
                }
            }
        }

        return value;
    }
    /**
     * Same rules as trainingValue, but the sport is passed in separately, so the kcal fallback
     * runs whenever individual kcal is zero or less, with no check on the training's sport id. The
     * duration exclusion compares the given sport's id with excludedSportId and applies only when
     * that id is above zero. Any null argument gives 0.
     */
    public static double sportTrainingValue(boolean considerBasicEnergyNeedsInTrainings,
            @Nullable final Sport sport,
            @Nullable final Training training,
            @Nullable final DisplayProperty displayProperty,
            double weight,
            long excludedSportId) {

        double value = 0.0;

        if (sport != null && training != null && displayProperty != null) {
            if (DisplayProperty.ENERGY.equals(displayProperty)) {
                value = training.getIndividualKcal();
                if (value <= 0.0) {
                    value = TrainingEnergyCalculator.calculateSportKcal(sport,
                            training.getDuration(), weight, considerBasicEnergyNeedsInTrainings);
                }
                value = Math.max(value, 0.0);
            } else {
                value = training.getDuration();
                if (sport.getId() == excludedSportId && excludedSportId > 0) {
                    value = 0.0;
                }
            }
        }

        return value;
    }
    /**
     * Adds trainingValue for every entry that holds a training and skips entries that don't, so
     * the result is total minutes or total kcal depending on the display property. A null list or
     * property returns 0.
     */
    public static double sumTrainings(double weight,
            @Nullable final List<DayEntry> dayEntries,
            @Nullable final DisplayProperty displayProperty,
            long excludedSportId,
            boolean considerBasicEnergyNeedsInTrainings) {

        double sum = 0.0;

        if (dayEntries != null && displayProperty != null) {
            for (DayEntry dayEntry : dayEntries) {
                final Training training = dayEntry.getTraining();

                if (training != null) {
                    sum += trainingValue(training, displayProperty, weight, excludedSportId,
                            considerBasicEnergyNeedsInTrainings);
                }
            }
        }

        return sum;
    }
    /**
     * Day total for one display property. SKALDEMAN is not summed per entry but taken as a ratio
     * over the whole list from MacroRatios. For every other property, consumptions are added and
     * trainings matter only for ENERGY, where they are subtracted to give a net value. For
     * example, consumptions totalling 2000 kcal and one 300 kcal training give 1700.
     */
    public static double sumConsumptions(
            @NonNull final Context context,
            double weight,
            @Nullable final List<DayEntry> dayEntries,
            @Nullable final DisplayProperty displayProperty,
            final long excludedFoodId1,
            final long excludedFoodId2,
            final long excludedSportId,
            @NonNull final CcnfPreferences prefs) {

        double sum = 0.0;

        if (dayEntries != null && displayProperty != null) {
            if (DisplayProperty.SKALDEMAN.equals(displayProperty)) {
                sum = MacroRatios.dayEntryFatRatio(dayEntries);
            } else {
                for (DayEntry dayEntry : dayEntries) {

                    final Consumption consumption = dayEntry.getConsumption();

                    if (consumption == null) {
                        final Training training = dayEntry.getTraining();
                        // Trainings are left out of non-energy totals, so a training's duration
                        // never mixes into a nutrient sum.
                        if (training != null && DisplayProperty.ENERGY.equals(displayProperty)) {
                            // The basic-energy-needs preference is read again for each training
                            // entry instead of once per call.
                            sum -= trainingValue(training, displayProperty, weight, excludedSportId,
                                    prefs.isConsiderBasicEnergyNeeds4Trainings(context));
                        }
                    } else {
                        final double value = consumptionValue(context, consumption, displayProperty,
                                excludedFoodId1, excludedFoodId2, prefs);
                        // Negative per-entry values are skipped rather than allowed to lower the
                        // total.
                        if (value >= 0.0) {
                            sum += value;
                        }
                    }
                }
            }
        }

        return sum;
    }
    /**
     * Per-entry value of one consumption, found through branches in a fixed order: weight or
     * volume, then (only when the consumption has a loaded food) points, carb units, Skaldeman
     * ratio, and finally a plain nutrient. The settings come from prefs and context.
     * computeConsumptionValue holds the same branches with explicit arguments, so a change here
     * has to be made there too for both to give the same results.
     */
    private static double consumptionValue(
            @NonNull final Context context,
            @Nullable final Consumption consumption,
            @Nullable final DisplayProperty displayProperty,
            final long excludedFoodId1,
            final long excludedFoodId2,
            final CcnfPreferences prefs) {

        double value = 0.0;

        if (consumption != null && displayProperty != null) {
            if (displayProperty.isWeightOrVolume()) {
                // An excluded food id counts only when it is above zero, so zero or negative ids
                // switch the exclusion off. The comparison uses the consumption's stored food id,
                // not a loaded Food.
                if ((consumption.getFoodId() == excludedFoodId1 && excludedFoodId1 > 0)
                        || (consumption.getFoodId() == excludedFoodId2 && excludedFoodId2 > 0)) {
                    value = 0.0;
                } else {
                    value = consumption.getAmount();
                }
            } else {
                final Food food = consumption.getFood();

                if (food != null) {
                    if (displayProperty.isWwPoints()) {
                        value = WwPointsCalculator.calculatePointsForAmount(
                                prefs.getWwPointsSystem(context),
                                prefs.isCarbsIncludeFiber(context),
                                food,
                                consumption.getAmount());
                        value = Math.max(value, 0.0);
                    } else if (displayProperty.isBe()) {

                        // Carb units: scale the per-100 carbs first, for example 150 g at 40 g per
                        // 100 gives 60 g, and then convert with the base the preference selects. A
                        // negative carb figure returns 0 at once, before any conversion.
                        value = consumption.getAmount();
                        value = value / 100.0 * food.getValue(FoodValueIndices.INDEX_CARB);
                        if (value < 0.0) {
                            return 0.0;
                        }

                        if (prefs.isCarbUnitBase10(context)) {
                            value = CarbUnitConverter.carbsToCarbUnitsBase10(value);
                        } else {
                            value = CarbUnitConverter.carbsToCarbUnitsBase12(value);
                        }
                    } else if (displayProperty.isSkaldeman()) {
                        value = MacroRatios.consumptionFatRatio(consumption);
                    } else { // normal macros
                        value = consumption.getAmount();
                        value = value / 100.0 * food.getValue(displayProperty.getFoodValueIndex());

                        // Same rule as in createDaySummary: the sodium-derived chlorine replaces
                        // the stored chlorine when it is larger.
                        if (DisplayProperty.CHLORINE.equals(displayProperty)) {
                            final double chlorine = SaltConverter.sodiumToChlorine(
                                    consumption.getAmount() / 100.0 * food.getValue(FoodValueIndices.INDEX_NATRIUM));
                            if (chlorine > value) {
                                value = chlorine;
                            }
                        }

                        // When carbs include fiber and the property maps to the carb index, scaled
                        // fiber is added, for example 200 g with 10 g carb and 3 g fiber per 100
                        // gives 20 + 6 = 26. A negative carb result is replaced by the fiber part
                        // alone, and negative fiber is ignored.
                        if (prefs.isCarbsIncludeFiber(context)
                                && FoodValueIndices.INDEX_CARB.equals(displayProperty.getFoodValueIndex())) {
                            final double fiber = food.getValue(FoodValueIndices.INDEX_FIBER);
                            if (fiber >= 0.0) {
                                if (value < 0.0) {
                                    value = consumption.getAmount() / 100.0 * fiber;
                                } else {
                                    value += consumption.getAmount() / 100.0 * fiber;
                                }
                            }
                        }

                        // Floors the nutrient result at 0, so negative stored values never come
                        // out of this branch.
                        value = Math.max(value, 0.0);
                    }
                }
            }
        }

        return value;
    }
    /**
     * Twin of consumptionValue that takes the points system, fiber setting and carb-unit base as
     * arguments, and the Food separately from the Consumption, so it needs no Context or
     * preferences. Here food must be non-null for any branch, including weight or volume, and the
     * exclusion compares food.getId() instead of the consumption's food id. Any null consumption,
     * food or property returns 0.
     */
    public static double computeConsumptionValue(
            @Nullable final WwPointsSystem wwPointsSystem,
            boolean carbsIncludeFiber,
            boolean carbUnitBase10,
            @Nullable final Food food,
            @Nullable final Consumption consumption,
            @Nullable final DisplayProperty displayProperty,
            final long excludedFoodId1,
            final long excludedFoodId2) {

        double value = 0.0;

        if (consumption != null && food != null && displayProperty != null) {
            if (displayProperty.isWeightOrVolume()) {
                if ((food.getId() == excludedFoodId1 && excludedFoodId1 > 0)
                        || (food.getId() == excludedFoodId2 && excludedFoodId2 > 0)) {
                    value = 0.0;
                } else {
                    value = consumption.getAmount();
                }
            } else {
                if (displayProperty.isWwPoints()) {
                    value = WwPointsCalculator.calculatePointsForAmount(
                            wwPointsSystem,
                            carbsIncludeFiber,
                            food,
                            consumption.getAmount());
                    value = Math.max(value, 0.0);
                } else if (displayProperty.isBe()) {

                    value = consumption.getAmount();
                    // A negative carb figure returns 0 before conversion, for example when the
                    // food's carb value is negative.
                    value = value / 100.0 * food.getValue(FoodValueIndices.INDEX_CARB);
                    if (value < 0.0) {
                        return 0.0;
                    }

                    if (carbUnitBase10) {
                        value = CarbUnitConverter.carbsToCarbUnitsBase10(value);
                    } else {
                        value = CarbUnitConverter.carbsToCarbUnitsBase12(value);
                    }
                } else if (displayProperty.isSkaldeman()) {
                    value = MacroRatios.consumptionFatRatio(consumption);
                } else { // normal macros
                    value = consumption.getAmount();
                    value = value / 100.0 * food.getValue(displayProperty.getFoodValueIndex());

                    if (DisplayProperty.CHLORINE.equals(displayProperty)) {
                        final double chlorine = SaltConverter.sodiumToChlorine(
                                consumption.getAmount() / 100.0 * food.getValue(FoodValueIndices.INDEX_NATRIUM));
                        if (chlorine > value) {
                            value = chlorine;
                        }
                    }

                    // Fiber is added to carbs here under the same rules as in consumptionValue.
                    if (carbsIncludeFiber
                            && FoodValueIndices.INDEX_CARB.equals(displayProperty.getFoodValueIndex())) {
                        final double fiber = food.getValue(FoodValueIndices.INDEX_FIBER);
                        if (fiber >= 0.0) {
                            if (value < 0.0) {
                                value = consumption.getAmount() / 100.0 * fiber;
                            } else {
                                value += consumption.getAmount() / 100.0 * fiber;
                            }
                        }
                    }

                    // Final floor at 0 for the plain-nutrient branch.
                    value = Math.max(value, 0.0);
                }
            }
        }

        return value;
    }
    /**
     * Tells the callback, with Boolean.TRUE or FALSE, whether a day counts as empty. Today is
     * always TRUE, a date outside the selectable range is always FALSE, and the WORLD and PURINE
     * editions are always TRUE with no lookup. Every other edition loads the day's summary and
     * decides from it. The callback is always called exactly once, in one of these branches.
     */
    public static void checkDayEmpty(
            @NonNull final AbstractDbAccessingActivity activity,
            @NonNull final IDataAccessCallback callback,
            @NonNull final DateNoTime date,
            @NonNull final CcnfEdition ccnfEdition,
            final boolean isAdmin) {

        if (date == null) {
            throw new IllegalArgumentException("date was null");
        }

        if (ccnfEdition == null) {
            throw new IllegalArgumentException("edition was null");
        }

        if (DateUtils.isToday(date.getTime())) {
            // When the callback asks for the UI thread and this isn't the main thread, the result
            // is posted to the main looper. Otherwise it is delivered at once on the calling
            // thread.
            if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> callback.onSuccess(Boolean.TRUE));
            } else {
                callback.onSuccess(Boolean.TRUE);
            }
        } else if (!isDateSelectable(date, isAdmin)) {
            if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> callback.onSuccess(Boolean.FALSE));
            } else {
                callback.onSuccess(Boolean.FALSE);
            }
        } else {
            if (CcnfEdition.WORLD.equals(ccnfEdition) || CcnfEdition.PURINE.equals(ccnfEdition)) {
                if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> callback.onSuccess(Boolean.TRUE));
                } else {
                    callback.onSuccess(Boolean.TRUE);
                }
            } else {
                // Wraps the caller's callback so the loaded summary can be turned into a Boolean.
                // It reports the caller's callOnSuccessFromUiThread value, and its onSuccess calls
                // the caller directly, without the Handler dispatch used in the branches above.
                // Failure and cancellation are passed through unchanged.
                final IDataAccessCallback local = new IDataAccessCallback() {
                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        return callback.callOnSuccessFromUiThread();
                    }

                    @Override
                    public void onSuccess(Object daySummaryObj) {
                        final DaySummary daySummary = (DaySummary) daySummaryObj;
                        // A missing summary counts as empty.
                        if (daySummary == null) {
                            callback.onSuccess(Boolean.TRUE);
                        } else if (daySummary.isEmpty()) {
                            // An empty summary is deleted as a side effect with a callback that
                            // does no error check, and TRUE is reported at once without waiting
                            // for the delete to finish.
                            final IDataAccessCallback callback2 = new DefaultDataAccessCallbackWithoutErrorCheck<>();
                            ((ICcnfAppContext) activity.getAppContext()).getDataAccess().deleteDaySummary(activity, callback2, daySummary.getId());
                            callback.onSuccess(Boolean.TRUE);
                        } else {
                            callback.onSuccess(Boolean.FALSE);
                        }
                    }

                    @Override
                    public void onFailure(IDataAccessError error) {
                        callback.onFailure(error);
                    }

                    @Override
                    public void onCancelled() {
                        callback.onCancelled();
                    }
                };
                activity.getAppContext().getDataAccess().getDaySummaryForDate(activity, local, date);
            }
        }
    }
    /**
     * A date before trackingStartDate is never selectable. Past that, admins may pick any later
     * date, while other users are limited to dates up to the end of today, 23:59:59.999 local
     * time, so tomorrow is rejected and today is accepted.
     */
    public static boolean isDateSelectable(@NonNull final DateNoTime date, final boolean isAdmin) {
        if (date == null) {
            throw new IllegalArgumentException("date was null");
        }

        boolean result = true;

        if (trackingStartDate.after(date.toDate())) {
            result = false;
        } else if (!isAdmin) {
            final Calendar cal = Calendar.getInstance();

            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);

            final Date latestAllowedDate = cal.getTime();

            result = !latestAllowedDate.before(date.toDate());
        }

        return result;
    }
    /**
     * Admins always get true. Anyone else gets true only when the date is strictly before today's
     * local midnight, so a time earlier today, such as 08:00, returns false.
     */
    public static boolean isInPast(@NonNull final Date date, final boolean isAdmin) {
        if (date == null) {
            throw new IllegalArgumentException("date was null");
        }

        boolean result = true;

        if (isAdmin) {
            result = true;
        } else {
            final Calendar cal = Calendar.getInstance();

            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            final Date earliestAllowedDate = cal.getTime();

            result = earliestAllowedDate.after(date);
        }

        return result;
    }
    /**
     * Adds one calendar day to the tracking start and requires the date to be strictly later. The
     * start day itself, and the exact midnight that follows it, both return false.
     */
    public static boolean isAfterTrackingStartDay(@NonNull final Date date) {
        if (date == null) {
            throw new IllegalArgumentException("date was null");
        }

        final Calendar cal = Calendar.getInstance();
        cal.setTime(trackingStartDate);
        cal.add(Calendar.DATE, 1);
        return cal.getTime().before(date);
    }
}
