/*
 * Turns the food display screen inherited from DisplayValuesFragment into an editor: the display
 * hooks write stored values into editable text fields and unit spinners, and onFoodChosen reads
 * every field back into a Food. Values are held in each nutrient's default weight unit and
 * kilocalories, and are converted to and from the unit a spinner shows. Four spinner adapters are
 * built in onViewsInflated and onNutritionReady, shared by the setter hooks, and released in
 * onDestroyView, so those hooks depend on the inflation callbacks having run. The hosting
 * EditFoodActivity2 supplies edition, preferences and data access, and registers this fragment as
 * its edit listener from onResume until onStop. Input errors are gathered while saving, and only
 * the first one is thrown.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;

import app.ui.callbacks.FoodListener;
import app.ui.callbacks.ResultRequestListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import app.nutrition.SaltConverter;
import app.nutrition.PurineConverter;

import activity.FoodNameValidator;
import activity.WaterCalculator;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.Util;
import org.calnenia.android.common.widget.LocalizedNumberDecimalEditText;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.gui.datadisplay.DisplayValuesFragment;
import org.calnenia.ccnf.common.io.data.AlkaliAcid;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Brand;
import org.calnenia.ccnf.common.io.data.Category;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.VolumeUnit;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.EnergyUnit;

import energy2.FoodEnergy;

import app.dataload.DecimalUtils;
import app.dataload.UnitConverter;

import tasks.ViewRefreshTask;

/**
 * FoodListener supplies onFoodChosen, which writes the form into a Food, and ResultRequestListener
 * supplies provideResult, which hands out the entered EAN text.
 */
public class EditValuesFragment extends DisplayValuesFragment implements FoodListener, ResultRequestListener {
    /**
     * Holds only GRAMS and MILLILITERS for the amount spinner; setAmountType uses its positions,
     * so it must exist before any amount type is set.
     */
    private ArrayAdapter amountTypeAdapter;
    /**
     * Nutrient weight units without the DV percentage, shared by the purine, sugar, MUFA,
     * unsaturated fat, fructose, starch and oxalic acid spinners; setWeightValue,
     * setWeightValueInUnit and setPurineValue look up positions in it.
     */
    private ArrayAdapter weightUnitAdapter;
    /**
     * Nutrient weight units including the DV percentage, shared by the carb, fiber, protein,
     * mineral and vitamin spinners and the natrium spinner; setWeightRowValue, setNatriumValue and
     * the natrium label listener look up positions in it.
     */
    private ArrayAdapter weightUnitDvAdapter;
    /**
     * Alcohol units for the single alcohol spinner, built from getWeightUnitsForAlcohol;
     * setAlcoholRowValue looks up positions in it.
     */
    private ArrayAdapter alcoholUnitAdapter;

