/*
 * Fills a food-detail screen inside a DisplayFoodActivity2 with a food's name, category paths,
 * amount type and nutrient rows. When the activity reports a loading change, onLoadingChanged asks
 * it for the food, and the callback pushes each value through setter helpers. Those helpers pick
 * and convert units, format the number and hide the row when the value is negative. The energyUnit
 * and unitSystem fields drive those conversions; they are read in onCreateView and read again on
 * relevant preference changes. Listeners are attached in onResume and detached in onStop, and most
 * helpers return early when the activity is gone or finishing.
 */
package org.calnenia.ccnf.common.gui.datadisplay;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import datetime.LoadingListener;
import datetime.NutritionLabelArranger;
import datetime.StateListener;

import app.nutrition.SaltConverter;
import app.nutrition.DbFlagProvider;
import app.nutrition.FoodCategoryResolver;
import app.nutrition.CarbUnitConverter;
import app.nutrition.PurineConverter;
import app.nutrition.WwPointsCalculator;

import ads.HouseAdConfig;

import app.myday.MacroRatios;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateFormatUtil;
import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.android.common.util.ShortDateWithDayOfWeekFormat;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.AdMobBannerCategories;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.util.InHouseAdConfig;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.VolumeUnit;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.EnergyUnit;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;
import org.calnenia.ccnf.common.io.prefs.WwPointsSystem;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

import app.dataload.DecimalUtils;
import app.dataload.UnitConverter;

/**
 * Subclasses adapt it through the empty hooks that onCreateView and setAmountType call, through
 * getLayoutResId and inflateExtraLayout, and by overriding the protected row setters.
 * onLoadingChanged is final, so the order in which rows are filled stays fixed.
 */
public class DisplayValuesFragment extends AbstractCalneNiaFragment implements LoadingListener, StateListener, SharedPreferences.OnSharedPreferenceChangeListener {
  /** Das Zeichen, das einen Zeilenumbruch darstellt. */
  protected static final String                   lineSeparator = System.lineSeparator();

  /** Formatierer für Datumsangaben. */
  private ShortDateWithDayOfWeekFormat            dateFormat;

  /** Verwendete Energie-Einheit. */
  protected EnergyUnit                            energyUnit;

  /** Verwendetes Maßsystem. */
  protected UnitSystem                            unitSystem;

  /** Gibt an, ob der Mengentyp bereits gesetzt wurde. */
  protected boolean                               amountTypeSet;

