package login

import org.calnenia.ccnf.common.gui.util.AbstractDbAccessingActivity
import org.calnenia.ccnf.common.io.prefs.server.WorldLoginData

/**
 * Supplies the server login data stored in the preferences to a screen that needs a login before
 * it can act, or sends the user back to the login when none is stored.
 */
object CcnfWorldDataLoginDialogUtil {

    fun requestLoginData(
        activity: AbstractDbAccessingActivity,
        onLoginDataProvided: (WorldLoginData) -> Unit,
        onReturnToLogin: () -> Unit
    ) {
        val loginData = activity.getAppContext().getPreferences().getLoginData(activity)
        if (loginData.authMode == null) {
            onReturnToLogin()
        } else {
            onLoginDataProvided(loginData)
        }
    }
}
