/*
 * Turns body measurements in kilograms and centimetres into derived values (BMI, lean mass,
 * waist-to-height and waist-to-hip ratios) and sorts some of them into bands by age, gender and
 * pregnancy. The compute methods return -1 when an input is unusable. The classify methods map any
 * value at or below zero to UNKNOWN, so a -1 from a compute method passed straight into a
 * classifier yields UNKNOWN instead of a band. Callers therefore compute first and classify
 * second. No fields exist, so every method depends only on its arguments.
 */
package soldanix;

import org.calnenia.ccnf.common.io.prefs.Gender;
import org.calnenia.ccnf.common.logic.weight.BmiStates;
import org.calnenia.ccnf.common.logic.weight.BodyFatStates;
import org.calnenia.ccnf.common.logic.weight.WaistToHeightRatioStates;
import org.calnenia.ccnf.common.logic.weight.WaistToHipRatioStates;

/**
 * Abstract and with only static methods, so callers use the class name directly and nothing is
 * ever built from it.
 */
public abstract class BodyMetrics {

    /**
     * Divides mass by the square of height in metres. For example, 70 kg at 175 cm gives 70 /
     * (1.75 * 1.75) = 70 / 3.0625 ≈ 22.86.
     */
    public static double computeBmi(final double massKg, final double heightCm) {
        final double heightMeters = heightCm / 100.0;
        // Checking height before dividing keeps a zero height from producing an infinite or NaN
        // result; -1 marks the failure instead.
        if (heightMeters <= 0.0d) {
            return -1.0d;
        }
        double mass = massKg;
        // a zero or negative mass returns the -1 sentinel
        if (mass <= 0.0d) {
            return -1.0d;
        }
        return mass / (heightMeters * heightMeters);
    }

