package org.calnenia.ccnf.common.gui.main;

import static org.calnenia.ccnf.common.context.CcnfEdition.PURINE;
import static org.calnenia.ccnf.common.context.CcnfEdition.WORLD;
import static org.calnenia.ccnf.common.logic.characters.FeatureEnum.FEATURE_FULL_PRO_CLASSIC;
import static org.calnenia.ccnf.common.logic.characters.FeatureEnum.FEATURE_FULL_PRO_PLATINUM;
import static org.calnenia.ccnf.common.logic.characters.FeatureEnum.FEATURE_PURINE2_PRO;
import static org.calnenia.ccnf.common.logic.characters.FeatureEnum.FEATURE_WORLD_PRO;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.fourmob.datetimepicker.date.DatePickerDialog;

import dataload.DietAssistantEvent;
import app.dataload.DietAssistantEvents;
import dialogs.DialogClickListener;
import java.util.Calendar;
import java.util.List;
import app.myday.DaySummaryCalculator;
import org.calnenia.android.common.app.AbstractDialogFragmentWithOnClickListenerWithKey;
import org.calnenia.android.common.context.InterstitialProviders;
import org.calnenia.android.common.helpcard.IHelpCardManager;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.KeyboardUtil;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.gui.analysis.AnalysisActivity2;
import org.calnenia.ccnf.common.gui.billing.PurchaseSources;
import org.calnenia.ccnf.common.gui.browse.BrowseDatabaseActivity;
import org.calnenia.ccnf.common.gui.browse.BrowseMode;
import org.calnenia.ccnf.common.gui.diet.DietAssiSuccessCheckerUtil;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.gui.util.serversync.IServerSyncCallback;
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncResult;
import org.calnenia.ccnf.common.gui.weight.WeightActivity;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.logic.weight.WeightDisplayProperty;

/**
 * The main activity, displaying essential data for the user to get an overview.
 * A navigation panel with the available activities and a search field are offered.
 */
