/*
 * Shows the foods of one recipe as a browse list. The recipe is loaded by the id passed in as the
 * category id. Its ingredients are split into real and virtual food ids, and the two sets are
 * looked up one after the other. Each found food is copied into a FoodAndAmount whose brand text
 * starts with the ingredient amount in the user's units, and the list is sorted by name. Every
 * other data-source hook of the browse base class answers at once with an empty list, zero or
 * null. A row click opens the ingredient or consumption screen, or returns the chosen food,
 * depending on the browse mode; results from those screens and from food edits are passed up to
 * the caller along with any need for a list refresh.
 */
package org.calnenia.ccnf.common.gui.browse;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.dataload.DecimalUtils;
import app.dataload.UnitConverter;
import app.nutrition.FoodPolicy;

import org.calnenia.android.common.billing.characters.IFeature;
import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithoutErrorCheck;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.KeyboardUtil;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.gui.dataedit.AddIngredientActivity2;
import org.calnenia.ccnf.common.gui.myday.AddConsumptionActivity2;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Category;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.INameProvider;
import org.calnenia.ccnf.common.io.data.IPredefinedFoodRanges;
import org.calnenia.ccnf.common.io.data.IngredientData;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.data.VolumeUnit;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.prefs.Meal;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;

public class BrowseListActivity extends AbstractBrowseDatabaseActivity<BrowseListViewModel> {

    /**
     * Log tag used both for Log.e and for devLog in this activity.
     */
    private static final String TAG = "BrowseListActivity";

    /**
     * Launcher registered in onCreate and fired on row clicks in INGREDIENT browse mode; its
     * results go to handleAddIngredientResult.
     */
    private ActivityResultLauncher<Intent> addIngredientResult;

    /**
     * Launcher registered in onCreate and fired on row clicks in any browse mode not handled
     * explicitly; its results go to handleAddConsumptionResult.
     */
    private ActivityResultLauncher<Intent> addConsumptionResult;

