package datastore

import java.util.concurrent.atomic.AtomicInteger

/**
 * An int value that may be read and incremented from several threads.
 */
class Value(initialValue: Int) {

    private val value = AtomicInteger(initialValue)

    fun get(): Int = value.get()

    fun incrementAndGet(): Int = value.incrementAndGet()
}
