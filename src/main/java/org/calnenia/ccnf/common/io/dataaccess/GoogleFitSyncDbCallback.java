/*
 * Applies a Google Fit sync result to the local database once it is available. Every row with
 * either Fit status is removed and the body weight cache is cleared. The given delete and insert
 * lists are then applied inside an exclusive transaction, and owner.dbChangesDone is called
 * afterwards. Cancellation and errors go to the callback reached through
 * owner.this$3.this$2.this$1.val$callback.
 */
package org.calnenia.ccnf.common.io.dataaccess;

import java.util.List;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.error.LocalDbNotAvailableError;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;

class GoogleFitSyncDbCallback implements IDataAccessCallback<ICcnfDatabase> {

	final GoogleFitSyncRunnable owner;
	/**
	 * Raw list, cast to List<BodyWeight> when iterated, so it must hold only BodyWeight objects;
	 * the same holds for insertList.
	 */
	final List deleteList;
	final List insertList;

	GoogleFitSyncDbCallback(GoogleFitSyncRunnable owner, List deleteList, List insertList) {
		this.owner = owner;
		this.deleteList = deleteList;
		this.insertList = insertList;
	}

	public void onCancelled() {
		owner.this$3.this$2.this$1.val$callback.onCancelled();
	}

	public void onFailure(IDataAccessError error) {
		owner.this$3.this$2.this$1.val$callback.onFailure(error);
	}

	public void onSuccess(ICcnfDatabase result) {
		if (result == null) {
			// Reported on the current thread; this callback does not post it to the main looper.
			onFailure(new LocalDbNotAvailableError());
		} else {
			result.deleteWeightsOfSecondaryServer(SecondaryServerStatus.GOOGLE_FIT_SYNCED);
			result.deleteWeightsOfSecondaryServer(SecondaryServerStatus.GOOGLE_FIT_SYNC_OPEN);
			owner.this$3.this$2.this$1.this$0.clearBodyWeightCache();
			// When this returns false, no transaction is marked or ended here and the deletes and
			// inserts run without one.
			final boolean doTransaction = result.beginExclusiveTransaction(null);
			try {
				// Deletes by id run before the inserts.
				for (BodyWeight entry : (List<BodyWeight>) deleteList) {
					result.deleteWeight(entry.getId());
				}
				for (BodyWeight entry : (List<BodyWeight>) insertList) {
					result.insertWeight(entry);
				}
				if (doTransaction) {
					result.setExclusiveTransactionSuccess();
				}
			} finally {
				// The finally ends a started transaction even when a delete or insert throws, and
				// in that case the success mark above is skipped.
				if (doTransaction) {
					result.endExclusiveTransaction();
				}
			}
			// Reached only when the loops finish without throwing.
			owner.dbChangesDone();
		}
	}

	public boolean callOnSuccessFromUiThread() {
		return false;
	}

}
