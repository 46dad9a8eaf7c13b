/*
 * Shows a food's nutrient values in editable text fields with unit spinners, then reads them back
 * into a Food object in database units. The display base class drives it: its init hooks fill the
 * spinners and wire listeners, and its setter hooks put values into the fields, converting each to
 * a unit picked from the selectable ones. The adapters built in initViews, initLabels and
 * initHeader must exist before setAmountType, setWaterVolume and setWeightField run, because those
 * setters look up spinner positions in them. writeToFood parses every field separately, writes
 * whatever is valid, fills fixed defaults for values that have no input view, and throws the first
 * problem it met only at the end.
 */
package org.calnenia.ccnf.app.gui.dataedit;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.text.ParseException;
import java.util.List;

import org.calnenia.android.common.ui.FlashHighlightTask;
import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.logic.units.UnitConverter;
import org.calnenia.ccnf.app.logic.units.VolumeUnit;
import org.calnenia.ccnf.app.gui.datadisplay.DisplayFormatter;
import org.calnenia.ccnf.app.gui.datadisplay.DisplayValuesFragment;
import org.calnenia.ccnf.app.io.data.AmountBasis;
import org.calnenia.ccnf.app.io.data.Category;
import org.calnenia.ccnf.app.io.data.Food;
import org.calnenia.ccnf.app.io.data.Level;
import org.calnenia.ccnf.app.io.data.NutrientIndex;
import org.calnenia.ccnf.app.io.data.Tendency;
import org.calnenia.ccnf.app.io.data.WeightUnit;
import org.calnenia.ccnf.app.io.prefs.EnergyUnit;
import org.calnenia.ccnf.app.io.prefs.UnitSystem;
import org.calnenia.ccnf.app.io.database.CcnfDatabase;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Spinner;

/**
 * Registers itself with the hosting EditFoodActivity2 as a FoodChangeListener, so it receives
 * field-change notices and write-back requests for the edited food.
 */
public class EditValuesFragment extends DisplayValuesFragment implements FoodChangeListener {

	/**
	 * Holds the two amount bases offered for selection. It is created in initViews, and
	 * setAmountType needs it to find a spinner position.
	 */
	private ArrayAdapter amountAdapter;

	/**
	 * A single adapter instance is shared by every nutrient unit spinner, so a given position
	 * means the same unit in each of them. It is created in initHeader and read by setWeightField.
	 */
	private ArrayAdapter weightUnitAdapter;

