/*
 * Shows one pair of rows for each of the five premium databases (EU, US, fast food, Swiss, world)
 * and two visibility checkboxes, and stores the user's choices. onCreateView inflates the layout,
 * builds a DatabaseActiveConfig and calls updateEnableState, which sets every checkbox from the
 * config and the preferences. Listeners are detached during that sync and reattached afterwards,
 * so setChecked calls made by the code write nothing back. A checked or unchecked database box
 * then goes through FlagChangeListener, which stores ACTIVE or INACTIVE and notifies the character
 * manager.
 */
package org.calnenia.ccnf.common.gui.prefs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import java.lang.ref.WeakReference;

import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.android.common.billing.characters.ICharacterManager;
import org.calnenia.android.common.billing.characters.IFeature;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;
import org.calnenia.ccnf.common.logic.prefs.DatabaseActiveConfig;
import org.calnenia.ccnf.common.logic.prefs.DatabaseActiveState;

public class ActiveDatabasesPrefsFragment extends AbstractCalneNiaFragment {

	/**
	 * Created in onCreateView and null until then, so updateEnableState and addAllListeners only
	 * work after the view has been created.
	 */
	private DatabaseActiveConfig config;

	/**
	 * True only inside updateEnableState, between removeAllListeners and addAllListeners;
	 * updateDoubleRow changes a checkbox only while this is set.
	 */
	private boolean updateCheckboxes;

	/**
	 * Static, and holds the activity only weakly, so a listener kept by a checkbox does not keep
	 * the activity from being collected.
	 */
	private static class FlagChangeListener implements CompoundButton.OnCheckedChangeListener {

		private final WeakReference<ActiveDatabasesPrefsActivity> activityRef;

		private final ICharacterManager characterManager;

		private final DatabaseActiveConfig config;

		private final IFeature feature;

		@SuppressWarnings("unchecked")
		FlagChangeListener(final ActiveDatabasesPrefsActivity activity,
				final ICharacterManager characterManager, final DatabaseActiveConfig config,
				final IFeature feature) {
			this.activityRef = new WeakReference(activity);
			this.characterManager = characterManager;
			this.config = config;
			this.feature = feature;
		}

		@Override
		public void onCheckedChanged(final CompoundButton button, final boolean isChecked) {

			// If the activity has already been collected, the change is dropped and nothing is
			// stored.
			final ActiveDatabasesPrefsActivity activity = this.activityRef.get();
			if (activity == null) {
				return;
			}
			// A checked box stores ACTIVE and an unchecked box stores INACTIVE; MISSING is never
			// written from here.
			final DatabaseActiveState stateSetting =
					isChecked ? DatabaseActiveState.ACTIVE : DatabaseActiveState.INACTIVE;
			this.config.setState(activity, this.feature, stateSetting,
					activity.getAppContext().getPreferences());
			// Runs after the new state is saved, so the character manager sees the feature only
			// once its state is stored.
			this.characterManager.featureChanged(this.feature);
		}

	}

	@Override
	protected String getAdMobUnitId() {
		return null;
	}

	/**
	 * Shows either the checkbox row or the sale row of one database. For example, MISSING hides
	 * the checkbox row, shows the sale row and, during a sync, unchecks the box.
	 */
	private void updateDoubleRow(final int flagRowId, final int checkboxId, final int saleRowId,
			final DatabaseActiveState stateSetting) {

		final View viewParent = getFragmentView();
		if (viewParent == null) {
			return;
		}
		final View flagRow = viewParent.findViewById(flagRowId);
		final View saleRow = viewParent.findViewById(saleRowId);
		final CompoundButton chb = viewParent.findViewById(checkboxId);

		// If the layout lacks any of the three views, the row pair is left as it is.
		if (flagRow == null || saleRow == null || chb == null) {
			return;
		}

		switch (stateSetting) {
		case MISSING:
			// set sale row
			flagRow.setVisibility(View.GONE);
			saleRow.setVisibility(View.VISIBLE);
			if (ActiveDatabasesPrefsFragment.this.updateCheckboxes) {
				chb.setChecked(false);
			}
			break;
		case ACTIVE:
			flagRow.setVisibility(View.VISIBLE);
			saleRow.setVisibility(View.GONE);
			if (ActiveDatabasesPrefsFragment.this.updateCheckboxes) {
				chb.setChecked(true);
			}
			break;
		case INACTIVE:
			flagRow.setVisibility(View.VISIBLE);
			saleRow.setVisibility(View.GONE);
			if (ActiveDatabasesPrefsFragment.this.updateCheckboxes) {
				chb.setChecked(false);
			}
			break;
		// Any state other than the three handled above hides both rows and shows nothing for that
		// database.
		default:
			flagRow.setVisibility(View.GONE);
			saleRow.setVisibility(View.GONE);
			if (ActiveDatabasesPrefsFragment.this.updateCheckboxes) {
				chb.setChecked(false);
			}
			break;
		}
	}

