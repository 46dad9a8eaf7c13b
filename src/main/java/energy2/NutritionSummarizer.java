/*
 * Totals nutrition values into one StatisticsSummary. Stored day summaries for a date range are
 * loaded asynchronously through the app's data access and merged. Then single consumptions,
 * optionally limited to one meal, are scaled from their per-100 values and added on top. Both
 * sources use the same accumulation rule: glycemic index is zeroed, alkali-acid is summed with its
 * sign, and every other index takes the new value while the total is not yet positive and
 * otherwise adds only positive values. The day count is the number of distinct calendar days seen
 * across both sources, and computeDisplayValue separately totals one display property over a
 * consumption list.
 */
package energy2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.nutrition.SaltConverter;
import app.nutrition.CarbUnitConverter;
import app.nutrition.WwPointsCalculator;
import app.myday.MacroRatios;

import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithoutErrorCheck;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.util.AbstractDbAccessingActivity;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.DaySummary;
import org.calnenia.ccnf.common.io.data.DaySummaryValueIndices;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.StatisticsSummary;
import org.calnenia.ccnf.common.io.prefs.Meal;
import org.calnenia.ccnf.common.io.prefs.MealConfig;
import org.calnenia.ccnf.common.io.prefs.WwPointsSystem;
import org.calnenia.ccnf.common.logic.myday.DisplayProperty;

/**
 * Has no fields; all running state lives in the StatisticsSummary that each loadSummaries call
 * creates.
 */
public class NutritionSummarizer {

