package org.calnenia.ccnf.common.gui.browse

import androidx.lifecycle.Observer

/**
 * Adapter to wrap Kotlin lambda or function as an [Observer]
 */
internal class ObserverAdapter(
    private val function: (Any?) -> Unit
) : Observer<Any?> {
    override fun onChanged(t: Any?) {
        function(t)
    }

    /**
     * Adapters wrapping the same function object are equal, so a new wrapper matches one already
     * registered.
     */
    override fun equals(other: Any?): Boolean {
        return other is ObserverAdapter && function == other.function
    }

    override fun hashCode(): Int {
        return function.hashCode()
    }
}
