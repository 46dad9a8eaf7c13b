package org.calnenia.ccnf.app.gui.main.actionbarcompat;

import android.os.Bundle;

import lib.db.helper.access.manager.HelperManager;
import lib.db.helper.access.manager.HelperOptions;
import lib.db.helper.access.manager.HelperOptionsBuilder;

import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.gui.util.RefreshListener;
import org.calnenia.ccnf.app.io.database.CcnfDatabase;

/**
 * Activity that attaches a database instance after its creation.
 * <p>
 * To facilitate, this class manages the {@link CcnfDatabase} instance plus a
 * corresponding {@link HelperManager} instance.
 */
public abstract class AbstractDbAccessingABActivity extends AbstractActionBarActivity implements RefreshListener {

    /* internal constants --------------------------------------------------- */

    /** object to lock on for parallel executions. */
    static final Object lockObject = new Object();

    /** the options to use. */
    static final HelperOptions defaultOptions = new HelperOptionsBuilder().setMode(-1).build();

    /* *** runtime members *************************************************** */

    /** the database instance. */
    CcnfDatabase database;

    /** the helper manager. */
    HelperManager dbManager;

    /**
     * Constructor.
     */
    public AbstractDbAccessingABActivity() {
        super();
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Without a database the attach task is started. Otherwise onRefresh is called at once,
        // for example when this instance already holds a database.
        if (database == null) {
            // Create and launch the attach task
            new ABActivityDatabaseAttachTask(this, (byte)0).execute();
        } else {
            onRefresh();// database is already available
        }
    }

    @Override
    protected void onDestroy() {
        // lockObject is static, so all instances of this class clear dbManager and release the
        // helper on the same monitor.
        synchronized (lockObject) {
            dbManager = null;
            HelperManager.releaseHelper();
        }
        // The superclass is destroyed only after the helper has been released.
        super.onDestroy();
    }

    /**
     * Returns null until a database has been attached.
     */
    public final CcnfDatabase getDatabase() {
        return database;
    }

    /**
     * @return The ID of the string resource to take for the database access message.
     */
    protected int getDbMessageId() {
        // Subclasses may override this to show a different message while the database is accessed.
        return R.string.dbaccess_message_default;
    }

}