    /**
     * Checks run in a fixed order. A value at or below zero is UNKNOWN first, so a -1 from
     * computeBmi stays UNKNOWN even for a pregnant person; pregnancy comes next and bypasses all
     * age and gender tables. Age bands are chosen by inclusive upper ages, and each band has eight
     * states split by strict less-than limits. A value exactly on a limit therefore falls into the
     * higher state: a 30-year-old male at 25.0 is PREOBESE_OVERWEIGHT, not NORMAL_RANGE.
     */
    public static BmiStates classifyBmi(final double bmi, final int ageYears, final Gender gender, final boolean pregnancy) {
        if (bmi <= 0.0d) {
            return BmiStates.UNKNOWN;
        }
        if (pregnancy) {
            return BmiStates.PREGNANCY;
        }
        // The second branch handles every gender other than MALE. Because MALE is the receiver of
        // equals, a null gender also goes there instead of throwing.
        if (Gender.MALE.equals(gender)) {
            // Up to 24, including any negative age. Within the male table, each older band raises
            // every limit by exactly 1.0, so the pattern can be checked band against band.
            if (ageYears <= 24) {
                if (bmi < 15.0) {
                    return BmiStates.SEVERE_THINNESS;
                } else if (bmi < 16.0) {
                    return BmiStates.MODERATE_THINNESS;
                } else if (bmi < 17.5) {
                    return BmiStates.MILD_THINNESS;
                } else if (bmi < 24.0) {
                    return BmiStates.NORMAL_RANGE;
                } else if (bmi < 29.0) {
                    return BmiStates.PREOBESE_OVERWEIGHT;
                } else if (bmi < 34.0) {
                    return BmiStates.OBESE_I;
                } else if (bmi < 39.0) {
                    return BmiStates.OBESE_II;
                } else {
                    return BmiStates.OBESE_III;
                }
            } else if (ageYears <= 34) {
                // From 25 to 34, for example, 70 kg at 175 cm (22.86) is at least 18.5 and below
                // 25.0, so the result is NORMAL_RANGE.
                if (bmi < 16.0) {
                    return BmiStates.SEVERE_THINNESS;
                } else if (bmi < 17.0) {
                    return BmiStates.MODERATE_THINNESS;
                } else if (bmi < 18.5) {
                    return BmiStates.MILD_THINNESS;
                } else if (bmi < 25.0) {
                    return BmiStates.NORMAL_RANGE;
                } else if (bmi < 30.0) {
                    return BmiStates.PREOBESE_OVERWEIGHT;
                } else if (bmi < 35.0) {
                    return BmiStates.OBESE_I;
                } else if (bmi < 40.0) {
                    return BmiStates.OBESE_II;
                } else {
                    return BmiStates.OBESE_III;
                }
            } else if (ageYears <= 44) {
                if (bmi < 17.0) {
                    return BmiStates.SEVERE_THINNESS;
                } else if (bmi < 18.0) {
                    return BmiStates.MODERATE_THINNESS;
                } else if (bmi < 19.5) {
                    return BmiStates.MILD_THINNESS;
                } else if (bmi < 26.0) {
                    return BmiStates.NORMAL_RANGE;
                } else if (bmi < 31.0) {
                    return BmiStates.PREOBESE_OVERWEIGHT;
                } else if (bmi < 36.0) {
                    return BmiStates.OBESE_I;
                } else if (bmi < 41.0) {
                    return BmiStates.OBESE_II;
                } else {
                    return BmiStates.OBESE_III;
                }
            } else if (ageYears <= 54) {
                if (bmi < 18.0) {
                    return BmiStates.SEVERE_THINNESS;
                } else if (bmi < 19.0) {
                    return BmiStates.MODERATE_THINNESS;
                } else if (bmi < 20.5) {
                    return BmiStates.MILD_THINNESS;
                } else if (bmi < 27.0) {
                    return BmiStates.NORMAL_RANGE;
                } else if (bmi < 32.0) {
                    return BmiStates.PREOBESE_OVERWEIGHT;
                } else if (bmi < 37.0) {
                    return BmiStates.OBESE_I;
                } else if (bmi < 42.0) {
                    return BmiStates.OBESE_II;
                } else {
                    return BmiStates.OBESE_III;
                }
            } else if (ageYears <= 64) {
                if (bmi < 19.0) {
                    return BmiStates.SEVERE_THINNESS;
                } else if (bmi < 20.0) {
                    return BmiStates.MODERATE_THINNESS;
                } else if (bmi < 21.5) {
                    return BmiStates.MILD_THINNESS;
                } else if (bmi < 28.0) {
                    return BmiStates.NORMAL_RANGE;
                } else if (bmi < 33.0) {
                    return BmiStates.PREOBESE_OVERWEIGHT;
                } else if (bmi < 38.0) {
                    return BmiStates.OBESE_I;
                } else if (bmi < 43.0) {
                    return BmiStates.OBESE_II;
                } else {
                    return BmiStates.OBESE_III;
                }
            } else {
                // Covers 65 and older with no upper age limit. These are the highest male limits,
                // starting at 20.0.
                if (bmi < 20.0) {
                    return BmiStates.SEVERE_THINNESS;
                } else if (bmi < 21.0) {
                    return BmiStates.MODERATE_THINNESS;
                } else if (bmi < 22.5) {
                    return BmiStates.MILD_THINNESS;
                } else if (bmi < 29.0) {
                    return BmiStates.NORMAL_RANGE;
                } else if (bmi < 34.0) {
                    return BmiStates.PREOBESE_OVERWEIGHT;
                } else if (bmi < 39.0) {
                    return BmiStates.OBESE_I;
                } else if (bmi < 44.0) {
                    return BmiStates.OBESE_II;
                } else {
                    return BmiStates.OBESE_III;
                }
            }
        } else {
            // The non-male table lags the male one by one band. Up to 16 it uses the male up-to-24
            // limits, 17 to 24 uses the male 25 to 34 limits, and so on. The last band then adds a
            // further 1.0 step starting at 21.0.
            if (ageYears <= 16) {
                if (bmi < 15.0) {
                    return BmiStates.SEVERE_THINNESS;
                } else if (bmi < 16.0) {
                    return BmiStates.MODERATE_THINNESS;
                } else if (bmi < 17.5) {
                    return BmiStates.MILD_THINNESS;
                } else if (bmi < 24.0) {
                    return BmiStates.NORMAL_RANGE;
                } else if (bmi < 29.0) {
                    return BmiStates.PREOBESE_OVERWEIGHT;
                } else if (bmi < 34.0) {
                    return BmiStates.OBESE_I;
                } else if (bmi < 39.0) {
                    return BmiStates.OBESE_II;
                } else {
                    return BmiStates.OBESE_III;
                }
            } else if (ageYears <= 24) {
                if (bmi < 16.0) {
                    return BmiStates.SEVERE_THINNESS;
                } else if (bmi < 17.0) {
                    return BmiStates.MODERATE_THINNESS;
                } else if (bmi < 18.5) {
                    return BmiStates.MILD_THINNESS;
                } else if (bmi < 25.0) {
                    return BmiStates.NORMAL_RANGE;
                } else if (bmi < 30.0) {
                    return BmiStates.PREOBESE_OVERWEIGHT;
                } else if (bmi < 35.0) {
                    return BmiStates.OBESE_I;
                } else if (bmi < 40.0) {
                    return BmiStates.OBESE_II;
                } else {
                    return BmiStates.OBESE_III;
                }
            } else if (ageYears <= 34) {
                // From 25 to 34 the same 22.86 is at least 19.5 and below 26.0, so it is also
                // NORMAL_RANGE, but against higher limits than the male band of the same ages.
                if (bmi < 17.0) {
                    return BmiStates.SEVERE_THINNESS;
                } else if (bmi < 18.0) {
                    return BmiStates.MODERATE_THINNESS;
                } else if (bmi < 19.5) {
                    return BmiStates.MILD_THINNESS;
                } else if (bmi < 26.0) {
                    return BmiStates.NORMAL_RANGE;
                } else if (bmi < 31.0) {
                    return BmiStates.PREOBESE_OVERWEIGHT;
                } else if (bmi < 36.0) {
                    return BmiStates.OBESE_I;
                } else if (bmi < 41.0) {
                    return BmiStates.OBESE_II;
                } else {
                    return BmiStates.OBESE_III;
                }
            } else if (ageYears <= 44) {
                if (bmi < 18.0) {
                    return BmiStates.SEVERE_THINNESS;
                } else if (bmi < 19.0) {
                    return BmiStates.MODERATE_THINNESS;
                } else if (bmi < 20.5) {
                    return BmiStates.MILD_THINNESS;
                } else if (bmi < 27.0) {
                    return BmiStates.NORMAL_RANGE;
                } else if (bmi < 32.0) {
                    return BmiStates.PREOBESE_OVERWEIGHT;
                } else if (bmi < 37.0) {
                    return BmiStates.OBESE_I;
                } else if (bmi < 42.0) {
                    return BmiStates.OBESE_II;
                } else {
                    return BmiStates.OBESE_III;
                }
            } else if (ageYears <= 54) {
                if (bmi < 19.0) {
                    return BmiStates.SEVERE_THINNESS;
                } else if (bmi < 20.0) {
                    return BmiStates.MODERATE_THINNESS;
                } else if (bmi < 21.5) {
                    return BmiStates.MILD_THINNESS;
                } else if (bmi < 28.0) {
                    return BmiStates.NORMAL_RANGE;
                } else if (bmi < 33.0) {
                    return BmiStates.PREOBESE_OVERWEIGHT;
                } else if (bmi < 38.0) {
                    return BmiStates.OBESE_I;
                } else if (bmi < 43.0) {
                    return BmiStates.OBESE_II;
                } else {
                    return BmiStates.OBESE_III;
                }
            } else if (ageYears <= 64) {
                if (bmi < 20.0) {
                    return BmiStates.SEVERE_THINNESS;
                } else if (bmi < 21.0) {
                    return BmiStates.MODERATE_THINNESS;
                } else if (bmi < 22.5) {
                    return BmiStates.MILD_THINNESS;
                } else if (bmi < 29.0) {
                    return BmiStates.NORMAL_RANGE;
                } else if (bmi < 34.0) {
                    return BmiStates.PREOBESE_OVERWEIGHT;
                } else if (bmi < 39.0) {
                    return BmiStates.OBESE_I;
                } else if (bmi < 44.0) {
                    return BmiStates.OBESE_II;
                } else {
                    return BmiStates.OBESE_III;
                }
            } else {
                // Covers 65 and older and holds the highest limits of either table. A value below
                // 21.0 here is already SEVERE_THINNESS.
                if (bmi < 21.0) {
                    return BmiStates.SEVERE_THINNESS;
                } else if (bmi < 22.0) {
                    return BmiStates.MODERATE_THINNESS;
                } else if (bmi < 23.5) {
                    return BmiStates.MILD_THINNESS;
                } else if (bmi < 30.0) {
                    return BmiStates.NORMAL_RANGE;
                } else if (bmi < 35.0) {
                    return BmiStates.PREOBESE_OVERWEIGHT;
                } else if (bmi < 40.0) {
                    return BmiStates.OBESE_I;
                } else if (bmi < 45.0) {
                    return BmiStates.OBESE_II;
                } else {
                    return BmiStates.OBESE_III;
                }
            }
        }
    }

