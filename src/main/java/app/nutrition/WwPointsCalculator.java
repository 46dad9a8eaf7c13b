package app.nutrition;

import org.calnenia.ccnf.common.io.data.DaySummary;
import org.calnenia.ccnf.common.io.data.DaySummaryValueIndices;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.prefs.WwPointsSystem;

/**
 * Calculator for WW Points. All methods of this class are static.
 *
 */
public abstract class WwPointsCalculator {

  /**
   * Calculates the WW points for a given food.
   * @param wwPointsSystem Weight Watchers points system to be applied (never <tt>null</tt>)
   * @param addFibersToCarbs if <tt>true</tt>, dietary fibers are added to carbs before
   *     calculation
   * @param food food with 100g or ml amount (never <tt>null</tt>)
   * @return points for 100g or ml
   */
  public static double calculatePoints(WwPointsSystem wwPointsSystem, boolean addFibersToCarbs,
      Food food) {
    if (wwPointsSystem == null) {
      throw new IllegalArgumentException("wwPointsSystem was null");
    }
    if (food == null) {
      throw new IllegalArgumentException("food was null");
    }
    // Food values are per 100 g or ml, so an amount of 100 returns the raw points unscaled.
    return WwPointsCalculator.calculatePointsForAmount(wwPointsSystem, addFibersToCarbs, food,
        100.0D);
  }

  /**
   * Calculates the WW points for a given food and amount.
   * @param wwPointsSystem Weight Watchers points system to be applied (never <tt>null</tt>)
   * @param addFibersToCarbs if <tt>true</tt>, dietary fibers are added to carbs before
   *     calculation
   * @param food food with 100g or ml amount (never <tt>null</tt>)
   * @param amount amount of the food in g or ml (>= 0)
   * @return points for the given amount in g or ml
   */
  public static double calculatePointsForAmount(WwPointsSystem wwPointsSystem,
      boolean addFibersToCarbs, Food food, double amount) {
    if (wwPointsSystem == null) {
      throw new IllegalArgumentException("wwPointsSystem was null");
    }
    if (food == null) {
      throw new IllegalArgumentException("food was null");
    }
    if (amount < 0) {
      throw new IllegalArgumentException("amount was negative");
    }

    final double rawPoints;
    if (WwPointsSystem.FLEXPOINTS.equals(wwPointsSystem)) {
      // Exception foods score zero whatever the amount.
      if (food.isWwFlexException()) {
        return 0.0;
      }
      final double fat = Math.max(0.0D, food.getValue(FoodValueIndices.INDEX_FAT));
      final double energy = Math.max(0.0D, food.getValue(FoodValueIndices.INDEX_ENERGY));
      // Inputs are clamped at zero, so the result is never negative. For 10 fat and 200 energy:
      // 1.1 + 3.3 = 4.4 points per 100 g.
      rawPoints = (fat * 0.11D) + (energy * 0.0165D);
    } else { // other points systems
      if (food.isWwProPlusException()) {
        return 0.0;
      }
      double protein = food.getValue(FoodValueIndices.INDEX_PROTEIN);
      if (protein < 0) {
        protein = 0.0D;
      }
      double fat = food.getValue(FoodValueIndices.INDEX_FAT);
      if (fat < 0) {
        fat = 0.0D;
      }
      double carbs = food.getValue(FoodValueIndices.INDEX_CARB);
      if (carbs < 0) {
        carbs = 0.0D;
      }
      double fiber = food.getValue(FoodValueIndices.INDEX_FIBER);
      if (fiber < 0) {
        fiber = 0.0D;
      }
      // With this flag fiber counts twice: inside carbs and again in its own term below.
      if (addFibersToCarbs) {
        carbs += fiber;
      }
      double alcohol = food.getValue(FoodValueIndices.INDEX_ALCOHOL);
      if (alcohol < 0) {
        alcohol = 0.0D;
      }
      if (WwPointsSystem.PLUSPOINTS.equals(wwPointsSystem)) { // dietary fiber lowers the points
        // For protein 10, fat 5, carbs 20, fiber 5 and no alcohol: (160 + 225 + 380 - 70) / 175 =
        // 3.97.
        rawPoints = ((protein * 16.0D) + (fat * 45.0D) + (carbs * 19.0D) - (fiber * 14.0D)
            + (alcohol * 50.45D)) / 175.0D;
      } else { // dietary fiber adds to the points
        rawPoints = ((protein * 16.0D) + (fat * 45.0D) + (carbs * 19.0D) + (fiber * 5.0D)
            + (alcohol * 50.45D)) / 175.0D;
      }
      // Only the fiber subtraction in PLUSPOINTS can push the sum to zero or below.
      if (rawPoints <= 0.0D) { // points are never negative
        return 0.0D;
      }
    }
    // raw points are for 100g or ml of food => scale to given amount needed
    return (rawPoints * amount) / 100.0D;
  }

  /**
   * Same formulas as calculatePointsForAmount, but without exception foods, the alcohol term or
   * amount scaling. The day total is clamped at zero for every system.
   */
  public static double calculateDayPoints(WwPointsSystem wwPointsSystem, boolean addFibersToCarbs,
      DaySummary summary) {
    if (wwPointsSystem == null) {
      throw new IllegalArgumentException("wwConfig was null");
    }
    if (summary == null) {
      throw new IllegalArgumentException("summary was null");
    }

    final double rawPoints;
    if (WwPointsSystem.FLEXPOINTS.equals(wwPointsSystem)) {
      final double fat = Math.max(0.0D, summary.getValue(DaySummaryValueIndices.INDEX_FAT));
      final double energy = Math.max(0.0D, summary.getValue(DaySummaryValueIndices.INDEX_ENERGY));
      rawPoints = (fat * 0.11D) + (energy * 0.0165D);
    } else {
      double protein = summary.getValue(DaySummaryValueIndices.INDEX_PROTEIN);
      if (protein < 0) {
        protein = 0.0D;
      }
      double fat = summary.getValue(DaySummaryValueIndices.INDEX_FAT);
      if (fat < 0) {
        fat = 0.0D;
      }
      double carbs = summary.getValue(DaySummaryValueIndices.INDEX_CARB);
      if (carbs < 0) {
        carbs = 0.0D;
      }
      double fiber = summary.getValue(DaySummaryValueIndices.INDEX_FIBER);
      if (fiber < 0) {
        fiber = 0.0D;
      }
      if (addFibersToCarbs) {
        carbs += fiber;
      }
      if (WwPointsSystem.PLUSPOINTS.equals(wwPointsSystem)) { // dietary fiber lowers the points
        rawPoints = ((protein * 16.0D) + (fat * 45.0D) + (carbs * 19.0D) - (fiber * 14.0D)) / 175.0D;
      } else { // dietary fiber adds to the points
        rawPoints = ((protein * 16.0D) + (fat * 45.0D) + (carbs * 19.0D) + (fiber * 5.0D)) / 175.0D;
      }
    }
    return Math.max(rawPoints, 0.0D);
  }

}
