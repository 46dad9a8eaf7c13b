/*
 * Estimates the energy of a training session from the sport's MET value or its hourly rate, and
 * checks whether a submitted kilocalorie value matches that estimate.
 */
package app.dataload;

import android.content.Context;
import android.util.Log;

import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.data.Training;

public abstract class TrainingEnergyCalculator {

	public static double calculateSportKcal(final Sport sport, final int durationInMinutes, final double weightInKg, boolean deductRmr) {
		if (sport == null) {
			throw new IllegalArgumentException("sport was null");
		}
		if (durationInMinutes < 0) {
			throw new IllegalArgumentException("duration was negative");
		}
		if (weightInKg <= 0.0d) {
			return -1.0d;
		}

		final double met = sport.getMet();
		if (met > 0.0d) {
			// Computes MET × kg × hours. With deductRmr, 1 is taken off the MET, not below 0.
			// Example: MET 8, 70 kg, 30 min, deductRmr gives 7 × 70 × 0.5 = 245 kcal.
			return (deductRmr ? Math.max(met - 1d, 0d) : met) * weightInKg * (durationInMinutes / 60.0d);
		} else {
			// Without a positive MET, the fixed hourly rate is used, ignoring weight and
			// deductRmr. For example, 600 kcal per hour for 20 min gives 200.
			return sport.getKcalPerHour() * (durationInMinutes / 60.0d);
		}
	}

	public static boolean matchesTrainingEnergy(final Context context, final Training training,
			final double submittedKcal, final double weight, boolean deductRmr) {
		if (context == null) {
			throw new IllegalArgumentException("context was null");
		}
		if (training == null) {
			throw new IllegalArgumentException("training was null");
		}
		final Sport sport = training.getSport();
		if (sport == null) {
			Log.e("TrainingEnergyCalculator",
			        "No sport for ID " + training.getSportId() + " found.");
			return false;
		}
		final double kcal = calculateSportKcal(sport, training.getDuration(), weight, deductRmr);
		// Only a positive submission within 0.6 of the estimate matches. With an estimate of 245,
		// 245.5 matches and 245.6 does not. The -1 estimate never matches.
		return (submittedKcal > 0.0d) && (Math.abs(kcal - submittedKcal) < 0.6d);
	}

}
