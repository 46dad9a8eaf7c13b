/*
 * Reads activity data from the GarmeRa client for a given list of dates and turns it into
 * trainings for the caller's callback. fetchDataInternal makes one blocking read per open date and
 * keeps each non-null response under its date. convertResultData then maps every stored response
 * to trainings with the same settings: the ignore-without-energy flag from config, the
 * basic-energy-needs preference and the body weight given at construction.
 */
package org.calnenia.ccnf.common.io.dataaccess

import android.content.Context

import app.garmera.GarmeRaTrainingsReadRecordsResponses as ActivityResponses
import app.garmera.GarmeRaClient
import app.garmera.GarmeRaDataTypeMapper

import kotlinx.coroutines.runBlocking

import com.nispok.snackbar.Snackbar

import java.util.LinkedHashMap

import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.android.common.util.bufferlog.BufferLog
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.data.Training
import org.calnenia.ccnf.common.io.prefs.GarmeRaConfig

internal class TrainingsHealthReadTask(
    activity: AbstractCalneNiaActivity<*>?,
    callback: IDataAccessCallback<List<Training>>,
    private val openDatesForHealthImport: List<DateNoTime>,
    private val bufferLog: BufferLog?,
    private val appContext: ICcnfAppContext,
    private val context: Context,
    private val currentWeight: Double,
    private val config: GarmeRaConfig
) : AbstractGarmeRaReadTask<List<Training>, Map<DateNoTime, ActivityResponses>?>(activity, callback) {

    /**
     * The key is a fixed string, so every instance of this task gives the scheduler the same key.
     */
    override fun getSingleInstanceKeyForScheduler(): String {
        return "getAllConsumptionsAndTrainings"
    }

    // Reads each open date separately and blocks until all reads have finished.
    override fun fetchDataInternal(snackbar: Snackbar?): Map<DateNoTime, ActivityResponses>? {
        return runBlocking {
            // A LinkedHashMap keeps the dates in the order of openDatesForHealthImport, so the
            // flattened trainings come out in that date order.
            val result = LinkedHashMap<DateNoTime, ActivityResponses>()
            for (openDate in this@TrainingsHealthReadTask.openDatesForHealthImport) {
                // The start and end of each read are the same date. A date whose read returns null
                // gets no entry, so it adds no trainings.
                GarmeRaClient.readActivityData(openDate, openDate, bufferLog)?.let {
                    result[openDate] = it
                }
            }
            result
        }
    }

    override fun convertResultData(result: Map<DateNoTime, ActivityResponses>?): List<Training>? {
        // A null fetch result stays null and is not turned into an empty list.
        if (result == null) {
            return null
        }
        val prefs = appContext.preferences
        val considerBasicEnergyNeeds4Trainings = prefs.isConsiderBasicEnergyNeeds4Trainings(context)
        // -1.0 is passed when the preference is off. For example, with a weight of 72.5 the mapper
        // gets 72.5 only when basic energy needs are considered.
        val currentBWEntry = if(considerBasicEnergyNeeds4Trainings) currentWeight else -1.0
        return result.values.filterNotNull().flatMap {
            GarmeRaDataTypeMapper.toTrainings(appContext, it, config.trainingsIgnoreWithoutEnergy, considerBasicEnergyNeeds4Trainings,
                currentBWEntry, bufferLog)
        }
    }
}
