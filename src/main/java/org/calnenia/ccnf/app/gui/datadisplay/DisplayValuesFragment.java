/*
 * Fills a table with a food's nutrient values and its points value, both taken from the hosting
 * DisplayFoodActivity2, and hides each row whose value is negative. onCreateView inflates the
 * layout that getLayoutResId picks and prepares the table through TableLayoutStyler. It then runs
 * a fixed chain of init hooks, which are empty here and meant for subclasses. onActivityCreated
 * registers the fragment with the activity. onDatabaseChanged runs from onResume and as that
 * listener. It writes the name, category, amount basis, energy, water, each nutrient row and the
 * points value, then finishes the table styling. Numbers go through UnitConverter for units and
 * DisplayFormatter for text.
 */
package org.calnenia.ccnf.app.gui.datadisplay;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.ads.AdView;

import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.common.ads.AdLoader;
import org.calnenia.ccnf.app.common.units.UnitConverter;
import org.calnenia.ccnf.app.common.units.VolumeUnit;
import org.calnenia.ccnf.app.context.AppContext;
import org.calnenia.ccnf.app.gui.datadisplay.table.TableLayoutStyler;
import org.calnenia.ccnf.app.io.database.CcnfDatabase;
import org.calnenia.ccnf.app.io.model.AmountBasis;
import org.calnenia.ccnf.app.io.model.Category;
import org.calnenia.ccnf.app.io.model.Food;
import org.calnenia.ccnf.app.io.model.NutrientIndex;
import org.calnenia.ccnf.app.io.model.ProductId;
import org.calnenia.ccnf.app.io.model.WeightUnit;
import org.calnenia.ccnf.app.io.settings.EnergyUnit;
import org.calnenia.ccnf.app.io.settings.Preferences;
import org.calnenia.ccnf.app.io.settings.UnitSystem;
import org.calnenia.ccnf.app.io.settings.WwPointsSystem;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.LinearLayout;

/**
 * This fragment displays all nutrient values of a food.
 */
public class DisplayValuesFragment extends Fragment implements DatabaseChangeListener {
    
    /**
     * Both are read from preferences only in onCreateView; energyUnit is the unit the energy value
     * is converted into for display.
     */
    protected EnergyUnit energyUnit;
    protected UnitSystem settings;
    /**
     * Every setter finds its views through this root, so none of them can run before onCreateView.
     */
    public View rootView;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((DisplayFoodActivity2) getSupportActivity()).addRefreshListener(this);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        energyUnit = Preferences.getEnergyUnit(getSupportActivity());
        settings = Preferences.getUnitSystem(getSupportActivity());
        // A subclass may supply another layout, but the setters look up the table, the name, the
        // category, the amount and every row id without a null check, so the layout must hold them
        // all.
        rootView = inflater.inflate(getLayoutResId(), container, false);
        // Runs right after inflating, so views a subclass adds exist before the table is prepared
        // and before the init hooks look them up.
        addExtraViews(inflater);
        TableLayout tableLayout = (TableLayout) rootView.findViewById(R.id.nutritionTable);
        // prepareTable here pairs with finishTable at the end of onDatabaseChanged; the rows are
        // filled in between the two calls.
        TableLayoutStyler.getInstance().prepareTable(tableLayout);
        // The hooks always run in this order: views, labels, header, spinners, listeners, extras.
        // A subclass can rely on the earlier hooks having run when a later one is called.
        initViews();
        initLabels();
        initHeader();
        initSpinners();
        initListeners();
        initExtras();
        
        // no ads when one of these products is present
        AppContext appContext = (AppContext) ((DisplayFoodActivity2) getSupportActivity()).getAppContext();
        // If any of the listed products is present, the ad container is set to GONE but stays in
        // the layout.
        if (appContext.hasAnyProduct((DisplayFoodActivity2) getSupportActivity(), ProductId.VINCENT, ProductId.JULES,
                ProductId.MIA, ProductId.BUTCH, ProductId.KOONS)) {
            View adContainer = rootView.findViewById(R.id.adView);
            if (adContainer != null) {
                adContainer.setVisibility(View.GONE);
            }
        }
        
