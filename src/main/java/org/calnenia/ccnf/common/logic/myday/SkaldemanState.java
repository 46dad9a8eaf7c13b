package org.calnenia.ccnf.common.logic.myday;

/**
 * Represents the quality of the daily nutrition according to the Skaldeman method.
 */
public enum SkaldemanState {
    /**
     * Declaration order sets the ordinal values, and UNKNOWN comes last.
     */
    VERY_POSITIVE, POSITIVE, NEGATIVE, UNKNOWN;
}
