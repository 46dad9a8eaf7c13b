/*
 * Keeps one fixed array of row view ids and hands out a fresh boxed Integer list of it on each
 * call, so a caller can reorder or trim its list without touching the shared array. The order of
 * the array alone sets the order of the returned list.
 */
package sortorder;

import java.util.ArrayList;
import java.util.List;

import org.calnenia.ccnf.common.R;

/**
 * The display order of the nutrient rows of the My Day screen, as the row view ids of its table.
 */
public class MyDayRowOrder {

    /**
     * The header row comes first, so it stays above every nutrient row; adding an id here moves
     * each later row down by one place.
     */
    private static final int[] ROW_IDS = {
            R.id.headerIndividualDailyTargetsRow,
            R.id.purineRow,
            R.id.energyRow,
            R.id.proteinRow,
            R.id.carbRow,
            R.id.starchRow,
            R.id.sugarRow,
            R.id.fructoseRow,
            R.id.totalFatRow,
            R.id.sfaRow,
            R.id.mufaRow,
            R.id.pufaRow,
            R.id.cholesterolRow,
            R.id.fiberRow,
            R.id.natriumRow,
            R.id.waterRow,
            R.id.wwPointsRow,
            R.id.skaldemanRow,
            R.id.beRow,
            R.id.alcoholRow,
            R.id.potassiumRow,
            R.id.calciumRow,
            R.id.magnesiumRow,
            R.id.phosphorRow,
            R.id.chlorineRow,
            R.id.ironRow,
            R.id.zincRow,
            R.id.iodineRow,
            R.id.vitaminARow,
            R.id.vitaminDRow,
            R.id.vitaminERow,
            R.id.folicAcidRow,
            R.id.vitaminB1Row,
            R.id.vitaminB2Row,
            R.id.vitaminB3Row,
            R.id.vitaminB5Row,
            R.id.vitaminB6Row,
            R.id.vitaminB12Row,
            R.id.vitaminCRow,
            R.id.vitaminKRow,
            R.id.oxalicAcidRow };

    /**
     * A new list on each call, in display order.
     */
    public List<Integer> getSortOrder() {
        // Sized to ROW_IDS.length, 41 entries, so the list never grows while filling; each int is
        // boxed before it is added.
        final List<Integer> sortOrder = new ArrayList<Integer>(ROW_IDS.length);
        for (final int rowId : ROW_IDS) {
            sortOrder.add(Integer.valueOf(rowId));
        }
        return sortOrder;
    }
}
