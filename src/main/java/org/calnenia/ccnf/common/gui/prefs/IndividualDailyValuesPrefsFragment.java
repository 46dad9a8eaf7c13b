/*
 * Lets the user replace the default daily target of each nutrient with an individual value, one
 * table row per nutrient with a checkbox, an edit field and a unit label. The hosting
 * IndividualDailyValuesPrefsActivity supplies an IndividualDailyValuesWithDefaults object, and
 * dataChanged renders every row from it. Stored amounts (kcal, each index's default weight unit,
 * milliliters, carbs possibly without fiber) are converted into the units chosen in the
 * preferences. One listener object per row then writes the row back when its checkbox is toggled
 * or its edit field loses focus, saving and refreshing widgets. Listeners are detached while rows
 * are redrawn, and the carb, fiber and BE rows redraw one another because they share the carb
 * value.
 */
package org.calnenia.ccnf.common.gui.prefs;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.android.common.context.CalneNiaStaticApplication;
import org.calnenia.android.common.widget.LocalizedNumberDecimalEditText;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.calc.units.NumberFormatter;
import org.calnenia.ccnf.common.calc.units.UnitConverter;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.context.ICcnfApplicationDelegate;
import org.calnenia.ccnf.common.domain.nutrients.SaltConverter;
import org.calnenia.ccnf.common.domain.nutrients.PurineConverter;
import org.calnenia.ccnf.common.gui.datadisplay.DataDisplayManager;
import org.calnenia.ccnf.common.gui.util.IDataChangeListener;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.VolumeUnit;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.EnergyUnit;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;
import org.calnenia.ccnf.common.logic.prefs.IndividualDailyValues;
import org.calnenia.ccnf.common.logic.prefs.IndividualDailyValuesWithDefaults;

/**
 * Acts as both the data-change listener and the transfer-values listener of its activity. It
 * repaints when new data arrives and commits half-typed values before stopping. The
 * updateCheckboxes flag is state shared by the display helpers and the row listeners: it decides
 * whether a redraw may overwrite a row's checkbox.
 */
public class IndividualDailyValuesPrefsFragment extends AbstractCalneNiaFragment implements IDataChangeListener, IndividualDailyValuesPrefsActivity.ITransferValuesListener {

	/**
	 * Grams of carbohydrate per BE. The BE row shows carbs divided by this, so 240 g appear as 20.
	 */
	private static final double FACTOR_BE_TO_GRAMS = 12.0;
	/**
	 * Grams of carbohydrate per KE, used instead of the BE factor when the carb-unit-base-10
	 * preference is set. With this factor, 240 g appear as 24.
	 */
	private static final double FACTOR_KE_TO_CARB = 10.0;
	
	/**
	 * Unit in which the energy row is shown and typed; stored energy stays in kcal. It is read
	 * once in onCreateView, so a changed preference shows up only after the view is rebuilt.
	 */
	private EnergyUnit prefsEnergyUnit;
	/**
	 * Unit system that picks the volume unit of the water row and the weight units allowed when
	 * units are adjusted.
	 */
	private UnitSystem prefsUnitSystem;
	/**
	 * When true, the carb row shows carbs plus fiber and subtracts fiber again on input, so the
	 * stored carb value excludes fiber.
	 */
	private boolean isCarbsIncludeFiber;
	/**
	 * True shows the purine row as purine. False shows and accepts uric acid, converting to and
	 * from purine only at display and input.
	 */
	private boolean displayPurineValue;
	/**
	 * While true, the display methods also set each row's checkbox from usesDefault. While false,
	 * a redraw after a focus change leaves the checkbox as the user set it. Callers raise it
	 * around a display call and lower it afterwards.
	 */
	private boolean updateCheckboxes;
	
	/**
	 * Public no-argument constructor, which Android requires to recreate a fragment.
	 */
	public IndividualDailyValuesPrefsFragment() {
	}
	
	@Override
	protected String getAdMobUnitId() {
		return null;
	}

	/**
	 * Returns false, so this preferences screen declares no ad support, matching the null ad unit
	 * id above.
	 */
	@Override
	protected boolean supportsAds() {
		return false;
	}

	/**
	 * Builds the view and renders the current values. The cast requires the fragment to be hosted
	 * by IndividualDailyValuesPrefsActivity.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final IndividualDailyValuesPrefsActivity myActivity = (IndividualDailyValuesPrefsActivity) getLifecycleActivity();
		// Returns no view while the activity is gone or finishing, before any listener is
		// registered with it.
		if ((myActivity == null) || myActivity.isFinishing()) {
			return null;
		}
		// Registering for both events lets the activity push new data through dataChanged and
		// collect pending edits through transferEditedValuesValues.
		myActivity.addDataChangeListener(this);
		myActivity.addTransferValuesListener(this);
		// Caches the preferences that display and conversion code reads later. isCarbUnitBase10,
		// isSalt and isAdjustWeightUnits are instead read again on each use.
		final CcnfPreferences prefs = myActivity.getAppContext().getPreferences();
		this.prefsEnergyUnit = prefs.getEnergyUnit(myActivity);
		this.prefsUnitSystem = prefs.getUnitSystem(myActivity);
		this.isCarbsIncludeFiber = prefs.isCarbsIncludeFiber(myActivity);
		this.displayPurineValue = prefs.isPurine(myActivity);
		// Inflated without attaching to the container, since the framework adds the returned view.
		// setFragmentView stores it, and the other methods reach it through getFragmentView.
		final View result = inflater.inflate(R.layout.inddailyvalues_prefs_fragment, container, false);
		setFragmentView(result);
		final TableLayout dataTable = (TableLayout) result.findViewById(R.id.nutritionTable);
		// The summary table is set up, configured for the app's edition and drawn once here;
		// dataChanged only refreshes it.
		DataDisplayManager.getInstance().setupTable(dataTable);
		final ICcnfAppContext appContext = myActivity.getAppContext();
		DataDisplayManager.getInstance().configureTable(appContext.getEdition(), dataTable);
		DataDisplayManager.getInstance().refreshTable(dataTable);
		// Fills every row and attaches the listeners. It must follow setFragmentView because
		// dataChanged returns early without a fragment view.
		dataChanged();
		return result;
	}
	
	@Override
	public void onStop() {
		// Before stopping, asks the activity to fire its transfer event so that a value still
		// being typed in a focused field is committed. Otherwise such a value is saved only when
		// the field loses focus.
		final IndividualDailyValuesPrefsActivity myActivity = (IndividualDailyValuesPrefsActivity) getLifecycleActivity();
		if (myActivity != null) {
			myActivity.fireTransferValuesEvent();
		}
		super.onStop();
	}

	/**
	 * This method is called whenever the data has changed.
	 */
	@Override
	public void dataChanged() {
		final IndividualDailyValuesPrefsActivity myActivity = (IndividualDailyValuesPrefsActivity) getLifecycleActivity();
		if ((myActivity == null) || myActivity.isFinishing()) {
			return;
		}
		final View myContentView = getFragmentView();
		if (myContentView == null) {
			return;
		}
		// Nothing is drawn while the activity has no values yet; a later dataChanged call fills
		// the rows.
		final IndividualDailyValuesWithDefaults values = myActivity.getValues();
		if (values == null) {
			return;
		}
		// Detaches every row listener first. Otherwise setChecked and the text updates below would
		// run the handlers and save the displayed values back into the preferences.
		removeAllListeners();
		// Lets each display method set its checkbox from the stored default flag during this full
		// redraw.
		this.updateCheckboxes = true;
		
		((CompoundButton) myContentView.findViewById(R.id.trainingCheckbox)).setChecked(values.getIndividualTrainingFlag());
		// Chooses KE or BE captions for the carb-unit row; displayBeValue applies the matching
		// factor from the same preference.
		if (myActivity.getAppContext().getPreferences().isCarbUnitBase10(myActivity)) {
			((TextView) myContentView.findViewById(R.id.beLabel)).setText(R.string.display_text_ke);
			((TextView) myContentView.findViewById(R.id.beUnitTextView)).setText(R.string.display_text_ke_unit);
		} else {
			((TextView) myContentView.findViewById(R.id.beLabel)).setText(R.string.display_text_be);
			((TextView) myContentView.findViewById(R.id.beUnitTextView)).setText(R.string.display_text_be_unit);
		}
		
		// Energy is shown in the cached preferred energy unit. The rows below follow the table
		// order and read values directly, not from each other's widgets.
		displayEnergyValue(R.id.energyCheckbox, R.id.energyEditText, R.id.energyUnitTextView, values, FoodValueIndices.INDEX_ENERGY);
		// The purine row is drawn in every edition, though only the purine edition attaches a
		// listener that can save it.
		displayPurineValue(R.id.purineLabel, R.id.purineCheckbox, R.id.purineEditText, R.id.purineUnitTextView, values, FoodValueIndices.INDEX_PURINE);
		displayWeightValue(R.id.proteinCheckbox, R.id.proteinEditText, R.id.proteinUnitTextView, values, FoodValueIndices.INDEX_PROTEIN);
		// With fiber counted in carbs, this row shows stored carbs plus the fiber value; for
		// example, 200 g stored with 30 g fiber is shown as 230.
		displayWeightValue(R.id.carbCheckbox, R.id.carbEditText, R.id.carbUnitTextView, values, FoodValueIndices.INDEX_CARB);
		displayWeightValue(R.id.sugarCheckbox, R.id.sugarEditText, R.id.sugarUnitTextView, values, FoodValueIndices.INDEX_SUGAR);
		displayWeightValue(R.id.totalFatCheckbox, R.id.totalFatEditText, R.id.totalFatUnitTextView, values, FoodValueIndices.INDEX_FAT);
		displayWeightValue(R.id.sfaCheckbox, R.id.sfaEditText, R.id.sfaUnitTextView, values, FoodValueIndices.INDEX_SFA);
		displayWeightValue(R.id.mufaCheckbox, R.id.mufaEditText, R.id.mufaUnitTextView, values, FoodValueIndices.INDEX_MUFA);
		displayWeightValue(R.id.pufaCheckbox, R.id.pufaEditText, R.id.pufaUnitTextView, values, FoodValueIndices.INDEX_PUFA);
		displayWeightValue(R.id.cholesterolCheckbox, R.id.cholesterolEditText, R.id.cholesterolUnitTextView, values, FoodValueIndices.INDEX_CHOLESTEROL);
		displayWeightValue(R.id.fiberCheckbox, R.id.fiberEditText, R.id.fiberUnitTextView, values, FoodValueIndices.INDEX_FIBER);
		// Shows sodium or salt depending on the salt preference and relabels the row to match.
		displaySodiumValue(R.id.natriumLabel, R.id.natriumCheckbox, R.id.natriumEditText, R.id.natriumUnitTextView, values, FoodValueIndices.INDEX_NATRIUM);
		displayVolumeValue(R.id.waterCheckbox, R.id.waterEditText, R.id.waterUnitTextView, values, FoodValueIndices.INDEX_WATER);
		displayWwPointsValue(R.id.wwPointsCheckbox, R.id.wwPointsEditText, values);
		// Derived from the carb value, so its checkbox follows carb's default flag rather than a
		// flag of its own.
		displayBeValue(R.id.beCheckbox, R.id.beEditText, values);

		displayWeightValue(R.id.alcoholCheckbox, R.id.alcoholEditText, R.id.alcoholUnitTextView, values, FoodValueIndices.INDEX_ALCOHOL);
		displayWeightValue(R.id.potassiumCheckbox, R.id.potassiumEditText, R.id.potassiumUnitTextView, values, FoodValueIndices.INDEX_POTASSIUM);
		displayWeightValue(R.id.calciumCheckbox, R.id.calciumEditText, R.id.calciumUnitTextView, values, FoodValueIndices.INDEX_CALCIUM);
		displayWeightValue(R.id.magnesiumCheckbox, R.id.magnesiumEditText, R.id.magnesiumUnitTextView, values, FoodValueIndices.INDEX_MAGNESIUM);
		displayWeightValue(R.id.phosphorCheckbox, R.id.phosphorEditText, R.id.phosphorUnitTextView, values, FoodValueIndices.INDEX_PHOSPHOR);
		displayWeightValue(R.id.chlorineCheckbox, R.id.chlorineEditText, R.id.chlorineUnitTextView, values, FoodValueIndices.INDEX_CHLORINE);
		displayWeightValue(R.id.ironCheckbox, R.id.ironEditText, R.id.ironUnitTextView, values, FoodValueIndices.INDEX_IRON);
		displayWeightValue(R.id.zincCheckbox, R.id.zincEditText, R.id.zincUnitTextView, values, FoodValueIndices.INDEX_ZINC);
		displayWeightValue(R.id.iodineCheckbox, R.id.iodineEditText, R.id.iodineUnitTextView, values, FoodValueIndices.INDEX_IODINE);
		displayWeightValue(R.id.vitaminACheckbox, R.id.vitaminAEditText, R.id.vitaminAUnitTextView, values, FoodValueIndices.INDEX_VITAMIN_A);
		displayWeightValue(R.id.vitaminDCheckbox, R.id.vitaminDEditText, R.id.vitaminDUnitTextView, values, FoodValueIndices.INDEX_VITAMIN_D);
		displayWeightValue(R.id.vitaminECheckbox, R.id.vitaminEEditText, R.id.vitaminEUnitTextView, values, FoodValueIndices.INDEX_VITAMIN_E);
		displayWeightValue(R.id.folicAcidCheckbox, R.id.folicAcidEditText, R.id.folicAcidUnitTextView, values, FoodValueIndices.INDEX_FOLIC_ACID);
		displayWeightValue(R.id.vitaminB1Checkbox, R.id.vitaminB1EditText, R.id.vitaminB1UnitTextView, values, FoodValueIndices.INDEX_VITAMIN_B1);
		displayWeightValue(R.id.vitaminB2Checkbox, R.id.vitaminB2EditText, R.id.vitaminB2UnitTextView, values, FoodValueIndices.INDEX_VITAMIN_B2);
		displayWeightValue(R.id.vitaminB3Checkbox, R.id.vitaminB3EditText, R.id.vitaminB3UnitTextView, values, FoodValueIndices.INDEX_VITAMIN_B3);
		displayWeightValue(R.id.vitaminB5Checkbox, R.id.vitaminB5EditText, R.id.vitaminB5UnitTextView, values, FoodValueIndices.INDEX_VITAMIN_B5);
		displayWeightValue(R.id.vitaminB6Checkbox, R.id.vitaminB6EditText, R.id.vitaminB6UnitTextView, values, FoodValueIndices.INDEX_VITAMIN_B6);
		displayWeightValue(R.id.vitaminB12Checkbox, R.id.vitaminB12EditText, R.id.vitaminB12UnitTextView, values, FoodValueIndices.INDEX_VITAMIN_B12);

		displayWeightValue(R.id.vitaminCCheckbox, R.id.vitaminCEditText, R.id.vitaminCUnitTextView, values, FoodValueIndices.INDEX_VITAMIN_C);
		displayWeightValue(R.id.vitaminKCheckbox, R.id.vitaminKEditText, R.id.vitaminKUnitTextView, values, FoodValueIndices.INDEX_VITAMIN_K);
		// Refreshes the summary table after the rows have been redrawn.
		final TableLayout dataTable = (TableLayout) myContentView.findViewById(R.id.nutritionTable);
		DataDisplayManager.getInstance().refreshTable(dataTable);
		// Listeners go back on only after all rows and checkboxes are set. updateCheckboxes is
		// then cleared so later focus-driven redraws leave checkboxes alone.
		addAllListeners(values, myActivity.getAppContext().getEdition(), myActivity.getAppContext().getPreferences());
		this.updateCheckboxes = false;
	}

