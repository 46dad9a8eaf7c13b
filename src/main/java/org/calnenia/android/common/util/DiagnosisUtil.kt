/*
 * Builds plain "key=value" string lists for a diagnosis report from three sources. These are build
 * constants with display metrics, the package manager with the common preferences, and the
 * activity manager's record of past process exits. Each function returns a new list and keeps no
 * state.
 */
package org.calnenia.android.common.util

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import org.calnenia.android.common.prefs.CommonPreferences
import java.util.Date
import java.util.Locale

/**
 * Collects the device and app facts for a diagnosis report, one "key=value" line each.
 */
object DiagnosisUtil {

    fun getDeviceProperties(context: Context): List<String> {
        val metrics = context.resources.displayMetrics
        return listOf(
            "device.manufacturer=" + Build.MANUFACTURER,
            "device.brand=" + Build.BRAND,
            "device.model=" + Build.MODEL,
            "device.product=" + Build.PRODUCT,
            "android.version=" + Build.VERSION.RELEASE,
            "android.sdk=" + Build.VERSION.SDK_INT,
            "display.width=" + metrics.widthPixels,
            "display.height=" + metrics.heightPixels,
            "display.density=" + metrics.densityDpi,
            "locale=" + Locale.getDefault(),
        )
    }

    fun getAppProperties(context: Context, prefs: CommonPreferences): List<String> {
        // Dates are rendered by Date.toString in the default time zone. The version code is read
        // through PackageInfoCompat as a long, which also works on releases that only have the int
        // version code.
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        return listOf(
            "app.package=" + context.packageName,
            "app.version.name=" + packageInfo.versionName,
            "app.version.code=" + PackageInfoCompat.getLongVersionCode(packageInfo),
            "app.install.date=" + Date(packageInfo.firstInstallTime),
            "app.update.date=" + Date(packageInfo.lastUpdateTime),
            "app.first.launch=" + prefs.getFirstAppLaunchDate(context),
            "app.last.launch=" + prefs.getLastAppLaunchDate(context),
            "app.devlog=" + prefs.isDevLogActive(context),
        )
    }

    /**
     * The reasons of the app's last process exits (Android 11 and later; empty before).
     */
    fun getAppExitInfo(context: Context): List<String> {
        // getHistoricalProcessExitReasons exists only from API 30 (R) on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return emptyList()
        }
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A pid of 0 and a maximum of 0 ask for the records of every process of this package with
        // no count limit; each record becomes one line.
        return activityManager.getHistoricalProcessExitReasons(context.packageName, 0, 0).map {
            "exit=" + Date(it.timestamp) + " reason=" + it.reason + " status=" + it.status +
                " description=" + it.description
        }
    }
}
