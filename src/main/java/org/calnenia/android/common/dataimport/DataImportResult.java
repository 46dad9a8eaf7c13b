package org.calnenia.android.common.dataimport;

/**
 * Result values for data import.
 */
public enum DataImportResult {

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
     * Not found.
     */
    ERROR_FILE_NOT_FOUND,
    /**
     * Error while reading.
     */
    ERROR_READ_ERROR;
    
}
