package energy2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.util.AbstractDbAccessingActivity;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.data.Training;
import org.calnenia.ccnf.common.io.data.TrainingStatisticsSummary;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.Meal;
import org.calnenia.ccnf.common.io.prefs.MealConfig;

import app.dataload.BodyWeightLoader;
import app.dataload.TrainingEnergyCalculator;

/**
 * Static helpers that sum training energy, duration, distance and active days, either directly or
 * after loading the body weight for each day of a period.
 */
public abstract class TrainingStatistics {

    /**
     * Adds one training to the running summary. Energy counts only when positive, and the part
     * synced to Google Health is tracked separately as a share of that total. A training with zero
     * energy still adds its duration, distance and day.
     */
    private static void accumulateTraining(Training training, double energy, TrainingStatisticsSummary result, Set<String> activeDays) {
        if (energy > 0) {
            result.setEnergy(result.getEnergy() + energy);
            final SecondaryServerStatus secondaryServerStatus = training.getSecondaryServerStatus();
            if (SecondaryServerStatus.GOOGLE_HEALTH_SYNCED.equals(secondaryServerStatus)) {
                result.setGarmeRaEnergy(result.getGarmeRaEnergy() + energy);
            }
        }
        final int trainingDuration = training.getDuration();
        if (trainingDuration > 0) {
            result.setDuration(result.getDuration() + trainingDuration);
        }
        final double distance = training.getDistance();
        if (distance > 0.0) {
            result.setDistance(result.getDistance() + distance);
        }
        final Calendar cal = Calendar.getInstance();
        cal.setTime(training.getDate().toDate());
        // The key uses the default time zone and a one-based month, so each calendar day maps to
        // one string and the set ends up counting distinct days.
        final String day = cal.get(Calendar.DAY_OF_MONTH) + "." + (cal.get(Calendar.MONTH) + 1) + "." + cal.get(Calendar.YEAR);
        activeDays.add(day);
    }

    /**
     * Calculate the training energy of a list of trainings
     *
     * @param context     the context for the statistics (important for preferences)
     * @param trainings   the trainings
     * @param weight      the weight to use as basis in kg
     * @param preferences the user preferences
     * @return the energy used in trainings in kCal
     */
    public static double totalTrainingEnergy(final Context context, final List<? extends IIdProvider> trainings, final double weight, final CcnfPreferences preferences) {
        if (context == null) {
            throw new IllegalArgumentException("context was null");
        }

        if (trainings == null || trainings.isEmpty()) {
            return 0.0;
        }

        // preferences must not be null; it is read here even though only context is checked.
        final boolean subtractRest = preferences.isConsiderBasicEnergyNeeds4Trainings(context);
        final boolean fixWeight = preferences.isWeightForTrainingEnergy(context);

        final Map<Double, Double> energyOneHourByWeight = new HashMap<>();
        double energySum = 0;
        for (final IIdProvider provider : trainings) {
            // Every entry must be a Training; any other IIdProvider fails on this cast.
            final Training training = (Training) provider;
            final double individualKcal = training.getIndividualKcal();
            // An individual kcal value takes precedence over the sport-based calculation.
            if (individualKcal > 0.0) {
                energySum += individualKcal;
            } else {
                final Sport sport = training.getSport();
                final double trainingEnergy;
                if (sport != null) {
                    final double weightToUse;
                    // With fixWeight the body weight in kg is passed on. Otherwise the calculator
                    // receives the hourly reference energy in the weight argument: the daily
                    // energy divided by 24, so 2400 kcal gives 100. Since weight does not change
                    // in this method, the reference table is built at most once.
                    if (fixWeight) {
                        weightToUse = weight;
                    } else {
                        // cache the energy of one hour per weight
                        final Double mapValue = energyOneHourByWeight.get(Double.valueOf(weight));
                        if (mapValue != null) {
                            weightToUse = mapValue.doubleValue();
                        } else {
                            final double energyOneHour = new ReferenceCriteriaTable(context, weight, 0, true, preferences).getEnergy() / 24.0;
                            weightToUse = energyOneHour;
                            energyOneHourByWeight.put(weight, Double.valueOf(energyOneHour));
                        }
                    }

                    trainingEnergy = TrainingEnergyCalculator.calculateSportKcal(sport, training.getDuration(), weightToUse, subtractRest);
                } else {
                    // Without a sport the sentinel -1 makes the training add nothing; negative
                    // calculated results are skipped the same way.
                    trainingEnergy = -1.0;
                }
                if (trainingEnergy >= 0.0) {
                    energySum += trainingEnergy;
                }
            }
        }
        return energySum;
    }

