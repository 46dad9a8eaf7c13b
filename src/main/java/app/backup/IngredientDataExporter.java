/*
 * Exports ingredient rows, each linking a recipe id to a food id with an amount, as
 * semicolon-separated lines under a single column-name line. Rows come from the cursor through
 * IngredientDataConverter and are written by writeIngredientData in the column order beginExport
 * declares.
 */
package app.backup;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import csv.AbstractCsvExporter;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.ccnf.common.io.data.IngredientData;
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter;
import org.calnenia.ccnf.common.io.database.converter.IngredientDataConverter;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

public class IngredientDataExporter extends AbstractCsvExporter {
	
	private static final IDatabaseEntryConverter converter = new IngredientDataConverter();
	
	private final AppLocale locale;
	
	public IngredientDataExporter(final Context ctx, final Handler handler, final String folder, final String fileName, final AppLocale locale) {
		super(ctx, handler, folder, fileName);
		this.locale = locale;
	}
	
	@Override
	protected String getExportName() {
		return "ingredientdata";
	}
	
	@Override
	protected void writeHeader() {
		// no header specification
	}

	@Override
	protected void beginExport() {
		write("#"); write(" ID"); write(";");
		write("recipeId"); write(";");
		write("foodId"); write(";");
		write("amount"); write(";");
		write("externalId"); write(";");
		write("comment"); write(";");
		writeLine("isVirtualFood");
	}
	
	@Override
	protected void writeRecord(IIdProvider entry) {
		// Casts to IngredientData, so any other entry type throws ClassCastException.
		writeIngredientData((IngredientData) entry);
	}
	
	/**
	 * A row the converter rejects with IllegalArgumentException yields null rather than an
	 * exception.
	 */
	@Override
	protected IngredientData createProvider(Cursor cursor) {
		try {
			return (IngredientData) converter.convertCursorToEntry(cursor, locale);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
	
	protected void writeIngredientData(final IngredientData ingredientData) {
		write(String.valueOf(ingredientData.getId())); write(";");
		write(String.valueOf(ingredientData.getRecipeId())); write(";");
		write(String.valueOf(ingredientData.getFoodId())); write(";");
		write(String.valueOf(ingredientData.getAmount())); write(";");
		write(String.valueOf(ingredientData.getExternalId())); write(";");
		write(sanitize(blankToSpace(ingredientData.getComment()))); write(";");
		// isVirtualFood goes through String.valueOf(boolean), so this column holds "true" or
		// "false", not the "1"/"0" used for flags in the other exporters.
		writeLine(String.valueOf(ingredientData.isVirtualFood()));
	}

}
