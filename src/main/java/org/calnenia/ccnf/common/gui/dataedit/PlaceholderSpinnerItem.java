package org.calnenia.ccnf.common.gui.dataedit;

import org.calnenia.ccnf.common.io.data.WeightUnit;

/**
 * Last entry of an ingredient's unit spinner: shows a text such as "Add portion" and opens the portion
 * editor when chosen. It stands for no unit, so a consumption candidate never keeps it.
 */
class PlaceholderSpinnerItem extends PortionSpinnerItem {

    private static final long serialVersionUID = 1L;

    private final String text;

    PlaceholderSpinnerItem(final String text) {
        super(WeightUnit.GRAM);
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
