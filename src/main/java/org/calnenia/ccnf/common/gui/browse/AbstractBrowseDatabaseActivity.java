package org.calnenia.ccnf.common.gui.browse;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Pair;

import barcode.BarcodeConverter2;
import org.calnenia.android.barcode.BarcodeFormat;
import org.calnenia.android.barcode.LiveBarcodeScanningActivity;
import org.calnenia.android.common.app.InfoDialogFragment;
import org.calnenia.android.common.billing.characters.IFeature;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.DataAccessErrorCategories;
import org.calnenia.android.common.dataaccess.error.DataAccessErrorResolveStrategy;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError;
import org.calnenia.android.common.util.ICancelableThread;
import org.calnenia.android.common.util.KeyboardUtil;
import org.calnenia.android.common.util.Util;
import org.calnenia.android.common.util.barcode.BarcodeChecker;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.AdMobBannerCategories;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.io.data.Category;
import org.calnenia.ccnf.common.io.data.INameProvider;
import org.calnenia.ccnf.common.io.prefs.Meal;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;
import localtransfer.LocalTransferReceiver;

/**
 * Abstract activity which backs UI to browse or search the database.
 * 
 * @param <VM> View Model type of this activity
 */
public abstract class AbstractBrowseDatabaseActivity<VM extends AbstractBrowseDatabaseViewModel>
		extends AbstractNavDrawerActivity {

	/**
	 * Runnable posted on the main looper when the search delay expires; it triggers the background
	 * list update.
	 */
	private static class UpdateListRunnable implements Runnable {
		/** Weak reference to the activity. */
		private final WeakReference<AbstractBrowseDatabaseActivity<?>> activityRef;

		/**
		 * Constructor.
		 * @param activity the activity.
		 */
		UpdateListRunnable(final AbstractBrowseDatabaseActivity<?> activity) {
			// A queued runnable holds the activity only weakly. If the activity has been collected
			// or is finishing, run() does nothing.
			this.activityRef = new WeakReference<AbstractBrowseDatabaseActivity<?>>(activity);
		}

		@Override
		public void run() {
			AbstractBrowseDatabaseActivity<?> activity = this.activityRef.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}
			// The finishing state is checked again inside because the activity may have started
			// finishing after run() was entered. The special feature is reset to null before the
			// update, as in pressedSearchButton.
			activity.runOnUiThread(() -> {
				if (!activity.isFinishing()) {
					activity.viewModel.getSpecialFeature().setValue(null);
					activity.viewModel.updateListBackground();
				}
			});
		}
	}

	/**
	 * Listener for search edit text.
	 */
	private static class SearchEditTextListener implements TextWatcher, TextView.OnEditorActionListener {

		/** Weak reference to the activity. */
		private final WeakReference<AbstractBrowseDatabaseActivity<?>> activityRef;

		/**
		 * Constructor.
		 * @param activity the activity which shows the search box.
		 */
		SearchEditTextListener(final AbstractBrowseDatabaseActivity<?> activity) {
			// The listener holds the activity only weakly, and every callback checks for a
			// collected or finishing activity.
			this.activityRef = new WeakReference<AbstractBrowseDatabaseActivity<?>>(activity);
		}

		@Override
		public void afterTextChanged(final Editable s) {
			if (s == null) {
				return;
			}

			// The length is measured after trimming, so "  ab  " counts as 2 and is ignored, ""
			// clears the search, and " abc" (3) updates the list.
			int strLength = s.toString().trim().length();

			// Update only for an empty text or at least three characters.
			if (strLength != 0 && strLength <= 2) {
				return;
			}

			AbstractBrowseDatabaseActivity<?> activity = this.activityRef.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}

			boolean updateAfterSearchTextChange = activity.updateAfterSearchTextChange;
			if (!updateAfterSearchTextChange) {
				return;
			}

			// This locks the same monitor as cancelTimer, which is reentrant here, so dropping the
			// old task and scheduling the new one happen as one step. Each qualifying change
			// restarts the 500 ms delay, so only the last change in a burst of typing updates the
			// list.
			synchronized (activity.timer) {
				activity.cancelTimer();
				activity.timerTask = new TimerTask() {
					@Override
					public void run() {
						if (!activity.isFinishing()) {
							// The timer task runs on the timer's own thread, so the update is
							// handed to the main-looper handler instead of touching the view model
							// here.
							activity.timerTaskHandler.post(new UpdateListRunnable(activity));
						}
					}
				};
				try {
					// Timer.schedule throws IllegalStateException once the timer has been
					// cancelled in onDestroy. The change is then dropped with a warning.
					activity.timer.schedule(activity.timerTask, PRESS_DELAY_BEFORE_LIST_UPDATE);
				} catch (IllegalStateException e) {
					Log.w(TAG, "Exception while scheduling the timer task", e);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// intentionally empty
		}

		@Override
		public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
			AbstractBrowseDatabaseActivity<?> activity = this.activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				activity.pressedSearchButton(v);
			}
			// This always returns true, so every editor action, not only the search key, is
			// consumed and starts a search.
			return true;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// intentionally empty
		}

	}
	/**
	 * Error for a mismatch between the number of items and the number of favorite flags.
	 */
	private final class InvalidNumberOfFavoritesError implements IDataAccessError {

		@Override
		public DataAccessErrorCategories getCategory() {
			// The world edition reports this as a remote database error, and all other editions as
			// an internal error.
			if (CcnfEdition.WORLD.equals(getAppContext().getEdition())) {
				return DataAccessErrorCategories.REMOTE_DB;
			}
			return DataAccessErrorCategories.INTERNAL;
		}

		@Override
		public String getDescription(Context context) {
			return context.getString(R.string.browse_error_favorites);
		}

		@Override
		public DataAccessErrorResolveStrategy getResolveStrategy() {
			return DataAccessErrorResolveStrategy.RETRY_LATER;
		}

	}

	/** The TAG for logging. */
	private static final String TAG = "AbstractBrowseDatabaseActivity";

	/** Transfer of global list refresh flag to the next instance. */
	private static final String KEY_TRANSFER_LIST_REFRESH_FLAG = "transferListRefreshFlag";
	/** The delay after which a list is updated if the search string hasn't changed. */
	private static final long PRESS_DELAY_BEFORE_LIST_UPDATE = 500;

	/** Launcher for adding an ingredient. */
	protected ActivityResultLauncher<Intent> addIngredientResult;
	/** Launcher for adding a food to a recipe. */
	protected ActivityResultLauncher<Intent> addFoodRecipeResult;
	/** Launcher for the settings. */
	protected ActivityResultLauncher<Intent> settingsResult;
	/** Launcher to start LiveBarcodeScanningActivity. */
	protected ActivityResultLauncher<Intent> scanBarcodeResult;
	/** Launcher for adding a sport. */
	protected ActivityResultLauncher<Intent> addSportResult;
	/** Launcher for editing a food. */
	protected ActivityResultLauncher<Intent> editFoodResult;
	/** Launcher for the shop. */
	protected ActivityResultLauncher<Intent> shopResult;
	/** Launcher to start BrowseBarcodeDatabaseActivity as a result of a barcode scan. */
	protected ActivityResultLauncher<Intent> barcodeResult;

	/**
	 * ViewModel.
	 */
	protected VM viewModel;
	/** The search text edit view. */
	protected EditText searchEditText;

	/** True iff the caller has to refresh its list. */
	protected boolean transferListRefreshFlag;
	/**
	 * Set when the camera permission is denied, and read in onResume to show the denial dialog.
	 */
	boolean cameraPermissionRequestFailed;

	/** True iff the next search text change should lead to an update of the list. */
	private boolean updateAfterSearchTextChange = true;

	/**
	 * The scheduled list update task.
	 */
	private TimerTask timerTask;
	/** The timer that schedules a search request. */
	private final Timer timer = new Timer("Search Timer", false);
	/** The handler that runs the user interface updates for search text changes. */
	private final Handler timerTaskHandler = new Handler(Looper.getMainLooper());

	/** The list for all running timed threads, so that they can be canceled at the end of the activity life cycle. */
	private final List<ICancelableThread> delayedThreads = new ArrayList<ICancelableThread>();

	/**
	 * Adds a flag to each entity in the list that identifies it as a favorite item.
	 *
	 * @param entities
	 *            list of objects which may be in the list of favorites.
	 * @param useOtherDb
	 *            if true, use database of another character, if false use own database (necessary for restriction of
	 *            food items).
	 * @param callback
	 *            modified list of objects, each wrapped in an object that identifies it as a favorite, or not.
	 */
	protected void addFavoriteFlag(final Collection<? extends INameProvider> entities, final boolean useOtherDb, IDataAccessCallback<?> callback) {
		// no food items in list?
		if (entities == null || entities.isEmpty()) {
			// A null or empty input always yields an empty list. The result is posted to the main
			// looper only when the callback asks for the UI thread and this is not it. The cast to
			// a list callback is unchecked, so a callback of another type fails only when it is
			// called.
			if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
				new Handler(Looper.getMainLooper()).post(() -> {
					((IDataAccessCallback<List<NameProviderWithFavorite>>) callback).onSuccess(new ArrayList<NameProviderWithFavorite>());
				});
			} else {
				((IDataAccessCallback<List<NameProviderWithFavorite>>) callback).onSuccess(new ArrayList<NameProviderWithFavorite>());
			}
			return;
		}
		// indicate which of the items are favorites
		this.areFavorites(entities, useOtherDb, new IDataAccessCallback<List<Boolean>>() {

			@Override
			public boolean callOnSuccessFromUiThread() {
				// The pairing runs on whichever thread areFavorites answers on. Only the final
				// delivery below honours the outer callback's thread preference.
				return false;
			}

			@Override
			public void onSuccess(List<Boolean> favorites) {
				// Failures are posted to the main looper and then forwarded by onFailure, so the
				// outer callback sees them on the main thread whatever its
				// callOnSuccessFromUiThread says.
				if (favorites == null) {
					Log.e(TAG, "areFavorites(...) returned null, so no information about favorite flags of " + entities.size() + " entities!");
					new Handler(Looper.getMainLooper()).post(() -> {
						onFailure(new UnknownDataAccessError());
					});
					return;
				}
				// Items and flags are paired by position. A length mismatch would give items the
				// wrong flags or exhaust the flag iterator, so it is reported instead. For
				// example, 10 entities with 9 flags yields InvalidNumberOfFavoritesError.
				if (favorites.size() != entities.size()) {
					Log.e(TAG, "item list: " + entities.size() + ", favorites: " + favorites.size());
					new Handler(Looper.getMainLooper()).post(() -> {
						onFailure(new InvalidNumberOfFavoritesError());
					});
					return;
				}
				List<NameProviderWithFavorite> foodsWithFavorites = new ArrayList<>(entities.size());
				final Iterator<? extends INameProvider> it = entities.iterator();
				final Iterator<Boolean> favoriteIterator = favorites.iterator();
				while (it.hasNext()) {
					final INameProvider entity = it.next();
					Boolean favorite = favoriteIterator.next();
					// A null entity is replaced by the view model's guessed entries item, and its
					// favorite flag is then ignored.
					if (entity == null) {
						foodsWithFavorites
								.add(AbstractBrowseDatabaseActivity.this.viewModel.getGuessedEntriesItem()
										.getValue());
					} else {
						foodsWithFavorites.add(new NameProviderWithFavorite(entity, favorite));
					}
				}
				if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
					new Handler(Looper.getMainLooper()).post(() -> {
						((IDataAccessCallback<List<NameProviderWithFavorite>>) callback).onSuccess(foodsWithFavorites);
					});
				} else {
					((IDataAccessCallback<List<NameProviderWithFavorite>>) callback).onSuccess(foodsWithFavorites);
				}
			}

			@Override
			public void onFailure(IDataAccessError error) {
				callback.onFailure(error);
			}

			@Override
			public void onCancelled() {
				callback.onCancelled();
			}
		});
	}

	/**
	 * Add items that are specific to the kind of list in the implementing class.
	 * 
	 * @param itemsToShow
	 *            list which will be shown in the UI.
	 * @param showAddRemoveButtons
	 *            true, if buttons for adding to and removing from favorites should be shown, false otherwise.
	 */
	protected abstract void addSpecificAddItems(final List<NameProviderWithFavorite> itemsToShow,
			final boolean showAddRemoveButtons);

	/**
	 * Determines if given name providers are favorites.
	 * 
	 * @param nameProviders
	 *            list of {@link INameProvider}.
	 * @param useOtherDb
	 *            if true, use database of another character, if false use own database (necessary for restriction of
	 *            food items)
	 * @param callback
	 *            list which indicates if corresponding name provider from <i>nameProviders</i> is favorite, in the same
	 *            position than the one in the list of name providers.
	 */
	protected abstract void areFavorites(final Collection<? extends INameProvider> nameProviders, final boolean useOtherDb, IDataAccessCallback<List<Boolean>> callback);

	/**
	 * Cancels all delayed threads.
	 */
	void cancelAllDelayedThreads() {
		// The list is guarded by its own monitor. getDelayedThreads returns the live list, so code
		// adding to it has to hold the same lock.
		synchronized (this.delayedThreads) {
			for (final ICancelableThread thread : this.delayedThreads) {
				thread.cancel();
			}
			this.delayedThreads.clear();
		}
	}

	/**
	 * Cancels the scheduled timer task.
	 */
	public void cancelTimer() {
		// Setting the task to null makes a second call a no-op. purge drops the cancelled task
		// from the timer's queue.
		synchronized (this.timer) {
			if (timerTask != null) {
				timerTask.cancel();
				timerTask = null;
				try {
					this.timer.purge();
				} catch (IllegalStateException e) {
					Log.w(TAG, "Exception while purging the timer", e);
				}
			}
		}
	}

	/**
	 * Creates a new list adapter.
	 * 
	 * @param parent
	 *            parent activity.
	 * @param onClickListener
	 *            listener for clicks on rows in the list.
	 * @param expressInput
	 *            true, if express input is supported.
	 * @param isSearch
	 *            true, if the result is provided by a search, false otherwise.
	 * @param resultItemList
	 *            list of items that are displayed in the list.
	 * @return a new list adapter.
	 */
	protected abstract RecyclerView.Adapter createNewListAdapter(
			final AbstractBrowseDatabaseFragment<?> parent, final View.OnClickListener onClickListener,
			final boolean expressInput,
			final boolean isSearch, final List<NameProviderWithFavorite> resultItemList);

	/**
	 * Creates a search edit text listener.
	 *
	 * @return a search edit text listener.
	 */
	protected TextView.OnEditorActionListener createSearchEditTextListener() {
		return new SearchEditTextListener(this);
	}

	/**
	 * @return id of the activity layout resource.
	 */
	protected abstract int getActivityLayoutId();

	@Override
	protected String getAdMobUnitId() {
		return getAppContext().getAdMobBannerUnitIdForCategory(this, AdMobBannerCategories.FOOD);
	}

	/**
	 * Gets all categories that are sub-categories of a category.
	 * 
	 * @param parentCategoryId
	 *            ID of the parent category.
	 * @param callback
	 *            list of sub-categories.
	 */
	protected abstract void getCategories(final long parentCategoryId, IDataAccessCallback<List<Category>> callback);

	/**
	 * Gets the category with the given ID.
	 *
	 * @param categoryId <code>0</code> is the root category.
	 * @param callback gets the category if it exists, <code>null</code> otherwise.
	 */
	protected abstract void getCategory(final long categoryId, IDataAccessCallback<Category> callback);

	@Override
	public long getDateForNextActivity() {
		final Long displayDate = viewModel.getDisplayDate().getValue();
		// 0 is returned when no display date is set.
		return displayDate == null ? 0 : displayDate.longValue();
	}

	List<ICancelableThread> getDelayedThreads() {
		return this.delayedThreads;
	}

	/** Gets all favorite objects with information what they are favorites. */
	protected abstract void getFavoriteObjects(IDataAccessCallback<?> callback);

	@Override
	protected int getMainLayoutId() {
		return R.id.mainLayout;
	}

	/**
	 * Gets the number of objects of another database which match a certain category.
	 * 
	 * @param specialFeature
	 *            the special feature the database belongs to.
	 * @param parentCategoryId
	 *            ID of the parent category.
	 * @param callback
	 *            the number of objects.
	 */
	protected abstract void getNumberOfObjectsFromOtherDb(final IFeature specialFeature,
			final long parentCategoryId, IDataAccessCallback<Integer> callback);

	/**
	 * Gets the number of objects of another database which matches a certain name.
	 * 
	 * @param specialFeature
	 *            the special feature the database belongs to.
	 * @param name
	 *            the name to look for.
	 * @param callback
	 *            the number of objects which match the name.
	 */
	protected abstract void getNumberOfObjectsThatMatchFromOtherDb(final IFeature specialFeature,
			final String name, IDataAccessCallback<Integer> callback);

	/**
	 * Gets objects of a certain category.
	 * 
	 * @param parentCategoryId
	 *            ID of the parent category.
	 * @param maxNumberOfResults
	 *            the maximal number of results.
	 * @param callback
	 *            list of objects.
	 */
	protected abstract void getObjects(final long parentCategoryId, final int maxNumberOfResults, IDataAccessCallback<?> callback);

	/**
	 * Gets objects of another database of a certain category.
	 * 
	 * @param specialFeature
	 *            the special feature the database belongs to.
	 * @param parentCategoryId
	 *            ID of the parent category.
	 * @param callback
	 *            list of objects from other database.
	 */
	protected abstract void getObjectsFromOtherDb(final IFeature specialFeature, final long parentCategoryId, IDataAccessCallback<?> callback);

	/**
	 * Gets objects of a certain category which have a certain name.
	 * 
	 * @param name
	 *            the name to find.
	 * @param parentCategoryId
	 *            ID of the parent category.
	 * @param maxNumberOfResults
	 *            maximal number of results.
	 * @param restrictItems
	 *            true (recommended) if item amount should be restricted, false otherwise.
	 * @param callback
	 *            list of objects which match the name and the category,
	 */
	protected abstract void getObjectsThatMatch(final String name, final long parentCategoryId,
			final int maxNumberOfResults, final boolean restrictItems, IDataAccessCallback<?> callback);

	/**
	 * Gets objects of another database which have a certain name.
	 *
	 * @param specialFeature
	 *            the special feature the database belongs to.
	 * @param name
	 *            the name to find.
	 * @param callback
	 *            list of objects which match the name.
	 */
	protected abstract void getObjectsThatMatchFromOtherDb(final IFeature specialFeature, final String name, IDataAccessCallback<?> callback);

	/**
	 * Gets objects which match a given expression, fuzzily.
	 *
	 * @param name expression.
	 * @param edition application edition
	 * @param callback list of foods that match the expression.
	 */
	protected abstract void getObjectsThatMatchFuzzy(final String name, final CcnfEdition edition, IDataAccessCallback<?> callback);

	/**
	 * Gets private foods.
	 *
	 * @param callback private food list.
	 */
	protected abstract void getPrivateFoods(IDataAccessCallback<?> callback);

	/**
	 * Gets a list of recently used objects.
	 * 
	 * @param callback Recently used food list.
	 */
	protected abstract void getRecentlyUsedObjects(IDataAccessCallback<?> callback);

	/**
	 * @return search edit text field.
	 */
	public EditText getSearchEditText() {
		return this.searchEditText;
	}

	/**
	 * Gets all features that are currently not licensed.
	 * 
	 * @return list of features that are currently not licensed.
	 */
	protected abstract List<IFeature> getUnlicensedDatabaseFeatures();

	/**
	 * Gets a list of user defined objects.
	 * 
	 * @param callback Custom food list.
	 */
	protected abstract void getUserDefinedObjects(IDataAccessCallback<?> callback);

	/**
	 * @return type of view model.
	 */
	protected abstract Class<VM> getViewModelClass();

	/**
	 * Handles a special way of an element being clicked.
	 * 
	 * @param element
	 *            the element being clicked.
	 * @param displayDate
	 *            the date when new elements are inserted.
	 * @param meal
	 *            the meal where new elements are inserted.
	 * @param parentCategoryId
	 *            current category ID.
	 * @param editModeOn
	 *            true, if "edit favorite items" mode is on, false otherwise.
	 */
	protected abstract void handleSpecialOnRowClick(final NameProviderWithFavorite element, final long displayDate,
			final Meal meal, final long parentCategoryId, final boolean editModeOn);

	/**
	 * Initializes the where clauses for the database.
	 */
	protected abstract void initWhereClauses();

	@Override
	public void onClick(long callerId, final DialogInterface dialog, final int which) {
		// 1013 is the caller key of the permission-denied dialog built in onResume. Closing that
		// dialog clears the flag so the dialog is not shown again on the next resume.
		if (callerId == 1013L) {
			this.cameraPermissionRequestFailed = false;
		} else {
			super.onClick(callerId, dialog, which);
		}
	}

	/**
	 * Called after the intermediate edit or add food or recipe dialog has finished and the result code is RESULT_OK.
	 * By default, the list is refreshed.
	 * 
	 * @param resultData the result intent.
	 */
	protected void onEditFoodResult(Intent resultData) {
		// The flag tells the caller, on return, that its list needs a refresh.
		this.transferListRefreshFlag = true;
		this.viewModel.updateListNoTrimming();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// registerForActivityResult must be called before the activity is started, so all
		// launchers are registered first. The lambdas read viewModel only when a result arrives,
		// which is after it is assigned below.
		this.addIngredientResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
			final Intent intent = result.getData();
			if (intent == null) {
				return;
			}
			boolean listRefreshRequired = intent.getBooleanExtra("extraListRefreshRequired", false);
			// A cancelled child may still have changed data, so its refresh request is honoured.
			if (result.getResultCode() != Activity.RESULT_OK) {
				if (result.getResultCode() == Activity.RESULT_CANCELED && listRefreshRequired) {
					this.transferListRefreshFlag = true;
					this.viewModel.updateListNoTrimming();
				}
				return;
			}
			// keep this activity open if the caller asked for it
			boolean doNotCloseBrowse = intent.getBooleanExtra("extraDoNotCloseBrowse", false);
			if (doNotCloseBrowse) {
				if (listRefreshRequired) {
					this.transferListRefreshFlag = true;
					this.viewModel.updateListNoTrimming();
				}
				return;
			}
			// The defaults -1 and -1.0 mark absent extras. Only positive ids and amounts are
			// forwarded, so the caller sees a missing extra rather than a sentinel.
			long selectedFoodId = intent.getLongExtra("extraFoodId", -1);
			boolean isVirtualFoodFromRecipe = intent.getBooleanExtra("extraIsVirtualFoodFromRecipe", false);
			double ingredientAmount = intent.getDoubleExtra("extraIngredientAmount", -1.0);
			String ingredientComment = intent.getStringExtra("extraComment");
			Long catId = this.viewModel.getParentCategoryId().getValue();
			Intent newIntent = new Intent();
			// 0 is used when no parent category is set, which is the root category.
			newIntent.putExtra("extraCategoryId", catId == null ? 0 : catId);
			if (selectedFoodId > 0) {
				newIntent.putExtra("extraFoodId", selectedFoodId);
				newIntent.putExtra("extraIsVirtualFoodFromRecipe", isVirtualFoodFromRecipe);
			}
			if (ingredientAmount > 0) {
				newIntent.putExtra("extraIngredientAmount", ingredientAmount);
			}
			newIntent.putExtra("extraComment", ingredientComment);
			// The OR keeps a refresh requested earlier in this activity's life from being lost.
			newIntent.putExtra("extraListRefreshRequired", this.transferListRefreshFlag || listRefreshRequired);
			setResult(Activity.RESULT_OK, newIntent);
			if (this.searchEditText != null) {
				KeyboardUtil.INSTANCE.hideKeyboard(this, this.searchEditText);
			}
			finish();
		});
		this.addFoodRecipeResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
			this.transferListRefreshFlag = true;
			this.viewModel.updateListNoTrimming();
		});
		this.scanBarcodeResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
			if (result.getResultCode() == Activity.RESULT_OK) {
				final Intent intent = result.getData();
				if (intent == null) {
					return;
				}
				onScanBarcodeResult(intent);
			}
		});
		this.settingsResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
			// update character manager
			getAppContext().getCharacterManager().featureChanged(FeatureEnum.FEATURE_FULL_EU_DATABASE);
			// update list
			this.transferListRefreshFlag = true;
			this.viewModel.updateListNoTrimming();
		});
		this.addSportResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
			this.transferListRefreshFlag = true;
			this.viewModel.updateListNoTrimming();
		});
		this.editFoodResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
			if (result.getResultCode() == Activity.RESULT_OK) {
				onEditFoodResult(result.getData());
			}
		});
		this.shopResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
			this.transferListRefreshFlag = true;
			this.viewModel.updateListNoTrimming();
		});
		this.barcodeResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
			final Intent intent = result.getData();
			BrowseMode browseMode = this.viewModel.getBrowseMode().getValue() == null ? BrowseMode.BROWSE : this.viewModel.getBrowseMode().getValue();
			// Only in FOOD_LIST_CONFIG does a found food end this activity. The child's own intent
			// is passed on, with the virtual recipe flag forced to false.
			if (BrowseMode.FOOD_LIST_CONFIG.equals(browseMode) && intent != null && result.getResultCode() == Activity.RESULT_OK) {
				long selectedFoodId = intent.getLongExtra("extraFoodId", -1);
				// found food from barcode
				if (selectedFoodId > 0) {
					// close keyboard
					if (this.searchEditText != null) {
						KeyboardUtil.INSTANCE.hideKeyboard(this, this.searchEditText);
					}
					// transfer result
					intent.putExtra("extraIsVirtualFoodFromRecipe", false);
					setResult(Activity.RESULT_OK, intent);
					finish();
					return;
				}
			}
			// This result can only set the refresh flag, never clear it.
			this.transferListRefreshFlag = this.transferListRefreshFlag ||
					intent != null && intent.getBooleanExtra("extraListRefreshRequired", false);
		});

		// applies also for restore, if a view model was created within the activity life cycle
		this.viewModel = new ViewModelProvider(this).get(getViewModelClass());

		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();
		String searchText = null;
		if (extras != null) {
			// start value initialization from Intent
			this.viewModel.getDisplayDate().setValue(extras.getLong("extraDisplayDate", 0));
			this.viewModel.getDisplayMeal().setValue((Meal) extras.getSerializable("extraMeal"));
			this.viewModel.getSupportsExpressInput().setValue(extras.getBoolean("extraSupportsExpressInput", false));
			this.viewModel.getSupportsFavoriteItems().setValue(extras.getBoolean("extraSupportsFavoriteItems", false));
			this.viewModel.getSupportsBarcodeScanner().setValue(extras.getBoolean("extraSupportsBarcodeScanner", false));
			this.viewModel.getSupportsRecentlyUsedItems().setValue(extras.getBoolean("extraSupportsRecentlyUsedItems", false));
			this.viewModel.getSupportsUserDefinedItems().setValue(extras.getBoolean("extraSupportsUserDefinedItems", false));
			this.viewModel.getSupportsGotoParent().setValue(extras.getBoolean("extraSupportsGotoParent", false));
			this.viewModel.getBrowseMode().setValue((BrowseMode) extras.getSerializable("extraBrowseMode"));
			this.viewModel.getParentCategoryId().setValue(extras.getLong("extraCategoryId", 0));
			// do not override EAN loaded from previous instance
			if (this.viewModel.getEan().getValue() == null) {
				this.viewModel.getEan().setValue(extras.getString("extraEan"));
			}
			// might be overridden by the view model's search text
			searchText = extras.getString("extraSearchText");
		}

		// default browse mode
		if (this.viewModel.getBrowseMode().getValue() == null) {
			this.viewModel.getBrowseMode().setValue(BrowseMode.BROWSE);
		}

		// Barcode assignment cannot work without an EAN, so the activity finishes before any
		// layout is set.
		if (BrowseMode.BARCODE_ASSIGNMENT.equals(this.viewModel.getBrowseMode().getValue())
				&& this.viewModel.getEan().getValue() == null) {
			Log.e(TAG, "Browse mode was BARCODE_ASSIGNMENT, but EAN was null");
			finish();
			return;
		}

		// A non-blank search text kept in the view model wins over the one from the intent.
		if (!Util.isNullOrTrimEmpty(this.viewModel.getSearchText().getValue())) {
			searchText = this.viewModel.getSearchText().getValue();
		}

		setContentView(getActivityLayoutId());

		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setTitle(getAppContext().getAppName(this, false));
			setSupportActionBar(toolbar);
		}

		// Set up navigation drawer functionality
		initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout);

		// Create ActionBar with the search edit text.
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setCustomView(R.layout.browse_actionbar_search);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			if (!isFinishing()) {
				this.searchEditText = actionBar.getCustomView().findViewById(R.id.searchEditText);

				if (this.searchEditText != null) {
					if (searchText != null) {
						this.searchEditText.setText(searchText);
					}

					final TextView.OnEditorActionListener searchEditTextListener = createSearchEditTextListener();
					if (searchEditTextListener != null) {
						this.searchEditText.setOnEditorActionListener(searchEditTextListener);

						// Add the listener to update the View upon changes.
						CcnfEdition edition = getAppContext().getEdition();
						// Outside the world edition, typing triggers the delayed list update. In
						// the world edition only a focus listener is attached, which
						// SearchEditTextListener does not implement, so with the default listener
						// the list there updates only on an editor action.
						if (!CcnfEdition.WORLD.equals(edition)) {
							if (searchEditTextListener instanceof TextWatcher) {
								this.searchEditText.addTextChangedListener((TextWatcher) searchEditTextListener);
							}
						}
						// For the world edition, listen to focus changes instead
						if (CcnfEdition.WORLD.equals(edition)) {
							if (searchEditTextListener instanceof View.OnFocusChangeListener) {
								this.searchEditText.setOnFocusChangeListener((View.OnFocusChangeListener) searchEditTextListener);
							}
						}
					}
				}
			}
		}

		OnBackPressedCallback onBackCallback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				Intent resultData = new Intent();
				resultData.putExtra("extraListRefreshRequired", transferListRefreshFlag);
				setResult(Activity.RESULT_OK, resultData);
				try {
					// Disabling this callback before re-dispatching lets the dispatcher fall
					// through to the default back handling instead of re-entering here. The result
					// is set first so the caller always receives the refresh flag. If
					// re-dispatching throws, the activity is finished directly.
					setEnabled(false);
					getOnBackPressedDispatcher().onBackPressed();
				} catch (IllegalStateException e) {
					AbstractBrowseDatabaseActivity.this.finish();
				}
			}
		};
		getOnBackPressedDispatcher().addCallback(this, onBackCallback);
	}

	@Override
	protected void onDestroy() {
		// The timer thread is not a daemon, and cancelling the timer ends that thread. Any later
		// schedule call throws IllegalStateException, which afterTextChanged catches.
		cancelTimer();
		this.timer.cancel();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (this.navDrawerToggle != null && this.navDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 112) {
			// An empty grant array counts as a failure, as does any single denied permission. 112
			// must match the request code the permission request was issued with.
			boolean permissionRequestFailed = grantResults.length == 0;
			for (int i = 0; !permissionRequestFailed && i < grantResults.length; i++) {
				permissionRequestFailed = grantResults[i] != PackageManager.PERMISSION_GRANTED;
			}

			if (permissionRequestFailed) {
				// the failure is handled in onResume()
				this.cameraPermissionRequestFailed = true;
				return;
			}

			// Once the permission is granted, the scanner is launched directly.
			if (!isFinishing()) {
				Intent intent = new Intent(this, LiveBarcodeScanningActivity.class);
				this.scanBarcodeResult.launch(intent);
				cancelSnackbar();
			}

		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		// Restoring the saved state also restores the search field's text, which fires the text
		// watcher. The flag is off for that span so the restore does not schedule a list update,
		// and the finally block turns it back on even when the restore throws.
		this.updateAfterSearchTextChange = false;
		try {
			super.onRestoreInstanceState(savedInstanceState);
		} catch (BadParcelableException | IllegalStateException | IllegalArgumentException e) {
			Log.e(TAG, "super.onRestoreInstanceState(...) failed", e);
		} finally {
			this.updateAfterSearchTextChange = true;
		}
		// savedInstanceState is never null when onRestoreInstanceState is called, and the flag is
		// read after the super call.
		this.transferListRefreshFlag = savedInstanceState.getBoolean(KEY_TRANSFER_LIST_REFRESH_FLAG, false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		final Intent resumeIntent = getIntent();

		// determine whether to open the keyboard
		final Bundle extras = resumeIntent.getExtras();
		boolean displayKeyboard = extras != null && extras.getBoolean("extraDisplayKeyboard", false);

		// This flag is set by onRequestPermissionsResult and cleared in onClick. The keyboard
		// stays closed while the dialog is shown.
		if (this.cameraPermissionRequestFailed) {
			Bundle args = new Bundle();
			args.putLong("callerKey", 1013L);
			args.putString("titleString", getAppContext().getAppName(this, false));
			args.putString("messageString", getString(org.calnenia.android.common.R.string.permission_dialog_local_message_denied));
			InfoDialogFragment dialog = new InfoDialogFragment();
			dialog.setArguments(args);
			try {
				dialog.show(getSupportFragmentManager(), Long.toString(1013L));
			} catch (RuntimeException e) {
				Log.e(TAG, "Display of permission denied dialog failed.", e);
			}
			displayKeyboard = false;
		}

		final List<NameProviderWithFavorite> items = viewModel.getItems().getValue();
		// The list is fetched only when it is empty, so returning to a filled list keeps its
		// items.
		if (items == null || items.isEmpty()) {
			viewModel.updateListScrollToTop();
		}

		// no keyboard when a server sync was relaunched
		boolean serverSyncRestartedNeedInterstitial = this.getAppContext().getServerSyncManager()
				.relaunchServerSyncFor(this);
		if (serverSyncRestartedNeedInterstitial) {
			displayKeyboard = false;
		}

		if (!isFinishing() && displayKeyboard) {
			// show the keyboard with a short delay
			searchEditText.postDelayed(() -> {
				searchEditText.requestFocus();
				KeyboardUtil.INSTANCE.showKeyboard(this, searchEditText);
			}, 200);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(KEY_TRANSFER_LIST_REFRESH_FLAG, this.transferListRefreshFlag);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Called after the scanner activity has finished and the result code is RESULT_OK.
	 * 
	 * @param result the assembled result intent.
	 */
	protected void onScanBarcodeResult(final Intent result) {
		final String scanFormat = result.getStringExtra("SCAN_RESULT_FORMAT");

		BarcodeFormat barcodeFormat = BarcodeFormat.Companion.fromString(scanFormat);
		
		// QR codes are handled as local transfer data from their raw bytes and never start an EAN
		// search.
		if (BarcodeFormat.QR_CODE.equals(barcodeFormat)) {
			byte[] barcodeBytes = result.getByteArrayExtra("SCAN_RESULT_RAW");
			new LocalTransferReceiver().handleReceivedData(this, barcodeBytes);
			return;
		}

		// Handle successful scan
		final String contents = result.getStringExtra("SCAN_RESULT");
		
		if (contents == null) {
			Log.e(TAG, "Received no barcode, nor a QR code. Format: " + scanFormat);
			return;
		}

		Log.d(TAG, "Barcode " + contents + " (" + barcodeFormat + ")");
		
		// A null conversion keeps the scanned text unchanged as the EAN.
		Pair<String, BarcodeFormat> converted = BarcodeConverter2.INSTANCE.convert(contents, barcodeFormat);
		String ean;
		if (converted == null) {
			ean = contents;
		} else {
			ean = converted.getFirst();
			BarcodeFormat format = converted.getSecond();
			Log.d(TAG, "Converted to " + ean + " (" + format + ")");
		}

		BarcodeChecker.Result barcodeValidationResult = BarcodeChecker.Companion.isBarcodeValid(ean);
		
		// This is checked after validation and before any keyboard, toast or launch.
		if (this.isFinishing()) {
			return;
		}
		
		// Unknown barcode types are accepted as well. Any other result shows a toast and reopens
		// the scanner.
		if (BarcodeChecker.Result.VALID_EAN8 == barcodeValidationResult
				|| BarcodeChecker.Result.VALID_EAN13 == barcodeValidationResult
				|| BarcodeChecker.Result.UNKNOWN_BARCODE_TYPE == barcodeValidationResult) {

			// Close the keyboard to see the database after the scan
			if (this.searchEditText != null) {
				KeyboardUtil.INSTANCE.hideKeyboard(this, this.searchEditText);
			}

			// The world edition supports neither user defined items nor going to the parent
			CcnfEdition edition = getAppContext().getEdition();
			boolean onlyDefinedFoods = CcnfEdition.WORLD.equals(edition);

			Long displayDate = this.viewModel.getDisplayDate().getValue();
			Meal meal = this.viewModel.getDisplayMeal().getValue();
			// For add ingredient specialities.
			BrowseMode browseMode = this.viewModel.getBrowseMode().getValue() == null ? BrowseMode.BROWSE
					: this.viewModel.getBrowseMode().getValue();

			// The child offers no scanner and no express input. User defined items and going to
			// the parent are off in the world edition.
			final Intent intentBarcode = new Intent(this, BrowseBarcodeDatabaseActivity.class);
			intentBarcode.putExtra("extraSearchText", ean);
			intentBarcode.putExtra("extraEan", ean);
			intentBarcode.putExtra("extraDisplayDate", displayDate == null ? 0 : displayDate);
			intentBarcode.putExtra("extraBrowseMode", browseMode);
			intentBarcode.putExtra("extraSupportsExpressInput", false);
			intentBarcode.putExtra("extraSupportsFavoriteItems", true);
			intentBarcode.putExtra("extraSupportsBarcodeScanner", false);
			intentBarcode.putExtra("extraSupportsRecentlyUsedItems", true);
			intentBarcode.putExtra("extraSupportsUserDefinedItems", !onlyDefinedFoods);
			intentBarcode.putExtra("extraSupportsGotoParent", !onlyDefinedFoods);
			// hide keyboard after returning from scanner
			intentBarcode.putExtra("extraDisplayKeyboard", false);
			if (meal != null) {
				intentBarcode.putExtra("extraMeal", meal);
			}
			// Need to know which intent was started.
			if (BrowseMode.INGREDIENT.equals(browseMode)) {
				this.addIngredientResult.launch(intentBarcode);
			} else {
				this.barcodeResult.launch(intentBarcode);
			}
		} else {
			// If the scan failed for some reason, try again.
			Toast.makeText(this, R.string.barcode_invalid_scan_again, Toast.LENGTH_SHORT).show();

			// A failed scan relaunches the scanner at once, so scanning repeats until a code is
			// accepted or the scanner is left without a result.
			final Intent scanIntent = new Intent(this, LiveBarcodeScanningActivity.class);
			this.scanBarcodeResult.launch(scanIntent);
		}
		
		cancelSnackbar();
	}

	/**
	 * Performs an input in the background.
	 */
	protected abstract void performExpressInput();

	/**
	 * The user might have pressed the search button or the "enter".
	 * 
	 * @param v
	 *            A {@link View}. Typically the search edit text field.
	 */
	public void pressedSearchButton(final View v) {
		// close the keyboard
		KeyboardUtil.INSTANCE.hideKeyboard(this, this.searchEditText);

		// The special feature is reset as in the delayed update, so the search is not limited to
		// it.
		this.viewModel.getSpecialFeature().setValue(null);
		this.viewModel.updateListScrollToTop();
	}

	/**
	 * Checks whether the search term may be an EAN number. The current version checks if the trimmed search text has
	 * at least eight characters and is a positive number.
	 * 
	 * @return true, if the search text might be an EAN number, false otherwise.
	 */
	protected boolean searchTextMayBeAnEanNumber() {
		// no EAN with the purine edition
		CcnfEdition edition = this.getAppContext().getEdition();
		// The purine edition never treats the search text as an EAN.
		if (CcnfEdition.PURINE.equals(edition)) {
			return false;
		}
		if (this.searchEditText == null) {
			return false;
		}
		String strSearch = this.searchEditText.getText().toString().trim();
		if (strSearch.length() < 8) {
			return false;
		}
		try {
			// Leading zeros are allowed, so "00012345" parses to 12345 and returns true.
			// "-1234567" returns false, and "1234 567" or more than 19 digits throws
			// NumberFormatException and returns false.
			long noLeadingZerosSearchCode = Long.parseLong(strSearch);
			if (noLeadingZerosSearchCode > 0) {
				return true;
			}
		} catch (final NumberFormatException e) {
			return false;
		}
		return false;
	}

	/**
	 * Sets whether the list contains items from a "public" list.
	 * 
	 * @param visible
	 *            true if items from a "public" list are displayed, false otherwise.
	 */
	public void setSearchPublicLists(boolean visible) {
		// empty by default
	}

	/**
	 * @param allFoodsMode
	 *            true, if a mode where all food elements are in the list is required.
	 *
	 * @return true, if public lists mode is supported, false otherwise.
	 */
	protected abstract boolean supportsPublicListsMode(boolean allFoodsMode);

	@Override
	protected boolean supportsBannerAds() {
		return true;
	}

	@Override
	protected boolean suppressInterstitialDisplay() {
		return true;
	}

	/**
	 * Wraps categories into {@link NameProviderWithFavorite}.
	 *
	 * @param list categories as fetched from the database.
	 * @return list where categories are wrapped into {@link NameProviderWithFavorite} not indicating favorites.
	 */
	protected List<NameProviderWithFavorite> wrapCategories(List<Category> list) {
		// A null list yields an empty result, and categories are never flagged as favorites.
		int size = list == null ? 0 : list.size();
		List<NameProviderWithFavorite> result = new ArrayList<>(size);
		if (list != null) {
			for (Category cat : list) {
				result.add(new NameProviderWithFavorite(cat, false));
			}
		}
		return result;
	}
}
