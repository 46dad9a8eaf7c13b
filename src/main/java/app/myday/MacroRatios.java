/*
 * Computes the ratio of fat to protein plus carbs for a food, a consumption, a day summary or
 * lists of entries, and classifies a ratio into a SkaldemanState. All ratio methods share the same
 * rules: -1 means unknown, a negative nutrient value marks the item unusable (skipped in lists, -1
 * for single items), zero protein and carbs give 1 with no fat and 100 otherwise, and results are
 * capped at 100. classifyRatio reads the -1 sentinel as UNKNOWN and uses the limits 1.0 and 1.2.
 */
package app.myday;

import export.DatedEntry;
import export.ExportConsumption;

import java.util.List;

import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.DaySummary;
import org.calnenia.ccnf.common.io.data.DaySummaryValueIndices;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.logic.myday.SkaldemanState;

public abstract class MacroRatios {

    /**
     * Each nutrient is scaled by amount/100, treating food values as per 100 units. Example: 200
     * of a food with fat 10, protein 5, carb 5 plus 100 of a food with fat 0, protein 10, carb 0
     * sums to fat 20, protein 20, carb 10, ratio 20/30 ≈ 0.67.
     */
    public static double weightedFatRatio(List<Consumption> consumptionList) {
        double result = -1.0d;
        if (consumptionList == null) {
            return result;
        }

        int count = 0;
        double proteinSum = 0.0d;
        double carbSum = 0.0d;
        double fatSum = 0.0d;

        for (Consumption consumption : consumptionList) {
            Food food = consumption.getFood();
            if (food == null) {
                continue;
            }

            double fatMgKCal = food.getValue(FoodValueIndices.INDEX_FAT);
            if (fatMgKCal < 0.0d) {
                continue;
            }

            double proteinMgKCal = food.getValue(FoodValueIndices.INDEX_PROTEIN);
            if (proteinMgKCal < 0.0d) {
                continue;
            }

            double carbMgKCal = food.getValue(FoodValueIndices.INDEX_CARB);
            if (carbMgKCal < 0.0d) {
                continue;
            }

            double multiplier = consumption.getAmount() / 100.0d;
            fatSum += fatMgKCal * multiplier;
            proteinSum += proteinMgKCal * multiplier;
            carbSum += carbMgKCal * multiplier;
            count++;
        }

        // Reached when the list is empty or every item was skipped; -1 then classifies as UNKNOWN.
        if (count == 0) {
            return result;
        }

        // With no protein or carbs there is nothing to divide by: fat alone yields the 100 cap,
        // and all zeros yield 1.
        double divisor = proteinSum + carbSum;
        if (divisor == 0.0d) {
            if (fatSum == 0.0d) {
                return 1.0d;
            } else {
                return 100.0d;
            }
        }

        // The cap keeps tiny divisors from giving huge values: fat 50 over 0.1 would be 500 and is
        // returned as 100.
        result = Math.min(fatSum / divisor, 100.0d);

        return result;
    }

    /**
     * Delegates to foodFatRatio, so the consumed amount plays no part; only the food's composition
     * counts.
     */
    public static double consumptionFatRatio(final Consumption consumption) {
        if (consumption == null) {
            return -1.0d;
        }

        return foodFatRatio(consumption.getFood());
    }

    /**
     * Uses totals already held by the summary, so no amount weighting is applied; any negative
     * nutrient makes the whole result -1.
     */
    public static double summaryFatRatio(DaySummary daySummary) {
        if (daySummary == null) {
            return -1.0d;
        }

        double result = -1.0d;

        double fatMgKCal = daySummary.getValue(DaySummaryValueIndices.INDEX_FAT);
        if (fatMgKCal < 0.0d) {
            return result;
        }

        double proteinMgKCal = daySummary.getValue(DaySummaryValueIndices.INDEX_PROTEIN);
        if (proteinMgKCal < 0.0d) {
            return result;
        }

        double carbMgKCal = daySummary.getValue(DaySummaryValueIndices.INDEX_CARB);
        if (carbMgKCal < 0.0d) {
            return result;
        }

        double divisor = proteinMgKCal + carbMgKCal;
        if (divisor == 0.0d) {
            if (fatMgKCal == 0.0d) {
                result = 1.0d;
            } else {
                result = 100.0d;
            }
        } else {
            result = Math.min(fatMgKCal / divisor, 100.0d);
        }

        return result;
    }

