/*
 * Edits an express consumption that has no food behind it: an amount, date, meal, comment and a
 * set of nutrient fields, each with a weight-unit spinner. onValueChanged pushes the activity's
 * consumption candidate and macro container into the views. onMacrosChanged reads the fields back
 * into the container, converted to each nutrient's default weight unit. The purine edition shows
 * and reads only the purine row; other editions use fat, carbs and protein. One unit adapter
 * serves all four spinners; it is built lazily on the first onValueChanged and dropped in
 * onDestroyView.
 */
package org.calnenia.ccnf.common.gui.myday;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.ui.callbacks.MacroListener;
import app.nutrition.PurineConverter;
import app.dataload.DecimalUtils;
import app.dataload.UnitConverter;
import tasks.ViewRefreshTask;

import org.calnenia.android.common.widget.LocalizedNumberDecimalEditText;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.gui.dataedit.ConsumptionCandidate;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.WeightUnit;

/**
 * @see AddExpressConsumptionActivity
 * @see AddConsumptionFragment
 */
public class AddExpressConsumptionFragment extends AddConsumptionFragment implements MacroListener {

	/**
	 * Shared by the fat, carb, protein and purine spinners, so a unit's position is the same in
	 * each. It is null until initUnitAdapters runs and is reset to null when the view is
	 * destroyed.
	 */
	protected ArrayAdapter unitAdapter;

	/**
	 * Returns null when detached, and throws ClassCastException if the host is any other activity
	 * type.
	 */
	private AddExpressConsumptionActivity getExpressActivity() {
		return (AddExpressConsumptionActivity) getActivity();
	}

	/**
	 * Each nutrient is read in its own try, so one bad field does not stop the others from being
	 * stored. An empty field stores -1. After all fields are tried, the first error is rethrown.
	 */
	@Override
	public void onMacrosChanged(AddExpressConsumptionActivity.MacroContainer macros) {

		AddExpressConsumptionActivity activity = getExpressActivity();
		if ((activity == null) || activity.isFinishing()) {
			return;
		}

		// This comes after the activity check, so a detached fragment returns quietly even when
		// macros is null.
		if (macros == null) {
			throw new IllegalArgumentException("macros was null");
		}

		// Without a view there is nothing to read, and macros is left unchanged.
		final View v = getFragmentView();
		if (v == null) {
			return;
		}

		boolean isPurineMode = CcnfEdition.PURINE.equals(activity.getAppContext().getEdition());

		// Keeps only the earliest failure. Later failures are dropped, but their fields were still
		// attempted.
		IllegalArgumentException firstException = null;

		if (isPurineMode) {
			try {
				final boolean isPurine = activity.getAppContext().getPreferences().isPurine(activity);
				final int labelResId = isPurine ? R.string.display_text_purine : R.string.display_text_uricacid;
				// The value comes back already converted from the spinner's unit to the purine
				// index's default unit, or -1 if the field is empty.
				final double enteredValue = readNutrientValue(R.id.purineEditText, R.id.purineUnitSpinner, FoodValueIndices.INDEX_PURINE, labelResId);
				// In uric-acid mode a non-negative value is scaled down before storing, and the
				// inverse purineToUricAcid is applied when showing it. A negative value is the empty-field
				// marker and is kept as is, so it is never scaled.
				macros.purine = !isPurine && !(enteredValue < 0.0d) ? PurineConverter.uricAcidToPurine(enteredValue) : enteredValue;
			} catch (IllegalArgumentException e) {
				firstException = e;
			}

		} else {

			try {
				macros.fat = readNutrientValue(R.id.fatEditText, R.id.fatUnitSpinner, FoodValueIndices.INDEX_FAT, R.string.display_text_fat);
			} catch (IllegalArgumentException e) {
				firstException = e;
			}

			try {
				macros.carbs = readNutrientValue(R.id.carbEditText, R.id.carbUnitSpinner, FoodValueIndices.INDEX_CARB, R.string.display_text_carb);
			} catch (IllegalArgumentException e) {
				if (firstException == null) {
					firstException = e;
				}
			}

			try {
				macros.protein = readNutrientValue(R.id.proteinEditText, R.id.proteinUnitSpinner, FoodValueIndices.INDEX_PROTEIN,
						R.string.display_text_protein);
			} catch (IllegalArgumentException e) {
				if (firstException == null) {
					firstException = e;
				}
			}
		}

		// The message is the field label followed by the error text, so callers can show which
		// nutrient failed.
		if (firstException != null) {
			throw firstException;
		}
	}

