/*
 * Implements FileAccessCoordinator with one coroutine Mutex that guards blocks and a counter that
 * getCount reads and getWriteCount increments. getFlow returns a flow that completes without
 * emitting.
 */
package datastore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FileDataStore(
  private val filePath: String
) : FileAccessCoordinator {

  private val mutex = Mutex()
  private val counter = Value(0)
  private val notifications: Flow<Int> = flow {}

  override suspend fun getCount(): Int {
    return counter.get()
  }

  override suspend fun <R> withLock(block: suspend () -> R): R =
    mutex.withLock { block() }

  override fun getFlow(): Flow<Int> =
    notifications

  // the block learns whether the lock was acquired; it is released only in that case
  override suspend fun <R> tryWithLock(block: suspend (Boolean) -> R): R {
    val locked = mutex.tryLock()
    try {
      return block(locked)
    } finally {
      if (locked) {
        mutex.unlock()
      }
    }
  }

  override suspend fun getWriteCount(): Int {
    // The counter is incremented before it is returned, so the first call yields 1.
    return counter.incrementAndGet()
  }

}
