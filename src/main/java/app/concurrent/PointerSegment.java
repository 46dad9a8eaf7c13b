/*
 * Packs a pointer count and an update count into one atomically updated int per linked-list
 * segment, so a segment counts as removed once that int equals getSize() and it is not the tail.
 * Pointer operations step the int by 65536 in the upper bits, while acquirePointer steps the lower
 * bits by one.
 */
package app.concurrent;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.NotCompleted;
import kotlinx.coroutines.internal.ConcurrentLinkedListNode;

public abstract class PointerSegment extends ConcurrentLinkedListNode<PointerSegment> implements NotCompleted {

    public final long segmentId;
    // pointer count is kept in the bits above 16, the lower bits count the other updates
    private volatile int cleanedAndPointers$volatile;

    public PointerSegment(
            long segmentId, PointerSegment prev, int pointers) {
        super(prev);
        this.segmentId = segmentId;
        // With size 32 and one pointer, the int starts at 65536; after 32 low increments and one
        // release it is 32, which equals getSize().
        cleanedAndPointers$volatile = pointers << 16;
    }

    private static AtomicIntegerFieldUpdater<PointerSegment> updater() {
        return UPDATER;
    }

    private static final AtomicIntegerFieldUpdater<PointerSegment>
            UPDATER = AtomicIntegerFieldUpdater.newUpdater(PointerSegment.class, "cleanedAndPointers$volatile");

    public abstract int getSize();

    public abstract void onCancellation(int index, Throwable cause, CoroutineContext context);

    @Override
    public boolean isRemoved() {
        return updater().get(this) == getSize() && !isTail();
    }

    public final void acquirePointer() {
        int result = updater().incrementAndGet(this);
        if (result == getSize()) remove();
    }

    public final boolean tryAcquirePointer() {
        AtomicIntegerFieldUpdater<PointerSegment> updater = updater();
        for (; ; ) {
            int cur = updater.get(this);
            if (cur == getSize() && !isTail()) return false;
            // Retries when another thread changed the int between the read and the
            // compare-and-set.
            if (updater.compareAndSet(this, cur, cur + 65536)) return true;
        }
    }

    public final boolean releasePointer() {
        return updater().addAndGet(this, -65536) == getSize() && !isTail();
    }
}