	/**
	 * Always false for this fragment.
	 */
	protected boolean isFoodBased() {
		return false;
	}

	/**
	 * Shows value, given in unit, in the edit text and selects the shown unit in the spinner,
	 * returning that unit. When the adjust-units preference is on, pickWeightUnit may choose
	 * another unit from the unit system's list, and the number is converted into it. unitAdapter
	 * must already exist; onValueChanged builds it first.
	 */
	protected WeightUnit applyWeightUnit(final int editTextId, final int spinnerId, double value, WeightUnit unit) {

		if (unit == null) {
			throw new IllegalArgumentException("weightUnit was null");
		}

		AddExpressConsumptionActivity activity = getExpressActivity();
		if ((activity == null) || activity.isFinishing()) {
			// When detached, no view is touched and GRAM is returned.
			return WeightUnit.GRAM;
		}

		WeightUnit targetUnit = unit;
		if (activity.getAppContext().getPreferences().isAdjustWeightUnits(getActivity())) {
			WeightUnit[] options = WeightUnit.getWeightUnitsForNutrient(unitSystem);
			targetUnit = UnitConverter.pickWeightUnit(value, unit, options);
		}

		// The value is formatted with one decimal place in the target unit.
		String s = DecimalUtils.format(UnitConverter.convertWeight(value, unit, targetUnit), 1, true);
		((TextView) findViewById(editTextId)).setText("");
		// Values of zero or below leave the field blank. This covers both a real 0 and the -1
		// empty marker, so an empty field round-trips to empty rather than to "-1".
		if (value > 0.0) {
			((TextView) findViewById(editTextId)).append(s);
		}

		// getPosition finds the unit by equality in the shared list that initUnitAdapters built.
		int pos = unitAdapter.getPosition(targetUnit);
		((Spinner) findViewById(spinnerId)).setSelection(pos);

		new ViewRefreshTask().execute((View) findViewById(R.id.mainLayout));

		return targetUnit;
	}

	/**
	 * Fills the amount with no decimals and shows the preferred energy unit.
	 */
	protected void showAmountAndEnergyUnit(final int amountViewId, final int energyUnitViewId, double value) {
		AddExpressConsumptionActivity activity = getExpressActivity();
		if ((activity == null) || activity.isFinishing()) {
			return;
		}

		String s = DecimalUtils.format(value, 0, false);
		final TextView amountTextView = (TextView) findViewById(amountViewId);
		amountTextView.setText("");
		// A formatted "0" leaves the field blank. For example, 250 appends "250" and selects it
		// all, so typing replaces the old amount instead of adding to it.
		if (!"0".equals(s)) {
			amountTextView.append(s);
			if (amountTextView instanceof EditText) {
				((EditText) amountTextView).selectAll();
			}
		}

		final TextView energyUnitTextView = (TextView) findViewById(energyUnitViewId);
		// The energy unit view is optional in the layout and is skipped when absent.
		if (energyUnitTextView != null) {
			energyUnitTextView.setText(activity.getAppContext().getPreferences().getEnergyUnit(activity).toString());
		}
	}

