package org.calnenia.android.common.database;

import android.content.Context;
import android.os.Binder;

/**
 * A database that a bound service hands out as its binder, opened and closed by that service.
 */
public abstract class DatabaseHelper extends Binder {

	public abstract boolean isOpen();

	public abstract void open(Context context);

	public abstract void close();
}
