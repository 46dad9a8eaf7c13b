package org.calnenia.ccnf.common.io.data

import org.calnenia.android.common.database.IIdProvider

/**
 * Represents a replacement of a [Food] item.
 */
class FoodReplacement(
    /**
     * The food id of the replaced [Food] item.
     */
    var fromId: Long,

    /**
     * The food id of the [Food] item that should be used instead of the other.
     */
    var toId: Long
) : IIdProvider {

    /**
     * Compares both ids, so replacements with the same fromId but different toId are not equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is FoodReplacement &&
            fromId == other.fromId &&
            toId == other.toId
    }

    /**
     * Uses fromId as the id, so all replacements of one food share the same id.
     */
    override fun getId(): Long = fromId

    /**
     * Consistent with equals: fromId 3, toId 5 gives 3 + 35 = 38. Large values overflow Long and
     * toInt keeps only the low 32 bits.
     */
    override fun hashCode(): Int = (fromId + 7 * toId).toInt()

    override fun toString(): String = "$fromId -> $toId"
}
