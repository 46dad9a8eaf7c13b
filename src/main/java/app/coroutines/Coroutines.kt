@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import c9.a0_2
import c9.z1_2
import app.concurrent.j0_2
import app.concurrent.y_2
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
    val probCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = probCompletion.context
        // The value returned here is put back in the finally below, even when starting the body
        // throws.
        val oldValue = j0_2.i(context, null)
        try {
            probeCoroutineResumed(probCompletion)
            startCoroutineUninterceptedOrReturn(receiver, probCompletion)
        } finally {
            j0_2.f(context, oldValue)
        }
    } catch (e: Throwable) {
        probCompletion.resumeWith(Result.failure(e))
        return
    }
    // On COROUTINE_SUSPENDED the body resumes the completion itself later, so only an immediate
    // result is delivered here.
    if (value !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        probCompletion.resumeWith(Result.success(value as T))
    }
}

fun <T, K> undispatchedResult(
    coroutine: y_2<T>,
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
            // A thrown exception is wrapped in a0_2 so it passes through coroutine.t0 like any
            // other result.
            a0_2(e)
        }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = coroutine.t0(result)
    return if (state === z1_2.b) COROUTINE_SUSPENDED
    else
    {
        if (state is a0_2) throw state.a
        else z1_2.h(state)
    }
}
