/*
 * Exports preference values as lines holding the key, the runtime class name of the value and the
 * value's text. Entries are not read from a cursor here, because createProvider always returns
 * null.
 */
package app.backup;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import csv.AbstractCsvExporter;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.ccnf.common.io.data.PreferenceValue;

public class PreferenceExporter extends AbstractCsvExporter {
	
	public PreferenceExporter(final Context ctx, final Handler handler, final String folder, final String fileName) {
		super(ctx, handler, folder, fileName);
	}
	
	@Override
	protected String getExportName() {
		return "preference";
	}
	
	@Override
	protected void writeHeader() {
		// no header specification
	}

	@Override
	protected void beginExport() {
		write("#"); write(" preferences_key"); write(";");
		write("classname"); write(";");
		writeLine("value");
	}
	
	@Override
	protected void writeRecord(IIdProvider entry) {
		writePreference((PreferenceValue) entry);
	}
	
	@Override
	protected PreferenceValue createProvider(Cursor cursor) {
		return null;
	}
	
	protected void writePreference(final PreferenceValue preference) {
		final String key = preference.getKey();
		// A key that sanitize would change is logged and skipped, so no part of its line is
		// written.
		if (!key.equals(sanitize(key))) {
			Log.e("PrefsCsvExporter", "Invalid key: " + key);
			return;
		}
		final Object value = preference.getValue();
		write(key); write(";");
		// getClass().getName() records the value's concrete type next to its toString text; a null
		// value would throw here.
		write(value.getClass().getName()); write(";");
		writeLine(sanitize(value.toString()));
	}

}
