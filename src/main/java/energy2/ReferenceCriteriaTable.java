/*
 * Builds one user's daily targets for energy, macronutrients, minerals, vitamins, water and diet
 * points. The constructor reads gender, age, pregnancy, nursing, height, energy distribution and
 * water mode from the preferences once, corrects invalid values, and turns them into an age group
 * index that selects a column in the parallel static arrays. Each getter first asks the individual
 * targets for a value; a negative result means none is set, so the getter falls back to a table
 * entry, a fixed constant or a formula. Macronutrient getters scale base energy plus training
 * energy by a percentage from the energy distribution and divide by energy per gram.
 */
package energy2;

import android.content.Context;
import android.util.Log;

import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.EnergyDistributionDefinition;
import org.calnenia.ccnf.common.io.prefs.Gender;
import org.calnenia.ccnf.common.io.prefs.WwPointsSystem;
import org.calnenia.ccnf.common.logic.prefs.IndividualDailyTargets;

/**
 * Reference values for the daily intake of energy and nutrients, split into age groups
 * plus one group for pregnancy and one for nursing.
 */
public class ReferenceCriteriaTable {

	/**
	 * Every array has twelve entries indexed by ageGroupIndex: columns 0 to 9 are the age bands
	 * from computeAgeGroup, 10 is pregnancy and 11 is nursing. A new column or a changed band must
	 * be made in all arrays and in computeAgeGroup together.
	 */
	static final double[] fiber =         { 24.5, 26.5, 28.0, 30.0, 30.0, 30.0, 30.0, 30.0, 30.0, 30.0, 30.0, 30.0 };
	static final double[] sodium =        { 400.0, 500.0, 750.0, 1100.0, 1400.0, 1500.0, 1500.0, 1500.0, 1500.0, 1500.0, 1500.0, 1500.0 };
	static final double[] potassium =     { 1100.0, 1300.0, 2000.0, 2900.0, 3600.0, 4000.0, 4000.0, 4000.0, 4000.0, 4400.0, 4000.0, 4400.0 };
	/**
	 * Male arrays hold 0.0 in the pregnancy and nursing columns; these are never read, because the
	 * constructor clears both flags for MALE before computing the index.
	 */
	static final double[] magnesiumMale =   { 170.0, 190.0, 240.0, 260.0, 280.0, 330.0, 350.0, 350.0, 350.0, 350.0, 0.0, 0.0 };
	static final double[] magnesiumFemale = { 170.0, 190.0, 240.0, 230.0, 240.0, 260.0, 300.0, 300.0, 300.0, 300.0, 300.0, 300.0 };
	static final double[] calcium =       { 600.0, 750.0, 900.0, 1100.0, 1200.0, 1200.0, 1000.0, 1000.0, 1000.0, 1000.0, 1000.0, 1000.0 };
	static final double[] ironMale =        { 8.0, 8.0, 10.0, 12.0, 12.0, 12.0, 10.0, 10.0, 10.0, 10.0, 0.0, 0.0 };
	static final double[] ironFemale =      { 8.0, 8.0, 10.0, 15.0, 15.0, 15.0, 15.0, 15.0, 10.0, 10.0, 30.0, 20.0 };
	static final double[] iodine =        { 100.0, 120.0, 140.0, 180.0, 200.0, 200.0, 200.0, 200.0, 180.0, 180.0, 220.0, 260.0 };
	static final double[] zincMale =        { 3.0, 5.0, 7.0, 9.0, 9.5, 10.0, 10.0, 10.0, 10.0, 10.0, 0.0, 0.0 };
	static final double[] zincFemale =      { 3.0, 5.0, 7.0, 7.0, 7.0, 7.0, 7.0, 7.0, 7.0, 7.0, 10.0, 11.0 };
	static final double[] vitaminAMale =    { 600.0, 700.0, 800.0, 900.0, 1100.0, 1100.0, 1000.0, 1000.0, 1000.0, 1000.0, 0.0, 0.0 };
	static final double[] vitaminAFemale =  { 600.0, 700.0, 800.0, 900.0, 1000.0, 900.0, 800.0, 800.0, 800.0, 800.0, 1100.0, 1500.0 };
	static final double[] vitaminEMale =    { 6.0, 8.0, 10.0, 13.0, 14.0, 15.0, 15.0, 14.0, 13.0, 12.0, 0.0, 0.0 };
	static final double[] vitaminEFemale =  { 5.0, 8.0, 9.0, 11.0, 12.0, 12.0, 12.0, 12.0, 12.0, 11.0, 13.0, 17.0 };
	
