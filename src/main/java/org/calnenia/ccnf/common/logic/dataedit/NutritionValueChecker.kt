/*
 * Checks a food's nutrient values and returns every problem as a NutritionValueCheckResult with a
 * localized message. checkNutritionValues reads values from Food by FoodValueIndices. It applies
 * sign limits, upper bounds and part-versus-whole comparisons: sugar within carbs, fatty acids
 * within fat, and fructose and starch within sugar or carbs. The edition decides which rules run
 * and whether rule findings are warnings or errors. Preferences decide the message wording and how
 * numbers are shown. formatEnergy and formatWeight are used only to put numbers into messages.
 */
package org.calnenia.ccnf.common.logic.dataedit

import android.content.Context
import activity.WaterCalculator
import kotlin.math.absoluteValue
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.io.data.Food
import org.calnenia.ccnf.common.io.data.FoodValueIndices
import org.calnenia.ccnf.common.io.data.WeightUnit
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences
import org.calnenia.ccnf.common.io.prefs.EnergyUnit
import app.dataload.DecimalUtils
import app.dataload.UnitConverter

class NutritionValueChecker {

    /**
     * @param kcal energy value in kcal as double
     */
    private fun formatEnergy(kcal: Double, ctx: Context, prefs: CcnfPreferences): String {
        // Converts the magnitude from kcal to the user's energy unit and formats it with
        // DecimalUtils.formatClamped. A negative input gets the localized minus string in front,
        // so the sign never passes through the conversion.
        return ((if (kcal < 0) ctx.getString(R.string.refcriteria_minus) else "") +
                DecimalUtils.formatClamped(
                        UnitConverter.convertEnergy(kcal.absoluteValue, EnergyUnit.KCAL, prefs.getEnergyUnit(ctx)),
                        1, true) + " " + prefs.getEnergyUnit(ctx))
    }

    /**
     * The display unit stays weightUnit unless the adjust-weight-units preference is on. In that
     * case, UnitConverter.pickWeightUnit picks from the nutrient units of the user's unit system,
     * based on the magnitude. As in formatEnergy, only the magnitude is converted, and a negative
     * value gets the minus string in front.
     */
    private fun formatWeight(weight: Double, weightUnit: WeightUnit, ctx: Context, prefs: CcnfPreferences): String {
        var displayWeightUnit: WeightUnit = weightUnit
        if (prefs.isAdjustWeightUnits(ctx)) {
            val unitSystem = prefs.getUnitSystem(ctx)
            val unitsForNutrient = WeightUnit.getWeightUnitsForNutrient(unitSystem)
            displayWeightUnit = UnitConverter.pickWeightUnit(weight.absoluteValue, weightUnit, *unitsForNutrient)
        }
        return (if (weight < 0) ctx.getString(R.string.refcriteria_minus) else "") +
                DecimalUtils.formatClamped(
                        UnitConverter.convertWeight(weight.absoluteValue, weightUnit, displayWeightUnit),
                        1, true) + " " + displayWeightUnit
    }

