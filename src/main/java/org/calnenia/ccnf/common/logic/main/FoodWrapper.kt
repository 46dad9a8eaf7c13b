package org.calnenia.ccnf.common.logic.main

import android.content.Context
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.util.listconfig.AbstractListConfigItemWrapper
import org.calnenia.ccnf.common.io.data.Food

/**
 * Wrapper that binds a food to a list config item and generates its display text.
 */
@Suppress("ConstructorParameterNaming")
class FoodWrapper(
    context: Context,
    food: Food,
    /** A flag that indicates whether the food is a virtual entity. */
    val isVirtualFood: Boolean,
) : AbstractListConfigItemWrapper<Food>(food) {
    val text: String
    val foodId: Long

    init {
        // Compares with == against the shared DUMMY_FOOD, so Food's equals decides whether this is
        // the configure-list entry.
        text = if (food == DUMMY_FOOD) {
            context.getString(R.string.water_input_configure_list)
        } else {
            food.name
        }
        foodId = food.id
    }

    override fun toString(): String {
        return text
    }

    companion object {
        /**
         * One shared instance with id 0, set once when the companion loads. Changing it alters
         * every later comparison.
         */
        val DUMMY_FOOD = Food()

        init {
            DUMMY_FOOD.setId(0, true)
        }
    }
}
