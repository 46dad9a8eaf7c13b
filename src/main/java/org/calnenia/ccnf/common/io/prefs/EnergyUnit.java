package org.calnenia.ccnf.common.io.prefs;

import android.content.Context;

import org.calnenia.ccnf.common.R;

/**
 * The description of the display unit for energy. A user can choose between kilocalories and kilojoules.
 *
 */
public enum EnergyUnit {

    KCAL(R.string.display_unit_kcal),
    KJ(R.string.display_unit_kj);

    /**
     * Until this is called, toString() returns the constant's name ("KCAL" or "KJ"). Converting
     * the text to a String drops any styling from the resource.
     */
    public static void initDescriptions(final Context ctx) {
        if (ctx == null) {
            throw new IllegalArgumentException("context was null");
        }
        for (final EnergyUnit di : values()) {
            di.desc = ctx.getText(di.descId).toString();
        }
    }

    private final int descId;
    private String desc;

    private EnergyUnit(final int _descId) {
        this.descId = _descId;
    }

    /**
     * Returns a string label for the energy unit.
     * @return
     *      a string label for the energy unit
     */
    @Override
    public String toString() {
        final String ret = this.desc;
        return ret != null ? ret : super.toString();
    }

}
