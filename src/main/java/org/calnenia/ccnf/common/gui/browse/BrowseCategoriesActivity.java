/*
 * Supplies the category list for the food browsing screen. In the full edition, the data access
 * result goes straight to the caller. In every other edition, a wrapping callback keeps only
 * categories whose parent ID is 0 before passing them on. The wrapper forwards failure and
 * cancellation unchanged and moves success onto the main thread when the caller asks for that.
 */
package org.calnenia.ccnf.common.gui.browse;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.io.data.Category;

/**
 * Shows a hierarchical list of categories.
 */
public class BrowseCategoriesActivity extends
		AbstractBrowseCategoriesActivity {

	@Override
	protected int getActivityLayoutId() {
		return R.layout.browse_categories_activity;
	}

	@Override
	protected void getAllCategories(final IDataAccessCallback<List<Category>> callback) {
		// The edition decides the shape of the result: the full edition gets the whole hierarchy,
		// while the others get a flat list of top-level entries only.
		if (CcnfEdition.FULL.equals(getAppContext().getEdition())) {
			// full version - just return all categories from DB
			this.getAppContext().getDataAccess().getAllFoodCategories(this, callback);
		} else {
			// all other versions - only return top level categories
			final IDataAccessCallback<List<Category>> categoryCallback = new IDataAccessCallback<List<Category>>() {

				@Override
				public boolean callOnSuccessFromUiThread() {
					// Reporting false lets the wrapper itself run off the UI thread. The switch to
					// the main thread is done below, based on the outer callback's own preference.
					return false;
				}

				@Override
				public void onSuccess(final List<Category> result) {
					final List<Category> pseudoResult = new ArrayList<Category>(15);
					// A null result becomes an empty list rather than null, so the outer callback
					// always receives a list.
					if (result != null) {
						for (final Category cat : result) {
							if (cat.getParentId() == 0L) {
								pseudoResult.add(cat);
							}
						}
					}
					// Posts to the main looper only when the caller wants UI-thread delivery and
					// this is not already the main thread; otherwise it calls straight through
					// with no extra post.
					if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
						// run on UI thread
						final Handler handler = new Handler(Looper.getMainLooper());
						handler.post(() -> callback.onSuccess(pseudoResult));
					} else {
						callback.onSuccess(pseudoResult);
					}
				}

				@Override
				public void onFailure(final IDataAccessError error) {
					callback.onFailure(error);
				}

				@Override
				public void onCancelled() {
					callback.onCancelled();
				}

			};
			this.getAppContext().getDataAccess().getAllFoodCategories(this, categoryCallback);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		devLog("BrowseCategoriesActivity", "onCreate");
	}

}
