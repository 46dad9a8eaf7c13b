package org.calnenia.ccnf.common.logic.prefs

import kotlin.jvm.JvmStatic
import org.calnenia.android.common.context.InterstitialProviders
import org.calnenia.android.common.net.FeatureFlag

/**
 * Defines the set of feature flag #FeatureFlag(s) of this application.
 */
object FeatureFlags {
    @JvmStatic
    val INTERSTITIAL_AD_PROVIDER = FeatureFlag(
        "interstitialAdProvider",
        String::class.java,
        InterstitialProviders.ADMOB.toString()
    )

    /**
     * Boolean always has a primitive class, so the !! never throws. Any new flag must also be
     * added to featureFlagList.
     */
    @JvmStatic
    val OFFLINE_USER_ACCOUNT = FeatureFlag(
        "offlineUserAccount",
        Boolean::class.javaPrimitiveType!!,
        false,
    )

    /**
     * Gets a list of all the defined feature flags.
     *
     * @return the list of feature flags; never null
     */
    @JvmStatic
    val featureFlagList: List<FeatureFlag<*>>
        get() = listOf<FeatureFlag<*>>(
            INTERSTITIAL_AD_PROVIDER,
            OFFLINE_USER_ACCOUNT,
        )
}
