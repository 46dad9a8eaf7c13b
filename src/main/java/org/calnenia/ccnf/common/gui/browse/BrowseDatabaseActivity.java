/*
 * Drives a food-database browser screen: it answers the base class's data requests for categories,
 * favorites, recently used, private and user-defined foods, plain, fuzzy and other-database
 * searches, and reacts when a row is tapped. Most data calls are asynchronous: each wraps the
 * caller's callback, turns a null list into an UnknownDataAccessError, and posts the result to the
 * main looper when the callback asks for UI-thread delivery from a background thread. Cached
 * permitted ID ranges and per-feature where clauses are shared under one lock, filled lazily, and
 * cleared when a feature changes or the activity is destroyed. The World edition takes its own
 * path: it has no categories, and it can search public lists.
 */
package org.calnenia.ccnf.common.gui.browse;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.counting.IdRangeRegistry;
import app.bravovan.FoodUploader;
import app.nutrition.FoodPolicy;
import app.nutrition.RecipeFoodChecker;
import activity.UploadChecker;
import dialog.DialogClickListener;
import textutil.AccentRemover;

import org.calnenia.android.barcode.LiveBarcodeScanningActivity;
import org.calnenia.android.common.billing.characters.IFeature;
import org.calnenia.android.common.billing.characters.IdRange;
import org.calnenia.android.common.context.AppPermission;
import org.calnenia.android.common.context.AppPermissionUtil;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.error.LocalDbNotAvailableError;
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError;
import org.calnenia.android.common.util.KeyboardUtil;
import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.billing.BillingActivity;
import org.calnenia.ccnf.common.gui.billing.PurchaseSources;
import org.calnenia.ccnf.common.gui.dataedit.AddFoodActivity3;
import org.calnenia.ccnf.common.gui.dataedit.AddIngredientActivity2;
import org.calnenia.ccnf.common.gui.dataedit.AddRecipeActivity2;
import org.calnenia.ccnf.common.gui.myday.AddConsumptionActivity2;
import org.calnenia.ccnf.common.gui.myday.AddExpressConsumptionActivity;
import org.calnenia.ccnf.common.gui.prefs.ActiveDatabasesPrefsActivity;
import org.calnenia.ccnf.common.gui.util.RecipeCheckerUtil;
import org.calnenia.ccnf.common.io.data.BarcodeAssignment;
import org.calnenia.ccnf.common.io.data.Category;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.INameProvider;
import org.calnenia.ccnf.common.io.data.Ingredient;
import org.calnenia.ccnf.common.io.data.IngredientData;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.data.UploadIds;
import org.calnenia.ccnf.common.io.database.CcnfEncryptedOfflineDatabaseHelper;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import org.calnenia.ccnf.common.io.database.util.ObjectWithScore;
import org.calnenia.ccnf.common.io.dataaccess.IWorldPublicDataAccess;
import org.calnenia.ccnf.common.io.database.tableproperties.IFoodTableProperties;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.Meal;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

public class BrowseDatabaseActivity extends AbstractBrowseDatabaseActivity<BrowseDatabaseViewModel> implements DialogClickListener {

	private static final String TAG = "BrowseDatabaseActivity"; //$NON-NLS-1$
	
	/**
	 * Static, so one lock is shared by every instance of this activity. It guards the two range
	 * caches and the where-clause map below. Readers, the lazy initializer and the resetters
	 * (featureChanged, onDestroy) all synchronize on it.
	 */
	private static final Object SYNC_WHERE_CLAUSES  = new Object();
	/**
	 * Null means "not computed yet". initWhereClauses fills it on first use, and it is reset to
	 * null whenever licensed features change.
	 */
	private Collection<IdRange> permittedIdRanges;
	/**
	 * Computed together with permittedIdRanges, using the registry's favorites flag set to true,
	 * and cleared at the same moments.
	 */
	private Collection<IdRange> permittedIdRangesFavorites;
	/**
	 * Cache of registry-built where clauses, keyed by feature, used by the two other-database
	 * count methods. Entries are only added while holding SYNC_WHERE_CLAUSES, even though the map
	 * itself is concurrent.
	 */
	private final Map<IFeature, String> whereClauseMapOtherDbs = new ConcurrentHashMap<>();

	/**
	 * Launcher for AddRecipeActivity2, started when a public list is copied. The result is not
	 * inspected.
	 */
	private ActivityResultLauncher<Intent> addRecipeResult;
	/**
	 * Launcher shared by the consumption flow, the nested browse list for empty recipes, and the
	 * food-list-config flow. Its handler decides between forwarding a chosen food and refreshing
	 * the list.
	 */
	private ActivityResultLauncher<Intent> browseListAddConsumptionResult;

	/*****************************************************************************************************
	 *                                      --- LIFECYCLE ---                                            *
	 *****************************************************************************************************/

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		devLog(TAG, "onCreate");
        // add ourself as listener to the character manager
		getAppContext().getCharacterManager().addCharacterManagerListener(this);