    /**
     * Builds the amount-type adapter as soon as the views exist, so setAmountType can resolve a
     * spinner position from it.
     */
    @Override
    protected void onViewsInflated() {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        final View layout = getFragmentView();
        if (layout == null) {
            return;
        }

        // Only these two types are offered; a Food whose amount type is anything else gets no
        // matching position from the adapter.
        final AmountType[] validAmountTypes = new AmountType[] { AmountType.GRAMS, AmountType.MILLILITERS };
        this.amountTypeAdapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, validAmountTypes);
        this.amountTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner amountTypeSpinner = (Spinner) layout.findViewById(R.id.amountSpinner);
        amountTypeSpinner.setAdapter(this.amountTypeAdapter);
    }

    /**
     * Root view handed to every ViewRefreshTask started after a spinner or value is changed in
     * code.
     */
    protected int getMainLayoutId() {
        return R.id.mainLayout;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.edit_food_fragment;
    }

    /**
     * Wires the sodium/salt label spinner; its entries come from the sodiumOrSalt string array,
     * with position 0 meaning sodium and position 1 meaning salt, the same positions
     * setNatriumValue selects and onFoodChosen reads.
     */
    @Override
    protected void onLayoutReady() {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        final View layout = getFragmentView();
        if (layout == null) {
            return;
        }

        final Spinner natriumLabel = (Spinner) layout.findViewById(R.id.natriumLabel);
        if (natriumLabel == null) {
            return;
        }

        final String[] sodiumOrSalt = getResources().getStringArray(R.array.sodiumOrSalt);
        final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(activity,
                android.R.layout.simple_spinner_item, sodiumOrSalt);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        natriumLabel.setAdapter(adapter);
        // Only moves the unit spinner while the natrium field is still empty, so a number the user
        // has typed never silently changes the unit it is meant in. For example, switching to salt
        // with an empty field and mg selected moves the unit to GRAM, if GRAM is offered for the
        // current unit system.
        natriumLabel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final TextView natriumEditText = (TextView) findViewById(R.id.natriumEditText);
                // Any non-blank text stops the switch here.
                if ((natriumEditText == null) || !Util.isTrimEmpty(natriumEditText.getText().toString())) {
                    return;
                }
                final Spinner unitSpinner = (Spinner) findViewById(R.id.natriumUnitSpinner);
                if (unitSpinner == null) {
                    return;
                }
                // A DV percentage is left alone, because it does not depend on whether sodium or
                // salt is meant.
                final WeightUnit unit = (WeightUnit) unitSpinner.getSelectedItem();
                if (WeightUnit.DV_PERCENT.equals(unit)) {
                    return;
                }
                final WeightUnit unitToSwitchTo;
                // Sodium goes back to the natrium default unit; salt goes to GRAM only when the
                // unit system lists it, otherwise nothing changes.
                if (position == 0) {
                    unitToSwitchTo = FoodValueIndices.INDEX_NATRIUM.getDefaultWeightUnit();
                } else if (position == 1) {
                    final List<WeightUnit> validWeightUnits = Arrays.asList(WeightUnit
                            .getWeightUnitsForNutrient(unitSystem));
                    if (validWeightUnits.contains(WeightUnit.GRAM)) {
                        unitToSwitchTo = WeightUnit.GRAM;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
                // No change is made when the target is already selected, or when onNutritionReady
                // has not yet built the DV adapter that supplies the position.
                if (unitToSwitchTo.equals(unit) || (weightUnitDvAdapter == null)) {
                    return;
                }
                // The position comes from the DV adapter because that is the adapter
                // onNutritionReady sets on the natrium unit spinner.
                unitSpinner.setSelection(weightUnitDvAdapter.getPosition(unitToSwitchTo));
                new ViewRefreshTask().execute((View) findViewById(getMainLayoutId()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // nothing to do here
            }

        });
    }

    /**
     * The save button is shown only while nutrition data is loaded, so a save cannot start before
     * the unit spinners and their adapters exist.
     */
    @Override
    public void onStateChanged(final boolean foodDataLoaded, final boolean nutritionLoaded) {
        super.onStateChanged(foodDataLoaded, nutritionLoaded);
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_save_food1);
        if (fab != null) {
            if (nutritionLoaded) {
                fab.show();
            } else {
                fab.hide();
            }
        }
    }

    /**
     * Builds the three unit adapters for the current unitSystem and attaches them to every
     * nutrient unit spinner. All later setX hooks look up spinner positions in these adapters, so
     * this must run before any nutrient value is shown.
     */
    @Override
    protected void onNutritionReady() {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        final View layout = getFragmentView();
        if (layout == null) {
            return;
        }

        // Nutrients attached to this adapter cannot be entered as a DV percentage.
        final WeightUnit[] weightUnits = WeightUnit.getWeightUnitsForNutrient(unitSystem);
        this.weightUnitAdapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, weightUnits);
        this.weightUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // One adapter instance is shared by several spinners; the spinners hold only their own
        // selections, so sharing is enough.
        Spinner unitSpinner = (Spinner) layout.findViewById(R.id.purineUnitSpinner);
        unitSpinner.setAdapter(this.weightUnitAdapter);

        unitSpinner = (Spinner) layout.findViewById(R.id.sugarUnitSpinner);
        unitSpinner.setAdapter(this.weightUnitAdapter);

        unitSpinner = (Spinner) layout.findViewById(R.id.mufaUnitSpinner);
        unitSpinner.setAdapter(this.weightUnitAdapter);

        unitSpinner = (Spinner) layout.findViewById(R.id.unsatFatUnitSpinner);
        unitSpinner.setAdapter(this.weightUnitAdapter);

        unitSpinner = (Spinner) layout.findViewById(R.id.fructoseUnitSpinner);
        unitSpinner.setAdapter(this.weightUnitAdapter);

        unitSpinner = (Spinner) layout.findViewById(R.id.starchUnitSpinner);
        unitSpinner.setAdapter(this.weightUnitAdapter);

        unitSpinner = (Spinner) layout.findViewById(R.id.oxalicAcidUnitSpinner);
        unitSpinner.setAdapter(this.weightUnitAdapter);

        // Spinners below accept a DV percentage, which getWeightValue turns into an amount through
        // FoodEnergy.computeAmountFromDvPercent.
        final WeightUnit[] weightUnitsWithPercent = WeightUnit.getWeightUnitsForNutrientWithDv(unitSystem);
        this.weightUnitDvAdapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item,
                weightUnitsWithPercent);
        this.weightUnitDvAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        unitSpinner = (Spinner) layout.findViewById(R.id.carbUnitSpinner);
        unitSpinner.setAdapter(this.weightUnitDvAdapter);

        unitSpinner = (Spinner) layout.findViewById(R.id.fiberUnitSpinner);
        unitSpinner.setAdapter(this.weightUnitDvAdapter);

        unitSpinner = (Spinner) layout.findViewById(R.id.proteinUnitSpinner);
        unitSpinner.setAdapter(this.weightUnitDvAdapter);

        unitSpinner = (Spinner) layout.findViewById(R.id.cholesterolUnitSpinner);
        unitSpinner.setAdapter(this.weightUnitDvAdapter);

        unitSpinner = (Spinner) layout.findViewById(R.id.fatUnitSpinner);
        unitSpinner.setAdapter(this.weightUnitDvAdapter);

        unitSpinner = (Spinner) layout.findViewById(R.id.sfaUnitSpinner);
        unitSpinner.setAdapter(this.weightUnitDvAdapter);

        // Natrium uses the DV adapter too, which is why setNatriumValue and the label listener
        // look positions up in weightUnitDvAdapter.
        unitSpinner = (Spinner) layout.findViewById(R.id.natriumUnitSpinner);
        unitSpinner.setAdapter(this.weightUnitDvAdapter);

        unitSpinner = (Spinner) layout.findViewById(R.id.potassiumUnitSpinner);
        unitSpinner.setAdapter(this.weightUnitDvAdapter);

        unitSpinner = (Spinner) layout.findViewById(R.id.magnesiumUnitSpinner);
        unitSpinner.setAdapter(this.weightUnitDvAdapter);

        unitSpinner = (Spinner) layout.findViewById(R.id.calciumUnitSpinner);
        unitSpinner.setAdapter(this.weightUnitDvAdapter);

        unitSpinner = (Spinner) layout.findViewById(R.id.ironUnitSpinner);
        unitSpinner.setAdapter(this.weightUnitDvAdapter);

        unitSpinner = (Spinner) layout.findViewById(R.id.iodineUnitSpinner);
        unitSpinner.setAdapter(this.weightUnitDvAdapter);

        unitSpinner = (Spinner) layout.findViewById(R.id.zincUnitSpinner);
        unitSpinner.setAdapter(this.weightUnitDvAdapter);

        unitSpinner = (Spinner) layout.findViewById(R.id.vitaminAUnitSpinner);
        unitSpinner.setAdapter(this.weightUnitDvAdapter);

        unitSpinner = (Spinner) layout.findViewById(R.id.vitaminEUnitSpinner);
        unitSpinner.setAdapter(this.weightUnitDvAdapter);

        unitSpinner = (Spinner) layout.findViewById(R.id.folicAcidUnitSpinner);
        unitSpinner.setAdapter(this.weightUnitDvAdapter);

        unitSpinner = (Spinner) layout.findViewById(R.id.vitaminB1UnitSpinner);
        unitSpinner.setAdapter(this.weightUnitDvAdapter);

        unitSpinner = (Spinner) layout.findViewById(R.id.vitaminB2UnitSpinner);
        unitSpinner.setAdapter(this.weightUnitDvAdapter);

        unitSpinner = (Spinner) layout.findViewById(R.id.vitaminB3UnitSpinner);
        unitSpinner.setAdapter(this.weightUnitDvAdapter);

        unitSpinner = (Spinner) layout.findViewById(R.id.vitaminB5UnitSpinner);
        unitSpinner.setAdapter(this.weightUnitDvAdapter);

        unitSpinner = (Spinner) layout.findViewById(R.id.vitaminB6UnitSpinner);
        unitSpinner.setAdapter(this.weightUnitDvAdapter);

        unitSpinner = (Spinner) layout.findViewById(R.id.vitaminB12UnitSpinner);
        unitSpinner.setAdapter(this.weightUnitDvAdapter);

        unitSpinner = (Spinner) layout.findViewById(R.id.vitaminCUnitSpinner);
        unitSpinner.setAdapter(this.weightUnitDvAdapter);

        unitSpinner = (Spinner) layout.findViewById(R.id.vitaminDUnitSpinner);
        unitSpinner.setAdapter(this.weightUnitDvAdapter);

        unitSpinner = (Spinner) layout.findViewById(R.id.chlorineUnitSpinner);
        unitSpinner.setAdapter(this.weightUnitDvAdapter);

        unitSpinner = (Spinner) layout.findViewById(R.id.phosphorUnitSpinner);
        unitSpinner.setAdapter(this.weightUnitDvAdapter);

        unitSpinner = (Spinner) layout.findViewById(R.id.vitaminKUnitSpinner);
        unitSpinner.setAdapter(this.weightUnitDvAdapter);

        // Alcohol gets its own unit list, which can include VOLUME_PERCENT as used by
        // setAlcoholRowValue.
        final WeightUnit[] alcoholUnits = WeightUnit.getWeightUnitsForAlcohol(unitSystem);
        this.alcoholUnitAdapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, alcoholUnits);
        this.alcoholUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner = (Spinner) layout.findViewById(R.id.alcoholUnitSpinner);
        unitSpinner.setAdapter(this.alcoholUnitAdapter);
    }

    /**
     * Attaches the amount spinner listener only after the first amount type has been set in code,
     * called once from setAmountType. From then on each selection reloads the food and copies the
     * chosen type into it.
     */
    @Override
    protected void onFirstAmountTypeSet() {
        final View layout = getFragmentView();
        if (layout == null) {
            return;
        }

        final Spinner amountSpinner = (Spinner) layout.findViewById(R.id.amountSpinner);
        amountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position,
                    final long id) {
                // The food is fetched through the activity each time, so the change is applied to
                // whatever food the activity currently holds.
                final EditFoodActivity2 activity = getEditActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                // Runs on the UI thread because it reads the spinner and invalidates the options
                // menu.
                final IDataAccessCallback foodCallback = new IDataAccessCallback() {
                    public void onFoodLoaded(final Food food) {
                        if (food == null) {
                            return;
                        }

                        final Spinner amountSpinner = (Spinner) findViewById(R.id.amountSpinner);
                        if (amountSpinner == null) {
                            return;
                        }
                        // The spinner is read again inside the callback, so the value used is the
                        // one selected when the load finishes, not when the listener fired.
                        final AmountType originalAmount = food.getAmountType();
                        try {
                            final AmountType selectedAmount = (AmountType) amountSpinner.getSelectedItem();
                            // The food is written only when the selection differs from its current
                            // type.
                            if ((selectedAmount != null) && !selectedAmount.equals(originalAmount)) {
                                food.setAmountType(selectedAmount);
                            }
                        } catch (final IllegalArgumentException e) {
                            // A rejected amount type is only logged; the options menu is still
                            // refreshed below.
                            Log.w("EditValuesFragment", "Exception while setting the amount type", e);
                        }
                        // The options menu is rebuilt after every selection, whether or not the
                        // amount type changed.
                        activity.invalidateOptionsMenu();
                    }

                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        return true;
                    }

                    @Override
                    public void onCancelled() {
                        // nothing to do here
                    }

                    @Override
                    public void onFailure(final IDataAccessError error) {
                        // Load failures are passed to the activity's shared error handling.
                        activity.handleDataAccessError(error);
                    }

                    @Override
                    public void onSuccess(final Object result) {
                        onFoodLoaded((Food) result);
                    }
                };
                // The callback above does its work only when this load reports success.
                activity.loadData(foodCallback);
            }

            // With no selection the food is left unchanged; only the options menu is refreshed.
            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                final Activity activity = getActivity();
                if ((activity == null) || activity.isFinishing()) {
                    return;
                }
                activity.invalidateOptionsMenu();
            }

        });
    }

    /**
     * Routes clicks on the two category buttons and the EAN button to the activity, which opens
     * the matching chooser or the barcode scanner.
     */
    @Override
    protected void onFoodViewCreated() {
        final View layout = getFragmentView();
        if (layout == null) {
            return;
        }

        // Captured so the lambdas call this fragment's private handlers.
        final EditValuesFragment frag = this;

        final Button category1Button = (Button) layout.findViewById(R.id.categorySpinner);
        category1Button.setOnClickListener(view -> frag.onCategoryClick(view));

        final Button category2Button = (Button) layout.findViewById(R.id.category2Spinner);
        category2Button.setOnClickListener(view -> frag.onCategory2Click(view));

        final Button eanButton = (Button) layout.findViewById(R.id.eanButton);
        eanButton.setOnClickListener(view -> frag.onEanClick(view));
    }

    /**
     * The edit screen never shows the world source row.
     */
    @Override
    protected boolean isWorldSourceVisible() {
        return false;
    }

    /**
     * The edit screen shows no ads.
     */
    @Override
    protected boolean supportsAds() {
        return false;
    }

    /**
     * Sets up the editor-only parts of the layout: brand suggestions and the rows that depend on
     * the edition.
     */
    @Override
    protected void inflateExtraLayout(final LayoutInflater inflater) {
        final View layout = getFragmentView();
        if (layout == null) {
            return;
        }

        final EditFoodActivity2 activity = getEditActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Brand suggestions are loaded asynchronously from all stored brands; the field works
        // without them if loading fails.
        final MaterialAutoCompleteTextView brandText = (MaterialAutoCompleteTextView) layout
                .findViewById(R.id.brandEditText);
        if (brandText != null) {
            final IDataAccessCallback brandCallback = new IDataAccessCallback() {

                public void onBrandsLoaded(final Collection<Brand> brands) {
                    // A null result or a finishing activity leaves the field without suggestions.
                    if (activity.isFinishing() || brands == null) {
                        return;
                    }
                    final List<CharSequence> brandNames = new ArrayList<CharSequence>(brands.size());
                    for (final Brand brand : brands) {
                        brandNames.add(brand.getName());
                    }
                    // Names are used in the order the brand collection returns them; duplicates
                    // are not removed.
                    brandText.setAdapter(new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_list_item_1,
                            brandNames));
                }

                @Override
                public boolean callOnSuccessFromUiThread() {
                    return true;
                }

                @Override
                public void onCancelled() {
                    // nothing to do here
                }

                @Override
                public void onFailure(final IDataAccessError error) {
                    // no error handling needed
                }

                @SuppressWarnings("unchecked")
                @Override
                public void onSuccess(final Object result) {
                    onBrandsLoaded((Collection<Brand>) result);
                }
            };
            // Only a successful load reaches onBrandsLoaded through onSuccess.
            activity.getAppContext().getDataAccess().getAllBrands(activity, brandCallback);
        }

        // The amount hint shown at the top of the display screen is hidden in the editor.
        layout.findViewById(R.id.amountTopHintRow).setVisibility(View.GONE);

        // WORLD shows the EAN rows and hides the note row, PURINE hides the EAN rows, and any
        // other edition shows the EAN rows. provideResult reads the EAN field only while it is
        // visible.
        final CcnfEdition edition = activity.getAppContext().getEdition();
        if (CcnfEdition.WORLD.equals(edition)) {
            layout.findViewById(R.id.eanHintRow).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.eanRow).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.noteRow).setVisibility(View.GONE);
        } else if (CcnfEdition.PURINE.equals(edition)) {
            layout.findViewById(R.id.eanHintRow).setVisibility(View.GONE);
            layout.findViewById(R.id.eanRow).setVisibility(View.GONE);
        } else {
            layout.findViewById(R.id.eanHintRow).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.eanRow).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Numbers are formatted with the locale's decimal separator in every setter that calls
     * DecimalUtils.format.
     */
    @Override
    protected boolean useLocaleDecimals() {
        return true;
    }

    /**
     * Selects the given amount type in the spinner and, on the first call only, attaches the
     * amount spinner listener through onFirstAmountTypeSet.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void setAmountType(final int amountSpinnerId, final AmountType amountType) {
        if (amountType == null) {
            throw new IllegalArgumentException("amountType was null");
        }

        // amountTypeAdapter must already exist; a type it does not contain, such as one outside
        // GRAMS and MILLILITERS, yields -1 from ArrayAdapter.getPosition.
        final int position = this.amountTypeAdapter.getPosition(amountType);
        final Spinner spinner = (Spinner) findViewById(amountSpinnerId);
        spinner.setSelection(position);
        // Each spinner change made in code is followed by a refresh of the main layout.
        new ViewRefreshTask().execute((View) findViewById(getMainLayoutId()));

        // amountTypeSet is an inherited flag; once true, later calls only move the selection.
        if (!this.amountTypeSet) {
            this.amountTypeSet = true;
            onFirstAmountTypeSet();
        }
    }

    @Override
    protected void setBeValue(final boolean purine, final int beSpinnerId, final int beEditId, final int beTextId,
            final int beLabelId, final double beValue) {
        // not used in the edit screen
    }

    /**
     * Shows the brand row with the given name, or hides it when brands are not allowed or when the
     * WORLD edition is editing a food whose original brand is empty.
     */
    @Override
    protected void setBrandText(final int brandRowId, final int brandTextId, final boolean brandAllowed,
            final String brandName) {
        EditFoodActivity2 activity = getEditActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        final View brandRow = findViewById(brandRowId);
        // A hidden brand row also makes onFoodChosen store an empty brand.
        if (!brandAllowed || (CcnfEdition.WORLD.equals(activity.getAppContext().getEdition()) && Util
                .isNullOrEmpty(activity.getOriginalBrand()))) {
            brandRow.setVisibility(View.GONE);
            return;
        }
        // A null brand name leaves an empty editable field.
        brandRow.setVisibility(View.VISIBLE);
        final TextView brandText = (TextView) findViewById(brandTextId);
        brandText.setText("");
        if (brandName != null) {
            brandText.append(brandName);
        }
    }

    /**
     * WORLD and PURINE hide the second category row; other editions load the second category name
     * like the first.
     */
    @Override
    protected void loadCategory2Name(final int category2RowId, final int category2ButtonId, final long category2Id) {
        final EditFoodActivity2 activity = getEditActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        final CcnfEdition edition = activity.getAppContext().getEdition();
        // The row stays hidden, so the button's text is not loaded in these editions.
        if (CcnfEdition.WORLD.equals(edition) || CcnfEdition.PURINE.equals(edition)) {
            final View layout = getFragmentView();
            if (layout != null) {
                final View category2Row = layout.findViewById(category2RowId);
                if (category2Row != null) {
                    category2Row.setVisibility(View.GONE);
                }
            }
        } else {
            // The label id 0 is never looked up, because loadCategoryName only sets a label for
            // WORLD and PURINE, and this branch covers neither.
            this.loadCategoryName(category2RowId, category2ButtonId, 0, category2Id);
        }
    }

    /**
     * Sets the label text for WORLD and PURINE, then loads the category by id and writes its name
     * onto the button once it arrives.
     */
    @Override
    protected void loadCategoryName(final int category1RowId, final int category1ButtonId, final int category1TextId,
            final long categoryId) {
        final EditFoodActivity2 activity = getEditActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        final CcnfEdition edition = activity.getAppContext().getEdition();
        // These editions use the display_sport_text_category string as the category label.
        if (CcnfEdition.WORLD.equals(edition) || CcnfEdition.PURINE.equals(edition)) {
            final View layout = getFragmentView();
            if (layout != null) {
                final TextView categoryLabel = (TextView) layout.findViewById(category1TextId);
                if (categoryLabel != null) {
                    categoryLabel.setText(R.string.display_sport_text_category);
                }
            }
        }

        // An id of zero or less means no category, so no load starts and the button keeps its
        // text.
        if (categoryId <= 0) {
            return;
        }
        // The button is looked up now and captured by the callback, which writes to it after the
        // load.
        final Button category1Button = (Button) findViewById(category1ButtonId);
        final IDataAccessCallback resultCallback = new IDataAccessCallback() {
            public void onCategoryLoaded(final Category category) {
                // Skipped when the load ends after the fragment was detached or the activity is
                // finishing.
                if (category == null || isDetached() || activity.isFinishing()) {
                    return;
                }
                category1Button.setText(category.getName());
            }

            @Override
            public boolean callOnSuccessFromUiThread() {
                return true;
            }

            @Override
            public void onCancelled() {
                // nothing to do here
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                activity.handleDataAccessError(error);
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(final Object result) {
                onCategoryLoaded((Category) result);
            }
        };
        // Results reach onCategoryLoaded only through onSuccess.
        activity.getAppContext().getDataAccess().getFoodCategory(activity, resultCallback, categoryId);
    }

    /**
     * Shows the note on one line: every lineSeparator becomes a space and the ends are trimmed, so
     * null gives an empty field.
     */
    @Override
    protected void setNoteText(final int noteRowId, final int noteTextId, final String noteText) {
        final TextView text = (TextView) findViewById(noteTextId);
        text.setText("");
        String cleanedText = "";
        if (noteText != null) {
            cleanedText = noteText.replace(lineSeparator, " ").trim();
        }
        text.append(cleanedText);
    }

    /**
     * Shows the energy converted from kilocalories into the user's energy unit with two decimals;
     * a negative value, meaning no value, gives an empty field. The view named by energyRowId
     * receives the number and energyTextId receives the unit name.
     */
    @Override
    protected void setEnergyValue(final int energyRowId, final int energyTextId, final double kcal) {
        final String energyString;
        // A negative kcal is the "no value" marker that getEnergyKcal also returns for an empty
        // field.
        if (kcal < 0) {
            energyString = "";
        } else {
            // getEnergyKcal converts back the other way when saving, so the shown unit and the
            // saved kcal stay consistent.
            final double value = UnitConverter.convertEnergy(kcal, EnergyUnit.KCAL, this.energyUnit);
            energyString = DecimalUtils.format(value, 2, useLocaleDecimals());
        }
        ((TextView) findViewById(energyRowId)).setText("");
        ((TextView) findViewById(energyRowId)).append(energyString);
        ((TextView) findViewById(energyTextId)).setText(this.energyUnit.toString());
    }

    /**
     * Adds a vegan checkbox listener to the view the superclass creates.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        devLog("EditValuesFragment", "onCreateView");
        final View resultView = super.onCreateView(inflater, container, savedInstanceState);
        if (resultView != null) {
            final CheckBox veganCheckbox = (CheckBox) resultView.findViewById(R.id.veganCheckbox);
            if (veganCheckbox != null) {
                // Checking vegan also checks vegetarian and lactose-free; unchecking vegan changes
                // neither. onFoodChosen applies the same rule when saving.
                veganCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        final CheckBox vegetarianCheckbox =
                                (CheckBox) resultView.findViewById(R.id.vegetarianCheckbox);
                        if (vegetarianCheckbox != null) {
                            vegetarianCheckbox.setChecked(true);
                        }
                        final CheckBox lactoseFreeCheckbox =
                                (CheckBox) resultView.findViewById(R.id.lactoseFreeCheckbox);
                        if (lactoseFreeCheckbox != null) {
                            lactoseFreeCheckbox.setChecked(true);
                        }
                    }
                });
            }
        }
        return resultView;
    }

    /**
     * The adapters hold the activity as their context and are dropped with the views; until
     * onViewsInflated and onNutritionReady build them again, the setter hooks that read them must
     * not run.
     */
    @Override
    public void onDestroyView() {
        this.amountTypeAdapter = null;
        this.weightUnitAdapter = null;
        this.weightUnitDvAdapter = null;
        this.alcoholUnitAdapter = null;
        super.onDestroyView();
    }

    /**
     * Registers for edit events while resumed; onStop removes the registration.
     */
    @Override
    public void onResume() {
        super.onResume();
        final EditFoodActivity2 activity = getEditActivity();
        if (activity != null) {
            activity.addEditFoodListener(this);
        }
    }

    /**
     * Unregisters before the superclass stops, so no edit event reaches a stopped fragment.
     */
    @Override
    public void onStop() {
        final EditFoodActivity2 activity = getEditActivity();
        if (activity != null) {
            activity.removeEditFoodListener(this);
        }
        super.onStop();
    }

    /**
     * The edit screen shows no pro-only row.
     */
    @Override
    protected void setProOnlyValue(final int proOnlyRowId) {
        // not used in the edit screen
    }

    /**
     * Writes every field of the form into the given food. Each field is parsed and converted on
     * its own; the first error is kept while the remaining fields are still written, and it is
     * thrown at the end. A field left empty is stored as a negative value, meaning no value. The
     * energy field is the exception: empty energy is an error.
     */
    @Override
    public void onFoodChosen(final Food food, final boolean scrolledToFood) {
        final EditFoodActivity2 activity = getEditActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Checked after the activity test, so a finishing activity returns quietly even for a null
        // food.
        if (food == null) {
            throw new IllegalArgumentException("food was null");
        }
        // Without a view there are no fields to read, so the food is left untouched.
        if ((getFragmentView() == null)) {
            return;
        }
        final CcnfEdition edition = activity.getAppContext().getEdition();
        final boolean worldEdition = CcnfEdition.WORLD.equals(edition);
        final boolean purineEdition = CcnfEdition.PURINE.equals(edition);
        // For the WORLD edition the id is set to a fixed value while the fields are written, and
        // the original id is put back in the finally block, even when an error is thrown.
        final long oldId = food.getId();
        if (worldEdition) {
            food.setId(299999, true);
        }
        try {
            // Holds the first error only; later errors are dropped, so the user sees the problem
            // in the earliest field.
            IllegalArgumentException exception = null;
            // The name is validated by FoodNameValidator before line separators are replaced and
            // the text is trimmed.
            try {
                food.setName(getTrimmedText(R.id.nameEditText));
            } catch (final IllegalArgumentException e) {
                exception = e;
            }
            // A missing amount spinner yields GRAMS, and an empty selection raises the amounttype
            // error.
            try {
                final AmountType amount = getAmountTypeSelection(R.id.amountSpinner);
                food.setAmountType(amount);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }
            // getEnergyKcal returns a negative value for an empty field, and energy is required,
            // so that case is turned into the energy error here.
            try {
                final double energyKcal = getEnergyKcal(R.id.energyEditText, R.string.display_text_energy);
                if (energyKcal < 0) {
                    throw new IllegalArgumentException(getString(R.string.edit_error_energy));
                }
                food.setValue(FoodValueIndices.INDEX_ENERGY, energyKcal);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            // Purine is read only in the PURINE edition; other editions keep the food's stored
            // purine value.
            if (purineEdition) {
                try {
                    final double purine = this.getPurineValue(R.id.purineEditText, R.id.purineUnitSpinner,
                            R.string.display_text_purine);
                    food.setValue(FoodValueIndices.INDEX_PURINE, purine);
                } catch (final IllegalArgumentException e) {
                    if (exception == null) {
                        exception = e;
                    }
                }
            }

            { // block for WW points
                // The checkbox drives both flags at once, mirroring setWwPointsValue, which checks
                // it from the stored pro-plus flag.
                final CheckBox wwPointsEditCheckbox = (CheckBox) findViewById(R.id.wwpointsEditText);
                final boolean wwPlus = wwPointsEditCheckbox.isChecked();
                food.setWwFlexException(wwPlus);
                food.setWwProPlusException(wwPlus);
            }

            // Each nutrient repeats one pattern: parse, convert to the nutrient's default unit,
            // store, and keep the error if it is the first. A nutrient whose parse fails keeps its
            // previous value in the food.
            try {
                final double alcohol = this.getWeightValue(R.id.alcoholEditText, R.id.alcoholUnitSpinner,
                        FoodValueIndices.INDEX_ALCOHOL, R.string.display_text_alcohol);
                food.setValue(FoodValueIndices.INDEX_ALCOHOL, alcohol);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            try {
                final double oxalicAcid = this.getWeightValue(R.id.oxalicAcidEditText, R.id.oxalicAcidUnitSpinner,
                        FoodValueIndices.INDEX_OXALIC_ACID, R.string.display_text_oxalic_acid);
                food.setValue(FoodValueIndices.INDEX_OXALIC_ACID, oxalicAcid);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            // Carb and fiber must be stored before the fiber adjustment below reads them back from
            // the food.
            try {
                final double carb = this.getWeightValue(R.id.carbEditText, R.id.carbUnitSpinner,
                        FoodValueIndices.INDEX_CARB, R.string.display_text_carb);
                food.setValue(FoodValueIndices.INDEX_CARB, carb);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            try {
                final double fiber = this.getWeightValue(R.id.fiberEditText, R.id.fiberUnitSpinner,
                        FoodValueIndices.INDEX_FIBER, R.string.display_text_fiber);
                food.setValue(FoodValueIndices.INDEX_FIBER, fiber);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            // With the carbs-include-fiber preference, the entered carb total includes fiber, so
            // fiber is subtracted before storing. This happens only when both values are present,
            // that is, not negative.
            if (activity.getAppContext().getPreferences().isCarbsIncludeFiber(activity)) {
                final double origCarb = food.getValue(FoodValueIndices.INDEX_CARB);
                final double fiber = food.getValue(FoodValueIndices.INDEX_FIBER);
                if (origCarb >= 0 && fiber >= 0) {
                    double carb = origCarb - fiber;

                    // A fiber larger than carbs is an error, and the carb value entered is left
                    // unchanged.
                    if (carb < 0) {
                        if (exception == null) {
                            exception = new IllegalArgumentException(getString(
                                    R.string.edit_error_carbs_include_fiber));
                        }
                    } else {
                        // Rounds to eight decimals to remove floating-point noise. For example,
                        // 12.3 minus 2.1 gives 10.200000000000001; times 1e8 plus 0.5, truncated
                        // to a long, gives 1020000000, and dividing by 1e8 gives 10.2.
                        carb = (long) ((carb * 1e8) + 0.5) / 1e8;
                        food.setValue(FoodValueIndices.INDEX_CARB, carb);
                    }
                }
            }

            try {
                final double starch = this.getWeightValue(R.id.starchEditText, R.id.starchUnitSpinner,
                        FoodValueIndices.INDEX_STARCH, R.string.display_text_starch);
                food.setValue(FoodValueIndices.INDEX_STARCH, starch);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            try {
                final double sugar = this.getWeightValue(R.id.sugarEditText, R.id.sugarUnitSpinner,
                        FoodValueIndices.INDEX_SUGAR, R.string.display_text_sugar);
                food.setValue(FoodValueIndices.INDEX_SUGAR, sugar);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            try {
                final double fructose = this.getWeightValue(R.id.fructoseEditText, R.id.fructoseUnitSpinner,
                        FoodValueIndices.INDEX_FRUCTOSE, R.string.display_text_fructose);
                food.setValue(FoodValueIndices.INDEX_FRUCTOSE, fructose);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            try {
                final double protein = this.getWeightValue(R.id.proteinEditText, R.id.proteinUnitSpinner,
                        FoodValueIndices.INDEX_PROTEIN, R.string.display_text_protein);
                food.setValue(FoodValueIndices.INDEX_PROTEIN, protein);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            try {
                final double cholesterol = this.getWeightValue(R.id.cholesterolEditText,
                        R.id.cholesterolUnitSpinner, FoodValueIndices.INDEX_CHOLESTEROL,
                        R.string.display_text_cholesterol);
                food.setValue(FoodValueIndices.INDEX_CHOLESTEROL, cholesterol);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            try {
                final double fat = this.getWeightValue(R.id.fatEditText, R.id.fatUnitSpinner,
                        FoodValueIndices.INDEX_FAT, R.string.display_text_fat);
                food.setValue(FoodValueIndices.INDEX_FAT, fat);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            try {
                final double sfa = this.getWeightValue(R.id.sfaEditText, R.id.sfaUnitSpinner,
                        FoodValueIndices.INDEX_SFA, R.string.display_text_sfa);
                food.setValue(FoodValueIndices.INDEX_SFA, sfa);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            try {
                final double mufa = this.getWeightValue(R.id.mufaEditText, R.id.mufaUnitSpinner,
                        FoodValueIndices.INDEX_MUFA, R.string.display_text_mufa);
                food.setValue(FoodValueIndices.INDEX_MUFA, mufa);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            try {
                final double pufa = this.getWeightValue(R.id.unsatFatEditText, R.id.unsatFatUnitSpinner,
                        FoodValueIndices.INDEX_PUFA, R.string.display_text_unsatfat);
                food.setValue(FoodValueIndices.INDEX_PUFA, pufa);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            // Natrium is converted to its default unit by getWeightValue first, and then, if the
            // label means salt, from salt to sodium, so the food always stores sodium.
            try {
                double natrium = this.getWeightValue(R.id.natriumEditText, R.id.natriumUnitSpinner,
                        FoodValueIndices.INDEX_NATRIUM, R.string.display_text_natrium);
                // The unit is read again because a DV percentage must not be salt-converted;
                // getWeightValue already turned it into a sodium amount via FoodEnergy.
                final WeightUnit weightUnit = (WeightUnit) ((Spinner) findViewById(R.id.natriumUnitSpinner))
                        .getSelectedItem();
                final Spinner natriumLabel = (Spinner) findViewById(R.id.natriumLabel);
                // A missing label spinner counts as sodium, as does position 0.
                if (natriumLabel != null && natriumLabel.getSelectedItemPosition() != 0
                        && !WeightUnit.DV_PERCENT.equals(weightUnit)) {
                    natrium = SaltConverter.saltToSodium(natrium);
                }
                food.setValue(FoodValueIndices.INDEX_NATRIUM, natrium);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            try {
                final double potassium = this.getWeightValue(R.id.potassiumEditText, R.id.potassiumUnitSpinner,
                        FoodValueIndices.INDEX_POTASSIUM, R.string.display_text_potassium);
                food.setValue(FoodValueIndices.INDEX_POTASSIUM, potassium);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            try {
                final double magnesium = this.getWeightValue(R.id.magnesiumEditText, R.id.magnesiumUnitSpinner,
                        FoodValueIndices.INDEX_MAGNESIUM, R.string.display_text_magnesium);
                food.setValue(FoodValueIndices.INDEX_MAGNESIUM, magnesium);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            try {
                final double calcium = this.getWeightValue(R.id.calciumEditText, R.id.calciumUnitSpinner,
                        FoodValueIndices.INDEX_CALCIUM, R.string.display_text_calcium);
                food.setValue(FoodValueIndices.INDEX_CALCIUM, calcium);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            try {
                final double iron = this.getWeightValue(R.id.ironEditText, R.id.ironUnitSpinner,
                        FoodValueIndices.INDEX_IRON, R.string.display_text_iron);
                food.setValue(FoodValueIndices.INDEX_IRON, iron);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            try {
                final double iodine = this.getWeightValue(R.id.iodineEditText, R.id.iodineUnitSpinner,
                        FoodValueIndices.INDEX_IODINE, R.string.display_text_iodine);
                food.setValue(FoodValueIndices.INDEX_IODINE, iodine);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            try {
                final double zinc = this.getWeightValue(R.id.zincEditText, R.id.zincUnitSpinner,
                        FoodValueIndices.INDEX_ZINC, R.string.display_text_zinc);
                food.setValue(FoodValueIndices.INDEX_ZINC, zinc);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            try {
                final double vitaminA = this.getWeightValue(R.id.vitaminAEditText, R.id.vitaminAUnitSpinner,
                        FoodValueIndices.INDEX_VITAMIN_A, R.string.display_text_vitamin_a);
                food.setValue(FoodValueIndices.INDEX_VITAMIN_A, vitaminA);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            try {
                final double vitaminE = this.getWeightValue(R.id.vitaminEEditText, R.id.vitaminEUnitSpinner,
                        FoodValueIndices.INDEX_VITAMIN_E, R.string.display_text_vitamin_e);
                food.setValue(FoodValueIndices.INDEX_VITAMIN_E, vitaminE);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            try {
                final double folicAcid = this.getWeightValue(R.id.folicAcidEditText, R.id.folicAcidUnitSpinner,
                        FoodValueIndices.INDEX_FOLIC_ACID, R.string.display_text_folic_acid);
                food.setValue(FoodValueIndices.INDEX_FOLIC_ACID, folicAcid);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            try {
                final double vitaminB1 = this.getWeightValue(R.id.vitaminB1EditText, R.id.vitaminB1UnitSpinner,
                        FoodValueIndices.INDEX_VITAMIN_B1, R.string.display_text_vitamin_b1);
                food.setValue(FoodValueIndices.INDEX_VITAMIN_B1, vitaminB1);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            try {
                final double vitaminB2 = this.getWeightValue(R.id.vitaminB2EditText, R.id.vitaminB2UnitSpinner,
                        FoodValueIndices.INDEX_VITAMIN_B2, R.string.display_text_vitamin_b2);
                food.setValue(FoodValueIndices.INDEX_VITAMIN_B2, vitaminB2);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            try {
                final double vitaminB3 = this.getWeightValue(R.id.vitaminB3EditText, R.id.vitaminB3UnitSpinner,
                        FoodValueIndices.INDEX_VITAMIN_B3, R.string.display_text_vitamin_b3);
                food.setValue(FoodValueIndices.INDEX_VITAMIN_B3, vitaminB3);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            try {
                final double vitaminB6 = this.getWeightValue(R.id.vitaminB6EditText, R.id.vitaminB6UnitSpinner,
                        FoodValueIndices.INDEX_VITAMIN_B6, R.string.display_text_vitamin_b6);
                food.setValue(FoodValueIndices.INDEX_VITAMIN_B6, vitaminB6);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            try {
                final double vitaminB12 = this.getWeightValue(R.id.vitaminB12EditText, R.id.vitaminB12UnitSpinner,
                        FoodValueIndices.INDEX_VITAMIN_B12, R.string.display_text_vitamin_b12);
                food.setValue(FoodValueIndices.INDEX_VITAMIN_B12, vitaminB12);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            try {
                final double vitaminC = this.getWeightValue(R.id.vitaminCEditText, R.id.vitaminCUnitSpinner,
                        FoodValueIndices.INDEX_VITAMIN_C, R.string.display_text_vitamin_c);
                food.setValue(FoodValueIndices.INDEX_VITAMIN_C, vitaminC);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            try {
                final double vitaminD = this.getWeightValue(R.id.vitaminDEditText, R.id.vitaminDUnitSpinner,
                        FoodValueIndices.INDEX_VITAMIN_D, R.string.display_text_vitamin_d);
                food.setValue(FoodValueIndices.INDEX_VITAMIN_D, vitaminD);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            try {
                final double chlorine = this.getWeightValue(R.id.chlorineEditText, R.id.chlorineUnitSpinner,
                        FoodValueIndices.INDEX_CHLORINE, R.string.display_text_chlorine);
                food.setValue(FoodValueIndices.INDEX_CHLORINE, chlorine);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            try {
                final double phosphor = this.getWeightValue(R.id.phosphorEditText, R.id.phosphorUnitSpinner,
                        FoodValueIndices.INDEX_PHOSPHOR, R.string.display_text_phosphor);
                food.setValue(FoodValueIndices.INDEX_PHOSPHOR, phosphor);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            try {
                final double vitaminK = this.getWeightValue(R.id.vitaminKEditText, R.id.vitaminKUnitSpinner,
                        FoodValueIndices.INDEX_VITAMIN_K, R.string.display_text_vitamin_k);
                food.setValue(FoodValueIndices.INDEX_VITAMIN_K, vitaminK);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            try {
                final double vitaminB5 = this.getWeightValue(R.id.vitaminB5EditText, R.id.vitaminB5UnitSpinner,
                        FoodValueIndices.INDEX_VITAMIN_B5, R.string.display_text_vitamin_b5);
                food.setValue(FoodValueIndices.INDEX_VITAMIN_B5, vitaminB5);
            } catch (final IllegalArgumentException e) {
                if (exception == null) {
                    exception = e;
                }
            }

            {
                // The brand is cleared whenever its row is absent or hidden, including the case
                // setBrandText hides for the WORLD edition.
                final View brandRow = findViewById(R.id.brandRow);
                final EditText brandText = (EditText) findViewById(R.id.brandEditText);
                if ((brandRow == null) || (brandText == null) || (brandRow.getVisibility() != View.VISIBLE)) {
                    // don't allow a brand
                    food.setBrand("");
                } else {
                    try {
                        final String brand = brandText.getText().toString();
                        // The raw text is validated before line separators are replaced and the
                        // ends are trimmed.
                        FoodNameValidator.INSTANCE.validateBrand(activity, edition, brand);
                        final String cleanedBrand = brand.replace(lineSeparator, " ").trim();
                        food.setBrand(cleanedBrand);
                    } catch (final IllegalArgumentException e) {
                        if (exception == null) {
                            exception = e;
                        }
                    }
                }
            }

            // In the PURINE edition the dietary flags are not read, so the food keeps the flags it
            // already had.
            if (!purineEdition) {
                final CheckBox vegetarianCheckbox = (CheckBox) getFragmentView().findViewById(R.id.vegetarianCheckbox);
                if (vegetarianCheckbox != null) {
                    food.setVegetarian(vegetarianCheckbox.isChecked());
                }
                final CheckBox veganCheckbox = (CheckBox) getFragmentView().findViewById(R.id.veganCheckbox);
                if (veganCheckbox != null) {
                    food.setVegan(veganCheckbox.isChecked());
                }
                final CheckBox lactoseFreeCheckbox = (CheckBox) getFragmentView()
                        .findViewById(R.id.lactoseFreeCheckbox);
                if (lactoseFreeCheckbox != null) {
                    food.setLactoseFree(lactoseFreeCheckbox.isChecked());
                }
                final CheckBox glutenFreeCheckbox = (CheckBox) getFragmentView().findViewById(R.id.glutenFreeCheckbox);
                if (glutenFreeCheckbox != null) {
                    food.setGlutenFree(glutenFreeCheckbox.isChecked());
                }
                final CheckBox naturalProductCheckbox = (CheckBox) getFragmentView()
                        .findViewById(R.id.naturalProductCheckbox);
                if (naturalProductCheckbox != null) {
                    food.setNaturalProduct(naturalProductCheckbox.isChecked());
                }
                // Vegan forces vegetarian and lactose-free even if the checkboxes were changed
                // afterwards, matching the listener in onCreateView.
                if (food.isVegan()) {
                    // override any value
                    food.setVegetarian(true);
                    food.setLactoseFree(true);
                }
            }
            // Every saved edit is marked as not reviewed and as NEUTRAL alkali/acid, whatever the
            // food held before.
            food.setIsReviewed(false);
            food.setAlkaliAcid(AlkaliAcid.NEUTRAL);
            // Water is derived last, from the food itself, so it is computed from the values just
            // written rather than entered by the user.
            final double water = WaterCalculator.calculateWater(food, true);
            food.setValue(FoodValueIndices.INDEX_WATER, water);

            // All fields that parsed have already been written into the food when this is thrown;
            // callers receive a partly updated food together with the error.
            if (exception != null) {
                throw exception;
            }
        } finally {
            // Runs on both the normal path and the error path, so the temporary WORLD id never
            // remains in the food.
            if (worldEdition) {
                food.setId(oldId, true);
            }
        }
    }

    /**
     * Returns the selected amount type, or GRAMS when the spinner is absent; a spinner with no
     * selection raises a user-facing error.
     */
    private AmountType getAmountTypeSelection(final int amountSpinnerId) {
        final Spinner spinner = (Spinner) findViewById(amountSpinnerId);
        if (spinner == null) {
            return AmountType.GRAMS;
        }
        final AmountType result = (AmountType) spinner.getSelectedItem();
        if (result == null) {
            throw new IllegalArgumentException(getString(R.string.edit_error_amounttype));
        }
        return result;
    }

    /**
     * The cast assumes the host is an EditFoodActivity2; a null activity stays null, and callers
     * test for that.
     */
    private EditFoodActivity2 getEditActivity() {
        return (EditFoodActivity2) getActivity();
    }

    /**
     * Parses the energy field and converts it from the user's energy unit to kilocalories; a
     * negative result is the "empty" marker and is passed through unconverted.
     */
    private double getEnergyKcal(final int energyValueId, final int energyLabelId) {
        final double kcal = getDoubleAndConvert(energyValueId, energyLabelId, R.string.edit_error_double);
        if (kcal < 0) {
            return kcal;
        }
        return UnitConverter.convertEnergy(kcal, this.energyUnit, EnergyUnit.KCAL);
    }

    /**
     * Validates the field with FoodNameValidator for the current edition and returns it on one
     * line: line separators become spaces and the ends are trimmed. A gone activity is reported as
     * an IllegalArgumentException, so onFoodChosen collects it like any input error.
     */
    private String getTrimmedText(final int textId) {
        final EditFoodActivity2 activity = getEditActivity();
        if (activity == null || activity.isFinishing()) {
            throw new IllegalArgumentException("activity is gone");
        }

        final String text = ((EditText) findViewById(textId)).getText().toString();
        FoodNameValidator.INSTANCE.validateName(activity, activity.getAppContext().getEdition(), text);
        return text.replace(lineSeparator, " ").trim();
    }

    /**
     * Parses the purine field, converts it to the purine default unit and, when the user works in
     * uric acid, converts uric acid to purine, reversing what setPurineValue shows.
     */
    private double getPurineValue(final int purineRowId, final int purineUnitId, final int purineTextId) {
        final EditFoodActivity2 activity = getEditActivity();
        if (activity == null || activity.isFinishing()) {
            // Returns the "no value" marker when the activity is gone, so the food's purine is set
            // to -1.0.
            return -1.0;
        }

        double result = getDoubleAndConvert(purineRowId, purineTextId, R.string.edit_error_double);
        if (result < 0) {
            return result;
        }
        final Spinner weightSpinner = (Spinner) findViewById(purineUnitId);
        final WeightUnit resultUnit = (WeightUnit) weightSpinner.getSelectedItem();
        if (resultUnit == null) {
            throw new IllegalArgumentException(getString(purineTextId) + " "
                    + getString(R.string.edit_error_weight_unit));
        }
        // Converted first so the uric-acid conversion below always works on the default unit.
        result = UnitConverter.convertWeight(result, resultUnit,
                FoodValueIndices.INDEX_PURINE.getDefaultWeightUnit());
        // The same preference decides the label and the conversion in setPurineValue, so a value
        // shown as uric acid is read back as uric acid.
        final boolean hasPurine = activity.getAppContext().getPreferences().isPurine(activity);
        if (!hasPurine) {
            result = PurineConverter.uricAcidToPurine(result);
        }
        return result;
    }

    /**
     * Parses a nutrient field and returns the amount in the nutrient's default unit, or the
     * negative "empty" marker. A DV percentage is resolved per nutrient, which is why the index is
     * required.
     */
    private double getWeightValue(final int weightRowId, final int weightUnitId, final FoodValueIndices index,
            final int weightTextId) {
        if (index == null) {
            throw new IllegalArgumentException("index was null");
        }
        // Weights use the edit_error_weight message, while energy and purine use
        // edit_error_double.
        final double result = getDoubleAndConvert(weightRowId, weightTextId, R.string.edit_error_weight);
        if (result < 0) {
            return result;
        }
        final Spinner weightSpinner = (Spinner) findViewById(weightUnitId);
        final WeightUnit resultUnit = (WeightUnit) weightSpinner.getSelectedItem();
        if (resultUnit == null) {
            throw new IllegalArgumentException(getString(weightTextId) + " "
                    + getString(R.string.edit_error_weight_unit));
        }
        // A DV percentage is handed to FoodEnergy.computeAmountFromDvPercent together with the nutrient index
        // instead of being converted by UnitConverter.
        if (WeightUnit.DV_PERCENT.equals(resultUnit)) {
            return FoodEnergy.computeAmountFromDvPercent(index, result);
        }
        return UnitConverter.convertWeight(result, resultUnit, index.getDefaultWeightUnit());
    }

    /**
     * Called when the category2 button has been clicked.
     *
     * @param v
     *            The view that was clicked.
     */
    private void onCategory2Click(final View v) {
        // Category selection happens in the activity, which receives the choice.
        final EditFoodActivity2 activity = getEditActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.selectCategory2();
    }

    /**
     * Called when the category button has been clicked.
     *
     * @param v
     *            The view that was clicked.
     */
    private void onCategoryClick(final View v) {
        final EditFoodActivity2 activity = getEditActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.selectCategory();
    }

    /**
     * Called when the EAN button has been clicked.
     *
     * @param v
     *            The view that was clicked.
     */
    private void onEanClick(final View v) {
        final EditFoodActivity2 activity = getEditActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.scanBarcode();
    }

    /**
     * The edit screen shows no Skaldeman value.
     */
    @Override
    protected void setSkaldemanValue(final int skaldemanRowId, final int skaldemanTextId, final double skaldemanValue) {
        // not used in the edit screen
    }

    /**
     * Water is not shown for editing; onFoodChosen recomputes it with WaterCalculator on every
     * save.
     */
    @Override
    protected void setWaterValue(final int waterRowId, final int waterTextId, final int waterUnitId,
            final double waterValue, final VolumeUnit waterVolumeUnit) {
        // not used in the edit screen
    }

    /**
     * Only the pro-plus flag is shown; onFoodChosen writes the checkbox back into both the flex
     * and the pro-plus flags.
     */
    @Override
    protected void setWwPointsValue(final int wwPointsRowId, final int wwPointsTextId, final double wwPointsValue,
            final boolean wwProPlusFlag) {
        ((CheckBox) findViewById(wwPointsTextId)).setChecked(wwProPlusFlag);
    }

    /**
     * Shows natrium as sodium or as salt depending on the salt preference, picks the unit to
     * display, selects it in the DV spinner and returns it. natriumInMg is treated as being in
     * weightUnit when converting.
     */
    @Override
    protected WeightUnit setNatriumValue(final int natriumRowId, final int natriumLabelId, final int natriumTextId,
            final int natriumUnitId, final double natriumInMg, final WeightUnit weightUnit) {
        if (weightUnit == null) {
            throw new IllegalArgumentException("weightUnit was null");
        }
        final EditFoodActivity2 activity = getEditActivity();
        if (activity == null || activity.isFinishing()) {
            return WeightUnit.GRAM;
        }
        final CcnfPreferences prefs = activity.getAppContext().getPreferences();
        final boolean isSalt = prefs.isSalt(this.getActivity());
        // The label is set before the value is written, which also sets what onFoodChosen will
        // read back when deciding whether to convert salt to sodium.
        final Spinner label = (Spinner) findViewById(R.id.natriumLabel);
        if (label != null) {
            label.setSelection(isSalt ? 1 : 0);
        }
        final double underlyingNatrium;
        // Salt mode shows the converted salt amount; saving reverses it with saltToSodium.
        if (isSalt) {
            underlyingNatrium = SaltConverter.sodiumToSalt(natriumInMg);
        } else {
            underlyingNatrium = natriumInMg;
        }
        final WeightUnit actualWeightUnit;
        final String natriumString;
        // Unit choice in order: a missing value with DV preferred shows an empty field in DV
        // percent; a missing value as salt uses GRAM when offered; then the auto-adjust preference
        // picks a unit for the magnitude; otherwise salt uses GRAM and sodium keeps the given
        // unit.
        if ((underlyingNatrium < 0) && prefs.isPercentDvPreferred(this.getActivity())) {
            actualWeightUnit = WeightUnit.DV_PERCENT;
            natriumString = "";
        } else {
            // GRAM is checked against the unit system's list so the spinner only receives a unit
            // its adapter can position.
            if ((underlyingNatrium < 0)
                    && isSalt
                    && Arrays.asList(WeightUnit.getWeightUnitsForNutrient(this.unitSystem)).contains(
                            WeightUnit.GRAM)) {
                actualWeightUnit = WeightUnit.GRAM;
            } else if (prefs.isAdjustWeightUnits(this.getActivity())) {
                actualWeightUnit = UnitConverter.pickWeightUnit(underlyingNatrium, weightUnit,
                        WeightUnit.getWeightUnitsForNutrient(this.unitSystem));
            } else if (isSalt) {
                actualWeightUnit = WeightUnit.GRAM;
            } else {
                actualWeightUnit = weightUnit;
            }
            // The amount is converted from the incoming unit to the chosen one, so the field and
            // the spinner agree.
            final double value = UnitConverter.convertWeight(underlyingNatrium, weightUnit, actualWeightUnit);
            natriumString = DecimalUtils.format(value, 2, useLocaleDecimals());
        }
        ((TextView) findViewById(natriumTextId)).setText("");
        ((TextView) findViewById(natriumTextId)).append(natriumString);
        // Natrium's spinner uses the DV adapter, so the lookup must use the same adapter.
        final int position = this.weightUnitDvAdapter.getPosition(actualWeightUnit);
        ((Spinner) findViewById(natriumUnitId)).setSelection(position);
        (new ViewRefreshTask()).execute((View) findViewById(getMainLayoutId()));
        return actualWeightUnit;
    }

    /**
     * Shows purine, or uric acid when the purine preference is off, labels the row to match, and
     * selects the display unit in the no-DV spinner.
     */
    @Override
    protected void setPurineValue(final int purineRowId, final int purineLabelId, final int purineTextId,
            final int purineUnitId, final double purineValue) {
        final EditFoodActivity2 activity = getEditActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Label and conversion follow the same preference that getPurineValue uses to convert
        // input back.
        final boolean hasPurine = activity.getAppContext().getPreferences().isPurine(activity);
        ((TextView) findViewById(purineLabelId)).setText(hasPurine ? R.string.display_text_purine
                : R.string.display_text_uricacid);
        double value = purineValue;
        // Zero and negative values are not converted, so "no value" and zero keep their meaning.
        if ((value <= 0) || hasPurine) {
            // no scaling is needed
        } else {
            value = PurineConverter.purineToUricAcid(value);
        }
        // The stored purine is in this default unit; the chosen display unit only affects the
        // field and spinner.
        final WeightUnit underlyingWeightUnit = FoodValueIndices.INDEX_PURINE.getDefaultWeightUnit();
        final WeightUnit actualWeightUnit;
        // With auto-adjust on, pickWeightUnit chooses from the unit system's nutrient units;
        // otherwise the default unit is shown.
        if (activity.getAppContext().getPreferences().isAdjustWeightUnits(activity)) {
            actualWeightUnit = UnitConverter.pickWeightUnit(value, underlyingWeightUnit,
                    WeightUnit.getWeightUnitsForNutrient(this.unitSystem));
        } else {
            actualWeightUnit = underlyingWeightUnit;
        }
        final double displayValue = UnitConverter.convertWeight(value, underlyingWeightUnit, actualWeightUnit);
        final String purineString = DecimalUtils.format(displayValue, 2, useLocaleDecimals());
        ((TextView) findViewById(purineTextId)).setText("");
        ((TextView) findViewById(purineTextId)).append(purineString);
        // Purine's spinner uses weightUnitAdapter, so the chosen unit must be in that list.
        final int position = this.weightUnitAdapter.getPosition(actualWeightUnit);
        ((Spinner) findViewById(purineUnitId)).setSelection(position);
        (new ViewRefreshTask()).execute((View) findViewById(getMainLayoutId()));
    }

    /**
     * Shows a value converted from its stored unit to a unit the caller fixes, with no preference
     * lookup. Nulls for either unit are rejected. The caller's unit is returned as the one shown.
     */
    @Override
    protected WeightUnit setWeightValueInUnit(final int textId, final int valueId, final int unitId,
            final double value, final WeightUnit unit, final WeightUnit displayWeightUnit) {
        if (unit == null) {
            throw new IllegalArgumentException("weightUnit was null");
        }
        if (displayWeightUnit == null) {
            throw new IllegalArgumentException("displayWeightUnit was null");
        }
        // Formatted to two decimals; a negative "no value" is converted and formatted like any
        // other number.
        final double newValue = UnitConverter.convertWeight(value, unit, displayWeightUnit);
        final String newString = DecimalUtils.format(newValue, 2, useLocaleDecimals());
        ((TextView) findViewById(valueId)).setText("");
        ((TextView) findViewById(valueId)).append(newString);
        // Used with the no-DV spinners, so displayWeightUnit must be in weightUnitAdapter.
        final int position = this.weightUnitAdapter.getPosition(displayWeightUnit);
        ((Spinner) findViewById(unitId)).setSelection(position);
        (new ViewRefreshTask()).execute((View) findViewById(getMainLayoutId()));
        return displayWeightUnit;
    }

    /**
     * Shows a value in its own unit, or in the unit pickWeightUnit chooses when auto-adjust is on,
     * and returns the unit shown. Used with the no-DV spinners.
     */
    @Override
    protected WeightUnit setWeightValue(final int textId, final int valueId, final int unitId, final double value,
            final WeightUnit unit) {
        if (unit == null) {
            throw new IllegalArgumentException("weightUnit was null");
        }

        final EditFoodActivity2 activity = getEditActivity();
        if (activity == null || activity.isFinishing()) {
            return WeightUnit.GRAM;
        }
        final WeightUnit actualWeightUnit;
        // Unlike setWeightRowValue, no DV preference is checked, since these spinners offer no DV
        // percentage.
        if (activity.getAppContext().getPreferences().isAdjustWeightUnits(this.getActivity())) {
            actualWeightUnit = UnitConverter.pickWeightUnit(value, unit,
                    WeightUnit.getWeightUnitsForNutrient(this.unitSystem));
        } else {
            actualWeightUnit = unit;
        }
        // The field and the spinner are updated together so that getWeightValue reads back the
        // same amount.
        final double newValue = UnitConverter.convertWeight(value, unit, actualWeightUnit);
        final String newString = DecimalUtils.format(newValue, 2, useLocaleDecimals());
        ((TextView) findViewById(valueId)).setText("");
        ((TextView) findViewById(valueId)).append(newString);
        final int position = this.weightUnitAdapter.getPosition(actualWeightUnit);
        ((Spinner) findViewById(unitId)).setSelection(position);
        (new ViewRefreshTask()).execute((View) findViewById(getMainLayoutId()));
        return actualWeightUnit;
    }

    /**
     * Shows a value for a spinner that offers the DV percentage: a missing value with DV preferred
     * shows an empty field in DV percent; otherwise the number is shown in its own or an
     * auto-picked unit. Returns the unit shown.
     */
    @Override
    protected WeightUnit setWeightRowValue(final int beRowId, final int beTextId, final int beUnitId,
            final double beValue, final WeightUnit weightUnit) {
        if (weightUnit == null) {
            throw new IllegalArgumentException("weightUnit was null");
        }
        final EditFoodActivity2 activity = getEditActivity();
        if (activity == null || activity.isFinishing()) {
            return WeightUnit.GRAM;
        }

        final WeightUnit actualWeightUnit;
        final String beString;
        // Only missing values switch to DV percent; an existing amount is never shown as a
        // percentage here.
        if ((beValue < 0) && activity.getAppContext().getPreferences().isPercentDvPreferred(this.getActivity())) {
            actualWeightUnit = WeightUnit.DV_PERCENT;
            beString = "";
        } else {
            if (activity.getAppContext().getPreferences().isAdjustWeightUnits(this.getActivity())) {
                actualWeightUnit = UnitConverter.pickWeightUnit(beValue, weightUnit,
                        WeightUnit.getWeightUnitsForNutrient(this.unitSystem));
            } else {
                actualWeightUnit = weightUnit;
            }
            final double newValue = UnitConverter.convertWeight(beValue, weightUnit, actualWeightUnit);
            beString = DecimalUtils.format(newValue, 2, useLocaleDecimals());
        }
        ((TextView) findViewById(beTextId)).setText("");
        ((TextView) findViewById(beTextId)).append(beString);
        // Matches the DV adapter attached to these spinners in onNutritionReady.
        final int position = this.weightUnitDvAdapter.getPosition(actualWeightUnit);
        ((Spinner) findViewById(beUnitId)).setSelection(position);
        (new ViewRefreshTask()).execute((View) findViewById(getMainLayoutId()));
        return actualWeightUnit;
    }

    /**
     * Shows alcohol: a missing value selects VOLUME_PERCENT with an empty field; otherwise the
     * weight is shown in its own unit or an auto-picked one. Returns the unit shown.
     */
    @Override
    protected WeightUnit setAlcoholRowValue(final int beRowId, final int beTextId, final int beUnitId,
            final double alcoholValue, final WeightUnit weightUnit) {
        if (weightUnit == null) {
            throw new IllegalArgumentException("weightUnit was null");
        }
        final EditFoodActivity2 activity = getEditActivity();
        if (activity == null || activity.isFinishing()) {
            return WeightUnit.GRAM;
        }

        final WeightUnit actualWeightUnit;
        final String beString;
        // The empty field then keeps VOLUME_PERCENT selected for new input.
        if (alcoholValue < 0) {
            actualWeightUnit = WeightUnit.VOLUME_PERCENT;
            beString = "";
        } else {
            // pickWeightUnit chooses from the nutrient unit list, while the position comes from
            // the alcohol adapter, so the chosen unit has to appear in both lists.
            if (activity.getAppContext().getPreferences().isAdjustWeightUnits(this.getActivity())) {
                actualWeightUnit = UnitConverter.pickWeightUnit(alcoholValue, weightUnit,
                        WeightUnit.getWeightUnitsForNutrient(this.unitSystem));
            } else {
                actualWeightUnit = weightUnit;
            }
            final double newValue = UnitConverter.convertWeight(alcoholValue, weightUnit, actualWeightUnit);
            beString = DecimalUtils.format(newValue, 2, useLocaleDecimals());
        }
        ((TextView) findViewById(beTextId)).setText("");
        ((TextView) findViewById(beTextId)).append(beString);
        final int position = this.alcoholUnitAdapter.getPosition(actualWeightUnit);
        ((Spinner) findViewById(beUnitId)).setSelection(position);
        (new ViewRefreshTask()).execute((View) findViewById(getMainLayoutId()));
        return actualWeightUnit;
    }

    /**
     * Parses a numeric field with the widget's locale-aware reader. Empty or blank text returns
     * -1, the "no value" marker used throughout this class; unparsable or negative input raises an
     * error that joins the field's label and the given message. Because negative input is
     * rejected, -1 only ever means empty.
     */
    protected double getDoubleAndConvert(final int textId, final int labelId, final int errorId) {
        final LocalizedNumberDecimalEditText editText = (LocalizedNumberDecimalEditText) findViewById(textId);
        final Editable content = editText.getText();
        // A null Editable is treated like empty text.
        if (content == null) {
            return -1;
        }
        final String stringValue = content.toString().trim();
        // Blank text such as "  " counts as empty, since the check is made after trimming.
        if (stringValue.isEmpty()) {
            return -1;
        }
        final double result;
        try {
            // The widget parses with the locale's decimal separator, matching useLocaleDecimals.
            result = editText.getTextAsDouble();
        } catch (final NumberFormatException e) {
            throw new IllegalArgumentException(getString(labelId) + " " + getString(errorId), e);
        }
        // For example, "-3" parses but is rejected here, so a user cannot store the "no value"
        // marker by typing it.
        if (result < 0) {
            throw new IllegalArgumentException(getString(labelId) + " " + getString(errorId));
        }
        return result;
    }

    /**
     * Hands the EAN typed in the form to the requester: trimmed text, or null when the field is
     * blank.
     */
    @Override
    public void provideResult(final ResultRequestListener.TextResult eanContainer) {
        final Activity activity = getEditActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (eanContainer == null) {
            throw new IllegalArgumentException("eanContainer was null");
        }
        if ((getFragmentView() == null)) {
            return;
        }
        final EditText eanText = (EditText) getFragmentView().findViewById(R.id.eanEditText);
        // A missing or hidden EAN field leaves the container untouched, not set to null, so the
        // requester keeps whatever it held.
        if (eanText == null || eanText.getVisibility() != View.VISIBLE) {
            return;
        }
        final String eanString = eanText.getText().toString().trim();
        // An empty EAN is passed on as null rather than as an empty string.
        if (eanString.isEmpty()) {
            eanContainer.setText(null);
        } else {
            eanContainer.setText(eanString);
        }
    }
}
