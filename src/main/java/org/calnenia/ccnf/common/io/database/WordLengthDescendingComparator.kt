/*
 * Orders strings longest first by comparing negated lengths; equal lengths compare as equal.
 */
package org.calnenia.ccnf.common.io.database

internal class WordLengthDescendingComparator<T> : Comparator<String> {
    override fun compare(left: String, right: String): Int {
        return compareValues(-left.length, -right.length)
    }
}
