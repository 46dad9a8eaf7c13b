package csvbase;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import csv.CsvConstants;
import org.calnenia.android.common.dataimport.DataImportResult;

/**
 * Reads the CSV files that the exporters of app.backup write: one record a line, fields separated
 * by ';', and lines that start with '#' (the column line) are skipped. The stream is handed in by
 * the caller, who also closes it, so one ZIP stream can feed one importer per entry.
 */
public abstract class CsvPreferencesImporterBase {

    private static final String SEPARATOR = ";";

    protected final Context context;
    private final InputStream inputStream;
    private BufferedReader reader;
    private int importedCount;
    /**
     * The importers check it between lines.
     */
    protected volatile boolean running = true;

    protected CsvPreferencesImporterBase(final Context context, final InputStream inputStream) {
        this.context = context;
        this.inputStream = inputStream;
    }

    /**
     * Opens the reader on the stream.
     */
    protected DataImportResult initImport() {
        if (inputStream == null) {
            return DataImportResult.ERROR_FILE_NOT_FOUND;
        }
        reader = new BufferedReader(new InputStreamReader(inputStream, CsvConstants.CHARSET));
        return DataImportResult.SUCCESS;
    }

    protected DataImportResult openInput() {
        return initImport();
    }

    protected DataImportResult readHeader() {
        return initImport();
    }

    /**
     * @return the next line, or null at the end of the input
     */
    protected String readLine() throws IOException {
        return reader == null ? null : reader.readLine();
    }

    /**
     * Drops the reader. The stream stays open: it belongs to the caller.
     */
    protected void closeInput() {
        reader = null;
    }

    protected void cleanUp() {
        closeInput();
    }

    /**
     * @return true for empty lines and for comment lines starting with '#'
     */
    protected boolean isIgnoredLine(final String line) {
        final String trimmed = line.trim();
        return trimmed.isEmpty() || trimmed.startsWith("#");
    }

    protected boolean isIgnorableLine(final String line) {
        return isIgnoredLine(line);
    }

    protected boolean isSkippedLine(final String line) {
        return isIgnoredLine(line);
    }

    protected String getSeparators() {
        return SEPARATOR;
    }

    protected String getSeparator() {
        return getSeparators();
    }

    protected String getDelimiters() {
        return getSeparators();
    }

    protected void incrementImportedCount() {
        importedCount++;
    }

    protected void incrementImportCount() {
        incrementImportedCount();
    }

    public int getImportedCount() {
        return importedCount;
    }

    public int getImportCount() {
        return getImportedCount();
    }
}
