/*
 * Restores body weight entries from CSV lines, either inserting them into a database or appending
 * them to a caller's list. importData runs the read loop and hands each non-skipped line to
 * parseBodyWeight. That method reads four required fields and up to fourteen optional ones by
 * position. The constructor flag decides whether epoch-millisecond dates are shifted by a timezone
 * offset. The first line that cannot be parsed ends the import with a read error, and entries from
 * earlier lines are already stored.
 */
package app.backup.csv;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.calnenia.android.common.dataimport.DataImportResult;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.SecondaryServerSource;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;

import csvbase.AbstractCsvImporter;

public class BodyWeightCsvImporter extends AbstractCsvImporter {
	
	/**
	 * When true, numeric dates have the DateUtil offset for their instant subtracted; dotted dates
	 * are never shifted.
	 */
	private final boolean adjustForTimezone;
	
	public BodyWeightCsvImporter(Context ctx, InputStream inputStream,
            boolean adjustForTimezone) {
		super(ctx, inputStream);
		this.adjustForTimezone = adjustForTimezone;
	}

	/**
	 * Fields come in this order: id, weight, body fat, date, then the optional ones. Every
	 * NumberFormatException, including the one rethrown from the date fallback, is an
	 * IllegalArgumentException, so the outer catch turns any bad number into a null result.
	 */
	protected BodyWeight parseBodyWeight(String line) {
		StringTokenizer tokenizer = new StringTokenizer(line, getSeparator());
		if (tokenizer.countTokens() < 4) {
			Log.e("BodyWeightCsvImporter", "Line from CSV file is too short (is " + tokenizer.countTokens() + ", expected 4): " + line);
			return null;
		}
		BodyWeight bw = new BodyWeight();
		try {
			bw.setId(Long.parseLong(tokenizer.nextToken()));
			double weight = Double.parseDouble(tokenizer.nextToken());
			// A zero or negative weight rejects the whole line.
			if (weight <= 0.0) {
				// invalid weight
				return null;
			}
			bw.setWeightKg(weight);
			bw.setBodyFatPercentage(Double.parseDouble(tokenizer.nextToken()));
			String dateString = tokenizer.nextToken();
			try {
				// Numeric dates are epoch milliseconds. With the flag set and an offset of
				// 3600000, a value M is stored as M minus 3600000.
				final long dateMillis = Long.parseLong(dateString);
				int timeZoneOffset = 0;
				if (this.adjustForTimezone) {
					timeZoneOffset = DateUtil.getCurrentTimezoneOffset(new Date(dateMillis));
				}
				bw.setDate(new DateNoTime(dateMillis - timeZoneOffset));
			} catch(NumberFormatException e) {
				// Otherwise the date must be exactly three dot-separated numbers, day then month
				// then year. Any other count of parts rethrows the original exception.
				StringTokenizer dateTokenizer = new StringTokenizer(dateString, ".");
				if (dateTokenizer.countTokens() != 3) {
					throw e;
				}
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.DATE, Integer.parseInt(dateTokenizer.nextToken()));
				// Calendar months start at 0, so a month token of 3 is stored as 2.
				cal.set(Calendar.MONTH, Integer.parseInt(dateTokenizer.nextToken()) - 1);
				cal.set(Calendar.YEAR, Integer.parseInt(dateTokenizer.nextToken()));
				bw.setDate(new DateNoTime(cal.getTime()));
			}
			// This slot is read and discarded so that the comment and the measurements after it
			// keep their positions.
			if (tokenizer.hasMoreTokens()) {
				// time (ignore)
				tokenizer.nextToken();
			}
			if (tokenizer.hasMoreTokens()) {
				String comment = tokenizer.nextToken();
				bw.setComment(comment.trim());
			} else {
				bw.setComment("");
			}
			if (tokenizer.hasMoreTokens()) {
				bw.setMusclePercentage(Double.parseDouble(tokenizer.nextToken()));
			} else {
				// -1.0 marks a measurement the line does not include. Each later measurement
				// follows the same rule.
				bw.setMusclePercentage(-1.0);
			}
			if (tokenizer.hasMoreTokens()) {
				bw.setWaterPercentage(Double.parseDouble(tokenizer.nextToken()));
			} else {
				bw.setWaterPercentage(-1.0);
			}
			if (tokenizer.hasMoreTokens()) {
				bw.setHipCm(Double.parseDouble(tokenizer.nextToken()));
			} else {
				bw.setHipCm(-1.0);
			}
			if (tokenizer.hasMoreTokens()) {
				bw.setWaistCm(Double.parseDouble(tokenizer.nextToken()));
			} else {
				bw.setWaistCm(-1.0);
			}
			if (tokenizer.hasMoreTokens()) {
			    SecondaryServerStatus serverStatus = SecondaryServerStatus.getStatusForValue(Integer.parseInt(tokenizer.nextToken()));
			    // A code that getStatusForValue does not know falls back to NONE, the same as a
			    // missing field. The source field below falls back to UNKNOWN in the same way.
			    bw.setSecondaryServerStatus(serverStatus != null ? serverStatus : SecondaryServerStatus.NONE);
			} else {
			    bw.setSecondaryServerStatus(SecondaryServerStatus.NONE);
			}
			if (tokenizer.hasMoreTokens()) {
			    SecondaryServerSource serverSource = SecondaryServerSource.getSourceForValue(Integer.parseInt(tokenizer.nextToken()));
			    bw.setSecondaryServerSource(serverSource != null ? serverSource : SecondaryServerSource.UNKNOWN);
			} else {
			    bw.setSecondaryServerSource(SecondaryServerSource.UNKNOWN);
			}
            if (tokenizer.hasMoreTokens()) {
                bw.setChestCm(Double.parseDouble(tokenizer.nextToken()));
            } else {
                bw.setChestCm(-1.0);
            }
            if (tokenizer.hasMoreTokens()) {
                bw.setUnderbustCm(Double.parseDouble(tokenizer.nextToken()));
            } else {
                bw.setUnderbustCm(-1.0);
            }
            if (tokenizer.hasMoreTokens()) {
                bw.setUpperArmCm(Double.parseDouble(tokenizer.nextToken()));
            } else {
                bw.setUpperArmCm(-1.0);
            }
            if (tokenizer.hasMoreTokens()) {
                bw.setThighCm(Double.parseDouble(tokenizer.nextToken()));
            } else {
                bw.setThighCm(-1.0);
            }
            if (tokenizer.hasMoreTokens()) {
                bw.setKneeCm(Double.parseDouble(tokenizer.nextToken()));
            } else {
                bw.setKneeCm(-1.0);
            }
            if (tokenizer.hasMoreTokens()) {
                bw.setCalfCm(Double.parseDouble(tokenizer.nextToken()));
            } else {
                bw.setCalfCm(-1.0);
            }
		} catch(IllegalArgumentException e) {
			// malformed line
			return null;
		}
		return bw;
	}

	public DataImportResult importData(Object importMedium) {
		if (importMedium == null) {
			throw new IllegalArgumentException("importMedium was null");
		}
		ICcnfDatabase database = null;
		List<BodyWeight> weightList = null;
		if (importMedium instanceof ICcnfDatabase) {
			database = (ICcnfDatabase) importMedium;
		} else if (importMedium instanceof List<?>) {
			weightList = (List<BodyWeight>) importMedium;
		} else {
			throw new IllegalArgumentException("invalid import medium");
		}
		// Incremented before each read, so the logged count is the number of the failing line,
		// skipped lines included.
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
				lineCounter++;
				line = readLine();
				if (line != null) {
					if (!isSkippedLine(line)) {
						BodyWeight bw = parseBodyWeight(line);
						if (bw == null) {
							return DataImportResult.ERROR_READ_ERROR;
						}
						// List mode keeps the id read from the file. Database mode resets it to 0
						// before inserting.
						if (database == null) {
							weightList.add(bw);
						} else {
							bw.setId(0); // ensure id is 0
							database.insertWeight(bw);
						}
						incrementImportedCount();
					}
				}
				// Checked after every line and again at end of input, so a cancel returns
				// CANCELLED and keeps whatever was already stored or added.
				if (!this.running) {
					return DataImportResult.CANCELLED;
				}
				if (line == null) {
					break;
				}
			}
		} catch (IOException e) {
			Log.e("BodyWeightCsvImporter", "Error while reading body weights - line: " + lineCounter, e);
			return DataImportResult.ERROR_READ_ERROR;
		} finally {
			closeInput();
		}
		Log.i("BodyWeightCsvImporter", "Restored " + getImportedCount() + " body weights.");
		return DataImportResult.SUCCESS;
	}
	
}
