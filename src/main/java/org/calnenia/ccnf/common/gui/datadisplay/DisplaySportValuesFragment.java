/*
 * Shows one sport's stored values: name, up to four category paths, description, a distance
 * checkbox, MET and energy per hour. onCreateView reads the energy unit from preferences, inflates
 * the layout and runs the subclass hooks. onResume registers the fragment with the activity for
 * loading notifications and for preference changes, and onStop removes both. Each loading
 * notification makes onLoadingChanged reread the sport and run the bind methods in a fixed order.
 * A change to the energy unit preference stores the new unit and repeats the same binding.
 */
package org.calnenia.ccnf.common.gui.datadisplay;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import app.nutrition.FoodCategoryResolver;

import datetime.LoadingListener;

import ads.HouseAdConfig;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.AdMobBannerCategories;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.util.InHouseAdConfig;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.prefs.EnergyUnit;

import app.dataload.DecimalUtils;
import app.dataload.UnitConverter;

public class DisplaySportValuesFragment extends AbstractCalneNiaFragment implements LoadingListener,
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Used by bindDescription to turn a multi-line description into a single line.
	 */
	protected static final String lineSeparator = System.lineSeparator();

	/**
	 * Set in onCreateView and refreshed when the energy unit preference changes; bindKcalPerHour
	 * converts stored kcal into this unit, so it must be set before any binding runs.
	 */
	protected EnergyUnit energyUnit;

	/**
	 * Returns null once the fragment is detached; the cast fails if the fragment is hosted by any
	 * other activity type.
	 */
	public DisplaySportActivity getDisplaySportActivity() {
		return (DisplaySportActivity) getActivity();
	}

	protected int getLayoutResId() {
		return R.layout.display_sport_fragment;
	}

	protected void onBindViews() {
		// overwrite if necessary
	}

	protected void onViewsReady() {
		// overwrite if necessary
	}

	/**
	 * The loading flag is ignored: every call rebinds all views. It does nothing until a view has
	 * been created or after the activity starts finishing.
	 */
	@Override
	public final void onLoadingChanged(boolean loading) {
		if (getFragmentView() == null) {
			return;
		}
		final DisplaySportActivity activity = this.getDisplaySportActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}

		// When no sport is available, the error is logged with the activity's sport ID and the
		// views keep their previous content.
		final Sport sport = activity.getSport2();
		if (sport == null) {
			Log.e("DisplaySportValuesFragment", "Sport for ID was null: " + activity.getSportId());
			return;
		}
		// bindName throws IllegalArgumentException for a null name, which aborts the rest of the
		// binding.
		bindName(R.id.nameEditText, sport.getName());

		// Sports category hierarchy
		bindCategory(1, R.id.categoryRow, R.id.categoryButton, sport.getCategoryId());
		bindCategory(2, R.id.category2Row, R.id.category2Button, sport.getCategoryId2());
		bindCategory(3, R.id.category3Row, R.id.category3Button, sport.getCategoryId3());
		bindCategory(4, R.id.category4Row, R.id.category4Button, sport.getCategoryId4());
		bindCategoryText(sport, R.id.categoryText);

		bindDescription(R.id.descRow, R.id.descTextView, sport.getDescription());
		bindCheckbox(R.id.displayDistanceCheckbox, sport.isDisplayTrainingDistance());

		bindMet(R.id.metRow, R.id.metEditText, sport.getMet());
		bindKcalPerHour(R.id.individualRow, R.id.individualEditText, R.id.individualUnitTextView,
				sport.getKcalPerHour());

		// The default implementation does nothing; subclasses can use both values to set up their
		// input options.
		bindEnergyOptions(R.id.metRadioButton, R.id.metEditText, sport.getMet(), R.id.individualRadioButton,
				R.id.individualEditText, sport.getKcalPerHour());

		// Rebuilds the activity's options menu once the views show the loaded sport.
		activity.invalidateOptionsMenu();
	}

	protected void bindEnergyOptions(int metRadioId, int metEditTextId, double met,
			int individualRadioId, int individualEditTextId, double kcalPerHour) {
		// do nothing
	}

	/**
	 * The row is hidden for an id of 0 or below, yet the path lookup still starts for every id.
	 * The result arrives through the callback and is written into the button text, with a fallback
	 * string for a null or empty name.
	 */
	protected void bindCategory(int categoryIndex, int rowId, int buttonId, long categoryId) {
		final DisplaySportActivity activity = this.getDisplaySportActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		View row = findViewById(rowId);
		if (row != null) {
			row.setVisibility((categoryId > 0L) ? View.VISIBLE : View.GONE);
		}
		final TextView categoryTextView = findViewById(buttonId);
		final IDataAccessCallback callback = new IDataAccessCallback() {

			private void setNameText(final String sportName) {
				// The lookup is asynchronous, so the result can arrive after the fragment has
				// detached or the activity has begun finishing; it is then dropped.
				if (isDetached() || activity.isFinishing()) {
					return;
				}
				if (Util.isNullOrEmpty(sportName)) {
					// getString throws IllegalStateException when the fragment is no longer
					// attached to a context, so the failure is logged instead of crashing.
					try {
						categoryTextView.setText(getString(R.string.display_unknown_food_name));
					} catch (IllegalStateException ex) {
						Log.w("DisplaySportValuesFragment", "Unable to set text", ex);
					} catch (NullPointerException ex) {
						Log.w("DisplaySportValuesFragment", "Unable to set text", ex);
					}
				} else {
					categoryTextView.setText(sportName);
				}
			}

			public void onCancelled() {
				// do nothing
			}

			// On failure the fallback text is shown first, and then the activity handles the
			// error.
			public void onFailure(IDataAccessError error) {
				setNameText(null);
				activity.handleDataAccessError(error);
			}

			public void onSuccess(Object result) {
				onNameLoaded((String) result);
			}

			public void onNameLoaded(String sportName) {
				setNameText(sportName);
			}

			public boolean callOnSuccessFromUiThread() {
				return true;
			}

		};
		FoodCategoryResolver.getInstance(activity, activity.getAppContext().getPreferences())
				.loadSportsPath(activity, callback, categoryId);
	}

	/**
	 * Sets the category label text depending on whether any of the additional
	 * categories is set.
	 */
	protected void bindCategoryText(Sport sport, int categoryTextId) {
		final TextView catText = findViewById(categoryTextId);
		if (catText == null) {
			return;
		}
		// An id of 0 or more in any of slots 2 to 4 selects the generic label. Only when all three
		// are negative, for example -1, is the sport-specific label kept.
		if (((sport.getCategoryId2() >= 0L) || (sport.getCategoryId3() >= 0L) || (sport.getCategoryId4() >= 0L))) {
			catText.setText(R.string.display_text_category);
		} else {
			catText.setText(R.string.display_sport_text_category);
		}
	}

	protected void bindDescription(int descRowId, int descTextViewId, String description) {
		final View descRow = findViewById(descRowId);
		if (descRow != null) {
			// The row is shown only for a non-null, non-empty description; an empty string hides
			// it.
			descRow.setVisibility(((description != null) && !description.isEmpty()) ? View.VISIBLE
					: View.GONE);
		}
		final TextView descriptionView = this.findViewById(descTextViewId);
		// Clearing first matters because an earlier binding may have filled the view. Platform
		// line separators become spaces and the result is trimmed, so "Run" + separator + "fast "
		// shows as "Run fast".
		descriptionView.setText("");
		if (description != null) {
			descriptionView.append(description.replace(lineSeparator, " ").trim());
		}
	}

	/**
	 * Skipped while the activity is missing or finishing; otherwise the checkbox simply mirrors
	 * the flag.
	 */
	protected void bindCheckbox(int checkboxresId, boolean value) {
		final Activity activity = this.getDisplaySportActivity();
		if (activity != null && !activity.isFinishing()) {
			final CheckBox checkbox = findViewById(checkboxresId);
			checkbox.setChecked(value);
		}
	}

	/**
	 * Passed to DecimalUtils.format by bindMet and bindKcalPerHour; subclasses return true to
	 * change the number format.
	 */
	protected boolean isDecimalFormatEnabled() {
		return false;
	}

	/**
	 * Returns null when the activity is missing or finishing.
	 */
	protected String getAdMobUnitId() {
		final DisplaySportActivity activity = this.getDisplaySportActivity();
		if (activity != null && !activity.isFinishing()) {
			return activity.getAppContext().getAdMobBannerUnitIdForCategory(activity,
					AdMobBannerCategories.SPORT);
		} else {
			return null;
		}
	}

	protected boolean supportsAds() {
		return true;
	}

	protected HouseAdConfig getImageViewForHouseAdConfig() {
		final DisplaySportActivity activity = getDisplaySportActivity();

		return new InHouseAdConfig(activity);
	}

	/**
	 * A negative value hides the row. Otherwise the stored kcal value is converted into energyUnit
	 * and formatted with one decimal, and the unit label is the unit's text followed by the
	 * per-hour suffix.
	 */
	protected void bindKcalPerHour(int rowId, int editTextId, int unitTextViewId, double kcalPerHour) {
		if (kcalPerHour < 0.0) {
			findViewById(rowId).setVisibility(View.GONE);
		} else {
			final String energyText = DecimalUtils.format(
					UnitConverter.convertEnergy(kcalPerHour, EnergyUnit.KCAL, energyUnit), 1,
					isDecimalFormatEnabled());
			((TextView) findViewById(editTextId)).setText(energyText);
			((TextView) findViewById(unitTextViewId)).setText(energyUnit.toString()
					+ getString(R.string.display_sport_text_individual_unit_perhour));
			findViewById(rowId).setVisibility(View.VISIBLE);
		}
	}

	protected void bindMet(int rowId, int editTextId, double met) {

		// A negative MET, such as -1, hides the row; 0 and above are shown with one decimal.
		if (met < 0.0) {
			findViewById(rowId).setVisibility(View.GONE);
		} else {
			final String metText = DecimalUtils.format(met, 1, isDecimalFormatEnabled());
			((TextView) findViewById(editTextId)).setText(metText);
			findViewById(rowId).setVisibility(View.VISIBLE);
		}
	}

	protected void bindName(int editTextResId, String name) {
		if (name == null) {
			throw new IllegalArgumentException("name was null");
		}
		((TextView) findViewById(editTextResId)).setText("");
		((TextView) findViewById(editTextResId)).append(name);
	}

	/**
	 * Returns no view when the activity is missing or finishing. setFragmentView must come before
	 * the hooks so that their findViewById calls can resolve views, and onBindViews always runs
	 * before onViewsReady.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final DisplaySportActivity activity = this.getDisplaySportActivity();
		if (activity == null || activity.isFinishing()) {
			return null;
		}
		devLog("DisplaySportValuesFragment", "onCreateView");
		energyUnit = activity.getAppContext().getPreferences().getEnergyUnit(activity);
		final View result = inflater.inflate(this.getLayoutResId(), container, false);
		this.setFragmentView(result);
		onBindViews();
		onViewsReady();
		return result;
	}

	@Override
	public void onDestroyView() {
		// Unregisters the preference listener a second time, because the view can be destroyed on
		// a path where onStop did not remove it.
		AbstractCalneNiaActivity activity = getDisplaySportActivity();
		if (activity != null) {
			((ICcnfAppContext) activity.getAppContext()).getPreferences()
					.unregisterOnSharedPreferenceChangeListener(activity, this);
		}
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		final DisplaySportActivity activity = this.getDisplaySportActivity();
		if (activity != null) {
			// Registration here is paired with the removal in onStop, so updates arrive only while
			// the fragment is resumed.
			activity.addListener(this);
			activity.getAppContext().getPreferences().registerOnSharedPreferenceChangeListener(activity, this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences ignored, String changedKey) {
		final DisplaySportActivity activity = this.getDisplaySportActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		// A null key, which Android delivers when preferences are cleared, is treated like an
		// energy unit change. Binding is then rerun so that the per-hour energy shows in the new
		// unit.
		if (changedKey == null || "energyunit".equals(changedKey)) {
			this.energyUnit = activity.getAppContext().getPreferences().getEnergyUnit(activity);
			this.onLoadingChanged(true);
		}
	}

	@Override
	public void onStop() {
		DisplaySportActivity activity = getDisplaySportActivity();
		if (activity != null) {
			activity.removeListener(this);
			activity.getAppContext().getPreferences().unregisterOnSharedPreferenceChangeListener(activity, this);
		}
		super.onStop();
	}
}