    /**
     * Create statistics for a period of time.
     *
     * @param startDate           the beginning of the period
     * @param endDate             the end of the period
     * @param mealConfig          the daily meals (may be null)
     * @param meal                only use trainings of this meal (must be null, if mealConfig==null)
     * @param trainings           the trainings to use
     * @param weightByNoTimeDate  the weights to use. Missing values will be filled with 75 kg
     * @param preferences         the user's preferences
     * @return the statistics summary
     * @throws IllegalArgumentException if context, startDate or endDate was null
     */
    public static TrainingStatisticsSummary createSummary(final Context context, final DateNoTime startDate, final DateNoTime endDate, final MealConfig mealConfig, final Meal meal, final List<? extends IIdProvider> trainings, final Map<DateNoTime, BodyWeight> weightByNoTimeDate, final CcnfPreferences preferences) {

        if (context == null) {
            throw new IllegalArgumentException("context was null");
        }
        if (startDate == null) {
            throw new IllegalArgumentException("startDate was null");
        }
        if (endDate == null) {
            throw new IllegalArgumentException("endDate was null");
        }

        final double weightDefault = 75.0;
        TrainingStatisticsSummary result = new TrainingStatisticsSummary();
        result.setStartDate(startDate);
        result.setEndDate(endDate);
        final Set<String> activeDays = new HashSet<>();

        final Map<Double, Double> energyOneHourByWeight = new HashMap<>();

        final boolean subtractRest = preferences.isConsiderBasicEnergyNeeds4Trainings(context);
        final boolean fixWeight = preferences.isWeightForTrainingEnergy(context);

        final Map<DateNoTime, List<Training>> trainingsWithoutKcalByDate = new HashMap<>();

        if (trainings != null) {
            for (final IIdProvider provider : trainings) {
                final Training training = (Training) provider;
                final DateNoMilliseconds trainingDate = training.getDate();
                // The meal filter applies only when meal and mealConfig are both set and the
                // config applies to trainings; otherwise every training counts.
                if ((meal == null) || (mealConfig == null) || !mealConfig.isApplyToTrainings() || meal.equals(mealConfig.getMatchingMeal(trainingDate.toDate()))) {
                    final DateNoTime day = new DateNoTime(trainingDate.getTime());
                    final double individualKcal = training.getIndividualKcal();
                    // Trainings with an individual kcal value are counted at once. The rest are
                    // grouped by day so that each day's weight is looked up once.
                    if (individualKcal > 0.0) {
                        accumulateTraining(training, individualKcal, result, activeDays);
                    } else {
                        final List<Training> existingTrainingsForThisDay = trainingsWithoutKcalByDate.computeIfAbsent(day, k -> new ArrayList<>(1));
                        existingTrainingsForThisDay.add(training);
                    }
                }
            }
        }

        // Without a weight map, trainings lacking an individual kcal value are dropped entirely,
        // including their duration, distance and day.
        if (weightByNoTimeDate != null) {
            // if there are any trainings, that require to calculate the energy
            for (final DateNoTime day : trainingsWithoutKcalByDate.keySet()) {
                final List<Training> trainingsOfDay = trainingsWithoutKcalByDate.get(day);
                if (trainingsOfDay != null) {
                    double trainingEnergy;
                    BodyWeight weight = weightByNoTimeDate.get(day);
                    final double weight2UseDefaultWeight;
                    // Days without a recorded weight use the 75 kg default.
                    if (weight == null) {
                        weight2UseDefaultWeight = weightDefault;
                    } else {
                        weight2UseDefaultWeight = weight.getWeightKg();
                    }
                    for (final Training training : trainingsOfDay) {
                        final Sport sport = training.getSport();
                        if (sport != null) {
                            final double weightToUse;
                            if (fixWeight) {
                                weightToUse = weight2UseDefaultWeight;
                            } else {
                                // cache the energy of one hour per weight
                                final Double mapValue = energyOneHourByWeight.get(Double.valueOf(weight2UseDefaultWeight));
                                // The cache spans all days, so days with the same weight share one
                                // reference table calculation.
                                if (mapValue != null) {
                                    weightToUse = mapValue.doubleValue();
                                } else {
                                    final double energyOneHour = new ReferenceCriteriaTable(context, weight2UseDefaultWeight, 0, true, preferences).getEnergy() / 24.0;
                                    weightToUse = energyOneHour;
                                    energyOneHourByWeight.put(weight2UseDefaultWeight, Double.valueOf(energyOneHour));
                                }
                            }

                            trainingEnergy = TrainingEnergyCalculator.calculateSportKcal(sport, training.getDuration(), weightToUse, subtractRest);
                        } else {
                            trainingEnergy = -1.0;
                        }
                        // Trainings without a sport or with negative energy are left out of
                        // duration, distance and days as well.
                        if (trainingEnergy >= 0.0) {
                            TrainingStatistics.accumulateTraining(training, trainingEnergy, result, activeDays);
                        }
                    }
                }
            }
        }

        // This is the number of distinct days with at least one counted training, not the length
        // of the period.
        result.setDays(activeDays.size());

        return result;
    }

