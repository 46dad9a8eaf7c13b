/*
 * Backs a screen that edits one stored body-weight entry. It loads the entry for the start date,
 * mirrors every field into text LiveData for two-way binding, parses edits back into a single
 * BodyWeight candidate, and drives the save, delete, copy, date and note dialogs through
 * asynchronous data-access callbacks. Construction reads preferences, then saved state, then the
 * database, and the text observers are attached only after the load (or a restored state), so
 * edits are parsed in the unit system read first. The candidate, the initialized flag and the
 * original date are written to SavedStateHandle as they change, which lets a recreated ViewModel
 * skip the database. Values not above zero mean "no value" throughout, and for non-pro users
 * muscle, water and the eight body measurements are always set to -1.
 */
package app.weightchart

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.TableRow
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.nispok.snackbar.Snackbar
import com.nispok.snackbar.SnackbarManager
import com.nispok.snackbar.enums.SnackbarType
import java.lang.ref.WeakReference
import java.util.Calendar
import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.android.common.app.AlertYesNoDialogFragment
import org.calnenia.android.common.app.DatePickerDialogFragment
import org.calnenia.android.common.app.EditTextDialogFragment
import org.calnenia.android.common.context.IAppContext
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.util.DateFormatUtil
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.android.common.util.NumberParserUtil
import org.calnenia.android.common.util.ShortDateWithDayOfWeekFormat
import org.calnenia.android.common.widget.LocalizedNumberDecimalEditText
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.gui.util.AbstractDbAccessingActivity
import org.calnenia.ccnf.common.gui.weight.UpdateOrNewEntryDialogFragment
import org.calnenia.ccnf.common.io.data.BodyWeight
import org.calnenia.ccnf.common.io.data.LengthUnit
import org.calnenia.ccnf.common.io.data.WeightUnit
import org.calnenia.ccnf.common.io.prefs.UnitSystem
import org.calnenia.ccnf.common.logic.characters.FeatureEnum
import app.bundle.BundleFactory
import app.dataload.DecimalUtils
import app.dataload.UnitConverter

/**
 * The constructor context is kept only through a weak reference. startTime is a time in
 * milliseconds; its DateNoTime picks the entry that loadFromDatabase fetches.
 */
