/*
 * Drives a home-screen widget that shows fat, carbs and protein amounts, each with a state icon,
 * by overriding the layout, fill, click and alarm hooks of FreeWidgetUpdateWorker.
 * prepareWidgetLayout blanks the three nutrient rows, and fillWidgetLayoutWithValues then either
 * formats real amounts through displayWeightValue or writes "PRO" placeholders when the pro flag
 * is off. Unit choice reads the shared preferences from appContext and the inherited
 * prefsUnitSystem. registerClickListeners gives the labels, texts, icons and buttons their
 * PendingIntents: most open WidgetDelegationActivity with a "command" extra, while refresh
 * broadcasts to ProMacroWidgetUpdateReceiver. rescheduleAlarm names the same provider and receiver
 * classes for the scheduled update.
 */
package org.calnenia.ccnf.common.gui.widget

import android.app.Application
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import app.dataload.DecimalUtils
import app.dataload.UnitConverter

import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.data.FoodValueIndices
import org.calnenia.ccnf.common.io.data.WeightUnit
import org.calnenia.ccnf.common.logic.analysis.ReferenceCriteriaState

/**
 * Only the hooks are overridden; application and appContext go unchanged to
 * FreeWidgetUpdateWorker, and the inherited appContext and prefsUnitSystem are read in
 * displayWeightValue.
 */
