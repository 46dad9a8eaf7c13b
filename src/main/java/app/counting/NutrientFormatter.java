/*
 * Builds one-line summaries of food values, with entries separated by " | ", in one of two layouts
 * chosen by edition: a purine layout and a fat/carbohydrate/protein layout. Four public entry
 * points feed private append helpers. They take raw values, a food scaled by a portion, or a
 * food's unscaled per-100 values. Each helper adds at most one entry and returns whether it did,
 * and the callers OR that result into a running flag that decides whether the next entry needs a
 * separator. Display names come from a static map guarded by its own lock. setNameMap fills that
 * map and registers a preference listener that marks the names stale, which isNamesLoaded then
 * reports.
 */
package app.counting;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import androidx.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import app.nutrition.PurineConverter;

import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.VolumeUnit;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.prefs.EnergyUnit;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;

import app.dataload.DecimalUtils;
import app.dataload.UnitConverter;

/**
 * Formats food values using the names registered for the {@link FoodValueIndices}.
 */
public abstract class NutrientFormatter {

    /**
     * Set true by setNameMap and setNamesLoaded, and reset by the preference listener.
     * isNamesLoaded also resets it whenever the map is empty, so the flag alone can read true
     * while no names are present.
     */
    private static boolean namesLoaded;
    /**
     * Maps each FoodValueIndices constant to its display name. The same object is the lock that
     * every format method and setNameMap hold, so a string is never built while the map is half
     * replaced.
     */
    private static final Map names = new HashMap();

