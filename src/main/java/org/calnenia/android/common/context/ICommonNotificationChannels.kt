package org.calnenia.android.common.context

interface ICommonNotificationChannels {

    /**
     * The system keeps channels after creation, so renaming an id creates a separate channel.
     */
    companion object {

        /**
         * notification channel id for app updates.
         */
        const val APP_UPDATE_ID = "AppUpdate"

        /**
         * notification channel id for compatibility issues.
         */
        const val COMPAT_ISSUES_ID = "CompatIssues"

        /**
         * notification channel id for developer messages.
         */
        const val DEV_MSG_ID = "DevMsg"

    }
}
