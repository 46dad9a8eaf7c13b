/*
 * Bundles the three nullable Health Connect responses that GarmeRaDataTypeMapper.toTrainings
 * consumes: sessions drive the result, and calorie and distance records are joined to them by
 * source and start time.
 */
package app.garmera

import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.response.ReadRecordsResponse

internal data class GarmeRaTrainingsReadRecordsResponses(
    val exerciseSessionRecords: ReadRecordsResponse<ExerciseSessionRecord>?,
    val activeCaloriesBurnedRecords: ReadRecordsResponse<ActiveCaloriesBurnedRecord>?,
    val distanceRecords: ReadRecordsResponse<DistanceRecord>?
)
