package compose.internal

import androidx.compose.runtime.MonotonicFrameClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Frame clock for threads without a main looper: a frame every 16 ms, on the main dispatcher.
 */
internal object FallbackFrameClock : MonotonicFrameClock {

    private const val FRAME_DELAY_MILLIS = 16L

    override suspend fun <R> withFrameNanos(onFrame: (frameTimeNanos: Long) -> R): R =
        withContext(Dispatchers.Main) {
            delay(FRAME_DELAY_MILLIS)
            onFrame(System.nanoTime())
        }
}
