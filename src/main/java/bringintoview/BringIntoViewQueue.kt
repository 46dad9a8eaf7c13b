/*
 * Keeps pending bring-into-view requests in nested order, outermost first, so each new request
 * lands just after the nearest existing request whose rect contains it. Each queued request
 * registers a cancellation handler that removes it from the vector, so cancelling a request is
 * also how it leaves the queue. resumeAll completes every request and empties the queue.
 */
package bringintoview

import androidx.compose.runtime.collection.MutableVector
import java.util.concurrent.CancellationException
import request.BringIntoViewRequest

/**
 * 维护一个 [BringIntoViewRequest] 队列
 * 新请求的 rect 被已有请求的 rect 包含时，插在该请求之后
 * 交集既不等于新 rect 也不等于已有 rect 时，会用 [CancellationException] 取消请求
 */
internal class BringIntoViewQueue {
    private val requests = MutableVector<BringIntoViewRequest>(16)

    fun cancel(cause: Throwable) {
        // Snapshot first, because each cancel removes its request through the handler registered
        // in bringIntoView and would shift indices mid-iteration.
        val cancellationJobs = Array(requests.size) {
            requests[it].cancellableDeferred
        }
        cancellationJobs.forEach {
            it.cancel(cause)
        }
        check(requests.isEmpty()) { "uncancelled requests present" }
    }

    fun bringIntoView(request: BringIntoViewRequest): Boolean {
        val newRect = request.bounds.invoke()
        if (newRect == null) {
            // A null bounds means there is nothing to show, so the request completes at once and
            // is never queued.
            request.cancellableDeferred.resumeWith(Result.success(Unit))
            return false
        }
        request.cancellableDeferred.invokeOnCancellation {
            requests.remove(request)
        }
        for (index in requests.size - 1 downTo 0) {
            val rect = requests[index].bounds.invoke()
            if (rect != null) {
                val intersectionRect = newRect.intersect(rect)

                when (intersectionRect) {
                    newRect -> {
                        requests.add(index + 1, request)
                        return true
                    }

                    // The new rect contains this one, so scanning continues toward index 0 for an
                    // enclosing request.
                    rect -> { }
                    else -> {
                        val e = CancellationException("bringIntoView call interrupted by a newer, non-overlapping call")
                        // Cancelling removes this request and every later one through their
                        // handlers, so the outer loop can still continue at lower indices.
                        for (j in requests.size - 1 downTo index) {
                            requests[j].cancellableDeferred.cancel(e)
                        }
                    }
                }
            }
        }
        // No enclosing rect was found, so the request becomes the outermost entry.
        requests.add(0, request)
        return true
    }

    fun resumeAll() {
        for (index in 0 until requests.size) {
            requests[index].cancellableDeferred.resumeWith(Result.success(Unit))
        }
        requests.clear()
    }
}
