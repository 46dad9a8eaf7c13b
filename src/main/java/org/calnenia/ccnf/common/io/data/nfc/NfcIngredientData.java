package org.calnenia.ccnf.common.io.data.nfc;

import org.calnenia.ccnf.common.io.data.IngredientData;

/**
 * Sub-class of {@link NfcRecipeData}.
 */
public class NfcIngredientData {

  /**
   * A value of -1 means the food id or amount was never filled in from an IngredientData.
   */
  public long foodId = -1L;

  public double amount = -1D;

  public String comment = "";

  /**
   * Creates an {@link NfcIngredientData} from an {@link IngredientData}.
   *
   * @param data
   *          the {@link IngredientData} object to wrap
   * @return the created {@link NfcIngredientData}, or <code>null</code> if the {@link IngredientData} is <code>null</code>
   */
  public static NfcIngredientData fromIngredientData(final IngredientData data) {
    if (data == null) {
      return null;
    }
    final NfcIngredientData instance = new NfcIngredientData();
    instance.foodId = data.getFoodId();
    instance.amount = data.getAmount();
    instance.comment = data.getComment();
    return instance;
  }

  /**
   * Converts the {@link NfcIngredientData} into an {@link IngredientData}.
   *
   * @return the wrapped {@link IngredientData}
   */
  public IngredientData toIngredientData() {
    final IngredientData data = new IngredientData();
    // Stored ids are never carried over. The rebuilt ingredient has id 0, recipe id 0 and external
    // id -1, whatever the source held.
    data.setId(0L);
    data.setRecipeId(0L);
    data.setFoodId(this.foodId);
    data.setAmount(this.amount);
    data.setExternalId(-1L);
    data.setComment(this.comment);
    return data;
  }

}
