package consent

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform

/**
 * Access to the consent information and forms of the User Messaging Platform.
 */
object ConsentForms {

    fun getConsentInformation(context: Context): ConsentInformation =
        UserMessagingPlatform.getConsentInformation(context)

    /** Shows the consent form if consent is required; the listener is told when it is dismissed. */
    fun showConsentForm(activity: Activity, listener: ConsentUpdates.ConsentUpdateListener) =
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { error ->
            listener.onConsentUpdate(error?.let { ConsentFormError(it) })
        }

    /** Shows the privacy options form; the listener is told when it is dismissed. */
    fun showPrivacyOptionsForm(activity: Activity, listener: ConsentUpdates.ConsentUpdateListener) =
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { error ->
            listener.onConsentUpdate(error?.let { ConsentFormError(it) })
        }
}
