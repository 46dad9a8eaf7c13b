/*
 * Exports recipe data as semicolon-separated lines. A column-name line comes first, then one line
 * per converted row with name, portion count, amount type, comment and flags, in the order
 * beginExport lists them.
 */
package app.backup;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import csv.AbstractCsvExporter;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter;
import org.calnenia.ccnf.common.io.database.converter.RecipeDataConverter;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

public class RecipeDataExporter extends AbstractCsvExporter {
	
	private static final IDatabaseEntryConverter converter = new RecipeDataConverter();
	
	private final AppLocale locale;
	
	public RecipeDataExporter(final Context ctx, final Handler handler, final String folder, final String fileName, final AppLocale locale) {
		super(ctx, handler, folder, fileName);
		this.locale = locale;
	}
	
	@Override
	protected String getExportName() {
		return "recipedata";
	}
	
	@Override
	protected void writeHeader() {
		// no header specification
	}

	@Override
	protected void beginExport() {
		write("#"); write(" foodId"); write(";");
		write("waterReduction"); write(";");
		write("name"); write(";");
		write("numPortions"); write(";");
		write("amountType"); write(";");
		write("comment"); write(";");
		write("private"); write(";");
		writeLine("copiedFromPublicRecipeId");
	}
	
	@Override
	protected void writeRecord(IIdProvider entry) {
		writeRecipeData((RecipeData) entry);
	}
	
	/**
	 * IllegalArgumentException from the converter yields null instead of an exception.
	 */
	@Override
	protected RecipeData createProvider(Cursor cursor) {
		try {
			return (RecipeData) converter.convertCursorToEntry(cursor, locale);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
	
	protected void writeRecipeData(final RecipeData recipe) {
		// The recipe's own id fills the column headed foodId.
		write(String.valueOf(recipe.getId())); write(";");
		write(String.valueOf(recipe.getWaterReduction())); write(";");
		write(blankToSpace(sanitize(recipe.getName()))); write(";");
		write(String.valueOf(recipe.getNumberOfPortions())); write(";");
		// A missing amount type is written as a single space; otherwise its acronym is written.
		write((recipe.getAmountType() == null) ? " " : recipe.getAmountType().getAcronym()); write(";");
		write(blankToSpace(sanitize(recipe.getComment()))); write(";");
		// isPrivate is turned into the int 1 or 0 and then written through String.valueOf.
		write(String.valueOf(recipe.isPrivate() ? 1 : 0)); write(";");
		// The id of the public recipe this one was copied from ends the line.
		writeLine(String.valueOf(recipe.getCopiedFromPublicRecipeId()));
	}

}
