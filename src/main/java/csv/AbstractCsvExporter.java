package csv;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Objects;

import app.util.ExternalStorageHelper;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.dataexport.DataExportException;
import org.calnenia.android.common.dataexport.DataExportResult;
import org.calnenia.android.common.util.Util;

/**
 * Subclasses supply the header and the per-record output. Each export call opens a writer, writes,
 * and closes it in its finally block, so one instance can run several exports in sequence but not
 * at the same time.
 */
public abstract class AbstractCsvExporter {

    /**
     * sanitize replaces only this exact sequence, so other line-break characters pass through.
     */
    private static final String LINE_SEPARATOR = Objects.requireNonNull(System.lineSeparator());
    protected final Context context;
    private final Handler handler;
    private PrintWriter writer;
    private final Uri uri;
    private OutputStream outputStream;
    private final String folder;
    private final String fileName;
    private ParcelFileDescriptor parcelDescriptor;
    private int count;
    /**
     * Cleared to cancel. It is checked only between steps, so a record already being written is
     * finished first.
     */
    protected boolean running = true;

    public AbstractCsvExporter(final Context context, final Handler handler, final String folder, final String fileName) {
        this.context = context;
        this.handler = handler;
        this.folder = folder;
        this.fileName = fileName;
        this.uri = null;
    }

    public AbstractCsvExporter(final Context context, final Handler handler, final Uri uri) {
        this.context = context;
        this.handler = handler;
        this.uri = uri;
        this.folder = null;
        this.fileName = null;
    }

