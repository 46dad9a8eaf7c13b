/*
 * Shows the barcode settings screen: it sets the layout, hands a new SettingsFragment and the
 * settings container id to a fragment transaction, and reports RESULT_OK to its caller unless the
 * fragment replaces that result.
 */
package org.calnenia.android.barcode.settings

import android.app.Activity
import android.os.Bundle
import org.calnenia.android.barcode.R
import org.calnenia.android.barcode.util.AppCompatActivity15

class SettingsActivity : AppCompatActivity15() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        supportFragmentManager.beginTransaction()
            .p(R.id.settings_container, SettingsFragment())
            .h()

        // This is set before the user does anything, so leaving by back or up still returns
        // RESULT_OK; the reset preference later overrides it with an Intent that carries
        // performedReset.
        setResult(Activity.RESULT_OK)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.k()
        return true
    }
}
