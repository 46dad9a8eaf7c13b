/*
 * A preferences screen for reading steps from an external step app. Buttons open that app's store
 * page or request its permission, and a switch stores the step counter status. Registered
 * IDataChangeListener objects are told when the switch flips and when an activity started with
 * request code 1152 or 1173 returns. Launching the store also saves a check date two days ahead
 * and logs an analytics event. The listener list is guarded by synchronizing on itself and is
 * cleared in onDestroy.
 */
package org.calnenia.ccnf.common.gui.prefs

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Switch

import androidx.annotation.IdRes
import androidx.annotation.MainThread
import androidx.appcompat.widget.Toolbar

import com.nispok.snackbar.Snackbar
import com.nispok.snackbar.SnackbarManager
import com.nispok.snackbar.enums.SnackbarType

import java.util.ArrayList
import java.util.Calendar

import org.calnenia.android.common.billing.appstore.AppStore
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity
import org.calnenia.ccnf.common.gui.util.IDataChangeListener
import org.calnenia.ccnf.common.io.prefs.StepCounterStatus

class StepCounterPrefsActivity : AbstractNavDrawerActivity() {

    /**
     * Serves both as the store product id and as the prefix of the permission intent action.
     */
    val stepsAppPackageName = "com.stepsappgmbh.stepsapp"

    /**
     * Every access to this list is wrapped in synchronized on the list itself, and add rejects
     * duplicates.
     */
    private val changeListeners = ArrayList<IDataChangeListener>()

    private fun displayErrorNoBrowser() {
        SnackbarManager.show(
            Snackbar.with(this)
                .type(SnackbarType.MULTI_LINE)
                .text(R.string.error_nobrowser)
                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                .animation(true), this)
    }

    private fun displayErrorSecurityBrowser() {
        SnackbarManager.show(
            Snackbar.with(this)
                .type(SnackbarType.MULTI_LINE)
                .text(R.string.error_browser_security)
                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                .animation(true), this)
    }

    /**
     * Listeners are called in the order they were added while the lock is held, so add and remove
     * calls from other threads wait until all listeners have run.
     */
    private fun fireDataChangedEvent() {
        synchronized (changeListeners) {
            changeListeners.forEach {
                it.dataChanged()
            }
        }
    }

    /**
     * Picks a store-specific URI by the current app store and starts it for result with code 1152,
     * which onActivityResult turns into a data-changed event. Google and Amazon fall back from the
     * store scheme to a web address when no activity handles the scheme, but Samsung has no
     * fallback. The method returns true only when an activity was started. Unknown stores, or
     * failures after a snackbar, fall through to false.
     */
    private fun launchAppStore(packageName: String): Boolean {
        when (appContext.getCurrentAppStore(this)) {
            AppStore.GOOGLE -> {
                try {
                    val googleStoreIntent = Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$packageName"))
                    startActivityForResult(googleStoreIntent, 1152)
                    return true
                } catch (ex: ActivityNotFoundException) {
                    // try web address as fallback
                    try {
                        // Reached only when no app handles the market scheme. If this also fails,
                        // a snackbar is shown and the method returns false.
                        val googleDirectStoreIntent = Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                        startActivityForResult(googleDirectStoreIntent, 1152)
                        return true
                    } catch (exAllFailed: ActivityNotFoundException) {
                        displayErrorNoBrowser()
                    } catch (ex2: SecurityException) {
                        displayErrorSecurityBrowser()
                    }
                }
            }
            AppStore.AMAZON -> {
                try {
                    val amazonStoreIntent = Intent(Intent.ACTION_VIEW,
                            Uri.parse("amzn://apps/android?p=$packageName"))
                    startActivityForResult(amazonStoreIntent, 1152)
                    return true
                } catch (ex: ActivityNotFoundException) {
                    // try web address as fallback
                    try {
                        val amazonDirectStoreIntent = Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=$packageName"))
                        startActivityForResult(amazonDirectStoreIntent, 1152)
                        return true
                    } catch (exAllFailed: ActivityNotFoundException) {
                        displayErrorNoBrowser()
                    } catch (ex2: SecurityException) {
                        displayErrorSecurityBrowser()
                    }
                }
            }
            AppStore.SAMSUNG -> {
                try {
                    val samsungStoreIntent = Intent(Intent.ACTION_VIEW,
                            Uri.parse("samsungapps://ProductDetail/$packageName"))
                    startActivityForResult(samsungStoreIntent, 1152)
                    return true
                } catch (ex: ActivityNotFoundException) {
                    displayErrorNoBrowser()
                } catch (ex2: SecurityException) {
                    displayErrorSecurityBrowser()
                }
            }
            else -> {}
        }
        // Every path that did not start an activity ends here.
        return false
    }