	/**
	 * Integer literals are widened to double, so this array behaves like the others.
	 */
	static final double[] folicAcid  =    { 120, 140, 180, 240, 300, 300, 300, 300, 300, 300, 550, 450 };

	static final double[] vitaminB1Male   = { 0.6, 0.7, 0.9, 1.0, 1.2, 1.4, 1.3, 1.2, 1.2, 1.1, 0.0, 0.0 };
	static final double[] vitaminB1Female = { 0.6, 0.7, 0.8, 0.9, 1.0, 1.1, 1.0, 1.0, 1.0, 1.0, 1.3, 1.3 };

	static final double[] vitaminB2Male   = { 0.7, 0.8, 1.0, 1.1, 1.4, 1.6, 1.4, 1.4, 1.3, 1.3, 0.0, 0.0 };
	static final double[] vitaminB2Female = { 0.7, 0.8, 0.9, 1.0, 1.1, 1.2, 1.1, 1.1, 1.0, 1.0, 1.4, 1.4 };

	static final double[] vitaminB3Male   = { 8, 9, 11, 13, 15, 17, 16, 15, 15, 14, 0.0, 0.0 };
	static final double[] vitaminB3Female = { 8, 9, 10, 11, 13, 13, 13, 12, 11, 11, 16, 16 };

	static final double[] vitaminB6Male   = { 0.4, 0.5, 0.7, 1.0, 1.4, 1.6, 1.5, 1.5, 1.5, 1.4, 0.0, 0.0 };
	static final double[] vitaminB6Female = { 0.4, 0.5, 0.7, 1.0, 1.4, 1.2, 1.2, 1.2, 1.2, 1.2, 1.9, 1.9 };
	static final double[] vitaminB12 =    { 1.5, 2.0, 2.5, 3.5, 4.0, 4.0, 4.0, 4.0, 4.0, 4.0, 4.5, 5.5 };
	static final double[] vitaminCMale =    { 20, 30, 45, 65, 85, 105, 110, 110, 110, 110, 0, 0 };
	static final double[] vitaminCFemale =  { 20, 30, 45, 65, 85, 90, 95, 95, 95, 95, 105, 125 };
	/**
	 * Same value in every column, so getVitaminD does not depend on age, pregnancy or nursing.
	 */
	static final double[] vitaminD =      { 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20 };
	static final double[] vitaminKMale =    { 15.0, 20.0, 30.0, 40.0, 50.0, 70.0, 70.0, 70.0, 80.0, 80.0, 0.0, 0.0 };
	static final double[] vitaminKFemale =  { 15.0, 20.0, 30.0, 40.0, 50.0, 60.0, 60.0, 60.0, 65.0, 65.0, 60.0, 60.0 };

	static final double[] chlorine =      { 600.0, 750.0, 1150.0, 1700.0, 2150.0, 2300.0, 2300.0, 2300.0, 2300.0, 2300.0, 2300.0, 2300.0 };

	static final double[] phosphorus =    { 500.0, 600.0, 800.0, 1250.0, 1250.0, 1250.0, 700.0, 700.0, 700.0, 700.0, 800.0, 900.0 };

	static final double[] vitaminB5       = { 4.0, 4.0, 5.0, 5.0, 6.0, 6.0, 6.0, 6.0, 6.0, 6.0, 6.0, 6.0 };

