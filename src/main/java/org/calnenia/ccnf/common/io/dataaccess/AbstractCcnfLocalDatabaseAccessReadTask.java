/*
 * Base for local-database read tasks: it binds the generic local database task to
 * CcnfDatabaseHelperService, shows the load snackbar text while running, and reports
 * READ_AND_WRITE_DB as its snackbar priority. Subclasses keep these settings unless they override
 * them, and the write variant replaces the text and the priority.
 */
package org.calnenia.ccnf.common.io.dataaccess;

import android.app.Service;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.SnackbarDisplayPriority;
import org.calnenia.android.common.dataaccess.schedule.AbstractLocalDatabaseAccessTask;
import org.calnenia.android.common.database.ILocalDatabaseStorage;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.io.database.CcnfDatabaseHelperService;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;

abstract class AbstractCcnfLocalDatabaseAccessReadTask<T> extends AbstractLocalDatabaseAccessTask<T, ICcnfDatabase> {

    AbstractCcnfLocalDatabaseAccessReadTask(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<T> callback,
                                            ILocalDatabaseStorage<ICcnfDatabase> localDatabaseStorage) {
        super(activity, callback, localDatabaseStorage);
    }

    @Override
    protected Class<? extends Service> getDatabaseServiceClass() {
        // The write task inherits this unchanged, so reads and writes go through the same database
        // service.
        return CcnfDatabaseHelperService.class;
    }

    @Override
    protected int getInitialSnackbarTextResId() {
        return R.string.dataaccess_snackbar_localdb_load;
    }

    @Override
    public SnackbarDisplayPriority getSnackbarDisplayPriority() {
        return SnackbarDisplayPriority.READ_AND_WRITE_DB;
    }
}
