package energy2;

import static org.calnenia.ccnf.common.io.data.DaySummaryValueIndices.*;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import app.myday.MacroRatios;
import app.nutrition.CarbUnitConverter;

import org.calnenia.ccnf.common.io.data.DaySummary;
import org.calnenia.ccnf.common.io.data.DaySummaryValueIndices;
import org.calnenia.ccnf.common.io.data.StatisticsSummary;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.Gender;
import org.calnenia.ccnf.common.io.prefs.WwPointsSystem;
import org.calnenia.ccnf.common.logic.analysis.ReferenceCriteriaState;
import org.calnenia.ccnf.common.logic.myday.SkaldemanState;

/**
 * An {@link ReferenceCriteriaCalculator} is the entry point for calculating the various criteria.
 */
public final class ReferenceCriteriaCalculator {

    @NonNull
    private final ReferenceCriteriaTable calculator;
    @NonNull
    private final DaySummary summary;
    private final int recordedDays;
    private final int numberOfDays;

    /**
     * Will create a new {@link ReferenceCriteriaTable}.
     *
     * @param context          The context.
     * @param summary          A summary of a day or of a time span. Must not be null.
     * @param numberOfDaysHint Number of days for that the consumption is related.
     * @param bodyWeight       Body weight of the user.
     * @param trainingEnergy   Energy already burned due to sports.
     * @param jobEnergy        Energy already burned due to work activities.
     * @param baseEnergy       Base energy.
     * @param preferences      The current profile's preferences.
     */
    public ReferenceCriteriaCalculator(final Context context,
            @NonNull final DaySummary summary, final int numberOfDaysHint,
            final double bodyWeight, final double trainingEnergy, final double jobEnergy, final double baseEnergy,
            @NonNull final CcnfPreferences preferences) {
        super();
        // argument checking:
        if (context == null) {
            throw new IllegalArgumentException("context was null");
        }
        if (summary == null) {
            throw new IllegalArgumentException("summary was null");
        }
        // Zero or negative day counts are rejected; only hasEnoughDays() reads this value.
        if (numberOfDaysHint < 1) {
            throw new IllegalArgumentException("numberOfDaysShould invalid");
        }
        this.numberOfDays = numberOfDaysHint;
        this.summary = summary;
        // Every reference value below is scaled by recordedDays, not by numberOfDays. The
        // requested span only feeds hasEnoughDays(). A plain DaySummary counts as a single day.
        if (summary instanceof StatisticsSummary) {
            this.recordedDays = ((StatisticsSummary) summary).getDays();
        } else {
            this.recordedDays = 1;
        }

        // initializing the reference criteria table
        double myBodyWeight = bodyWeight;
        // Non-positive weights are replaced by 75 and negative activity energies by 0. Each case
        // logs a warning instead of throwing.
        if (bodyWeight <= 0d) {
            Log.w("ReferenceCriteriaCalculator", "Weight is invalid: " + bodyWeight);
            myBodyWeight = 75d;
        }
        double myTrainingEnergy = trainingEnergy;
        if (trainingEnergy < 0d) {
            Log.w("ReferenceCriteriaCalculator", "Training energy was invalid: " + trainingEnergy);
            myTrainingEnergy = 0d;
        }
        double myJobEnergy = jobEnergy;
        if (jobEnergy < 0d) {
            Log.w("ReferenceCriteriaCalculator", "Job activity energy was invalid: " + jobEnergy);
            myJobEnergy = 0d;
        }
        // baseEnergy is added as given. The table is built once here with the adjusted values and
        // reused by every check.
        final double totalEnergy = myTrainingEnergy + myJobEnergy + baseEnergy;
        this.calculator = new ReferenceCriteriaTable(context, myBodyWeight, totalEnergy, true, preferences);
    }

