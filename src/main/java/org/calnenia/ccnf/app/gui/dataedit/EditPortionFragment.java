/*
 * Shows and edits one food portion for an EditPortionActivity: a factor field, a portion unit
 * spinner, and an amount field whose unit spinner offers a weight or volume unit and an energy
 * unit. The activity supplies the portion and its food, and drives this fragment through the
 * display and save listener methods it registers in onActivityCreated. Both spinner adapters are
 * built lazily the first time a display method finds portionUnitAdapter null, and every display
 * path holds a lock on the KEY_INDEX_AMOUNT_UNIT string while it does so. selectedAmountUnitIndex
 * survives recreation through the saved bundle and is reset to 0 whenever it no longer fits the
 * rebuilt amount spinner. saveToPortion reads the fields back and stores the amount in grams or
 * millilitres, deriving it from the typed energy when the energy unit is chosen.
 */
package org.calnenia.ccnf.app.gui.dataedit;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.ads.AdView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.calnenia.android.common.ui.FlashHighlightTask;
import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.util.units.UnitConverter;
import org.calnenia.ccnf.app.util.units.VolumeUnit;
import org.calnenia.ccnf.app.util.ads.AdLoader;
import org.calnenia.ccnf.app.context.AppContext;
import org.calnenia.ccnf.app.gui.datadisplay.DisplayFormatter;
import org.calnenia.ccnf.app.io.data.AmountBasis;
import org.calnenia.ccnf.app.io.data.Food;
import org.calnenia.ccnf.app.io.data.FoodPortion;
import org.calnenia.ccnf.app.io.data.NutrientIndex;
import org.calnenia.ccnf.app.io.data.PortionUnit;
import org.calnenia.ccnf.app.io.data.ProductId;
import org.calnenia.ccnf.app.io.data.WeightUnit;
import org.calnenia.ccnf.app.io.prefs.EnergyUnit;
import org.calnenia.ccnf.app.io.prefs.Preferences;
import org.calnenia.ccnf.app.io.prefs.UnitSystem;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.TextView;

/**
 * Class for displaying and editing portions of food items.
 */
public class EditPortionFragment extends Fragment implements PortionDisplayListener, PortionSaveListener {

    /** Index of the selected amount unit in the spinner. */
    private static final String KEY_INDEX_AMOUNT_UNIT = "indexAmountUnit";

    /** Data structure that contains all the GUI setup info. */
    View rootView;
    /** Adapter that hold information about the display of portion units. */
    ArrayAdapter portionUnitAdapter;
    /** Adapter that hold information about the display of amount units. */
    ArrayAdapter amountUnitAdapter;
    /** Remember index of selected amount unit. */
    int selectedAmountUnitIndex = 0;

    /**
     * Both preferences are read in onCreateView and not earlier. They decide which amount units
     * the spinner offers and which unit energy values are converted to and from.
     */
    private EnergyUnit energyUnit;
    private UnitSystem unitSystem;

