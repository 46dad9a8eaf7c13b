/*
 * Decides whether the user may add a new recipe or clone a food, and reports the answer
 * asynchronously through an IDataAccessCallback<Boolean>; it can also show a snackbar when adding
 * is refused. Both checks first read the edition: the PURINE edition, or the FULL edition with a
 * stored legacy flag of TRUE, is allowed at once. Otherwise the number of recipes is fetched from
 * data access and compared with a limit that depends on the edition and on pro status. In the FULL
 * edition, while the legacy flag is still unset (null), the first count-based check works out the
 * flag from the first launch date and the count, and stores it for later calls. Cloning counts
 * recipes only when the food being cloned is itself a recipe-derived virtual food.
 */
package org.calnenia.ccnf.common.gui.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.EventListener;

import java.util.Calendar;
import java.util.Date;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.billing.PurchaseSources;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

/**
 * Helper methods for checks before adding a new recipe or cloning a food.
 */
public final class RecipeCheckerUtil {
    /**
     * Limit for users who hold none of the four pro features; the count must be strictly below it,
     * so a user with 25 recipes may not add another. The legacy rule below compares against the
     * literal 25, so changing this constant does not change that rule.
     */
    public static final int MAX_RECIPES_FREE = 25;
    /**
     * Limit for pro users in any edition other than FULL, where pro users have no limit.
     */
    public static final int MAX_RECIPES_PRO_ONLINE = 500;
    /**
     * Users whose first launch came strictly before this instant can qualify for the legacy rule
     * that lifts the recipe limit.
     */
    private static final Date FULL_LEGACY_RULES_DEADLINE;
    static {
        final Calendar lCalendar = Calendar.getInstance();
        // Calendar months are zero-based, so 11 selects the twelfth month; the time is midnight in
        // the device's default time zone.
        lCalendar.set(2020, 11, 1, 0, 0, 0);
        // Calendar.getInstance() keeps the current milliseconds, and set(year, month, day, hour,
        // minute, second) does not clear them, so they are zeroed here to make the deadline exact.
        lCalendar.set(Calendar.MILLISECOND, 0);
        FULL_LEGACY_RULES_DEADLINE = lCalendar.getTime();
    }
    
    /**
     * Not instantiable; every member is static.
     */
    private RecipeCheckerUtil() {
    }
    
    /**
     * Package-visible entry to the legacy decision; the count callbacks call it only while the
     * stored flag is still null. Calling it also stores the flag.
     */
    static boolean applyLegacyRecipeRule(final Context activity, final CcnfPreferences prefs, final int noOfRecipes) {
        return RecipeCheckerUtil.determineFullRecipeLegacyRule(activity, prefs, noOfRecipes);
    }
    
    /**
     * True only if there are more than 25 recipes and a first launch date is known and lies before
     * the deadline. For example, 26 recipes with an early launch gives true, 25 gives false, and a
     * null launch date gives false. The result is always written to the preferences, so the flag
     * is no longer null and this decision is not made again.
     */
    private static boolean determineFullRecipeLegacyRule(final Context context, final CcnfPreferences prefs, final int noOfRecipes) {
        boolean outputFlag;
        final Date firstLaunchDate = prefs.getFirstAppLaunchDate(context);
        if (noOfRecipes > 25 && firstLaunchDate != null && firstLaunchDate.before(FULL_LEGACY_RULES_DEADLINE)) {
            outputFlag = true;
        } else {
            outputFlag = false;
        }
        prefs.setFullRecipeLegacyRulesFlag(context, outputFlag);
        return outputFlag;
    }
    