	/**
	 * Adds one consumption of food f into target by scaling each per-100 food value by amount/100,
	 * so 250 units of a food with 12 protein per 100 add 30 protein. Each index goes through
	 * addValue, so that method's rules apply.
	 */
	private void addFoodValues(Food f, WwPointsSystem wwPointsSystem, boolean wwPointsware, boolean applyWaterCorrection, DaySummary target, Consumption consumption) {
		
		// im folgenden wird einfach angenommen, dass die nahrungseigenschaften linear mit der menge verlaufen...
		double ratio = consumption.getAmount() / 100.0d;
		
		// Wasser nur bei Milliliter-Mengen oder ohne Wasserkorrektur mitrechnen
		if (AmountType.MILLILITERS.equals(f.getAmountType()) || !applyWaterCorrection) {
			DaySummaryValueIndices wat = DaySummaryValueIndices.INDEX_WATER;
			addValue(target, wat, target.getValue(wat), f.getValue(FoodValueIndices.INDEX_WATER) * ratio);
		}
		// WW points bypass addValue and are added plainly, and the calculator gets the unscaled
		// consumption amount rather than ratio.
		target.setWwPoints(target.getWwPoints() + WwPointsCalculator.calculatePointsForAmount(wwPointsSystem, wwPointsware, f, consumption.getAmount()));
		
		DaySummaryValueIndices energy = DaySummaryValueIndices.INDEX_ENERGY;
		addValue(target, energy, target.getValue(energy), f.getValue(FoodValueIndices.INDEX_ENERGY) * ratio);
		DaySummaryValueIndices purine = DaySummaryValueIndices.INDEX_PURINE;
		addValue(target, purine, target.getValue(purine), f.getValue(FoodValueIndices.INDEX_PURINE) * ratio);
		DaySummaryValueIndices carb = DaySummaryValueIndices.INDEX_CARB;
		addValue(target, carb, target.getValue(carb), f.getValue(FoodValueIndices.INDEX_CARB) * ratio);
		DaySummaryValueIndices iodine = DaySummaryValueIndices.INDEX_IODINE;
		addValue(target, iodine, target.getValue(iodine), f.getValue(FoodValueIndices.INDEX_IODINE) * ratio);
		DaySummaryValueIndices protein = DaySummaryValueIndices.INDEX_PROTEIN;
		addValue(target, protein, target.getValue(protein), f.getValue(FoodValueIndices.INDEX_PROTEIN) * ratio);
		DaySummaryValueIndices cholesterol = DaySummaryValueIndices.INDEX_CHOLESTEROL;
		addValue(target, cholesterol, target.getValue(cholesterol), f.getValue(FoodValueIndices.INDEX_CHOLESTEROL) * ratio);
		DaySummaryValueIndices fat = DaySummaryValueIndices.INDEX_FAT;
		addValue(target, fat, target.getValue(fat), f.getValue(FoodValueIndices.INDEX_FAT) * ratio);
		DaySummaryValueIndices pufa = DaySummaryValueIndices.INDEX_PUFA;
		addValue(target, pufa, target.getValue(pufa), f.getValue(FoodValueIndices.INDEX_PUFA) * ratio);
		
		// Sodium is kept in a local because the chlorine estimate further down reuses the same
		// scaled value.
		double foodNaValue = f.getValue(FoodValueIndices.INDEX_NATRIUM) * ratio;
		DaySummaryValueIndices na = DaySummaryValueIndices.INDEX_NATRIUM;
		addValue(target, na, target.getValue(na), foodNaValue);
		
		DaySummaryValueIndices k = DaySummaryValueIndices.INDEX_POTASSIUM;
		addValue(target, k, target.getValue(k), f.getValue(FoodValueIndices.INDEX_POTASSIUM) * ratio);
		DaySummaryValueIndices magnesium = DaySummaryValueIndices.INDEX_MAGNESIUM;
		addValue(target, magnesium, target.getValue(magnesium), f.getValue(FoodValueIndices.INDEX_MAGNESIUM) * ratio);
		DaySummaryValueIndices calcium = DaySummaryValueIndices.INDEX_CALCIUM;
		addValue(target, calcium, target.getValue(calcium), f.getValue(FoodValueIndices.INDEX_CALCIUM) * ratio);
		DaySummaryValueIndices fiber = DaySummaryValueIndices.INDEX_FIBER;
		addValue(target, fiber, target.getValue(fiber), f.getValue(FoodValueIndices.INDEX_FIBER) * ratio);
		DaySummaryValueIndices iron = DaySummaryValueIndices.INDEX_IRON;
		addValue(target, iron, target.getValue(iron), f.getValue(FoodValueIndices.INDEX_IRON) * ratio);
		DaySummaryValueIndices zinc = DaySummaryValueIndices.INDEX_ZINC;
		addValue(target, zinc, target.getValue(zinc), f.getValue(FoodValueIndices.INDEX_ZINC) * ratio);
		DaySummaryValueIndices vitAAsRetinolEquiv = DaySummaryValueIndices.INDEX_VITAMIN_A;
		addValue(target, vitAAsRetinolEquiv, target.getValue(vitAAsRetinolEquiv), f.getValue(FoodValueIndices.INDEX_VITAMIN_A) * ratio);
		
		DaySummaryValueIndices sugar = DaySummaryValueIndices.INDEX_SUGAR;
		addValue(target, sugar, target.getValue(sugar), f.getValue(FoodValueIndices.INDEX_SUGAR) * ratio);
		DaySummaryValueIndices vitE = DaySummaryValueIndices.INDEX_VITAMIN_E;
		addValue(target, vitE, target.getValue(vitE), f.getValue(FoodValueIndices.INDEX_VITAMIN_E) * ratio);
		DaySummaryValueIndices folicAcid = DaySummaryValueIndices.INDEX_FOLIC_ACID;
		addValue(target, folicAcid, target.getValue(folicAcid), f.getValue(FoodValueIndices.INDEX_FOLIC_ACID) * ratio);
		DaySummaryValueIndices vitB1 = DaySummaryValueIndices.INDEX_VITAMIN_B1;
		addValue(target, vitB1, target.getValue(vitB1), f.getValue(FoodValueIndices.INDEX_VITAMIN_B1) * ratio);
		DaySummaryValueIndices vitB2 = DaySummaryValueIndices.INDEX_VITAMIN_B2;
		addValue(target, vitB2, target.getValue(vitB2), f.getValue(FoodValueIndices.INDEX_VITAMIN_B2) * ratio);
		DaySummaryValueIndices vitB6 = DaySummaryValueIndices.INDEX_VITAMIN_B6;
		addValue(target, vitB6, target.getValue(vitB6), f.getValue(FoodValueIndices.INDEX_VITAMIN_B6) * ratio);
		DaySummaryValueIndices vitC = DaySummaryValueIndices.INDEX_VITAMIN_C;
		addValue(target, vitC, target.getValue(vitC), f.getValue(FoodValueIndices.INDEX_VITAMIN_C) * ratio);
		
		DaySummaryValueIndices alkaliAcid = DaySummaryValueIndices.INDEX_ALKALI_ACID;
		// Alkali-acid comes from getAlkaliAcid() rather than a FoodValueIndices slot, and addValue
		// sums it with its sign.
		addValue(target, alkaliAcid, target.getValue(alkaliAcid), f.getAlkaliAcid().getValue() * ratio);
		DaySummaryValueIndices sfa = DaySummaryValueIndices.INDEX_SFA;
		addValue(target, sfa, target.getValue(sfa), f.getValue(FoodValueIndices.INDEX_SFA) * ratio);
		DaySummaryValueIndices mufa = DaySummaryValueIndices.INDEX_MUFA;
		addValue(target, mufa, target.getValue(mufa), f.getValue(FoodValueIndices.INDEX_MUFA) * ratio);
		DaySummaryValueIndices transfa = DaySummaryValueIndices.INDEX_TRANS_FAT;
		addValue(target, transfa, target.getValue(transfa), f.getValue(FoodValueIndices.INDEX_TRANS_FAT) * ratio);
		DaySummaryValueIndices vitB12 = DaySummaryValueIndices.INDEX_VITAMIN_B12;
		addValue(target, vitB12, target.getValue(vitB12), f.getValue(FoodValueIndices.INDEX_VITAMIN_B12) * ratio);
		DaySummaryValueIndices vitNiacin = DaySummaryValueIndices.INDEX_VITAMIN_B3;
		addValue(target, vitNiacin, target.getValue(vitNiacin), f.getValue(FoodValueIndices.INDEX_VITAMIN_B3) * ratio);
		DaySummaryValueIndices alkohol = DaySummaryValueIndices.INDEX_ALCOHOL;
		addValue(target, alkohol, target.getValue(alkohol), f.getValue(FoodValueIndices.INDEX_ALCOHOL) * ratio);
		
		DaySummaryValueIndices vitD = DaySummaryValueIndices.INDEX_VITAMIN_D;
		addValue(target, vitD, target.getValue(vitD), f.getValue(FoodValueIndices.INDEX_VITAMIN_D) * ratio);
		double foodClValue = f.getValue(FoodValueIndices.INDEX_CHLORINE) * ratio;
		//dann die Abschätzung aufgrund des aktuellen Natriumgehalts
		double clFromNaValue = SaltConverter.sodiumToChlorine(foodNaValue);
		//das größere von beiden verwenden
		double clValue = clFromNaValue > foodClValue ? clFromNaValue : foodClValue;
		// The stored chlorine is the larger of the food's own value and the sodium-based estimate,
		// so a food listing no chlorine still contributes the estimate.
		DaySummaryValueIndices cl = DaySummaryValueIndices.INDEX_CHLORINE;
		addValue(target, cl, target.getValue(cl), clValue);
		DaySummaryValueIndices p = DaySummaryValueIndices.INDEX_PHOSPHOR;
		addValue(target, p, target.getValue(p), f.getValue(FoodValueIndices.INDEX_PHOSPHOR) * ratio);
		DaySummaryValueIndices vitK = DaySummaryValueIndices.INDEX_VITAMIN_K;
		addValue(target, vitK, target.getValue(vitK), f.getValue(FoodValueIndices.INDEX_VITAMIN_K) * ratio);
		DaySummaryValueIndices fructose = DaySummaryValueIndices.INDEX_FRUCTOSE;
		addValue(target, fructose, target.getValue(fructose), f.getValue(FoodValueIndices.INDEX_FRUCTOSE) * ratio);
		DaySummaryValueIndices starch = DaySummaryValueIndices.INDEX_STARCH;
		addValue(target, starch, target.getValue(starch), f.getValue(FoodValueIndices.INDEX_STARCH) * ratio);
		DaySummaryValueIndices vitB5 = DaySummaryValueIndices.INDEX_VITAMIN_B5;
		addValue(target, vitB5, target.getValue(vitB5), f.getValue(FoodValueIndices.INDEX_VITAMIN_B5) * ratio);
		DaySummaryValueIndices oxalic = DaySummaryValueIndices.INDEX_OXALIC_ACID;
		addValue(target, oxalic, target.getValue(oxalic), (f.getValue(FoodValueIndices.INDEX_OXALIC_ACID))	* ratio);
	}

