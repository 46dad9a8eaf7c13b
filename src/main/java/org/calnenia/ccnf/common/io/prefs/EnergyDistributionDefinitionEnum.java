/*
 * Names preset carbohydrate/protein/fat energy splits plus a user-defined entry, each with a
 * localized label. Every preset holds a definition built in carb, protein, fat order that sums to
 * 100, so isValid() holds for each; USER_DEFINED holds none. getMatchingElement maps a stored
 * definition back to its preset, and initStrings must run with an Android Context before
 * toString() shows the label instead of the constant name.
 */
package org.calnenia.ccnf.common.io.prefs;

import android.content.Context;

import org.calnenia.ccnf.common.R;

public enum EnergyDistributionDefinitionEnum {

    /**
     * Its null definition never equals a stored one, so getMatchingElement returns USER_DEFINED
     * only for a null argument.
     */
    USER_DEFINED(R.string.energy_distribution_definition_user_defined, null),
    EUROPE(R.string.energy_distribution_definition_europe, new EnergyDistributionDefinition(55, 15, 30)),
    USA(R.string.energy_distribution_definition_usa, new EnergyDistributionDefinition(55, 20, 25)),
    WHO(R.string.energy_distribution_definition_who, new EnergyDistributionDefinition(65, 12, 23)),
    KETOGENIC4(R.string.energy_distribution_definition_ketogenic4, new EnergyDistributionDefinition(5, 15, 80)),
    KETOGENIC3(R.string.energy_distribution_definition_ketogenic3, new EnergyDistributionDefinition(7, 18, 75)),
    ATKINS(R.string.energy_distribution_definition_atkins, new EnergyDistributionDefinition(5, 25, 70)),
    MOD_ATKINS(R.string.energy_distribution_definition_mod_atkins, new EnergyDistributionDefinition(8, 27, 65)),
    LCHF(R.string.energy_distribution_definition_lchf, new EnergyDistributionDefinition(5, 20, 75)),
    HCLF(R.string.energy_distribution_definition_hclf, new EnergyDistributionDefinition(80, 10, 10)),
    LCHP(R.string.energy_distribution_definition_lchp, new EnergyDistributionDefinition(10, 60, 30)),
    PALEO(R.string.energy_distribution_definition_paleo, new EnergyDistributionDefinition(20, 30, 50));

    /**
     * Returns null, not USER_DEFINED, when a non-null definition matches no preset, e.g. (50, 20,
     * 30); (55, 15, 30) returns EUROPE because equals compares all three percentages.
     */
    public static EnergyDistributionDefinitionEnum getMatchingElement(final EnergyDistributionDefinition def) {
        if (def == null) {
            return USER_DEFINED;
        }
        for (final EnergyDistributionDefinitionEnum definitionEnum : values()) {
            if (def.equals(definitionEnum.getDefinition())) {
                return definitionEnum;
            }
        }
        return null;
    }

    /**
     * The labels are stored on the constants and so are shared process-wide; a later call with
     * another context overwrites them.
     */
    public static void initStrings(final Context ctx) {
        if (ctx == null) {
            throw new IllegalArgumentException("context was null");
        }
        for (final EnergyDistributionDefinitionEnum definitionEnum : values()) {
            definitionEnum.description = ctx.getString(definitionEnum.resStringId);
        }
    }

    private final int resStringId;
    private final EnergyDistributionDefinition def;
    private String description;

    private EnergyDistributionDefinitionEnum(final int _resStringId, final EnergyDistributionDefinition _def) {
        this.resStringId = _resStringId;
        this.def = _def;
    }

    /**
     * Returns the instance held by the constant, not a copy, so changes made through its public
     * setters are seen by every later user of this constant.
     */
    public EnergyDistributionDefinition getDefinition() {
        return this.def;
    }

    /* (non-Javadoc)
     * @see java.lang.Enum#toString()
     */
    @Override
    public String toString() {
        final String desc = this.description;
        return desc != null ? desc : super.toString();
    }

}
