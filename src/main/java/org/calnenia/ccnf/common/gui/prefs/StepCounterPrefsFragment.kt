/*
 * Shows the step-counter settings screen and decides which of its views are visible. That choice
 * depends on the device's sensors, whether the external step app is installed, the stored
 * step-counter status and the current app store. onCreateView registers the fragment as a
 * data-change listener on the hosting StepCounterPrefsActivity, inflates the layout, stores it
 * with setFragmentView and calls dataChanged once; later changes reach dataChanged through the
 * listener. When reading from the step app is on, the permission check runs on a background thread
 * and its result is posted back to the view. Each entry point does nothing useful when the host
 * activity is missing or finishing.
 */
package org.calnenia.ccnf.common.gui.prefs

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import kotlin.concurrent.thread

import org.calnenia.android.common.app.AbstractCalneNiaFragment
import org.calnenia.android.common.billing.appstore.AppStore
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.util.IDataChangeListener
import org.calnenia.ccnf.common.io.prefs.StepCounterStatus

class StepCounterPrefsFragment : AbstractCalneNiaFragment(), IDataChangeListener {

	/**
	 * This screen has no ad unit and shows no ads.
	 */
	override fun getAdMobUnitId() : String? {
		return null
	}

	override fun supportsAds() : Boolean {
		return false
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, which
	 * leaves the result false; false is also returned when the host activity is absent or
	 * finishing.
	 */
	private fun isAppInstalled(appPackageName : String) : Boolean {
		var appInstalledOrNot = false
		val lifecycleActivity = activity as StepCounterPrefsActivity?

		if (lifecycleActivity != null && !lifecycleActivity.isFinishing) {
			try {
				lifecycleActivity.packageManager.getPackageInfo(appPackageName, PackageManager.GET_ACTIVITIES)
				appInstalledOrNot = true
			} catch (ignore : PackageManager.NameNotFoundException) {
			}
		}
		return appInstalledOrNot
	}

	/** Asks the StepsApp content provider whether this app may read its step data. */
	internal fun isPermissionGrantedStepsApp() : Boolean {
		val lifecycleActivity = activity as StepCounterPrefsActivity?

		if (lifecycleActivity != null && !lifecycleActivity.isFinishing) {
			val stepsappContentProviderUri = StringBuilder()
			stepsappContentProviderUri.append(ContentResolver.SCHEME_CONTENT)
			stepsappContentProviderUri.append("://")
			stepsappContentProviderUri.append("com.stepsappgmbh.stepsapp.contentprovider")
			stepsappContentProviderUri.append("/check_permission?")
			stepsappContentProviderUri.append("api_key")
			stepsappContentProviderUri.append('=')
			stepsappContentProviderUri.append("YOUR_STEPSAPP_API_KEY")
			var cursor : Cursor? = null
			var permissionGranted : String? = null
			try {
				cursor = lifecycleActivity.contentResolver.query(Uri.parse(stepsappContentProviderUri.toString()), null, null, null, null)
				// moveToFirst fails on an empty cursor, so permissionGranted stays null in that
				// case.
				if (cursor != null && cursor.moveToFirst()) {
					permissionGranted = cursor.getString(cursor.getColumnIndex("permission"))
				}
			} catch (e : IllegalStateException) {
				Log.e(TAG, "Failed to read data from StepsApp", e)
			} finally {
				// Closing in finally releases the cursor whether the query succeeded or threw.
				cursor?.close()
			}
			// Only the string "true", in any case, counts as granted; a null value, any other
			// string or an IllegalStateException during the query all give false.
			return permissionGranted != null && permissionGranted.toBoolean()
		}

		return false
	}

	@SuppressLint("WrongConstant", "InlinedApi")
	override fun dataChanged() {
		val lifecycleActivity = activity as StepCounterPrefsActivity?
		if (lifecycleActivity != null && !lifecycleActivity.isFinishing) {
			val fragmentView = fragmentView
			if (fragmentView != null) {
				val stepsappNotCompatibleTextView = fragmentView.findViewById<TextView>(R.id.stepsappNotCompatibleTextview)
				val stepsappNotAvailableTextView = fragmentView.findViewById<TextView>(R.id.stepsappNotAvailableTextview)
				val stepsappInstallButton = fragmentView.findViewById<Button>(R.id.stepsappInstallButton)
				val stepsappReadSwitch = fragmentView.findViewById<Switch>(R.id.stepsappReadSwitch)
				val stepsappPermissionTextView = fragmentView.findViewById<TextView>(R.id.stepsappPermissionTextview)
				val stepsappPermissionButton = fragmentView.findViewById<Button>(R.id.stepsappPermissionButton)
				val packageManager = lifecycleActivity.packageManager
				// Both the step-counter and the step-detector sensor are required; if either is
				// missing, only the incompatibility note stays visible and every other step-app
				// view is hidden.
				if (!packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER)
					|| !packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR)) {
					stepsappNotCompatibleTextView?.visibility = View.VISIBLE
					stepsappNotAvailableTextView?.visibility = View.GONE
					stepsappInstallButton?.visibility = View.GONE
					stepsappReadSwitch?.visibility = View.GONE
					stepsappPermissionTextView?.visibility = View.GONE
					stepsappPermissionButton?.visibility = View.GONE
				} else {
					stepsappNotCompatibleTextView?.visibility = View.GONE
					// Installed: the read switch is shown and checked from the stored status, and
					// the permission views only matter when that status is ON_STEPSAPP.
					if (isAppInstalled(lifecycleActivity.stepsAppPackageName)) {
						stepsappInstallButton?.visibility = View.GONE
						stepsappNotAvailableTextView?.visibility = View.GONE
						stepsappReadSwitch?.visibility = View.VISIBLE
						val currentConfig = lifecycleActivity.appContext.getPreferences().getStepCounterConfig(lifecycleActivity)
						val stepsAppOn = StepCounterStatus.ON_STEPSAPP == currentConfig.status
						stepsappReadSwitch?.isChecked = stepsAppOn
						if (stepsAppOn) {
							// the permission check queries a content provider, so keep it off the UI thread
							thread(true, false, null, null, 0 ) {
								val isPermissionGranted = isPermissionGrantedStepsApp()
								if (stepsappPermissionTextView != null) {
									// post hands the visibility change to the view's UI thread,
									// because views must not be changed from the worker thread.
									stepsappPermissionTextView.post {
										if (isPermissionGranted) {
											stepsappPermissionTextView.visibility = View.GONE
											stepsappPermissionButton?.visibility = View.GONE
										} else {
											stepsappPermissionTextView.visibility = View.VISIBLE
											stepsappPermissionButton?.visibility = View.VISIBLE
										}
									}
								}
							}
						} else {
							stepsappPermissionTextView?.visibility = View.GONE
							stepsappPermissionButton?.visibility = View.GONE
						}
					} else {
						// Not installed: the install button is offered only when the current store
						// is GOOGLE; any other store shows the not-available note instead.
						val appStore = lifecycleActivity.appContext.getCurrentAppStore(lifecycleActivity)
						val isGpAppStore = AppStore.GOOGLE == appStore
						if (isGpAppStore) {
							stepsappInstallButton?.visibility = View.VISIBLE
							stepsappNotAvailableTextView?.visibility = View.GONE
						} else {
							stepsappInstallButton?.visibility = View.GONE
							stepsappNotAvailableTextView?.visibility = View.VISIBLE
						}
						stepsappReadSwitch?.visibility = View.GONE
						stepsappPermissionTextView?.visibility = View.GONE
						stepsappPermissionButton?.visibility = View.GONE
					}
				}
			}
		}
	}

	override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?,
	                          savedInstanceState : Bundle?) : View? {

		val lifecycleActivity = activity as StepCounterPrefsActivity?
		if (lifecycleActivity != null && !lifecycleActivity.isFinishing) {

			// Registering before the first dataChanged call lets later data changes refresh this
			// view.
			lifecycleActivity.addDataChangeListener(this)

			val view = inflater.inflate(R.layout.stepcounter_prefs_fragment, container, false)
			// dataChanged reads fragmentView, so the view has to be stored before that call or
			// nothing would be updated.
			setFragmentView(view)
			dataChanged()

			return view
		}
		// No view is created when the activity is absent or finishing.
		return null
	}

	companion object {
		private val TAG = StepCounterPrefsFragment::class.java.name
	}
}
