/*
 * Lets the user pick their height in a preference dialog, using one centimetre picker in metric
 * mode or a feet picker plus a quarter-inch picker otherwise. onCreate may recover a height saved
 * by onSaveInstanceState, and onBindDialogView sets up the pickers for the unit system and loads
 * that height or the stored one. getHeightValueFromUi and setHeightValueToUi convert between the
 * pickers and centimetres, and both use the view kept by onCreateDialogView. On a positive close,
 * the value read from the pickers is offered to the change listener and saved only if the listener
 * accepts it.
 */
package org.calnenia.ccnf.common.gui.prefs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceDialogFragmentCompat
import net.simonvt.numberpicker.NumberPicker
import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.io.data.LengthUnit
import org.calnenia.ccnf.common.io.prefs.UnitSystem
import app.dataload.DecimalUtils
import app.dataload.UnitConverter

class UserHeightPreferenceDialogFragmentCompat : PreferenceDialogFragmentCompat() {

    /**
     * Set in onCreateDialogView; until then the helpers that read it return 0.0 or do nothing.
     */
    private var internalView: View? = null

    /**
     * -1.0 means no saved height; onCreate only overwrites it with a positive value from the saved
     * state.
     */
    private var restoredHeightCm = -1.0

    /**
     * The `as` cast throws if the dialog is bound to any other preference type.
     */
    private val userHeightDialogPreference: UserHeightDialogPreference
        get() = preference as UserHeightDialogPreference

    // inch values in quarter-inch steps (0 .. 11.75)
    private fun createInchValueArray(): Array<String?> {
        // 48 entries, one for each quarter inch of a foot; this must match the 0..47 range of the
        // inch picker.
        val inchPartDecimals = 48
        val inchValues = arrayOfNulls<String>(inchPartDecimals)
        for (i in inchValues.indices) {
            inchValues[i] = DecimalUtils.format(i * 0.25, 2, false)
        }
        return inchValues
    }

    private fun devLog(
        activity: FragmentActivity?,
        tag: String,
        message: String,
    ) {
        // Messages are dropped when the host is not an AbstractCalneNiaActivity.
        if (activity is AbstractCalneNiaActivity<*>) {
            activity.appContext.devLog.d(tag, message)
        }
    }

    private fun getHeightValueFromUi(): Double {
        val view = this.internalView ?: return 0.0
        // Moves focus away from the pickers before reading them, so text still being typed into a
        // picker's input field is applied first.
        view.findViewById<View>(R.id.dummy)?.requestFocus()
        val heightNumberPicker1 = view.findViewById<NumberPicker>(R.id.userHeightPicker1)
        val heightNumberPicker2 = view.findViewById<NumberPicker>(R.id.userHeightPicker2)
        val ctx = requireContext()
        return when (userHeightDialogPreference.getUnitSystem(ctx)) {
            UnitSystem.METRIC -> {
                heightNumberPicker1.value.toDouble()
            }

            else -> {
                val feet = heightNumberPicker1.value
                // The inch picker index counts quarter inches, so index 43 is 10.75 in; 5 ft plus
                // 10.75 in gives about 179.7 cm.
                val inch = heightNumberPicker2.value / 4.0
                UnitConverter.convertLength(
                    feet.toDouble(),
                    LengthUnit.FEET,
                    LengthUnit.CENTIMETER
                ) + UnitConverter.convertLength(inch, LengthUnit.INCH, LengthUnit.CENTIMETER)
            }
        }
    }

