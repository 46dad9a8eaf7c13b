package org.calnenia.ccnf.common.io.prefs;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.calnenia.ccnf.common.R;

/**
 * Configuration of the different meals and related settings such as the type of meal presets.
 */
public final class MealConfig implements Serializable {

    public static final int MAX_MEALS = 10;
    private static final long serialVersionUID = 2320641218128550763L;
    /**
     * 15 * 60 = 900 minutes, i.e. 15:00.
     */
    private static final int DEFAULT_SNACK_HOUR = 15;
    private final List<Meal> meals;
    private MealPresets preset;
    private boolean applyToTrainings;
    /**
     * Zero-based index into meals. A negative value (the initial -1) means no meal prefers
     * liquids.
     */
    private int liquidsPreferMealNumber;

    /**
     * Initializes this instance.
     */
    public MealConfig() {
        this.preset = MealPresets.OFF;
        this.liquidsPreferMealNumber = -1;
        this.meals = new ArrayList<Meal>();
    }

    /**
     * Breakfast 300-600, lunch 660-840, dinner 1020-1320, drinks 1320-1380, and snacks with no
     * times (0/0).
     */
    public static MealConfig createDefaultMealConfig(final Context pContext) {
        if (pContext == null) {
            throw new IllegalArgumentException("context was null");
        }
        final MealConfig mealConfig = new MealConfig();
        mealConfig.setPreset(MealPresets.ON_MEALS);
        mealConfig.setApplyToTrainings(false);
        // Index 3 is the drinks meal, the fourth one added below.
        mealConfig.setLiquidsPreferMealNumber(3);
        Meal newMeal = new Meal();
        newMeal.setName(pContext.getString(R.string.meal_defaultconfig_breakfast));
        // Start is set before end, because setEndTime checks the end against the current start.
        newMeal.setStartTime(5 * Meal.HOUR_TO_MINUTES);
        newMeal.setEndTime(10 * Meal.HOUR_TO_MINUTES);
        mealConfig.getMeals().add(newMeal);
        newMeal = new Meal();
        newMeal.setName(pContext.getString(R.string.meal_defaultconfig_lunch));
        newMeal.setStartTime(11 * Meal.HOUR_TO_MINUTES);
        newMeal.setEndTime(14 * Meal.HOUR_TO_MINUTES);
        mealConfig.getMeals().add(newMeal);
        newMeal = new Meal();
        newMeal.setName(pContext.getString(R.string.meal_defaultconfig_dinner));
        newMeal.setStartTime(17 * Meal.HOUR_TO_MINUTES);
        newMeal.setEndTime(22 * Meal.HOUR_TO_MINUTES);
        mealConfig.getMeals().add(newMeal);
        newMeal = new Meal();
        newMeal.setName(pContext.getString(R.string.meal_defaultconfig_drinks));
        newMeal.setStartTime(22 * Meal.HOUR_TO_MINUTES);
        newMeal.setEndTime(23 * Meal.HOUR_TO_MINUTES);
        mealConfig.getMeals().add(newMeal);
        newMeal = new Meal();
        newMeal.setName(pContext.getString(R.string.meal_defaultconfig_snacks));
        newMeal.setStartTime(0);
        newMeal.setEndTime(0);
        mealConfig.getMeals().add(newMeal);
        // This yields dbTimes of 450, 750, 1170 and 1350. The snack gaps are 0-300, 600-660,
        // 840-1020 and 1380-1440. The biggest is 0-300, so snacks get (0 + 300 + 1) / 2 = 150,
        // i.e. 2:30.
        mealConfig.calcDbTimesOfAllMeals();
        return mealConfig;
    }

