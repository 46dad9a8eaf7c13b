package com.appspot.mycalorieapp.caloriesofflineserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.appspot.mycalorieapp.caloriesofflineserver.model.ClientFood;
import com.appspot.mycalorieapp.caloriesofflineserver.model.ClientFoodCollection;
import com.appspot.mycalorieapp.caloriesofflineserver.model.ClientServing;
import com.appspot.mycalorieapp.caloriesofflineserver.model.ClientServingList;
import com.appspot.mycalorieapp.caloriesofflineserver.model.ClientUser;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineClientAuthAndUserData;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineDataTransferAppPackage;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineDataTransferCheckDownloadWrapper;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineDataTransferCheckUploadWrapper;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineDataTransferDownloadCheckResult;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineDataTransferDownloadResult;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineDataTransferDownloadWrapper;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineDataTransferUploadResult;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineDataTransferUploadWrapper;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineFoodGetForBarcodeWrapper;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineFoodGetWrapper;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineFoodInsertWrapper;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineFoodUpdateWrapper;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineInvalidLicenseAddTokenWrapper;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineUserAuthenticateAndGetDataWrapper;
import com.appspot.mycalorieapp.caloriesofflineserver.replacement.OfflineServerReplacement;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs the real generated client against the offline server replacement. */
public class OfflineServerReplacementTest {

    private static final String KEY = "test-key";
    private static final String PACKAGE = "org.example.app";

    private OfflineServerReplacement replacement;
    private Caloriesofflineserver server;

