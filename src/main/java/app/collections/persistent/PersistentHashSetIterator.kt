/*
 * Walks a set's chain from its first element, looking up each element's Link to find the next one,
 * and stops once it has returned as many elements as the map holds.
 */
package app.collections.persistent

import java.util.ConcurrentModificationException

open class PersistentHashSetIterator<E>(
    private var next: E,
    private val map: Map<E, Link>
) : Iterator<E> {

    private var index = 0

    override fun next(): E {
        ensureHasNext()
        val element = next
        index++
        val link = map[element]
            ?: throw ConcurrentModificationException(
                "Hash code of an element ($element) has changed after it was added " +
                        "to the persistent set."
            )
        next = link.next() as E
        return element
    }

    override fun hasNext(): Boolean = index < map.size

    private fun ensureHasNext() {
        if (!hasNext()) {
            throw NoSuchElementException()
        }
    }
}