class ProMacroWidgetUpdateWorker(application: Application, appContext: ICcnfAppContext) :
        FreeWidgetUpdateWorker(application, appContext) {

    /**
     * Every view id written or wired in this class has to exist in this layout, or the RemoteViews
     * calls below target missing views.
     */
    override fun getWidgetLayoutId(): Int {
        return R.layout.widget_pro_macro
    }

    override fun prepareWidgetLayout(
            remoteViews: RemoteViews,
            supportsBarcodeScanner: Boolean
    ) {
        // Each of the three rows gets empty current and table texts plus the help icon, so nothing
        // stale shows before fillWidgetLayoutWithValues overwrites the same nine views.
        remoteViews.setTextViewText(R.id.fatTextView, "")
        remoteViews.setTextViewText(R.id.fatTableTextView, "")
        remoteViews.setImageViewResource(R.id.fatStateIcon, R.drawable.help)
        remoteViews.setTextViewText(R.id.carbsTextView, "")
        remoteViews.setTextViewText(R.id.carbsTableTextView, "")
        remoteViews.setImageViewResource(R.id.carbsStateIcon, R.drawable.help)
        remoteViews.setTextViewText(R.id.proteinTextView, "")
        remoteViews.setTextViewText(R.id.proteinTableTextView, "")
        remoteViews.setImageViewResource(R.id.proteinStateIcon, R.drawable.help)
    }

    override fun fillWidgetLayoutWithValues(
            context: Context,
            remoteViews: RemoteViews,
            allWidgetIds: IntArray,
            basicNeedsEnergy: Double,
            jobActivityEnergy: Double,
            trainingEnergy: Double,
            dietKcalDiff: Double,
            consumptionEnergy: Double,
            remainingEnergy: Double,
            energyState: ReferenceCriteriaState,
            displayCarbGrams: Double,
            proteinGrams: Double,
            fatGrams: Double,
            purineOrUricAcidMg: Double,
            tableDisplayCarbGrams: Double,
            tableProteinGrams: Double,
            tableFatGrams: Double,
            tablePurineOrUricAcidMg: Double,
            carbState: ReferenceCriteriaState,
            proteinState: ReferenceCriteriaState,
            fatState: ReferenceCriteriaState,
            purineState: ReferenceCriteriaState,
            supportsBarcodeScanner: Boolean,
            isProVersion: Boolean,
            preferPurine: Boolean
    ) {
        // Of the many values handed in, only the fat, carb and protein amounts and states are
        // used; energy, purine, barcode and preferPurine arguments are ignored by this widget.
        // Protein alone passes true for addUnit, so its texts always carry a unit.
        if (isProVersion) {
            displayWeightValue(
                    remoteViews,
                    context,
                    R.id.fatTextView,
                    R.id.fatTableTextView,
                    R.id.fatStateIcon,
                    fatGrams,
                    tableFatGrams,
                    false,
                    FoodValueIndices.INDEX_FAT.getDefaultWeightUnit(),
                    fatState.resourceId
            )
            displayWeightValue(
                    remoteViews,
                    context,
                    R.id.carbsTextView,
                    R.id.carbsTableTextView,
                    R.id.carbsStateIcon,
                    displayCarbGrams,
                    tableDisplayCarbGrams,
                    false,
                    FoodValueIndices.INDEX_CARB.getDefaultWeightUnit(),
                    carbState.resourceId
            )
            displayWeightValue(
                    remoteViews,
                    context,
                    R.id.proteinTextView,
                    R.id.proteinTableTextView,
                    R.id.proteinStateIcon,
                    proteinGrams,
                    tableProteinGrams,
                    true,
                    FoodValueIndices.INDEX_PROTEIN.getDefaultWeightUnit(),
                    proteinState.resourceId
            )
        } else {
            // Without pro, the same nine views that prepareWidgetLayout blanked get the literal
            // "PRO" in both texts and the help icon, so no amounts are shown.
            remoteViews.setTextViewText(R.id.fatTextView, "PRO")
            remoteViews.setTextViewText(R.id.fatTableTextView, "PRO")
            remoteViews.setImageViewResource(R.id.fatStateIcon, R.drawable.help)
            remoteViews.setTextViewText(R.id.carbsTextView, "PRO")
            remoteViews.setTextViewText(R.id.carbsTableTextView, "PRO")
            remoteViews.setImageViewResource(R.id.carbsStateIcon, R.drawable.help)
            remoteViews.setTextViewText(R.id.proteinTextView, "PRO")
            remoteViews.setTextViewText(R.id.proteinTableTextView, "PRO")
            remoteViews.setImageViewResource(R.id.proteinStateIcon, R.drawable.help)
        }
    }

    /**
     * Writes one nutrient row: it picks a display unit, converts both the current and table
     * amounts from baseUnit into it, formats them, optionally adds the unit, and sets the two
     * texts and the state icon. Both amounts share one display unit, so the two texts of a row
     * never disagree in unit.
     */
    private fun displayWeightValue(
            remoteViews: RemoteViews,
            context: Context,
            textViewId: Int,
            tableTextViewId: Int,
            stateIconId: Int,
            rawAmount: Double,
            rawTableAmount: Double,
            addUnit: Boolean,
            baseUnit: WeightUnit,
            stateIconResourceId: Int
    ) {
        val displayBaseUnit: WeightUnit
        // When unit adjustment is on, the unit is picked from the table amount only, from the
        // units allowed for the inherited prefsUnitSystem; the current amount is then shown in
        // that same unit even if it alone would suit another. When it is off, the nutrient's
        // default unit is kept.
        if (appContext.preferences.isAdjustWeightUnits(context)) {
            val possibleUnits = WeightUnit.getWeightUnitsForNutrient(prefsUnitSystem)
            displayBaseUnit = UnitConverter.pickWeightUnit(
                rawTableAmount, baseUnit,
                *possibleUnits
            )
        } else {
            displayBaseUnit = baseUnit
        }
        // Both amounts get the arguments 1 and false, but the current amount goes through
        // formatClamped while the table amount uses plain format, so the two texts can be
        // formatted differently for the same number.
        var stringDisplayAmount = DecimalUtils.formatClamped(
            UnitConverter.convertWeight(rawAmount, baseUnit, displayBaseUnit),
            1,
            false
        )
        var stringTableAmount = DecimalUtils.format(
            UnitConverter.convertWeight(rawTableAmount, baseUnit, displayBaseUnit),
            1,
            false
        )
        // Only the protein call passes true. Protein, and fat or carbs shown in a unit other than
        // their default, get a space and the display unit's string form appended to both texts;
        // fat and carbs in their default unit show bare numbers.
        if (addUnit || displayBaseUnit != baseUnit) {
            stringDisplayAmount += " $displayBaseUnit"
            stringTableAmount += " $displayBaseUnit"
        }
        // The icon resource comes straight from the caller's state value, so the texts and icon
        // are always set together for a row.
        remoteViews.setTextViewText(textViewId, stringDisplayAmount)
        remoteViews.setTextViewText(tableTextViewId, stringTableAmount)
        remoteViews.setImageViewResource(stateIconId, stateIconResourceId)
    }

    override fun registerClickListeners(
            context: Context,
            remoteViews: RemoteViews,
            allWidgetIds: IntArray,
            index: Int,
            isOnlineApp: Boolean,
            isExternalTransferActive: Boolean,
            isProVersion: Boolean
    ) {
        // Only widget indices 0 to 6 get click handling; for any higher index no PendingIntent is
        // set here. Request codes are index * 10000 plus 3000 to 3016, e.g. index 2 uses 23000 to
        // 23016 and index 6 tops out at 63016, so no two indices share a code.
        if (index < 7) {
            // each widget index gets its own block of request codes
            val requestCodeBase = index * 10000
            // NEW_TASK lets the activity start from a non-activity context, and CLEAR_TASK, which
            // needs NEW_TASK, clears the existing task first. CANCEL_CURRENT drops any older
            // PendingIntent with the same request code before a new one is made, and IMMUTABLE
            // stops the extras from being filled in by whoever fires it.
            val activityFlags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            val pendingActivityFlags = PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE

            // current row
            val startActivityIntentCurrentRow = Intent(context, WidgetDelegationActivity::class.java)
            // The PendingIntents below differ from each other only in extras and request code;
            // since PendingIntent matching ignores extras, the distinct code per element is what
            // keeps each one separate and stops CANCEL_CURRENT from replacing a sibling.
            startActivityIntentCurrentRow.putExtra("command", "dashboard")
            startActivityIntentCurrentRow.flags = activityFlags
            val pendingIntentCurrentRow = PendingIntent.getActivity(
                context,
                requestCodeBase + 3000,
                startActivityIntentCurrentRow,
                pendingActivityFlags
            )
            // The current row and the recommendation row both send "dashboard"; only the My Day
            // and analysis buttons send other commands.
            remoteViews.setOnClickPendingIntent(R.id.currentRowLabel, pendingIntentCurrentRow)

            // recommendation row
            val startActivityIntentRecommendationRow = Intent(context, WidgetDelegationActivity::class.java)
            startActivityIntentRecommendationRow.putExtra("command", "dashboard")
            startActivityIntentRecommendationRow.flags = activityFlags
            val pendingIntentRecommendationRow = PendingIntent.getActivity(
                context,
                requestCodeBase + 3001,
                startActivityIntentRecommendationRow,
                pendingActivityFlags
            )
            remoteViews.setOnClickPendingIntent(R.id.recommendationRowLabel, pendingIntentRecommendationRow)

            // my day
            val startActivityIntentMyDay = Intent(context, WidgetDelegationActivity::class.java)
            // "myDay" with code base + 3002 is one of only two targets that do not send
            // "dashboard".
            startActivityIntentMyDay.putExtra("command", "myDay")
            startActivityIntentMyDay.flags = activityFlags
            val pendingIntentStartMyDay = PendingIntent.getActivity(
                context,
                requestCodeBase + 3002,
                startActivityIntentMyDay,
                pendingActivityFlags
            )
            remoteViews.setOnClickPendingIntent(R.id.myDayButton, pendingIntentStartMyDay)

            // analysis
            val startActivityIntentAnalysis = Intent(context, WidgetDelegationActivity::class.java)
            // "analysis" with code base + 3003 is the other non-dashboard command.
            startActivityIntentAnalysis.putExtra("command", "analysis")
            startActivityIntentAnalysis.flags = activityFlags
            val pendingIntentStartAnalysis = PendingIntent.getActivity(
                context,
                requestCodeBase + 3003,
                startActivityIntentAnalysis,
                pendingActivityFlags
            )
            remoteViews.setOnClickPendingIntent(R.id.analysisButton, pendingIntentStartAnalysis)

            // refresh
            val refreshIntent = Intent(context, ProMacroWidgetUpdateReceiver::class.java)
            // The refresh broadcast carries every widget id, asks for a server sync when the app
            // is online or an external transfer is active, and sets rescheduleAlarm to false for
            // this click.
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds)
            refreshIntent.putExtra("performServerSync", isOnlineApp || isExternalTransferActive)
            refreshIntent.putExtra("rescheduleAlarm", false)
            // Unlike the activity intents, this one uses UPDATE_CURRENT, so an existing
            // PendingIntent with code base + 3004 is kept and its extras replaced, which keeps the
            // widget id list and sync flag current.
            val pendingIntentUpdateWidgets = PendingIntent.getBroadcast(
                context,
                requestCodeBase + 3004,
                refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            remoteViews.setOnClickPendingIntent(R.id.refreshButton, pendingIntentUpdateWidgets)

            // fat
            val startActivityIntentFatLabel = Intent(context, WidgetDelegationActivity::class.java)
            // From here, each nutrient wires four views (label, current text, table text, state
            // icon) to its own "dashboard" PendingIntent. Fat takes codes base + 3005 to 3008,
            // carbs 3009 to 3012 and protein 3013 to 3016, so a new tap target needs the next
            // unused code below the next index's base.
            startActivityIntentFatLabel.putExtra("command", "dashboard")
            startActivityIntentFatLabel.flags = activityFlags
            val pendingIntentFatLabel = PendingIntent.getActivity(
                context,
                requestCodeBase + 3005,
                startActivityIntentFatLabel,
                pendingActivityFlags
            )
            remoteViews.setOnClickPendingIntent(R.id.fatLabel, pendingIntentFatLabel)

            val startActivityIntentFatText = Intent(context, WidgetDelegationActivity::class.java)
            startActivityIntentFatText.putExtra("command", "dashboard")
            startActivityIntentFatText.flags = activityFlags
            val pendingIntentFatText = PendingIntent.getActivity(
                context,
                requestCodeBase + 3006,
                startActivityIntentFatText,
                pendingActivityFlags
            )
            // fatTextView also receives its text in displayWeightValue or the "PRO" branch; the
            // click handler is independent of which text is shown.
            remoteViews.setOnClickPendingIntent(R.id.fatTextView, pendingIntentFatText)

            val startActivityIntentFatTable = Intent(context, WidgetDelegationActivity::class.java)
            startActivityIntentFatTable.putExtra("command", "dashboard")
            startActivityIntentFatTable.flags = activityFlags
            val pendingIntentFatTable = PendingIntent.getActivity(
                context,
                requestCodeBase + 3007,
                startActivityIntentFatTable,
                pendingActivityFlags
            )
            remoteViews.setOnClickPendingIntent(R.id.fatTableTextView, pendingIntentFatTable)

            val startActivityIntentFatState = Intent(context, WidgetDelegationActivity::class.java)
            startActivityIntentFatState.putExtra("command", "dashboard")
            startActivityIntentFatState.flags = activityFlags
            val pendingIntentFatState = PendingIntent.getActivity(
                context,
                requestCodeBase + 3008,
                startActivityIntentFatState,
                pendingActivityFlags
            )
            remoteViews.setOnClickPendingIntent(R.id.fatStateIcon, pendingIntentFatState)

            // carbs
            val startActivityIntentCarbsLabel = Intent(context, WidgetDelegationActivity::class.java)
            startActivityIntentCarbsLabel.putExtra("command", "dashboard")
            startActivityIntentCarbsLabel.flags = activityFlags
            val pendingIntentCarbsLabel = PendingIntent.getActivity(
                context,
                requestCodeBase + 3009,
                startActivityIntentCarbsLabel,
                pendingActivityFlags
            )
            remoteViews.setOnClickPendingIntent(R.id.carbsLabel, pendingIntentCarbsLabel)

            val startActivityIntentCarbsText = Intent(context, WidgetDelegationActivity::class.java)
            startActivityIntentCarbsText.putExtra("command", "dashboard")
            startActivityIntentCarbsText.flags = activityFlags
            val pendingIntentCarbsText = PendingIntent.getActivity(
                context,
                requestCodeBase + 3010,
                startActivityIntentCarbsText,
                pendingActivityFlags
            )
            remoteViews.setOnClickPendingIntent(R.id.carbsTextView, pendingIntentCarbsText)

            val startActivityIntentCarbsTable = Intent(context, WidgetDelegationActivity::class.java)
            startActivityIntentCarbsTable.putExtra("command", "dashboard")
            startActivityIntentCarbsTable.flags = activityFlags
            val pendingIntentCarbsTable = PendingIntent.getActivity(
                context,
                requestCodeBase + 3011,
                startActivityIntentCarbsTable,
                pendingActivityFlags
            )
            remoteViews.setOnClickPendingIntent(R.id.carbsTableTextView, pendingIntentCarbsTable)

            val startActivityIntentCarbsState = Intent(context, WidgetDelegationActivity::class.java)
            startActivityIntentCarbsState.putExtra("command", "dashboard")
            startActivityIntentCarbsState.flags = activityFlags
            val pendingIntentCarbsState = PendingIntent.getActivity(
                context,
                requestCodeBase + 3012,
                startActivityIntentCarbsState,
                pendingActivityFlags
            )
            remoteViews.setOnClickPendingIntent(R.id.carbsStateIcon, pendingIntentCarbsState)

            // protein
            val startActivityIntentProteinLabel = Intent(context, WidgetDelegationActivity::class.java)
            startActivityIntentProteinLabel.putExtra("command", "dashboard")
            startActivityIntentProteinLabel.flags = activityFlags
            val pendingIntentProteinLabel = PendingIntent.getActivity(
                context,
                requestCodeBase + 3013,
                startActivityIntentProteinLabel,
                pendingActivityFlags
            )
            remoteViews.setOnClickPendingIntent(R.id.proteinLabel, pendingIntentProteinLabel)

            val startActivityIntentProteinText = Intent(context, WidgetDelegationActivity::class.java)
            startActivityIntentProteinText.putExtra("command", "dashboard")
            startActivityIntentProteinText.flags = activityFlags
            val pendingIntentProteinText = PendingIntent.getActivity(
                context,
                requestCodeBase + 3014,
                startActivityIntentProteinText,
                pendingActivityFlags
            )
            remoteViews.setOnClickPendingIntent(R.id.proteinTextView, pendingIntentProteinText)

            val startActivityIntentProteinTable = Intent(context, WidgetDelegationActivity::class.java)
            startActivityIntentProteinTable.putExtra("command", "dashboard")
            startActivityIntentProteinTable.flags = activityFlags
            val pendingIntentProteinTable = PendingIntent.getActivity(
                context,
                requestCodeBase + 3015,
                startActivityIntentProteinTable,
                pendingActivityFlags
            )
            remoteViews.setOnClickPendingIntent(R.id.proteinTableTextView, pendingIntentProteinTable)

            val startActivityIntentProteinState = Intent(context, WidgetDelegationActivity::class.java)
            startActivityIntentProteinState.putExtra("command", "dashboard")
            startActivityIntentProteinState.flags = activityFlags
            val pendingIntentProteinState = PendingIntent.getActivity(
                context,
                requestCodeBase + 3016,
                startActivityIntentProteinState,
                pendingActivityFlags
            )
            remoteViews.setOnClickPendingIntent(R.id.proteinStateIcon, pendingIntentProteinState)
        }
    }

    /**
     * Passes this widget's provider class and ProMacroWidgetUpdateReceiver, the same receiver the
     * refresh button broadcasts to, together with the value 6000, to the shared scheduler.
     */
    override fun rescheduleAlarm(context: Context) {
        WidgetSchedulerUtil.scheduleAlarm(
                context,
                ProMacroWidgetProvider::class.java,
                ProMacroWidgetUpdateReceiver::class.java,
                6000
        )
    }

}
