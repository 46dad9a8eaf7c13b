/*
 * Keeps an insertion-ordered set on a persistent map in which each element maps to a Link to its
 * neighbours, so the map answers membership and the links form a chain. add and remove leave this
 * instance unchanged and return a new one with an updated map and ends. Iteration starts at first
 * and follows each Link's next.
 */
package app.collections.persistent

import collections.PersistentSet
import maps.PersistentMap
import nodes.TrieNode

// Elements are chained in insertion order; first and last are the ends of that chain.
public class PersistentHashSet<E>(
    private val first: Any?,
    private val last: Any?,
    private val map: PersistentMap<E, Link>
) : AbstractSet<E>(), PersistentSet<E> {
    companion object {

        private val EMPTY: PersistentHashSet<Nothing> =
            PersistentHashSet(TrieNode.EMPTY, TrieNode.EMPTY, PersistentMap.empty())

        public fun <E> empty(): PersistentSet<E> = EMPTY as PersistentSet<E>
    }

    override fun add(element: E): PersistentSet<E> {
        // A duplicate returns this same instance, so the element keeps its original position.
        if (element in map) {
            return this
        }
        if (isEmpty()) {
            return PersistentHashSet(element, element, map.put(element, Link()))
        }

        // The old last element's link gains the new element as next, and the new element links
        // back to it; adding c to a,b gives b→c and c←b.
        val lastKey = last as E
        val newMap = map
            .put(lastKey, map[lastKey]!!.withNext(element))
            .put(element, Link(lastKey))
        return PersistentHashSet(first, element, newMap)
    }

    override val size: Int get() = map.size

    override fun contains(element: E): Boolean = element in map

    override fun iterator(): Iterator<E> = PersistentHashSetIterator(first as E, map)

    @Suppress("UNCHECKED_CAST")
    public override fun remove(element: E): PersistentSet<E> {
        val link = map[element] ?: return this
        var newMap = map.remove(element)
        if (link.hasPrev()) {
            val prev = link.prev() as E
            newMap = newMap.put(prev, newMap[prev]!!.withNext(link.next()))
        }
        if (link.hasNext()) {
            val next = link.next() as E
            newMap = newMap.put(next, newMap[next]!!.withPrev(link.prev()))
        }
        // Removing the head makes its successor the new first, and removing the tail makes its
        // predecessor the new last.
        val newFirst = if (link.hasPrev()) first else link.next()
        val newLast = if (link.hasNext()) last else link.prev()
        return PersistentHashSet(newFirst, newLast, newMap)
    }
}
