package activity;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.Meal;
import org.calnenia.ccnf.common.io.prefs.MealConfig;
import org.calnenia.ccnf.common.io.prefs.MealPresets;

/**
 * Finds the meal for new diary entries and checks and orders the user's meal list.
 */
public abstract class MealResolver {

	/**
	 * How long the meal of the last new entry stays preselected for the next one.
	 */
	static final long KEEP_LAST_MEAL_MS = 60L * 60L * 1000L;

	/**
	 * The meal for a new consumption: the meal of the entry added within the last hour, else the meal preferred
	 * for liquids (for a liquid), else the meal matching the current time.
	 *
	 * @return the meal, or null if meals are switched off or none are defined
	 */
	public static Meal resolveMeal(final Context context, final CcnfPreferences prefs, final boolean isLiquid) {
		final MealConfig mealConfig = prefs.getMealConfig(context);
		if (MealPresets.OFF.equals(mealConfig.getPreset()) || mealConfig.getMeals().isEmpty()) {
			return null;
		}
		final Date now = new Date();
		final Date lastAdd = prefs.getLastNewConsumptionOrTrainingAddDate(context);
		final Date lastMealDate = prefs.getLastNewConsumptionOrTrainingMealDate(context);
		if (lastAdd != null && lastMealDate != null && !lastAdd.after(now)
				&& now.getTime() - lastAdd.getTime() < KEEP_LAST_MEAL_MS) {
			return mealConfig.getMatchingMeal(lastMealDate);
		}
		final int liquidsMealNumber = mealConfig.getLiquidsPreferMealNumber();
		if (isLiquid && liquidsMealNumber >= 0 && liquidsMealNumber < mealConfig.getMeals().size()) {
			return mealConfig.getMeals().get(liquidsMealNumber);
		}
		return mealConfig.getMatchingMeal(now);
	}

	public static Meal resolve(final Context context, final CcnfPreferences prefs, final boolean isLiquid) {
		return resolveMeal(context, prefs, isLiquid);
	}

	/**
	 * The meal of a training at the given time.
	 *
	 * @return the meal, or null if meals are switched off, don't apply to trainings or none are defined
	 */
	public static Meal resolveMeal(final Context context, final CcnfPreferences prefs, final DateNoMilliseconds date) {
		return getMealForDate(context, prefs, date);
	}

	public static Meal getMealForDate(final Context context, final CcnfPreferences prefs,
			final DateNoMilliseconds date) {
		return getNextMeal(context, prefs, date == null ? null : date.toDate());
	}

	/**
	 * The meal of a training at the given time (now, if null).
	 *
	 * @return the meal, or null if meals are switched off, don't apply to trainings or none are defined
	 */
	public static Meal getNextMeal(final Context context, final CcnfPreferences prefs, final Date date) {
		final MealConfig mealConfig = prefs.getMealConfig(context);
		if (MealPresets.OFF.equals(mealConfig.getPreset()) || !mealConfig.isApplyToTrainings()) {
			return null;
		}
		return mealConfig.getMatchingMeal(date == null ? new Date() : date);
	}

	/**
	 * The meal chosen for the last copy of diary entries, if that copy was made today.
	 */
	public static Meal getLastCopyMeal(final Context context, final CcnfPreferences prefs) {
		final Date mealDate = prefs.getLastCopyMyDayEntriesMealDate(context);
		if (mealDate == null || !isToday(prefs.getLastCopyMyDayEntriesDate(context))) {
			return null;
		}
		final MealConfig mealConfig = prefs.getMealConfig(context);
		if (MealPresets.OFF.equals(mealConfig.getPreset())) {
			return null;
		}
		return mealConfig.getMatchingMeal(mealDate);
	}

	/**
	 * The target day chosen for the last copy of diary entries, if that copy was made today.
	 */
	public static Date getLastCopyDate(final Context context, final CcnfPreferences prefs) {
		if (!isToday(prefs.getLastCopyMyDayEntriesDate(context))) {
			return null;
		}
		return prefs.getLastCopyMyDayEntriesDateDate(context);
	}

	/**
	 * True for the meal without times, which takes the rest of the day.
	 */
	public static boolean isRestOfDay(final Meal meal) {
		return meal.getStartTime() == 0 && meal.getEndTime() == 0;
	}

	public static boolean hasNoTimeRange(final Meal meal) {
		return isRestOfDay(meal);
	}

	/**
	 * Finds a meal whose time span overlaps the given meal's.
	 *
	 * @param meals
	 *        the meals to search
	 * @param meal
	 *        the meal to check
	 * @param ignoreIndex
	 *        the index of the meal itself in the list, or -1
	 * @return the first overlapping meal, or null
	 */
	public static Meal findCollidingMeal(final List<Meal> meals, final Meal meal, final int ignoreIndex) {
		if (isRestOfDay(meal)) {
			return null;
		}
		for (int i = 0; i < meals.size(); i++) {
			if (i == ignoreIndex) {
				continue;
			}
			final Meal other = meals.get(i);
			if (isRestOfDay(other)) {
				continue;
			}
			if (meal.getStartTime() < other.getEndTime() && other.getStartTime() < meal.getEndTime()) {
				return other;
			}
		}
		return null;
	}

	public static Meal findCollision(final List<Meal> meals, final Meal meal, final int ignoreIndex) {
		return findCollidingMeal(meals, meal, ignoreIndex);
	}

	public static boolean hasConflict(final List<Meal> meals, final Meal meal, final int index) {
		return findCollidingMeal(meals, meal, index) != null;
	}

	/**
	 * Orders the meals by time (the rest-of-day meal last); the meal preferred for liquids stays the same.
	 */
	public static void normalizeMeals(final MealConfig mealConfig) {
		final List<Meal> meals = mealConfig.getMeals();
		final int liquidsMealNumber = mealConfig.getLiquidsPreferMealNumber();
		final Meal liquidsMeal = liquidsMealNumber >= 0 && liquidsMealNumber < meals.size()
				? meals.get(liquidsMealNumber) : null;
		Collections.sort(meals);
		if (liquidsMeal != null) {
			mealConfig.setLiquidsPreferMealNumber(meals.indexOf(liquidsMeal));
		} else if (liquidsMealNumber >= meals.size()) {
			mealConfig.setLiquidsPreferMealNumber(-1);
		}
	}

	public static void normalizeMealConfig(final MealConfig mealConfig) {
		normalizeMeals(mealConfig);
	}

	/**
	 * Normalizes the meal config.
	 *
	 * @return true if that changed it, so that it is to be saved
	 */
	public static boolean needsSave(final MealConfig mealConfig) {
		final List<Meal> before = new ArrayList<>(mealConfig.getMeals());
		final int liquidsBefore = mealConfig.getLiquidsPreferMealNumber();
		normalizeMeals(mealConfig);
		return !before.equals(mealConfig.getMeals()) || liquidsBefore != mealConfig.getLiquidsPreferMealNumber();
	}

	private static boolean isToday(final Date date) {
		if (date == null) {
			return false;
		}
		final Calendar then = Calendar.getInstance();
		then.setTime(date);
		final Calendar now = Calendar.getInstance();
		return then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
	}
}