    @NonNull
    private ReferenceCriteriaState classifyRange(final double refValue, final double value,
                                                 final double greenRatio, final double yellowRatio) {
        if (greenRatio >= yellowRatio) {
            throw new IllegalArgumentException("invalid green/yellow ranges");
        }
        if (refValue * (1d - greenRatio) <= value) {
            return ReferenceCriteriaState.GREEN;
        } else if (refValue * (1.d - yellowRatio) <= value && value < refValue * (1d - greenRatio)) {
            return ReferenceCriteriaState.YELLOW_LOW;
        } else {
            return ReferenceCriteriaState.RED_LOW;
        }
    }

    @NonNull
    private ReferenceCriteriaState classifyBand(final double refValue, final double value,
                                                final double lowerGreenRatio, final double upperGreenRatio,
                                                final double lowerYellowRatio, final double upperYellowRatio) {
        if (lowerGreenRatio >= lowerYellowRatio) {
            throw new IllegalArgumentException("invalid green/yellow ranges");
        }
        if (upperGreenRatio >= upperYellowRatio) {
            throw new IllegalArgumentException("invalid green/yellow ranges");
        }
        final double lowerGreen = refValue * (1d - lowerGreenRatio);
        final double upperGreen = refValue * (1d + upperGreenRatio);
        if (lowerGreen <= value && value <= upperGreen) {
            return ReferenceCriteriaState.GREEN;
        } else {
            final double lowerYellow = refValue * (1.d - lowerYellowRatio);
            final double upperYellow = refValue * (1.d + upperYellowRatio);
            if (lowerYellow <= value && value < lowerGreen) {
                return ReferenceCriteriaState.YELLOW_LOW;
            } else if (upperGreen < value && value <= upperYellow) {
                return ReferenceCriteriaState.YELLOW_HIGH;
            } else if (value < lowerYellow) {
                return ReferenceCriteriaState.RED_LOW;
            } else {
                return ReferenceCriteriaState.RED_HIGH;
            }
        }
    }

    /**
     * Maps the Skaldeman state of the current summary to a criteria state.
     * @return The mapped state.
     */
    @NonNull
    public ReferenceCriteriaState skaldemanCriteria() {
        final SkaldemanState skaldemanState = MacroRatios.classifyRatio(MacroRatios.summaryFatRatio(summary));
        switch (skaldemanState) {
            case VERY_POSITIVE:
                return ReferenceCriteriaState.GREEN;
            case POSITIVE:
                return ReferenceCriteriaState.YELLOW_LOW;
            case NEGATIVE:
                return ReferenceCriteriaState.RED_LOW;
            // Any other Skaldeman state falls through to UNKNOWN.
            default:
                break;
        }
        return ReferenceCriteriaState.UNKNOWN;
    }

