/*
 * Lets the user pick a food and an amount for an ingredient, shows the energy and nutrient values
 * for that amount, and returns the food id and the amount in grams or milliliters to the calling
 * activity. The screen's state is a ConsumptionCandidate holding food id, amount and unit item,
 * saved into and restored from the instance bundle, plus the cached food and the unit spinner's
 * adapter. updateDisplay reads the candidate, fills the unit spinner, converts the amount to grams
 * or milliliters and computes nutrients for a single Consumption, and updateControls then enables
 * the inputs only for a food id above zero. When the stored id matches no food, the food picker is
 * started for result; its reply sets the id, clears the unit and redraws. Saving reads the inputs
 * back into the candidate, converts the amount and finishes with a result intent.
 */
package org.calnenia.ccnf.app.gui.dataedit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tasks.ViewRefreshTask;
import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.gui.datadisplay.BrowseDatabaseActivity;
import org.calnenia.ccnf.app.gui.datadisplay.DisplayFoodActivity2;
import org.calnenia.ccnf.app.gui.datadisplay.ValueFormatter;
import org.calnenia.ccnf.app.gui.datadisplay.highlight.TableHighlighter;
import org.calnenia.ccnf.app.gui.main.MainActivity;
import org.calnenia.ccnf.app.gui.main.actionbarcompat.AbstractDbAccessingABActivity;
import org.calnenia.ccnf.app.io.data.AmountType;
import org.calnenia.ccnf.app.io.data.Category;
import org.calnenia.ccnf.app.io.data.CcnfEnvironment;
import org.calnenia.ccnf.app.io.data.Consumption;
import org.calnenia.ccnf.app.io.data.Food;
import org.calnenia.ccnf.app.io.data.NutrientDefinition;
import org.calnenia.ccnf.app.io.data.NutrientIndex;
import org.calnenia.ccnf.app.io.data.NutrientValues;
import org.calnenia.ccnf.app.io.data.Portion;
import org.calnenia.ccnf.app.io.data.PortionUnit;
import org.calnenia.ccnf.app.io.data.WeightUnit;
import org.calnenia.ccnf.app.io.database.FoodDatabase;
import org.calnenia.ccnf.app.io.prefs.EnergyUnit;
import org.calnenia.ccnf.app.io.prefs.Preferences;
import org.calnenia.ccnf.app.io.prefs.UnitSystem;
import org.calnenia.ccnf.app.logic.ads.AdManager;
import org.calnenia.ccnf.app.logic.nutrition.NutrientCalculator;
import org.calnenia.ccnf.app.logic.units.UnitConverter;
import org.calnenia.ccnf.app.logic.units.VolumeUnit;
import org.calnenia.ccnf.app.logic.units.WwPointsCalculator;

/**
 * Subclasses can swap the layout, add views in initViews, lock the amount so no picker starts
 * automatically, and change how the result is delivered through finishWithResult and
 * createResultIntent.
 */
public class AddIngredientActivity extends AbstractDbAccessingABActivity {
    
    /**
     * Created lazily by getCandidate and replaced by the restored copy in onRestoreInstanceState,
     * which runs after onCreate, so code should read it through getCandidate rather than directly.
     */
    private ConsumptionCandidate candidate;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        
        // For the listed environments the ad view is hidden; the null check lets layouts without
        // an ad view pass.
        if (getCcnfContext().matchesAny(this, CcnfEnvironment.VINCENT, CcnfEnvironment.JULES, CcnfEnvironment.MIA, CcnfEnvironment.BUTCH, CcnfEnvironment.KOONS)) {
            final View adView = this.findViewById(R.id.adView);
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        }

        // Highlighting is applied once here and reapplied at the end of each updateDisplay, after
        // rows have been shown or hidden.
        final TableLayout table = (TableLayout) findViewById(R.id.nutritionTable);
        TableHighlighter.getInstance().apply(table);

        // The units are read from preferences only here, so every later conversion and spinner
        // rebuild in this class uses the values current at creation.
        energyUnit = Preferences.getEnergyUnit(this);
        unitSystem = Preferences.getUnitSystem(this);
        
        // initViews runs once the units are known and before any listener is attached; if it
        // finishes the activity, the isFinishing check below skips the listener setup.
        initViews();
        
