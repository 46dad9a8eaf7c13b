/*
 * Renders a list of portions, each row showing a label, an amount and an energy value. The
 * constructor rejects null arguments and keeps the display settings fixed for the adapter's
 * lifetime. getView reuses recycled rows along with their NutritionRowHolder tag. A
 * FakeStringPortion shows only its text and icon in italics. A real portion shows a factor and
 * unit label, an optional lock icon, its amount converted to a display unit, and energy derived
 * from kcalPer100.
 */
package org.calnenia.ccnf.common.gui.datadisplay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import datetime.NutritionRowHolder;

import java.util.List;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.data.PredefinedPortionUnit;
import org.calnenia.ccnf.common.io.data.VolumeUnit;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.EnergyUnit;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;

import app.dataload.DecimalUtils;
import app.dataload.UnitConverter;

public class PortionListAdapter extends ArrayAdapter<Portion> {

	private static final int rowLayoutId = R.layout.display_portions_row;

	private final UnitSystem unitSystem;

	private final EnergyUnit energyUnit;

	/**
	 * Energy per 100 g or 100 ml. The constructor clamps negative input to 0.0, so the energy
	 * column never shows a negative value.
	 */
	private final double kcalPer100;

	/**
	 * When true, every real portion shows the lock icon, whatever its read-only state.
	 */
	private final boolean lockAllItems;

	/**
	 * When true, only portions reporting isReadOnly show the lock icon.
	 */
	private final boolean lockReadOnlyItems;

	private final CcnfPreferences prefs;

	private final AmountType amountType;

	public PortionListAdapter(Context context, List<Portion> portions, AmountType amountType,
			UnitSystem unitSystem, EnergyUnit energyUnit, double kcalPer100, boolean lockReadonlyItems,
			boolean lockAllItems, CcnfPreferences prefs) {
		// The super call must come first, so the null checks run only after ArrayAdapter has
		// received the list.
		super(context, rowLayoutId, portions);
		if (portions == null) {
			throw new IllegalArgumentException("items was null");
		}
		if (amountType == null) {
			throw new IllegalArgumentException("amountType was null");
		}
		if (unitSystem == null) {
			throw new IllegalArgumentException("prefsUnitSystem was null");
		}
		if (energyUnit == null) {
			throw new IllegalArgumentException("prefsEnergyUnit was null");
		}
		if (prefs == null) {
			throw new IllegalArgumentException("prefs was null");
		}
		this.amountType = amountType;
		this.unitSystem = unitSystem;
		this.energyUnit = energyUnit;
		this.kcalPer100 = Math.max(kcalPer100, 0.0);
		lockReadOnlyItems = lockReadonlyItems;
		this.lockAllItems = lockAllItems;
		this.prefs = prefs;
	}

	/**
	 * A list entry that only carries text, stored in the custom unit field, plus a left icon;
	 * getView hides its amount and energy rows.
	 */
	public static class FakeStringPortion extends Portion {

		private final int iconResId;

		public FakeStringPortion(String name, int iconResId) {
			super();
			this.setCustomUnit(name);
			this.iconResId = iconResId;
		}

		public String getName() {
			return getCustomUnit();
		}

		public int getIconResId() {
			return this.iconResId;
		}
	}

	private NutritionRowHolder createRowTag(View row) {
		return new NutritionRowHolder(row, R.id.weightLabel, R.id.caloriesLabel);
	}