	/**
	 * Applies the same per-index rules as addValue to merge one stored day into the running total.
	 * WW points are summed, and the start date moves back when this day lies before the total's
	 * start date.
	 */
	private void mergeSummary(StatisticsSummary total, DaySummary daySummary) {
		// Every index is visited, including GLYX, so the merged total's glycemic index always ends
		// at 0.
		DaySummaryValueIndices[] indices = DaySummaryValueIndices.values();
		for (DaySummaryValueIndices i : indices) {
			double curVal = total.getValue(i);
			double niuVal = daySummary.getValue(i);
			// GLYX WIRD NICHT SUMMIERT
			if (DaySummaryValueIndices.INDEX_GLYX.equals(i)) {
				curVal = 0.0d;
			} else if (DaySummaryValueIndices.INDEX_ALKALI_ACID.equals(i)) {
				// BEI ALKALI-ACID WERDEN AUCH MINUS-WERTE SUMMIERT
				curVal += niuVal;
			} else if (curVal <= 0.0d) {
				// KEIN GUELTIGER ALTER WERT: NEUEN WERT UEBERNEHMEN
				curVal = niuVal;
			} else if (!(niuVal <= 0.0d)) {
				// NORMAL-FALL: VALUES ADDIEREN
				curVal += niuVal;
			}
			total.setValue(i, curVal);
		}
		total.setWwPoints(total.getWwPoints() + daySummary.getWwPoints());
		// This per-day increment is overwritten in loadSummaries by the distinct-day count once
		// both sources are processed.
		total.setDays(total.getDays() + 1);
		// The start date only ever moves backward; loadSummaries seeds it with toDate.
		if (daySummary.getDate().before(total.getStartDate())) {
			total.setStartDate(daySummary.getDate());
		}
	}

