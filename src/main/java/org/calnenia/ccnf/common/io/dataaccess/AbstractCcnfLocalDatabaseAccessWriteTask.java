/*
 * Variant of the read base for tasks that change the local database: it keeps the inherited
 * database service and constructor but swaps in the save snackbar text and the WRITE_DB priority.
 */
package org.calnenia.ccnf.common.io.dataaccess;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.SnackbarDisplayPriority;
import org.calnenia.android.common.database.ILocalDatabaseStorage;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;

abstract class AbstractCcnfLocalDatabaseAccessWriteTask<T> extends AbstractCcnfLocalDatabaseAccessReadTask<T> {

    AbstractCcnfLocalDatabaseAccessWriteTask(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<T> callback,
                                             ILocalDatabaseStorage<ICcnfDatabase> localDatabaseStorage) {
        super(activity, callback, localDatabaseStorage);
    }

    @Override
    protected int getInitialSnackbarTextResId() {
        return R.string.dataaccess_snackbar_localdb_save;
    }

    @Override
    public SnackbarDisplayPriority getSnackbarDisplayPriority() {
        // This differs from the read base's READ_AND_WRITE_DB, so the snackbar layer can rank a
        // write task apart from a read task.
        return SnackbarDisplayPriority.WRITE_DB;
    }
}