	/**
	 * Runs the focus listener of one edit field as if the field had just lost focus, which commits
	 * its text through the row listener. Does nothing when the view, the field or its listener is
	 * missing, as for rows left without listeners in the current edition.
	 */
	private void callFocusListener(final int editTextId) {
		final View myContentView = getFragmentView();
		if (myContentView == null) {
			return;
		}
		final View editText = myContentView.findViewById(editTextId);
		if (editText == null) {
			return;
		}
		final View.OnFocusChangeListener focusChangeListener = editText.getOnFocusChangeListener();
		if (focusChangeListener == null) {
			return;
		}
		// Passing false takes the listener's save path; with true the row listeners return at
		// once.
		focusChangeListener.onFocusChange(editText, false);
	}

	/**
	 * Commits every row, including fields that never had focus. Listeners skip rows whose checkbox
	 * is checked or whose field is blank, so only typed individual values are saved. Carb is
	 * committed before fiber, so with fiber counted in carbs, the typed carb total is reduced by
	 * the fiber value stored before this call.
	 */
	@Override
	public void transferEditedValuesValues() {
		callFocusListener(R.id.energyEditText);
		callFocusListener(R.id.purineEditText);
		callFocusListener(R.id.proteinEditText);
		callFocusListener(R.id.carbEditText);
		callFocusListener(R.id.sugarEditText);
		callFocusListener(R.id.totalFatEditText);
		callFocusListener(R.id.sfaEditText);
		callFocusListener(R.id.mufaEditText);
		callFocusListener(R.id.pufaEditText);
		callFocusListener(R.id.cholesterolEditText);
		callFocusListener(R.id.fiberEditText);
		callFocusListener(R.id.natriumEditText);
		callFocusListener(R.id.waterEditText);
		callFocusListener(R.id.wwPointsEditText);
		callFocusListener(R.id.beEditText);
		callFocusListener(R.id.alcoholEditText);
		callFocusListener(R.id.potassiumEditText);
		callFocusListener(R.id.calciumEditText);
		callFocusListener(R.id.ironEditText);
		callFocusListener(R.id.iodineEditText);
		callFocusListener(R.id.magnesiumEditText);
		callFocusListener(R.id.phosphorEditText);
		callFocusListener(R.id.chlorineEditText);
		callFocusListener(R.id.zincEditText);
		callFocusListener(R.id.vitaminAEditText);
		callFocusListener(R.id.vitaminDEditText);
		callFocusListener(R.id.vitaminEEditText);
		callFocusListener(R.id.folicAcidEditText);
		callFocusListener(R.id.vitaminB1EditText);
		callFocusListener(R.id.vitaminB2EditText);
		callFocusListener(R.id.vitaminB3EditText);
		callFocusListener(R.id.vitaminB5EditText);
		callFocusListener(R.id.vitaminB6EditText);
		callFocusListener(R.id.vitaminB12EditText);
		callFocusListener(R.id.vitaminCEditText);
		callFocusListener(R.id.vitaminKEditText);
	}


