package org.calnenia.ccnf.common.io.prefs

/**
 * Class to hold a unique identifier for a food (CCNF food or virtual (user-defined) food) or a recipe.
 *
 * @param id            the id
 * @param isVirtualFood `true` if the id is for a virtual food
 */
data class FoodOrRecipeId(val id: Long, val isVirtualFood: Boolean);
