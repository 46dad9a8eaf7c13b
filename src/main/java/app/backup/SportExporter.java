/*
 * Exports sport entries as semicolon-separated lines. beginExport writes the column names, then
 * each cursor row converted by SportConverter becomes a Sport. writeSport writes its values in the
 * same order, ending with three further category ids.
 */
package app.backup;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import csv.AbstractCsvExporter;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter;
import org.calnenia.ccnf.common.io.database.converter.SportConverter;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

public class SportExporter extends AbstractCsvExporter {
	
	private static final IDatabaseEntryConverter converter = new SportConverter();
	
	private final AppLocale locale;
	
	public SportExporter(final Context ctx, final Handler handler, final String folder, final String fileName, final AppLocale locale) {
		super(ctx, handler, folder, fileName);
		this.locale = locale;
	}
	
	@Override
	protected String getExportName() {
		return "sport";
	}
	
	@Override
	protected void writeHeader() {
		// no header specification
	}

	@Override
	protected void beginExport() {
		// header specification
		write("#"); write(" ID"); write(";");
		write("category"); write(";");
		write("name"); write(";");
		write("met"); write(";");
		write("kcalPerHour"); write(";");
		write("displayDistance"); write(";");
		write("deleted"); write(";");
		write("description"); write(";");
		write("category2"); write(";");
		write("category3"); write(";");
		writeLine("category4");
	}
	
	@Override
	protected void writeRecord(IIdProvider entry) {
		// Casts to Sport, so any other entry type throws ClassCastException.
		writeSport((Sport) entry);
	}
	
	@Override
	protected Sport createProvider(Cursor cursor) {
		// A row the converter rejects with IllegalArgumentException gives null.
		try {
			return (Sport) converter.convertCursorToEntry(cursor, locale);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
	
	/**
	 * The text fields name and description pass through sanitize and then blankToSpace; numbers
	 * are written with String.valueOf.
	 */
	protected void writeSport(final Sport sport) {
		write(String.valueOf(sport.getId())); write(";");
		write(String.valueOf(sport.getCategoryId())); write(";");
		write(blankToSpace(sanitize(sport.getName()))); write(";");
		write(String.valueOf(sport.getMet())); write(";");
		write(String.valueOf(sport.getKcalPerHour())); write(";");
		// Both flags, training distance display and deleted, are written as "1" or "0".
		write(sport.isDisplayTrainingDistance() ? "1" : "0"); write(";");
		write(sport.isDeleted() ? "1" : "0"); write(";");
        write(blankToSpace(sanitize(sport.getDescription()))); write(";");
        // The second to fourth category ids follow the description; the first category id sits in
        // the second column.
        write(String.valueOf(sport.getCategoryId2())); write(";");
        write(String.valueOf(sport.getCategoryId3())); write(";");
        writeLine(String.valueOf(sport.getCategoryId4()));
    }

}
