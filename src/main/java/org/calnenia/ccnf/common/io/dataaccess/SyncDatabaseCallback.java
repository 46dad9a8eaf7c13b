/*
 * Second stage of a consumption/training reload: it receives the local database, prepares it for a
 * Google Fit training sync, then starts the local query. All shared state sits on the parent's
 * GoogleFitDataAccess: the scheduler, the consumptions/trainings semaphore, the per-day timestamp
 * cache and the local DB access. On cancellation, on failure or when the database is null, a
 * ReleaseSemaphoreTask is queued before the parent's callback hears of it. On success, the days
 * that need syncing are collected, their stored Google Fit trainings are deleted, and a
 * SyncResultCallback receives the combined result.
 */
package org.calnenia.ccnf.common.io.dataaccess;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithoutErrorCheck;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.error.LocalDbNotAvailableError;
import org.calnenia.android.common.dataaccess.schedule.ReleaseSemaphoreTask;
import org.calnenia.android.common.net.NetworkUtil;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import org.calnenia.ccnf.common.io.prefs.GoogleFitConfig;
import org.calnenia.ccnf.common.io.prefs.GoogleFitTransferMode;

class SyncDatabaseCallback implements IDataAccessCallback<ICcnfDatabase> {

    private final SyncDateRangeCallback parent;
    /**
     * These bound the per-day loop below: midnight of the start day and the last millisecond of
     * the end day, both normalized by SyncDateRangeCallback.
     */
    private final Date normEndDate;
    private final Date normStartDate;

    SyncDatabaseCallback(final SyncDateRangeCallback parent, final Date normStartDate, final Date normEndDate) {
        this.parent = parent;
        this.normStartDate = normStartDate;
        this.normEndDate = normEndDate;
    }

    @Override
    public void onCancelled() {
        this.parent.dataAccess.scheduler.add(new ReleaseSemaphoreTask(this.parent.activity,
                this.parent.dataAccess.consumptionsTrainingsSemaphore, new DefaultDataAccessCallbackWithoutErrorCheck<>()));
        this.parent.callback.onCancelled();
    }

    @Override
    public void onFailure(final IDataAccessError error) {
        this.parent.dataAccess.scheduler.add(new ReleaseSemaphoreTask(this.parent.activity,
                this.parent.dataAccess.consumptionsTrainingsSemaphore, new DefaultDataAccessCallbackWithoutErrorCheck<>()));
        this.parent.callback.onFailure(error);
    }

