/*
 * Names the values a weight chart can show, each tied to a label string resource. Labels become
 * text only after init has loaded them from a Context, with colons and outer whitespace stripped,
 * and toString returns that text. getSortedList builds a new list on each call: either every
 * constant except PRO_VERSION, or a short five-entry list ending with PRO_VERSION.
 */
package org.calnenia.ccnf.common.logic.weight;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.calnenia.ccnf.common.R;

public enum WeightDisplayProperty {

    WEIGHT(R.string.weight_chart_element_weight),

    BMI(R.string.weight_chart_element_bmi),

    BODY_FAT(R.string.weight_chart_element_bodyfat),
    BODY_FAT_ABS(R.string.weight_chart_element_bodyfatabs),

    LBM(R.string.weight_chart_element_lbm),

    MUSCLES(R.string.weight_chart_element_muscles),
    MUSCLES_ABS(R.string.weight_chart_element_musclesabs),

    WATER(R.string.weight_chart_element_water),
    WATER_ABS(R.string.weight_chart_element_waterabs),

    HIP(R.string.weight_chart_element_hip),
    WAIST(R.string.weight_chart_element_waist),
    CHEST(R.string.weight_chart_element_chest),
    UNDERBUST(R.string.weight_chart_element_underbust),
    UPPERARM(R.string.weight_chart_element_upperarm),
    THIGH(R.string.weight_chart_element_thigh),
    KNEE(R.string.weight_chart_element_knee),
    CALF(R.string.weight_chart_element_calf),

    WHR(R.string.weight_chart_element_whr),
    WHTR(R.string.weight_chart_element_whtr),

    PRO_VERSION(R.string.display_property_pro_version);

    /**
     * Enum constants are single shared instances, so this text is the same for every user of the
     * enum. It is set by init and overwritten by each later call.
     */
    private String displayText;
    private final int textResId;

    /**
     * A zero resource id is refused here, so every constant has a non-zero id for init to resolve.
     */
    WeightDisplayProperty(final int resIdText) {
        if (resIdText == 0) {
            throw new IllegalArgumentException("resIdText was 0");
        }
        this.textResId = resIdText;
    }

    /**
     * Returns every constant except PRO_VERSION, in declaration order, 19 entries in all. The list
     * is new on each call.
     */
    private static List getFullList() {
        final List ret = new ArrayList<WeightDisplayProperty>(10);
        ret.add(WEIGHT);
        ret.add(BMI);
        ret.add(BODY_FAT);
        ret.add(BODY_FAT_ABS);
        ret.add(LBM);
        ret.add(MUSCLES);
        ret.add(MUSCLES_ABS);
        ret.add(WATER);
        ret.add(WATER_ABS);
        ret.add(HIP);
        ret.add(WAIST);
        ret.add(CHEST);
        ret.add(UNDERBUST);
        ret.add(UPPERARM);
        ret.add(THIGH);
        ret.add(KNEE);
        ret.add(CALF);
        ret.add(WHR);
        ret.add(WHTR);
        return ret;
    }

    /**
     * When fullList is false, only WEIGHT, BMI, BODY_FAT, LBM and PRO_VERSION are returned, so the
     * absolute, girth and ratio entries appear only in the full list.
     */
    public static List<WeightDisplayProperty> getSortedList(final boolean fullList) {
        if (fullList) {
            return getFullList();
        }
        final List<WeightDisplayProperty> ret = new ArrayList<WeightDisplayProperty>(5);
        ret.add(WEIGHT);
        ret.add(BMI);
        ret.add(BODY_FAT);
        ret.add(LBM);
        ret.add(PRO_VERSION);
        return ret;
    }

    /**
     * Must run before toString is used, and again if labels should follow a different Context.
     */
    public static void init(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context was null");
        }
        for (WeightDisplayProperty prop : values()) {
            // A label such as "Weight:" becomes "Weight": the colon turns into a space, and trim
            // removes it along with any outer whitespace. A colon inside the text would leave a
            // space in its place.
            prop.displayText = context.getString(prop.textResId).replace(':', ' ').trim();
        }
    }

    @Override
    public String toString() {
        // Returns the cached label from init rather than the constant name, or null if init has
        // not been called.
        return displayText;
    }

}