    /**
     * Calculates the state of the sugar usage.
     *
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState sugar() {
        // Here, as in cholesterol() and saturatedFat(), a negative stored value yields GREEN. The
        // other nutrient checks map it to RED_LOW.
        if (summary.getValue(DaySummaryValueIndices.INDEX_SUGAR) < .0) {
            return ReferenceCriteriaState.GREEN;
        }
        final double refValue = calculator.getSugar();
        // The reference is half the per-day value times the days, rounded to a whole number. A
        // lower ratio above 1 puts the lower green bound below zero, so only the upper side
        // decides. Example: getSugar 50, 2 days gives round(50) = 50; up to 100 is GREEN, up to
        // 115 YELLOW_HIGH, beyond that RED_HIGH.
        return classifyBand(Math.round(refValue * recordedDays * 0.5d), summary
                        .getValue(INDEX_SUGAR), 1.010d, 1.0d, 1.3d, 1.30);
    }

    /**
     * Calculates the state of the vitamin A consumption.
     *
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState vitaminA() {
        // A negative stored value short-circuits to RED_LOW before any reference is read from the
        // table.
        if (summary.getValue(INDEX_VITAMIN_A) < .0) {
            return ReferenceCriteriaState.RED_LOW;
        }
        final double refValue = calculator.getVitaminA();
        return classifyRange(refValue * recordedDays, summary
                .getValue(INDEX_VITAMIN_A), 0.200d, 0.400d);
    }

    /**
     * Calculates the state of the vitamin B12 consumption.
     *
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState vitaminB12() {
        if (summary.getValue(INDEX_VITAMIN_B12) < .0) {
            return ReferenceCriteriaState.RED_LOW;
        }
        final double refValue = calculator.getVitaminB12();
        return classifyRange(refValue * recordedDays, summary
                .getValue(INDEX_VITAMIN_B12), 0.200d, 0.400d);
    }

    /**
     * Calculates the state of the vitamin B1 consumption.
     *
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState vitaminB1() {
        if (summary.getValue(INDEX_VITAMIN_B1) < .0) {
            return ReferenceCriteriaState.RED_LOW;
        }
        final double refValue = calculator.getVitaminB1();
        return classifyRange(refValue * recordedDays, summary
                .getValue(INDEX_VITAMIN_B1), 0.200d, 0.400d);
    }

    /**
     * Calculates the state of the vitamin B2 consumption.
     *
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState vitaminB2() {
        if (summary.getValue(INDEX_VITAMIN_B2) < .0) {
            return ReferenceCriteriaState.RED_LOW;
        }
        final double refValue = calculator.getVitaminB2();
        return classifyRange(refValue * recordedDays, summary
                .getValue(INDEX_VITAMIN_B2), 0.200d, 0.400d);
    }

    /**
     * Calculates the state of the vitamin B3 consumption.
     *
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState vitaminB3() {
        if (summary.getValue(INDEX_VITAMIN_B3) < .0) {
            return ReferenceCriteriaState.RED_LOW;
        }
        final double refValue = calculator.getVitaminB3();
        return classifyRange(refValue * recordedDays, summary
                .getValue(INDEX_VITAMIN_B3), 0.200d, 0.400d);
    }

    /**
     * Calculates the state of the vitamin B5 consumption.
     *
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState vitaminB5() {
        if (summary.getValue(INDEX_VITAMIN_B5) < .0) {
            return ReferenceCriteriaState.RED_LOW;
        }
        final double refValue = calculator.getVitaminB5();
        // An upper ratio of 1.0E5 puts the upper bounds far above any reference multiple, so in
        // practice only the low side is graded. At least 70% is GREEN, 50..<70% YELLOW_LOW.
        return classifyBand(refValue * recordedDays, summary
                .getValue(INDEX_VITAMIN_B5), .30, 1.0E5, .50, 1.5E5);
    }

    /**
     * Calculates the state of the vitamin B6 consumption.
     *
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState vitaminB6() {
        if (summary.getValue(INDEX_VITAMIN_B6) < .0) {
            return ReferenceCriteriaState.RED_LOW;
        }
        final double refValue = calculator.getVitaminB6();
        return classifyRange(refValue * recordedDays, summary
                .getValue(INDEX_VITAMIN_B6), 0.200d, 0.400d);
    }

    /**
     * Calculates the state of the vitamin C consumption.
     *
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState vitaminC() {
        if (summary.getValue(INDEX_VITAMIN_C) < .0) {
            return ReferenceCriteriaState.RED_LOW;
        }
        final double refValue = calculator.getVitaminC();
        return classifyRange(refValue * recordedDays, summary
                .getValue(INDEX_VITAMIN_C), 0.200d, 0.400d);
    }

    /**
     * Calculates the state of the vitamin D consumption.
     *
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState vitaminD() {
        if (summary.getValue(INDEX_VITAMIN_D) < .0) {
            return ReferenceCriteriaState.RED_LOW;
        }
        final double refValue = calculator.getVitaminD();
        // An upper ratio of 5 lets up to six times the reference stay GREEN; up to eleven times is
        // YELLOW_HIGH. On the low side, 95% and 80% are the limits.
        return classifyBand(refValue * recordedDays, summary.getValue(INDEX_VITAMIN_D),
                            .050, 5d, .200, 10d);
    }

    /**
     * Calculates the state of the vitamin E consumption.
     *
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState vitaminE() {
        if (summary.getValue(INDEX_VITAMIN_E) < .0) {
            return ReferenceCriteriaState.RED_LOW;
        }
        final double refValue = calculator.getVitaminE();
        return classifyRange(refValue * recordedDays, summary
                .getValue(INDEX_VITAMIN_E), 0.200d, 0.400d);
    }

    /**
     * Calculates the state of the vitamin K consumption.
     *
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState vitaminK() {
        if (summary.getValue(INDEX_VITAMIN_K) < .0) {
            return ReferenceCriteriaState.RED_LOW;
        }
        final double refValue = calculator.getVitaminK();
        // Tighter than the other vitamins: at least 85% is GREEN, 75..<85% YELLOW_LOW.
        return classifyRange(refValue * recordedDays, summary
                .getValue(INDEX_VITAMIN_K), 0.150d, 0.250d);
    }

    /**
     * Calculates the state of the water consumption.
     *
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState water() {
        if (summary.getValue(INDEX_WATER) < .0) {
            return ReferenceCriteriaState.RED_LOW;
        }
        final double refValue = calculator.getWater();
        // At least 90% is GREEN, 75..<90% YELLOW_LOW, less is RED_LOW.
        return classifyRange(refValue * recordedDays, summary
                .getValue(INDEX_WATER), 0.100d, 0.250d);
    }

    /**
     * Calculates the state of the Weight Watchers point usage.
     *
     * @param pointsSystem            The current Weight Watchers points system.
     * @param dailyEnergy             The daily energy in kcal.
     * @param wwPhysicalActivityIndex The physical activity index; a negative value means no bonus points.
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState wwPoints(@NonNull final WwPointsSystem pointsSystem,
            final double dailyEnergy, final double wwPhysicalActivityIndex) {
        final double refValue = calculator.getWeightWatchersPoints(pointsSystem, dailyEnergy, wwPhysicalActivityIndex);
        // No negative-value check. GREEN within +/-7% of the span total and yellow within +/-18%.
        // Example: ref 30, 1 day: 27.9..32.1 is GREEN.
        return classifyBand(refValue * recordedDays, summary.getWwPoints(), 0.07d, 0.07d, 0.18d, 0.18d);
    }

    /**
     * Calculates the state of the zinc usage.
     *
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState zinc() {
        if (summary.getValue(INDEX_ZINC) < .0) {
            return ReferenceCriteriaState.RED_LOW;
        }
        final double refValue = calculator.getZinc();
        return classifyRange(refValue * recordedDays, summary
                        .getValue(INDEX_ZINC), 0.200d, 0.400d);
    }

    /**
     * Checks whether the required number of days were tracked.
     *
     * @return the check result.
     */
    public boolean hasEnoughDays() {
        // An exact match is enough for any span. Below 6 requested days, a single missing day
        // already fails.
        if (numberOfDays == recordedDays) {
            return true;
        } else if (numberOfDays < 6) {
            return false;
        }
        // Reading 'offset' as the number of missing days: 6 or 7 days allow 1 missing, 8 to 19
        // allow 2, 20 to 31 allow 3. A negative offset (more recorded than requested) always
        // passes.
        final int offset = numberOfDays - recordedDays; // the days missing for a complete data set
        if (numberOfDays < 8) { // 6, 7
            return offset < 2;
        } else if (numberOfDays < 20) {
            return offset < 3;
        } else if (numberOfDays < 32) {
            return offset < 4;
        } else {
            // longer spans: about a tenth of the days may be missing
            return offset < (numberOfDays / 10 + 1);
        }
    }

