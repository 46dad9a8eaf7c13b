/*
 * Holds one logged food consumption flattened for export: identifying fields, the amount, computed
 * points and ratios, and a sparse table of nutrient values keyed by FoodValueIndices. The
 * companion create method reads a Consumption and its food and fills the scalar fields. It then
 * walks every nutrient index, scaling per-100 values by the consumed amount and storing them
 * through setValue. Negative values mark a missing nutrient, so setValue drops them and getValue
 * reports -1.0 for absent slots. Equality, hashing and toString cover the scalar fields only, not
 * the nutrient table.
 */
package export

import app.counting.TrafficLightIcons
import app.myday.MacroRatios
import app.nutrition.SaltConverter
import app.nutrition.WwPointsCalculator
import java.util.Date
import org.calnenia.android.common.util.SerializableSparseArray
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.io.data.AmountType
import org.calnenia.ccnf.common.io.data.Consumption
import org.calnenia.ccnf.common.io.data.FoodValueIndices
import org.calnenia.ccnf.common.io.prefs.WwPointsSystem

class ExportConsumption(val name: String,
                        override val date: Date?,
                        var mealName: String?,
                        val foodId: Long,
                        val amount: Double,
                        val amountType: AmountType,
                        val brand: String?,
                        val categoryId: Long,
                        val wwPoints: Double,
                        val skaldeman: Double,
                        val trafficLightResId: Int,
                        val comment: String?) : DatedEntry {

    /**
     * Sparse map from FoodValueIndices.index to this consumption's nutrient amount, sized to the
     * number of indices; only non-negative values are ever stored in it.
     */
    val values = SerializableSparseArray<Double>(FoodValueIndices.size())

    /**
     * Returns -1.0 when the index has no entry, matching the negative marker that setValue uses to
     * delete a slot.
     */
    fun getValue(index: FoodValueIndices): Double {
        return values[index.index] ?: -1.0
    }

    /**
     * A negative value removes the slot rather than storing it, so a later getValue yields -1.0;
     * zero is kept as a real value.
     */
    fun setValue(index: FoodValueIndices, value: Double) {
        if (value < 0) {
            values.remove(index.index)
        } else {
            values.put(index.index, value)
        }
    }

    override fun getId(): Long = 0

    /**
     * Compares every constructor field, treating two null dates, meal names, brands or comments as
     * equal; doubles go through compareTo, so NaN equals NaN and 0.0 differs from -0.0. The
     * nutrient table is not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ExportConsumption) {
            return false
        }
        val that: ExportConsumption = other
        if (this.name != that.name) {
            return false
        }
        if (this.date != null) {
            if (this.date != that.date) {
                return false
            }
        } else {
            if (that.date != null) {
                return false
            }
        }
        if (this.mealName != null) {
            if (this.mealName != that.mealName) {
                return false
            }
        } else {
            if (that.mealName != null) {
                return false
            }
        }
        if (this.foodId != that.foodId) {
            return false
        }
        if (this.amount.compareTo(that.amount) != 0) {
            return false
        }
        if (this.amountType != that.amountType) {
            return false
        }
        if (this.brand != null) {
            if (this.brand != that.brand) {
                return false
            }
        } else {
            if (that.brand != null) {
                return false
            }
        }
        if (this.categoryId != that.categoryId) {
            return false
        }
        if (this.wwPoints.compareTo(that.wwPoints) != 0) {
            return false
        }
        if (this.skaldeman.compareTo(that.skaldeman) != 0) {
            return false
        }
        if (this.trafficLightResId != that.trafficLightResId) {
            return false
        }
        if (this.comment != null) {
            return this.comment == that.comment
        } else {
            return that.comment == null
        }
    }

    /**
     * Mixes the same fields that equals checks with the usual 31 multiplier; a null mealName
     * hashes to 0 through Kotlin's nullable hashCode extension.
     */
    override fun hashCode(): Int {
        var result: Int = this.name.hashCode()
        result = 31 * result + (if (this.date != null) this.date.hashCode() else 0)
        result = 31 * result + this.mealName.hashCode()
        result = 31 * result + this.foodId.hashCode()
        result = 31 * result + this.amount.hashCode()
        result = 31 * result + this.amountType.hashCode()
        result = 31 * result + (if (this.brand != null) this.brand.hashCode() else 0)
        result = 31 * result + this.categoryId.hashCode()
        result = 31 * result + this.wwPoints.hashCode()
        result = 31 * result + this.skaldeman.hashCode()
        result = 31 * result + this.trafficLightResId.hashCode()
        result = 31 * result + (if (this.comment != null) this.comment.hashCode() else 0)
        return result
    }

    override fun toString(): String {
        return ("ExportConsumption("
                + "name=" + name
                + ", date=" + date
                + ", mealName=" + mealName
                + ", foodId=" + foodId
                + ", amount=" + amount
                + ", amountType=" + amountType
                + ", brand=" + brand
                + ", categoryId=" + categoryId
                + ", wwPoints=" + wwPoints
                + ", skaldeman=" + skaldeman
                + ", trafficLightResId=" + trafficLightResId
                + ", comment=" + comment
                + ")")
    }

    companion object FACTORY {

        /**
         * Points are still computed from the real amount even when the exported amount is zeroed
         * for fakeExpressEnergyFoodId or fakeExpressLegacyEnergyFoodId.
         */
        fun create(consumption: Consumption,
                   mealName: String?,
                   fakeExpressEnergyFoodId: Long,
                   fakeExpressLegacyEnergyFoodId: Long,
                   wwPointsSystem: WwPointsSystem?,
                   carbsIncludeFiber: Boolean,
                   edition: CcnfEdition,
                   oxalicAcidTrafficLight: Boolean): ExportConsumption {
            // food may be null; the food-derived fields then fall back to an empty name, id and
            // category -1, grams, no brand, zero points and a fat ratio of -1.0.
            val food = consumption.getFood()
            // WW points use the real consumed amount and need both a food and a points system,
            // otherwise they are 0.0; the skaldeman slot is filled with MacroRatios.foodFatRatio
            // of the food.
            val result = ExportConsumption(
                    food?.getName() ?: "",
                    consumption.date.toDate(),
                    mealName,
                    if (food != null) food.getId() else -1,
                    // consumptions of the two given food ids are exported without amount
                    if (consumption.getFoodId() != fakeExpressEnergyFoodId && consumption.getFoodId() != fakeExpressLegacyEnergyFoodId)
                        consumption.getAmount()
                    else
                        0.0,
                    food?.getAmountType() ?: AmountType.GRAMS,
                    if (food != null) food.getBrand() else null,
                    if (food != null) food.getCategoryId() else -1,
                    if ((food != null) && wwPointsSystem != null)
                        WwPointsCalculator.calculatePointsForAmount(wwPointsSystem, carbsIncludeFiber, food, consumption.getAmount())
                    else
                        0.0,
                    if (food != null) MacroRatios.foodFatRatio(food) else -1.0,
                    TrafficLightIcons.getTrafficLightResId(food, false, edition, oxalicAcidTrafficLight),
                    consumption.getComment())
            // Each nutrient index is visited once, so every slot on the result is either set or
            // removed.
            for (index in FoodValueIndices.entries) {
                var value = if (food != null) food.getValue(index) else -1.0
                // Food values are per 100 units of the food's amount type, e.g. 200 per 100 at an
                // amount of 50 gives 200 * 50 / 100.0 = 100. Negative markers skip scaling, and
                // the real amount is used even for the two ids exported with amount 0.
                if (value >= 0) {
                    value = value * consumption.getAmount() / 100.0
                }
                // chlorine never falls below the value derived from the sodium content
                if (FoodValueIndices.INDEX_CHLORINE == index && food != null) {
                    // Sodium is scaled the same way and converted with SaltConverter; the larger
                    // of that and the scaled chlorine wins, which can replace a negative chlorine
                    // marker.
                    val sodium = food.getValue(FoodValueIndices.INDEX_NATRIUM) * consumption.getAmount() / 100.0
                    val chlorine = SaltConverter.sodiumToChlorine(sodium)
                    if (chlorine > value) {
                        value = chlorine
                    }
                }
                // Values still negative here are dropped by setValue rather than stored.
                result.setValue(index, value)
            }
            return result
        }

    }

}