    /**
     * Overridden to load list of foods from a recipe asynchronously.
     * 
     * @see org.calnenia.ccnf.common.gui.browse.AbstractBrowseDatabaseActivity#getObjectsThatMatch(java.lang.String,
     *      long, int, boolean, org.calnenia.android.common.dataaccess.IDataAccessCallback)
     */
    @SuppressWarnings({ "UnusedDeclaration", "unchecked" })
    @Override
    protected void getObjectsThatMatch(final String nameSearchFilterText, final long categoryId, final int special,
            final boolean favoritesOnly, final IDataAccessCallback<?> returnCallback) {
        // The categoryId argument is used as the key of the recipe to load; the search text,
        // special and favoritesOnly values play no part in this lookup. The work is a chain:
        // recipe, then real foods, then virtual foods, then merge, with each step started from the
        // previous step's onSuccess.
        getAppContext().getDataAccess().getRecipeData(this, new IDataAccessCallback<RecipeData>() {

            @Override
            public boolean callOnSuccessFromUiThread() {
                // False here, and in the nested callbacks below, because the final list is posted
                // to the main looper explicitly once all lookups are done.
                return false;
            }

            @Override
            public void onFailure(IDataAccessError error) {
                // Failures and cancellations at every stage are forwarded straight to the caller's
                // callback, without switching threads.
                returnCallback.onFailure(error);
            }

            @Override
            public void onCancelled() {
                returnCallback.onCancelled();
            }

            @SuppressLint("UseSparseArrays")
            @Override
            public void onSuccess(final RecipeData result) {
                // A missing recipe is reported as an UnknownDataAccessError, posted to the main
                // thread like the success results.
                if (result == null) {
                    new Handler(Looper.getMainLooper()).post(() -> returnCallback.onFailure(new UnknownDataAccessError()));
                    return;
                }
                // A recipe without ingredients short-circuits both food lookups and delivers an
                // empty list on the main thread.
                if (result.getIngredients().isEmpty()) {
                    new Handler(Looper.getMainLooper()).post(() -> ((IDataAccessCallback) returnCallback).onSuccess(new ArrayList<>()));
                    return;
                }
                // Real and virtual foods are resolved by different data-access calls, so their ids
                // are collected separately; a food used by several ingredients appears once per
                // ingredient here.
                List<Long> foodIds = new ArrayList<>();
                List<Long> virtualFoodIds = new ArrayList<>();
                for (IngredientData ingredientData : result.getIngredients()) {
                    if (ingredientData.isVirtualFood()) {
                        virtualFoodIds.add(ingredientData.getFoodId());
                    } else {
                        foodIds.add(ingredientData.getFoodId());
                    }
                }
                // Computed once per load; only in the WORLD edition can an ingredient whose food
                // is missing, and whose id is in the user-defined range, be re-pointed below.
                final boolean userDefinedAllowed = CcnfEdition.WORLD.equals(getAppContext().getEdition());
                // Runs after the real foods are fetched; it then starts the virtual food lookup,
                // so the two lookups never overlap.
                final IDataAccessCallback<Map<Long, Food>> realFoodCallback = new IDataAccessCallback<Map<Long, Food>>() {

                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        return false;
                    }

                    @Override
                    public void onFailure(IDataAccessError error) {
                        returnCallback.onFailure(error);
                    }

                    @Override
                    public void onCancelled() {
                        returnCallback.onCancelled();
                    }

                    @Override
                    public void onSuccess(final Map<Long, Food> realFoods) {
                        // Final stage; it sees both maps, realFoods by closure and virtualFoods as
                        // its argument, and builds the result list in recipe order before sorting.
                        IDataAccessCallback<Map<Long, Food>> virtualFoodCallback = new IDataAccessCallback<Map<Long, Food>>() {

                            @Override
                            public boolean callOnSuccessFromUiThread() {
                                return false;
                            }

                            @Override
                            public void onFailure(IDataAccessError error) {
                                returnCallback.onFailure(error);
                            }

                            @Override
                            public void onCancelled() {
                                returnCallback.onCancelled();
                            }

                            @SuppressWarnings({ "unchecked", "boxing" })
                            @Override
                            public void onSuccess(Map<Long, Food> virtualFoods) {
                                List<Food> resultFoods = new ArrayList<>(result.getIngredients().size());
                                // Both maps may be null if the lookups returned nothing; then only
                                // an error is logged and an empty list is delivered.
                                if (realFoods == null && virtualFoods == null) {
                                    Log.e(TAG, "No foods for ingredients found!");
                                } else {
                                    // Read once per load so every ingredient is converted with the
                                    // same unit system.
                                    final UnitSystem unitSystem = getAppContext().getPreferences().getUnitSystem(BrowseListActivity.this);
                                    // Determine amounts for each ingredient and put them in front of the brand names of the corresponding foods
                                    final StringBuilder amountBuilder = new StringBuilder();
                                    // Set when any ingredient's food id is changed during the
                                    // loop, so the recipe is written back only once, after the
                                    // loop.
                                    boolean recipeDataNeedsUpdate = false;
                                    for (IngredientData ingredientData : result.getIngredients()) {
                                        Food food;
                                        // An ingredient is matched only against the map of its own
                                        // kind; if that map is null, the food counts as missing.
                                        if (ingredientData.isVirtualFood() && virtualFoods != null) {
                                            food = virtualFoods.get(ingredientData.getFoodId());
                                        } else if (!ingredientData.isVirtualFood() && realFoods != null) {
                                            food = realFoods.get(ingredientData.getFoodId());
                                        } else {
                                            food = null;
                                        }
                                        if (food == null) {
                                            Log.e(TAG, "No food for ingredient found: " + ingredientData.getFoodId());
                                            // A missing food is logged and left out of the result
                                            // list. In the WORLD edition an id from the
                                            // user-defined range is also replaced by a fixed id,
                                            // and the recipe is marked for saving.
                                            if (userDefinedAllowed && IPredefinedFoodRanges.USER_DEFINED_ID_RANGE.contains(ingredientData.getFoodId())) {
                                                ingredientData.setFoodId(1112L);
                                                recipeDataNeedsUpdate = true;
                                            }
                                        } else {
                                            final String amountUnit;
                                            final double amount;
                                            // Any amount type other than GRAMS is treated as a
                                            // volume in milliliters. The stored ingredient amount
                                            // is in grams or milliliters, and UnitConverter picks
                                            // a display unit from those allowed for consumption in
                                            // the current unit system.
                                            if (AmountType.GRAMS.equals(food.getAmountType())) {
                                                final WeightUnit unit = UnitConverter.pickWeightUnit(ingredientData.getAmount(), WeightUnit.GRAM,
                                                        WeightUnit.getWeightUnitsForConsumption(unitSystem));
                                                amountUnit = unit.toString();
                                                amount = UnitConverter.convertWeight(ingredientData.getAmount(), WeightUnit.GRAM, unit);
                                            } else {
                                                final VolumeUnit unit = UnitConverter.pickVolumeUnit(ingredientData.getAmount(), VolumeUnit.MILLILITER,
                                                        VolumeUnit.getVolumeUnitsForConsumption(unitSystem));
                                                amountUnit = unit.toString();
                                                amount = UnitConverter.convertVolume(ingredientData.getAmount(), VolumeUnit.MILLILITER, unit);
                                            }
                                            // The builder is shared across iterations, so it is
                                            // emptied before each ingredient.
                                            amountBuilder.setLength(0);
                                            amountBuilder.append(DecimalUtils.format(amount, 2, true));
                                            amountBuilder.append(' ');
                                            amountBuilder.append(amountUnit);
                                            // The amount text is put in front of the brand as
                                            // "amount - brand", for example "250 g - Homemade" for
                                            // amount text "250 g" and brand "Homemade". When the
                                            // brand is empty, or already starts with the amount
                                            // text, the brand is set to the amount text alone.
                                            if (!Util.isNullOrEmpty(food.getBrand()) && !food.getBrand().startsWith(amountBuilder.toString())) {
                                                amountBuilder.append(" - ");
                                                amountBuilder.append(food.getBrand());
                                            }
                                            final long originalId = food.getId();
                                            food.setId(0L, true);
                                            food.setBrand(amountBuilder.toString());
                                            // Restore id after setting a brand name
                                            food.setId(originalId, true);
                                            // The copy takes the food after its brand was
                                            // rewritten, and keeps the raw ingredient amount in
                                            // grams or milliliters, not the converted display
                                            // value.
                                            resultFoods.add(new FoodAndAmount(food, ingredientData.getAmount()));
                                            // If the food carries a different id from the one
                                            // stored in the ingredient, the ingredient is pointed
                                            // at the food's id and the recipe is marked for
                                            // saving.
                                            if (food.getId() != ingredientData.getFoodId()) {
                                                ingredientData.setFoodId(food.getId());
                                                recipeDataNeedsUpdate = true;

                                            }
                                        }

                                    }
                                    // Saved once with a callback that does not check for errors;
                                    // the list is delivered whether or not the save succeeds.
                                    if (recipeDataNeedsUpdate) {
                                        getAppContext().getDataAccess().updateRecipeData(BrowseListActivity.this,
                                                new DefaultDataAccessCallbackWithoutErrorCheck<>(), result, true);
                                    }
                                    // Sort the list of foods by name
                                    Food[] resultFoodsArr = resultFoods.toArray(new Food[resultFoods.size()]);
                                    // Sorted through an array and copied back into the same list
                                    // object, because resultFoods is captured by the lambda below
                                    // and must stay effectively final.
                                    Arrays.sort(resultFoodsArr, new FoodComparator());
                                    resultFoods.clear();
                                    Collections.addAll(resultFoods, resultFoodsArr);
                                }
                                // Always posts to the main looper, so the caller gets the list on
                                // the UI thread even though this stage runs wherever the data
                                // access calls it.
                                new Handler(Looper.getMainLooper()).post(() -> ((IDataAccessCallback) returnCallback).onSuccess(resultFoods));
                            }
                        };
                        // With no virtual ingredients the final stage runs at once, on the current
                        // thread, with an empty map instead of a lookup.
                        if (virtualFoodIds.isEmpty()) {
                            virtualFoodCallback.onSuccess(new HashMap<>());
                        } else {
                            getAppContext().getDataAccess().getVirtualFoodsFromRecipe(BrowseListActivity.this, getAppContext(), virtualFoodCallback, virtualFoodIds, false);
                        }
                    }
                };
                // Likewise, a recipe made only of virtual foods skips the real food lookup and
                // goes on with an empty map.
                if (foodIds.isEmpty()) {
                    realFoodCallback.onSuccess(new HashMap<>(0));
                } else {
                    getAppContext().getDataAccess().getFoods(BrowseListActivity.this, getAppContext(), realFoodCallback, foodIds, false);
                }
            }
        }, categoryId);
    }

    /**
     * Method implemented dummy-like for browsing foods.
     * 
     * @see org.calnenia.ccnf.common.gui.browse.AbstractBrowseDatabaseActivity#addSpecificAddItems(java.util.List, boolean)
     */
    @Override
    protected void addSpecificAddItems(final List<NameProviderWithFavorite> resultList, final boolean includeUserDefined) {
        // Nothing to do!
    }

    /**
     * Method implemented dummy-like for browsing foods.
     * 
     * @see org.calnenia.ccnf.common.gui.browse.AbstractBrowseDatabaseActivity#getUnlicensedDatabaseFeatures()
     */
    @Override
    protected List<IFeature> getUnlicensedDatabaseFeatures() {
        // Nothing to do!
        return null;
    }

    /**
     * Looks up the favorite flags of the given foods.
     * 
     * @see org.calnenia.ccnf.common.gui.browse.AbstractBrowseDatabaseActivity#areFavorites(java.util.Collection, boolean,
     *      org.calnenia.android.common.dataaccess.IDataAccessCallback)
     */
    @Override
    protected void areFavorites(Collection<? extends INameProvider> nameProviders, boolean useOtherDb, IDataAccessCallback<List<Boolean>> callback) {
        // Raw cast to hand the name providers to the food favorites lookup; useOtherDb is not used
        // here.
        getAppContext().getDataAccess().areFoodFavorites(this, callback, (Collection) nameProviders);
    }

    /**
     * Does not use favorites -> always empty.
     * 
     * @see org.calnenia.ccnf.common.gui.browse.AbstractBrowseDatabaseActivity#getFavoriteObjects(IDataAccessCallback)
     */
    @Override
    protected void getFavoriteObjects(IDataAccessCallback<?> callback) {
        // If the callback wants the UI thread and the caller is on another thread, the empty list
        // is posted to the main looper; otherwise onSuccess runs right away on the current thread.
        // The same pattern is used by all the empty hooks below.
        if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
            new Handler(Looper.getMainLooper()).post(() -> ((IDataAccessCallback) callback).onSuccess(new ArrayList<>()));
        } else {
            ((IDataAccessCallback) callback).onSuccess(new ArrayList<>());
        }
    }

    /**
     * Does not use recently used objects -> always empty.
     * 
     * @see org.calnenia.ccnf.common.gui.browse.AbstractBrowseDatabaseActivity#getRecentlyUsedObjects(IDataAccessCallback)
     */
    @Override
    protected void getRecentlyUsedObjects(IDataAccessCallback<?> callback) {
        // Recently used items are not offered here, so an empty list is delivered, on the main
        // thread when the callback asks for it from a background thread.
        if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
            new Handler(Looper.getMainLooper()).post(() -> ((IDataAccessCallback) callback).onSuccess(new ArrayList<>()));
        } else {
            ((IDataAccessCallback) callback).onSuccess(new ArrayList<>());
        }
    }

    /**
     * Does not use user defined objects -> always empty.
     * 
     * @see org.calnenia.ccnf.common.gui.browse.AbstractBrowseDatabaseActivity#getUserDefinedObjects(IDataAccessCallback)
     */
    @Override
    protected void getUserDefinedObjects(IDataAccessCallback<?> callback) {
        // No user-defined section either; same thread rule as the other empty hooks.
        if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
            new Handler(Looper.getMainLooper()).post(() -> ((IDataAccessCallback) callback).onSuccess(new ArrayList<>()));
        } else {
            ((IDataAccessCallback) callback).onSuccess(new ArrayList<>());
        }
    }

    /**
     * Does not use other databases -> always empty.
     * 
     * @see org.calnenia.ccnf.common.gui.browse.AbstractBrowseDatabaseActivity#getObjectsFromOtherDb(org.calnenia.android.common.billing.characters.IFeature,
     *      long, org.calnenia.android.common.dataaccess.IDataAccessCallback)
     */
    @Override
    protected void getObjectsFromOtherDb(IFeature db, long categoryId, IDataAccessCallback<?> callback) {
        // Other databases are never searched in this list, so an empty list is delivered for any
        // feature and category.
        if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
            new Handler(Looper.getMainLooper()).post(() -> ((IDataAccessCallback) callback).onSuccess(new ArrayList<>()));
        } else {
            ((IDataAccessCallback) callback).onSuccess(new ArrayList<>());
        }
    }

    /**
     * Does not use other databases -> always zero.
     * 
     * @see AbstractBrowseDatabaseActivity#getNumberOfObjectsFromOtherDb(IFeature, long, IDataAccessCallback)
     */
    @Override
    protected void getNumberOfObjectsFromOtherDb(IFeature db, long filterCategoryId, IDataAccessCallback<Integer> callback) {
        // The count matches the always-empty result of getObjectsFromOtherDb, so zero is reported
        // for any feature and category.
        if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(0));
        } else {
            callback.onSuccess(0);
        }
    }

    /**
     * Does not use other databases -> always zero.
     * 
     * @see AbstractBrowseDatabaseActivity#getNumberOfObjectsThatMatchFromOtherDb(IFeature, String, IDataAccessCallback)
     */
    @Override
    protected void getNumberOfObjectsThatMatchFromOtherDb(IFeature db, String filterText, IDataAccessCallback<Integer> callback) {
        // Zero for any filter text, consistent with getObjectsThatMatchFromOtherDb returning an
        // empty list.
        if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(0));
        } else {
            callback.onSuccess(0);
        }
    }

    /**
     * Does not browse by category -> always empty.
     * 
     * @see AbstractBrowseDatabaseActivity#getObjects(long, int, IDataAccessCallback)
     */
    @Override
    protected void getObjects(long filterCategoryId, int special, IDataAccessCallback<?> callback) {
        // Category browsing is not used; the recipe contents come only from getObjectsThatMatch.
        if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
            new Handler(Looper.getMainLooper()).post(() -> ((IDataAccessCallback) callback).onSuccess(new ArrayList<>()));
        } else {
            ((IDataAccessCallback) callback).onSuccess(new ArrayList<>());
        }
    }

    /**
     * Does not use other databases -> always empty.
     * 
     * @see org.calnenia.ccnf.common.gui.browse.AbstractBrowseDatabaseActivity#getObjectsThatMatchFromOtherDb(org.calnenia.android.common.billing.characters.IFeature,
     *      java.lang.String, org.calnenia.android.common.dataaccess.IDataAccessCallback)
     */
    @Override
    protected void getObjectsThatMatchFromOtherDb(IFeature db, String nameSearchText, IDataAccessCallback<?> callback) {
        // Empty for any feature and search text; same thread rule as above.
        if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
            new Handler(Looper.getMainLooper()).post(() -> ((IDataAccessCallback) callback).onSuccess(new ArrayList<>()));
        } else {
            ((IDataAccessCallback) callback).onSuccess(new ArrayList<>());
        }
    }

    /**
     * Does not use fuzzy search -> always empty.
     * 
     * @see AbstractBrowseDatabaseActivity#getObjectsThatMatchFuzzy(String, CcnfEdition, IDataAccessCallback)
     */
    @Override
    protected void getObjectsThatMatchFuzzy(String fuzzyNameSearchText, CcnfEdition edition, IDataAccessCallback<?> callback) {
        // Fuzzy search yields nothing for any text and edition, so only the recipe foods are
        // listed.
        if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
            new Handler(Looper.getMainLooper()).post(() -> ((IDataAccessCallback) callback).onSuccess(new ArrayList<>()));
        } else {
            ((IDataAccessCallback) callback).onSuccess(new ArrayList<>());
        }
    }

    /**
     * Does not use private foods -> always empty.
     * 
     * @see AbstractBrowseDatabaseActivity#getPrivateFoods(IDataAccessCallback)
     */
    @Override
    protected void getPrivateFoods(IDataAccessCallback<?> callback) {
        // No private foods are added to the list.
        if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
            new Handler(Looper.getMainLooper()).post(() -> ((IDataAccessCallback) callback).onSuccess(new ArrayList<>()));
        } else {
            ((IDataAccessCallback) callback).onSuccess(new ArrayList<>());
        }
    }

    /**
     * Does not use categories -> always <code>null</code>.
     * 
     * @see org.calnenia.ccnf.common.gui.browse.AbstractBrowseDatabaseActivity#getCategory(long,
     *      org.calnenia.android.common.dataaccess.IDataAccessCallback)
     */
    @Override
    protected void getCategory(long categoryId, IDataAccessCallback<Category> callback) {
        // Delivers null instead of a category, on the main thread when the callback needs it
        // there.
        if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(null));
        } else {
            callback.onSuccess(null);
        }
    }

    /**
     * Does not use categories -> always empty.
     * 
     * @see org.calnenia.ccnf.common.gui.browse.AbstractBrowseDatabaseActivity#getCategories(long,
     *      org.calnenia.android.common.dataaccess.IDataAccessCallback)
     */
    @Override
    protected void getCategories(long categoryId, IDataAccessCallback<List<Category>> callback) {
        // An immutable empty list is delivered, so a callback must not add to it.
        if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(Collections.emptyList()));
        } else {
            callback.onSuccess(Collections.emptyList());
        }
    }

    /**
     * The view model type the base activity creates for this screen.
     */
    @Override
    protected Class<BrowseListViewModel> getViewModelClass() {
        return BrowseListViewModel.class;
    }

    /**
     * Layout resource inflated by the base activity.
     */
    @Override
    protected int getActivityLayoutId() {
        return R.layout.browse_list_activity;
    }

    /**
     * Always builds a header list adapter with the three option flags set to false, whatever
     * expressMode and resultListOnly are.
     */
    @Override
    protected RecyclerView.Adapter createNewListAdapter(AbstractBrowseDatabaseFragment<?> fragment, View.OnClickListener onClickListener, boolean expressMode,
            boolean resultListOnly, List<NameProviderWithFavorite> resultList) {
        BrowseDatabaseHeaderListAdapter.Parameters params = new BrowseDatabaseHeaderListAdapter.Parameters(this, (AbstractBrowseDatabaseFragment) fragment,
                onClickListener, false, false, false, resultList);
        return new BrowseDatabaseHeaderListAdapter(params);
    }

    /**
     * Public lists mode is turned off for every value of filterCategoryName.
     */
    @Override
    protected boolean supportsPublicListsMode(boolean filterCategoryName) {
        return false;
    }

    /**
     * Disabled for browse lists.
     * 
     * @see org.calnenia.ccnf.common.gui.browse.AbstractBrowseDatabaseActivity#performExpressInput()
     */
    @Override
    protected void performExpressInput() {
    }

    /**
     * @see org.calnenia.ccnf.common.gui.browse.AbstractBrowseDatabaseActivity#initWhereClauses()
     */
    @Override
    protected void initWhereClauses() {
    }

    /**
     * Overridden to register the character manager listener and the activity result launchers.
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class is set up first, so the launchers below are registered during creation,
        // which the AndroidX result API requires before the activity is started.
        super.onCreate(savedInstanceState);
        devLog(TAG, "onCreate");
        // Paired with the removal in onDestroy, so the listener never outlives this activity.
        getAppContext().getCharacterManager().addCharacterManagerListener(this);
        addIngredientResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> handleAddIngredientResult(result));
        addConsumptionResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> handleAddConsumptionResult(result));
    }

    /**
     * Overridden to unregister the character manager listener.
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so the listener is removed while the activity is
        // still intact.
        getAppContext().getCharacterManager().removeCharacterManagerListener(this);
        super.onDestroy();
    }

    /**
     * Overridden to relay food deletion results or to refresh the list.
     * 
     * @param data
     *            the Intent as received from onActivityResult; may be <code>null</code>
     */
    @Override
    protected void onEditFoodResult(Intent data) {
        // A deleted food ends this screen: the caller gets RESULT_OK with delete and refresh
        // flags, and the keyboard is hidden before finish.
        if (data != null && data.getBooleanExtra("extraDelete", false)) {
            final Intent resultIntent = new Intent();
            resultIntent.putExtra("extraDelete", true);
            resultIntent.putExtra("extraListRefreshRequired", true);
            setResult(RESULT_OK, resultIntent);
            final EditText localEditText = searchEditText;
            if (localEditText != null) {
                KeyboardUtil.INSTANCE.hideKeyboard(this, localEditText);
            }
            finish();
        } else {
            // Otherwise the flag is set so that any result later sent upward asks for a refresh,
            // and the list is reloaded in place.
            transferListRefreshFlag = true;
            viewModel.updateListNoTrimming();
        }
    }

    /**
     * Handles the result of the ingredient screen launched from an INGREDIENT row click; a result
     * without data is ignored.
     */
    private void handleAddIngredientResult(ActivityResult result) {
        Intent data = result.getData();
        if (data != null) {
            final boolean listRefreshRequired = data.getBooleanExtra("extraListRefreshRequired", false);
            if (result.getResultCode() == RESULT_OK) {
                // Unless the ingredient screen asked to keep this screen open, its choice is
                // relayed to the caller and this screen finishes.
                if (!data.getBooleanExtra("extraDoNotCloseBrowse", false)) {
                    // The -1 defaults mark absent extras, so only a positive food id or amount is
                    // copied on. For example, food id 42 with amount 0 relays the id and the
                    // virtual flag but no amount.
                    final long foodIdFromResult = data.getLongExtra("extraFoodId", -1L);
                    final boolean isVirtualFoodFromRecipe = data.getBooleanExtra("extraIsVirtualFoodFromRecipe", false);
                    final double amountFromResult = data.getDoubleExtra("extraIngredientAmount", -1.0);
                    final String commentFromResult = data.getStringExtra("extraComment");
                    final Intent resultIntent = new Intent();
                    if (foodIdFromResult > 0L) {
                        resultIntent.putExtra("extraFoodId", foodIdFromResult);
                        resultIntent.putExtra("extraIsVirtualFoodFromRecipe", isVirtualFoodFromRecipe);
                    }
                    if (amountFromResult > 0.0) {
                        resultIntent.putExtra("extraIngredientAmount", amountFromResult);
                    }
                    // The comment is copied even when it is null.
                    resultIntent.putExtra("extraComment", commentFromResult);
                    // The refresh flag is set if either the ingredient screen asked for it or an
                    // earlier edit on this screen set transferListRefreshFlag.
                    resultIntent.putExtra("extraListRefreshRequired", listRefreshRequired || this.transferListRefreshFlag);
                    setResult(RESULT_OK, resultIntent);
                    final EditText localEditText = searchEditText;
                    if (localEditText != null) {
                        KeyboardUtil.INSTANCE.hideKeyboard(this, localEditText);
                    }
                    finish();
                } else if (listRefreshRequired) {
                    this.transferListRefreshFlag = true;
                    viewModel.updateListNoTrimming();
                }
            } else if (result.getResultCode() == RESULT_CANCELED && listRefreshRequired) {
                this.transferListRefreshFlag = true;
                viewModel.updateListNoTrimming();
            }
        }
    }

    /**
     * Consumption results never close this screen; they only trigger a refresh when asked for.
     */
    private void handleAddConsumptionResult(ActivityResult result) {
        Intent data = result.getData();
        if (data != null) {
            final boolean listRefreshRequired = data.getBooleanExtra("extraListRefreshRequired", false);
            if (listRefreshRequired) {
                this.transferListRefreshFlag = true;
                viewModel.updateListNoTrimming();
            }
        }
    }

    @Override
    protected void handleSpecialOnRowClick(NameProviderWithFavorite itemWithFavorite, long displayDate, Meal placeSuggestion, long parentCategoryId,
            boolean copyConsumption) {
        // Clicks after finish has started are ignored, so the same row cannot launch a screen or
        // set a result twice.
        if (!isFinishing()) {
            IIdProvider idProvider = itemWithFavorite.getNameProvider();
            // Only food rows react; other name providers fall through with no action.
            if (idProvider instanceof Food) {
                // A null browse mode counts as BROWSE, which takes the default branch and opens
                // the consumption screen.
                final BrowseMode browseMode = viewModel.getBrowseMode().getValue() == null ? BrowseMode.BROWSE : viewModel.getBrowseMode().getValue();
                switch (browseMode) {
                case LIST:
                case BARCODE_ASSIGNMENT:
                    // Do nothing
                    break;
                // The liquid flag and the virtual flag go along with the food id, and the result
                // comes back through handleAddIngredientResult.
                case INGREDIENT:
                    final Intent ingredientIntent = new Intent(this, AddIngredientActivity2.class);
                    ingredientIntent.putExtra("extraFoodId", idProvider.getId());
                    ingredientIntent.putExtra("extraIsLiquid", FoodPolicy.instance.isLiquid((Food) idProvider));
                    ingredientIntent.putExtra("extraIsVirtualFoodFromRecipe", ((Food) idProvider).isVirtualFromRecipe());
                    addIngredientResult.launch(ingredientIntent);
                    cancelSnackbar();
                    break;
                // Picking a food for a list config returns it to the caller at once, without any
                // further screen.
                case FOOD_LIST_CONFIG:
                    final Intent addToListResultIntent = new Intent();
                    addToListResultIntent.putExtra("extraFoodId", idProvider.getId());
                    addToListResultIntent.putExtra("extraIsVirtualFoodFromRecipe", ((Food) idProvider).isVirtualFromRecipe());
                    setResult(RESULT_OK, addToListResultIntent);
                    final EditText localEditText = searchEditText;
                    if (localEditText != null) {
                        KeyboardUtil.INSTANCE.hideKeyboard(this, localEditText);
                    }
                    finish();
                    break;
                // The display date and, if given, the meal suggestion are passed on; the result
                // comes back through handleAddConsumptionResult.
                default:
                    // Any other browse mode -> add to consumption mode
                    final Intent consumptionIntent = new Intent(this, AddConsumptionActivity2.class);
                    consumptionIntent.putExtra("extraFoodId", idProvider.getId());
                    consumptionIntent.putExtra("extraIsLiquid", FoodPolicy.instance.isLiquid((Food) idProvider));
                    consumptionIntent.putExtra("extraIsVirtualFoodFromRecipe", ((Food) idProvider).isVirtualFromRecipe());
                    consumptionIntent.putExtra("extraDisplayDate", displayDate);
                    if (placeSuggestion != null) {
                        consumptionIntent.putExtra("extraMeal", placeSuggestion);
                    }
                    // Rows built by getObjectsThatMatch are FoodAndAmount, so the consumption
                    // screen is offered the recipe's ingredient amount in grams or milliliters.
                    if (idProvider instanceof FoodAndAmount) {
                        consumptionIntent.putExtra("extraIngredientAmount", ((FoodAndAmount) idProvider).getAmount());
                    }
                    addConsumptionResult.launch(consumptionIntent);
                    cancelSnackbar();
                    break;
                }
            }
        }
    }

    /**
     * Food within a recipe together with the amount of its ingredient.
     */
    protected static final class FoodAndAmount extends Food {
        /**
         * Fixed serial version for this Serializable subclass of Food.
         */
        private static final long serialVersionUID = -8345215042236822875L;

        /**
         * The ingredient amount in the recipe's base unit (grams or milliliters), not the
         * converted value shown in the brand text.
         */
        private final double amount;

        /**
         * Creates a new instance.
         */
        private FoodAndAmount(Food original, double amount) {
            // Each listed property of the original, and each nutrient value, is copied one by one,
            // so later changes to the original do not touch these fields.
            this.setCategoryId(original.getCategoryId());
            this.setCategoryId2(original.getCategoryId2());
            this.setName(original.getName());
            this.setNameNoAccent(original.getNameNoAccent());
            this.setAmountType(original.getAmountType());
            this.setAlkaliAcid(original.getAlkaliAcid());
            this.setIsReviewed(original.isReviewed());
            this.setWwFlexException(original.isWwFlexException());
            this.setWwProPlusException(original.isWwProPlusException());
            this.setComment(original.getComment());
            this.setCopiedId(original.getCopiedId());
            this.setDeleted(original.isDeleted());
            this.setStorageTimeoutDate(original.getStorageTimeoutDate());
            this.setUploadId(original.getUploadId());
            this.setBrand(original.getBrand());
            this.setBrandNoAccent(original.getBrandNoAccent());
            this.setVegetarian(original.isVegetarian());
            this.setVegan(original.isVegan());
            this.setLactoseFree(original.isLactoseFree());
            this.setGlutenFree(original.isGlutenFree());
            this.setNaturalProduct(original.isNaturalProduct());
            this.setCreationDate(original.getCreationDate());
            this.setChangeDate(original.getChangeDate());
            this.setIsVirtualFromRecipe(original.isVirtualFromRecipe());
            this.setWasFromPublicRecipe(original.wasFromPublicRecipe());
            // Copies the value for every FoodValueIndices entry.
            for (final FoodValueIndices index : FoodValueIndices.values()) {
                this.setValue(index, original.getValue(index));
            }
            // The id is set last, with the same flag used when the brand is rewritten in
            // getObjectsThatMatch.
            this.setId(original.getId(), true);
            this.amount = amount;
        }

        /**
         * @return the amount of the food contained in a recipe in milliliters or grams
         */
        double getAmount() {
            // Read by handleSpecialOnRowClick to pass the ingredient amount to the consumption
            // screen.
            return amount;
        }
    }

    /**
     * Orders the recipe foods for display; used only in getObjectsThatMatch.
     */
    private static final class FoodComparator implements Comparator<Food> {

        @Override
        public int compare(Food f1, Food f2) {
            // Null foods sort before any non-null food, and two nulls compare as equal.
            if (f1 == null) {
                return f2 == null ? 0 : -1;
            } else if (f2 == null) {
                return 1;
            }
            // Plain String.compareTo, so the order is case-sensitive: "Banana" comes before
            // "apple" because 'B' (66) is less than 'a' (97).
            return f1.getName().compareTo(f2.getName());
        }

    }

}
