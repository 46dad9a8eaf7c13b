package org.calnenia.android.common.context

/**
 * Notification ids shared by the common code; each value must stay unique so one notification
 * never replaces another.
 */
object AndroidCommonNotificationIds {

    /** identifier for notification on GPS location update. */
    const val DISPLAY_GPS_UPDATE_NOTIFICATION = 1

    /** identifier for notification on new version in app store. */
    const val OPEN_APP_STORE_NEW_VERSION_NOTIFICATION = 2

    /** identifier for remote notifications. */
    const val REMOTE_NOTIFICATION = 3

    /** identifier for notification to install health connect from app store. */
    const val OPEN_APP_STORE_INSTALL_HEALTH_CONNECT_NOTIFICATION = 4

}