	/**
	 * Casts the context to Activity, so the adapter must be constructed with an Activity context.
	 */
	private View inflateRow(ViewGroup parent) {
		return ((Activity) getContext()).getLayoutInflater().inflate(PortionListAdapter.rowLayoutId, parent,
				false);
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		final Portion portion = this.getItem(position);
		if (portion == null) {
			// A null item yields the parent view rather than a row.
			return parent; // return some view instead of null
		}

		if (row == null) {
			// Row is null, inflate it
			row = this.inflateRow(parent);
		}

		// A recycled row keeps its holder as its tag, so the holder is created only once per
		// inflated row.
		NutritionRowHolder holder = (NutritionRowHolder) row.getTag();

		if (holder == null) {
			// Holder is null, create it
			holder = this.createRowTag(row);
			row.setTag(holder);
		}

		final boolean isFakeStringPortion = portion instanceof FakeStringPortion;
		if (isFakeStringPortion) {
			holder.getLabel().setText(((FakeStringPortion) portion).getName());
			holder.getLabel()
					.setCompoundDrawablesWithIntrinsicBounds(
							((FakeStringPortion) portion).getIconResId(), 0, 0, 0);
			// Each branch resets both the drawables and the typeface, because a recycled row keeps
			// the styling of the item it showed before.
			holder.getLabel().setTypeface(null, Typeface.ITALIC);
		} else {
			final StringBuilder labelText = new StringBuilder();
			// Portion label
			final String portionText = DecimalUtils.format(portion.getPortionFactor(), 2, true);
			if (!"1".equals(portionText)) {
				labelText.append(portionText);
				labelText.append(" x ");
			}
			final PredefinedPortionUnit portionUnit = portion.getPredefinedPortionUnit();
			// The custom unit text is used only when the predefined unit is UNDEFINED and a custom
			// text exists.
			if (PredefinedPortionUnit.UNDEFINED.equals(portionUnit) && (portion.getCustomUnit() != null)) {
				labelText.append(portion.getCustomUnit());
			} else {
				labelText.append(portionUnit.getDescription());
			}

			holder.getLabel().setText(labelText.toString());
			if (lockAllItems || (portion.isReadOnly() && lockReadOnlyItems)) {
				holder.getLabel().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.lock, 0);
			} else {
				holder.getLabel().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			holder.getLabel().setTypeface(null, Typeface.NORMAL);
		}

		if (isFakeStringPortion) {
			// Fake text item
			((TextView) holder.getRow(0)).setText("");
			holder.getRow(0).setVisibility(View.GONE);
		} else {
			// Real portion
			String unitText;
			double formattedWeight;
			// For GRAMS the stored amount is read as grams; for any other amount type it is read
			// as milliliters.
			if (AmountType.GRAMS.equals(amountType)) {
				final double weightInGram = portion.getWeightOrVolume();
				WeightUnit adjustedUnit;
				// With unit adjustment on, UnitConverter picks among the consumption units of the
				// adapter's unit system. With it off, the unit system from preferences decides:
				// metric shows grams, and anything else shows ounces.
				if (prefs.isAdjustWeightUnits(getContext())) {
					final WeightUnit[] units = WeightUnit.getWeightUnitsForConsumption(this.unitSystem);
					adjustedUnit = UnitConverter.pickWeightUnit(weightInGram, WeightUnit.GRAM, units);
				} else {
					if (UnitSystem.METRIC.equals(prefs.getUnitSystem(getContext()))) {
						adjustedUnit = WeightUnit.GRAM;
					} else {
						adjustedUnit = WeightUnit.OUNCE;
					}

				}
				unitText = adjustedUnit.toString();
				formattedWeight = UnitConverter.convertWeight(weightInGram, WeightUnit.GRAM, adjustedUnit);
			} else {
				final double volumeInML = portion.getWeightOrVolume();
				VolumeUnit adjustedUnit;
				if (prefs.isAdjustWeightUnits(getContext())) {
					final VolumeUnit[] units = VolumeUnit.getVolumeUnitsForConsumption(this.unitSystem);
					adjustedUnit = UnitConverter.pickVolumeUnit(volumeInML, VolumeUnit.MILLILITER, units);
				} else {
					// Imperial and US systems each show their own fluid ounce; any other system
					// shows milliliters.
					switch (prefs.getUnitSystem(getContext())) {
					case IMPERIAL:
						adjustedUnit = VolumeUnit.IM_FLUID_OUNCE;
						break;
					case US:
						adjustedUnit = VolumeUnit.US_FLUID_OUNCE;
						break;
					default:
						adjustedUnit = VolumeUnit.MILLILITER;
						break;
					}
				}
				unitText = adjustedUnit.toString();
				formattedWeight = UnitConverter.convertVolume(volumeInML, VolumeUnit.MILLILITER, adjustedUnit);
			}
			// The text reads as amount, unit and a trailing slash, which leads into the energy
			// column.
			final String weightText = DecimalUtils.format(formattedWeight, 2, true);

			holder.getRow(0).setVisibility(View.VISIBLE);
			((TextView) holder.getRow(0)).setText(weightText + " " + unitText + " /");
		}

		if (isFakeStringPortion) {
			// Fake text item
			((TextView) holder.getRow(1)).setText("");
			holder.getRow(1).setVisibility(View.GONE);
		} else {
			// Real portion

			// Energy row
			final String portionFactorEnergyText = DecimalUtils.format(UnitConverter.convertEnergy(
					portion.getWeightOrVolume() * kcalPer100 / 100.0, EnergyUnit.KCAL, energyUnit), 0, false);

			final String energyUnitText = String.valueOf(energyUnit);

			holder.getRow(1).setVisibility(View.VISIBLE);
			((TextView) holder.getRow(1)).setText(" " + portionFactorEnergyText + " " + energyUnitText);
		}

		// The adapter position is stored on the label and on both rows, so any code reading these
		// tags can map a view back to its item.
		holder.getLabel().setTag(position);
		holder.getRow(0).setTag(position);
		holder.getRow(1).setTag(position);

		return row;
	}

}
