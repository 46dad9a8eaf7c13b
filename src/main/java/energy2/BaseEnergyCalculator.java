package energy2;

import android.content.Context;

import org.calnenia.ccnf.common.io.prefs.BasalMetabolicRateAlgorithm;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.Gender;

/**
 * Computes the basic energy needs (basal metabolic rate, kcal per day) from the user's profile with the
 * algorithm chosen in the settings.
 */
public abstract class BaseEnergyCalculator {

	/**
	 * @param context
	 *        the context to read the settings with, mustn't be null
	 * @param prefs
	 *        the preferences, mustn't be null
	 * @param bodyWeightKg
	 *        the body weight in kg; zero or less counts as 75 kg
	 * @return the basal metabolic rate in kcal, never negative
	 */
	public static double computeBaseEnergy(final Context context, final CcnfPreferences prefs,
			final double bodyWeightKg) {
		final double weightKg = bodyWeightKg <= 0 ? 75.0 : bodyWeightKg;
		final boolean male = !Gender.FEMALE.equals(prefs.getGender(context));
		final int age = Math.max(0, prefs.getUserAge(context));
		final double heightCm = Math.max(0.0, prefs.getHeightCm(context));
		BasalMetabolicRateAlgorithm algorithm = prefs.getBasalMetabolicRateAlgorithm(context);
		if (algorithm == null) {
			algorithm = BasalMetabolicRateAlgorithm.HARRIS_BENEDICT_1984;
		}
		final double result;
		switch (algorithm) {
			case HARRIS_BENEDICT_1919:
				result = harrisBenedict1919(male, weightKg, heightCm, age);
				break;
			case HARRIS_BENEDICT_BROCA_INDEX_ADAPTION:
				result = harrisBenedict1984(male, brocaAdaptedWeight(weightKg, heightCm), heightCm, age);
				break;
			case MIFFLIN_STJEOR:
				result = mifflinStJeor(male, weightKg, heightCm, age);
				break;
			case MIFFLIN_STJEOR_BROCA_INDEX_ADAPTION:
				result = mifflinStJeor(male, brocaAdaptedWeight(weightKg, heightCm), heightCm, age);
				break;
			case MIFFLIN_STJEOR_LEAN_BODY_MASS:
				// lean body mass in place of the body weight
				result = mifflinStJeor(male, leanBodyMass(male, weightKg, heightCm), heightCm, age);
				break;
			case KATCH_MCARDLE:
				result = 370.0 + 21.6 * leanBodyMass(male, weightKg, heightCm);
				break;
			case CUNNINGHAM:
				result = 500.0 + 22.0 * leanBodyMass(male, weightKg, heightCm);
				break;
			case HARRIS_BENEDICT_1984:
			default:
				result = harrisBenedict1984(male, weightKg, heightCm, age);
				break;
		}
		return Math.max(0.0, result);
	}

	private static double harrisBenedict1919(final boolean male, final double weightKg, final double heightCm,
			final int age) {
		if (male) {
			return 66.473 + 13.7516 * weightKg + 5.0033 * heightCm - 6.755 * age;
		}
		return 655.0955 + 9.5634 * weightKg + 1.8496 * heightCm - 4.6756 * age;
	}

	private static double harrisBenedict1984(final boolean male, final double weightKg, final double heightCm,
			final int age) {
		if (male) {
			return 88.362 + 13.397 * weightKg + 4.799 * heightCm - 5.677 * age;
		}
		return 447.593 + 9.247 * weightKg + 3.098 * heightCm - 4.330 * age;
	}

	private static double mifflinStJeor(final boolean male, final double weightKg, final double heightCm,
			final int age) {
		return 10.0 * weightKg + 6.25 * heightCm - 5.0 * age + (male ? 5.0 : -161.0);
	}

	/**
	 * Above the Broca normal weight (height in cm minus 100), only a quarter of the excess weight counts.
	 */
	private static double brocaAdaptedWeight(final double weightKg, final double heightCm) {
		final double brocaWeight = heightCm - 100.0;
		if (brocaWeight <= 0 || weightKg <= brocaWeight) {
			return weightKg;
		}
		return brocaWeight + (weightKg - brocaWeight) * 0.25;
	}

	/**
	 * Lean body mass estimated from weight and height (Boer).
	 */
	private static double leanBodyMass(final boolean male, final double weightKg, final double heightCm) {
		final double lbm = male ? 0.407 * weightKg + 0.267 * heightCm - 19.2
				: 0.252 * weightKg + 0.473 * heightCm - 48.3;
		return lbm > 0 ? lbm : weightKg;
	}
}