    /**
     * Example: fat 30, protein 10, carb 15 gives 30/25 = 1.2, which classifyRatio treats as
     * VERY_POSITIVE.
     */
    public static double foodFatRatio(final Food food) {
        if (food == null) {
            return -1.0d;
        }

        double result = -1.0d;

        double fatMgKCal = food.getValue(FoodValueIndices.INDEX_FAT);
        if (fatMgKCal < 0.0d) {
            return result;
        }

        double proteinMgKCal = food.getValue(FoodValueIndices.INDEX_PROTEIN);
        if (proteinMgKCal < 0.0d) {
            return result;
        }

        double carbMgKCal = food.getValue(FoodValueIndices.INDEX_CARB);
        if (carbMgKCal < 0.0d) {
            return result;
        }

        double divisor = proteinMgKCal + carbMgKCal;
        if (divisor == 0.0d) {
            if (fatMgKCal == 0.0d) {
                result = 1.0d;
            } else {
                result = 100.0d;
            }
        } else {
            result = Math.min(fatMgKCal / divisor, 100.0d);
        }

        return result;
    }

    /**
     * Only ExportConsumption entries count, and their values are summed as read, with no amount
     * factor applied here.
     */
    public static double loggedEntryFatRatio(List<DatedEntry> entries) {
        double result = -1.0d;
        if (entries == null) {
            return result;
        }

        int count = 0;
        double fatSum = 0.0d;
        double proteinSum = 0.0d;
        double carbSum = 0.0d;

        for (DatedEntry entry : entries) {
            // instanceof is also false for null, so null entries are skipped like other entry
            // types.
            if (entry instanceof ExportConsumption == false) {
                continue;
            }

            ExportConsumption consumption = (ExportConsumption) entry;
            double fatMgKCal = consumption.getValue(FoodValueIndices.INDEX_FAT);
            if (fatMgKCal < 0.0d) {
                continue;
            }

            double proteinMgKCal = consumption.getValue(FoodValueIndices.INDEX_PROTEIN);
            if (proteinMgKCal < 0.0d) {
                continue;
            }

            double carbMgKCal = consumption.getValue(FoodValueIndices.INDEX_CARB);
            if (carbMgKCal < 0.0d) {
                continue;
            }

            fatSum += fatMgKCal;
            proteinSum += proteinMgKCal;
            carbSum += carbMgKCal;
            count++;
        }

        if (count == 0) {
            return result;
        }

        double divisor = proteinSum + carbSum;
        if (divisor == 0.0d) {
            if (fatSum == 0.0d) {
                return 1.0d;
            } else {
                return 100.0d;
            }
        }

        result = Math.min(fatSum / divisor, 100.0d);

        return result;
    }

    /**
     * Same weighting as weightedFatRatio, over each entry's consumption; entries built from a
     * training have no consumption and are skipped.
     */
    public static double dayEntryFatRatio(List<DayEntry> dayEntries) {
        double result = -1.0d;
        if (dayEntries == null) {
            return result;
        }

        int count = 0;
        double fatSum = 0.0d;
        double proteinSum = 0.0d;
        double carbSum = 0.0d;

        for (DayEntry entry : dayEntries) {
            Consumption consumption = entry.getConsumption();
            if (consumption == null) {
                continue;
            }

            Food food = consumption.getFood();
            if (food == null) {
                continue;
            }

            double fatMgKCal = food.getValue(FoodValueIndices.INDEX_FAT);
            if (fatMgKCal < 0.0d) {
                continue;
            }

            double proteinMgKCal = food.getValue(FoodValueIndices.INDEX_PROTEIN);
            if (proteinMgKCal < 0.0d) {
                continue;
            }

            double carbMgKCal = food.getValue(FoodValueIndices.INDEX_CARB);
            if (carbMgKCal < 0.0d) {
                continue;
            }

            double multiplier = consumption.getAmount() / 100.0d;
            fatSum += fatMgKCal * multiplier;
            proteinSum += proteinMgKCal * multiplier;
            carbSum += carbMgKCal * multiplier;
            count++;
        }

        if (count == 0) {
            return result;
        }

        double divisor = proteinSum + carbSum;
        if (divisor == 0.0d) {
            if (fatSum == 0.0d) {
                return 1.0d;
            } else {
                return 100.0d;
            }
        }

        result = Math.min(fatSum / divisor, 100.0d);

        return result;
    }

    /**
     * Ratios at or above this bound classify as VERY_POSITIVE, including the 100 cap.
     */
    public static double getUpperLimit() {
        return 1.20d;
    }

    /**
     * Ratios from zero up to just below this bound classify as NEGATIVE.
     */
    public static double getLowerLimit() {
        return 1.00d;
    }

    /**
     * Ranges: below 0 UNKNOWN, [0, 1.0) NEGATIVE, [1.0, 1.2) POSITIVE, 1.2 and up VERY_POSITIVE.
     * Example: 1.1 passes the lower check and fails the upper one, giving POSITIVE.
     */
    public static SkaldemanState classifyRatio(final double ratio) {
        if (ratio < 0.0d) {
            return SkaldemanState.UNKNOWN;
        }
        if (ratio < getLowerLimit()) {
            return SkaldemanState.NEGATIVE;
        }
        if (ratio >= getUpperLimit()) {
            return SkaldemanState.VERY_POSITIVE;
        } else {
            return SkaldemanState.POSITIVE;
        }
    }
}
