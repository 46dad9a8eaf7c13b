package ads.interstitial

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.material.snackbar.Snackbar
import com.google.android.ump.ConsentInformation
import consent.ConsentFormError
import consent.ConsentForms
import consent.ConsentRequest
import consent.ConsentUpdates
import java.util.concurrent.atomic.AtomicBoolean
import ads.AdListenerCallback
import ads.AdMobUtil
import org.calnenia.android.common.R
import org.calnenia.android.common.app.AbstractCalneNiaActivity

/**
 * The default AdMob utility class to be used in the application.
 */
class DefaultAdMobUtil : AdMobUtil, OnInitializationCompleteListener {

    /**
     * The age of the user; values up to 0 mean that the age is unknown.
     */
    private var ageLimit: Int = 0

    /**
     * Flag to ensure that the initialization (which must only be executed once) has started.
     */
    private val initStarted = AtomicBoolean(false)

    /**
     * Instance providing access to the consent state.
     */
    private lateinit var consentInformation: ConsentInformation

    /**
     * These helpers are static and get the utility instance passed in explicitly.
     */
    companion object {
        /** Tag for logcat.  */
        private const val TAG: String = "DefaultAdMobUtil"

        /**
         * Handle the result of the consent information requests.
         * @param context the context to be used
         * @param refresh `true` for a forced refresh, and `false` otherwise
         * @param util the AdMob utility instance to be used
         * @param error the error after the request of consent information
         */
        private fun onConsentInfoResult(
            context: Activity,
            refresh: Boolean,
            util: DefaultAdMobUtil,
            error: ConsentFormError?
        ) {
            // the activity must not be finishing
            if (!context.isFinishing) {
                // The Snackbar is shown only for a forced refresh. An initial request that fails
                // is only logged.
                if (error != null) {
                    Log.e(TAG, "Request of consent information failed! ${error.code} / ${error.message}")
                    if (refresh) {
                        util.showConsentUnavailable(context)
                    }
                } else {
                    Log.i(TAG, "Request of consent information successful.")
                    // consentInformation is lateinit and is only assigned by a non-refresh
                    // requestConsent. That call must have run first, or this read throws.
                    if (util.consentInformation.canRequestAds()) {
                        util.initializeAds(context)
                    }
                }
            }
        }

        /**
         * Shows the form for consent information after successful request of the information.
         * @param context the context to be used
         * @param util the AdMob utility instance to be used
         */
        private fun showConsentForm(context: Activity, util: DefaultAdMobUtil) {
            // Passing refresh = false means errors from this form are logged but never shown to
            // the user.
            ConsentForms.showConsentForm(context, util.createConsentCallback(context, false))
        }

        /**
         * Logs a failed consent information request.
         * @param error the consent form error
         */
        private fun logConsentError(error: ConsentFormError) {
            Log.e(TAG, "Request of consent information failed! ${error.code} / ${error.message}")
        }
    } // companion object

    /**
     * Returns the callback to be invoked for consent information requests.
     * @param context the context to be used
     * @param refresh `true` for a forced refresh, and `false` otherwise
     * @return the consent result callback
     */
    private fun createConsentCallback(context: Activity, refresh: Boolean): ConsentUpdates.ConsentUpdateListener =
        ConsentUpdates.ConsentUpdateListener { error ->
            onConsentInfoResult(context, refresh, this, error)
        }

