/*
 * Turns a TimeRangeFilter into a TimeSpec proto, writing instant bounds as epoch milliseconds and
 * local date-time bounds as their string form.
 */
@file:JvmName("TimeRangeMapper")

package app.health.mapping

import androidx.health.platform.client.proto.TimeProto
import androidx.health.connect.client.time.TimeRangeFilter

fun TimeRangeFilter.toProto(): TimeProto.TimeSpec {
    return TimeProto.TimeSpec.newBuilder().apply {
        // Each bound is set only when non-null, so absent bounds stay unset.
        this@toProto.startTime?.also { setStartTimeEpochMs(it.toEpochMilli()) }
        this@toProto.endTime?.also { setEndTimeEpochMs(it.toEpochMilli()) }
        this@toProto.localStartTime?.also { setStartLocalDateTime(it.toString()) }
        this@toProto.localEndTime?.also { setEndLocalDateTime(it.toString()) }
    }.build()
}
