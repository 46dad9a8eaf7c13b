package app.sync

import app.concurrent.AtomicRefs
import app.concurrent.CancellableContinuation2
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * Slot that stores nothing, one of the [FlowSupport] markers or a suspended waiter.
 */
internal class CoroutineMutex : AbstractLock() {
    /**
     * Either `null` (free), [FlowSupport.NONE], [FlowSupport.PENDING] or a waiting [CancellableContinuation2].
     */
    private val state: AtomicReference<Any?> = AtomicReference(null)

    /**
     * The owner must be a non-null LockOwner, or the cast throws before any state is read.
     */
    override fun tryAcquire(owner: Any?): Boolean = tryAcquireOwner(owner as LockOwner)

    /**
     * The owner must be a non-null LockOwner, or the cast throws before the state is reset.
     */
    public override fun release(owner: Any?): Array<Continuation<*>> = releaseOwner(owner as LockOwner)

    /**
     * The owner is not checked. This succeeds only when the state is null (free), and it moves the
     * state to NONE.
     */
    fun tryAcquireOwner(owner: LockOwner?): Boolean {
        if (AtomicRefs.get(state) == null) {
            AtomicRefs.set(state, FlowSupport.getNoneSymbol())
            return true
        }
        return false
    }

    suspend fun lockOwner() {
        // If the block returns the suspension marker, the caller suspends. Any other value is
        // returned at once.
        suspendCoroutineUninterceptedOrReturn<Unit> { continuation ->
            val cont = CancellableContinuation2<Unit>(continuation.intercepted(), 1)
            cont.initCancellability()
            // install the waiter; if the state is no longer NONE, resume it at once
            if (!this.state.compareAndSet(FlowSupport.getNoneSymbol(), cont)) cont.resumeWith(Result.success(Unit))

            // This hands back either the suspension marker or the result of the immediate resume
            // above.
            cont.getResult()
        }
    }

    /**
     * The owner is not checked, and Waiters.EMPTY is always returned.
     */
    fun releaseOwner(owner: LockOwner?): Array<Continuation<*>> {
        // reset to the free state
        AtomicRefs.set(state, null)
        return Waiters.EMPTY
    }

    fun unlock() {
        // A failed compareAndSet means another thread changed the state, so the loop reads it
        // again.
        while (true) {
            val state = AtomicRefs.get(this.state)
            when {
                // free or already pending: nothing to do
                state == null || state === FlowSupport.getPendingSymbol() ->
                    return
                // state is a waiting continuation
                state !== FlowSupport.getNoneSymbol() ->
                    if (this.state.compareAndSet(state, FlowSupport.getNoneSymbol())) {
                        // resume the waiter
                        val continuation = state as CancellableContinuation2<Unit>
                        // The waiter is resumed only after the CAS has put back NONE. Of several
                        // racing unlocks, only one resumes it.
                        continuation.resumeWith(Result.success(Unit))
                        return
                    }
                // state is NONE -> try to mark it PENDING
                else -> {
                    // NONE becomes PENDING, which records an unlock that found no waiter.
                    // markClosed reports it later.
                    if (this.state.compareAndSet(state, FlowSupport.getPendingSymbol()))
                        return
                }
            }
        }
    }

    /**
     * Sets the state to [FlowSupport.NONE] and returns whether it was [FlowSupport.PENDING].
     */
    fun markClosed(): Boolean = when (state.getAndSet(FlowSupport.getNoneSymbol())!!) {
        // The `!!` throws if the state was null (free). The result is true only if an unlock
        // arrived with no waiter.
        FlowSupport.getPendingSymbol() -> true
        else -> false
    }
}
