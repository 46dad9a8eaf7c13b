/*
 * Preference fragment that loads its entries from an XML resource and, only while resumed, listens
 * for shared preference changes. When the unit system key changes it asks the height entry to
 * rebuild its summary, so the shown height follows the newly chosen units.
 */
package org.calnenia.ccnf.app.gui.prefs;

import android.os.Bundle;

import org.calnenia.android.common.prefs.UpdatablePreference;
import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.io.prefs.Preferences;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceFragment;
import org.holoeverywhere.preference.SharedPreferences;

/**
 * Fragment showing preferences of the user.
 */
public class PrefsFragment extends PreferenceFragment implements //
        SharedPreferences.OnSharedPreferenceChangeListener {

    /* life cycle methods --------------------------------------------------- */

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(getPreferencesResId());
    }

    /**
     * @return The ID of the XML resource holding the preferences.
     */
    protected int getPreferencesResId() {
        // Subclasses may override this to load another preference XML.
        return R.xml.prefs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keep the listener active only between
        // resume and pause.
        Preferences.registerListener(getSupportActivity(), this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();
        Preferences.unregisterListener(getSupportActivity(), this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Calling equals on the literal also copes with a null key.
        if ("unitsystem2".equals(key)) {
            final Preference pref0 = findPreference("height");
            // The height entry may be absent; when present it must implement UpdatablePreference
            // or the cast throws ClassCastException.
            if (pref0 != null) {
                ((UpdatablePreference)pref0).updateSummary();
            }
        }
    }

}
