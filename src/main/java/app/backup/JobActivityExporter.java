/*
 * Exports job-activity entries as semicolon-separated lines. beginExport writes a column-name
 * line, then one line follows per converted row, giving the id, rate id, a date timestamp, mood id
 * and comment.
 */
package app.backup;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import csv.AbstractCsvExporter;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.io.data.JobActivity;
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter;
import org.calnenia.ccnf.common.io.database.converter.JobActivityConverter;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

public class JobActivityExporter extends AbstractCsvExporter {
	
	private static final IDatabaseEntryConverter converter = new JobActivityConverter();
	
	private final AppLocale locale;
	
	public JobActivityExporter(final Context ctx, final Handler handler, final String folder, final String fileName, final AppLocale locale) {
		super(ctx, handler, folder, fileName);
		this.locale = locale;
	}
	
	@Override
	protected String getExportName() {
		return "jobactivity";
	}
	
	@Override
	protected void writeHeader() {
		// no header specification
	}

	@Override
	protected void beginExport() {
		write("#"); write(" ID"); write(";");
		write("jobActivityRateId"); write(";");
		write("date"); write(";");
		write("mood"); write(";");
		writeLine("comment");
	}
	
	@Override
	protected void writeRecord(IIdProvider entry) {
		// Casts to JobActivity, so any other entry type throws ClassCastException.
		writeJobActivity((JobActivity) entry);
	}
	
	/**
	 * IllegalArgumentException from the converter is turned into a null result.
	 */
	@Override
	protected JobActivity createProvider(Cursor cursor) {
		try {
			return (JobActivity) converter.convertCursorToEntry(cursor, locale);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
	
	protected void writeJobActivity(final JobActivity jobActivity) {
		write(String.valueOf(jobActivity.getId())); write(";");
		write(String.valueOf(jobActivity.getJobActivityRateId())); write(";");
		// The date is written as epoch milliseconds plus the offset DateUtil reports for that
		// date, so the number is shifted from the raw getTime() value. With an offset of 3600000,
		// a getTime() of 1000 is written as 3601000. The date must not be null, since getTime() is
		// called on it.
		final int offset = DateUtil.getCurrentTimezoneOffset(jobActivity.getDate());
		write(String.valueOf(jobActivity.getDate().getTime() + offset)); write(";");
		write(String.valueOf(jobActivity.getMoodId())); write(";");
		writeLine(blankToSpace(sanitize(jobActivity.getComment())));
	}

}