    private fun setHeightValueToUi(heightCm: Double) {
        val view = this.internalView ?: return
        val preference = userHeightDialogPreference
        // The preference's heightCm is updated here even if the dialog is later cancelled, and the
        // summary is refreshed at the end.
        preference.heightCm = heightCm
        val heightNumberPicker1 = view.findViewById<NumberPicker>(R.id.userHeightPicker1)
        val heightNumberPicker2 = view.findViewById<NumberPicker>(R.id.userHeightPicker2)
        val ctx: Context = requireContext()
        when (preference.getUnitSystem(ctx)) {
            UnitSystem.METRIC -> {
                // Adding 0.5 before truncating rounds to the nearest centimetre, so 179.6 gives
                // 180.
                heightNumberPicker1.value = (preference.heightCm + 0.5).toInt()
            }

            else -> {
                var feetDouble = UnitConverter.convertLength(
                    preference.heightCm, LengthUnit.CENTIMETER, LengthUnit.INCH
                )
                feetDouble = UnitConverter.convertLength(feetDouble, LengthUnit.INCH, LengthUnit.FEET)
                val feet = feetDouble.toInt()
                var inchDouble = UnitConverter.convertLength(
                    feetDouble - feet.toDouble(), LengthUnit.FEET, LengthUnit.INCH
                )
                // Worked example for 180 cm: 5.906 ft gives feet 5 and 10.866 in left over. Adding
                // an eighth inch and truncating gives 10 whole inches. The remaining 0.866 in is 3
                // quarter-inch steps, so the index is 43.
                var inch = (inchDouble + 0.5 / 4.0).toInt()
                inchDouble = (inchDouble - inch) / 0.25
                // picker index counts quarter inches
                inch = 4 * inch + inchDouble.toInt()
                // When the rounding reaches a full foot, the index becomes 48 (11.95 in becomes 12
                // whole inches). It is then carried into feet as +1 and leaves 0 on the inch
                // picker.
                heightNumberPicker1.value = feet + inch / 48
                heightNumberPicker2.value = inch % 48
            }
        }
        preference.updateSummary()
    }

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)

        val preference = userHeightDialogPreference
        val heightNumberPicker1 = view.findViewById<NumberPicker>(R.id.userHeightPicker1)
        val heightNumberPicker2 = view.findViewById<NumberPicker>(R.id.userHeightPicker2)
        val heightTextView1 = view.findViewById<TextView>(R.id.userHeightTextView1)
        val heightTextView2: View = view.findViewById<TextView>(R.id.userHeightTextView2)

        heightNumberPicker1.minValue = 0
        heightNumberPicker2.minValue = 0
        heightNumberPicker2.maxValue = 47
        heightNumberPicker2.displayedValues = createInchValueArray()
        heightNumberPicker2.wrapSelectorWheel = true
        // carry over to the feet picker when the inch picker wraps around
        heightNumberPicker2.setOnValueChangedListener { _, oldValue, newValue ->
            if (oldValue == heightNumberPicker2.minValue &&
                newValue == heightNumberPicker2.maxValue &&
                heightNumberPicker1.value > heightNumberPicker1.minValue
            ) {
                heightNumberPicker1.value--
            }
            if (oldValue == heightNumberPicker2.maxValue &&
                newValue == heightNumberPicker2.minValue &&
                heightNumberPicker1.value < heightNumberPicker1.maxValue
            ) {
                heightNumberPicker1.value++
            }
        }
        val ctx: Context = requireContext()
        when (preference.getUnitSystem(ctx)) {
            UnitSystem.METRIC -> {
                heightNumberPicker1.maxValue = 250
                heightTextView1.setText(R.string.prefs_height_unit_cm)
                heightNumberPicker2.visibility = View.GONE
                heightTextView2.visibility = View.GONE
            }

            else -> {
                // The feet picker allows 0 to 8 ft and, unlike the inch picker, does not wrap.
                heightNumberPicker1.maxValue = 8
                heightTextView1.setText(R.string.prefs_height_unit_feet)
                heightNumberPicker2.visibility = View.VISIBLE
                heightTextView2.visibility = View.VISIBLE
            }
        }
        heightNumberPicker1.wrapSelectorWheel = false
        // A height saved across recreation comes before the value stored in the preference.
        setHeightValueToUi(if (restoredHeightCm > 0.0) restoredHeightCm else preference.getHeightCm(ctx))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing state or a missing key gives -1.0, and only positive values are kept, so a saved
        // 0.0 from an unbound view is ignored.
        val heightCm = savedInstanceState?.getDouble(KEY_VALUE, -1.0) ?: -1.0
        if (heightCm > 0.0) {
            restoredHeightCm = heightCm
        }
    }

    override fun onCreateDialogView(context: Context): View {
        devLog(activity, "UserHeightPreferenceDialogFragmentCompat", "onCreateDialogView")
        val view = LayoutInflater.from(context).inflate(R.layout.userheightedittextpreference, null)
        this.internalView = view
        return view
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            val preference = userHeightDialogPreference
            val value = getHeightValueFromUi()
            val valueStr = value.toString()
            // The value is passed to the listener as a string, and updateValue runs only if the
            // listener returns true.
            if (preference.callChangeListener(valueStr)) {
                preference.updateValue(value, valueStr)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the height the pickers show now, not the stored one, so picks the user has not yet
        // confirmed survive recreation.
        outState.putDouble(KEY_VALUE, getHeightValueFromUi())
    }

    companion object {
        private const val KEY_VALUE = "userHeightValue"

        fun newInstance(key: String): UserHeightPreferenceDialogFragmentCompat {
            val fragment = UserHeightPreferenceDialogFragmentCompat()
            val data = Bundle(1)
            // PreferenceDialogFragmentCompat finds its preference through the "key" argument.
            data.putString("key", key)
            fragment.arguments = data
            return fragment
        }
    }
}
