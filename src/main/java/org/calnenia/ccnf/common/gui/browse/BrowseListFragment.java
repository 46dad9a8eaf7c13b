/*
 * Adapts the shared browse-database fragment to list browsing with BrowseListViewModel, hosted by
 * BrowseListActivity. It adds an edit action that opens EditRecipeActivity for the current parent
 * category. It hides every other toolbar action it looks up. Before each list update handled by
 * the base class, it disables the activity's search field.
 */
package org.calnenia.ccnf.common.gui.browse;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.dataedit.EditRecipeActivity;

public class BrowseListFragment extends AbstractBrowseDatabaseFragment<BrowseListViewModel> {

    /**
     * The cast is unchecked: hosting by another activity type throws ClassCastException, and the
     * result is null when detached.
     */
    private BrowseListActivity getBrowseListActivity() {
        return (BrowseListActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        this.devLog("BrowseListFragment", "onCreateView");
        return super.onCreateView(inflater, parent, savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected2(@NonNull final MenuItem item) {
        final BrowseListActivity activity = this.getBrowseListActivity();
        if ((activity == null) || activity.isFinishing()) {
            return false;
        }

        // The view model's current parent category ID is passed as the entry to edit; a null value
        // becomes 0.
        Long currentParentCategoryId = viewModel.getParentCategoryId().getValue();

        if (item.getItemId() == R.id.editButton) {
            final Intent editIntent = new Intent(activity, EditRecipeActivity.class);
            editIntent.putExtra("extraFoodId", currentParentCategoryId == null ? 0L : currentParentCategoryId.longValue());

            // Started through the activity's result launcher, so the activity receives the edit
            // result. Any snackbar showing is dismissed afterwards.
            activity.editFoodResult.launch(editIntent);

            activity.cancelSnackbar();
            return true;
        }

        // All other items fall through to the base class handling.
        return super.onOptionsItemSelected2(item);
    }

    @Override
    public void onPrepareOptionsMenu2(@NonNull final Menu menu) {
        // disable/hide menu items
        final AbstractCalneNiaActivity activity = this.getBrowseListActivity();
        if (activity != null) {
            // The base preparation runs first, so the visibility changes below override it.
            super.onPrepareOptionsMenu2(menu);

            // Edit is hidden while the navigation drawer is open. Every other item looked up here
            // is always hidden, and an item missing from the menu is skipped.
            boolean menuDisabled = activity.isNavDrawerOpen();

            final MenuItem searchButton = menu.findItem(R.id.searchButton);
            if (searchButton != null) {
                searchButton.setVisible(false);
            }
            final MenuItem barcodeButton = menu.findItem(R.id.barcodeButton);
            if (barcodeButton != null) {
                barcodeButton.setVisible(false);
            }
            final MenuItem addNewFoodButton = menu.findItem(R.id.addNewFoodButton);
            if (addNewFoodButton != null) {
                addNewFoodButton.setVisible(false);
            }
            final MenuItem addNewRecipeButton = menu.findItem(R.id.addNewRecipeButton);
            if (addNewRecipeButton != null) {
                addNewRecipeButton.setVisible(false);
            }
            final MenuItem addNewSportButton = menu.findItem(R.id.addNewSportButton);
            if (addNewSportButton != null) {
                addNewSportButton.setVisible(false);
            }
            final MenuItem editButton = menu.findItem(R.id.editButton);
            if (editButton != null) {
                editButton.setVisible(!menuDisabled);
            }
            final MenuItem addNewBarcodeAssignmentButton = menu.findItem(R.id.addNewBarcodeAssignmentButton);
            if (addNewBarcodeAssignmentButton != null) {
                addNewBarcodeAssignmentButton.setVisible(false);
            }
            final MenuItem prefsButton = menu.findItem(R.id.prefsButton);
            if (prefsButton != null) {
                prefsButton.setVisible(false);
            }
            final MenuItem syncButton = menu.findItem(R.id.syncButton);
            if (syncButton != null) {
                syncButton.setVisible(false);
            }
        }

    }

    @Override
    public void updateList(final boolean resetView, final boolean skipCache, final boolean fetchDbContents) {
        final BrowseListActivity activity = this.getBrowseListActivity();

        if ((activity != null) && !activity.isFinishing()) {
            final EditText searchEt = activity.getSearchEditText();

            if (searchEt != null) {
                // Search is disabled before the base update starts and is not enabled again here.
                searchEt.setEnabled(false);
            }

            super.updateList(resetView, skipCache, fetchDbContents);
        }
    }

}
