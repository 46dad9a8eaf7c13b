/*
 * Recipe editor adapter that keeps the header's unit spinner and amount field in step. It picks a
 * unit, either a restored spinner position or a default taken from the recipe's amount type and
 * the unit system. It then switches the recipe's amount type to match and writes the result amount
 * converted into that unit. Extra views appear only in the purine edition, and changing list mode
 * also rebuilds the options menu.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.view.View;

import java.util.List;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.VolumeUnit;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;

import app.dataload.DecimalUtils;
import app.dataload.UnitConverter;

import tasks.ViewRefreshTask;

/**
 * Recipe editor adapter that shows the result amount of the recipe in the selected weight or
 * volume unit.
 */
class RecipeUnitPicker extends RecipeAdapterBase {
	
	/* Constructor */

	/**
	 * Constructor.
	 * @param activity activity reference
	 * @param parentOCL other on-click-listener 
	 * @param ingredients ingredients assigned to the recipe
	 * @param initialUnitPosition initial position of the unit spinner, negative if none
	 */
	RecipeUnitPicker(final EditRecipeActivity activity, final View.OnClickListener parentOCL,
			final List ingredients, final int initialUnitPosition) {
		super(activity, parentOCL, ingredients, initialUnitPosition);
	}
	
	@Override
	protected void hideViewForEdition(final CcnfEdition edition, final View view) {
		// Views handed to this hook stay visible only for the purine edition and are removed from
		// the layout (GONE) for every other edition.
		if (CcnfEdition.PURINE.equals(edition)) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	@Override
	protected void setListMode(final boolean listMode) {
		final EditRecipeActivity activity = (EditRecipeActivity) this.activityRef.get();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		// Rebuilds the options menu, then lets the base class switch the list mode; nothing
		// happens once the activity is gone or finishing.
		activity.invalidateOptionsMenu();
		this.applyListMode(listMode);
	}

	@Override
	protected void updateUnitSelection(final Recipe recipe,
			final boolean skipDefaultSelection) {
		if (this.headerHolder == null) {
			return;
		}
		final EditRecipeActivity activity = (EditRecipeActivity) this.activityRef.get();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		final UnitChoice unitToUse;
		
		// A saved spinner position takes precedence over the current selection. A position past
		// the adapter's end falls back to 0, so a stored 5 with three units selects the first
		// unit.
		if (skipDefaultSelection && this.initialUnitPosition >= 0) {
			int initialUnit = this.initialUnitPosition;
			if (initialUnit >= this.headerHolder.unitSpinner.getAdapter().getCount()) {
				initialUnit = 0;
			}
			unitToUse = (UnitChoice)
				this.headerHolder.unitSpinner.getAdapter().getItem(initialUnit);
			this.headerHolder.unitSpinner.setSelection(initialUnit);
			
			// After the selection changes, the main layout is passed to a ViewRefreshTask as the
			// root to refresh.
			final View[] rootViews = new View[] { activity.findViewById(R.id.mainLayout) };
			(new ViewRefreshTask()).execute(rootViews);
		} else {
			UnitChoice unitChoice = (this.headerHolder.unitSpinner == null ? null :
				(UnitChoice) this.headerHolder.unitSpinner.getSelectedItem());
			if (unitChoice == null) {
				// no selection yet: default unit for the recipe's amount type and unit system
				final AmountType amountType = recipe.getAmountType();
				// Weight recipes default to gram, or to ounce for the imperial and US systems. Any
				// other amount type gets a volume default of milliliter, imperial fluid ounce or
				// US fluid ounce.
				if (AmountType.GRAMS.equals(amountType)) {
					WeightUnit unit = WeightUnit.GRAM;
					if (UnitSystem.IMPERIAL.equals(this.unitSystem)
							|| UnitSystem.US.equals(unitSystem)) {
						unit = WeightUnit.OUNCE;
					}
					unitChoice = new UnitChoice(activity, unit);
				} else {
					VolumeUnit unit = VolumeUnit.MILLILITER;
					if (UnitSystem.IMPERIAL.equals(this.unitSystem)) {
						unit = VolumeUnit.IM_FLUID_OUNCE;
					} else if (UnitSystem.US.equals(unitSystem)) {
						unit = VolumeUnit.US_FLUID_OUNCE;
					}
					unitChoice = new UnitChoice(activity, unit);
				}
				// The default is looked up by equality, which compares units only. If the adapter
				// lacks it, the spinner is left alone, but the default is still used for the
				// conversion below.
				final int unitPosition = this.unitAdapter.getPosition(unitChoice);
				if (unitPosition >= 0 && this.headerHolder.unitSpinner != null) {
					this.headerHolder.unitSpinner.setSelection(unitPosition);
					
					final View[] rootViews = new View[] { activity.findViewById(R.id.mainLayout) };
					(new ViewRefreshTask()).execute(rootViews);
				}
			}
			unitToUse = unitChoice;
		}
		
		final WeightUnit wu = unitToUse.getWeightUnit();
		final VolumeUnit vu = unitToUse.getVolumeUnit();
		
		final String newAmount;
		// A weight unit forces the recipe to grams and a volume unit to milliliters. The result
		// amount is then treated as grams or milliliters and converted, so 250 grams shown in
		// ounces becomes about 8.8.
		if (wu != null) {
			recipe.setAmountType(AmountType.GRAMS);
			final double amountGram = recipe.getResultAmount();
			final double amount =
				UnitConverter.convertWeight(amountGram, WeightUnit.GRAM, wu);
			newAmount = DecimalUtils.format(amount, 1, true);
		} else {
			recipe.setAmountType(AmountType.MILLILITERS);
			final double amountMilliliter = recipe.getResultAmount();
			final double amount =
				UnitConverter.convertVolume(amountMilliliter, VolumeUnit.MILLILITER, vu);
			newAmount = DecimalUtils.format(amount, 1, true);
		}
		this.headerHolder.amountText.setText("");
		this.headerHolder.amountText.append(newAmount);
	}
}
