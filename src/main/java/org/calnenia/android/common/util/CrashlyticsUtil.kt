/*
 * Turns off Crashlytics crash collection when the running device's brand and model exactly match
 * an entry in a fixed list, and copies a map of properties into Crashlytics custom keys. The
 * device check builds a DeviceData from the Build fields and relies on data class equality for the
 * set lookup, so matching is exact and case-sensitive. Each property value goes to the typed
 * setCustomKey overload chosen by its runtime type; any other type is logged and skipped.
 */
package org.calnenia.android.common.util

import android.os.Build
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Crashlytics helpers. Crash collection is disabled on devices known to be faulty; the
 * device versions are not checked.
 */
object CrashlyticsUtil {
    private const val TAG = "CrashlyticsUtil"
    /**
     * Lookup uses both fields together, so a model listed under one brand does not match the same
     * model reported under another brand.
     */
    private val FAULTY_DEVICES = setOf(
        DeviceData("Amazon", "Kfsuwi"),
        DeviceData("Cubot - FIH Foxconn", "P80"),
        DeviceData("HMD Global", "Nokia 2.3"),
        DeviceData("HMD Global", "Nokia 3.2"),
        DeviceData("HMD Global", "Nokia 4.2"),
        DeviceData("HMD Global", "Nokia 7.2"),
        DeviceData("HMD Global", "Nokia C22"),
        DeviceData("HMD Global", "Nokia G10"),
        DeviceData("HMD Global", "Nokia XR20"),
        DeviceData("Huawei", "Huawei Enjoy 9s"),
        DeviceData("Huawei", "Mate 10 Lite"),
        DeviceData("Lenovo Mobile", "XiaoXin Pad"),
        DeviceData("Oneplus", "OnePlus 9 Pro 5G"),
        DeviceData("Oppo", "A77 5G"),
        DeviceData("Oppo", "CPH1907"),
        DeviceData("Oppo", "CPH2145"),
        DeviceData("Oppo", "CPH2195"),
        DeviceData("Oppo", "CPH2211"),
        DeviceData("Oppo", "CPH2269"),
        DeviceData("Oppo", "Realme 8i"),
        DeviceData("Oppo", "Realme 14 Pro+ 5G"),
        DeviceData("Oppo", "Reno 4Z 5G"),
        DeviceData("Redroid", "Redroid11_arm64"),
        DeviceData("Samsung", "Galaxy A22"),
        DeviceData("Samsung", "Galaxy A34 5G"),
        DeviceData("Samsung", "Galaxy A52s 5G"),
        DeviceData("Samsung", "Galaxy A53 5G"),
        DeviceData("Samsung", "Galaxy A54 5G"),
        DeviceData("Samsung", "Galaxy A70"),
        DeviceData("Samsung", "Galaxy Z Flip3 5G"),
        DeviceData("Samsung", "Samsung Galaxy A70"),
        DeviceData("Transsion - Unisoc", "Tecno POP 7"),
        DeviceData("Xiaomi", "Mi A3"),
        DeviceData("Xiaomi", "Mi 9X"),
        DeviceData("Xiaomi", "Redmi 9A"),
        DeviceData("Xiaomi", "Redmi 9T"),
        DeviceData("Xiaomi", "Redmi Note 8 Pro"),
        DeviceData("Xiaomi", "Redmi Note 8T"),
        DeviceData("Xiaomi", "Redmi Note 10"),
        DeviceData("Xiaomi", "Redmi Note 11"),
        DeviceData("Xiaomi", "Redmi Note 11 Pro 5G"),
        DeviceData("Xiaomi", "Redmi Note 11 Pro+ 5G")
    )

    /**
     * Acts only on a match; nothing here ever enables collection, so on other devices the current
     * setting is left as it is.
     */
    fun disableCrashlyticsForFaultyDevices() {
        val data = DeviceData(Build.BRAND, Build.MODEL)
        if (FAULTY_DEVICES.contains(data)) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false)
        }
    }

    /**
     * A null map does nothing and yields null, and null values are skipped silently; for example,
     * mapOf("a" to 1, "b" to null, "c" to listOf(1)) sets "a" as an Int key, ignores "b" and logs
     * "c" as an unknown type.
     */
    fun setProperties(properties: Map<String, Any?>?) = properties?.forEach { (key, value) ->
        if (value != null) {
            // The catch sits inside the loop, so a failure on one entry is logged and the
            // remaining entries are still processed.
            try {
                // Only these six types are accepted; other numbers such as Short or Byte reach the
                // else branch.
                when (value) {
                    is String -> FirebaseCrashlytics.getInstance().setCustomKey(key, value)
                    is Boolean -> FirebaseCrashlytics.getInstance().setCustomKey(key, value)
                    is Double -> FirebaseCrashlytics.getInstance().setCustomKey(key, value)
                    is Float -> FirebaseCrashlytics.getInstance().setCustomKey(key, value)
                    is Int -> FirebaseCrashlytics.getInstance().setCustomKey(key, value)
                    is Long -> FirebaseCrashlytics.getInstance().setCustomKey(key, value)
                    else -> Log.e(TAG, "Unknown value type ${value.javaClass.name} for key \"$key\"! Ignoring property.")
                }
            } catch (e: IllegalStateException) {
                Log.e(TAG, "Unable to set property! Ignoring property with value type ${value.javaClass.name} for key \"$key\"", e)
            }
        }
    }

    private data class DeviceData(val brand: String, val model: String)

}
