/*
 * Converts an amount from one portion spinner item to another through a shared base amount. Weight
 * units become grams, volume units become milliliters, and any other item becomes a multiple of
 * its portion's weightOrVolume. convertPortion handles the edge cases first, then runs
 * toBaseAmount followed by fromBaseAmount.
 */
package activity

import app.dataload.UnitConverter
import org.calnenia.ccnf.common.gui.dataedit.PortionSpinnerItem
import org.calnenia.ccnf.common.io.data.VolumeUnit
import org.calnenia.ccnf.common.io.data.WeightUnit

class PortionConverter2 {
    fun convertPortion(
        amount: Double,
        oldSpinnerItem: PortionSpinnerItem,
        newSpinnerItem: PortionSpinnerItem
    ): Double {
        // A negative amount returns -1.0, zero always stays zero, and the same item on both sides
        // returns the amount unchanged without any conversion.
        if (amount < 0.0) return -1.0
        if (amount == 0.0) return 0.0
        if (oldSpinnerItem == newSpinnerItem) return amount

        val baseAmount = toBaseAmount(amount, oldSpinnerItem)
        return fromBaseAmount(baseAmount, newSpinnerItem)
    }

    fun toBaseAmount(amount: Double, spinnerItem: PortionSpinnerItem): Double {
        spinnerItem.weightUnit?.let {
            return UnitConverter.convertWeight(amount, it, WeightUnit.GRAM)
        }

        spinnerItem.volumeUnit?.let {
            return UnitConverter.convertVolume(amount, it, VolumeUnit.MILLILITER)
        }

        // Neither unit is set, so the amount counts as a number of portions: 2 portions with
        // weightOrVolume 150 give a base of 300.
        return amount * spinnerItem.portion.weightOrVolume
    }

    fun fromBaseAmount(amount: Double, spinnerItem: PortionSpinnerItem): Double {
        spinnerItem.weightUnit?.let {
            return UnitConverter.convertWeight(amount, WeightUnit.GRAM, it)
        }

        spinnerItem.volumeUnit?.let {
            return UnitConverter.convertVolume(amount, VolumeUnit.MILLILITER, it)
        }

        // This undoes toBaseAmount for a portion item: a base of 300 with weightOrVolume 150 gives
        // 2 portions.
        return amount / spinnerItem.portion.weightOrVolume
    }
}
