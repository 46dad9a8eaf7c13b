package app.counting;

import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.prefs.EnergyUnit;

import app.dataload.DecimalUtils;
import app.dataload.UnitConverter;

public abstract class SportFormatter {

    /**
     * Describes a sport.
     */
    public static String describe(final Sport sport, final EnergyUnit energyUnit, final double weightKg, final boolean netEnergy) {
        // Validate sport.
        if (sport == null) {
            throw new IllegalArgumentException("sport was null");
        }
        // Check for energy unit.
        if (energyUnit == null) {
            throw new IllegalArgumentException("energyUnit was null");
        }
        // Compute the energy expenditure per hour in kcal.
        final double kcalPerHour;
        // With a positive MET, kcal/h is MET times body weight in kg, so MET 8 at 70 kg gives 560.
        // A non-positive weight falls back to 75 kg.
        if (sport.getMet() > 0d) {
            final double safeWeightKg = weightKg <= 0d ? 75d : weightKg;
            // Net energy subtracts one MET, clamped at zero. The stored kcalPerHour path below
            // ignores both weight and netEnergy.
            final double met = netEnergy ? Math.max(sport.getMet() - 1d, 0d) : sport.getMet();
            kcalPerHour = met * safeWeightKg;
        } else {
            kcalPerHour = sport.getKcalPerHour();
        }
        // Convert energy unit.
        final double v = UnitConverter.convertEnergy(kcalPerHour, EnergyUnit.KCAL, energyUnit);
        // Beginning of result rendering.
        final StringBuilder result = new StringBuilder();
        // No decimal digits.
        final String s = DecimalUtils.format(v, 0, false);
        // Append value string and unit.
        result.append(s).append(' ').append(energyUnit)
                // Append per hour.
                .append("/h");
        // Append description.
        final String description = sport.getDescription();
        // A blank description is omitted; otherwise it is trimmed.
        if (!Util.isNullOrTrimEmpty(description)) {
            result.append(" - ").append(description.trim());
        }
        return result.toString();
    }

}
