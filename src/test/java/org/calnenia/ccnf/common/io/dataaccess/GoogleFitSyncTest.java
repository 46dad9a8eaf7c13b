package org.calnenia.ccnf.common.io.dataaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.HistoryClient;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.context.StartedApp;
import org.calnenia.ccnf.common.fitness.googlefit.GoogleFitManager;
import org.calnenia.ccnf.common.gui.prefs.GoogleFitPrefsActivity;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

/**
 * Google Fit sync of the started app, reading and writing weights: a scale wrote yesterday's weight
 * and body fat to Google Fit (a stand-in here; the user's account granted access to the body data).
 * "Sync now" in the Google Fit settings brings them into the diary, and a weight entered in the
 * diary goes to Google Fit.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleFitSyncTest {

    private final StartedApp started = new StartedApp();
    private final DateNoTime today = new DateNoTime();
    private final DateNoTime yesterday = new DateNoTime(today.getTime() - DateUtil.DAY_IN_MILLISECONDS);

    @Before
    public void connectedAndOnline() {
        ReflectionHelpers.setField(GoogleFitManager.getInstance(), "account",
                GoogleSignInAccount.fromAccountAndScopes(new Account("user@example.org", "com.google"), Fitness.SCOPE_BODY_READ_WRITE));
        final ConnectivityManager connectivity = started.app.getSystemService(ConnectivityManager.class);
        final NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        PreferenceManager.getDefaultSharedPreferences(started.app).edit()
                .putBoolean("googleFitActive", true).putString("googleFitWeightsTransferMode", "rw").apply();
        started.appContext.getPreferences().setGoogleFitMinSyncDate(started.app,
                new DateNoTime(today.getTime() - 7L * DateUtil.DAY_IN_MILLISECONDS).toDate());
    }

    @After
    public void disconnect() {
        GoogleFitManager.getInstance().disconnect(started.app);
        history().deleteData(new DataDeleteRequest.Builder().setTimeInterval(1L, Long.MAX_VALUE, TimeUnit.MILLISECONDS)
                .addDataType(DataType.TYPE_WEIGHT).addDataType(DataType.TYPE_BODY_FAT_PERCENTAGE).build());
    }

    private HistoryClient history() {
        return Fitness.getHistoryClient(started.app, null);
    }

    private void scaleWrites(final DataType type, final Field field, final float value) {
        final DataSource scale = new DataSource.Builder().setAppPackageName("com.example.scale").setDataType(type)
                .setType(DataSource.TYPE_RAW).build();
        final long morning = yesterday.getTime() + TimeUnit.HOURS.toMillis(7L);
        history().insertData(DataSet.builder(scale)
                .add(DataPoint.builder(scale).setTimestamp(morning, TimeUnit.MILLISECONDS).setField(field, value).build()).build());
    }

    @Test
    public void syncNowBringsTheScalesWeightAndAnEnteredWeightGoesToGoogleFit() {
        scaleWrites(DataType.TYPE_WEIGHT, Field.FIELD_WEIGHT, 81.5f);
        scaleWrites(DataType.TYPE_BODY_FAT_PERCENTAGE, Field.FIELD_PERCENTAGE, 24.5f);

        final GoogleFitPrefsActivity settings = Robolectric.buildActivity(GoogleFitPrefsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = null;
        for (final Fragment candidate : settings.getSupportFragmentManager().getFragments()) {
            if (candidate instanceof PreferenceFragmentCompat) {
                fragment = (PreferenceFragmentCompat) candidate;
            }
        }
        assertTrue(((CheckBoxPreference) fragment.findPreference("googleFitActive")).isChecked());
        fragment.findPreference("googleFitSync").performClick();
        StartedApp.waitFor("the scale's weight in the diary", () -> started.db.getWeightByDate(yesterday) != null);
        final BodyWeight synced = started.db.getWeightByDate(yesterday);
        assertEquals(81.5, synced.getWeightKg(), 0.001);
        assertEquals(24.5, synced.getBodyFatPercentage(), 0.001);
        assertEquals(SecondaryServerStatus.GOOGLE_FIT_SYNCED, synced.getSecondaryServerStatus());

        final BodyWeight entered = new BodyWeight();
        entered.setDate(today);
        entered.setWeightKg(81.0);
        entered.setComment("");
        StartedApp.<Long>call(callback -> started.appContext.getDataAccess().insertWeight(settings, callback, entered));
        assertEquals(SecondaryServerStatus.GOOGLE_FIT_SYNCED, started.db.getWeightByDate(today).getSecondaryServerStatus());
        final List<DataPoint> written = history().readData(new DataReadRequest.Builder().read(DataType.TYPE_WEIGHT)
                        .setTimeRange(today.getTime(), today.getTime() + DateUtil.DAY_IN_MILLISECONDS - 1L, TimeUnit.MILLISECONDS).build())
                .getResult().getDataSet(DataType.TYPE_WEIGHT).getDataPoints();
        assertEquals(1, written.size());
        assertEquals(81.0f, written.get(0).getValue(Field.FIELD_WEIGHT).asFloat(), 0.001f);
    }
}