    /**
     * Calculates the state of the alcohol consumption.
     *
     * @param context     The context.
     * @param preferences The current profile's preferences.
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState alcohol(@NonNull final Context context, @NonNull final CcnfPreferences preferences) {
        // preferences is not checked here. A null context throws before any reference value is
        // read.
        if (context == null) {
            throw new IllegalArgumentException("context was null");
        }
        final double refValue = calculator.getAlcohol();
        final double sumAltoholNominal = recordedDays * refValue;
        final double summaryValue = summary.getValue(INDEX_ALCOHOL);
        // Staying below the nominal total is GREEN without reading the profile. Only above it are
        // gender, age, pregnancy and nursing queried.
        if (summaryValue < sumAltoholNominal) {
            return ReferenceCriteriaState.GREEN;
        } else {
            // the state depends on the profile:
            final Gender gender = preferences.getGender(context);
            if (gender == null) {
                // Only reached when the nominal total is exceeded, so a missing gender throws only
                // in that case.
                throw new IllegalArgumentException("gender was null");
            }
            int userAge = preferences.getUserAge(context);
            if (userAge < 0) {
                Log.w("ReferenceCriteriaCalculator", "User age is invalid: " + userAge);
                // A negative age is clamped to 0, which then counts as under 18.
                userAge = 0;
            }
            boolean pregn = preferences.isUserPregnant(context);
            if (Gender.MALE.equals(gender) && pregn) {
                // handled as not pregnant
                Log.w("ReferenceCriteriaCalculator", "A man cannot be pregnant.");
                pregn = false;
            }
            boolean nursing = preferences.isUserNursing(context) || preferences.isUserPartlyNursing(context);
            if (Gender.MALE.equals(gender) && nursing) {
                // handled as not nursing
                Log.w("ReferenceCriteriaCalculator", "A man cannot be nursing.");
                nursing = false;
            }
            // Under 18, pregnant or nursing: this GREEN needs less than 0.04 per recorded day.
            if (((userAge < 18) || pregn || nursing) && summaryValue < (recordedDays * .04d)) {
                return ReferenceCriteriaState.GREEN;
            }
            // upper limit per day for the yellow state
            final double nominalPerDay;
            // The yellow ceiling per day is a fixed 2 for the restricted group and 1.5 times the
            // reference otherwise. Example: ref 10, 3 days, adult: below 30 GREEN, below 45
            // YELLOW_HIGH, from 45 RED_HIGH.
            if ((userAge < 18) || pregn || nursing) {
                nominalPerDay = 2d;
            } else {
                nominalPerDay = refValue * 1.5d;
            }

            if (summaryValue < recordedDays * nominalPerDay) {
                return ReferenceCriteriaState.YELLOW_HIGH;
            } else {
                return ReferenceCriteriaState.RED_HIGH;
            }
        }
    }

    /**
     * Calculates the state of the carbohydrate usage.
     *
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState carbohydrate() {
        if (summary.getValue(INDEX_CARB) < .0) {
            return ReferenceCriteriaState.RED_LOW;
        }
        final double refValue = calculator.getCarbPortion();
        return classifyBand(refValue * recordedDays,
                CarbUnitConverter.carbsToCarbUnitsBase12(summary.getValue(INDEX_CARB)), 0.100d, 0.100d, 0.200d, 0.200d);
    }

    /**
     * Calculates the state of the calcium consumption.
     *
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState calcium() {
        if (summary.getValue(INDEX_CALCIUM) < .0) {
            return ReferenceCriteriaState.RED_LOW;
        }
        final double refValue = calculator.getCalcium();
        return classifyRange(refValue * recordedDays, summary
                .getValue(INDEX_CALCIUM), 0.200d, 0.400d);
    }

    /**
     * Calculates the state of the carbohydrate usage, optionally including the fiber.
     *
     * @param clubFiber Whether the fiber is added to the carbohydrates.
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState carbohydrateWithFiber(final boolean clubFiber) {
        double actual = summary.getValue(INDEX_CARB);
        double alternate = summary.getValue(INDEX_FIBER);
        // When clubFiber is set and both values are non-negative, carbs plus fiber are classified.
        // Without clubFiber, or with a negative fiber value, the carb value alone is used. The
        // reference still gets the fiber part whenever clubFiber is set.
        if (clubFiber && (alternate >= 0.0d)) {
            if (!(actual < .0d)) {
                actual += alternate;
                alternate = actual;
            }
        } else {
            alternate = actual;
        }
        // A negative result at this point maps to RED_LOW, as in the single-nutrient checks.
        if (alternate < .0) {
            return ReferenceCriteriaState.RED_LOW;
        }
        double refValue = calculator.getCarb();
        if (clubFiber) {
            refValue += calculator.getFiber();
        }
        return classifyBand(refValue * recordedDays, alternate, 0.100d, 0.100d, 0.200d, 0.200d);
    }

    /**
     * Calculates the state of the chlorine consumption.
     *
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState chlorine() {
        if (summary.getValue(INDEX_CHLORINE) < .0) {
            return ReferenceCriteriaState.RED_LOW;
        }
        final double refValue = calculator.getChlorine();
        // GREEN spans 50% to 100% of the reference, since the upper green ratio is 0. 20..<50% is
        // YELLOW_LOW, above 100% up to 140% YELLOW_HIGH.
        return classifyBand(refValue * recordedDays, summary
                .getValue(INDEX_CHLORINE), 0.500d, 0.000d, 0.800d, 0.400d);
    }

    /**
     * Calculates the state of the cholesterol consumption.
     *
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState cholesterol() {
        if (summary.getValue(INDEX_CHOLESTEROL) < .0) {
            return ReferenceCriteriaState.GREEN;
        }
        final double refValue = calculator.getCholesterol();
        // A lower green ratio above 1 gives a negative lower bound, so only the upper side
        // matters. Up to the reference is GREEN, up to 110% YELLOW_HIGH, above that RED_HIGH.
        return classifyBand(refValue * recordedDays, summary
                .getValue(INDEX_CHOLESTEROL), 1.010d, 0.000d, 1.020d, 0.100d);
    }

    /**
     * Classifies an actual value against a given reference value.
     *
     * @param reference The reference value.
     * @param actual    The actual value.
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState ratioState(final double reference, final double actual) {
        // The reference is used as given, without multiplying by recordedDays, so callers pass the
        // total for the whole span. The band is asymmetric: GREEN from -10% to +5%, yellow from
        // -20% to +15%.
        if (actual < .0) {
            return ReferenceCriteriaState.RED_LOW;
        }
        return classifyBand(reference, actual, 0.100d, 0.050d, 0.200d, 0.150d);
    }

    /**
     * Calculates the state of the fat usage.
     *
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState fat() {
        if (summary.getValue(INDEX_FAT) < .0) {
            return ReferenceCriteriaState.RED_LOW;
        }
        final double refValue = calculator.getFat();
        return classifyBand(refValue * recordedDays, summary
                .getValue(INDEX_FAT), 0.100d, 0.100d, 0.200d, 0.200d);
    }

    /**
     * Calculates the state of the fiber consumption.
     *
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState fiber() {
        if (summary.getValue(INDEX_FIBER) < .0) {
            return ReferenceCriteriaState.RED_LOW;
        }
        final double refValue = calculator.getFiber();
        // Same limits as water(): 90% for GREEN, 75% for YELLOW_LOW.
        return classifyRange(refValue * recordedDays, summary
                .getValue(INDEX_FIBER), 0.100d, 0.250d);
    }

    /**
     * Calculates the state of the folic acid consumption.
     *
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState folicAcid() {
        if (summary.getValue(INDEX_FOLIC_ACID) < .0) {
            return ReferenceCriteriaState.RED_LOW;
        }
        final double refValue = calculator.getFolicAcid();
        return classifyRange(refValue * recordedDays, summary
                .getValue(INDEX_FOLIC_ACID), 0.200d, 0.400d);
    }

    /**
     * Calculates the state of the iodine consumption.
     *
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState iodine() {
        if (summary.getValue(INDEX_IODINE) < .0) {
            return ReferenceCriteriaState.RED_LOW;
        }
        final double refValue = calculator.getIodine();
        // A lower green ratio of 0 means GREEN starts exactly at the reference and reaches five
        // times it. 75..<100% is YELLOW_LOW, and above eight times is RED_HIGH.
        return classifyBand(refValue * recordedDays, summary
                .getValue(INDEX_IODINE), 0.000d, 4d, 0.250d, 7d);
    }

    /**
     * Calculates the state of the iron consumption.
     *
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState iron() {
        if (summary.getValue(INDEX_IRON) < .0) {
            return ReferenceCriteriaState.RED_LOW;
        }
        final double refValue = calculator.getIron();
        return classifyRange(refValue * recordedDays, summary
                .getValue(INDEX_IRON), 0.200d, 0.400d);
    }

    /**
     * Calculates the state of carbohydrate usage in the current day summary.
     *
     * @return The carbohydrate state.
     */
    @NonNull
    public ReferenceCriteriaState carbohydrateRatio() {
        if (summary.getValue(INDEX_CARB) < .0) {
            return ReferenceCriteriaState.RED_LOW;
        }
        final double refValue = calculator.getCarbTenthPortion();
        return classifyBand(refValue * recordedDays, CarbUnitConverter.carbsToCarbUnitsBase10(
                summary.getValue(INDEX_CARB)), 0.100d, 0.100d, 0.200d, 0.200d);
    }

