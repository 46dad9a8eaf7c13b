package org.calnenia.android.common.dataexport;

/**
 * Result values for data export.
 */
public enum DataExportResult {

    /**
     * Successful.
     */
    SUCCESS,
    /**
     * User cancelled.
     */
    CANCELLED,
    /**
     * Not available.
     */
    ERROR_NOT_AVAILABLE,
    /**
     * Error while writing.
     */
    ERROR_WRITE_ERROR,
    /**
     * Unknown error.
     */
    ERROR_UNKNOWN;

}
