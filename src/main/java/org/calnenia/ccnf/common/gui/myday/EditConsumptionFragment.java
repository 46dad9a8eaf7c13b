/*
 * Adds edit-specific menu handling to the consumption fragment hosted by EditConsumptionActivity2.
 * The delete menu item starts the activity's pressedDeleteButton confirmation flow.
 * onPrepareOptionsMenu2 sets the visibility of each menu item from the edition, the pro feature,
 * the navigation drawer state and the loaded food or recipe entry. Both methods do nothing when
 * the activity is missing or finishing.
 */
package org.calnenia.ccnf.common.gui.myday;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.nutrition.FoodPolicy;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

public class EditConsumptionFragment extends AddConsumptionFragment {

	private EditConsumptionActivity2 getEditActivity() {
		// Returns null when the fragment is detached, which both callers check before use.
		return (EditConsumptionActivity2) getActivity();
	}

	@Override
	public View onCreateView(
			@NonNull final LayoutInflater inflater,
			@Nullable final ViewGroup container,
			@Nullable final Bundle savedInstanceState) {
		devLog("EditConsumptionFragment", "onCreateView");
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected2(
			@NonNull final MenuItem item) {
		final EditConsumptionActivity2 activity = getEditActivity();
		if ((activity == null) || activity.isFinishing()) {
			return false;
		}

		final int id = item.getItemId();

		if (id == R.id.deleteButton) {
			try {
				activity.pressedDeleteButton();
			} catch (IllegalArgumentException e) {
				Log.e("EditConsumptionFragment", "Exception while deleting consumption", e);
			}
			return true;
		}

		return super.onOptionsItemSelected2(item);
	}

	@Override
	public void onPrepareOptionsMenu2(
			@NonNull final Menu menu) {
		final EditConsumptionActivity2 activity = getEditActivity();
		if ((activity == null) || activity.isFinishing()) {
			return;
		}

		// The superclass runs first, so the visibility set below overrides anything it set for the
		// same items.
		super.onPrepareOptionsMenu2(menu);

		final CcnfEdition ccnfEdition = activity.getAppContext().getEdition();
		final boolean isCcnfWorldEdition = CcnfEdition.WORLD.equals(ccnfEdition);
		final boolean isProPlatinumVersion =
				(CcnfEdition.FULL.equals(ccnfEdition)
						&& activity.getAppContext()
						.isProVersion(activity, FeatureEnum.FEATURE_FULL_PRO_PLATINUM));
		final Food food = activity.getFood2();
		// Only food IDs above zero count as existing; 0 and the reset value -1 do not.
		final boolean foodExists = (activity.getConsumptionCandidate().getFoodId() > 0);
		final boolean isVirtualFoodFromRecipe = activity.getConsumptionCandidate().isVirtualFoodFromRecipe();
		final boolean isFoodDeleted = ((food != null) && food.isDeleted());
		final boolean isFoodReadOnly = FoodPolicy.instance.isReadOnly(food, ccnfEdition);
		final boolean isNavDrawerOpen = activity.isNavDrawerOpen();

		final MenuItem syncButton = menu.findItem(R.id.syncButton);
		if (null != syncButton) {
			// Sync is offered only in the world edition and only for an existing food.
			syncButton.setVisible(!isNavDrawerOpen && isCcnfWorldEdition && foodExists);
		}

		final MenuItem deleteButton = menu.findItem(R.id.deleteButton);
		if (null != deleteButton) {
			// Delete is offered only for a valid stored consumption ID.
			deleteButton.setVisible((activity.getConsumptionId() >= 0) && !isNavDrawerOpen);
		}

		final MenuItem addToListButton = menu.findItem(R.id.addToListButton);
		if (null != addToListButton) {
			// Add-to-list is hidden for recipe entries and for deleted foods.
			addToListButton.setVisible(!isNavDrawerOpen && foodExists && !isFoodDeleted && !isVirtualFoodFromRecipe);
		}

		final MenuItem detailsButton = menu.findItem(R.id.detailsButton);
		if (null != detailsButton) {
			detailsButton.setVisible(foodExists && !isNavDrawerOpen && !isFoodDeleted);
		}

		final MenuItem prefsButton = menu.findItem(R.id.prefsButton);
		if (null != prefsButton) {
			// Preferences and list mode are always hidden on this screen.
			prefsButton.setVisible(false);
		}

		final MenuItem listModeButton = menu.findItem(R.id.listModeButton);
		if (null != listModeButton) {
			listModeButton.setVisible(false);
		}

		final MenuItem feedbackButton = menu.findItem(R.id.feedbackButton);
		if (null != feedbackButton) {
			feedbackButton.setVisible(!isNavDrawerOpen && isFoodReadOnly);
		}

		final MenuItem barcodeButton = menu.findItem(R.id.barcodeButton);
		if (null != barcodeButton) {
			// Barcode needs a predefined food, plus either the world edition or the full edition
			// with the pro platinum feature.
			barcodeButton.setVisible(!isNavDrawerOpen && FoodPolicy.instance.isPredefined(food, ccnfEdition)
					&& (isCcnfWorldEdition || isProPlatinumVersion));
		}
	}

}
