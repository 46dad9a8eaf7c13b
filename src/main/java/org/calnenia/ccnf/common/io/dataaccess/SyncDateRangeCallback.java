/*
 * First stage of the sync. When the awaited step succeeds, the requested range is widened to whole
 * days and the internal database is requested, and SyncDatabaseCallback carries on. The
 * package-visible fields hold the request parameters, which SyncDatabaseCallback reads directly.
 * Cancellation and failure go unchanged to the raw-typed callback, which also receives the final
 * result.
 */
package org.calnenia.ccnf.common.io.dataaccess;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.context.ICcnfAppContext;

class SyncDateRangeCallback implements IDataAccessCallback<Void> {

    final GoogleFitDataAccess dataAccess;
    final Date startDate;
    final Date endDate;
    final AbstractCalneNiaActivity activity;
    final IDataAccessCallback callback;
    final Context context;
    final boolean enableGoogleFitUpdate;
    final ICcnfAppContext appContext;
    final boolean isFullEdition;
    final double currentWeight;
    final boolean createDummiesForUnknownFoods;

    SyncDateRangeCallback(final GoogleFitDataAccess dataAccess, final Date startDate, final Date endDate,
            final AbstractCalneNiaActivity activity,
            @SuppressWarnings("rawtypes") final IDataAccessCallback callback, final Context context, final boolean enableGoogleFitUpdate,
            final ICcnfAppContext appContext, final boolean isFullEdition, final double currentWeight,
            final boolean createDummiesForUnknownFoods) {
        this.dataAccess = dataAccess;
        this.startDate = startDate;
        this.endDate = endDate;
        this.activity = activity;
        this.callback = callback;
        this.context = context;
        this.enableGoogleFitUpdate = enableGoogleFitUpdate;
        this.appContext = appContext;
        this.isFullEdition = isFullEdition;
        this.currentWeight = currentWeight;
        this.createDummiesForUnknownFoods = createDummiesForUnknownFoods;
    }

    @Override
    public void onCancelled() {
        this.callback.onCancelled();
    }

    @Override
    public void onFailure(final IDataAccessError error) {
        this.callback.onFailure(error);
    }

    @Override
    public void onSuccess(final Void result) {
        // The start goes through DateUtil.removeTime, and the end is set to 23:59:59.999 of its
        // own day. So an end of 14:30 becomes that day's last millisecond, and the day loop in
        // SyncDatabaseCallback includes that day.
        final Date normStartDate = DateUtil.removeTime(this.startDate);
        final Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(this.endDate);
        calendarEnd.set(Calendar.HOUR_OF_DAY, 23);
        calendarEnd.set(Calendar.MINUTE, 59);
        calendarEnd.set(Calendar.SECOND, 59);
        calendarEnd.set(Calendar.MILLISECOND, 999);
        final Date normEndDate = calendarEnd.getTime();
        this.appContext.getDataAccess().getInternalDatabaseAccess(
                this.activity, new SyncDatabaseCallback(this, normStartDate, normEndDate));
    }

    @Override
    public boolean callOnSuccessFromUiThread() {
        return false;
    }

}
