/*
 * Displays the lookup results for a scanned barcode and reacts only to the first list update after
 * a scan. If that result holds exactly one Food, it is opened directly through the activity, using
 * date, meal and category from the view model. If it holds none, the World edition may show a hint
 * dialog. If it holds more than one, the list is left for the user. The menu opens
 * BrowseDatabaseActivity in barcode-assignment mode for the scanned EAN and hides the preferences
 * and sync items.
 */
package org.calnenia.ccnf.common.gui.browse;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.calnenia.android.common.app.CheckBoxDialogFragment;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.Meal;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

/**
 * This fragment displays the foods found for a scanned barcode.
 * <p>
 * Its menu opens the browse database activity in "barcode assignment" mode.
 */
public class BrowseBarcodeDatabaseFragment extends AbstractBrowseDatabaseFragment<BrowseBarcodeDatabaseViewModel> {

    private static final String TAG = "BrowseBarcodeDatabaseFragment";

    /**
     * Casts without a check, so hosting this fragment in another activity type throws
     * ClassCastException.
     */
    private BrowseBarcodeDatabaseActivity getBrowseBarcodeDatabaseActivity() {
        return (BrowseBarcodeDatabaseActivity) getActivity();
    }

    @Override
    public void finishedListUpdate(List<? extends NameProviderWithFavorite> nameList) {
        final BrowseBarcodeDatabaseActivity activity = (BrowseBarcodeDatabaseActivity) getActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }

        // A null flag counts as a first display; it is set to false so later list refreshes do not
        // reopen a food or repeat the hint.
        Boolean firstDisplayAfterScan = viewModel.isFirstDisplayAfterScan().getValue();
        if (firstDisplayAfterScan == null || firstDisplayAfterScan) {
            viewModel.isFirstDisplayAfterScan().setValue(false);
        } else {
            // Only the first display after a scan is handled here
            return;
        }

        // Exactly one food for the barcode is opened directly:
        NameProviderWithFavorite foodForBarcode = null;
        // Only Food entries are counted and other name providers are ignored; as soon as a second
        // Food appears, the method returns and nothing opens automatically.
        for (final NameProviderWithFavorite element : nameList) {
            final Object nameProvider = element.getNameProvider();
            if (nameProvider instanceof Food) {
                if (foodForBarcode == null) {
                    foodForBarcode = element;
                } else {
                    return;
                }
            }
        }

        if (foodForBarcode == null) {
            final CcnfPreferences prefs = activity.getAppContext().getPreferences();
            // The hint appears only in the World edition and only while the preference still asks
            // for it.
            if (CcnfEdition.WORLD.equals(activity.getAppContext().getEdition())
                    && prefs.displayWorldHint4UnknownBarcode(activity)) {
                final Bundle dialogArguments = new Bundle();
                // The same caller key is used as the fragment tag for show.
                dialogArguments.putLong("callerKey", 1014);
                dialogArguments.putString("titleString", getString(R.string.browse_barcode_world_hint_title));
                dialogArguments.putString("messageString", getString(R.string.browse_barcode_world_hint_message));
                dialogArguments.putString("checkBoxText", getString(R.string.browse_barcode_world_hint_text));
                // The dialog's checkbox starts unchecked.
                dialogArguments.putBoolean("setCheckBox", false);
                final CheckBoxDialogFragment cbdf = new CheckBoxDialogFragment();
                cbdf.setArguments(dialogArguments);
                try {
                    // The dialog is recorded on the activity before showing; if show throws, for
                    // example after state was saved, the reference is cleared again.
                    activity.currentDialogFragment = cbdf;
                    cbdf.show(activity.getSupportFragmentManager(), Long.toString(1014));
                } catch (RuntimeException e) {
                    Log.e(TAG, "Display of dialog failed", e);
                    activity.currentDialogFragment = null;
                }
            }
            return;
        }

        // A missing date or category is passed on as 0; the meal may be passed as null.
        final Long displayDate = viewModel.getDisplayDate().getValue();
        final Meal displayMeal = viewModel.getDisplayMeal().getValue();
        final Long parentCategoryId = viewModel.getParentCategoryId().getValue();