	/**
	 * Creates one listener per row and binds it to both the checkbox and the edit field, so one
	 * object handles toggles and focus loss. Every listener holds the same values and prefs
	 * objects, so all rows act on one shared IndividualDailyValuesWithDefaults.
	 */
	private void addAllListeners(final IndividualDailyValuesWithDefaults values, final CcnfEdition edition, final CcnfPreferences prefs) {
		final View myContentView = getFragmentView();
		if (myContentView == null) {
			return;
		}
		// The edition decides which rows get listeners: WW points only in the full edition, purine
		// only in the purine edition, and most minerals and vitamins not in the purine edition.
		final boolean isFullEdition = CcnfEdition.FULL.equals(edition);
		final boolean isPurineEdition = CcnfEdition.PURINE.equals(edition);
		((CompoundButton) myContentView.findViewById(R.id.trainingCheckbox)).setOnCheckedChangeListener(new TrainingFlagChangeListener(values, prefs));

		{ // energy
			// Energy has its own listener type because its input is in the preferred energy unit
			// rather than a weight.
			final EnergyRowListener listener;
			listener = new EnergyRowListener(R.id.energyCheckbox, R.id.energyEditText, R.id.energyUnitTextView
					, R.string.prefs_inddailyvalues_energy, values, FoodValueIndices.INDEX_ENERGY, prefs);
			((CompoundButton) myContentView.findViewById(R.id.energyCheckbox)).setOnCheckedChangeListener(listener);
			myContentView.findViewById(R.id.energyEditText).setOnFocusChangeListener(listener);
		}

		// Only the purine edition lets this row be edited. In other editions the purine row keeps
		// no listener after dataChanged.
		if (isPurineEdition) { // purine
			final PurineRowListener listener;
			// The field name used in error messages follows the purine or uric acid choice cached
			// at view creation.
			final int labelId = displayPurineValue ? R.string.display_text_purine : R.string.display_text_uricacid;
			listener = new PurineRowListener(R.id.purineLabel, R.id.purineCheckbox, R.id.purineEditText, R.id.purineUnitTextView
					, labelId, values, FoodValueIndices.INDEX_PURINE, prefs);
			((CompoundButton) myContentView.findViewById(R.id.purineCheckbox)).setOnCheckedChangeListener(listener);
			myContentView.findViewById(R.id.purineEditText).setOnFocusChangeListener(listener);
		}

		{ // protein
			// Protein and the plain nutrients that follow use WeightRowListener: input is read in
			// the shown weight unit and stored in the index's default unit.
			final WeightRowListener listener;
			listener = new WeightRowListener(R.id.proteinCheckbox, R.id.proteinEditText, R.id.proteinUnitTextView
					, R.string.display_text_protein, values, FoodValueIndices.INDEX_PROTEIN, prefs);
			((CompoundButton) myContentView.findViewById(R.id.proteinCheckbox)).setOnCheckedChangeListener(listener);
			myContentView.findViewById(R.id.proteinEditText).setOnFocusChangeListener(listener);
		}

		{ // carbs
			// The carb listener also gets the BE row ids so it can redraw BE whenever carb
			// changes.
			final CarbRowListener listener;
			listener = new CarbRowListener(R.id.carbCheckbox, R.id.carbEditText, R.id.carbUnitTextView
					, R.string.display_text_carb, values, FoodValueIndices.INDEX_CARB, R.id.beCheckbox, R.id.beEditText, prefs);
			((CompoundButton) myContentView.findViewById(R.id.carbCheckbox)).setOnCheckedChangeListener(listener);
			myContentView.findViewById(R.id.carbEditText).setOnFocusChangeListener(listener);
		}

		{ // sugar
			final WeightRowListener listener;
			listener = new WeightRowListener(R.id.sugarCheckbox, R.id.sugarEditText, R.id.sugarUnitTextView
					, R.string.display_text_sugar, values, FoodValueIndices.INDEX_SUGAR, prefs);
			((CompoundButton) myContentView.findViewById(R.id.sugarCheckbox)).setOnCheckedChangeListener(listener);
			myContentView.findViewById(R.id.sugarEditText).setOnFocusChangeListener(listener);
		}

		{ // total fat
			final WeightRowListener listener;
			listener = new WeightRowListener(R.id.totalFatCheckbox, R.id.totalFatEditText, R.id.totalFatUnitTextView
					, R.string.display_text_fat, values, FoodValueIndices.INDEX_FAT, prefs);
			((CompoundButton) myContentView.findViewById(R.id.totalFatCheckbox)).setOnCheckedChangeListener(listener);
			myContentView.findViewById(R.id.totalFatEditText).setOnFocusChangeListener(listener);
		}

		{ // sfa
			final WeightRowListener listener;
			listener = new WeightRowListener(R.id.sfaCheckbox, R.id.sfaEditText, R.id.sfaUnitTextView
					, R.string.display_text_sfa, values, FoodValueIndices.INDEX_SFA, prefs);
			((CompoundButton) myContentView.findViewById(R.id.sfaCheckbox)).setOnCheckedChangeListener(listener);
			myContentView.findViewById(R.id.sfaEditText).setOnFocusChangeListener(listener);
		}

		{ // mufa
			final WeightRowListener listener;
			listener = new WeightRowListener(R.id.mufaCheckbox, R.id.mufaEditText, R.id.mufaUnitTextView
					, R.string.display_text_mufa, values, FoodValueIndices.INDEX_MUFA, prefs);
			((CompoundButton) findViewById(R.id.mufaCheckbox)).setOnCheckedChangeListener(listener);
			findViewById(R.id.mufaEditText).setOnFocusChangeListener(listener);
		}

		{ // pufa
			final WeightRowListener listener;
			listener = new WeightRowListener(R.id.pufaCheckbox, R.id.pufaEditText, R.id.pufaUnitTextView
					, R.string.display_text_unsatfat, values, FoodValueIndices.INDEX_PUFA, prefs);
			((CompoundButton) findViewById(R.id.pufaCheckbox)).setOnCheckedChangeListener(listener);
			findViewById(R.id.pufaEditText).setOnFocusChangeListener(listener);
		}

		{ // cholesterol
			final WeightRowListener listener;
			listener = new WeightRowListener(R.id.cholesterolCheckbox, R.id.cholesterolEditText, R.id.cholesterolUnitTextView
					, R.string.display_text_cholesterol, values, FoodValueIndices.INDEX_CHOLESTEROL, prefs);
			((CompoundButton) myContentView.findViewById(R.id.cholesterolCheckbox)).setOnCheckedChangeListener(listener);
			myContentView.findViewById(R.id.cholesterolEditText).setOnFocusChangeListener(listener);
		}

		{ // fiber
			// The fiber listener gets the carb row ids because, with fiber counted in carbs, the
			// displayed carb total changes with fiber.
			final FiberRowListener listener;
			listener = new FiberRowListener(R.id.fiberCheckbox, R.id.fiberEditText, R.id.fiberUnitTextView
					, R.string.display_text_fiber, values, FoodValueIndices.INDEX_FIBER
					, R.id.carbCheckbox, R.id.carbEditText, R.id.carbUnitTextView, prefs);
			((CompoundButton) myContentView.findViewById(R.id.fiberCheckbox)).setOnCheckedChangeListener(listener);
			myContentView.findViewById(R.id.fiberEditText).setOnFocusChangeListener(listener);
		}

		{ // natrium / salt
			// Error messages from this row name the field natrium, even when the row is labelled
			// salt.
			final SodiumRowListener listener;
			listener = new SodiumRowListener(R.id.natriumLabel, R.id.natriumCheckbox, R.id.natriumEditText, R.id.natriumUnitTextView
					, R.string.display_text_natrium, values, FoodValueIndices.INDEX_NATRIUM, prefs);
			((CompoundButton) myContentView.findViewById(R.id.natriumCheckbox)).setOnCheckedChangeListener(listener);
			myContentView.findViewById(R.id.natriumEditText).setOnFocusChangeListener(listener);
		}

		{ // water
			// Water uses VolumeRowListener, which stores milliliters.
			final VolumeRowListener listener;
			listener = new VolumeRowListener(R.id.waterCheckbox, R.id.waterEditText, R.id.waterUnitTextView
					, R.string.display_text_water, values, FoodValueIndices.INDEX_WATER, prefs);
			((CompoundButton) myContentView.findViewById(R.id.waterCheckbox)).setOnCheckedChangeListener(listener);
			myContentView.findViewById(R.id.waterEditText).setOnFocusChangeListener(listener);
		}

		// WW points use dedicated accessors in values rather than a FoodValueIndices entry, so
		// they need a listener type of their own.
		if (isFullEdition) { // WW points
			final WwPointsRowListener listener;
			listener = new WwPointsRowListener(R.id.wwPointsCheckbox, R.id.wwPointsEditText, R.string.display_text_wwpoints, values, prefs);
			((CompoundButton) myContentView.findViewById(R.id.wwPointsCheckbox)).setOnCheckedChangeListener(listener);
			myContentView.findViewById(R.id.wwPointsEditText).setOnFocusChangeListener(listener);
		}

		{ // BE / KE
			final BeRowListener listener;
			// Read now rather than from a cached field, matching the caption set in dataChanged.
			// The BE listener gets the carb row ids because BE input is stored as carbs.
			final int beFieldNameTextId = prefs.isCarbUnitBase10(getLifecycleActivity()) ? R.string.display_text_ke : R.string.display_text_be;
			listener = new BeRowListener(R.id.beCheckbox, R.id.beEditText, beFieldNameTextId
					, values, R.id.carbCheckbox, R.id.carbEditText, R.id.carbUnitTextView, prefs);
			((CompoundButton) myContentView.findViewById(R.id.beCheckbox)).setOnCheckedChangeListener(listener);
			myContentView.findViewById(R.id.beEditText).setOnFocusChangeListener(listener);
		}

		{ // alcohol
			// Alcohol is wired in every edition, before the edition-dependent minerals.
			final WeightRowListener listener;
			listener = new WeightRowListener(R.id.alcoholCheckbox, R.id.alcoholEditText, R.id.alcoholUnitTextView
					, R.string.display_text_alcohol, values, FoodValueIndices.INDEX_ALCOHOL, prefs);
			((CompoundButton) myContentView.findViewById(R.id.alcoholCheckbox)).setOnCheckedChangeListener(listener);
			myContentView.findViewById(R.id.alcoholEditText).setOnFocusChangeListener(listener);
		}

		// minerals and vitamins except vitamin C get no listeners in the purine edition
		if (!isPurineEdition) { // potassium
			final WeightRowListener listener;
			listener = new WeightRowListener(R.id.potassiumCheckbox, R.id.potassiumEditText, R.id.potassiumUnitTextView
					, R.string.display_text_potassium, values, FoodValueIndices.INDEX_POTASSIUM, prefs);
			((CompoundButton) myContentView.findViewById(R.id.potassiumCheckbox)).setOnCheckedChangeListener(listener);
			myContentView.findViewById(R.id.potassiumEditText).setOnFocusChangeListener(listener);
		}
		if (!isPurineEdition) { // calcium
			final WeightRowListener listener;
			listener = new WeightRowListener(R.id.calciumCheckbox, R.id.calciumEditText, R.id.calciumUnitTextView
					, R.string.display_text_calcium, values, FoodValueIndices.INDEX_CALCIUM, prefs);
			((CompoundButton) myContentView.findViewById(R.id.calciumCheckbox)).setOnCheckedChangeListener(listener);
			myContentView.findViewById(R.id.calciumEditText).setOnFocusChangeListener(listener);
		}
		if (!isPurineEdition) { // magnesium
			final WeightRowListener listener;
			listener = new WeightRowListener(R.id.magnesiumCheckbox, R.id.magnesiumEditText, R.id.magnesiumUnitTextView
					, R.string.display_text_magnesium, values, FoodValueIndices.INDEX_MAGNESIUM, prefs);
			((CompoundButton) myContentView.findViewById(R.id.magnesiumCheckbox)).setOnCheckedChangeListener(listener);
			myContentView.findViewById(R.id.magnesiumEditText).setOnFocusChangeListener(listener);
		}
		if (!isPurineEdition) { // phosphor
			final WeightRowListener listener;
			listener = new WeightRowListener(R.id.phosphorCheckbox, R.id.phosphorEditText, R.id.phosphorUnitTextView
					, R.string.display_text_phosphor, values, FoodValueIndices.INDEX_PHOSPHOR, prefs);
			((CompoundButton) findViewById(R.id.phosphorCheckbox)).setOnCheckedChangeListener(listener);
			findViewById(R.id.phosphorEditText).setOnFocusChangeListener(listener);
		}
		if (!isPurineEdition) { // chlorine
			final WeightRowListener listener;
			listener = new WeightRowListener(R.id.chlorineCheckbox, R.id.chlorineEditText, R.id.chlorineUnitTextView
					, R.string.display_text_chlorine, values, FoodValueIndices.INDEX_CHLORINE, prefs);
			((CompoundButton) findViewById(R.id.chlorineCheckbox)).setOnCheckedChangeListener(listener);
			findViewById(R.id.chlorineEditText).setOnFocusChangeListener(listener);
		}
		if (!isPurineEdition) { // iron
			final WeightRowListener listener;
			listener = new WeightRowListener(R.id.ironCheckbox, R.id.ironEditText, R.id.ironUnitTextView
					, R.string.display_text_iron, values, FoodValueIndices.INDEX_IRON, prefs);
			((CompoundButton) findViewById(R.id.ironCheckbox)).setOnCheckedChangeListener(listener);
			findViewById(R.id.ironEditText).setOnFocusChangeListener(listener);
		}
		if (!isPurineEdition) { // zinc
			final WeightRowListener listener;
			listener = new WeightRowListener(R.id.zincCheckbox, R.id.zincEditText, R.id.zincUnitTextView
					, R.string.display_text_zinc, values, FoodValueIndices.INDEX_ZINC, prefs);
			((CompoundButton) myContentView.findViewById(R.id.zincCheckbox)).setOnCheckedChangeListener(listener);
			myContentView.findViewById(R.id.zincEditText).setOnFocusChangeListener(listener);
		}
		if (!isPurineEdition) { // iodine
			final WeightRowListener listener;
			listener = new WeightRowListener(R.id.iodineCheckbox, R.id.iodineEditText, R.id.iodineUnitTextView
					, R.string.display_text_iodine, values, FoodValueIndices.INDEX_IODINE, prefs);
			((CompoundButton) findViewById(R.id.iodineCheckbox)).setOnCheckedChangeListener(listener);
			findViewById(R.id.iodineEditText).setOnFocusChangeListener(listener);
		}
		if (!isPurineEdition) { // vitamin A
			final WeightRowListener listener;
			listener = new WeightRowListener(R.id.vitaminACheckbox, R.id.vitaminAEditText, R.id.vitaminAUnitTextView
					, R.string.display_text_vitamin_a, values, FoodValueIndices.INDEX_VITAMIN_A, prefs);
			((CompoundButton) myContentView.findViewById(R.id.vitaminACheckbox)).setOnCheckedChangeListener(listener);
			myContentView.findViewById(R.id.vitaminAEditText).setOnFocusChangeListener(listener);
		}
		if (!isPurineEdition) { // vitamin D
			final WeightRowListener listener;
			listener = new WeightRowListener(R.id.vitaminDCheckbox, R.id.vitaminDEditText, R.id.vitaminDUnitTextView
					, R.string.display_text_vitamin_d, values, FoodValueIndices.INDEX_VITAMIN_D, prefs);
			((CompoundButton) findViewById(R.id.vitaminDCheckbox)).setOnCheckedChangeListener(listener);
			findViewById(R.id.vitaminDEditText).setOnFocusChangeListener(listener);
		}
		if (!isPurineEdition) { // vitamin E
			final WeightRowListener listener;
			listener = new WeightRowListener(R.id.vitaminECheckbox, R.id.vitaminEEditText, R.id.vitaminEUnitTextView
					, R.string.display_text_vitamin_e, values, FoodValueIndices.INDEX_VITAMIN_E, prefs);
			((CompoundButton) myContentView.findViewById(R.id.vitaminECheckbox)).setOnCheckedChangeListener(listener);
			myContentView.findViewById(R.id.vitaminEEditText).setOnFocusChangeListener(listener);
		}
		if (!isPurineEdition) { // folic acid
			final WeightRowListener listener;
			listener = new WeightRowListener(R.id.folicAcidCheckbox, R.id.folicAcidEditText, R.id.folicAcidUnitTextView
					, R.string.display_text_folic_acid, values, FoodValueIndices.INDEX_FOLIC_ACID, prefs);
			((CompoundButton) findViewById(R.id.folicAcidCheckbox)).setOnCheckedChangeListener(listener);
			findViewById(R.id.folicAcidEditText).setOnFocusChangeListener(listener);
		}
		if (!isPurineEdition) { // vitamin B1
			final WeightRowListener listener;
			listener = new WeightRowListener(R.id.vitaminB1Checkbox, R.id.vitaminB1EditText, R.id.vitaminB1UnitTextView
					, R.string.display_text_vitamin_b1, values, FoodValueIndices.INDEX_VITAMIN_B1, prefs);
			((CompoundButton) myContentView.findViewById(R.id.vitaminB1Checkbox)).setOnCheckedChangeListener(listener);
			myContentView.findViewById(R.id.vitaminB1EditText).setOnFocusChangeListener(listener);
		}
		if (!isPurineEdition) { // vitamin B2
			final WeightRowListener listener;
			listener = new WeightRowListener(R.id.vitaminB2Checkbox, R.id.vitaminB2EditText, R.id.vitaminB2UnitTextView
					, R.string.display_text_vitamin_b2, values, FoodValueIndices.INDEX_VITAMIN_B2, prefs);
			((CompoundButton) myContentView.findViewById(R.id.vitaminB2Checkbox)).setOnCheckedChangeListener(listener);
			myContentView.findViewById(R.id.vitaminB2EditText).setOnFocusChangeListener(listener);
		}
		if (!isPurineEdition) { // vitamin B3
			final WeightRowListener listener;
			listener = new WeightRowListener(R.id.vitaminB3Checkbox, R.id.vitaminB3EditText, R.id.vitaminB3UnitTextView
					, R.string.display_text_vitamin_b3, values, FoodValueIndices.INDEX_VITAMIN_B3, prefs);
			((CompoundButton) myContentView.findViewById(R.id.vitaminB3Checkbox)).setOnCheckedChangeListener(listener);
			myContentView.findViewById(R.id.vitaminB3EditText).setOnFocusChangeListener(listener);
		}
		if (!isPurineEdition) { // vitamin B5
			final WeightRowListener listener;
			listener = new WeightRowListener(R.id.vitaminB5Checkbox, R.id.vitaminB5EditText, R.id.vitaminB5UnitTextView
					, R.string.display_text_vitamin_b5, values, FoodValueIndices.INDEX_VITAMIN_B5, prefs);
			((CompoundButton) myContentView.findViewById(R.id.vitaminB5Checkbox)).setOnCheckedChangeListener(listener);
			myContentView.findViewById(R.id.vitaminB5EditText).setOnFocusChangeListener(listener);
		}
		if (!isPurineEdition) { // vitamin B6
			final WeightRowListener listener;
			listener = new WeightRowListener(R.id.vitaminB6Checkbox, R.id.vitaminB6EditText, R.id.vitaminB6UnitTextView
					, R.string.display_text_vitamin_b6, values, FoodValueIndices.INDEX_VITAMIN_B6, prefs);
			((CompoundButton) myContentView.findViewById(R.id.vitaminB6Checkbox)).setOnCheckedChangeListener(listener);
			myContentView.findViewById(R.id.vitaminB6EditText).setOnFocusChangeListener(listener);
		}
		if (!isPurineEdition) { // vitamin B12
			final WeightRowListener listener;
			listener = new WeightRowListener(R.id.vitaminB12Checkbox, R.id.vitaminB12EditText, R.id.vitaminB12UnitTextView
					, R.string.display_text_vitamin_b12, values, FoodValueIndices.INDEX_VITAMIN_B12, prefs);
			((CompoundButton) myContentView.findViewById(R.id.vitaminB12Checkbox)).setOnCheckedChangeListener(listener);
			myContentView.findViewById(R.id.vitaminB12EditText).setOnFocusChangeListener(listener);
		}

		{ // vitamin C
			// Vitamin C is wired in every edition, unlike the vitamins around it.
			final WeightRowListener listener;
			listener = new WeightRowListener(R.id.vitaminCCheckbox, R.id.vitaminCEditText, R.id.vitaminCUnitTextView
					, R.string.display_text_vitamin_c, values, FoodValueIndices.INDEX_VITAMIN_C, prefs);
			((CompoundButton) myContentView.findViewById(R.id.vitaminCCheckbox)).setOnCheckedChangeListener(listener);
			myContentView.findViewById(R.id.vitaminCEditText).setOnFocusChangeListener(listener);
		}

		// Vitamin K follows the same purine-edition rule as the other vitamins.
		if (!isPurineEdition) { // vitamin K
			final WeightRowListener listener;
			listener = new WeightRowListener(R.id.vitaminKCheckbox, R.id.vitaminKEditText, R.id.vitaminKUnitTextView
					, R.string.display_text_vitamin_k, values, FoodValueIndices.INDEX_VITAMIN_K, prefs);
			((CompoundButton) myContentView.findViewById(R.id.vitaminKCheckbox)).setOnCheckedChangeListener(listener);
			myContentView.findViewById(R.id.vitaminKEditText).setOnFocusChangeListener(listener);
		}
	}

