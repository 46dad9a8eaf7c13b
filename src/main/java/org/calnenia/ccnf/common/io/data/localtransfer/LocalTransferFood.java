/*
 * Carries one food, its portions and its barcodes as a flat object with public fields, converting
 * in both directions between the domain types and this transfer form.
 * fromFoodAndPortionsAndBarcodes reads a Food field by field, each nutrient through its
 * FoodValueIndices slot, and converts each Portion through LocalTransferPortion. toFood,
 * toPortions and toBarcodes rebuild the domain objects from the fields. Enum-valued properties
 * travel as plain values: the amount type as its acronym and the alkali/acid rating as its int
 * value. They are mapped back with fallbacks when they don't resolve. Adding a nutrient needs a
 * field, a -1 default, a line in each direction and a matching index.
 */
package org.calnenia.ccnf.common.io.data.localtransfer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.ccnf.common.io.data.AlkaliAcid;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.Portion;

import textutil.AccentRemover;

/**
 * Local Transfer class for Food with Barcodes and Portions
 */
public class LocalTransferFood {

	/**
	 * Id of the source food; toFood hands it back through setId with true as the second argument.
	 */
	public long id;
	/**
	 * Both category ids default to -1 and are copied unchanged in both directions.
	 */
	public long categoryId;
	public long categoryId2;
	public String name;
	/**
	 * Holds the AmountType acronym, not the enum, so the field stays a plain string; toFood maps
	 * it back and uses GRAMS when the acronym is not resolved.
	 */
	public String amountType;
	/**
	 * Each nutrient double maps to one FoodValueIndices slot of Food; the constructor starts all
	 * of them at -1, so a value the sender never set arrives as -1.
	 */
	public double energy;
	public double carbs;
	public double iodine;
	public double protein;
	public double cholesterol;
	public double fat;
	public double pufas;
	/**
	 * Natrium aka sodium
	 */
	public double natrium;
	public double potassium;
	public double magnesium;
	public double calcium;
	public double fiber;
	public double iron;
	public double zinc;
	public double vitaminA;
	public double sugar;
	public double vitaminE;
	public double folicAcid;
	public double vitaminB1;
	public double vitaminB2;
	public double vitaminB6;
	public double vitaminC;
	public double water;
	public double sfas;
	public double mufas;
	public double transFat;
	public double vitaminB12;
	public double vitaminB3;
	public double alcohol;
	public double vitaminD;
	public double chlorine;
	public double phosphor;
	public double vitaminK;
	public double fructose;
	public double starch;
	public double vitaminB5;
	/**
	 * value of the {@link AlkaliAcid}
	 */
	public int alkaliAcid;
	/**
	 * Flags are copied one to one; unlike the nutrients they keep Java's default false in the
	 * constructor.
	 */
	public boolean isReviewed;
	public boolean isWwFlexException;
	public boolean isWwProPlusException;
	public String comment;
	public boolean isDeleted;
	public long uploadId;
	public String brand;
	public boolean isVegetarian;
	public boolean isVegan;
	public boolean isLactoseFree;
	public boolean isGlutenFree;
	public boolean isNaturalProduct;
	/**
	 * purine and oxalicAcid are nutrient values too, read and written through their
	 * FoodValueIndices slots like the ones above.
	 */
	public double purine;
	public double oxalicAcid;
	/**
	 * The constructor never leaves this null, but toPortions and toBarcodes still treat a null
	 * list as empty, since public fields can be overwritten.
	 */
	public List<LocalTransferPortion> portions;
	/**
	 * Barcodes travel as a list; toBarcodes turns them back into a set, so a repeated barcode
	 * collapses to one entry.
	 */
	public List<String> barcodes;