        return rootView;
    }
    
    protected int getLayoutResId() {
        return R.layout.display_food_fragment;
    }
    
    protected void addExtraViews(final LayoutInflater inflater) {
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume shows the current food even if the database changed while the
        // fragment was paused.
        onDatabaseChanged();
        View adContainer = rootView.findViewById(R.id.adView);
        if (adContainer != null) {
            AdLoader.getInstance().loadAd((DisplayFoodActivity2) getSupportActivity(), (AdView) adContainer);
        }
    }
    
    @Override
    public void onDestroyView() {
        // cleanup ad
        AdView ad = (AdView) getSupportActivity().findViewById(R.id.adView);
        if (ad != null) {
            LinearLayout mainView = (LinearLayout) rootView.findViewById(R.id.mainLayout);
            if (mainView != null) {
                mainView.removeView(ad);
            }
            ad.removeAllViews();
            ad.destroy();
        }
        super.onDestroyView();
    }
    
    protected void initViews() {
        // hook for subclasses
    }
    
    protected void initHeader() {
        // hook for subclasses
    }
    
    protected void initLabels() {
        // hook for subclasses
    }
    
    protected void initSpinners() {
        // hook for subclasses
    }
    
    protected void initListeners() {
        // hook for subclasses
    }
    
    /**
     * The default of true skips resetValues; a subclass returning false gets resetValues called
     * before each refresh writes new values.
     */
    protected boolean isFullUpdate() {
        return true;
    }
    
    protected void resetValues() {
        // hook for subclasses
    }

    protected void initExtras() {
        // hook for subclasses
    }
    
    @Override
    public final void onDatabaseChanged() {
        
        if (rootView == null) {
            // not ready to be shown yet
            return;
        }
        if (((DisplayFoodActivity2) getSupportActivity()).getDatabase() == null) {
            // can't show values yet because we have no database
            return;
        }
        // reset the shown values unless a full update is wanted
        if (!isFullUpdate()) {
            resetValues();
        }
        if (((DisplayFoodActivity2) getSupportActivity()).getFood() == null) {
            // no food loaded yet
            ((DisplayFoodActivity2) getSupportActivity()).initFoodForId();
        }        
        // The food is read again after initFoodForId; if it is still null, the method logs an
        // error and leaves the table unchanged.
        Food food = ((DisplayFoodActivity2) getSupportActivity()).getFood();
        if (food == null) {
            Log.e("DisplayValuesFragment.displayFood()",
                    "Food for ID was null: " + ((DisplayFoodActivity2) getSupportActivity()).getFoodId());
            return;
        }

        String name = food.getName();
        if (name == null) {
            throw new IllegalArgumentException("name was null");
        }
        TextView foodNameTextView = (TextView) rootView.findViewById(R.id.nameEditText);
        foodNameTextView.setText(name);

        // showFoodName gets the category id and fills the category view. The two update hooks then
        // run before any value is written.
        showFoodName(food.getCategoryId());
        updateEnergyFields();
        updateWeightFields();

        setAmountType(food.getAmountBasis());
        setEnergy(food.getValue(NutrientIndex.INDEX_ENERGY));
        // Water is passed in milliliters, which setWaterVolume uses as the source unit for the
        // conversion.
        setWaterVolume(food.getValue(NutrientIndex.INDEX_WATER), VolumeUnit.MILLILITER);
        double carbs = food.getValue(NutrientIndex.INDEX_CARB);
        // Each setWeightField call ties one row, one value view and one unit view to a single
        // nutrient, and passes the nutrient's stored unit so that each row converts on its own.
        setWeightField(R.id.carbRow, R.id.carbEditText, R.id.carbUnitSpinner, carbs,
                NutrientIndex.INDEX_CARB.getUnit());
        // Bread units are derived from the same carb value; a negative result hides their row.
        setBeValue(UnitConverter.carbsToBreadUnits(carbs));
        setWeightField(R.id.fiberRow, R.id.fiberEditText, R.id.fiberUnitSpinner,
                food.getValue(NutrientIndex.INDEX_FIBER), NutrientIndex.INDEX_FIBER.getUnit());
        setWeightField(R.id.sugarRow, R.id.sugarEditText, R.id.sugarUnitSpinner,
                food.getValue(NutrientIndex.INDEX_SUGAR), NutrientIndex.INDEX_SUGAR.getUnit());
        setWeightField(R.id.proteinRow, R.id.proteinEditText, R.id.proteinUnitSpinner,
                food.getValue(NutrientIndex.INDEX_PROTEIN), NutrientIndex.INDEX_PROTEIN.getUnit());
        setWeightField(R.id.cholesterolRow, R.id.cholesterolEditText, R.id.cholesterolUnitSpinner,
                food.getValue(NutrientIndex.INDEX_CHOLESTEROL), NutrientIndex.INDEX_CHOLESTEROL.getUnit());
        setWeightField(R.id.totalFatRow, R.id.fatEditText, R.id.fatUnitSpinner,
                food.getValue(NutrientIndex.INDEX_FAT), NutrientIndex.INDEX_FAT.getUnit());
        setWeightField(R.id.sfaRow, R.id.sfaEditText, R.id.sfaUnitSpinner,
                food.getValue(NutrientIndex.INDEX_SFA), NutrientIndex.INDEX_SFA.getUnit());
        setWeightField(R.id.mufaRow, R.id.mufaEditText, R.id.mufaUnitSpinner,
                food.getValue(NutrientIndex.INDEX_MUFA), NutrientIndex.INDEX_MUFA.getUnit());
        setWeightField(R.id.pufaRow, R.id.unsatFatEditText, R.id.unsatFatUnitSpinner,
                food.getValue(NutrientIndex.INDEX_PUFA), NutrientIndex.INDEX_PUFA.getUnit());
        setWeightField(R.id.natriumRow, R.id.natriumEditText, R.id.natriumUnitSpinner,
                food.getValue(NutrientIndex.INDEX_NATRIUM), NutrientIndex.INDEX_NATRIUM.getUnit());
        setWeightField(R.id.potassiumRow, R.id.potassiumEditText, R.id.potassiumUnitSpinner,
                food.getValue(NutrientIndex.INDEX_POTASSIUM), NutrientIndex.INDEX_POTASSIUM.getUnit());
        setWeightField(R.id.magnesiumRow, R.id.magnesiumEditText, R.id.magnesiumUnitSpinner,
                food.getValue(NutrientIndex.INDEX_MAGNESIUM), NutrientIndex.INDEX_MAGNESIUM.getUnit());
        setWeightField(R.id.calciumRow, R.id.calciumEditText, R.id.calciumUnitSpinner,
                food.getValue(NutrientIndex.INDEX_CALCIUM), NutrientIndex.INDEX_CALCIUM.getUnit());
        setWeightField(R.id.ironRow, R.id.ironEditText, R.id.ironUnitSpinner,
                food.getValue(NutrientIndex.INDEX_IRON), NutrientIndex.INDEX_IRON.getUnit());
        setWeightField(R.id.iodineRow, R.id.iodineEditText, R.id.iodineUnitSpinner,
                food.getValue(NutrientIndex.INDEX_IODINE), NutrientIndex.INDEX_IODINE.getUnit());
        setWeightField(R.id.zincRow, R.id.zincEditText, R.id.zincUnitSpinner,
                food.getValue(NutrientIndex.INDEX_ZINC), NutrientIndex.INDEX_ZINC.getUnit());
        setWeightField(R.id.vitaminARow, R.id.vitaminAEditText, R.id.vitaminAUnitSpinner,
                food.getValue(NutrientIndex.INDEX_VITAMIN_A), NutrientIndex.INDEX_VITAMIN_A.getUnit());
        setWeightField(R.id.vitaminERow, R.id.vitaminEEditText, R.id.vitaminEUnitSpinner,
                food.getValue(NutrientIndex.INDEX_VITAMIN_E), NutrientIndex.INDEX_VITAMIN_E.getUnit());
        setWeightField(R.id.folicAcidRow, R.id.folicAcidEditText, R.id.folicAcidUnitSpinner,
                food.getValue(NutrientIndex.INDEX_FOLIC_ACID), NutrientIndex.INDEX_FOLIC_ACID.getUnit());
        setWeightField(R.id.vitaminB1Row, R.id.vitaminB1EditText, R.id.vitaminB1UnitSpinner,
                food.getValue(NutrientIndex.INDEX_VITAMIN_B1), NutrientIndex.INDEX_VITAMIN_B1.getUnit());
        setWeightField(R.id.vitaminB2Row, R.id.vitaminB2EditText, R.id.vitaminB2UnitSpinner,
                food.getValue(NutrientIndex.INDEX_VITAMIN_B2), NutrientIndex.INDEX_VITAMIN_B2.getUnit());
        setWeightField(R.id.vitaminB6Row, R.id.vitaminB6EditText, R.id.vitaminB6UnitSpinner,
                food.getValue(NutrientIndex.INDEX_VITAMIN_B6), NutrientIndex.INDEX_VITAMIN_B6.getUnit());
        setWeightField(R.id.vitaminCRow, R.id.vitaminCEditText, R.id.vitaminCUnitSpinner,
                food.getValue(NutrientIndex.INDEX_VITAMIN_C), NutrientIndex.INDEX_VITAMIN_C.getUnit());
        // calculate and set WW points
        WwPointsSystem wwPointsSystem = Preferences.getWwPointsSystem((DisplayFoodActivity2) getSupportActivity());
        if (wwPointsSystem == null) {
            throw new IllegalArgumentException("wwPointsSystem was null");
        }
        if (food == null) {
            throw new IllegalArgumentException("food was null");
        }
        double amount = food.getAmountBasis().getAmount();
        if (wwPointsSystem == null) {
            throw new IllegalArgumentException("wwPointsSystem was null");
        }
        if (food == null) {
            throw new IllegalArgumentException("food was null");
        }
        // A negative basis amount throws before any points are computed.
        if (amount < 0.0) {
            throw new IllegalArgumentException("amount was negative");
        }
        double wwpoints;
        // FLEXPOINTS uses only fat and energy, each clamped at 0. Example: fat 10 and energy 200
        // give 10*0.11 + 200*0.0165 = 1.1 + 3.3 = 4.4 points.
        if (WwPointsSystem.FLEXPOINTS.equals(wwPointsSystem)) {
            double fat = food.getValue(NutrientIndex.INDEX_FAT);
            if (fat < 0.0) {
                fat = 0.0;
            }
            double energy = food.getValue(NutrientIndex.INDEX_ENERGY);
            if (energy < 0.0) {
                energy = 0.0;
            }
            wwpoints = (fat * 0.11 + energy * 0.0165) * amount / food.getAmountBasis().getAmount();
        } else {
            // The other systems weigh protein, fat, carbs and fiber, each clamped at 0, and divide
            // by 175. Fiber is subtracted under PLUSPOINTS and added otherwise. Example: protein
            // 10, fat 5, carbs 20 and fiber 3 give (160+225+380-42)/175 ≈ 4.13 under PLUSPOINTS
            // and (160+225+380+15)/175 ≈ 4.46 otherwise.
            double protein = food.getValue(NutrientIndex.INDEX_PROTEIN);
            if (protein < 0.0) {
                protein = 0.0;
            }
            double fat = food.getValue(NutrientIndex.INDEX_FAT);
            if (fat < 0.0) {
                fat = 0.0;
            }
            double carb = food.getValue(NutrientIndex.INDEX_CARB);
            if (carb < 0.0) {
                carb = 0.0;
            }
            double fiber = food.getValue(NutrientIndex.INDEX_FIBER);
            if (fiber < 0.0) {
                fiber = 0.0;
            }
            if (WwPointsSystem.PLUSPOINTS.equals(wwPointsSystem)) {
                wwpoints = (protein * 16.0 + fat * 45.0 + 19.0 * carb - 14.0 * fiber) / 175.0;
            } else {
                wwpoints = (protein * 16.0 + fat * 45.0 + 19.0 * carb + 5.0 * fiber) / 175.0;
            }
            // Written as !(x > 0) so that both a negative sum and NaN become 0. A negative sum can
            // occur under PLUSPOINTS when fiber outweighs the rest.
            if (!(wwpoints > 0.0)) {
                wwpoints = 0.0;
            }
        }
        setWwPointsValue(wwpoints);
        // finishTable runs after every row's visibility has been set for this food.
        TableLayout tableLayout = (TableLayout) rootView.findViewById(R.id.nutritionTable);
        TableLayoutStyler.getInstance().finishTable(tableLayout);
        
        // update menu (if it's ready already)
        getSupportActivity().supportInvalidateOptionsMenu();
        
    }
    
    /**
     * Returns false here; a subclass returning true changes how the water, weight, bread-unit and
     * points values are formatted, while the energy value is unaffected.
     */
    protected boolean useCompactNumbers() {
        return false;
    }
    
    /**
     * Writes the category's name into the categorySpinner view. An unknown id shows the fallback
     * string, and a missing database leaves the view as it was.
     */
    protected void showFoodName(final long categoryId) {
        CcnfDatabase database = ((DisplayFoodActivity2) getSupportActivity()).getDatabase();
        if (database != null) {
            Category category = database.getCategory(categoryId);
            String categoryName;
            if (category != null) {
                categoryName = category.getName();
            } else {
                categoryName = getString(R.string.display_unknown_food_name);
            }
            TextView textView = (TextView) rootView.findViewById(R.id.categorySpinner);
            textView.setText(categoryName);
        }

    }
    
    protected void updateEnergyFields() {
        // hook for subclasses
    }
    
    protected void updateWeightFields() {
        // hook for subclasses
    }
    
    /**
     * A null amount basis throws; otherwise its label is shown in the amountSpinner view.
     */
    protected void setAmountType(final AmountBasis amountType) {
        if (amountType == null) {
            throw new IllegalArgumentException("amountType was null");
        }
        TextView amountSpinner = (TextView) rootView.findViewById(R.id.amountSpinner);
        amountSpinner.setText(amountType.getLabel());
    }
    
    /**
     * A negative energy is clamped to 0 rather than hiding a row, so the energy row always shows a
     * value. The value is converted from kcal into the preferred energyUnit, and the unit's name
     * is shown next to it.
     */
    protected void setEnergy(double energyKcal) {
        if (energyKcal < 0.0) {
            energyKcal = 0.0;
        }
        final double energy = UnitConverter.convert(energyKcal, EnergyUnit.KCAL, energyUnit);
        String energyStr = DisplayFormatter.format(energy);
        TextView energyEditText = (TextView) rootView.findViewById(R.id.energyEditText);
        energyEditText.setText(energyStr);
        TextView energyTextView = (TextView) rootView.findViewById(R.id.energyTextView);
        energyTextView.setText(energyUnit.toString());
    }
    
    protected void setWaterVolume(final double waterMilliliter,
            final VolumeUnit valueUnit) {
        if (valueUnit == null) {
            throw new IllegalArgumentException("volumeUnit was null");
        }
        final UnitSystem unitSystem = settings;
        // The display unit is picked from the value, its source unit and the default volume unit.
        // The value is then converted into that unit, so the number and its label match.
        final VolumeUnit displayUnit = UnitConverter.getDisplayUnit(waterMilliliter, valueUnit,
                VolumeUnit.getDefault());
        double waterValue = UnitConverter.convert(waterMilliliter, valueUnit, displayUnit);
        String waterStr = DisplayFormatter
                .format(waterValue, 1, useCompactNumbers());
        TextView waterEditText = (TextView) rootView.findViewById(R.id.waterEditText);
        waterEditText.setText(waterStr);
        TextView waterUnitTextView = (TextView) rootView.findViewById(R.id.waterUnitSpinner);
        waterUnitTextView.setText(displayUnit.toString());
        TableRow tr = (TableRow) rootView.findViewById(R.id.waterRow);
        // A negative volume hides the row, but its text is still written first.
        tr.setVisibility(waterMilliliter < 0.0 ? View.GONE : View.VISIBLE);
    }
    
    protected void setWeightField(final int rowViewId, final int textViewId,
            final int unitTextViewId, final double weightInternal,
            final WeightUnit valueUnit) {
        if (valueUnit == null) {
            throw new IllegalArgumentException("weightUnit was null");
        }
        final UnitSystem unitSystem = settings;
        // This works like setWaterVolume, using the nutrient's stored unit and the default weight
        // unit to choose how the value is shown.
        final WeightUnit displayUnit = UnitConverter.getDisplayUnit(weightInternal, valueUnit,
                WeightUnit.getDefault());
        double weightValue = UnitConverter.convert(weightInternal, valueUnit, displayUnit);
        String weightStr = DisplayFormatter.format(weightValue, 1, useCompactNumbers());
        TextView textView = (TextView) rootView.findViewById(textViewId);
        textView.setText(weightStr);
        TextView unitTextView = (TextView) rootView.findViewById(unitTextViewId);
        unitTextView.setText(displayUnit.toString());
        TableRow tr = (TableRow) rootView.findViewById(rowViewId);
        // A negative weight hides the row; the formatted text is set either way.
        tr.setVisibility(weightInternal < 0.0 ? View.GONE : View.VISIBLE);
    }
    
    /**
     * The bread-unit value is shown as given, with no unit conversion; a negative value hides the
     * row.
     */
    protected void setBeValue(final double beValue) {
        String beStr = DisplayFormatter.format(beValue, 1, useCompactNumbers());
        TextView textView = (TextView) rootView.findViewById(R.id.beEditText);
        textView.setText(beStr);
        TableRow tr = (TableRow) rootView.findViewById(R.id.beRow);
        tr.setVisibility(beValue < 0.0 ? View.GONE : View.VISIBLE);
    }
    
    /**
     * The points value is formatted like the other rows, and only a negative value hides the row.
     * In the non-FLEXPOINTS branch the value is never negative, so the row stays visible there.
     */
    protected void setWwPointsValue(final double value) {
        String str = DisplayFormatter.format(value, 1, useCompactNumbers());
        TextView editText = (TextView) rootView.findViewById(R.id.wwpointsEditText);
        editText.setText(str);
        TableRow tr = (TableRow) rootView.findViewById(R.id.wwPointsRow);
        tr.setVisibility(value < 0.0 ? View.GONE : View.VISIBLE);
    }
    
}
