/*
 * A predicate that accepts only Consumption instances; null and every other value give false.
 */
package org.calnenia.ccnf.common.gui.export

import org.calnenia.ccnf.common.io.data.Consumption

internal object ConsumptionFilter : Function1<Any?, Boolean> {
    override fun invoke(any: Any?): Boolean {
        return any is Consumption
    }
}
