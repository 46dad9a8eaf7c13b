/*
 * Runs the data-transfer calls of OfflineServerAccess against a local HTTP server. That server is
 * either the in-process OfflineServerReplacement or a bare JDK HttpServer, and its URL reaches the
 * app through the system property "offline.server.root.url", set before StartedApp is built. The
 * first test walks the whole chain: create a transfer user, check that upload is possible, write a
 * backup, upload it, check the download code, then download and compare the bytes. The second test
 * checks that an answer of "{}" makes the upload check give null. At every step a first value of 0
 * is read as success.
 */
package org.calnenia.ccnf.common.gui.datatransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import com.appspot.mycalorieapp.caloriesofflineserver.replacement.OfflineServerReplacement;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.backup.BackupSettings;
import app.backup.BackupUtil;
import kotlin.Pair;
import kotlin.Triple;

import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.context.StartedApp;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.dataaccess.OfflineServerAccess;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The data transfer of the started app against the replacement of the app's server: the backup
 * uploaded under a new transfer user comes back unchanged for its download code.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTransferTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own server
     * object.
     */
    private final OfflineServerReplacement server = new OfflineServerReplacement();

    /**
     * The property is global to the JVM and is cleared here, so later tests do not reach the URL
     * of a stopped server.
     */
    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("offline.server.root.url");
    }

    @Test
    public void backupTravelsThroughTheServer() throws IOException {
        server.start(0);
        // The URL is set before the app is started and before any call is made.
        System.setProperty("offline.server.root.url", server.getRootUrl());
        final StartedApp started = new StartedApp();
        final DataTransferActivity screen = Robolectric.buildActivity(DataTransferActivity.class).setup().get();
        final BodyWeight weight = new BodyWeight();
        weight.setWeightKg(71.5);
        weight.setDate(new DateNoTime());
        // A stored weight gives the backup some data to carry.
        StartedApp.<Long>call(cb -> started.appContext.getDataAccess().insertWeight(screen, cb, weight));
        final OfflineServerAccess access = started.appContext.getOfflineServerAccess();

        final String userId = StartedApp.<String>call(cb -> access.createDataTransferUser(screen, cb));
        assertNotNull(userId);
        // call returns an Integer, so the expected 0 is boxed for assertEquals(Object, Object).
        assertEquals(Integer.valueOf(0), StartedApp.<Integer>call(
                cb -> access.isDataTransferUploadAvailable(screen, cb, started.appContext, userId)));

        // the backup the transfer screen writes before the upload
        final File zip = new File(started.app.getCacheDir(), "DataTransferCreateBackup.zip");
        new BackupUtil(started.app, null, started.db, new BackupSettings(Uri.fromFile(zip).toString(), userId),
                started.appContext.getPreferences(), false).runBackup();
        // These bytes are both the upload payload and the reference for the final comparison.
        final byte[] backup = Files.readAllBytes(zip.toPath());

        final Pair<Integer, String> upload = StartedApp.<Pair<Integer, String>>call(
                cb -> access.uploadDataTransfer(screen, cb, started.appContext, userId, backup));
        // The second value of the pair is the download code that the next step uses.
        assertEquals(Integer.valueOf(0), upload.getFirst());

        final Triple<Integer, String, Long> available = StartedApp.<Triple<Integer, String, Long>>call(
                cb -> access.isDataTransferDownloadAvailableForCode(screen, cb, upload.getSecond()));
        assertEquals(Integer.valueOf(0), available.getFirst());
        assertEquals(userId, available.getSecond());

        final Pair<Integer, byte[]> download = StartedApp.<Pair<Integer, byte[]>>call(
                cb -> access.downloadDataTransfer(screen, cb, available.getSecond(), available.getThird()));
        assertEquals(Integer.valueOf(0), download.getFirst());
        // The download must match the uploaded backup byte for byte.
        assertArrayEquals(backup, download.getSecond());
    }

    @Test
    public void uploadCheckWithoutResultGivesNull() throws IOException {
        // a server whose upload check answers a wrapper without a result
        final HttpServer noResult = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noResult.createContext("/", exchange -> {
            final byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            // The length is sent up front: 2 bytes for "{}".
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        noResult.start();
        try {
            // The property is set inside try, so finally still stops the server if the app start
            // or the call throws; @After clears the property.
            System.setProperty("offline.server.root.url", "http://127.0.0.1:" + noResult.getAddress().getPort() + "/");
            final StartedApp started = new StartedApp();
            final OfflineServerAccess access = started.appContext.getOfflineServerAccess();
            // A wrapper without a result yields null rather than a status number.
            assertNull(StartedApp.<Integer>call(
                    cb -> access.isDataTransferUploadAvailable(started.app, cb, started.appContext, "user")));
        } finally {
            noResult.stop(0);
        }
    }
}
