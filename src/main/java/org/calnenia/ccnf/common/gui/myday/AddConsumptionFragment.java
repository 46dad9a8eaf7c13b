/*
 * Reuses the ingredient-entry screen to log a consumption. It swaps in its own layout, shows the
 * host activity's current date on the date button, and decides which toolbar items are visible.
 * Each override reads its state from the host activity and does nothing, or returns null or false,
 * when that activity is missing or finishing. The list-mode item hands control to the activity's
 * recipe browsing, and every other item falls through to the parent class.
 */
package org.calnenia.ccnf.common.gui.myday;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.nutrition.FoodPolicy;

import org.calnenia.android.common.util.DateFormatUtil;
import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.gui.dataedit.AddIngredientFragment;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

public class AddConsumptionFragment extends AddIngredientFragment {

	/**
	 * The cast only works while the fragment sits in an AddConsumptionActivity2 or a subclass; any
	 * other host throws ClassCastException. getActivity can return null while detached, so every
	 * caller checks the result.
	 */
	private AddConsumptionActivity2 getConsumptionActivity() {
		return (AddConsumptionActivity2) getActivity();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.add_consumption_fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Activity activity = getActivity();
		if ((activity != null) && ! activity.isFinishing()) {
			devLog("AddConsumptionFragment", "onCreateView");
			// Stores the parent's inflated view so getFragmentView returns it; when the activity
			// is gone, inflation is skipped and null is returned.
			setFragmentView(super.onCreateView(inflater, container, savedInstanceState));
		} else {
			return null;
		}
		return getFragmentView();
	}

	@Override
	protected void initDateButton(final int buttonId) {
		AddConsumptionActivity2 activity = getConsumptionActivity();
		if ((activity != null) && ! activity.isFinishing()) {
			// The date comes from the activity rather than the fragment, so the button matches the
			// day the activity will save to, formatted with the inherited dateFormat.
			final DateNoMilliseconds currentDate = activity.getCurrentDate();
			final String dateText = DateFormatUtil.formatDateVerbose(activity, dateFormat, currentDate);
			final Button dateButton = (Button) findViewById(buttonId);
			dateButton.setText(dateText);
		}
	}

	@Override
	public boolean onOptionsItemSelected2(MenuItem item) {
		AddConsumptionActivity2 activity = getConsumptionActivity();
		if ((activity != null) && ! activity.isFinishing()) {
			int itemId = item.getItemId();
			// List mode is handled here; an IllegalArgumentException from the switch is only
			// logged, and the item still counts as handled.
			if (itemId == R.id.listModeButton) {
				try {
					activity.browseVirtualFoodFromRecipe();
				} catch (IllegalArgumentException e) {
					Log.e("AddConsumptionFragment", "Exception while switching to list mode", e);
				}
				return true;
			}
		} else {
			// With no live activity the item is reported as unhandled and the parent is not
			// consulted.
			return false;
		}
		return super.onOptionsItemSelected2(item);
	}

	@Override
	public void onPrepareOptionsMenu2(Menu menu) {
		AddConsumptionActivity2 activity = getConsumptionActivity();
		if ((activity != null) && ! activity.isFinishing()) {
			// The parent prepares the menu first so the visibility rules below override whatever
			// it set.
			super.onPrepareOptionsMenu2(menu);
			final CcnfEdition edition = activity.getAppContext().getEdition();
			final boolean world = CcnfEdition.WORLD.equals(edition);
			final boolean fullPro = CcnfEdition.FULL.equals(edition) && activity.getAppContext().isProVersion(activity, FeatureEnum.FEATURE_FULL_PRO_PLATINUM);
			final Food currentFood = activity.getFood2();
			// A food id above zero means a stored food is selected; zero or less hides sync,
			// add-to-list, details and list mode.
			final boolean hasFoodId = activity.getConsumptionCandidate().getFoodId() > 0l;
			final boolean recipeMode = activity.getConsumptionCandidate().isVirtualFoodFromRecipe();
			final boolean isDeleted = (currentFood != null) && currentFood.isDeleted();
			final boolean readOnly = FoodPolicy.instance.isReadOnly(currentFood, edition);
			// While the navigation drawer is open, every item below is hidden except the delete
			// item, which is hidden anyway.
			final boolean sliding = activity.isNavDrawerOpen();
			final MenuItem syncItem = menu.findItem(R.id.syncButton);
			if (syncItem != null) {
				syncItem.setVisible(!sliding && world && hasFoodId);
			}
			final MenuItem barcodeItem = menu.findItem(R.id.deleteButton);
			if (barcodeItem != null) {
				barcodeItem.setVisible(false); // Auf alle Fälle unsichtbar
			}
			final MenuItem likeItem = menu.findItem(R.id.addToListButton);
			if (likeItem != null) {
				likeItem.setVisible(! sliding && hasFoodId && ! isDeleted && ! recipeMode);
			}
			final MenuItem detailsItem = menu.findItem(R.id.detailsButton);
			if (detailsItem != null) {
				detailsItem.setVisible(hasFoodId && ! sliding && ! isDeleted);
			}
			final MenuItem prefsItem = menu.findItem(R.id.prefsButton);
			if (prefsItem != null) {
				prefsItem.setVisible(! sliding);
			}
			final MenuItem listItem = menu.findItem(R.id.listModeButton);
			if (listItem != null) {
				// List mode needs recipeMode while add-to-list needs its negation, so at most one
				// of the two is shown.
				listItem.setVisible(hasFoodId && ! sliding && ! isDeleted && recipeMode);
			}
			final MenuItem feedbackItem = menu.findItem(R.id.feedbackButton);
			if (feedbackItem != null) {
				feedbackItem.setVisible(! sliding && readOnly);
			}
			final MenuItem barcodeXItem = menu.findItem(R.id.barcodeButton);
			if (barcodeXItem != null) {
				// Shown only for predefined foods in the WORLD edition, or in FULL with the
				// platinum pro feature; for example, FULL without that feature hides it.
				barcodeXItem.setVisible(!sliding && FoodPolicy.instance.isPredefined(currentFood, edition) && (world || fullPro));
			}
		}
	}
}
