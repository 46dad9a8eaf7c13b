/*
 * Edits a recipe held by AddRecipeActivity2, showing its name, category, yield amount with a unit
 * spinner, an optional portion definition and an ingredient list that ends in an add row. The
 * fragment registers itself with the activity once the activity exists. Each refresh reads the
 * recipe, ingredients and portion back from the activity, recomputes the recipe's nutrients with
 * RecipeCalculator and redraws the views. In the other direction, validateAndApply and savePortion
 * read the form into the recipe and portion, running their checks and throwing the first error
 * found. Amounts are stored in grams or milliliters and converted to and from the spinner's unit
 * for display and entry.
 */
package org.calnenia.ccnf.app.gui.dataedit;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.calnenia.android.common.task.RefreshViewTask;
import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.gui.datadisplay.DisplayFormatter;
import org.calnenia.ccnf.app.io.database.FoodDatabase;
import org.calnenia.ccnf.app.io.model.AmountBase;
import org.calnenia.ccnf.app.io.model.Category;
import org.calnenia.ccnf.app.io.model.FoodPortion;
import org.calnenia.ccnf.app.io.model.PortionUnit;
import org.calnenia.ccnf.app.io.model.WeightUnit;
import org.calnenia.ccnf.app.io.settings.Preferences;
import org.calnenia.ccnf.app.io.settings.UnitSystem;
import org.calnenia.ccnf.app.logic.recipe.Ingredient;
import org.calnenia.ccnf.app.logic.recipe.RecipeCalculator;
import org.calnenia.ccnf.app.logic.units.UnitConverter;
import org.calnenia.ccnf.app.logic.units.VolumeUnit;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.Spinner;

public class AddRecipeFragment extends ListFragment implements RecipeEditCallbacks {

    /**
     * Read from preferences in onCreateView; it decides which ounce units are offered and which
     * unit is preselected.
     */
    UnitSystem unitSystem;

    /**
     * Built once per view; updateAmountDisplay and onDataReset rebuild it only while it is still
     * null.
     */
    private ArrayAdapter amountUnitAdapter;
    /**
     * Null until the first refreshViews or onDataReset fills it from the activity's portion;
     * updatePortionSpinner needs it set.
     */
    private ArrayAdapter portionUnitAdapter;
    private View rootView;
    private final RecipeCalculator calculator = new RecipeCalculator();
    /**
     * Sentinel row appended after the ingredients; a click on its position adds an ingredient
     * instead of editing one.
     */
    private AddIngredientItem addIngredientItem;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // After the base call, the fragment hands itself to the host, which must be an
        // AddRecipeActivity2 or the cast fails.
        super.onActivityCreated(savedInstanceState);

        ((AddRecipeActivity2) getSupportActivity()).setRecipeFragment(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Read first because populateAmountUnits below depends on it.
        unitSystem = Preferences.getUnitSystem(getSupportActivity());

        rootView = inflater.inflate(R.layout.add_recipe_fragment, container, false);

        EditText amountEditText = (EditText) rootView.findViewById(R.id.receipeAmountEditText);
        // updateAmountDisplay fills it from the recipe's stored amount; the user can edit it.
        amountEditText.setEnabled(true);

        addIngredientItem = new AddIngredientItem(this, getString(R.string.add_recipe_addingredient));
        // Amount units need only the unit system, so they are filled here; portion units wait for
        // refreshViews because they depend on the activity's portion.
        populateAmountUnits();

        Button categorySpinner = (Button) rootView.findViewById(R.id.categorySpinner);
        categorySpinner.setOnClickListener(new CategoryClickListener(this));

        Spinner amountUnitSpinner = (Spinner) rootView.findViewById(R.id.recipeAmountUnitSpinner);
        amountUnitSpinner.setOnItemSelectedListener(new AmountUnitSelectedListener(this));

        ImageButton newPortionUnitButton = (ImageButton) rootView.findViewById(R.id.newPortionUnitButton);
        newPortionUnitButton.setOnClickListener(new NewPortionUnitClickListener2(this));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws from the activity's current recipe each time the fragment resumes.
        refreshViews();
    }