    /**
     * Load a summary that consists of all trainings within the selected interval. The activity and the callback
     * shall be ready to work as long as the summary will be loaded.
     *
     * @param context    the context
     * @param appContext the application context
     * @param callback   the callback receiving the summary
     * @param startDate  the start of the period
     * @param endDate    the end of the period
     * @param mealConfig the daily meals (may be null)
     * @param meal       only use trainings of this meal (must be null, if mealConfig==null)
     * @param trainings  the trainings to summarize or <code>null</code>
     */
    public static void loadSummaryForContext(final Context context, final ICcnfAppContext appContext, final IDataAccessCallback callback, final DateNoTime startDate, final DateNoTime endDate, final MealConfig mealConfig, final Meal meal, final List<IIdProvider> trainings) {

        if (context == null) {
            throw new IllegalArgumentException("context was null");
        }
        if (appContext == null) {
            throw new IllegalArgumentException("appContext was null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback was null");
        }
        if (startDate == null) {
            throw new IllegalArgumentException("startDate was null");
        }
        if (endDate == null) {
            throw new IllegalArgumentException("endDate was null");
        }

        // A context that is not an activity passes a null activity to the loader.
        final AbstractDbAccessingActivity activity = (context instanceof AbstractDbAccessingActivity) ? (AbstractDbAccessingActivity) context : null;

        // Entries that are not Training are dropped here, because createSummary casts every entry.
        List<Training> trainingsOnly = new ArrayList<>();
        if (trainings != null) {
            for (final IIdProvider provider : trainings) {
                if (provider instanceof Training) {
                    trainingsOnly.add((Training) provider);
                }
            }
        }

        final Calendar calEndDate = Calendar.getInstance();
        calEndDate.setTime(endDate.toDate());
        // put all days of period into a set
        final Calendar cal = Calendar.getInstance();
        cal.setTime(startDate.toDate());

        final Set<DateNoTime> datesSet = new HashSet<>();
        // Both ends of the period are included, and an end before the start gives an empty set.
        // Days are stepped in the default calendar and time zone.
        while (!cal.after(calEndDate)) {
            datesSet.add(new DateNoTime(cal.getTime()));
            cal.add(Calendar.DATE, 1);
        }

        // Wraps the caller's callback. On success the loaded weights are turned into a summary;
        // failure and cancellation are passed through unchanged.
        final IDataAccessCallback intermediateCallback = new IDataAccessCallback() {
            @SuppressWarnings("unused")
            public void deliverSummary(final Map<DateNoTime, BodyWeight> weightByNoTimeDate) {
                TrainingStatisticsSummary summary = createSummary(context, startDate, endDate, mealConfig, meal, trainingsOnly, weightByNoTimeDate, appContext.getPreferences());
                // Posts to the main looper only when the caller asks for the UI thread and this is
                // not already it. Otherwise the callback runs directly on the current thread.
                if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
                    new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(summary));
                } else {
                    callback.onSuccess(summary);
                }
            }

