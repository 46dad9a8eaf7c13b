package org.calnenia.ccnf.common.context;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.IBinder;
import android.os.Looper;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.calnenia.android.common.context.CalneNiaStaticApplication;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.common.io.database.CcnfDatabaseHelperService;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app as Robolectric starts it from the manifest, with its database service bound the way the
 * data access binds it, and helpers to wait for the app's asynchronous work.
 */
public final class StartedApp {

    public final Application app = RuntimeEnvironment.getApplication();
    public final ICcnfApplicationDelegate delegate;
    public final ICcnfAppContext appContext;
    public final ICcnfDatabase db;

    public StartedApp() {
        // each test has a new Application: the app's delegate is built anew for it, as on a start
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(CalneNiaStaticApplication.class, "INSTANCE"),
                "isInitialized", false);
        delegate = (ICcnfApplicationDelegate) CalneNiaStaticApplication.getInstance(app, app).getApplicationDelegate();
        appContext = (ICcnfAppContext) delegate.getAppContext();
        final IBinder binder = Robolectric.setupService(CcnfDatabaseHelperService.class).onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CcnfDatabaseHelperService.class), binder);
        db = (ICcnfDatabase) binder;
        waitFor("database open", db::isOpen);
    }

    /** Runs the main looper until the condition holds (the app's background tasks post back to it). */
    public static void waitFor(final String what, final BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 30_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20L);
            } catch (final InterruptedException e) {
                fail("interrupted");
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls the data access and returns what it delivers. */
    @SuppressWarnings("unchecked")
    public static <T> T call(final Consumer<IDataAccessCallback<T>> request) {
        final Object[] result = new Object[1];
        final boolean[] done = new boolean[1];
        request.accept(new IDataAccessCallback<T>() {
            @Override
            public void onSuccess(final T data) {
                result[0] = data;
                done[0] = true;
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                fail("data access failed: " + error);
            }

            @Override
            public void onCancelled() {
                fail("data access cancelled");
            }

            @Override
            public boolean callOnSuccessFromUiThread() {
                return true;
            }
        });
        waitFor("data access", () -> done[0]);
        assertTrue(done[0]);
        return (T) result[0];
    }
}
