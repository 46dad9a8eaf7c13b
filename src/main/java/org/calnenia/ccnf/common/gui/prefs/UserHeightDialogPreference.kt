/*
 * Preference for the user's height, held in centimetres in heightCm and persisted as a string. The
 * summary shows whole centimetres under the metric unit system. Otherwise it shows feet plus
 * inches rounded to quarter inches. The unit system comes from the "unitsystem2" shared
 * preference, with metric as the fallback. Callers with a new value use updateValue to store and
 * show it, or setValue to only show it. getHeightCm reads the "height" key directly, with 175.0 as
 * the fallback.
 */
package org.calnenia.ccnf.common.gui.prefs

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.res.TypedArray
import android.util.AttributeSet
import androidx.core.content.res.TypedArrayUtils
import androidx.preference.DialogPreference
import androidx.preference.PreferenceManager
import androidx.preference.R
import org.calnenia.android.common.prefs.IUpdateSummaryPreference
import org.calnenia.ccnf.common.io.data.LengthUnit
import org.calnenia.ccnf.common.io.prefs.UnitSystem
import app.dataload.DecimalUtils
import app.dataload.UnitConverter

class UserHeightDialogPreference : DialogPreference, IUpdateSummaryPreference {

    /**
     * Height in centimetres that the summary displays; 0.0 until an initial value is set.
     */
    var heightCm = 0.0

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            this(context, attrs, defStyleAttr, 0)

    @SuppressLint("RestrictedApi")
    constructor(context: Context, attrs: AttributeSet?) :
            this(
                context,
                attrs,
                TypedArrayUtils.getAttr(
                    context,
                    R.attr.dialogPreferenceStyle,
                    android.R.attr.dialogPreferenceStyle
                )
            )

    constructor(context: Context) : this(context, null)

    fun getHeightCm(context: Context): Double {
        val defaultHeight = "175.0"
        val height = getSharedPrefs(context).getString("height", defaultHeight)
        return try {
            // A missing key yields the default string, and unparsable text also falls back to
            // 175.0.
            height!!.toDouble()
        } catch (numberFormatException: NumberFormatException) {
            defaultHeight.toDouble()
        }
    }

    override fun onGetDefaultValue(array: TypedArray, index: Int): String? {
        // The XML default stays a raw string and is parsed in onSetInitialValue.
        return array.getString(index)
    }

    private fun getSharedPrefs(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }

    fun getUnitSystem(context: Context): UnitSystem {
        var unitSystem = UnitSystem.getUnitSystemForCode(
            getSharedPrefs(context).getString(
                "unitsystem2", null
            )
        )
        if (unitSystem == null) {
            unitSystem = UnitSystem.METRIC
        }
        return unitSystem
    }

    @Deprecated("Deprecated in Java")
    override fun onSetInitialValue(restoreValue: Boolean, defaultValue: Any?) {
        val defaultHeightStr: String? = if (restoreValue) {
            // Falls back to the current heightCm when nothing has been persisted.
            getPersistedString(heightCm.toString())
        } else {
            defaultValue as String?
        }
        try {
            // A null default becomes 175.0; unparsable text keeps the previous heightCm.
            val aHeightStr = if (defaultHeightStr == null) "175.0" else defaultHeightStr
            heightCm = aHeightStr.toDouble()
        } catch (e: NumberFormatException) {
            // don't update the internal property
        }
        updateSummary()
    }

    fun setValue(heightCm: Double) {
        this.heightCm = heightCm
        updateSummary()
    }

    override fun updateSummary() {
        val value = StringBuilder()
        if (UnitSystem.METRIC === getUnitSystem(context)) {
            // Adding 0.5 and truncating rounds to the nearest centimetre for non-negative heights,
            // e.g. 175.6 gives 176.
            value.append(((heightCm + 0.5).toInt()).toString())
            value.append(' ')
            value.append(LengthUnit.CENTIMETER.toString())
        } else {
            // Rounds to the nearest quarter inch. For example, 175 cm is about 68.90 in; ×4 =
            // 275.59, +0.5 truncates to 276, /4 = 69.0.
            val roundedHeightInches =
                ((UnitConverter.convertLength(heightCm, LengthUnit.CENTIMETER,LengthUnit.INCH) * 4.0 + 0.5).toInt()) / 4.0
            // Whole feet, truncated: 69.0 in is 5.75 ft, giving 5.
            val heightFeet = (UnitConverter.convertLength(roundedHeightInches, LengthUnit.INCH,LengthUnit.FEET).toInt())
            val remainingInches =
                ((UnitConverter.convertLength(UnitConverter.convertLength(roundedHeightInches, LengthUnit.INCH,LengthUnit.FEET) - heightFeet, LengthUnit.FEET,LengthUnit.INCH) * 4.0 + 0.5).toInt())
            value.append(heightFeet.toString())
            value.append(' ')
            value.append(LengthUnit.FEET.toString())
            value.append(' ')
            // Quarter inches are turned back into inches for display, e.g. 36 / 4.0 = 9.0.
            value.append(DecimalUtils.format(remainingInches.toDouble() / 4.0, 2, true))
            value.append(' ')
            value.append(LengthUnit.INCH.toString())
        }
        summary = value.toString()
    }

    fun updateValue(valueCm: Double, valueToBeStored: String) {
        this.heightCm = valueCm
        // The stored string comes from the caller and is not derived from valueCm here; heightCm
        // is what the summary shows.
        persistString(valueToBeStored)
        updateSummary()
    }
}