    /**
     * Unlike BMI, there is no result for anyone under 19. The age test sits beside the zero test
     * and before pregnancy, so a pregnant 17-year-old gets UNKNOWN, not PREGNANCY. Age bands are
     * five years wide with exclusive upper ages, the last one open from 60. Each band gives only
     * three states: below the lower limit, below the upper limit, or at or above it.
     */
    public static BodyFatStates classifyBodyFat(final double bodyFatPercent, final int ageYears, final Gender gender, final boolean pregnancy) {
        if (bodyFatPercent <= 0.0d || ageYears < 19) {
            return BodyFatStates.UNKNOWN;
        }
        if (pregnancy) {
            return BodyFatStates.PREGNANCY;
        } else {
            // A null gender fails this equals test and uses the second table, as in the BMI
            // method.
            if (Gender.MALE.equals(gender)) {
                if (ageYears < 25) {
                    // For example, a 22-year-old male at 20% is at least 10.8 and below 23.3, so
                    // the result is NORMAL_RANGE.
                    if (bodyFatPercent < 10.8) {
                        return BodyFatStates.TOO_SLIM;
                    } else if (bodyFatPercent < 23.3) {
                        return BodyFatStates.NORMAL_RANGE;
                    } else {
                        return BodyFatStates.TOO_HIGH;
                    }
                } else if (ageYears < 30) {
                    // A 27-year-old male at 20% lands in this band: 20 is at least 12.8 and below
                    // 24.4, so NORMAL_RANGE.
                    if (bodyFatPercent < 12.8) {
                        return BodyFatStates.TOO_SLIM;
                    } else if (bodyFatPercent < 24.4) {
                        return BodyFatStates.NORMAL_RANGE;
                    } else {
                        return BodyFatStates.TOO_HIGH;
                    }
                } else if (ageYears < 35) {
                    if (bodyFatPercent < 14.5) {
                        return BodyFatStates.TOO_SLIM;
                    } else if (bodyFatPercent < 25.2) {
                        return BodyFatStates.NORMAL_RANGE;
                    } else {
                        return BodyFatStates.TOO_HIGH;
                    }
                } else if (ageYears < 40) {
                    if (bodyFatPercent < 16.1) {
                        return BodyFatStates.TOO_SLIM;
                    } else if (bodyFatPercent < 26.1) {
                        return BodyFatStates.NORMAL_RANGE;
                    } else {
                        return BodyFatStates.TOO_HIGH;
                    }
                } else if (ageYears < 45) {
                    if (bodyFatPercent < 17.5) {
                        return BodyFatStates.TOO_SLIM;
                    } else if (bodyFatPercent < 26.9) {
                        return BodyFatStates.NORMAL_RANGE;
                    } else {
                        return BodyFatStates.TOO_HIGH;
                    }
                } else if (ageYears < 50) {
                    if (bodyFatPercent < 18.6) {
                        return BodyFatStates.TOO_SLIM;
                    } else if (bodyFatPercent < 27.6) {
                        return BodyFatStates.NORMAL_RANGE;
                    } else {
                        return BodyFatStates.TOO_HIGH;
                    }
                } else if (ageYears < 55) {
                    if (bodyFatPercent < 19.8) {
                        return BodyFatStates.TOO_SLIM;
                    } else if (bodyFatPercent < 28.7) {
                        return BodyFatStates.NORMAL_RANGE;
                    } else {
                        return BodyFatStates.TOO_HIGH;
                    }
                } else if (ageYears < 60) {
                    if (bodyFatPercent < 20.2) {
                        return BodyFatStates.TOO_SLIM;
                    } else if (bodyFatPercent < 29.3) {
                        return BodyFatStates.NORMAL_RANGE;
                    } else {
                        return BodyFatStates.TOO_HIGH;
                    }
                } else {
                    // From 60 on, one pair of limits applies with no further age split.
                    if (bodyFatPercent < 20.3) {
                        return BodyFatStates.TOO_SLIM;
                    } else if (bodyFatPercent < 29.8) {
                        return BodyFatStates.NORMAL_RANGE;
                    } else {
                        return BodyFatStates.TOO_HIGH;
                    }
                }
            } else {
                // The second table has higher limits in every band. For example, 20% at age 27 is
                // at least 18.9 and below 29.8, so NORMAL_RANGE, while 18% at that age is
                // TOO_SLIM.
                if (ageYears < 25) {
                    // The two youngest bands share the same lower limit of 18.9 and differ only in
                    // the upper one.
                    if (bodyFatPercent < 18.9) {
                        return BodyFatStates.TOO_SLIM;
                    } else if (bodyFatPercent < 29.6) {
                        return BodyFatStates.NORMAL_RANGE;
                    } else {
                        return BodyFatStates.TOO_HIGH;
                    }
                } else if (ageYears < 30) {
                    if (bodyFatPercent < 18.9) {
                        return BodyFatStates.TOO_SLIM;
                    } else if (bodyFatPercent < 29.8) {
                        return BodyFatStates.NORMAL_RANGE;
                    } else {
                        return BodyFatStates.TOO_HIGH;
                    }
                } else if (ageYears < 35) {
                    if (bodyFatPercent < 19.7) {
                        return BodyFatStates.TOO_SLIM;
                    } else if (bodyFatPercent < 30.5) {
                        return BodyFatStates.NORMAL_RANGE;
                    } else {
                        return BodyFatStates.TOO_HIGH;
                    }
                } else if (ageYears < 40) {
                    if (bodyFatPercent < 21.2) {
                        return BodyFatStates.TOO_SLIM;
                    } else if (bodyFatPercent < 31.5) {
                        return BodyFatStates.NORMAL_RANGE;
                    } else {
                        return BodyFatStates.TOO_HIGH;
                    }
                } else if (ageYears < 45) {
                    if (bodyFatPercent < 22.6) {
                        return BodyFatStates.TOO_SLIM;
                    } else if (bodyFatPercent < 32.8) {
                        return BodyFatStates.NORMAL_RANGE;
                    } else {
                        return BodyFatStates.TOO_HIGH;
                    }
                } else if (ageYears < 50) {
                    if (bodyFatPercent < 24.3) {
                        return BodyFatStates.TOO_SLIM;
                    } else if (bodyFatPercent < 34.1) {
                        return BodyFatStates.NORMAL_RANGE;
                    } else {
                        return BodyFatStates.TOO_HIGH;
                    }
                } else if (ageYears < 55) {
                    if (bodyFatPercent < 26.6) {
                        return BodyFatStates.TOO_SLIM;
                    } else if (bodyFatPercent < 36.2) {
                        return BodyFatStates.NORMAL_RANGE;
                    } else {
                        return BodyFatStates.TOO_HIGH;
                    }
                } else if (ageYears < 60) {
                    if (bodyFatPercent < 27.4) {
                        return BodyFatStates.TOO_SLIM;
                    } else if (bodyFatPercent < 37.3) {
                        return BodyFatStates.NORMAL_RANGE;
                    } else {
                        return BodyFatStates.TOO_HIGH;
                    }
                } else {
                    if (bodyFatPercent < 27.6) {
                        return BodyFatStates.TOO_SLIM;
                    } else if (bodyFatPercent < 38.0) {
                        return BodyFatStates.NORMAL_RANGE;
                    } else {
                        return BodyFatStates.TOO_HIGH;
                    }
                }
            }
        }
    }

