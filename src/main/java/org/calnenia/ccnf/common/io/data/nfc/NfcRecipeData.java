package org.calnenia.ccnf.common.io.data.nfc;

import java.util.ArrayList;
import java.util.List;

import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.IngredientData;
import org.calnenia.ccnf.common.io.data.RecipeData;

/**
 * A lightweight data object that can be used for transmitting {@link RecipeData} objects via NFC.
 * <p>
 * Note: This class is <b>not</b> Immutable
 */
public class NfcRecipeData {

  public String name = "";

  public int numPortions = 1;

  public double waterReduction;

  public String amountType = AmountType.GRAMS.getAcronym();

  public String comment;

  public long categoryId = -1L;

  public List<NfcIngredientData> ingredients = new ArrayList<>();

  public List<NfcFood> foods = new ArrayList<>();

  /**
   * Creates an {@link NfcRecipeData} from a {@link RecipeData} and a list of ingredients that are JUST CREATED and have no ingredients!
   *
   * @param data
   *          the {@link RecipeData} object to create the {@link NfcRecipeData} from
   * @param ingredientsWithoutIngredientsLists
   *          list of ingredients to add to the {@link NfcRecipeData}, or <code>null</code> if no JUST CREATED foods should be added
   * @param categoryId
   *          ID of the category
   * @return the {@link NfcRecipeData} created from {@link RecipeData}, or <code>null</code> if the {@link RecipeData} is <code>null</code>
   */
  public static NfcRecipeData fromRecipeDataAndFoods(final RecipeData data, final List<Food> ingredientsWithoutIngredientsLists, final long categoryId) {
    if (data == null) {
      return null;
    }
    final NfcRecipeData instance = new NfcRecipeData();
    instance.waterReduction = data.getWaterReduction();
    instance.name = data.getName();
    instance.numPortions = data.getNumberOfPortions();
    instance.amountType = data.getAmountType().getAcronym();
    instance.comment = data.getComment();
    instance.categoryId = categoryId;
    // add ingredients:
    instance.ingredients = new ArrayList<>();
    for (final IngredientData ingredientData : data.getIngredients()) {
      instance.ingredients.add(NfcIngredientData.fromIngredientData(ingredientData));
    }
    // add food if any, mark as deleted to indicate that the collection only contains ingredients:
    if (ingredientsWithoutIngredientsLists != null) {
      instance.foods = new ArrayList<>();
      for (final Food food : ingredientsWithoutIngredientsLists) {
        // No portions are passed along for these foods.
        final NfcFood nfcFood = NfcFood.fromFoodAndPortions(food, null);
        nfcFood.isDeleted = true;
        instance.foods.add(nfcFood);
      }
    }
    return instance;
  }

  /**
   * Returns the optional list of {@link Food} to import.
   * <p>
   * Note: All {@link Food} objects in this list are JUST CREATED (and must not have any ingredients!)
   *
   * @return a list of {@link Food} objects, or <code>null</code> if there are no {@link Food} objects to import
   */
  public List<Food> toFoodList() {
    // This is only null if the public field was set to null from outside. Instances built by
    // fromRecipeDataAndFoods always hold a list.
    if (this.foods == null) {
      return null;
    }
    final List<Food> result = new ArrayList<>();
    for (final NfcFood nfcFood : this.foods) {
      result.add(nfcFood.toFood());
    }
    return result;
  }

  /**
   * Converts the {@link NfcRecipeData} into a {@link RecipeData}.
   *
   * @return the wrapped {@link RecipeData}
   */
  public RecipeData toRecipeData() {
    final RecipeData data = new RecipeData();
    data.setId(0L);
    data.setWaterReduction(this.waterReduction);
    data.setName(this.name);
    data.setNumberOfPortions(this.numPortions);
    final AmountType type;
    {
      // An unknown or null acronym falls back to GRAMS, which is also the field's default.
      final AmountType foundType = AmountType.getAmountTypeForAcronym(this.amountType);
      type = foundType != null ? foundType : AmountType.GRAMS;
    }
    data.setAmountType(type);
    data.setComment(this.comment);
    // An imported recipe is always private, is not linked to any public recipe (-1), and has id 0.
    data.setPrivate(true);
    data.setCopiedFromPublicRecipeId(-1L);
    // The field is public and may have been set to null. In that case the recipe gets no
    // ingredients.
    if (this.ingredients != null) {
      for (final NfcIngredientData ingredient : this.ingredients) {
        data.getIngredients().add(ingredient.toIngredientData());
      }
    }
    return data;
  }

}