        if (!this.isFinishing()) {
            final EditText amountEditText = (EditText) findViewById(R.id.amountEditText);
            if (amountEditText != null) {
                // The key listener, the editor action listener and the save label on the IME
                // action all receive this activity; the field may be absent from a subclass
                // layout, hence the null check.
                amountEditText.setOnKeyListener(new AmountKeyListener(this));
                amountEditText.setImeActionLabel(getString(R.string.edit_button_save), KeyEvent.KEYCODE_ENTER);
                amountEditText.setOnEditorActionListener(new AmountEditorActionListener(this));
            }
            
            final Spinner amountUnitSpinner = (Spinner) findViewById(R.id.amountUnitSpinner);
            if (amountUnitSpinner != null) {
                // The spinner listener also gets this activity, so unit changes are reported back
                // to it.
                amountUnitSpinner.setOnItemSelectedListener(new AmountUnitSpinnerListener(this));
            }
        }
    }
    
    /**
     * A subclass layout must keep the view ids used in this class, because most lookups below are
     * cast and used without a null check.
     */
    protected int getLayoutId() {
        return R.layout.ingredient2;
    }
    
    /**
     * Empty hook, called from onCreate after the units are read and before the listeners are
     * attached.
     */
    protected void initViews() {
        // to be overridden
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Both flags are on, so the unit list is rebuilt and the amount field rewritten on every
        // resume.
        updateDisplay(true, true);
        updateControls();
        
        // Auto select food *after* loading the standard display
        if ((this.getDatabase() != null) && (!this.isAmountLocked()) && (!this.isFinishing())) {
            // When the database is not open yet this is skipped, and onDatabaseReady runs the same
            // redraw and pick later.
            this.pickFoodIfMissing();
        }
        
        // Show the ad if available
        final View adView = this.findViewById(R.id.adView);
        if (adView != null) {
            // The ad is loaded on every resume through the AdManager singleton, only when the
            // layout has an ad view.
            AdManager.getInstance().load(this, (AdView) adView);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Errors from readInputs are ignored: a bad amount is thrown only after the spinner unit
        // has been stored, so the candidate saved below still holds the chosen unit.
        final ConsumptionCandidate candidate = this.getCandidate();
        try {
            this.readInputs(candidate);
        } catch (IllegalStateException e) {
            // Nothing to do here
        } catch (IllegalArgumentException e) {
            // Nothing to do here
        }
        // The key must match the one read in onRestoreInstanceState.
        outState.putSerializable("consumptionCandidate", candidate);
        
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // A missing entry or an object of another type leaves the current candidate as it is.
            final Serializable candObject = savedInstanceState.getSerializable("consumptionCandidate");
            if (candObject != null && (candObject instanceof ConsumptionCandidate)) {
                candidate = (ConsumptionCandidate) candObject;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        // The menu items inflated here are the ones enabled or disabled by setOptionFlag in
        // updateControls.
        inflater.inflate(R.menu.ingredient, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // While the database is closed the base class preparation is skipped and the menu is shown
        // unchanged.
        if (getDatabase() == null) {
            return true;
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy() {
        // dispose the ad
        final AdView adView = (AdView) findViewById(R.id.adView);
        if (adView != null) {
            final LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
            if (layout != null) {
                layout.removeView(adView);
            }
            adView.removeAllViews();
            adView.destroy();
        }
        super.onDestroy();
    }
    
    @Override
    public int getTitleResId() {
        return R.string.add_ingredient_title;
    }
    
    /**
     * When a subclass returns true, neither onResume nor onDatabaseReady starts the food picker.
     */
    protected boolean isAmountLocked() {
        return false;
    }

    /**
     * Cached food for the candidate; setting it to null makes updateDisplay and saveIngredient
     * look it up again by the candidate's food id.
     */
    protected Food food;
    protected UnitSystem unitSystem;
    protected EnergyUnit energyUnit;
    /**
     * Adapter behind the unit spinner, rebuilt whenever updateDisplay runs with
     * setPreferredAmountBasis; the refreshAmountSpinner branch looks items up in it, so it must
     * have been built by that call or an earlier one.
     */
    protected ArrayAdapter amountAdapter;

    /**
     * Returns true only when the picker was started, which happens when the database is open and
     * holds no food for the candidate's id.
     */
    protected boolean pickFoodIfMissing() {
        boolean launched = false;
        final FoodDatabase database = this.getDatabase();
        if (database != null) {
            if (database.findFood(this.getCandidate().getFoodId()) == null) {
                startFoodPicker();
                launched = true;
            }
        }
        return launched;
    }
    
    protected void startFoodPicker() {
        final Intent intent = new Intent(this, BrowseDatabaseActivity.class);
        intent.putExtra("extraPickerMode", true);
        // Request code 20014 is matched in onActivityResult; the extra passes the picker mode flag
        // to the browse screen.
        startActivityForResult(intent, 20014);
    }

    /**
     * Placeholder used when an id matches no food, so the display code always has a food with a
     * name; its id and amount basis are whatever a new Food holds.
     */
    protected final Food createUnknownFood() {
        final Food result = new Food();
        result.setName(this.getString(R.string.display_unknown_food_name));
        return result;
    }
    
    /**
     * Picks the unit preselected for a food: with portion sizes enabled and portions stored, the
     * one chosen by findDefaultPortion; otherwise gram or ounce for a weight basis, and
     * milliliter, imperial or US fluid ounce for any other basis depending on the unit system. A
     * closed database is only logged and falls through to the basic unit.
     */
    private AmountUnitItem createDefaultPortionItem(final Food food) {
        
        if (food == null) {
            throw new IllegalArgumentException("food was null");
        }
        
        final AmountType amountType = food.getAmountBasis();
        
        if (Preferences.hasPortionSizes(this)) {
            final FoodDatabase database = this.getDatabase();
            if (database == null) {
                Log.e("AddIngredientActivity.createDefaultPortionSpinnerItem(...)",
                        "Database was null!", new Exception());
            } else {
                final List<Portion> portions = database.findPortions(food.getId());
                if (!portions.isEmpty()) {
                    final Portion defaultPortion = findDefaultPortion(portions);
                    return new AmountUnitItem(defaultPortion, amountType, this.unitSystem);
                }
            }
        }
        
        // Nope, no portion, use the "basic" unit
        
        if (AmountType.GRAMS.equals(amountType)) {
            // Any unit system other than metric gets ounces for weight, while volume below tells
            // imperial apart from the rest.
            if (UnitSystem.METRIC.equals(this.unitSystem)) {
                return new AmountUnitItem(WeightUnit.GRAM);
            } else {
                return new AmountUnitItem(WeightUnit.OUNCE);
            }
        } else {
            if (UnitSystem.METRIC.equals(this.unitSystem)) {
                return new AmountUnitItem(VolumeUnit.MILLILITER);
            } else if (UnitSystem.IMPERIAL.equals(this.unitSystem)) {
                return new AmountUnitItem(VolumeUnit.IM_FLUID_OUNCE);
            } else {
                return new AmountUnitItem(VolumeUnit.US_FLUID_OUNCE);
            }
        }
    }
    
    /**
     * An undefined-unit portion wins outright. Otherwise the portion with the lowest unit order is
     * taken, the first one on ties; if that order is below tablespoon's and divisible by three, a
     * portion exactly one order higher is preferred when one exists. Example: if the lowest order
     * were 6 and tablespoon's were higher, a portion of order 7 would be returned, else the
     * order-6 one.
     */
    private static Portion findDefaultPortion(final List<Portion> portions) {
        if (portions == null) {
            throw new IllegalArgumentException("portions was null");
        } else if (portions.isEmpty()) {
            throw new IllegalArgumentException("portions was empty");
        }
        
        // Special case: food has an undefined portion, use this
        for (Portion portion : portions) {
            if (PortionUnit.UNDEFINED.equals(portion.getUnit())) {
                return portion;
            }
        }
        
        // Find the smallest portion in the list
        Portion result = portions.get(0);
        // Strict less-than keeps the earliest portion among those sharing the lowest order.
        for (Portion portion : portions) {
            if (portion.getUnit().getOrder() < result.getUnit().getOrder()) {
                result = portion;
            }
        }
        
        final int orderOfSmallestUnit = result.getUnit().getOrder();
        
        // Below tablespoon and on a multiple of three, prefer a portion of the next order
        
        final boolean needToSearchTwoUnitsDown = orderOfSmallestUnit < PortionUnit.TABLESPOON.getOrder() &&
            orderOfSmallestUnit % 3 == 0;
        
        if (!needToSearchTwoUnitsDown) {
            return result;
        }

        // Only the exact next order qualifies; with no such portion, the smallest one found above
        // is returned.
        final int expectedOrder = orderOfSmallestUnit + 1;
        for (Portion portion : portions) {
            if (portion.getUnit().getOrder() == expectedOrder) {
                return portion;
            }
        }
        
        return result;
    }
    
    /**
     * Lazily creates an empty candidate so callers never get null; being final, subclasses share
     * this one instance.
     */
    protected final ConsumptionCandidate getCandidate() {
        if (candidate == null) {
            candidate = new ConsumptionCandidate();
        }
        return candidate;
    }
    
    /**
     * Redraws the screen from the candidate. setPreferredAmountBasis rebuilds the unit spinner
     * adapter; refreshAmountSpinner rewrites the amount field and selects the matching spinner
     * item, and needs an adapter built by this or an earlier call. Does nothing while the database
     * is closed.
     */
    protected void updateDisplay(final boolean refreshAmountSpinner, final boolean setPreferredAmountBasis) {
        
        final FoodDatabase database = this.getDatabase();
        if (database == null) {
            return; // too bad
        }

        final ConsumptionCandidate candidate = this.getCandidate();
        
        // The food is looked up only when not cached; code that changes the food id clears or sets
        // food itself before calling this.
        if (food == null) {
            food = database.findFood(candidate.getFoodId());
            if (food == null) {
                food = createUnknownFood();
            }
        }
        
        final AmountType amountBasis = food.getAmountBasis();
        
        if (setPreferredAmountBasis) {
            // spinner items: portions first, then the basic units
            final long foodId = food.getId();
            final AmountType amountType = food.getAmountBasis();
            if (amountType == null) {
                throw new IllegalArgumentException("amountType was null");
            }
            
            final FoodDatabase portionDatabase = this.getDatabase();
            final List<Portion> portions;
            if (portionDatabase != null) {
                // Without a database the list stays null and counts as zero portions, leaving only
                // the basic units.
                portions = portionDatabase.findPortions(foodId);
            } else {
                portions = null;
            }
            
            final int numberOfPortions;
            if (portions == null) {
                numberOfPortions = 0;
            } else {
                numberOfPortions = portions.size();
            }
            
            // Basic units are written after the portion slots, starting at index numberOfPortions,
            // and the portion loop below fills indices 0 to numberOfPortions - 1. Example: 2
            // portions and 3 basic units give 5 items, with the units at 2, 3 and 4.
            final AmountUnitItem[] items;
            if (AmountType.GRAMS.equals(amountType)) {
                final WeightUnit[] basicUnits = WeightUnit.getUnits(this.unitSystem);
                items = new AmountUnitItem[basicUnits.length + numberOfPortions];
                for (int i = 0; i < basicUnits.length; i++) {
                    items[numberOfPortions + i] = new AmountUnitItem(basicUnits[i]);
                }
            } else {
                final VolumeUnit[] basicUnits = VolumeUnit.getUnits(this.unitSystem);
                items = new AmountUnitItem[basicUnits.length + numberOfPortions];
                for (int i = 0; i < basicUnits.length; i++) {
                    items[numberOfPortions + i] = new AmountUnitItem(basicUnits[i]);
                }
            }

            for (int i = 0; i < numberOfPortions; i++) {
                final Portion portion = portions.get(i);
                // Each portion item carries the food's amount type and the unit system, the same
                // arguments used when the preferred item is rebuilt later, so the two compare
                // equal.
                items[i] = new AmountUnitItem(portion, amountType, unitSystem);
            }
            
            amountAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
            amountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            final Spinner spinner = (Spinner) findViewById(R.id.amountUnitSpinner);
            spinner.setAdapter(amountAdapter);
            final View target = findViewById(R.id.mainLayout);
            new ViewRefreshTask().execute(target);
        }
        
        // food name
        
        final String name = food.getName();
        if (name == null) {
            throw new IllegalArgumentException("name was null");
        }
        final TextView nameTextView = (TextView) findViewById(R.id.nameTextView);
        nameTextView.setText(name);
        
        // food category
        
        final long categoryId = food.getCategoryId();
        final String categoryName;
        final FoodDatabase db = getDatabase();
        if (db != null) {
            final Category category = db.findCategory(categoryId);
            if (category == null) {
                categoryName = getString(R.string.display_unknown_food_name);
            } else {
                categoryName = category.getName();
            }
            final TextView categoryTextView = (TextView) findViewById(R.id.categoryTextView);
            categoryTextView.setText(categoryName);
        }
        
        // amount and unit
        
        if (refreshAmountSpinner) {
            // A missing unit is defaulted and stored back, so the later drawing and saving use the
            // same choice.
            AmountUnitItem unit = candidate.getUnit();
            if (unit == null) {
                unit = createDefaultPortionItem(food);
                candidate.setUnit(unit);
            }
            
            final double amount = candidate.getAmount();
            
            final AmountUnitItem preferredItem;
            String formattedAmount;
            // For weight and volume the amount is rescaled to a unit of the current system picked
            // by getSensibleTargetUnit, and the spinner is pointed at that unit rather than the
            // stored one; for a portion the amount keeps two decimals and the portion item itself
            // is preferred.
            final WeightUnit preferredWeightUnit = unit.getWeightUnit();
            final VolumeUnit preferredVolumeUnit = unit.getVolumeUnit();
            if (preferredWeightUnit != null) {
                final WeightUnit convertTo = UnitConverter.getSensibleTargetUnit(amount, preferredWeightUnit,
                        WeightUnit.getUnits(this.unitSystem));
                formattedAmount = ValueFormatter.format(UnitConverter.convert(amount, preferredWeightUnit, convertTo), 1, true);
                preferredItem = new AmountUnitItem(convertTo);
            } else if (preferredVolumeUnit != null) {
                final VolumeUnit convertTo = UnitConverter.getSensibleTargetUnit(amount, preferredVolumeUnit,
                        VolumeUnit.getUnits(this.unitSystem));
                formattedAmount = ValueFormatter.format(UnitConverter.convert(amount, preferredVolumeUnit, convertTo), 1, true);
                preferredItem = new AmountUnitItem(convertTo);
            } else {
                formattedAmount = ValueFormatter.format(amount, 2, true);
                preferredItem = new AmountUnitItem(unit.getPortion(), amountBasis, this.unitSystem);
            }
            
            boolean amountIsDefaulted = false;
            // With no amount yet a portion starts the field at 1, while a weight or volume field
            // is left empty; the candidate's amount itself is not changed here.
            if (amount <= 0) {
                if ((preferredWeightUnit == null) && (preferredVolumeUnit == null)) {
                    formattedAmount = "1";
                    amountIsDefaulted = true;
                } else {
                    formattedAmount = "";
                }
            }
            
            final TextView amountTextView = (TextView) findViewById(R.id.amountEditText);
            // Only the defaulted value is cleared and appended; any other value simply replaces
            // the text.
            if (amountIsDefaulted && amountTextView instanceof EditText) {
                amountTextView.setText("");
                amountTextView.append(formattedAmount); // appending puts the cursor behind the text
            } else {
                amountTextView.setText(formattedAmount);
            }
            
            // ArrayAdapter.getPosition matches by equality, so the newly built item finds its
            // counterpart; -1, for an item not in the list, leaves the selection untouched, and
            // the selection and refresh run only when the position actually changes.
            final int preferredItemPosition = amountAdapter.getPosition(preferredItem);
            if (preferredItemPosition >= 0) {
                final Spinner spinner = (Spinner) findViewById(R.id.amountUnitSpinner);
                if (preferredItemPosition != spinner.getSelectedItemPosition()) {
                    spinner.setSelection(preferredItemPosition);
                    View target = findViewById(R.id.mainLayout);
                    new ViewRefreshTask().execute(target);
                }
            }
        }
        
        // From here the display is drawn whether or not the amount field was refreshed, so the
        // unit is defaulted again for calls with refreshAmountSpinner off.
        AmountUnitItem unit = candidate.getUnit();
        if (unit == null) {
            unit = createDefaultPortionItem(food);
            candidate.setUnit(unit);
        }
        
        double amountInGramOrMilliliter;

        double amount = candidate.getAmount();
        final WeightUnit weightUnit = unit.getWeightUnit();
        final VolumeUnit volumeUnit = unit.getVolumeUnit();
        final String amountUnitText;
        AmountUnitItem displayUnit;
        // The amount is converted to grams or milliliters for the calculation. A zero or negative
        // weight or volume amount is replaced by 100 of the base unit, so values per 100 g or 100
        // ml appear until an amount is typed; a portion without an amount counts as one portion.
        if (weightUnit != null) {
            amountInGramOrMilliliter = UnitConverter.convert(amount, weightUnit, WeightUnit.GRAM);
            if (amountInGramOrMilliliter <= 0) {
                amountInGramOrMilliliter = 100;
                amount = 100;
                displayUnit = new AmountUnitItem(WeightUnit.GRAM);
            } else {
                amount = candidate.getAmount();
                displayUnit = new AmountUnitItem(weightUnit);
            }
        } else if (volumeUnit != null) {
            amountInGramOrMilliliter = UnitConverter.convert(amount, volumeUnit, VolumeUnit.MILLILITER);
            if (amountInGramOrMilliliter <= 0) {
                amountInGramOrMilliliter = 100;
                amount = 100;
                displayUnit = new AmountUnitItem(VolumeUnit.MILLILITER);
            } else {
                amount = candidate.getAmount();
                displayUnit = new AmountUnitItem(volumeUnit);
            }
        } else {
            final Portion portion = unit.getPortion();
            if (amount <= 0) {
                amount = 1;
            }
            displayUnit = new AmountUnitItem(portion, amountBasis, unitSystem);
            // Portions always go through their gram weight, whatever the food's basis. Example: 3
            // portions of 40 g give 120.
            amountInGramOrMilliliter = portion.getGramWeight() * amount;
        }
        
        String comment;
        final WeightUnit preferredWeightUnitForDisplay = displayUnit.getWeightUnit();
        final VolumeUnit preferredVolumeUnitForDisplay = displayUnit.getVolumeUnit();
        // The label above the table rescales weight and volume the same way as the amount field; a
        // portion is shown as its count followed by "x" and the portion text, e.g. 2 and "x" plus
        // the portion name.
        if (preferredWeightUnitForDisplay != null) {
            final WeightUnit convertTo = UnitConverter.getSensibleTargetUnit(amount, preferredWeightUnitForDisplay,
                    WeightUnit.getUnits(this.unitSystem));
            final double convertedAmount = UnitConverter.convert(amount, preferredWeightUnitForDisplay, convertTo);
            comment = ValueFormatter.format(convertedAmount, 1, true);
            amountUnitText = convertTo.toString();
        } else if (preferredVolumeUnitForDisplay != null) {
            final VolumeUnit convertTo = UnitConverter.getSensibleTargetUnit(amount, preferredVolumeUnitForDisplay,
                    VolumeUnit.getUnits(this.unitSystem));
            final double convertedAmount = UnitConverter.convert(amount, preferredVolumeUnitForDisplay, convertTo);
            comment = ValueFormatter.format(convertedAmount, 1, true);
            amountUnitText = convertTo.toString();
        } else {
            comment = ValueFormatter.format(amount, 2, true);
            amountUnitText = "x " + displayUnit.toString();
        }
        
        final TextView commentTextView = (TextView) findViewById(R.id.commentTextView);
        commentTextView.setText(comment);
        
        // comment text: prefix, amount and unit
        final String commentPrefix = getString(R.string.edit_consumption_comment_prefix);
        // This replaces the plain amount set just above with prefix, amount, unit and a colon.
        commentTextView.setText(commentPrefix + " " + comment + " " + amountUnitText + ":");
        
        // amount in kcal
        
        final Consumption concluded = new Consumption(amountInGramOrMilliliter, food.getId(), new Date());
        final List<Consumption> concluded1 = new ArrayList<>(1);
        concluded1.add(concluded);
        final NutrientValues result = NutrientCalculator.compute(database, concluded1);
        double kcal = result.get(NutrientIndex.INDEX_ENERGY);
        // Negative energy is shown as 0 instead of hiding a row, then converted from kcal to the
        // preferred energy unit.
        if (kcal < 0) {
            kcal = 0;
        }
        kcal = UnitConverter.convert(kcal, EnergyUnit.KCAL, this.energyUnit);
        final String energyText = ValueFormatter.format(kcal);
        final TextView energyTextView = (TextView) findViewById(R.id.energyEditText);
        energyTextView.setText(energyText);
        
        final TextView energyUnitTextView = (TextView) findViewById(R.id.energyTextView);
        energyUnitTextView.setText(energyUnit.toString());

        // nutrition data

        final double water = result.get(NutrientIndex.INDEX_WATER);
        final VolumeUnit waterUnit = VolumeUnit.MILLILITER;
        if (waterUnit == null) {
            throw new IllegalArgumentException("volumeUnit was null");
        }
        final UnitSystem waterUnitSystem = this.unitSystem;
        // Water is taken as milliliters and rescaled within the nutrient volume units, with one
        // decimal; a negative value hides its row.
        final VolumeUnit waterTargetUnit = UnitConverter.getSensibleTargetUnit(water, waterUnit, VolumeUnit.getNutrientUnits());
        final String waterText = ValueFormatter.format(UnitConverter.convert(water, waterUnit, waterTargetUnit), 1, false);
        final TextView waterTextView = (TextView) findViewById(R.id.waterEditText);
        waterTextView.setText(waterText);
        final TextView waterUnitTextView = (TextView) findViewById(R.id.waterUnitSpinner);
        waterUnitTextView.setText(waterTargetUnit.toString());
        final int waterVisibility = water < 0 ? View.GONE : View.VISIBLE;
        final TableRow waterRow = (TableRow) findViewById(R.id.waterRow);
        waterRow.setVisibility(waterVisibility);

        final double carb = result.get(NutrientIndex.INDEX_CARB);
        // Each nutrient uses its definition's weight unit as the source unit and is drawn by
        // showNutrientRow, which hides the row when the value is negative.
        this.showNutrientRow(R.id.carbRow, R.id.carbEditText, R.id.carbUnitSpinner, carb, NutrientDefinition.INDEX_CARB.getWeightUnit());

        // Exchange units are derived from the carbohydrate value by UnitConverter and the row is
        // hidden when the result is negative, as for the nutrients.
        final double be = UnitConverter.carbToExchangeUnits(carb);
        final String beText = ValueFormatter.format(be, 1, false);
        final TextView beTextView = (TextView) findViewById(R.id.beEditText);
        beTextView.setText(beText);
        final int beVisibility = be < 0 ? View.GONE : View.VISIBLE;
        final TableRow beRow = (TableRow) findViewById(R.id.beRow);
        beRow.setVisibility(beVisibility);

        double fiber = result.get(NutrientIndex.INDEX_FIBER);
        this.showNutrientRow(R.id.fiberRow, R.id.fiberEditText, R.id.fiberUnitSpinner, fiber, NutrientDefinition.INDEX_FIBER.getWeightUnit());

        double sugar = result.get(NutrientIndex.INDEX_SUGAR);
        this.showNutrientRow(R.id.sugarRow, R.id.sugarEditText, R.id.sugarUnitSpinner, sugar, NutrientDefinition.INDEX_SUGAR.getWeightUnit());

        double protein = result.get(NutrientIndex.INDEX_PROTEIN);
        this.showNutrientRow(R.id.proteinRow, R.id.proteinEditText, R.id.proteinUnitSpinner, protein, NutrientDefinition.INDEX_PROTEIN.getWeightUnit());

        double chOl = result.get(NutrientIndex.INDEX_CHOLESTEROL);
        this.showNutrientRow(R.id.cholesterolRow, R.id.cholesterolEditText, R.id.cholesterolUnitSpinner, chOl, NutrientDefinition.INDEX_CHOLESTEROL.getWeightUnit());

        double fat = result.get(NutrientIndex.INDEX_FAT);
        this.showNutrientRow(R.id.totalFatRow, R.id.fatEditText, R.id.fatUnitSpinner, fat, NutrientDefinition.INDEX_FAT.getWeightUnit());

        double sfa = result.get(NutrientIndex.INDEX_SFA);
        this.showNutrientRow(R.id.sfaRow, R.id.sfaEditText, R.id.sfaUnitSpinner, sfa, NutrientDefinition.INDEX_SFA.getWeightUnit());

        double mufa = result.get(NutrientIndex.INDEX_MUFA);
        this.showNutrientRow(R.id.mufaRow, R.id.mufaEditText, R.id.mufaUnitSpinner, mufa, NutrientDefinition.INDEX_MUFA.getWeightUnit());

        double unsatFat = result.get(NutrientIndex.INDEX_PUFA);
        this.showNutrientRow(R.id.pufaRow, R.id.unsatFatEditText, R.id.unsatFatUnitSpinner, unsatFat, NutrientDefinition.INDEX_PUFA.getWeightUnit());

        double natrium = result.get(NutrientIndex.INDEX_NATRIUM);
        this.showNutrientRow(R.id.natriumRow, R.id.natriumEditText, R.id.natriumUnitSpinner, natrium, NutrientDefinition.INDEX_NATRIUM.getWeightUnit());

        double potassium = result.get(NutrientIndex.INDEX_POTASSIUM);
        this.showNutrientRow(R.id.potassiumRow, R.id.potassiumEditText, R.id.potassiumUnitSpinner, potassium, NutrientDefinition.INDEX_POTASSIUM.getWeightUnit());

        double magnesium = result.get(NutrientIndex.INDEX_MAGNESIUM);
        this.showNutrientRow(R.id.magnesiumRow, R.id.magnesiumEditText, R.id.magnesiumUnitSpinner, magnesium, NutrientDefinition.INDEX_MAGNESIUM.getWeightUnit());

        double calcium = result.get(NutrientIndex.INDEX_CALCIUM);
        this.showNutrientRow(R.id.calciumRow, R.id.calciumEditText, R.id.calciumUnitSpinner, calcium, NutrientDefinition.INDEX_CALCIUM.getWeightUnit());

        double iron = result.get(NutrientIndex.INDEX_IRON);
        this.showNutrientRow(R.id.ironRow, R.id.ironEditText, R.id.ironUnitSpinner, iron, NutrientDefinition.INDEX_IRON.getWeightUnit());

        double iodine = result.get(NutrientIndex.INDEX_IODINE);
        this.showNutrientRow(R.id.iodineRow, R.id.iodineEditText, R.id.iodineUnitSpinner, iodine, NutrientDefinition.INDEX_IODINE.getWeightUnit());

        double zinc = result.get(NutrientIndex.INDEX_ZINC);
        this.showNutrientRow(R.id.zincRow, R.id.zincEditText, R.id.zincUnitSpinner, zinc, NutrientDefinition.INDEX_ZINC.getWeightUnit());

        double vitA = result.get(NutrientIndex.INDEX_VITAMIN_A);
        this.showNutrientRow(R.id.vitaminARow, R.id.vitaminAEditText, R.id.vitaminAUnitSpinner, vitA, NutrientDefinition.INDEX_VITAMIN_A.getWeightUnit());

        double vitE = result.get(NutrientIndex.INDEX_VITAMIN_E);
        this.showNutrientRow(R.id.vitaminERow, R.id.vitaminEEditText, R.id.vitaminEUnitSpinner, vitE, NutrientDefinition.INDEX_VITAMIN_E.getWeightUnit());

        double folicAcid = result.get(NutrientIndex.INDEX_FOLIC_ACID);
        this.showNutrientRow(R.id.folicAcidRow, R.id.folicAcidEditText, R.id.folicAcidUnitSpinner, folicAcid, NutrientDefinition.INDEX_FOLIC_ACID.getWeightUnit());

        double vitB1 = result.get(NutrientIndex.INDEX_VITAMIN_B1);
        this.showNutrientRow(R.id.vitaminB1Row, R.id.vitaminB1EditText, R.id.vitaminB1UnitSpinner, vitB1, NutrientDefinition.INDEX_VITAMIN_B1.getWeightUnit());

        double vitB2 = result.get(NutrientIndex.INDEX_VITAMIN_B2);
        this.showNutrientRow(R.id.vitaminB2Row, R.id.vitaminB2EditText, R.id.vitaminB2UnitSpinner, vitB2, NutrientDefinition.INDEX_VITAMIN_B2.getWeightUnit());

        double vitB6 = result.get(NutrientIndex.INDEX_VITAMIN_B6);
        this.showNutrientRow(R.id.vitaminB6Row, R.id.vitaminB6EditText, R.id.vitaminB6UnitSpinner, vitB6, NutrientDefinition.INDEX_VITAMIN_B6.getWeightUnit());

        double vitC = result.get(NutrientIndex.INDEX_VITAMIN_C);
        this.showNutrientRow(R.id.vitaminCRow, R.id.vitaminCEditText, R.id.vitaminCUnitSpinner, vitC, NutrientDefinition.INDEX_VITAMIN_C.getWeightUnit());
        
        // Weight Watchers points
        
        final double wwPoints = WwPointsCalculator.calculate(Preferences.getWwPointsPreference(this), result);
        final String wwPointsText = ValueFormatter.format(wwPoints, 1, false);
        final TextView wwPointsTextView = (TextView) findViewById(R.id.wwpointsEditText);
        wwPointsTextView.setText(wwPointsText);
        final int wwPointsVisibility = wwPoints < 0 ? View.GONE : View.VISIBLE;
        final TableRow wwPointsRow = (TableRow) findViewById(R.id.wwPointsRow);
        wwPointsRow.setVisibility(wwPointsVisibility);
        
        // re-highlight
        
        final TableLayout table = (TableLayout) findViewById(R.id.nutritionTable);
        TableHighlighter.getInstance();
        TableHighlighter.reapply(table);
    }
    
    /**
     * Writes one nutrient into its row: the value, given in preferredUnit, is rescaled to a unit
     * picked from the nutrient weight units, formatted with one decimal, and the row is hidden
     * when the value is negative. All three view ids must exist in the layout.
     */
    private void showNutrientRow(final int tableRowId, final int editTextId, final int unitSpinnerId, final double value,
            final WeightUnit preferredUnit) {
        if (preferredUnit == null) {
            throw new IllegalArgumentException("weightUnit was null");
        }
        final UnitSystem rowUnitSystem = this.unitSystem;
        final WeightUnit convertTo = UnitConverter.getSensibleTargetUnit(value, preferredUnit, WeightUnit.getNutrientUnits());
        final double convertedValue = UnitConverter.convert(value, preferredUnit, convertTo);
        final String valueText = ValueFormatter.format(convertedValue, 1, false);
        final TextView valueTextView = (TextView) findViewById(editTextId);
        valueTextView.setText(valueText);
        final TextView unitSpinner = (TextView) findViewById(unitSpinnerId);
        unitSpinner.setText(convertTo.toString());
        final int beVisibility = value < 0 ? View.GONE : View.VISIBLE;
        final TableRow beRow = (TableRow) findViewById(tableRowId);
        beRow.setVisibility(beVisibility);
    }
    
    @SuppressLint("NewApi")
    protected void updateControls() {
        // On API level 11 and later the options menu is invalidated so the flags set below are
        // applied; older versions skip the call.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            this.invalidateOptionsMenu();
        }
        
        final long foodId = this.getCandidate().getFoodId();
        // Inputs, save and details are enabled only for a food id above zero, delete is always off
        // and preferences always on.
        final boolean enabled = foodId > 0;
        
        final EditText amountEditText = (EditText) findViewById(R.id.amountEditText);
        amountEditText.setEnabled(enabled);
        final Spinner amountUnitSpinner = (Spinner) findViewById(R.id.amountUnitSpinner);
        amountUnitSpinner.setEnabled(enabled);

        this.setOptionFlag(R.id.saveButton, enabled);
        this.setOptionFlag(R.id.deleteButton, false);
        this.setOptionFlag(R.id.detailsButton, enabled);
        this.setOptionFlag(R.id.prefsButton, true);
    }
    
    /**
     * Saves in order: load the food, read the inputs and toast any error, reject amounts of zero
     * or less, default the unit, convert to grams or milliliters, and pass the result to
     * finishWithResult; the activity finishes only when that returns true.
     */
    public void saveIngredient() {
        final FoodDatabase database = this.getDatabase();
        if (database == null) {
            return; // too bad
        }
        
        final ConsumptionCandidate candidate = this.getCandidate();
        
        // With no food for the candidate's id, saving silently does nothing.
        if (food == null) {
            food = database.findFood(candidate.getFoodId());
            if (food == null) {
                return;
            }
        }

        try {
            this.readInputs(candidate);
        } catch (IllegalStateException e) {
            // Toasts are shown only while the activity is not finishing, for both kinds of input
            // error.
            if (!isFinishing()) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            return;
        } catch (IllegalArgumentException e) {
            if (!isFinishing()) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        
        final double amount = candidate.getAmount();
        // An empty field parses as 0 and is rejected here with its own message.
        if (amount <= 0) {
            if (!isFinishing()) {
                Toast.makeText(this, R.string.add_ingredient_error_amount, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        
        AmountUnitItem unit = candidate.getUnit();
        if (unit == null) {
            unit = createDefaultPortionItem(food);
            candidate.setUnit(unit);
        }
        
        final WeightUnit weightUnit = unit.getWeightUnit();
        final VolumeUnit volumeUnit = unit.getVolumeUnit();
        double amountInGramOrMilliliter;
        if (weightUnit != null) {
            // Same conversion as in updateDisplay, but without the 100 default, since the amount
            // is known to be positive here.
            amountInGramOrMilliliter = UnitConverter.convert(amount, weightUnit, WeightUnit.GRAM);
        } else if (volumeUnit != null) {
            amountInGramOrMilliliter = UnitConverter.convert(amount, volumeUnit, VolumeUnit.MILLILITER);
        } else {
            amountInGramOrMilliliter = unit.getPortion().getGramWeight() * amount;
        }
        
        // The amount is in grams for weight units and portions and in milliliters for volume
        // units.
        final boolean result = this.finishWithResult(candidate.getFoodId(), amountInGramOrMilliliter);
        if (result) {
            this.finish();
        }
    }

    /**
     * Copies the amount field and the spinner selection into the candidate. A parse error is held
     * back until the unit is stored; a missing selection throws IllegalArgumentException at once,
     * before the unit is set. Nothing is read while the database is closed.
     */
    private void readInputs(final ConsumptionCandidate candidate) {
        if (candidate == null) {
            throw new IllegalArgumentException("ingCandidate was null");
        }
        
        final FoodDatabase database = this.getDatabase();
        if (database == null) {
            return; // nothing to do
        }
        
        IllegalStateException exceptionWeWillThrowLater = null;
        
        try {
            final double amount = this.parseAmount();
            candidate.setAmount(amount);
        } catch (IllegalStateException e) {
            // Thrown at the end of this method so the selected unit or portion is still stored
            exceptionWeWillThrowLater = e;
        }
            
        final Spinner amountUnitSpinner = (Spinner) findViewById(R.id.amountUnitSpinner);
        
        // The spinner holds AmountUnitItem objects only, as built in updateDisplay, so the cast
        // holds for its items.
        final AmountUnitItem selectedItem = (AmountUnitItem) amountUnitSpinner.getSelectedItem();
        if (selectedItem == null) {
            throw new IllegalArgumentException("no spinner item selected for unit or portion");
        }
        
        candidate.setUnit(selectedItem);
        
        if (exceptionWeWillThrowLater != null) {
            throw exceptionWeWillThrowLater;
        }
    }

    /**
     * Empty text yields 0; text NumberParser cannot read, or a negative number, throws
     * IllegalStateException with a localized message that saveIngredient shows as a toast.
     */
    private double parseAmount() {
        final EditText amountEditText = (EditText) findViewById(R.id.amountEditText);
        final String amountString = amountEditText.getText().toString();
        
        double amount;
        
        if (amountString.length() <= 0) {
            amount = 0;
        } else {
            try {
                amount = NumberParser.parse(amountString);
            } catch (ParseException e) {
                throw new IllegalStateException(getString(R.string.display_text_amount) + " "
                        + getString(R.string.edit_error_double));
            }
            if (amount < 0) {
                throw new IllegalStateException(getString(R.string.display_text_amount) + " "
                        + getString(R.string.edit_error_double));
            }
        }
        
        return amount;
    }

    /**
     * Sets RESULT_OK with the result intent and reports success; returning false keeps the
     * activity open in saveIngredient.
     */
    protected boolean finishWithResult(final long foodId, final double weight) {
        this.setResult(Activity.RESULT_OK, this.createResultIntent(foodId, weight));
        return true;
    }
    
    /**
     * The extra keys are the ones the caller reads; the weight is in grams or milliliters
     * depending on the unit kind.
     */
    protected Intent createResultIntent(final long foodId, final double weight) {
        final Intent result = new Intent();
        result.putExtra("extraFoodId", foodId);
        result.putExtra("extraIngredientAmount", weight);
        return result;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        
        super.onActivityResult(requestCode, resultCode, data);
        
        // A picker reply with a food stores the id and clears the unit so a default for the new
        // food is chosen; cancelling the picker closes this screen too.
        if (requestCode == 20014) {
            if (resultCode == Activity.RESULT_OK) {
                // A reply without an id stores -1, and the unknown placeholder is used when no
                // food matches.
                final long foodId = data.getLongExtra("extraFoodId", -1L);
                getCandidate().setFoodId(foodId);
                getCandidate().setUnit(null);
                final FoodDatabase database = this.getDatabase();
                if (database == null) {
                    // With the database closed, food and adapter are cleared and updateDisplay
                    // returns early without drawing.
                    amountAdapter = null;
                    food = null;
                } else {
                    food = database.findFood(foodId);
                    if (food == null) {
                        food = createUnknownFood();
                    }
                }
                this.updateDisplay(true, true);
                this.updateControls();
            } else {
                // picker was left without a choice
                this.finish();
            }
        } else if (requestCode == 28014 && resultCode == Activity.RESULT_OK) {
            if (data.getBooleanExtra("extraDelete", false)) {
                this.deleteIngredient();
            } else {
                food = null;
                this.updateDisplay(true, true);
            }
        }
    }
    
    /**
     * Clears the candidate, adapter and cached food, then finishes with RESULT_CANCELED and an
     * empty intent, so the caller receives no food id.
     */
    protected void deleteIngredient() {
        getCandidate().setFoodId(-1L);
        getCandidate().setAmount(0.0);
        getCandidate().setUnit(null);
        amountAdapter = null;
        food = null;
        setResult(Activity.RESULT_CANCELED, new Intent());
        this.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home starts the main activity; preferences open their own screen and save runs
                // saveIngredient.
                startActivity(new Intent(this, MainActivity.class));
                break;
            case R.id.prefsButton:
                startActivity(new Intent(this, AddIngredientPrefsActivity.class));
                break;
            case R.id.saveButton:
                saveIngredient();
                break;
            case R.id.detailsButton: {
                final long foodId = getCandidate().getFoodId();
                // Details opens the food display for result 28014, and only for a food id above
                // zero; other items go to the base class.
                if (foodId > 0L) {
                    final Intent intent = new Intent(this, DisplayFoodActivity2.class);
                    intent.putExtra("extraFoodId", foodId);
                    startActivityForResult(intent, 28014);
                }
                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public final void onDatabaseReady() {
        updateDisplay(true, true);
        updateControls();
        if (!isAmountLocked()) {
            pickFoodIfMissing();
        }
    }
}
