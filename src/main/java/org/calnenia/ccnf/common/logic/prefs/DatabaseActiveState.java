package org.calnenia.ccnf.common.logic.prefs;

/**
 * Enumeration of possible activation states of food databases.
 */
public enum DatabaseActiveState {

    /**
     * The database is active.
     */
    ACTIVE,

    /**
     * The database is inactive.
     */
    INACTIVE,

    /**
     * The database feature is not available.
     */
    MISSING,

    /**
     * The database is not implemented at all.
     */
    NOT_IMPLEMENTED;
}