  /**
   * Lädt das Icon für die Fahne, falls vorhanden.
   * 
   * @param flagIconResourceId
   *            Resource-ID des Views für das Icon.
   * @param food
   *            Lebensmittel als Objekt.
   */
  private void loadFlagIcon(final int flagIconResourceId, final Food food) {
    final View flagIcon;
    final DisplayFoodActivity2 activity = this.getDisplayActivity();
    // The flag depends on the activity's app context and on the provider lookup, so nothing
    // changes when the activity is absent or finishing; the icon then keeps whatever visibility it
    // had.
    if ((activity == null) || activity.isFinishing()) {
      return;
    }
    final int flagResource;
    flagIcon = this.findViewById(flagIconResourceId);
    if (null != flagIcon) {
      // Three cases hide the icon: an editable or deleted food in the FULL edition, any food for
      // which isVirtualFromRecipe is true, and a food for which the provider returns resource 0.
      // Only a non-zero resource makes the icon visible and sets it as its background.
      if (CcnfEdition.FULL.equals(activity.getAppContext().getEdition()) && (food.isEditable() || food.isDeleted())) {
        flagIcon.setVisibility(View.GONE);
      } else if (food.isVirtualFromRecipe()) {
        flagIcon.setVisibility(View.GONE);
      } else {
        flagResource = DbFlagProvider.getInstance().getFlagResource(activity, activity.getAppContext(), food.getId());
        // A result of 0 hides the view rather than setting a background, so no empty flag area
        // remains.
        if (0 != flagResource) {
          flagIcon.setVisibility(View.VISIBLE);
          flagIcon.setBackgroundResource(flagResource);
        } else {
          flagIcon.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Wird am Ende von onCreateView aufgerufen.
   */
  protected void onLayoutReady() {
  }

  // implements StateListener

  /**
   * {@inheritDoc}
   * <p>
   * Blendet den Bearbeiten-Button ein oder aus.
   */
  @Override
  public void onStateChanged(final boolean showEditButton, final boolean confirmState) {
    // The edit button is looked up again on every call, and a layout without it simply ignores the
    // state change.
    final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_edit_food1);
    if (null != fab) {
      if (showEditButton) {
        fab.show();
      }
      else {
        fab.hide();
      }
    }
  }

  /**
   * Empty hook; onCreateView calls it after onViewsInflated and before onLayoutReady.
   */
  protected void onNutritionReady() {
  }

  /**
   * @return Display-Activity.
   */
  public DisplayFoodActivity2 getDisplayActivity() {
    // Casts without a check, so this fragment must only be attached to a DisplayFoodActivity2.
    // getActivity returns null while the fragment is detached, which is why callers test the
    // result.
    return (DisplayFoodActivity2) this.getActivity();
  }

  // implements LoadingListener

  /**
   * {@inheritDoc}
   * <p>
   * Lädt das Lebensmittel und zeigt dessen Werte an.
   */
  @Override
  public final void onLoadingChanged(final boolean loading) {
    // Whatever the flag says, each call requests the food again and redraws every row, whether it
    // comes from the activity or from onSharedPreferenceChanged. Without a fragment view or a live
    // activity, nothing is requested.
    final View view = this.getFragmentView();
    if (view != null) { // wenn das Fragment (noch) sichtbar ist
      final boolean isFullEdition;
      final boolean isWorldEdition;
      final boolean isPurineEdition;
      final boolean isProVersion;
      final DisplayFoodActivity2 activity = getDisplayActivity();
      final ICcnfAppContext appContext;
      if ((activity != null) && !activity.isFinishing()) {
        appContext = activity.getAppContext();
        final CcnfEdition edition = appContext.getEdition();
        isFullEdition = CcnfEdition.FULL.equals(edition);
        isWorldEdition = CcnfEdition.WORLD.equals(edition);
        isPurineEdition = CcnfEdition.PURINE.equals(edition);
        // The edition flags and the pro check are evaluated once here and captured by the
        // callback, so a later change to either only shows after the next call.
        isProVersion = appContext.isProVersion(activity, FeatureEnum.FEATURE_FULL_PRO_CLASSIC, FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO);
        // The anonymous callback holds the whole display logic; it uses the activity and view
        // captured above rather than looking them up again.
        activity.loadData(new IDataAccessCallback() {
          @Override
          public void onSuccess(final Object result) {
            this.showFood((Food) result);
          }

          /**
           * Zeigt ein Lebensmittel an.
           * 
           * @param food
           *            Lebensmittel als Objekt.
           */
          private void showFood(final Food food) {
            // A null result is logged and leaves the previously shown values on screen.
            if (food == null) {
              Log.e("DisplayValuesFragment", "Food was null.");
              return;
            }
            final ICcnfAppContext localAppContext = activity.getAppContext();
            final CcnfPreferences prefs = localAppContext.getPreferences();
            // Read once per display; it decides the carb sum below and is also passed to the
            // points calculation.
            boolean carbsIncludeFiber = prefs.isCarbsIncludeFiber(activity);
            setFoodName(R.id.nameEditText, food.getName());
            // Fahne setzen:
            loadFlagIcon(R.id.flagIcon, food);
            // Kategorie ggf. auch:
            loadCategoryName(R.id.categoryRow, R.id.categorySpinner, R.id.categoryText, food.getCategoryId());
            loadCategory2Name(R.id.category2Row, R.id.category2Spinner, food.getCategoryId2());
            // Mengenangabe:
            setAmountType(R.id.amountSpinner, food.getAmountType());
            // Nährwertdaten.
            setEnergyValue(R.id.energyEditText, R.id.energyTextView, food.getValue(FoodValueIndices.INDEX_ENERGY));
            if (isPurineEdition) {
              setPurineValue(R.id.purineRow, R.id.purineTextView, R.id.purineEditText, R.id.purineUnitSpinner, food.getValue(FoodValueIndices.INDEX_PURINE));
            }
            // Water uses the fixed base unit MILLILITER instead of a FoodValueIndices default, and
            // goes through the volume setter.
            setWaterValue(R.id.waterRow, R.id.waterEditText, R.id.waterUnitSpinner, food.getValue(FoodValueIndices.INDEX_WATER), VolumeUnit.MILLILITER);
            final double carbValue = food.getValue(FoodValueIndices.INDEX_CARB);
            final double fiberValue = food.getValue(FoodValueIndices.INDEX_FIBER);
            final double carbValueWithFiber;
            // Negative values mark a missing nutrient. With carbsIncludeFiber set: carbs 12.5 and
            // fiber 3 give 15.5; fiber -1 gives 12.5; carbs -1 with fiber 3 gives 3; if both are
            // negative the carb value -1 is kept, and the carb row is hidden.
            if (carbsIncludeFiber) {
              if (fiberValue < 0d) {
                // Keine Ballaststoffe vorhanden, wir können uns also den Fallbackwert
                // bei den Kohlenhydraten holen:
                carbValueWithFiber = carbValue;
              }
              else if (carbValue < 0d) {
                // Keine Kohlenhydrate vorhanden, wir können uns also den Fallbackwert
                // bei den Ballaststoffen holen:
                carbValueWithFiber = fiberValue;
              }
              else {
                carbValueWithFiber = carbValue + fiberValue;
              }
            }
            else {
              carbValueWithFiber = carbValue;
            }
            // Non-pro users see the pro placeholder text instead of the value from
            // MacroRatios.foodFatRatio; the purine edition fills neither.
            if (!isPurineEdition) {
              if (isProVersion) {
                setSkaldemanValue(R.id.skaldemanRow, R.id.skaldemanEditText, MacroRatios.foodFatRatio(food));
              } else {
                setProOnlyValue(R.id.skaldemanEditText);
              }
            }
            // The carb row shows carbValueWithFiber, so the fiber preference changes this row
            // only.
            setWeightRowValue(R.id.carbRow, R.id.carbEditText, R.id.carbUnitSpinner, carbValueWithFiber, FoodValueIndices.INDEX_CARB.getDefaultWeightUnit());
            final boolean carbUnitBase10 = prefs.isCarbUnitBase10(activity);
            // The carb-unit value is computed from the plain carb value, not from
            // carbValueWithFiber, so the fiber preference does not change it. The base-10
            // preference selects both the converter used here and the KE or BE label strings in
            // setBeValue.
            setBeValue(carbUnitBase10, R.id.beRow, R.id.beLabel, R.id.beEditText, R.id.beUnitTextView, carbUnitBase10 ? CarbUnitConverter.carbsToCarbUnitsBase10(carbValue) : CarbUnitConverter.carbsToCarbUnitsBase12(carbValue));
            setAlcoholRowValue(R.id.alcoholRow, R.id.alcoholEditText, R.id.alcoholUnitSpinner, food.getValue(FoodValueIndices.INDEX_ALCOHOL), FoodValueIndices.INDEX_ALCOHOL.getDefaultWeightUnit());
            setWeightRowValue(R.id.fiberRow, R.id.fiberEditText, R.id.fiberUnitSpinner, fiberValue, FoodValueIndices.INDEX_FIBER.getDefaultWeightUnit());
            if (!isPurineEdition) {
              setWeightValue(R.id.starchRow, R.id.starchEditText, R.id.starchUnitSpinner, food.getValue(FoodValueIndices.INDEX_STARCH), FoodValueIndices.INDEX_STARCH.getDefaultWeightUnit());
            }
            // The unit chosen for the sugar row is kept so the fructose row below is shown in that
            // same unit. If the activity is finishing, this unit is GRAM.
            final WeightUnit sugarUnit = setWeightValue(R.id.sugarRow, R.id.sugarEditText, R.id.sugarUnitSpinner, food.getValue(FoodValueIndices.INDEX_SUGAR), FoodValueIndices.INDEX_SUGAR.getDefaultWeightUnit());
            setWeightRowValue(R.id.proteinRow, R.id.proteinEditText, R.id.proteinUnitSpinner, food.getValue(FoodValueIndices.INDEX_PROTEIN), FoodValueIndices.INDEX_PROTEIN.getDefaultWeightUnit());
            setWeightValueInUnit(R.id.fructoseRow, R.id.fructoseEditText, R.id.fructoseUnitSpinner, food.getValue(FoodValueIndices.INDEX_FRUCTOSE), FoodValueIndices.INDEX_FRUCTOSE.getDefaultWeightUnit(), sugarUnit);
            if (!isPurineEdition) {
              setWeightRowValue(R.id.cholesterolRow, R.id.cholesterolEditText, R.id.cholesterolUnitSpinner, food.getValue(FoodValueIndices.INDEX_CHOLESTEROL), FoodValueIndices.INDEX_CHOLESTEROL.getDefaultWeightUnit());
            }
            setWeightRowValue(R.id.totalFatRow, R.id.fatEditText, R.id.fatUnitSpinner, food.getValue(FoodValueIndices.INDEX_FAT), FoodValueIndices.INDEX_FAT.getDefaultWeightUnit());
            setWeightRowValue(R.id.sfaRow, R.id.sfaEditText, R.id.sfaUnitSpinner, food.getValue(FoodValueIndices.INDEX_SFA), FoodValueIndices.INDEX_SFA.getDefaultWeightUnit());
            setWeightValue(R.id.mufaRow, R.id.mufaEditText, R.id.mufaUnitSpinner, food.getValue(FoodValueIndices.INDEX_MUFA), FoodValueIndices.INDEX_MUFA.getDefaultWeightUnit());
            setWeightValue(R.id.pufaRow, R.id.unsatFatEditText, R.id.unsatFatUnitSpinner, food.getValue(FoodValueIndices.INDEX_PUFA), FoodValueIndices.INDEX_PUFA.getDefaultWeightUnit());
            // jetzt das Natrium inkl. Salz:
            setNatriumValue(R.id.natriumRow, R.id.natriumLabel, R.id.natriumEditText, R.id.natriumUnitSpinner, food.getValue(FoodValueIndices.INDEX_NATRIUM), FoodValueIndices.INDEX_NATRIUM.getDefaultWeightUnit());
            if (!isPurineEdition) {
              setWeightRowValue(R.id.potassiumRow, R.id.potassiumEditText, R.id.potassiumUnitSpinner, food.getValue(FoodValueIndices.INDEX_POTASSIUM), FoodValueIndices.INDEX_POTASSIUM.getDefaultWeightUnit());
              // Mineralstoffe
              setWeightRowValue(R.id.magnesiumRow, R.id.magnesiumEditText, R.id.magnesiumUnitSpinner, food.getValue(FoodValueIndices.INDEX_MAGNESIUM), FoodValueIndices.INDEX_MAGNESIUM.getDefaultWeightUnit());
              setWeightRowValue(R.id.calciumRow, R.id.calciumEditText, R.id.calciumUnitSpinner, food.getValue(FoodValueIndices.INDEX_CALCIUM), FoodValueIndices.INDEX_CALCIUM.getDefaultWeightUnit());
              setWeightRowValue(R.id.ironRow, R.id.ironEditText, R.id.ironUnitSpinner, food.getValue(FoodValueIndices.INDEX_IRON), FoodValueIndices.INDEX_IRON.getDefaultWeightUnit());
              setWeightRowValue(R.id.iodineRow, R.id.iodineEditText, R.id.iodineUnitSpinner, food.getValue(FoodValueIndices.INDEX_IODINE), FoodValueIndices.INDEX_IODINE.getDefaultWeightUnit());
              setWeightRowValue(R.id.zincRow, R.id.zincEditText, R.id.zincUnitSpinner, food.getValue(FoodValueIndices.INDEX_ZINC), FoodValueIndices.INDEX_ZINC.getDefaultWeightUnit());
              // Vitamine:
              setWeightRowValue(R.id.vitaminARow, R.id.vitaminAEditText, R.id.vitaminAUnitSpinner, food.getValue(FoodValueIndices.INDEX_VITAMIN_A), FoodValueIndices.INDEX_VITAMIN_A.getDefaultWeightUnit());
              setWeightRowValue(R.id.vitaminERow, R.id.vitaminEEditText, R.id.vitaminEUnitSpinner, food.getValue(FoodValueIndices.INDEX_VITAMIN_E), FoodValueIndices.INDEX_VITAMIN_E.getDefaultWeightUnit());
              setWeightRowValue(R.id.vitaminB1Row, R.id.vitaminB1EditText, R.id.vitaminB1UnitSpinner, food.getValue(FoodValueIndices.INDEX_VITAMIN_B1), FoodValueIndices.INDEX_VITAMIN_B1.getDefaultWeightUnit());
              setWeightRowValue(R.id.vitaminB2Row, R.id.vitaminB2EditText, R.id.vitaminB2UnitSpinner, food.getValue(FoodValueIndices.INDEX_VITAMIN_B2), FoodValueIndices.INDEX_VITAMIN_B2.getDefaultWeightUnit());
              setWeightRowValue(R.id.vitaminB6Row, R.id.vitaminB6EditText, R.id.vitaminB6UnitSpinner, food.getValue(FoodValueIndices.INDEX_VITAMIN_B6), FoodValueIndices.INDEX_VITAMIN_B6.getDefaultWeightUnit());
            }
            setWeightRowValue(R.id.folicAcidRow, R.id.folicAcidEditText, R.id.folicAcidUnitSpinner, food.getValue(FoodValueIndices.INDEX_FOLIC_ACID), FoodValueIndices.INDEX_FOLIC_ACID.getDefaultWeightUnit());
            setWeightRowValue(R.id.vitaminCRow, R.id.vitaminCEditText, R.id.vitaminCUnitSpinner, food.getValue(FoodValueIndices.INDEX_VITAMIN_C), FoodValueIndices.INDEX_VITAMIN_C.getDefaultWeightUnit());
            if (!isPurineEdition) {
              setWeightRowValue(R.id.vitaminB3Row, R.id.vitaminB3EditText, R.id.vitaminB3UnitSpinner, food.getValue(FoodValueIndices.INDEX_VITAMIN_B3), FoodValueIndices.INDEX_VITAMIN_B3.getDefaultWeightUnit());
              setWeightRowValue(R.id.vitaminKRow, R.id.vitaminKEditText, R.id.vitaminKUnitSpinner, food.getValue(FoodValueIndices.INDEX_VITAMIN_K), FoodValueIndices.INDEX_VITAMIN_K.getDefaultWeightUnit());
              setWeightRowValue(R.id.vitaminB12Row, R.id.vitaminB12EditText, R.id.vitaminB12UnitSpinner, food.getValue(FoodValueIndices.INDEX_VITAMIN_B12), FoodValueIndices.INDEX_VITAMIN_B12.getDefaultWeightUnit());
              setWeightRowValue(R.id.vitaminDRow, R.id.vitaminDEditText, R.id.vitaminDUnitSpinner, food.getValue(FoodValueIndices.INDEX_VITAMIN_D), FoodValueIndices.INDEX_VITAMIN_D.getDefaultWeightUnit());
              setWeightRowValue(R.id.vitaminB5Row, R.id.vitaminB5EditText, R.id.vitaminB5UnitSpinner, food.getValue(FoodValueIndices.INDEX_VITAMIN_B5), FoodValueIndices.INDEX_VITAMIN_B5.getDefaultWeightUnit());
            }
            // die Vollversion verwaltet auch Oxalsäure.
            if (isFullEdition) {
              // The oxalic acid and points rows are only filled in the FULL edition; in other
              // editions these views keep their layout values.
              setWeightValue(R.id.oxalicAcidRow, R.id.oxalicAcidEditText, R.id.oxalicAcidUnitSpinner, food.getValue(FoodValueIndices.INDEX_OXALIC_ACID), FoodValueIndices.INDEX_OXALIC_ACID.getDefaultWeightUnit());
              // Weight-Watchers-Punkte
              final WwPointsSystem pointSystem = prefs.getWwPointsSystem(activity);
              // Which exception flag counts depends on the point system: FLEXPOINTS uses the Flex
              // exception, every other system uses the ProPlus one. An exception forces the shown
              // points to 0.
              final boolean exception = WwPointsSystem.FLEXPOINTS.equals(pointSystem) ? food.isWwFlexException() : food.isWwProPlusException();
              setWwPointsValue(R.id.wwPointsRow, R.id.wwpointsEditText, WwPointsCalculator.calculatePoints(pointSystem, carbsIncludeFiber, food), exception);
            }

            if (!isPurineEdition) {
              // als nächstes: phosphor und chlor:
              setWeightRowValue(R.id.phosphorRow, R.id.phosphorEditText, R.id.phosphorUnitSpinner, food.getValue(FoodValueIndices.INDEX_PHOSPHOR), FoodValueIndices.INDEX_PHOSPHOR.getDefaultWeightUnit());
              setWeightRowValue(R.id.chlorineRow, R.id.chlorineEditText, R.id.chlorineUnitSpinner, food.getValue(FoodValueIndices.INDEX_CHLORINE), FoodValueIndices.INDEX_CHLORINE.getDefaultWeightUnit());
            }
            setBrandText(R.id.brandRow, R.id.brandEditText, true, food.getBrand());
            setNoteText(R.id.noteRow, R.id.noteTextView, food.getComment());
            // ggf. noch den Source-Tag setzen:
            String sourceTag = activity.getSourceTag();
            // A non-empty source tag from the activity replaces the text of the EAN field, but
            // only when that field exists and is currently visible.
            if (! Util.isNullOrEmpty(sourceTag)) {
              TextView textView = (TextView) findViewById(R.id.eanEditText);
              if ((textView != null) && (textView.getVisibility() == View.VISIBLE)) {
                textView.setText(sourceTag);
              }
            }

            // Eigenschaften:
            final View propertiesTable = view.findViewById(R.id.propertiesTable);
            final View dividerRow7 = view.findViewById(R.id.dividerRow7);
            // Three layouts are handled here. The purine edition hides the table and its divider.
            // A layout without vegetarianTextView is treated as the edit form and fills
            // checkboxes. Otherwise the display form shows one text per true property.
            if (null != propertiesTable) {
              if (isPurineEdition) {
                // Tabelle komplett ausblenden:
                propertiesTable.setVisibility(View.GONE);
                if (null != dividerRow7) {
                  dividerRow7.setVisibility(View.GONE);
                }
              } else if (null == view.findViewById(R.id.vegetarianTextView)) { // EDIT-Modus
                propertiesTable.setVisibility(View.VISIBLE);
                if (null != dividerRow7) {
                  dividerRow7.setVisibility(View.VISIBLE);
                }
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.vegetarianCheckbox);
                if (null != checkBox) {
                  checkBox.setChecked(food.isVegetarian());
                }
                checkBox = (CheckBox) view.findViewById(R.id.veganCheckbox);
                if (null != checkBox) {
                  checkBox.setChecked(food.isVegan());
                }
                checkBox = (CheckBox) view.findViewById(R.id.lactoseFreeCheckbox);
                if (null != checkBox) {
                  checkBox.setChecked(food.isLactoseFree());
                }
                checkBox = (CheckBox) view.findViewById(R.id.glutenFreeCheckbox);
                if (null != checkBox) {
                  checkBox.setChecked(food.isGlutenFree());
                }
                checkBox = (CheckBox) view.findViewById(R.id.naturalProductCheckbox);
                if (null != checkBox) {
                  checkBox.setChecked(food.isNaturalProduct());
                }
                final View naturalProductRow = view.findViewById(R.id.naturalProductRow);
                if (null != naturalProductRow) {
                  // The natural-product property is not offered in the WORLD edition.
                  naturalProductRow.setVisibility(isWorldEdition ? View.GONE : View.VISIBLE);
                }
              }
              else { // Anzeige-Modus:
                // The table and its divider appear only if at least one of the five properties is
                // true, so a food with none leaves no empty section.
                final boolean isAnyPropFieldVisible = food.isVegetarian() || food.isVegan() || food.isLactoseFree() || food.isGlutenFree() || food.isNaturalProduct();
                propertiesTable.setVisibility(isAnyPropFieldVisible ? View.VISIBLE : View.GONE);
                if (null != dividerRow7) {
                  dividerRow7.setVisibility(isAnyPropFieldVisible ? View.VISIBLE : View.GONE);
                }
                final TextView textView = (TextView) view.findViewById(R.id.vegetarianTextView);
                if (null != textView) {
                  textView.setVisibility(food.isVegetarian() ? View.VISIBLE : View.GONE);
                }
                final TextView textView2 = (TextView) view.findViewById(R.id.veganTextView);
                if (null != textView2) {
                  textView2.setVisibility(food.isVegan() ? View.VISIBLE : View.GONE);
                }
                final TextView textView3 = (TextView) view.findViewById(R.id.lactosefreeTextView);
                if (null != textView3) {
                  textView3.setVisibility(food.isLactoseFree() ? View.VISIBLE : View.GONE);
                }
                final TextView textView4 = (TextView) view.findViewById(R.id.glutenfreeTextView);
                if (null != textView4) {
                  textView4.setVisibility(food.isGlutenFree() ? View.VISIBLE : View.GONE);
                }
                final TextView textView5 = (TextView) view.findViewById(R.id.naturalProductTextView);
                if (null != textView5) {
                  textView5.setVisibility(food.isNaturalProduct() ? View.VISIBLE : View.GONE);
                }
              }
            }
            final TableLayout nutritionTable = (TableLayout) findViewById(R.id.nutritionTable);
            // Runs again after the setters above have changed row visibility, so the arranger
            // works on the final set of visible rows.
            NutritionLabelArranger.getInstance().hideTrailingRows(nutritionTable);
            // Evaluated at display time, not captured, because the activity's loading state can
            // differ from when onCreateView ran.
            final boolean worldEditionSourceVisible = isWorldSourceVisible();
            final TextView foodSourceWorldView = (TextView) view.findViewById(R.id.foodSourceWorldView);
            if (null != foodSourceWorldView) {
              foodSourceWorldView.setVisibility(worldEditionSourceVisible ? View.VISIBLE : View.GONE);
            }
            final TextView foodDatesWorldView = (TextView) view.findViewById(R.id.foodDatesWorldView);
            if (null != foodDatesWorldView) {
              // The text is built as the create label, a space and the verbose creation date; if a
              // change date exists, its label, a space and that date follow. An unreviewed food
              // adds a line break and the pending note. Without a creation date the view is hidden
              // even when the source is visible.
              if (worldEditionSourceVisible) {
                final DateNoMilliseconds created = food.getCreationDate();
                if (null == created) {
                  foodDatesWorldView.setVisibility(View.GONE);
                }
                else {
                  // 55 is only the builder's initial capacity; longer text makes it grow.
                  final StringBuilder buffer = new StringBuilder(55);
                  buffer.append(DisplayValuesFragment.this.getString(R.string.display_dates_server_create));
                  buffer.append(' ');
                  buffer.append(DateFormatUtil.formatDateVerbose(activity, DisplayValuesFragment.this.dateFormat, created.toDate(), false));
                  final DateNoMilliseconds changed = food.getChangeDate();
                  if (null != changed) {
                    buffer.append(DisplayValuesFragment.this.getString(R.string.display_dates_server_change));
                    buffer.append(' ');
                    buffer.append(DateFormatUtil.formatDateVerbose(activity, DisplayValuesFragment.this.dateFormat, changed.toDate(), false));
                  }
                  if (!food.isReviewed()) {
                    buffer.append('\n');
                    buffer.append(DisplayValuesFragment.this.getString(R.string.display_verification_pending));
                  }
                  foodDatesWorldView.setText(buffer.toString());
                  foodDatesWorldView.setVisibility(View.VISIBLE);
                }
              } else {
                foodDatesWorldView.setVisibility(View.GONE);
              }
            }
            // invalidateOptionsMenu makes the activity prepare its options menu again after the
            // food has been displayed.
            activity.invalidateOptionsMenu();
          }

          // Cancellation leaves the screen unchanged.
          @Override
          public void onCancelled() {
          }

          // Errors are handed to the activity; the rows keep their previous content.
          @Override
          public void onFailure(final IDataAccessError error) {
            activity.handleDataAccessError(error);
          }

          @Override
          public boolean callOnSuccessFromUiThread() {
            return true;
          }
        });
      }
    }
  }

  /**
   * Subclasses can override this to inflate another layout. That layout must contain the ids the
   * setters look up, because most setters dereference the found views directly and a missing id
   * throws.
   */
  protected int getLayoutResId() {
    return R.layout.display_food_fragment;
  }

  /**
   * Wird nach dem Inflaten des Views aufgerufen.
   */
  protected void onViewsInflated() {
  }

  /**
   * Wird aufgerufen, sobald der Mengentyp erstmals gesetzt wurde.
   */
  protected void onFirstAmountTypeSet() {
  }

  /**
   * Bestimmt, ob die Datenquelle des Lebensmittels sichtbar ist.
   * 
   * @return {@code true}, wenn die Datenquelle angezeigt wird, {@code false} sonst.
   */
  protected boolean isWorldSourceVisible() {
    // Without an activity the source counts as hidden. Otherwise it is shown only in the WORLD
    // edition and only while the activity is not loading.
    final DisplayFoodActivity2 activity = getDisplayActivity();
    if (activity == null) {
      return false;
    }
    return CcnfEdition.WORLD.equals(activity.getAppContext().getEdition()) && ! activity.isLoading();
  }

  /**
   * Empty hook; it is the last one onCreateView calls before returning the root view.
   */
  protected void onFoodViewCreated() {
  }

  /**
   * Empty hook, called after the root view is stored and before the nutrition table is arranged;
   * it receives the same inflater.
   */
  protected void inflateExtraLayout(final LayoutInflater inflater) {
  }

  protected boolean useLocaleDecimals() {
    // With the default false, numbers are formatted without locale decimals. Returning true
    // changes every DecimalUtils.format call in this class; the Skaldeman value always passes
    // false.
    return false;
  }

  /**
   * Alcohol goes through its own overridable method; here it behaves exactly like setWeightValue
   * and returns the unit that method chose.
   */
  protected WeightUnit setAlcoholRowValue(final int alcoholRowResourceId, final int alcoholEditTextResourceId, final int alcoholUnitSpinnerResourceId, final double alcoholValue, final WeightUnit gramUnit) {
    return setWeightValue(alcoholRowResourceId, alcoholEditTextResourceId, alcoholUnitSpinnerResourceId, alcoholValue, gramUnit);
  }

  @Override
  protected String getAdMobUnitId() {
    final DisplayFoodActivity2 activity = getDisplayActivity();
    // Null means there is no banner unit when the activity is missing or finishing; otherwise the
    // FOOD banner category is used.
    if ((activity == null) || activity.isFinishing()) {
      return null;
    }
    return activity.getAppContext().getAdMobBannerUnitIdForCategory(activity, AdMobBannerCategories.FOOD);
  }

  @Override
  protected HouseAdConfig getImageViewForHouseAdConfig() {
    // A new config is created on each call and receives the current activity, which may be null.
    return new InHouseAdConfig(getDisplayActivity());
  }

  /**
   * Setzt den Mengentyp.
   * 
   * @param textViewResourceId
   *            Resource-ID des {@link TextView}.
   * @param amountType
   *            Mengentyp.
   */
  protected void setAmountType(final int textViewResourceId, final AmountType amountType) {
    // A null amount type throws before any view is changed.
    if (amountType == null) {
      throw new IllegalArgumentException("amountType was null");
    }
    ((TextView)this.findViewById(textViewResourceId)).setText(amountType.getDescription());
    // The hook fires only on the first call for this fragment instance. amountTypeSet is never
    // reset in this class, so reloads after a preference change do not fire it again.
    if (!this.amountTypeSet) {
      this.amountTypeSet = true;
      onFirstAmountTypeSet();
    }
  }

  /**
   * Füllt die BE-Zeile aus oder blendet sie aus.
   * 
   * @param kEinheit
   *            Gibt an, ob die K.E. anstelle der BE verwendet werden sollen.
   * @param beRowResourceId
   *            Resource-ID der BE-Wert-Zeile.
   * @param beLabelResourceId
   *            Resource-ID des Beschriftungs-Elements der BE-Zeile.
   * @param beEditTextResourceId
   *            Resource-ID des Wert-Anzeigeelements der BE-Zeile.
   * @param beUnitTextViewResourceId
   *            Resource-ID des Einheits-Elements der BE-Zeile.
   * @param beValue
   *            BE-Wert. Ist er negativ, wird die Zeile ausgeblendet, sonst eingeblendet.
   */
  protected void setBeValue(final boolean kEinheit, final int beRowResourceId, final int beLabelResourceId, final int beEditTextResourceId, final int beUnitTextViewResourceId, final double beValue) {
    // kEinheit true selects the KE label and unit strings, false the BE ones. The labels are set
    // even when the row ends up hidden.
    if (kEinheit) { // KE-Einheit
      ((TextView)this.findViewById(beLabelResourceId)).setText(R.string.display_text_ke);
      ((TextView)this.findViewById(beUnitTextViewResourceId)).setText(R.string.display_text_ke_unit);
    } else { // BE-Einheit
      ((TextView)this.findViewById(beLabelResourceId)).setText(R.string.display_text_be);
      ((TextView)this.findViewById(beUnitTextViewResourceId)).setText(R.string.display_text_be_unit);
    }
    // Formatted with one decimal place. A negative value is still written into the field, but the
    // row is then hidden.
    String textToSet = DecimalUtils.format(beValue, 1, useLocaleDecimals());
    ((TextView)this.findViewById(beEditTextResourceId)).setText(textToSet);
    this.findViewById(beRowResourceId).setVisibility(beValue < 0.0 ? View.GONE : View.VISIBLE);
  }

  /**
   * With propVersion false the row is hidden whatever the name. Otherwise the field is cleared
   * first and the name appended, so a null or empty name leaves it blank and hides the row.
   */
  protected void setBrandText(final int brandRowResourceId, final int brandEditTextResourceId, final boolean propVersion, final String productName) {
    final View brandRow = this.findViewById(brandRowResourceId);
    if (propVersion) {
      final TextView brandView = (TextView) this.findViewById(brandEditTextResourceId);
      brandView.setText("");
      if (Util.isNullOrEmpty(productName)) {
        brandRow.setVisibility(View.GONE);
      }
      else {
        brandRow.setVisibility(View.VISIBLE);
        brandView.append(productName);
      }
    }
    else {
      brandRow.setVisibility(View.GONE);
    }
  }

  /**
   * Lädt den "Kategoriepfad" einer Kategorie.
   * 
   * @param category2RowResourceId
   *            Resource-ID der Darstellungszeile der zweiten Kategorie.
   * @param category2TextViewResourceId
   *            Resource-ID des TextViews zur Darstellung.
   * @param category2Id
   *            Kategorie-ID.
   */
  protected void loadCategory2Name(final int category2RowResourceId, final int category2TextViewResourceId, final long category2Id) {
    final DisplayFoodActivity2 activity = getDisplayActivity();
    if ((activity == null) || activity.isFinishing()) {
      return;
    }
    final View rowView = findViewById(category2RowResourceId);
    // An id of 0 or below means there is no second category; the row is hidden and no lookup
    // starts.
    if (category2Id <= 0) {
      rowView.setVisibility(View.GONE);
      return;
    }
    // The text view is found now, before the lookup, and captured by the callback.
    final TextView textView = (TextView) this.findViewById(category2TextViewResourceId);

    final IDataAccessCallback callback = new IDataAccessCallback() {
      @Override
      public void onSuccess(final Object result) {
        this.onLoaded((String) result);
      }

      /**
       * Wird aufgerufen, sobald der Pfad erfolgreich ermittelt wurde.
       * 
       * @param path
       *            Den Kategoriepfad, oder {@code null}.
       */
      protected void onLoaded(final String path) {
        this.showText(path);
      }

      /**
       * Zeigt den angegebenen Text.
       * 
       * @param text
       *            Anzuzeigender Text. oder {@code null}.
       */
      private void showText(final String text) {
        // The path arrives later, when the fragment may already be detached or the activity
        // finishing; in that case the result is dropped.
        if (!DisplayValuesFragment.this.isDetached() && !activity.isFinishing()) {
          // An empty or null path hides the row instead of showing a blank line.
          if (Util.isNullOrEmpty(text)) {
            rowView.setVisibility(View.GONE);
          } else {
            rowView.setVisibility(View.VISIBLE);
            textView.setText(text);
          }
        }
      }

      @Override
      public void onCancelled() {
      }

      @Override
      public void onFailure(final IDataAccessError error) {
        // On failure, showText(null) hides the row before the error goes to the activity.
        this.showText(null);
        activity.handleDataAccessError(error);
      }

      @Override
      public boolean callOnSuccessFromUiThread() {
        return true;
      }
    };
    // The resolver is obtained on each call from the activity and its preferences; loadFoodPath
    // reports back through the callback above.
    final FoodCategoryResolver resolver = FoodCategoryResolver.getInstance(activity, activity.getAppContext().getPreferences());
    resolver.loadFoodPath(activity, callback, category2Id);
  }

  /**
   * Lädt den "Kategoriepfad" einer Kategorie.
   * 
   * @param categoryRowResourceId
   *            Resource-ID der Darstellungszeile.
   * @param categoryTextViewResourceId
   *            Resource-ID des TextViews zur Darstellung.
   * @param categorySportTextViewResourceId
   *            Resource-ID des TextViews, der in der World-Edition den Sport-Hinweis zeigt, oder
   *            {@code 0}.
   * @param categoryId
   *            Kategorie-ID.
   */
  protected void loadCategoryName(final int categoryRowResourceId, final int categoryTextViewResourceId, final int categorySportTextViewResourceId, final long categoryId) {
    final DisplayFoodActivity2 activity = getDisplayActivity();
    if ((activity == null) || activity.isFinishing()) {
      return;
    }
    // A missing category hides the row and skips the lookup; the sport text is then left
    // untouched.
    if (categoryId <= 0) {
      this.findViewById(categoryRowResourceId).setVisibility(View.GONE);
      return;
    }
    // The sport hint is written only in the WORLD edition and only when the given id is non-zero;
    // a missing view is tolerated.
    if (CcnfEdition.WORLD.equals(activity.getAppContext().getEdition()) && (categorySportTextViewResourceId != 0)) {
      final TextView textView = (TextView) this.findViewById(categorySportTextViewResourceId);
      if (textView != null) {
        textView.setText(R.string.display_sport_text_category);
      }
    }
    final TextView textView = (TextView) this.findViewById(categoryTextViewResourceId);

    final IDataAccessCallback callback = new IDataAccessCallback() {
      @Override
      public void onSuccess(final Object result) {
        this.onLoaded((String) result);
      }

      /**
       * Wird aufgerufen, sobald der Pfad erfolgreich ermittelt wurde.
       * 
       * @param path
       *            Den Kategoriepfad, oder {@code null}.
       */
      protected void onLoaded(final String path) {
        this.showText(path);
      }

      /**
       * Zeigt den angegebenen Text.
       * 
       * @param text
       *            Anzuzeigender Text. oder {@code null}.
       */
      private void showText(final String text) {
        if (!DisplayValuesFragment.this.isDetached() && !activity.isFinishing()) {
          // Unlike the second category, an empty path keeps the row and shows the
          // unknown-food-name text. Fragment.getString throws IllegalStateException when the
          // fragment is no longer attached. That exception, and a null pointer here, are logged so
          // the callback does not crash.
          if (Util.isNullOrEmpty(text)) {
            try {
              textView.setText(DisplayValuesFragment.this.getString(R.string.display_unknown_food_name));
            } catch (IllegalStateException e) {
              Log.w("DisplayValuesFragment", "Unable to set text", e);
            } catch (NullPointerException e) {
              Log.w("DisplayValuesFragment", "Unable to set text", e);
            }
          } else {
            textView.setText(text);
          }
        }
      }

      @Override
      public void onCancelled() {
      }

      @Override
      public void onFailure(final IDataAccessError error) {
        // On failure the row shows the unknown-name text, and then the error is passed to the
        // activity.
        this.showText(null);
        activity.handleDataAccessError(error);
      }

      @Override
      public boolean callOnSuccessFromUiThread() {
        return true;
      }
    };
    final FoodCategoryResolver resolver = FoodCategoryResolver.getInstance(activity, activity.getAppContext().getPreferences());
    resolver.loadFoodPath(activity, callback, categoryId);
  }

  protected void setNoteText(final int noteRowResourceId, final int noteTextViewResourceId, final String comment) {
    // The field is cleared first so that a hidden row holds no stale note.
    final TextView noteView = (TextView) this.findViewById(noteTextViewResourceId);
    noteView.setText("");
    final View row = this.findViewById(noteRowResourceId);
    if (Util.isNullOrEmpty(comment)) {
      row.setVisibility(View.GONE);
    } else {
      row.setVisibility(View.VISIBLE);
      // The note is flattened to one line: each platform line separator becomes a space, and outer
      // whitespace is trimmed. For example, with separator "\n", the text "fresh\nchilled "
      // becomes "fresh chilled".
      noteView.append(comment.replace(lineSeparator, " ").trim());
    }
  }

  /**
   * Setzt den Energiewert.
   * 
   * @param energyEditTextResourceId
   *            Resource-ID des Energie-Eingabefeldes.
   * @param energyTextViewResourceId
   *            Resource-ID des Energie-Einheitstext-Elementes.
   * @param energyValue
   *            Der Energie-Wert.
   */
  protected void setEnergyValue(final int energyEditTextResourceId, final int energyTextViewResourceId, final double energyValue) {
    // Negative energy, which marks a missing value elsewhere, is clamped to 0, so this row is
    // never hidden and shows 0 instead. The stored value is in KCAL and is converted to
    // energyUnit, which onCreateView must have set first.
    final double adjustedRoundedEnergy = Math.max(energyValue, 0d);
    final double convertedEnergy = UnitConverter.convertEnergy(adjustedRoundedEnergy, EnergyUnit.KCAL, energyUnit);
    // One decimal place; the unit text next to the value is the enum's toString.
    final String formattedEnergy = DecimalUtils.format(convertedEnergy, 1, useLocaleDecimals());
    ((TextView)this.findViewById(energyEditTextResourceId)).setText(formattedEnergy);
    ((TextView)this.findViewById(energyTextViewResourceId)).setText(energyUnit.toString());
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final DisplayFoodActivity2 myActivity = getDisplayActivity();
    // Returns no view when there is no live activity, since the preferences and app context used
    // below come from it.
    if ((myActivity == null) || myActivity.isFinishing()) {
      return null;
    }
    devLog("DisplayValuesFragment", "onCreateView");
    final CcnfPreferences prefs = myActivity.getAppContext().getPreferences();
    // These fields must be set before any setter runs, because setEnergyValue and the weight and
    // volume setters read them.
    energyUnit = prefs.getEnergyUnit(myActivity);
    unitSystem = prefs.getUnitSystem(myActivity);
    dateFormat = new ShortDateWithDayOfWeekFormat(myActivity);
    final View rootView = inflater.inflate(getLayoutResId(), container, false);
    // Stores the root so that getFragmentView returns it. onLoadingChanged, setProOnlyValue and
    // setSkaldemanValue do nothing while it is null.
    this.setFragmentView(rootView);
    inflateExtraLayout(inflater);
    final TableLayout nutritionTable = (TableLayout) rootView.findViewById(R.id.nutritionTable);
    // The arranger's calls run in this order: arrange the rows, apply the edition, then hide
    // trailing rows. showFood repeats the last step after the row visibility has changed.
    NutritionLabelArranger.getInstance().arrangeRows(nutritionTable);
    // Edition anwenden.
    final ICcnfAppContext appContext = getDisplayActivity().getAppContext();
    NutritionLabelArranger.getInstance().applyEdition(appContext.getEdition(), nutritionTable);
    NutritionLabelArranger.getInstance().hideTrailingRows(nutritionTable);
    // Oxalsäure-Darstellung konfigurieren.
    final View oxalicAcidRow = rootView.findViewById(R.id.oxalicAcidRow);
    if (null != oxalicAcidRow) {
      // Visibility comes from the preference here. In the FULL edition, setWeightValue later sets
      // this row's visibility again from the value's sign.
      oxalicAcidRow.setVisibility(prefs.isOxalicAcidFeatureEnabled(myActivity) ? View.VISIBLE : View.GONE);
    }
    // Datenquelle:
    final boolean worldSourceVisible = isWorldSourceVisible();
    final TextView foodSourceWorldView = (TextView) rootView.findViewById(R.id.foodSourceWorldView);
    if (null != foodSourceWorldView) {
      // Both source views are italic when shown; showFood evaluates their visibility again after
      // loading.
      if (worldSourceVisible) {
        foodSourceWorldView.setVisibility(View.VISIBLE);
        foodSourceWorldView.setTypeface(null, Typeface.ITALIC);
      } else {
        foodSourceWorldView.setVisibility(View.GONE);
      }
    }
    final TextView foodDatesWorldView = (TextView) rootView.findViewById(R.id.foodDatesWorldView);
    if (null != foodDatesWorldView) {
      if (worldSourceVisible) {
        foodDatesWorldView.setVisibility(View.VISIBLE);
        foodDatesWorldView.setTypeface(null, Typeface.ITALIC);
      } else {
        foodDatesWorldView.setVisibility(View.GONE);
      }
    }
    // The hooks run in a fixed order once all views exist; each of them is empty in this class.
    onViewsInflated();
    onNutritionReady();
    onLayoutReady();
    onFoodViewCreated();
    return rootView;
  }

  /**
   * {@inheritDoc}
   * <p>
   * Meldet den Listener für Einstellungsänderungen ab.
   */
  @Override
  public void onDestroyView() {
    // The preference listener is unregistered here as well as in onStop; without an activity, the
    // unregistration is skipped.
    final AbstractCalneNiaActivity activity = this.getDisplayActivity();
    if (activity != null) {
      final ICcnfAppContext appContext = (ICcnfAppContext) activity.getAppContext();
      appContext.getPreferences().unregisterOnSharedPreferenceChangeListener(activity, this);
    }
    super.onDestroyView();
  }

  @Override
  public void onResume() {
    // Listeners are attached on every resume and removed in onStop, so the fragment reacts to
    // loading, state and preference changes only between those two calls.
    super.onResume();
    DisplayFoodActivity2 activity = getDisplayActivity();
    if (activity != null) {
      activity.addLoadingListener(this);
      activity.addStateListener(this);
      activity.getAppContext().getPreferences().registerOnSharedPreferenceChangeListener(activity, this);
    }
  }

  // implements OnSharedPreferenceChangeListener

  /**
   * {@inheritDoc}
   * <p>
   * Wertet z.B. die Einheiten neu aus.
   */
  @Override
  public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
    final DisplayFoodActivity2 activity = getDisplayActivity();
    if ((activity == null) || activity.isFinishing()) {
      return;
    }
    final CcnfPreferences prefs;
    // A null key is treated like a relevant change. Only the listed keys trigger a reload; any
    // other preference change is ignored.
    if ((key == null) || "unitsystem2".equals(key) || "carbsIncludeFiber".equals(key) || "energyunit".equals(key) || "basalMetabolicRateAlgorithm".equals(key) || "carbUnitBase10".equals(key) || "waterFromLiquidsOnly".equals(key) || "wwPointsSystem".equals(key)
            || "displayPurineValues".equals(key)) {
      // Settings geändert, lade Main-View mit den Settings neu:
      prefs = activity.getAppContext().getPreferences();
      // The units are read again before the redraw so the setters convert with the new values;
      // onLoadingChanged(true) then requests the food again.
      energyUnit = prefs.getEnergyUnit(activity);
      unitSystem = prefs.getUnitSystem(activity);
      this.onLoadingChanged(true);
    }
  }

  @Override
  public void onStop() {
    // Registrierung entfernen:
    final DisplayFoodActivity2 activity = this.getDisplayActivity();
    if (activity != null) {
      // Removal mirrors the registration in onResume.
      activity.removeLoadingListener(this);
      activity.removeStateListener(this);
      activity.getAppContext().getPreferences().unregisterOnSharedPreferenceChangeListener(activity, this);
    }
    super.onStop();
  }

  /**
   * Setzt den Essensnamen.
   * 
   * @param nameEditTextResourceId
   *            Resource-ID des Namensfeldes.
   * @param name
   *            Essensname.
   */
  protected void setFoodName(final int nameEditTextResourceId, final String name) {
    // A null name throws. Otherwise the field is cleared and the name appended, which leaves
    // exactly the name as its text.
    if (name == null) {
      throw new IllegalArgumentException("name was null");
    }
    ((TextView)this.findViewById(nameEditTextResourceId)).setText("");
    ((TextView)this.findViewById(nameEditTextResourceId)).append(name);
  }

  /**
   * Writes the pro placeholder into the Skaldeman field only; the row's visibility is left as it
   * was. Nothing happens without a fragment view.
   */
  protected void setProOnlyValue(final int skaldemanEditTextResId) {
    final View fragmentView = getFragmentView();
    if (null == fragmentView) {
      return;
    }
    TextView tv = (TextView) fragmentView.findViewById(skaldemanEditTextResId);
    tv.setText(R.string.display_value_pro);
  }

  protected void setPurineValue(final int purineRowResourceId, final int purineTextViewResasourceId, final int purineEditTextResasourceId, final int purineUnitSpinnerResasourceId, final double purineValue) {
    final DisplayFoodActivity2 activity = getDisplayActivity();
    if ((activity == null) || activity.isFinishing()) {
      return;
    }
    final CcnfPreferences preferences = activity.getAppContext().getPreferences();
    // isPurine selects both the label, purine or uric acid, and whether the value is converted.
    final boolean isPurine = preferences.isPurine(activity);
    ((TextView) findViewById(purineTextViewResasourceId)).setText(isPurine ? R.string.display_text_purine : R.string.display_text_uricacid);
    final double adjustedPurineValue;
    // Values of 0 or below are not converted, so a negative marker stays negative and hides the
    // row at the end. Positive values are converted to uric acid unless purine display is chosen.
    if ((purineValue <= 0) || isPurine) {
      adjustedPurineValue = purineValue;
    } else {
      adjustedPurineValue = PurineConverter.purineToUricAcid(purineValue);
    }
    final WeightUnit weightUnit = FoodValueIndices.INDEX_PURINE.getDefaultWeightUnit();
    final WeightUnit weightToSet;
    // With unit adjustment on, pickWeightUnit chooses among the units allowed for unitSystem;
    // otherwise the purine index's default unit is used.
    if (activity.getAppContext().getPreferences().isAdjustWeightUnits(activity)) {
      weightToSet = UnitConverter.pickWeightUnit(adjustedPurineValue, weightUnit, WeightUnit.getWeightUnitsForNutrient(unitSystem));
    } else {
      weightToSet = weightUnit;
    }
    final double convertedPurineValue = UnitConverter.convertWeight(adjustedPurineValue, weightUnit, weightToSet);
    final String textToSet = DecimalUtils.format(convertedPurineValue, 1, useLocaleDecimals());
    ((TextView) findViewById(purineEditTextResasourceId)).setText(textToSet);
    ((TextView) findViewById(purineUnitSpinnerResasourceId)).setText(weightToSet.toString());
    // Visibility is decided on the value before unit conversion.
    findViewById(purineRowResourceId).setVisibility(adjustedPurineValue < 0.0 ? View.GONE : View.VISIBLE);
  }

  /**
   * Setzt den Skaldeman-Wert. Bei negativen Werten wird die Zeile ausgeblendet.
   *
   * @param skaldemanRowResId Resource-ID der Skaldeman-Zeile.
   * @param skaldemanEditTextResId Resource-ID des Anzeigefeldes für den Skaldeman-Wert.
   * @param skaldemanValue Skaldeman-Wert.
   */
  protected void setSkaldemanValue(final int skaldemanRowResId, final int skaldemanEditTextResId, final double skaldemanValue) {
    final View fragmentView = this.getFragmentView();
    if (null == fragmentView) {
      return;
    }
    // A negative value hides the row without touching its text.
    if (skaldemanValue < 0) {
      this.findViewById(skaldemanRowResId).setVisibility(View.GONE);
    }
    else {
      // Uses formatClamped with two decimals and a fixed false for locale decimals, unlike the
      // other rows.
      final String formattedValue = DecimalUtils.formatClamped(skaldemanValue, 2, false);
      ((TextView) fragmentView.findViewById(skaldemanEditTextResId)).setText(formattedValue);
      this.findViewById(skaldemanRowResId).setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected boolean supportsAds() {
    return true;
  }

  /**
   * Setzt den Natrium-Wert inklusive Salz.
   * 
   * @param natriumRowResourceId
   *            Resource-ID der Zeile.
   * @param natriumTextViewResasourceId
   *            Resource-ID einer mit der Beschriftung konfigurierbaren Anzeige
   *            für den Wert.
   * @param natriumEditTextResasourceId
   *            Resource-ID einer Anzeige für den Wert.
   * @param natriumUnitSpinnerResasourceId
   *            Resource-ID der Anzeige der verwendeten Einheit.
   * @param natriumValue
   *            Natrium-Wert.
   * @param gramUnit
   *            Passende Basis-Gewichtseinheit des Natriums.
   * @return {@link WeightUnit}, the unit used for this value.
   */
  protected WeightUnit setNatriumValue(final int natriumRowResourceId, final int natriumTextViewResasourceId, final int natriumEditTextResasourceId, final int natriumUnitSpinnerResasourceId, final double natriumValue, final WeightUnit gramUnit) {
    // A null base unit throws. A missing or finishing activity makes the method return GRAM
    // without touching the views.
    if (gramUnit == null) {
      throw new IllegalArgumentException("weightUnit was null");
    }
    final DisplayFoodActivity2 activity = getDisplayActivity();
    if ((activity == null) || activity.isFinishing()) {
      return WeightUnit.GRAM;
    }
    // The salt preference decides the label, the value and the fallback unit. The label is looked
    // up by the fixed id R.id.natriumLabel and may be absent.
    final boolean salt = activity.getAppContext().getPreferences().isSalt(getActivity());
    // Beschriftung Natrium oder Salz:
    final int labelResId = salt ? R.string.display_text_salt : R.string.display_text_natrium;
    final TextView labelView = (TextView)this.findViewById(R.id.natriumLabel);
    if (labelView != null) {
      labelView.setText(labelResId);
    }
    final double adjustedNatrium;
    if (salt) {
      // Sodium is converted to salt with SaltConverter before the unit is chosen.
      adjustedNatrium = SaltConverter.sodiumToSalt(natriumValue);
    } else {
      adjustedNatrium = natriumValue;
    }
    final WeightUnit weightToSet;
    // There are three unit choices. With adjustment on, pickWeightUnit picks one; otherwise salt
    // is shown in GRAM and sodium in gramUnit. The returned unit is the one displayed.
    if (activity.getAppContext().getPreferences().isAdjustWeightUnits(getActivity())) {
      weightToSet = UnitConverter.pickWeightUnit(adjustedNatrium, gramUnit, WeightUnit.getWeightUnitsForNutrient(unitSystem));
    } else if (salt) {
      weightToSet = WeightUnit.GRAM;
    } else {
      weightToSet = gramUnit;
    }
    // The conversion always starts from gramUnit, for the salt value too.
    final double convertedNatrium = UnitConverter.convertWeight(adjustedNatrium, gramUnit, weightToSet);
    final String textToSet = DecimalUtils.format(convertedNatrium, 1, useLocaleDecimals());
    ((TextView)this.findViewById(natriumEditTextResasourceId)).setText(textToSet);
    ((TextView)this.findViewById(natriumUnitSpinnerResasourceId)).setText(weightToSet.toString());
    // Visibility follows the value after the salt conversion.
    this.findViewById(natriumRowResourceId).setVisibility(adjustedNatrium < 0.0 ? View.GONE : View.VISIBLE);
    return weightToSet;
  }

  /**
   * Setzt den Wasser-Wert.
   * 
   * @param waterRowResourceId
   *            Resource-ID der Zeile.
   * @param waterEditTextResasourceId
   *            Resource-ID einer Anzeige für den Wert.
   * @param waterUnitSpinnerResasourceId
   *            Resource-ID der Anzeige der verwendeten Einheit.
   * @param waterValue
   *            Wasser-Wert.
   * @param waterVolumeUnit
   *            Passende Basis-Volumeneinheit des Wassers.
   */
  protected void setWaterValue(final int waterRowResourceId, final int waterEditTextResasourceId, final int waterUnitSpinnerResasourceId, final double waterValue, final VolumeUnit waterVolumeUnit) {
    // Works like setWeightValue, but for volumes; a null unit throws, and a missing or finishing
    // activity returns without changes.
    if (waterVolumeUnit == null) {
      throw new IllegalArgumentException("volumeUnit was null");
    }
    final DisplayFoodActivity2 activity = getDisplayActivity();
    if ((activity == null) || activity.isFinishing()) {
      return;
    }
    final VolumeUnit volumeToSet;
    // The weight-unit adjustment preference also governs volume units; the candidate units come
    // from VolumeUnit for unitSystem.
    if (activity.getAppContext().getPreferences().isAdjustWeightUnits(getActivity())) {
      volumeToSet = UnitConverter.pickVolumeUnit(waterValue, waterVolumeUnit, VolumeUnit.getVolumeUnitsForNutrient(unitSystem));
    } else {
      volumeToSet = waterVolumeUnit;
    }
    final double convertedWaterValue = UnitConverter.convertVolume(waterValue, waterVolumeUnit, volumeToSet);
    final String textToSet = DecimalUtils.format(convertedWaterValue, 1, useLocaleDecimals());
    ((TextView)this.findViewById(waterEditTextResasourceId)).setText(textToSet);
    ((TextView)this.findViewById(waterUnitSpinnerResasourceId)).setText(volumeToSet.toString());
    // Visibility uses the raw water value, so a negative value hides the row.
    this.findViewById(waterRowResourceId).setVisibility(waterValue < 0.0 ? View.GONE : View.VISIBLE);
  }

  /**
   * Belegt eine Zeile mit einem Gewichtswert.
   * 
   * @param nutrientRowResourceId
   *            Resource-ID der Zeile.
   * @param nutrientEditTextResourceId
   *            Resource-ID des Text-Edit-Feldes mit dem Wert.
   * @param nutrientUnitSpinnerResourceId
   *            Resource-ID des Unit-Spinners, mit dem physikalischen Einheitssuffix.
   * @param nutrientValue
   *            Anzuzeigender Wert.
   * @param baseWeightUnit
   *            Basis-Einheit, z,B. Gramm.
   * @return {@link WeightUnit}, die verwendete Einheit.
   */
  protected WeightUnit setWeightValue(final int nutrientRowResourceId, final int nutrientEditTextResourceId, final int nutrientUnitSpinnerResourceId, final double nutrientValue, final WeightUnit baseWeightUnit) {
    // Shared path for most nutrient rows: choose the unit, convert from baseWeightUnit, format
    // with one decimal, set the value and unit texts, then show or hide the row by the value's
    // sign.
    if (baseWeightUnit == null) {
      throw new IllegalArgumentException("weightUnit was null");
    }
    final DisplayFoodActivity2 activity = getDisplayActivity();
    if ((activity == null) || activity.isFinishing()) {
      // GRAM is returned without touching any view, so callers such as the fructose row then
      // receive GRAM.
      return WeightUnit.GRAM;
    }
    final WeightUnit weightToSet;
    if (activity.getAppContext().getPreferences().isAdjustWeightUnits(getActivity())) {
      // The chosen unit depends on the value, as judged by pickWeightUnit, and on the units
      // available for unitSystem.
      weightToSet = UnitConverter.pickWeightUnit(nutrientValue, baseWeightUnit, WeightUnit.getWeightUnitsForNutrient(unitSystem));
    } else {
      weightToSet = baseWeightUnit;
    }
    final double convertedNutrientValue = UnitConverter.convertWeight(nutrientValue, baseWeightUnit, weightToSet);
    final String textToSet = DecimalUtils.format(convertedNutrientValue, 1, useLocaleDecimals());
    ((TextView)this.findViewById(nutrientEditTextResourceId)).setText(textToSet);
    ((TextView)this.findViewById(nutrientUnitSpinnerResourceId)).setText(weightToSet.toString());
    // Visibility is decided on the unconverted value; a negative value means the nutrient is
    // missing.
    this.findViewById(nutrientRowResourceId).setVisibility(nutrientValue < 0.0 ? View.GONE : View.VISIBLE);
    return weightToSet;
  }

  /**
   * Belegt eine Zeile mit einem Gewichtswert in einer vorgegebenen Einheit.
   * 
   * @param nutrientRowResourceId
   *            Resource-ID der Zeile.
   * @param nutrientEditTextResourceId
   *            Resource-ID des Text-Edit-Feldes mit dem Wert.
   * @param nutrientUnitSpinnerResourceId
   *            Resource-ID des Unit-Spinners, mit dem physikalischen Einheitssuffix.
   * @param nutrientValue
   *            Anzuzeigender Wert.
   * @param baseWeightUnit
   *            Basis-Einheit, z,B. Gramm.
   * @param displayWeightUnit
   *            Die angezeigte Einheit.
   * @return {@link WeightUnit}, die angezeigte Einheit.
   */
  protected WeightUnit setWeightValueInUnit(final int nutrientRowResourceId, final int nutrientEditTextResourceId, final int nutrientUnitSpinnerResourceId, final double nutrientValue, final WeightUnit baseWeightUnit, final WeightUnit displayWeightUnit) {
    if (baseWeightUnit == null) {
      throw new IllegalArgumentException("weightUnit was null");
    }
    if (displayWeightUnit == null) {
      throw new IllegalArgumentException("displayWeightUnit was null");
    }
    // There is no unit choice and no activity check: the value is converted straight into
    // displayWeightUnit. The fructose row, for example, is shown in whatever unit the sugar row
    // picked.
    final double convertedNutrientValue = UnitConverter.convertWeight(nutrientValue, baseWeightUnit, displayWeightUnit);
    final String textToSet = DecimalUtils.format(convertedNutrientValue, 1, useLocaleDecimals());
    ((TextView)this.findViewById(nutrientEditTextResourceId)).setText(textToSet);
    ((TextView)this.findViewById(nutrientUnitSpinnerResourceId)).setText(displayWeightUnit.toString());
    this.findViewById(nutrientRowResourceId).setVisibility(nutrientValue < 0.0 ? View.GONE : View.VISIBLE);
    return displayWeightUnit;
  }

  /**
   * Overridable alias of setWeightValue; showFood uses it for most nutrient rows.
   */
  protected WeightUnit setWeightRowValue(final int weightRowResourceId, final int weightEditTextResasourceId, final int weightUnitSpinnerResasourceId, final double weightValue, final WeightUnit weightUnit) {
    return setWeightValue(weightRowResourceId, weightEditTextResasourceId, weightUnitSpinnerResasourceId, weightValue, weightUnit);
  }

  /**
   * Setzt den Weight-Watchers-Punkt-Wert.
   * 
   * @param wwPointsRowResourceId
   *            Resource-ID der Weight-Watchers-Punkte-Zeile.
   * @param wwpointsEditTextResasourceId
   *            Resource-ID einer Anzeige für den Wert.
   * @param wwPointsValue
   *            Weight-Watchers-Punkt-Wert, oder negativer Wert zum Ausblenden.
   * @param hasWwPointExceptions
   *            Gibt an, ob das Lebensmittel eine Punkte-Ausnahme ist; dann wird 0 angezeigt.
   */
  protected void setWwPointsValue(final int wwPointsRowResourceId, final int wwpointsEditTextResasourceId, final double wwPointsValue,
      final boolean hasWwPointExceptions) {
    // An exception food shows 0 and keeps the row visible; otherwise a negative points value hides
    // the row.
    final double checkedWwPointsValue = hasWwPointExceptions ? 0 : wwPointsValue;
    // One decimal place, with locale decimals following useLocaleDecimals.
    final String textToSet = DecimalUtils.format(checkedWwPointsValue, 1, useLocaleDecimals());
    ((TextView)this.findViewById(wwpointsEditTextResasourceId)).setText(textToSet);
    this.findViewById(wwPointsRowResourceId).setVisibility(checkedWwPointsValue < 0.0 ? View.GONE : View.VISIBLE);
  }
}