    /**
     * Updates the amount field for the currently selected amount unit.
     */
    static void updateAmountDisplay(EditPortionFragment fragment) {
        // Does nothing until onCreateView has set rootView. It repeats the lazy spinner setup of
        // displayPortion but rewrites only the amount field, leaving the name, factor and portion
        // unit as they are.
        if (fragment.rootView != null) {
            FoodPortion portion = ((EditPortionActivity) fragment.getSupportActivity()).getPortion();
            if (portion == null) {
                Log.e("EditPortionFragment.updateAmountDisplay()", "Portion was null");
            } else {
                // The lock is a string literal, and Java interns string literals, so every display
                // path of every instance of this fragment synchronizes on the same monitor while
                // the adapters are created or read.
                synchronized (KEY_INDEX_AMOUNT_UNIT) {
                    // A null portion unit adapter means the spinners were never built or were
                    // invalidated by refreshPortionDisplay. All four init calls run together, so
                    // the button and the spinner listener are attached as soon as the adapters
                    // exist.
                    if (fragment.portionUnitAdapter == null) {
                        fragment.initPortionUnitSpinner();
                        fragment.initAmountUnitSpinner();
                        fragment.initNewUnitButton();
                        fragment.initAmountUnitListener();
                    }
                    // The remembered index picks the unit the amount is shown in. If no item comes
                    // back for it, the first unit is used instead.
                    AmountUnitItem selectedItem = (AmountUnitItem) fragment.amountUnitAdapter
                            .getItem(fragment.selectedAmountUnitIndex);
                    if (selectedItem == null) {
                        // Fall back to default value!
                        fragment.selectedAmountUnitIndex = 0;
                        selectedItem = (AmountUnitItem) fragment.amountUnitAdapter
                                .getItem(fragment.selectedAmountUnitIndex);
                    }
                    // Still null only if the adapter has no item even at index 0, in which case
                    // the field is left untouched.
                    if (selectedItem != null) {
                        fragment.updateAmountField(portion,
                                ((EditPortionActivity) fragment.getSupportActivity()).getFood(), selectedItem);
                    }
                }
                // Invalidating the options menu makes the activity rebuild its menu after the
                // portion display has changed.
                fragment.getSupportActivity().supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // A restored index is not checked here. initAmountUnitSpinner resets it to 0 if it is past
        // the end of the list it builds. Registering as save and display listener lets the
        // activity push display updates in and pull the edits out.
        super.onActivityCreated(savedInstanceState);
        // restore amount unit index
        if (savedInstanceState != null) {
            selectedAmountUnitIndex = savedInstanceState.getInt(KEY_INDEX_AMOUNT_UNIT, 0);
        }
        // add save and display listeners
        ((EditPortionActivity) getSupportActivity()).addSaveListener(this);
        ((EditPortionActivity) getSupportActivity()).addDisplayListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These are read every time the view is created, so a changed energy unit or unit system
        // takes effect when the view is rebuilt.
        energyUnit = Preferences.getEnergyUnit(getSupportActivity());
        unitSystem = Preferences.getUnitSystem(getSupportActivity());
        // Every later view lookup goes through rootView. The display methods check it for null, so
        // they do nothing before this point.
        rootView = inflater.inflate(R.layout.edit_portion_fragment, container, false);
        // hide ads if the app context says so
        if (((AppContext) ((EditPortionActivity) getSupportActivity()).getAppContext()).shouldHideAds((EditPortionActivity) getSupportActivity(), ProductId.VINCENT, ProductId.JULES, ProductId.MIA,
                ProductId.BUTCH, ProductId.KOONS)) {
            // The layout may not contain an ad view, hence the null check.
            final View ad = rootView.findViewById(R.id.adView);
            if (ad != null) {
                ad.setVisibility(View.GONE);
            }
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Storing the index lets the same amount unit be shown again after the fragment is
        // recreated.
        outState.putInt(KEY_INDEX_AMOUNT_UNIT, selectedAmountUnitIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fields are redrawn on every resume so they match the activity's current portion.
        // displayPortion returns early while the activity has no database.
        displayPortion();
        // load ad
        final View ad = rootView.findViewById(R.id.adView);
        if (ad != null) {
            // The ad is loaded only when the layout contains an ad view and it was not hidden in
            // onCreateView.
            AdLoader.getInstance().loadAd((EditPortionActivity) getSupportActivity(), (AdView) ad);
        }
    }

    @Override
    public void onDestroyView() {
        // destroy ad
        final AdView ad = (AdView) getSupportActivity().findViewById(R.id.adView);
        // The ad view is looked up through the activity, not rootView. When found, it is taken out
        // of the main layout, emptied of child views and destroyed before the fragment's views are
        // torn down.
        if (ad != null) {
            final LinearLayout mainLayout = (LinearLayout) rootView.findViewById(R.id.mainLayout);
            if (mainLayout != null) {
                mainLayout.removeView(ad);
            }
            ad.removeAllViews();
            ad.destroy();
        }
        super.onDestroyView();
    }

    /**
     * Initializes the portion unit spinner, may only be called in UI thread.
     */
    final void initPortionUnitSpinner() {
        // When the portion's unit is UNDEFINED, its free-text name is added to the list returned
        // by getUnitNames if that list lacks it, so the portion's current name can still be
        // selected.
        List<String> unitNames = ((EditPortionActivity) getSupportActivity()).getUnitNames();
        // Keep the unit name of a portion with an undefined portion unit
        // selectable, even if it is not among the known unit names.
        final FoodPortion portion = ((EditPortionActivity) getSupportActivity()).getPortion();
        final String unitNameToPreserve = portion == null ? null : portion.getUnitName();
        // Only a portion with an UNDEFINED enum unit carries a custom name that must stay
        // selectable.
        final PortionUnit portionUnitBeingDeleted = PortionUnit.UNDEFINED.equals(portion.getPortionUnit()) ? PortionUnit.UNDEFINED
                : null;
        if (portionUnitBeingDeleted != null && unitNameToPreserve != null) {
            if (!unitNames.contains(unitNameToPreserve)) {
                unitNames.add(unitNameToPreserve);
            }
        }
        // Take over names into a list of view items and also add the enum items.
        final PortionUnit[] portionUnits = PortionUnit.values();
        // Custom names come first, followed by every enum unit except UNDEFINED. For example, two
        // names and an enum of four values including UNDEFINED give 2 + 3 = 5 spinner items.
        final List<PortionUnitItem> portionUnitItems = new ArrayList<PortionUnitItem>(portionUnits.length
                + unitNames.size());
        for (String unitName : unitNames) {
            PortionUnitItem item = new PortionUnitItem(unitName);
            portionUnitItems.add(item);
        }
        // Add standard portion units.
        for (PortionUnit portionUnit : portionUnits) {
            if (!PortionUnit.UNDEFINED.equals(portionUnit)) {
                PortionUnitItem item = new PortionUnitItem(portionUnit);
                portionUnitItems.add(item);
            }
        }
        final PortionUnitItem[] data = new PortionUnitItem[portionUnitItems.size()];
        // Determine items to offer.
        portionUnitItems.toArray(data);
        // selectPortionUnit finds items in this adapter by position lookup, which relies on how
        // PortionUnitItem defines equality.
        portionUnitAdapter = new ArrayAdapter(getSupportActivity(), android.R.layout.simple_spinner_item, data);
        portionUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // add portion unit spinner
        final Spinner spinner = (Spinner) rootView.findViewById(R.id.portionUnitSpinner);
        // Setting a fresh adapter replaces the previous items when refreshPortionDisplay rebuilds
        // this spinner.
        spinner.setAdapter(portionUnitAdapter);
    }

    /**
     * Initializes the amount unit spinner, may only be called in UI thread.
     */
    final void initAmountUnitSpinner() {
        // The choice of units depends on the food's amount basis and the preferred unit system. A
        // millilitre food gets an imperial or US fluid ounce first if that system is set, then
        // millilitre. Any other food gets ounce for imperial or US, then gram. For example, a US
        // millilitre food gives [US fl oz, ml, energy], while a gram food under any other system
        // gives [g, energy].
        final List<AmountUnitItem> items = new ArrayList<AmountUnitItem>();
        final AmountBasis amountBasis = ((EditPortionActivity) getSupportActivity()).getFood().getAmountBasis();
        if (AmountBasis.MILLILITERS.equals(amountBasis)) {
            // Determine items to offer.
            if (UnitSystem.IMPERIAL.equals(unitSystem)) {
                items.add(new AmountUnitItem(getSupportActivity(), VolumeUnit.IM_FLUID_OUNCE));
            } else if (UnitSystem.US.equals(unitSystem)) {
                items.add(new AmountUnitItem(getSupportActivity(), VolumeUnit.US_FLUID_OUNCE));
            }
            items.add(new AmountUnitItem(getSupportActivity(), VolumeUnit.MILLILITER));
        } else {
            if (UnitSystem.IMPERIAL.equals(unitSystem) || UnitSystem.US.equals(unitSystem)) {
                items.add(new AmountUnitItem(getSupportActivity(), WeightUnit.OUNCE));
            }
            items.add(new AmountUnitItem(getSupportActivity(), WeightUnit.GRAM));
        }
        // The energy entry is built from a string rather than a weight or volume unit.
        // saveToPortion and updateAmountField treat an item with neither unit as the energy entry.
        items.add(new AmountUnitItem(getSupportActivity(), energyUnit.toString()));
        final AmountUnitItem[] data = new AmountUnitItem[items.size()];
        // Determine items to offer.
        items.toArray(data);
        amountUnitAdapter = new ArrayAdapter(getSupportActivity(), android.R.layout.simple_spinner_item, data);
        amountUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // add amount unit spinner
        final Spinner amountUnitSpinner = (Spinner) rootView.findViewById(R.id.amountUnitSpinner);
        amountUnitSpinner.setAdapter(amountUnitAdapter);
        // Reset the remembered index if it is out of range.
        if (selectedAmountUnitIndex >= data.length) {
            // The list length changes with amount basis and unit system. For example, index 2
            // saved from the three-item list [oz, g, energy] points past the end of the two-item
            // list [g, energy], so it becomes 0.
            selectedAmountUnitIndex = 0;
        }
        amountUnitSpinner.setSelection(selectedAmountUnitIndex);
        View mainLayout = rootView.findViewById(R.id.mainLayout);
        // Notify user of changes!
        new FlashHighlightTask().execute(mainLayout);
    }

    /**
     * Initializes the new unit button, may only be called in UI thread.
     */
    final void initNewUnitButton() {
        // add new unit button
        ((ImageButton) rootView.findViewById(R.id.newPortionUnitButton)).setOnClickListener(new NewUnitButtonListener(this));
    }

    /**
     * Initializes the amount unit listener, may only be called in UI thread.
     */
    final void initAmountUnitListener() {
        // add amount unit spinner listener to adjust amount value if unit is changed
        final Spinner amountUnitSpinner = (Spinner) rootView.findViewById(R.id.amountUnitSpinner);
        // The listener is given this fragment so it can reach the fragment's state when the amount
        // unit changes.
        amountUnitSpinner.setOnItemSelectedListener(new AmountUnitSelectionListener(this));
    }

    @Override
    public final void refreshPortionDisplay() {
        // Clearing portionUnitAdapter forces the portion unit spinner to be rebuilt, for example
        // after a new unit name appears. The amount spinner is kept and only built here if it
        // never existed.
        synchronized (KEY_INDEX_AMOUNT_UNIT) {
            portionUnitAdapter = null;
        }
        // Unlike displayPortion, this path does not check for a database and does not rewrite the
        // name, factor or amount fields.
        if (rootView != null) {
            FoodPortion portion = ((EditPortionActivity) getSupportActivity()).getPortion();
            if (portion == null) {
                Log.e("EditPortionFragment.displayPortion()", "Portion was null");
            } else {
                synchronized (KEY_INDEX_AMOUNT_UNIT) {
                    initPortionUnitSpinner();
                    if (amountUnitAdapter == null) {
                        initAmountUnitSpinner();
                        // Also initialize listener etc.
                        initNewUnitButton();
                        initAmountUnitListener();
                    }
                    selectPortionUnit(portion);
                }
                getSupportActivity().supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    public final void displayPortion() {
        // Nothing is shown until the view exists and the activity has a database.
        if (rootView != null && ((EditPortionActivity) getSupportActivity()).getDatabase() != null) {
            // read activity data
            FoodPortion portion = ((EditPortionActivity) getSupportActivity()).getPortion();
            if (portion == null) {
                Log.e("EditPortionFragment.displayPortion()", "Portion was null");
            } else {
                synchronized (KEY_INDEX_AMOUNT_UNIT) {
                    // First display builds both spinners and attaches the button and spinner
                    // listeners, in the same order as updateAmountDisplay.
                    if (portionUnitAdapter == null) {
                        initPortionUnitSpinner();
                        initAmountUnitSpinner();
                        // Also initialize listener etc.
                        initNewUnitButton();
                        initAmountUnitListener();
                    }
                    // add name
                    String foodItemName = ((EditPortionActivity) getSupportActivity()).getFood().getName();
                    // A food without a name aborts the display with an exception instead of a log
                    // entry, unlike a missing portion.
                    if (foodItemName == null) {
                        throw new IllegalArgumentException("name was null");
                    }
                    ((TextView) rootView.findViewById(R.id.nameTextView)).setText(foodItemName);
                    // add portion factor
                    String portionFactorString = DisplayFormatter.format(portion.getFactor(), 2, true);
                    ((EditText) rootView.findViewById(R.id.portionFactorEditText)).setText(portionFactorString);
                    // add portion unit spinner
                    selectPortionUnit(portion);
                    // Set up amount spinner.
                    AmountUnitItem selectedItem = (AmountUnitItem) amountUnitAdapter.getItem(selectedAmountUnitIndex);
                    // A null item at the remembered index sends the lookup back to the first unit
                    // before the amount field is filled.
                    if (selectedItem == null) {
                        // Fall back to default value!
                        selectedAmountUnitIndex = 0;
                        // Retry (think of indexes beyond array limits...)
                        selectedItem = (AmountUnitItem) amountUnitAdapter.getItem(selectedAmountUnitIndex);
                    }
                    // Picking up the item here also corrects the amount spinner's selection inside
                    // updateAmountField.
                    if (selectedItem != null) {
                        // add amount unit spinner
                        updateAmountField(portion, ((EditPortionActivity) getSupportActivity()).getFood(), selectedItem);
                    }
                }
                // The menu is rebuilt only after the lock is released and a portion was actually
                // shown.
                getSupportActivity().supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Takes the portion for its unit and name, not the activity's, so callers pass the portion
     * they are displaying.
     */
    private void selectPortionUnit(final FoodPortion portion) {
        if (portion == null) {
            throw new IllegalArgumentException("portion was null");
        }
        final PortionUnit portionUnit = portion.getPortionUnit();
        final PortionUnitItem selectedItem;
        // A portion with an UNDEFINED unit and a name is matched by that name; any other portion
        // is matched by its enum value, including UNDEFINED without a name.
        if (PortionUnit.UNDEFINED.equals(portionUnit) && portion.getUnitName() != null) {
            selectedItem = new PortionUnitItem(portion.getUnitName());
        } else {
            selectedItem = new PortionUnitItem(portionUnit);
        }
        // The index comes from the adapter's equality lookup, so the temporary item must compare
        // equal to an item built in initPortionUnitSpinner.
        final int index = portionUnitAdapter.getPosition(selectedItem);
        ((Spinner) rootView.findViewById(R.id.portionUnitSpinner)).setSelection(index);
        View mainLayout = rootView.findViewById(R.id.mainLayout);
        // Notify user of changes!
        new FlashHighlightTask().execute(mainLayout);
    }

    /**
     * The portion's amount is kept in grams or millilitres and shown in the selected unit. Weight
     * and volume are shown with one decimal, and energy with none. A converted value of zero or
     * less leaves the field empty.
     */
    private void updateAmountField(final FoodPortion portion, final Food foodItem, final AmountUnitItem selectedItem) {
        final WeightUnit weightUnit = selectedItem.getWeightUnit();
        final VolumeUnit volumeUnit = selectedItem.getVolumeUnit();
        final String amountString;
        if (weightUnit != null) {
            final double value = UnitConverter.convert(portion.getAmount(), WeightUnit.GRAM, weightUnit);
            amountString = value <= 0.0 ? "" : DisplayFormatter.format(value, 1, true);
        } else if (volumeUnit != null) {
            final double value = UnitConverter.convert(portion.getAmount(), VolumeUnit.MILLILITER, volumeUnit);
            amountString = value <= 0.0 ? "" : DisplayFormatter.format(value, 1, true);
        } else {
            // Energy scales the food's energy in kcal per basis amount by the portion amount. For
            // example, 250 kcal for a basis amount of 100 and a 40 g portion give 250 * 40 / 100 =
            // 100 kcal, which is then converted to the preferred energy unit.
            final double value = UnitConverter.convert(foodItem.getNutrient(NutrientIndex.INDEX_ENERGY)
                    * portion.getAmount() / foodItem.getAmountBasis().getAmount(), EnergyUnit.KCAL,
                    energyUnit);
            amountString = value <= 0.0 ? "" : DisplayFormatter.format(value, 0, false);
        }
        ((EditText) rootView.findViewById(R.id.amountEditText)).setText(amountString);
        final Spinner spinner = ((Spinner) rootView.findViewById(R.id.amountUnitSpinner));
        final int index = amountUnitAdapter.getPosition(selectedItem);
        // The spinner selection is only changed when it differs from the item being shown.
        if (index != spinner.getSelectedItemPosition()) {
            spinner.setSelection(index);
        }
        View mainLayout = rootView.findViewById(R.id.mainLayout);
        // Notify user of changes!
        new FlashHighlightTask().execute(mainLayout);
    }

    @Override
    public final void saveToPortion(FoodPortion portion) {
        if (portion == null) {
            throw new IllegalArgumentException("portion was null");
        }
        // read data and write to portion
        IllegalStateException firstException = null;
        // The factor, unit and amount sections each run even if an earlier one failed, so every
        // valid field is still written to the portion. Only the first IllegalStateException is
        // rethrown, after all three sections have run.
        try {
            // portion factor
            double portionFactor = readPositiveAmount(R.id.portionFactorEditText, R.string.edit_portion_portionfactor, R.string.edit_portion_error_portionfactor);
            // An IllegalArgumentException from the setter is turned into the factor error message
            // shown to the user.
            try {
                portion.setFactor(portionFactor);
            } catch (IllegalArgumentException e) {
                throw new IllegalStateException(getString(R.string.edit_portion_error_portionfactor));
            }
        } catch (IllegalStateException e) {
            firstException = e;
        }
        try {
            // portion unit
            PortionUnitItem portionUnitItem = (PortionUnitItem) ((Spinner) rootView.findViewById(R.id.portionUnitSpinner)).getSelectedItem();
            if (portionUnitItem == null) {
                throw new IllegalStateException(getString(R.string.edit_portion_error_portionunit));
            }
            PortionUnit portionUnit = portionUnitItem.getPortionUnit();
            String unitName = portionUnitItem.getName();
            // A null or UNDEFINED enum means a custom named unit, so the name is stored with
            // UNDEFINED. A real enum unit clears any stored name.
            if (portionUnit == null || PortionUnit.UNDEFINED.equals(portionUnit)) {
                if (unitName == null) {
                    throw new IllegalStateException(getString(R.string.edit_portion_error_portionunit));
                }
                portion.setPortionUnit(PortionUnit.UNDEFINED);
                portion.setUnitName(unitName);
            } else {
                portion.setPortionUnit(portionUnit);
                portion.setUnitName((String) null);
            }
        } catch (IllegalStateException e) {
            if (firstException == null) {
                firstException = e;
            }
        }
        try {
            // amount
            final AmountUnitItem amountUnitItem = (AmountUnitItem) ((Spinner) rootView.findViewById(R.id.amountUnitSpinner)).getSelectedItem();
            if (amountUnitItem == null) {
                throw new IllegalStateException(getString(R.string.edit_portion_error_amountunit));
            }
            WeightUnit weightUnit = amountUnitItem.getWeightUnit();
            VolumeUnit volumeUnit = amountUnitItem.getVolumeUnit();
            String energyUnit = amountUnitItem.getName();
            double amount;
            // Typed weights and volumes are converted back to grams or millilitres, the units the
            // portion stores.
            if (weightUnit != null) {
                amount = UnitConverter.convert(readPositiveAmount(R.id.amountEditText, R.string.edit_portion_amount,
                        R.string.edit_error_weight), weightUnit, WeightUnit.GRAM);
            } else if (volumeUnit != null) {
                amount = UnitConverter.convert(readPositiveAmount(R.id.amountEditText, R.string.edit_portion_amount,
                        R.string.edit_error_volume), volumeUnit, VolumeUnit.MILLILITER);
            } else if (energyUnit != null) {
                // The typed energy is first converted from the preferred energy unit to kcal.
                final double rawEnergyAmount = UnitConverter.convert(readPositiveAmount(R.id.amountEditText, R.string.display_text_energy,
                        R.string.edit_portion_error_amount),
                        this.energyUnit, EnergyUnit.KCAL);
                final double foodEnergy = ((EditPortionActivity) getSupportActivity()).getFood().getNutrient(
                        NutrientIndex.INDEX_ENERGY);
                // For example, 150 kcal typed for a food with 300 kcal gives 150 * 100 / 300 = 50
                // as the amount. A food without positive energy cannot yield an amount this way,
                // so this section fails.
                if (foodEnergy > 0) {
                    // Energy amount is relative to a given amount (100 g or 100 ml).
                    amount = rawEnergyAmount * 100 / foodEnergy;
                } else {
                    throw new IllegalStateException(getString(R.string.display_text_energy) + " "
                            + getString(R.string.edit_portion_error_amount));
                }
            } else {
                throw new IllegalStateException(getString(R.string.edit_portion_error_amountunit));
            }
            try {
                portion.setAmount(amount);
            } catch (IllegalArgumentException e) {
                throw new IllegalStateException(getString(R.string.edit_portion_error_amount));
            }
        } catch (IllegalStateException e) {
            if (firstException == null) {
                firstException = e;
            }
        }
        // Fields that were read successfully have already been written to the portion, even when
        // an error is thrown here.
        if (firstException != null) {
            throw firstException;
        }
    }

    /**
     * Empty text reads as 0, so zero passes here and any rejection is left to the portion's
     * setters. Text that cannot be parsed, or is negative, throws IllegalStateException with the
     * caption followed by the error text as its message.
     */
    private double readPositiveAmount(int fieldId, int caption, int errorText) {
        final String amountString = ((EditText) rootView.findViewById(fieldId)).getText().toString();
        final double value;
        if (amountString.length() <= 0) {
            value = 0.0;
        } else {
            try {
                value = NumberParser.parse(amountString);
            } catch (ParseException e) {
                throw new IllegalStateException(getString(caption) + " " + getString(errorText));
            }
            if (value < 0.0) {
                throw new IllegalStateException(getString(caption) + " " + getString(errorText));
            }
        }
        return value;
    }

    /**
     * Gives access to the host activity as an EditPortionActivity; the cast fails if the fragment
     * sits in another activity.
     */
    public final EditPortionActivity getPortionActivity() {
        return (EditPortionActivity) getSupportActivity();
    }
}