		// set up result handlers
		addRecipeResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
			// Any return from recipe creation, cancelled or not, marks the list as dirty for the
			// caller and reloads it without trimming.
			transferListRefreshFlag = true;
			viewModel.updateListNoTrimming();
		});
		browseListAddConsumptionResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
			final Intent data = result.getData();
			if (data != null) {
				// A null LiveData value is treated as BROWSE mode, the same fallback used
				// throughout this class.
				final BrowseMode browseMode = viewModel.getBrowseMode().getValue() == null ? BrowseMode.BROWSE : viewModel.getBrowseMode().getValue();
				// In FOOD_LIST_CONFIG mode, a child that returns OK with a food ID above zero
				// answers this activity's own caller. For example, a result carrying extraFoodId
				// 42 is passed through unchanged and this screen closes. An ID of 0 or the default
				// -1 falls to the refresh branch.
				if (BrowseMode.FOOD_LIST_CONFIG.equals(browseMode) && result.getResultCode() == RESULT_OK && 
						data.getLongExtra("extraFoodId", -1L) > 0) {
					// return the selected food
					if (searchEditText != null) KeyboardUtil.INSTANCE.hideKeyboard(this, searchEditText);
					setResult(RESULT_OK, data);
					finish();
				} else if (data.getBooleanExtra("extraListRefreshRequired", false)) {
					transferListRefreshFlag = true;
					viewModel.updateListNoTrimming();
				}
			}
		});

		// handle incoming data
		final Bundle extras = getIntent().getExtras();
		// Without extras, both LiveData values keep their defaults. Bundle.getBoolean returns
		// false for a missing key.
		if (extras != null) {
			viewModel.getSearchPublicLists().setValue(extras.getBoolean("extraSearchPublicLists"));
			viewModel.getSuppressDummyCategoryPurine().setValue(extras.getBoolean("extraSuppressDummyCategoryPurine"));
		}
		
		// handle back/up event
		final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				// return the list refresh flag
				final Intent data = new Intent();
				data.putExtra("extraListRefreshRequired", transferListRefreshFlag);
				setResult(RESULT_OK, data);
				final CcnfEdition edition = getAppContext().getEdition();

				// world edition: go back directly
				if (CcnfEdition.WORLD.equals(edition)) {
					try {
						// Disabling this callback before re-dispatching lets the dispatcher fall
						// through to the default back behaviour instead of re-entering this
						// handler. If that throws IllegalStateException, the activity is finished
						// directly.
						setEnabled(false);
						getOnBackPressedDispatcher().onBackPressed();
					} catch (final IllegalStateException e) {
						finish();
					}
					return;
				}
				
				final ActionBar actionBar = getSupportActionBar();
				// The action bar may have been hidden while browsing, so it is shown again on any
				// non-World back step.
				if (actionBar != null && !actionBar.isShowing()) {
					actionBar.show();
				}
				// if special feature, go back
				if (viewModel.getSpecialFeature().getValue() != null) {
					viewModel.getSpecialFeature().setValue(null);
					viewModel.updateListScrollToTop();
					return;
				}
				// if we have a direct search term, clear it
				if (searchEditText != null && !searchEditText.getText().toString().trim().isEmpty()) {
					// Clearing the term also jumps back to the root category, so the user lands on
					// the top level rather than on the category the search was filtered by.
					searchEditText.setText("");
					// also reset the selected category
					viewModel.getParentCategoryId().setValue(0L);
					viewModel.updateListScrollToTop();
					return;
				}
				// if not yet at root, change current layer
				final Long parentId = viewModel.getParentCategoryId().getValue();
				// Null or 0 means root. Negative IDs go straight back to root without a lookup.
				// Positive IDs are resolved to their parent, so a category 57 whose parent is 3
				// makes 3 the new level.
				if (parentId != null && parentId != 0L) {
					if (parentId < 0) {
						// back to root dir
						viewModel.getParentCategoryId().setValue(0L);
						viewModel.updateListScrollToTop();
					} else {
						getAppContext().getDataAccess().getFoodCategory(BrowseDatabaseActivity.this, new IDataAccessCallback<Category>() {
							@Override
							public void onSuccess(final Category category) {
								// If the current category can no longer be found, the back press
								// leaves the screen instead of staying on an unknown level.
								if (category == null) {
									try {
										setEnabled(false);
										getOnBackPressedDispatcher().onBackPressed();
									} catch (final IllegalStateException e) {
										finish();
									}
								} else {
									viewModel.getParentCategoryId().setValue(category.getParentId());
									viewModel.updateListScrollToTop();
								}
							}
							@Override
							public void onFailure(@NonNull final IDataAccessError error) {
								handleDataAccessError(error);
							}
							@Override
							public void onCancelled() {
							}
							@Override
							public boolean callOnSuccessFromUiThread() {
								// UI-thread delivery is required here, because the success path
								// sets LiveData values, and setValue must run on the main thread.
								return true;
							}
						}, parentId);
					}
					// Returns right after starting the lookup. The level change happens later, in
					// the callback.
					return;
				}
				// if we are at the root dir, go back to previous activity
				try {
					setEnabled(false);
					getOnBackPressedDispatcher().onBackPressed();
				} catch (final IllegalStateException e) {
					finish();
				}
			}
		};
		getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
	}

	@Override
	protected void onDestroy() {
        // remove ourself as listener from the character manager
		getAppContext().getCharacterManager().removeCharacterManagerListener(this);
		// Drops the cached ranges and clauses under the same lock the query methods use, so a
		// query that is running does not see a half-cleared state.
		synchronized (SYNC_WHERE_CLAUSES) {
			permittedIdRanges = null;
			permittedIdRangesFavorites = null;
	    	whereClauseMapOtherDbs.clear();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Dialogs tagged 1010 and 1011 are dismissed when the activity pauses. If dismiss throws
		// IllegalStateException, the exception is only logged, so pausing always continues to
		// super.onPause.
		DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(Long.toString(1010L));
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (final IllegalStateException e) {
				Log.w(TAG, "Exception while closing a dialog", e); //$NON-NLS-1$
			}
		}
		dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(Long.toString(1011L));
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (final IllegalStateException e) {
				Log.w(TAG, "Exception while closing a dialog", e); //$NON-NLS-1$
			}
		}
		super.onPause();
	}

	/*****************************************************************************************************
	 *                                      --- DIALOG HANDLING ---                                      *
	 *****************************************************************************************************/

	@Override
	public void onClick(final long dialogId, final DialogInterface dialog, final int which) {
		// Clicks that arrive while the activity is finishing are dropped, so no new activity is
		// started from a closing screen.
		if (isFinishing()) return;
		// On dialog 1010, only the negative button acts. It notifies the billing manager first,
		// then opens BillingActivity with the browse-food purchase source.
		if (dialogId == 1010L && which == DialogInterface.BUTTON_NEGATIVE) {
			// switch to billing activity
			getAppContext().getBillingManager().billingGotAttention(this, getAppContext());
			final Intent intent = new Intent(this, BillingActivity.class);
			intent.putExtra("extraPurchaseSource", PurchaseSources.BROWSE_FOOD);
			shopResult.launch(intent);
			// hide snackbar now
			cancelSnackbar();
		} else if (dialogId == 1011L && which == DialogInterface.BUTTON_NEGATIVE) {
			// switch to preferences
			final Intent intent = new Intent(this, ActiveDatabasesPrefsActivity.class);
			settingsResult.launch(intent);
			// hide snackbar now
			cancelSnackbar();
		} else if (dialogId == 1012L) {
			final ArrayList<AppPermission> permissions = new ArrayList<>(1);
			permissions.add(new AppPermission(Manifest.permission.CAMERA, true, org.calnenia.ccnf.common.R.string.permission_camera_barcode));
			final List<AppPermission> permissionsToRequest = new ArrayList<>();
			for (final AppPermission p: permissions) {
				// A permission is only requested if the device SDK is at or above the level the
				// permission needs, and only if it is not granted yet.
				if (Util.getSdkVersion() >= AppPermissionUtil.INSTANCE.getRequiredApiLevel(p)) {
					if (ContextCompat.checkSelfPermission(this, p.getPermission()) != PackageManager.PERMISSION_GRANTED) {
						permissionsToRequest.add(p);
					}
				}
			}
			// Turns the permissions into unique permission strings, so a permission listed twice
			// is requested only once.
			final List<String> perms = new ArrayList<>(permissionsToRequest.size());
			for (final AppPermission p: permissionsToRequest) {
				final String perm = p.getPermission();
				if (!perms.contains(perm)) {
					perms.add(perm);
				}
			}
			// With nothing left to request, the scanner starts at once. Otherwise the system
			// permission request is issued with request code 112, and the scanner is not started
			// here.
			if (perms.isEmpty()) {
				// all permissions granted, start scanner activity
				final Intent intent = new Intent(this, LiveBarcodeScanningActivity.class);
				scanBarcodeResult.launch(intent);
				// hide snackbar now
				cancelSnackbar();
			} else {
				ActivityCompat.requestPermissions(this, perms.toArray(new String[perms.size()]), 112);
			}
		} else {
			// Every other dialog ID or button combination is handled by the base class.
			super.onClick(dialogId, dialog, which);
		}
	}
	
	/*****************************************************************************************************
	 *                                      --- CHARACTER MANAGEMENT      ---                              *
	 *****************************************************************************************************/

	@Override
	public void featureChanged(final IFeature feature) {
		// Clearing the caches forces the next query to rebuild its ranges and clauses from the new
		// license state. This happens before the base class reacts, which may reload the list.
		synchronized (SYNC_WHERE_CLAUSES) {
			permittedIdRanges = null;
			permittedIdRangesFavorites = null;
	    	whereClauseMapOtherDbs.clear();
		}
		super.featureChanged(feature);
	}

	/*****************************************************************************************************
	 *                                      --- IMPLEMENTATION HELPER    ---                              *
	 *****************************************************************************************************/

	@Override
	protected int getActivityLayoutId() {
		return org.calnenia.ccnf.common.R.layout.browse_database_activity;
	}
	
	@Override
	protected Class<BrowseDatabaseViewModel> getViewModelClass() {
		return BrowseDatabaseViewModel.class;
	}

	@Override
	protected void addSpecificAddItems(final List<NameProviderWithFavorite> objectLists, final boolean searchMode) {
		// Appends the synthetic "add food" and "add recipe" rows to the list that is about to be
		// shown.
		final CcnfEdition edition = getAppContext().getEdition();
		final Long parentCategoryId = viewModel.getParentCategoryId().getValue();
		// In World edition, a search adds both rows only when fewer results came back than one
		// page holds. For example, with a page size of 50, 12 results get both rows, while 50
		// results get none. Outside search, parent -1 gets only the recipe row and parent -4 only
		// the food row.
		if (CcnfEdition.WORLD.equals(edition)) {
			if (searchMode && objectLists.size() < getAppContext().getDataAccess().getFoodPagingSize()) {
				objectLists.add(viewModel.getAddFoodItem().getValue());
				objectLists.add(viewModel.getAddRecipeItem().getValue());
			} else if (!searchMode && parentCategoryId != null && parentCategoryId == -1L) {
				objectLists.add(viewModel.getAddRecipeItem().getValue());
			} else if (!searchMode && parentCategoryId != null && parentCategoryId == -4L) {
				objectLists.add(viewModel.getAddFoodItem().getValue());
			}
			return;
		} 
		// All other editions always append both rows, in food-then-recipe order.
		objectLists.add(viewModel.getAddFoodItem().getValue());
		objectLists.add(viewModel.getAddRecipeItem().getValue());
	}

	@Override
	protected void areFavorites(final Collection<? extends INameProvider> entries, final boolean publicListsMode,
			final IDataAccessCallback<List<Boolean>> callback) {
    	// Outside World public-lists mode, the entries are handed to the food-favorite check. The
    	// unchecked cast requires every entry to be a Food.
    	if (!CcnfEdition.WORLD.equals(getAppContext().getEdition()) || !publicListsMode) {
    		getAppContext().getDataAccess().areFoodFavorites(this, callback, (Collection<Food>) entries);
    		return;
    	}
		// Public lists can never be favorites, so the answer is one false per entry. Three entries
		// give [false, false, false].
		final List<Boolean> areFavoritesData = new ArrayList<>(entries.size());
		for (int i=0; i < entries.size(); i++) {
			areFavoritesData.add(false);
		}
		// If the callback wants UI-thread delivery and the current thread is not the main one, the
		// result is posted to the main looper. Otherwise it is delivered inline. This same pattern
		// recurs throughout the class.
		if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
			new Handler(Looper.getMainLooper()).post(() -> {
				callback.onSuccess(areFavoritesData);
			});
		} else {
			callback.onSuccess(areFavoritesData);
		}
	}

	@Override
	protected RecyclerView.Adapter<?> createNewListAdapter(
			final AbstractBrowseDatabaseFragment<?> fragment,
			final View.OnClickListener clickListener,
			final boolean directMatches,
			final boolean useHeaderAdapter,
			final List<NameProviderWithFavorite> data) {

        // Public-lists support is decided by supportsPublicListsMode, fed with directMatches.
        final BrowseDatabaseHeaderListAdapter.Parameters params = new BrowseDatabaseHeaderListAdapter.Parameters(
        		this, fragment, clickListener, supportsPublicListsMode(directMatches),
            useHeaderAdapter, directMatches, data);
		return new BrowseDatabaseHeaderListAdapter(params);
	}

	@Override
	protected void getCategories(final long categoryId, final IDataAccessCallback<List<Category>> callback) {
    	final CcnfEdition edition = getAppContext().getEdition();
    	// World edition has no category tree, so it always answers with an empty list, on the
    	// thread the callback asks for.
    	if (CcnfEdition.WORLD.equals(edition)) {
    		// no categories here
    		if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
    			new Handler(Looper.getMainLooper()).post(() -> {
    				callback.onSuccess(Collections.emptyList());
    			});
    		} else {
    			callback.onSuccess(Collections.emptyList());
    		}
    		return;
    	}
    	// FULL edition shows the real category tree at every level.
    	if (CcnfEdition.FULL.equals(edition)) {
	    	getAppContext().getDataAccess().getChildrenForFoodCategory(this, callback, categoryId);
	    	return;
    	} 
    	// In the remaining editions, only the root (ID 0) has child categories. Any deeper ID gets
    	// an empty list.
    	if (categoryId != 0) {
    		if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
    			new Handler(Looper.getMainLooper()).post(() -> {
    				callback.onSuccess(Collections.emptyList());
    			});
    		} else {
    			callback.onSuccess(Collections.emptyList());
    		}
    		return;
    	}
    	// When the caller asked to hide the purine dummy category, the root children are filtered
    	// through a wrapping callback before being passed on.
    	if (Boolean.TRUE.equals(viewModel.getSuppressDummyCategoryPurine().getValue())) {
    		getAppContext().getDataAccess().getChildrenForFoodCategory(this, new IDataAccessCallback<List<Category>>() {
				@Override
				public void onSuccess(final List<Category> data) {
					if (data != null) {
						final Iterator<Category> it = data.iterator();
						while (it.hasNext()) {
							// Only the first entry whose ID matches is removed, and the loop stops
							// there. A null list is forwarded unchanged.
							if (it.next().getId() == BrowseCategoriesFragment.CATEGORY_ID_DUMMIES_PURINE) {
								it.remove();
								break;
							}
						}
					}
					callback.onSuccess(data);
				}
				@Override
				public boolean callOnSuccessFromUiThread() {
					// The wrapper copies the caller's thread preference, so the filtered list
					// arrives on the same thread the caller would have got.
					return callback.callOnSuccessFromUiThread();
				}
				@Override
				public void onCancelled() {
					callback.onCancelled();
				}
				@Override
				public void onFailure(@NonNull final IDataAccessError error) {
					callback.onFailure(error);
				}
    		}, categoryId);
    		return;
    	}
    	getAppContext().getDataAccess().getChildrenForFoodCategory(this, callback, categoryId);
	}

	@Override
	protected void getCategory(final long categoryId, final IDataAccessCallback<Category> callback) {
		// Single-category lookups go straight to data access, with no edition-specific handling.
		getAppContext().getDataAccess().getFoodCategory(this, callback, categoryId);
	}

	@Override
	protected void getFavoriteObjects(final IDataAccessCallback<?> callback) {
		// The wrapper asks for background delivery, converts the foods, and then applies the
		// caller's own thread preference itself.
		final IDataAccessCallback<List<Food>> foodsCallback = new IDataAccessCallback<List<Food>>() {
			@Override
			public void onSuccess(final List<Food> favs) {
				// A null list becomes an UnknownDataAccessError, posted to the main looper and
				// forwarded through onFailure to the caller.
				if (favs == null) {
					new Handler(Looper.getMainLooper()).post(() -> {
						onFailure(new UnknownDataAccessError());
					});
					return;
				}
				final List<NameProviderWithFavorite> favsWithFlag = new ArrayList<>(favs.size());
				for (final Food f: favs) {
					// Every entry from the favorites query is flagged as a favorite. The caller's
					// callback must accept List<NameProviderWithFavorite>, because of the
					// unchecked cast below.
					favsWithFlag.add(new NameProviderWithFavorite(f, true));
				}
				if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
					new Handler(Looper.getMainLooper()).post(() -> {
						((IDataAccessCallback<List<NameProviderWithFavorite>>) callback).onSuccess(favsWithFlag);
					});
				} else {
					((IDataAccessCallback<List<NameProviderWithFavorite>>) callback).onSuccess(favsWithFlag);
				}
			}
			@Override
			public void onFailure(@NonNull final IDataAccessError error) {
				callback.onFailure(error);
			}
			@Override
			public void onCancelled() {
				callback.onCancelled();
			}
			@Override
			public boolean callOnSuccessFromUiThread() {
				return false;
			}
		};
		synchronized (SYNC_WHERE_CLAUSES) {
			// The favorites query reads permittedIdRangesFavorites under the lock, as currently
			// cached.
			getAppContext().getDataAccess().getFavoriteFoods(this, foodsCallback, permittedIdRangesFavorites, true);
		}
	}

	@Override
	protected void getNumberOfObjectsFromOtherDb(final IFeature otherDbFeature, final long categoryId,
			final IDataAccessCallback<Integer> callback) {
		String whereClause;
		synchronized (SYNC_WHERE_CLAUSES) {
	    	// The where clause for a feature is built once, from the registry against the first
	    	// food-table column, and then reused from the map until the next reset.
	    	whereClause = whereClauseMapOtherDbs.get(otherDbFeature);
	    	if (whereClause == null) {
	    		whereClause = IdRangeRegistry.getInstance().getWhereClause(otherDbFeature, getAppContext(), IFoodTableProperties.DB_COLUMNS[0]);
	    		whereClauseMapOtherDbs.put(otherDbFeature, whereClause);
	    	}
		}
		// The count query itself runs outside the lock, with the where clause already resolved.
		getAppContext().getDataAccess().getNumberOfFoodsForCategory(this, callback, categoryId, whereClause, true);
	}

	@Override
	protected void getNumberOfObjectsThatMatchFromOtherDb(final IFeature otherDbFeature, final String term,
			final IDataAccessCallback<Integer> callback) {
		String whereClause;
		synchronized (SYNC_WHERE_CLAUSES) {
	    	// Uses the same lazy per-feature clause cache as the category count above.
	    	whereClause = whereClauseMapOtherDbs.get(otherDbFeature);
	    	if (whereClause == null) {
	    		whereClause = IdRangeRegistry.getInstance().getWhereClause(otherDbFeature, getAppContext(), IFoodTableProperties.DB_COLUMNS[0]);
	    		whereClauseMapOtherDbs.put(otherDbFeature, whereClause);
	    	}
		}
		// Counts matches for the search term, limited by the other database's where clause.
		getAppContext().getDataAccess().getNumberOfFoodsThatMatch(this, callback, term, whereClause, true);
	}

	@Override
	protected void getObjects(final long categoryId, final int maxAmount, final IDataAccessCallback<?> callback) {
		final IDataAccessCallback<List<Food>> foodsCallback = new IDataAccessCallback<List<Food>>() {
			@Override
			public void onSuccess(final List<Food> foods) {
				// A null result turns into an UnknownDataAccessError on the main thread. Otherwise
				// the foods go to the base class's addFavoriteFlag with false, which answers the
				// caller.
				if (foods == null) {
					new Handler(Looper.getMainLooper()).post(() -> {
						onFailure(new UnknownDataAccessError());
					});
					return;
				}
				addFavoriteFlag(foods, false, callback);
			}
			@Override
			public void onFailure(@NonNull final IDataAccessError error) {
				callback.onFailure(error);
			}
			@Override
			public void onCancelled() {
				callback.onCancelled();
			}
			@Override
			public boolean callOnSuccessFromUiThread() {
				return false;
			}
		};
		synchronized (SYNC_WHERE_CLAUSES) {
			final IFeature feature = viewModel.getSpecialFeature().getValue();
			// With no special feature selected, the cached permitted ranges are ensured and then
			// used. With a feature selected, only that feature's own ID ranges are copied into a
			// fresh list and queried.
			if (feature == null) {
				initWhereClauses();
				getAppContext().getDataAccess().getFoodsForCategory(this, foodsCallback, categoryId, permittedIdRanges, true, maxAmount);
			} else {
				final List<IdRange> idRanges = new ArrayList<>(1);
				IdRange.addToCollection(feature.getIdRanges(), idRanges);
				getAppContext().getDataAccess().getFoodsForCategory(this, foodsCallback, categoryId, idRanges, true, maxAmount);
			}
		}
	}
	
	@Override
	protected void getObjectsFromOtherDb(final IFeature otherDbFeature, final long categoryId,
			final IDataAccessCallback<?> callback) {
		// Ranges for another database are asked from the registry on every call and are not
		// cached. A maxAmount of 0 is passed, and the caller's callback is handed through, so it
		// receives plain List<Food>.
		final Collection<IdRange> idRanges = IdRangeRegistry.getInstance().getIdRangesForFeature(otherDbFeature, this, getAppContext());
		getAppContext().getDataAccess().getFoodsForCategory(this, (IDataAccessCallback<List<Food>>) callback, categoryId, idRanges, true, 0);
	}

	@Override
	protected void getObjectsThatMatch(final String term, final long categoryId, final int maxAmount,
			final boolean publicListsMode, final IDataAccessCallback<?> callback) {
    	final CcnfEdition edition = getAppContext().getEdition();;
    	// A World-edition public-list search bypasses the food logic completely and goes through
    	// the World-specific data access interface.
    	if (CcnfEdition.WORLD.equals(edition) && publicListsMode) {
    		((IWorldPublicDataAccess) getAppContext().getDataAccess()).getPublicListsThatMatch(this, (IDataAccessCallback) callback, term, maxAmount);
    		return;
    	}
		// Computed outside the lock, because it only reads preferences and string resources.
		final List<String> notWords = getWords4Raw();
		synchronized (SYNC_WHERE_CLAUSES) {
			final IFeature feature = viewModel.getSpecialFeature().getValue();
			if (feature == null) {
				boolean addPublic = true;
				final IDataAccessCallback<List<Food>> callback2;
				// Non-World editions chain three steps: local matches without public entries, then
				// matching virtual foods, then a re-sort through the internal database. World
				// edition passes the caller's callback straight to the query and includes public
				// entries.
				if (!CcnfEdition.WORLD.equals(getAppContext().getEdition())) {
					callback2 = new IDataAccessCallback<List<Food>>() {
						@Override
						public void onSuccess(final List<Food> localFoods) {
							// get virtual foods that match
							final IDataAccessCallback<List<Food>> virtualFoodsCallback = new IDataAccessCallback<List<Food>>() {
								@Override
								public void onSuccess(final List<Food> virtualFoods) {
									// If both the local and the virtual results are null or empty,
									// an empty list is delivered at once, and the database is not
									// opened.
									if ((localFoods == null || localFoods.isEmpty()) && (virtualFoods == null || virtualFoods.isEmpty())) {
										if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
											new Handler(Looper.getMainLooper()).post(() -> {
												((IDataAccessCallback) callback).onSuccess(new ArrayList<NameProviderWithFavorite>(0));
											});
										} else {
											((IDataAccessCallback) callback).onSuccess(new ArrayList<NameProviderWithFavorite>(0));
										}
										return;
									}
									// Virtual foods are added first and local foods after, but
									// this order is replaced by the sorted map's values below.
									final List<Food> allFoods = new ArrayList<>();
									if (virtualFoods != null) allFoods.addAll(virtualFoods);
									if (localFoods != null) allFoods.addAll(localFoods);
									final IDataAccessCallback<ICcnfDatabase> databaseCallback = new IDataAccessCallback<ICcnfDatabase> () {
										@Override
										public void onSuccess(final ICcnfDatabase db) {
											// A null database handle is reported as
											// LocalDbNotAvailableError and nothing is delivered.
											if (db == null) {
												callback.onFailure(new LocalDbNotAvailableError());
												return;
											}
								    		// The trimmed term is split into words, and these are
								    		// scored together with the same raw-food "not" words
								    		// the query used.
								    		final String[] searchTerms = CcnfEncryptedOfflineDatabaseHelper.Companion.splitTextIntoWords(term.trim());
								    		final Map<ObjectWithScore<Food>, Food> sortedMap = 
								    				db.createSortedFoodMap(allFoods, categoryId, searchTerms, notWords);
								    		// allFoods is reused as the result: it is emptied and
								    		// then refilled in the map's iteration order.
								    		allFoods.clear();
								    		allFoods.addAll(sortedMap.values());
											if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
												new Handler(Looper.getMainLooper()).post(() -> {
													((IDataAccessCallback) callback).onSuccess(allFoods);
												});
											} else {
												((IDataAccessCallback) callback).onSuccess(allFoods);
											}
										}
										@Override
										public void onCancelled() {
											callback.onCancelled();
										}
										@Override
										public void onFailure(@NonNull final IDataAccessError error) {
											callback.onFailure(error);
										}
										@Override
										public boolean callOnSuccessFromUiThread() {
											return false;
										}
									};
									getAppContext().getDataAccess().getInternalDatabaseAccess(BrowseDatabaseActivity.this, databaseCallback);
								}
								@Override
								public void onFailure(@NonNull final IDataAccessError error) {
									callback.onFailure(error);
								}
								@Override
								public void onCancelled() {
									callback.onCancelled();
								}
								@Override
								public boolean callOnSuccessFromUiThread() {
									return false;
								}
							};
							// Virtual foods are searched with the same term and category, and with
							// the last flag false.
							getAppContext().getDataAccess().getVirtualFoodsThatMatch(BrowseDatabaseActivity.this, virtualFoodsCallback, term, categoryId, false);
						}
						@Override
						public void onCancelled() {
							callback.onCancelled();
						}
						@Override
						public void onFailure(@NonNull final IDataAccessError error) {
							callback.onFailure(error);
						}
						@Override
						public boolean callOnSuccessFromUiThread() {
							return false;
						}
					};
					addPublic = false;
				} else {
					// World edition passes the caller's callback as it is. The unchecked cast
					// means the caller receives List<Food>.
					callback2 = (IDataAccessCallback<List<Food>>) callback;
				}
				// Ensures the cached ranges exist before they are passed to the query. This is a
				// nested entry of the lock already held here, which Java monitors allow.
				initWhereClauses();
				getAppContext().getDataAccess().getFoodsThatMatch(this, callback2, term, categoryId, 
						permittedIdRanges, permittedIdRangesFavorites, true, notWords, maxAmount, addPublic);
			} else {
				// A selected special feature restricts both the normal and the favorites ranges to
				// that feature's own ranges, and includes public entries.
				final List<IdRange> idRanges = new ArrayList<>(1);
				IdRange.addToCollection(feature.getIdRanges(), idRanges);
				getAppContext().getDataAccess().getFoodsThatMatch(this, (IDataAccessCallback<List<Food>>) callback, term, categoryId, 
						idRanges, idRanges, true, notWords, maxAmount, true);
			}
		}
	}

	@Override
	protected void getObjectsThatMatchFromOtherDb(final IFeature otherDb, final String term,
			final IDataAccessCallback<?> callback) {
		List<String> notWords = null;
		// Builds the raw-food "not" words the same way getWords4Raw does. The result is null when
		// raw food is not preferred.
		if (getAppContext().getPreferences().isRawFoodPreferred(this)) {
			// add "not" word (raw)
			final Locale locale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
			notWords = new ArrayList<>(2);
			String notWord = AccentRemover.removeAccents(getString(org.calnenia.ccnf.common.R.string.browse_raw_word1).toLowerCase(locale));
			notWords.add(notWord);
			notWord = AccentRemover.removeAccents(getString(org.calnenia.ccnf.common.R.string.browse_raw_word2).toLowerCase(locale));
			// If both raw words become equal after lowercasing and accent removal, only one is
			// kept.
			if (!notWords.get(0).equals(notWord)) notWords.add(notWord);
		}
		final Collection<IdRange> idRanges = IdRangeRegistry.getInstance().getIdRangesForFeature(otherDb, this, getAppContext());
		// Searches the other database across all categories (0) with no limit (0), using the
		// feature's ranges for both the normal and the favorites filter.
		getAppContext().getDataAccess().getFoodsThatMatch(this, (IDataAccessCallback<List<Food>>) callback, term, 0, 
				idRanges, idRanges, true, notWords, 0, true);
	}

	@Override
	protected void getObjectsThatMatchFuzzy(final String term, final CcnfEdition edition, final IDataAccessCallback<?> callback) {
    	// World edition has no fuzzy search, so it always answers with an empty list.
    	if (CcnfEdition.WORLD.equals(edition)) {
			if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
				new Handler(Looper.getMainLooper()).post(() -> {
					((IDataAccessCallback<List<NameProviderWithFavorite>>) callback).onSuccess(new ArrayList<>());
				});
			} else {
				((IDataAccessCallback<List<NameProviderWithFavorite>>) callback).onSuccess(new ArrayList<>());
			}
			return;
    	}
		synchronized (SYNC_WHERE_CLAUSES) {
			final IFeature feature = viewModel.getSpecialFeature().getValue();
			// Fuzzy matching uses the same range choice as the exact search: cached permitted
			// ranges, or only the special feature's ranges.
			if (feature == null) {
				initWhereClauses();
				getAppContext().getDataAccess().getFoodsThatMatchFuzzy(this, (IDataAccessCallback<List<Food>>) callback, term, permittedIdRanges, true);
			} else {
				final List<IdRange> idRanges = new ArrayList<>(1);
				IdRange.addToCollection(feature.getIdRanges(), idRanges);
				getAppContext().getDataAccess().getFoodsThatMatchFuzzy(this, (IDataAccessCallback<List<Food>>) callback, term, idRanges, true);
			}
		}
	}

	@Override
	protected void getPrivateFoods(final IDataAccessCallback<?> callback) {
		final IDataAccessCallback<List<Food>> foodsCallback = new IDataAccessCallback<List<Food>>() {
			@Override
			public void onSuccess(final List<Food> foods) {
				// Private foods follow the shared pattern: a null list becomes a failure posted to
				// the main thread, and a non-null list goes through addFavoriteFlag with false.
				if (foods == null) {
					new Handler(Looper.getMainLooper()).post(() -> {
						onFailure(new UnknownDataAccessError());
					});
					return;
				}
				addFavoriteFlag(foods, false, callback);
			}
			@Override
			public void onFailure(@NonNull final IDataAccessError error) {
				callback.onFailure(error);
			}
			@Override
			public void onCancelled() {
				callback.onCancelled();
			}
			@Override
			public boolean callOnSuccessFromUiThread() {
				return false;
			}
		};
		getAppContext().getDataAccess().getPrivateFoods(this, foodsCallback);
	}

	@Override
	protected void getRecentlyUsedObjects(final IDataAccessCallback<?> callback) {
		final IDataAccessCallback<List<Food>> foodsCallback = new IDataAccessCallback<List<Food>>() {
			@Override
			public void onSuccess(final List<Food> foods) {
				if (foods == null) {
					new Handler(Looper.getMainLooper()).post(() -> {
						onFailure(new UnknownDataAccessError());
					});
					return;
				}
				addFavoriteFlag(foods, false, callback);
			}
			@Override
			public void onFailure(@NonNull final IDataAccessError error) {
				callback.onFailure(error);
			}
			@Override
			public void onCancelled() {
				callback.onCancelled();
			}
			@Override
			public boolean callOnSuccessFromUiThread() {
				return false;
			}
		};
		final CcnfPreferences prefs = getAppContext().getPreferences();
		// The order and search length for recently used foods both come from the user's
		// preferences.
		getAppContext().getDataAccess().getRecentlyUsedFoods(this, foodsCallback, prefs.getRecentlyUsedOrder(this), 
				prefs.getRecentlyUsedSearchLength(this));
	}

	@Override
	protected List<IFeature> getUnlicensedDatabaseFeatures() {
    	// Only FULL edition can report anything. All other editions get an empty list.
    	final List<IFeature> unlicensed = new ArrayList<>();
    	if (CcnfEdition.FULL.equals(getAppContext().getEdition())) {
    		final CcnfPreferences p = getAppContext().getPreferences();
    		// Without either pro feature, the answer is exactly one entry, the platinum feature,
    		// and the database checks are skipped.
    		if (!getAppContext().isProVersion(this, FeatureEnum.FEATURE_FULL_PRO_CLASSIC, FeatureEnum.FEATURE_FULL_PRO_PLATINUM)) {
    			unlicensed.add(FeatureEnum.FEATURE_FULL_PRO_PLATINUM);
    			return unlicensed;
    		}
        	// With pro access, each of the five databases that is inactive in preferences is
        	// listed. For example, if only EU and US are active, the result is [FASTFOOD, SWISS,
        	// WORLD].
        	if (!p.isDatabaseActive(this, FeatureEnum.FEATURE_FULL_EU_DATABASE)) unlicensed.add(FeatureEnum.FEATURE_FULL_EU_DATABASE);
        	if (!p.isDatabaseActive(this, FeatureEnum.FEATURE_FULL_US_DATABASE)) unlicensed.add(FeatureEnum.FEATURE_FULL_US_DATABASE);
        	if (!p.isDatabaseActive(this, FeatureEnum.FEATURE_FULL_FASTFOOD_DATABASE)) unlicensed.add(FeatureEnum.FEATURE_FULL_FASTFOOD_DATABASE);
        	if (!p.isDatabaseActive(this, FeatureEnum.FEATURE_FULL_SWISS_DATABASE)) unlicensed.add(FeatureEnum.FEATURE_FULL_SWISS_DATABASE);
        	if (!p.isDatabaseActive(this, FeatureEnum.FEATURE_FULL_WORLD_DATABASE)) unlicensed.add(FeatureEnum.FEATURE_FULL_WORLD_DATABASE);
    	}
    	return unlicensed;
	}

	@Override
	protected void getUserDefinedObjects(final IDataAccessCallback<?> callback) {
		final IDataAccessCallback<List<Food>> foodsCallback = new IDataAccessCallback<List<Food>>() {
			@Override
			public void onSuccess(final List<Food> foods) {
				if (foods == null) {
					new Handler(Looper.getMainLooper()).post(() -> {
						onFailure(new UnknownDataAccessError());
					});
					return;
				}
				addFavoriteFlag(foods, false, callback);
			}
			@Override
			public void onFailure(@NonNull final IDataAccessError error) {
				callback.onFailure(error);
			}
			@Override
			public void onCancelled() {
				callback.onCancelled();
			}
			@Override
			public boolean callOnSuccessFromUiThread() {
				return false;
			}
		};
		// User-defined foods are fetched with the flag true and pass through the same null check
		// and favorite-flag step as the other list loaders.
		getAppContext().getDataAccess().getAllUserDefinedFoods(this, foodsCallback, true);
	}

	@Override
	protected void handleSpecialOnRowClick(final NameProviderWithFavorite entry, final long displayDate, 
    		final Meal meal, final long dirId, final boolean favoritesMode) {
		// Taps that arrive while the activity is closing are ignored.
		if (isFinishing()) return;
    	final ICcnfAppContext appContext = getAppContext();
    	final CcnfEdition edition = appContext.getEdition();
    	final boolean isWorldEdition = CcnfEdition.WORLD.equals(edition);
    	final boolean isFullEdition = CcnfEdition.FULL.equals(edition);
    	final INameProvider entryFood = entry.getNameProvider();
		// For food rows, a default result carrying the category and the refresh flag is set first.
		// Some modes later overwrite it with their own result.
		if (entryFood instanceof Food) {
			// return list refresh flag and category
			final Intent data = new Intent();
			data.putExtra("extraCategoryId", dirId);
			data.putExtra("extraListRefreshRequired", transferListRefreshFlag);
			setResult(RESULT_OK, data);
			
	    	// The browse mode picks what a tap does. INGREDIENT adds an ingredient, LIST returns a
	    	// list ID, BARCODE_ASSIGNMENT stores a barcode, FOOD_LIST_CONFIG returns the food, and
	    	// anything else records a consumption.
	    	final BrowseMode browseMode = viewModel.getBrowseMode().getValue() == null ? BrowseMode.BROWSE : viewModel.getBrowseMode().getValue();
	    	switch (browseMode) {
			case INGREDIENT:
				final Food food = (Food) entryFood;
				Intent intent;
				// An empty virtual recipe opens a nested browse list, with every optional feature
				// off, using the food's ID as the category and its name as the search text.
				if (RecipeFoodChecker.isEmptyVirtualRecipe(food)) {
					// use the browse list activity for empty recipes
					intent = new Intent(this, BrowseListActivity.class);
					intent.putExtra("extraSupportsExpressInput", false);
					intent.putExtra("extraSupportsFavoriteItems", false);
					intent.putExtra("extraSupportsBarcodeScanner", false);
					intent.putExtra("extraSupportsRecentlyUsedItems", false);
					intent.putExtra("extraSupportsUserDefinedItems", false);
					intent.putExtra("extraSupportsGotoParent", false);
					intent.putExtra("extraBrowseMode", browseMode);
					intent.putExtra("extraCategoryId", entryFood.getId());
					intent.putExtra("extraSearchText", entryFood.getName());
					intent.putExtra("extraDisplayKeyboard", false);
				} else {
					intent = new Intent(this, AddIngredientActivity2.class);
					intent.putExtra("extraFoodId", entryFood.getId());
					intent.putExtra("extraIsLiquid", FoodPolicy.instance.isLiquid(food));
				}
				// Both ingredient targets receive the virtual-from-recipe flag and start through
				// the ingredient launcher.
				intent.putExtra("extraIsVirtualFoodFromRecipe", food.isVirtualFromRecipe());
				addIngredientResult.launch(intent);
				// hide snackbar now
				cancelSnackbar();
				break;
				
			case LIST:
				if (searchEditText != null) KeyboardUtil.INSTANCE.hideKeyboard(this, searchEditText);
				// return list refresh flag and category
				final Intent data2 = new Intent();
				data2.putExtra("extraCategoryId", dirId);
				// In LIST mode, the tapped entry's ID is returned as the chosen list, and this
				// activity closes.
				data2.putExtra("extraListId", entryFood.getId());
				data2.putExtra("extraListRefreshRequired", transferListRefreshFlag);
				setResult(RESULT_OK, data2);
				finish();
				break;
				
			case BARCODE_ASSIGNMENT:
				final String barcode = viewModel.getEan().getValue();
				// The assignment starts marked as NO_UPLOAD. It changes only if the upload checker
				// later supplies an ID.
				final BarcodeAssignment assignment = new BarcodeAssignment(barcode, entryFood.getId());
				assignment.setUploadFoodId(UploadIds.NO_UPLOAD.getValue());
				final IDataAccessCallback<Boolean> existsCallback = new IDataAccessCallback<Boolean>() {
					@Override
					public void onSuccess(final Boolean exists) {
						final IDataAccessCallback<Void> insertCallback = new IDataAccessCallback<Void>() {
							@Override
							public void onSuccess(final Void data) {
								long uploadId = assignment.getUploadFoodId();
								// An upload is only attempted in FULL edition, for an upload ID
								// below 1 that is not NO_UPLOAD, and only when offline-data
								// transfer is enabled. It runs before the isFinishing check, so a
								// closing activity still starts it.
								if (isFullEdition && uploadId < 1 && uploadId != UploadIds.NO_UPLOAD.getValue() && appContext.getPreferences().isTransferOfOfflineDataEnabled(BrowseDatabaseActivity.this)) {
									final FoodUploader fu = new FoodUploader();
									fu.uploadBarcodeIfRequired(BrowseDatabaseActivity.this.getApplicationContext(), appContext, assignment);
								}
								if (isFinishing()) return;
								if (searchEditText != null) KeyboardUtil.INSTANCE.hideKeyboard(BrowseDatabaseActivity.this, searchEditText);
								Toast.makeText(BrowseDatabaseActivity.this, org.calnenia.ccnf.common.R.string.barcode_add_assignment_toast_save, Toast.LENGTH_SHORT).show();
								finish();
							}
							@Override
							public void onFailure(@NonNull final IDataAccessError error) {
								handleDataAccessError(error);
							}
							@Override
							public void onCancelled() {
							}
							@Override
							public boolean callOnSuccessFromUiThread() {
								return true;
							}
						};
						// If the barcode is already assigned, the insert is skipped, but the same
						// success path runs, which shows the toast and closes. The assignment
						// still holds NO_UPLOAD at that point, so nothing is uploaded.
						if (Boolean.TRUE.equals(exists)) {
							// skip insertion if already assigned
							if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
								insertCallback.onSuccess(null);
							} else {
								new Handler(Looper.getMainLooper()).post(() -> {
									insertCallback.onSuccess(null);
								});
							}
							return;
						}
						final IDataAccessCallback<UploadIds> uploadIdsCallback = new IDataAccessCallback<UploadIds>() {
							@Override
							public void onSuccess(final UploadIds data) {
								// A null answer from the checker leaves the assignment at
								// NO_UPLOAD. It is then inserted locally with the last flag false.
								if (data != null) {
									assignment.setUploadFoodId(data.getValue());
								}
								// insert locally
								appContext.getDataAccess().insertBarcode(BrowseDatabaseActivity.this, insertCallback, assignment, false);
							}
							// A checker failure or cancellation ends the chain here: nothing is
							// inserted, and the activity stays open.
							@Override
							public void onFailure(@NonNull final IDataAccessError error) {
							}
							@Override
							public void onCancelled() {
							}
							@Override
							public boolean callOnSuccessFromUiThread() {
								return false;
							}
						};
						// determine the upload ID
						final UploadChecker uc = new UploadChecker();
						uc.checkBarcodeAssignment(uploadIdsCallback, appContext, assignment);
					}
					@Override
					public void onFailure(@NonNull final IDataAccessError error) {
						handleDataAccessError(error);
					}
					@Override
					public void onCancelled() {
					}
					@Override
					public boolean callOnSuccessFromUiThread() {
						return false;
					}
				};
				appContext.getDataAccess().existsBarcode(this, existsCallback, assignment);
				break;

			case FOOD_LIST_CONFIG: {
				final Food configFood = (Food) entryFood;
				// Empty virtual recipes open a nested list through browseListAddConsumptionResult.
				// The handler registered in onCreate then forwards the food the user finally
				// picks.
				if (RecipeFoodChecker.isEmptyVirtualRecipe(configFood)) {
					// use the browse list activity for empty recipes
					final Intent listIntent = new Intent(this, BrowseListActivity.class);
					listIntent.putExtra("extraSupportsExpressInput", false);
					listIntent.putExtra("extraSupportsFavoriteItems", false);
					listIntent.putExtra("extraSupportsBarcodeScanner", false);
					listIntent.putExtra("extraSupportsRecentlyUsedItems", false);
					listIntent.putExtra("extraSupportsUserDefinedItems", false);
					listIntent.putExtra("extraSupportsGotoParent", false);
					listIntent.putExtra("extraBrowseMode", browseMode);
					listIntent.putExtra("extraCategoryId", entryFood.getId());
					listIntent.putExtra("extraSearchText", entryFood.getName());
					listIntent.putExtra("extraDisplayDate", displayDate);
					listIntent.putExtra("extraDisplayKeyboard", false);
					browseListAddConsumptionResult.launch(listIntent);
					// hide snackbar now
					cancelSnackbar();
					break;
				}
				if (searchEditText != null) KeyboardUtil.INSTANCE.hideKeyboard(this, searchEditText);
				// return the selected food
				final Intent data3 = new Intent();
				data3.putExtra("extraFoodId", entryFood.getId());
				data3.putExtra("extraIsVirtualFoodFromRecipe", configFood.isVirtualFromRecipe());
				setResult(RESULT_OK, data3);
				finish();
				break;
			}
				
			case BROWSE:
			default:
				// Both branches cast the entry to Food, which is safe here because the instanceof
				// check above already holds.
				if (RecipeFoodChecker.isEmptyVirtualRecipe((Food) entryFood)) {
					// use the browse list activity for empty recipes
					intent = new Intent(this, BrowseListActivity.class);
					intent.putExtra("extraSupportsExpressInput", false);
					intent.putExtra("extraSupportsFavoriteItems", false);
					intent.putExtra("extraSupportsBarcodeScanner", false);
					intent.putExtra("extraSupportsRecentlyUsedItems", false);
					intent.putExtra("extraSupportsUserDefinedItems", false);
					intent.putExtra("extraSupportsGotoParent", false);
					intent.putExtra("extraBrowseMode", browseMode);
					intent.putExtra("extraCategoryId", entryFood.getId());
					intent.putExtra("extraSearchText", entryFood.getName());
					intent.putExtra("extraDisplayKeyboard", false);
				} else {
					// The consumption screen gets the food ID, its liquid flag from FoodPolicy,
					// and its virtual-from-recipe flag.
					intent = new Intent(this, AddConsumptionActivity2.class);
					intent.putExtra("extraFoodId", entryFood.getId());
					intent.putExtra("extraIsLiquid", FoodPolicy.instance.isLiquid((Food) entryFood));
					intent.putExtra("extraIsVirtualFoodFromRecipe", ((Food) entryFood).isVirtualFromRecipe());
				}
				// Both targets receive the display date. The meal is added only when one is set.
				intent.putExtra("extraDisplayDate", displayDate);
				if (meal != null) intent.putExtra("extraMeal", meal);
				browseListAddConsumptionResult.launch(intent);
				// hide snackbar now
				cancelSnackbar();
				break;
			}
			return;
		}
		
		// Public-list rows (RecipeData) act only in BROWSE mode: the result resets the category to
		// 0, and the list is copied. In other modes the tap does nothing.
		if (entry.getNameProvider() instanceof RecipeData) {
	    	final BrowseMode browseMode = viewModel.getBrowseMode().getValue() == null ? BrowseMode.BROWSE : viewModel.getBrowseMode().getValue();
	    	if (BrowseMode.BROWSE.equals(browseMode)) {
				// return list refresh flag and category
				final Intent data = new Intent();
				data.putExtra("extraCategoryId", 0L);
				data.putExtra("extraListRefreshRequired", transferListRefreshFlag);
				setResult(RESULT_OK, data);
				
	    		copyPublicList((RecipeData) entry.getNameProvider());
	    		return;
	    	}
		} else {
			// The synthetic add rows are recognised by equality with the view model's add items.
			if (entry.equals(viewModel.getAddFoodItem().getValue())) {
				final Intent intent = new Intent(this, AddFoodActivity3.class);
				// World edition does not pass a category to the new-food screen, since it has no
				// category tree.
				if (!isWorldEdition) intent.putExtra("extraCategoryId", dirId);
				addFoodRecipeResult.launch(intent);
				// hide snackbar now
				cancelSnackbar();
				return;
			} 
			if (entry.equals(viewModel.getAddRecipeItem().getValue())) {
				// The new-recipe screen always receives the current category, in every edition.
				final Intent intent = new Intent(this, AddRecipeActivity2.class);
				intent.putExtra("extraCategoryId", dirId);
				addFoodRecipeResult.launch(intent);
				// hide snackbar now
				cancelSnackbar();
				return;
			}
		}
	}

	@Override
	protected void initWhereClauses() {
		synchronized (SYNC_WHERE_CLAUSES) {			
			// Both range caches are filled together, but only when the normal one is null, so they
			// are always computed as a pair.
			if (permittedIdRanges == null) {
				permittedIdRanges = IdRangeRegistry.getInstance().getPermittedIdRanges(this, getAppContext(), false);
				permittedIdRangesFavorites = IdRangeRegistry.getInstance().getPermittedIdRanges(this, getAppContext(), true);
			}
		}
	}

	@Override
	protected boolean supportsPublicListsMode(final boolean searchMode) {
		// A null search field counts as an empty term.
		final String term = searchEditText == null ? "" : searchEditText.getText().toString().trim();
		final Long parentCategoryId = viewModel.getParentCategoryId().getValue();
		// True only in World edition, outside search mode, with a non-empty term, in BROWSE mode,
		// and at the root or with no category. A null browse mode gives false here, because
		// equals(null) is false. For example, the term "soup" at root in BROWSE mode gives true.
		return CcnfEdition.WORLD.equals(getAppContext().getEdition()) && !searchMode && !term.isEmpty() && BrowseMode.BROWSE.equals(viewModel.getBrowseMode().getValue()) 
				&& (parentCategoryId == null || parentCategoryId == 0);
	}

	@Override
	protected void performExpressInput() {
		final Long displayDate = viewModel.getDisplayDate().getValue();
		final Meal displayMeal = viewModel.getDisplayMeal().getValue();
		final Intent intent = new Intent(this, AddExpressConsumptionActivity.class);
		// A missing display date is sent as 0L. The meal extra is only added when a meal is set.
		intent.putExtra("extraDisplayDate", displayDate == null ? 0L : displayDate.longValue());
		if (displayMeal != null) intent.putExtra("extraMeal", displayMeal);
		// The express screen is started without waiting for a result. This screen then reports the
		// refresh flag and closes.
		startActivity(intent);
		final Intent data = new Intent();
		data.putExtra("extraListRefreshRequired", transferListRefreshFlag);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void pressedSearchButton(final View view) {
		if (isFinishing()) return;
		final String term = searchEditText.getText().toString().trim();
		// An empty or whitespace-only term does nothing.
		if (term.isEmpty()) return;
		final Boolean searchPublicLists = viewModel.getSearchPublicLists().getValue();
		// Only a term that may be an EAN, with public-list search off, takes the barcode path.
		// Everything else uses the base class search.
		if (!searchTextMayBeAnEanNumber() || Boolean.TRUE.equals(searchPublicLists)) {
			super.pressedSearchButton(view);
			return;
		}
		final ICcnfAppContext appContext = getAppContext();
		final boolean isWorldEdition = CcnfEdition.WORLD.equals(appContext.getEdition());
		
		final Long displayDate = viewModel.getDisplayDate().getValue();
		final Meal displayMeal = viewModel.getDisplayMeal().getValue();
		final BrowseMode browseMode = viewModel.getBrowseMode().getValue() == null ? BrowseMode.BROWSE : viewModel.getBrowseMode().getValue();
		final Intent intent = new Intent(this, BrowseBarcodeDatabaseActivity.class);
		// The same term is sent as both the search text and the EAN, and user-defined items and
		// go-to-parent are turned off for World edition.
		intent.putExtra("extraSearchText", term);
		intent.putExtra("extraEan", term);
		intent.putExtra("extraDisplayDate", displayDate == null ? 0L : displayDate.longValue());
		intent.putExtra("extraBrowseMode", browseMode);
		intent.putExtra("extraSupportsExpressInput", false);
		intent.putExtra("extraSupportsFavoriteItems", true);
		intent.putExtra("extraSupportsBarcodeScanner", false);
		intent.putExtra("extraSupportsRecentlyUsedItems", true);
		intent.putExtra("extraSupportsUserDefinedItems", !isWorldEdition);
		intent.putExtra("extraSupportsGotoParent", !isWorldEdition);
		intent.putExtra("extraDisplayKeyboard", false);
		if (displayMeal != null) {
			intent.putExtra("extraMeal", displayMeal);
		}
		if (searchEditText != null) KeyboardUtil.INSTANCE.hideKeyboard(this, searchEditText);
		// INGREDIENT and FOOD_LIST_CONFIG open the barcode browser for a result and keep this
		// screen open. Every other mode starts it and closes this screen, reporting the refresh
		// flag.
		if (BrowseMode.INGREDIENT.equals(browseMode)) {
			// special behaviour - open new list
			addIngredientResult.launch(intent);
			// hide snackbar now
			cancelSnackbar();
		} else if (BrowseMode.FOOD_LIST_CONFIG.equals(browseMode)) {
			// special behaviour - open new list
			barcodeResult.launch(intent);
			// hide snackbar now
			cancelSnackbar();
		} else {
			startActivity(intent);
			final Intent data = new Intent();
			data.putExtra("extraListRefreshRequired", transferListRefreshFlag);
			setResult(RESULT_OK, data);
			finish();
		}
	}

    @Override
	public void setSearchPublicLists(final boolean searchPublicLists) {
		// Stores the flag first, because the search rereads it. Calling the base search with a
		// null view skips the EAN check done in this class's override.
		viewModel.getSearchPublicLists().setValue(searchPublicLists);
		super.pressedSearchButton(null);
	}
	
	private void copyPublicList(final RecipeData recipe) {
		// First asks RecipeCheckerUtil whether another recipe may be added. A null answer is
		// treated as an unknown failure, and false shows a snackbar instead of copying.
		RecipeCheckerUtil.mayAddNewRecipe(this, new IDataAccessCallback<Boolean>() {
			@Override
			public void onSuccess(final Boolean mayAdd) {
				if (mayAdd == null) {
					onFailure(new UnknownDataAccessError());
					return;
				}
				if (mayAdd) {
					// Collects unique ingredient food IDs in their original order. For example,
					// IDs 5, 9, 5 give [5, 9]. All three ingredients are still copied later,
					// because the second loop walks the recipe again.
					final List<Long> ingredientFoodIds = new ArrayList<>();
					for (final IngredientData ingredient: recipe.getIngredients()) {
						final Long ingredientFoodId = ingredient.getFoodId();
						if (!ingredientFoodIds.contains(ingredientFoodId)) ingredientFoodIds.add(ingredientFoodId);
					}
					final IDataAccessCallback<Map<Long, Food>> foodsCallback = new IDataAccessCallback<Map<Long, Food>>() {
						@Override
						public void onSuccess(final Map<Long, Food> map) {
							// A null food map is logged and ends the copy. The activity finishing
							// also ends it, without starting a new screen.
							if (map == null) {
								Log.e(TAG, "No foods for ingredients found!");
								return;
							}
							if (isFinishing()) {
								return;
							}
							final List<Ingredient> ingredients = new ArrayList<>();
							for (final IngredientData ingredientData: recipe.getIngredients()) {
								final Food food = map.get(ingredientData.getFoodId());
								// Ingredients whose food was not found in the map are left out of
								// the copy, without any message.
								if (food != null) {
									final Ingredient ingredient = new Ingredient(food, ingredientData.getAmount());
									ingredient.setComment(ingredientData.getComment());
									ingredients.add(ingredient);
								}
							}
							final RecipeData recipeCopy = new RecipeData();
							// The copy keeps the public recipe's ID and name data, is marked
							// private, and records which public recipe it came from.
							recipeCopy.setId(recipe.getId());
							recipeCopy.setWaterReduction(recipe.getWaterReduction());
							recipeCopy.setName(recipe.getName());
							recipeCopy.setNumberOfPortions(recipe.getNumberOfPortions());
							recipeCopy.setAmountType(recipe.getAmountType());
							recipeCopy.setComment(recipe.getComment());
							recipeCopy.setPrivate(true);
							recipeCopy.setCopiedFromPublicRecipeId(recipe.getId());
							recipeCopy.setNameNoAccent(recipe.getNameNoAccent());
							final Intent intent = new Intent(BrowseDatabaseActivity.this, AddRecipeActivity2.class);
							// The ingredients travel as an ArrayList extra, next to the recipe
							// copy and a flag that asks the editor to show the copy note.
							intent.putExtra("extraIngredientList", (ArrayList<Ingredient>) ingredients);
							intent.putExtra("extraRecipeData", recipeCopy);
							intent.putExtra("extraDisplayCopyPublicListNote", true);
							addRecipeResult.launch(intent);
							// hide snackbar now
							cancelSnackbar();
						}
						@Override
						public void onFailure(@NonNull final IDataAccessError error) {
							handleDataAccessError(error);
						}
						@Override
						public void onCancelled() {
						}
						@Override
						public boolean callOnSuccessFromUiThread() {
							return true;
						}
					};
					getAppContext().getDataAccess().getFoods(BrowseDatabaseActivity.this, getAppContext(), foodsCallback, ingredientFoodIds, true);
				} else {
					RecipeCheckerUtil.displaySnackbarNoAddingOfRecipe(BrowseDatabaseActivity.this, false);
				}
			}
			@Override
			public void onFailure(@NonNull final IDataAccessError error) {
				handleDataAccessError(error);
			}
			@Override
			public void onCancelled() {
			}
			@Override
			public boolean callOnSuccessFromUiThread() {
				return true;
			}
		});
	}

	private List<String> getWords4Raw() {
		// Returns null when raw food is not preferred. Otherwise it returns one or two lowercased,
		// accent-free "not" words in the display locale, which the search uses to exclude matches.
		List<String> notWords = null;
		if (getAppContext().getPreferences().isRawFoodPreferred(this)) {
			// add "not" word (raw)
			final Locale locale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
			notWords = new ArrayList<>(2);
			String notWord = AccentRemover.removeAccents(getString(org.calnenia.ccnf.common.R.string.browse_raw_word1).toLowerCase(locale));
			notWords.add(notWord);
			notWord = AccentRemover.removeAccents(getString(org.calnenia.ccnf.common.R.string.browse_raw_word2).toLowerCase(locale));
			if (!notWords.get(0).equals(notWord)) notWords.add(notWord);
		}
		return notWords;
	}
}