	/**
	 * Clears the checkbox and focus listeners of all rows, whatever the edition, so that no
	 * handler fires while dataChanged rewrites the widgets. The training checkbox is included
	 * because dataChanged sets its state too.
	 */
	private void removeAllListeners() {
		final View myContentView = getFragmentView();
		if (myContentView == null) {
			return;
		}
		((CompoundButton) myContentView.findViewById(R.id.trainingCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.energyCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.purineCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.proteinCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.carbCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.sugarCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.totalFatCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.sfaCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.mufaCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.pufaCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.cholesterolCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.fiberCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.natriumCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.waterCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.wwPointsCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.beCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.alcoholCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.potassiumCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.calciumCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.ironCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.iodineCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.magnesiumCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.phosphorCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.chlorineCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.zincCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.vitaminACheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.vitaminDCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.vitaminECheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.folicAcidCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.vitaminB1Checkbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.vitaminB2Checkbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.vitaminB3Checkbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.vitaminB5Checkbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.vitaminB6Checkbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.vitaminB12Checkbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.vitaminCCheckbox)).setOnCheckedChangeListener(null);
		((CompoundButton) myContentView.findViewById(R.id.vitaminKCheckbox)).setOnCheckedChangeListener(null);
		// Focus listeners are cleared as well; otherwise a field losing focus during the redraw
		// would save text that is about to be replaced.
		myContentView.findViewById(R.id.energyEditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.purineEditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.proteinEditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.carbEditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.sugarEditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.totalFatEditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.sfaEditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.mufaEditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.pufaEditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.cholesterolEditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.fiberEditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.natriumEditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.waterEditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.wwPointsEditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.beEditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.alcoholEditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.potassiumEditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.calciumEditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.ironEditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.iodineEditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.magnesiumEditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.phosphorEditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.chlorineEditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.zincEditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.vitaminAEditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.vitaminDEditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.vitaminEEditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.folicAcidEditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.vitaminB1EditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.vitaminB2EditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.vitaminB3EditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.vitaminB5EditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.vitaminB6EditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.vitaminB12EditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.vitaminCEditText).setOnFocusChangeListener(null);
		myContentView.findViewById(R.id.vitaminKEditText).setOnFocusChangeListener(null);
	}