	/**
	 * constructor
	 */
	public LocalTransferFood() {
		super();
		this.categoryId = -1L;
		this.categoryId2 = -1L;
		this.name = "";
		// New objects default to grams, matching the fallback toFood uses for an unresolved
		// acronym.
		this.amountType = AmountType.GRAMS.getAcronym();
		this.energy = -1;
		this.carbs = -1;
		this.iodine = -1;
		this.protein = -1;
		this.cholesterol = -1;
		this.fat = -1;
		this.pufas = -1;
		this.natrium = -1;
		this.potassium = -1;
		this.magnesium = -1;
		this.calcium = -1;
		this.fiber = -1;
		this.iron = -1;
		this.zinc = -1;
		this.vitaminA = -1;
		this.sugar = -1;
		this.vitaminE = -1;
		this.folicAcid = -1;
		this.vitaminB1 = -1;
		this.vitaminB2 = -1;
		this.vitaminB6 = -1;
		this.vitaminC = -1;
		this.water = -1;
		this.sfas = -1;
		this.mufas = -1;
		this.transFat = -1;
		this.vitaminB12 = -1;
		this.vitaminB3 = -1;
		this.alcohol = -1;
		this.vitaminD = -1;
		this.chlorine = -1;
		this.phosphor = -1;
		this.vitaminK = -1;
		this.fructose = -1;
		this.starch = -1;
		this.vitaminB5 = -1;
		// The alkali/acid rating starts neutral rather than -1, since the int has to match an
		// AlkaliAcid value.
		this.alkaliAcid = AlkaliAcid.NEUTRAL.getValue();
		this.purine = -1;
		this.oxalicAcid = -1;

		// Both lists start empty so fromFoodAndPortionsAndBarcodes can append to them without null
		// checks.
		this.portions = new ArrayList<LocalTransferPortion>();
		this.barcodes = new ArrayList<String>();
	}
	
	/**
	 * Create a new LocalTransferFood data object from a Food, a Portion list and a Barcode set.
	 * @param f the food object
	 * @param pList the list of Portions, may be null
	 * @param bcSet set of Barcode Strings, may be null
	 * @return new LocalTransferFood object containing all given parameters.
	 */
	public static LocalTransferFood fromFoodAndPortionsAndBarcodes(final Food f, final List<Portion> pList, final Set<String> bcSet) {
		// f must not be null; every property below is overwritten from it, so only the two lists
		// keep their constructor state until filled.
		LocalTransferFood result = new LocalTransferFood();
		
		result.id = f.getId();
		result.categoryId = f.getCategoryId();
		result.categoryId2 = f.getCategoryId2();
		result.name = f.getName();
		// The amount type is dereferenced here, so a Food without one fails at this point; the
		// enum is stored as its acronym.
		result.amountType = f.getAmountType().getAcronym();
		result.energy = f.getValue(FoodValueIndices.INDEX_ENERGY);
		result.carbs = f.getValue(FoodValueIndices.INDEX_CARB);
		result.iodine = f.getValue(FoodValueIndices.INDEX_IODINE);
		result.protein = f.getValue(FoodValueIndices.INDEX_PROTEIN);
		result.cholesterol = f.getValue(FoodValueIndices.INDEX_CHOLESTEROL);
		result.fat = f.getValue(FoodValueIndices.INDEX_FAT);
		result.pufas = f.getValue(FoodValueIndices.INDEX_PUFA);
		result.natrium = f.getValue(FoodValueIndices.INDEX_NATRIUM);
		result.potassium = f.getValue(FoodValueIndices.INDEX_POTASSIUM);
		result.magnesium = f.getValue(FoodValueIndices.INDEX_MAGNESIUM);
		result.calcium = f.getValue(FoodValueIndices.INDEX_CALCIUM);
		result.fiber = f.getValue(FoodValueIndices.INDEX_FIBER);
		result.iron = f.getValue(FoodValueIndices.INDEX_IRON);
		result.zinc = f.getValue(FoodValueIndices.INDEX_ZINC);
		result.vitaminA = f.getValue(FoodValueIndices.INDEX_VITAMIN_A);
		result.sugar = f.getValue(FoodValueIndices.INDEX_SUGAR);
		result.vitaminE = f.getValue(FoodValueIndices.INDEX_VITAMIN_E);
		result.folicAcid = f.getValue(FoodValueIndices.INDEX_FOLIC_ACID);
		result.vitaminB1 = f.getValue(FoodValueIndices.INDEX_VITAMIN_B1);
		result.vitaminB2 = f.getValue(FoodValueIndices.INDEX_VITAMIN_B2);
		result.vitaminB6 = f.getValue(FoodValueIndices.INDEX_VITAMIN_B6);
		result.vitaminC = f.getValue(FoodValueIndices.INDEX_VITAMIN_C);
		result.water = f.getValue(FoodValueIndices.INDEX_WATER);
		result.sfas = f.getValue(FoodValueIndices.INDEX_SFA);
		result.mufas = f.getValue(FoodValueIndices.INDEX_MUFA);
		result.transFat = f.getValue(FoodValueIndices.INDEX_TRANS_FAT);
		result.vitaminB12 = f.getValue(FoodValueIndices.INDEX_VITAMIN_B12);
		result.vitaminB3 = f.getValue(FoodValueIndices.INDEX_VITAMIN_B3);
		result.alcohol = f.getValue(FoodValueIndices.INDEX_ALCOHOL);
		result.vitaminD = f.getValue(FoodValueIndices.INDEX_VITAMIN_D);
		result.chlorine = f.getValue(FoodValueIndices.INDEX_CHLORINE);
		result.phosphor = f.getValue(FoodValueIndices.INDEX_PHOSPHOR);
		result.vitaminK = f.getValue(FoodValueIndices.INDEX_VITAMIN_K);
		result.fructose = f.getValue(FoodValueIndices.INDEX_FRUCTOSE);
		result.starch = f.getValue(FoodValueIndices.INDEX_STARCH);
		result.vitaminB5 = f.getValue(FoodValueIndices.INDEX_VITAMIN_B5);
		result.oxalicAcid = f.getValue(FoodValueIndices.INDEX_OXALIC_ACID);
		// The rating is stored as its int value and mapped back in toFood through
		// AlkaliAcid.getForValue.
		result.alkaliAcid = f.getAlkaliAcid().getValue();
		result.isReviewed = f.isReviewed();
		result.isWwFlexException = f.isWwFlexException();
		result.isWwProPlusException = f.isWwProPlusException();
		result.comment = f.getComment();
		result.isDeleted = f.isDeleted();
		result.uploadId = f.getUploadId();
		result.brand = f.getBrand();
		result.isVegetarian = f.isVegetarian();
		result.isVegan = f.isVegan();
		result.isLactoseFree = f.isLactoseFree();
		result.isGlutenFree = f.isGlutenFree();
		result.isNaturalProduct = f.isNaturalProduct();
		result.purine = f.getValue(FoodValueIndices.INDEX_PURINE);
		
		// A null portion list leaves portions empty; each Portion is converted without its id and
		// food id, which LocalTransferPortion does not carry.
		if (pList != null) {
			for (Portion p : pList) {
				result.portions.add(LocalTransferPortion.fromPortion(p));
			}
		}
		// The set's iteration order decides the barcode order in the list; a null set leaves the
		// list empty.
		if (bcSet != null) {
			result.barcodes.addAll(bcSet);
		}
		
		return result;
	}
	