            @Override
            public boolean callOnSuccessFromUiThread() {
                // The thread for the outer callback is chosen in deliverSummary, not here.
                return false;
            }

            @Override
            public void onCancelled() {
                callback.onCancelled();
            }

            @Override
            public void onFailure(IDataAccessError error) {
                callback.onFailure(error);
            }

            @Override
            public void onSuccess(Object object) {
                // The loaded result must be a map from day to weight; any other type fails on this
                // cast.
                deliverSummary((Map<DateNoTime, BodyWeight>) object);
            }

        };


        BodyWeightLoader.getWeightsByDates(activity, appContext.getDataAccess(), intermediateCallback, datesSet, true);

    }

    /**
     * Load a summary that consists of all trainings within the selected interval. The activity and the callback
     * shall be ready to work as long as the summary will be loaded.
     *
     * @param activity   the activity
     * @param callback   the callback receiving the summary
     * @param trainings  the trainings to use
     * @param startDate  the start of the period
     * @param endDate    the end of the period
     * @param mealConfig the daily meals (may be null)
     * @param meal       only use trainings of this meal (must be null, if mealConfig==null)
     */
    public static void loadSummaryForActivity(final AbstractDbAccessingActivity activity, final IDataAccessCallback callback, final List<IIdProvider> trainings, final DateNoTime startDate, final DateNoTime endDate, final MealConfig mealConfig, final Meal meal) {

        if (activity == null) {
            throw new IllegalArgumentException("activity was null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback was null");
        }
        if (startDate == null) {
            throw new IllegalArgumentException("startDate was null");
        }
        if (endDate == null) {
            throw new IllegalArgumentException("endDate was null");
        }


        // Unlike loadSummaryForContext, a null list is reported as a failure posted to the main
        // thread instead of being thrown.
        if (trainings == null) {
            // notify the callback about an error
            new Handler(Looper.getMainLooper()).post(() -> callback.onFailure(new UnknownDataAccessError()));
            return;
        }


        final Calendar calEndDate = Calendar.getInstance();
        calEndDate.setTime(endDate.toDate());
        // put all days of period into a set
        final Calendar cal = Calendar.getInstance();
        cal.setTime(startDate.toDate());

        final Set<DateNoTime> datesSet = new HashSet<>();
        while (!cal.after(calEndDate)) {
            datesSet.add(new DateNoTime(cal.getTime()));
            cal.add(Calendar.DATE, 1);
        }

        final IDataAccessCallback intermediateCallback = new IDataAccessCallback() {
            @SuppressWarnings("unused")
            public void deliverSummary(final Map<DateNoTime, BodyWeight> weightByNoTimeDate) {
                // The list is passed on unfiltered, so every entry must be a Training.
                TrainingStatisticsSummary summary = createSummary(activity, startDate, endDate, mealConfig, meal, trainings, weightByNoTimeDate, activity.getAppContext().getPreferences());
                if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
                    new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(summary));
                } else {
                    callback.onSuccess(summary);
                }
            }

            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }

            @Override
            public void onCancelled() {
                callback.onCancelled();
            }

            @Override
            public void onFailure(IDataAccessError error) {
                callback.onFailure(error);
            }

            @Override
            public void onSuccess(Object object) {
                deliverSummary((Map<DateNoTime, BodyWeight>) object);
            }

        };


        BodyWeightLoader.getWeightsByDates(activity, activity.getAppContext().getDataAccess(), intermediateCallback, datesSet, true);

    }

}
