package energy2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.util.AbstractDbAccessingActivity;
import org.calnenia.ccnf.common.io.data.JobActivity;
import org.calnenia.ccnf.common.io.data.JobActivityRate;
import org.calnenia.ccnf.common.io.data.JobActivityStatisticsSummary;
import org.calnenia.ccnf.common.io.prefs.ActivityRate;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.Gender;

import activity.EnergyRates;

/**
 * Computes the total energy for job activities. This takes all logged activities into account but also
 * interpolates energy consumption for days without logged activities from the user's activity rate and profile.
 */
public abstract class JobActivityEnergy {

	/**
	 * Computes a statistics summary for the given list of job activities: interpolates virtual activities by using
	 * activity rate & profile settings, if applicable.
	 *
	 * @param activity
	 *        the activity owning this algorithm, mustn't be null
	 * @param weightKg
	 *        the user's body weight in kg
	 * @param startDate
	 *        the start date of the period whose data is in the energy map, mustn't be null
	 * @param endDate
	 *        the end date of the period whose data is in the energy map, mustn't be null
	 * @param energyMap
	 *        map to take energy values from
	 * @param jobActivities
	 *        the list of a user's job activities between startDate and endDate, or null if no activities are known
	 *        for the given time span
	 * @return the summary (minimum: startDate != null, endDate != null, energy value, days in [0..n])
	 */
	public static JobActivityStatisticsSummary buildStatisticsSummary(
			final AbstractDbAccessingActivity activity, final double weightKg, final DateNoTime startDate,
			final DateNoTime endDate, final Map energyMap, final List jobActivities) {

		if (null == activity) {
			throw new IllegalArgumentException("activity was null");
		}
		if (null == startDate) {
			throw new IllegalArgumentException("startDate was null");
		}
		if (null == endDate) {
			throw new IllegalArgumentException("endDate was null");
		}

		final JobActivityStatisticsSummary summary = new JobActivityStatisticsSummary();
		summary.setStartDate(startDate);
		summary.setEndDate(endDate);

		// Both ends are inclusive, so equal start and end dates give 1 day, and a start-to-end
		// span six days apart gives 7.
		final int sumDays = DateUtil.getDateDifferenceInDays(startDate.toDate(), endDate.toDate()) + 1;

		// Algorithm steps:
		// 1. Add energy from days with logged activities.
		// 2. Count the days without logged activities that may be interpolated (up to the sports date).
		// 3. Use energy from activity rate and profile for these days.

		final CcnfPreferences prefs = activity.getAppContext().getPreferences();
		final Set daysWithActivity = new HashSet();
		final Map energyPerDay;
		if (null == jobActivities) {
			energyPerDay = null;
		} else {
			energyPerDay = EnergyRates.computeEnergyPerDay(jobActivities, energyMap);
		}
		// energyPerDay is null exactly when jobActivities is null, so this guard also protects the
		// iterator call.
		if (null != energyPerDay) {
			final Iterator iter = jobActivities.iterator();
			while (iter.hasNext()) {
				final JobActivity jia = (JobActivity) iter.next();
				final DateNoTime date = jia.getDate();
				final Double kcal = (Double) energyPerDay.get(date);
				if ((null != kcal) && !daysWithActivity.contains(formatDate(date))) {
					final double energyKcal = kcal.doubleValue();
					// Non-positive energy adds nothing, but the date is still recorded below as a
					// logged day and excluded from interpolation.
					if (energyKcal > 0.0) {
						summary.setEnergy(summary.getEnergy() + energyKcal);
					}
				}
				// Days are keyed by their formatted string, so several activities on the same date
				// count as one logged day.
				daysWithActivity.add(formatDate(date));
			}
		}
		summary.setDays(daysWithActivity.size());
		if (daysWithActivity.size() < sumDays) {
			// some days without logged activities -> count the ones to interpolate
			int daysBeforeSportsDate = 0;
			final ActivityRate actRate = prefs.getActivityRate(activity);
			if (null != actRate) {
				// interpolate only days before the sports activity date
				final DateNoTime sportsActDate = prefs.getSportsDate(activity);
				// A sports date before the start leaves daysBeforeSportsDate at 0, so no days are
				// interpolated and the summary keeps only the logged days.
				if (sportsActDate.before(startDate.toDate())) {
					// sports date < start date -> nothing to interpolate
				} else if (sportsActDate.before(endDate.toDate())) {
					// sports date is between start and end date -> count days between start and sports date
					// where no activities are logged as virtual days
					DateNoTime curDate = startDate;
					// This counts unlogged days from the start up to the sports date, including
					// the sports date itself.
					while (!sportsActDate.before(curDate.toDate())) {
						if (!daysWithActivity.contains(formatDate(curDate))) {
							daysBeforeSportsDate++;
						}
						// Advancing by calendar day, not by a fixed number of milliseconds, keeps
						// curDate on whole days across daylight-saving changes.
						final Calendar cal = Calendar.getInstance();
						cal.setTime(curDate.toDate());
						cal.add(Calendar.DATE, 1);
						curDate = new DateNoTime(cal.getTime());
					}
					// never more virtual days than days without logged activities
					daysBeforeSportsDate = Math.min(daysBeforeSportsDate, sumDays - daysWithActivity.size());
				} else {
					// sports date >= end date -> all days without logged activities are virtual days
					daysBeforeSportsDate = sumDays - daysWithActivity.size();
				}
			}
			if (daysBeforeSportsDate > 0) {
				// energy for the virtual days from the profile + activity rate
				final Gender gender = prefs.getGender(activity);
				final int age = prefs.getUserAge(activity);
				final double heightCm = prefs.getHeightCm(activity);
				// A missing gender or a negative age or height skips interpolation, so the days
				// stay at the logged count.
				if ((gender != null) && (age >= 0) && (heightCm >= 0.0)) {
					double baseMetabKcal = 0;
					if (Gender.MALE.equals(gender)) {
						// Worked example for a male with weight 80 kg, height 180 cm and age 30:
						// 66.473 + 1100.128 + 900.594 - 203.25 = 1863.945 kcal, which MODERATE
						// (0.55) scales to about 1025.2 kcal per virtual day.
						baseMetabKcal = 66.473 + 13.7516 * weightKg + 5.0033 * heightCm - 6.775 * age;
					} else {
						baseMetabKcal = 655.0955 + 9.5634 * weightKg + 1.8496 * heightCm - 4.6756 * age;
					}
					if (baseMetabKcal > 0.0) {
						double factor;
						switch (actRate) {
							case LIGHT:
								factor = 0.375;
								break;
							case MODERATE:
								factor = 0.55;
								break;
							case HEAVY:
								factor = 0.725;
								break;
							case VERY_HEAVY:
								factor = 0.9;
								break;
							default:
								// Any rate other than the four listed falls back to the lowest
								// factor.
								factor = 0.2;
								break;
						}
						baseMetabKcal *= factor;
						// Only one supplement is ever added: pregnant wins over partly nursing,
						// which wins over nursing.
						if (Gender.FEMALE.equals(gender)) {
							if (prefs.isUserPregnant(activity)) {
								baseMetabKcal += 300.0;
							} else if (prefs.isUserPartlyNursing(activity)) {
								baseMetabKcal += 250.0;
							} else if (prefs.isUserNursing(activity)) {
								baseMetabKcal += 500.0;
							}
						}
						summary.setEnergy(summary.getEnergy() + (daysBeforeSportsDate * baseMetabKcal));
						// The virtual days are added to the day count only when positive energy
						// was actually added for them.
						summary.setDays(daysWithActivity.size() + daysBeforeSportsDate);
					}
				}
			}
		}
		return summary;
	}