	/**
	 * Energy is stored in kcal and shown in prefsEnergyUnit; EnergyRowListener reverses this
	 * conversion on input.
	 */
	private void displayEnergyValue(final int viewIdCheckbox, final int viewIdEditText, final int viewIdUnitTextView
			, final IndividualDailyValuesWithDefaults values, final FoodValueIndices index) {
		// Rejects a null index with IllegalArgumentException before any widget is touched.
		if (index == null) {
			throw new IllegalArgumentException("index was null");
		}
		// A row using its default shows the default value in a disabled field. Otherwise it shows
		// the individual value in an enabled field.
		final boolean usesDefault = values.usesDefault(index);
		final double value = usesDefault ? values.getDefaultValue(index) : values.getIndividualValue(index);
		if (this.updateCheckboxes) {
			((CompoundButton) findViewById(viewIdCheckbox)).setChecked(usesDefault);
		}
		final String valueString = NumberFormatter.format(UnitConverter.convertEnergy(value, EnergyUnit.KCAL, this.prefsEnergyUnit), 0, false);
		final TextView editText = (TextView) findViewById(viewIdEditText);
		editText.setText("");
		editText.append(valueString);
		// Disabling the field while the default applies matches the listeners, which ignore field
		// text while the checkbox is checked.
		editText.setEnabled(!usesDefault);
		((TextView) findViewById(viewIdUnitTextView)).setText(this.prefsEnergyUnit.toString());
	}

	/**
	 * Purine is stored as purine in the index's default weight unit. With displayPurineValue
	 * false, both the shown value and the amount used to choose a unit are turned into uric acid,
	 * so the unit fits the amount actually shown.
	 */
	private void displayPurineValue(final int viewIdLabel, final int viewIdCheckbox, final int viewIdEditText, final int viewIdUnitTextView
			, final IndividualDailyValuesWithDefaults values, final FoodValueIndices index) {
		if (index == null) {
			throw new IllegalArgumentException("index was null");
		}
		final IndividualDailyValuesPrefsActivity myActivity = (IndividualDailyValuesPrefsActivity) getLifecycleActivity();
		if ((myActivity == null) || myActivity.isFinishing()) {
			return;
		}
		final boolean usesDefault = values.usesDefault(index);
		final double valueToDisplay = usesDefault ? values.getDefaultValue(index) : values.getIndividualValue(index);
		double value = valueToDisplay;
		if (!this.displayPurineValue) {
			value = PurineConverter.purineToUricAcid(value);
		}
		final double defaultValue;
		// The unit choice rests on the default value, not the current one, so the unit stays the
		// same while the user edits. PurineRowListener recomputes the same unit for input instead
		// of reading the label.
		defaultValue = this.displayPurineValue ? values.getDefaultValue(index) : PurineConverter.purineToUricAcid(values.getDefaultValue(index));
		if (this.updateCheckboxes) {
			((CompoundButton) findViewById(viewIdCheckbox)).setChecked(usesDefault);
		}
		((TextView) findViewById(viewIdLabel)).setText(this.displayPurineValue ? R.string.display_text_purine : R.string.display_text_uricacid);
		final WeightUnit defaultUnit = index.getDefaultWeightUnit();
		final WeightUnit unitToDisplay;
		// When adjustment is off, the row shows the index's default unit and convertWeight gets
		// the same unit as source and target.
		if (myActivity.getAppContext().getPreferences().isAdjustWeightUnits(getLifecycleActivity())) {
			final WeightUnit[] allowedUnits = WeightUnit.getWeightUnitsForNutrient(this.prefsUnitSystem);
			unitToDisplay = UnitConverter.getAdjustedWeightUnit(defaultValue, defaultUnit, allowedUnits);
		} else {
			unitToDisplay = defaultUnit;
		}
		final String valueString = NumberFormatter.format(UnitConverter.convertWeight(value, defaultUnit, unitToDisplay), 1, true);
		final TextView editText = (TextView) findViewById(viewIdEditText);
		editText.setText("");
		editText.append(valueString);
		editText.setEnabled(!usesDefault);
		((TextView) findViewById(viewIdUnitTextView)).setText(unitToDisplay.toString());
	}

	/**
	 * Draws one weight row in a unit chosen from the index's default value. WeightRowListener
	 * reads the unit text written here back to parse input, so the two must stay in step.
	 */
	private void displayWeightValue(final int viewIdCheckbox, final int viewIdEditText, final int viewIdUnitTextView
			, final IndividualDailyValuesWithDefaults values, final FoodValueIndices index) {
		if (index == null) {
			throw new IllegalArgumentException("index was null");
		}
		final IndividualDailyValuesPrefsActivity myActivity = (IndividualDailyValuesPrefsActivity) getLifecycleActivity();
		if ((myActivity == null) || myActivity.isFinishing()) {
			return;
		}
		final boolean usesDefault = values.usesDefault(index);
		double valueToDisplay = usesDefault ? values.getDefaultValue(index) : values.getIndividualValue(index);
		
		// Only for the carb row, and only when the preference counts fiber in carbs, adds the
		// fiber amount. That amount is taken from fiber's default or individual value, just as for
		// the row itself. CarbRowListener subtracts it again on input.
		if (this.isCarbsIncludeFiber && FoodValueIndices.INDEX_CARB.equals(index)) {
			final FoodValueIndices fiberIndex = FoodValueIndices.INDEX_FIBER;
			valueToDisplay += values.usesDefault(fiberIndex) ? values.getDefaultValue(fiberIndex) : values.getIndividualValue(fiberIndex);
		}
		
		final double value = valueToDisplay;
		if (this.updateCheckboxes) {
			((CompoundButton) findViewById(viewIdCheckbox)).setChecked(usesDefault);
		}
		WeightUnit unitToDisplay;
		final WeightUnit defaultUnit = index.getDefaultWeightUnit();
		// The adjusted unit depends on the default value only, so entering a much larger
		// individual value does not switch the unit.
		if (myActivity.getAppContext().getPreferences().isAdjustWeightUnits(getLifecycleActivity())) {
			final WeightUnit[] allowedUnits = WeightUnit.getWeightUnitsForNutrient(this.prefsUnitSystem);
			unitToDisplay = UnitConverter.getAdjustedWeightUnit(values.getDefaultValue(index), defaultUnit, allowedUnits);
		} else {
			unitToDisplay = defaultUnit;
		}
		final String valueString = NumberFormatter.format(UnitConverter.convertWeight(value, defaultUnit, unitToDisplay), 1, true);
		final TextView editText = (TextView) findViewById(viewIdEditText);
		editText.setText("");
		editText.append(valueString);
		editText.setEnabled(!usesDefault);
		((TextView) findViewById(viewIdUnitTextView)).setText(unitToDisplay.toString());
	}

	/**
	 * Water is stored in milliliters and shown in liters or fluid ounces, depending on the unit
	 * system.
	 */
	private void displayVolumeValue(final int viewIdCheckbox, final int viewIdEditText, final int viewIdUnitTextView
			, final IndividualDailyValuesWithDefaults values, final FoodValueIndices index) {
		if (index == null) {
			throw new IllegalArgumentException("index was null");
		}
		final boolean usesDefault = values.usesDefault(index);
		double valueToDisplay = usesDefault ? values.getDefaultValue(index) : values.getIndividualValue(index);
		if (this.updateCheckboxes) {
			((CompoundButton) findViewById(viewIdCheckbox)).setChecked(usesDefault);
		}
		VolumeUnit unit;
		// Any unit system other than METRIC and IMPERIAL falls through to US fluid ounces.
		switch (this.prefsUnitSystem) {
		case METRIC:
			unit = VolumeUnit.LITER;
			break;
		case IMPERIAL:
			unit = VolumeUnit.IM_FLUID_OUNCE;
			break;
		default:
			unit = VolumeUnit.US_FLUID_OUNCE;
			break;
		}
		// Converts from the stored milliliters to the chosen unit; for example, 2000 ml in the
		// metric system becomes 2 liters.
		valueToDisplay = UnitConverter.convertVolume(valueToDisplay, VolumeUnit.MILLILITER, unit);
		final String valueString = NumberFormatter.format(valueToDisplay, 1, true);
		final TextView editText = (TextView) findViewById(viewIdEditText);
		editText.setText("");
		editText.append(valueString);
		editText.setEnabled(!usesDefault);
		((TextView) findViewById(viewIdUnitTextView)).setText(unit.toString());
	}

	/**
	 * WW points come from dedicated accessors with their own default flag and are shown without a
	 * unit label.
	 */
	private void displayWwPointsValue(final int viewIdCheckbox, final int viewIdEditText, final IndividualDailyValuesWithDefaults values) {
		final boolean usesDefault = values.usesDefaultWw();
		double valueToDisplay = usesDefault ? values.getDefaultValueWw() : values.getIndividualValueWw();
		if (this.updateCheckboxes) {
			((CompoundButton) findViewById(viewIdCheckbox)).setChecked(usesDefault);
		}
		// Points are shown as stored, with no unit conversion.
		final String valueString = NumberFormatter.format(valueToDisplay, 1, true);
		final TextView editText = (TextView) findViewById(viewIdEditText);
		editText.setText("");
		editText.append(valueString);
		editText.setEnabled(!usesDefault);
	}

	/**
	 * Derives the BE or KE figure by dividing the stored carb value by 12 or 10; for example, 180
	 * g gives 15 BE or 18 KE. It shares carb's default flag, so the BE checkbox and field state
	 * mirror the carb row. The fiber addition of the carb row is not applied here.
	 */
	private void displayBeValue(final int viewIdCheckbox, final int viewIdEditText, final IndividualDailyValuesWithDefaults values) {
		final IndividualDailyValuesPrefsActivity myActivity = (IndividualDailyValuesPrefsActivity) getLifecycleActivity();
		if ((myActivity == null) || myActivity.isFinishing()) {
			return;
		}
		final FoodValueIndices carbIndex = FoodValueIndices.INDEX_CARB;
		final boolean usesDefault = values.usesDefault(carbIndex);
		final double carbValue = usesDefault ? values.getDefaultValue(carbIndex) : values.getIndividualValue(carbIndex);
		// Read on every call, so switching between BE and KE needs no cached state.
		final boolean carbUnitBase10 = myActivity.getAppContext().getPreferences().isCarbUnitBase10(getLifecycleActivity());
		final double factor = carbUnitBase10 ? FACTOR_KE_TO_CARB : FACTOR_BE_TO_GRAMS;
		double beValue = carbValue / factor;
		if (this.updateCheckboxes) {
			((CompoundButton) findViewById(viewIdCheckbox)).setChecked(usesDefault);
		}
		final String valueString = NumberFormatter.format(beValue, 1, true);
		final TextView editText = (TextView) findViewById(viewIdEditText);
		editText.setText("");
		editText.append(valueString);
		editText.setEnabled(!usesDefault);
	}