    /**
     * Returns mass times the fraction of fat. For example, 80 kg at 25% gives 80 * 0.25 = 20 kg.
     * Zero inputs are allowed here and give 0; only negative inputs give -1.
     */
    private static double computeFatMass(final double massKg, final double bodyFatPercent) {
        if ((massKg < 0.0d) || (bodyFatPercent < 0.0d)) {
            return -1.0d;
        }
        return massKg * (bodyFatPercent / 100.0d);
    }

    /**
     * Subtracts fat mass from total mass, so 80 kg at 25% gives 80 - 20 = 60 kg.
     */
    public static double computeLeanMass(final double massKg, final double bodyFatPercent) {
        final double fatMass = BodyMetrics.computeFatMass(massKg, bodyFatPercent);
        // With non-negative inputs the fat mass is never negative, so this test fires only on the
        // -1 from computeFatMass and passes that -1 on.
        if (fatMass < 0.0d) {
            return -1.0d;
        }
        return massKg - fatMass;
    }

    /**
     * Both lengths are in centimetres, so the ratio has no unit. For example, an 85 cm waist at
     * 175 cm height gives about 0.486. A zero or negative length gives -1, which also avoids
     * division by zero.
     */
    public static double computeWaistToHeightRatio(final double waistCircumferenceCm,
                                                   final double heightCm) {
        if (waistCircumferenceCm <= 0d || heightCm <= 0d) {
            return -1d;
        }
        return waistCircumferenceCm / heightCm;
    }