    /**
     * Shows a short multi-line snackbar explaining why no recipe can be added; tapping it opens
     * the shop. If finishActivityAfter is set, the activity is finished once the snackbar has been
     * dismissed. A null activity throws, and nothing happens if the activity is already finishing.
     */
    public static void displaySnackbarNoAddingOfRecipe(final AbstractNavDrawerActivity activity, final boolean finishActivityAfter) {
        if (activity == null) {
            throw new IllegalArgumentException("activity was null");
        }
        if (activity.isFinishing()) {
            return;
        }
        final int snackbarTextResId;
        // Uses the same four features as the limit check, so pro users see the message about the
        // limited pro version and free users see the upgrade message.
        if (activity.getAppContext().isProVersion(activity, FeatureEnum.FEATURE_FULL_PRO_CLASSIC, FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
                FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO)) {
            snackbarTextResId = R.string.add_recipe_limited_pro_version_crouton;
        } else {
            snackbarTextResId = R.string.add_recipe_pro_version_crouton;
        }
        final Snackbar snackbar = Snackbar.with(activity)
                .type(SnackbarType.MULTI_LINE)
                .text(snackbarTextResId)
                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                .animation(true);
        if (finishActivityAfter) {
            // The listener is attached only when the activity should close; without it, the
            // activity stays open after the snackbar is dismissed.
            snackbar.eventListener(new EventListener() {
                
                @Override
                public void onShow(final Snackbar connectedSnackbar) {
                    // nothing
                }
                
                @Override
                public void onShown(final Snackbar connectedSnackbar) {
                    // nothing
                }
                
                @Override
                public void onDismiss(final Snackbar connectedSnackbar) {
                    // nothing
                }
                
                @Override
                public void onDismissed(final Snackbar connectedSnackbar) {
                    // The activity may already have been finished while the snackbar was visible,
                    // so it is checked again before finishing it.
                    if (!activity.isFinishing()) {
                        activity.finish();
                    }
                }
                
            });
        }
        snackbar.setOnClickListener((final View view) -> {
            // A click that arrives while the activity is closing is ignored, so the shop is not
            // opened from a dying screen.
            if (!activity.isFinishing()) {
                activity.pressedNavDrawerShopButton(PurchaseSources.PRO_VERSION_SNACKBAR);
            }
        });
        SnackbarManager.show(snackbar, activity);
    }
    