	/**
	 * Called last in updateEnableState, after all checkboxes hold their synced values, so only
	 * later user clicks reach these listeners.
	 */
	private void addAllListeners() {

		final ActiveDatabasesPrefsActivity activity = (ActiveDatabasesPrefsActivity) getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		final View viewParent = getFragmentView();
		if (viewParent == null) {
			return;
		}
		final ICharacterManager characterManager = activity.getAppContext().getCharacterManager();
		// Captured by the two lambdas below, which write each toggle to the preferences straight
		// away.
		final CcnfPreferences preferences = activity.getAppContext().getPreferences(); 

		CompoundButton.OnCheckedChangeListener listener = new FlagChangeListener(activity, characterManager, this.config,
				FeatureEnum.FEATURE_FULL_EU_DATABASE);
		((CompoundButton) viewParent.findViewById(R.id.euDbCheckbox)).setOnCheckedChangeListener(listener);

		listener = new FlagChangeListener(activity, characterManager, this.config,
				FeatureEnum.FEATURE_FULL_US_DATABASE);
		((CompoundButton) viewParent.findViewById(R.id.usDbCheckbox)).setOnCheckedChangeListener(listener);

		listener = new FlagChangeListener(activity, characterManager, this.config,
				FeatureEnum.FEATURE_FULL_FASTFOOD_DATABASE);
		((CompoundButton) viewParent.findViewById(R.id.fastfoodDbCheckbox)).setOnCheckedChangeListener(listener);

		listener = new FlagChangeListener(activity, characterManager, this.config,
				FeatureEnum.FEATURE_FULL_SWISS_DATABASE);
		((CompoundButton) viewParent.findViewById(R.id.swissDbCheckbox)).setOnCheckedChangeListener(listener);

		listener = new FlagChangeListener(activity, characterManager, this.config,
				FeatureEnum.FEATURE_FULL_WORLD_DATABASE);
		((CompoundButton) viewParent.findViewById(R.id.worldDbCheckbox)).setOnCheckedChangeListener(listener);
		
		((CompoundButton) viewParent.findViewById(R.id.dbFlagsVisibilityCheckbox)).setOnCheckedChangeListener(
				(buttonView, isChecked) -> {
					preferences.setDbFlagsVisible(activity, isChecked);
				});
		
		((CompoundButton) viewParent.findViewById(R.id.plusFoodVisibilityCheckbox)).setOnCheckedChangeListener(
				(buttonView, isChecked) -> {
					preferences.setPlusFoodVisibility(activity, isChecked);
				});
	}

	/**
	 * Clears all seven listeners so that the setChecked calls in updateEnableState cannot trigger
	 * a save or a featureChanged notification.
	 */
	private void removeAllListeners() {
		final View viewParent = getFragmentView();
		if (viewParent == null) {
			return;
		}
		((CompoundButton) viewParent.findViewById(R.id.euDbCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) viewParent.findViewById(R.id.usDbCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) viewParent.findViewById(R.id.fastfoodDbCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) viewParent.findViewById(R.id.swissDbCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) viewParent.findViewById(R.id.worldDbCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) viewParent.findViewById(R.id.dbFlagsVisibilityCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) viewParent.findViewById(R.id.plusFoodVisibilityCheckbox)).setOnCheckedChangeListener(null);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		final ActiveDatabasesPrefsActivity activity = (ActiveDatabasesPrefsActivity) getActivity();
		if (activity == null || activity.isFinishing()) {
			return null;
		}
		devLog("ActiveDatabasePrefsFragment", "onCreateView");

		final View result = inflater.inflate(R.layout.activedbs_prefs_fragment, container, false);
		setFragmentView(result);

		// A new config is built each time the view is created and is shared by every
		// FlagChangeListener made for this view.
		this.config = new DatabaseActiveConfig(activity, activity.getAppContext());

		// Must come after setFragmentView, because updateEnableState and updateDoubleRow read the
		// view through getFragmentView.
		updateEnableState();
		return getFragmentView();
	}

	private void updateEnableState() {

		final ActiveDatabasesPrefsActivity activity = (ActiveDatabasesPrefsActivity) getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		final View viewParent = getFragmentView();
		if (viewParent == null) {
			return;
		}
		final CcnfPreferences preferences = activity.getAppContext().getPreferences();
		
		// The order matters: remove listeners, raise the flag, sync, reattach, lower the flag.
		// Without the removal, each synced database box would store its state again and call
		// featureChanged.
		removeAllListeners();
		this.updateCheckboxes = true;

		// EU states
		updateDoubleRow(R.id.euDbFlagRow, R.id.euDbCheckbox, R.id.euDbSaleRow,
				this.config.getState(FeatureEnum.FEATURE_FULL_EU_DATABASE));

		// US states
		updateDoubleRow(R.id.usDbFlagRow, R.id.usDbCheckbox, R.id.usDbSaleRow,
				this.config.getState(FeatureEnum.FEATURE_FULL_US_DATABASE));

		// FF states
		updateDoubleRow(R.id.fastfoodDbFlagRow, R.id.fastfoodDbCheckbox, R.id.fastfoodDbSaleRow,
				this.config.getState(FeatureEnum.FEATURE_FULL_FASTFOOD_DATABASE));

		// CH states
		updateDoubleRow(R.id.swissDbFlagRow, R.id.swissDbCheckbox, R.id.swissDbSaleRow,
				this.config.getState(FeatureEnum.FEATURE_FULL_SWISS_DATABASE));

		// World states
		updateDoubleRow(R.id.worldDbFlagRow, R.id.worldDbCheckbox, R.id.worldDbSaleRow,
				this.config.getState(FeatureEnum.FEATURE_FULL_WORLD_DATABASE));

		// The two visibility boxes are always set from the preferences, with no check of
		// updateCheckboxes; the listeners are detached at this point, so nothing is written back.
		CompoundButton checkbox = (CompoundButton) viewParent.findViewById(R.id.dbFlagsVisibilityCheckbox);
		if (checkbox != null) {
			checkbox.setChecked(preferences.areDbFlagsVisible(activity));
		}
		
		checkbox = (CompoundButton) viewParent.findViewById(R.id.plusFoodVisibilityCheckbox);
		if (checkbox != null) {
			checkbox.setChecked(preferences.getPlusFoodVisibility(activity));
		}
		
		addAllListeners();
		this.updateCheckboxes = false;
	}

	@Override
	protected boolean supportsAds() {
		return false;
	}

}