    /**
     * Runs each applicable rule in a fixed order and returns all findings in that order; the list
     * is empty when nothing applies. One index can appear more than once, for example carbs that
     * are both over 100 and the cause of a sugar finding. Only the calculated-energy finding and
     * the water finding are fixed to WARNING; all others use errState.
     */
    fun checkNutritionValues(food: Food, context: Context, edition: CcnfEdition, prefs: CcnfPreferences): List<NutritionValueCheckResult> {
        // FULL and PURINE editions get WARNING for rule findings; every other edition, WORLD
        // included, gets ERROR.
        val errState: NutritionValueCheckResult.Type =
                if (edition == CcnfEdition.FULL || edition == CcnfEdition.PURINE)
                    NutritionValueCheckResult.Type.WARNING
                else
                    NutritionValueCheckResult.Type.ERROR
        val results = mutableListOf<NutritionValueCheckResult>()
        // Negative values are checked first. Negative SFA and sugar are reported only in the WORLD
        // edition.
        if (food.getValue(FoodValueIndices.INDEX_ENERGY) < 0.0) {
            results.add(NutritionValueCheckResult(errState, FoodValueIndices.INDEX_ENERGY, context.getString(R.string.edit_error_energy)))
        }
        if (food.getValue(FoodValueIndices.INDEX_FAT) < 0.0) {
            results.add(NutritionValueCheckResult(errState, FoodValueIndices.INDEX_FAT, context.getString(R.string.edit_error_fat)))
        }
        if (CcnfEdition.WORLD == edition && food.getValue(FoodValueIndices.INDEX_SFA) < 0.0) {
            results.add(NutritionValueCheckResult(errState, FoodValueIndices.INDEX_SFA, context.getString(R.string.edit_error_sfa)))
        }
        if (food.getValue(FoodValueIndices.INDEX_CARB) < 0.0) {
            results.add(NutritionValueCheckResult(errState, FoodValueIndices.INDEX_CARB, context.getString(R.string.edit_error_carbs)))
        }
        if (CcnfEdition.WORLD == edition && food.getValue(FoodValueIndices.INDEX_SUGAR) < 0.0) {
            results.add(NutritionValueCheckResult(errState, FoodValueIndices.INDEX_SUGAR, context.getString(R.string.edit_error_sugar)))
        }
        if (food.getValue(FoodValueIndices.INDEX_PROTEIN) < 0.0) {
            results.add(NutritionValueCheckResult(errState, FoodValueIndices.INDEX_PROTEIN, context.getString(R.string.edit_error_protein)))
        }
        // Gram amounts are capped at 100, the same total the water check below uses.
        if (food.getValue(FoodValueIndices.INDEX_CARB) > 100.0) {
            results.add(NutritionValueCheckResult(errState, FoodValueIndices.INDEX_CARB, context.getString(R.string.edit_error_carbs)))
        }
        // Sugar over 100 is reported by itself. Otherwise, sugar above carbs is flagged only when
        // carbs is not negative, so a negative carb value already reported does not cause a
        // second, misleading comparison.
        if (food.getValue(FoodValueIndices.INDEX_SUGAR) > 100.0) {
            results.add(NutritionValueCheckResult(errState, FoodValueIndices.INDEX_SUGAR, context.getString(R.string.edit_error_sugar)))
        } else if (food.getValue(FoodValueIndices.INDEX_CARB) >= 0.0
                && food.getValue(FoodValueIndices.INDEX_SUGAR) > food.getValue(FoodValueIndices.INDEX_CARB)) {
            results.add(NutritionValueCheckResult(errState, FoodValueIndices.INDEX_SUGAR, context.getString(R.string.edit_error_sugar_carbs)))
        }
        if (food.getValue(FoodValueIndices.INDEX_PROTEIN) > 100.0) {
            results.add(NutritionValueCheckResult(errState, FoodValueIndices.INDEX_PROTEIN, context.getString(R.string.edit_error_protein)))
        }
        // The fatty acid check runs only when fat is not negative. Each of PUFA, SFA and MUFA is
        // added only when it is positive, so the sum is never negative.
        if (food.getValue(FoodValueIndices.INDEX_FAT) >= 0.0) {
            var fa = 0.0
            if (food.getValue(FoodValueIndices.INDEX_PUFA) > 0.0)
                fa += food.getValue(FoodValueIndices.INDEX_PUFA)
            if (food.getValue(FoodValueIndices.INDEX_SFA) > 0.0)
                fa += food.getValue(FoodValueIndices.INDEX_SFA)
            if (food.getValue(FoodValueIndices.INDEX_MUFA) > 0.0)
                fa += food.getValue(FoodValueIndices.INDEX_MUFA)
            // Rounds half up to two decimals; truncation works because fa is never negative.
            // Example: 1.236 → 123.6 + 0.5 = 124.1 → 124 → 1.24.
            fa = ((fa * 100.0) + 0.5).toInt() / 100.0
            // When the sum exceeds fat, the message shows the sum and then fat, both in fat's
            // default weight unit. The over-100 fat check runs only when this check passes, so fat
            // gets at most one finding here.
            if (fa > food.getValue(FoodValueIndices.INDEX_FAT)) {
                results.add(NutritionValueCheckResult(errState, FoodValueIndices.INDEX_FAT,
                        context.getString(R.string.edit_error_fatty_acids) + " " +
                                formatWeight(fa, FoodValueIndices.INDEX_FAT.defaultWeightUnit, context, prefs) + " / " +
                                formatWeight(food.getValue(FoodValueIndices.INDEX_FAT), FoodValueIndices.INDEX_FAT.defaultWeightUnit, context, prefs)))
            } else if (food.getValue(FoodValueIndices.INDEX_FAT) > 100.0) {
                results.add(NutritionValueCheckResult(errState, FoodValueIndices.INDEX_FAT, context.getString(R.string.edit_error_fat)))
            }
        }
        // SFA over 100 is checked in every edition, unlike its negativity check.
        if (food.getValue(FoodValueIndices.INDEX_SFA) > 100.0) {
            results.add(NutritionValueCheckResult(errState, FoodValueIndices.INDEX_SFA, context.getString(R.string.edit_error_sfa)))
        }
        if (food.getValue(FoodValueIndices.INDEX_FIBER) > 100.0) {
            results.add(NutritionValueCheckResult(errState, FoodValueIndices.INDEX_FIBER, context.getString(R.string.display_text_fiber) + " " + context.getString(R.string.edit_error_weight)))
        }
        // At most one fructose finding is added, tried in order: over 100, above sugar, above
        // carbs. A comparison is skipped when its reference value is negative, so negative sugar
        // falls through to the carbs test.
        if (food.getValue(FoodValueIndices.INDEX_FRUCTOSE) >= 0.0) {
            if (food.getValue(FoodValueIndices.INDEX_FRUCTOSE) > 100.0) {
                results.add(NutritionValueCheckResult(errState, FoodValueIndices.INDEX_FRUCTOSE, context.getString(R.string.display_text_fructose) + " " + context.getString(R.string.edit_error_weight)))
            } else if (food.getValue(FoodValueIndices.INDEX_SUGAR) >= 0.0
                    && food.getValue(FoodValueIndices.INDEX_FRUCTOSE) > food.getValue(FoodValueIndices.INDEX_SUGAR)) {
                results.add(NutritionValueCheckResult(errState, FoodValueIndices.INDEX_FRUCTOSE, context.getString(R.string.edit_error_fructose_sugar)))
            } else if (food.getValue(FoodValueIndices.INDEX_CARB) >= 0.0
                    && food.getValue(FoodValueIndices.INDEX_FRUCTOSE) > food.getValue(FoodValueIndices.INDEX_CARB)) {
                results.add(NutritionValueCheckResult(errState, FoodValueIndices.INDEX_FRUCTOSE, context.getString(R.string.edit_error_fructose_carbs)))
            }
        }
        // Starch rules run only in WORLD, and at most one finding is added: over 100, above carbs,
        // then starch plus sugar above carbs. Example: carbs 50, starch 30 and sugar 25 pass the
        // second test but fail the third, since 55 > 50.
        if (CcnfEdition.WORLD == edition) {
            if (food.getValue(FoodValueIndices.INDEX_STARCH) >= 0.0) {
                if (food.getValue(FoodValueIndices.INDEX_STARCH) > 100.0) {
                    results.add(NutritionValueCheckResult(errState, FoodValueIndices.INDEX_STARCH, context.getString(R.string.display_text_starch) + " " + context.getString(R.string.edit_error_weight)))
                } else if (food.getValue(FoodValueIndices.INDEX_CARB) >= 0.0
                        && food.getValue(FoodValueIndices.INDEX_STARCH) > food.getValue(FoodValueIndices.INDEX_CARB)) {
                    results.add(NutritionValueCheckResult(errState, FoodValueIndices.INDEX_STARCH, context.getString(R.string.edit_error_starch_carbs)))
                } else if (food.getValue(FoodValueIndices.INDEX_CARB) >= 0.0
                        && food.getValue(FoodValueIndices.INDEX_SUGAR) >= 0.0
                        && (food.getValue(FoodValueIndices.INDEX_STARCH) + food.getValue(FoodValueIndices.INDEX_SUGAR)) > food.getValue(FoodValueIndices.INDEX_CARB)) {
                    results.add(NutritionValueCheckResult(errState, FoodValueIndices.INDEX_STARCH, context.getString(R.string.edit_error_starch_sugar_carbs)))
                }
            }
        }
        if (food.getValue(FoodValueIndices.INDEX_ALCOHOL) > 100.0) {
            results.add(NutritionValueCheckResult(errState, FoodValueIndices.INDEX_ALCOHOL, context.getString(R.string.display_text_alcohol) + " " + context.getString(R.string.edit_error_weight)))
        }
        // Natrium gets at most one finding, negative or else above 39370.1. The salt preference
        // chooses salt or natrium wording, but the stored value is compared in both cases.
        if (food.getValue(FoodValueIndices.INDEX_NATRIUM) < 0.0) {
            results.add(NutritionValueCheckResult(errState, FoodValueIndices.INDEX_NATRIUM,
                    if (prefs.isSalt(context)) context.getString(R.string.edit_error_salt) else context.getString(R.string.edit_error_natrium)))
        } else if (food.getValue(FoodValueIndices.INDEX_NATRIUM) > 39370.1) {
            results.add(NutritionValueCheckResult(errState, FoodValueIndices.INDEX_NATRIUM,
                    (if (prefs.isSalt(context)) context.getString(R.string.display_text_salt) else context.getString(R.string.display_text_natrium)) + " " + context.getString(R.string.edit_error_weight)))
        }
        // Purine is checked only in the PURINE edition. Valid values run from 0 up to but not
        // including 10000, and the purine preference chooses between purine wording and uric acid
        // wording.
        if (CcnfEdition.PURINE == edition) {
            if (food.getValue(FoodValueIndices.INDEX_PURINE) < 0.0 || food.getValue(FoodValueIndices.INDEX_PURINE) >= 10000.0) {
                if (prefs.isPurine(context)) {
                    results.add(NutritionValueCheckResult(errState, FoodValueIndices.INDEX_PURINE, context.getString(R.string.edit_error_purine)))
                } else {
                    results.add(NutritionValueCheckResult(errState, FoodValueIndices.INDEX_PURINE, context.getString(R.string.display_text_uricacid) + " " + context.getString(R.string.edit_error_weight)))
                }
            }
        }
        // Estimates energy from positive amounts: 4.1 per unit of carbs and protein, 9.3 for fat,
        // 7.1 for alcohol and 2.0 for fiber. Negative values add nothing. Example: fat 100 alone
        // gives exactly 930, which does not pass the limit below.
        var calcEnergyKcal = 0.0
        if (food.getValue(FoodValueIndices.INDEX_CARB) > 0.0)
            calcEnergyKcal += food.getValue(FoodValueIndices.INDEX_CARB) * 4.1
        if (food.getValue(FoodValueIndices.INDEX_PROTEIN) > 0.0)
            calcEnergyKcal += food.getValue(FoodValueIndices.INDEX_PROTEIN) * 4.1
        if (food.getValue(FoodValueIndices.INDEX_FAT) > 0.0)
            calcEnergyKcal += food.getValue(FoodValueIndices.INDEX_FAT) * 9.3
        if (food.getValue(FoodValueIndices.INDEX_ALCOHOL) > 0.0)
            calcEnergyKcal += food.getValue(FoodValueIndices.INDEX_ALCOHOL) * 7.1
        if (food.getValue(FoodValueIndices.INDEX_FIBER) > 0.0)
            calcEnergyKcal += food.getValue(FoodValueIndices.INDEX_FIBER) * 2.0
        // Rounds half up to three decimals; the sum is never negative, so toInt acts as floor.
        calcEnergyKcal = ((calcEnergyKcal * 1000.0) + 0.5).toInt() / 1000.0
        // Stored energy over 930 is a rule finding. Only when it passes is the estimate compared
        // with 930, and that finding is always a WARNING that shows the estimate in the user's
        // unit. Example: fat 100 plus carbs 1 gives 930 + 4.1 = 934.1, which warns.
        if (food.getValue(FoodValueIndices.INDEX_ENERGY) > 930.0) {
            results.add(NutritionValueCheckResult(errState, FoodValueIndices.INDEX_ENERGY, context.getString(R.string.edit_error_energy)))
        } else if (calcEnergyKcal > 930.0) {
            results.add(NutritionValueCheckResult(NutritionValueCheckResult.Type.WARNING, FoodValueIndices.INDEX_ENERGY,
                    context.getString(R.string.edit_error_energy_calculated) + " " + formatEnergy(calcEnergyKcal, context, prefs)))
        }
        // A negative water value from WaterCalculator.calculateWater(food, false) gives a WARNING
        // on the water index that compares 100 g with 100 minus water. Example: water -5.0 shows
        // 100 g against 105 g.
        val water = WaterCalculator.calculateWater(food, false)
        if (water < 0.0) {
            results.add(NutritionValueCheckResult(NutritionValueCheckResult.Type.WARNING, FoodValueIndices.INDEX_WATER,
                    context.getString(R.string.edit_error_weightsum) + " " +
                            formatWeight(100.0, WeightUnit.GRAM, context, prefs) + ": " +
                            formatWeight(100.0 - water, WeightUnit.GRAM, context, prefs)))
        }
        return results
    }

}
