/*
 * sentMail presses the diagnosis entry of the about screen, waits for the chooser it starts and
 * returns the send intent wrapped in it. Both tests check that inner intent. The properties are
 * initialised in declaration order, so StartedApp exists before the activity is built.
 */
package org.calnenia.ccnf.common.gui.prefs

import android.content.Intent
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.StartedApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The diagnosis e-mail of the about screen: it goes to the support address and carries the
 * database versions of the started app; a requested backup is attached as a file.
 */
@RunWith(RobolectricTestRunner::class)
class DiagnosisMailTest {

    private val started = StartedApp()
    /**
     * A new activity is built for each test instance.
     */
    private val about: AboutPrefsActivity = Robolectric.buildActivity(AboutPrefsActivity::class.java).setup().get()

    private fun sentMail(includeBackup: Boolean): Intent {
        about.pressedDiagnosisPreference(includeBackup)
        var chooser: Intent? = null
        // The lambda keeps the started intent in chooser and ends the wait once there is one.
        StartedApp.waitFor("mail") { shadowOf(about).nextStartedActivity?.also { chooser = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        // The mail itself is the intent carried in the chooser's EXTRA_INTENT.
        return chooser!!.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun theMailCarriesTheDatabaseVersions() {
        val mail = sentMail(false)
        assertEquals(Intent.ACTION_SEND, mail.action)
        // single() fails unless exactly one address is given.
        assertEquals(about.getString(R.string.prefs_about_email_text), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!.endsWith(about.getString(R.string.prefs_about_diagnosis_title)))
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("database.structure.version=56"))
    }

    @Test
    fun aRequestedBackupIsAttached() {
        val mail = sentMail(true)
        assertTrue(mail.hasExtra(Intent.EXTRA_STREAM))
    }
}