    private void populateAmountUnits() {
        List units = new ArrayList();

        // Resulting order is ounce (imperial and US only), gram, the matching fluid ounce, then
        // milliliter; for example US gives OUNCE, GRAM, US_FLUID_OUNCE, MILLILITER, and any other
        // system gives GRAM, MILLILITER.
        if (UnitSystem.IMPERIAL.equals(unitSystem) || UnitSystem.US.equals(unitSystem)) {
            units.add(new AmountItem(getSupportActivity(), WeightUnit.OUNCE));
        }
        units.add(new AmountItem(getSupportActivity(), WeightUnit.GRAM));

        if (UnitSystem.IMPERIAL.equals(unitSystem)) {
            units.add(new AmountItem(getSupportActivity(), VolumeUnit.IM_FLUID_OUNCE));
        } else if (UnitSystem.US.equals(unitSystem)) {
            units.add(new AmountItem(getSupportActivity(), VolumeUnit.US_FLUID_OUNCE));
        }
        units.add(new AmountItem(getSupportActivity(), VolumeUnit.MILLILITER));

        AmountItem[] unitsAsArray = new AmountItem[units.size()];
        units.toArray(unitsAsArray);
        // ArrayAdapter.getPosition looks items up by equals, so AmountItem equality decides which
        // entry updateAmountDisplay can select.
        amountUnitAdapter = new ArrayAdapter(getSupportActivity(),
                android.R.layout.simple_spinner_item, unitsAsArray);
        amountUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner amountUnitSpinner = (Spinner) rootView.findViewById(R.id.recipeAmountUnitSpinner);
        amountUnitSpinner.setAdapter(amountUnitAdapter);
    }

    private void populatePortionUnits() {
        List customUnits = ((AddRecipeActivity2) getSupportActivity()).getCustomPortionUnits();
        FoodPortion portion = ((AddRecipeActivity2) getSupportActivity()).getPortion();

        // add the portion's custom unit if it is set and not yet in the
        // unit list
        String originalUnit = portion.getCustomUnit();
        if (PortionUnit.UNDEFINED.equals(portion.getUnit()) && (originalUnit != null) && !customUnits.contains(originalUnit)) {
            customUnits.add(originalUnit);
        }

        PortionUnit[] predefinedUnits = PortionUnit.values();
        // Custom units come first, then every predefined unit except UNDEFINED; a portion with
        // UNDEFINED is shown through its custom string instead.
        List adapterList = new ArrayList(predefinedUnits.length + customUnits.size());

        for (Iterator iterator = customUnits.iterator(); iterator.hasNext();) {
            String unit = (String) iterator.next();
            adapterList.add(new PortionUnitItem(unit));
        }

        for (int i = 0; i < predefinedUnits.length; i++) {
            PortionUnit unit = predefinedUnits[i];
            if (!PortionUnit.UNDEFINED.equals(unit)) {
                adapterList.add(new PortionUnitItem(unit));
            }
        }

        PortionUnitItem[] adapterItems = new PortionUnitItem[adapterList.size()];
        adapterList.toArray(adapterItems);
        portionUnitAdapter = new ArrayAdapter(getSupportActivity(),
                android.R.layout.simple_spinner_item, adapterItems);
        portionUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = (Spinner) rootView.findViewById(R.id.portionUnitSpinner);
        spinner.setAdapter(portionUnitAdapter);
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // A negative position is only logged and nothing opens.
        if (position < 0) {
            Log.e("AddRecipeFragment.onListItemClick(...)", "Invalid list position: " + position);
        } else {

            Recipe newRecipe = ((AddRecipeActivity2) getSupportActivity()).getRecipe();
            List ingredients = newRecipe.getIngredients();
            // Positions inside the ingredient list edit that ingredient; the position past the end
            // is the add row appended by refreshViews. A null ingredient list also falls to the
            // add branch.
            if ((ingredients != null) && (position < ingredients.size())) {
                Ingredient ingredient = (Ingredient) ingredients.get(position);
                Intent intent = new Intent(getSupportActivity(), EditIngredientActivity.class);
                intent.putExtra("extraFoodId", (ingredient.getFood().getId()));
                intent.putExtra("extraIngredientAmount", ingredient.getAmount());
                intent.putExtra("extraIndex", position);
                // Started from the activity, so the result for request 20180 is delivered to the
                // activity, not to this fragment.
                getSupportActivity().startActivityForResult(intent, 20180);
            } else {
                ((AddRecipeActivity2) getSupportActivity()).addIngredient();
            }
        }
    }

