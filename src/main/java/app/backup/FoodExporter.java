/*
 * Writes the food table as semicolon-separated text. beginExport emits one column-name line
 * starting with "# ID". Each database row is then turned into a Food by createProvider and written
 * as one line by writeRecord through writeFood. The order of names in beginExport and the order of
 * values in writeFood together define the file layout, so a column added, removed or moved in one
 * must be changed at the same position in the other. Most values come from Food.getValue with a
 * FoodValueIndices constant; a few columns get fixed text instead of food data.
 */
package app.backup;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import csv.AbstractCsvExporter;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.database.converter.FoodConverter;
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

public class FoodExporter extends AbstractCsvExporter {
	
	/**
	 * One converter instance is shared by every FoodExporter, since it is static; it turns a
	 * cursor row into a Food using the locale passed along with the row.
	 */
	private static final IDatabaseEntryConverter converter = new FoodConverter();
	
	/**
	 * Locale handed to the converter for every row; it is set once in the constructor.
	 */
	private final AppLocale locale;
	
	public FoodExporter(final Context ctx, final Handler handler, final String folder, final String fileName, final AppLocale locale) {
		super(ctx, handler, folder, fileName);
		this.locale = locale;
	}
	
	@Override
	protected String getExportName() {
		return "food";
	}
	
	@Override
	protected void writeHeader() {
		// no header specification
	}

	/**
	 * Each column name is followed by ";" except the last, which writeLine ends; the name at each
	 * position labels the value writeFood writes at the same position.
	 */
	@Override
	protected void beginExport() {
		write("#"); write(" ID"); write(";");
		write("category"); write(";");
		write("name"); write(";");
		write("unit"); write(";");
		write("water"); write(";");
		write("kcal"); write(";");
		write("carb"); write(";");
		write("iodine"); write(";");
		write("protein"); write(";");
		write("cholesterol"); write(";");
		write("fat"); write(";");
		write("PUFAs"); write(";");
		write("natrium"); write(";");
		write("potassium"); write(";");
		write("magnesium"); write(";");
		write("calcium"); write(";");
		write("iron"); write(";");
		write("zinc"); write(";");
		write("vitaminA"); write(";");
		write("vitaminE"); write(";");
		write("folicAcid"); write(";");
		write("vitaminB1"); write(";");
		write("vitaminB2"); write(";");
		write("vitaminB6"); write(";");
		write("vitaminC"); write(";");
		write("alkaliAcid"); write(";");
		write("GLYX"); write(";");
		write("smallPortion"); write(";");
		write("normalPortion"); write(";");
		write("hugePortion"); write(";");
		write("fiber"); write(";");
		write("sugar"); write(";");
		write("SFAs"); write(";");
		write("MUFAs"); write(";");
		write("transFat"); write(";");
		write("vitaminB12"); write(";");
        write("vitaminB3"); write(";");
        write("alcohol"); write(";");
        write("category2"); write(";");
        write("wwException"); write(";");
        write("comment"); write(";");
        write("origID"); write(";");
        write("deleted"); write(";");
        write("storageTimeoutDate"); write(";");
        write("uploadId"); write(";");
        write("vitaminD"); write(";");
        write("isVirtualFromRecipe"); write(";");
        write("sulfur"); write(";");
        write("manganese"); write(";");
        write("chlorine"); write(";");
        write("fluorine"); write(";");
        write("phosphor"); write(";");
        write("brand"); write(";");
        write("vitaminK"); write(";");
        write("fructose"); write(";");
        write("starch"); write(";");
        write("vitaminB5"); write(";");
        write("vegetarianVegan"); write(";");
        write("lactosefree"); write(";");
        write("glutenfree"); write(";");
        write("naturalproduct"); write(";");
        write("purine"); write(";");
        writeLine("oxalicAcid");
	}
	
	/**
	 * Casts to Food, so any other entry type throws ClassCastException here.
	 */
	@Override
	protected void writeRecord(IIdProvider entry) {
		writeFood((Food) entry);
	}
	