    @Override
    public void onSuccess(final ICcnfDatabase database) {
        // A null database is reported as LocalDbNotAvailableError. The failure is posted to the
        // main looper by hand because this callback does not ask for onSuccess on the UI thread.
        if (database == null) {
            this.parent.dataAccess.scheduler.add(new ReleaseSemaphoreTask(this.parent.activity,
                    this.parent.dataAccess.consumptionsTrainingsSemaphore, new DefaultDataAccessCallbackWithoutErrorCheck<>()));
            new Handler(Looper.getMainLooper()).post(() -> SyncDatabaseCallback.this.parent.callback.onFailure(new LocalDbNotAvailableError()));
            return;
        }

        final GoogleFitConfig config = this.parent.dataAccess.getConfig(this.parent.context);
        // Read access is required: the config must be active, an update must be requested, and the
        // trainings transfer mode must be READ_ONLY or READ_AND_WRITE.
        final boolean enableGoogleFitSync = config.isActive() && this.parent.enableGoogleFitUpdate
                && (GoogleFitTransferMode.READ_ONLY.equals(config.getTrainingsTransferMode()) || GoogleFitTransferMode.READ_AND_WRITE
                        .equals(config.getTrainingsTransferMode()));

        // A null result is treated as offline by the Boolean.TRUE.equals checks below.
        final Boolean lastOnline = NetworkUtil.getInstance().isOnline(this.parent.context);

        final List<Date> datesToSync = new ArrayList<>();

        if (enableGoogleFitSync && Boolean.TRUE.equals(lastOnline)) {
            final Calendar calendarStart = Calendar.getInstance();
            final Calendar calendarEnd = Calendar.getInstance();
            Date minSyncDate = config.getMinSyncDate();

            // When no minimum sync date is stored, today with its time removed is used and
            // persisted, so later runs keep the same cut-off.
            if (minSyncDate == null) {
                minSyncDate = DateUtil.removeTime(new Date());
                this.parent.appContext.getPreferences().setGoogleFitMinSyncDate(this.parent.context, minSyncDate);
            }

            calendarStart.setTime(this.normStartDate);
            calendarEnd.setTime(this.normEndDate);

            // The loop is inclusive: from Monday 00:00 to Wednesday 23:59:59.999 it visits Monday,
            // Tuesday and Wednesday, and then Thursday 00:00 is after the end.
            while (!calendarStart.after(calendarEnd)) {
                final Date currentDay = DateUtil.removeTime(calendarStart.getTime());
                final Long knownTimestamp = this.parent.dataAccess.consumptionTrainingTimestamps.get(currentDay.getTime());

                // A day is handled when its cached timestamp is invalid. In the full edition it is
                // also handled when it lies before the minimum sync date, whatever its cache
                // state.
                if (!this.parent.dataAccess.isCacheEntryValid(knownTimestamp)
                        || (minSyncDate.after(currentDay) && this.parent.isFullEdition)) {
                    final Calendar calendar = Calendar.getInstance();
                    calendar.setTime(currentDay);
                    calendar.set(Calendar.HOUR_OF_DAY, 23);
                    calendar.set(Calendar.MINUTE, 59);
                    calendar.set(Calendar.SECOND, 59);
                    calendar.set(Calendar.MILLISECOND, 999);
                    final Date lastDay = calendar.getTime();

                    if (minSyncDate.after(currentDay)) {
                        // days before the minimum sync date are not synced; forget their cache entry
                        if (this.parent.isFullEdition) {
                            this.parent.dataAccess.consumptionTrainingTimestamps.remove(currentDay.getTime());
                        }
                    } else {
                        // this day gets synced with Google Fit
                        datesToSync.add(currentDay);
                    }

                    // remove this day's Google Fit trainings from the local database
                    database.deleteTrainingsOfSecondaryServer(SecondaryServerStatus.GOOGLE_FIT_SYNCED, currentDay, lastDay);
                    // Both Google Fit statuses are removed for the whole day, up to lastDay,
                    // whether or not the day went into datesToSync.
                    database.deleteTrainingsOfSecondaryServer(SecondaryServerStatus.GOOGLE_FIT_SYNC_OPEN, currentDay, lastDay);
                }

                calendarStart.add(Calendar.DATE, 1);
            }
        }

        // This runs only when read access is missing but an update was requested, in the full
        // edition and online. It deletes every Google Fit training, whatever its date, and clears
        // the whole trainings cache.
        if (!enableGoogleFitSync && this.parent.enableGoogleFitUpdate && this.parent.isFullEdition
                && Boolean.TRUE.equals(lastOnline)) {
            // no read access to Google Fit -> delete all known Google Fit trainings
            database.deleteTrainingsOfSecondaryServer(SecondaryServerStatus.GOOGLE_FIT_SYNCED);
            database.deleteTrainingsOfSecondaryServer(SecondaryServerStatus.GOOGLE_FIT_SYNC_OPEN);
            this.parent.dataAccess.clearTrainingsCache();
        }

        // The query gets the parent's original start and end dates, not the normalized ones.
        final SyncResultCallback combinedCallback = new SyncResultCallback(this, datesToSync, config, database);
        this.parent.dataAccess.localDbAccess.getAllConsumptionsAndTrainings(this.parent.context, this.parent.appContext, combinedCallback,
                this.parent.startDate, this.parent.endDate, this.parent.currentWeight, this.parent.enableGoogleFitUpdate,
                this.parent.createDummiesForUnknownFoods);
    }

    @Override
    public boolean callOnSuccessFromUiThread() {
        return false;
    }

}