    @Override
    public final void refreshViews() {
        Recipe newRecipe = ((AddRecipeActivity2) getSupportActivity()).getRecipe();
        // Copied into a new list so that appending addIngredientItem below leaves the activity's
        // ingredient list untouched.
        List ingredients = new ArrayList(
                ((AddRecipeActivity2) getSupportActivity()).getIngredients());

        // Portion units depend on the activity's portion and custom units, so they are first built
        // here rather than in onCreateView.
        if (portionUnitAdapter == null) {
            populatePortionUnits();
        }

        // Nutrients are computed from the ingredients before the add row is appended, so the
        // sentinel never enters the calculation.
        newRecipe.setNutrients(calculator.calculate(ingredients));

        String name = newRecipe.getName();
        // The recipe must carry a non-null name, which may be empty, before it can be shown.
        if (name == null) {
            throw new IllegalArgumentException("name was null");
        }
        ((EditText) rootView.findViewById(R.id.nameEditText)).setText(name);

        long categoryId = newRecipe.getCategoryId();
        FoodDatabase categories = ((AddRecipeActivity2) getSupportActivity()).getDatabase();
        // The category label is left unchanged when the database is not ready or the id matches no
        // category.
        if (categories != null) {
            Category category = categories.getCategory(categoryId);
            if (category != null) {
                ((Button) rootView.findViewById(R.id.categorySpinner)).setText(category.getName());
            }
        }

        updatePortionSpinner();
        updateAmountDisplay(newRecipe);

        // Appended last so its position equals the ingredient count, which is what onListItemClick
        // tests for.
        ingredients.add(addIngredientItem);
        setListAdapter(new IngredientListAdapter(this, getSupportActivity(), ingredients));
        // The options menu is rebuilt so its items reflect the refreshed recipe.
        getSupportActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Shows the recipe's stored amount in the unit selected in the spinner, and sets the recipe's
     * amount base to match that unit's kind.
     */
    final void updateAmountDisplay(final Recipe newRecipe) {
        if (amountUnitAdapter == null) {
            populateAmountUnits();
        }

        AmountBase preferredBase = newRecipe.getAmountBase();
        Spinner amountUnitSpinner = (Spinner) rootView.findViewById(R.id.recipeAmountUnitSpinner);
        AmountItem currentItem = (AmountItem) amountUnitSpinner.getSelectedItem();

        // With nothing selected yet, the unit is chosen from the recipe's stored base and the unit
        // system; for example GRAMS under US gives OUNCE, and a volume base under any other system
        // gives MILLILITER.
        if (currentItem == null) {
            if (AmountBase.GRAMS.equals(preferredBase)) {
                WeightUnit preferredUnit;
                if (UnitSystem.IMPERIAL.equals(unitSystem) || UnitSystem.US.equals(unitSystem)) {
                    preferredUnit = WeightUnit.OUNCE;
                } else {
                    preferredUnit = WeightUnit.GRAM;
                }
                currentItem = new AmountItem(getSupportActivity(), preferredUnit);
            } else {
                VolumeUnit preferredUnit;
                if (UnitSystem.IMPERIAL.equals(unitSystem)) {
                    preferredUnit = VolumeUnit.IM_FLUID_OUNCE;
                } else if (UnitSystem.US.equals(unitSystem)) {
                    preferredUnit = VolumeUnit.US_FLUID_OUNCE;
                } else {
                    preferredUnit = VolumeUnit.MILLILITER;
                }
                currentItem = new AmountItem(getSupportActivity(), preferredUnit);
            }
            final int unitPos = amountUnitAdapter.getPosition(currentItem);
            // The unit is selected only if the adapter holds an equal item, but the display below
            // uses the chosen unit either way; RefreshViewTask then runs on the main layout.
            if (unitPos >= 0) {
                amountUnitSpinner.setSelection(unitPos);
                View parentView = rootView.findViewById(R.id.mainLayout);
                RefreshViewTask listener = new RefreshViewTask();
                listener.execute(parentView);
            }
        }
        // Each item has either a weight unit or a volume unit; a null weight unit is treated as
        // volume.
        WeightUnit currentWeightUnit = currentItem.getWeightUnit();
        VolumeUnit currentVolumeUnit = currentItem.getVolumeUnit();
        String amount;
        if (currentWeightUnit != null) {
            // The base follows the displayed unit: the stored number is read as grams here and as
            // milliliters below, whatever base it had before.
            newRecipe.setAmountBase(AmountBase.GRAMS);
            amount = DisplayFormatter.formatNumber(UnitConverter.convert(newRecipe.getAmount(), WeightUnit.GRAM, currentWeightUnit), 1,
                    true);
        } else {
            newRecipe.setAmountBase(AmountBase.MILLILITERS);
            amount = DisplayFormatter.formatNumber(UnitConverter.convert(newRecipe.getAmount(), VolumeUnit.MILLILITER, currentVolumeUnit), 1,
                    true);
        }
        EditText amountEditText = (EditText) rootView.findViewById(R.id.receipeAmountEditText);
        amountEditText.setText(amount);
    }

    /**
     * Requires portionUnitAdapter to be built; selects the portion's custom unit when its unit is
     * UNDEFINED, and otherwise its predefined unit, matched by PortionUnitItem equality through
     * getPosition.
     */
    private void updatePortionSpinner() {
        // update portion unit spinner
        FoodPortion newPortion = ((AddRecipeActivity2) getSupportActivity()).getPortion();
        PortionUnit unit = newPortion.getUnit();
        PortionUnitItem selectedItem;
        if (PortionUnit.UNDEFINED.equals(unit) && (newPortion.getCustomUnit() != null)) {
            selectedItem = new PortionUnitItem(newPortion.getCustomUnit());
        } else {
            selectedItem = new PortionUnitItem(unit);
        }

        int unitPos = portionUnitAdapter.getPosition(selectedItem);
        Spinner spinner = (Spinner) rootView.findViewById(R.id.portionUnitSpinner);
        spinner.setSelection(unitPos);
        View parentView = rootView.findViewById(R.id.mainLayout);
        RefreshViewTask portionUnitSelectedListener = new RefreshViewTask();
        portionUnitSelectedListener.execute(parentView);
    }

    @Override
    public final void onDataReset() {
        // Before onCreateView there are no views, so the reset is ignored; the portion adapter is
        // always rebuilt from the activity's current portion and custom units.
        if (rootView != null) {
            portionUnitAdapter = null;
            populatePortionUnits();
            if (amountUnitAdapter == null) {
                populateAmountUnits();
            }
            updatePortionSpinner();
        }
    }

    /**
     * Each check sits in its own try, so later fields are still checked after a failure; only the
     * first IllegalStateException is kept and thrown at the end, and fields that pass are still
     * written into the recipe.
     */
    @Override
    public final void validateAndApply(final Recipe recipe) {
        if (recipe == null) {
            throw new IllegalArgumentException("recipe was null");
        }

        IllegalStateException storedError = null;
        try {
            EditText nameEditText = (EditText) rootView.findViewById(R.id.nameEditText);
            String name = nameEditText.getText().toString();
            // Empty names are rejected; whitespace-only text passes because it is not trimmed.
            if (name.length() > 0) {
                recipe.setName(name);
            } else {
                throw new IllegalStateException(getString(R.string.edit_error_name));
            }
        } catch (IllegalStateException e) {
            storedError = e;
        }

        try {
            // The category is checked on the recipe, not on a view, and must already hold an id
            // above zero.
            if (recipe.getCategoryId() <= 0) {
                throw new IllegalStateException(getString(R.string.edit_error_category));
            }
        } catch (IllegalStateException e) {
            if (storedError == null) {
                storedError = e;
            }
        }

        AmountItem selectedUnits = null;
        try {
            Spinner amountUnitSpinner = (Spinner) rootView.findViewById(R.id.recipeAmountUnitSpinner);
            selectedUnits = ((AmountItem) amountUnitSpinner.getSelectedItem());
            if (selectedUnits == null) {
                throw new IllegalStateException(getString(R.string.add_recipe_error_result_amount));
            } else if (selectedUnits.getVolumeUnit() == null) {
                recipe.setAmountBase(AmountBase.GRAMS);
            } else {
                recipe.setAmountBase(AmountBase.MILLILITERS);
            }
        } catch (IllegalStateException e) {
            if (storedError == null) {
                storedError = e;
            }
        }

        // The amount is parsed only when a unit is known, since it has to be converted from that
        // unit.
        if (selectedUnits != null) {

            try {
                // An empty field parses as 0.0 and is accepted; for example 2 in OUNCE is stored
                // as the gram value UnitConverter gives for 2 ounces.
                final double amount = parseAmount(R.id.receipeAmountEditText,
                        R.string.add_recipe_amount, R.string.add_recipe_error_result_amount);

                double amountInBase;
                if (AmountBase.GRAMS.equals(recipe.getAmountBase())) {
                    amountInBase = UnitConverter.convert(amount, selectedUnits.getWeightUnit(), WeightUnit.GRAM);
                } else {
                    amountInBase = UnitConverter.convert(amount, selectedUnits.getVolumeUnit(),
                            VolumeUnit.MILLILITER);
                }
                recipe.setAmount(amountInBase);
            } catch (IllegalStateException e) {
                if (storedError == null) {
                    storedError = e;
                }
            }
        }

        if (storedError != null) {
            throw storedError;
        }
    }

    @Override
    public final void savePortion() {
        // The portion returned by resetPortion is filled in place by the steps below.
        FoodPortion newPortion = ((AddRecipeActivity2) getSupportActivity()).resetPortion();

        IllegalStateException storedError = null;

        try {
            EditText portionDividerEditText = (EditText) rootView.findViewById(R.id.portionDividerEditText);
            String dividerText = portionDividerEditText.getText().toString().trim();
            // An empty divider means no portion: the portion is reset and the method returns at
            // once, skipping the unit and amount steps.
            if (dividerText.length() <= 0) {
                ((AddRecipeActivity2) getSupportActivity()).resetPortion();
                return; // portion part is optional
            } else {
                try {
                    double portionFactor = parseAmount(R.id.portionDividerEditText, R.string.edit_portion_portionfactor, R.string.edit_portion_error_portionfactor);
                    newPortion.setPortionFactor(portionFactor);
                } catch (IllegalArgumentException e2) {
                    throw new IllegalStateException(getString(R.string.edit_portion_error_portionfactor));
                }
            }
        } catch (IllegalStateException e) {
            storedError = e;
        }

        try {
            Spinner portionUnitSpinner = (Spinner) rootView.findViewById(R.id.portionUnitSpinner);
            PortionUnitItem selectedItem = (PortionUnitItem) portionUnitSpinner.getSelectedItem();
            // No selected unit also counts as no portion and returns early.
            if (selectedItem == null) {
                ((AddRecipeActivity2) getSupportActivity()).resetPortion();
                return; // portion part is optional
            } else {
                final PortionUnit predefinedUnit = selectedItem.getPredefinedUnit();
                final String customUnit = selectedItem.getCustomUnit();
                // A custom item sets UNDEFINED plus its string, and a predefined item clears the
                // custom string, so only one of the two describes the unit.
                if ((predefinedUnit == null)
                        || PortionUnit.UNDEFINED.equals(predefinedUnit)) {
                    if (customUnit == null) {
                        ((AddRecipeActivity2) getSupportActivity()).resetPortion();
                        return; // portion part is optional
                    } else {
                        newPortion.setUnit(PortionUnit.UNDEFINED);
                        newPortion.setCustomUnit(customUnit);
                    }
                } else {
                    newPortion.setUnit(predefinedUnit);
                    newPortion.setCustomUnit((String) null);
                }
            }
        } catch (IllegalStateException e) {
            if (storedError == null) {
                storedError = e;
            }
        }

        try {
            Spinner amountUnitSpinner = (Spinner) rootView.findViewById(R.id.recipeAmountUnitSpinner);
            AmountItem selectedUnits = ((AmountItem) amountUnitSpinner.getSelectedItem());

            double amountInBase;
            // The amount field is the same one used for the recipe amount; it is parsed with a
            // weight or volume error label according to the unit's kind and stored in grams or
            // milliliters.
            if (selectedUnits == null) {
                throw new IllegalStateException(getString(R.string.edit_portion_error_amountunit));
            } else {
                WeightUnit weightUnit = selectedUnits.getWeightUnit();
                VolumeUnit volumeUnit = selectedUnits.getVolumeUnit();
                if (weightUnit != null) {
                    final double amount = parseAmount(R.id.receipeAmountEditText, R.string.edit_portion_amount, R.string.edit_error_weight);
                    amountInBase = UnitConverter.convert(amount, weightUnit, WeightUnit.GRAM);
                } else if (volumeUnit != null){
                    final double amount = parseAmount(R.id.receipeAmountEditText, R.string.edit_portion_amount, R.string.edit_error_volume);
                    amountInBase = UnitConverter.convert(amount, volumeUnit, VolumeUnit.MILLILITER);
                } else {
                    throw new IllegalStateException(getString(R.string.edit_portion_error_amountunit));
                }
            }

            try {
                newPortion.setAmount(amountInBase);
            } catch (IllegalArgumentException e) {
                throw new IllegalStateException(getString(R.string.edit_portion_error_amount));
            }

        } catch (IllegalStateException e) {
            if (storedError == null) {
                storedError = e;
            }
        }
        if (storedError != null) {
            throw storedError;
        }
    }

    /**
     * Returns 0.0 for an empty field and otherwise the NumberParser result; a parse failure or a
     * negative value throws IllegalStateException with the field label and error text joined by a
     * space. Zero is accepted.
     */
    private double parseAmount(final int amountId, final int amountLabelId,
            final int errorId) {
        EditText amountEditText = (EditText) rootView.findViewById(amountId);
        String amountString = amountEditText.getText().toString();
        double amount = 0.0d;

        if (amountString.length() <= 0) {
            return amount;
        }

        boolean parseError = false;
        try {
            amount = NumberParser.parse(amountString);
        } catch (ParseException e) {
            parseError = true;
        }

        if (parseError || (amount < 0.0d)) {
            throw new IllegalStateException(getString(amountLabelId) + " "
                    + getString(errorId));
        }

        return amount;
    }
}
