package org.calnenia.ccnf.common.gui.util;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;

/**
 * Work interface that is used in conjunction with the
 * {@link AbstractDbAccessingActivity#executeWorkPackagesWaitingForData(org.calnenia.android.common.dataaccess.IDataAccessCallback) }
 * method.
 */
public interface IWorkPackageWaitingForData {

	/**
	 * Executes this work package. The callback is called to signal whether this work package can be
	 * considered as finished.
	 */
	void dataAvailable(IDataAccessCallback<Void> callback);

	/**
	 * Implementations of this method can signal to call the {@link #dataAvailable(IDataAccessCallback) } method
	 * from the UI thread.
	 */
	boolean callDataAvailableFromUiThread();
}