	/**
	 * Water target values, either for the intake from both liquids and food or from liquids only.
	 */
	static final double[] waterDefault =  { 1300.0, 1600.0, 1800.0, 2150.0, 2450.0, 2800.0, 2700.0, 2600.0, 2250.0, 2250.0, 2700.0, 3100.0 };
	/**
	 * Read by getWater instead of waterDefault when waterFromLiquidsOnly is set; each value here
	 * is lower than the matching one in waterDefault.
	 */
	static final double[] waterLiquidsOnly =  { 820.0, 940.0, 970.0, 1170.0, 1330.0, 1530.0, 1470.0, 1410.0, 1230.0, 1310.0, 1470.0, 1710.0 };

	
	/**
	 * Always positive, because the constructor replaces zero or negative input with 75.0;
	 * getWeightWatchersPoints divides by it.
	 */
	private final double bodyWeightKg;

	private final Gender gender;
	private final double trainingEnergy;
	private final int age;
	private final boolean pregnant;
	private final boolean nursing;

	/**
	 * Range 0 to 11, fixed at construction; every table lookup uses it as the array index.
	 */
	private final int ageGroupIndex;
	private final double baseEnergy;
	private final double heightCm;

	private final EnergyDistributionDefinition energyDistribution;

	/**
	 * Source of per-user overrides; when the constructor is told not to apply them it clears this
	 * object, so the getters fall back to the defaults.
	 */
	private final IndividualDailyTargets individualTargets;

	private final boolean waterFromLiquidsOnly;

	/**
	 * target values for all nutriments
	 */
	public ReferenceCriteriaTable(final Context context, final double bodyWeightKg, final double trainingEnergy,
			final boolean applyIndividualTargets, final CcnfPreferences prefs) {
		// Context is needed by every preference read below, so it is checked before any of them.
		if (context == null) {
			throw new IllegalArgumentException("context was null");
		}
		// Example: an input of 0 or -3 becomes 75.0 kg, which oxalic acid and points use.
		this.bodyWeightKg = bodyWeightKg <= 0 ? 75.0 : bodyWeightKg;
		this.trainingEnergy = trainingEnergy;
		// get gender
		this.gender = prefs.getGender(context);
		// A null gender is rejected because the getters and the points formulas compare it with
		// MALE.
		if (this.gender == null) {
			throw new IllegalArgumentException("gender was null");
		}
		// get age
		final int age = prefs.getUserAge(context);
		// A negative age is logged and treated as 0, which puts the user in age group 0.
		if (age < 0) {
			Log.w("ReferenceCriteriaTable", "User age is invalid: " + age);
			this.age = 0;
		} else {
			this.age = age;
		}
		// pregnant?
		boolean pregnant = prefs.isUserPregnant(context);
		// Clearing the flag here keeps a male out of the pregnancy column, where male arrays hold
		// 0.0.
		if (Gender.MALE.equals(gender) && pregnant) {
			Log.w("ReferenceCriteriaTable", "A man cannot be pregnant.");
			pregnant = false;
		}
		this.pregnant = pregnant;
		// nursing?
		boolean nursing = prefs.isUserNursing(context) || prefs.isUserPartlyNursing(context);
		if (Gender.MALE.equals(gender) && nursing) {
			Log.w("ReferenceCriteriaTable", "A man cannot be nursing.");
			nursing = false;
		}
		this.nursing = nursing;
		double heightCm = prefs.getHeightCm(context);
		// Negative height becomes 0; height is only used by getWeightWatchersPoints.
		if (heightCm < 0) {
			Log.w("ReferenceCriteriaTable", "Height is invalid: " + heightCm);
			heightCm = 0;
		}
		this.heightCm = heightCm;
		this.energyDistribution = prefs.getEnergyDistributionDefinition(context);
		// Uses the corrected local flags, so this must stay after the gender checks above.
		this.ageGroupIndex = computeAgeGroup(this.age, pregnant, nursing);
		this.baseEnergy = BaseEnergyCalculator.computeBaseEnergy(context, prefs, bodyWeightKg);
		this.individualTargets = new IndividualDailyTargets(context, prefs);
		// Clearing the overrides makes every getter return its default, since no index then has a
		// non-negative individual value.
		if (!applyIndividualTargets) {
			this.individualTargets.clear();
		}
		// Compute whether the water target value is to be calculated from the liquids
		// intake only.
		this.waterFromLiquidsOnly = prefs.isWaterFromLiquidsOnly(context);
	}

