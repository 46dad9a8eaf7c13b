package org.calnenia.googleplaybilling.prefs

import android.content.SharedPreferences
import androidx.lifecycle.LiveData

/**
 * [LiveData] holding the value of one key of [sharedPreferences]. While observed it follows the
 * key's changes; a missing value reads as [defaultValue].
 */
abstract class SharedPreferenceLiveData<T>(
    val sharedPreferences: SharedPreferences,
    private val key: String,
    private val defaultValue: T,
) : LiveData<T>() {

    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, changedKey ->
        if (changedKey == key) {
            value = getValueFromPreferences(key, defaultValue)
        }
    }

    /**
     * Reads the value stored under [preferencesKey], or [defaultValue] if there is none.
     */
    abstract fun getValueFromPreferences(preferencesKey: String, defaultValue: T): T

    override fun onActive() {
        super.onActive()
        value = getValueFromPreferences(key, defaultValue)
        sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    override fun onInactive() {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        super.onInactive()
    }
}
