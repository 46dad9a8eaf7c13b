/*
 * A flat object with public fields that carries one food and its portions. fromFoodAndPortions
 * copies a Food and its Portion list into it; toFood and toPortions rebuild them as two separate
 * results. Enums are held in primitive form: the amount type as its acronym string and the
 * alkali/acid value as an int. Unknown values fall back to grams and neutral when read back. Each
 * nutrient field pairs with one FoodValueIndices slot in both directions.
 */
package org.calnenia.ccnf.common.io.data.nfc;

import static org.calnenia.ccnf.common.io.data.FoodValueIndices.*;

import java.util.ArrayList;
import java.util.List;

import org.calnenia.ccnf.common.io.data.AlkaliAcid;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.Portion;

public class NfcFood {

    public long id;
    /**
     * Both category ids default to -1 when not filled from a Food.
     */
    public long categoryId = -1L;
    public long categoryId2 = -1L;
    public String name = "";
    /**
     * Acronym string form of AmountType; toFood maps it back.
     */
    public String amountType = AmountType.GRAMS.getAcronym();
    /**
     * Every nutrient value starts at -1.0 and is copied to and from the Food slot of the matching
     * index.
     */
    public double energy = -1.0;
    public double carbs = -1.0;
    public double iodine = -1.0;
    public double protein = -1.0;
    public double cholesterol = -1.0;
    public double fat = -1.0;
    public double pufas = -1.0;
    public double natrium = -1.0;
    public double potassium = -1.0;
    public double magnesium = -1.0;
    public double calcium = -1.0;
    public double fiber = -1.0;
    public double iron = -1.0;
    public double zinc = -1.0;
    public double vitaminA = -1.0;
    public double sugar = -1.0;
    public double vitaminE = -1.0;
    public double folicAcid = -1.0;
    public double vitaminB1 = -1.0;
    public double vitaminB2 = -1.0;
    public double vitaminB6 = -1.0;
    public double vitaminC = -1.0;
    public double water = -1.0;
    public double sfas = -1.0;
    public double mufas = -1.0;
    public double transFat = -1.0;
    public double vitaminB12 = -1.0;
    public double vitaminB3 = -1.0;
    public double alcohol = -1.0;
    public double vitaminD = -1.0;
    public double chlorine = -1.0;
    public double phosphor = -1.0;
    public double vitaminK = -1.0;
    public double fructose = -1.0;
    public double starch = -1.0;
    public double vitaminB5 = -1.0;
    /**
     * Int form of AlkaliAcid, neutral by default.
     */
    public int alkaliAcid = AlkaliAcid.NEUTRAL.getValue();
    public boolean isReviewed;
    public boolean isWwFlexException;
    public boolean isWwProPlusException;
    public String comment;
    public boolean isDeleted;
    public String brand;
    public boolean isVegetarian;
    public boolean isVegan;
    public boolean isLactoseFree;
    public boolean isGlutenFree;
    public boolean isNaturalProduct;
    public double purine = -1.0;
    /**
     * Starts empty; toPortions also tolerates it being set to null.
     */
    public List<NfcPortion> portions = new ArrayList<>();