    /**
     * Takes no gender, so one set of limits serves everyone. Values at or below zero are UNKNOWN
     * and pregnancy comes next, in the same order as the BMI method. There are four age bands:
     * under 15, 15 to 40, 41 to 50, and over 50. Limits are strict less-than, so a value exactly
     * on a limit moves to the next state.
     */
    public static WaistToHeightRatioStates classifyWaistToHeightRatio(final double waistToHeightRatio,
                                                                      final int ageYears,
                                                                      final boolean pregnancy) {
        if (waistToHeightRatio <= 0d) {
            return WaistToHeightRatioStates.UNKNOWN;
        }
        if (pregnancy) {
            return WaistToHeightRatioStates.PREGNANCY;
        }
        if (ageYears < 15) {
            // Under 15 every limit is lower. A ratio of 0.486 is at least 0.455 and below 0.515,
            // so a 10-year-old gets OVERWEIGHT where an adult gets NORMAL.
            if (waistToHeightRatio < 0.34d) {
                return WaistToHeightRatioStates.UNDERWEIGHT;
            } else if (waistToHeightRatio < 0.455d) {
                return WaistToHeightRatioStates.NORMAL;
            } else if (waistToHeightRatio < 0.515d) {
                return WaistToHeightRatioStates.OVERWEIGHT;
            } else if (waistToHeightRatio < 0.63d) {
                return WaistToHeightRatioStates.ADIPOSITAS;
            } else {
                return WaistToHeightRatioStates.ADIPOSITAS_HEAVY;
            }
        } else if (ageYears <= 40) {
            // From 15 to 40 inclusive, 0.486 is at least 0.40 and below 0.505, so NORMAL.
            if (waistToHeightRatio < 0.40d) {
                return WaistToHeightRatioStates.UNDERWEIGHT;
            } else if (waistToHeightRatio < 0.505d) {
                return WaistToHeightRatioStates.NORMAL;
            } else if (waistToHeightRatio < 0.565d) {
                return WaistToHeightRatioStates.OVERWEIGHT;
            } else if (waistToHeightRatio < 0.68d) {
                return WaistToHeightRatioStates.ADIPOSITAS;
            } else {
                return WaistToHeightRatioStates.ADIPOSITAS_HEAVY;
            }
        } else if (ageYears <= 50) {
            // The UNDERWEIGHT limit stays fixed at 0.40 in this band; only the three upper limits
            // move with age.
            if (waistToHeightRatio < 0.40d) {
                return WaistToHeightRatioStates.UNDERWEIGHT;
            } else {
                // upper limits rise by 0.01 per year above 40
                final double ageOffset = (ageYears - 40) * 0.01;
                // At 45 the offset is 0.05, so the limits become 0.555, 0.615 and 0.73. At 50 they
                // reach 0.605, 0.665 and 0.78, the same values the band above 50 uses, so the
                // limits do not jump between 50 and 51.
                if (waistToHeightRatio < 0.505d + ageOffset) {
                    return WaistToHeightRatioStates.NORMAL;
                } else if (waistToHeightRatio < 0.565d + ageOffset) {
                    return WaistToHeightRatioStates.OVERWEIGHT;
                } else if (waistToHeightRatio < ageOffset + 0.68d) {
                    return WaistToHeightRatioStates.ADIPOSITAS;
                } else {
                    return WaistToHeightRatioStates.ADIPOSITAS_HEAVY;
                }
            }
        } else {
            // Above 50 the limits are fixed at the values the sliding band reaches at age 50.
            if (waistToHeightRatio < 0.40d) {
                return WaistToHeightRatioStates.UNDERWEIGHT;
            } else if (waistToHeightRatio < 0.605d) {
                return WaistToHeightRatioStates.NORMAL;
            } else if (waistToHeightRatio < 0.665d) {
                return WaistToHeightRatioStates.OVERWEIGHT;
            } else if (waistToHeightRatio < 0.78d) {
                return WaistToHeightRatioStates.ADIPOSITAS;
            } else {
                return WaistToHeightRatioStates.ADIPOSITAS_HEAVY;
            }
        }
    }

	/**
	 * Divides waist by hip, both in the same unit. For example, 80 cm over 100 cm gives 0.8. A
	 * zero or negative length gives -1 before the division.
	 */
	public static double computeWaistToHipRatio(final double waistCircumferenceCm,
			final double hipCircumferenceCm) {
		if (waistCircumferenceCm <= 0.0
				|| hipCircumferenceCm <= 0.0) {
			return -1.0d;
		}
		return waistCircumferenceCm / hipCircumferenceCm;
	}
	/**
	 * Takes no arguments and returns UNKNOWN on every call, whatever the measurements are.
	 */
	public static WaistToHipRatioStates unknownWaistToHipState() {
		return WaistToHipRatioStates.UNKNOWN;
	}
}
