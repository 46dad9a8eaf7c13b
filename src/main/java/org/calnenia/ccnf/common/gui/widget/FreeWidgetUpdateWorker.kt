package org.calnenia.ccnf.common.gui.widget

/**
 * Keys shared by the receiver intent and the job bundle. The job reads them back by the same
 * literal strings.
 */
const val SERVER_SYNC = "performServerSync"
const val RESCHEDULE_ALARM = "rescheduleAlarm"
