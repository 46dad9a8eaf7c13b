/*
 * Wraps an amount in millilitres as a list config item whose display text is built once, at
 * construction. Non-positive amounts show a configure-list prompt; others are converted to the
 * volume unit of the given unit system and formatted with it.
 */
package org.calnenia.ccnf.common.logic.main

import android.content.Context
import app.dataload.DecimalUtils
import app.dataload.UnitConverter
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.util.listconfig.AbstractListConfigItemWrapper
import org.calnenia.ccnf.common.io.data.VolumeUnit
import org.calnenia.ccnf.common.io.prefs.UnitSystem

/**
 * Wrapper that binds an amount to a list config item and generates its display text.
 */
class AmountWrapper(
    context: Context,
    unitSystem: UnitSystem,
    val amountMl: Double,
) : AbstractListConfigItemWrapper<Double>(amountMl) {
    private val text = generateText(context, unitSystem, amountMl)

    override fun toString(): String {
        return text
    }

    private fun generateText(
        context: Context,
        unitSystem: UnitSystem,
        amountMl: Double,
    ): String {
        // Zero or negative amounts, e.g. 0.0, mark a placeholder entry rather than a volume.
        if (amountMl <= 0) {
            return context.getString(R.string.water_input_configure_list)
        }

        // Unit systems other than METRIC and IMPERIAL fall back to US fluid ounces.
        val targetVolumeUnit =
            when (unitSystem) {
                UnitSystem.METRIC -> VolumeUnit.MILLILITER
                UnitSystem.IMPERIAL -> VolumeUnit.IM_FLUID_OUNCE
                else -> VolumeUnit.US_FLUID_OUNCE
            }
        val convertedAmount =
            UnitConverter.convertVolume(amountMl, VolumeUnit.MILLILITER, targetVolumeUnit)

        // The unit's string form follows after a space.
        return DecimalUtils.formatClamped(convertedAmount, 1, false) + " " + targetVolumeUnit
    }
}