	/**
	 * Sodium is stored as sodium. With the salt preference, the value is converted to salt and the
	 * label changed.
	 */
	private void displaySodiumValue(final int viewIdLabel, final int viewIdCheckbox, final int viewIdEditText, final int viewIdUnitTextView
			, final IndividualDailyValuesWithDefaults values, final FoodValueIndices index) {
		if (index == null) {
			throw new IllegalArgumentException("index was null");
		}
		final IndividualDailyValuesPrefsActivity myActivity = (IndividualDailyValuesPrefsActivity) getLifecycleActivity();
		if ((myActivity == null) || myActivity.isFinishing()) {
			return;
		}
		final CcnfPreferences prefs = myActivity.getAppContext().getPreferences();
		// The salt preference is read at each redraw, unlike the cached purine choice.
		final boolean showSalt = prefs.isSalt(getLifecycleActivity());
		final int labelId = showSalt ? R.string.display_text_salt : R.string.display_text_natrium;
		final TextView labelView = (TextView) findViewById(viewIdLabel);
		if (labelView != null) {
			labelView.setText(labelId);
		}
		final boolean usesDefault = values.usesDefault(index);
		final double valueToDisplay = usesDefault ? values.getDefaultValue(index) : values.getIndividualValue(index);
		double value = showSalt ? SaltConverter.sodiumToSalt(valueToDisplay) : valueToDisplay;
		if (this.updateCheckboxes) {
			((CompoundButton) findViewById(viewIdCheckbox)).setChecked(usesDefault);
		}
		WeightUnit unitToDisplay;
		final WeightUnit defaultUnit = index.getDefaultWeightUnit();
		// With adjustment on, the unit comes from the default sodium amount even when salt is
		// shown. With adjustment off, salt is shown in grams and sodium in the index's default
		// unit.
		if (prefs.isAdjustWeightUnits(getLifecycleActivity())) {
			final WeightUnit[] allowedUnits = WeightUnit.getWeightUnitsForNutrient(this.prefsUnitSystem);
			unitToDisplay = UnitConverter.getAdjustedWeightUnit(values.getDefaultValue(index), defaultUnit, allowedUnits);
		} else {
			unitToDisplay = showSalt ? WeightUnit.GRAM : defaultUnit;
		}
		// convertWeight gets defaultUnit as source even for salt, since the salt amount was
		// computed from the stored amount in that unit.
		final String valueString = NumberFormatter.format(UnitConverter.convertWeight(value, defaultUnit, unitToDisplay), 1, true);
		final TextView editText = (TextView) findViewById(viewIdEditText);
		editText.setText("");
		editText.append(valueString);
		editText.setEnabled(!usesDefault);
		((TextView) findViewById(viewIdUnitTextView)).setText(unitToDisplay.toString());
	}


	/**
	 * Reads a number from an edit field. Null or blank text yields -1.0, which every caller treats
	 * as nothing entered and does not save. Unparsable or negative input raises
	 * IllegalArgumentException whose message joins the field name and the error text, ready to
	 * show in a Toast.
	 */
	protected double getDoubleAndConvert(final int viewIdEditText, final int textIdFieldName, final int textIdErrorMessage) {
		final LocalizedNumberDecimalEditText editView = (LocalizedNumberDecimalEditText) findViewById(viewIdEditText);
		final Editable text = editView.getText();
		if (text == null) {
			return -1.0;
		}
		// Whitespace-only input counts as blank, so clearing a field leaves the stored value
		// unchanged.
		if (text.toString().trim().isEmpty()) {
			return -1.0;
		}
		double value = 0.0;
		try {
			value = editView.getTextAsDouble();
		} catch (final NumberFormatException e) {
			// The NumberFormatException is wrapped so callers catch a single exception type, with
			// the same message form as the negative case.
			throw new IllegalArgumentException(getString(textIdFieldName) + " " + getString(textIdErrorMessage), e);
		}
		// Negative input is rejected, which keeps a negative return reserved for blank fields.
		if (value < 0) {
			throw new IllegalArgumentException(getString(textIdFieldName) + " " + getString(textIdErrorMessage));
		}
		return value;
	}


	/**
	 * Fiber row. When fiber is counted in carbs, any fiber change redraws the carb row, because
	 * the carb total shown includes fiber.
	 */
	private class FiberRowListener extends WeightRowListener {

		private final int viewIdCheckboxCarb;
		private final int viewIdEditTextCarb;
		private final int viewIdUnitTextViewCarb;
		
		FiberRowListener(final int viewIdCheckbox, final int viewIdEditText, final int viewIdUnitTextView, final int fieldNameTextId,
				final IndividualDailyValuesWithDefaults values,	final FoodValueIndices index
				, final int viewIdCheckboxCarb, final int viewIdEditTextCarb, final int viewIdUnitTextViewCarb
				, final CcnfPreferences prefs) {
			super(viewIdCheckbox, viewIdEditText, viewIdUnitTextView, fieldNameTextId, values, index, prefs);
			this.viewIdCheckboxCarb = viewIdCheckboxCarb;
			this.viewIdEditTextCarb = viewIdEditTextCarb;
			this.viewIdUnitTextViewCarb = viewIdUnitTextViewCarb;
		}

		@Override
		public void onFocusChange(final View v, final boolean hasFocus) {
			super.onFocusChange(v, hasFocus);
			// Redraws carb after focus loss, when the superclass may have just saved a new fiber
			// amount. updateCheckboxes stays false, so the carb checkbox is not touched.
			if (IndividualDailyValuesPrefsFragment.this.isCarbsIncludeFiber && !hasFocus) {
				displayWeightValue(this.viewIdCheckboxCarb, this.viewIdEditTextCarb, this.viewIdUnitTextViewCarb
						, this.values, FoodValueIndices.INDEX_CARB);
			}
		}

		@Override
		protected void updateRow() {
			super.updateRow();
			// After a fiber toggle, the carb row is redrawn and its checkbox set from carb's own
			// default flag. updateCheckboxes is raised only for this call.
			if (IndividualDailyValuesPrefsFragment.this.isCarbsIncludeFiber) {
				IndividualDailyValuesPrefsFragment.this.updateCheckboxes = true;
				displayWeightValue(this.viewIdCheckboxCarb, this.viewIdEditTextCarb, this.viewIdUnitTextViewCarb
						, this.values, FoodValueIndices.INDEX_CARB);
				IndividualDailyValuesPrefsFragment.this.updateCheckboxes = false;
			}
		}

	}


	/**
	 * Carb row. When fiber is counted in carbs, it stores carbs without fiber, and it keeps the BE
	 * row in step with the carb value.
	 */
	private class CarbRowListener extends WeightRowListener {
		
		private final int viewIdCheckboxBe;
		private final int viewIdEditTextBe;

		CarbRowListener(final int viewIdCheckbox, final int viewIdEditText, final int viewIdUnitTextView, final int fieldNameTextId,
				final IndividualDailyValuesWithDefaults values,	final FoodValueIndices index
				, final int viewIdCheckboxBe, final int viewIdEditTextBe, final CcnfPreferences prefs) {
			super(viewIdCheckbox, viewIdEditText, viewIdUnitTextView, fieldNameTextId, values, index, prefs);
			this.viewIdCheckboxBe = viewIdCheckboxBe;
			this.viewIdEditTextBe = viewIdEditTextBe;
		}

		@Override
		protected double getAndConvertValue() {
			// The superclass returns the typed amount in the carb index's default unit, or a
			// negative for blank input, which is passed through unchanged.
			double value = super.getAndConvertValue();
			if (value < 0.0) {
				return value;
			}
			// Removes the current fiber amount. For example, 250 g typed with 30 g fiber stores
			// 220 g, which is shown again as 250. Typing 20 g with 30 g fiber stores 0 rather than
			// a negative, which onFocusChange would not save.
			if (IndividualDailyValuesPrefsFragment.this.isCarbsIncludeFiber) {
				final FoodValueIndices fiberIndex = FoodValueIndices.INDEX_FIBER;
				final double fiberValue = this.values.usesDefault(fiberIndex) ? this.values.getDefaultValue(fiberIndex) : this.values.getIndividualValue(fiberIndex);
				if (value < fiberValue) {
					return 0.0;
				}
				value -= fiberValue;
			}
			return value;
		}

		@Override
		public void onFocusChange(final View v, final boolean hasFocus) {
			super.onFocusChange(v, hasFocus);
			// BE is redrawn on every focus loss, whether or not a value was saved; its checkbox is
			// left unchanged.
			if (!hasFocus) {
				displayBeValue(this.viewIdCheckboxBe, this.viewIdEditTextBe, this.values);
			}
		}

		@Override
		protected void updateRow() {
			super.updateRow();
			// After a carb toggle, the BE checkbox is set to match carb's default flag. The BE
			// listener is still attached, so when that state changes its handler also runs,
			// writing and saving the same carb default state again.
			IndividualDailyValuesPrefsFragment.this.updateCheckboxes = true;
			displayBeValue(this.viewIdCheckboxBe, this.viewIdEditTextBe, this.values);
			IndividualDailyValuesPrefsFragment.this.updateCheckboxes = false;
		}

	}


	/**
	 * BE/KE row without an index of its own. Toggling or typing here changes the carb value,
	 * through the BE or KE factor, and then redraws the carb row.
	 */
	private class BeRowListener implements CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener {

		private final int viewIdCheckbox;
		private final int viewIdEditText;
		private final int fieldNameTextId;
		private final IndividualDailyValuesWithDefaults values;
		private final int viewIdCheckboxCarb;
		private final int viewIdEditTextCarb;
		private final int viewIdUnitTextViewCarb;
		private final CcnfPreferences prefs;

		BeRowListener(final int viewIdCheckbox, final int viewIdEditText, final int fieldNameTextId,
				final IndividualDailyValuesWithDefaults values
				, final int viewIdCheckboxCarb, final int viewIdEditTextCarb, final int viewIdUnitTextViewCarb
				, final CcnfPreferences prefs) {
			this.viewIdCheckbox = viewIdCheckbox;
			this.viewIdEditText = viewIdEditText;
			this.fieldNameTextId = fieldNameTextId;
			this.values = values;
			this.viewIdCheckboxCarb = viewIdCheckboxCarb;
			this.viewIdEditTextCarb = viewIdEditTextCarb;
			this.viewIdUnitTextViewCarb = viewIdUnitTextViewCarb;
			this.prefs = prefs;
		}

