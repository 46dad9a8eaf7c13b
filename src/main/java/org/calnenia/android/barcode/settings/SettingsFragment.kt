/*
 * Builds the barcode preference screen from XML, then fills the rear-camera preview size list from
 * the sizes that camera 0 reports and wires a reset action. Choosing a preview size also stores a
 * matching picture size under a second preference key, looked up in a map built while the sizes
 * are listed. If opening the camera or reading its sizes throws, the list preference is handed to
 * its parent's s method instead of being set up. The reset entry clears the barcode preferences
 * and finishes the host activity with a result flagged performedReset.
 */
package org.calnenia.android.barcode.settings

import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import camera.CameraSizeHelper
import org.calnenia.android.barcode.R
import app.barcode.prefs.BarcodePrefs

class SettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.barcode_preferences, rootKey)

        setupPreviewSizePreference()
        setupResetPreference()
    }

    private fun setupPreviewSizePreference() {
        // The !! makes a key missing from barcode_preferences crash here rather than being
        // skipped.
        val previewResolutionPref = findPreference<ListPreference>(
            getString(R.string.android_barcode_pref_key_rear_camera_preview_size),
        )!!

        // This is declared outside the try so that finally can release the camera both after
        // success and after a thrown exception.
        var camera: Camera? = null
        try {
            camera = Camera.open(0)

            val previewSizes = CameraSizeHelper.getPreviewSizes(camera)

            val entries = arrayOfNulls<CharSequence>(previewSizes.size)
            // Only sizes that have a picture size get a key here, so choosing one without a
            // picture size looks up null and stores that.
            val entryToPicIdMap = HashMap<String, String>()
            for (i in previewSizes.indices) {
                val previewSize = previewSizes[i]
                entries[i] = previewSize.size.toString()
                if (previewSize.pictureSize != null) {
                    entryToPicIdMap[previewSize.size.toString()] = previewSize.pictureSize.toString()
                }
            }

            previewResolutionPref.entries = entries
            // Entries and values are the same strings, so the stored preference is the preview
            // size's toString text.
            previewResolutionPref.entryValues = entries
            // The entry is null when the saved value matches none of the current sizes, which
            // leaves the summary empty.
            previewResolutionPref.summary = previewResolutionPref.entry

            previewResolutionPref.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                val newSize = newValue as String
                // If the fragment is detached, returning false rejects the change, so the new
                // value is not persisted.
                val eventContext = activity ?: return@OnPreferenceChangeListener false
                previewResolutionPref.summary = newSize
                BarcodePrefs.putStringPref(
                    eventContext,
                    R.string.android_barcode_pref_key_rear_camera_picture_size,
                    entryToPicIdMap[newSize],
                )
                return@OnPreferenceChangeListener true
            }

        } catch (e: Exception) {
            // Any exception lands here, including a failure to open camera 0 or a failure while
            // filling the list.
            previewResolutionPref.parent?.s(previewResolutionPref)
        } finally {
            camera?.release()
        }
    }

    private fun setupResetPreference() {
        findPreference<Preference>(getString(R.string.android_barcode_pref_key_reset_prefs))?.onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                // With no activity or a finishing one, the click counts as handled and does
                // nothing.
                val eventContext: Activity = activity ?: return@OnPreferenceClickListener true
                if (eventContext.isFinishing) {
                    return@OnPreferenceClickListener true
                }
                Log.i(TAG, "Reset camera preferences.")
                BarcodePrefs.clearBarcodePrefs(eventContext)
                Toast.makeText(eventContext, R.string.android_barcode_pref_msg_reset_prefs, Toast.LENGTH_SHORT).show()
                val result = Intent()
                // The caller can read this extra to tell a reset apart from the default RESULT_OK
                // set by the activity.
                result.putExtra("performedReset", true)
                eventContext.setResult(Activity.RESULT_OK, result)
                eventContext.finish()
                true
            }
    }

    companion object {
        private val TAG: String = SettingsFragment::class.java.simpleName
    }
}
