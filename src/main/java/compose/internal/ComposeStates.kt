/*
 * Groups Compose state factories, a lazily chosen frame clock, the cached main thread id and an
 * error logger behind one object. The state helpers only forward to the runtime's own builders.
 */
package compose.internal

import android.os.Looper
import android.util.Log
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.SnapshotMutationPolicy
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotMutableState

object ComposeStates {
    fun mutableFloatState(value: Float): MutableFloatState =
        mutableFloatStateOf(value)
    fun mutableIntState(value: Int): MutableIntState =
        mutableIntStateOf(value)
    fun mutableLongState(value: Long): MutableLongState =
        mutableLongStateOf(value)
    /**
     * The cast assumes mutableStateOf returns a SnapshotMutableState, which callers need as that
     * type.
     */
    fun <T> mutableState(value: T, policy: SnapshotMutationPolicy<T>): SnapshotMutableState<T> =
        mutableStateOf(value, policy) as SnapshotMutableState<T>

    /**
     * The provider runs only on the first read. Its clock choice then stays fixed for the life of
     * the process.
     */
    private val LocalMonotonicFrameClock: Lazy<MonotonicFrameClock> = lazy(FrameClockProvider.instance)

    /**
     * Any exception during the lookup yields -1L, so callers must treat -1 as meaning no main
     * thread id.
     */
    private val mainThreadId = try {
        Looper.getMainLooper().thread.id
    } catch (_: Exception) {
        -1L
    }

    fun getMainThreadId() = mainThreadId

    // Uses the Choreographer-based clock only when a main looper exists
    private class FrameClockProvider : (() -> MonotonicFrameClock) {
        companion object {
            val instance: FrameClockProvider = FrameClockProvider()
        }
        override fun invoke(): MonotonicFrameClock {
            // With no main looper, the Choreographer clock is not used. Its setup waits on the
            // main dispatcher.
            return if (Looper.getMainLooper() != null) {
                ChoreographerFrameClock
            } else {
                FallbackFrameClock
            }
        }
    }

    /**
     * Every message goes out under the fixed tag "ComposeInternal" at error level.
     */
    fun logError(msg: String, tr: Throwable) {
        Log.e("ComposeInternal", msg, tr)
    }


}