    /**
     * Calculates the state of the magnesium consumption.
     *
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState magnesium() {
        if (summary.getValue(INDEX_MAGNESIUM) < .0) {
            return ReferenceCriteriaState.RED_LOW;
        }
        final double refValue = calculator.getMagnesium();
        return classifyRange(refValue * recordedDays, summary
                .getValue(INDEX_MAGNESIUM), 0.200d, 0.400d);
    }

    /**
     * Calculates the state of the mono unsaturated fat usage.
     *
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState monounsaturatedFat() {
        if (summary.getValue(INDEX_MUFA) < .0) {
            return ReferenceCriteriaState.RED_LOW;
        }
        final double refValue = calculator.getMonounsaturatedFat();
        // GREEN within +/-12%, yellow within +/-20% of the reference.
        return classifyBand(refValue * recordedDays, summary
                .getValue(INDEX_MUFA), 0.120d, 0.120d, 0.200d, 0.200d);
    }

    /**
     * Calculates the state of the sodium consumption.
     *
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState sodium() {
        if (summary.getValue(INDEX_NATRIUM) < .0) {
            return ReferenceCriteriaState.RED_LOW;
        }
        final double refValue = calculator.getSodium();
        // Same limits as chlorine(): GREEN 50..100%, YELLOW_LOW 20..<50%, YELLOW_HIGH up to 140%.
        return classifyBand(refValue * recordedDays, summary
                .getValue(INDEX_NATRIUM), 0.500d, 0.000d, 0.800d, 0.400d);
    }

    /**
     * Calculates the state of the oxalic acid consumption.
     * <ul>
     *     <li>Green: If oxalic acid consumption is less than 90% of the maximum.</li>
     *     <li>Yellow: If oxalic acid consumption is at least 90% of the maximum, but below the maximum.</li>
     *     <li>Red: If oxalic acid consumption reaches the maximum.</li>
     * </ul>
     *
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState oxalicAcid() {
        // No check for negative values here, so a negative amount lands in GREEN. Example: limit
        // 100, 1 day: below 90 GREEN, 90..<100 YELLOW_HIGH, from 100 RED_HIGH.
        final double refValueGreen = recordedDays * (calculator.getOxalicAcid() * 0.90d);
        final double actualValue = summary.getValue(INDEX_OXALIC_ACID);
        if (actualValue < refValueGreen) {
            return ReferenceCriteriaState.GREEN;
        } else {
            final double refValue = recordedDays * calculator.getOxalicAcid();
            if (actualValue < refValue) {
                return ReferenceCriteriaState.YELLOW_HIGH;
            } else {
                return ReferenceCriteriaState.RED_HIGH;
            }
        }
    }

    /**
     * Calculates the state of the phosphorus consumption.
     *
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState phosphorus() {
        if (summary.getValue(INDEX_PHOSPHOR) < .0) {
            return ReferenceCriteriaState.RED_LOW;
        }
        final double refValue = calculator.getPhosphorus();
        return classifyRange(refValue * recordedDays, summary
                .getValue(INDEX_PHOSPHOR), 0.200d, 0.400d);
    }

    /**
     * Calculates the state of the potassium consumption.
     *
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState potassium() {
        if (summary.getValue(INDEX_POTASSIUM) < .0) {
            return ReferenceCriteriaState.RED_LOW;
        }
        final double refValue = calculator.getPotassium();
        return classifyRange(refValue * recordedDays, summary
                .getValue(INDEX_POTASSIUM), 0.200d, 0.400d);
    }

    /**
     * Calculates the state of the protein consumption.
     *
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState protein() {
        if (summary.getValue(INDEX_PROTEIN) < 0.0d) {
            return ReferenceCriteriaState.RED_LOW;
        }
        final double refValue = calculator.getProtein();
        return classifyBand(refValue * recordedDays, summary
                .getValue(INDEX_PROTEIN), 0.100d, 0.100d, 0.200d, 0.200d);
    }

    /**
     * Calculates the state of the poly unsaturated fat consumption.
     *
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState polyunsaturatedFat() {
        if (summary.getValue(INDEX_PUFA) < 0.0d) {
            return ReferenceCriteriaState.RED_LOW;
        }
        final double refValue = calculator.getPolyunsaturatedFat();
        // Asymmetric band: GREEN from 92.5% to 115%, yellow from 85% to 130%.
        return classifyBand(refValue * recordedDays, summary
                .getValue(INDEX_PUFA), 0.075d, 0.150d, 0.15d, 0.30d);
    }


    /**
     * Retrieves the purine state.
     *
     * @return The purine state.
     */
    @NonNull
    public ReferenceCriteriaState purine() {
        final double maxPurine = calculator.getPurine();
        // Both bounds are inclusive. Example: max 500, 2 days: up to 600 GREEN, up to 1000 YELLOW,
        // above RED_HIGH. The middle state is the plain YELLOW, not a LOW/HIGH variant.
        if (summary.getValue(INDEX_PURINE) <= recordedDays * (0.60d * maxPurine)) {
            return ReferenceCriteriaState.GREEN;
        }
        if (summary.getValue(INDEX_PURINE) <= recordedDays * maxPurine) {
            return ReferenceCriteriaState.YELLOW;
        }
        return ReferenceCriteriaState.RED_HIGH;
    }

    /**
     * Retrieve the used calculator.
     *
     * @return The calculator.
     */
    public ReferenceCriteriaTable getCalculator() {
        return calculator;
    }

    /**
     * Calculates the state of the saturated fat usage.
     *
     * @return The requested state.
     */
    @NonNull
    public ReferenceCriteriaState saturatedFat() {
        if (summary.getValue(INDEX_SFA) < .0) {
            return ReferenceCriteriaState.GREEN;
        }
        final double refValue = calculator.getSaturatedFat();
        // Same limits as cholesterol(): GREEN up to the reference, YELLOW_HIGH up to 110%,
        // RED_HIGH beyond.
        return classifyBand(refValue * recordedDays, summary
                .getValue(INDEX_SFA), 1.010d, 0.000d, 1.020d, 0.100d);
    }

}