    /**
     * Kept in a static field because SharedPreferences holds registered listeners only through
     * weak references, and a listener with no other reference could be collected and stop firing.
     */
    private static final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // A null key, which the platform can send when preferences are cleared, or a change to
            // the purine or salt display setting marks the names stale. The map itself is left as
            // it is until setNameMap replaces it.
            if (key == null ||
                    "displayPurineValues".equals(key) ||
                    "displaySalt".equals(key)) {
                namesLoaded = false;
            }
        }
    };

    /**
     * Forces the flag directly. Unlike setNameMap, it touches neither the map nor the preference
     * listener.
     */
    static void setNamesLoaded(final boolean value) {
        namesLoaded = value;
    }

    /**
     * Appends the carbohydrate content, optionally summed up with the fiber content.
     *
     * @throws IllegalArgumentException if the carbohydrate index has no default weight unit
     */
    private static boolean appendCarbohydrate(final StringBuilder target, final boolean hasContent, final Double carbohydrate, final Double fiber,
                                              final boolean carbsIncludeFiber) {
        // Validate.
        final FoodValueIndices index = FoodValueIndices.INDEX_CARB;
        // The unit comes from the carbohydrate index itself, so a missing default unit is a setup
        // error and throws before any input value is looked at.
        final WeightUnit weightUnit = index.getDefaultWeightUnit();
        if (weightUnit == null) {
            throw new IllegalArgumentException("weightUnit was null");
        }
        final double content;
        if (carbsIncludeFiber) {
            // Null and negative inputs are folded to -1 so the three cases below only compare
            // against zero. Example: carbohydrate 20 and fiber 3 give 23; carbohydrate null and
            // fiber 3 give 3; both missing return false and append nothing.
            final double carb = (carbohydrate == null) || (carbohydrate < 0f) ? -1f : carbohydrate;
            final double fib = (fiber == null) || (fiber < 0f) ? -1f : fiber;
            if (carb < 0f) {
                if (fib < 0f) {
                    return false;
                }
                content = fib;
            } else if (fib < 0f) {
                content = carb;
            } else {
                // Summarize carbohydrate and fiber.
                content = carb + fib;
            }
        } else {
            // Without fiber summing, a missing or negative carbohydrate skips the entry even when
            // a fiber value is present.
            if ((carbohydrate == null) || (carbohydrate < 0f)) {
                return false;
            }
            content = carbohydrate;
        }
        // The separator goes only before a later entry. Because callers OR each result into
        // hasContent, the first entry actually printed starts without one, whichever helper
        // produced it.
        if (hasContent) {
            target.append(" | ");
        }
        target.append(DecimalUtils.format(content, 1, false));
        target.append(' ');
        target.append(weightUnit);
        // The name is looked up on every call, so names replaced by setNameMap apply to the next
        // string built. An index with no mapped name prints its toString instead.
        final String nameString = (String) names.get(index);
        target.append(' ');
        target.append(nameString != null ? nameString : index.toString());
        return true;
    }

    /**
     * A null note or one holding only whitespace adds nothing and leaves hasContent unchanged.
     */
    private static boolean appendNote(final StringBuilder target, final boolean hasContent, final String note) {
        if (Util.isNullOrTrimEmpty(note)) {
            return false;
        }
        if (hasContent) {
            target.append(" | ");
        }
        // Replace line feeds by spaces.
        final String singleLineNote = note.replace('\n', ' ');
        // Each '\n' was turned into a space above, so a multi-line note stays on the same line as
        // the values.
        target.append(singleLineNote);
        return true;
    }

    /**
     * Scales a per-100 energy value by factor/100 and converts it from kcal to the requested unit.
     * Only a negative factor skips the entry; a null or negative energy value prints as 0 instead.
     * Example: 250 kcal per 100 at factor 150 gives 375 kcal before conversion, and formatValues
     * passes factor 100, which leaves the value unchanged.
     */
    private static boolean appendEnergy(final StringBuilder target, final boolean hasContent, final double factor, final Double per100gOrMl,
                                        final EnergyUnit energyUnit) {
        if (factor < 0f) {
            return false;
        }
        final double content;
        final double scaledContent = ((per100gOrMl == null) || (per100gOrMl < 0f) ? 0d : per100gOrMl * factor / 100d);
        content = UnitConverter.convertEnergy(scaledContent, EnergyUnit.KCAL, energyUnit);
        if (hasContent) {
            target.append(" | ");
        }
        // Energy is rounded to whole units, unlike nutrient and water amounts, which keep one
        // decimal digit.
        target.append(DecimalUtils.format(content, 0, false));
        target.append(' ');
        target.append(energyUnit);
        return true;
    }

    /**
     * Prints the food's stored per-100 energy without scaling, with negatives clamped to 0. It
     * never skips and always returns true, so every summary carries an energy entry.
     */
    private static boolean appendFoodEnergy(final StringBuilder target, final boolean hasContent, final Food food, final EnergyUnit energyUnit) {
        final double per100gOrMlOrDefault = Math.max(food.getValue(FoodValueIndices.INDEX_ENERGY), 0d);
        final double content = UnitConverter.convertEnergy(per100gOrMlOrDefault, EnergyUnit.KCAL, energyUnit);
        if (hasContent) {
            target.append(" | ");
        }
        target.append(DecimalUtils.format(content, 0, false));
        target.append(' ');
        target.append(energyUnit);
        return true;
    }

    /**
     * Scales the food's stored water value by factor/100 and prints it with the millilitre unit. A
     * negative factor or a negative stored value skips the entry. Example: 80 per 100 at factor
     * 150 gives 120.
     */
    private static boolean appendWaterPercent(final StringBuilder target, final boolean hasContent, final double factor, final Food food) {
        if (factor < 0f) {
            return false;
        }
        // Get the water content.
        final FoodValueIndices index = FoodValueIndices.INDEX_WATER;
        final double content = food.getValue(index) * factor / 100d;
        // Append.
        if (food.getValue(index) < 0f) {
            return false;
        }
        if (hasContent) {
            target.append(" | ");
        }
        target.append(DecimalUtils.format(content, 1, false));
        target.append(' ');
        target.append(VolumeUnit.MILLILITER);
        final String nameString = (String) names.get(index);
        target.append(' ');
        target.append(nameString != null ? nameString : index.toString());
        return true;
    }

    /**
     * Prints an already computed water amount with the millilitre unit; a null or negative amount
     * skips the entry.
     */
    private static boolean appendWaterAmount(final StringBuilder target, final boolean hasContent, final Double amountInMl) {
        if ((amountInMl == null) || (amountInMl < 0f)) {
            return false;
        }
        if (hasContent) {
            target.append(" | ");
        }
        target.append(DecimalUtils.format(amountInMl, 1, false));
        target.append(' ');
        target.append(VolumeUnit.MILLILITER);
        final FoodValueIndices index = FoodValueIndices.INDEX_WATER;
        final String nameString = (String) names.get(index);
        target.append(' ');
        target.append(nameString != null ? nameString : index.toString());
        return true;
    }

    /**
     * Prints the food's stored water value unscaled; a negative value means unknown and skips the
     * entry.
     */
    private static boolean appendFoodWater(final StringBuilder target, final boolean hasContent, final Food food) {
        final FoodValueIndices index = FoodValueIndices.INDEX_WATER;
        final double content = food.getValue(index);
        if (content < 0f) {
            return false;
        }
        if (hasContent) {
            target.append(" | ");
        }
        target.append(DecimalUtils.format(content, 1, false));
        target.append(' ');
        target.append(VolumeUnit.MILLILITER);
        final String nameString = (String) names.get(index);
        target.append(' ');
        target.append(nameString != null ? nameString : index.toString());
        return true;
    }

    /**
     * The amount is read as grams for GRAMS and as millilitres for any other amount type, then
     * converted to the display unit before formatting. A negative amount skips the entry, while
     * zero is printed.
     */
    private static boolean appendAmount(final StringBuilder target, final boolean hasContent, final double amount, final AmountType amountType,
                                        final boolean unitAdaptation, final UnitSystem unitSystem) {
        if (amount < 0f) {
            return false;
        }
        if (hasContent) {
            target.append(" | ");
        }
        if (AmountType.GRAMS.equals(amountType)) {
            // Provide flexible weight units.
            final WeightUnit amountUnit;
            // With adaptation, UnitConverter.pickWeightUnit chooses among the unit system's
            // consumption weight units based on the amount. Without it, only METRIC keeps grams,
            // and every other system, including a null one, shows ounces.
            if (unitAdaptation) {
                final WeightUnit[] weightUnits = WeightUnit.getWeightUnitsForConsumption(unitSystem);
                amountUnit = UnitConverter.pickWeightUnit(amount, WeightUnit.GRAM, weightUnits);
            } else {
                if (UnitSystem.METRIC.equals(unitSystem)) {
                    amountUnit = WeightUnit.GRAM;
                } else {
                    amountUnit = WeightUnit.OUNCE;
                }
            }
            target.append(DecimalUtils.format(UnitConverter.convertWeight(amount, WeightUnit.GRAM, amountUnit), 1, false));
            target.append(' ');
            target.append(amountUnit);
        } else {
            // Provide flexible volume units.
            final VolumeUnit amountUnit;
            // With adaptation, UnitConverter.pickVolumeUnit chooses among the system's consumption
            // volume units. The fixed choice below needs a non-null unitSystem, because switching
            // on a null enum throws NullPointerException, and any constant other than the three
            // listed throws IncompatibleClassChangeError.
            if (unitAdaptation) {
                final VolumeUnit[] volumeUnits = VolumeUnit.getVolumeUnitsForConsumption(unitSystem);
                amountUnit = UnitConverter.pickVolumeUnit(amount, VolumeUnit.MILLILITER, volumeUnits);
            } else {
                switch (unitSystem) {
                    case METRIC:
                        amountUnit = VolumeUnit.MILLILITER;
                        break;
                    case IMPERIAL:
                        amountUnit = VolumeUnit.IM_FLUID_OUNCE;
                        break;
                    case US:
                        amountUnit = VolumeUnit.US_FLUID_OUNCE;
                        break;
                    default:
                        throw new IncompatibleClassChangeError();
                }
            }
            target.append(DecimalUtils.format(UnitConverter.convertVolume(amount, VolumeUnit.MILLILITER, amountUnit), 1, false));
            target.append(' ');
            target.append(amountUnit);
        }
        return true;
    }

    /**
     * Scales the food's stored per-100 value of one nutrient by factor/100. With unified set, only
     * the carbohydrate index also adds fiber, and it takes fiber alone when carbohydrate is
     * unknown; other indices ignore the flag. Example: carbohydrate 12 and fiber 2 per 100 at
     * factor 150 gives 14 * 150 / 100 = 21.
     */
    private static boolean appendNutrientPercent(final StringBuilder target, final boolean hasContent, final double factor, final Food food,
                                                 final FoodValueIndices index, final boolean unified) {
        if (factor < 0f) {
            return false;
        }
        // Validate.
        final WeightUnit weightUnit = index.getDefaultWeightUnit();
        if (weightUnit == null) {
            throw new IllegalArgumentException("weightUnit was null");
        }
        // Get the content.
        double contentSum = food.getValue(index);
        if (unified && FoodValueIndices.INDEX_CARB.equals(index)) {
            final double fiber = food.getValue(FoodValueIndices.INDEX_FIBER);
            if (fiber >= 0f) {
                if (contentSum < 0f) {
                    contentSum = fiber;
                } else {
                    contentSum += fiber;
                }
            }
        }
        // Negative stored values mean unknown. If the sum is still negative after the optional
        // fiber merge, the entry is skipped.
        if (contentSum < 0f) {
            return false;
        }
        final double content = factor * contentSum / 100d;
        // Append.
        if (hasContent) {
            target.append(" | ");
        }
        target.append(DecimalUtils.format(content, 1, false));
        target.append(' ');
        target.append(weightUnit);
        final String nameString = (String) names.get(index);
        target.append(' ');
        target.append(nameString != null ? nameString : index.toString());
        return true;
    }

    /**
     * Prints a ready-made amount with the index's default unit and name. The unit check runs
     * first, so an index without a default weight unit throws even when the amount is null.
     */
    private static boolean appendNutrientAmount(final StringBuilder target, final boolean hasContent, final Double amount,
                                                final FoodValueIndices index) {
        // Validate.
        final WeightUnit weightUnit = index.getDefaultWeightUnit();
        if (weightUnit == null) {
            throw new IllegalArgumentException("weightUnit was null");
        }
        // Validate amount.
        if ((amount == null) || (amount < 0f)) {
            return false;
        }
        // Append.
        if (hasContent) {
            target.append(" | ");
        }
        target.append(DecimalUtils.format(amount, 1, false));
        target.append(' ');
        target.append(weightUnit);
        final String nameString = (String) names.get(index);
        target.append(' ');
        target.append(nameString != null ? nameString : index.toString());
        return true;
    }

    /**
     * Works like appendNutrientPercent, including the carbohydrate-plus-fiber merge, but prints
     * the stored per-100 value without any scaling.
     */
    private static boolean appendNutrientValue(final StringBuilder target, final boolean hasContent, final Food food,
                                               final FoodValueIndices index, final boolean unified) {
        // Validate.
        final WeightUnit weightUnit = index.getDefaultWeightUnit();
        if (weightUnit == null) {
            throw new IllegalArgumentException("weightUnit was null");
        }
        // Get the content.
        double contentSum = food.getValue(index);
        if (unified && FoodValueIndices.INDEX_CARB.equals(index)) {
            final double fiber = food.getValue(FoodValueIndices.INDEX_FIBER);
            if (fiber >= 0f) {
                if (contentSum < 0f) {
                    contentSum = fiber;
                } else {
                    contentSum += fiber;
                }
            }
        }
        if (contentSum < 0f) {
            return false;
        }
        final double content = contentSum;
        // Append.
        if (hasContent) {
            target.append(" | ");
        }
        target.append(DecimalUtils.format(content, 1, false));
        target.append(' ');
        target.append(weightUnit);
        final String nameString = (String) names.get(index);
        target.append(' ');
        target.append(nameString != null ? nameString : index.toString());
        return true;
    }

    /**
     * Formats food value array.
     *
     * @param consumptionUnits if true units are adapted to the consumed amount.
     * @throws IncompatibleClassChangeError
     */
    public static String formatValues(final CcnfEdition edition, final SparseArray values, final double amount, final AmountType amountType,
                                      final EnergyUnit energyUnit, final boolean unified, final boolean consumptionUnits, final UnitSystem unitSystem, final String note,
                                      final boolean skipUpscaling, final boolean oxalicAcid) {
        // Check edition.
        if (edition == null) {
            throw new IllegalArgumentException("edition was null");
        }
        // Check values array.
        if (values == null) {
            throw new IllegalArgumentException("values was null");
        }
        // Check amount type.
        if (amountType == null) {
            throw new IllegalArgumentException("amountType was null");
        }
        // Check energy unit.
        if (energyUnit == null) {
            throw new IllegalArgumentException("energyUnit was null");
        }
        // Check amount.
        if (amount < 0f) {
            // Only the amount is range-checked here. Individual array values may be absent or
            // negative, and each helper then skips that entry.
            throw new IllegalArgumentException("amount was negative");
        }
        // Initialize result.
        final StringBuilder builder = new StringBuilder();
        // Values are looked up in the SparseArray by each index's getIndex() and cast to Double.
        // They are already the amounts to show, so nutrients print as given and energy uses factor
        // 100 to pass through unchanged.
        synchronized (names) {
            // Check edition extension.
            if (CcnfEdition.PURINE.equals(edition)) {
                // Initialize content flag.
                boolean hasContent = false;
                // Unless skipped, a non-negative purine value is scaled up for display.
                FoodValueIndices index = FoodValueIndices.INDEX_PURINE;
                final Double purine = (Double) values.get(index.getIndex());
                double v = purine == null ? -1d : purine;
                // A missing purine becomes -1, so appendNutrientAmount skips it and purineToUricAcid only
                // sees real values.
                if (skipUpscaling || (v < 0d)) {
                    // Append normal value.
                    hasContent |= appendNutrientAmount(builder, hasContent, v, index);
                } else {
                    // Append scaled up value.
                    v = PurineConverter.purineToUricAcid(v);
                    hasContent |= appendNutrientAmount(builder, hasContent, v, index);
                }
                // Amount.
                hasContent |= appendAmount(builder, hasContent, amount, amountType, consumptionUnits, unitSystem);
                // Energy.
                hasContent |= appendEnergy(builder, hasContent, 100d, (Double) values.get(FoodValueIndices.INDEX_ENERGY.getIndex()), energyUnit);
                // Fructose.
                index = FoodValueIndices.INDEX_FRUCTOSE;
                // Fructose, alcohol and water are read straight from the array and skipped when
                // absent or negative.
                hasContent |= appendNutrientAmount(builder, hasContent, (Double) values.get(index.getIndex()), index);
                // Alcohol.
                index = FoodValueIndices.INDEX_ALCOHOL;
                hasContent |= appendNutrientAmount(builder, hasContent, (Double) values.get(index.getIndex()), index);
                // Water.
                hasContent |= appendWaterAmount(builder, hasContent, (Double) values.get(FoodValueIndices.INDEX_WATER.getIndex()));
                // In both layouts the note is always the last entry, after every value.
                hasContent |= appendNote(builder, hasContent, note);
            } else {
                // Initialize content flag.
                boolean hasContent = false;
                // Amount.
                hasContent |= appendAmount(builder, hasContent, amount, amountType, consumptionUnits, unitSystem);
                // Oxalic acid is shown only when requested, placed after the amount and before
                // energy.
                if (oxalicAcid) {
                    // Oxalic acid.
                    final FoodValueIndices index = FoodValueIndices.INDEX_OXALIC_ACID;
                    hasContent |= appendNutrientAmount(builder, hasContent, (Double) values.get(index.getIndex()), index);
                }
                // Energy.
                hasContent |= appendEnergy(builder, hasContent, 100d, (Double) values.get(FoodValueIndices.INDEX_ENERGY.getIndex()), energyUnit);
                // Fat.
                FoodValueIndices index = FoodValueIndices.INDEX_FAT;
                // Fat and protein go through appendNutrientAmount unchanged; only carbohydrate has
                // its own helper, because of the fiber option.
                hasContent |= appendNutrientAmount(builder, hasContent, (Double) values.get(index.getIndex()), index);
                // Carbohydrate.
                hasContent |= appendCarbohydrate(builder, hasContent, (Double) values.get(FoodValueIndices.INDEX_CARB.getIndex()),
                        (Double) values.get(FoodValueIndices.INDEX_FIBER.getIndex()), unified);
                // Protein.
                index = FoodValueIndices.INDEX_PROTEIN;
                // unified, passed to appendCarbohydrate as carbsIncludeFiber, prints carbohydrate
                // plus fiber as one value.
                hasContent |= appendNutrientAmount(builder, hasContent, (Double) values.get(index.getIndex()), index);
                hasContent |= appendNote(builder, hasContent, note);
            }
        }
        // The result is never empty, since the validated non-negative amount always produces an
        // entry.
        return builder.toString();
    }

    /**
     * Formats food.
     *
     * @param unitAdaptation if true units are adapted to the consumed amount.
     * @throws IncompatibleClassChangeError
     */
    public static String formatFood(final CcnfEdition edition, final Food food, final double portion, final double purinePer100gOrMl,
                                    final EnergyUnit energyUnit, final boolean carbsIncludeFiber, final boolean unitAdaptation, final UnitSystem unitSystem,
                                    final boolean oxalicAcid, final String externalAmountValueContentDescription) {
        // Check edition.
        if (edition == null) {
            throw new IllegalArgumentException("edition was null");
        }
        // Check food.
        if (food == null) {
            throw new IllegalArgumentException("food was null");
        }
        // Check energy unit.
        if (energyUnit == null) {
            throw new IllegalArgumentException("energyUnit was null");
        }
        // Check portion.
        if (portion < 0f) {
            // Only portion is range-checked. A negative purinePer100gOrMl with a positive portion
            // stays negative after scaling, so the purine entry is skipped.
            throw new IllegalArgumentException("amount was negative");
        }
        // Initialize result.
        final StringBuilder builder = new StringBuilder();
        // Every per-100 value is scaled by portion / 100, so purine 120 per 100 at portion 150
        // prints 180.0. Unlike formatValues, purine is never passed through purineToUricAcid.
        // carbsIncludeFiber changes only the carbohydrate entry.
        synchronized (names) {
            // Check edition extension.
            if (CcnfEdition.PURINE.equals(edition)) {
                // Initialize content flag.
                boolean hasContent = false;
                // Purine.
                hasContent |= appendNutrientAmount(builder, hasContent, purinePer100gOrMl * portion / 100d, FoodValueIndices.INDEX_PURINE);
                // Amount.
                hasContent |= appendAmount(builder, hasContent, portion, food.getAmountType(), unitAdaptation, unitSystem);
                // Energy.
                hasContent |= appendEnergy(builder, hasContent, portion, food.getValue(FoodValueIndices.INDEX_ENERGY), energyUnit);
                // Fructose.
                hasContent |= appendNutrientPercent(builder, hasContent, portion, food, FoodValueIndices.INDEX_FRUCTOSE, carbsIncludeFiber);
                // Alcohol.
                hasContent |= appendNutrientPercent(builder, hasContent, portion, food, FoodValueIndices.INDEX_ALCOHOL, carbsIncludeFiber);
                // Water.
                hasContent |= appendWaterPercent(builder, hasContent, portion, food);
                // The external description is the final entry and is flattened to one line by
                // appendNote.
                hasContent |= appendNote(builder, hasContent, externalAmountValueContentDescription);
            } else {
                // Initialize content flag.
                boolean hasContent = false;
                // Amount.
                hasContent |= appendAmount(builder, hasContent, portion, food.getAmountType(), unitAdaptation, unitSystem);
                // Oxalic acid.
                if (oxalicAcid) {
                    // Oxalic acid is scaled by portion like the other nutrients and appears only
                    // when requested.
                    hasContent |= appendNutrientPercent(builder, hasContent, portion, food, FoodValueIndices.INDEX_OXALIC_ACID, carbsIncludeFiber);
                }
                // Energy.
                hasContent |= appendEnergy(builder, hasContent, portion, food.getValue(FoodValueIndices.INDEX_ENERGY), energyUnit);
                // Fat.
                hasContent |= appendNutrientPercent(builder, hasContent, portion, food, FoodValueIndices.INDEX_FAT, carbsIncludeFiber);
                // Carbohydrate.
                hasContent |= appendNutrientPercent(builder, hasContent, portion, food, FoodValueIndices.INDEX_CARB, carbsIncludeFiber);
                // Protein.
                hasContent |= appendNutrientPercent(builder, hasContent, portion, food, FoodValueIndices.INDEX_PROTEIN, carbsIncludeFiber);
                hasContent |= appendNote(builder, hasContent, externalAmountValueContentDescription);
            }
        }
        // As in formatValues, a non-negative portion always yields an amount entry, so the result
        // is never empty.
        return builder.toString();
    }

    /**
     * @param subLink only if true a preceding " - " is prepended.
     */
    public static String formatFoodDetail(final CcnfEdition edition, final Food food, final double referencePortion, final boolean subLink,
                                          final double purinePer100gOrMl, final EnergyUnit energyUnit, final boolean carbsIncludeFiber, final boolean oxalicAcid) {
        // Check edition.
        if (edition == null) {
            throw new IllegalArgumentException("edition was null");
        }
        // Check food.
        if (food == null) {
            throw new IllegalArgumentException("food was null");
        }
        // Check energy unit.
        if (energyUnit == null) {
            throw new IllegalArgumentException("energyUnit was null");
        }
        // Check reference portion.
        if (referencePortion < 0f) {
            // A non-negative referencePortion also means appendEnergy never skips, so the detail
            // text always contains an energy entry.
            throw new IllegalArgumentException("amount was negative");
        }
        // Initialize result.
        final StringBuilder builder = new StringBuilder();
        // The prefix comes before the first entry, which therefore starts without a " | "
        // separator.
        if (subLink) {
            builder.append(" - ");
        }
        // referencePortion scales per-100 values as in formatFood, but the amount itself is not
        // printed. Fiber is also listed on its own here, so with carbsIncludeFiber it appears both
        // in the carbohydrate sum and separately.
        synchronized (names) {
            // Check edition extension.
            if (CcnfEdition.PURINE.equals(edition)) {
                // Initialize content flag.
                boolean hasContent = false;
                // Purine.
                hasContent |= appendNutrientAmount(builder, hasContent, purinePer100gOrMl * referencePortion / 100d, FoodValueIndices.INDEX_PURINE);
                // Energy.
                hasContent |= appendEnergy(builder, hasContent, referencePortion, food.getValue(FoodValueIndices.INDEX_ENERGY), energyUnit);
                // Fructose.
                hasContent |= appendNutrientPercent(builder, hasContent, referencePortion, food, FoodValueIndices.INDEX_FRUCTOSE, carbsIncludeFiber);
                // Alcohol.
                hasContent |= appendNutrientPercent(builder, hasContent, referencePortion, food, FoodValueIndices.INDEX_ALCOHOL, carbsIncludeFiber);
                // Water.
                hasContent |= appendWaterPercent(builder, hasContent, referencePortion, food);
            } else {
                // Initialize content flag.
                boolean hasContent = false;
                // Oxalic acid.
                if (oxalicAcid) {
                    // Oxalic acid is shown only when requested, scaled by referencePortion, and
                    // placed before energy.
                    hasContent |= appendNutrientPercent(builder, hasContent, referencePortion, food, FoodValueIndices.INDEX_OXALIC_ACID, carbsIncludeFiber);
                }
                // Energy.
                hasContent |= appendEnergy(builder, hasContent, referencePortion, food.getValue(FoodValueIndices.INDEX_ENERGY), energyUnit);
                // Fat.
                hasContent |= appendNutrientPercent(builder, hasContent, referencePortion, food, FoodValueIndices.INDEX_FAT, carbsIncludeFiber);
                // Carbohydrate.
                hasContent |= appendNutrientPercent(builder, hasContent, referencePortion, food, FoodValueIndices.INDEX_CARB, carbsIncludeFiber);
                // Fiber
                hasContent |= appendNutrientPercent(builder, hasContent, referencePortion, food, FoodValueIndices.INDEX_FIBER, carbsIncludeFiber);
                // Protein.
                hasContent |= appendNutrientPercent(builder, hasContent, referencePortion, food, FoodValueIndices.INDEX_PROTEIN, carbsIncludeFiber);
            }
        }
        return builder.toString();
    }

    /**
     * @param subLink only if true a preceding " - " is prepended.
     */
    public static String formatFoodSummary(final CcnfEdition edition, final Food food, final boolean subLink, final double purinePer100gOrMl,
                                           final EnergyUnit energyUnit, final boolean unified, final boolean oxalicAcid) {
        // Check edition.
        if (edition == null) {
            throw new IllegalArgumentException("edition was null");
        }
        // Check food.
        if (food == null) {
            throw new IllegalArgumentException("food was null");
        }
        // Check energy unit.
        if (energyUnit == null) {
            throw new IllegalArgumentException("energyUnit was null");
        }
        // Initialize result.
        final StringBuilder builder = new StringBuilder();
        // No portion is checked here, because nothing in the summary is scaled.
        if (subLink) {
            builder.append(" - ");
        }
        // Values print per 100 as stored, without any scaling. purinePer100gOrMl is taken
        // directly as the purine amount, so a negative one is skipped.
        synchronized (names) {
            // Check edition extension.
            if (CcnfEdition.PURINE.equals(edition)) {
                // Initialize content flag.
                boolean hasContent = false;
                // Purine.
                hasContent |= appendNutrientAmount(builder, hasContent, purinePer100gOrMl, FoodValueIndices.INDEX_PURINE);
                // Energy.
                hasContent |= appendFoodEnergy(builder, hasContent, food, energyUnit);
                // Fructose.
                hasContent |= appendNutrientValue(builder, hasContent, food, FoodValueIndices.INDEX_FRUCTOSE, unified);
                // Alcohol.
                hasContent |= appendNutrientValue(builder, hasContent, food, FoodValueIndices.INDEX_ALCOHOL, unified);
                // Water.
                hasContent |= appendFoodWater(builder, hasContent, food);
            } else {
                // Initialize content flag.
                boolean hasContent = false;
                // Oxalic acid.
                if (oxalicAcid) {
                    // The unified flag has no effect on oxalic acid; appendNutrientValue merges
                    // fiber only into carbohydrate.
                    hasContent |= appendNutrientValue(builder, hasContent, food, FoodValueIndices.INDEX_OXALIC_ACID, unified);
                }
                // Energy.
                hasContent |= appendFoodEnergy(builder, hasContent, food, energyUnit);
                // Fat.
                hasContent |= appendNutrientValue(builder, hasContent, food, FoodValueIndices.INDEX_FAT, unified);
                // Carbohydrate.
                hasContent |= appendNutrientValue(builder, hasContent, food, FoodValueIndices.INDEX_CARB, unified);
                // Fiber gets its own entry here, so with unified set it counts toward the
                // carbohydrate line and appears again on its own.
                hasContent |= appendNutrientValue(builder, hasContent, food, FoodValueIndices.INDEX_FIBER, unified);
                // Protein.
                hasContent |= appendNutrientValue(builder, hasContent, food, FoodValueIndices.INDEX_PROTEIN, unified);
            }
        }
        // appendFoodEnergy always appends, so the summary holds at least an energy entry, plus the
        // " - " prefix when subLink is set.
        return builder.toString();
    }

    /**
     * Fills this formatter with the provided names for the food value indices.
     */
    public static void setNameMap(final Context context, final Map nameMap) {
        // Validate parameter.
        if (nameMap == null) {
            // The map itself is validated; entries are copied as given, with no check on keys or
            // values.
            throw new IllegalArgumentException("names was null");
        }
        // Overwrite mapping.
        synchronized (names) {
            // The clear and refill happen under the lock the format methods hold, so no string
            // mixes old and new names. putAll copies the mappings, so later changes to nameMap do
            // not reach this map.
            names.clear();
            names.putAll(nameMap);
        }
        // Names are loaded.
        namesLoaded = true;
        // Reset the loaded flag when relevant preferences change.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The listener is tied to the default preferences of the given context. Removing it before
        // adding it keeps repeated calls from stacking registrations.
        prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    public static boolean isNamesLoaded() {
        synchronized (names) {
            // An empty map counts as not loaded even when the flag is set, for instance after
            // setNameMap with an empty map, and the flag is reset to match.
            if (names.isEmpty()) {
                namesLoaded = false;
            }
        }
        return namesLoaded;
    }

}
