/*
 * Exports portion definitions, each tied to a food id, as semicolon-separated lines. beginExport
 * writes the column names, and writePortion writes the values of one converted row in the same
 * order.
 */
package app.backup;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import csv.AbstractCsvExporter;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter;
import org.calnenia.ccnf.common.io.database.converter.PortionConverter;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

public class PortionExporter extends AbstractCsvExporter {
	
	private static final IDatabaseEntryConverter converter = new PortionConverter();
	
	private final AppLocale locale;
	
	public PortionExporter(final Context ctx, final Handler handler, final String folder, final String fileName, final AppLocale locale) {
		super(ctx, handler, folder, fileName);
		this.locale = locale;
	}
	
	@Override
	protected String getExportName() {
		return "portion";
	}
	
	@Override
	protected void writeHeader() {
		// no header specification
	}

	@Override
	protected void beginExport() {
		write("#"); write(" ID"); write(";");
		write("foodId"); write(";");
		write("portionFactor"); write(";");
		write("predefinedUnit"); write(";");
		write("customUnit"); write(";");
		write("weightOrVolume"); write(";");
		writeLine("readOnly");
	}
	
	@Override
	protected void writeRecord(IIdProvider entry) {
		writePortion((Portion) entry);
	}
	
	@Override
	protected Portion createProvider(Cursor cursor) {
		// If the converter throws IllegalArgumentException, the result is null instead of an
		// exception.
		try {
			return (Portion) converter.convertCursorToEntry(cursor, locale);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
	
	protected void writePortion(final Portion portion) {
		write(String.valueOf(portion.getId())); write(";");
		write(String.valueOf(portion.getFoodId())); write(";");
		write(String.valueOf(portion.getPortionFactor())); write(";");
		// Only the id of the predefined unit is stored, and the unit object must be non-null here
		// since getId() is called on it. The free-text custom unit goes in the next column.
		write(String.valueOf(portion.getPredefinedPortionUnit().getId())); write(";");
		write(blankToSpace(sanitize(portion.getCustomUnit()))); write(";");
		write(String.valueOf(portion.getWeightOrVolume())); write(";");
		// The read-only flag becomes "1" or "0" and ends the line.
		writeLine((portion.isReadOnly()) ? "1" : "0");
	}

}
