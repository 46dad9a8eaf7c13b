/*
 * Restores barcode-to-food links from CSV lines into a database. importData opens the input
 * through the base class and reads lines until end of input. It passes over lines the base class
 * marks as skipped and parses each remaining line with parseBarcodeAssignment, inserting the
 * result. A line that fails to parse ends the import with a read error, and every line before it
 * has already been inserted.
 */
package app.backup.csv;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

import org.calnenia.android.common.dataimport.DataImportResult;
import org.calnenia.ccnf.common.io.data.BarcodeAssignment;
import org.calnenia.ccnf.common.io.data.UploadIds;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;

import csvbase.AbstractCsvImporter;

public class BarcodeAssignmentCsvImporter extends AbstractCsvImporter {
	
	public BarcodeAssignmentCsvImporter(Context ctx, InputStream inputStream) {
		super(ctx, inputStream);
	}

	/**
	 * Returns null when the line has fewer than two tokens or when the second token is not a whole
	 * number; only the short-line case is logged. StringTokenizer merges runs of separators, so
	 * empty fields disappear rather than counting as tokens.
	 */
	protected BarcodeAssignment parseBarcodeAssignment(String line) {
		StringTokenizer tokenizer = new StringTokenizer(line, getSeparator());
		if (tokenizer.countTokens() < 2) {
			Log.e("BarcodeAssignmentCsvImporter", "Line from CSV file is too short (is " + tokenizer.countTokens() + ", expected 2): " + line);
			return null;
		}
		String barcode = tokenizer.nextToken();
		long foodId;
		try {
			foodId = Long.parseLong(tokenizer.nextToken());
		} catch (NumberFormatException e) {
			return null;
		}
		// The third token is optional: if it is absent or not numeric it becomes NO_UPLOAD, so the
		// tokens abc and 42 give foodId 42 with no upload id.
		long uploadFoodId;
		if (tokenizer.hasMoreTokens()) {
			try {
				uploadFoodId = Long.parseLong(tokenizer.nextToken());
			} catch (NumberFormatException e) {
				uploadFoodId = UploadIds.NO_UPLOAD.getValue();
			}
		} else {
			uploadFoodId = UploadIds.NO_UPLOAD.getValue();
		}
		BarcodeAssignment barcodeAssignment = new BarcodeAssignment(barcode, foodId);
		barcodeAssignment.setUploadFoodId(uploadFoodId);
		return barcodeAssignment;
	}

	@Override
	public DataImportResult importData(Object importMedium) {
		if (importMedium == null) {
			throw new IllegalArgumentException("database was null");
		}
		if (!(importMedium instanceof ICcnfDatabase)) {
			throw new IllegalArgumentException("invalid database access class");
		}
		ICcnfDatabase database = (ICcnfDatabase) importMedium;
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
				// Counted before reading, so the logged number is the line that failed, with
				// skipped lines included in the count.
				lineCounter++;
				line = readLine();
				if (line != null) {
					if (!isSkippedLine(line)) {
						BarcodeAssignment barcodeAssignment = parseBarcodeAssignment(line);
						if (barcodeAssignment == null) {
							return DataImportResult.ERROR_READ_ERROR;
						}
						database.insertBarcode(barcodeAssignment);
						incrementImportedCount();
					}
				}
				// Checked after every line and once more at end of input, so a cancel reports
				// CANCELLED while rows inserted so far stay in the database.
				if (!this.running) {
					return DataImportResult.CANCELLED;
				}
				if (line == null) {
					break;
				}
			}
		} catch (IOException e) {
			Log.e("BarcodeAssignmentCsvImporter", "Error while reading barcode assignments - line: " + lineCounter, e);
			return DataImportResult.ERROR_READ_ERROR;
		} finally {
			closeInput();
		}
		Log.i("BarcodeAssignmentCsvImporter", "Restored " + getImportedCount() + " barcodes.");
		return DataImportResult.SUCCESS;
	}
	
}
