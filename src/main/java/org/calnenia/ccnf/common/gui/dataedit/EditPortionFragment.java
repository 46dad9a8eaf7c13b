/*
 * Lets the user edit a Portion of a Food hosted by EditPortionActivity: a portion factor, a
 * portion unit chosen from predefined or custom units, and an amount entered in a weight, volume
 * or energy unit. While resumed, the fragment listens to the activity for loading, portion and
 * custom-unit events, and to preferences for unit changes. onLoadingChanged fills the views from
 * the activity's Portion and Food, and onPortionChosen reads them back into a Portion. The two
 * spinner adapters are built lazily under stateLock, and a null portionUnitAdapter marks that they
 * still need building. Amounts stay in grams or milliliters on the Portion and are converted only
 * for display and entry.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import datetime.LoadingListener;

import app.ui.callbacks.CancelListener;
import app.ui.callbacks.PortionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ads.HouseAdConfig;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.android.common.widget.LocalizedNumberDecimalEditText;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.AdMobBannerCategories;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.util.InHouseAdConfig;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.data.PredefinedPortionUnit;
import org.calnenia.ccnf.common.io.data.VolumeUnit;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.EnergyUnit;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;

import app.dataload.DecimalUtils;
import app.dataload.UnitConverter;

import tasks.ViewRefreshTask;

/**
 * Fragment to edit a {@link Portion} by entering a portion factor, a
 * predefined {@link PredefinedPortionUnit} or a custom unit, and an amount.
 * 
 */