	/**
	 * Refreshes the views from the activity's state. Nothing happens until getFood2 is non-null.
	 * The meal row refreshes only when updateMealSpinner is set, and the amount only when
	 * amountChanged is set. The date, comment and every nutrient field refresh on each call;
	 * foodChanged is not read here.
	 */
	@Override
	public void onValueChanged(boolean amountChanged, boolean foodChanged, boolean updateMealSpinner) {

		AddExpressConsumptionActivity activity = getExpressActivity();
		if ((activity == null) || activity.isFinishing()) {
			return;
		}
		if (activity.getFood2() == null) {
			return;
		}

		// The adapter must exist before applyWeightUnit looks up spinner positions.
		// initUnitAdapters still leaves it null when the fragment has no view yet.
		if (unitAdapter == null) {
			initUnitAdapters();
		}

		ConsumptionCandidate currentConsumption = activity.getConsumptionCandidate();

		if (updateMealSpinner) {
			setMealRow(R.id.mealRow, R.id.mealSpinner, currentConsumption);
		}

		if (amountChanged) {
			showAmountAndEnergyUnit(R.id.amountEditText, R.id.energyUnitTextView, currentConsumption.getAmount());
		}

		initDateButton(R.id.dateButton);

		setCommentText(R.id.noteTextView2, currentConsumption.getComment());

		AddExpressConsumptionActivity.MacroContainer macros = activity.getMacroContainer();
		// Fat, carbs and protein are pushed even in the purine edition, where updateEnableState
		// hides their rows. They start from GRAM, while purine starts from MILLIGRAM.
		applyWeightUnit(R.id.fatEditText, R.id.fatUnitSpinner, macros.fat, WeightUnit.GRAM);
		applyWeightUnit(R.id.carbEditText, R.id.carbUnitSpinner, macros.carbs, WeightUnit.GRAM);
		applyWeightUnit(R.id.proteinEditText, R.id.proteinUnitSpinner, macros.protein, WeightUnit.GRAM);

		if (CcnfEdition.PURINE.equals(activity.getAppContext().getEdition())) {
			final boolean isPurine = activity.getAppContext().getPreferences().isPurine(activity);
			// This undoes the uricAcidToPurine from onMacrosChanged so the field shows the value as
			// entered. A negative empty marker skips scaling, as it does when reading.
			final double shownValue = !isPurine && !(macros.purine < 0.0d) ? PurineConverter.purineToUricAcid(macros.purine) : macros.purine;
			applyWeightUnit(R.id.purineEditText, R.id.purineUnitSpinner, shownValue, WeightUnit.MILLIGRAM);

			// change label for purine / uric acid
			TextView lbl = (TextView) findViewById(R.id.purineLabel);
			// The label matches the chosen mode, so the number shown and its name agree.
			if (lbl != null) {
				lbl.setText(isPurine ? R.string.display_text_purine : R.string.display_text_uricacid);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		devLog("AddExpressConsumptionFragment", "onCreateView");
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// The adapter is cleared so the next view's spinners get a fresh adapter through the lazy
		// build in onValueChanged.
		unitAdapter = null;
		super.onDestroyView();
	}

	/**
	 * Lets the superclass prepare the menu, then hides the actions listed below. An item the menu
	 * lacks is skipped.
	 */
	@Override
	public void onPrepareOptionsMenu2(Menu menu) {
		AddExpressConsumptionActivity activity = getExpressActivity();
		if ((activity == null) || activity.isFinishing()) {
			return;
		}
		super.onPrepareOptionsMenu2(menu);

		MenuItem item;

		item = menu.findItem(R.id.syncButton);
		if (item != null) {
			item.setVisible(false);
		}

		item = menu.findItem(R.id.deleteButton);
		if (item != null) {
			item.setVisible(false);
		}

		item = menu.findItem(R.id.addToListButton);
		if (item != null) {
			item.setVisible(false);
		}

		item = menu.findItem(R.id.detailsButton);
		if (item != null) {
			item.setVisible(false);
		}

		item = menu.findItem(R.id.prefsButton);
		if (item != null) {
			item.setVisible(false);
		}

		item = menu.findItem(R.id.listModeButton);
		if (item != null) {
			item.setVisible(false);
		}

		item = menu.findItem(R.id.feedbackButton);
		if (item != null) {
			item.setVisible(false);
		}

		item = menu.findItem(R.id.barcodeButton);
		if (item != null) {
			item.setVisible(false);
		}

		item = menu.findItem(R.id.offlineSyncButton);
		if (item != null) {
			item.setVisible(false);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.add_express_consumption_fragment;
	}

	/**
	 * Creates the weight unit adapter and attaches it to all nutrient unit
	 * spinners.
	 */
	protected void initUnitAdapters() {
		Activity activity = getActivity();
		if ((activity == null) || activity.isFinishing()) {
			return;
		}

		final View fragView = getFragmentView();
		if (fragView == null) {
			return;
		}

		// This is the same list that applyWeightUnit passes to pickWeightUnit, so a picked unit
		// can be found in this adapter.
		WeightUnit[] options = WeightUnit.getWeightUnitsForNutrient(unitSystem);

		unitAdapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, options);
		unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// fat
		((Spinner) fragView.findViewById(R.id.fatUnitSpinner)).setAdapter(unitAdapter);
		// carbs
		((Spinner) fragView.findViewById(R.id.carbUnitSpinner)).setAdapter(unitAdapter);
		// protein
		((Spinner) fragView.findViewById(R.id.proteinUnitSpinner)).setAdapter(unitAdapter);
		// purine
		((Spinner) fragView.findViewById(R.id.purineUnitSpinner)).setAdapter(unitAdapter);
	}

	/**
	 * Returns the typed weight converted from the spinner's unit to index.getDefaultWeightUnit().
	 * A negative result from getDoubleAndConvert, which means the field is empty, is returned
	 * unchanged without reading the spinner.
	 */
	protected double readNutrientValue(final int editTextId, final int weightUnitSpinnerId, FoodValueIndices index, final int textResId) {

		if (index == null) {
			throw new IllegalArgumentException("index was null");
		}

		double weight = getDoubleAndConvert(editTextId, textResId, R.string.edit_error_weight);
		if (weight < 0) {
			return weight;
		}

		WeightUnit weightUnit = (WeightUnit) ((Spinner) findViewById(weightUnitSpinnerId)).getSelectedItem();
		if (weightUnit == null) {
			// With no unit selected, the number cannot be converted, so the error names the field
			// and the missing unit.
			throw new IllegalArgumentException(getString(textResId) + " " + getString(R.string.edit_error_weight_unit));
		}

		return UnitConverter.convertWeight(weight, weightUnit, index.getDefaultWeightUnit());
	}

	/**
	 * Read the <code>double</code> value from the view identified by the given
	 * resource id.<br />
	 * If the text of the view is empty, this function returns <code>-1</code>.
	 * If the text is not a valid number or is negative, an exception is thrown
	 * using {@link #getString(int)} to provide more information.
	 * 
	 * @param resourceId
	 *            The resource identifier of the desired view.
	 * @param textId
	 *            The name of the value, used at the start of the error
	 *            message.
	 * @param errorId
	 *            The error text appended to the error message.
	 * @return Either the parsed <code>double</code> value from the view, or
	 *         <code>-1</code>, if the view's text was empty.
	 * @throws IllegalArgumentException
	 *             If something goes wrong it is possible to determine the cause
	 *             by analyzing the content of the message.
	 */
	protected double getDoubleAndConvert(final int resourceId, final int textId, final int errorId) {

		final LocalizedNumberDecimalEditText value = (LocalizedNumberDecimalEditText) findViewById(resourceId);
		Editable text = value.getText();

		if (text == null) {
			return -1;
		}

		String sValue = text.toString().trim();
		// Whitespace-only text counts as empty and also yields -1.
		if (sValue.isEmpty()) {
			return -1;
		}

		double d;

		try {
			// Parsing goes through the widget's own localized parser, not through sValue. A
			// NumberFormatException is wrapped with the field name, and the cause is kept.
			d = value.getTextAsDouble();
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(getString(textId) + " " + getString(errorId), e);
		}

		// Typed negatives are rejected, so a -1 result can only mean an empty field.
		if (d < 0) {
			throw new IllegalArgumentException(getString(textId) + " " + getString(errorId));
		}

		return d;
	}

	@Override
	public void updateEnableState() {
		AddExpressConsumptionActivity activity = getExpressActivity();
		// The row lookups below need the fragment's view, so the method returns early without it.
		if ((activity == null) || activity.isFinishing() || (getFragmentView() == null)) {
			return;
		}

		super.updateEnableState();

		// The purine row is shown only in the purine edition. The divider and the fat, carb and
		// protein rows are shown only in other editions. A row the layout lacks is skipped.
		final boolean isPurineMode = CcnfEdition.PURINE.equals(activity.getAppContext().getEdition());

		View v;
		v = findViewById(R.id.purineRow);
		if (v != null) {
			v.setVisibility(isPurineMode ? View.VISIBLE : View.GONE);
		}
		v = findViewById(R.id.dividerRow);
		if (v != null) {
			v.setVisibility(isPurineMode ? View.GONE : View.VISIBLE);
		}
		v = findViewById(R.id.fatRow);
		if (v != null) {
			v.setVisibility(isPurineMode ? View.GONE : View.VISIBLE);
		}
		v = findViewById(R.id.carbsRow);
		if (v != null) {
			v.setVisibility(isPurineMode ? View.GONE : View.VISIBLE);
		}
		v = findViewById(R.id.proteinRow);
		if (v != null) {
			v.setVisibility(isPurineMode ? View.GONE : View.VISIBLE);
		}
	}
}
