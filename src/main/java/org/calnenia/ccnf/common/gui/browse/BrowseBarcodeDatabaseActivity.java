/*
 * Lets the user look up foods by barcode and act on a chosen result. Most list queries inherited
 * from the browse base class return empty lists, zero counts or a null category here. Only barcode
 * searches reach the data layer's getFoodsForBarcode, with id ranges chosen from the edition, pro
 * status and the view model's special feature. An empty result can fall back to an online barcode
 * lookup whose foods are saved into the internal database. Row clicks start ingredient,
 * consumption, assignment or add-food screens through launchers registered in onCreate; their
 * result handlers either finish with a result or refresh the list. The cached permitted id ranges
 * are shared state guarded by a static lock, filled lazily by initWhereClauses and cleared on
 * feature changes and on destroy.
 */
package org.calnenia.ccnf.common.gui.browse;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import contract.StartActivityForResultContract;
import barcode.BarcodeConverter2;
import app.counting.IdRangeRegistry;
import dialog.DialogCallbackListener;
import dialog.DialogClickListener;
import androidx.activity.result.ActivityResultLauncher;
import localtransfer.LocalTransferReceiver;
import app.nutrition.FoodPolicy;
import app.nutrition.RecipeFoodChecker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

import org.calnenia.android.barcode.BarcodeFormat;
import org.calnenia.android.barcode.LiveBarcodeScanningActivity;
import org.calnenia.android.common.billing.characters.IFeature;
import org.calnenia.android.common.billing.characters.IdRange;
import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithoutErrorCheck;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.net.NetworkUtil;
import org.calnenia.android.common.util.KeyboardUtil;
import org.calnenia.android.common.util.barcode.BarcodeChecker;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.gui.billing.BillingActivity;
import org.calnenia.ccnf.common.gui.billing.PurchaseSources;
import org.calnenia.ccnf.common.gui.dataedit.AddFoodActivity3;
import org.calnenia.ccnf.common.gui.dataedit.AddIngredientActivity2;
import org.calnenia.ccnf.common.gui.myday.AddConsumptionActivity2;
import org.calnenia.ccnf.common.gui.prefs.ActiveDatabasesPrefsActivity;
import org.calnenia.ccnf.common.io.data.BarcodeAssignment;
import org.calnenia.ccnf.common.io.data.Category;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.INameProvider;
import org.calnenia.ccnf.common.io.data.IPredefinedFoodRanges;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.dataaccess.IWorldPublicDataAccess;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.Meal;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

/**
 * Receives dialog button callbacks through both dialog listener interfaces; any source it does not
 * handle is passed on to the base class.
 */
public class BrowseBarcodeDatabaseActivity extends AbstractBrowseDatabaseActivity<BrowseBarcodeDatabaseViewModel> implements DialogClickListener, DialogCallbackListener {

	private static final String TAG = "BrowseBarcodeDatabaseActivity";

	/**
	 * Static, so one lock is shared by every instance of this activity; it guards reads and writes
	 * of permittedIdRanges.
	 */
	private static final Object SYNC_ID_RANGES = new Object();

	/**
	 * Package-private; opens BrowseDatabaseActivity for the assignment item and for text searches
	 * in FOOD_LIST_CONFIG mode, and its result is handled by onBrowseFoodResult.
	 */
	ActivityResultLauncher<Intent> browseFoodResult;
	private ActivityResultLauncher<Intent> addFoodResult;
	private ActivityResultLauncher<Intent> addIngredientResult;
	private ActivityResultLauncher<Intent> addConsumptionResult;
	/**
	 * Null until initWhereClauses loads it, and set back to null by featureChanged and onDestroy
	 * so that the next initWhereClauses call reloads it; getObjectsThatMatch passes it to the
	 * barcode query.
	 */
	private Collection<IdRange> permittedIdRanges;
	/**
	 * This class only clears and dismisses this reference, when dialog 1014 reports a click and in
	 * onSaveInstanceState.
	 */
	DialogFragment currentDialogFragment;

	/**
	 * Holds the activity only weakly, so a pending editor callback does not keep a finished
	 * activity in memory.
	 */
	private static class BarcodeSearchEditTextListener implements TextView.OnEditorActionListener, View.OnFocusChangeListener {

		private final WeakReference<BrowseBarcodeDatabaseActivity> activityRef;

		BarcodeSearchEditTextListener(@NonNull BrowseBarcodeDatabaseActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			BrowseBarcodeDatabaseActivity activity = activityRef.get();
			// The search is skipped if the activity has been collected or is already finishing.
			if (null != activity && !activity.isFinishing()) {
				activity.pressedSearchButton(v);
			}
			// Returns true even when nothing was done, so the editor action counts as handled and
			// no default action runs.
			return true;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Clears the field each time it gains focus, so a new barcode can be typed without
			// deleting the old one.
			if (hasFocus && v instanceof TextView) {
				((TextView) v).setText("");
			}
		}
	}

	/**
	 * The negative button of dialog 1010 opens the billing screen and the negative button of
	 * dialog 1011 opens the active-database settings, both only while not finishing; any other
	 * source or button goes to the base class.
	 */
	@Override
	public void onClick(final long pSource, @NonNull final DialogInterface pDialog, final int pWhich) {
		if ((1010L == pSource) && (DialogInterface.BUTTON_NEGATIVE == pWhich) && !isFinishing()) {
			// The billing manager is told before the billing screen is launched, and the snackbar
			// is dismissed after each launch.
			getAppContext().getBillingManager().billingGotAttention(this, getAppContext());
			Intent i = new Intent(this, BillingActivity.class);
			i.putExtra("extraPurchaseSource", PurchaseSources.BROWSE_FOOD);
			shopResult.launch(i);
			cancelSnackbar();
		} else if ((1011L == pSource) && (DialogInterface.BUTTON_NEGATIVE == pWhich) && !isFinishing()) {
			Intent i = new Intent(this, ActiveDatabasesPrefsActivity.class);
			settingsResult.launch(i);
			cancelSnackbar();
		} else {
			super.onClick(pSource, pDialog, pWhich);
		}
	}

