/*
 * Converts absolute nutrient amounts into percentages of personal daily reference values. The
 * constructor builds one ReferenceCriteriaTable from body data and preferences, and each
 * percentage method reads one reference from it and divides by it. Every method returns -1.0
 * instead of throwing when its input is negative or the reference is not positive, so callers must
 * check for that value before showing a result.
 */
package energy2;

import android.content.Context;

import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.WwPointsSystem;

public class DailyValueCalculator {
	/**
	 * Built once in the constructor and then only read by the three percentage methods.
	 */
	private final ReferenceCriteriaTable needs;

	public DailyValueCalculator(final Context context, final double bodyWeightKilogram, final double bodyHeightMillimeter,
			final boolean isPregnant, final CcnfPreferences ccnfPreferences) {
		super();
		if (context == null) {
			throw new IllegalArgumentException("context was null");
		}
		// A zero or negative weight falls back to 75 kg. Height, pregnancy and preferences pass
		// through unchecked.
		if (bodyWeightKilogram <= 0.0) {
			this.needs = new ReferenceCriteriaTable(context, 75.0, bodyHeightMillimeter, isPregnant, ccnfPreferences);
		} else {
			this.needs = new ReferenceCriteriaTable(context, bodyWeightKilogram, bodyHeightMillimeter, isPregnant, ccnfPreferences);
		}
	}

	/**
	 * Picks the reference that matches the index and returns value / reference * 100. For example,
	 * 30 g of protein against a 60 g reference gives 50.0.
	 */
	public double percentOfReference(final FoodValueIndices index, final double absoluteValue) {
		if (index == null || absoluteValue < 0.0) {
			return -1.0;
		}

		double reference;

		switch (index) {
		case INDEX_ENERGY:
			reference = this.needs.getEnergy();
			break;
		case INDEX_CARB:
			reference = this.needs.getCarb();
			break;
		case INDEX_PROTEIN:
			reference = this.needs.getProtein();
			break;
		case INDEX_FAT:
			reference = this.needs.getFat();
			break;
		case INDEX_PUFA:
			reference = this.needs.getPolyunsaturatedFat();
			break;
		case INDEX_WATER:
			reference = this.needs.getWater();
			break;
		case INDEX_FIBER:
			reference = this.needs.getFiber();
			break;
		case INDEX_NATRIUM:
			reference = this.needs.getSodium();
			break;
		case INDEX_CHOLESTEROL:
			reference = this.needs.getCholesterol();
			break;
		case INDEX_VITAMIN_A:
			reference = this.needs.getVitaminA();
			break;
		case INDEX_VITAMIN_C:
			reference = this.needs.getVitaminC();
			break;
		case INDEX_VITAMIN_B1:
			reference = this.needs.getVitaminB1();
			break;
		case INDEX_VITAMIN_B2:
			reference = this.needs.getVitaminB2();
			break;
		case INDEX_CALCIUM:
			reference = this.needs.getCalcium();
			break;
		case INDEX_IRON:
			reference = this.needs.getIron();
			break;
		case INDEX_OXALIC_ACID:
			reference = this.needs.getOxalicAcid();
			break;
		case INDEX_ALCOHOL:
			reference = this.needs.getAlcohol();
			break;
		case INDEX_MUFA:
			reference = this.needs.getMonounsaturatedFat();
			break;
		case INDEX_SFA:
			reference = this.needs.getSaturatedFat();
			break;
		case INDEX_SUGAR:
			reference = this.needs.getSugar();
			break;
		case INDEX_PHOSPHOR:
			reference = this.needs.getPhosphorus();
			break;
		case INDEX_POTASSIUM:
			reference = this.needs.getPotassium();
			break;
		case INDEX_CHLORINE:
			reference = this.needs.getChlorine();
			break;
		case INDEX_MAGNESIUM:
			reference = this.needs.getMagnesium();
			break;
		case INDEX_IODINE:
			reference = this.needs.getIodine();
			break;
		case INDEX_ZINC:
			reference = this.needs.getZinc();
			break;
		case INDEX_VITAMIN_B12:
			reference = this.needs.getVitaminB12();
			break;
		case INDEX_VITAMIN_B6:
			reference = this.needs.getVitaminB6();
			break;
		case INDEX_VITAMIN_D:
			reference = this.needs.getVitaminD();
			break;
		case INDEX_VITAMIN_E:
			reference = this.needs.getVitaminE();
			break;
		case INDEX_VITAMIN_B3:
			reference = this.needs.getVitaminB3();
			break;
		case INDEX_PURINE:
			reference = this.needs.getPurine();
			break;
		case INDEX_FOLIC_ACID:
			reference = this.needs.getFolicAcid();
			break;
		case INDEX_VITAMIN_B5:
			reference = this.needs.getVitaminB5();
			break;
		case INDEX_VITAMIN_K:
			reference = this.needs.getVitaminK();
			break;

		// Any index without its own case lands here and ends as -1.0 through the check below.
		default:
			reference = -1.0;
			break;
		}

		// This check also guards the division, so a zero or unset reference gives -1.0 rather than
		// infinity or NaN.
		if (reference <= 0.0) {
			return -1.0;
		}
		return absoluteValue / reference * 100.0;
	}

	public double percentOfEnergyTarget(final double carbGrams, final boolean sugarCriteria) {
		if (carbGrams < 0.0) {
			return -1.0;
		}
		// sugarCriteria switches the reference from the carb portion to the tenth portion. The
		// same grams then give a different percentage for each flag.
		final double reference = sugarCriteria ? this.needs.getCarbTenthPortion() : this.needs.getCarbPortion();
		if (reference <= 0.0) {
			return -1.0;
		}
		return carbGrams / reference * 100.0;
	}

	public double percentOfPointsBudget(final double overruleableWwPointCalories, final WwPointsSystem wwPointsSystem) {
		final double totalWwPointCalories;
		if (overruleableWwPointCalories < 0.0) {
			return -1.0;
		}
		// The total comes from the table with both extra arguments set to zero. A non-positive
		// total ends in -1.0 below.
		totalWwPointCalories = this.needs.getWeightWatchersPoints(wwPointsSystem, 0.0, 0.0);
		if (totalWwPointCalories <= 0.0) {
			return -1.0;
		}
		// For example, 15 overruleable calories against a total of 30 gives 50.0.
		return overruleableWwPointCalories / totalWwPointCalories * 100.0;
	}
}