	/**
	 * Loads a daily summary and then delivers it.
	 *
	 * @param context
	 *        the context owning this operation, mustn't be null
	 * @param appContext
	 *        the current application context
	 * @param callback
	 *        the callback to deliver, mustn't be null
	 * @param weightKg
	 *        the user's body weight in kg
	 * @param date
	 *        the date to load, mustn't be null
	 */
	public static void loadDailyEnergy(final Context context, final ICcnfAppContext appContext,
			final IDataAccessCallback callback, final double weightKg, final DateNoTime date) {
		if (null == context) {
			throw new IllegalArgumentException("context was null");
		}
		if (callback == null) {
			throw new IllegalArgumentException("callback was null");
		}
		if (date == null) {
			throw new IllegalArgumentException("date was null");
		}

		final AbstractDbAccessingActivity dbActivity;
		// Contexts that are not database activities pass null to the data access layer.
		if (context instanceof AbstractDbAccessingActivity) {
			dbActivity = (AbstractDbAccessingActivity) context;
		} else {
			dbActivity = null;
		}

		appContext.getDataAccess().getJobActivity(dbActivity, new IDataAccessCallback() {

			public void onActivityLoaded(JobActivity jobAct) {
				deliverEnergySummary(context, appContext, callback, weightKg, jobAct, date);
			}

			@Override
			public void onCancelled() {
				callback.onCancelled();
			}

			@Override
			public void onFailure(IDataAccessError failure) {
				callback.onFailure(failure);
			}

			@Override
			public void onSuccess(Object data) {
				onActivityLoaded((JobActivity) data);
			}

			@Override
			public boolean callOnSuccessFromUiThread() {
				// The loader may answer on a worker thread; computeAndDeliver then decides whether
				// to switch to the UI thread for the outer callback.
				return false;
			}

		}, date);
	}

