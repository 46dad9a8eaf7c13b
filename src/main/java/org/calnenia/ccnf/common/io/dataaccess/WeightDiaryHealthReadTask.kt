/*
 * Reads weight and body-fat records from GarmeRa between two dates and maps them to body weights.
 * fetchDataInternal blocks the worker thread on one combined read that returns a pair of
 * responses. convertResultData turns that pair into BodyWeight entries tagged with the current
 * secondary server source. The snackbar priority depends on the flag given at construction.
 */
package org.calnenia.ccnf.common.io.dataaccess

import android.content.Context

import app.garmera.GarmeRaClient
import app.garmera.GarmeRaDataTypeMapper

import kotlinx.coroutines.runBlocking

import com.nispok.snackbar.Snackbar

import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.SnackbarDisplayPriority
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.android.common.util.bufferlog.BufferLog
import org.calnenia.ccnf.common.io.data.BodyWeight
import org.calnenia.ccnf.common.io.data.SecondaryServerSource

import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.response.ReadRecordsResponse

internal class WeightDiaryHealthReadTask(
    activity: AbstractCalneNiaActivity<*>?,
    callback: IDataAccessCallback<List<BodyWeight>>,
    private val startDate: DateNoTime,
    private val endDate: DateNoTime,
    private val bufferLog: BufferLog?,
    private val context: Context,
    private val enableSnackbar: Boolean,
) :
    AbstractGarmeRaReadTask<List<BodyWeight>, Pair<ReadRecordsResponse<WeightRecord>?, ReadRecordsResponse<BodyFatRecord>?>?>(activity, callback) {

    /**
     * The key is a fixed string, so every instance of this task gives the scheduler the same key.
     */
    override fun getSingleInstanceKeyForScheduler(): String {
        return "downloadWeightDiaryGarmeRa"
    }

    // Blocks the worker thread until the suspending read has finished.
    override fun fetchDataInternal(snackbar: Snackbar?): Pair<ReadRecordsResponse<WeightRecord>?, ReadRecordsResponse<BodyFatRecord>?>? {
        return runBlocking {
            GarmeRaClient.readWeightAndBodyFat(startDate, endDate, bufferLog)
        }
    }

    override fun convertResultData(result: Pair<ReadRecordsResponse<WeightRecord>?, ReadRecordsResponse<BodyFatRecord>?>?): List<BodyWeight>? {
        // A null pair is passed on as null. WeightDiaryHealthCallback treats null by not updating
        // the last sync date.
        if (result == null) {
            return null
        }
        // The data source is looked up at conversion time, so it is the source current when the
        // records are mapped, not when the task was created.
        val dataSource = SecondaryServerSource.getCurrentSource(context)
        return GarmeRaDataTypeMapper.toBodyWeights(result, dataSource, bufferLog)
    }

    override fun getSnackbarDisplayPriority(): SnackbarDisplayPriority {
        // When enableSnackbar is false, NONE is returned for this read.
        return if (enableSnackbar) {
            SnackbarDisplayPriority.READ_AND_WRITE_DB
        } else {
            SnackbarDisplayPriority.NONE
        }
    }
}