	/**
	 * Determines age index.
	 * 
	 * @param age
	 * @param pregnant
	 * @param nursing
	 * @return age index
	 */
	private int computeAgeGroup(final int age, final boolean pregnant, final boolean nursing) {
		// pregnant women have a separate group
		if (pregnant) {
			// Pregnancy is tested first, so a user flagged as both pregnant and nursing gets
			// column 10.
			return 10;
		}
		// we have a nursing group as well
		if (nursing) {
			return 11;
		}
		// otherwise, split the menny by age
		if (age < 4) {
			return 0;
		}
		if (age < 7) {
			return 1;
		}
		if (age < 10) {
			return 2;
		}
		if (age < 13) {
			return 3;
		}
		if (age < 15) {
			return 4;
		}
		if (age < 19) {
			return 5;
		}
		if (age < 25) {
			return 6;
		}
		if (age < 51) {
			return 7;
		}
		if (age < 65) {
			return 8;
		}
		return 9;
	}



	public double getVitaminB1() {
		// A negative override means none is set; any gender other than MALE reads the female
		// array.
		double targetValue = this.individualTargets.getIndividualTarget(FoodValueIndices.INDEX_VITAMIN_B1);
		if (targetValue < 0) {
			if (Gender.MALE.equals(this.gender)) {
				targetValue = vitaminB1Male[ageGroupIndex];
			} else {
				targetValue = vitaminB1Female[ageGroupIndex];
			}
		}
		return targetValue;
	}



	/**
	 * Vitamin B12 uses one array for every gender; only the age group matters.
	 */
	public double getVitaminB12() {
		double targetValue = individualTargets.getIndividualTarget(FoodValueIndices.INDEX_VITAMIN_B12);
		if (targetValue < 0) {
			targetValue = vitaminB12[ageGroupIndex];
		}
		return targetValue;

	}


	public double getVitaminB2() {
		double targetValue = individualTargets.getIndividualTarget(FoodValueIndices.INDEX_VITAMIN_B2);
		if (targetValue < 0) {
			if (Gender.MALE.equals(gender)) {
				targetValue = vitaminB2Male[ageGroupIndex];
			} else {
				targetValue = vitaminB2Female[ageGroupIndex];
			}
		}
		return targetValue;
	}

	public double getVitaminB3() {
		double targetValue = individualTargets.getIndividualTarget(FoodValueIndices.INDEX_VITAMIN_B3);
		if (targetValue < 0) {
			if (Gender.MALE.equals(gender)) {
				targetValue = vitaminB3Male[ageGroupIndex];
			} else {
				targetValue = vitaminB3Female[ageGroupIndex];
			}
		}
		return targetValue;
	}



	/**
	 * Vitamin B5 depends on the age group only, not on gender.
	 */
	public double getVitaminB5() {
		double targetValue = individualTargets.getIndividualTarget(FoodValueIndices.INDEX_VITAMIN_B5);
		if (targetValue < 0) {
			targetValue = vitaminB5[ageGroupIndex];
		}
		return targetValue;
	}



	public double getVitaminB6() {
		double targetValue = individualTargets.getIndividualTarget(FoodValueIndices.INDEX_VITAMIN_B6);
		if (targetValue < 0) {
			if (Gender.MALE.equals(gender)) {
				targetValue = vitaminB6Male[ageGroupIndex];
			} else {
				targetValue = vitaminB6Female[ageGroupIndex];
			}
		}
		return targetValue;
	}

	public double getVitaminC() {
		double targetValue = individualTargets.getIndividualTarget(FoodValueIndices.INDEX_VITAMIN_C);
		if (targetValue < 0) {
			if (Gender.MALE.equals(gender)) {
				targetValue = vitaminCMale[ageGroupIndex];
			} else {
				targetValue = vitaminCFemale[ageGroupIndex];
			}
		}
		return targetValue;
	}

	public double getVitaminD() {
		double targetValue = this.individualTargets.getIndividualTarget(FoodValueIndices.INDEX_VITAMIN_D);
		if (targetValue < 0) {
			targetValue = vitaminD[ageGroupIndex];
		}
		return targetValue;
	}

