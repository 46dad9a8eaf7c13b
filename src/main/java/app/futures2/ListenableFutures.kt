/*
 * Bridges a Deferred to a ListenableFuture: a completion handler copies the Deferred's value,
 * cancellation or failure into the adapter's completer.
 */
package app.futures2

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Deferred
import java.util.concurrent.CancellationException

fun <T> Deferred<T>.asListenableFuture(tag: Any? = "Deferred.asListenableFuture"): ListenableFuture<T> =
    CallbackToFutureAdapter.getFuture { completer ->
        completeFromDeferred(tag, completer)
    }

private fun <T> Deferred<T>.completeFromDeferred(
    tag: Any?,
    completer: CallbackToFutureAdapter.Completer<T>
): Any?
{
    invokeOnCompletion { throwable ->
        when (throwable) {
            null -> completer.set(getCompleted())
            is CancellationException -> completer.setCancelled()
            else -> completer.setException(throwable)
        }
    }
    // The adapter uses the returned tag only as a label for debugging the future.
    return tag
}
