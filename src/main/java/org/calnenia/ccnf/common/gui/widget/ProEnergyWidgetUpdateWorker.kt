/*
 * Fills the pro energy widget, which has a date line, three energy table cells and a
 * remaining-energy figure with a state icon, on top of the update flow inherited from
 * FreeWidgetUpdateWorker. The base doUpdate first sets date, the two date formats and
 * prefsEnergyUnit, then calls prepareWidgetLayout and registerClickListeners for each widget and
 * pushes that placeholder view. After the asynchronous loads,
 * displayEnergyAndNutritionSummaryInternal builds fresh views and calls
 * fillWidgetLayoutWithValues. Every helper here reads those lateinit fields, so none may run
 * before doUpdate has set them.
 */
package org.calnenia.ccnf.common.gui.widget

import android.app.Application
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews

import java.util.Calendar

import org.calnenia.android.common.util.DateFormatUtil
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.prefs.EnergyUnit
import org.calnenia.ccnf.common.logic.analysis.ReferenceCriteriaState

import app.dataload.DecimalUtils
import app.dataload.UnitConverter

/**
 * Only overrides hooks. Loading, the energy arithmetic and the server-sync branch stay in the base
 * worker, and ProEnergyWidgetUpdateJob creates this worker through createWorker.
 */