	public double getVitaminE() {
		double targetValue = individualTargets.getIndividualTarget(FoodValueIndices.INDEX_VITAMIN_E);
		if (targetValue < 0) {
			if (Gender.MALE.equals(gender)) {
				targetValue = vitaminEMale[ageGroupIndex];
			} else {
				targetValue = vitaminEFemale[ageGroupIndex];
			}
		}
		return targetValue;
	}

	public double getVitaminK() {
		double targetValue = this.individualTargets.getIndividualTarget(FoodValueIndices.INDEX_VITAMIN_K);
		if (targetValue < 0) {
			if (Gender.MALE.equals(gender)) {
				targetValue = vitaminKMale[ageGroupIndex];
			} else {
				targetValue = vitaminKFemale[ageGroupIndex];
			}
		}
		return targetValue;
	}

	/**
	 * An individual water target wins over both tables; otherwise the preference chosen at
	 * construction picks liquids-only or total water.
	 */
	public double getWater() {
		double targetValue = individualTargets.getIndividualTarget(FoodValueIndices.INDEX_WATER);
		if (targetValue < 0) {
			if (waterFromLiquidsOnly) {
				targetValue = waterLiquidsOnly[ageGroupIndex];
			} else {
				targetValue = waterDefault[ageGroupIndex];
			}
		}
		return targetValue;
	}

	/**
	 * Returns diet points; FLEXPOINTS uses a base point sum, and any other system falls through to
	 * an energy formula. Both paths add points for high energy per kg and for activity.
	 */
	public double getWeightWatchersPoints(final WwPointsSystem wwPointsSystem, final double dailyEnergy,
			final double wwPhysicalActivityIndex) {
		// Any non-negative override, including 0, is returned as it is without computing points.
		final double targetValue = individualTargets.getIndividualTargetWw();
		if (targetValue >= 0) {
			return targetValue;
		}

		if (WwPointsSystem.FLEXPOINTS.equals(wwPointsSystem)) {
			// base points depend on gender, age, body weight and height
			final int maleAdd = Gender.MALE.equals(gender) ? 15 : 7;
			int basePoints = maleAdd;

			// Ages up to 17 add nothing; the other bands add 5, 4, 3, 2 or 1 as age rises.
			if (age > 17) {
				if (age < 21) {
					basePoints += 5;
				} else if (age < 36) {
					basePoints += 4;
				} else if (age < 51) {
					basePoints += 3;
				} else if (age < 65) {
					basePoints += 2;
				} else {
					basePoints += 1;
				}
			}
			// pro 10 kg Körpergewicht → 1 Basispunkt
			basePoints += (int) bodyWeightKg / 10;
			// wer weniger als 160 cm groß ist → 1 Basispunkt
			// wer mindestens 160 cm groß ist → 2 Basispunkte
			basePoints += heightCm < 160.0 ? 1 : 2;

			// energy per kg body weight
			final double calPerKg = dailyEnergy / bodyWeightKg;
			// extra points from 3.125 per kg body weight on
			if (calPerKg >= 2500 / 800.) {
				// The weight term casts bodyWeightKg to int before dividing, so 78.9 kg gives 78 /
				// 10 = 7. This bonus starts at 2500 / 800 = 3.125 energy per kg; for example 10.0
				// gives (10 - 2.5) / 1.25 + 0.5 = 6.5, truncated to 6.
				basePoints += (int) ((calPerKg - 2.5) / 1.25 + 0.5);
			}
			// Any non-negative activity index adds the same 4 points, whatever its size.
			if (wwPhysicalActivityIndex >= 0) {
				// add four bonus points for physical activity.
				basePoints += 4;
			}
			// The int sum is widened to double by the return type.
			return basePoints;
		} 
		// after this point, POINTS is assumed to be the target audience

		// Men: (864 - 9,72 * Alter) + PAL * (14,2 * Gewicht + 5,03 * Größe), PAL 1,12
		// Women: (387 - 7,31 * Alter) + PAL * (10,9 * Gewicht + 6,607 * Größe), PAL 1,14
		final double energy;
		// Any gender other than MALE uses the female formula. Example: a 30-year-old male of 80 kg
		// and 180 cm gives 572.4 + 1.12 * 2041.4 ≈ 2858.8.
		if (Gender.MALE.equals(gender)) {
			// men
			energy = (864 - 9.72 * age) + 1.12 * (14.2 * bodyWeightKg + 5.03 * heightCm);
		} else {
			// anyone other than men is assumed to be a woman
			energy = (387 - 7.31 * age) + 1.14 * (10.9 * bodyWeightKg + 6.607 * heightCm);
		}

		// multiply the energy with 0.9, add 200, subtract 1000 and clip the
		// result to be at least 1000
		final double result = Math.max(1000, energy * 0.9 + 200 - 1000);
		// Continuing the example: max(1000, 2858.8 * 0.9 - 800) ≈ 1772.9, and 1772.9 / 35 - 11 ≈
		// 39.65 points.
		double resultPoints = 0;
		// result per day should be between 26 and 71 points
		resultPoints = result / 35 - 11;
		// The 1000 floor alone would give 1000 / 35 - 11 ≈ 17.6, so the lower clamp to 26 decides
		// small results; 71 is reached once the result passes 2870.
		if (resultPoints < 26) {
			// lower bound
			resultPoints = 26;
		} else if (resultPoints > 71) {
			// upper bound
			resultPoints = 71;
		}

		// extra points for a high energy intake per kg body weight
		final double energyPerKg = dailyEnergy / bodyWeightKg;
		// Two slopes: from 6.875 per kg on, each 0.625 adds a point, below that each 1.25 does,
		// and under 3.125 nothing is added. Both formulas give 3.5 at 6.875, so the bonus has no
		// jump there.
		if (energyPerKg >= 6.875) {
			resultPoints += (energyPerKg - 4.6875) / 0.625;
		} else if (energyPerKg >= 3.125) {
			resultPoints += (energyPerKg - 2.5) / 1.25;
		}

		// Any non-negative activity index adds 6 points here.
		if (wwPhysicalActivityIndex >= 0) {
			// add six bonus points for physical activity.
			resultPoints += 6;
		}

		// Adding 0.5 before truncating rounds half up for these positive values; 39.65 becomes 40,
		// returned as a double.
		return (int) (resultPoints + 0.5);
	}

