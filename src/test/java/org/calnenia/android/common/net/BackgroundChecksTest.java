package org.calnenia.android.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.List;

import com.appspot.mycalorieapp.caloriesofflineserver.replacement.OfflineServerReplacement;

import app.bravovan.LicenseUploader;
import org.calnenia.ccnf.common.context.StartedApp;
import org.calnenia.ccnf.common.io.dataaccess.RunningServerReplacement;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.logic.prefs.FeatureFlags;
import org.calnenia.googleplaybilling.prefs.InvalidLicenseToken;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The checks the start runs in the background, against the server replacement: the versions file,
 * the feature flags and the remote notification are fetched and recorded, and a pending
 * invalid-licence token is uploaded once.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundChecksTest {

    @BeforeClass
    public static void startServer() {
        // before the app starts, so that its server client uses the replacement
        RunningServerReplacement.get();
    }

    /** Runs a check thread without its start delay and waits for its answer. */
    private static void runCheck(final Thread thread) throws InterruptedException {
        thread.start();
        // an interrupt only ends the delay; the download still runs
        thread.interrupt();
        thread.join(30_000L);
        StartedApp.waitFor("answer", () -> true);
    }

    @Test
    public void startChecksFetchFilesAndUploadPendingTokens() throws InterruptedException {
        final OfflineServerReplacement server = RunningServerReplacement.get();
        server.putTextFile("calories_app_versions.txt", "1.0\n");
        server.putTextFile("calories_app_feature_flags.txt", "");
        server.putTextFile("calories_app_remote_notification.txt", "");
        final String root = System.getProperty("offline.server.root.url");
        final StartedApp started = new StartedApp();
        final CcnfPreferences prefs = started.appContext.getPreferences();
        assertNull(prefs.getLastFeatureFlagConfigCheckDate(started.app));

        runCheck(new CheckNewVersionThread(new CheckNewVersionHandler(started.app, started.appContext), root + "calories_app_versions.txt"));
        runCheck(new FeatureFlagConfigThread(new FeatureFlagConfigHandler(started.app, prefs, FeatureFlags.getFeatureFlagList()),
                root + "calories_app_feature_flags.txt"));
        runCheck(new RemoteNotificationThread(new RemoteNotificationHandler(started.app, started.appContext, "en"),
                root + "calories_app_remote_notification.txt"));
        assertNotNull(prefs.getLastUpdateCheckDate(started.app));
        assertNotNull(prefs.getLastFeatureFlagConfigCheckDate(started.app));
        assertNotNull(prefs.getLastRemoteNotificationCheckDate(started.app));

        prefs.addInvalidLicenseToken(started.app, new InvalidLicenseToken("GPA.1234-5678", "token-pending", -2L));
        new LicenseUploader().uploadPendingLicenseTokens(started.app, started.appContext);
        StartedApp.waitFor("token uploaded", () -> server.getInvalidLicenseTokens().containsKey("token-pending"));
        StartedApp.waitFor("token marked", () -> prefs.getInvalidLicenseTokens(started.app).get(0).getUploadId() == 1L);
        final List<InvalidLicenseToken> tokens = prefs.getInvalidLicenseTokens(started.app);
        assertEquals(1, tokens.size());
    }
}
