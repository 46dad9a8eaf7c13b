package org.calnenia.android.common.dataaccess.schedule;

/**
 * The priority for executing a task by a scheduler.
 */
public enum DataAccessTaskPriority {

    /** Low priority. */
    LOW,
    /** Regular priority. */
    REGULAR

}