	public double getZinc() {
		double targetValue = individualTargets.getIndividualTarget(FoodValueIndices.INDEX_ZINC);
		if (targetValue < 0) {
			if (Gender.MALE.equals(gender)) {
				targetValue = zincMale[ageGroupIndex];
			} else {
				targetValue = zincFemale[ageGroupIndex];
			}
		}
		return targetValue;
	}

	/**
	 * Without an override, minors, pregnant and nursing users get 0, FEMALE gets 10 and every
	 * other gender 20.
	 */
	public double getAlcohol() {
		double targetValue = individualTargets.getIndividualTarget(FoodValueIndices.INDEX_ALCOHOL);
		if (targetValue < 0) {
			// only adults should drink and not during pregnancy or nursing
			if (age < 18 || pregnant || nursing) {
				targetValue = 0.0;
			} else if (Gender.FEMALE.equals(gender)) {
				targetValue = 10.0;
			} else {
				targetValue = 20.0;
			}
		}
		return targetValue;
	}

	/**
	 * Carbohydrate target divided into portions of 12; getCarbTenthPortion uses 10 instead.
	 */
	public double getCarbPortion() {
		return getCarb() / 12;
	}

	public double getCalcium() {
		double targetValue = individualTargets.getIndividualTarget(FoodValueIndices.INDEX_CALCIUM);
		if (targetValue < 0) {
			targetValue = calcium[ageGroupIndex];
		}
		return targetValue;
	}

	/**
	 * Example: 1800 base plus 200 training at 50 percent gives 2000 * 0.5 / 4.1 ≈ 243.9. With an
	 * override and the training flag set, only the training share 200 * 0.5 / 4.1 ≈ 24.4 is added
	 * to it.
	 */
	public double getCarb() {
		final double percentage = energyDistribution.getCarbPercentage();
		double targetValue = individualTargets.getIndividualTarget(FoodValueIndices.INDEX_CARB);
		if (targetValue < 0) {
			targetValue = (baseEnergy + trainingEnergy) * (percentage / 100) / 4.1;
		} else if (individualTargets.isIndividualTrainingFlag()) {
			targetValue += trainingEnergy * (percentage / 100) / 4.1;
		}
		return targetValue;
	}

