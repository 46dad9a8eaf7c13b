package datastore

import kotlinx.coroutines.flow.Flow

/**
 * Coordinates the access to a data file: a lock, a version count and a flow of update
 * notifications.
 */
interface FileAccessCoordinator {

    suspend fun getCount(): Int

    suspend fun <R> withLock(block: suspend () -> R): R

    fun getFlow(): Flow<Int>

    suspend fun <R> tryWithLock(block: suspend (Boolean) -> R): R

    suspend fun getWriteCount(): Int
}
