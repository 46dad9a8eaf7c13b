package util.readonly

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.PersistentList

abstract class AbstractPersistentList<E> : AbstractList<E>(), PersistentList<E> {

    /** Return a new immutable list with all elements of `this` and the given `elements` added. */
    override fun addAll(elements: Collection<E>): PersistentList<E> = builder().apply {
        addAll(elements)
    }.build()

    /** Returns `true` if the `element` is present in the immutable list. */
    override fun contains(element: E): Boolean = indexOf(element) != -1

    /** Returns `true` if all elements are in the immutable list. */
    override fun containsAll(elements: Collection<E>): Boolean = elements.all { contains(it) }

    /** Returns an iterator over the elements of this object. */
    override fun iterator(): Iterator<E> = listIterator()

    /**
     * Returns a list iterator over the elements of this immutable list, starting at index 0.
     */
    override fun listIterator(): ListIterator<E> = listIterator(0)

    /**
     * Returns the list without the first occurrence of the specified [element],
     * or `this` if the element is not present.
     */
    override fun remove(element: E): PersistentList<E> {
        val index = indexOf(element)

        // This returns the same instance when the element is absent, so an identity check tells
        // whether anything changed.
        return if (index != -1) removeAt(index) else this
    }

    override fun removeAll(elements: Collection<E>): PersistentList<E> {
        // This removes every occurrence, not only the first. Each element is checked with
        // elements.contains, so passing a Set keeps the lookups cheap.
        val predicate: (E) -> Boolean = { it in elements }

        return removeAll(predicate)
    }

    /**
     * Both supertypes declare subList, so the one to use must be named. This one returns an
     * ImmutableList.
     */
    override fun subList(fromIndex: Int, toIndex: Int): ImmutableList<E> = super<PersistentList>.subList(fromIndex, toIndex)
}