	public double getChlorine() {
		double targetValue = individualTargets.getIndividualTarget(FoodValueIndices.INDEX_CHLORINE);
		if (targetValue < 0) {
			targetValue = chlorine[ageGroupIndex];
		}
		return targetValue;
	}

	public double getCholesterol() {
		double targetValue = individualTargets.getIndividualTarget(FoodValueIndices.INDEX_CHOLESTEROL);
		if (targetValue < 0) {
			// Fixed default that does not depend on age, gender or energy.
			targetValue = 300;
		}
		return targetValue;
	}

	/**
	 * Returns base energy only; training energy is not added here, unlike the macronutrient
	 * getters.
	 */
	public double getEnergy() {
		double targetValue = individualTargets.getIndividualTarget(FoodValueIndices.INDEX_ENERGY);
		if (targetValue < 0) {
			targetValue = baseEnergy;
		}
		return targetValue;
	}

	/**
	 * Same scheme as getCarb but divides by 9.3 energy per gram of fat; for example 2000 at 30
	 * percent gives ≈ 64.5.
	 */
	public double getFat() {
		final double percentage = energyDistribution.getFatPercentage();
		double targetValue = individualTargets.getIndividualTarget(FoodValueIndices.INDEX_FAT);
		if (targetValue < 0) {
			targetValue = (baseEnergy + trainingEnergy) * (percentage / 100) / 9.3;
		} else if (individualTargets.isIndividualTrainingFlag()) {
			targetValue += trainingEnergy * (percentage / 100) / 9.3;
		}
		return targetValue;
	}

	public double getFiber() {
		double targetValue = individualTargets.getIndividualTarget(FoodValueIndices.INDEX_FIBER);
		if (targetValue < 0) {
			targetValue = fiber[ageGroupIndex];
		}
		return targetValue;
	}

	public double getFolicAcid() {
		double targetValue = individualTargets.getIndividualTarget(FoodValueIndices.INDEX_FOLIC_ACID);
		if (targetValue < 0) {
			targetValue = folicAcid[ageGroupIndex];
		}
		return targetValue;
	}

	public double getIodine() {
		double targetValue = individualTargets.getIndividualTarget(FoodValueIndices.INDEX_IODINE);
		if (targetValue < 0) {
			targetValue = iodine[ageGroupIndex];
		}
		return targetValue;
	}

	public double getIron() {
		double targetValue = individualTargets.getIndividualTarget(FoodValueIndices.INDEX_IRON);
		if (targetValue < 0) {
			if (Gender.MALE.equals(gender)) {
				targetValue = ironMale[ageGroupIndex];
			} else {
				targetValue = ironFemale[ageGroupIndex];
			}
		}
		return targetValue;
	}

	/**
	 * Carbohydrate target divided into tenths.
	 */
	public double getCarbTenthPortion() {
		return getCarb() / 10;
	}

	public double getMagnesium() {
		double targetValue = individualTargets.getIndividualTarget(FoodValueIndices.INDEX_MAGNESIUM);
		if (targetValue < 0) {
			if (Gender.MALE.equals(gender)) {
				targetValue = magnesiumMale[ageGroupIndex];
			} else {
				targetValue = magnesiumFemale[ageGroupIndex];
			}
		}
		return targetValue;
	}

	public double getMonounsaturatedFat() {
		// Monounsaturated fat gets half the fat percentage; 30 percent fat gives 15 percent of the
		// energy.
		final double percentage = energyDistribution.getFatPercentage() / 2.0;
		double targetValue = individualTargets.getIndividualTarget(FoodValueIndices.INDEX_MUFA);
		if (targetValue < 0) {
			targetValue = (baseEnergy + trainingEnergy) * (percentage / 100) / 9.3;
		} else if (individualTargets.isIndividualTrainingFlag()) {
			targetValue += trainingEnergy * (percentage / 100) / 9.3;
		}
		return targetValue;
	}

	public double getSodium() {
		double targetValue = individualTargets.getIndividualTarget(FoodValueIndices.INDEX_NATRIUM);
		if (targetValue < 0) {
			targetValue = sodium[ageGroupIndex];
		}
		return targetValue;
	}

