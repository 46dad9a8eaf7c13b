package org.calnenia.ccnf.app.io.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.calnenia.android.common.prefs.CommonPreferences;
import org.calnenia.ccnf.common.logic.characters.CharacterEnum;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * After the system restored the app's data from a device backup, the agent's post-processing
 * turns the restored entries of an older app version into the current form.
 */
@RunWith(RobolectricTestRunner.class)
public class FullBackupAgentTest {

    @Test
    public void restoredOldEntriesAreMigratedWhenTheRestoreFinishes() {
        final Application app = RuntimeEnvironment.getApplication();
        final String key = CharacterEnum.JULES.getDescription();
        final SharedPreferences restored = PreferenceManager.getDefaultSharedPreferences(app);
        restored.edit().putLong(key, System.currentTimeMillis()).commit();

        final FullBackupAgent agent = Robolectric.buildBackupAgent(FullBackupAgent.class).create().get();
        agent.onRestoreFinished();

        assertFalse(restored.contains(key));
        assertNotNull(new CommonPreferences(app).getStoredLicense(app, key));
        // a second run finds nothing left to migrate
        assertEquals(0, new CommonPreferences(app).migrateCharacters(app, new CharacterEnum[] {CharacterEnum.JULES}));
    }
}