        activity.handleSpecialOnRowClick(
                foodForBarcode,
                displayDate == null ? 0 : displayDate,
                displayMeal,
                parentCategoryId == null ? 0 : parentCategoryId,
                true
        );
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        devLog(TAG, "onCreateView");

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected2(MenuItem item) {
        final BrowseBarcodeDatabaseActivity activity = getBrowseBarcodeDatabaseActivity();
        if ((activity == null) || activity.isFinishing()) {
            return false;
        }

        // Handled items always return true; every other item goes to the parent class.
        final boolean result = true;

        if (item.getItemId() == R.id.addNewBarcodeAssignmentButton) {
            // User-defined items are offered only in the FULL edition.
            final boolean fullVersion = CcnfEdition.FULL.equals(activity.getAppContext().getEdition());
            final Long displayDate = viewModel.getDisplayDate().getValue();
            final Meal displayMeal = viewModel.getDisplayMeal().getValue();
            final String ean = viewModel.getEan().getValue();
            final Intent intent = new Intent(activity, BrowseDatabaseActivity.class);
            intent.putExtra("extraEan", ean);
            intent.putExtra("extraCategoryId", 0L);
            intent.putExtra("extraDisplayDate",
                    displayDate != null ? displayDate : 0L);
            intent.putExtra("extraBrowseMode",
                    BrowseMode.BARCODE_ASSIGNMENT
            );
            intent.putExtra("extraSearchPublicLists",
                    false
            );
            intent.putExtra("extraSupportsExpressInput",
                    false
            );
            intent.putExtra("extraSupportsFavoriteItems", true);
            intent.putExtra("extraSupportsBarcodeScanner",
                    false
            );
            intent.putExtra("extraSupportsRecentlyUsedItems", true);
            intent.putExtra("extraSupportsUserDefinedItems",
                    fullVersion
            );
            intent.putExtra("extraSupportsGotoParent",
                    true
            );
            intent.putExtra("extraSuppressDummyCategoryPurine",
                    true
            );
            intent.putExtra("extraDisplayKeyboard",
                    true
            );
            // The meal extra is set only when the view model knows a meal.
            if (displayMeal != null) {
                intent.putExtra("extraMeal", displayMeal
                );
            }
            // The intent starts through the activity's result launcher, and the snackbar is
            // cancelled afterwards.
            activity.browseFoodResult.launch(intent);

            activity.cancelSnackbar();
        } else {
            return super.onOptionsItemSelected2(item);
        }

        return result;
    }

    @Override
    public void onPrepareOptionsMenu2(Menu menu) {
        final BrowseBarcodeDatabaseActivity activity = getBrowseBarcodeDatabaseActivity();
        if (activity == null) {
            return;
        }

        // The parent prepares the menu first, so the visibility changes below override it.
        super.onPrepareOptionsMenu2(menu);

        // Hide unnecessary menu items:
        final boolean navDrawerOpen = activity.isNavDrawerOpen();
        final boolean fullVersion = CcnfEdition.FULL.equals(activity.getAppContext().getEdition());
        final boolean ccnfProVersion = fullVersion && activity.getAppContext().isProVersion(activity,
                FeatureEnum.FEATURE_FULL_PRO_PLATINUM
        );

        MenuItem menuItem;
        menuItem = menu.findItem(R.id.addNewBarcodeAssignmentButton);
        if (menuItem != null) {
            // Hidden while the drawer is open, or in the FULL edition without the pro platinum
            // feature; for example, FULL with pro and the drawer closed shows it, and other
            // editions show it whenever the drawer is closed.
            menuItem.setVisible(!(navDrawerOpen || (fullVersion && !ccnfProVersion)));
        }
        // Preferences and sync buttons are never shown in this screen.
        menuItem = menu.findItem(R.id.prefsButton);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
        menuItem = menu.findItem(R.id.syncButton);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
    }

}
