package org.calnenia.ccnf.common.fitness.googlefit;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.HistoryClient;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.DateUtil;

/**
 * The app's connection to Google Fit: the account that granted access to the body data, and the
 * weight and body fat reads and writes of its history. Reads and writes wait for Google Fit's
 * answer, so they run on a data access thread; a failed call answers null.
 */
public final class GoogleFitManager {

	private static final String TAG = GoogleFitManager.class.getName();

	private static final int REQUEST_CODE_PERMISSIONS = 5192;

	private static final GoogleFitManager INSTANCE = new GoogleFitManager();

	/**
	 * The account while connected, otherwise null.
	 */
	private GoogleSignInAccount account;

	private GoogleFitManager() {
	}

	public static GoogleFitManager getInstance() {
		return INSTANCE;
	}

	public synchronized boolean isConnected() {
		return this.account != null;
	}

	/**
	 * Connects with the signed-in account if it granted access to the body data. Otherwise a
	 * silent caller is told at once; any other caller on a screen is asked for the access first.
	 */
	public void connect(final Context context, final boolean silent, final GoogleFitConnectionListener listener) {
		final GoogleSignInAccount signedIn = (context == null) ? null
				: GoogleSignIn.getAccountForScopes(context, Fitness.SCOPE_BODY_READ_WRITE);
		if ((signedIn != null) && GoogleSignIn.hasPermissions(signedIn, Fitness.SCOPE_BODY_READ_WRITE)) {
			synchronized (this) {
				this.account = signedIn;
			}
			listener.connectionSuccessful();
			return;
		}
		if (!silent && (context instanceof Activity)) {
			GoogleSignIn.requestPermissions((Activity) context, REQUEST_CODE_PERMISSIONS, signedIn, Fitness.SCOPE_BODY_READ_WRITE);
		}
		listener.connectionFailed();
	}

	public synchronized void disconnect(final Context context) {
		this.account = null;
	}

	/**
	 * Writes the weight, and the body fat if there is one, at the given day.
	 */
	public Status writeWeight(final Context context, final DateNoTime date, final double weightKg, final double bodyFatPercentage) {
		Status status = insert(context, DataType.TYPE_WEIGHT, Field.FIELD_WEIGHT, date, weightKg);
		if ((status != null) && status.isSuccess() && (bodyFatPercentage > 0.0)) {
			status = insert(context, DataType.TYPE_BODY_FAT_PERCENTAGE, Field.FIELD_PERCENTAGE, date, bodyFatPercentage);
		}
		return status;
	}

	public Status deleteBodyWeight(final Context context, final DateNoTime date) {
		return delete(context, date.getTime(), date.getTime() + DateUtil.DAY_IN_MILLISECONDS - 1L);
	}

	public Status deleteAllWeights(final Context context) {
		return delete(context, 1L, System.currentTimeMillis());
	}

	public DataReadResponse readWeights(final Context context, final Date startDate, final Date endDate) {
		final DataReadRequest request = new DataReadRequest.Builder()
				.read(DataType.TYPE_WEIGHT)
				.read(DataType.TYPE_BODY_FAT_PERCENTAGE)
				.setTimeRange(startDate.getTime(), endDate.getTime(), TimeUnit.MILLISECONDS)
				.build();
		try {
			return Tasks.await(getHistoryClient(context).readData(request));
		} catch (final ExecutionException | InterruptedException e) {
			Log.w(TAG, "Reading weights failed", e);
			return null;
		}
	}

	private synchronized HistoryClient getHistoryClient(final Context context) {
		return Fitness.getHistoryClient(context, this.account);
	}

	private Status insert(final Context context, final DataType dataType, final Field field, final DateNoTime date, final double value) {
		final DataSource source = new DataSource.Builder()
				.setAppPackageName(context)
				.setDataType(dataType)
				.setType(DataSource.TYPE_RAW)
				.build();
		final DataPoint point = DataPoint.builder(source)
				.setTimestamp(date.getTime(), TimeUnit.MILLISECONDS)
				.setField(field, (float) value)
				.build();
		return await(getHistoryClient(context).insertData(DataSet.builder(source).add(point).build()));
	}

	private Status delete(final Context context, final long fromMillis, final long toMillis) {
		final DataDeleteRequest request = new DataDeleteRequest.Builder()
				.setTimeInterval(fromMillis, toMillis, TimeUnit.MILLISECONDS)
				.addDataType(DataType.TYPE_WEIGHT)
				.addDataType(DataType.TYPE_BODY_FAT_PERCENTAGE)
				.build();
		return await(getHistoryClient(context).deleteData(request));
	}

	private static Status await(final Task<Void> task) {
		try {
			Tasks.await(task);
			return Status.RESULT_SUCCESS;
		} catch (final ExecutionException | InterruptedException e) {
			Log.w(TAG, "Writing to Google Fit failed", e);
			return null;
		}
	}

}
