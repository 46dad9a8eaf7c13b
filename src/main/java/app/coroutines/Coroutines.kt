/*
 * Start a suspend lambda with a receiver directly on the calling thread, without a dispatcher,
 * using kotlinx.coroutines internals. That is why visibility errors are suppressed.
 * startCoroutineUnintercepted forwards the first run's outcome to the completion.
 * undispatchedResult instead returns an immediate value to its caller once the scope coroutine has
 * completed. It returns COROUTINE_SUSPENDED when the value arrives later.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.jvm.internal.probeCoroutineResumed

fun <R, T> (suspend R.() -> T).startCoroutineUnintercepted(
    receiver: R,
    completion: Continuation<T>
) {
    // The probe-wrapped completion is used for every later step so debug probes observe each
    // resume.
    val probCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = probCompletion.context
        // Thread context elements are installed for the synchronous part, and the finally block
        // restores them even when the body throws.
        val oldValue = updateThreadContext(context, null)
        try {
            probeCoroutineResumed(probCompletion)
            startCoroutineUninterceptedOrReturn(receiver, probCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // An exception from the first synchronous run goes to the completion, not the caller; the
        // return prevents a second resume.
        probCompletion.resumeWith(Result.failure(e))
        return
    }
    // A suspended body resumes the completion itself later, so it is resumed here only for an
    // immediate value.
    if (value !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        probCompletion.resumeWith(Result.success(value as T))
    }
}

internal fun <T, K> undispatchedResult(
    coroutine: ScopeCoroutine<T>,
    receiver: K,
    startCompletion: suspend K.() -> T
): Any?
{
    val result = try
        {
            startCompletion.startCoroutineUninterceptedOrReturn(receiver, coroutine)
        }
        catch (e: Throwable)
        {
            // A thrown exception is wrapped in CompletedExceptionally so it passes through
            // coroutine.makeCompletingOnce like any other result.
            CompletedExceptionally(e)
        }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = coroutine.makeCompletingOnce(result)
    // If child coroutines are still active, completion waits for them and the value is delivered
    // later.
    return if (state === COMPLETING_WAITING_CHILDREN) COROUTINE_SUSPENDED
    else
    {
        // A failure is rethrown to the caller; otherwise unboxState unwraps the internal state
        // representation.
        if (state is CompletedExceptionally) throw state.cause
        else state.unboxState()
    }
}