class ProEnergyWidgetUpdateWorker(application: Application, appContext: ICcnfAppContext) :
    FreeWidgetUpdateWorker(application, appContext) {

    /**
     * Runs only when doUpdate is called with rescheduleAlarm true. It arms the alarm for the pro
     * energy provider and receiver and passes 5000 where the free worker passes 4000, so the alarm
     * reaches ProEnergyWidgetUpdateReceiver and not the free one.
     */
    override fun rescheduleAlarm(context: Context) {
        WidgetSchedulerUtil.scheduleAlarm(
            context, ProEnergyWidgetProvider::class.java,
            ProEnergyWidgetUpdateReceiver::class.java, 5000
        )
    }

    /**
     * The base worker builds every RemoteViews from this ID, in both the placeholder pass of
     * doUpdate and the summary pass, so every view ID used below must exist in this layout.
     */
    override fun getWidgetLayoutId(): Int = R.layout.widget_pro_energy

    /**
     * Runs synchronously in doUpdate for each widget before any data is loaded. The date is shown
     * at once, while the four energy cells stay blank and the icon shows help until the summary
     * pass replaces them. A load that ends with a null weight, training summary or day summary
     * leaves this placeholder in place.
     */
    override fun prepareWidgetLayout(remoteViews: RemoteViews, supportsBarcodeScanner: Boolean) {
        // set date
        displayDate(remoteViews, R.id.dateTextView)
        // clear energy values
        for (viewId in intArrayOf(
                R.id.basicNeedsEnergyTableTextView,
                R.id.trainingEnergyTableTextView,
                R.id.consumptionEnergyTableTextView,
                R.id.remainingEnergyTextView
            )) {
            remoteViews.setTextViewText(viewId, "")
        }
        remoteViews.setImageViewResource(R.id.remainingEnergyStateIcon, R.drawable.help)
        // show/hide barcode scan button
        remoteViews.setViewVisibility(R.id.barcodeButton, if (supportsBarcodeScanner) View.VISIBLE else View.GONE)
    }

    /**
     * Called once per widget from displayEnergyAndNutritionSummaryInternal with values the base
     * has already adjusted: job energy and consumption are floored at zero, and remainingEnergy is
     * basic needs plus job, training and diet-assistant change, minus consumption. Example: basic
     * 1600, job 300, diet change -200, training 400 and consumption 1500 kcal give a basic cell of
     * 1700, training 400, consumption 1500 and remaining 600. preferPurine and the nutrient
     * arguments are not read here, so this widget always shows energy.
     */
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
        // set date & energy values
        if (isProVersion) {
            // This RemoteViews is a new one built in the summary pass, not the one
            // prepareWidgetLayout filled, so the date is written again.
            displayDate(remoteViews, R.id.dateTextView)
            // The basic cell merges the BMR with job activity and the diet assistant's change, so
            // basic plus training minus consumption equals remaining as long as no cell was
            // floored at zero.
            displayEnergyValue(
                remoteViews, R.id.basicNeedsEnergyTableTextView,
                basicNeedsEnergy + jobActivityEnergy + dietKcalDiff
            )
            displayEnergyValue(remoteViews, R.id.trainingEnergyTableTextView, trainingEnergy)
            displayEnergyValue(
                remoteViews, R.id.consumptionEnergyTableTextView,
                consumptionEnergy
            )
            // The six-argument overload keeps the sign and sets the state icon. The table cells
            // above use the three-argument one, which floors at zero and sets no icon.
            displayEnergyValue(
                context,
                remoteViews,
                R.id.remainingEnergyTextView,
                R.id.remainingEnergyStateIcon,
                remainingEnergy,
                energyState.getResourceId()
            )
        } else {
            // Without a detected PRO feature the four cells show the literal PRO text and the help
            // icon, and the date is not rewritten in this branch.
            remoteViews.setTextViewText(R.id.basicNeedsEnergyTableTextView, "PRO")
            remoteViews.setTextViewText(R.id.trainingEnergyTableTextView, "PRO")
            remoteViews.setTextViewText(R.id.consumptionEnergyTableTextView, "PRO")
            remoteViews.setTextViewText(R.id.remainingEnergyTextView, "PRO")
            remoteViews.setImageViewResource(R.id.remainingEnergyStateIcon, R.drawable.help)
        }
        // show/hide barcode scan button
        remoteViews.setViewVisibility(R.id.barcodeButton, if (supportsBarcodeScanner) View.VISIBLE else View.GONE)
    }

    /**
     * Called from both passes of the base worker for every widget index, and widgets at index 7 or
     * above get no click actions. Request codes are index * 10000 + 2000 to 2018, so widget 0 uses
     * 2000 to 2018 and widget 6 uses 62000 to 62018. These ranges never overlap between indexes or
     * with the free worker's offsets of 1000 to 1009.
     */
    override fun registerClickListeners(
        context: Context,
        remoteViews: RemoteViews,
        allWidgetIds: IntArray,
        index: Int,
        isOnlineApp: Boolean,
        isExternalTransferActive: Boolean,
        isProVersion: Boolean
    ) {
        if (index < 7) {

            // register click action for opening overview
            val pendingIntentId = index * 10000
            // Every activity intent here targets WidgetDelegationActivity and differs only in the
            // command extra, which PendingIntent matching ignores. Each one therefore needs its
            // own request code, or they would collapse into one PendingIntent.
            var openOverviewIntent = Intent(context, WidgetDelegationActivity::class.java).apply {
                putExtra("command", "dashboard")
                setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code and
            // builds a new one. FLAG_IMMUTABLE keeps the receiving side from filling in the
            // intent.
            var openOverviewPendingIntent = PendingIntent.getActivity(
                context, pendingIntentId + 2000, openOverviewIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The date line, the home button and the remaining-energy label, text and icon all
            // open the dashboard, each through its own request code.
            remoteViews.setOnClickPendingIntent(R.id.dateTextView, openOverviewPendingIntent)

            // register click action for opening overview
            openOverviewIntent = Intent(context, WidgetDelegationActivity::class.java).apply {
                putExtra("command", "dashboard")
                setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            openOverviewPendingIntent = PendingIntent.getActivity(
                context, pendingIntentId + 2001, openOverviewIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            remoteViews.setOnClickPendingIntent(R.id.homeButton, openOverviewPendingIntent)

            // register click action for opening charts
            openOverviewIntent = Intent(context, WidgetDelegationActivity::class.java).apply {
                putExtra("command", "charts")
                setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            openOverviewPendingIntent = PendingIntent.getActivity(
                context, pendingIntentId + 2002, openOverviewIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            remoteViews.setOnClickPendingIntent(R.id.chartButton, openOverviewPendingIntent)

            // register click action for opening bodyweight
            openOverviewIntent = Intent(context, WidgetDelegationActivity::class.java).apply {
                putExtra("command", "weightDiary")
                setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            openOverviewPendingIntent = PendingIntent.getActivity(
                context, pendingIntentId + 2003, openOverviewIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            remoteViews.setOnClickPendingIntent(R.id.scaleButton, openOverviewPendingIntent)

            // register click action for scanning a barcode
            openOverviewIntent = Intent(context, WidgetDelegationActivity::class.java).apply {
                putExtra("command", "scanBarcode")
                setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            openOverviewPendingIntent = PendingIntent.getActivity(
                context, pendingIntentId + 2004, openOverviewIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            remoteViews.setOnClickPendingIntent(R.id.barcodeButton, openOverviewPendingIntent)

            // obtain a new entry for food consumption
            openOverviewIntent = Intent(context, WidgetDelegationActivity::class.java).apply {
                putExtra("command", "addConsumption")
                setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            openOverviewPendingIntent = PendingIntent.getActivity(
                context, pendingIntentId + 2005, openOverviewIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            remoteViews.setOnClickPendingIntent(R.id.addConsumptionButton, openOverviewPendingIntent)

            // obtain a new entry for training
            openOverviewIntent = Intent(context, WidgetDelegationActivity::class.java).apply {
                putExtra("command", "addTraining")
                setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            openOverviewPendingIntent = PendingIntent.getActivity(
                context, pendingIntentId + 2006, openOverviewIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            remoteViews.setOnClickPendingIntent(R.id.addTrainingButton, openOverviewPendingIntent)

            // register click action for opening Day Tracker
            openOverviewIntent = Intent(context, WidgetDelegationActivity::class.java).apply {
                putExtra("command", "myDay")
                setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            openOverviewPendingIntent = PendingIntent.getActivity(
                context, pendingIntentId + 2007, openOverviewIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            remoteViews.setOnClickPendingIntent(R.id.myDayButton, openOverviewPendingIntent)

            // register click action for opening analysis
            openOverviewIntent = Intent(context, WidgetDelegationActivity::class.java).apply {
                putExtra("command", "analysis")
                setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            openOverviewPendingIntent = PendingIntent.getActivity(
                context, pendingIntentId + 2008, openOverviewIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            remoteViews.setOnClickPendingIntent(R.id.analysisButton, openOverviewPendingIntent)

            // register click action for refreshing widget
            val requestIntent: Intent = Intent(context, ProEnergyWidgetUpdateReceiver::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds)
                .putExtra(SERVER_SYNC, isOnlineApp || isExternalTransferActive)
                .putExtra(RESCHEDULE_ALARM, false)
            // The refresh broadcast goes to ProEnergyWidgetUpdateReceiver, which does not read the
            // ID extra and asks AppWidgetManager for its provider's IDs. SERVER_SYNC is true when
            // the base passes the WORLD edition or the active GarmeRa flag. RESCHEDULE_ALARM is
            // false, so a manual refresh does not rearm the alarm. FLAG_UPDATE_CURRENT keeps an
            // existing PendingIntent but swaps in these extras.
            val pendingRequestIntent = PendingIntent.getBroadcast(
                context, pendingIntentId + 2009, requestIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            remoteViews.setOnClickPendingIntent(R.id.refreshButton, pendingRequestIntent)

            // register click action for opening overview
            openOverviewIntent = Intent(context, WidgetDelegationActivity::class.java).apply {
                putExtra("command", "dashboard")
                setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            openOverviewPendingIntent = PendingIntent.getActivity(
                context, pendingIntentId + 2010, openOverviewIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            remoteViews.setOnClickPendingIntent(R.id.remainingEnergyLabel, openOverviewPendingIntent)

            // register click action for opening overview
            openOverviewIntent = Intent(context, WidgetDelegationActivity::class.java).apply {
                putExtra("command", "dashboard")
                setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            openOverviewPendingIntent = PendingIntent.getActivity(
                context, pendingIntentId + 2011, openOverviewIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            remoteViews.setOnClickPendingIntent(R.id.remainingEnergyTextView, openOverviewPendingIntent)

            // register click action for opening overview
            openOverviewIntent = Intent(context, WidgetDelegationActivity::class.java).apply {
                putExtra("command", "dashboard")
                setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            openOverviewPendingIntent = PendingIntent.getActivity(
                context, pendingIntentId + 2012, openOverviewIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            remoteViews.setOnClickPendingIntent(R.id.remainingEnergyStateIcon, openOverviewPendingIntent)

            // register click action for opening overview
            openOverviewIntent = Intent(context, WidgetDelegationActivity::class.java).apply {
                putExtra("command", "dashboard")
                setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            openOverviewPendingIntent = PendingIntent.getActivity(
                context, pendingIntentId + 2013, openOverviewIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The basic-needs label and cell open the dashboard. The training cells below start a
            // new training and the consumption cells a new consumption, matching the buttons
            // above.
            remoteViews.setOnClickPendingIntent(R.id.basicNeedsEnergyLabel, openOverviewPendingIntent)

            // register click action for opening overview
            openOverviewIntent = Intent(context, WidgetDelegationActivity::class.java).apply {
                putExtra("command", "dashboard")
                setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            openOverviewPendingIntent = PendingIntent.getActivity(
                context, pendingIntentId + 2014, openOverviewIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            remoteViews.setOnClickPendingIntent(R.id.basicNeedsEnergyTableTextView, openOverviewPendingIntent)

            // obtain a new entry for training
            openOverviewIntent = Intent(context, WidgetDelegationActivity::class.java).apply {
                putExtra("command", "addTraining")
                setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            openOverviewPendingIntent = PendingIntent.getActivity(
                context, pendingIntentId + 2015, openOverviewIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            remoteViews.setOnClickPendingIntent(R.id.trainingEnergyLabel, openOverviewPendingIntent)

            // obtain a new entry for training
            openOverviewIntent = Intent(context, WidgetDelegationActivity::class.java).apply {
                putExtra("command", "addTraining")
                setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            openOverviewPendingIntent = PendingIntent.getActivity(
                context, pendingIntentId + 2016, openOverviewIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            remoteViews.setOnClickPendingIntent(R.id.trainingEnergyTableTextView, openOverviewPendingIntent)

            // obtain a new entry for food consumption
            openOverviewIntent = Intent(context, WidgetDelegationActivity::class.java).apply {
                putExtra("command", "addConsumption")
                setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            openOverviewPendingIntent = PendingIntent.getActivity(
                context, pendingIntentId + 2017, openOverviewIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            remoteViews.setOnClickPendingIntent(R.id.consumptionEnergyLabel, openOverviewPendingIntent)

            // obtain a new entry for food consumption
            openOverviewIntent = Intent(context, WidgetDelegationActivity::class.java).apply {
                putExtra("command", "addConsumption")
                setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            openOverviewPendingIntent = PendingIntent.getActivity(
                context, pendingIntentId + 2018, openOverviewIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            remoteViews.setOnClickPendingIntent(R.id.consumptionEnergyTableTextView, openOverviewPendingIntent)
        }
    }


    /**
     * Builds "<weekday>, <medium day-month>" text; both parts come from date.
     */
    private fun displayDate(remoteViews: RemoteViews, textViewId: Int) {
        // The calendar carries the same day as date and feeds DateFormatUtil. The weekday part is
        // formatted straight from date with the EE pattern that doUpdate set in the
        // format-category default locale.
        val calendar = Calendar.getInstance()
        calendar.time = date.toDate()
        // The order of the day-month part follows DateFormatUtil.getDateFormatOrder for the
        // application.
        val dateStr = dayOfWeekDateFormat.format(date.toDate()) + ", " + DateFormatUtil.formatDate(
            dateFormat, DateFormatUtil.DateValueFormat.MEDIUM_DM,
            DateFormatUtil.getDateFormatOrder(application),
            calendar, false, true
        )
        remoteViews.setTextViewText(textViewId, dateStr)
    }

    /**
     * Used for the three table cells. A negative value becomes 0.0 before conversion from kcal to
     * prefsEnergyUnit, and the result goes through DecimalUtils.formatClamped(…, 0, false), the
     * same call the base worker uses. Example: a basic-needs value of -80 kcal is displayed from
     * 0.0.
     */
    private fun displayEnergyValue(remoteViews: RemoteViews, textViewId: Int, value: Double) {
        val valueToShow = if (value < 0.0) 0.0 else value
        val valueToShowInPreferredUnit =
            UnitConverter.convertEnergy(valueToShow, EnergyUnit.KCAL, prefsEnergyUnit)
        remoteViews.setTextViewText(
            textViewId,
            DecimalUtils.formatClamped(valueToShowInPreferredUnit, 0, false)
        )
    }

    /**
     * Used only for the remaining-energy figure. Unlike the base worker's private version, it
     * writes no unit text, since it receives no unit view ID.
     */
    private fun displayEnergyValue(
        context: Context,
        remoteViews: RemoteViews,
        textViewId: Int,
        iconImageViewId: Int,
        value: Double,
        iconResId: Int
    ) {
        var minusStr = ""
        var myValue = value
        // The sign is decided on the kcal value before conversion, and a magnitude below 0.5 gets
        // no minus. So -0.3 kcal shows only the formatted 0.3, while -120 kcal shows the
        // refcriteria_minus string before the converted 120.
        if (value < 0.0) {
            myValue = -value
            if (myValue >= 0.5) {
                minusStr = context.getString(R.string.refcriteria_minus)
            }
        }
        // Conversion always starts from kcal, the unit in which the base worker passes every
        // energy value.
        val myValueInPreferredUnit =
            UnitConverter.convertEnergy(myValue, EnergyUnit.KCAL, prefsEnergyUnit)
        remoteViews.setTextViewText(textViewId, minusStr + DecimalUtils.formatClamped(
            myValueInPreferredUnit,
            0,
            false
        ))
        // The icon resource comes from the ReferenceCriteriaState for remaining energy, which the
        // base derives from total requirement against consumption.
        remoteViews.setImageViewResource(iconImageViewId, iconResId)
    }
}
