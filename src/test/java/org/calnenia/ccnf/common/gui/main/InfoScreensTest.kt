package org.calnenia.ccnf.common.gui.main

import android.app.Activity
import org.calnenia.android.common.helpcard.IHelpCardDisplayer
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.StartedApp
import org.calnenia.ccnf.common.gui.browse.BrowseSportsDatabaseActivity
import org.calnenia.ccnf.common.gui.helpcard.CcnfHelpCardDisplayerId
import org.calnenia.ccnf.common.gui.helpcard.SportsHelpCard
import org.calnenia.ccnf.common.gui.prefs.AboutPrefsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The information screens of the started app: about and how-to open, the main screen's help card
 * has its texts, the sports card opens the sports browser, and the recommended apps lead to the store
 * pages of the other apps.
 */
@RunWith(RobolectricTestRunner::class)
class InfoScreensTest {

    private val started = StartedApp()

    private fun <A : Activity> open(screen: Class<A>): A = Robolectric.buildActivity(screen).setup().get()

    @Test
    fun aboutAndHowToOpen() {
        for (screen in listOf(AboutPrefsActivity::class.java, HowToActivity::class.java)) {
            val activity = open(screen)
            assertFalse(screen.name, activity.isFinishing)
            assertNotNull(screen.name, activity.findViewById(R.id.toolbar))
        }
    }

    @Test
    fun theMainScreensHelpCardHasItsTexts() {
        val howTo = open(HowToActivity::class.java)
        val mainScreen = object : IHelpCardDisplayer {
            override fun getHelpCardDisplayerId() = CcnfHelpCardDisplayerId.MAIN_ACTIVITY.id
        }
        val card = started.appContext.helpCardManager.getHelpCard(mainScreen, howTo)
        assertNotNull(card)
        assertTrue(card.getHeadline(howTo).isNotEmpty())
        assertTrue(card.getText(howTo).isNotEmpty())
    }

    @Test
    fun theSportsCardOpensTheSportsBrowser() {
        val howTo = open(HowToActivity::class.java)
        SportsHelpCard().performAction(howTo)
        assertEquals(BrowseSportsDatabaseActivity::class.java.name, shadowOf(howTo).nextStartedActivity.component?.className)
    }

    @Test
    fun recommendedAppsLeadToTheStore() {
        val screen = open(RecommendedAppsActivity::class.java)
        // the full edition from Google Play recommends the purine app and the GPX export
        assertEquals(listOf("org.calnenia.ccnf.gout2", "org.calnenia.withings2gpx"), screen.cardConfigList.map { it.tag })
        screen.clickedCard("org.calnenia.ccnf.gout2")
        assertEquals("market://details?id=org.calnenia.ccnf.gout2", shadowOf(screen).nextStartedActivity.dataString)
    }
}