public class MainActivity extends AbstractNavDrawerActivity
		implements DialogClickListener, DatePickerDialog.OnDateSetListener,
			SharedPreferences.OnSharedPreferenceChangeListener, IServerSyncCallback {

	private EditText				searchEditText;

	private DateNoTime				date							= new DateNoTime();
	/**
	 * True after the user picks a date with prev, next or today, or after a last-activity date is
	 * adopted. Every action that leaves this screen resets it to false.
	 */
	private boolean					isDateExplicitlySet;


	/**
	 * Each nav drawer override below delegates first and then clears isDateExplicitlySet, so
	 * leaving through the drawer drops the explicit date.
	 */
	@Override
	public void pressedNavDrawerImprintButton(final View aView) {
		super.pressedNavDrawerImprintButton(aView);
		this.isDateExplicitlySet = false;
	}


	@Override
	public void pressedNavDrawerLogoutButton(final View aView) {
		super.pressedNavDrawerLogoutButton(aView);
		this.isDateExplicitlySet = false;
	}


	@Override
	public void pressedNavDrawerMyDayButton(final View aView) {
		super.pressedNavDrawerMyDayButton(aView);
		this.isDateExplicitlySet = false;
	}


	@Override
	public void pressedNavDrawerNewFoodButton(final View aView) {
		super.pressedNavDrawerNewFoodButton(aView);
		this.isDateExplicitlySet = false;
	}


	@Override
	public void pressedNavDrawerNewRecipeButton(final View aView) {
		super.pressedNavDrawerNewRecipeButton(aView);
		this.isDateExplicitlySet = false;
	}


	@Override
	public void pressedNavDrawerRecipeMarketButton(final View aView) {
		super.pressedNavDrawerRecipeMarketButton(aView);
		this.isDateExplicitlySet = false;
	}


	@Override
	public void pressedNavDrawerRecommendedAppsButton(final View aView) {
		super.pressedNavDrawerRecommendedAppsButton(aView);
		this.isDateExplicitlySet = false;
	}


	@Override
	public void pressedNavDrawerSettingsButton(final View aView) {
		super.pressedNavDrawerSettingsButton(aView);
		this.isDateExplicitlySet = false;
	}


	@Override
	public void pressedNavDrawerShopButton(final View aView) {
		super.pressedNavDrawerShopButton(aView);
		this.isDateExplicitlySet = false;
	}


	@Override
	public void pressedNavDrawerTermsOfServiceButton(final View aView) {
		super.pressedNavDrawerTermsOfServiceButton(aView);
		this.isDateExplicitlySet = false;
	}


	@Override
	public void pressedNavDrawerUserDefinedButton(final View aView) {
		super.pressedNavDrawerUserDefinedButton(aView);
		this.isDateExplicitlySet = false;
	}


	@Override
	public void pressedNavDrawerWeightButton(final View aView) {
		super.pressedNavDrawerWeightButton(aView);
		this.isDateExplicitlySet = false;
	}


	/**
	 * This will be called from the associated layout xml file.
	 * @param aView The view
	 */
	public void pressedNextDateButton(final View aView) {
		// Moving forward is gated by the pro state; when it is refused, only the warning snackbar
		// is shown and the date stays put.
		if (DaySummaryCalculator.isNextDateAccessible(this.date.toDate(),
				this.getAppContext().isProVersion(this,
						FEATURE_FULL_PRO_CLASSIC, FEATURE_FULL_PRO_PLATINUM, FEATURE_WORLD_PRO, FEATURE_PURINE2_PRO))) {
			final Calendar theCalendar = Calendar.getInstance();
			theCalendar.setTime(this.date.toDate());
			// Calendar.add rolls over month and year boundaries, so Jan 31 plus one day is Feb 1.
			theCalendar.add(Calendar.DATE, 1);
			this.date = new DateNoTime(theCalendar.getTime());
			this.isDateExplicitlySet = true;
			this.updateUi();
		} else {
			this.displayProVersionWarningSnackbar();
		}
	}


	/**
	 * This will be called from the associated layout xml file.
	 * @param aView The view
	 */
	public void pressedNutritionCloseButton(final View aView) {
		// The hidden state is persisted first, so it survives restarts. The view may be absent
		// from the layout, hence the null check.
		this.getAppContext().getPreferences().setDashboardShortAnalysisVisible(this, false);
		final View theNutritionView = this.findViewById(R.id.nutritionSection);
		if (theNutritionView != null) {
			theNutritionView.setVisibility(View.GONE);
		}
	}


	/**
	 * This will be called from the associated layout xml file.
	 * @param aView The view
	 */
	public void pressedPrevDateButton(final View aView) {
		// Moving backward has no accessibility check, unlike the next-date button.
		final Calendar theCalendar = Calendar.getInstance();
		theCalendar.setTime(this.date.toDate());
		theCalendar.add(Calendar.DATE, -1);
		this.date = new DateNoTime(theCalendar.getTime());
		this.isDateExplicitlySet = true;
		this.updateUi();
	}


	/**
	 * This will be called from the associated layout xml file.
	 * @param aView The view
	 */
	public void pressedPrivateFoodsButton(final View aView) {
		final boolean isPurine = PURINE.equals(this.getAppContext().getEdition());
		final Intent theIntent = new Intent(this, BrowseDatabaseActivity.class);
		theIntent.putExtra("extraDisplayDate", this.date.getTime());
		theIntent.putExtra("extraBrowseMode", BrowseMode.BROWSE);
		theIntent.putExtra("extraSearchPublicLists", false);
		// Express input is offered only when a positive fake express energy food id is configured;
		// zero or a negative id disables it.
		theIntent.putExtra("extraSupportsExpressInput",
				this.getAppContext().getFakeExpressEnergyFoodId() > 0L);
		theIntent.putExtra("extraSupportsFavoriteItems", true);
		// The barcode scanner is offered in every edition except PURINE.
		theIntent.putExtra("extraSupportsBarcodeScanner", !isPurine);
		theIntent.putExtra("extraSupportsRecentlyUsedItems", true);
		theIntent.putExtra("extraSupportsUserDefinedItems", true);
		theIntent.putExtra("extraSupportsGotoParent", true);
		// This differs from the recently used and user-defined launchers only in the category id.
		theIntent.putExtra("extraCategoryId", -4L);
		theIntent.putExtra("extraSuppressDummyCategoryPurine", true);
		this.startActivity(theIntent);
		this.isDateExplicitlySet = false;
	}


	/**
	 * This will be called from the associated layout xml file.
	 * @param aView The view
	 */
	public void pressedRatioView(final View aView) {
		if (this.getAppContext().isProVersion(this,
				FEATURE_FULL_PRO_CLASSIC, FEATURE_FULL_PRO_PLATINUM, FEATURE_WORLD_PRO, FEATURE_PURINE2_PRO)) {
			// Pro users go to the weight screen, which also clears the flag. Other users are sent
			// to the shop, tagged with the MAIN_METRICS purchase source.
			this.pressedNavDrawerWeightButton(aView);
		} else {
			this.pressedNavDrawerShopButton(PurchaseSources.MAIN_METRICS);
		}
	}


	/**
	 * This will be called from the associated layout xml file.
	 * @param aView The view
	 */
	public void pressedRecentlyUsedButton(final View aView) {
		final boolean isPurine = PURINE.equals(this.getAppContext().getEdition());
		final Intent theIntent = new Intent(this, BrowseDatabaseActivity.class);
		theIntent.putExtra("extraDisplayDate", this.date.getTime());
		theIntent.putExtra("extraBrowseMode", BrowseMode.BROWSE);
		theIntent.putExtra("extraSearchPublicLists", false);
		theIntent.putExtra("extraSupportsExpressInput",
				this.getAppContext().getFakeExpressEnergyFoodId() > 0L);
		theIntent.putExtra("extraSupportsFavoriteItems", true);
		theIntent.putExtra("extraSupportsBarcodeScanner", !isPurine);
		theIntent.putExtra("extraSupportsRecentlyUsedItems", true);
		theIntent.putExtra("extraSupportsUserDefinedItems", true);
		theIntent.putExtra("extraSupportsGotoParent", true);
		theIntent.putExtra("extraCategoryId", -3L);
		theIntent.putExtra("extraSuppressDummyCategoryPurine", true);
		this.startActivity(theIntent);
		this.isDateExplicitlySet = false;
	}


	/**
	 * This will be called from the associated layout xml file.
	 * @param aView The view
	 */
	public void pressedRefCriteriaButton(final View aView) {
		// Nothing is launched while the activity is finishing.
		if (this.isFinishing()) {
			return;
		}
		final Intent theIntent = new Intent(this, AnalysisActivity2.class);
		theIntent.putExtra("extraDisplayDate", this.date.getTime());
		// This is started through the result launcher, not startActivity, so a result comes back
		// to this activity.
		this.myDayOrAnalysisResult.launch(theIntent);
		this.cancelSnackbar();
		this.isDateExplicitlySet = false;
	}


	/**
	 * This will be called from the associated layout xml file.
	 * @param aView The view
	 */
	public void pressedSearchButton(final View aView) {
		if (this.searchEditText != null) {
			final CcnfEdition theEdition = this.getAppContext().getEdition();
			final boolean isWorld = WORLD.equals(theEdition);
			final boolean isPurine = PURINE.equals(theEdition);
			final String theSearch = this.searchEditText.getText().toString();
			final String theTrimmedSearch = theSearch.trim();
			// Text is rewritten only when trimming removed characters. Clearing and then appending
			// leaves the cursor at the end, for example "  egg " becomes "egg".
			if (theTrimmedSearch.length() != theSearch.length()) {
				this.searchEditText.setText("");
				this.searchEditText.append(theTrimmedSearch);
			}
			// Focus goes to the dummy view only when the layout has one; otherwise the search
			// field keeps focus.
			final View theDummyView = this.findViewById(R.id.dummyView);
			if (theDummyView != null) {
				this.searchEditText.clearFocus();
				theDummyView.requestFocus();
			}
			final Intent theIntent = new Intent(this, BrowseDatabaseActivity.class);
			theIntent.putExtra("extraDisplayDate", this.date.getTime());
			theIntent.putExtra("extraBrowseMode", BrowseMode.BROWSE);
			theIntent.putExtra("extraSearchPublicLists", false);
			theIntent.putExtra("extraSupportsExpressInput",
					this.getAppContext().getFakeExpressEnergyFoodId() > 0L);
			theIntent.putExtra("extraSupportsFavoriteItems", true);
			theIntent.putExtra("extraSupportsBarcodeScanner", !isPurine);
			theIntent.putExtra("extraSupportsRecentlyUsedItems", true);
			theIntent.putExtra("extraSupportsUserDefinedItems", true);
			// Unlike the other browse launchers, going to the parent is disabled in the WORLD
			// edition.
			theIntent.putExtra("extraSupportsGotoParent", !isWorld);
			theIntent.putExtra("extraSuppressDummyCategoryPurine", true);
			// An empty search in the WORLD edition returns without opening the browser. The focus
			// has already moved to the dummy view and the flag is not reset.
			if (theTrimmedSearch.isEmpty()) {
				if (isWorld) {
					return;
				}
				// With no search text, the browser opens at category 0 with the keyboard shown.
				// With text, the keyboard is hidden here and suppressed there.
				theIntent.putExtra("extraCategoryId", 0L);
				theIntent.putExtra("extraDisplayKeyboard", true);
			} else {
				theIntent.putExtra("extraSearchText", theTrimmedSearch);
				theIntent.putExtra("extraDisplayKeyboard", false);
				KeyboardUtil.INSTANCE.hideKeyboard(this, this.searchEditText);
			}
			this.startActivity(theIntent);
			this.isDateExplicitlySet = false;
		}
	}


	/**
	 * This will be called from the associated layout xml file.
	 * @param aView The view
	 */
	public void pressedTodayButton(final View aView) {
		// Today also counts as an explicit choice, so the flag is set even if the date does not
		// change.
		this.date = new DateNoTime();
		this.isDateExplicitlySet = true;
		this.updateUi();
	}


	/**
	 * This will be called from the associated layout xml file.
	 * @param aView The view
	 */
	public void pressedUserDefinedButton(final View aView) {
		final boolean isPurine = PURINE.equals(this.getAppContext().getEdition());
		final Intent theIntent = new Intent(this, BrowseDatabaseActivity.class);
		theIntent.putExtra("extraDisplayDate", this.date.getTime());
		theIntent.putExtra("extraBrowseMode", BrowseMode.BROWSE);
		theIntent.putExtra("extraSearchPublicLists", false);
		theIntent.putExtra("extraSupportsExpressInput",
				this.getAppContext().getFakeExpressEnergyFoodId() > 0L);
		theIntent.putExtra("extraSupportsFavoriteItems", true);
		theIntent.putExtra("extraSupportsBarcodeScanner", !isPurine);
		theIntent.putExtra("extraSupportsRecentlyUsedItems", true);
		theIntent.putExtra("extraSupportsUserDefinedItems", true);
		theIntent.putExtra("extraSupportsGotoParent", true);
		theIntent.putExtra("extraCategoryId", -1L);
		theIntent.putExtra("extraSuppressDummyCategoryPurine", true);
		this.startActivity(theIntent);
		this.isDateExplicitlySet = false;
	}


	/**
	 * This will be called from the associated layout xml file.
	 * @param aView The view
	 */
	public void pressedWaterCloseButton(final View aView) {
		this.getAppContext().getPreferences().setDashboardWaterVisible(this, false);
		final View theWaterInputSection = this.findViewById(R.id.waterInputSection);
		if (theWaterInputSection != null) {
			theWaterInputSection.setVisibility(View.GONE);
		}
	}


	/**
	 * This will be called from the associated layout xml file.
	 * @param aView The view.
	 */
	public void pressedWaterSummaryCloseButton(final View aView) {
	}


	/**
	 * This will be called from the associated layout xml file.
	 * @param aView The view
	 */
	public void pressedWeightCloseButton(final View aView) {
		this.getAppContext().getPreferences().setDashboardWeightVisible(this, false);
		final View theWeightSection = this.findViewById(R.id.weightSection);
		if (theWeightSection != null) {
			theWeightSection.setVisibility(View.GONE);
		}
	}


	/**
	 * Opens the weight activity with the weight diagram selected.
	 */
	public void pressedWeightDiagramButton() {
		final List<WeightDisplayProperty> theList = WeightDisplayProperty.getSortedList(
				this.getAppContext().isProVersion(this,
						FEATURE_FULL_PRO_CLASSIC, FEATURE_FULL_PRO_PLATINUM, FEATURE_WORLD_PRO, FEATURE_PURINE2_PRO));
		// WEIGHT may be absent from the sorted list depending on the pro state. The spinner index
		// is stored only when it is found, so a missing entry leaves the stored index as it was.
		final int theIndex = theList.indexOf(WeightDisplayProperty.WEIGHT);
		if (theIndex >= 0) {
			this.getAppContext().getPreferences().setWeightDiaryDisplayPropertySpinnerIndex(this, theIndex);
		}

		final Intent theIntent = new Intent(this, WeightActivity.class);
		theIntent.putExtra("extraIndex", 1);
		this.startActivity(theIntent);
		this.isDateExplicitlySet = false;
	}


	@Override
	public void serverSyncFinished(final ServerSyncResult aResult) {
		// Only SUCCESS and FAILURE refresh the screen and run the diet check; any other result is
		// ignored.
		if (ServerSyncResult.SUCCESS.equals(aResult) || ServerSyncResult.FAILURE.equals(aResult)) {
			this.fillWaterInputSpinners();
			this.updateUi();
			DietAssiSuccessCheckerUtil.checkForDietAssiSuccess(this);
		}
	}


	@Override
	protected void setDateFromLastActivity(final long aDateInMillis) {
		final DateNoTime theLastAppActivityDate = new DateNoTime(aDateInMillis);
		// Despite its name, isSameDate holds whether the last-activity date is accessible under
		// the current pro state; an inaccessible date is ignored and the current date is kept.
		final boolean isSameDate = DaySummaryCalculator.isDateAccessible(
				theLastAppActivityDate, this.getAppContext().isProVersion(this,
						FEATURE_FULL_PRO_CLASSIC, FEATURE_FULL_PRO_PLATINUM, FEATURE_WORLD_PRO, FEATURE_PURINE2_PRO));
		if (isSameDate) {
			final long oldTime = this.date.getTime();
			// The existing DateNoTime is changed in place rather than replaced. The flag is set
			// even when the time is unchanged, but updateUi runs only when the time differs.
			this.date.setTime(theLastAppActivityDate.getTime());
			this.isDateExplicitlySet = true;
			if (theLastAppActivityDate.getTime() != oldTime) {
				this.updateUi();
			}
		}
	}


	@Override
	protected boolean supportsBannerAds() {
		return false;
	}


	@Override
	protected boolean supportsInterstitialAds(final InterstitialProviders aInterstitialAdProvider) {
		// Banner ads are off; interstitials are allowed only from the ADMOB provider.
		return InterstitialProviders.ADMOB.equals(aInterstitialAdProvider);
	}


	@Override
	public void updateUi() {
		this.updateEnableState();
		final CcnfPreferences thePreferences = this.getAppContext().getPreferences();

		final View theSearchSection = this.findViewById(R.id.searchSection);
		if (theSearchSection != null) {
			theSearchSection.setVisibility(thePreferences.isDashboardSearchVisible(this) ? View.VISIBLE : View.GONE);
		}
		final CcnfEdition theEdition = this.getAppContext().getEdition();
		final boolean isWorld = WORLD.equals(theEdition);
		final IHelpCardManager theHelpCardManager = this.getAppContext().getHelpCardManager();
		// With no help card manager, null is passed as the help card.
		this.displayHelpCard(theHelpCardManager == null ? null : theHelpCardManager.getHelpCard(this, this),
				R.id.helpCardSection, R.id.helpCardCloseTextView, R.id.helpCardImageView, R.id.helpCardHeadlineTextView,
				R.id.helpCardTextTextView, R.id.helpCardActionTextView);
		DietAssistantEvents.loadAssistantEventForActivity(this, this.date, new DietAssistantEvents.IDietAssistantEventCallback() {
			@Override
			public void dietAssistantEventFound(final DateNoTime aDietAssiDate, final DietAssistantEvent aEvent) {
			}
		});
	}


	/**
	 * Builds the rate dialog only while the host activity exists and is not finishing; otherwise
	 * it falls back to the superclass dialog. This fragment is the click listener for both
	 * buttons.
	 */
	public static class RateDialogFragment extends AbstractDialogFragmentWithOnClickListenerWithKey {

		@Override
		public Dialog onCreateDialog(final Bundle aSavedInstanceState) {
			final Dialog theResult = super.onCreateDialog(aSavedInstanceState);
			final FragmentActivity theActivity = this.getActivity();
			if ((theActivity != null) && (!theActivity.isFinishing())) {
				devLog(theActivity, "RateDialogFragment", "onCreateDialog");
				return new AlertDialog.Builder(theActivity)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(this.getString(R.string.main_dialog_rate_title))
						.setMessage(this.getString(R.string.main_dialog_rate_text))
						.setPositiveButton(R.string.main_dialog_rate_button_rate, this)
						.setNegativeButton(org.calnenia.android.common.R.string.common_cancel, this)
						.create();
			}
			return theResult;
		}

	}

}
