package org.calnenia.ccnf.common.gui.util.listconfig

/**
 * Wrapper for items of the list configuration view.
 * May contain more information than the wrapped value.
 *
 * This is the class that must implement toString() and provide a user visible string representation of the item.
 *
 * @param <T> the wrapped value type
 */
abstract class AbstractListConfigItemWrapper<T>(val wrapped: T) {
    /**
     * The adapter shows this text for each row.
     */
    abstract override fun toString(): String
}