		/**
		 * This method is called when the checkbox has been toggled.
		 *
		 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
		 */
		@Override
		public void onCheckedChanged(final CompoundButton v, final boolean isChecked) {
			final Activity myActivity = getLifecycleActivity();
			if (myActivity == null) {
				return;
			}
			// Checked stores -1.0 as carb's individual value. Unchecked starts the individual carb
			// value at the default, so the field opens with the default amount.
			if (isChecked) {
				this.values.setIndividualValue(FoodValueIndices.INDEX_CARB, -1.0);
			} else {
				this.values.setIndividualValue(FoodValueIndices.INDEX_CARB, this.values.getDefaultValue(FoodValueIndices.INDEX_CARB));
			}
			this.values.save(myActivity, this.prefs, FoodValueIndices.INDEX_CARB);
			((ICcnfApplicationDelegate) CalneNiaStaticApplication.getInstance(myActivity.getApplication(), myActivity).getApplicationDelegate())
				.updateWidgets();
			// BE is redrawn first, then carb with updateCheckboxes raised so the carb checkbox
			// follows. The carb checkbox keeps its listener, so a change of its state runs the
			// carb handler as well.
			displayBeValue(this.viewIdCheckbox, this.viewIdEditText, this.values);
			IndividualDailyValuesPrefsFragment.this.updateCheckboxes = true;
			displayWeightValue(this.viewIdCheckboxCarb, this.viewIdEditTextCarb, this.viewIdUnitTextViewCarb
					, this.values, FoodValueIndices.INDEX_CARB);
			IndividualDailyValuesPrefsFragment.this.updateCheckboxes = false;
			// Unchecking moves focus into the BE field so the user can type; the value is saved
			// when that field loses focus.
			if (!isChecked) {
				final View myContentView = getFragmentView();
				if (myContentView == null) {
					return;
				}
				myContentView.findViewById(this.viewIdEditText).requestFocus();
			}
		}

