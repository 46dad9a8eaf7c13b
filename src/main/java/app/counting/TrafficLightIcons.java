package app.counting;

import java.util.List;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.prefs.Meal;
import org.calnenia.ccnf.common.io.prefs.MealConfig;
import org.calnenia.ccnf.common.io.prefs.MealPresets;

/**
 * Traffic light icons of foods and of a set of consumptions. A food is rated by its value per 100
 * units of amount: oxalic acid when the oxalic acid traffic light is on, purine in the PURINE
 * edition, energy density otherwise. Green, yellow and red balls rate the value; the list icon
 * marks an empty recipe or an unknown value (the diary and report printers draw it as a blue ball).
 */
public final class TrafficLightIcons {

    /** Energy density limits in kcal per 100 g or ml (1.5 and 2.4 kcal per g). */
    private static final double ENERGY_GREEN_MAX = 150.0;
    private static final double ENERGY_YELLOW_MAX = 240.0;

    /** Purine limits in mg per 100 g or ml. */
    private static final double PURINE_GREEN_MAX = 100.0;
    private static final double PURINE_YELLOW_MAX = 200.0;

    /** Oxalic acid limits in mg per 100 g or ml. */
    private static final double OXALIC_ACID_GREEN_MAX = 10.0;
    private static final double OXALIC_ACID_YELLOW_MAX = 50.0;

    private TrafficLightIcons() {
    }

    /**
     * The icon shown in front of a food in lists.
     */
    public static int getFoodIconResId(final Food food, final boolean isEmptyRecipe, final CcnfEdition edition,
            final boolean oxalicAcidTrafficLight) {
        if (isEmptyRecipe) {
            return R.drawable.ic_list_grey_small;
        }
        if (food == null) {
            return R.drawable.ic_list_grey_small;
        }
        final FoodValueIndices index = ratedIndex(edition, oxalicAcidTrafficLight);
        return iconFor(index, food.getValue(index));
    }

    /**
     * Same as {@link #getFoodIconResId(Food, boolean, CcnfEdition, boolean)}.
     */
    public static int getFoodIconResourceId(final Food food, final boolean isEmptyRecipe, final CcnfEdition edition,
            final boolean oxalicAcidTrafficLight) {
        return getFoodIconResId(food, isEmptyRecipe, edition, oxalicAcidTrafficLight);
    }

    /**
     * Same as {@link #getFoodIconResId(Food, boolean, CcnfEdition, boolean)}, used for exported
     * entries.
     */
    public static int getTrafficLightResId(final Food food, final boolean isEmptyRecipe, final CcnfEdition edition,
            final boolean oxalicAcidTrafficLight) {
        return getFoodIconResId(food, isEmptyRecipe, edition, oxalicAcidTrafficLight);
    }

    /**
     * Rates the consumptions together: the rated value summed over them, per 100 units of their
     * summed amount. With a selected meal (and meals switched on), only the consumptions inside
     * that meal's time count. Returns 0 when no consumption with a food and a known value counts.
     */
    public static int getConsumptionsIconResId(final List<Consumption> consumptions, final MealConfig mealConfig,
            final Meal selectedMeal, final CcnfEdition edition, final boolean oxalicAcidTrafficLight) {
        if (consumptions == null) {
            return 0;
        }
        final boolean filterByMeal = selectedMeal != null
                && (mealConfig == null || !MealPresets.OFF.equals(mealConfig.getPreset()));
        final FoodValueIndices index = ratedIndex(edition, oxalicAcidTrafficLight);
        double valueSum = 0.0;
        double amountSum = 0.0;
        for (final Consumption consumption : consumptions) {
            final Food food = consumption.getFood();
            if (food == null || consumption.getAmount() <= 0.0) {
                continue;
            }
            if (filterByMeal && !selectedMeal.matchesTime(consumption.getDate().toDate())) {
                continue;
            }
            final double value = food.getValue(index);
            if (value < 0.0) {
                continue;
            }
            valueSum += value * consumption.getAmount() / 100.0;
            amountSum += consumption.getAmount();
        }
        if (amountSum <= 0.0) {
            return 0;
        }
        return iconFor(index, 100.0 * valueSum / amountSum);
    }

    private static FoodValueIndices ratedIndex(final CcnfEdition edition, final boolean oxalicAcidTrafficLight) {
        if (oxalicAcidTrafficLight) {
            return FoodValueIndices.INDEX_OXALIC_ACID;
        }
        if (CcnfEdition.PURINE.equals(edition)) {
            return FoodValueIndices.INDEX_PURINE;
        }
        return FoodValueIndices.INDEX_ENERGY;
    }

    private static int iconFor(final FoodValueIndices index, final double valuePer100) {
        if (valuePer100 < 0.0) {
            return R.drawable.ic_list_grey_small;
        }
        final double greenMax;
        final double yellowMax;
        if (FoodValueIndices.INDEX_OXALIC_ACID.equals(index)) {
            greenMax = OXALIC_ACID_GREEN_MAX;
            yellowMax = OXALIC_ACID_YELLOW_MAX;
        } else if (FoodValueIndices.INDEX_PURINE.equals(index)) {
            greenMax = PURINE_GREEN_MAX;
            yellowMax = PURINE_YELLOW_MAX;
        } else {
            greenMax = ENERGY_GREEN_MAX;
            yellowMax = ENERGY_YELLOW_MAX;
        }
        if (valuePer100 <= greenMax) {
            return R.drawable.bullet_ball_glass_green;
        }
        if (valuePer100 <= yellowMax) {
            return R.drawable.bullet_ball_glass_yellow;
        }
        return R.drawable.bullet_ball_glass_red;
    }
}
