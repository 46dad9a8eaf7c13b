/*
 * Restores consumption records from CSV lines into a database or a caller's list. parseConsumption
 * reads food id, amount, meal id and date as required fields. It then reads an optional external
 * date, external id, from-food flag and comment. importData loops over the lines and stops with a
 * read error at the first line that yields null. The constructor flag controls timezone shifting
 * of both dates.
 */
package app.backup.csv;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.calnenia.android.common.dataimport.DataImportResult;
import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;

import csvbase.AbstractCsvImporter;

public class ConsumptionCsvImporter extends AbstractCsvImporter {

	private final boolean adjustForTimezone;
	
	public ConsumptionCsvImporter(Context ctx, InputStream inputStream,
			boolean adjustForTimezone) {
		super(ctx, inputStream);
		this.adjustForTimezone = adjustForTimezone;
	}

	protected Consumption parseConsumption(String line) {
		StringTokenizer tokenizer = new StringTokenizer(line, getSeparator());
		// Fewer than four tokens fails; any tokens after the comment are ignored.
		if (tokenizer.countTokens() < 4) {
			Log.e("ConsumptionCsvExporter", "Line from CSV file is too short (is " + tokenizer.countTokens() + ", expected 4 or 5): " + line);
			return null;
		}
		// NumberFormatException is an IllegalArgumentException, so any bad number makes the method
		// return null.
		try {
			long foodId = Long.parseLong(tokenizer.nextToken());
			double amount = Double.parseDouble(tokenizer.nextToken());
			long mealId = Long.parseLong(tokenizer.nextToken());
			long dateMillis = Long.parseLong(tokenizer.nextToken());
			// The offset is subtracted only when the flag is set. For millis M and an offset of
			// 3600000, the stored date is M minus 3600000.
			int timeZoneOffset = 0;
			if (this.adjustForTimezone) {
				timeZoneOffset = DateUtil.getCurrentTimezoneOffset(new Date(dateMillis));
			}
			DateNoMilliseconds date = new DateNoMilliseconds(dateMillis - timeZoneOffset);
			DateNoMilliseconds externalDate;
			if (tokenizer.hasMoreTokens()) {
			    dateMillis = Long.parseLong(tokenizer.nextToken());
			    timeZoneOffset = 0;
			    if (this.adjustForTimezone) {
			        timeZoneOffset = DateUtil.getCurrentTimezoneOffset(new Date(dateMillis));
			    }
			    externalDate = new DateNoMilliseconds(dateMillis - timeZoneOffset);
			} else {
			    // Without a fifth token the external date copies the already shifted main date, so
			    // it is not shifted a second time.
			    externalDate = new DateNoMilliseconds(date.getTime());
			}
			Consumption consumption = new Consumption(foodId, amount, mealId, date, externalDate);
			// Without this token the external id keeps whatever value the Consumption constructor
			// gives it.
			if (tokenizer.hasMoreTokens()) {
				consumption.setExternalId(Long.parseLong(tokenizer.nextToken()));
			}
            if (tokenizer.hasMoreTokens()) {
				// Any value above 0 means true, so 0 or a negative value gives false. When the
				// token is absent the flag defaults to true.
				consumption.setIsFromFood(Integer.parseInt(tokenizer.nextToken()) > 0);
            } else {
            	consumption.setIsFromFood(true);
            }
            if (tokenizer.hasMoreTokens()) {
				String comment = tokenizer.nextToken();
				consumption.setComment(comment.trim());
			} else {
				consumption.setComment("");
			}
			return consumption;
		} catch(IllegalArgumentException e) {
			// malformed line
			return null;
		}
	}

	public DataImportResult importData(Object importMedium) {
		if (importMedium == null) {
			throw new IllegalArgumentException("importMedium was null");
		}
		ICcnfDatabase database = null;
		List<Consumption> consList = null;
		if (importMedium instanceof ICcnfDatabase) {
			database = (ICcnfDatabase) importMedium;
		} else if (importMedium instanceof List<?>) {
			consList = (List<Consumption>) importMedium;
		} else {
			throw new IllegalArgumentException("invalid import medium");
		}
		int lineCounter = 0;
		try {
			DataImportResult res = openInput();
			if (!DataImportResult.SUCCESS.equals(res)) {
				return res;
			}
			if (!this.running) {
				return DataImportResult.CANCELLED;
			}
			String line;
			while (true) {
				// Counted before reading, so the logged number is the failing line, skipped lines
				// included.
				lineCounter++;
				line = readLine();
				if (line != null) {
					if (!isSkippedLine(line)) {
						Consumption consumption = parseConsumption(line);
						if (consumption == null) {
							return DataImportResult.ERROR_READ_ERROR;
						}
						// List mode keeps parsed records unchanged. Database mode sets the id to 0
						// before each insert.
						if (database == null) {
							consList.add(consumption);
						} else {
							consumption.setId(0); // ensure id is 0
							database.insertConsumption(consumption);
						}
						incrementImportedCount();
					}
				}
				if (!this.running) {
					return DataImportResult.CANCELLED;
				}
				if (line == null) {
					break;
				}
			}
		} catch (IOException e) {
			Log.e("ConsumptionCsvExporter", "Error while reading consumptions - line: " + lineCounter, e);
			return DataImportResult.ERROR_READ_ERROR;
		} finally {
			closeInput();
		}
		Log.i("ConsumptionCsvExporter", "Restored " + getImportedCount() + " consumptions.");
		return DataImportResult.SUCCESS;
	}
	
}