    /**
     * Displays a Snackbar indicating that consent form or settings are not available.
     * @param context the context to be used
     */
    private fun showConsentUnavailable(context: Activity) {
        // the activity must not be finishing
        if (!context.isFinishing) {
            // try to find the top view object
            val topView = context.findViewById<View?>(android.R.id.content)
            // use the top view to display a Snackbar
            if (topView != null) {
                // No Snackbar appears if the content view cannot be found.
                Snackbar.make(topView, R.string.consent_not_available, Snackbar.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The tag for information on exemption for users under age consent.
     */
    private val tagForUnderAgeOfConsent: Int
        get() = when (getUserAgeFlag()) {
            // An unknown age (null) falls through to UNSPECIFIED rather than FALSE.
            true -> RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE
            false -> RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE
            else -> RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED // leave decision to default
        }

    /**
     * Returns whether the user is under age 18.
     * @return `true` if the user is under 18, `false` if not, or `null` if the age is unknown
     */
    private fun getUserAgeFlag(): Boolean? {
        val userAge = ageLimit
        // For example, ages 0 and -3 give null, 17 gives true, and 18 gives false.
        return if (userAge <= 0) null
        else (userAge < 18)
    }

    /**
     * Performs the initialization of AdMob.
     * @param context the context to be used for the initialization
     */
    private fun initializeAds(context: Context) {
        // getAndSet runs last, so the one-time flag is claimed only when the activity is live and
        // ads are wanted. A finishing activity therefore does not use up the single
        // initialization.
        if (
            (context !is Activity || !context.isFinishing) // the activity is not finishing
            && (context !is AbstractCalneNiaActivity<*> || context.appContext.hasToDisplayAds(context)) // displaying ads has to be requested
            && !initStarted.getAndSet(true) // and it not has been initialized yet
        ) {
            // On any caught failure the method returns with initStarted still true. Initialization
            // is never retried, and no volume or request configuration is applied.
            try {
                // initialize the AdMob SDK
                MobileAds.initialize(context, this)
            } catch (ex: IllegalStateException) {
                Log.e(TAG, "Unable to initialize AdMob!", ex)
                return
            } catch (ex: NoClassDefFoundError) {
                Log.e(TAG, "Unable to initialize AdMob!", ex)
                return
            } catch (ex: UnsupportedOperationException) {
                Log.e(TAG, "Unable to initialize AdMob!", ex)
                return
            } catch (ex: ClassCastException) {
                Log.e(TAG, "Unable to initialize AdMob!", ex)
                return
            }

            // try to reduce the app volume
            try {
                // Sets ad audio to a quarter of full volume.
                MobileAds.setAppVolume(0.25f)
            } catch (ex: IllegalStateException) {
                // ignored, the volume stays unchanged
            }

            // apply the test device IDs to the configuration
            MobileAds.setRequestConfiguration(
                MobileAds.getRequestConfiguration().toBuilder()
                    .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE)
                    .setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent)
                    .setTestDeviceIds(listOf(
                        "B3EEABB8EE11C2BE770B684D95219ECB",
                        "53CC679157ACEBE95AC016A81B4AFF7C",
                        "EA132EFEBB65412CD925A2B4CA8275F4"
                    ))
                    .build()
            )
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun initialize(context: Activity) {
        // Initialization is a non-forced consent request, and ads start only through the consent
        // path.
        requestConsent(context, false)
    }

    /**
     * {@inheritDoc}
     */
    override fun wrapAdView(view: View) = when(view) {
        is AdView -> AdViewWrapper(view)
        else -> throw ClassCastException("view is not an AdView")
    }

    override fun isAdView(view: View): Boolean = view is AdView

    /**
     * {@inheritDoc}
     */
    override fun isSupported(): Boolean = true

    /**
     * {@inheritDoc}
     */
    override fun setUserAge(age: Int) {
        // Non-positive ages are ignored, so a known age can never be reset to unknown. An
        // unchanged age skips the rebuild.
        if (age > 0 && ageLimit != age) {
            ageLimit = age

            // if initialization has already started, we need to update the age limit information
            if (initStarted.get()) {
                // apply the age limit to the configuration
                MobileAds.setRequestConfiguration(
                    MobileAds.getRequestConfiguration().toBuilder()
                        .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE)
                        .setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent)
                        .setTestDeviceIds(listOf(
                            "B3EEABB8EE11C2BE770B684D95219ECB",
                            "53CC679157ACEBE95AC016A81B4AFF7C",
                            "EA132EFEBB65412CD925A2B4CA8275F4"
                        ))
                        .build()
                )
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun requestConsent(context: Activity, refresh: Boolean) {
        // the activity must not be finishing and displaying ads has to be requested
        if ((!context.isFinishing) && ((context !is AbstractCalneNiaActivity<*>) || context.appContext.hasToDisplayAds(context))) {

            // the forced refresh is handled by the privacy options form
            if (refresh) {
                // This path does not fetch or assign consentInformation.
                ConsentForms.showPrivacyOptionsForm(context, createConsentCallback(context, true))
            } else {
                // Here an unknown age is sent as "not under age", whereas the ad configuration
                // leaves it unspecified.
                val params = ConsentRequest.Builder()
                    // users known to be under 18 are tagged as under age of consent
                    .setTagForUnderAgeOfConsent(getUserAgeFlag() ?: false)
                    .build()

                // This must be assigned before the request, because the result callbacks read it.
                consentInformation = ConsentForms.getConsentInformation(context)
                consentInformation.requestConsentInfoUpdate(
                    context, params,
                    { showConsentForm(context, this) },
                    { error -> logConsentError(ConsentFormError(error)) }
                )

                // This is checked right after the request is issued, without waiting for its
                // callback. initStarted keeps a second initializeAds from initializing again.
                if (consentInformation.canRequestAds()) {
                    initializeAds(context)
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun createAdView(context: Context) = AdViewWrapper(AdView(context))

    /**
     * {@inheritDoc}
     */
    override fun createAdLoader(context: Context, adUnitId: String, listener: AdListenerCallback) =
        DefaultInterstitialWrapper(adUnitId, listener)

    /**
     * @see com.google.android.gms.ads.initialization.OnInitializationCompleteListener.onInitializationComplete
     */
    override fun onInitializationComplete(status: InitializationStatus) {
        // Adapter states are only logged. Nothing waits for initialization to complete.
        for ((key, value) in status.adapterStatusMap) {
            val state: AdapterStatus.State = value.initializationState
            Log.d(TAG, "key = ${key}, state = ${state.name}, desc = ${value.description}")
        }
    }
} // class DefaultAdMobUtil
