/*
 * Drives the save of an edited recipe through a chain of data-access callbacks. Once the recipe id
 * is known, the record and its ingredients take the activity's foodId. Existing portions are
 * optionally deleted, the recipe's existence is checked, and ExistsCheckCallback then updates or
 * inserts it. Both paths end in finishSave, which notifies the activity on the main looper, either
 * directly or after a list server sync completes. The activity, data, access and sync flag reach
 * the follow-up callbacks through package-private fields.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.os.Handler;
import android.os.Looper;

import org.calnenia.android.common.context.CalneNiaStaticApplication;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.common.gui.util.serversync.IServerSyncCallback;
import org.calnenia.ccnf.common.gui.util.serversync.IServerSyncManager;
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncConfig;
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncResult;
import org.calnenia.ccnf.common.io.data.IngredientData;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;

final class SaveRecipeCallback implements IDataAccessCallback {
	
	final EditRecipeActivity activity;
	final RecipeData data;
	private final boolean deleteExistingPortions;
	final ICcnfDataAccess access;
	final boolean syncWithServer;
	/**
	 * A negative index makes finishSave report id 0 instead of the record's id.
	 */
	private final int index;

	SaveRecipeCallback(final EditRecipeActivity activity, final RecipeData data, final boolean deleteExistingPortions, final ICcnfDataAccess access, final boolean syncWithServer, final int index) {
		super();
		this.activity = activity;
		this.data = data;
		this.deleteExistingPortions = deleteExistingPortions;
		this.access = access;
		this.syncWithServer = syncWithServer;
		this.index = index;
	}
	
	@Override
	public boolean callOnSuccessFromUiThread() {
		return false;
	}
	
	@Override
	public void onFailure(final IDataAccessError error) {
		this.activity.handleDataAccessError(error);
	}
	
	@Override
	public void onCancelled() {
		// Do nothing
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void onSuccess(final Object param) {
		this.onRecipeIdKnown((Long) param);
	}
	
	public void onRecipeIdKnown(final Long recipeId) {
		// The id comes from activity.foodId and is set on the record and on every ingredient, so
		// all of them point at the same recipe.
		this.data.setId(this.activity.foodId);
		
		for (final IngredientData ingredientData : this.data.getIngredients()) {
			ingredientData.setRecipeId(this.activity.foodId);
		}
		
		final IDataAccessCallback callback = new DeletePortionsCallback(this);
		
		// DeletePortionsCallback calls checkRecipeExists on success and on failure, so both
		// branches reach the same check.
		if (this.deleteExistingPortions) {
			this.access.deletePortionsForFood(this.activity, callback, this.activity.foodId);
		} else {
			this.checkRecipeExists();
		}
	}
	
	void checkRecipeExists() {
		final IDataAccessCallback callback = new ExistsCheckCallback(this);
		// A foodId of 0 or less has no stored record. The lookup is skipped and treated as FALSE,
		// which leads to an insert.
		if (this.activity.foodId > 0) {
			this.access.existsRecipeData(this.activity, callback, this.activity.foodId);
		} else {
			callback.onSuccess(Boolean.FALSE);
		}
	}
	
	void finishSave() {
		final long modifiedRecipeId;
		// For example, index -1 reports 0, while index 2 reports data.getId().
		if (this.index < 0) {
			modifiedRecipeId = 0L;
		} else {
			modifiedRecipeId = this.data.getId();
		}
		if (!this.syncWithServer) {
			new Handler(Looper.getMainLooper()).post(() -> notifyUiSaved(modifiedRecipeId));
		} else {
			try {
				// Short pause before the server sync is started
				Thread.sleep(500);
			} catch (final InterruptedException e) {
				// Do nothing
			}
			
			final ServerSyncConfig config = new ServerSyncConfig();
			config.syncLists = true;
			// The sync result is not examined. onServerSyncDone only posts the same activity
			// notification as the no-sync path.
			final IServerSyncCallback callback = serverSyncResult -> onServerSyncDone(modifiedRecipeId, serverSyncResult);
			final IServerSyncManager syncMgr = activity.getAppContext().getServerSyncManager();
			syncMgr.performServerSync(CalneNiaStaticApplication.getInstance(activity.getApplication(), activity).getApplicationDelegate(), activity, activity.getAppContext(), callback, config);
		}
	}
	
	void onServerSyncDone(final long modifiedRecipeId, final ServerSyncResult result) {
		new Handler(Looper.getMainLooper()).post(() -> notifyUiSynced(modifiedRecipeId));
	}
	
	void notifyUiSaved(final long id) {
		this.activity.onRecipeSaved(id);
	}
	
	void notifyUiSynced(final long id) {
		this.activity.onRecipeSaved(id);
	}
}
