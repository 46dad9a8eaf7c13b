/*
 * Collects the inputs for a new food and its first portion, checks them, and writes them into Food
 * and FoodPortion objects. The unit system in settings decides the spinner contents. initViews
 * builds the amount choices, resetValues builds the portion unit choices, and the update methods
 * select entries from the activity's first saved portion, or from its edited portion when none is
 * saved. The fragment registers with the host activity as a FoodEditListener, so the activity can
 * ask it to rebuild the portion spinners, fill a Food or save the portion. fillFood reads every
 * field before throwing the first error it recorded, then scales all nutrient values to a basis of
 * 100 grams or milliliters.
 */
package org.calnenia.ccnf.app.gui.dataedit;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TableLayout;

import java.util.ArrayList;
import java.util.List;

import org.calnenia.android.common.tasks.FlashHighlightTask;
import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.logic.units.UnitConverter;
import org.calnenia.ccnf.app.logic.units.VolumeUnit;
import org.calnenia.ccnf.app.gui.datadisplay.DisplayFormatter;
import org.calnenia.ccnf.app.io.data.AmountBasis;
import org.calnenia.ccnf.app.io.data.Food;
import org.calnenia.ccnf.app.io.data.FoodPortion;
import org.calnenia.ccnf.app.io.data.NutrientIndex;
import org.calnenia.ccnf.app.io.data.PortionUnit;
import org.calnenia.ccnf.app.io.data.Trend;
import org.calnenia.ccnf.app.io.data.Rating;
import org.calnenia.ccnf.app.io.data.WeightUnit;
import org.calnenia.ccnf.app.io.settings.UnitSystem;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Spinner;

/**
 * <p>
 * This fragment holds the inputs for adding a new food. It fills
 * {@code Food} and {@code FoodPortion} objects with the input values and
 * validates the values which were input.
 * </p>
 */
