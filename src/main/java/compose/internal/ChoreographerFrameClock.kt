/*
 * Implements Compose's frame clock on the main thread's Choreographer. Each withFrameNanos call
 * suspends, posts a one-shot frame callback, runs onFrame with that frame's time, and resumes the
 * caller with the result. If the caller is cancelled first, the callback is removed.
 */
package compose.internal

import android.view.Choreographer
import androidx.compose.runtime.MonotonicFrameClock
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine

internal object ChoreographerFrameClock : MonotonicFrameClock {

    private class FrameCallbackRunner<R>(
        private val continuation: CancellableContinuation<R>,
        private val onFrame: (Long) -> R
    ) : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            // runCatching turns an exception from onFrame into a failed resume, so the caller sees
            // it thrown from withFrameNanos instead of losing it on the Choreographer thread.
            continuation.resumeWith(runCatching { onFrame(frameTimeNanos) })
        }
    }

    // Choreographer instances are per thread, so the main thread's one is fetched there
    private val choreographer: Choreographer = runBlocking(Dispatchers.Main.immediate) {
        Choreographer.getInstance()
    }

    override suspend fun <R> withFrameNanos(onFrame: (frameTimeNanos: Long) -> R): R {
        return suspendCancellableCoroutine { continuation ->
            val callback = FrameCallbackRunner(continuation, onFrame)
            choreographer.postFrameCallback(callback)
            // Without this removal, a cancelled wait would still run onFrame on the next frame.
            continuation.invokeOnCancellation {
                choreographer.removeFrameCallback(callback)
            }
        }
    }

}
