package ads.interstitial

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.Surface
import android.view.View
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import ads.AdListenerCallback
import ads.AdMobBanner
import app.bundle.BundleFactory

/**
 * A wrapper for the AdView banner.
 * @param adView the AdView instance for the banner
 */
class AdViewWrapper(private val adView: AdView) : AdMobBanner {

    private companion object {
        /** Tag for logcat.  */
        private const val TAG: String = "DefaultAdViewWrapper"
    }

    /**
     * A listener with no specific implementation or functionality.
     */
    private class NoOpAdListener : AdListener()

    /**
     * Adapter for an AdMob listener.
     * @param listener The custom listener callback to be invoked
     */
    private class AdListenerAdapter(private val listener: AdListenerCallback) : AdListener() {
        /**
         * The ad could not be loaded.
         * @param error the load error value
         */
        override fun onAdFailedToLoad(error: LoadAdError) {
            listener.onAdFailedToLoad(error.code)
        }
        /** The ad has been successfully loaded. */
        override fun onAdLoaded() {
            listener.onAdLoaded()
        }
    } // class AdListenerAdapter

    /**
     * {@inheritDoc}
     */
    override fun clear() {
        adView.removeAllViews()
    }

    /**
     * {@inheritDoc}
     */
    override fun setViewId(id: Int) {
        adView.id = id
    }

    /**
     * {@inheritDoc}
     */
    override fun setDescription(description: String) {
        adView.contentDescription = description
    }

    /**
     * {@inheritDoc}
     */
    override fun setAdSizeFor(context: Activity) {
        // the default banner size, used if no resources are available
        var width: Int = 320
        // Without resources, the standard 320x50 banner is kept.
        var height: Int = 50

        // the resources may be unavailable
        context.resources?.also { resources ->

            val widthPixels = resources.displayMetrics.widthPixels
            // A missing display is treated as rotation 0, which skips the landscape branch.
            val rotation = context.display?.rotation ?: Surface.ROTATION_0

            // Amazon devices in landscape orientation use fixed IAB banner sizes
            if ((Build.MANUFACTURER == "Amazon") &&
                ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270))) {

                // widthPixels * 160 >= size * dpi compares widths in dp without dividing. For
                // example, 1920 px at 240 dpi gives 307200 ≥ 174720, so a 728x90 leaderboard fits.
                val dpi = resources.displayMetrics.densityDpi
                when {
                    // check, if enough density-independent pixels are available for a Leaderboard ad
                    (widthPixels * DisplayMetrics.DENSITY_DEFAULT >= (728 * dpi)) -> {
                        width = 728
                        height = 90
                    }
                    // check, if enough density-independent pixels are available for a Full-size IAB banner ad
                    (widthPixels * DisplayMetrics.DENSITY_DEFAULT >= (468 * dpi)) -> {
                        width = 468
                        height = 60
                    }
                    // otherwise, the default banner size is kept
                }
            } else {
                // Outside the Amazon landscape case the banner is 90 dp high and spans the full
                // screen width.
                height = 90
                // compute width in DPs from pixels
                if (resources.displayMetrics.density > 0.0f) {
                    // The density check avoids dividing by zero. For example, 1080 px / 2.625
                    // gives 411 dp.
                    width = (widthPixels / resources.displayMetrics.density).toInt()
                }
            }
        }

        // apply the computed size
        adView.adSize = AdSize(width, height)
    }

    /**
     * {@inheritDoc}
     */
    override fun destroy() {
        adView.destroy()
    }

    /**
     * {@inheritDoc}
     */
    override fun setAdUnitId(id: String) {
        adView.adUnitId = id
    }

    /**
     * {@inheritDoc}
     */
    override fun loadAd(context: Context) {
        // Ads are requested only while the banner is visible. A hidden banner loads nothing.
        if (adView.visibility == View.VISIBLE) {
            // build the ad request with custom colors
            val builder = AdRequest.Builder()
            builder.addNetworkExtrasBundle(
                AdMobAdapter::class.java,
                BundleFactory.create(
                    "color_bg" to "222222",
                    "color_bg_top" to "000000",
                    "color_border" to "404040",
                    "color_text" to "FFFFFF",
                    "color_link" to "EEEEEE",
                    "color_url" to "EEEEEE"
                )
            )
            // SDK failures, including missing classes or methods, are logged rather than thrown.
            // The listener is not notified of them.
            try {
                adView.loadAd(builder.build())
            } catch (ex: RuntimeException) {
                Log.e(TAG, "Loading the ads failed.", ex)
            } catch (ex: NoSuchMethodError) {
                Log.e(TAG, "Loading the ads failed.", ex)
            } catch (ex: NoClassDefFoundError) {
                Log.e(TAG, "Loading the ads failed.", ex)
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun setAdListener(listener: AdListenerCallback) {
        // Each call replaces the previously set listener.
        adView.adListener = AdListenerAdapter(listener)
    }

    /**
     * {@inheritDoc}
     */
    override fun clearAdListener() {
        // A no-op listener replaces the adapter, so SDK callbacks no longer reach the old
        // callback.
        adView.adListener = NoOpAdListener()
    }

    /**
     * {@inheritDoc}
     */
    override fun getView(): AdView = adView

    /**
     * {@inheritDoc}
     */
    override fun pause() {
        adView.pause()
    }

} // class AdViewWrapper
