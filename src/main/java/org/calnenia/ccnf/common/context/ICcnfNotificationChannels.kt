/*
 * Holds two string constants, reachable through the companion object without implementing the
 * interface.
 */
package org.calnenia.ccnf.common.context

interface ICcnfNotificationChannels {
    companion object {
        const val LICENSE_REMINDER_ID = "LicenseReminder"
        const val UPDATE_PROGRESS = "UpdateProgress"
    }
}
