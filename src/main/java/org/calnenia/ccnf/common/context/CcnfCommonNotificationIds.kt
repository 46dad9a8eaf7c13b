package org.calnenia.ccnf.common.context

/**
 * Notification IDs used by the app.
 */
object CcnfCommonNotificationIds {
    
    /**
     * Each ID must stay distinct. Posting a notification with an ID that is already shown replaces
     * that notification.
     */
    const val LICENSE_REMINDER_NOTIFICATION = 100
    const val DB_DOWNGRADE_NOTIFICATION = 101
}