	@Override
	public void onClick(final long pSource, @NonNull final DialogInterface pDialog, final int pWhich, @Nullable final Object pObject) {
		// Dialog 1014 is fully handled here and never reaches the base class; a Boolean TRUE
		// payload turns the unknown-barcode hint preference off, while false, null or non-Boolean
		// payloads leave it unchanged.
		if (1014L == pSource) {
			this.currentDialogFragment = null;
			if ((pObject instanceof Boolean) && ((Boolean) pObject)) {
				getAppContext().getPreferences().setDisplayWorldHint4UnknownBarcode(this, false);
			}
			return;
		}

		super.onClick(pSource, pDialog, pWhich, pObject);
	}

	/**
	 * Looks the EAN up through the offline server access. A non-empty result map is written to the
	 * internal database and its foods are reported. Every null, empty, cancelled or failed step
	 * reports an empty list instead, so the given callback only ever receives onSuccess. When no
	 * offline server access exists, the empty list is delivered at once on the calling thread.
	 */
	private void getFoodsFromOfflineServerThatMatchEan(@NonNull final String ean, @NonNull final IDataAccessCallback<List<Food>> callback) {
		if (getAppContext().getOfflineServerAccess() == null) {
			callback.onSuccess(new ArrayList<Food>());
			return;
		}
		IDataAccessCallback<Map<Food, List<Portion>>> offlineDataCallback = new IDataAccessCallback<Map<Food, List<Portion>>>() {

			// Posts the result to the main looper when the target callback asks for UI-thread
			// delivery and the current thread is not the main one; otherwise calls it directly.
			private void callCallback(final List<Food> list) {
				if (true == callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							callback.onSuccess(list);
						}
					});

				} else {
					callback.onSuccess(list);
				}
			}

			// Returning false lets the data layer call this wrapper on any thread, because
			// callCallback already moves delivery onto the main thread when needed.
			@Override
			public boolean callOnSuccessFromUiThread() {
				return false;
			}

			@Override
			public void onSuccess(@Nullable final Map<Food, List<Portion>> pResult) {
				// A null map and an empty map are treated alike: no foods, and nothing is saved.
				if ((null == pResult) || pResult.isEmpty()) {
					callCallback(new ArrayList<Food>());
				} else {
					IDataAccessCallback<ICcnfDatabase> resultCallback = new IDataAccessCallback<ICcnfDatabase>() {

						@Override
						public boolean callOnSuccessFromUiThread() {
							return false;
						}

						@Override
						public void onSuccess(@Nullable final ICcnfDatabase pDatabase) {
							if (null == pDatabase) {
								callCallback(new ArrayList<Food>());
							} else {
								// Foods are written before the barcode links that tie the EAN to
								// those same foods, both into the database just obtained.
								FoodPolicy foodPolicy = FoodPolicy.instance;

								foodPolicy.saveFoods(pDatabase, pResult);

								foodPolicy.saveBarcodes(pDatabase, ean, pResult);

								// Only the map's keys are reported; the portions were only needed
								// for saving.
								callCallback(new ArrayList<>(pResult.keySet()));
							}
						}

						@Override
						public void onCancelled() {
							callCallback(new ArrayList<Food>());
						}

						@Override
						public void onFailure(@Nullable final IDataAccessError pError) {
							callCallback(new ArrayList<Food>());
						}
					};

					// Opening the internal database is asynchronous as well, so saving and
					// reporting continue in resultCallback.
					getAppContext().getDataAccess().getInternalDatabaseAccess(BrowseBarcodeDatabaseActivity.this, resultCallback);
				}
			}

			@Override
			public void onCancelled() {
				callCallback(new ArrayList<Food>());
			}

			@Override
			public void onFailure(@Nullable final IDataAccessError pError) {
				callCallback(new ArrayList<Food>());
			}
		};

		getAppContext().getOfflineServerAccess().getFoodsForBarcode(this, offlineDataCallback, ean, true, false);
	}

	/**
	 * In FOOD_LIST_CONFIG mode an OK result with a positive food id is passed on unchanged as this
	 * activity's own result, except that the virtual-recipe flag is forced to false, and the
	 * activity finishes. Any other case keeps the screen open and reloads the list; for example, a
	 * result without extraFoodId reads the default -1, fails the positive check and only
	 * refreshes.
	 */
	private void onBrowseFoodResult(@NonNull final ActivityResult result) {
		Intent data = result.getData();
		// A browse mode that was never set in the view model is treated as BROWSE.
		final BrowseMode mode = (null == viewModel.getBrowseMode().getValue()) ? BrowseMode.BROWSE : viewModel.getBrowseMode().getValue();
		if (BrowseMode.FOOD_LIST_CONFIG.equals(mode) && (null != data) && (Activity.RESULT_OK == result.getResultCode()) && (0 < data.getLongExtra("extraFoodId", -1))) {
			EditText searchEditText = this.searchEditText;
			if (null != searchEditText) {
				KeyboardUtil.INSTANCE.hideKeyboard(this, searchEditText);
			}
			data.putExtra("extraIsVirtualFoodFromRecipe", false);
			setResult(Activity.RESULT_OK, data);
			finish();
		} else {
			// The refresh flag only accumulates: once true it stays true, so later results cannot
			// lose an earlier refresh request.
			this.transferListRefreshFlag = this.transferListRefreshFlag || ((null != data) && (data.getBooleanExtra("extraListRefreshRequired", false)));
			viewModel.updateListNoTrimming();
		}
	}

	/**
	 * The refresh flag is set whatever the result code is, because the add-food screen may have
	 * saved data even when it is not confirmed with OK.
	 */
	private void onAddFoodResult(@NonNull final ActivityResult pResult) {
		this.transferListRefreshFlag = true;
		viewModel.updateListNoTrimming();
	}

	/**
	 * Results without data are ignored. OK without extraDoNotCloseBrowse builds a fresh result
	 * intent and finishes; OK with that flag only refreshes if the child asked for it; a cancelled
	 * result also refreshes if asked.
	 */
	private void onAddIngredientResult(@NonNull final ActivityResult pResult) {
		final Intent data = pResult.getData();
		if (null != data) {
			final boolean refreshRequired = data.getBooleanExtra("extraListRefreshRequired", false);
			if (Activity.RESULT_OK == pResult.getResultCode()) {
				if (!data.getBooleanExtra("extraDoNotCloseBrowse", false)) {
					// food list should be closed for now
					final long foodId = data.getLongExtra("extraFoodId", -1);
					final boolean fromVirtualRecipe = data.getBooleanExtra("extraIsVirtualFoodFromRecipe", false);
					final double amount = data.getDoubleExtra("extraIngredientAmount", -1d);
					final String comment = data.getStringExtra("extraComment");
					final Intent intent = new Intent();
					// Unset values are left out rather than passed on: with the default food id of
					// -1 neither the id nor the virtual flag is added, and an amount of -1 is
					// dropped as well.
					if (foodId > 0) {
						intent.putExtra("extraFoodId", foodId);
						intent.putExtra("extraIsVirtualFoodFromRecipe", fromVirtualRecipe);
					}
					if (amount > 0d) {
						intent.putExtra("extraIngredientAmount", amount);
					}
					intent.putExtra("extraComment", comment);
					intent.putExtra("extraListRefreshRequired", refreshRequired);
					// The later put of the same key replaces the earlier one, so the caller
					// receives the combined flag, which is true if this screen or the child
					// requested a refresh.
					intent.putExtra("extraListRefreshRequired", transferListRefreshFlag || refreshRequired);
					setResult(Activity.RESULT_OK, intent);
					EditText searchEditText = this.searchEditText;
					if (null != searchEditText) {
						KeyboardUtil.INSTANCE.hideKeyboard(this, searchEditText);
					}
					finish();

				} else if (refreshRequired) {
					this.transferListRefreshFlag = true;
					viewModel.updateListNoTrimming();
				}
			} else if ((Activity.RESULT_CANCELED == pResult.getResultCode()) && refreshRequired) {
				this.transferListRefreshFlag = true;
				viewModel.updateListNoTrimming();
			}
		}
	}

	/**
	 * The refresh flag accumulates on every result, but only an OK result closes this screen; the
	 * result intent carries nothing but the accumulated flag.
	 */
	private void onAddConsumptionResult(@NonNull final ActivityResult result) {
		Intent data = result.getData();
		// Because && binds tighter than ||, this reads as flag || (data present && extra set).
		this.transferListRefreshFlag = (this.transferListRefreshFlag || (null != data) && (data.getBooleanExtra("extraListRefreshRequired", false)));
		if (Activity.RESULT_OK == result.getResultCode()) {
			EditText searchEditText = this.searchEditText;
			if (null != searchEditText) {
				KeyboardUtil.INSTANCE.hideKeyboard(this, searchEditText);
			}
			Intent i = new Intent();
			i.putExtra("extraListRefreshRequired", this.transferListRefreshFlag);
			setResult(Activity.RESULT_OK, i);
			finish();
		}
	}

	/**
	 * The add-food entry is always added; the add-assignment entry is added in every edition
	 * except FULL, and in FULL only with the platinum pro feature.
	 */
	@Override
	protected void addSpecificAddItems(@NonNull final List<NameProviderWithFavorite> list, final boolean reloadFoodFavorites) {
		list.add(viewModel.getAddFoodItem().getValue());
		final boolean withWorldEdition = CcnfEdition.FULL.equals(getAppContext().getEdition());
		final boolean withProPlatinum = withWorldEdition && getAppContext().isProVersion(this, FeatureEnum.FEATURE_FULL_PRO_PLATINUM);
		if (!withWorldEdition || withProPlatinum) {
			list.add(viewModel.getAddAssignmentItem().getValue());
		}
	}

	@Override
	protected void areFavorites(@NonNull final Collection<? extends INameProvider> pObjects, final boolean pUseOtherDb, @NonNull final IDataAccessCallback<List<Boolean>> pCallback) {
		// The cast treats the given objects as foods, which matches the Food lists that the query
		// methods here deliver.
		getAppContext().getDataAccess().areFoodFavorites(this, pCallback, (Collection<Food>) pObjects);
	}

	@NonNull
	@Override
	protected RecyclerView.Adapter createNewListAdapter(
			@NonNull final AbstractBrowseDatabaseFragment<?> pParent,
			@Nullable final View.OnClickListener pOnRowClickListener,
			final boolean pWithExtendedStuff,
			final boolean pUseTwoLineLayout,
			@NonNull final List<NameProviderWithFavorite> pObjects) {
		BrowseDatabaseHeaderListAdapter.Parameters params = new BrowseDatabaseHeaderListAdapter.Parameters(this, pParent, pOnRowClickListener,
				false, false, false, pObjects);
		return new BrowseDatabaseHeaderListAdapter(params);
	}

	@NonNull
	@Override
	protected TextView.OnEditorActionListener createSearchEditTextListener() {
		return new BarcodeSearchEditTextListener(this);
	}

	/**
	 * Dropping the cached ranges under the lock before calling super makes the next
	 * initWhereClauses reload them for the changed license.
	 */
	@Override
	public void featureChanged(@Nullable final IFeature pFeature) {
		synchronized (SYNC_ID_RANGES) {
			this.permittedIdRanges = null;
		}
		super.featureChanged(pFeature);
	}

	@Override
	protected int getActivityLayoutId() {
		return R.layout.browse_barcode_database_activity;
	}

	/**
	 * Barcode browsing has no category tree, so an empty list is reported. It is posted to the
	 * main looper when the callback asks for UI-thread delivery and the caller is off the main
	 * thread, which is the same pattern the other stub queries below use.
	 */
	@Override
	protected void getCategories(final long pParentId, @NonNull final IDataAccessCallback<List<Category>> pCallback) {

		if (true == pCallback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					pCallback.onSuccess(Collections.emptyList());
				}
			});

		} else {
			pCallback.onSuccess(Collections.emptyList());
		}

	}

	/**
	 * Reports a null category for every id, using the same thread handling.
	 */
	@Override
	protected void getCategory(final long pId, @NonNull final IDataAccessCallback<Category> pCallback) {

		if (true == pCallback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					pCallback.onSuccess(null);
				}
			});

		} else {
			pCallback.onSuccess(null);
		}
	}

	/**
	 * There are no favorites in this view, so an empty food list is reported.
	 */
	@Override
	protected void getFavoriteObjects(@NonNull final IDataAccessCallback<?> pCallback) {
		if (true == pCallback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					((IDataAccessCallback<List<Food>>) pCallback).onSuccess(new ArrayList<Food>());
				}
			});

		} else {
			((IDataAccessCallback<List<Food>>) pCallback).onSuccess(new ArrayList<Food>());
		}
	}

	/**
	 * Category counts from other databases are always zero, since this view has no categories.
	 */
	@Override
	protected void getNumberOfObjectsFromOtherDb(
			final IFeature pOtherDb,
			final long pCategoryId,
			@NonNull final IDataAccessCallback<Integer> pCallback) {

		if (true == pCallback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					pCallback.onSuccess(0);
				}
			});

		} else {
			pCallback.onSuccess(0);
		}
	}

	/**
	 * In the FULL edition, counts the foods in the other database's id ranges whose barcode
	 * matches the search text. When the other database is the platinum pro feature and it has
	 * matches, a warning snackbar is shown as well. Other editions report zero.
	 */
	@Override
	protected void getNumberOfObjectsThatMatchFromOtherDb(
			@NonNull final IFeature pOtherDb,
			@NonNull final String searchText,
			@NonNull final IDataAccessCallback<Integer> pCallback) {

		if (CcnfEdition.FULL.equals(getAppContext().getEdition())) {
			final List<IdRange> idRanges = new ArrayList<IdRange>(1);
			IdRange.addToCollection(pOtherDb.getIdRanges(), idRanges);

			final IDataAccessCallback<List<Food>> callback = new IDataAccessCallback<List<Food>>() {

				@Override
				public void onSuccess(@Nullable final List<Food> pResult) {
					final int numberOfFoods = (null == pResult) ? 0 : pResult.size();
					// The count is delivered first, on whatever thread the data layer chose, since
					// the wrapper passes on the outer callback's UI-thread preference.
					pCallback.onSuccess(numberOfFoods);
					if ((0 < numberOfFoods) && FeatureEnum.FEATURE_FULL_PRO_PLATINUM.equals(pOtherDb)) {
						// The snackbar touches views, so it is shown directly only on the main
						// thread and posted there otherwise.
						if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
							displayProPlatinumVersionWarningSnackbar();
						} else {
							new Handler(Looper.getMainLooper()).post(BrowseBarcodeDatabaseActivity.this::displayProPlatinumVersionWarningSnackbar);
						}
					}
				}

				@Override
				public void onCancelled() {
					pCallback.onCancelled();
				}

				@Override
				public void onFailure(@Nullable final IDataAccessError pError) {
					pCallback.onFailure(pError);
				}

				@Override
				public boolean callOnSuccessFromUiThread() {
					return pCallback.callOnSuccessFromUiThread();
				}
			};
			// A sort field of 0 is passed because only the size of the result is used.
			getAppContext().getDataAccess().getFoodsForBarcode(this, callback, searchText, idRanges, false, 0);

		} else {
			if (true == pCallback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						pCallback.onSuccess(0);
					}
				});

			} else {
				pCallback.onSuccess(0);
			}
		}
	}

	/**
	 * Listing without search text yields nothing in this view; foods only come from barcode
	 * searches.
	 */
	@Override
	protected void getObjects(final long categoryId, final int sortField, @NonNull final IDataAccessCallback<?> callback) {
		if (true == callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					((IDataAccessCallback<List<Food>>) callback).onSuccess(new ArrayList<Food>());
				}
			});

		} else {
			((IDataAccessCallback<List<Food>>) callback).onSuccess(new ArrayList<Food>());
		}
	}

	/**
	 * Browsing another database's category also reports an empty list.
	 */
	@Override
	protected void getObjectsFromOtherDb(
			@NonNull final IFeature pOtherDb,
			final long pCategoryId,
			@NonNull final IDataAccessCallback<?> callback) {

		if (true == callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					((IDataAccessCallback<List<Food>>) callback).onSuccess(new ArrayList<Food>());
				}
			});

		} else {
			((IDataAccessCallback<List<Food>>) callback).onSuccess(new ArrayList<Food>());
		}
	}

	/**
	 * Main barcode search. In the FULL edition, the id ranges depend on the special feature and
	 * platinum status, and results go through a wrapper that may fall back to the online lookup
	 * when nothing is found locally. Other editions query the cached permitted ranges directly,
	 * without a fallback.
	 */
	@Override
	protected void getObjectsThatMatch(@NonNull final String searchText, final long categoryId, final int sortField, final boolean categoryOnly, @NonNull final IDataAccessCallback<?> callback) {
		if (CcnfEdition.FULL.equals(getAppContext().getEdition())) {
			// Platinum status and the special feature are read once per search, so the wrapper
			// below uses the values from when the search started.
			final boolean withProPlatinum = getAppContext().isProVersion(this, FeatureEnum.FEATURE_FULL_PRO_PLATINUM);
			final IFeature feature = viewModel.getSpecialFeature().getValue();
			IDataAccessCallback<List<Food>> callbackOnlineAllowed = new IDataAccessCallback<List<Food>>() {

				@Override
				public boolean callOnSuccessFromUiThread() {
					// False lets the data layer call this wrapper off the main thread; the wrapper
					// does its own marshalling before calling the outer callback.
					return false;
				}

				@Override
				public void onCancelled() {
					callback.onCancelled();
				}

				@Override
				public void onFailure(@Nullable final IDataAccessError pError) {
					callback.onFailure(pError);
				}

				@Override
				public void onSuccess(@Nullable final List<Food> pResult) {
					// Every condition must hold to go online: platinum, no local match, offline
					// server access present, network online, no special feature or one of the
					// world or platinum features, and the search-and-sync preference on. For
					// example, a platinum user with no feature, no local match, online and the
					// preference on gets the online lookup.
					if (withProPlatinum && ((null == pResult) || pResult.isEmpty())
							&& (getAppContext().getOfflineServerAccess() != null)
							&& (Boolean.TRUE == NetworkUtil.getInstance().isOnline(BrowseBarcodeDatabaseActivity.this))
							&& ((null == feature) || FeatureEnum.FEATURE_FULL_WORLD_DATABASE.equals(feature) || FeatureEnum.FEATURE_FULL_PRO_PLATINUM.equals(feature))
							&& getAppContext().getPreferences().isSearchAndSyncOnlineEnabled(BrowseBarcodeDatabaseActivity.this)) {
						// The online lookup reports straight to the outer callback, with an empty
						// list if it finds nothing.
						getFoodsFromOfflineServerThatMatchEan(searchText, (IDataAccessCallback<List<Food>>) callback);
					} else {
						if (true == callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
							new Handler(Looper.getMainLooper()).post(new Runnable() {

								@Override
								public void run() {
									((IDataAccessCallback<List<Food>>) callback).onSuccess(pResult);
								}
							});

						} else {
							((IDataAccessCallback<List<Food>>) callback).onSuccess(pResult);
						}
					}
				}
			};

			// No feature with platinum searches the cached permitted ranges; no feature without
			// platinum searches only the user-defined range; a given feature searches that
			// feature's ranges.
			if ((null == feature) && withProPlatinum) {
				getAppContext().getDataAccess().getFoodsForBarcode(this, callbackOnlineAllowed, searchText, this.permittedIdRanges, false, sortField);
			} else if (null == feature) {
				final List<IdRange> idRanges = Collections.singletonList(IPredefinedFoodRanges.USER_DEFINED_ID_RANGE);
				getAppContext().getDataAccess().getFoodsForBarcode(this, callbackOnlineAllowed, searchText, idRanges, false, sortField);
			} else {
				final List<IdRange> idRanges = new ArrayList<IdRange>(1);
				IdRange.addToCollection(feature.getIdRanges(), idRanges);
				getAppContext().getDataAccess().getFoodsForBarcode(this, callbackOnlineAllowed, searchText, idRanges, false, sortField);
			}

		} else {
			// The lock is held only while the query is dispatched, so a concurrent clear cannot
			// swap the ranges during this call.
			synchronized (SYNC_ID_RANGES) {
				getAppContext().getDataAccess().getFoodsForBarcode(this, (IDataAccessCallback<List<Food>>) callback, searchText, this.permittedIdRanges, false, sortField);
			}
		}
	}

	/**
	 * In the FULL edition, searches the other database's id ranges with sort field 0; other
	 * editions report an empty list.
	 */
	@Override
	protected void getObjectsThatMatchFromOtherDb(@NonNull final IFeature pOtherDb, @NonNull final String searchText, @NonNull final IDataAccessCallback<?> callback) {
		if (CcnfEdition.FULL.equals(getAppContext().getEdition())) {
			final List<IdRange> idRanges = new ArrayList<IdRange>(1);
			IdRange.addToCollection(pOtherDb.getIdRanges(), idRanges);
			getAppContext().getDataAccess().getFoodsForBarcode(this, (IDataAccessCallback<List<Food>>) callback, searchText, idRanges, false, 0);

		} else {
			if (true == callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						((IDataAccessCallback<List<Food>>) callback).onSuccess(new ArrayList<Food>());
					}
				});

			} else {
				((IDataAccessCallback<List<Food>>) callback).onSuccess(new ArrayList<Food>());
			}
		}
	}

	/**
	 * Fuzzy matching is not offered for barcodes, so an empty list is reported.
	 */
	@Override
	protected void getObjectsThatMatchFuzzy(@NonNull final String searchText, final CcnfEdition pMaximumEdition, @NonNull IDataAccessCallback<?> callback) {
		if (true == callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					((IDataAccessCallback<List<Food>>) callback).onSuccess(new ArrayList<Food>());
				}
			});

		} else {
			((IDataAccessCallback<List<Food>>) callback).onSuccess(new ArrayList<Food>());
		}
	}

	/**
	 * There are no private foods in this view; the result is always empty.
	 */
	@Override
	protected void getPrivateFoods(@NonNull final IDataAccessCallback<?> pCallback) {

		if (true == pCallback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					((IDataAccessCallback<List<Food>>) pCallback).onSuccess(new ArrayList<Food>());
				}
			});

		} else {
			((IDataAccessCallback<List<Food>>) pCallback).onSuccess(new ArrayList<Food>());
		}
	}

	/**
	 * Recently used items are not listed here; the result is always empty.
	 */
	@Override
	protected void getRecentlyUsedObjects(@NonNull final IDataAccessCallback<?> callback) {
		if (true == callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					((IDataAccessCallback<List<Food>>) callback).onSuccess(new ArrayList<Food>());
				}
			});

		} else {
			((IDataAccessCallback<List<Food>>) callback).onSuccess(new ArrayList<Food>());
		}
	}

	/**
	 * Non-FULL editions get an empty list. In FULL, users with classic or platinum pro get each of
	 * the five databases that is not active in the preferences, and users without pro get only the
	 * platinum feature. For example, a classic pro user with only the EU and US databases active
	 * gets fast food, Swiss and world.
	 */
	@Override
	@NonNull
	protected List<IFeature> getUnlicensedDatabaseFeatures() {
		final List<IFeature> result = new ArrayList<IFeature>();
		if (CcnfEdition.FULL.equals(getAppContext().getEdition())) {
			final CcnfPreferences prefs = getAppContext().getPreferences();
			if (getAppContext().isProVersion(this, FeatureEnum.FEATURE_FULL_PRO_CLASSIC, FeatureEnum.FEATURE_FULL_PRO_PLATINUM)) {
				if (!prefs.isDatabaseActive(this, FeatureEnum.FEATURE_FULL_EU_DATABASE)) {
					result.add(FeatureEnum.FEATURE_FULL_EU_DATABASE);
				}
				if (!prefs.isDatabaseActive(this, FeatureEnum.FEATURE_FULL_US_DATABASE)) {
					result.add(FeatureEnum.FEATURE_FULL_US_DATABASE);
				}
				if (!prefs.isDatabaseActive(this, FeatureEnum.FEATURE_FULL_FASTFOOD_DATABASE)) {
					result.add(FeatureEnum.FEATURE_FULL_FASTFOOD_DATABASE);
				}
				if (!prefs.isDatabaseActive(this, FeatureEnum.FEATURE_FULL_SWISS_DATABASE)) {
					result.add(FeatureEnum.FEATURE_FULL_SWISS_DATABASE);
				}
				if (!prefs.isDatabaseActive(this, FeatureEnum.FEATURE_FULL_WORLD_DATABASE)) {
					result.add(FeatureEnum.FEATURE_FULL_WORLD_DATABASE);
				}

			} else {
				result.add(FeatureEnum.FEATURE_FULL_PRO_PLATINUM);
			}
		}
		return result;
	}

	/**
	 * User-defined foods are not listed separately here; the result is always empty.
	 */
	@Override
	protected void getUserDefinedObjects(@NonNull final IDataAccessCallback<?> callback) {
		if (true == callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					((IDataAccessCallback<List<Food>>) callback).onSuccess(new ArrayList<Food>());
				}
			});

		} else {
			((IDataAccessCallback<List<Food>>) callback).onSuccess(new ArrayList<Food>());
		}
	}

	@Override
	protected Class<BrowseBarcodeDatabaseViewModel> getViewModelClass() {
		return BrowseBarcodeDatabaseViewModel.class;
	}

	/**
	 * Food rows are handled by browse mode: INGREDIENT and BARCODE_ASSIGNMENT do nothing,
	 * FOOD_LIST_CONFIG returns the food and finishes, LIST opens ingredient entry, and every other
	 * mode opens consumption entry or a recipe list. Non-food rows can be the add-assignment item,
	 * which searches a food to link to the EAN, or the add-food item, which creates a food for it.
	 */
	@Override
	protected void handleSpecialOnRowClick(
			NameProviderWithFavorite itemWithFavorite,
			final long consumptionDate,
			@Nullable final Meal preferredMeal,
			final long pParentCategoryId,
			final boolean pSourceListIsPublicList) {

		// row clicked
		if (!isFinishing()) {
			final INameProvider object = itemWithFavorite.getNameProvider();
			if (object instanceof Food) {
				// This test is for the WORLD edition, unlike the FULL tests used elsewhere in this
				// class.
				final boolean withWorldEdition = CcnfEdition.WORLD.equals(getAppContext().getEdition());
				Food food = (Food) object;
				boolean fromVirtualRecipe = food.isVirtualFromRecipe();
				boolean isEmptyVirtualRecipe = RecipeFoodChecker.isEmptyVirtualRecipe(food);
				BrowseMode mode = (null == viewModel.getBrowseMode().getValue()) ? BrowseMode.BROWSE : viewModel.getBrowseMode().getValue();

				// The EAN comes from the view model, where onScanBarcodeResult stores it before
				// searching.
				final String ean = viewModel.getEan().getValue();

				switch (mode) {

				case INGREDIENT:
				case BARCODE_ASSIGNMENT:
					break;

				case FOOD_LIST_CONFIG: {
					EditText searchEditText = this.searchEditText;
					if (null != searchEditText) {
						KeyboardUtil.INSTANCE.hideKeyboard(this, searchEditText);
					}
					Intent resultIntent = new Intent();
					resultIntent.putExtra("extraFoodId", object.getId());
					resultIntent.putExtra("extraIsVirtualFoodFromRecipe", fromVirtualRecipe);
					setResult(Activity.RESULT_OK, resultIntent);
					finish();
					break;
				}

				case LIST: {
					// In the WORLD edition, choosing a real food that is neither virtual nor an
					// empty recipe bumps the counter for this EAN-to-food link. The call returns
					// without waiting, using a default callback, and the cast relies on the data
					// access of that edition implementing IWorldPublicDataAccess.
					if (withWorldEdition && !fromVirtualRecipe && !isEmptyVirtualRecipe) {
						BarcodeAssignment ba = new BarcodeAssignment(ean, object.getId());

						IWorldPublicDataAccess dataAccess = (IWorldPublicDataAccess) getAppContext().getDataAccess();

						dataAccess.incBarcodeCounter(this, new DefaultDataAccessCallbackWithoutErrorCheck<>(), ba);
					}

					Intent i = new Intent(this, AddIngredientActivity2.class);
					i.putExtra("extraFoodId", object.getId());
					i.putExtra("extraIsLiquid", FoodPolicy.instance.isLiquid(food));
					i.putExtra("extraIsVirtualFoodFromRecipe", fromVirtualRecipe);
					// The result is handled by onAddIngredientResult, which decides whether this
					// screen closes.
					addIngredientResult.launch(i);
					cancelSnackbar();
					break;
				}

				default: {
					if (withWorldEdition && !fromVirtualRecipe && !isEmptyVirtualRecipe) {
						BarcodeAssignment ba = new BarcodeAssignment(ean, object.getId());

						IWorldPublicDataAccess dataAccess = (IWorldPublicDataAccess) getAppContext().getDataAccess();

						dataAccess.incBarcodeCounter(this, new DefaultDataAccessCallbackWithoutErrorCheck<>(), ba);
					}

					Intent newIntent;
					// An empty virtual recipe opens a plain list keyed by the food id as category,
					// with the food's name as search text and all extra list features off, instead
					// of a consumption screen.
					if (isEmptyVirtualRecipe) {
						newIntent = new Intent(this, BrowseListActivity.class);
						newIntent.putExtra("extraSupportsExpressInput", false);
						newIntent.putExtra("extraSupportsFavoriteItems", false);
						newIntent.putExtra("extraSupportsBarcodeScanner", false);
						newIntent.putExtra("extraSupportsRecentlyUsedItems", false);
						newIntent.putExtra("extraSupportsUserDefinedItems", false);
						newIntent.putExtra("extraSupportsGotoParent", false);
						newIntent.putExtra("extraBrowseMode", mode);
						newIntent.putExtra("extraCategoryId", object.getId());
						newIntent.putExtra("extraSearchText", object.getName());
						newIntent.putExtra("extraDisplayKeyboard", false);
					} else {
						newIntent = new Intent(this, AddConsumptionActivity2.class);
						newIntent.putExtra("extraFoodId", object.getId());
						newIntent.putExtra("extraIsLiquid", FoodPolicy.instance.isLiquid(food));
						newIntent.putExtra("extraIsVirtualFoodFromRecipe", fromVirtualRecipe);
					}
					// Both targets receive the display date and, if set, the meal, and both go
					// through addConsumptionResult, so an OK from either one closes this screen.
					newIntent.putExtra("extraDisplayDate", consumptionDate);
					if (preferredMeal != null) {
						newIntent.putExtra("extraMeal", preferredMeal);
					}
					addConsumptionResult.launch(newIntent);
					cancelSnackbar();
					break;
				}
				}
			} else if (itemWithFavorite.equals(viewModel.getAddAssignmentItem().getValue())) {
				final boolean withFullEdition = CcnfEdition.FULL.equals(getAppContext().getEdition());
				final String ean = viewModel.getEan().getValue();

				// Assignment search starts at category 0 in BARCODE_ASSIGNMENT mode; user-defined
				// items are offered only in the FULL edition.
				final Intent intent = new Intent(this, BrowseDatabaseActivity.class);
				intent.putExtra("extraEan", ean);
				intent.putExtra("extraCategoryId", 0L);
				intent.putExtra("extraDisplayDate", consumptionDate);
				intent.putExtra("extraBrowseMode", BrowseMode.BARCODE_ASSIGNMENT);
				intent.putExtra("extraSearchPublicLists", false);
				intent.putExtra("extraSupportsExpressInput", false);
				intent.putExtra("extraSupportsFavoriteItems", true);
				intent.putExtra("extraSupportsBarcodeScanner", false);
				intent.putExtra("extraSupportsRecentlyUsedItems", true);
				intent.putExtra("extraSupportsUserDefinedItems", withFullEdition);
				intent.putExtra("extraSupportsGotoParent", true);
				intent.putExtra("extraSuppressDummyCategoryPurine", true);
				intent.putExtra("extraDisplayKeyboard", true);
				if (null != preferredMeal) {
					intent.putExtra("extraMeal", preferredMeal);
				}

				// The result goes to onBrowseFoodResult, which outside FOOD_LIST_CONFIG mode only
				// refreshes the list so a new assignment can show up.
				browseFoodResult.launch(intent);
				cancelSnackbar();

			} else if (itemWithFavorite.equals(viewModel.getAddFoodItem().getValue())) {
				final String ean = viewModel.getEan().getValue();

				final Intent intent = new Intent(this, AddFoodActivity3.class);
				intent.putExtra("extraEan", ean);
				addFoodResult.launch(intent);
				cancelSnackbar();
			}
		}
	}

	/**
	 * Loads the permitted ranges only when none are cached, so a reload happens only after
	 * featureChanged or onDestroy has cleared them.
	 */
	@Override
	protected void initWhereClauses() {

		synchronized (SYNC_ID_RANGES) {
			if (null == this.permittedIdRanges) {
				this.permittedIdRanges = IdRangeRegistry.getInstance().getPermittedIdRanges(this, getAppContext(), false);
			}
		}
	}

	/**
	 * Launchers must be registered here, because the activity result API requires registration
	 * before the activity is started. The character manager listener added here is what brings
	 * featureChanged calls.
	 */
	@Override
	protected void onCreate(@Nullable final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		devLog(TAG, "onCreate");

		getAppContext().getCharacterManager().addCharacterManagerListener(this);

		this.browseFoodResult = registerForActivityResult(new StartActivityForResultContract(),
				result -> onBrowseFoodResult(result));

		this.addFoodResult = registerForActivityResult(new StartActivityForResultContract(),
				result -> onAddFoodResult(result));

		this.addIngredientResult = registerForActivityResult(new StartActivityForResultContract(),
				result -> onAddIngredientResult(result));

		this.addConsumptionResult = registerForActivityResult(new StartActivityForResultContract(),
				result -> onAddConsumptionResult(result));
	}

	@Override
	protected void onDestroy() {
		// The listener is removed before the cache is cleared, so no late feature change can act
		// on this instance.
		getAppContext().getCharacterManager().removeCharacterManagerListener(this);
		synchronized (SYNC_ID_RANGES) {
			this.permittedIdRanges = null;
		}
		super.onDestroy();
	}

	/**
	 * Dialogs tagged with the ids 1010 and 1011 are dismissed before pausing; an
	 * IllegalStateException from a dismissal at the wrong moment is logged instead of crashing.
	 */
	@Override
	protected void onPause() {
		final FragmentManager fm = getSupportFragmentManager();
		DialogFragment dialogFragment = (DialogFragment) fm.findFragmentByTag(Long.toString(1010L));
		if (null != dialogFragment) {
			try {
				dialogFragment.dismiss();
			} catch (IllegalStateException ise) {
				Log.w(TAG, "Exception while closing a dialog", ise);
			}
		}
		dialogFragment = (DialogFragment) fm.findFragmentByTag(Long.toString(1011L));
		if (null != dialogFragment) {
			try {
				dialogFragment.dismiss();
			} catch (IllegalStateException ise) {
				Log.w(TAG, "Exception while closing a dialog", ise);
			}
		}
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(@NonNull final Bundle pOutState) {
		// The tracked dialog is dismissed and forgotten before the state is saved, so a later
		// dismiss is not attempted on a stale fragment.
		final DialogFragment dialogFragment = this.currentDialogFragment;
		if (null != dialogFragment) {
			try {
				dialogFragment.dismiss();
			} catch (IllegalStateException ise) {
				Log.w(TAG, "Exception while closing a dialog", ise);
			}
			this.currentDialogFragment = null;
		}

		super.onSaveInstanceState(pOutState);
	}

	/**
	 * A QR scan passes its raw bytes to LocalTransferReceiver. Any other scan is converted if the
	 * converter returns a pair, then validated. EAN-8, EAN-13 and unknown types start a search;
	 * any other result shows a toast and relaunches the scanner. A scan with neither text nor a QR
	 * format is only logged.
	 */
	@Override
	protected void onScanBarcodeResult(@NonNull final Intent pData) {
		final String scanFormat = pData.getStringExtra("SCAN_RESULT_FORMAT");
		final BarcodeFormat barcodeFormat = BarcodeFormat.Companion.fromString(scanFormat);
		if (BarcodeFormat.QR_CODE.equals(barcodeFormat)) {
			final byte[] encryptedSerializedConsumptions = pData.getByteArrayExtra("SCAN_RESULT_RAW");
			final LocalTransferReceiver receiver = new LocalTransferReceiver();
			receiver.handleReceivedData(this, encryptedSerializedConsumptions);
		} else {
			String barcode = pData.getStringExtra("SCAN_RESULT");
			if (barcode == null) {
				Log.e(TAG, "Received no barcode, nor a QR code. Format: " + scanFormat);
			} else {
				Log.d(TAG, "Barcode " + barcode + " (" + barcodeFormat + ")");
				// When the converter returns null, the scanned text is kept as it is.
				Pair<String, BarcodeFormat> converted = BarcodeConverter2.INSTANCE.convert(barcode, barcodeFormat);
				if (converted != null) {
					barcode = converted.getFirst();
					Log.d(TAG, "Converted to " + barcode + " (" + converted.getSecond() + ")");
				}
				final BarcodeChecker.Result bcr = BarcodeChecker.Companion.isBarcodeValid(barcode);
				if ((BarcodeChecker.Result.VALID_EAN8 == bcr) || (BarcodeChecker.Result.VALID_EAN13 == bcr) || (BarcodeChecker.Result.UNKNOWN_BARCODE_TYPE == bcr)) {
					// The EAN is stored before the search starts, so the row-click handlers see
					// the scanned code.
					viewModel.getEan().setValue(barcode);
					this.searchEditText.setText(barcode);
					pressedSearchButton(null);
				} else if (!isFinishing()) {
					Toast.makeText(this, R.string.barcode_invalid_scan_again, Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(this, LiveBarcodeScanningActivity.class);
					scanBarcodeResult.launch(intent);
					cancelSnackbar();
				}
			}
		}
	}

	@Override
	protected void performExpressInput() {
		// nothing to do here
	}

	/**
	 * Blank or whitespace-only text does nothing. Text that may be an EAN runs the base search.
	 * Other text is handed to a full text search in BrowseDatabaseActivity: launched for a result
	 * in FOOD_LIST_CONFIG mode, otherwise started on its own while this screen returns OK with the
	 * refresh flag and finishes.
	 */
	@Override
	public void pressedSearchButton(@Nullable final View v) {
		final String searchText = this.searchEditText.getText().toString().trim();
		if (!searchText.isEmpty()) {
			if (searchTextMayBeAnEanNumber()) {
				super.pressedSearchButton(v);
			} else {
				final Long consumptionDate = viewModel.getDisplayDate().getValue();
				final BrowseMode mode = (null == viewModel.getBrowseMode().getValue()) ? BrowseMode.BROWSE : viewModel.getBrowseMode().getValue();
				final Intent intent = new Intent(this, BrowseDatabaseActivity.class);
				// A display date that was never set is sent as 0.
				intent.putExtra("extraDisplayDate", (null == consumptionDate) ? 0L : consumptionDate.longValue());
				intent.putExtra("extraBrowseMode", mode);
				intent.putExtra("extraSearchPublicLists", false);
				// Express input is offered only when the configured express energy food id is
				// positive.
				intent.putExtra("extraSupportsExpressInput", 0 < getAppContext().getFakeExpressEnergyFoodId());
				intent.putExtra("extraSupportsFavoriteItems", true);
				intent.putExtra("extraSupportsBarcodeScanner", true);
				intent.putExtra("extraSupportsRecentlyUsedItems", true);
				intent.putExtra("extraSupportsUserDefinedItems", true);
				intent.putExtra("extraSupportsGotoParent", false);
				intent.putExtra("extraSuppressDummyCategoryPurine", true);
				intent.putExtra("extraSearchText", searchText);
				intent.putExtra("extraDisplayKeyboard", false);
				if (BrowseMode.FOOD_LIST_CONFIG.equals(mode)) {
					if (!isFinishing()) {
						this.browseFoodResult.launch(intent);
						cancelSnackbar();
					}
				} else {
					EditText searchEditText = this.searchEditText;
					if (null != searchEditText) {
						KeyboardUtil.INSTANCE.hideKeyboard(this, searchEditText);
					}
					startActivity(intent);
					final Intent resultIntent = new Intent();
					resultIntent.putExtra("extraListRefreshRequired", this.transferListRefreshFlag);
					setResult(Activity.RESULT_OK, resultIntent);
					finish();
				}
			}
		}
	}

	/**
	 * Public lists are never offered here, in search mode or otherwise.
	 */
	@Override
	protected boolean supportsPublicListsMode(final boolean pSearchMode) {
		return false;
	}

}
