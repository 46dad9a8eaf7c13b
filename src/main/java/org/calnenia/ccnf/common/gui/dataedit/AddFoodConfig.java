/*
 * Package-visible, Serializable state of one add-food run, kept by the activity: the basic data
 * fragment reads and writes food, flavour, ean and portion, where portion holds grams or
 * milliliters and 0 or less means not yet set.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.Portion;

public class AddFoodConfig implements Serializable {

    private static final long serialVersionUID = 5235744250078132197L;

    String flavour;
    String ean;

    double portion;

    String note;

    boolean proposeForOfflineApp;

    long categoryIdFromIntent;
    boolean barcodeKnown;

    boolean barcodeDisabled;
    boolean showMoreBasicValues;

    boolean showMinerals;
    boolean showVitamins;

    Food food;
    final List<Portion> items = new ArrayList<>();

    int count;

    boolean autoWater = true;

    Boolean addToFavorites;
}
