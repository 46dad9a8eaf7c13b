package org.calnenia.ccnf.app.gui.util;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import lib.db.helper.access.manager.HelperManager;
import lib.db.helper.access.manager.HelperOptions;
import lib.db.helper.access.manager.HelperOptionsBuilder;

import org.calnenia.android.common.app.AbstractCalneNiaListActivity;
import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.io.database.CcnfDatabase;

/**
 * List activity that attaches and manages a database instance after its
 * creation.
 */
public abstract class AbstractDbAccessingListActivity extends AbstractCalneNiaListActivity implements RefreshListener {

    /* internal constants --------------------------------------------------- */

    /** object to lock on for parallel executions. */
    static final Object lockObject = new Object();

    /** the options to use. */
    static final HelperOptions displayOptions = new HelperOptionsBuilder().setMode(-1).build();

    /* *** runtime members *************************************************** */

    /** the database instance. */
    CcnfDatabase database;

    /** the work waiting for the database. */
    final Map pendingWork;

    /** the helper manager. */
    HelperManager dbManager;

    /**
     * Constructor.
     */
    public AbstractDbAccessingListActivity() {
        super();
        // Holds the queued work, which is emptied in onDestroy.
        pendingWork = new HashMap();
    }

    /**
     * Starts attaching the database if it is not available yet, otherwise notifies that it is ready.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Without a database the list attach task is started; otherwise onRefresh runs
        // immediately.
        if (database == null) {
            // Create and launch the attach task
            new ListActivityDatabaseAttachTask(this, (byte)0).execute();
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
            // Work still queued when the activity is destroyed is dropped.
            pendingWork.clear();
        }
        super.onDestroy();
    }

    public final CcnfDatabase getDatabase() {
        // Returns null until a database has been attached.
        return database;
    }

    /**
     * @return Returns {@link R.string#dbaccess_message_default}.
     */
    protected static int getDbMessageId() {
        // This method is static, so subclasses can hide it but not override it.
        return R.string.dbaccess_message_default;
    }

}
