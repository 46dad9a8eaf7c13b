package activity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.JobActivity;
import org.calnenia.ccnf.common.io.data.JobActivityRate;

/**
 * Energy of a day's job activity: the rate's additional MET value times the body weight (kg) times the hours
 * of a working day.
 */
public abstract class EnergyRates {

	/**
	 * Hours of a working day.
	 */
	static final double WORKING_HOURS = 8.0;

	/**
	 * Body weight used when none is known.
	 */
	static final double DEFAULT_WEIGHT_KG = 75.0;

	/**
	 * @param rate
	 *        the job activity rate, null counts as none
	 * @param weightKg
	 *        the body weight in kg
	 * @return the energy in kcal
	 */
	public static double computeEnergy(final JobActivityRate rate, final double weightKg) {
		if (rate == null) {
			return 0.0;
		}
		return rate.getAdditionalMetFactor() * weightKg * WORKING_HOURS;
	}

	public static double energyFor(final JobActivityRate rate, final double weightKg) {
		return computeEnergy(rate, weightKg);
	}

	public static double getJobActivityEnergy(final JobActivityRate rate, final double weightKg) {
		return computeEnergy(rate, weightKg);
	}

	/**
	 * Computes the job activity energy of each day that has a job activity.
	 *
	 * @param jobActivities
	 *        the job activities ({@link JobActivity}), mustn't be null
	 * @param weightMap
	 *        the body weights ({@link BodyWeight}) by date; a day without one counts with 75 kg
	 * @return the energy in kcal by date ({@link DateNoTime}); the first activity of a day counts
	 */
	public static Map<DateNoTime, Double> computeEnergyPerDay(final List jobActivities, final Map weightMap) {
		final Map<DateNoTime, Double> result = new HashMap<>();
		for (final Object item : jobActivities) {
			final JobActivity jobActivity = (JobActivity) item;
			final DateNoTime date = jobActivity.getDate();
			if (date == null || result.containsKey(date)) {
				continue;
			}
			double weightKg = DEFAULT_WEIGHT_KG;
			final Object weight = weightMap == null ? null : weightMap.get(date);
			if (weight instanceof BodyWeight && ((BodyWeight) weight).getWeightKg() > 0) {
				weightKg = ((BodyWeight) weight).getWeightKg();
			}
			final JobActivityRate rate = JobActivityRate.getJobActivityRateForId(jobActivity.getJobActivityRateId());
			result.put(date, computeEnergy(rate, weightKg));
		}
		return result;
	}
}