    /**
     * Returns null for a null food. A null portion list gives an empty list, and otherwise each
     * portion is converted in list order.
     */
    public static NfcFood fromFoodAndPortions(final Food food, final List<Portion> portions) {
        if (food == null) {
            return null;
        }
        final NfcFood result = new NfcFood();
        result.id = food.getId();
        result.categoryId = food.getCategoryId();
        result.categoryId2 = food.getCategoryId2();
        result.name = food.getName();
        result.amountType = food.getAmountType().getAcronym();
        // Each field reads one index. toFood must write the same field back to the same index, or
        // a round trip would shift values between nutrients.
        result.energy = food.getValue(FoodValueIndices.INDEX_ENERGY);
        result.carbs = food.getValue(FoodValueIndices.INDEX_CARB);
        result.iodine = food.getValue(FoodValueIndices.INDEX_IODINE);
        result.protein = food.getValue(FoodValueIndices.INDEX_PROTEIN);
        result.cholesterol = food.getValue(FoodValueIndices.INDEX_CHOLESTEROL);
        result.fat = food.getValue(FoodValueIndices.INDEX_FAT);
        result.pufas = food.getValue(FoodValueIndices.INDEX_PUFA);
        result.natrium = food.getValue(FoodValueIndices.INDEX_NATRIUM);
        result.potassium = food.getValue(FoodValueIndices.INDEX_POTASSIUM);
        result.magnesium = food.getValue(FoodValueIndices.INDEX_MAGNESIUM);
        result.calcium = food.getValue(FoodValueIndices.INDEX_CALCIUM);
        result.fiber = food.getValue(FoodValueIndices.INDEX_FIBER);
        result.iron = food.getValue(FoodValueIndices.INDEX_IRON);
        result.zinc = food.getValue(FoodValueIndices.INDEX_ZINC);
        result.vitaminA = food.getValue(FoodValueIndices.INDEX_VITAMIN_A);
        result.sugar = food.getValue(FoodValueIndices.INDEX_SUGAR);
        result.vitaminE = food.getValue(FoodValueIndices.INDEX_VITAMIN_E);
        result.folicAcid = food.getValue(FoodValueIndices.INDEX_FOLIC_ACID);
        result.vitaminB1 = food.getValue(FoodValueIndices.INDEX_VITAMIN_B1);
        result.vitaminB2 = food.getValue(FoodValueIndices.INDEX_VITAMIN_B2);
        result.vitaminB6 = food.getValue(FoodValueIndices.INDEX_VITAMIN_B6);
        result.vitaminC = food.getValue(FoodValueIndices.INDEX_VITAMIN_C);
        result.water = food.getValue(FoodValueIndices.INDEX_WATER);
        result.sfas = food.getValue(FoodValueIndices.INDEX_SFA);
        result.mufas = food.getValue(FoodValueIndices.INDEX_MUFA);
        result.transFat = food.getValue(FoodValueIndices.INDEX_TRANS_FAT);
        result.vitaminB12 = food.getValue(FoodValueIndices.INDEX_VITAMIN_B12);
        result.vitaminB3 = food.getValue(FoodValueIndices.INDEX_VITAMIN_B3);
        result.alcohol = food.getValue(FoodValueIndices.INDEX_ALCOHOL);
        result.vitaminD = food.getValue(FoodValueIndices.INDEX_VITAMIN_D);
        result.chlorine = food.getValue(FoodValueIndices.INDEX_CHLORINE);
        result.phosphor = food.getValue(FoodValueIndices.INDEX_PHOSPHOR);
        result.vitaminK = food.getValue(FoodValueIndices.INDEX_VITAMIN_K);
        result.fructose = food.getValue(FoodValueIndices.INDEX_FRUCTOSE);
        result.starch = food.getValue(FoodValueIndices.INDEX_STARCH);
        result.vitaminB5 = food.getValue(FoodValueIndices.INDEX_VITAMIN_B5);
        result.alkaliAcid = food.getAlkaliAcid().getValue();
        result.isReviewed = food.isReviewed();
        result.isWwFlexException = food.isWwFlexException();
        result.isWwProPlusException = food.isWwProPlusException();
        result.comment = food.getComment();
        result.isDeleted = food.isDeleted();
        result.brand = food.getBrand();
        result.isVegetarian = food.isVegetarian();
        result.isVegan = food.isVegan();
        result.isLactoseFree = food.isLactoseFree();
        result.isGlutenFree = food.isGlutenFree();
        result.isNaturalProduct = food.isNaturalProduct();
        // Purine uses the statically imported index, the same constant toFood writes.
        result.purine = food.getValue(INDEX_PURINE);
        if (portions != null) {
            for (final Portion p : portions) {
                result.portions.add(NfcPortion.fromPortion(p));
            }
        }
        return result;
    }

