@file:JvmName("TimeRangeMapper")

package app.health.mapping

import androidx.health.platform.client.proto.u2_2
import app.health.time.TimeRangeFilter

/**
 * Only non-null bounds are written; instants become epoch milliseconds, local times their string
 * form.
 */
fun TimeRangeFilter.toProto(): u2_2 {
    return u2_2.V().apply {
        this@toProto.startTime?.also { z(it.toEpochMilli()) }
        this@toProto.endTime?.also { x(it.toEpochMilli()) }
        this@toProto.localStartTime?.also { y(it.toString()) }
        this@toProto.localEndTime?.also { w(it.toString()) }
    }.m()
}
