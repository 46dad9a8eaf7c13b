/*
 * Supplies the helper that the base database service opens on bind and closes on destroy; each
 * call builds a new ActivityUsageDatabaseH2 instance.
 */
package org.calnenia.android.common.activityusage.database;

import org.calnenia.android.common.database.AbstractDatabaseHelperService;
import org.calnenia.android.common.database.DatabaseHelper;

/**
 * Service to run DBHelper.
 * 
 */
public class ActivityUsageDatabaseHelperService extends AbstractDatabaseHelperService {

	@Override
	protected final DatabaseHelper createHelper() {
		final ActivityUsageDatabaseH2 dbHelper = new ActivityUsageDatabaseH2();
		return dbHelper;
	}

}