    /**
     * Answers through the callback whether one more recipe may be added. Null arguments throw. If
     * the activity is finishing, the method returns without ever calling the callback, so callers
     * must not wait on a result in that case.
     */
    public static void mayAddNewRecipe(final AbstractCalneNiaActivity<ICcnfAppContext> activity, final IDataAccessCallback<Boolean> callback) {
        if (activity == null) {
            throw new IllegalArgumentException("activity was null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback was null");
        }
        if (activity.isFinishing()) {
            return;
        }
        final ICcnfAppContext appContext = activity.getAppContext();
        final boolean isPurineEdition = CcnfEdition.PURINE.equals(appContext.getEdition());
        final boolean isFullEdition = CcnfEdition.FULL.equals(appContext.getEdition());
        final Boolean fullRecipeLegacyRulesFlag;
        final boolean isFullRecipeLegacyRulesActive;
        // Only the FULL edition reads the stored legacy flag. Other editions get FALSE rather than
        // null, so the legacy computation in the count callback never runs for them.
        if (isFullEdition) {
            fullRecipeLegacyRulesFlag = appContext.getPreferences().getFullRecipeLegacyRulesFlag(activity);
            isFullRecipeLegacyRulesActive = (Boolean.TRUE.equals(fullRecipeLegacyRulesFlag));
        } else {
            fullRecipeLegacyRulesFlag = Boolean.FALSE;
            isFullRecipeLegacyRulesActive = false;
        }
        if (isPurineEdition || isFullRecipeLegacyRulesActive) {
            /* no limit applies */
            if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(Boolean.TRUE));
            } else {
                callback.onSuccess(Boolean.TRUE);
            }
        } else {
            /* limit depends on the number of existing recipes */
            final boolean isExtendedVersion = appContext.isProVersion(activity,
                    FeatureEnum.FEATURE_FULL_PRO_CLASSIC, FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
                    FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO);
            // The count callback returns true from callOnSuccessFromUiThread, which asks for the
            // count to be delivered on the UI thread, so the results below are passed on directly
            // without posting.
            appContext.getDataAccess().getNumberOfRecipes(activity,
                    new IDataAccessCallback<Integer>() {
                        
                        @Override
                        public boolean callOnSuccessFromUiThread() {
                            return true;
                        }
                        
                        @Override
                        public void onSuccess(final Integer result) {
                            // A missing count is reported as an unknown data-access error rather
                            // than treated as zero.
                            if (result == null) {
                                callback.onFailure(new UnknownDataAccessError());
                            } else if (isFullEdition && (fullRecipeLegacyRulesFlag == null)
                                    && applyLegacyRecipeRule(activity, appContext.getPreferences(), result)) {
                                // Reached only on the first check in the FULL edition, when the
                                // legacy rule holds. If the rule does not hold, the stored flag is
                                // now FALSE, and this check falls through to the normal limit both
                                // now and on later calls.
                                callback.onSuccess(Boolean.TRUE);
                            } else {
                                final int maxRecipes;
                                // FULL-edition pro users get Integer.MAX_VALUE, which any int
                                // count is below, so they are always allowed. Pro users in other
                                // editions get 500, and everyone else gets 25. For example, a free
                                // user with 24 recipes gives 24 < 25, so adding is allowed; with
                                // 25 recipes it is refused.
                                if (isExtendedVersion) {
                                    if (isFullEdition) {
                                        // no limit
                                        maxRecipes = Integer.MAX_VALUE;
                                    } else {
                                        maxRecipes = MAX_RECIPES_PRO_ONLINE;
                                    }
                                } else {
                                    maxRecipes = MAX_RECIPES_FREE;
                                }
                                callback.onSuccess(Boolean.valueOf(result.intValue() < maxRecipes));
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
                        
                    });
        }
    }
    
    /**
     * Same checks as mayAddNewRecipe, but first loads the food with the given id. A null food is
     * reported as a failure. A food that is not virtual-from-recipe may always be cloned, and a
     * recipe-derived food is subject to the recipe-count limit. If the activity is finishing, the
     * callback is never called.
     */
    public static void mayCloneFood(final AbstractCalneNiaActivity<ICcnfAppContext> activity, final IDataAccessCallback<Boolean> callback,
            final long foodId) {
        if (activity == null) {
            throw new IllegalArgumentException("activity was null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback was null");
        }
        if (activity.isFinishing()) {
            return;
        }
        final ICcnfAppContext appContext = activity.getAppContext();
        final boolean isPurineEdition = CcnfEdition.PURINE.equals(appContext.getEdition());
        final boolean isFullEdition = CcnfEdition.FULL.equals(appContext.getEdition());
        final Boolean fullRecipeLegacyRulesFlag;
        final boolean isFullRecipeLegacyRulesActive;
        if (isFullEdition) {
            fullRecipeLegacyRulesFlag = appContext.getPreferences().getFullRecipeLegacyRulesFlag(activity);
            isFullRecipeLegacyRulesActive = (Boolean.TRUE.equals(fullRecipeLegacyRulesFlag));
        } else {
            fullRecipeLegacyRulesFlag = Boolean.FALSE;
            isFullRecipeLegacyRulesActive = false;
        }
        if (isPurineEdition || isFullRecipeLegacyRulesActive) {
            /* no limit applies */
            if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(Boolean.TRUE));
            } else {
                callback.onSuccess(Boolean.TRUE);
            }
        } else {
            /* limit depends on the number of existing recipes */
            final boolean isExtendedVersion = appContext.isProVersion(activity, FeatureEnum.FEATURE_FULL_PRO_CLASSIC,
                    FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO);
            // This callback returns false from callOnSuccessFromUiThread, so each of its branches
            // checks the thread itself and posts to the main looper when the caller asks for
            // UI-thread delivery.
            IDataAccessCallback<Food> foodCallback = new IDataAccessCallback<Food>() {
                
                @Override
                public boolean callOnSuccessFromUiThread() {
                    return false;
                }
                
                @Override
                public void onSuccess(final Food result) {
                    if (result == null) {
                        if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
                            new Handler(Looper.getMainLooper()).post(() -> callback.onFailure(new UnknownDataAccessError()));
                        } else {
                            callback.onFailure(new UnknownDataAccessError());
                        }
                    } else if (!result.isVirtualFromRecipe()) {
                        if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
                            new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(Boolean.TRUE));
                        } else {
                            callback.onSuccess(Boolean.TRUE);
                        }
                    } else {
                        // Cloning a recipe-derived food creates a new recipe, so the same
                        // count-and-limit logic as in mayAddNewRecipe applies here, including
                        // storing the legacy flag on first use.
                        appContext.getDataAccess().getNumberOfRecipes(activity, new IDataAccessCallback<Integer>() {
                            
                            @Override
                            public boolean callOnSuccessFromUiThread() {
                                return true;
                            }
                            
                            @Override
                            public void onSuccess(final Integer result) {
                                if (result == null) {
                                    callback.onFailure(new UnknownDataAccessError());
                                } else if (isFullEdition && (fullRecipeLegacyRulesFlag == null)
                                        && RecipeCheckerUtil.applyLegacyRecipeRule(activity, appContext.getPreferences(), result)) {
                                    callback.onSuccess(Boolean.TRUE);
                                } else {
                                    final int maxRecipes;
                                    if (isExtendedVersion) {
                                        if (isFullEdition) {
                                            // no limit
                                            maxRecipes = Integer.MAX_VALUE;
                                        } else {
                                            maxRecipes = MAX_RECIPES_PRO_ONLINE;
                                        }
                                    } else {
                                        maxRecipes = MAX_RECIPES_FREE;
                                    }
                                    callback.onSuccess(Boolean.valueOf(result.intValue() < maxRecipes));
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
                            
                        });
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
            // The food callback above carries every outcome; the result of the clone check depends
            // only on what this load delivers.
            activity.getAppContext().getDataAccess().getFood(activity, foodCallback, foodId, true);
        }
    }

}
