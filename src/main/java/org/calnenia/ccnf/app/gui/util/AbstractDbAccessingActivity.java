package org.calnenia.ccnf.app.gui.util;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.db.helper.access.manager.HelperManager;
import lib.db.helper.access.manager.HelperOptions;
import lib.db.helper.access.manager.HelperOptionsBuilder;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.io.database.CcnfDatabase;

/**
 * Activity that is able to queue database related "work to do" until the database is
 * available or execute the work directly if the database is initialized.
 * <p>
 * To facilitate, this class manages the {@link CcnfDatabase} instance plus a
 * corresponding {@link HelperManager} instance.
 */
public abstract class AbstractDbAccessingActivity extends AbstractCalneNiaActivity implements RefreshListener {

    /* internal constants --------------------------------------------------- */

    /** object to lock on for parallel executions. */
    static final Object lockObject = new Object();

    /** the options to use. */
    static final HelperOptions defaultOptions = new HelperOptionsBuilder().setMode(-1).build();

    /* *** runtime members *************************************************** */

    /** the database instance. */
    CcnfDatabase database;

    /** the work waiting for the database, grouped by its key. */
    final Map pendingWork;

    /** the helper manager. */
    HelperManager dbManager;

    /**
     * Constructor.
     */
    public AbstractDbAccessingActivity() {
        super();
        // Raw map from a work key to a List of DatabaseWork; each list is created on first use in
        // runWhenReady.
        pendingWork = new HashMap();
  }

    /**
     * Starts attaching the database if it is not available yet, otherwise
     * notifies that it is ready.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Without a database the attach task is started; otherwise onRefresh is called at once.
        if (database == null) {
            // Create and launch the attach task
            new ActivityDatabaseAttachTask(this, (byte)0).execute();
        } else {
            onRefresh();// database is already available
        }
    }

    @Override
    protected void onDestroy() {
        // lockObject is static, so every instance of this class releases the helper on the same
        // monitor.
        synchronized (lockObject) {
            dbManager = null;
            HelperManager.releaseHelper();
        }
        // clean up pending work
        synchronized (pendingWork) {
            // Work still queued when the activity is destroyed is discarded and never runs.
            pendingWork.clear();
        }
        super.onDestroy();
    }

    /**
     * Returns null until a database has been attached.
     */
    public final CcnfDatabase getDatabase() {
        return database;
    }

    /**
     * @return Returns {@link R.string#dbaccess_message_default}.
     */
    protected static int getDbMessageId() {
        // This method is static, so a subclass method of the same name hides it rather than
        // overriding it. Calls through this class always get the default.
        return R.string.dbaccess_message_default;
    }

    protected final void runWhenReady(final DatabaseWork work) {
        // Null work is rejected with IllegalArgumentException.
        if (work == null) {
            throw new IllegalArgumentException("work was null");
        }
        // With the database present, the work runs at once on the calling thread; otherwise it is
        // queued under its key.
        if (database != null) {
            // Run immediately
            work.run();
        } else {
            // Run later
            List pendingWorkFrame0 = (List)pendingWork.get(work.getKey());
            if (pendingWorkFrame0 == null) {
                pendingWorkFrame0 = new ArrayList(2);
                pendingWork.put(work.getKey(), pendingWorkFrame0);
            }
            // Several works may share a key; they are kept in the order added, and the same work
            // can be queued twice.
            pendingWorkFrame0.add(work);
        }
    }

}