class EditWeightViewModel(
    context: Context,
    appContext: ICcnfAppContext,
    private val startTime: Long,
    private val savedState: SavedStateHandle
) : ViewModel() {

    /**
     * Becomes true once the entry has been loaded, or once a date has been applied while the
     * context is an activity. It is mirrored under "isInitialized" in saved state, so that
     * initFromState can restore it and loadFromDatabase can skip the query.
     */
    private var initialized = false

    /**
     * When the referent is gone, several things change: isProVersion returns false, parse errors
     * lose their localized text, and snackbars, date text and menu refreshes are skipped.
     * setContextRef replaces it.
     */
    private var contextRef: WeakReference<Context> = WeakReference(context)
    /**
     * Read by isProVersion and by both log helpers. Logging stays silent unless the referent is
     * also an IAppContext.
     */
    private var appContextRef: WeakReference<ICcnfAppContext> = WeakReference(appContext)

    /**
     * The edit candidate. Observers and the update* methods change it in place and then store it
     * under "candidate" in saved state. Values are kept in kilograms, percent and centimetres
     * whatever the display units are.
     */
    private var weight: BodyWeight = BodyWeight()
    /**
     * Read from preferences in initFromPrefs. It chooses, for each body measurement, between one
     * centimetre field and a feet-plus-inch pair.
     */
    private var unitSystem = UnitSystem.METRIC

    /**
     * Display unit of weightText: KILOGRAM under METRIC, POUND otherwise. parseWeight converts
     * from it, and updateWeightText converts to it.
     */
    private var weightUnit: WeightUnit = WeightUnit.KILOGRAM

    /**
     * Shared by the date text, the delete and overwrite messages, and the note dialog title.
     */
    private val dateFormat = ShortDateWithDayOfWeekFormat(context)

    /**
     * Date of the entry as stored, or null after copyEntry. Save and delete look the entry up by
     * this date rather than by the edited one. Its observer persists it and refreshes the options
     * menu.
     */
    val originalDate = MutableLiveData<DateNoTime?>()
    val dateText = MutableLiveData("")
    val weightText = MutableLiveData("")
    val weightUnitText = MutableLiveData("")
    val bodyFatText = MutableLiveData("")
    val muscleText = MutableLiveData("")
    /**
     * This flag and every other ...ProEnabled flag are set together from one isProVersion check in
     * updateProVisibility.
     */
    val muscleProEnabled = MutableLiveData(false)
    val waterText = MutableLiveData("")
    val waterProEnabled = MutableLiveData(false)
    // hip
    val hipFeet = MutableLiveData("")
    /**
     * In metric mode the ...Feet field holds the whole value in centimetres, and the feet label is
     * never set. In imperial mode it holds whole feet, and the ...Inch field holds the remaining
     * inches.
     */
    val hipFeetLabel = MutableLiveData("")
    val hipInch = MutableLiveData("")
    val hipInchLabel = MutableLiveData("")
    /**
     * Every ...Span pair is set to 8 in metric mode and to 0 in imperial mode by
     * updateProVisibility.
     */
    val hipFeetSpan = MutableLiveData(0)
    val hipInchSpan = MutableLiveData(0)
    val hipProEnabled = MutableLiveData(false)
    // waist
    val waistFeet = MutableLiveData("")
    val waistFeetLabel = MutableLiveData("")
    val waistInch = MutableLiveData("")
    val waistInchLabel = MutableLiveData("")
    val waistFeetSpan = MutableLiveData(0)
    val waistInchSpan = MutableLiveData(0)
    val waistProEnabled = MutableLiveData(false)
    // chest
    val chestFeet = MutableLiveData("")
    val chestFeetLabel = MutableLiveData("")
    val chestInch = MutableLiveData("")
    val chestInchLabel = MutableLiveData("")
    val chestFeetSpan = MutableLiveData(0)
    val chestInchSpan = MutableLiveData(0)
    val chestProEnabled = MutableLiveData(false)
    // underbust
    val underbustFeet = MutableLiveData("")
    val underbustFeetLabel = MutableLiveData("")
    val underbustInch = MutableLiveData("")
    val underbustInchLabel = MutableLiveData("")
    val underbustFeetSpan = MutableLiveData(0)
    val underbustInchSpan = MutableLiveData(0)
    val underbustProEnabled = MutableLiveData(false)
    // upper arm
    val upperArmFeet = MutableLiveData("")
    val upperArmFeetLabel = MutableLiveData("")
    val upperArmInch = MutableLiveData("")
    val upperArmInchLabel = MutableLiveData("")
    val upperArmFeetSpan = MutableLiveData(0)
    val upperArmInchSpan = MutableLiveData(0)
    val upperArmProEnabled = MutableLiveData(false)
    // thigh
    val thighFeet = MutableLiveData("")
    val thighFeetLabel = MutableLiveData("")
    val thighInch = MutableLiveData("")
    val thighInchLabel = MutableLiveData("")
    val thighFeetSpan = MutableLiveData(0)
    val thighInchSpan = MutableLiveData(0)
    val thighProEnabled = MutableLiveData(false)
    // knee
    val kneeFeet = MutableLiveData("")
    val kneeFeetLabel = MutableLiveData("")
    val kneeInch = MutableLiveData("")
    val kneeInchLabel = MutableLiveData("")
    val kneeFeetSpan = MutableLiveData(0)
    val kneeInchSpan = MutableLiveData(0)
    val kneeProEnabled = MutableLiveData(false)
    // calf
    val calfFeet = MutableLiveData("")
    val calfFeetLabel = MutableLiveData("")
    val calfInch = MutableLiveData("")
    val calfInchLabel = MutableLiveData("")
    val calfFeetSpan = MutableLiveData(0)
    val calfInchSpan = MutableLiveData(0)
    val calfProEnabled = MutableLiveData(false)
    /**
     * Single-line display of the note, with line separators replaced by spaces. The full text
     * stays in weight.comment.
     */
    val commentText = MutableLiveData("")

    /**
     * Order matters. Preferences fix the units before initFromState formats any restored text, and
     * the observers are attached only inside the load callback. Because observeForever delivers
     * the current value on registration, each observer still parses its filled text once when it
     * is attached.
     */
    init {
        initFromPrefs(context, appContext)
        initFromState()
        // If the entry is missing, or the lookup fails or is cancelled, onLoaded never runs. In
        // that case no observers are attached and the pro flags keep their false defaults.
        loadFromDatabase(context, appContext) {
            initInternalObservers()
            // Runs after the observers are attached. The placeholder text it writes for non-pro
            // users therefore passes through them, and those fields become -1.
            updateProVisibility(context)
        }
    }

    /**
     * Attaches one forever observer per editable text. Each observer parses its text into the
     * candidate and then stores the candidate. On a parse error it logs, shows a snackbar and
     * leaves the previous value in place. Both texts of a measurement pair call applyMeasurement
     * with the same setter.
     */
    private fun initInternalObservers() {
        logDebug("initInternalObservers()")
        originalDate.observeForever { value ->
            savedState["originalWeightDate"] = value?.getTime() ?: -1L
            val activity = contextRef.get()
            // Only an AbstractCalneNiaActivity gets its menu refreshed; other contexts are
            // ignored.
            if (activity is AbstractCalneNiaActivity<*>) {
                activity.invalidateOptionsMenu()
                logDebug("initInternalObservers() called invalidateOptionsMenu()")
            }
        }
        weightText.observeForever { value ->
            try {
                // The text is in weightUnit, and passing KILOGRAM as the target stores kilograms;
                // for example, 154 entered in pounds becomes about 69.9 kg. Empty or zero text
                // throws, so a weight is always required.
                weight.weightKg = parseWeight(value, WeightUnit.KILOGRAM)
                logDebug("weightKg = ${weight.weightKg}")
            } catch (e: IllegalArgumentException) {
                logError("Error reading body weight", e)
                showErrorSnackbar(e)
            }
            savedState["candidate"] = weight
        }
        bodyFatText.observeForever { value ->
            try {
                // Body fat is parsed for every user. Only muscle, water and the body measurements
                // below depend on isProVersion.
                weight.bodyFatPercentage = parseMeasurement(value, R.string.weight_tab1_error_bodyfat)
                logDebug("body fat percentage = ${weight.bodyFatPercentage}")
            } catch (e: IllegalArgumentException) {
                logError("Error reading body fat percentage", e)
                showErrorSnackbar(e)
            }
            savedState["candidate"] = weight
        }
        muscleText.observeForever { value ->
            if (isProVersion()) {
                try {
                    weight.musclePercentage = parseMeasurement(value, R.string.weight_tab1_error_muscle)
                    logDebug("muscle percentage = ${weight.musclePercentage}")
                } catch (e: java.lang.IllegalArgumentException) {
                    logError("Error reading muscle", e)
                    showErrorSnackbar(e)
                }
            } else {
                weight.musclePercentage = -1.0
            }
            savedState["candidate"] = weight
        }
        waterText.observeForever { value ->
            if (isProVersion()) {
                try {
                    weight.waterPercentage = parseMeasurement(value, R.string.weight_tab1_error_water)
                    logDebug("water percentage = ${weight.waterPercentage}")
                } catch (e: java.lang.IllegalArgumentException) {
                    logError("Error reading water", e)
                    showErrorSnackbar(e)
                }
            } else {
                weight.waterPercentage = -1.0
            }
            savedState["candidate"] = weight
        }
        // The lambda passed last chooses the BodyWeight field to write. Each pair registers the
        // same call on both of its texts.
        hipFeet.observeForever {
            applyMeasurement(it, hipFeet, hipInch, R.string.weight_tab1_error_hip, "hip") { weight.hipCm = it }
        }
        hipInch.observeForever {
            applyMeasurement(it, hipFeet, hipInch, R.string.weight_tab1_error_hip, "hip") { weight.hipCm = it }
        }
        waistFeet.observeForever {
            applyMeasurement(it, waistFeet, waistInch, R.string.weight_tab1_error_waist, "waist") { weight.waistCm = it }
        }
        waistInch.observeForever {
            applyMeasurement(it, waistFeet, waistInch, R.string.weight_tab1_error_waist, "waist") { weight.waistCm = it }
        }
        chestFeet.observeForever {
            applyMeasurement(it, chestFeet, chestInch, R.string.weight_tab1_error_chest, "chest") { weight.chestCm = it }
        }
        chestInch.observeForever {
            applyMeasurement(it, chestFeet, chestInch, R.string.weight_tab1_error_chest, "chest") { weight.chestCm = it }
        }
        underbustFeet.observeForever {
            applyMeasurement(
                it,
                underbustFeet,
                underbustInch,
                R.string.weight_tab1_error_underbust,
                "underbust"
            ) { weight.underbustCm = it }
        }
        underbustInch.observeForever {
            applyMeasurement(
                it,
                underbustFeet,
                underbustInch,
                R.string.weight_tab1_error_underbust,
                "underbust"
            ) { weight.underbustCm = it }
        }
        upperArmFeet.observeForever {
            applyMeasurement(
                it,
                upperArmFeet,
                upperArmInch,
                R.string.weight_tab1_error_upperarm,
                "upperArm"
            ) { weight.upperArmCm = it }
        }
        upperArmInch.observeForever {
            applyMeasurement(
                it,
                upperArmFeet,
                upperArmInch,
                R.string.weight_tab1_error_upperarm,
                "upperArm"
            ) { weight.upperArmCm = it }
        }
        thighFeet.observeForever {
            applyMeasurement(it, thighFeet, thighInch, R.string.weight_tab1_error_thigh, "thigh") { weight.thighCm = it }
        }
        thighInch.observeForever {
            applyMeasurement(it, thighFeet, thighInch, R.string.weight_tab1_error_thigh, "thigh") { weight.thighCm = it }
        }
        kneeFeet.observeForever {
            applyMeasurement(it, kneeFeet, kneeInch, R.string.weight_tab1_error_knee, "knee") { weight.kneeCm = it }
        }
        kneeInch.observeForever {
            applyMeasurement(it, kneeFeet, kneeInch, R.string.weight_tab1_error_knee, "knee") { weight.kneeCm = it }
        }
        calfFeet.observeForever {
            applyMeasurement(it, calfFeet, calfInch, R.string.weight_tab1_error_calf, "calf") { weight.calfCm = it }
        }
        calfInch.observeForever {
            applyMeasurement(it, calfFeet, calfInch, R.string.weight_tab1_error_calf, "calf") { weight.calfCm = it }
        }
    }

    /**
     * text is the value that just changed. The two LiveData are passed as well, so the imperial
     * branch can read both feet and inch whichever one fired. Errors are logged and shown but not
     * rethrown.
     */
    private fun applyMeasurement(
        text: String?,
        textLiveData: LiveData<String>,
        text2LiveData: LiveData<String>,
        errorMsg: Int,
        name: String,
        valueFunc: (value: Double) -> Unit
    ) {
        if (isProVersion()) {
            // Metric: the changed text alone is the centimetre value, and empty text gives -1.
            if (UnitSystem.METRIC == unitSystem) {
                try {
                    val value = parseMeasurement(text, errorMsg)
                    valueFunc(value)
                    logDebug("$name = $value")
                } catch (e: IllegalArgumentException) {
                    logError("Error reading $name", e)
                    showErrorSnackbar(e)
                }
            } else {
                try {
                    // A parse error in either field aborts the whole computation, so the stored
                    // centimetres stay unchanged.
                    val feet = parseMeasurement(textLiveData.value, errorMsg)
                    val inch = parseMeasurement(text2LiveData.value, errorMsg)
                    // When both fields are empty (both -1), the value stays -1. Otherwise an empty
                    // side counts as zero. Examples: feet 5 with an empty inch field gives 152.4
                    // cm; feet 5 and inch 3 give 152.4 + 7.62 = 160.02 cm.
                    val value = if (feet < 0.0 && inch < 0.0) -1.0 else UnitConverter.convertLength(
                        feet.coerceAtLeast(0.0),
                        LengthUnit.FEET,
                        LengthUnit.CENTIMETER
                    ) + UnitConverter.convertLength(inch.coerceAtLeast(0.0), LengthUnit.INCH, LengthUnit.CENTIMETER)
                    valueFunc(value)
                    logDebug("$name = $value")
                } catch (e: IllegalArgumentException) {
                    logError("Error reading $name", e)
                    showErrorSnackbar(e)
                }
            }
        } else {
            // Non-pro: always -1, whatever was typed or shown.
            valueFunc(-1.0)
        }
        // Stored even after a parse error, so saved state keeps the last value that parsed.
        savedState["candidate"] = weight
    }

    /**
     * The update* methods are used while loading. Each sets the raw value, persists the candidate
     * and pushes formatted text to the UI. Most text updaters skip values not above zero and leave
     * the old text.
     */
    private fun updateWeight(value: Double) {
        weight.weightKg = value
        savedState["candidate"] = weight
        updateWeightText()
    }

    private fun updateBodyFat(value: Double) {
        weight.bodyFatPercentage = value
        savedState["candidate"] = weight
        updateBodyFatText()
    }

    private fun updateMuscle(value: Double) {
        weight.musclePercentage = value
        savedState["candidate"] = weight
        updateMuscleText()
    }

    private fun updateWater(value: Double) {
        weight.waterPercentage = value
        savedState["candidate"] = weight
        updateWaterText()
    }

    /**
     * Measurements go through updateFeetInchText, which shows them in the current unit system or
     * clears the pair.
     */
    private fun updateHip(value: Double) {
        weight.hipCm = value
        savedState["candidate"] = weight
        updateFeetInchText(weight.hipCm, hipFeet, hipInch)
    }

    private fun updateWaist(value: Double) {
        weight.waistCm = value
        savedState["candidate"] = weight
        updateFeetInchText(weight.waistCm, waistFeet, waistInch)
    }

    private fun updateChest(value: Double) {
        weight.chestCm = value
        savedState["candidate"] = weight
        updateFeetInchText(weight.chestCm, chestFeet, chestInch)
    }

    private fun updateUnderbust(value: Double) {
        weight.underbustCm = value
        savedState["candidate"] = weight
        updateFeetInchText(weight.underbustCm, underbustFeet, underbustInch)
    }

    private fun updateUpperArm(value: Double) {
        weight.upperArmCm = value
        savedState["candidate"] = weight
        updateFeetInchText(weight.upperArmCm, upperArmFeet, upperArmInch)
    }

    private fun updateThigh(value: Double) {
        weight.thighCm = value
        savedState["candidate"] = weight
        updateFeetInchText(weight.thighCm, thighFeet, thighInch)
    }

    private fun updateKnee(value: Double) {
        weight.kneeCm = value
        savedState["candidate"] = weight
        updateFeetInchText(weight.kneeCm, kneeFeet, kneeInch)
    }

    private fun updateCalf(value: Double) {
        weight.calfCm = value
        savedState["candidate"] = weight
        updateFeetInchText(weight.calfCm, calfFeet, calfInch)
    }

    /**
     * Returns -1.0 for null or empty text as the "no value" marker. Otherwise it parses with
     * NumberParserUtil and rejects malformed or negative numbers with an IllegalArgumentException
     * that carries the localized errorMsg. Zero is accepted.
     */
    private fun parseMeasurement(value: String?, errorMsg: Int): Double {
        if (value.isNullOrEmpty()) {
            logDebug("toDouble: text.isNullOrEmpty()")
            return -1.0
        }
        logDebug("toDouble: text = '$value'")
        val result: Double
        try {
            result = NumberParserUtil.parseDoubleString(value)
        } catch (e: java.lang.NumberFormatException) {
            logDebug("toDouble: error when converting value, " + e.message)
            // If the context is gone, the parser's own message is used instead. The negative case
            // below has no such fallback.
            val errorText: String? = contextRef.get()?.getString(errorMsg) ?: e.message
            throw IllegalArgumentException(errorText, e)
        }
        logDebug("toDouble: value = $result")
        if (result < 0.0) {
            logDebug("toDouble: value < 0.0")
            val errorText: String? = contextRef.get()?.getString(errorMsg)
            throw IllegalArgumentException(errorText)
        }
        return result
    }

    /**
     * Unlike parseMeasurement, this also rejects zero and the empty marker -1. The unit parameter
     * is the target unit; the source is always weightUnit.
     */
    private fun parseWeight(value: String?, unit: WeightUnit): Double {
        val result = parseMeasurement(value, R.string.weight_tab1_error_weight)
        logDebug("toWeight: value = $result")
        if (result <= 0.0) {
            logDebug("toWeight: value <= 0.0")
            val errorText = contextRef.get()?.getString(R.string.weight_tab1_error_weight)
            throw IllegalArgumentException(errorText)
        }
        return UnitConverter.convertWeight(result, weightUnit, unit)
    }

    /**
     * Values not above zero, including the -1 marker, leave the text as it was instead of showing
     * -1.
     */
    private fun updateBodyFatText() {
        if (weight.bodyFatPercentage > 0.0) {
            val bodyFat = DecimalUtils.format(weight.bodyFatPercentage, 1, false)
            bodyFatText.value = bodyFat
            logDebug("body fat = $bodyFat")
        }
    }

    /**
     * Gated on pro, so a placeholder already shown to non-pro users is not replaced.
     */
    private fun updateMuscleText() {
        if (isProVersion()) {
            if (weight.musclePercentage > 0.0) {
                val muscle = DecimalUtils.format(weight.musclePercentage, 1, false)
                muscleText.value = muscle
                logDebug("muscle = $muscle")
            }
        }
    }

    private fun updateWaterText() {
        if (isProVersion()) {
            if (weight.waterPercentage > 0.0) {
                val water = DecimalUtils.format(weight.waterPercentage, 1, false)
                waterText.value = water
                logDebug("water = $water")
            }
        }
    }

    /**
     * Writes a centimetre value into a field pair. In metric mode only the feet field gets the cm
     * text. In imperial mode the value is converted to inches, rounded to a tenth, and split into
     * whole feet and remaining inches. Example: 100 cm is 39.37 in, rounded to 39.4; that is
     * 3.2833 ft, giving feet 3 and inch 0.2833 ft, about 3.4 in.
     */
    private fun updateFeetInchText(
        measurementCm: Double,
        feet: MutableLiveData<String>,
        inch: MutableLiveData<String>
    ) {
        if (isProVersion()) {
            if (measurementCm > 0.0) {
                if (UnitSystem.METRIC == unitSystem) {
                    val value = DecimalUtils.format(measurementCm, 1, false)
                    feet.value = value
                } else {
                    val measurementInch = UnitConverter.convertLength(
                        measurementCm,
                        LengthUnit.CENTIMETER,
                        LengthUnit.INCH
                    )
                    // Rounding the total before the split means feet and inch together describe
                    // the rounded length.
                    val rint = Math.rint(measurementInch * 10.0) / 10.0
                    val feetCalc = UnitConverter.convertLength(
                        rint,
                        LengthUnit.INCH,
                        LengthUnit.FEET
                    )
                    val inchCalc = UnitConverter.convertLength(
                        feetCalc - feetCalc.toInt(),
                        LengthUnit.FEET,
                        LengthUnit.INCH
                    )
                    val inchText = DecimalUtils.format(inchCalc, 1, false)
                    // toInt truncates toward zero; this is a whole-feet floor for the positive
                    // values that reach this branch.
                    feet.value = feetCalc.toInt().toString()
                    inch.value = inchText
                }
                return
            }
        }
        // Reached for non-pro users and for values not above zero. For non-pro users,
        // updateProVisibility later writes the placeholder over the blank feet field.
        feet.value = ""
        inch.value = ""
    }

    /**
     * Unlike the other text updaters, this one writes even when weightKg is not above zero.
     */
    private fun updateWeightText() {
        val value = UnitConverter.convertWeight(
            weight.weightKg,
            WeightUnit.KILOGRAM,
            weightUnit
        )
        val valueText = DecimalUtils.format(value, 1, false)
        logDebug("weight = $valueText")
        weightText.value = valueText
    }

    /**
     * If the state is already initialized from saved state, the restored candidate is kept and
     * onLoaded runs right away. Otherwise the candidate's date is set to startTime's day, and the
     * asynchronous lookup fills in everything else through LoadWeightCallback.
     */
    private fun loadFromDatabase(
        context: Context,
        appContext: ICcnfAppContext,
        onLoaded: () -> Unit
    ) {
        logDebug("initFromConstructor()")
        if (initialized) {
            logDebug("already initialized")
            onLoaded()
            return
        }
        val dataAccess = appContext.dataAccess
        val date = DateNoTime(startTime)
        weight.setDate(date)
        val activity = context as? AbstractCalneNiaActivity<*>
        // activity is null when the context is not an AbstractCalneNiaActivity. The lookup then
        // runs without one, and the finish calls in the callback do nothing.
        dataAccess.getWeightByDate(activity, LoadWeightCallback(date, this, activity, onLoaded, context, appContext), date, false)
    }

    /**
     * Fills the ViewModel from the stored entry and then runs onLoaded. A missing entry or a
     * cancel ends the activity with RESULT_CANCELED, and a failure goes to the activity's error
     * handler. All three paths reach the activity only when it is an AbstractCalneNiaActivity.
     */
    inner class LoadWeightCallback(
        private val date: DateNoTime,
        private val viewModel: EditWeightViewModel,
        private val activity: AbstractCalneNiaActivity<*>?,
        private val onLoaded: () -> Unit,
        private val context: Context,
        private val appContext: ICcnfAppContext
    ) : IDataAccessCallback<BodyWeight> {

        /**
         * onSuccess below writes LiveData through .value, which LiveData permits only on the main
         * thread.
         */
        override fun callOnSuccessFromUiThread(): Boolean {
            return true
        }

        override fun onSuccess(result: BodyWeight?) {
            if (result == null) {
                Log.e(LOG_TAG, "No weight from DB for ${date.getTime()}/${viewModel.startTime}")
                viewModel.logDebug("No weight from DB (1) for ${date.getTime()}/${viewModel.startTime}")
                activity?.setResult(Activity.RESULT_CANCELED)
                activity?.finish()
                return
            }
            viewModel.logDebug("Got weight from DB, originalDate = ${result.date.getTime()}/${viewModel.startTime}")
            // Only the id is copied directly. Every other field goes through a setter that also
            // refreshes its text and saved state.
            viewModel.weight.id = result.id
            // setDate marks the state initialized only when an activity is present. The explicit
            // flag below covers every other context.
            viewModel.setDate(result.date)
            viewModel.updateWeight(result.weightKg)
            viewModel.updateBodyFat(result.bodyFatPercentage)
            viewModel.updateMuscle(result.musclePercentage)
            viewModel.updateWater(result.waterPercentage)
            viewModel.updateHip(result.hipCm)
            viewModel.updateWaist(result.waistCm)
            viewModel.updateChest(result.chestCm)
            viewModel.updateUnderbust(result.underbustCm)
            viewModel.updateUpperArm(result.upperArmCm)
            viewModel.updateThigh(result.thighCm)
            viewModel.updateKnee(result.kneeCm)
            viewModel.updateCalf(result.calfCm)
            viewModel.setComment(result.comment)
            // Set after the fields. Its observer is attached later in onLoaded, receives this
            // value at registration, and persists it.
            viewModel.originalDate.value = result.date
            viewModel.initialized = true
            viewModel.savedState["isInitialized"] = true
            onLoaded()
        }

        override fun onFailure(error: IDataAccessError) {
            viewModel.logDebug("No weight from DB (2) for ${date.getTime()}/${viewModel.startTime}")
            viewModel.logDebug("onFailure: ${error.category.name}, ${error.getDescription(context)}")
            activity?.handleDataAccessError(error, appContext.supportConfig, true)
        }

        override fun onCancelled() {
            viewModel.logDebug("onCancelled: No weight from DB (3) for ${date.getTime()}/${viewModel.startTime}")
            activity?.setResult(Activity.RESULT_CANCELED)
            activity?.finish()
        }
    }

    /**
     * Must run before any text is formatted, because every converter here reads unitSystem and
     * weightUnit.
     */
    private fun initFromPrefs(context: Context, appContext: ICcnfAppContext) {
        logDebug("initFromPrefs()")
        unitSystem = appContext.preferences.getUnitSystem(context)
        weightUnit = if (unitSystem == UnitSystem.METRIC) WeightUnit.KILOGRAM else WeightUnit.POUND
        logDebug("initFromPrefs(...), weightUnit = $weightUnit")
        weightUnitText.value = weightUnit.toString()
    }

    /**
     * Called from the load callback. It sets every ...ProEnabled flag from a single pro check,
     * writes the placeholder into muscle, water and each ...Feet field for non-pro users, then
     * sets labels and spans for the unit system.
     */
    private fun updateProVisibility(context: Context) {
        val isProVersion: Boolean = isProVersion()
        muscleProEnabled.value = isProVersion
        waterProEnabled.value = isProVersion
        hipProEnabled.value = isProVersion
        waistProEnabled.value = isProVersion
        chestProEnabled.value = isProVersion
        underbustProEnabled.value = isProVersion
        upperArmProEnabled.value = isProVersion
        thighProEnabled.value = isProVersion
        kneeProEnabled.value = isProVersion
        calfProEnabled.value = isProVersion
        if (!isProVersion) {
            val noValueText = context.getString(R.string.add_weight_placeholder_pro_version)
            muscleText.value = noValueText
            waterText.value = noValueText
            hipFeet.value = noValueText
            waistFeet.value = noValueText
            chestFeet.value = noValueText
            underbustFeet.value = noValueText
            upperArmFeet.value = noValueText
            thighFeet.value = noValueText
            kneeFeet.value = noValueText
            calfFeet.value = noValueText
        }
        // Metric mode puts the cm unit in the Inch label slot and leaves the Feet labels
        // untouched.
        if (UnitSystem.METRIC == unitSystem) {
            hipFeetSpan.value = 8
            hipInchSpan.value = 8
            hipInchLabel.value = context.getString(R.string.prefs_height_unit_cm)
            waistFeetSpan.value = 8
            waistInchSpan.value = 8
            waistInchLabel.value = context.getString(R.string.prefs_height_unit_cm)
            chestFeetSpan.value = 8
            chestInchSpan.value = 8
            chestInchLabel.value = context.getString(R.string.prefs_height_unit_cm)
            underbustFeetSpan.value = 8
            underbustInchSpan.value = 8
            underbustInchLabel.value = context.getString(R.string.prefs_height_unit_cm)
            upperArmFeetSpan.value = 8
            upperArmInchSpan.value = 8
            upperArmInchLabel.value = context.getString(R.string.prefs_height_unit_cm)
            thighFeetSpan.value = 8
            thighInchSpan.value = 8
            thighInchLabel.value = context.getString(R.string.prefs_height_unit_cm)
            kneeFeetSpan.value = 8
            kneeInchSpan.value = 8
            kneeInchLabel.value = context.getString(R.string.prefs_height_unit_cm)
            calfFeetSpan.value = 8
            calfInchSpan.value = 8
            calfInchLabel.value = context.getString(R.string.prefs_height_unit_cm)
        } else {
            hipFeetSpan.value = 0
            hipFeetLabel.value = context.getString(R.string.prefs_height_unit_feet)
            hipInchSpan.value = 0
            hipInchLabel.value = context.getString(R.string.prefs_height_unit_inch)
            waistFeetSpan.value = 0
            waistFeetLabel.value = context.getString(R.string.prefs_height_unit_feet)
            waistInchSpan.value = 0
            waistInchLabel.value = context.getString(R.string.prefs_height_unit_inch)
            chestFeetSpan.value = 0
            chestFeetLabel.value = context.getString(R.string.prefs_height_unit_feet)
            chestInchSpan.value = 0
            chestInchLabel.value = context.getString(R.string.prefs_height_unit_inch)
            underbustFeetSpan.value = 0
            underbustFeetLabel.value = context.getString(R.string.prefs_height_unit_feet)
            underbustInchSpan.value = 0
            underbustInchLabel.value = context.getString(R.string.prefs_height_unit_inch)
            upperArmFeetSpan.value = 0
            upperArmFeetLabel.value = context.getString(R.string.prefs_height_unit_feet)
            upperArmInchSpan.value = 0
            upperArmInchLabel.value = context.getString(R.string.prefs_height_unit_inch)
            thighFeetSpan.value = 0
            thighFeetLabel.value = context.getString(R.string.prefs_height_unit_feet)
            thighInchSpan.value = 0
            thighInchLabel.value = context.getString(R.string.prefs_height_unit_inch)
            kneeFeetSpan.value = 0
            kneeFeetLabel.value = context.getString(R.string.prefs_height_unit_feet)
            kneeInchSpan.value = 0
            kneeInchLabel.value = context.getString(R.string.prefs_height_unit_inch)
            calfFeetSpan.value = 0
            calfFeetLabel.value = context.getString(R.string.prefs_height_unit_feet)
            calfInchSpan.value = 0
            calfInchLabel.value = context.getString(R.string.prefs_height_unit_inch)
        }
        // Refreshes the menu so any items that depend on the loaded state are recomputed.
        if (context is FragmentActivity) {
            context.invalidateOptionsMenu()
            logDebug("updateEnableStateForProVersion(...) called invalidateOptionsMenu()")
        }
    }

    /**
     * Restores the candidate when saved state holds a BodyWeight. If the state was marked
     * initialized, it also redraws every text from that candidate, so loadFromDatabase can skip
     * the query. originalDate is restored in every case; a stored time not above zero, including
     * the -1 written for null, becomes null.
     */
    private fun initFromState() {
        logDebug("initFromState()")
        (savedState.get<Any>("candidate") as? BodyWeight)?.let { weight = it }
        initialized = (savedState.get<Any>("isInitialized") as? Boolean) == true
        if (initialized) {
            // The date text needs a live context; without one it stays empty.
            contextRef.get()?.let { dateText.value = DateFormatUtil.formatDateVerbose(it, dateFormat, weight.date) }
            updateWeightText()
            updateBodyFatText()
            updateMuscleText()
            updateWaterText()
            updateFeetInchText(weight.hipCm, hipFeet, hipInch)
            updateFeetInchText(weight.waistCm, waistFeet, waistInch)
            updateFeetInchText(weight.chestCm, chestFeet, chestInch)
            updateFeetInchText(weight.underbustCm, underbustFeet, underbustInch)
            updateFeetInchText(weight.upperArmCm, upperArmFeet, upperArmInch)
            updateFeetInchText(weight.thighCm, thighFeet, thighInch)
            updateFeetInchText(weight.kneeCm, kneeFeet, kneeInch)
            updateFeetInchText(weight.calfCm, calfFeet, calfInch)
            weight.comment?.let { setComment(it) }
        }
        val time = savedState.get<Long>("originalWeightDate") ?: -1L
        originalDate.value = if (time > 0L) DateNoTime(time) else null
    }

    /**
     * Returns false whenever either weak reference is cleared, so a lost context sends parsing
     * down the non-pro -1 path. Otherwise the app context decides, using the four listed features.
     */
    private fun isProVersion(): Boolean {
        val context = contextRef.get()
        val appContext = appContextRef.get()
        return context != null &&
                appContext != null &&
                appContext.isProVersion(
                    context,
                    FeatureEnum.FEATURE_FULL_PRO_CLASSIC,
                    FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
                    FeatureEnum.FEATURE_WORLD_PRO,
                    FeatureEnum.FEATURE_PURINE2_PRO,
                )
    }

    /**
     * Writes only when the app context is an IAppContext with a non-null devLog.
     */
    private fun logDebug(text: String) {
        val context = appContextRef.get()
        if (context is IAppContext) {
            context.devLog?.d(LOG_TAG, text)
        }
    }

    /**
     * Uses the same debug channel as logDebug, with the exception attached.
     */
    private fun logError(text: String, e: Exception) {
        val context = appContextRef.get()
        if (context is IAppContext) {
            context.devLog?.d(LOG_TAG, text, e)
        }
    }

    /**
     * Needs the context to be an Activity that is not finishing; otherwise the caller's log entry
     * is the only trace. The message is the localized text built in parseMeasurement.
     */
    private fun showErrorSnackbar(e: Exception) {
        val activity = contextRef.get() as? Activity ?: return
        if (!activity.isFinishing) {
            SnackbarManager.show(Snackbar.with(activity)
                .type(SnackbarType.MULTI_LINE)
                .text(e.message)
                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                .animation(true), activity)
        }
    }

    /**
     * Metric mode only: sets span 4 on the first edit text of every measurement row. A missing
     * view returns at once, so rows after it keep their layout.
     */
    fun applyTableSpans(context: Context) {
        if (UnitSystem.METRIC == unitSystem && context is FragmentActivity) {
            val hip1 = context.findViewById<LocalizedNumberDecimalEditText>(R.id.hipValueEditText1) ?: return
            val hipParams = hip1.layoutParams as TableRow.LayoutParams
            hipParams.span = 4
            hip1.layoutParams = hipParams
            val waist1 = context.findViewById<LocalizedNumberDecimalEditText>(R.id.waistValueEditText1) ?: return
            val waistParams = waist1.layoutParams as TableRow.LayoutParams
            waistParams.span = 4
            waist1.layoutParams = waistParams
            val chest1 = context.findViewById<LocalizedNumberDecimalEditText>(R.id.chestValueEditText1) ?: return
            val chestParams = chest1.layoutParams as TableRow.LayoutParams
            chestParams.span = 4
            chest1.layoutParams = chestParams
            val underbust1 = context.findViewById<LocalizedNumberDecimalEditText>(R.id.underbustValueEditText1) ?: return
            val underbustParams = underbust1.layoutParams as TableRow.LayoutParams
            underbustParams.span = 4
            underbust1.layoutParams = underbustParams
            val upperArm1 = context.findViewById<LocalizedNumberDecimalEditText>(R.id.upperArmValueEditText1) ?: return
            val upperArmParams = upperArm1.layoutParams as TableRow.LayoutParams
            upperArmParams.span = 4
            upperArm1.layoutParams = upperArmParams
            val thigh1 = context.findViewById<LocalizedNumberDecimalEditText>(R.id.thighValueEditText1) ?: return
            val thighParams = thigh1.layoutParams as TableRow.LayoutParams
            thighParams.span = 4
            thigh1.layoutParams = thighParams
            val knee1 = context.findViewById<LocalizedNumberDecimalEditText>(R.id.kneeValueEditText1) ?: return
            val kneeParams = knee1.layoutParams as TableRow.LayoutParams
            kneeParams.span = 4
            knee1.layoutParams = kneeParams
            val calf1 = context.findViewById<LocalizedNumberDecimalEditText>(R.id.calfValueEditText1) ?: return
            val calfParams = calf1.layoutParams as TableRow.LayoutParams
            calfParams.span = 4
            calf1.layoutParams = calfParams
        }
    }

    companion object {
        private const val LOG_TAG = "EditWeightViewModel"
        /**
         * Joins the lines of dialog messages, and is the separator setComment replaces with
         * spaces.
         */
        private val LINE_SEPARATOR = System.lineSeparator() ?: "\n"
    }

    /**
     * The candidate's date. After the user picks a new date it can differ from originalDate.
     */
    fun getWeightDate(): DateNoTime {
        return weight.date
    }

    /**
     * Starts the delete flow. The confirmation dialog comes from DeleteConfirmCallback, and the
     * entry is only removed when deleteEntry is called.
     */
    fun onDeletePressed(activity: AbstractDbAccessingActivity) {
        logDebug("pressed delete")
        try {
            confirmDelete(activity)
        } catch (e: IllegalArgumentException) {
            Log.e(LOG_TAG, "Exception while deleting weight", e)
        }
    }

    private fun confirmDelete(activity: AbstractDbAccessingActivity) {
        logDebug("pressedDeleteButton()")
        // Deletion is keyed on the stored date. A null date, as after copyEntry, leaves nothing to
        // delete.
        val date = originalDate.value
        if (date == null) {
            logDebug("originalDate was null")
            return
        }
        val warning = StringBuilder()
            .append(activity.getString(R.string.weight_tab1_delete_text))
            .append(LINE_SEPARATOR)
            .append(dateFormat.format(date.toDate(), false))
        val title = activity.getString(R.string.display_button_delete)
        // The entry is looked up again, so the dialog appears only if it still exists.
        activity.appContext.dataAccess.getWeightByDate(activity,
            DeleteConfirmCallback(activity, this, title, warning), date, false)
    }

    /**
     * The date and candidate are stored either way, but the ViewModel is marked initialized only
     * when the context is an AbstractCalneNiaActivity.
     */
    fun setDate(date: DateNoTime) {
        // Changes only the candidate's date. originalDate keeps the stored date, so saving can
        // tell a moved entry from an overwrite.
        weight.setDate(date)
        savedState["candidate"] = weight
        contextRef.get()?.let {
            val text = DateFormatUtil.formatDateVerbose(it, dateFormat, date)
            logDebug("date = $text")
            dateText.value = text
            val activity = it as? AbstractCalneNiaActivity<*>
            if (activity != null) {
                activity.invalidateOptionsMenu()
                logDebug("setDate(...) called invalidateOptionsMenu()")
                initialized = true
                savedState["isInitialized"] = true
            }
        }
    }

    /**
     * Replaces the weak context used for pro checks, error texts, snackbars, date text and menu
     * refreshes.
     */
    fun setContextRef(contextRef: WeakReference<Context>) {
        this.contextRef = contextRef
    }

    fun setAppContextRef(appContextRef: WeakReference<ICcnfAppContext>) {
        this.appContextRef = appContextRef
    }

    /**
     * Begins the save flow. The lookup result decides whether SaveCheckCallback saves at once,
     * asks to overwrite, or asks whether to update or create.
     */
    fun pressedSaveButton(view: View) {
        val activity = view.context
        if (activity is AbstractDbAccessingActivity) {
            val origDate = originalDate.value
            val origDateText = origDate?.getTime()?.toString() ?: "null"
            val currentDate = weight.date
            logDebug("pressedSaveButton(), origDate = $origDateText")
            // Looks up currentDate when the entry is new or its date is unchanged, and the
            // original date otherwise. Example: an entry stored on the 3rd and moved to the 5th is
            // looked up on the 3rd.
            activity.appContext.dataAccess.getWeightByDate(
                activity,
                SaveCheckCallback(
                    activity,
                    this,
                    origDate,
                    currentDate
                ),
                if (origDate == null || origDate == currentDate) currentDate else origDate,
                false
            )
            return
        }
        Log.e(LOG_TAG, "No activity found!")
    }

    /**
     * Decides, from the entry found at the looked-up date, whether to save now or show a dialog.
     * The cast to AbstractDbAccessingActivity relies on the check in pressedSaveButton.
     */
    inner class SaveCheckCallback(
        private val context: Context,
        private val viewModel: EditWeightViewModel,
        private val originalDate: DateNoTime?,
        private val currentDate: DateNoTime
    ) : IDataAccessCallback<BodyWeight> {
        override fun callOnSuccessFromUiThread(): Boolean {
            return true
        }

        override fun onSuccess(result: BodyWeight?) {
            if ((context as AbstractDbAccessingActivity).isFinishing) return
            if (result == null) {
                // normal case -> no such entry found
                viewModel.saveEntry(context)
                return
            }
            // When the date was not moved, any entry found at currentDate brings up the overwrite
            // prompt, including the entry being edited.
            if (originalDate == null || originalDate == currentDate) {
                // entry already exists -> ask user to overwrite
                try {
                    val text = context.getString(R.string.weight_tab1_overwrite_text)
                    val date = dateFormat.format(currentDate.toDate(), false)
                    val title = context.getString(R.string.weight_tab1_overwrite_title)
                    // The same number serves as both callerKey and fragment tag for this dialog.
                    val bundle = BundleFactory.create(
                        "callerKey" to 1124L,
                        "titleString" to title,
                        "messageString" to text + LINE_SEPARATOR + date
                    )
                    val fragment = AlertYesNoDialogFragment()
                    fragment.arguments = bundle
                    try {
                        fragment.show(context.supportFragmentManager, "1124")
                    } catch (e: RuntimeException) {
                        Log.e(LOG_TAG, "Display of dialog failed", e)
                    }
                } catch (e: IllegalStateException) {
                } catch (e: NullPointerException) {
                }
                return
            }

            // user has changed the date
            val origDateFormatted = dateFormat.format(originalDate.toDate(), false)
            // The dates are compared as formatted text, so two DateNoTime values that format the
            // same save without a dialog.
            val currentDateFormatted = dateFormat.format(currentDate.toDate(), false)
            if (origDateFormatted == currentDateFormatted) {
                // no need to ask user
                viewModel.saveEntry(context)
                return
            }
            // Offers to update the original entry or create one at the new date. Both dates are
            // passed as formatted text, and the same number serves as callerKey and tag.
            val bundle = BundleFactory.create(
                "callerKey" to 1106L,
                "originalDate" to origDateFormatted,
                "currentDate" to currentDateFormatted
            )
            val fragment = UpdateOrNewEntryDialogFragment()
            fragment.arguments = bundle
            try {
                fragment.show(context.supportFragmentManager, "1106")
            } catch (e: java.lang.RuntimeException) {
                Log.e(LOG_TAG, "Display of dialog failed", e)
            }
        }

        override fun onFailure(error: IDataAccessError?) {
            (context as AbstractDbAccessingActivity).handleDataAccessError(error)
        }

        override fun onCancelled() {
        }
    }

    /**
     * Shared end of update and insert: a toast, a widget refresh, then RESULT_OK with the
     * candidate's date in milliseconds under "extraDisplayDate", and finish.
     */
    private fun finishSavedActivity(activity: AbstractDbAccessingActivity) {
        Toast.makeText(activity, R.string.weight_tab1_toast_save, Toast.LENGTH_SHORT).show()
        activity.appContext.dataAccess.updateWidgets(activity.application, activity, activity.appContext)
        val intent = Intent()
        intent.putExtra("extraDisplayDate", weight.date.getTime())
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()
    }

    /**
     * Re-reads the entry at the original date, or at the candidate's date for a new entry, so the
     * write uses the stored id. SaveCheckCallback calls it when no dialog is needed.
     */
    fun saveEntry(activity: AbstractDbAccessingActivity) {
        val origDate = originalDate.value
        val origDateText = origDate?.getTime()?.toString() ?: "null"
        logDebug("saveEntry(), origDate = $origDateText")
        activity.appContext.dataAccess.getWeightByDate(activity,
            SaveWeightCallback(activity, this),
            origDate ?: weight.date, false)
    }

    /**
     * Adopts the found entry's id and server fields, then chooses update or insert from the
     * candidate's id. It does nothing once the activity is finishing.
     */
    inner class SaveWeightCallback(
        private val activity: AbstractDbAccessingActivity,
        private val viewModel: EditWeightViewModel
    ) : IDataAccessCallback<BodyWeight> {

        override fun callOnSuccessFromUiThread(): Boolean {
            return true
        }

        override fun onSuccess(existingWeight: BodyWeight?) {
            if (activity.isFinishing) return
            if (existingWeight != null) {
                // Existiert schon ein Eintrag, so übernehmen wir dessen ID
                // und die Werte der Secondary-Server
                viewModel.weight.id = existingWeight.id
                viewModel.weight.secondaryServerStatus = existingWeight.secondaryServerStatus
                viewModel.weight.secondaryServerSource = existingWeight.secondaryServerSource
            }
            // An id above zero, whether loaded or adopted, leads to an update; any other id leads
            // to an insert.
            if (viewModel.weight.id > 0L) {
                // This is an update
                activity.appContext.dataAccess.updateWeight(activity, UpdateWeightCallback(viewModel, activity), viewModel.weight)
            } else {
                // This is an insert
                activity.appContext.dataAccess.insertWeight(activity, InsertWeightCallback(viewModel, activity), viewModel.weight)
            }
        }

        override fun onFailure(error: IDataAccessError?) {
            activity.handleDataAccessError(error)
        }

        override fun onCancelled() {
        }

        /**
         * Both write callbacks end the screen through finishSavedActivity. Failures go to the
         * activity's error handler with the extra true argument.
         */
        inner class UpdateWeightCallback(
            private val viewModel: EditWeightViewModel,
            private val activity: AbstractDbAccessingActivity
        ) : IDataAccessCallback<Void> {

            override fun callOnSuccessFromUiThread(): Boolean {
                return true
            }

            override fun onSuccess(ignore: Void?) {
                viewModel.finishSavedActivity(activity)
            }

            override fun onFailure(e: IDataAccessError?) {
                activity.handleDataAccessError(e, true)
            }

            override fun onCancelled() {
            }
        }

        inner class InsertWeightCallback(
            private val viewModel: EditWeightViewModel,
            private val activity: AbstractDbAccessingActivity
        ) : IDataAccessCallback<Long> {

            override fun callOnSuccessFromUiThread(): Boolean {
                return true
            }

            /**
             * The new row id in result is not used; the candidate's id stays as it was.
             */
            override fun onSuccess(result: Long?) {
                viewModel.finishSavedActivity(activity)
            }

            override fun onFailure(e: IDataAccessError?) {
                activity.handleDataAccessError(e, true)
            }

            override fun onCancelled() {
            }
        }
    }

    /**
     * Shows the yes/no delete dialog only if the entry still exists at the looked-up date. The
     * message built in confirmDelete names that date.
     */
    inner class DeleteConfirmCallback(
        private val activity: AbstractDbAccessingActivity,
        private val viewModel: EditWeightViewModel,
        private val title: String,
        private val message: StringBuilder
    ) : IDataAccessCallback<BodyWeight> {
        override fun callOnSuccessFromUiThread(): Boolean {
            return true
        }

        override fun onSuccess(result: BodyWeight?) {
            if (activity.isFinishing) return
            if (result == null) {
                viewModel.logDebug("Weight to be deleted was not found in DB")
                return
            }
            // The same number serves as both callerKey and fragment tag. The StringBuilder message
            // is turned into text only here.
            val bundle = BundleFactory.create(
                "callerKey" to 1110L,
                "titleString" to title,
                "messageString" to message.toString()
            )
            val fragment = AlertYesNoDialogFragment()
            fragment.arguments = bundle
            try {
                fragment.show(activity.supportFragmentManager, "1110")
            } catch (e: java.lang.RuntimeException) {
                Log.e(LOG_TAG, "Display of dialog failed", e)
            }
        }

        override fun onFailure(e: IDataAccessError) {
            this.activity.handleDataAccessError(e)
        }

        override fun onCancelled() {
        }
    }

    /**
     * Deletes the candidate with its current id and reports the stored date back. Without an
     * original date it returns silently.
     */
    fun deleteEntry(activity: AbstractDbAccessingActivity) {
        val origDate = originalDate.value ?: return
        logDebug("Deleting weight entry, originalDate = ${origDate.getTime()}")
        activity.appContext.dataAccess.deleteWeight(activity, DeleteWeightCallback(activity, origDate), weight)
    }

    inner class DeleteWeightCallback(
        private val activity: AbstractDbAccessingActivity,
        private val date: DateNoTime
    ) : IDataAccessCallback<Void> {

        override fun callOnSuccessFromUiThread(): Boolean {
            return true
        }

        /**
         * Widgets are refreshed before the finishing check, so they update even if the activity is
         * already closing.
         */
        override fun onSuccess(ignore: Void?) {
            activity.appContext.dataAccess.updateWidgets(activity.application, activity, activity.appContext)
            if (activity.isFinishing) return
            Toast.makeText(activity, R.string.weight_tab1_toast_delete, Toast.LENGTH_SHORT).show()
            val intent = Intent()
            // The result marks a deletion and carries the stored date in milliseconds, not the
            // edited one.
            intent.putExtra("extraDelete", true)
            intent.putExtra("extraDisplayDate", date.getTime())
            activity.setResult(Activity.RESULT_OK, intent)
            activity.finish()
        }

        override fun onFailure(error: IDataAccessError) {
            activity.handleDataAccessError(error)
        }

        override fun onCancelled() {
        }
    }

    /**
     * Turns the screen into a new entry: the original date and id are cleared and the date is set
     * to a fresh DateNoTime(). A later save looks up that date. If an entry already exists there,
     * the save flow prompts to overwrite, and saveEntry adopts that entry's id.
     */
    fun copyEntry() {
        logDebug("pressed copy item")
        // Cleared first, so its observer stores -1, and confirmDelete and deleteEntry then have
        // nothing to act on.
        originalDate.value = null
        weight.clearId()
        setDate(DateNoTime())
    }

    /**
     * Unlike copyEntry, this keeps the date and originalDate as they are.
     */
    fun clearEntryId() {
        weight.clearId()
    }

    fun getEntryId(): Long {
        return weight.id
    }

    /**
     * Opens a date picker seeded with the candidate's date, passed in milliseconds under
     * "currentDate" and tagged 1122.
     */
    fun pressedDateButton(view: View) {
        logDebug("pressedDateButton")
        val activity = view.context
        if (activity !is FragmentActivity) {
            Log.e(LOG_TAG, "No activity found!")
            return
        }
        val bundle = BundleFactory.create("currentDate" to weight.date.getTime())
        val dateFragment = DatePickerDialogFragment()
        dateFragment.arguments = bundle
        try {
            dateFragment.show(activity.supportFragmentManager, "1122")
        } catch (e: RuntimeException) {
            Log.e(LOG_TAG, "Display of dialog failed", e)
        }
    }

    /**
     * Trims the note and then caps it at 200 characters; for example, a 250-character note keeps
     * its first 200. The stored text keeps its line separators. The display text turns them into
     * spaces and is trimmed again.
     */
    fun setComment(comment: String) {
        var cropped = comment.trim()
        if (cropped.length > 200) {
            cropped = cropped.substring(0, 200)
        }
        weight.comment = cropped
        savedState["candidate"] = weight
        commentText.value = cropped.replace(LINE_SEPARATOR, " ").trim()
    }

    /**
     * Opens the note editor, titled with the entry's full date and limited to 200 characters like
     * setComment. It is pre-filled with the trimmed comment when one exists.
     */
    fun pressedEditNoteButton(view: View) {
        logDebug("pressedEditNoteButton")
        val activity = view.context
        if (activity is FragmentActivity) {
            val calendar = Calendar.getInstance()
            calendar.time = weight.date.toDate()
            val dateOrder = DateFormatUtil.getDateFormatOrder(activity)
            val date = DateFormatUtil.formatDate(
                dateFormat, DateFormatUtil.DateValueFormat.FULL,
                dateOrder, calendar, false, false
            )
            val title = activity.getString(R.string.list_consumptions_edit_note_title)
            val message = activity.getString(R.string.list_consumptions_edit_note_text).format(date)
            val bundle = BundleFactory.create(
                "callerKey" to 1123L,
                "titleString" to title,
                "messageString" to message,
                "multilineFlag" to true,
                "maxCharsInt" to 200
            )
            // Strips characters at or below a space from both ends. Example: with two spaces,
            // "ab", a space and a newline, the start stops at 2 and the end at 3, giving "ab". An
            // all-blank note runs start past end and gives an empty string.
            weight.comment?.let {
                var start = 0
                var end = it.length - 1
                var startFound = false
                while (start <= end) {
                    val char = if (startFound) it[end] else it[start]
                    val match = char <= ' '
                    if (!startFound) {
                        if (!match) {
                            startFound = true
                        } else {
                            start++
                        }
                    } else {
                        if (!match) break
                        end--
                    }
                }
                bundle.putString("textString", it.subSequence(start, end + 1).toString())
            }
            val fragment = EditTextDialogFragment()
            fragment.arguments = bundle
            try {
                fragment.show(activity.supportFragmentManager, "1123")
            } catch (e: java.lang.RuntimeException) {
                Log.e(LOG_TAG, "Display of dialog failed", e)
            }
            return
        }
        Log.e(LOG_TAG, "No activity found!")
    }
}
