/*
 * Loads a single interstitial ad through the Google Mobile Ads SDK, holds it until it is shown,
 * and reports each load result to the listener. `loadAd` must have delivered an ad before `showAd`
 * does anything, and each loaded ad is shown at most once.
 */
package ads.interstitial

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import ads.AdListenerCallback
import ads.InterstitialWrapper

class DefaultInterstitialWrapper(private val adUnitId: String,
                         private val listener: AdListenerCallback) : InterstitialWrapper {
	private var interstitialAd: InterstitialAd? = null

	override fun showAd(activity: Activity) {
		if (interstitialAd != null) {
			interstitialAd!!.show(activity)
			// Clearing after `show` makes `isAdLoaded` return false, so a new `loadAd` is needed
			// before the next `showAd` can display anything.
			interstitialAd = null
		}
	}

	override fun isAdLoaded(): Boolean {
		return interstitialAd != null
	}

	override fun loadAd(context: Context) {
		val builder = AdRequest.Builder()
		try {
			InterstitialAd.load(context, adUnitId, builder.build(), object : InterstitialAdLoadCallback() {
				override fun onAdLoaded(interstitialAd: InterstitialAd) {
					// Qualified with `this@` because the callback parameter of the same name
					// shadows the field.
					this@DefaultInterstitialWrapper.interstitialAd = interstitialAd
					listener.onAdLoaded()
				}

				override fun onAdFailedToLoad(adError: LoadAdError) {
					Log.d(TAG, adError.toString())
					interstitialAd = null
					listener.onAdFailedToLoad(adError.code)
				}
			})
		} catch (ex: RuntimeException) {
			// Exceptions and linkage errors thrown while starting the load are only logged, and
			// the listener hears nothing in that case.
			Log.e(TAG, "Loading the ad failed.", ex)
		} catch (ex: NoSuchMethodError) {
			Log.e(TAG, "Loading the ad failed.", ex)
		} catch (ex: NoClassDefFoundError) {
			Log.e(TAG, "Loading the ad failed.", ex)
		}
	}

	companion object {
		private const val TAG = "DefaultInterstitialWrapper"
	}
}
