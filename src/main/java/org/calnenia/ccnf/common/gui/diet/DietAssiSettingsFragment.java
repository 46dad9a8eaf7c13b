/*
 * Settings page of the diet assistant that shows the normal weight range for the user's height,
 * the start and target weights and the start date, in kilograms or pounds. While resumed it
 * listens to the activity and redraws on each data change. dataChanged computes the range at once
 * but writes every weight field inside a callback, which runs after the start weight is loaded by
 * date or straight away when the activity already holds it. A menu provider added on view creation
 * offers a next button, and removeMenuProvider detaches it again.
 */
package org.calnenia.ccnf.common.gui.diet;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.MenuProvider;

import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.ShortDateWithDayOfWeekFormat;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.util.IDataChangeListener;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;

import app.dataload.BodyWeightLoader;
import app.dataload.DecimalUtils;
import app.dataload.UnitConverter;

/**
 * Settings page of the diet assistant.
 */
public class DietAssiSettingsFragment extends AbstractCalneNiaFragment
implements IDataChangeListener, DietAssiActivity.IMenuProviderFragment {
	
	/* Constants */
	
	/** LOG_TAG. */
	private static final String LOG_TAG = "DietAssiSettingsFragment";
	
	/* Member variables */
	
	private MenuProvider menuProvider;
	
	/* Methods from parent */
	
	@Override
	public void onResume() {
		// Registration here pairs with removal in onStop. The immediate dataChanged call fills the
		// page without waiting for a change notice.
		super.onResume();
		final DietAssiActivity activity = (DietAssiActivity) getActivity();
		if (activity != null) {
			activity.addDataChangeListener(this);
		}
		this.dataChanged();
	}

	@Override
	public void onStop() {
		final DietAssiActivity activity = (DietAssiActivity) this.getActivity();
		if (activity != null) {
			activity.removeDataChangeListener(this);
		}
		super.onStop();
	}

	@Override
	@SuppressLint("SetTextI18n")
	public void dataChanged() {
		final DietAssiActivity activity = (DietAssiActivity) getActivity();
		// Leaves the fields untouched if the activity is gone or finishing, the view is not
		// created yet, or any of the seven text views is missing.
		if ((activity == null) || activity.isFinishing()) {
			return;
		}
		final View v = getFragmentView();
		if (v == null) {
			return;
		}
		final TextView normalWeightEditText = v.findViewById(R.id.normalWeightEditText);
		final TextView normalWeightUnitTextView =
				v.findViewById(R.id.normalWeightUnitTextView);
		final TextView startWeightEditText = v.findViewById(R.id.startWeightEditText);
		final TextView startWeightUnitTextView =
				v.findViewById(R.id.startWeightUnitTextView);
		final TextView targetWeightEditText = v.findViewById(R.id.targetWeightEditText);
		final TextView targetWeightUnitTextView =
				v.findViewById(R.id.targetWeightUnitTextView);
		final TextView startDateTextView = v.findViewById(R.id.startDateTextView);
		if ((normalWeightEditText == null) || (normalWeightUnitTextView == null)
				|| (startWeightEditText == null) || (startWeightUnitTextView == null)
				|| (targetWeightEditText == null) || (targetWeightUnitTextView == null)
				|| (startDateTextView == null)) {
			return;
		}
		final CcnfPreferences preferences = activity.getAppContext().getPreferences();
		UnitSystem unitSystem = preferences.getUnitSystem(activity);
		final WeightUnit unit;
		// Only the metric system gives kilograms; every other unit system shows pounds.
		if (UnitSystem.METRIC.equals(unitSystem)) {
			unit = WeightUnit.KILOGRAM;
		} else {
			unit = WeightUnit.POUND;
		}
		final double heightCm = preferences.getHeightCm(activity);
		final DateNoTime startDate = activity.getStartDate();
		final ShortDateWithDayOfWeekFormat dwf = new ShortDateWithDayOfWeekFormat(activity);
		// Two leading spaces indent the date, matching the padding in the normal weight text.
		startDateTextView.setText("  " + dwf.format(startDate.toDate(), false));
		// normal weight range: BMI 20 to 25 for the user's height
		final StringBuilder builder = new StringBuilder();
		final double heightM = heightCm / 100.0;
		// The normal range is BMI 20 to 25. For 180 cm, heightM is 1.8, giving 20 × 3.24 = 64.8 kg
		// and 25 × 3.24 = 81.0 kg before conversion. A height of zero or less leaves the text
		// empty.
		if (heightM > 0) {
			builder.append("  ");
			final double weightKgBottom = 20.0 * heightM * heightM;
			final double weightBottom =
					UnitConverter.convertWeight(weightKgBottom, WeightUnit.KILOGRAM, unit);
			final String weightBottomStr = DecimalUtils.format(weightBottom, 1, false);
			builder.append(weightBottomStr);
			builder.append(' ');
			builder.append(activity.getString(R.string.diet_settings_weight_normal_to));
			builder.append(' ');
			final double weightKgTop = 25.0 * heightM * heightM;
			final double weightTop =
					UnitConverter.convertWeight(weightKgTop, WeightUnit.KILOGRAM, unit);
			final String weightTopStr = DecimalUtils.format(weightTop, 1, false);
			builder.append(weightTopStr);
		}
		final IDataAccessCallback<BodyWeight> afterLoadOfWeightInfo =
				new IDataAccessCallback<BodyWeight>() {
					@Override
					public boolean callOnSuccessFromUiThread() {
						return true;
					}

					@Override
					public void onFailure(final IDataAccessError error) {
						// Load errors are handed to the activity; a cancelled load leaves the
						// fields as they were.
						activity.handleDataAccessError(error);
					}

					@Override
					public void onSuccess(final BodyWeight data) {
						// A missing stored weight yields -1, and any weight of zero or less shows
						// as an empty field; the target weight follows the same rule.
						final double startWeightKg = (data == null) ? -1.0 : data.getWeightKg();
						final String startWeightStr;
						if (startWeightKg > 0.0) {
							final double startWeight =
									UnitConverter.convertWeight(startWeightKg,
											WeightUnit.KILOGRAM, unit); 
							startWeightStr = DecimalUtils.format(startWeight, 1, false);
						} else {
							startWeightStr = "";
						}
						final double targetWeightKg = activity.getTargetWeightKg();
						final String targetWeightStr;
						if (targetWeightKg > 0.0) {
							final double targetWeight =
									UnitConverter.convertWeight(targetWeightKg,
											WeightUnit.KILOGRAM, unit);
							targetWeightStr = DecimalUtils.format(targetWeight, 1, false);
						} else {
							targetWeightStr = "";
						}
						// All fields, including the normal range built earlier, are written only
						// here, so they change together once the start weight is known. The menu
						// is then invalidated so that onPrepareMenu runs again.
						normalWeightEditText.setText(builder.toString());
						normalWeightUnitTextView.setText(unit.toString());
						startWeightEditText.setText(startWeightStr);
						startWeightUnitTextView.setText(unit.toString());
						targetWeightEditText.setText(targetWeightStr);
						targetWeightUnitTextView.setText(unit.toString());
						activity.invalidateOptionsMenu();
					}

					@Override
					public void onCancelled() {
						// Do nothing
					}
				};
		// A positive start weight held by the activity skips the loader. It is wrapped in a
		// BodyWeight for the start date and handed to the callback on the main thread, either
		// directly or by posting to the main looper. Otherwise the weight is loaded for the start
		// date and the loader calls back.
		final double startWeightKg = activity.getStartWeightKg();
		if (startWeightKg <= 0.0) {
			BodyWeightLoader.getWeightByDate(activity, activity.getAppContext().getDataAccess(),
					afterLoadOfWeightInfo, startDate, true);
		} else {
			final BodyWeight bw = new BodyWeight();
			bw.setDate(startDate);
			bw.setWeightKg(startWeightKg);
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				afterLoadOfWeightInfo.onSuccess(bw);
			} else {
				new Handler(Looper.getMainLooper())
						.post(() -> afterLoadOfWeightInfo.onSuccess(bw));
			}
		}
	}
	
	/* Customized implementation of Fragment */
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final DietAssiActivity activity = (DietAssiActivity) getActivity();
		if ((activity == null) || activity.isFinishing()) {
			return null;
		}
		devLog(LOG_TAG, "onCreateView");
		// The provider is kept in a field so that removeMenuProvider can detach the same instance
		// later.
		activity.registerFragment(this);
		final View ret = inflater.inflate(R.layout.diet_settings_fragment, container, false);
		setFragmentView(ret);
		activity.addMenuProvider(this.menuProvider = new MenuProvider() {
		
			@Override
			public void onCreateMenu(final Menu menu,
					final MenuInflater menuInflater) {
				menuInflater.inflate(R.menu.diet_settings, menu);
			}
		
			@Override
			public boolean onMenuItemSelected(final MenuItem menuItem) {
				if (activity.isFinishing()) {
					return false;
				}
				final int itemId = menuItem.getItemId();
				// Only the next button is handled, by calling pressedSettingsNextButton; any other
				// item returns false.
				if (itemId == R.id.nextButton) {
					activity.pressedSettingsNextButton();
					return true;
				}
				return false;
			}
		
			@Override
			public void onPrepareMenu(final Menu menu) {
				if (activity.isFinishing()) {
					return;
				}
				// The next button shows only when the navigation drawer is closed and the pager is
				// on the settings step.
				final boolean menuDisabled = activity.isNavDrawerOpen();
				final boolean visible = ((activity.getViewPagerIndex()) == DietAssiActivity.Steps.SETTINGS.getIndex());
				final MenuItem nextButton = menu.findItem(R.id.nextButton);
				if (nextButton != null) {
					nextButton.setVisible(!menuDisabled && visible);
				}
				MenuProvider.super.onPrepareMenu(menu);
			}
		});
		return ret;
	}
	
	@Override
	protected String getAdMobUnitId() {
		return null;
	}
	
	@Override
	protected boolean supportsAds() {
		return false;
	}
	
	/* Methods from IMenuProviderFragment */
	
	@Override
	public void removeMenuProvider() {
		// The field is cleared even when the activity is gone or finishing and removal is skipped,
		// so later calls do nothing.
		if (this.menuProvider != null) {
			final DietAssiActivity activity = (DietAssiActivity) getActivity();
			if ((activity != null) && !activity.isFinishing()) {
				activity.removeMenuProvider(this.menuProvider);
			}
			this.menuProvider = null;
		}
	}
}