public class EditPortionFragment extends AbstractCalneNiaFragment implements LoadingListener, PortionListener,
		CancelListener, OnSharedPreferenceChangeListener {

	/**
	 * Log tag used for lifecycle and error messages.
	 */
	private static final String DEFAULT_TAG = "EditPortionFragment";

	/**
	 * Entry of the amount unit spinner, wrapping a weight unit, a volume unit or a free text;
	 * populateAmountUnits uses the text form for the energy unit entry.
	 */
	private static class AmountUnitItem extends UnitChoice {

		/**
		 * Label of the text entry; null for the weight and volume entries.
		 */
		private final String customText;

		AmountUnitItem(final Context context, final WeightUnit weightUnit) {
			super(context, weightUnit);
			this.customText = null;
		}

		AmountUnitItem(final Context context, final VolumeUnit volumeUnit) {
			super(context, volumeUnit);
			this.customText = null;
		}

		/**
		 * Rejects null so that a text entry always carries a label and can be told apart by its
		 * non-null customText.
		 */
		AmountUnitItem(final Context context, final String simpleString) {
			super(context);
			if (simpleString == null) {
				throw new IllegalArgumentException("simpleString was null");
			}
			this.customText = simpleString;
		}

		String getCustomText() {
			return this.customText;
		}

		@Override
		public boolean equals(Object obj) {
			// Adds a customText comparison on top of the superclass equality, so
			// ArrayAdapter.getPosition in showAmount finds the entry that matches a given item.
			if (!super.equals(obj)) {
				return false;
			}
			AmountUnitItem other = (AmountUnitItem) obj;
			if (!Objects.equals(this.customText, other.customText)) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			// Combines the superclass hash with customText using the usual multiplier of 31,
			// keeping hashCode consistent with equals.
			return super.hashCode() * 31 + (this.customText == null ? 0 : this.customText.hashCode());
		}

		@Override
		public String toString() {
			// ArrayAdapter displays items through toString, so the text entry shows its label
			// while unit entries keep the superclass label.
			return this.customText == null ? super.toString() : this.customText;
		}

	}

	/**
	 * Static, so one lock is shared by every instance of this fragment; it serialises building and
	 * reading the two adapters in onLoadingChanged, onCancel, onSharedPreferenceChanged and
	 * refreshAmountView.
	 */
	private static final Object stateLock = new Object();

	/**
	 * Portion unit choices. This is null until populatePortionUnits runs and is set back to null
	 * by onDestroyView and onCancel, which makes the next onLoadingChanged or refreshAmountView
	 * rebuild both lists and rewire the spinner and button listeners.
	 */
	private ArrayAdapter portionUnitAdapter;

	/**
	 * Amount unit choices, rebuilt by populateAmountUnits whenever the unit system or energy unit
	 * changes.
	 */
	private ArrayAdapter amountUnitAdapter;

	/**
	 * Position of the selected amount unit in amountUnitAdapter, saved under "indexAmountUnit" and
	 * restored in onCreateView. It is positional, so it refers to whatever entry the current list
	 * holds at that position.
	 */
	private int amountUnitIndex;

	/**
	 * Cached from preferences in onCreateView and onSharedPreferenceChanged; it labels the energy
	 * entry and drives the conversion to and from kilocalories.
	 */
	private EnergyUnit energyUnit;

	/**
	 * Cached the same way; decides whether ounce units are offered in populateAmountUnits.
	 */
	private UnitSystem unitSystem;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Without a live activity, no view is created and null is returned, so later callbacks see
		// a null fragment view and return early.
		final EditPortionActivity target = getEditActivity();
		if ((target != null) && (!target.isFinishing())) {
			devLog(DEFAULT_TAG, "onCreateView");
			if (savedInstanceState != null) {
				// Restores the amount unit position before the lists are built;
				// populateAmountUnits resets it if the new list is shorter.
				this.amountUnitIndex = savedInstanceState.getInt("indexAmountUnit", 0);
			}
			final CcnfPreferences preferences = target.getAppContext().getPreferences();
			this.energyUnit = preferences.getEnergyUnit(target);
			this.unitSystem = preferences.getUnitSystem(target);
			// set fragment view
			final View fragmentView = inflater.inflate(R.layout.edit_portion_fragment, container, false);
			setFragmentView(fragmentView);
			// Hide new unit button for world edition
			if (CcnfEdition.WORLD.equals(target.getAppContext().getEdition())) {
				final ImageButton newUnitButton = fragmentView.findViewById(R.id.newPortionUnitButton);
				if (newUnitButton != null) {
					newUnitButton.setVisibility(View.INVISIBLE);
				}
			}
			return fragmentView;
		} else {
			return null;
		}
	}

	@Override
	public void onDestroyView() {
		// Dropping the adapters means a recreated view gets fresh lists bound to its own spinners.
		this.amountUnitAdapter = null;
		this.portionUnitAdapter = null;
		final AbstractCalneNiaActivity activity = getEditActivity();
		if (activity != null) {
			final ICcnfAppContext context = (ICcnfAppContext) activity.getAppContext();
			// Unregisters the preference listener as well, so no registration remains once the
			// view is gone.
			context.getPreferences().unregisterOnSharedPreferenceChangeListener(activity, this);
		}
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		EditPortionActivity activity = getEditActivity();
		if (activity != null) {
			// Registered on every resume and removed in onStop, so the fragment reacts to activity
			// events only while started; the preference listener follows the same pairing.
			activity.addLoadingListener(this);
			activity.addPortionListener(this);
			activity.addCustomUnitListener(this);
			final ICcnfAppContext ctx = activity.getAppContext();
			ctx.getPreferences().registerOnSharedPreferenceChangeListener(activity, this);
		}
	}

	@Override
	public void onStop() {
		EditPortionActivity activity = getEditActivity();
		if (activity != null) {
			activity.removeLoadingListener(this);
			activity.removePortionListener(this);
			activity.removeCustomUnitListener(this);
			final ICcnfAppContext ctx = activity.getAppContext();
			ctx.getPreferences().unregisterOnSharedPreferenceChangeListener(activity, this);
		}
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		// Only the amount unit position is saved; the other fields are read again from the
		// activity and preferences.
		savedInstanceState.putInt("indexAmountUnit", this.amountUnitIndex);
		super.onSaveInstanceState(savedInstanceState);
	}

	private EditPortionActivity getEditActivity() {
		// The cast expects the host to be EditPortionActivity; getActivity returns null while the
		// fragment is detached.
		return (EditPortionActivity) getActivity();
	}

	private int getMainLayoutId() {
		return R.id.mainLayout;
	}

	/**
	 * Fills the views with the data of the edited {@link Portion} and its
	 * {@link Food}.
	 */
	@Override
	public final void onLoadingChanged(boolean loading) {
		// Works only with a view, a live activity, a loaded food and a portion; a missing portion
		// is logged and nothing is shown.
		final View fragmentView = getFragmentView();
		if (fragmentView != null) {
			final EditPortionActivity target = getEditActivity();
			if ((target != null) && (!target.isFinishing())) {
				final Food food = target.getFood();
				if (food != null) {
					Portion portion = target.getPortion();
					if (portion == null) {
						Log.e(DEFAULT_TAG, "Portion was null");
					} else {
						synchronized (stateLock) {
							// The first call after view creation builds both lists and wires the
							// new-unit button and the amount spinner listener; later calls only
							// refresh the shown values.
							if (this.portionUnitAdapter == null) {
								populatePortionUnits(portion);
								populateAmountUnits();
								setupNewUnitButton();
								setupAmountUnitListener();
							}
							setTextViewText(R.id.nameTextView, food.getName());
							setPortionFactorText(R.id.portionFactorEditText, portion.getPortionFactor());
							selectPortionUnit(R.id.portionUnitSpinner, portion);
							// Falls back to the first entry, index 0, when no item comes back for
							// the stored position.
							AmountUnitItem amountUnit = (AmountUnitItem) this.amountUnitAdapter
									.getItem(this.amountUnitIndex);
							if (amountUnit == null) {
								this.amountUnitIndex = 0;
								amountUnit = (AmountUnitItem) this.amountUnitAdapter.getItem(0);
							}
							if (amountUnit != null) {
								showAmount(R.id.amountEditText, R.id.amountUnitSpinner, portion, food, amountUnit);
							}
						}
						// Asks the activity to rebuild its options menu after the views changed.
						target.invalidateOptionsMenu();
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the portion unit choices and selects the unit of the edited
	 * {@link Portion}.
	 */
	@Override
	public void onCancel() {
		// This listener is registered through addCustomUnitListener in onResume.
		EditPortionActivity activity = getEditActivity();
		if ((activity != null) && (!activity.isFinishing())) {
			synchronized (stateLock) {
				// Clearing the adapter first, under the lock, forces the portion list to be
				// rebuilt from the activity's current portion and custom units.
				this.portionUnitAdapter = null;
			}
			final View fragmentView = getFragmentView();
			if (fragmentView != null) {
				final Portion portion = activity.getPortion();
				if (portion == null) {
					Log.e(DEFAULT_TAG, "Portion was null");
				} else {
					synchronized (stateLock) {
						populatePortionUnits(portion);
						// The amount list is kept when it is already built, so the selected amount
						// unit survives; it is built here only if the view has none yet.
						if (this.amountUnitAdapter == null) {
							populateAmountUnits();
							setupNewUnitButton();
							setupAmountUnitListener();
						}
						selectPortionUnit(R.id.portionUnitSpinner, portion);
					}
					activity.invalidateOptionsMenu();
				}
			}
		}

	}

	/**
	 * Writes the entered values into the given {@link Portion}.
	 * 
	 * @param chosen
	 *            the {@link Portion} to fill
	 * @throws IllegalArgumentException
	 *             the first error found if an entered value is invalid
	 */
	@Override
	public void onPortionChosen(final Portion chosen) {
		EditPortionActivity activity = getEditActivity();
		if ((activity != null) && (!activity.isFinishing())) {
			// A null target is a caller error and fails at once, unlike the field errors collected
			// below.
			if (chosen == null) {
				throw new IllegalArgumentException("portion was null");
			}
			// Without a view there is nothing to read, so the portion is left unchanged.
			if (getFragmentView() == null) {
				return;
			}
			// The three steps below (factor, portion unit, amount) each run even if an earlier one
			// failed, so valid fields are still written. Only the first error is kept and thrown
			// at the end.
			IllegalArgumentException firstException = null;
			try {
				// An empty field yields 0 here, so the factor setter decides whether 0 is
				// accepted.
				double portionFactor = getDoubleAndConvert(R.id.portionFactorEditText, R.string.edit_portion_portionfactor, R.string.edit_portion_error_portionfactor);
				try {
					chosen.setPortionFactor(portionFactor);
				} catch (IllegalArgumentException ex) {
					// Wraps the setter's rejection in the localized factor message, keeping the
					// setter's exception as the cause.
					firstException = new IllegalArgumentException(getString(R.string.edit_portion_error_portionfactor),
							ex);
				}
			} catch (IllegalArgumentException ex) {
				firstException = ex;
			}
			try {
				PortionChoice portionUnitChoice = ((PortionChoice) ((Spinner) findViewById(R.id.portionUnitSpinner))
						.getSelectedItem());
				if (portionUnitChoice == null) {
					throw new IllegalArgumentException(getString(R.string.edit_portion_error_portionunit));
				}
				PredefinedPortionUnit portionUnit = portionUnitChoice.getPortionUnit();
				String customUnit = portionUnitChoice.getName();
				// A choice without a predefined unit, or with UNDEFINED, stands for a custom unit
				// named by getName; the portion then carries UNDEFINED plus that name.
				if ((portionUnit == null) || PredefinedPortionUnit.UNDEFINED.equals(portionUnit)) {
					if (customUnit != null) {
						chosen.setPredefinedPortionUnit(PredefinedPortionUnit.UNDEFINED);
						chosen.setCustomUnit(customUnit);
					} else {
						if (firstException == null) {
							firstException = new IllegalArgumentException(
									getString(R.string.edit_portion_error_portionunit));
						}
					}
				} else {
					chosen.setPredefinedPortionUnit(portionUnit);
					// Choosing a predefined unit clears any custom name left from an earlier
					// custom choice.
					chosen.setCustomUnit(null);
				}
			} catch (IllegalArgumentException ex) {
				if (firstException == null) {
					firstException = ex;
				}
			}
			try {
				AmountUnitItem amountUnitChoice = ((AmountUnitItem) ((Spinner) findViewById(R.id.amountUnitSpinner))
						.getSelectedItem());
				if (amountUnitChoice == null) {
					throw new IllegalArgumentException(getString(R.string.edit_portion_error_amountunit));
				}
				final WeightUnit weightUnit = amountUnitChoice.getWeightUnit();
				final VolumeUnit volumeUnit = amountUnitChoice.getVolumeUnit();
				final String customText = amountUnitChoice.getCustomText();
				double amount;
				// Weight and volume entries are converted by UnitConverter into grams or
				// milliliters before storing; for example, an entry made with OUNCE selected is
				// stored in grams.
				if (weightUnit != null) {
					amount = getDoubleAndConvert(R.id.amountEditText, R.string.edit_portion_amount, R.string.edit_error_weight);
					amount = UnitConverter.convertWeight(amount, weightUnit, WeightUnit.GRAM);
				} else if (volumeUnit != null) {
					amount = getDoubleAndConvert(R.id.amountEditText, R.string.edit_portion_amount, R.string.edit_error_volume);
					amount = UnitConverter.convertVolume(amount, volumeUnit, VolumeUnit.MILLILITER);
				} else if (customText != null) {
					Food food = activity.getFood();
					double energy;
					if (food == null) {
						// Without a food, a base of 100 is assumed, so the entered energy in
						// kilocalories is stored unchanged as the amount.
						energy = 100.0;
					} else {
						energy = food.getValue(FoodValueIndices.INDEX_ENERGY);
					}
					// With zero or negative energy on the food, energy cannot be turned into an
					// amount, so this is reported as an amount error.
					if (energy <= 0) {
						throw new IllegalArgumentException(getString(R.string.display_text_energy) + " " + getString(R.string.edit_portion_error_amount));
					} else {
						amount = getDoubleAndConvert(R.id.amountEditText, R.string.display_text_energy, R.string.edit_portion_error_amount);
						// Entered energy is converted to kilocalories and scaled by the food's
						// energy per 100: with 250 kcal per 100 and 125 kcal entered, 125 × 100 /
						// 250 = 50 is stored.
						amount = UnitConverter.convertEnergy(amount, this.energyUnit, EnergyUnit.KCAL) * 100.0 / energy;
					}
				} else {
					throw new IllegalArgumentException(getString(R.string.edit_portion_error_amountunit));
				}
				try {
					// The same setter takes grams, milliliters or the energy-derived amount; its
					// rejection becomes an amount error unless an earlier error is already kept.
					chosen.setWeightOrVolume(amount);
				} catch (IllegalArgumentException ex) {
					if (firstException == null) {
						firstException = new IllegalArgumentException(getString(R.string.edit_portion_error_amount),
								ex);
					}
				}
			} catch (IllegalArgumentException ex) {
				if (firstException == null) {
					firstException = ex;
				}
			}
			// Throws only after every field was tried, so valid values are already on the portion
			// when the caller gets the first message.
			if (firstException != null) {
				throw firstException;
			}
		}
	}

	@Override
	protected String getAdMobUnitId() {
		final EditPortionActivity target = getEditActivity();
		if ((target != null) && (!target.isFinishing())) {
			// Picks the ad unit of the food category; returns null without a live activity.
			return target.getAppContext().getAdMobBannerUnitIdForCategory(target, AdMobBannerCategories.FOOD);
		} else {
			return null;
		}
	}

	@Override
	protected boolean supportsAds() {
		return true;
	}

	@Override
	protected HouseAdConfig getImageViewForHouseAdConfig() {
		return new InHouseAdConfig(getEditActivity());
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		final EditPortionActivity target = getEditActivity();
		if ((target != null) && (!target.isFinishing())) {
			// A null key is handled like a change to every setting; keys other than the unit
			// system and energy unit are ignored.
			if ((key == null)
					|| ("unitsystem2".equals(key)) || ("energyunit".equals(key))) {
				final CcnfPreferences preferences = target.getAppContext().getPreferences();
				this.energyUnit = preferences.getEnergyUnit(target);
				this.unitSystem = preferences.getUnitSystem(target);
				synchronized (stateLock) {
					// Rebuilds the amount unit list for the new unit system and energy unit.
					if (this.amountUnitAdapter != null) {
						// When the lists are not built yet, the next onLoadingChanged builds them
						// with the settings cached just above.
						populateAmountUnits();
					}
				}
				// Redraws all fields so the amount appears in the newly chosen units.
				onLoadingChanged(true);
			}
		}
	}

	private void showAmount(final int amountEditTextId, final int amountUnitSpinnerId, final Portion portion,
			final Food food, final AmountUnitItem amountUnit) {
		// Display amount value
		final String amountString;
		// The portion holds grams or milliliters; this converts them back into the selected unit,
		// the inverse of the conversion in onPortionChosen.
		final WeightUnit weightUnit = amountUnit.getWeightUnit();
		final VolumeUnit volumeUnit = amountUnit.getVolumeUnit();
		if (weightUnit != null) {
			final double amount = UnitConverter.convertWeight(portion.getWeightOrVolume(), WeightUnit.GRAM, weightUnit);
			// A zero or negative amount shows an empty field instead of 0, and onPortionChosen
			// reads an empty field back as 0.
			if (amount <= 0) {
				amountString = "";
			} else {
				amountString = DecimalUtils.format(amount, 2, true);
			}
		} else if (volumeUnit != null) {
			final double amount = UnitConverter.convertVolume(portion.getWeightOrVolume(), VolumeUnit.MILLILITER,
					volumeUnit);
			if (amount <= 0) {
				amountString = "";
			} else {
				amountString = DecimalUtils.format(amount, 2, true);
			}
		} else {
			// For the energy entry, energy per 100 is multiplied by the stored amount and divided
			// by 100, then converted from kilocalories: 250 per 100 with 80 stored gives 250 × 80
			// / 100 = 200, shown without decimals.
			double energy = food.getValue(FoodValueIndices.INDEX_ENERGY);
			energy = energy * portion.getWeightOrVolume() / 100.0;
			energy = UnitConverter.convertEnergy(energy, EnergyUnit.KCAL, this.energyUnit);
			if (energy <= 0) {
				amountString = "";
			} else {
				amountString = DecimalUtils.format(energy, 0, false);
			}
		}
		((EditText) findViewById(amountEditTextId)).setText("");
		((EditText) findViewById(amountEditTextId)).append(amountString);
		// Select spinner item
		Spinner amountUnitSpinner = findViewById(amountUnitSpinnerId);
		// Finds the entry through AmountUnitItem.equals. The selection changes only when it
		// differs, because a change fires the amount spinner listener, which calls
		// refreshAmountView and so showAmount again.
		int position = this.amountUnitAdapter.getPosition(amountUnit);
		if (position != amountUnitSpinner.getSelectedItemPosition()) {
			amountUnitSpinner.setSelection(position);
		}
		// Update layout
		new ViewRefreshTask().execute((View) findViewById(getMainLayoutId()));
	}

	private void setTextViewText(final int textViewId, final String name) {
		// A null name is rejected rather than shown as empty text.
		if (name == null) {
			throw new IllegalArgumentException("name was null");
		}
		((TextView) findViewById(textViewId)).setText(name);
	}

	private void setPortionFactorText(final int editTextId, double portionFactor) {
		// Shown with two decimals; clearing the field and then appending replaces any typed text.
		final String portionFactorString = DecimalUtils.format(portionFactor, 2, true);
		((EditText) findViewById(editTextId)).setText("");
		((EditText) findViewById(editTextId)).append(portionFactorString);
	}

	private void selectPortionUnit(final int portionUnitSpinnerId, final Portion portion) {
		if (portion == null) {
			throw new IllegalArgumentException("portion was null");
		}
		// A custom unit is matched only when the portion is UNDEFINED and has a name; otherwise
		// the predefined unit itself is looked up, UNDEFINED included.
		PredefinedPortionUnit newPortionUnit = portion.getPredefinedPortionUnit();
		final PortionChoice newChoice;
		if (PredefinedPortionUnit.UNDEFINED.equals(newPortionUnit) && (portion.getCustomUnit() != null)) {
			newChoice = new PortionChoice(portion.getCustomUnit());
		} else {
			newChoice = new PortionChoice(newPortionUnit);
		}
		// getPosition finds the entry through PortionChoice equality, so the adapter must already
		// contain it; populatePortionUnits adds the portion's own custom name and its SMALL or
		// HUGE variant for this reason.
		final int newPosition = this.portionUnitAdapter.getPosition(newChoice);
		((Spinner) findViewById(portionUnitSpinnerId)).setSelection(newPosition);
		new ViewRefreshTask().execute((View) findViewById(getMainLayoutId()));
	}

	/**
	 * Builds the amount unit list from the food's amount type and the unit system. Milliliter
	 * foods get a fluid ounce for imperial or US, then milliliters; other foods get ounces for
	 * imperial or US, then grams. The energy entry always comes last, so a metric solid food gives
	 * gram and energy, and a US drink gives US fluid ounce, milliliter and energy.
	 */
	private void populateAmountUnits() {
		final EditPortionActivity target = getEditActivity();
		if ((target != null) && (!target.isFinishing())) {
			final View fragmentView = getFragmentView();
			if (fragmentView != null) {
				final Food food = target.getFood();
				if (food != null) {
					List<AmountUnitItem> amountUnits = new ArrayList<AmountUnitItem>();
					final AmountType amountType = food.getAmountType();
					if (AmountType.MILLILITERS.equals(amountType)) {
						if (UnitSystem.IMPERIAL.equals(this.unitSystem)) {
							amountUnits.add(new AmountUnitItem(target, VolumeUnit.IM_FLUID_OUNCE));
						} else if (UnitSystem.US.equals(this.unitSystem)) {
							amountUnits.add(new AmountUnitItem(target, VolumeUnit.US_FLUID_OUNCE));
						}
						amountUnits.add(new AmountUnitItem(target, VolumeUnit.MILLILITER));
					} else {
						if (UnitSystem.IMPERIAL.equals(this.unitSystem) || UnitSystem.US.equals(this.unitSystem)) {
							amountUnits.add(new AmountUnitItem(target, WeightUnit.OUNCE));
						}
						amountUnits.add(new AmountUnitItem(target, WeightUnit.GRAM));
					}
					// The energy entry is labelled with the energy unit's text, so a change of
					// energy unit requires rebuilding this list.
					amountUnits.add(new AmountUnitItem(target, this.energyUnit.toString()));
					final AmountUnitItem[] amountUnitArray = new AmountUnitItem[amountUnits.size()];
					amountUnits.toArray(amountUnitArray);
					this.amountUnitAdapter = new ArrayAdapter<AmountUnitItem>(target,
							android.R.layout.simple_spinner_item, amountUnitArray);
					this.amountUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					final Spinner chooseAmountUnitSpinner = fragmentView
							.findViewById(R.id.amountUnitSpinner);
					chooseAmountUnitSpinner.setAdapter(this.amountUnitAdapter);
					// Resets a stored position past the end: index 2 from a three-entry list
					// becomes 0 when the new list has two entries.
					if (this.amountUnitIndex >= amountUnitArray.length) {
						this.amountUnitIndex = 0;
					}
					// Once the listener is wired, this selection may reach onItemSelected and
					// update amountUnitIndex again.
					chooseAmountUnitSpinner.setSelection(this.amountUnitIndex);
					new ViewRefreshTask().execute((View) fragmentView.findViewById(getMainLayoutId()));
				}
			}
		}
	}

	/**
	 * Custom units come first, then predefined units. Regular sizes and units without sizes are
	 * always offered, while each SMALL or HUGE size appears only when the edited portion already
	 * uses it, so an existing choice stays selectable without listing every size.
	 */
	private void populatePortionUnits(final Portion portion) {
		final EditPortionActivity target = getEditActivity();
		if ((target != null) && (!target.isFinishing())) {
			final View fragmentView = getFragmentView();
			if (fragmentView != null) {
				List<String> customUnits = target.getCustomUnits();
				String selectedUnit = portion.getCustomUnit();
				// A custom name used by the portion but absent from the activity's list is
				// appended to the list returned by getCustomUnits, so selectPortionUnit can find
				// it.
				if ((selectedUnit != null)
						&& PredefinedPortionUnit.UNDEFINED.equals(portion.getPredefinedPortionUnit())
						&& !customUnits.contains(selectedUnit)) {
					customUnits.add(selectedUnit);
				}
				List<PortionChoice> portionUnits = new ArrayList<PortionChoice>();
				for (String unit : customUnits) {
					portionUnits.add(new PortionChoice(unit));
				}
				if (PredefinedPortionUnit.SERVING_SMALL.equals(portion.getPredefinedPortionUnit())) {
					portionUnits.add(new PortionChoice(PredefinedPortionUnit.SERVING_SMALL));
				}
				portionUnits.add(new PortionChoice(PredefinedPortionUnit.SERVING_REGULAR));
				if (PredefinedPortionUnit.SERVING_HUGE.equals(portion.getPredefinedPortionUnit())) {
					portionUnits.add(new PortionChoice(PredefinedPortionUnit.SERVING_HUGE));
				}
				if (PredefinedPortionUnit.PIECE_SMALL.equals(portion.getPredefinedPortionUnit())) {
					portionUnits.add(new PortionChoice(PredefinedPortionUnit.PIECE_SMALL));
				}
				portionUnits.add(new PortionChoice(PredefinedPortionUnit.PIECE_REGULAR));
				if (PredefinedPortionUnit.PIECE_HUGE.equals(portion.getPredefinedPortionUnit())) {
					portionUnits.add(new PortionChoice(PredefinedPortionUnit.PIECE_HUGE));
				}
				if (PredefinedPortionUnit.PLATE_SMALL.equals(portion.getPredefinedPortionUnit())) {
					portionUnits.add(new PortionChoice(PredefinedPortionUnit.PLATE_SMALL));
				}
				portionUnits.add(new PortionChoice(PredefinedPortionUnit.PLATE_REGULAR));
				if (PredefinedPortionUnit.PLATE_HUGE.equals(portion.getPredefinedPortionUnit())) {
					portionUnits.add(new PortionChoice(PredefinedPortionUnit.PLATE_HUGE));
				}
				if (PredefinedPortionUnit.SLICE_SMALL.equals(portion.getPredefinedPortionUnit())) {
					portionUnits.add(new PortionChoice(PredefinedPortionUnit.SLICE_SMALL));
				}
				portionUnits.add(new PortionChoice(PredefinedPortionUnit.SLICE_REGULAR));
				if (PredefinedPortionUnit.SLICE_HUGE.equals(portion.getPredefinedPortionUnit())) {
					portionUnits.add(new PortionChoice(PredefinedPortionUnit.SLICE_HUGE));
				}
				if (PredefinedPortionUnit.CUP_SMALL.equals(portion.getPredefinedPortionUnit())) {
					portionUnits.add(new PortionChoice(PredefinedPortionUnit.CUP_SMALL));
				}
				portionUnits.add(new PortionChoice(PredefinedPortionUnit.CUP_REGULAR));
				if (PredefinedPortionUnit.CUP_HUGE.equals(portion.getPredefinedPortionUnit())) {
					portionUnits.add(new PortionChoice(PredefinedPortionUnit.CUP_HUGE));
				}
				if (PredefinedPortionUnit.GLASS_SMALL.equals(portion.getPredefinedPortionUnit())) {
					portionUnits.add(new PortionChoice(PredefinedPortionUnit.GLASS_SMALL));
				}
				portionUnits.add(new PortionChoice(PredefinedPortionUnit.GLASS_REGULAR));
				if (PredefinedPortionUnit.GLASS_HUGE.equals(portion.getPredefinedPortionUnit())) {
					portionUnits.add(new PortionChoice(PredefinedPortionUnit.GLASS_HUGE));
				}
				if (PredefinedPortionUnit.BOTTLE_SMALL.equals(portion.getPredefinedPortionUnit())) {
					portionUnits.add(new PortionChoice(PredefinedPortionUnit.BOTTLE_SMALL));
				}
				portionUnits.add(new PortionChoice(PredefinedPortionUnit.BOTTLE_REGULAR));
				if (PredefinedPortionUnit.BOTTLE_HUGE.equals(portion.getPredefinedPortionUnit())) {
					portionUnits.add(new PortionChoice(PredefinedPortionUnit.BOTTLE_HUGE));
				}
				if (PredefinedPortionUnit.CAN_SMALL.equals(portion.getPredefinedPortionUnit())) {
					portionUnits.add(new PortionChoice(PredefinedPortionUnit.CAN_SMALL));
				}
				portionUnits.add(new PortionChoice(PredefinedPortionUnit.CAN_REGULAR));
				if (PredefinedPortionUnit.CAN_HUGE.equals(portion.getPredefinedPortionUnit())) {
					portionUnits.add(new PortionChoice(PredefinedPortionUnit.CAN_HUGE));
				}
				// Units without size variants are always offered, in this fixed order.
				portionUnits.add(new PortionChoice(PredefinedPortionUnit.TABLESPOON));
				portionUnits.add(new PortionChoice(PredefinedPortionUnit.TEASPOON));
				portionUnits.add(new PortionChoice(PredefinedPortionUnit.PINCH));
				portionUnits.add(new PortionChoice(PredefinedPortionUnit.FILET));
				if (PredefinedPortionUnit.BECHER_SMALL.equals(portion.getPredefinedPortionUnit())) {
					portionUnits.add(new PortionChoice(PredefinedPortionUnit.BECHER_SMALL));
				}
				portionUnits.add(new PortionChoice(PredefinedPortionUnit.BECHER_REGULAR));
				if (PredefinedPortionUnit.BECHER_HUGE.equals(portion.getPredefinedPortionUnit())) {
					portionUnits.add(new PortionChoice(PredefinedPortionUnit.BECHER_HUGE));
				}
				portionUnits.add(new PortionChoice(PredefinedPortionUnit.PACK));
				portionUnits.add(new PortionChoice(PredefinedPortionUnit.BAG_SMALL));
				portionUnits.add(new PortionChoice(PredefinedPortionUnit.BAG_REGULAR));
				portionUnits.add(new PortionChoice(PredefinedPortionUnit.BAR));
				portionUnits.add(new PortionChoice(PredefinedPortionUnit.SHORT));
				portionUnits.add(new PortionChoice(PredefinedPortionUnit.TALL));
				portionUnits.add(new PortionChoice(PredefinedPortionUnit.GRANDE));
				portionUnits.add(new PortionChoice(PredefinedPortionUnit.VENTI));
				portionUnits.add(new PortionChoice(PredefinedPortionUnit.PUMP));
				PortionChoice[] portionUnitArray = new PortionChoice[portionUnits.size()];
				portionUnits.toArray(portionUnitArray);
				this.portionUnitAdapter = new ArrayAdapter<PortionChoice>(target, android.R.layout.simple_spinner_item,
						portionUnitArray);
				// onLoadingChanged and onCancel call selectPortionUnit after this to pick the
				// portion's entry in the new list.
				this.portionUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				((Spinner) fragmentView.findViewById(R.id.portionUnitSpinner)).setAdapter(this.portionUnitAdapter);
			}
		}
	}

	/**
	 * Reads a non-negative number from the field. Missing or empty text counts as 0, while a
	 * negative or unparsable value raises IllegalArgumentException with the field name followed by
	 * the error text, for example for -1 in the factor field.
	 */
	private double getDoubleAndConvert(final int editTextId, int fieldNameId, final int fieldWrongFormatId) {
		final LocalizedNumberDecimalEditText editText = findViewById(editTextId);
		Editable text = editText.getText();
		if (text == null) {
			return 0;
		}
		if (text.toString().isEmpty()) {
			return 0;
		}
		try {
			double amount = editText.getTextAsDouble();
			if (amount < 0.0) {
				throw new IllegalArgumentException(getString(fieldNameId) + " " + getString(fieldWrongFormatId));
			} else {
				return amount;
			}
		} catch (NumberFormatException e) {
			// Keeps the parse error as the cause.
			throw new IllegalArgumentException(getString(fieldNameId) + " " + getString(fieldWrongFormatId), e);
		}
	}

	private void setupAmountUnitListener() {
		final View fragmentView = getFragmentView();
		if (fragmentView == null) {
			return;
		}
		final Spinner amountSpinner = fragmentView.findViewById(R.id.amountUnitSpinner);
		// Captured so the anonymous listener can reach the fragment's private state.
		final EditPortionFragment fragment = this;
		amountSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Records the chosen position and redraws the amount converted into that unit from
				// the stored grams or milliliters.
				fragment.amountUnitIndex = position;
				fragment.refreshAmountView();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// With no selection, the first entry is assumed.
				fragment.amountUnitIndex = 0;
				fragment.refreshAmountView();
			}

		});
	}

	private void setupNewUnitButton() {
		final View fragmentView = getFragmentView();
		if (fragmentView == null) {
			return;
		}
		final ImageButton newUnitButton = fragmentView.findViewById(R.id.newPortionUnitButton);
		// A click opens the activity's custom unit dialog while the activity is live.
		newUnitButton.setOnClickListener((view) -> onNewPortionUnitClick(view));
	}

	private void onNewPortionUnitClick(final View view) {
		final EditPortionActivity target = getEditActivity();
		if ((target != null) && (!target.isFinishing())) {
			target.showCustomUnitDialog();
		}
	}

	/**
	 * Takes the same guarded path as onLoadingChanged but redraws only the amount field, leaving
	 * the name, factor and portion unit as they are.
	 */
	private void refreshAmountView() {
		if (getFragmentView() == null) {
			return;
		}
		final EditPortionActivity target = getEditActivity();
		if ((target != null) && (!target.isFinishing())) {
			final Food food = target.getFood();
			if (food != null) {
				Portion portion = target.getPortion();
				if (portion == null) {
					Log.e(DEFAULT_TAG, "Portion was null");
				} else {
					synchronized (stateLock) {
						// Builds any missing lists first, so a selection event that arrives before
						// the lists exist still finds an adapter.
						if (this.portionUnitAdapter == null) {
							populatePortionUnits(portion);
							populateAmountUnits();
							setupNewUnitButton();
							setupAmountUnitListener();
						}
						AmountUnitItem amountUnit = (AmountUnitItem) this.amountUnitAdapter.getItem(this.amountUnitIndex);
						if (amountUnit == null) {
							this.amountUnitIndex = 0;
							amountUnit = (AmountUnitItem) this.amountUnitAdapter.getItem(0);
						}
						if (amountUnit != null) {
							showAmount(R.id.amountEditText, R.id.amountUnitSpinner, portion, food, amountUnit);
						}
					}
					target.invalidateOptionsMenu();
				}
			}
		}
	}
}
