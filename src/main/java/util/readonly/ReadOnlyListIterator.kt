/*
 * Holds a cursor for read-only list iteration. The index is the next position and end is the
 * exclusive limit. The check methods throw NoSuchElementException when the cursor cannot move.
 */
package util.readonly

abstract class ReadOnlyListIterator<E>(
    var index: Int,
    var end: Int
) : ListIterator<E> {

    fun checkHasNext() {
        if (!hasNext()) throw NoSuchElementException()
    }

    fun checkHasPrevious() {
        if (!hasPrevious()) throw NoSuchElementException()
    }

    override fun hasNext() = index < end

    override fun hasPrevious() = index > 0

    override fun nextIndex() = index

    override fun previousIndex() = index - 1
}