	/**
	 * Returns a new set on each call, empty when barcodes is null; for example the list ["a", "a",
	 * "b"] yields the set {"a", "b"}.
	 */
	public Set<String> toBarcodes() {
		final Set<String> result = new HashSet<String>();
		if (this.barcodes != null) {
			result.addAll(this.barcodes);
		}
		return result;
	}

	/**
	 * Builds a fresh Food from the fields and also derives the search forms of name and brand;
	 * portions and barcodes are not attached here and come from toPortions and toBarcodes.
	 */
	public Food toFood() {
		final Food result = new Food();
		
		result.setCategoryId(categoryId);
		result.setCategoryId2(categoryId2);
		result.setName(name);
		// Lower-casing uses the display locale of the device, so the derived search text for the
		// same name can differ between locales.
		Locale systemSpecificLocale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
		// A null name yields an empty search name, while a null brand yields a null search brand;
		// the plain name and brand are still set as given.
		result.setNameNoAccent(name == null ? "" : AccentRemover.removeAccents(name.toLowerCase(systemSpecificLocale))); 
		result.setBrandNoAccent(brand == null ? null : AccentRemover.removeAccents(brand.toLowerCase(systemSpecificLocale)));
		AmountType at = AmountType.getAmountTypeForAcronym(this.amountType);
		// An acronym that getAmountTypeForAcronym does not resolve falls back to grams instead of
		// leaving the amount type null.
		result.setAmountType(at == null ? AmountType.GRAMS : at);
		result.setValue(FoodValueIndices.INDEX_ENERGY, energy);
		result.setValue(FoodValueIndices.INDEX_CARB, carbs);
		result.setValue(FoodValueIndices.INDEX_IODINE, iodine);
		result.setValue(FoodValueIndices.INDEX_PROTEIN, protein);
		result.setValue(FoodValueIndices.INDEX_CHOLESTEROL, cholesterol);
		result.setValue(FoodValueIndices.INDEX_FAT, fat);
		result.setValue(FoodValueIndices.INDEX_PUFA, pufas);
		result.setValue(FoodValueIndices.INDEX_NATRIUM, natrium);
		result.setValue(FoodValueIndices.INDEX_POTASSIUM, potassium);
		result.setValue(FoodValueIndices.INDEX_MAGNESIUM, magnesium);
		result.setValue(FoodValueIndices.INDEX_CALCIUM, calcium);
		result.setValue(FoodValueIndices.INDEX_FIBER, fiber);
		result.setValue(FoodValueIndices.INDEX_IRON, iron);
		result.setValue(FoodValueIndices.INDEX_ZINC, zinc);
		result.setValue(FoodValueIndices.INDEX_VITAMIN_A, vitaminA);
		result.setValue(FoodValueIndices.INDEX_SUGAR, sugar);
		result.setValue(FoodValueIndices.INDEX_VITAMIN_E, vitaminE);
		result.setValue(FoodValueIndices.INDEX_FOLIC_ACID, folicAcid);
		result.setValue(FoodValueIndices.INDEX_VITAMIN_B1, vitaminB1);
		result.setValue(FoodValueIndices.INDEX_VITAMIN_B2, vitaminB2);
		result.setValue(FoodValueIndices.INDEX_VITAMIN_B6, vitaminB6);
		result.setValue(FoodValueIndices.INDEX_VITAMIN_C, vitaminC);
		result.setValue(FoodValueIndices.INDEX_WATER, water);
		result.setValue(FoodValueIndices.INDEX_SFA, sfas);
		result.setValue(FoodValueIndices.INDEX_MUFA, mufas);
		result.setValue(FoodValueIndices.INDEX_TRANS_FAT, transFat);
		result.setValue(FoodValueIndices.INDEX_VITAMIN_B12, vitaminB12);
		result.setValue(FoodValueIndices.INDEX_VITAMIN_B3, vitaminB3);
		result.setValue(FoodValueIndices.INDEX_ALCOHOL, alcohol);
		result.setValue(FoodValueIndices.INDEX_VITAMIN_D, vitaminD);
		result.setValue(FoodValueIndices.INDEX_CHLORINE, chlorine);
		result.setValue(FoodValueIndices.INDEX_PHOSPHOR, phosphor);
		result.setValue(FoodValueIndices.INDEX_VITAMIN_K, vitaminK);
		result.setValue(FoodValueIndices.INDEX_FRUCTOSE, fructose);
		result.setValue(FoodValueIndices.INDEX_STARCH, starch);
		result.setValue(FoodValueIndices.INDEX_VITAMIN_B5, vitaminB5);
		result.setValue(FoodValueIndices.INDEX_OXALIC_ACID, oxalicAcid);
		AlkaliAcid a = AlkaliAcid.getForValue(this.alkaliAcid);
		// An int that matches no AlkaliAcid value becomes NEUTRAL, the same default the
		// constructor uses.
		result.setAlkaliAcid(a == null ? AlkaliAcid.NEUTRAL : a);
		result.setIsReviewed(isReviewed);
		result.setWwFlexException(isWwFlexException);
		result.setWwProPlusException(isWwProPlusException);
		result.setComment(comment);
		result.setDeleted(isDeleted);
		result.setUploadId(uploadId);
		result.setBrand(brand);
		result.setVegetarian(isVegetarian);
		result.setVegan(isVegan);
		result.setLactoseFree(isLactoseFree);
		result.setGlutenFree(isGlutenFree);
		result.setNaturalProduct(isNaturalProduct);
		result.setValue(FoodValueIndices.INDEX_PURINE, purine);

		// set ID
		result.setId(this.id, true);

		return result;
	}

	/**
	 * Returns a new list, empty when portions is null. Each Portion comes back with id and food id
	 * 0, read-only off and external id -1, so the caller has to set the food id.
	 */
	public List<Portion> toPortions() {
		List<Portion> result = new ArrayList<Portion>();
		if (this.portions != null) {
			for (LocalTransferPortion lp : this.portions) {
				result.add(lp.toPortion());
			}
		}
		return result;
	}
}