    /**
     * A null listener throws IllegalArgumentException. A listener already in the list is not added
     * again, so it gets one call per event.
     */
    fun addDataChangeListener(listener: IDataChangeListener?) {
        if (listener == null) {
            throw IllegalArgumentException("listener was null")
        }
        synchronized (changeListeners) {
            if (!changeListeners.contains(listener)) {
                changeListeners.add(listener)
            }
        }
    }

    @IdRes
    override fun getMainLayoutId(): Int {
        return R.id.mainLayout
    }

    @MainThread
    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both codes notify listeners whatever the resultCode or data, so backing out of the store
        // or permission screen also triggers a refresh.
        when (requestCode) {
            1152 -> fireDataChangedEvent()
            1173 -> fireDataChangedEvent()
        }
    }

    @MainThread
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.stepcounter_prefs_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        if (toolbar != null) {
            toolbar.setTitle(R.string.prefs_stepcounter_title)
            setSupportActionBar(toolbar)
        }
        initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout)
    }

    @MainThread
    protected override fun onDestroy() {
        // Drops all listeners so that none is called after the activity is destroyed.
        synchronized (changeListeners) {
            changeListeners.clear()
        }
        super.onDestroy()
    }

    @MainThread
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The drawer toggle gets the first chance at the item. If it is null or does not handle
        // the item, default handling runs.
        return if (navDrawerToggle?.onOptionsItemSelected(item) == true) {
            true
        } else super.onOptionsItemSelected(item)
    }

    fun pressedStepsAppInstallButton(v: View?) {
        // The check date and analytics event are recorded only when launchAppStore started an
        // activity.
        if (launchAppStore(stepsAppPackageName)) {
            // check if the StepsApp is installed 2 days later
            Calendar.getInstance().run {
                // Calendar.add rolls into the next month. For example, pressing on the 30th of a
                // 31-day month stores the 1st of the next month at the current time of day.
                add(Calendar.DAY_OF_MONTH, 2)
                appContext.preferences.setStepsAppInstallCheckDate(this@StepCounterPrefsActivity, time)
                // If the context returns no analytics instance, no event is logged and the check
                // date is still saved.
                appContext.getFirebaseAnalytics(this@StepCounterPrefsActivity)?.logEvent("event", Bundle().apply {
                    putString(
                        "category", "StepsApp"
                    )
                    putString(
                        "action", "Installation"
                    )
                    putString(
                        "label", "launchedAppStore"
                    )
                })
            }
        }
    }

    /**
     * Starts an implicit intent whose action is the package name plus an integration suffix, with
     * request code 1173. When no installed activity handles it, a snackbar reports that the app is
     * outdated.
     */
    fun pressedStepsAppPermissionButton(v: View?) {
        val intent = Intent().apply {
            action = stepsAppPackageName + ".integrations.my_calories_app"
        }
        try {
            startActivityForResult(intent, 1173)
        } catch (ex: ActivityNotFoundException) {
            SnackbarManager.show(
                Snackbar.with(this)
                    .type(SnackbarType.MULTI_LINE)
                    .text(R.string.prefs_stepcounter_stepsapp_outdated)
                    .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                    .animation(true), this)
        }
    }

    /**
     * Stores ON_STEPSAPP when the switch is checked and OFF otherwise, then notifies listeners. If
     * the layout has no such switch, nothing happens.
     */
    fun pressedStepsAppReadSwitch(v: View?) {
        val stepsAppReadSwitch = findViewById<Switch>(R.id.stepsappReadSwitch)
        if (stepsAppReadSwitch != null) {
            val status = if (stepsAppReadSwitch.isChecked)
                StepCounterStatus.ON_STEPSAPP else StepCounterStatus.OFF
            appContext.preferences.setStepCounterStatus(this, status)
            fireDataChangedEvent()
        }
    }

    /**
     * A null listener throws like addDataChangeListener, and removing a listener that was never
     * added changes nothing.
     */
    fun removeDataChangeListener(listener: IDataChangeListener?) {
        if (listener == null) {
            throw IllegalArgumentException("listener was null")
        }
        synchronized (changeListeners) {
            changeListeners.remove(listener)
        }
    }

    override fun getAdMobUnitId(): String? {
        return null
    }

    override fun getDateForNextActivity(): Long {
        return 0
    }

    override fun supportsBannerAds(): Boolean {
        return false
    }

}
