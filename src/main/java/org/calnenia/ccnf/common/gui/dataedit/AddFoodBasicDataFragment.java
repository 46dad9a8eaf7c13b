/*
 * Shows and reads the basic data step of adding a food: name, flavour, brand, categories, EAN,
 * note and the portion amount with its unit. onCreateView inflates the layout, reads the unit
 * system from preferences, starts an asynchronous brand load for autocomplete, shows or hides rows
 * by edition and builds the unit spinner. onChanged then copies the AddFoodConfig held by the
 * activity into the views, while onFoodStepsChosen reads the fields back into that config and
 * throws the first error only after every field has been tried and marked. Amounts stay in grams
 * or milliliters in the config and are converted to and from the unit shown. A change of the unit
 * system preference rebuilds the spinner and refills the view.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;

import java.util.Collection;
import java.util.List;

import activity.FoodNameValidator;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.Continent;
import org.calnenia.android.common.util.CountryCode;
import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Brand;
import org.calnenia.ccnf.common.io.data.Category;
import org.calnenia.ccnf.common.io.data.VolumeUnit;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;

import app.dataload.DecimalUtils;
import app.dataload.UnitConverter;
import tasks.ViewRefreshTask;

public class AddFoodBasicDataFragment extends AbstractAddFoodFragment {

    /**
     * Unit choices of the amount spinner, built by setupAmountSpinner and dropped in
     * onDestroyView; setAmountFields looks up positions in it, so it must be built for the current
     * unitSystem first.
     */
    private ArrayAdapter<UnitChoice> amountAdapter;

    /**
     * Chooses the default unit from the amount type and unit system: weight becomes ounce under
     * IMPERIAL or US and gram otherwise, while volume becomes imperial fluid ounce, US fluid ounce
     * or milliliter. The stored value is converted from grams or milliliters into that unit before
     * display, and the spinner is set to the same unit. For example, GRAMS with 100 under US shows
     * 100 g converted to ounces with the ounce entry selected.
     */
    private void setAmountFields(int numberId, int unitId, double value, AmountType amountType,
            boolean isStrictMode) {
        final Activity activity = getActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }

        final UnitChoice selectedUnit;
        if (AmountType.GRAMS.equals(amountType)) {
            if (UnitSystem.IMPERIAL.equals(unitSystem) || UnitSystem.US.equals(unitSystem)) {
                selectedUnit =
                        new UnitChoice(activity, WeightUnit.OUNCE);
            } else {
                selectedUnit = new UnitChoice(activity, WeightUnit.GRAM);
            }
        } else {
            if (UnitSystem.IMPERIAL.equals(unitSystem)) {
                selectedUnit =
                        new UnitChoice(activity, VolumeUnit.IM_FLUID_OUNCE);
            } else if (UnitSystem.US.equals(unitSystem)) {
                selectedUnit =
                        new UnitChoice(activity, VolumeUnit.US_FLUID_OUNCE);
            } else {
                selectedUnit =
                        new UnitChoice(activity, VolumeUnit.MILLILITER);
            }
        }
        EditText textView = findViewById(numberId);
        if (textView != null) {
            // Clearing first means a value of zero or below leaves the field empty; setText
            // followed by append leaves the cursor after the text.
            textView.setText("");
            if (value > 0) {
                // The value is stored in grams or milliliters and is shown in the selected unit.
                double shownValue = value;
                if (selectedUnit.getWeightUnit() != null) {
                    shownValue = UnitConverter.convertWeight(value, WeightUnit.GRAM,
                            selectedUnit.getWeightUnit());
                } else if (selectedUnit.getVolumeUnit() != null) {
                    shownValue = UnitConverter.convertVolume(value, VolumeUnit.MILLILITER,
                            selectedUnit.getVolumeUnit());
                }
                textView.append(DecimalUtils.format(shownValue, 1, true));
            }
            // In strict mode the amount can be shown but not edited.
            textView.setEnabled(!isStrictMode);
        }

        // selectedUnit is a new instance, so getPosition finds it only through UnitChoice
        // equality; each default chosen above is in the list that setupAmountSpinner builds for
        // the same unit system.
        final int id = amountAdapter.getPosition(selectedUnit);
        final View view = getFragmentView();
        if (view != null) {
            Spinner spinner = view
                    .findViewById(unitId);
            if (spinner != null) {
                spinner.setSelection(id);

                new ViewRefreshTask().execute(view);
            }
        }
    }

    /**
     * When isShown is false only the row is hidden and the value is left as is; otherwise the
     * value is written, with null giving an empty field, and the row is made visible.
     */
    private void setOptionalText(int labelId, int valueId, boolean isShown, String value) {
        final View view = getFragmentView();
        if (view == null) {
            return;
        }
        if (!isShown) {
            final View row = view.findViewById(labelId);
            if (row != null) {
                row.setVisibility(View.GONE);
            }
            return;
        }

        final TextView textView = view.findViewById(valueId);
        if (textView != null) {
            textView.setText("");
            if (value != null) {
                textView.append(value);
            }
        }

        final View row = view.findViewById(labelId);
        if (row != null) {
            row.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ids of zero or below mean no category and leave the button text unchanged. The name is
     * fetched asynchronously and written only if the fragment is still attached and the activity
     * is not finishing, because the result can arrive after the user has left.
     */
    private void loadCategoryName(int textViewId, long categoryId) {
        final AddFoodActivity3 activity = getAddFoodActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }
        final View view = getFragmentView();
        if (view == null) {
            return;
        }
        if (categoryId <= 0) {
            return;
        }
        final Button button = view.findViewById(textViewId);
        if (button == null) {
            return;
        }
        final IDataAccessCallback callback = new IDataAccessCallback() {

            public void onCancelled() {
            }

            public void onFailure(IDataAccessError error) {
                activity.handleDataAccessError(error);
            }

            public void onSuccess(Object data) {
                showCategory((Category) data);
            }

            // Asks for onSuccess on the UI thread, which the button update needs.
            public boolean callOnSuccessFromUiThread() {
                return true;
            }

            public void showCategory(Category category) {
                if ((category != null) && !AddFoodBasicDataFragment.this.isDetached()) {
                    if (!activity.isFinishing()) {
                        button.setText(category.getName());
                    }
                }
            }
        };
        activity.getAppContext().getDataAccess()
                .getFoodCategory(activity, callback, categoryId);
    }

    /**
     * Line separators become spaces and the result is trimmed, so a comment spanning several lines
     * shows as one line.
     */
    private void setNoteText(int textViewId, String note) {
        final View view = getFragmentView();
        if (view == null) {
            return;
        }
        final TextView textView = view.findViewById(textViewId);
        if (textView != null) {
            textView.setText("");
            if (note != null) {
                textView.append(note.replace(AbstractAddFoodFragment.lineSeparator, " ").trim());
            }
        }
    }

    /**
     * A null flavour leaves the field empty.
     */
    private void setFlavourText(int textViewId, String flavour) {
        final View view = getFragmentView();
        if (view == null) {
            return;
        }
        final TextView textView = view.findViewById(textViewId);
        if (textView != null) {
            textView.setText("");
            if (flavour != null) {
                textView.append(flavour);
            }
        }
    }

    /**
     * A null name leaves the field empty.
     */
    private void setNameText(int textViewId, String name) {
        final View view = getFragmentView();
        if (view == null) {
            return;
        }
        final TextView textView = view.findViewById(textViewId);
        if (textView != null) {
            textView.setText("");
            if (name != null) {
                textView.append(name);
            }
        }
    }

    /**
     * Builds the unit list in a fixed order: ounce under IMPERIAL or US, gram, then the matching
     * fluid ounce, then milliliter. Metric gives [gram, milliliter] and US gives [ounce, gram, US
     * fluid ounce, milliliter]. It returns without changes while the view is not yet set, so
     * onCreateView calls it only after setFragmentView.
     */
    private void setupAmountSpinner() {
        final Activity activity = getAddFoodActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }
        final View view = getFragmentView();
        if (view == null) {
            return;
        }
        final List<UnitChoice> units = new java.util.ArrayList<UnitChoice>();
        if (UnitSystem.IMPERIAL.equals(unitSystem) || UnitSystem.US.equals(unitSystem)) {
            units.add(new UnitChoice(activity, WeightUnit.OUNCE));
        }
        units.add(new UnitChoice(activity, WeightUnit.GRAM));
        if (UnitSystem.IMPERIAL.equals(unitSystem)) {
            units.add(new UnitChoice(
                    activity, VolumeUnit.IM_FLUID_OUNCE));
        } else if (UnitSystem.US.equals(unitSystem)) {
            units.add(new UnitChoice(
                    activity, VolumeUnit.US_FLUID_OUNCE));
        }
        units.add(new UnitChoice(activity, VolumeUnit.MILLILITER));

        final UnitChoice[] array = new UnitChoice[units.size()];
        units.toArray(array);
        amountAdapter = new ArrayAdapter<UnitChoice>(activity,
                android.R.layout.simple_spinner_item, array);
        amountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner spinner1 = view.findViewById(R.id.amountSpinner);
        spinner1.setAdapter(amountAdapter);
    }

    /**
     * Any selected unit without a weight unit counts as volume and gives MILLILITERS. A missing
     * view, spinner or selection throws IllegalArgumentException, whose localized message the
     * caller keeps as an error.
     */
    private AmountType readAmountType(int id) {
        final View view = getFragmentView();
        if (view == null) {
            throw new IllegalArgumentException("No fragmentView found");
        }
        final Spinner amountSpinner = view.findViewById(id);
        if (amountSpinner == null) {
            throw new IllegalArgumentException(getString(R.string.edit_error_amountunit));
        }
        final UnitChoice amountUnitViewElem = (UnitChoice) amountSpinner.getSelectedItem();
        if (amountUnitViewElem == null) {
            throw new IllegalArgumentException(getString(R.string.edit_error_amountunit));
        }
        if (amountUnitViewElem.getWeightUnit() == null) {
            return AmountType.MILLILITERS;
        }
        return AmountType.GRAMS;
    }

    /**
     * The brand is checked by the validator for the app's edition, and the value returned has line
     * separators replaced by spaces and is trimmed.
     */
    private String readBrand(int editTextId) {
        final AddFoodActivity3 activity = getAddFoodActivity();
        if ((activity == null) || activity.isFinishing()) {
            throw new IllegalArgumentException("activity is gone");
        }
        final View view = getFragmentView();
        if (view == null) {
            throw new IllegalArgumentException("No fragmentView found");
        }
        final EditText textView = view.findViewById(editTextId);
        if (textView == null) {
            throw new IllegalArgumentException(getString(R.string.edit_error_brand));
        }
        String brand = textView.getText().toString();
        final CcnfEdition edition = activity.getAppContext().getEdition();
        FoodNameValidator.INSTANCE.validateBrand(activity, edition, brand);
        return brand.replace(AbstractAddFoodFragment.lineSeparator, " ").trim();
    }

    /**
     * The name is checked by the validator for the app's edition, and the value returned has line
     * separators replaced by spaces and is trimmed.
     */
    private String readName(int editTextId) {
        final AddFoodActivity3 activity = getAddFoodActivity();
        if ((activity == null) || activity.isFinishing()) {
            throw new IllegalArgumentException("activity is gone");
        }
        final View view = getFragmentView();
        if (view == null) {
            throw new IllegalArgumentException("No fragmentView found");
        }
        final EditText textView = view.findViewById(editTextId);
        if (textView == null) {
            throw new IllegalArgumentException(getString(R.string.edit_error_name));
        }
        String name = textView.getText().toString();
        final CcnfEdition edition = activity.getAppContext().getEdition();
        FoodNameValidator.INSTANCE.validateName(activity, edition, name);
        return name.replace(AbstractAddFoodFragment.lineSeparator, " ").trim();
    }

    /**
     * Returns the flavour text as typed, with no validation or trimming.
     */
    private String readFlavour(int editTextId) {
        final Activity activity = getAddFoodActivity();
        if ((activity == null) || activity.isFinishing()) {
            throw new IllegalArgumentException("activity is gone");
        }
        final View view = getFragmentView();
        if (view == null) {
            throw new IllegalArgumentException("No fragmentView found");
        }
        final EditText textView = view.findViewById(editTextId);
        if (textView == null) {
            throw new IllegalArgumentException(getString(R.string.edit_error_brand));
        }
        return textView.getText().toString();
    }

    /**
     * Acts only for the BASIC_DATA step. Each field is read in its own try block, so every invalid
     * field gets its error marker in one pass. A null config throws at once, while a missing view
     * or finishing activity returns without reading anything.
     */
    @Override
    public void onFoodStepsChosen(AddFoodConfig config, AddFoodSteps foodSteps) {
        if (!AddFoodSteps.BASIC_DATA.equals(foodSteps)) {
            return;
        }
        if (config == null) {
            throw new IllegalArgumentException("config was null");
        }

        final View view = getFragmentView();
        if (view == null) {
            return;
        }
        final AddFoodActivity3 activity = getAddFoodActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }

        // Keeps only the first failure; later failures still mark their fields but do not replace
        // it.
        IllegalArgumentException firstError = null;
        try {
            clearError(R.id.nameEditText);
            config.food
                    .setName(readName(R.id.nameEditText));
        } catch (IllegalArgumentException e) {
            firstError = e;
            showError(R.id.nameEditText, e.getMessage());
        }

        try {
            clearError(R.id.flavourEditText);
            config.flavour = readFlavour(R.id.flavourEditText);
        } catch (IllegalArgumentException e) {
            if (firstError == null) {
                firstError = e;
            }
            showError(R.id.flavourEditText, e.getMessage());
        }

        // The brand is read only while its row is visible; a hidden brand is stored as an empty
        // string.
        final View brandRow = view.findViewById(R.id.brandRow);
        final TextView brandEditText = (EditText) view.findViewById(R.id.brandEditText);
        if ((brandRow != null) && (brandEditText != null)
                && (brandRow.getVisibility() == View.VISIBLE)) {
            try {
                brandEditText.setError(null);
                config.food
                        .setBrand(readBrand(R.id.brandEditText));
            } catch (IllegalArgumentException e) {
                if (firstError == null) {
                    firstError = e;
                }
                brandEditText.setError(e.getMessage());
            }
        } else {
            // If brand is not visible it is reset.
            config.food.setBrand("");
        }

        final CcnfEdition edition = activity.getAppContext().getEdition();
        // The category check runs only when the fields before it passed, and no field is marked
        // for it.
        if (firstError == null && CcnfEdition.WORLD.equals(edition)) {
            // For the WORLD edition the category is mandatory.
            if (config.food
                    .getCategoryId() <= 0) {
                firstError =
                        new IllegalArgumentException(getString(R.string.edit_error_category));
            }
        }

        final View eanRow = view.findViewById(R.id.eanRow);
        final EditText eanEditText = view.findViewById(R.id.eanEditText);
        // The EAN counts only when both the field and its row are visible; blank or hidden input
        // becomes null.
        if ((eanEditText != null) && (eanEditText.getVisibility() == View.VISIBLE)
                && (eanRow != null) && (eanRow.getVisibility() == View.VISIBLE)) {
            final String ean = eanEditText.getText().toString().trim();
            if (ean.isEmpty()) {
                config.ean = null;
            } else {
                config.ean = ean;
            }
        } else {
            // If EAN is not visible it is reset.
            config.ean = null;
        }

        // A failure here is recorded but shown on no field.
        try {
            config.food.setAmountType(readAmountType(R.id.amountSpinner));
        } catch (IllegalArgumentException e) {
            // remember first error
            if (firstError == null) {
                firstError = e;
            }
        }

        // Reset so that any failed read below leaves 0 and triggers the amount check after the
        // block.
        config.portion = 0;
        try {
            clearError(R.id.amountEditText);
            final Spinner unitSpinner = view
                    .findViewById(R.id.amountSpinner);
            final UnitChoice amountUnitViewElem = (UnitChoice) unitSpinner.getSelectedItem();
            if (amountUnitViewElem == null) {
                // remember first error
                if (firstError == null) {
                    firstError =
                            new IllegalArgumentException(
                                    getString(R.string.edit_portion_error_amountunit));
                }
            } else {
                final WeightUnit weightUnit = amountUnitViewElem.getWeightUnit();
                final VolumeUnit volumeUnit = amountUnitViewElem.getVolumeUnit();
                // The typed value is converted to grams or milliliters; for example, 2 in US fluid
                // ounces is stored as its volume in milliliters.
                if (weightUnit != null) {
                    final double value =
                            getDoubleAndConvert(R.id.amountEditText, R.string.edit_portion_amount,
                                    R.string.edit_error_weight);
                    config.portion =
                            UnitConverter.convertWeight(value, weightUnit, WeightUnit.GRAM);
                } else if (volumeUnit != null) {
                    final double value =
                            getDoubleAndConvert(R.id.amountEditText, R.string.edit_portion_amount,
                                    R.string.edit_error_volume);
                    config.portion =
                            UnitConverter.convertVolume(value, volumeUnit, VolumeUnit.MILLILITER);
                } else {
                    if (firstError == null) {
                        firstError =
                                new IllegalArgumentException(
                                        getString(R.string.edit_portion_error_amountunit));
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            // remember first error
            if (firstError == null) {
                firstError = e;
            }
            showError(R.id.amountEditText, e.getMessage());
        }
        // Also runs after a failed or zero read, so the amount field gets a second showError call
        // with this message.
        if (config.portion <= 0) {
            IllegalArgumentException e2 =
                    new IllegalArgumentException(
                            getString(R.string.edit_portion_error_amount));
            // remember first error
            if (firstError == null) {
                firstError = e2;
            }
            showError(R.id.amountEditText, e2.getMessage());
        }
        // Thrown only after every field has been tried, so the caller receives the first problem
        // while all problems stay marked.
        if (firstError != null) {
            throw firstError;
        }
    }

    /**
     * Fills the views from the activity's config; a missing view, activity, config or food returns
     * without changes.
     */
    @Override
    public void onChanged(boolean currentFragment) {
        if (getFragmentView() == null) {
            return;
        }
        final AddFoodActivity3 activity = getAddFoodActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }
        final AddFoodConfig config = activity.getConfig();
        if (config == null) {
            Log.e("AddFoodBasicDataFragment", "config was null");
            return;
        }
        if (config.food == null) {
            Log.e("AddFoodBasicDataFragment", "food was null");
            return;
        }
        final CcnfEdition edition = activity.getAppContext().getEdition();

        // The 100 default applies when the edition is not PURINE, when the display country is
        // unknown, or when it lies in Europe. For PURINE with a display country outside Europe,
        // portion stays 0 and setAmountFields leaves the amount field empty.
        if (config.portion <= 0) {
            CountryCode userCountry = null;
            if (CcnfEdition.PURINE.equals(edition)) {
                userCountry =
                        CountryCode.getByCode(LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY)
                                .getCountry());
            }
            // Default to 100 unless the display country lies outside Europe.
            if ((userCountry == null) || Continent.EUROPE.equals(userCountry.getContinent())) {
                config.portion = 100d;
            }
        }
        // Strict mode is read here and passed to setAmountFields, which disables the amount field.
        final boolean isStrictMode = activity.getAppContext().getPreferences().getUserStrictMode(activity);

        setNameText(R.id.nameEditText, config.food.getName());
        setFlavourText(R.id.flavourEditText, config.flavour);
        // The brand row is always made visible here, which makes onFoodStepsChosen read the brand.
        setOptionalText(R.id.brandRow, R.id.brandEditText,
                true,
                config.food.getBrand());
        loadCategoryName(
                R.id.categorySpinner, config.food.getCategoryId());
        loadCategoryName(
                R.id.category2Spinner, config.food.getCategoryId2());
        // WORLD and PURINE use one category: the label is changed and the second category row is
        // hidden.
        if (CcnfEdition.WORLD.equals(edition) || CcnfEdition.PURINE.equals(edition)) {
            final TextView textView = getFragmentView().findViewById(R.id.categoryText);
            if (textView != null) {
                // Only one category is used in these editions.
                textView.setText(R.string.display_sport_text_category);
            }
            final View row = getFragmentView().findViewById(R.id.category2Row);
            if (row != null) {
                row.setVisibility(View.GONE);
            }
        }
        // The EAN is written only when present and both the field and its row are visible;
        // otherwise the field keeps its current text.
        if (!Util.isNullOrEmpty(config.ean)) {
            final TextView eanEditText =
                    getFragmentView().findViewById(R.id.eanEditText);
            final View eanRow = getFragmentView().findViewById(R.id.eanRow);
            if (eanEditText != null && eanEditText.getVisibility() == View.VISIBLE
                    && eanRow != null && eanRow.getVisibility() == View.VISIBLE) {
                eanEditText.setText(config.ean);
            }
        }
        setNoteText(R.id.noteTextView,
                config.food.getComment());
        // Converts the stored portion into the default unit for the food's amount type and selects
        // that unit.
        setAmountFields(R.id.amountEditText, R.id.amountSpinner, config.portion, config.food.getAmountType(),
                isStrictMode);
        activity.invalidateOptionsMenu();
    }

    /**
     * The unit system is read before setupAmountSpinner, which builds the unit list from it, and
     * setFragmentView must come before that call because it reads the view back. Returns null
     * while the activity is gone or finishing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final AddFoodActivity3 activity = getAddFoodActivity();
        if ((activity == null) || activity.isFinishing()) {
            return null;
        }
        devLog("AddFoodBasicDataFragment", "onCreateView");
        unitSystem = activity.getAppContext().getPreferences().getUnitSystem(activity);

        final View v = inflater.inflate(R.layout.add_food_basic_data_fragment, container, false);
        setFragmentView(v);

        final MaterialAutoCompleteTextView brandEditText = v
                .findViewById(R.id.brandEditText);
        if (brandEditText != null) {
            // Loads all brands for the autocomplete of the brand field; a failure is ignored and
            // leaves the field without suggestions.
            final IDataAccessCallback brandsCallback = new IDataAccessCallback() {

                public void onCancelled() {
                    // empty
                }

                public void onFailure(IDataAccessError error) {
                }

                public void onSuccess(Object data) {
                    showBrands((Collection<Brand>) data);
                }

                public boolean callOnSuccessFromUiThread() {
                    return true;
                }

                public void showBrands(Collection<Brand> brands) {
                    if (!activity.isFinishing() && brands != null) {
                        List<String> brandNames = new java.util.ArrayList<String>(brands.size());
                        for (Brand brand : brands) {
                            brandNames.add(brand.getName());
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                activity, android.R.layout.simple_list_item_1, brandNames);
                        brandEditText.setAdapter(adapter);
                    }
                }
            };
            activity.getAppContext().getDataAccess().getAllBrands(activity, brandsCallback);
        }

        // WORLD shows the EAN row and hides the note row; PURINE hides the EAN row and card2_view;
        // any other edition shows the EAN row and hides card2_view.
        final CcnfEdition edition = activity.getAppContext().getEdition();
        if (CcnfEdition.WORLD.equals(edition)) {
            v.findViewById(R.id.eanRow).setVisibility(View.VISIBLE);
            v.findViewById(R.id.noteRow).setVisibility(View.GONE);
        } else if (CcnfEdition.PURINE.equals(edition)) {
            v.findViewById(R.id.eanRow).setVisibility(View.GONE);
            v.findViewById(R.id.card2_view).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.eanRow).setVisibility(View.VISIBLE);
            v.findViewById(R.id.card2_view).setVisibility(View.GONE);
        }
        setupAmountSpinner();
        return v;
    }

    @Override
    public void onDestroyView() {
        // Releases the adapter, which holds the activity; onCreateView builds a new one.
        amountAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        final AddFoodActivity3 activity = getAddFoodActivity();
        if ((activity != null) && !activity.isFinishing()) {
            // A null key is treated as a possible unit change too. After rereading the unit
            // system, the spinner is rebuilt and onChanged reselects the default unit and converts
            // the stored amount into it.
            if ((key == null) || "unitsystem2".equals(key)) {
                unitSystem = activity.getAppContext().getPreferences().getUnitSystem(activity);
                setupAmountSpinner();
                onChanged(false);
            }
        }
    }

}