	/**
	 * Addiert den Wert nur, wenn er positiv ist.
	 */
	private double addIfPositive(double before, double toAdd) {
		// A toAdd of 0, a negative value or NaN fails the test, so with before 4 and toAdd -1 the
		// result stays 4.
		if (toAdd > 0.0d) {
			return before + toAdd;
		} else {
			return before;
		}
	}
	
	/**
	 * Builds a day.month.year key with no zero padding, adding 1 because Calendar months start at
	 * 0. Only its uniqueness as a distinct-day key is used.
	 */
	private String formatDate(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return c.get(Calendar.DAY_OF_MONTH) + "." + (c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.YEAR);
	}
	
	/**
	 * Results and errors reach callback only through the wrappers below, and cancellation and
	 * failure are forwarded unchanged. fromDate equal to toDate selects the single-day lookup, any
	 * other pair the range query.
	 */
	public void loadSummaries(Context context, ICcnfAppContext appContext, IDataAccessCallback callback, WwPointsSystem wwPointsSystem, boolean wwPointsware,
			boolean applyWaterCorrection, DateNoTime fromDate, DateNoTime toDate, MealConfig mealConfig, Meal meal, List<Consumption> consumptions) {
		// When context is not an AbstractDbAccessingActivity, null is passed on to the data access
		// calls.
		AbstractDbAccessingActivity activity = null;
		if (context instanceof AbstractDbAccessingActivity) {
			activity = (AbstractDbAccessingActivity) context;
		}
		final AbstractDbAccessingActivity finalActivity = activity;
		final StatisticsSummary total = new StatisticsSummary();
		// Both dates start at toDate. Earlier stored days and consumptions pull the start date
		// back.
		total.setDate(toDate);
		total.setStartDate(toDate);
		final IDataAccessCallback summaryCallback = new IDataAccessCallback() {
			
			// This wrapper reports false. Handing the result to the main thread for the caller is
			// done explicitly at the end of onSuccess.
			public boolean callOnSuccessFromUiThread() {
				return false;
			}

			public void onCancelled() {
				callback.onCancelled();
			}

			public void onFailure(IDataAccessError failure) {
				callback.onFailure(failure);
			}

			public void onSuccess(Object result) {
				
				@SuppressWarnings("unchecked")
				List<DaySummary> daySummaries = (List<DaySummary>) result;
				Set<String> uniqeDays = new HashSet<String>();
				// A null list is tolerated and treated like no stored days.
				if (daySummaries != null) {
					for (DaySummary daySummary : daySummaries) {
						// WW points are recomputed with the current system and flag, overwriting
						// the stored value before merging.
						daySummary.setWwPoints(WwPointsCalculator.calculateDayPoints(wwPointsSystem, wwPointsware, daySummary));
						if (daySummary.isEmpty()) {
							// Empty summaries are deleted without waiting, using a callback that
							// does no error checking, and are skipped so they add no day.
							appContext.getDataAccess().deleteDaySummary(finalActivity, new DefaultDataAccessCallbackWithoutErrorCheck<>(), daySummary.getId());
							continue;
						}
						uniqeDays.add(formatDate(daySummary.getDate().toDate()));
						mergeSummary(total, daySummary);
					}
				}
				
				if (consumptions != null) {
					for (Consumption consumption : consumptions) {
						
						// nur Konsumationen der gewählten Mahlzeit berücksichtigen
						if (meal != null && mealConfig != null && !meal.equals(mealConfig.getMatchingMeal(consumption.getDate().toDate()))) {
							continue;
						}
						// The day is counted and the start date moved even if the consumption's
						// food turns out to be null below.
						uniqeDays.add(formatDate(consumption.getDate().toDate()));
						if (consumption.getDate().before(total.getStartDate().toDate())) {
							total.setStartDate(new DateNoTime(consumption.getDate().toDate()));
						}
						Food f = consumption.getFood();
						if (f == null) {
							continue;
						}
						
						addFoodValues(f, wwPointsSystem, wwPointsware, applyWaterCorrection, total, consumption);
					}
				}
				// A day present in both stored summaries and consumptions yields one key, so it is
				// counted once.
				total.setDays(uniqeDays.size());
				// Posts to the main looper only when the caller asks for it and the current thread
				// is not already the main thread; otherwise it calls back directly.
				if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						public void run() {
							callback.onSuccess(total);
						}
					});
				} else {
					callback.onSuccess(total);
				}
			}
		};
		
		if (fromDate.equals(toDate)) {
			// Turns the single-summary result into a list of zero or one entries, so the same
			// onSuccess logic runs as for a range.
			IDataAccessCallback callbackForSingleSummary = new IDataAccessCallback() {

				public boolean callOnSuccessFromUiThread() {
					return false;
				}

				public void onCancelled() {
					callback.onCancelled();
				}

				public void onFailure(IDataAccessError failure) {
					callback.onFailure(failure);
				}

				public void onSuccess(Object result) {
					DaySummary singleSum = (DaySummary) result;
					List<DaySummary> summaries = new ArrayList<DaySummary>(1);
					// A null result becomes an empty list, so a total built only from consumptions
					// is still delivered.
					if (singleSum != null) {
						summaries.add(singleSum);
					}

					summaryCallback.onSuccess(summaries);
				}
			};
			appContext.getDataAccess().getDaySummaryForDate(finalActivity, callbackForSingleSummary, toDate);
		} else {
			appContext.getDataAccess().getAllDaySummaries(finalActivity, summaryCallback, fromDate, toDate);
		}
	}

	/**
	 * Callers pass ds.getValue(index) as currentValue. Trace for an ordinary index starting at 0:
	 * adding -3 gives -3, then adding 5 replaces it with 5 because -3 is not positive, adding -2
	 * leaves 5, and adding 4 gives 9.
	 */
	private static void addValue(DaySummary ds, DaySummaryValueIndices index, double currentValue, double valueToAdd) {
		// GLYX WIRD NICHT SUMMIERT
		if (DaySummaryValueIndices.INDEX_GLYX.equals(index)) {
			currentValue = 0.0d;
		} else if (DaySummaryValueIndices.INDEX_ALKALI_ACID.equals(index)) {
			// BEI ALKALI-ACID WERDEN AUCH MINUS-WERTE SUMMIERT
			currentValue += valueToAdd;
		} else if (currentValue <= 0.0d) {
			// KEIN GUELTIGER ALTER WERT: NEUEN WERT UEBERNEHMEN
			currentValue = valueToAdd;
		} else if (!(valueToAdd <= 0.0d)) {
			// NORMAL-FALL: VALUES ADDIEREN
			currentValue += valueToAdd;
		}
		ds.setValue(index, currentValue);
	}

	/**
	 * Returns the total of one display property over the consumptions, or 0 for a null or empty
	 * list.
	 */
	public double computeDisplayValue(DisplayProperty dp, List<Consumption> c, WwPointsSystem wwPointsSystem, boolean wwPointsware, boolean imperial) {
		double result = 0.0d;
		if (c == null || c.isEmpty()) {
			return result;
		}
		// The Skaldeman ratio is computed over the whole list by MacroRatios; the null-food check
		// in the loop does not run for it.
		if (dp.isSkaldeman()) {
			return MacroRatios.weightedFatRatio(c);
		}
		for (Consumption consumption : c) {
			double amount = consumption.getAmount();
			// Weight or volume needs only the amount, so null-food consumptions still count there;
			// every other property skips them.
			if (consumption.getFood() == null && !dp.isWeightOrVolume()) {
				continue;
			}
			if (dp.isBe()) {
				// BE sums carbohydrate per consumption, and the total is converted with
				// CarbUnitConverter at the end.
				double valForFood = consumption.getFood().getValue(FoodValueIndices.INDEX_CARB) * (amount / 100.0d);
				result = addIfPositive(result, valForFood);
				continue;
			} else if (dp.isWeightOrVolume()) {
				// Raw amounts are summed as they are, whatever unit each food uses.
				result = addIfPositive(result, amount);
				continue;
			}
			if (dp.isWwPoints()) {
				double valForFood = WwPointsCalculator.calculatePointsForAmount(wwPointsSystem, wwPointsware, consumption.getFood(), amount);
				result = addIfPositive(result, valForFood);
				continue;
			}
			
			Food f = consumption.getFood();
			double ratio = amount / 100.0d;
			// Despite its name, vit holds whichever food value dp maps to through
			// getFoodValueIndex, scaled per 100.
			double vit = f.getValue(dp.getFoodValueIndex()) * ratio;
			
			if (DisplayProperty.CHLORINE.equals(dp)) {
				//dann die Abschätzung aufgrund des aktuellen Natriumgehalts
				double clFromNaValue = SaltConverter.sodiumToChlorine(f.getValue(FoodValueIndices.INDEX_NATRIUM) * ratio);
				if (clFromNaValue > vit) {
					vit = clFromNaValue;
				}
			}
			result = addIfPositive(result, vit);
			// With wwPointsware the carb display also adds fiber, so 100 units of a food with 20
			// carb and 5 fiber yield 25.
			if (DisplayProperty.CARB.equals(dp) && wwPointsware) {
				double vitFiber = f.getValue(FoodValueIndices.INDEX_FIBER) * ratio;
				result = addIfPositive(result, vitFiber);
			}
		}
		// Only BE results pass through CarbUnitConverter; imperial chooses which conversion is used.
		if (dp.isBe()) {
			if (imperial) {
				return CarbUnitConverter.carbsToCarbUnitsBase12(result);
			} else {
				return CarbUnitConverter.carbsToCarbUnitsBase10(result);
			}
		}
		return result;
	}
}