    /**
     * Builds a new Food from these fields; portions are not included, so use toPortions for them.
     */
    public Food toFood() {
        final Food food = new Food();
        food.setCategoryId(this.categoryId);
        food.setCategoryId2(this.categoryId2);
        food.setName(this.name);
        // An unknown or null-mapped acronym falls back to grams, so any unrecognized acronym
        // yields GRAMS instead of a null amount type.
        AmountType at = AmountType.getAmountTypeForAcronym(this.amountType);
        if (at == null) {
            at = AmountType.GRAMS;
        }
        food.setAmountType(at);
        food.setValue(INDEX_ENERGY, this.energy);
        food.setValue(INDEX_CARB, this.carbs);
        food.setValue(INDEX_IODINE, this.iodine);
        food.setValue(INDEX_PROTEIN, this.protein);
        food.setValue(INDEX_CHOLESTEROL, this.cholesterol);
        food.setValue(INDEX_FAT, this.fat);
        food.setValue(INDEX_PUFA, this.pufas);
        food.setValue(INDEX_NATRIUM, this.natrium);
        food.setValue(INDEX_POTASSIUM, this.potassium);
        food.setValue(INDEX_MAGNESIUM, this.magnesium);
        food.setValue(INDEX_CALCIUM, this.calcium);
        food.setValue(INDEX_FIBER, this.fiber);
        food.setValue(INDEX_IRON, this.iron);
        food.setValue(INDEX_ZINC, this.zinc);
        food.setValue(INDEX_VITAMIN_A, this.vitaminA);
        food.setValue(INDEX_SUGAR, this.sugar);
        food.setValue(INDEX_VITAMIN_E, this.vitaminE);
        food.setValue(INDEX_FOLIC_ACID, this.folicAcid);
        food.setValue(INDEX_VITAMIN_B1, this.vitaminB1);
        food.setValue(INDEX_VITAMIN_B2, this.vitaminB2);
        food.setValue(INDEX_VITAMIN_B6, this.vitaminB6);
        food.setValue(INDEX_VITAMIN_C, this.vitaminC);
        food.setValue(INDEX_WATER, this.water);
        food.setValue(INDEX_SFA, this.sfas);
        food.setValue(INDEX_MUFA, this.mufas);
        food.setValue(INDEX_TRANS_FAT, this.transFat);
        food.setValue(INDEX_VITAMIN_B12, this.vitaminB12);
        food.setValue(INDEX_VITAMIN_B3, this.vitaminB3);
        food.setValue(INDEX_ALCOHOL, this.alcohol);
        food.setValue(INDEX_VITAMIN_D, this.vitaminD);
        food.setValue(INDEX_CHLORINE, this.chlorine);
        food.setValue(INDEX_PHOSPHOR, this.phosphor);
        food.setValue(INDEX_VITAMIN_K, this.vitaminK);
        food.setValue(INDEX_FRUCTOSE, this.fructose);
        food.setValue(INDEX_STARCH, this.starch);
        food.setValue(INDEX_VITAMIN_B5, this.vitaminB5);
        // An int with no matching AlkaliAcid becomes NEUTRAL.
        AlkaliAcid aa = AlkaliAcid.getForValue(this.alkaliAcid);
        if (aa == null) {
            aa = AlkaliAcid.NEUTRAL;
        }
        food.setAlkaliAcid(aa);
        food.setIsReviewed(this.isReviewed);
        food.setWwFlexException(this.isWwFlexException);
        food.setWwProPlusException(this.isWwProPlusException);
        food.setComment(this.comment);
        food.setDeleted(this.isDeleted);
        food.setBrand(this.brand);
        food.setVegetarian(this.isVegetarian);
        food.setVegan(this.isVegan);
        food.setLactoseFree(this.isLactoseFree);
        food.setGlutenFree(this.isGlutenFree);
        food.setNaturalProduct(this.isNaturalProduct);
        food.setValue(INDEX_PURINE, this.purine);
        food.setId(this.id, true);
        return food;
    }

    /**
     * Always returns a new list, empty when portions is null or empty, with each entry converted
     * in order.
     */
    public List<Portion> toPortions() {
        final List<Portion> result = new ArrayList<>();
        if (this.portions != null) {
            for (final NfcPortion p : this.portions) {
                result.add(p.toPortion());
            }
        }
        return result;
    }
}