	/**
	 * Delivers the energy summary for a given date: uses the job activity if there is one, else interpolates the
	 * energy from the activity rate and profile.
	 *
	 * @param context
	 *        the context owning this operation, mustn't be null
	 * @param appContext
	 *        the current application context
	 * @param callback
	 *        the callback to deliver, mustn't be null
	 * @param weightKg
	 *        the user's body weight in kg
	 * @param activity
	 *        the activity to use, may be null
	 * @param date
	 *        the date to use, mustn't be null
	 */
	public static void deliverEnergySummary(final Context context, final ICcnfAppContext appContext,
			final IDataAccessCallback callback, final double weightKg, final JobActivity activity, final DateNoTime date) {
		if (null == context) {
			throw new IllegalArgumentException("context was null");
		}
		if (null == callback) {
			throw new IllegalArgumentException("callback was null");
		}
		if (null == date) {
			throw new IllegalArgumentException("date was null");
		}

		final JobActivityStatisticsSummary summary = new JobActivityStatisticsSummary();
		summary.setStartDate(date);
		summary.setEndDate(date);
		// The day count is 1 even if no energy can be determined, in which case the energy keeps
		// the summary's initial value.
		summary.setDays(1);
		computeAndDeliver(context, callback, activity, summary, weightKg, date, appContext.getPreferences());
	}

	/**
	 * Builds the day.month.year key without zero padding; Calendar months are 0-based, hence +1.
	 * Uses the default time zone.
	 */
	private static String formatDate(final DateNoTime date) {
		final Calendar cal = Calendar.getInstance();
		cal.setTime(date.toDate());
		final StringBuilder sb = new StringBuilder();
		sb.append(cal.get(Calendar.DAY_OF_MONTH)).append('.').append((cal.get(Calendar.MONTH) + 1)).append('.').append(
				cal.get(Calendar.YEAR));

		return sb.toString();
	}

	private static void computeAndDeliver(final Context context, final IDataAccessCallback callback,
			final JobActivity activity, final JobActivityStatisticsSummary summary, final double weightKg,
			final DateNoTime date, final CcnfPreferences prefs) {
		final JobActivityRate jobAct;
		if (activity == null) {
			jobAct = null;
		} else {
			jobAct = JobActivityRate.getJobActivityRateForId(activity.getJobActivityRateId());
		}
		if (null == jobAct) {
			final ActivityRate actRate = prefs.getActivityRate(context);
			final DateNoTime sportsDate = prefs.getSportsDate(context);
			// This interpolates only when the date is on or before the sports date, so the sports
			// date itself still gets profile energy here.
			if ((null == actRate) || sportsDate.before(date.toDate())) {
				// no activity rate or stop interpolating
			} else {
				// energy from profile + act rate
				final Gender gender = prefs.getGender(context);
				final int age = prefs.getUserAge(context);
				final double heightCm = prefs.getHeightCm(context);
				if ((gender != null) && (age >= 0) && (heightCm >= 0.0)) {
					double baseMetabKcal = 0;
					if (Gender.MALE.equals(gender)) {
						baseMetabKcal = 66.473 + 13.7516 * weightKg + 5.0033 * heightCm - 6.775 * age;
					} else {
						baseMetabKcal = 655.0955 + 9.5634 * weightKg + 1.8496 * heightCm - 4.6756 * age;
					}
					if (baseMetabKcal > 0.0) {
						double factor;
						switch (actRate) {
							case LIGHT:
								factor = 0.375;
								break;
							case MODERATE:
								factor = 0.55;
								break;
							case HEAVY:
								factor = 0.725;
								break;
							case VERY_HEAVY:
								factor = 0.9;
								break;
							default:
								factor = 0.2;
								break;
						}
						baseMetabKcal *= factor;
						if (Gender.FEMALE.equals(gender)) {
							if (prefs.isUserPregnant(context)) {
								baseMetabKcal += 300.0;
							} else if (prefs.isUserPartlyNursing(context)) {
								baseMetabKcal += 250.0;
							} else if (prefs.isUserNursing(context)) {
								baseMetabKcal += 500.0;
							}
						}
						// A single day, so the value replaces rather than adds to the energy.
						summary.setEnergy(baseMetabKcal);
					}
				}
			}
		} else {
			final double energyFromJobAct = EnergyRates.computeEnergy(jobAct, weightKg);
			// Non-positive job energy leaves the summary's initial energy untouched.
			if (energyFromJobAct > 0.0) {
				summary.setEnergy(energyFromJobAct);
			}
		}
		// call success back from UI thread if appropriate
		if (callback.callOnSuccessFromUiThread()
				&& (Looper.getMainLooper().getThread() != Thread.currentThread())) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					callback.onSuccess(summary);
				}
			});
		} else {
			callback.onSuccess(summary);
		}
	}
}