    /**
     * Is called for every processed record to notify the caller of the progress
     */
    private void notifyProgress() {
        // Pre-increment sends the running total, and the first record sends 1. Exports never reset
        // count, so after setCount(10) the first record sends 11.
        final int msg = ++count;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(msg));
        }
    }

    /**
     * Opens the actual file for writing or uses the specified {@link Uri} and initializes the
     * {@link #writer}.
     *
     * @return {@link DataExportResult#SUCCESS} when the export was successful, some other
     * {@link DataExportResult} in case of a failure
     */
    private DataExportResult openWriter() {
        if (writer != null) {
            throw new IllegalStateException("writer was already initialized");
        }
        if (uri != null) {
            final ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
            // This call is outside the try, so a SecurityException here escapes openWriter and
            // surfaces as a DataExportException from the export methods.
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            try {
                parcelDescriptor = contentResolver.openFileDescriptor(uri, "w");
                if (parcelDescriptor == null) {
                    throw new IOException("file descriptor was null");
                }
                outputStream = new FileOutputStream(parcelDescriptor.getFileDescriptor());
                // The stream and descriptor are kept in fields so that both cleanup paths can
                // close them after the writer.
                writer = new PrintWriter(outputStream);
            } catch (IOException | NullPointerException | SecurityException ioe) {
                Log.e("AbstractCsvExporter", "Unable to open file for writing: " + uri, ioe);
                // The fields are nulled so a later export on this instance starts without stale
                // handles.
                try {
                    if (outputStream != null) {
                        outputStream.flush();
                        outputStream.close();
                        outputStream = null;
                    }
                    if (parcelDescriptor != null) {
                        parcelDescriptor.close();
                        parcelDescriptor = null;
                    }
                } catch (IOException e) {
                    // swallow
                }
                return DataExportResult.ERROR_WRITE_ERROR;
            }
        } else {
            if (fileName == null) {
                return DataExportResult.ERROR_UNKNOWN;
            }
            File targetFolder;
            if (folder == null) {
                // Fallback order is external app files, then internal files, then
                // ERROR_NOT_AVAILABLE.
                targetFolder = ExternalStorageHelper.getExternalFilesDir(context, null);
                if (targetFolder == null) {
                    targetFolder = ExternalStorageHelper.getInternalFilesDir(context);
                    if (targetFolder == null) {
                        Log.e("AbstractCsvExporter", "External storage is not available!");
                        return DataExportResult.ERROR_NOT_AVAILABLE;
                    }
                }
            } else {
                targetFolder = new File(folder);
                // exists() is checked first because mkdirs() also returns false when the folder is
                // already there.
                if (!targetFolder.exists() && !targetFolder.mkdirs()) {
                    Log.e("AbstractCsvExporter", "Unable to create folders for writing: " + targetFolder.getAbsolutePath());
                    return DataExportResult.ERROR_WRITE_ERROR;
                }
            }
            final File targetFile = new File(targetFolder, fileName);
            try {
                // FileOutputStream overwrites an existing file. In this mode outputStream stays
                // null, and closing the writer closes the file.
                writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(targetFile), CsvConstants.CHARSET));
            } catch (final FileNotFoundException e) {
                Log.e("AbstractCsvExporter", "Unable to open file for writing: " + targetFile.getAbsolutePath(), e);
                return DataExportResult.ERROR_WRITE_ERROR;
            }
        }
        return DataExportResult.SUCCESS;
    }

    /**
     * Returns an {@link IIdProvider} or any other implementation of that interface for the record referenced
     * by {@link Cursor#getPosition() cursor's position}.
     *
     * @param cursor A {@link Cursor} with the position at the target record where data can be retrieved from
     * @return An implementation of {@link IIdProvider} or another interface that extends that which the export
     * can work with
     */
    protected abstract IIdProvider createProvider(final Cursor cursor);

    /**
     * @return The number of records already exported
     */
    public int getCount() {
        return count;
    }

    /**
     * @return A human-readable string that allows for better logging or tracing back of export-related data
     */
    protected abstract String getExportName();

    /**
     * Sets the number of records already exported.
     *
     * @param count The value referring to the count of exported records
     */
    public void setCount(int count) {
        // Seeds the progress counter. notifyProgress continues from this value.
        this.count = count;
    }

    /**
     * @return true by default, false if the provider should not be passed to writeRecord
     */
    protected boolean accept(IIdProvider rec) {
        // Rejected records still advance the progress count.
        return true;
    }

    /**
     * Replaces characters (semicolons and line separators) that are known to break CSV file readability with blanks.
     *
     * @param str The string to be cleared
     * @return The processed string
     */
    protected String sanitize(final String str) {
        if (str == null) {
            return null;
        }
        // Semicolons are the field separator. For example, "a;b" becomes "a b" and "" becomes " ".
        // Null stays null.
        final String handledString = str.replace(";", " ").replace(LINE_SEPARATOR, " ");
        return handledString.isEmpty() ? " " : handledString;
    }

    /*
     * A remaining value of null or an empty string can influence the readability of a CSV file. So this
     * helper ensures a minimum blank character instead of an empty value. Something more exotic like a
     * degree symbol would be better but remember there might be shortcomings in encoding and character sets.
     */
    protected String blankToSpace(final String str) {
        // A null or empty value becomes a single space.
        return Util.isNullOrEmpty(str) ? " " : str;
    }

    /**
     * Writes the header of the CSV file, should end with a line break for easier further interpretation of the data.
     */
    protected abstract void writeHeader();

    /**
     * Exports the full record using {@link #write(String)} or {@link #writeLine(String)}
     *
     * @param provider The data to be exported to CSV
     */
    protected abstract void writeRecord(final IIdProvider provider);

    /**
     * Writes the specified data into the CSV file without an automatically added line break. If data should be
     * interpreted easily into the resulting CSV file it is important to terminate each line of data with a
     * line break at some point.
     *
     * @param data The raw string to write into the file
     */
    protected void write(final String data) {
        // data must not be null. Empty strings and writes without an open writer are silently
        // dropped.
        if (!data.isEmpty() && writer != null) {
            writer.print(data);
        }
    }

    /**
     * Advanced method to add raw data plus a line break to the resulting CSV file. Please make sure no semicolons
     * (as field separators) or line breaks (as record separators) are contained within 'line' or some CSV imports
     * might become corrupt when importing the file.
     *
     * @param line The raw string to be written into the CSV file
     */
    protected void writeLine(final String line) {
        if (writer != null) {
            write(line);
            // println ends the line with the platform line separator.
            writer.println();
        }
    }

    /**
     * Is called just before any records are exported to allow for individual actions to be invoked before writing
     * any data to the CSV file.
     */
    protected abstract void beginExport();

    /**
     * Exports the data of the given cursor instance into a CSV file.
     *
     * @param cursor The raw data to be exported
     * @return an instance of {@link DataExportResult} to retrieve the status of the operation
     * @throws DataExportException if anything goes wrong in the process
     */
    public DataExportResult exportCursor(final Cursor cursor) throws DataExportException {
        // Stays -1 until a record is accepted. After that it holds the id of the last accepted
        // record for the exception.
        long entityId = -1;
        try {
            final DataExportResult openResult = this.openWriter();
            if (!DataExportResult.SUCCESS.equals(openResult)) {
                return openResult;
            }
            // Cancellation is checked before and after beginExport so that no subclass setup or
            // output happens once the export is cancelled.
            if (!running) {
                return DataExportResult.CANCELLED;
            }
            this.beginExport();
            if (!running) {
                return DataExportResult.CANCELLED;
            }
            // An empty cursor writes no header, but the file is still created and SUCCESS is
            // returned.
            if (cursor.moveToFirst()) {
                this.writeHeader();
                do {
                    final IIdProvider record = this.createProvider(cursor);
                    // Null providers are skipped without a progress notification.
                    if (record != null) {
                        if (accept(record)) {
                            entityId = record.getId();
                            this.writeRecord(record);
                        }
                        notifyProgress();
                        if (!running) {
                            // A cancelled export leaves the partial output in the file. The
                            // finally block still flushes and closes it.
                            return DataExportResult.CANCELLED;
                        }
                    }
                } while (cursor.moveToNext());
            }
            if (writer.checkError()) {
                return DataExportResult.ERROR_WRITE_ERROR;
            }
        } catch (final Exception e) {
            throw new DataExportException(e, getExportName(), entityId);
        } finally {
            // The cursor is always closed, even after an early return, so callers must not reuse
            // it.
            cursor.close();
            if (writer != null) {
                // Flushing before closing the stream and descriptor pushes buffered text out while
                // the descriptor is still open.
                writer.flush();
                writer.close();
                writer = null;
            }
            // Close errors are ignored and do not change the returned result.
            try {
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                    outputStream = null;
                }
                if (parcelDescriptor != null) {
                    parcelDescriptor.close();
                    parcelDescriptor = null;
                }
            } catch (IOException e) {
                // swallow
            }
        }
        return DataExportResult.SUCCESS;
    }

    /**
     * Exports the data of the given collection into a CSV file. A {@link DataExportException} is thrown
     * undeclared if anything goes wrong in the process.
     *
     * @param collection The collection holding the data to be exported
     * @return an instance of {@link DataExportResult} to retrieve the status of the operation
     */
    public DataExportResult exportCollection(final Collection<? extends IIdProvider> collection) {
        long entityId = -1;
        try {
            final DataExportResult openResult = this.openWriter();
            if (!DataExportResult.SUCCESS.equals(openResult)) {
                return openResult;
            }
            if (!running) {
                return DataExportResult.CANCELLED;
            }
            this.beginExport();
            if (!running) {
                return DataExportResult.CANCELLED;
            }
            for (final IIdProvider record : collection) {
                if (accept(record)) {
                    entityId = record.getId();
                    this.writeRecord(record);
                }
                notifyProgress();
                if (!running) {
                    return DataExportResult.CANCELLED;
                }
            }
            if (writer.checkError()) {
                return DataExportResult.ERROR_WRITE_ERROR;
            }
        } catch (final Exception e) {
            // The checked exception is thrown without being declared. The throw statement only
            // satisfies the compiler, because sneakyThrow never returns. Callers cannot name
            // DataExportException in a catch here and must catch Exception.
            throw sneakyThrow(new DataExportException(e, getExportName(), entityId));
        } finally {
            // There is no cursor in this path. The collection is left untouched.
            if (writer != null) {
                writer.flush();
                writer.close();
                writer = null;
            }
            try {
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                    outputStream = null;
                }
                if (parcelDescriptor != null) {
                    parcelDescriptor.close();
                    parcelDescriptor = null;
                }
            } catch (IOException e) {
                // swallow
            }
        }
        return DataExportResult.SUCCESS;
    }

    /**
     * Rethrows the given throwable without the need to declare it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast is erased at runtime, and T is inferred as an unchecked type at the call site,
        // so no throws clause is required.
        throw (T) thrown;
    }
}