	/**
	 * When the converter rejects the row with IllegalArgumentException, this returns null instead
	 * of propagating it; other exceptions pass through.
	 */
	@Override
	protected Food createProvider(Cursor cursor) {
		try {
			return (Food) converter.convertCursorToEntry(cursor, locale);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Writes one Food as a single line: every value is followed by ";" and the last one, oxalic
	 * acid, is ended by writeLine. Numbers go through String.valueOf, so doubles appear like
	 * "12.5" and whole doubles like "3.0".
	 */
	protected void writeFood(final Food food) {
		write(String.valueOf(food.getId())); write(";");
		write(String.valueOf(food.getCategoryId())); write(";");
		// Free text goes through sanitize and then blankToSpace before it is written, as do the
		// comment and brand below.
		write(blankToSpace(sanitize(food.getName()))); write(";");
		write(food.getAmountType().getAcronym()); write(";");
		write(String.valueOf(food.getValue(FoodValueIndices.INDEX_WATER))); write(";");
		// Negative energy is written as zero: a stored -1.0 becomes "0.0", while 250.0 stays
		// "250.0". Only this column is clamped; other negative values are written as they are.
		double kcal = food.getValue(FoodValueIndices.INDEX_ENERGY); if (kcal < 0) kcal = 0;
        write(String.valueOf(kcal)); write(";");
		write(String.valueOf(food.getValue(FoodValueIndices.INDEX_CARB))); write(";");
		write(String.valueOf(food.getValue(FoodValueIndices.INDEX_IODINE))); write(";");
		write(String.valueOf(food.getValue(FoodValueIndices.INDEX_PROTEIN))); write(";");
		write(String.valueOf(food.getValue(FoodValueIndices.INDEX_CHOLESTEROL))); write(";");
		write(String.valueOf(food.getValue(FoodValueIndices.INDEX_FAT))); write(";");
		write(String.valueOf(food.getValue(FoodValueIndices.INDEX_PUFA))); write(";");
		write(String.valueOf(food.getValue(FoodValueIndices.INDEX_NATRIUM))); write(";");
		write(String.valueOf(food.getValue(FoodValueIndices.INDEX_POTASSIUM))); write(";");
		write(String.valueOf(food.getValue(FoodValueIndices.INDEX_MAGNESIUM))); write(";");
		write(String.valueOf(food.getValue(FoodValueIndices.INDEX_CALCIUM))); write(";");
		write(String.valueOf(food.getValue(FoodValueIndices.INDEX_IRON))); write(";");
		write(String.valueOf(food.getValue(FoodValueIndices.INDEX_ZINC))); write(";");
		write(String.valueOf(food.getValue(FoodValueIndices.INDEX_VITAMIN_A))); write(";");
		write(String.valueOf(food.getValue(FoodValueIndices.INDEX_VITAMIN_E))); write(";");
		write(String.valueOf(food.getValue(FoodValueIndices.INDEX_FOLIC_ACID))); write(";");
		write(String.valueOf(food.getValue(FoodValueIndices.INDEX_VITAMIN_B1))); write(";");
		write(String.valueOf(food.getValue(FoodValueIndices.INDEX_VITAMIN_B2))); write(";");
		write(String.valueOf(food.getValue(FoodValueIndices.INDEX_VITAMIN_B6))); write(";");
		write(String.valueOf(food.getValue(FoodValueIndices.INDEX_VITAMIN_C))); write(";");
		// The alkaliAcid column takes the value of the food's alkali-acid object rather than a
		// getValue index.
		write(String.valueOf(food.getAlkaliAcid().getValue())); write(";");
		// The GLYX column always gets "0", and the three portion columns after it always get
		// "-1.0", whatever the food holds.
		write("0"); write(";");
		write("-1.0"); write(";");
		write("-1.0"); write(";");
		write("-1.0"); write(";");
		write(String.valueOf(food.getValue(FoodValueIndices.INDEX_FIBER))); write(";");
		write(String.valueOf(food.getValue(FoodValueIndices.INDEX_SUGAR))); write(";");
		write(String.valueOf(food.getValue(FoodValueIndices.INDEX_SFA))); write(";");
		write(String.valueOf(food.getValue(FoodValueIndices.INDEX_MUFA))); write(";");
		write(String.valueOf(food.getValue(FoodValueIndices.INDEX_TRANS_FAT))); write(";");
		write(String.valueOf(food.getValue(FoodValueIndices.INDEX_VITAMIN_B12))); write(";");
		write(String.valueOf(food.getValue(FoodValueIndices.INDEX_VITAMIN_B3))); write(";");
		write(String.valueOf(food.getValue(FoodValueIndices.INDEX_ALCOHOL))); write(";");
		write(String.valueOf(food.getCategoryId2())); write(";");
        // Flags are written as "1" for true and "0" for false.
        write(food.isWwProPlusException() ? "1" : "0"); write(";");
        write(blankToSpace(sanitize(food.getComment()))); write(";");
        // The column headed origID holds the food's copied id.
        write(String.valueOf(food.getCopiedId())); write(";");
        write(food.isDeleted() ? "1" : "0"); write(";");
        write(String.valueOf(food.getStorageTimeoutDate())); write(";");
        write(String.valueOf(food.getUploadId())); write(";");
        write(String.valueOf(food.getValue(FoodValueIndices.INDEX_VITAMIN_D))); write(";");
        write(food.isVirtualFromRecipe() ? "1" : "0"); write(";");
        // The sulfur and manganese columns get the fixed text "-1", as does fluorine below;
        // chlorine and phosphor around them come from the food.
        write("-1"); write(";");
        write("-1"); write(";");
        write(String.valueOf(food.getValue(FoodValueIndices.INDEX_CHLORINE))); write(";");
        write("-1"); write(";");
        write(String.valueOf(food.getValue(FoodValueIndices.INDEX_PHOSPHOR))); write(";");
        write(blankToSpace(sanitize(food.getBrand()))); write(";");
        write(String.valueOf(food.getValue(FoodValueIndices.INDEX_VITAMIN_K))); write(";");
        write(String.valueOf(food.getValue(FoodValueIndices.INDEX_FRUCTOSE))); write(";");
        write(String.valueOf(food.getValue(FoodValueIndices.INDEX_STARCH))); write(";");
        write(String.valueOf(food.getValue(FoodValueIndices.INDEX_VITAMIN_B5))); write(";");
        // One column encodes two flags. Vegan is checked first, so a food that is both vegan and
        // vegetarian writes "2", vegetarian only writes "1", and neither writes "0".
        write(food.isVegan() ? "2" : food.isVegetarian() ? "1" : "0"); write(";");
        write(food.isLactoseFree() ? "1" : "0"); write(";");
        write(food.isGlutenFree() ? "1" : "0"); write(";");
        write(food.isNaturalProduct() ? "1" : "0"); write(";");
        write(String.valueOf(food.getValue(FoodValueIndices.INDEX_PURINE))); write(";");
        writeLine(String.valueOf(food.getValue(FoodValueIndices.INDEX_OXALIC_ACID)));
    }

}