	public double getOxalicAcid() {
		double targetValue = individualTargets.getIndividualTarget(FoodValueIndices.INDEX_OXALIC_ACID);
		if (targetValue < 0) {
			// Scales with the defaulted body weight: 75 kg gives 66.75.
			targetValue = bodyWeightKg * 0.89;
		}
		return targetValue;
	}

	public double getPhosphorus() {
		double targetValue = individualTargets.getIndividualTarget(FoodValueIndices.INDEX_PHOSPHOR);
		if (targetValue < 0) {
			targetValue = phosphorus[ageGroupIndex];
		}
		return targetValue;
	}

	public double getPotassium() {
		double targetValue = individualTargets.getIndividualTarget(FoodValueIndices.INDEX_POTASSIUM);
		if (targetValue < 0) {
			targetValue = potassium[ageGroupIndex];
		}
		return targetValue;
	}

	public double getProtein() {
		final double percentage = energyDistribution.getProteinPercentage();
		double targetValue = individualTargets.getIndividualTarget(FoodValueIndices.INDEX_PROTEIN);
		if (targetValue < 0) {
			targetValue = (baseEnergy + trainingEnergy) * (percentage / 100) / 4.1;
		} else if (individualTargets.isIndividualTrainingFlag()) {
			targetValue += trainingEnergy * (percentage / 100) / 4.1;
		}
		return targetValue;
	}

	public double getPolyunsaturatedFat() {
		// This is already a fraction, not a percentage, so the later formula does not divide by
		// 100; 30 percent fat gives 30 * 4 / 1500 = 0.08.
		final double percentage = energyDistribution.getFatPercentage() * 4.0 / 1500.0;
		double targetValue = individualTargets.getIndividualTarget(FoodValueIndices.INDEX_PUFA);
		if (targetValue < 0) {
			targetValue = (baseEnergy + trainingEnergy) * percentage / 9.3;
		} else if (individualTargets.isIndividualTrainingFlag()) {
			targetValue += trainingEnergy * percentage / 9.3;
		}
		return targetValue;
	}

	public double getPurine() {
		double targetValue = individualTargets.getIndividualTarget(FoodValueIndices.INDEX_PURINE);
		if (targetValue < 0) {
			// Fixed default that does not depend on the user.
			targetValue = 166.666666667;
		}
		return targetValue;
	}

	public double getSaturatedFat() {
		// A fraction equal to one third of the fat share; 30 percent fat gives 0.1 of the energy.
		final double percentage = energyDistribution.getFatPercentage() / 300.0;
		double targetValue = individualTargets.getIndividualTarget(FoodValueIndices.INDEX_SFA);
		if (targetValue < 0) {
			targetValue = (baseEnergy + trainingEnergy) * percentage / 9.3;
		} else if (individualTargets.isIndividualTrainingFlag()) {
			targetValue += trainingEnergy * percentage / 9.3;
		}
		return targetValue;
	}

	public double getSugar() {
		// Sugar is capped at 10 percent of energy: carbs at 50 percent give 0.10, carbs at 8
		// percent give 0.08.
		final double percentage = Math.min(energyDistribution.getCarbPercentage() / 100.0, 0.10);
		double targetValue = individualTargets.getIndividualTarget(FoodValueIndices.INDEX_SUGAR);
		if (targetValue < 0) {
			targetValue = (baseEnergy + trainingEnergy) * percentage / 4.1;
		} else if (individualTargets.isIndividualTrainingFlag()) {
			targetValue += trainingEnergy * percentage / 4.1;
		}
		return targetValue;
	}

	/**
	 * Like the other gendered vitamins, every gender other than MALE reads the female array.
	 */
	public double getVitaminA() {
		double targetValue = individualTargets.getIndividualTarget(FoodValueIndices.INDEX_VITAMIN_A);
		if (targetValue < 0) {
			if (Gender.MALE.equals(gender)) {
				targetValue = vitaminAMale[ageGroupIndex];
			} else {
				targetValue = vitaminAFemale[ageGroupIndex];
			}
		}
		return targetValue;

	}

}
