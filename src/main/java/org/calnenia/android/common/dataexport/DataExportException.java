package org.calnenia.android.common.dataexport;

/**
 * Exception that can occur during export operations.
 */
public class DataExportException extends Exception {

    private static final long serialVersionUID = 9836254L;

    private final long entryId;
    private final String tableName;

    /**
     * Constructor.
     * 
     * @param cause
     *            cause
     * @param aTableName
     *            table name
     * @param aEntryId
     *            entry id
     */
    public DataExportException(final Throwable cause,
            final String aTableName, final long aEntryId) {
        // The cause is chained; the table name and entry ID record where the export failed, so
        // callers can report the failing entry alongside the cause.
        super(cause);
        tableName = aTableName;
        entryId = aEntryId;
    }

    /**
     * @return the entryId
     */
    public long getEntryId() {
        return entryId;
    }

    /**
     * @return the tableName
     */
    public String getTableName() {
        return tableName;
    }

}