public class AddFoodFragment extends EditValuesFragment implements
		FoodEditListener {

	/** <p>A lock object for synchronisation.</p> */
	private static final Object LOCK = new Object();

	/** <p>The adapter of the amount spinner.</p> */
	private ArrayAdapter amountAdapter2;

	/** <p>The adapter of the portion unit spinner.</p> */
	private ArrayAdapter portionUnitAdapter;

	/**
	 * Registers after the superclass setup so the host activity can call reloadPortionSpinners,
	 * fillFood and savePortion; the cast in getAddFoodActivity throws if the host is not an
	 * AddFoodActivity2.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// register as a listener at the activity
		getAddFoodActivity().addListener(this);
	}

	@Override
	protected final void addExtraViews(final LayoutInflater inflator) {
		// The inflated row goes in at the index of the stock amount row, pushing that row one
		// place down, so the new row takes its position while the stock row stays in the table but
		// hidden; rootView must already be set.
		TableLayout nutritionTable = (TableLayout) this.rootView.findViewById(R.id.nutritionTable);
    	View amountRowForEditing = this.rootView.findViewById(R.id.amountRowForEditing);
    	int index = nutritionTable.indexOfChild(amountRowForEditing);
    	View additionalRowsTable = inflator.inflate(R.layout.add_food_fragment_amountrow, null, false);
    	nutritionTable.addView(additionalRowsTable, index);
    	amountRowForEditing.setVisibility(View.GONE);
	}

	/**
	 * <p>
	 * This method adds the amount item values fitting the unit system to
	 * the amount spinner.
	 * </p>
	 */
	@Override
	protected final void initViews() {

		// Order decides the default selection, since a spinner starts at position 0. IMPERIAL
		// gives ounce, gram, imperial fluid ounce, milliliter; US gives the same with US fluid
		// ounce; any other system gives only gram and milliliter, so the default is ounce for
		// imperial and US and gram otherwise.
		List<AmountItem> items = new ArrayList<AmountItem>();
		if (UnitSystem.IMPERIAL.equals(settings) || UnitSystem.US.equals(settings)) {
			items.add(new AmountItem(getSupportActivity(), WeightUnit.OUNCE));
		}
		items.add(new AmountItem(getSupportActivity(), WeightUnit.GRAM));
		if (UnitSystem.IMPERIAL.equals(settings)) {
			items.add(new AmountItem(getSupportActivity(), VolumeUnit.IM_FLUID_OUNCE));
		} else if (UnitSystem.US.equals(settings)) {
			items.add(new AmountItem(getSupportActivity(), VolumeUnit.US_FLUID_OUNCE));
		}
		items.add(new AmountItem(getSupportActivity(), VolumeUnit.MILLILITER));
		AmountItem[] allAmountItems = new AmountItem[items.size()];
		items.toArray(allAmountItems);
		// amountAdapter2 must exist before setAmountType or fillFood read the amount spinner;
		// reloadPortionSpinners calls initViews again only while it is still null.
		amountAdapter2 = new ArrayAdapter(getSupportActivity(), android.R.layout.simple_spinner_item, allAmountItems);
		amountAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		((Spinner) rootView.findViewById(R.id.amountSpinner)).setAdapter(amountAdapter2);
	}

	/**
	 * True once resetValues has built the portion unit adapter; reloadPortionSpinners sets it back
	 * to null before rebuilding it.
	 */
	@Override
	protected final boolean isFullUpdate() {
		return portionUnitAdapter != null;
	}

	@Override
	protected final void resetValues() {

		// If the current portion uses UNDEFINED with a custom name, that name is appended to the
		// activity's name list so the spinner has an entry to select; the contains check keeps it
		// from being added twice.
		List<String> undefinedUnitNames = getAddFoodActivity().getCustomPortionUnitNames();
		List<FoodPortion> portions = getAddFoodActivity().getPortions();
		// The first saved portion is used; the edited portion is only the fallback while no
		// portion is saved. updateEnergyFields and updateWeightFields make the same choice, so all
		// three read the same portion.
		FoodPortion portionToUse = portions.isEmpty() ? getAddFoodActivity()
				.getEditedPortion() : portions.get(0);
		String portionUnitName = portionToUse.getPortionUnitName();
		if (PortionUnit.UNDEFINED.equals(portionToUse.getPortionUnit()) && (portionUnitName != null)
				&& (!undefinedUnitNames.contains(portionUnitName))) {
			undefinedUnitNames.add(portionUnitName);
		}
		PortionUnit[] portionUnits = PortionUnit.values();
		// Custom names come first, then every predefined unit except UNDEFINED, which appears only
		// through custom names. Example: custom names [a] and units UNDEFINED, X, Y give the items
		// a, X, Y.
		List<PortionUnitItem> portionUnitItems = new ArrayList<PortionUnitItem>(portionUnits.length + undefinedUnitNames.size());
		for (String unitName : undefinedUnitNames) {
			portionUnitItems.add(new PortionUnitItem(unitName));
		}
		for (PortionUnit portionUnit : portionUnits) {
			if (!PortionUnit.UNDEFINED.equals(portionUnit)) {
				portionUnitItems.add(new PortionUnitItem(portionUnit));
			}
		}
		PortionUnitItem[] allPortionUnitItems = new PortionUnitItem[portionUnitItems.size()];
		portionUnitItems.toArray(allPortionUnitItems);
		portionUnitAdapter = new ArrayAdapter(getSupportActivity(), android.R.layout.simple_spinner_item, allPortionUnitItems);
		portionUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		((Spinner) rootView.findViewById(R.id.portionUnitSpinner)).setAdapter(portionUnitAdapter);
	}

	/**
	 * Nothing is registered here; this class sets its one click listener in initExtras.
	 */
	@Override
	protected final void initListeners() {
	}

	/* (non-Javadoc)
	 * @see org.calnenia.ccnf.app.gui.dataedit.EditValuesFragment#initExtras()
	 */
	@Override
	protected final void initExtras() {
		// prepare button for creating a new portion unit:
		ImageButton newPortionUnitButton = (ImageButton) rootView.findViewById(R.id.newPortionUnitButton);
		newPortionUnitButton.setOnClickListener(new NewPortionUnitClickListener(this));
	}

	/**
	 * Maps the basis to the unit initViews put in the spinner for the same system: GRAMS becomes
	 * gram in metric and ounce in imperial or US; any other basis becomes milliliter, imperial
	 * fluid ounce or US fluid ounce. getPosition matches by equality, so the fresh AmountItem must
	 * equal an entry built in initViews.
	 */
	@Override
	protected final void setAmountType(final AmountBasis amountBasis) {
		AmountItem amountItem = null;
		if (AmountBasis.GRAMS.equals(amountBasis)) {
			if (!UnitSystem.IMPERIAL.equals(settings) && !UnitSystem.US.equals(settings)) {
				amountItem = new AmountItem(getSupportActivity(), WeightUnit.GRAM);
			} else {
				amountItem = new AmountItem(getSupportActivity(), WeightUnit.OUNCE);
			}
		} else {
			if (UnitSystem.IMPERIAL.equals(settings)) {
				amountItem = new AmountItem(getSupportActivity(), VolumeUnit.IM_FLUID_OUNCE);
			} else if (UnitSystem.US.equals(settings)) {
				amountItem = new AmountItem(getSupportActivity(), VolumeUnit.US_FLUID_OUNCE);
			} else {
				amountItem = new AmountItem(getSupportActivity(), VolumeUnit.MILLILITER);
			}
		}
		int indexInList = amountAdapter2.getPosition(amountItem);
		((Spinner) rootView.findViewById(R.id.amountSpinner)).setSelection(indexInList);

		// flash item to attract attention:
		View flashView = rootView.findViewById(R.id.mainLayout);
		// The highlight runs after the selection changes so the user sees that the form was
		// adjusted; updateWeightFields does the same.
		new FlashHighlightTask().execute(flashView);
	}

	@Override
	protected final void updateEnergyFields() {
		// update portion factor field:
		List<FoodPortion> foodPortions = getAddFoodActivity().getPortions();
		FoodPortion portion = foodPortions.isEmpty() ? getAddFoodActivity().getEditedPortion() : foodPortions.get(0);
		// Only the portion factor field is written here.
		double portionFactor = portion.getPortionFactor();
		// Factors below 0.005 are shown as an empty field, and an empty field is what savePortion
		// treats as having no portion.
		String factorText = portionFactor < 0.005d ? "" : DisplayFormatter.formatNumber(portionFactor, 2, true);
		((EditText) rootView.findViewById(R.id.portionFactorEditText)).setText(factorText);

	}

	@Override
	protected final void updateWeightFields() {
		List<FoodPortion> foodPortions = getAddFoodActivity().getPortions();
		FoodPortion portionData = foodPortions.isEmpty() ? getAddFoodActivity().getEditedPortion() : foodPortions.get(0);
		PortionUnit portionUnit = portionData.getPortionUnit();
		String customUnitName = portionData.getPortionUnitName();
		PortionUnitItem item;
		// A custom name only counts together with UNDEFINED. An UNDEFINED portion without a name
		// yields an item for UNDEFINED itself, which resetValues leaves out of the adapter.
		if (PortionUnit.UNDEFINED.equals(portionUnit) && (customUnitName != null)) {
			item = new PortionUnitItem(customUnitName);
		} else {
			item = new PortionUnitItem(portionUnit);
		}
		// portionUnitAdapter must already be built by resetValues; reloadPortionSpinners keeps
		// that order.
		int indexInList = portionUnitAdapter.getPosition(item);
		((Spinner) rootView.findViewById(R.id.portionUnitSpinner)).setSelection(indexInList);

		// flash item to attract attention:
		View flashView = rootView.findViewById(R.id.mainLayout);
		new FlashHighlightTask().execute(flashView);

	}

	/**
	 * Every activity access in this fragment goes through this cast, so the fragment works only
	 * inside AddFoodActivity2.
	 */
	public final AddFoodActivity2 getAddFoodActivity() {
		return (AddFoodActivity2) getSupportActivity();
	}

	/**
	 * Drops the portion unit adapter first, so isFullUpdate reports false. Only when the view
	 * exists does it rebuild the adapter under the class-wide LOCK, run initViews if the amount
	 * adapter is still missing, and reselect the portion unit. Before the view is created, only
	 * the adapter is cleared.
	 */
	@Override
	public final void reloadPortionSpinners() {
		synchronized (LOCK) {
			portionUnitAdapter = null;
		}
		if (rootView != null) {
			// refill adapters:
			synchronized (LOCK) {
				// re-initialize adapters:
				resetValues();
				if (amountAdapter2 == null) {
					// full re-initialization is required:
					initViews();
				}
				// update fields:
				updateWeightFields();
			}
		}
		
	}

	/**
	 * <p>
	 * Fills the given {@code Food} object with the values of the
	 * corresponding field views, normalized to an amount of 100. The first
	 * validation error is thrown after all fields were processed.
	 * </p>
	 * 
	 * @param food
	 *            the food object that is filled with the corresponding information from the views
	 */
	@Override
	public final void fillFood(final Food food) {
		if (food == null) {
			throw new IllegalArgumentException("food was null");
		}
		// Only the first error is kept. Each later catch leaves it in place, so every field is
		// still read and written before anything is thrown.
		IllegalStateException errorToThrow = null;
		try {
			// name:
			food.setName(getFoodName());
		} catch (IllegalStateException ise) {
			errorToThrow = ise;
		}
		try {
			// The category is only checked here, not set; the value checked is whatever the food
			// already holds.
			validateCategory(food.getCategory());
		} catch (IllegalStateException ise) {
			errorToThrow = errorToThrow == null ? ise : errorToThrow;
		}
		try {
			food.setAmountBasis(getAmountType());
		} catch (IllegalStateException ise) {
			errorToThrow = errorToThrow == null ? ise : errorToThrow;
		}
		// Stays 0 when the amount cannot be read. The check below turns that into an amount error
		// only if no earlier error was recorded.
		double amountFactor = 0.0d;
		try {
			// amount:
			AmountItem amountItem = (AmountItem) ((Spinner) rootView.findViewById(R.id.amountSpinner)).getSelectedItem();
			if (amountItem != null) {
				WeightUnit weightUnit = amountItem.getWeightUnit();
				VolumeUnit volumeUnit = amountItem.getVolumeUnit();
				if (weightUnit != null) {
					// Weight amounts are converted to grams and volume amounts to milliliters, so
					// amountFactor is in the base unit that the normalisation divides by.
					amountFactor = UnitConverter.convertWeight(parseAmount(R.id.amountEditText, R.string.edit_portion_amount, 
							R.string.edit_error_weight), weightUnit, WeightUnit.GRAM);
				} else if (volumeUnit != null) {
					amountFactor = UnitConverter.convertVolume(parseAmount(R.id.amountEditText, R.string.edit_portion_amount, 
							R.string.edit_error_volume), volumeUnit, VolumeUnit.MILLILITER);
				} else {
					throw new IllegalStateException(getString(R.string.edit_portion_error_amountunit));
				}
			} else {
				throw new IllegalStateException(getString(R.string.edit_portion_error_amountunit));
			}
		} catch (IllegalStateException ise) {
			errorToThrow = errorToThrow == null ? ise : errorToThrow;
		}
		// A zero or negative amount would make the normalisation factor infinite or negative, so
		// it is rejected even when parsing succeeded.
		if ((amountFactor <= 0.0d) && (errorToThrow == null)) {
			errorToThrow = new IllegalStateException(getString(R.string.edit_portion_error_amount));
		}
		try {
			// kcal / kJ value:
			final double energyValue = getEnergy();
			// Energy must be zero or more; unlike the amount, zero is accepted.
			if (energyValue < 0.0d) {
				throw new IllegalStateException(getString(R.string.edit_error_energy));
			} 
			food.setValue(NutrientIndex.INDEX_ENERGY, energyValue);
		} catch (IllegalStateException ise) {
			errorToThrow = errorToThrow == null ? ise : errorToThrow;
		}

		try {
			// water:
			double waterFactor = getWaterAmount(VolumeUnit.MILLILITER);
			food.setValue(NutrientIndex.INDEX_WATER, waterFactor);
		} catch (IllegalStateException ise) {
			errorToThrow = errorToThrow == null ? ise : errorToThrow;
		}

		// Each nutrient reads its own text field and unit spinner, passing the unit its
		// NutrientIndex declares and its display text for messages. A new nutrient needs its own
		// try block like these so that its error joins the collection and does not abort the rest.
		try {
			// Carb:
			double weightFactor = getWeightAmount(R.id.carbEditText, R.id.carbUnitSpinner, 
					NutrientIndex.INDEX_CARB.getUnit(), R.string.display_text_carb);
			food.setValue(NutrientIndex.INDEX_CARB, weightFactor);
		} catch (IllegalStateException ise) {
			errorToThrow = errorToThrow == null ? ise : errorToThrow;
		}
		
		try {
			// Fiber:
			double weightFactor = getWeightAmount(R.id.fiberEditText, R.id.fiberUnitSpinner, 
					NutrientIndex.INDEX_FIBER.getUnit(), R.string.display_text_fiber);
			food.setValue(NutrientIndex.INDEX_FIBER, weightFactor);
		} catch (IllegalStateException ise) {
			errorToThrow = errorToThrow == null ? ise : errorToThrow;
		}

		try {
			// Sugar:
			double weightFactor = getWeightAmount(R.id.sugarEditText, R.id.sugarUnitSpinner, 
					NutrientIndex.INDEX_SUGAR.getUnit(), R.string.display_text_sugar);
			food.setValue(NutrientIndex.INDEX_SUGAR, weightFactor);
		} catch (IllegalStateException ise) {
			errorToThrow = errorToThrow == null ? ise : errorToThrow;
		}

		try {
			// Protein:
			double weightFactor = getWeightAmount(R.id.proteinEditText, R.id.proteinUnitSpinner, 
					NutrientIndex.INDEX_PROTEIN.getUnit(), R.string.display_text_protein);
			food.setValue(NutrientIndex.INDEX_PROTEIN, weightFactor);
		} catch (IllegalStateException ise) {
			errorToThrow = errorToThrow == null ? ise : errorToThrow;
		}

		try {
			// Cholesterol:
			double weightFactor = getWeightAmount(R.id.cholesterolEditText, R.id.cholesterolUnitSpinner, 
					NutrientIndex.INDEX_CHOLESTEROL.getUnit(), R.string.display_text_cholesterol);
			food.setValue(NutrientIndex.INDEX_CHOLESTEROL, weightFactor);
		} catch (IllegalStateException ise) {
			errorToThrow = errorToThrow == null ? ise : errorToThrow;
		}

		try {
			// Fat:
			double weightFactor = getWeightAmount(R.id.fatEditText, R.id.fatUnitSpinner, 
					NutrientIndex.INDEX_FAT.getUnit(), R.string.display_text_fat);
			food.setValue(NutrientIndex.INDEX_FAT, weightFactor);
		} catch (IllegalStateException ise) {
			errorToThrow = errorToThrow == null ? ise : errorToThrow;
		}

		try {
			// SFA:
			double weightFactor = getWeightAmount(R.id.sfaEditText, R.id.sfaUnitSpinner, 
					NutrientIndex.INDEX_SFA.getUnit(), R.string.display_text_sfa);
			food.setValue(NutrientIndex.INDEX_SFA, weightFactor);
		} catch (IllegalStateException ise) {
			errorToThrow = errorToThrow == null ? ise : errorToThrow;
		}

		try {
			// MUFA:
			double weightFactor = getWeightAmount(R.id.mufaEditText, R.id.mufaUnitSpinner, 
					NutrientIndex.INDEX_MUFA.getUnit(), R.string.display_text_mufa);
			food.setValue(NutrientIndex.INDEX_MUFA, weightFactor);
		} catch (IllegalStateException ise) {
			errorToThrow = errorToThrow == null ? ise : errorToThrow;
		}

		// The PUFA value is read from the fields with unsatFat ids.
		try {
			// PUFA:
			double weightFactor = getWeightAmount(R.id.unsatFatEditText, R.id.unsatFatUnitSpinner, 
					NutrientIndex.INDEX_PUFA.getUnit(), R.string.display_text_unsatfat);
			food.setValue(NutrientIndex.INDEX_PUFA, weightFactor);
		} catch (IllegalStateException ise) {
			errorToThrow = errorToThrow == null ? ise : errorToThrow;
		}

		try {
			// Natrium:
			double weightFactor = getWeightAmount(R.id.natriumEditText, R.id.natriumUnitSpinner, 
					NutrientIndex.INDEX_NATRIUM.getUnit(), R.string.display_text_natrium);
			food.setValue(NutrientIndex.INDEX_NATRIUM, weightFactor);
		} catch (IllegalStateException ise) {
			errorToThrow = errorToThrow == null ? ise : errorToThrow;
		}

		try {
			// Kalium:
			double weightFactor = getWeightAmount(R.id.potassiumEditText, R.id.potassiumUnitSpinner, 
					NutrientIndex.INDEX_POTASSIUM.getUnit(), R.string.display_text_potassium);
			food.setValue(NutrientIndex.INDEX_POTASSIUM, weightFactor);
		} catch (IllegalStateException ise) {
			errorToThrow = errorToThrow == null ? ise : errorToThrow;
		}

		try {
			// Magnesium:
			double weightFactor = getWeightAmount(R.id.magnesiumEditText, R.id.magnesiumUnitSpinner, 
					NutrientIndex.INDEX_MAGNESIUM.getUnit(), R.string.display_text_magnesium);
			food.setValue(NutrientIndex.INDEX_MAGNESIUM, weightFactor);
		} catch (IllegalStateException ise) {
			errorToThrow = errorToThrow == null ? ise : errorToThrow;
		}

		try {
			// Calcium:
			double weightFactor = getWeightAmount(R.id.calciumEditText, R.id.calciumUnitSpinner, 
					NutrientIndex.INDEX_CALCIUM.getUnit(), R.string.display_text_calcium);
			food.setValue(NutrientIndex.INDEX_CALCIUM, weightFactor);
		} catch (IllegalStateException ise) {
			errorToThrow = errorToThrow == null ? ise : errorToThrow;
		}

		try {
			// Iron:
			double weightFactor = getWeightAmount(R.id.ironEditText, R.id.ironUnitSpinner, 
					NutrientIndex.INDEX_IRON.getUnit(), R.string.display_text_iron);
			food.setValue(NutrientIndex.INDEX_IRON, weightFactor);
		} catch (IllegalStateException ise) {
			errorToThrow = errorToThrow == null ? ise : errorToThrow;
		}

		try {
			// Iodine:
			double weightFactor = getWeightAmount(R.id.iodineEditText, R.id.iodineUnitSpinner, 
					NutrientIndex.INDEX_IODINE.getUnit(), R.string.display_text_iodine);
			food.setValue(NutrientIndex.INDEX_IODINE, weightFactor);
		} catch (IllegalStateException ise) {
			errorToThrow = errorToThrow == null ? ise : errorToThrow;
		}

		try {
			// Zinc:
			double weightFactor = getWeightAmount(R.id.zincEditText, R.id.zincUnitSpinner, 
					NutrientIndex.INDEX_ZINC.getUnit(), R.string.display_text_zinc);
			food.setValue(NutrientIndex.INDEX_ZINC, weightFactor);
		} catch (IllegalStateException ise) {
			errorToThrow = errorToThrow == null ? ise : errorToThrow;
		}

		try {
			// Vitamin A:
			double weightFactor = getWeightAmount(R.id.vitaminAEditText, R.id.vitaminAUnitSpinner, 
					NutrientIndex.INDEX_VITAMIN_A.getUnit(), R.string.display_text_vitamin_a);
			food.setValue(NutrientIndex.INDEX_VITAMIN_A, weightFactor);
		} catch (IllegalStateException ise) {
			errorToThrow = errorToThrow == null ? ise : errorToThrow;
		}

		try {
			// Vitamin E:
			double weightFactor = getWeightAmount(R.id.vitaminEEditText, R.id.vitaminEUnitSpinner, 
					NutrientIndex.INDEX_VITAMIN_E.getUnit(), R.string.display_text_vitamin_e);
			food.setValue(NutrientIndex.INDEX_VITAMIN_E, weightFactor);
		} catch (IllegalStateException ise) {
			errorToThrow = errorToThrow == null ? ise : errorToThrow;
		}

		try {
			// Folic acid:
			double weightFactor = getWeightAmount(R.id.folicAcidEditText, R.id.folicAcidUnitSpinner, 
					NutrientIndex.INDEX_FOLIC_ACID.getUnit(), R.string.display_text_folic_acid);
			food.setValue(NutrientIndex.INDEX_FOLIC_ACID, weightFactor);
		} catch (IllegalStateException ise) {
			errorToThrow = errorToThrow == null ? ise : errorToThrow;
		}

		try {
			// Vitamin B1:
			double weightFactor = getWeightAmount(R.id.vitaminB1EditText, R.id.vitaminB1UnitSpinner, 
					NutrientIndex.INDEX_VITAMIN_B1.getUnit(), R.string.display_text_vitamin_b1);
			food.setValue(NutrientIndex.INDEX_VITAMIN_B1, weightFactor);
		} catch (IllegalStateException ise) {
			errorToThrow = errorToThrow == null ? ise : errorToThrow;
		}

		try {
			// Vitamin B2:
			double weightFactor = getWeightAmount(R.id.vitaminB2EditText, R.id.vitaminB2UnitSpinner, 
					NutrientIndex.INDEX_VITAMIN_B2.getUnit(), R.string.display_text_vitamin_b2);
			food.setValue(NutrientIndex.INDEX_VITAMIN_B2, weightFactor);
		} catch (IllegalStateException ise) {
			errorToThrow = errorToThrow == null ? ise : errorToThrow;
		}

		try {
			// Vitamin B6:
			double weightFactor = getWeightAmount(R.id.vitaminB6EditText, R.id.vitaminB6UnitSpinner, 
					NutrientIndex.INDEX_VITAMIN_B6.getUnit(), R.string.display_text_vitamin_b6);
			food.setValue(NutrientIndex.INDEX_VITAMIN_B6, weightFactor);
		} catch (IllegalStateException ise) {
			errorToThrow = errorToThrow == null ? ise : errorToThrow;
		}


		try {
			// Vitamin C:
			double weightFactor = getWeightAmount(R.id.vitaminCEditText, R.id.vitaminCUnitSpinner, 
					NutrientIndex.INDEX_VITAMIN_C.getUnit(), R.string.display_text_vitamin_c);
			food.setValue(NutrientIndex.INDEX_VITAMIN_C, weightFactor);
		} catch (IllegalStateException ise) {
			errorToThrow = errorToThrow == null ? ise : errorToThrow;
		}

		// Rating:
		food.setRating(Rating.LOW);

		// Trend:
		food.setTrend(Trend.NEUTRAL);

		// unknown values:
		food.setValue(NutrientIndex.INDEX_VITAMIN_B12, -1.0d);
		// Nutrients without an input field are set to -1, and the normalisation below keeps
		// negative values at -1 instead of scaling them.
		food.setValue(NutrientIndex.INDEX_VITAMIN_B3, -1.0d);
		food.setValue(NutrientIndex.INDEX_ALCOHOL, -1.0d);

		// check for errors:
		if (errorToThrow != null) {
			// Thrown only after every setter ran, so the food may already hold some of the new
			// values when this throws.
			throw errorToThrow;
		}

		// normalize:
		if (amountFactor != 100.0d) {
			// Scales every nutrient, energy and water included, from the entered amount to 100.
			// Example: 250 g entered with 30 g carb gives a factor of 0.4 and stores 12. Negative
			// values are reset to -1. When exactly 100 was entered, nothing is touched.
			double factor = 100.0d / amountFactor;
			NutrientIndex[] indexValues = NutrientIndex.values();
			double weightFactor;
			for (NutrientIndex index : indexValues) {
				weightFactor = food.getValue(index);
				if (weightFactor < 0.0d) {
					food.setValue(index, -1.0d);
				} else {
					food.setValue(index, weightFactor * factor);
				}
			}
		}

	}

	/**
	 * Any selected item without a weight unit counts as volume, so an item with neither unit still
	 * reports MILLILITERS; no selection at all throws.
	 */
	@Override
	protected final AmountBasis getAmountType() {
		AmountItem amountItem = 
				(AmountItem) ((Spinner) rootView.findViewById(R.id.amountSpinner)).getSelectedItem();
		if (amountItem != null) {
			return amountItem.getWeightUnit() == null ? AmountBasis.MILLILITERS : AmountBasis.GRAMS;
		} else {
			throw new IllegalStateException(getString(R.string.edit_error_amountunit));
		}
	}

	/**
	 * <p>
	 * This method saves the currently entered portion data into the edited
	 * {@code FoodPortion} of the activity. If no portion factor or no portion
	 * unit is given, the portions list of the activity is cleared instead.
	 * </p>
	 * 
	 * @param portionDataByRef
	 *            the portion list (not used)
	 */
	@Override
	public final void savePortion(final List<FoodPortion> portionDataByRef) {
		// Writes into the activity's edited portion; the list passed in is not read.
		FoodPortion portion = getAddFoodActivity().getEditedPortion();
		IllegalStateException errorToThrow = null;
		try {
			String portionFactorAsText = ((EditText) rootView.findViewById(R.id.portionFactorEditText)).getText().toString().trim();
			// A blank factor means the food gets no portion: the saved list is emptied and the
			// method returns without checking the other fields.
			if (portionFactorAsText.length() <= 0) {
				// clear portions list:
				getAddFoodActivity().getPortions().clear();
				return;
			}
			try {
				// An IllegalArgumentException becomes an IllegalStateException, so the outer catch
				// records it like the other validation errors.
				portion.setPortionFactor(parseAmount(R.id.portionFactorEditText, R.string.edit_portion_portionfactor, 
						R.string.edit_portion_error_portionfactor));
			} catch (IllegalArgumentException iae) {
				throw new IllegalStateException(getString(R.string.edit_portion_error_portionfactor));
			}
		} catch (IllegalStateException ise) {
			errorToThrow = ise;
		}

		try {
			// portion:
			PortionUnitItem portionUnitItem = 
					(PortionUnitItem) ((Spinner) rootView.findViewById(R.id.portionUnitSpinner)).getSelectedItem();

			// With no unit selected, the list is emptied and the method returns without throwing,
			// even if the factor step recorded an error.
			if (portionUnitItem == null) {
				// clear portions list:
				getAddFoodActivity().getPortions().clear();
				return;
			}
			PortionUnit portionUnit = portionUnitItem.getPortionUnit();
			String customUnitName = portionUnitItem.getUnitName();
			// A predefined unit clears any custom name. A custom item is stored as UNDEFINED plus
			// its name, the same pair that resetValues and updateWeightFields read back.
			if ((portionUnit != null) && (!PortionUnit.UNDEFINED.equals(portionUnit))) {
				portion.setPortionUnit(portionUnit);
				portion.setPortionUnitName((String) null);
			} else if (customUnitName != null) {
				portion.setPortionUnit(PortionUnit.UNDEFINED);
				portion.setPortionUnitName(customUnitName);
			} else {
				// clear portions list:
				getAddFoodActivity().getPortions().clear();
				return;
			}
		} catch (IllegalStateException ise) {
			errorToThrow = errorToThrow == null ? ise : errorToThrow;
		}

		try {
			// portion amount:
			AmountItem amountItem = (AmountItem) ((Spinner) rootView.findViewById(R.id.amountSpinner)).getSelectedItem();
			if (amountItem != null) {
				// Same conversion as in fillFood: the amount is stored in grams or milliliters,
				// depending on the unit selected.
				double factor = 0.0d;
				WeightUnit weightUnit = amountItem.getWeightUnit();
				VolumeUnit volumeUnit = amountItem.getVolumeUnit();
				if (weightUnit != null) {
					factor = UnitConverter.convertWeight(parseAmount(R.id.amountEditText, R.string.edit_portion_amount, 
							R.string.edit_error_weight), weightUnit, WeightUnit.GRAM);
				} else if (volumeUnit != null) {
					factor = UnitConverter.convertVolume(parseAmount(R.id.amountEditText, R.string.edit_portion_amount, 
							R.string.edit_error_volume), volumeUnit, VolumeUnit.MILLILITER);
				} else {
					throw new IllegalStateException(getString(R.string.edit_portion_error_amountunit));
				}
				try {
					// An amount the setter rejects is reported with the generic amount error
					// message.
					portion.setAmount(factor);
				} catch (IllegalArgumentException iae) {
					throw new IllegalStateException(getString(R.string.edit_portion_error_amount));
				}
			} else {
				throw new IllegalStateException(getString(R.string.edit_portion_error_amountunit));
			}
		} catch (IllegalStateException ise) {
			errorToThrow = errorToThrow == null ? ise : errorToThrow;
		}

		// Thrown only after all three steps ran, so a valid factor, unit or amount may already be
		// written to the edited portion.
		if (errorToThrow != null) {
			throw errorToThrow;
		}

	}

}