		@Override
		public void onFocusChange(final View v, final boolean hasFocus) {
			final Activity myActivity = getLifecycleActivity();
			if (myActivity == null) {
				return;
			}
			if (hasFocus) {
				return;
			}
			final View myContentView = getFragmentView();
			if (myContentView == null) {
				return;
			}
			final CompoundButton checkBox = (CompoundButton) myContentView.findViewById(this.viewIdCheckbox);
			// A checked row uses the default, so its field text is not saved.
			if (checkBox.isChecked()) {
				return;
			}
			try {
				final double value = getDoubleAndConvert(this.viewIdEditText, this.fieldNameTextId, R.string.edit_error_double);
				if (value >= 0.0) {
					// save the new value
					final boolean carbUnitBase10 = this.prefs.isCarbUnitBase10(myActivity);
					final double factor = carbUnitBase10 ? FACTOR_KE_TO_CARB : FACTOR_BE_TO_GRAMS;
					// For example, 15 BE with factor 12 is stored as 180 g carbs, and 15 KE as 150
					// g. Unlike typed carb input, this amount is not reduced by fiber.
					final double carbValue = value * factor;
					this.values.setIndividualValue(FoodValueIndices.INDEX_CARB, carbValue);
					this.values.save(myActivity, this.prefs, FoodValueIndices.INDEX_CARB);
					((ICcnfApplicationDelegate) CalneNiaStaticApplication.getInstance(myActivity.getApplication(), myActivity).getApplicationDelegate())
							.updateWidgets();
					// Only the carb row is redrawn; the BE field keeps the text the user typed.
					displayWeightValue(this.viewIdCheckboxCarb, this.viewIdEditTextCarb, this.viewIdUnitTextViewCarb
							, this.values, FoodValueIndices.INDEX_CARB);
				}
			} catch (final IllegalArgumentException e) {
				if (!myActivity.isFinishing()) {
					Toast.makeText(myActivity, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * WW points row, wired only in the full edition. It saves through saveWw and does not touch
	 * the carb value or any indexed value.
	 */
	private class WwPointsRowListener implements CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener {

		private final int viewIdCheckbox;
		private final int viewIdEditText;
		private final int fieldNameTextId;
		private final IndividualDailyValuesWithDefaults values;
		private final CcnfPreferences prefs;

		WwPointsRowListener(final int viewIdCheckbox, final int viewIdEditText, final int fieldNameTextId,
				final IndividualDailyValuesWithDefaults values
				, final CcnfPreferences prefs) {
			this.viewIdCheckbox = viewIdCheckbox;
			this.viewIdEditText = viewIdEditText;
			this.fieldNameTextId = fieldNameTextId;
			this.values = values;
			this.prefs = prefs;
		}

		/**
		 * This method is called when the checkbox has been toggled.
		 *
		 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
		 */
		@Override
		public void onCheckedChanged(final CompoundButton v, final boolean isChecked) {
			// Uses the same scheme as the indexed rows, -1.0 when checked and the default when
			// unchecked, but through the WW accessors.
			if (isChecked) {
				this.values.setIndividualValueWw(-1.0);
			} else {
				this.values.setIndividualValueWw(this.values.getDefaultValueWw());
			}
			// Saved at once, then redrawn with updateCheckboxes unchanged, so only the field text
			// and its enabled state change.
			this.values.saveWw(getLifecycleActivity(), this.prefs);
			displayWwPointsValue(this.viewIdCheckbox, this.viewIdEditText, this.values);
			if (!isChecked) {
				final View myContentView = getFragmentView();
				if (myContentView == null) {
					return;
				}
				myContentView.findViewById(this.viewIdEditText).requestFocus();
			}
		}

		@Override
		public void onFocusChange(final View v, final boolean hasFocus) {
			if (hasFocus) {
				return;
			}
			final View myContentView = getFragmentView();
			if (myContentView == null) {
				return;
			}
			// Typed values are kept only while the row uses an individual value.
			if (((CompoundButton) myContentView.findViewById(this.viewIdCheckbox)).isChecked()) {
				return;
			}
			try {
				final double value = getDoubleAndConvert(this.viewIdEditText, this.fieldNameTextId, R.string.edit_error_double);
				if (value >= 0.0) {
					// save the new value
					this.values.setIndividualValueWw(value);
					// No redraw follows the save, so the field keeps the text exactly as typed.
					this.values.saveWw(getLifecycleActivity(), this.prefs);
				}
			} catch (final IllegalArgumentException e) {
				// Shows the error only while the activity exists and is not finishing.
				if ((getLifecycleActivity() != null) && !getLifecycleActivity().isFinishing()) {
					Toast.makeText(getLifecycleActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Shared handling for rows keyed by a FoodValueIndices entry. Subclasses supply
	 * getAndConvertValue, which turns the field text into the stored unit, and updateRow, which
	 * redraws the row after a toggle.
	 */
	private abstract class AbstractChangeListener implements CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener {

		/**
		 * Fields are package-private finals so subclasses such as CarbRowListener can read values
		 * and index directly.
		 */
		final int viewIdCheckbox;
		final int viewIdEditText;
		final int viewIdUnitTextView;
		final int fieldNameTextId;
		final IndividualDailyValuesWithDefaults values;
		final FoodValueIndices index;
		final CcnfPreferences prefs;

		AbstractChangeListener(final int viewIdCheckbox, final int viewIdEditText, final int viewIdUnitTextView, final int fieldNameTextId,
				final IndividualDailyValuesWithDefaults values,	final FoodValueIndices index, final CcnfPreferences prefs) {
			this.viewIdCheckbox = viewIdCheckbox;
			this.viewIdEditText = viewIdEditText;
			this.viewIdUnitTextView = viewIdUnitTextView;
			this.fieldNameTextId = fieldNameTextId;
			this.values = values;
			this.index = index;
			this.prefs = prefs;
		}

		/**
		 * This method is called when the checkbox has been toggled.
		 *
		 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
		 */
		@Override
		public void onCheckedChanged(final CompoundButton v, final boolean isChecked) {
			final Activity myActivity = getLifecycleActivity();
			if (myActivity == null) {
				return;
			}
			// Checked stores -1.0 as the individual value. Unchecked seeds it with the default, so
			// the newly enabled field starts from the default amount rather than empty.
			if (isChecked) {
				this.values.setIndividualValue(this.index, -1.0);
			} else {
				this.values.setIndividualValue(this.index, this.values.getDefaultValue(this.index));
			}
			// Saves just this index and asks the application delegate to refresh widgets, so they
			// reflect the change at once.
			this.values.save(myActivity, this.prefs, this.index);
			((ICcnfApplicationDelegate) CalneNiaStaticApplication.getInstance(myActivity.getApplication(), myActivity).getApplicationDelegate())
				.updateWidgets();
			// updateRow redraws with updateCheckboxes false, so only the field text, its enabled
			// state and the unit change; the checkbox already has its new state.
			updateRow();
			// Focus moves into the field after unchecking. The typed value is committed when the
			// field loses focus again, or through transferEditedValuesValues when the fragment
			// stops.
			if (!isChecked) {
				final View myContentView = getFragmentView();
				if (myContentView == null) {
					return;
				}
				myContentView.findViewById(this.viewIdEditText).requestFocus();
			}
		}

		@Override
		public void onFocusChange(final View v, final boolean hasFocus) {
			final Activity myActivity = getLifecycleActivity();
			if (myActivity == null) {
				return;
			}
			// Saving happens only on focus loss, and only for rows that use an individual value.
			if (hasFocus) {
				return;
			}
			final View myContentView = getFragmentView();
			if (myContentView == null) {
				return;
			}
			final CompoundButton checkBox = (CompoundButton) myContentView.findViewById(this.viewIdCheckbox);
			if (checkBox.isChecked()) {
				return;
			}
			try {
				// A negative result means blank input and leaves the stored value as it was.
				final double value = getAndConvertValue();
				if (value >= 0.0) {
					// save the new value
					this.values.setIndividualValue(this.index, value);
					this.values.save(myActivity, this.prefs, this.index);
					((ICcnfApplicationDelegate) CalneNiaStaticApplication.getInstance(myActivity.getApplication(), myActivity).getApplicationDelegate())
							.updateWidgets();
				}
			} catch (final IllegalArgumentException e) {
				// Parse, range and unit errors appear as a short Toast with the message built by
				// getDoubleAndConvert or getAndConvertValue. Nothing is saved, and the field keeps
				// the rejected text.
				if (!myActivity.isFinishing()) {
					Toast.makeText(myActivity, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}

		/**
		 * Returns the field's amount in the stored unit of the index, returns a negative value for
		 * blank input, or throws IllegalArgumentException for bad input.
		 */
		protected abstract double getAndConvertValue();

		/**
		 * Redraws this row from values after its checkbox changed.
		 */
		protected abstract void updateRow();
	}

	/**
	 * Purine row. Input may be uric acid in an adjusted unit and is converted back to purine in
	 * the index's default unit.
	 */
	private class PurineRowListener extends AbstractChangeListener {

		/**
		 * Kept so updateRow can relabel the row as purine or uric acid.
		 */
		final int viewIdLabel;
		
		PurineRowListener(final int viewIdLabel, final int viewIdCheckbox, final int viewIdEditText, final int viewIdUnitTextView
				, final int fieldNameTextId, final IndividualDailyValuesWithDefaults values
				, final FoodValueIndices index, final CcnfPreferences prefs) {
			super(viewIdCheckbox, viewIdEditText, viewIdUnitTextView, fieldNameTextId, values, index, prefs);
			this.viewIdLabel = viewIdLabel;
		}

		@Override
		protected double getAndConvertValue() {
			final double value = getDoubleAndConvert(this.viewIdEditText, this.fieldNameTextId, R.string.edit_error_double);
			if (value < 0.0) {
				return value;
			}
			// For uric acid input, the unit is recomputed from the default value turned into uric
			// acid, the same way displayPurineValue chose it, instead of being read from the unit
			// label.
			if (!IndividualDailyValuesPrefsFragment.this.displayPurineValue) {
				final WeightUnit defaultUnit = this.index.getDefaultWeightUnit();
				final boolean adjustToLocalPrefs = this.prefs.isAdjustWeightUnits(getLifecycleActivity());
				final WeightUnit inputUnit;
				if (adjustToLocalPrefs) {
					final double uricAcidValue = PurineConverter.purineToUricAcid(this.values.getDefaultValue(this.index));
					final WeightUnit[] allowedUnits = WeightUnit.getWeightUnitsForNutrient(IndividualDailyValuesPrefsFragment.this.prefsUnitSystem);
					inputUnit = UnitConverter.getAdjustedWeightUnit(uricAcidValue, defaultUnit, allowedUnits);
				} else {
					inputUnit = defaultUnit;
				}
				// Converts the typed uric acid amount to the default unit first and then to
				// purine, reversing the order used for display.
				final double uricAcidValue = UnitConverter.convertWeight(value, inputUnit, defaultUnit);
				final double convertedValue = PurineConverter.uricAcidToPurine(uricAcidValue);
				return convertedValue;
			}
			// For purine input, only the unit is converted, using the same default-based unit
			// choice as the display.
			if (this.prefs.isAdjustWeightUnits(getLifecycleActivity())) {
				final WeightUnit defaultUnit = this.index.getDefaultWeightUnit();
				final WeightUnit[] allowedUnits = WeightUnit.getWeightUnitsForNutrient(IndividualDailyValuesPrefsFragment.this.prefsUnitSystem);
				final WeightUnit inputUnit = UnitConverter.getAdjustedWeightUnit(this.values.getDefaultValue(this.index), defaultUnit, allowedUnits);
				return UnitConverter.convertWeight(value, inputUnit, defaultUnit);
			}
			return value;
		}

		@Override
		protected void updateRow() {
			displayPurineValue(this.viewIdLabel, this.viewIdCheckbox, this.viewIdEditText, this.viewIdUnitTextView
					, this.values, this.index);
		}

	}

	/**
	 * Sodium row. Input may be salt and is converted back to sodium in the index's default unit.
	 */
	private class SodiumRowListener extends AbstractChangeListener {

		/**
		 * Kept so updateRow can relabel the row as salt or sodium.
		 */
		private final int viewIdLabel;
		
		SodiumRowListener(final int viewIdLabel, final int viewIdCheckbox, final int viewIdEditText, final int viewIdUnitTextView
				, final int fieldNameTextId, final IndividualDailyValuesWithDefaults values
				, final FoodValueIndices index, final CcnfPreferences prefs) {
			super(viewIdCheckbox, viewIdEditText, viewIdUnitTextView, fieldNameTextId, values, index, prefs);
			this.viewIdLabel = viewIdLabel;
		}

		@Override
		protected double getAndConvertValue() {
			final double value = getDoubleAndConvert(this.viewIdEditText, this.fieldNameTextId, R.string.edit_error_weight);
			if (value < 0.0) {
				return value;
			}
			// The input unit is parsed from the unit label that displaySodiumValue wrote.
			final WeightUnit inputUnit = WeightUnit.getWeightUnitForCode(((TextView) findViewById(this.viewIdUnitTextView)).getText().toString());
			if (inputUnit == null) {
				// A label that maps to no weight unit raises a weight-unit error, which the focus
				// handler shows as a Toast.
				throw new IllegalArgumentException(getString(this.fieldNameTextId) + " " + getString(R.string.edit_error_weight_unit));
			}
			final double convertedValue = UnitConverter.convertWeight(
					this.prefs.isSalt(getLifecycleActivity()) ? SaltConverter.saltToSodium(value) : value, inputUnit, this.index.getDefaultWeightUnit());
			// With the salt preference, the typed amount is turned into sodium before the unit
			// conversion, reversing displaySodiumValue.
			return convertedValue;
		}

		@Override
		protected void updateRow() {
			displaySodiumValue(this.viewIdLabel, this.viewIdCheckbox, this.viewIdEditText, this.viewIdUnitTextView
					, this.values, this.index);
		}

	}

	/**
	 * Energy row: typed values are in prefsEnergyUnit and are stored in kcal.
	 */
	private class EnergyRowListener extends AbstractChangeListener {

		EnergyRowListener(final int viewIdCheckbox, final int viewIdEditText, final int viewIdUnitTextView, final int fieldNameTextId
				, final IndividualDailyValuesWithDefaults values
				, final FoodValueIndices index, final CcnfPreferences prefs) {
			super(viewIdCheckbox, viewIdEditText, viewIdUnitTextView, fieldNameTextId, values, index, prefs);
		}

		@Override
		protected double getAndConvertValue() {
			final double value = getDoubleAndConvert(this.viewIdEditText, this.fieldNameTextId, R.string.edit_error_double);
			if (value < 0.0) {
				return value;
			}
			// Uses the unit cached in onCreateView, the same unit displayEnergyValue showed.
			final double convertedValue = UnitConverter.convertEnergy(value, IndividualDailyValuesPrefsFragment.this.prefsEnergyUnit
					, EnergyUnit.KCAL);
			return convertedValue;
		}

		@Override
		protected void updateRow() {
			displayEnergyValue(this.viewIdCheckbox, this.viewIdEditText, this.viewIdUnitTextView
					, this.values, this.index);
		}

	}

	/**
	 * Plain weight row used by most nutrients, and base class of the carb and fiber rows.
	 */
	private class WeightRowListener extends AbstractChangeListener {

		WeightRowListener(final int viewIdCheckbox, final int viewIdEditText, final int viewIdUnitTextView, final int fieldNameTextId
				, final IndividualDailyValuesWithDefaults values
				, final FoodValueIndices index, final CcnfPreferences prefs) {
			super(viewIdCheckbox, viewIdEditText, viewIdUnitTextView, fieldNameTextId, values, index, prefs);
		}

		
		@Override
		protected double getAndConvertValue() {
			final double value = getDoubleAndConvert(this.viewIdEditText, this.fieldNameTextId, R.string.edit_error_weight);
			if (value < 0.0) {
				return value;
			}
			// Reads the unit back from the label written by displayWeightValue, so input is
			// understood in whatever unit the row currently shows.
			final WeightUnit inputUnit = WeightUnit.getWeightUnitForCode(((TextView) findViewById(this.viewIdUnitTextView)).getText().toString());
			if (inputUnit == null) {
				throw new IllegalArgumentException(getString(this.fieldNameTextId) + " " + getString(R.string.edit_error_weight_unit));
			}
			// For example, for an index whose default unit is milligrams, 1.5 typed under a gram
			// label is stored as 1500.
			final double convertedValue = UnitConverter.convertWeight(value, inputUnit, this.index.getDefaultWeightUnit());
			return convertedValue;
		}

		@Override
		protected void updateRow() {
			displayWeightValue(this.viewIdCheckbox, this.viewIdEditText, this.viewIdUnitTextView
					, this.values, this.index);
		}

	}

	/**
	 * Water row: typed values are read in the unit shown and stored in milliliters.
	 */
	private class VolumeRowListener extends AbstractChangeListener {

		VolumeRowListener(final int viewIdCheckbox, final int viewIdEditText, final int viewIdUnitTextView, final int fieldNameTextId
				, final IndividualDailyValuesWithDefaults values
				, final FoodValueIndices index, final CcnfPreferences prefs) {
			super(viewIdCheckbox, viewIdEditText, viewIdUnitTextView, fieldNameTextId, values, index, prefs);
		}

		@Override
		protected double getAndConvertValue() {
			final double value = getDoubleAndConvert(this.viewIdEditText, this.fieldNameTextId, R.string.edit_error_double);
			if (value < 0.0) {
				return value;
			}
			// The label written by displayVolumeValue is parsed back; a label that maps to no
			// volume unit raises a volume-unit error.
			final VolumeUnit inputUnit = VolumeUnit.getVolumeUnitForCode(((TextView) findViewById(this.viewIdUnitTextView)).getText().toString());
			if (inputUnit == null) {
				throw new IllegalArgumentException(getString(this.fieldNameTextId) + " " + getString(R.string.edit_error_volume_unit));
			}
			// For example, 2 typed under a liter label is stored as 2000 ml.
			final double convertedValue = UnitConverter.convertVolume(value, inputUnit, VolumeUnit.MILLILITER);
			return convertedValue;
		}

		@Override
		protected void updateRow() {
			displayVolumeValue(this.viewIdCheckbox, this.viewIdEditText, this.viewIdUnitTextView
					, this.values, this.index);
		}

	}

	/**
	 * Saves the training flag as soon as the checkbox changes. The row has no edit field and no
	 * default handling.
	 */
	private class TrainingFlagChangeListener implements CompoundButton.OnCheckedChangeListener {

		private final IndividualDailyValuesWithDefaults values;
		private final CcnfPreferences prefs;

		TrainingFlagChangeListener(final IndividualDailyValuesWithDefaults values, final CcnfPreferences prefs) {
			this.values = values;
			this.prefs = prefs;
		}

		@Override
		public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
			// dataChanged detaches this listener before setting the checkbox, so only user toggles
			// reach this save.
			this.values.setIndividualTrainingFlag(isChecked);
			this.values.saveTrainingFlag(getLifecycleActivity(), this.prefs);
		}

	}

}
