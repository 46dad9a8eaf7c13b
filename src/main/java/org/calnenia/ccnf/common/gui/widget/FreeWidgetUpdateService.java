package org.calnenia.ccnf.common.gui.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.calnenia.android.common.context.CalneNiaStaticApplication;
import org.calnenia.ccnf.common.context.ICcnfAppContext;

/**
 * A service for the update of home screen widgets.
 * 
 */
public class FreeWidgetUpdateService extends Service {

    /**
     * Creates a new worker for performing the actual widget update. This method is repeatedly called by {@link #onStartCommand(Intent, int, int)}, multiple
     * workers are possible within the service's life cycle.
     * 
     * @return a new worker
     */
    protected FreeWidgetUpdateWorker createWorker() {
        return new FreeWidgetUpdateWorker(getApplication(), getAppContext());
    }

    /**
     * @return the application context
     */
    protected final ICcnfAppContext getAppContext() {
        return (ICcnfAppContext) CalneNiaStaticApplication.getInstance(getApplication(), getApplicationContext())
                .getApplicationDelegate().getAppContext();
    }

    /**
     * Used only when the start intent is null. Subclasses return their own provider here.
     */
    protected Class<?> getWidgetProviderClass() {
        return FreeWidgetProvider.class;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A null intent means the system restarted the service; returning super's default result keeps
     * that restart behaviour. In that case the ids come from the provider class and both flags are
     * false.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int[] appWidgetIds;
        if (intent == null) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
            ComponentName widgetComponent = new ComponentName(getApplicationContext(), getWidgetProviderClass());
            appWidgetIds = appWidgetManager.getAppWidgetIds(widgetComponent);
        } else {
            // This is null if the sender put no ids in the intent. It is passed on to the worker
            // unchanged.
            appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        }
        final boolean performServerSync = (intent == null ? false : intent.getBooleanExtra("performServerSync", false));
        final boolean rescheduleAlarm = (intent == null ? false : intent.getBooleanExtra("rescheduleAlarm", false));
        // Each start command gets a fresh worker, whose type subclasses choose through
        // createWorker.
        FreeWidgetUpdateWorker worker = createWorker();
        worker.doUpdate(getApplicationContext(), appWidgetIds, performServerSync, rescheduleAlarm, null);
        return super.onStartCommand(intent, flags, startId);
    }

}