	/**
	 * Backs the water unit spinner. It is created in initLabels and used by setWaterVolume to find
	 * the position of the chosen unit.
	 */
	private ArrayAdapter volumeUnitAdapter;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The base setup runs first; only then is the fragment added to the activity's listeners.
		// The cast fails if the fragment is hosted by any activity other than EditFoodActivity2.
		super.onActivityCreated(savedInstanceState);
		((EditFoodActivity2) getSupportActivity()).addListener(this);
	}

	@Override
	protected final int getLayoutResId() {
		// Replaces the display layout with the edit layout, which holds the edit texts and unit
		// spinners that the methods below look up by id.
		return R.layout.edit_food_fragment;
	}

	@Override
	protected void addExtraViews(final LayoutInflater inflater) {
		// Hide the portion rows
        this.rootView.findViewById(R.id.portionFactorRow).setVisibility(View.GONE);
        this.rootView.findViewById(R.id.portionUnitRow).setVisibility(View.GONE);
	}

	@Override
    protected void initViews() {
	    // fill amount spinner
        final AmountBasis[] amountBases = new AmountBasis[] {AmountBasis.GRAMS, AmountBasis.MILLILITERS};
        this.amountAdapter = new ArrayAdapter(getSupportActivity(), android.R.layout.simple_spinner_item,
                amountBases);
        this.amountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner amountBasisSpinner = (Spinner) this.rootView.findViewById(R.id.amountSpinner);
        amountBasisSpinner.setAdapter(this.amountAdapter);
    }

	@Override
	protected final void initLabels() {
		// fill volumeUnit spinner
		final UnitSystem settings = this.unitSystem;
		// The order of this array fixes the spinner positions that setWaterVolume looks up through
		// getPosition.
		final VolumeUnit[] volumeUnits = VolumeUnit.getSelectableUnits();
		this.volumeUnitAdapter = new ArrayAdapter(getSupportActivity(), android.R.layout.simple_spinner_item, volumeUnits);
		this.volumeUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final Spinner waterUnitSpinner = (Spinner) this.rootView.findViewById(R.id.waterUnitSpinner);
		waterUnitSpinner.setAdapter(this.volumeUnitAdapter);
	}

	@Override
	protected final void initHeader() {
	    // fill weightUnit spinner
        final UnitSystem settings = this.unitSystem;
        // The selectable weight units are shared by all nutrient spinners below, so chooseUnit in
        // setWeightField always picks from this same set.
        final WeightUnit[] weightUnits = WeightUnit.getSelectableUnits();
        this.weightUnitAdapter = new ArrayAdapter(getSupportActivity(), android.R.layout.simple_spinner_item, weightUnits);
        this.weightUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner) this.rootView.findViewById(R.id.carbUnitSpinner)).setAdapter(this.weightUnitAdapter);
        ((Spinner) this.rootView.findViewById(R.id.fiberUnitSpinner)).setAdapter(this.weightUnitAdapter);
        ((Spinner) this.rootView.findViewById(R.id.sugarUnitSpinner)).setAdapter(this.weightUnitAdapter);
        ((Spinner) this.rootView.findViewById(R.id.proteinUnitSpinner)).setAdapter(this.weightUnitAdapter);
        ((Spinner) this.rootView.findViewById(R.id.cholesterolUnitSpinner)).setAdapter(this.weightUnitAdapter);
        ((Spinner) this.rootView.findViewById(R.id.fatUnitSpinner)).setAdapter(this.weightUnitAdapter);
        ((Spinner) this.rootView.findViewById(R.id.sfaUnitSpinner)).setAdapter(this.weightUnitAdapter);
        ((Spinner) this.rootView.findViewById(R.id.mufaUnitSpinner)).setAdapter(this.weightUnitAdapter);
        ((Spinner) this.rootView.findViewById(R.id.unsatFatUnitSpinner)).setAdapter(this.weightUnitAdapter);
        ((Spinner) this.rootView.findViewById(R.id.natriumUnitSpinner)).setAdapter(this.weightUnitAdapter);
        ((Spinner) this.rootView.findViewById(R.id.potassiumUnitSpinner)).setAdapter(this.weightUnitAdapter);
        ((Spinner) this.rootView.findViewById(R.id.magnesiumUnitSpinner)).setAdapter(this.weightUnitAdapter);
        ((Spinner) this.rootView.findViewById(R.id.calciumUnitSpinner)).setAdapter(this.weightUnitAdapter);
        ((Spinner) this.rootView.findViewById(R.id.ironUnitSpinner)).setAdapter(this.weightUnitAdapter);
        ((Spinner) this.rootView.findViewById(R.id.iodineUnitSpinner)).setAdapter(this.weightUnitAdapter);
        ((Spinner) this.rootView.findViewById(R.id.zincUnitSpinner)).setAdapter(this.weightUnitAdapter);
        ((Spinner) this.rootView.findViewById(R.id.vitaminAUnitSpinner)).setAdapter(this.weightUnitAdapter);
        ((Spinner) this.rootView.findViewById(R.id.vitaminEUnitSpinner)).setAdapter(this.weightUnitAdapter);
        ((Spinner) this.rootView.findViewById(R.id.folicAcidUnitSpinner)).setAdapter(this.weightUnitAdapter);
        ((Spinner) this.rootView.findViewById(R.id.vitaminB1UnitSpinner)).setAdapter(this.weightUnitAdapter);
        ((Spinner) this.rootView.findViewById(R.id.vitaminB2UnitSpinner)).setAdapter(this.weightUnitAdapter);
        ((Spinner) this.rootView.findViewById(R.id.vitaminB6UnitSpinner)).setAdapter(this.weightUnitAdapter);
        ((Spinner) this.rootView.findViewById(R.id.vitaminCUnitSpinner)).setAdapter(this.weightUnitAdapter);
	}

	@Override
    protected final void initSpinners() {
        // The category is chosen through a button with its own click listener rather than through
        // a real spinner; showFoodName writes the category name onto this button.
        final Button categoryButton = (Button) this.rootView.findViewById(R.id.categorySpinner);
        categoryButton.setOnClickListener(new CategoryButtonClickListener(this));
    }

	@Override
    protected void initListeners() {
	    ((Spinner) this.rootView.findViewById(R.id.amountSpinner)).setOnItemSelectedListener(
	            new AmountTypeSelectedListener(this));
	}
	
    @Override
    protected final boolean useCompactNumbers() {
        return true;
    }

    @Override
    protected final void showFoodName(final long foodCategoryId) {
        // With no database available, the category button keeps its previous text.
        final CcnfDatabase database = ((EditFoodActivity2) getSupportActivity()).getDatabase();
        if (database != null) {
            // An unknown category id yields no category, and the button text is then left
            // unchanged.
            final Category category = database.getCategory(foodCategoryId);
            if (category != null) {
                ((Button) this.rootView.findViewById(R.id.categorySpinner)).setText(category.getName());
            }
        }
    }

    @Override
    protected void setAmountType(final AmountBasis amountBasis) {
        if (amountBasis == null) {
            throw new IllegalArgumentException("amountType was null");
        }
        // The position is found through the adapter, so only the two bases added in initViews can
        // be selected.
        final int positionWeight = this.amountAdapter.getPosition(amountBasis);
        ((Spinner) this.rootView.findViewById(R.id.amountSpinner)).setSelection(positionWeight);
        final View rootView = this.rootView.findViewById(R.id.mainLayout);
        // Flashes the main layout so the user sees that the value changed.
        new FlashHighlightTask().execute(rootView);
    }

    @Override
    protected final void setEnergy(final double energyKcal) {
        // A negative value marks unknown energy and gives an empty field; otherwise the stored
        // kcal value is converted into the unit the user prefers before formatting.
        final String energyString = (energyKcal < 0.0) ? "" : DisplayFormatter.format(UnitConverter.convert(energyKcal,
                EnergyUnit.KCAL, this.energyUnit));
        ((TextView) this.rootView.findViewById(R.id.energyEditText)).setText(energyString);
        ((TextView) this.rootView.findViewById(R.id.energyTextView)).setText(this.energyUnit.toString());
    }

    @Override
    protected final void setWaterVolume(final double waterMilliliters, final VolumeUnit volumeUnit) {
        if (volumeUnit == null) {
            throw new IllegalArgumentException("volumeUnit was null");
        }
        final UnitSystem settings = this.unitSystem;
        // The display unit is chosen from the selectable units for this value, and it is chosen
        // even for a negative value, so the spinner is set even when the field stays empty.
        final VolumeUnit desiredVolumeUnit = UnitConverter.chooseUnit(waterMilliliters, volumeUnit, VolumeUnit.getSelectableUnits());
        // A negative amount, for example -1.0, leaves the field empty; otherwise the value is
        // converted from its stored unit into the chosen unit and formatted.
        final String waterString = (waterMilliliters < 0.0) ? "" : DisplayFormatter.format(UnitConverter.convert(waterMilliliters, volumeUnit, desiredVolumeUnit), 1, true);
        ((TextView) this.rootView.findViewById(R.id.waterEditText)).setText(waterString);
        // The chosen unit comes from the same array that backs the adapter, so its position can be
        // found.
        final int positionWeight = this.volumeUnitAdapter.getPosition(desiredVolumeUnit);
        ((Spinner) this.rootView.findViewById(R.id.waterUnitSpinner)).setSelection(positionWeight);
        final View rootView = this.rootView.findViewById(R.id.mainLayout);
        new FlashHighlightTask().execute(rootView);
    }

    @Override
    protected final void setWeightField(final int labelViewId, final int editTextId, final int
            unitSpinnerId, final double weightMicrograms, final WeightUnit weightUnit) {
        if (weightUnit == null) {
            throw new IllegalArgumentException("weightUnit was null");
        }
        final UnitSystem settings = this.unitSystem;
        // Picks a readable unit among the selectable weight units. The spinner given by
        // unitSpinnerId is then set to it, so getWeightAmount later converts back from the same
        // unit.
        final WeightUnit desiredWeightUnit = UnitConverter.chooseUnit(weightMicrograms, weightUnit, WeightUnit.getSelectableUnits());
        // A negative weight, for example -1.0, leaves the field empty; any other weight is
        // converted into the chosen unit before formatting.
        final String weightString = (weightMicrograms < 0.0) ? "" : DisplayFormatter.format(UnitConverter.convert(weightMicrograms, weightUnit, desiredWeightUnit), 1, true);
        ((TextView) this.rootView.findViewById(editTextId)).setText(weightString);
        final int positionWeight = this.weightUnitAdapter.getPosition(desiredWeightUnit);
        ((Spinner) this.rootView.findViewById(unitSpinnerId)).setSelection(positionWeight);
        final View rootView = this.rootView.findViewById(R.id.mainLayout);
        new FlashHighlightTask().execute(rootView);
    }

    @Override
    protected final void setBeValue(final double be) {
    }

    @Override
    protected final void setWwPointsValue(final double wwPoints) {
    }
    
    // FoodChangeListener
    
	@Override
	public void onFieldsChanged(final List modifiedFields) {
		// nothing to do here
	}

	@Override
	public void writeToFood(final Food food) {
		if (food == null) {
			throw new IllegalArgumentException("food was null");
		}
		// the own view values must be converted to the database
		// values as defined in the origin food
		final IllegalStateException possibleException;
		// Without a database nothing is written and no exception is raised, so the food stays
		// unchanged.
		if (((EditFoodActivity2) getSupportActivity()).getDatabase() != null) {
			// Each field is read in its own try block, so a bad field does not stop the fields
			// after it from being written. Only the first problem is kept, in the order name,
			// category, amount type, energy, water and then the nutrients. For example, if the
			// name is empty and the fat text is bad, every other field is still set, fat is left
			// as it was, and the name error is thrown.
			IllegalStateException firstProblem = null;
			try {
				food.setName(getFoodName());
			} catch (final IllegalStateException e) {
				firstProblem = e;
			}
			try {
				// The category is checked on the food's stored id, not on a view, so it must
				// already have been put into the food before this call.
				validateCategory(food.getCategoryId());
			} catch (final IllegalStateException e) {
				if (firstProblem == null) {
					firstProblem = e;
				}
			}
			try {
				food.setAmountType(getAmountType());
			} catch (final IllegalStateException e) {
				if (firstProblem == null) {
					firstProblem = e;
				}
			}
			try {
				double energyKcal = getEnergy();
				// An empty energy field gives -1 from parseAmount. Energy is required, so that
				// case is turned into an error, whereas other nutrients accept -1 as a missing
				// value.
				if (energyKcal < 0.0) {
					throw new IllegalStateException(
							getString(R.string.edit_error_energy));
				}
				food.setValue(NutrientIndex.INDEX_ENERGY,
						energyKcal);
			} catch (final IllegalStateException e) {
				if (firstProblem == null) {
					firstProblem = e;
				}
			}
			try {
				// Water is stored in milliliters, whatever unit the user picked in the spinner.
				food.setValue(NutrientIndex.INDEX_WATER,
						getWaterAmount(VolumeUnit.MILLILITER));
			} catch (final IllegalStateException e) {
				if (firstProblem == null) {
					firstProblem = e;
				}
			}
			try {
				// Each nutrient is converted from its spinner's unit into the unit its
				// NutrientIndex stores, and the label resource names the field in any error
				// message.
				food.setValue(NutrientIndex.INDEX_CARB,
						getWeightAmount(R.id.carbEditText,
								R.id.carbUnitSpinner, NutrientIndex.INDEX_CARB.getUnit(),
								R.string.display_text_carb));
			} catch (final IllegalStateException e) {
				if (firstProblem == null) {
					firstProblem = e;
				}
			}
			try {
				food.setValue(NutrientIndex.INDEX_FIBER,
						getWeightAmount(R.id.fiberEditText,
								R.id.fiberUnitSpinner, NutrientIndex.INDEX_FIBER.getUnit(),
								R.string.display_text_fiber));
			} catch (final IllegalStateException e) {
				if (firstProblem == null) {
					firstProblem = e;
				}
			}
			try {
				food.setValue(NutrientIndex.INDEX_SUGAR,
						getWeightAmount(R.id.sugarEditText,
								R.id.sugarUnitSpinner, NutrientIndex.INDEX_SUGAR.getUnit(),
								R.string.display_text_sugar));
			} catch (final IllegalStateException e) {
				if (firstProblem == null) {
					firstProblem = e;
				}
			}
			try {
				food.setValue(NutrientIndex.INDEX_PROTEIN,
						getWeightAmount(R.id.proteinEditText,
								R.id.proteinUnitSpinner, NutrientIndex.INDEX_PROTEIN
										.getUnit(), R.string.display_text_protein));
			} catch (final IllegalStateException e) {
				if (firstProblem == null) {
					firstProblem = e;
				}
			}
			try {
				food.setValue(NutrientIndex.INDEX_CHOLESTEROL,
						getWeightAmount(R.id.cholesterolEditText,
								R.id.cholesterolUnitSpinner,
								NutrientIndex.INDEX_CHOLESTEROL.getUnit(), R.string.display_text_cholesterol));
			} catch (final IllegalStateException e) {
				if (firstProblem == null) {
					firstProblem = e;
				}
			}
			try {
				food.setValue(NutrientIndex.INDEX_FAT,
						getWeightAmount(R.id.fatEditText,
								R.id.fatUnitSpinner, NutrientIndex.INDEX_FAT.getUnit(),
								R.string.display_text_fat));
			} catch (final IllegalStateException e) {
				if (firstProblem == null) {
					firstProblem = e;
				}
			}
			try {
				food.setValue(NutrientIndex.INDEX_SFA,
						getWeightAmount(R.id.sfaEditText,
								R.id.sfaUnitSpinner, NutrientIndex.INDEX_SFA.getUnit(),
								R.string.display_text_sfa));
			} catch (final IllegalStateException e) {
				if (firstProblem == null) {
					firstProblem = e;
				}
			}
			try {
				food.setValue(NutrientIndex.INDEX_MUFA,
						getWeightAmount(R.id.mufaEditText,
								R.id.mufaUnitSpinner, NutrientIndex.INDEX_MUFA
										.getUnit(), R.string.display_text_mufa));
			} catch (final IllegalStateException e) {
				if (firstProblem == null) {
					firstProblem = e;
				}
			}
			try {
				// The PUFA value is read from the fields whose ids use the unsatFat name.
				food.setValue(NutrientIndex.INDEX_PUFA,
						getWeightAmount(R.id.unsatFatEditText,
								R.id.unsatFatUnitSpinner, NutrientIndex.INDEX_PUFA
										.getUnit(), R.string.display_text_unsatfat));
			} catch (final IllegalStateException e) {
				if (firstProblem == null) {
					firstProblem = e;
				}
			}
			try {
				food.setValue(NutrientIndex.INDEX_NATRIUM,
						getWeightAmount(R.id.natriumEditText,
								R.id.natriumUnitSpinner, NutrientIndex.INDEX_NATRIUM
										.getUnit(), R.string.display_text_natrium));
			} catch (final IllegalStateException e) {
				if (firstProblem == null) {
					firstProblem = e;
				}
			}
			try {
				food.setValue(NutrientIndex.INDEX_POTASSIUM,
						getWeightAmount(R.id.potassiumEditText,
								R.id.potassiumUnitSpinner,
								NutrientIndex.INDEX_POTASSIUM.getUnit(),
								R.string.display_text_potassium));
			} catch (final IllegalStateException e) {
				if (firstProblem == null) {
					firstProblem = e;
				}
			}
			try {
				food.setValue(NutrientIndex.INDEX_MAGNESIUM,
						getWeightAmount(R.id.magnesiumEditText,
								R.id.magnesiumUnitSpinner,
								NutrientIndex.INDEX_MAGNESIUM.getUnit(),
								R.string.display_text_magnesium));
			} catch (final IllegalStateException e) {
				if (firstProblem == null) {
					firstProblem = e;
				}
			}
			try {
				food.setValue(NutrientIndex.INDEX_CALCIUM,
						getWeightAmount(R.id.calciumEditText,
								R.id.calciumUnitSpinner, NutrientIndex.INDEX_CALCIUM
										.getUnit(), R.string.display_text_calcium));
			} catch (final IllegalStateException e) {
				if (firstProblem == null) {
					firstProblem = e;
				}
			}
			try {
				food.setValue(NutrientIndex.INDEX_IRON,
						getWeightAmount(R.id.ironEditText,
								R.id.ironUnitSpinner, NutrientIndex.INDEX_IRON.getUnit(),
								R.string.display_text_iron));
			} catch (final IllegalStateException e) {
				if (firstProblem == null) {
					firstProblem = e;
				}
			}
			try {
				food.setValue(NutrientIndex.INDEX_IODINE,
						getWeightAmount(R.id.iodineEditText,
								R.id.iodineUnitSpinner, NutrientIndex.INDEX_IODINE
										.getUnit(), R.string.display_text_iodine));
			} catch (final IllegalStateException e) {
				if (firstProblem == null) {
					firstProblem = e;
				}
			}
			try {
				food.setValue(NutrientIndex.INDEX_ZINC,
						getWeightAmount(R.id.zincEditText,
								R.id.zincUnitSpinner, NutrientIndex.INDEX_ZINC.getUnit(),
								R.string.display_text_zinc));
			} catch (final IllegalStateException e) {
				if (firstProblem == null) {
					firstProblem = e;
				}
			}
			try {
				food.setValue(NutrientIndex.INDEX_VITAMIN_A,
						getWeightAmount(R.id.vitaminAEditText,
								R.id.vitaminAUnitSpinner,
								NutrientIndex.INDEX_VITAMIN_A.getUnit(),
								R.string.display_text_vitamin_a));
			} catch (final IllegalStateException e) {
				if (firstProblem == null) {
					firstProblem = e;
				}
			}
			try {
				food.setValue(NutrientIndex.INDEX_VITAMIN_E,
						getWeightAmount(R.id.vitaminEEditText,
								R.id.vitaminEUnitSpinner,
								NutrientIndex.INDEX_VITAMIN_E.getUnit(),
								R.string.display_text_vitamin_e));
			} catch (final IllegalStateException e) {
				if (firstProblem == null) {
					firstProblem = e;
				}
			}
			try {
				food.setValue(NutrientIndex.INDEX_FOLIC_ACID,
						getWeightAmount(R.id.folicAcidEditText,
								R.id.folicAcidUnitSpinner,
								NutrientIndex.INDEX_FOLIC_ACID.getUnit(),
								R.string.display_text_folic_acid));
			} catch (final IllegalStateException e) {
				if (firstProblem == null) {
					firstProblem = e;
				}
			}
			try {
				food.setValue(NutrientIndex.INDEX_VITAMIN_B1,
						getWeightAmount(R.id.vitaminB1EditText,
								R.id.vitaminB1UnitSpinner,
								NutrientIndex.INDEX_VITAMIN_B1.getUnit(),
								R.string.display_text_vitamin_b1));
			} catch (final IllegalStateException e) {
				if (firstProblem == null) {
					firstProblem = e;
				}
			}
			try {
				food.setValue(NutrientIndex.INDEX_VITAMIN_B2,
						getWeightAmount(R.id.vitaminB2EditText,
								R.id.vitaminB2UnitSpinner,
								NutrientIndex.INDEX_VITAMIN_B2.getUnit(),
								R.string.display_text_vitamin_b2));
			} catch (final IllegalStateException e) {
				if (firstProblem == null) {
					firstProblem = e;
				}
			}
			try {
				food.setValue(NutrientIndex.INDEX_VITAMIN_B6,
						getWeightAmount(R.id.vitaminB6EditText,
								R.id.vitaminB6UnitSpinner,
								NutrientIndex.INDEX_VITAMIN_B6.getUnit(),
								R.string.display_text_vitamin_b6));
			} catch (final IllegalStateException e) {
				if (firstProblem == null) {
					firstProblem = e;
				}
			}			
			try {
                food.setValue(NutrientIndex.INDEX_VITAMIN_C,
                        getWeightAmount(R.id.vitaminCEditText,
                                R.id.vitaminCUnitSpinner,
                                NutrientIndex.INDEX_VITAMIN_C.getUnit(),
                                R.string.display_text_vitamin_c));
            } catch (final IllegalStateException e) {
                if (firstProblem == null) {
                    firstProblem = e;
                }
            }
			// set default values for the fields without input views
			food.setLevel(Level.LOW);
			food.setTendency(Tendency.NEUTRAL);
			food.setValue(NutrientIndex.INDEX_VITAMIN_B12, -1.0);
			food.setValue(NutrientIndex.INDEX_VITAMIN_B3, -1.0);
			food.setValue(NutrientIndex.INDEX_ALCOHOL, -1.0);
			// The defaults above are set even when a problem was recorded, so a caller that
			// catches the exception holds a partly updated food.
			possibleException = firstProblem;
		} else {
			possibleException = null;
		}
		// The error is thrown only after every field has been processed.
		if (possibleException != null) {
			throw possibleException;
		}
	}
	
	protected final String getFoodName() {
		// The text is taken as entered, without trimming, so only a completely empty field is
		// rejected.
		final String foodNameTrim = ((EditText) this.rootView
				.findViewById(R.id.nameEditText)).getText().toString();
		if (foodNameTrim.length() > 0) {
			return foodNameTrim;
		} else {
			throw new IllegalStateException(
					getString(R.string.edit_error_name));
		}
	}

	protected final void validateCategory(final long foodCategoryId) {
		// Ids of zero or below mean that no category has been chosen.
		if (foodCategoryId > 0) {
			return;
		} else {
			throw new IllegalStateException(
					getString(R.string.edit_error_category));
		}
	}

	protected AmountBasis getAmountType() {
	    // get entered amount weight 
        final Spinner amountTypeSpinner = (Spinner) this.rootView.findViewById(
                R.id.amountSpinner);
        // The selected item is null when the spinner has no selection, and that case gives the
        // amount-type error.
        final AmountBasis amountType = (AmountBasis) amountTypeSpinner.getSelectedItem();
        if (amountType != null) {
            return amountType;
        } else {
            throw new IllegalStateException(
                    getString(R.string.edit_error_amounttype));
        }
	}
	
	/**
	 * Parses one numeric field. An empty or whitespace-only field returns -1.0 to mean no value,
	 * and zero or any positive number is returned as parsed. Unparsable or negative text throws
	 * IllegalStateException with the field label and the error text joined by a space. For
	 * example, "" gives -1.0, "0" gives 0.0, and "-3" throws.
	 */
	protected final double parseAmount(final int editToID, final int labelID,
			final int errorUnitID) {
		final EditText editText = (EditText) this.rootView.findViewById(editToID);
		final String textTrim = editText.getText().toString().trim();
		if (textTrim.length() > 0) {
			double value;
			try {
				// NumberParser reports bad text with ParseException, which is turned into
				// IllegalStateException so writeToFood's catch blocks collect it like every other
				// problem.
				value = NumberParser.parse(textTrim);
			} catch (final ParseException e) {
				throw new IllegalStateException(getString(labelID) + " "
						+ getString(errorUnitID));
			}
			if (!(value < 0.0)) {
				return value;
			} else {
				throw new IllegalStateException(getString(labelID) + " "
						+ getString(errorUnitID));
			}
		} else {
			return -1.0;
		}
	}
	
	protected final double getEnergy() {
		// The field holds energy in the user's energy unit and is converted back to kcal. A result
		// of -1.0 is passed on unconverted so the caller can tell that the field was empty.
		double energyKcal = parseAmount(R.id.energyEditText,
				R.string.display_text_energy, R.string.edit_error_double);
		if (!(energyKcal < 0.0)) {
			return UnitConverter.convert(energyKcal, this.energyUnit,
					EnergyUnit.KCAL);
		} else {
			return energyKcal;
		}
	}
	
	protected final double getWaterAmount(final VolumeUnit destiUnit) {
		if (destiUnit == null) {
			throw new IllegalArgumentException("destiUnit was null");
		}
		// A negative result can only be the -1.0 empty marker, because parseAmount throws for
		// negative input. It is returned without conversion.
		final double value = parseAmount(R.id.waterEditText,
				R.string.display_text_water, R.string.edit_error_double);
		if (!(value < 0.0)) {
			// The unit comes from the spinner that setWaterVolume set, so a value shown in liters
			// is read back as liters before it is converted to destiUnit.
			final VolumeUnit volumeUnit = (VolumeUnit) ((Spinner) this.rootView
					.findViewById(R.id.waterUnitSpinner))
					.getSelectedItem();
			if (volumeUnit != null) {
				return UnitConverter.convert(value, volumeUnit, destiUnit);
			} else {
				throw new IllegalStateException(
						getString(R.string.display_text_water) + " "
								+ getString(R.string.edit_error_volume_unit));
			}
		} else {
			return value;
		}
	}
	
	/**
	 * The argument pointsViewId is the label string resource, used only to name the field in error
	 * messages. The value is converted from the unit selected in valueUnitId into unitDest.
	 */
	protected final double getWeightAmount(final int editFieldID,
			final int valueUnitId, final WeightUnit unitDest,
			final int pointsViewId) {
		if (unitDest == null) {
			throw new IllegalArgumentException("destiUnit was null");
		}
		final double value = parseAmount(editFieldID, pointsViewId,
				R.string.edit_error_weight);
		if (!(value < 0.0)) {
			// Each nutrient has its own unit spinner, but all share one adapter, so the selected
			// item is always a WeightUnit from the selectable set.
			final WeightUnit weightUnit = (WeightUnit) ((Spinner) this.rootView
					.findViewById(valueUnitId))
					.getSelectedItem();
			if (weightUnit != null) {
				return UnitConverter.convert(value, weightUnit, unitDest);
			} else {
				// The error names the field by its label, followed by the unit error text.
				throw new IllegalStateException(getString(pointsViewId) + " "
						+ getString(R.string.edit_error_weight_unit));
			}
		} else {
			return value;
		}
	}
	
	/**
	 * @return The attached activity as {@link EditFoodActivity2} instance.
	 */
	public final EditFoodActivity2 getEditActivity() {
		return (EditFoodActivity2) getSupportActivity();
	}
    
}
