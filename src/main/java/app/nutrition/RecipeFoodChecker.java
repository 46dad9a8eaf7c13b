package app.nutrition;

import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;

/**
 * Helper for calculating if a recipe food is empty (no nutrition data).
 *
 */
public abstract class RecipeFoodChecker {

  /**
   * Checks if a given food is a virtual recipe food without any nutrition data.
   * @param recipeFood food object that may represent a recipe
   * @return <tt>true</tt> if empty recipe food
   */
  public static boolean isEmptyVirtualRecipe(Food recipeFood) {
    if (recipeFood == null) {
      return false;
    }
    if (!recipeFood.isVirtualFromRecipe()) {
      return false;
    }
    // Negative values mark missing data. The food is empty only if energy is at most zero and
    // every other value is negative. The first non-negative component ends the check. Null or
    // non-recipe foods are never empty.
    for (final FoodValueIndices indexToCheck : FoodValueIndices.values()) {
      final double amountForIndex = recipeFood.getValue(indexToCheck);
      if (FoodValueIndices.INDEX_ENERGY.equals(indexToCheck)) {
        if (amountForIndex > 0) { // energy must not be positive
          return false;
        }
      } else {
        if (amountForIndex >= 0) { // all other components must be negative
          return false;
        }
      }
    }
    return true;
  }
}