    /**
     * Calculates the db time for all meals. Meals with start and end times get the middle of their time span (rounded
     * up). The first meal without times gets the middle of the biggest gap between the timed meals, further meals
     * without times get the default snack time.
     */
    public void calcDbTimesOfAllMeals() {
        if (meals.isEmpty()) {
            return;
        }
        // Sorts a copy, so the order of meals is kept. The copy holds the same Meal objects, so db
        // times still land on the list's entries. Timed meals come first, sorted by start time,
        // which the gap scan relies on.
        final Meal[] sortedMeals = new Meal[meals.size()];
        meals.toArray(sortedMeals);
        Arrays.sort(sortedMeals);
        final List<Meal> mealList = new ArrayList<Meal>(Arrays.asList(sortedMeals));
        Meal snackMeal = null;
        for (final Meal meal : mealList) {
            final int startTime = meal.getStartTime();
            final int endTime = meal.getEndTime();
            if (startTime != 0 || endTime != 0) {
                // set db time to the mean time, rounding up
                meal.setDbTime((startTime + endTime + 1) / 2);
            } else {
                // no specified times of the day
                //  -> remember this snack list item for later
                if (snackMeal == null) {
                    // Untimed meals sort by name, so the alphabetically first one (null last) gets
                    // the gap time.
                    snackMeal = meal;
                } else {
                    meal.setDbTime(DEFAULT_SNACK_HOUR * Meal.HOUR_TO_MINUTES);
                }
            }
        }
        if (snackMeal != null) {
            // the db time of the first snack meal was not yet set. Collect the gaps between the timed meals as
            //  nameless Meal instances (start/end time specifying the gap) and set the db time of the snack meal
            //  to the middle of the biggest gap.
            final List<Meal> gapList = new ArrayList<Meal>();
            int beginOfGap = Meal.START_OF_DAY;
            for (final Meal meal : mealList) {
                final int startTime = meal.getStartTime();
                final int endTime = meal.getEndTime();
                if (startTime == 0 && endTime == 0) {
                    // ignore snack times
                    continue;
                }
                // A gap is recorded only if the next start is at least 2 minutes after beginOfGap.
                // That also keeps setEndTime's start-before-end check from throwing. Overlapping
                // meals produce no gap.
                if (startTime - 1 > beginOfGap) {
                    final Meal newGap = new Meal();
                    newGap.setStartTime(beginOfGap);
                    newGap.setEndTime(startTime);
                    gapList.add(newGap);
                }
                beginOfGap = Math.max(beginOfGap, endTime);
            }
            // The gap to midnight counts at any positive length. With no timed meals, it is
            // 0-1440, and the snack meal gets 720 (12:00).
            if (beginOfGap < Meal.END_OF_DAY) {
                // handle special case of end of day
                final Meal newGap = new Meal();
                newGap.setStartTime(beginOfGap);
                newGap.setEndTime(Meal.END_OF_DAY);
                gapList.add(newGap);
            }
            if (gapList.isEmpty()) {
                // no gap found: use the default snack time
                snackMeal.setDbTime(DEFAULT_SNACK_HOUR * Meal.HOUR_TO_MINUTES);
                return;
            }
            Meal biggestGap = null;
            for (final Meal gap : gapList) {
                if (biggestGap == null) {
                    biggestGap = gap;
                    continue;
                }
                final int gapLength = gap.getEndTime() - gap.getStartTime();
                final int biggestGapLength = biggestGap.getEndTime() - biggestGap.getStartTime();
                // With >=, a tie goes to the later gap.
                if (gapLength >= biggestGapLength) {
                    biggestGap = gap;
                }
            }
            snackMeal.setDbTime((biggestGap.getStartTime() + biggestGap.getEndTime() + 1) / 2);
        }
    }

    /**
     * Gets the meal number that should be preferred for liquids.
     *
     * @return The meal number that should be preferred for liquids. Zero-based. A negative number if no meal should
     * be preferred.
     */
    public int getLiquidsPreferMealNumber() {
        return liquidsPreferMealNumber;
    }

    /**
     * Gets a meal matching the time of the given date. If there is one or more meals that fit the date's time, the meal
     * with the lowest index is returned, so meal 0 is taken before 5. If no meals fit, the last meal in the list is
     * returned.
     *
     * @param pDate The time to search. The date of the date object is ignored.
     * @return A meal, or null if there are no meals.
     */
    public Meal getMatchingMeal(final Date pDate) {
        // pDate null throws from matchesTime, but only when the list is not empty.
        if (meals.isEmpty()) {
            return null;
        }
        // Checks meals in list order, not time order. A 0/0 meal matches any time, so it wins over
        // every meal listed after it.
        for (final Meal meal : meals) {
            if (meal.matchesTime(pDate)) {
                return meal;
            }
        }
        return meals.get(meals.size() - 1);
    }

    /**
     * Gets the user-configured meals.
     *
     * @return A list of user-configured meals.
     */
    public List<Meal> getMeals() {
        // Returns the live list, not a copy. Db times are not recomputed on changes, so call
        // calcDbTimesOfAllMeals afterwards.
        return meals;
    }

    /**
     * Gets the type of meal presets.
     *
     * @return the type of meal presets.
     */
    public MealPresets getPreset() {
        return preset;
    }

    /**
     * Gets whether meals should be applied to trainings as well.
     *
     * @return True, if meals should be applied to trainings as well.
     */
    public boolean isApplyToTrainings() {
        return applyToTrainings;
    }

    /**
     * Sets whether meals should be applied to trainings as well.
     *
     * @param pApplyToTrainings True, if meals should be applied to trainings as well.
     */
    public void setApplyToTrainings(final boolean pApplyToTrainings) {
        this.applyToTrainings = pApplyToTrainings;
    }

    /**
     * Sets the meal that should always prefer liquids.
     *
     * @param pLiquidsPreferMealNumber The meal that should always prefer liquids.
     */
    public void setLiquidsPreferMealNumber(final int pLiquidsPreferMealNumber) {
        // The value is not range-checked against the number of meals.
        this.liquidsPreferMealNumber = pLiquidsPreferMealNumber;
    }

    /**
     * Sets the preset.
     *
     * @param pPreset The new preset.
     */
    public void setPreset(final MealPresets pPreset) {
        if (pPreset == null) {
            throw new IllegalArgumentException("preset was null");
        }
        this.preset = pPreset;
    }

}
