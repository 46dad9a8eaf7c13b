package app.garmera

import m4.m_2
import m4.w_2

/**
 * All fields may be null; toTrainings treats null like an empty list.
 */
internal data class GarmeRaTrainingsReadRecordsResponses(
    val exerciseSessionRecords: p4.a_2<w_2>?,
    val activeCaloriesBurnedRecords: p4.a_2<m4.a_2>?,
    val distanceRecords: p4.a_2<m_2>?
)