    @Before
    public void setUp() throws Exception {
        replacement = new OfflineServerReplacement();
        replacement.start(0);
        server = new Caloriesofflineserver.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), null)
                .setRootUrl(replacement.getRootUrl())
                .setApplicationName("test")
                .build();
    }

    @After
    public void tearDown() {
        replacement.stop();
    }

    private static ClientUser googleUser() {
        return new ClientUser().setAuthModeId(2).setAuthMode("GOOGLE").setAccountId("account-1").setToken("token-1");
    }

    @Test
    public void uploadedFoodIsFoundByIdAndBarcode() throws Exception {
        final ClientFood food = new ClientFood().setName("Oat bar").setEnergy(412.0).setCategoryId(1234567890123L)
                .setServings(new ClientServingList().setServings(Collections.singletonList(
                        new ClientServing().setId(0L).setPredefinedUnitId(3).setPortionFactor(1.0).setWeightOrVolume(40.0))));
        final Long id = server.offlineFoodInsert(KEY, new OfflineFoodInsertWrapper().setFood(food).setLocale("de")
                .setAuimcas("author").setEans(Arrays.asList("4001234567892"))).execute().getResult();
        assertTrue(id > 0);

        final ClientFood got = server.offlineFoodGet(KEY, new OfflineFoodGetWrapper().setFoodId(id).setLocale("de")).execute();
        assertEquals("Oat bar", got.getName());
        assertEquals(Long.valueOf(1234567890123L), got.getCategoryId());
        assertEquals(Boolean.FALSE, got.getReviewed());
        assertEquals(id, got.getServings().getServings().get(0).getFoodId());

        assertTrue(server.offlineFoodUpdate(KEY, new OfflineFoodUpdateWrapper().setLocale("de").setAuimcas("author")
                .setFood(got.clone().setName("Oat bar 2").setServings(null))).execute().getResult());
        final ClientFoodCollection byBarcode = server.offlineFoodGetForBarcode(KEY, new OfflineFoodGetForBarcodeWrapper()
                .setEan("4001234567892").setLocale("de").setReviewedFoodsOnly(false)).execute();
        assertEquals(1, byBarcode.getItems().size());
        assertEquals("Oat bar 2", byBarcode.getItems().get(0).getName());
        assertEquals(1, byBarcode.getItems().get(0).getServings().getServings().size());
    }

    @Test
    public void unknownBarcodeIsNotFound() throws Exception {
        try {
            server.offlineFoodGetForBarcode(KEY, new OfflineFoodGetForBarcodeWrapper().setEan("0000000000000")
                    .setLocale("de").setReviewedFoodsOnly(false)).execute();
            fail("expected 404");
        } catch (final GoogleJsonResponseException e) {
            assertEquals(404, e.getStatusCode());
            assertEquals(404, e.getDetails().getCode());
        }
    }

    @Test
    public void licencesAreRefusedAndInvalidTokensStored() throws Exception {
        final OfflineClientAuthAndUserData data = server.offlineUserAuthenticateAndGetData(KEY,
                new OfflineUserAuthenticateAndGetDataWrapper().setClientUser(googleUser()).setProductIds(Arrays.asList(1L, 2L)))
                .execute();
        assertEquals(Integer.valueOf(1), data.getAuthResult());
        assertTrue(data.getCurrentLicenses() == null || data.getCurrentLicenses().isEmpty());

        assertTrue(server.offlineInvalidLicenseAddToken(KEY, new OfflineInvalidLicenseAddTokenWrapper()
                .setPurchaseDetail("detail").setPurchaseToken("tok")).execute().getResult());
        assertEquals("detail", replacement.getInvalidLicenseTokens().get("tok"));
    }

    @Test
    public void userSignInAndDelete() throws Exception {
        assertEquals(Integer.valueOf(1), server.offlineUserAuthenticate(KEY, googleUser()).execute().getResult());
        assertTrue(server.offlineUserDelete(KEY, googleUser()).execute().getResult());
        assertFalse(server.offlineUserDelete(KEY, googleUser()).execute().getResult());
    }

    @Test
    public void dataTransferRoundTrip() throws Exception {
        final String userId = server.dataTransferCreateUserId(KEY, new OfflineDataTransferAppPackage().setAppPackage(PACKAGE))
                .execute().getResult();
        assertNotNull(userId);
        assertEquals(Integer.valueOf(0), server.dataTransferIsUploadAvailable(KEY, new OfflineDataTransferCheckUploadWrapper()
                .setAppPackage(PACKAGE).setUserId(userId).setIsPaidVersion(false)).execute().getResult());
        final OfflineDataTransferUploadResult up = server.dataTransferUpload(KEY, new OfflineDataTransferUploadWrapper()
                .setAppPackage(PACKAGE).setUserId(userId).setIsPaidVersion(false).setContentBase64("AAEC")).execute();
        assertEquals(Integer.valueOf(0), up.getState());

        final OfflineDataTransferDownloadCheckResult check = server.dataTransferIsDownloadAvailable1(KEY,
                new OfflineDataTransferCheckDownloadWrapper().setAppPackage(PACKAGE).setDownloadCode(up.getDownloadCode())).execute();
        assertEquals(Integer.valueOf(0), check.getState());
        assertEquals(userId, check.getUserId());
        final OfflineDataTransferDownloadResult down = server.dataTransferDownload(KEY, new OfflineDataTransferDownloadWrapper()
                .setAppPackage(PACKAGE).setUserId(userId).setCreationDate(check.getCreationDate())).execute();
        assertEquals(Integer.valueOf(0), down.getState());
        assertEquals("AAEC", down.getContentBase64());
    }

    @Test
    public void servesHeldTextFiles() throws Exception {
        replacement.putTextFile("calories_app_versions.txt", "1.0.0");
        final NetHttpTransport transport = new NetHttpTransport();
        assertEquals("1.0.0", transport.createRequestFactory()
                .buildGetRequest(new GenericUrl(replacement.getRootUrl() + "calories_app_versions.txt")).execute().parseAsString());
        assertEquals(404, transport.createRequestFactory()
                .buildGetRequest(new GenericUrl(replacement.getRootUrl() + "calories_app_feature_flags.txt"))
                .setThrowExceptionOnExecuteError(false).execute().getStatusCode());
    }
}
