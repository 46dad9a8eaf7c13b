/*
 * Serializable value for a portion spinner that wraps exactly one of a weight unit, a volume unit
 * or a portion, depending on the constructor used. Each constructor rejects null for the values it
 * needs and sets the other fields to null. equals, hashCode and toString all branch on whichever
 * field is set. For a portion, toString builds a label from the factor and unit description. It
 * adds, in brackets, the amount converted to a unit that UnitConverter picks for the stored amount
 * type and unit system.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import java.io.Serializable;
import java.util.Objects;

import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.data.PredefinedPortionUnit;
import org.calnenia.ccnf.common.io.data.VolumeUnit;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;

import app.dataload.DecimalUtils;
import app.dataload.UnitConverter;

/**
 * Item to be shown in a portion spinner. Holds either a weight unit, a volume unit or a portion.
 * 
 */
public class PortionSpinnerItem implements Serializable {

    /**
     * Fixed stream id. Changing the serialized fields without changing this id breaks reading old
     * streams.
     */
    private static final long serialVersionUID = 49380384576682284L;

    private final WeightUnit weightUnit;
    private final VolumeUnit volumeUnit;
    private final Portion portion;
    /**
     * This and unitSystem are set only by the portion constructor. toString uses them, and equals
     * does not compare them.
     */
    private final AmountType amountType;
    private final UnitSystem unitSystem;
    
    /**
     * Constructor.
     * 
     * @param weightUnit weight unit
     */
    public PortionSpinnerItem(final WeightUnit weightUnit) {
        // A weight-unit item. The other four fields stay null, which makes hashCode and toString
        // take the weight branch.
        super();
        if (weightUnit == null) {
            throw new IllegalArgumentException("weightUnit was null");
        }
        this.weightUnit = weightUnit;
        volumeUnit = null;
        portion = null;
        amountType = null;
        unitSystem = null;
    }

    /**
     * Constructor.
     * 
     * @param volumeUnit volume unit
     */
    public PortionSpinnerItem(final VolumeUnit volumeUnit) {
        // A volume-unit item. weightUnit is null, so the volume branch is reached first.
        super();
        if (volumeUnit == null) {
            throw new IllegalArgumentException("volumeUnit was null");
        }
        weightUnit = null;
        this.volumeUnit = volumeUnit;
        portion = null;
        amountType = null;
        unitSystem = null;
    }

    /**
     * Constructor.
     * 
     * @param portion portion to display
     * @param amountType amount type, used for scaling, can't be null
     * @param prefsUnitSystem unit system, used for scaling
     */
    public PortionSpinnerItem(final Portion portion, final AmountType amountType, final UnitSystem prefsUnitSystem) {
        // All three arguments are required, because toString scales the portion with amountType
        // and unitSystem.
        super();
        if (amountType == null) {
            throw new IllegalArgumentException("amountType was null");
        }
        if (portion == null) {
            throw new IllegalArgumentException("portion was null");
        }
        if (prefsUnitSystem == null) {
            throw new IllegalArgumentException("prefsUnitSystem was null");
        }
        weightUnit = null;
        volumeUnit = null;
        this.portion = portion;
        this.amountType = amountType;
        unitSystem = prefsUnitSystem;
    }

    /** @see java.lang.Object#equals(java.lang.Object) */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        } else if (other == null) {
            return false;
        } else if (getClass() != other.getClass()) {
            return false;
        }
        // Two items with the same portion but a different amount type or unit system are equal.
        final PortionSpinnerItem that = (PortionSpinnerItem) other;
        final boolean wuMatch = Objects.equals(this.weightUnit, that.weightUnit);
        final boolean vuMatch = Objects.equals(this.volumeUnit, that.volumeUnit);
        final boolean ptlMatch = Objects.equals(this.portion, that.portion);
        return wuMatch && vuMatch && ptlMatch;
    }

    /**
     * @return Returns the portion.
     */
    public Portion getPortion() {
        return portion;
    }

    /**
     * @return Returns the volumeUnit.
     */
    public VolumeUnit getVolumeUnit() {
        return volumeUnit;
    }

    /**
     * @return Returns the weightUnit.
     */
    public WeightUnit getWeightUnit() {
        return weightUnit;
    }

    /** @see java.lang.Object#hashCode() */
    @Override
    public int hashCode() {
        // Only one of the three fields is ever set, so hashing that field alone agrees with
        // equals.
        if (weightUnit != null) {
            return weightUnit.hashCode();
        }
        if (volumeUnit != null) {
            return volumeUnit.hashCode();
        }
        // No constructor leaves all three fields null, so 0 is returned only for an item built
        // another way, such as through deserialization.
        if (portion == null) {
            return 0;
        }
        return portion.hashCode();
    }

    /** @see java.lang.Object#toString() */
    @Override
    public String toString() {
        if (weightUnit != null) {
            return weightUnit.toString();
        }
        if (volumeUnit != null) {
            return volumeUnit.toString();
        }
        if (portion == null) {
            // Reached only when no field is set.
            return "???";
        }
        final StringBuilder sb = new StringBuilder();
        final String pFactor = DecimalUtils.format(portion.getPortionFactor(), 2, true);
        // A factor that formats to exactly "1" gets no prefix. Any other factor is written as
        // "<factor> x " before the unit.
        if (!("1".equals(pFactor))) {
            sb.append(pFactor).append(" x ");
        }
        final PredefinedPortionUnit ptlPmu = portion.getPredefinedPortionUnit();
        // An UNDEFINED predefined unit with a custom unit uses the custom text. Otherwise the
        // predefined description is used, including for UNDEFINED when no custom unit is set.
        if (PredefinedPortionUnit.UNDEFINED.equals(ptlPmu) && portion.getCustomUnit() != null) {
            sb.append(portion.getCustomUnit());
        } else {
            sb.append(ptlPmu.getDescription());
        }
        final String unitString;
        final double valueInChosenUnit;
        // GRAMS treats the stored amount as grams. Every other amount type treats it as
        // millilitres.
        if (AmountType.GRAMS.equals(amountType)) {
            final double gramValue = portion.getWeightOrVolume();
            final WeightUnit[] compatibleUnits = WeightUnit.getWeightUnitsForConsumption(unitSystem);
            // Picks one of the consumption units allowed for the unit system, based on the gram
            // value, and then converts the value into it.
            final WeightUnit pickedUnit = UnitConverter.pickWeightUnit(gramValue, WeightUnit.GRAM, compatibleUnits);
            unitString = pickedUnit.toString();
            valueInChosenUnit = UnitConverter.convertWeight(gramValue, WeightUnit.GRAM, pickedUnit);
        } else {
            final double millilitreValue = portion.getWeightOrVolume();
            final VolumeUnit[] compatibleUnits = VolumeUnit.getVolumeUnitsForConsumption(unitSystem);
            final VolumeUnit pickedUnit = UnitConverter.pickVolumeUnit(millilitreValue, VolumeUnit.MILLILITER, compatibleUnits);
            unitString = pickedUnit.toString();
            valueInChosenUnit = UnitConverter.convertVolume(millilitreValue, VolumeUnit.MILLILITER, pickedUnit);
        }
        final StringBuilder unitBasedString = new StringBuilder();
        unitBasedString.append(DecimalUtils.format(valueInChosenUnit, 2, true)).append(' ').append(unitString);
        // The bracketed amount is left out when it would repeat the label built so far, for
        // example a custom unit whose text equals the formatted amount and unit.
        if (!(sb.toString().equals(unitBasedString.toString()))) {
            sb.append(" (").append(unitBasedString).append(')');
        }
        return sb.toString();
    }
}
