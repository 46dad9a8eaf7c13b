/*
 * Describes each row of the my day screen as an enum constant. Each constant binds a layout row
 * id, a label string id, an optional food value index and at most one of four special flags. The
 * constructor checks these combinations as the enum loads, so a badly declared constant fails at
 * class initialisation. getSortedList gathers the constants allowed for an edition and pro status
 * into a SparseArray keyed by row id, then reads them back in the order MyDayRowOrder gives, with
 * the row-id-0 entry last. init must run with a Context before toString is used, because it fills
 * the label text shared on each constant.
 */
package org.calnenia.ccnf.common.logic.myday;

import android.content.Context;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import sortorder.MyDayRowOrder;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;

/**
 * Represents the property displayed in the my day screen.
 */
public enum DisplayProperty {

    /**
     * WEIGHT_VOLUME uses the header row id and has no food value index, so its weightOrVolume flag
     * is what lets it pass the constructor's null-index check.
     */
    WEIGHT_VOLUME(R.id.headerIndividualDailyTargetsRow, R.string.list_consumptions_weight_or_volume, null, true, false, false, false),

    PURINE(R.id.purineRow, R.string.display_text_purine, FoodValueIndices.INDEX_PURINE, false, false, false, false),

    ENERGY(R.id.energyRow, R.string.display_text_energy, FoodValueIndices.INDEX_ENERGY, false, false, false, false),

    PROTEIN(R.id.proteinRow, R.string.display_text_protein, FoodValueIndices.INDEX_PROTEIN, false, false, false, false),

    CARB(R.id.carbRow, R.string.display_text_carb, FoodValueIndices.INDEX_CARB, false, false, false, false),

    STARCH(R.id.starchRow, R.string.display_text_starch, FoodValueIndices.INDEX_STARCH, false, false, false, false),

    SUGAR(R.id.sugarRow, R.string.display_text_sugar, FoodValueIndices.INDEX_SUGAR, false, false, false, false),

    FRUCTOSE(R.id.fructoseRow, R.string.display_text_fructose, FoodValueIndices.INDEX_FRUCTOSE, false, false, false, false),

    FAT(R.id.totalFatRow, R.string.display_text_fat, FoodValueIndices.INDEX_FAT, false, false, false, false),

    SFA(R.id.sfaRow, R.string.display_text_sfa, FoodValueIndices.INDEX_SFA, false, false, false, false),

    MUFA(R.id.mufaRow, R.string.display_text_mufa, FoodValueIndices.INDEX_MUFA, false, false, false, false),

    PUFA(R.id.pufaRow, R.string.display_text_unsatfat, FoodValueIndices.INDEX_PUFA, false, false, false, false),

    CHOLESTEROL(R.id.cholesterolRow, R.string.display_text_cholesterol, FoodValueIndices.INDEX_CHOLESTEROL, false, false, false, false),

    FIBER(R.id.fiberRow, R.string.display_text_fiber, FoodValueIndices.INDEX_FIBER, false, false, false, false),

    NATRIUM(R.id.natriumRow, R.string.display_text_natrium, FoodValueIndices.INDEX_NATRIUM, false, false, false, false),

    WATER(R.id.waterRow, R.string.display_text_water, FoodValueIndices.INDEX_WATER, false, false, false, false),

    /**
     * This constant and the next two have no food value index. Each passes the constructor only
     * because exactly one of its flags is true: wwPoints here, skaldeman for SKALDEMAN and be for
     * BE.
     */
    WW_POINTS(R.id.wwPointsRow, R.string.display_text_wwpoints, null, false, true, false, false),

    SKALDEMAN(R.id.skaldemanRow, R.string.display_text_skaldeman, null, false, false, false, true),

    BE(R.id.beRow, R.string.display_text_be_unit, null, false, false, true, false),

    ALCOHOL(R.id.alcoholRow, R.string.display_text_alcohol, FoodValueIndices.INDEX_ALCOHOL, false, false, false, false),

    POTASSIUM(R.id.potassiumRow, R.string.display_text_potassium, FoodValueIndices.INDEX_POTASSIUM, false, false, false, false),

    CALCIUM(R.id.calciumRow, R.string.display_text_calcium, FoodValueIndices.INDEX_CALCIUM, false, false, false, false),

    MAGNESIUM(R.id.magnesiumRow, R.string.display_text_magnesium, FoodValueIndices.INDEX_MAGNESIUM, false, false, false, false),

    PHOSPHOR(R.id.phosphorRow, R.string.display_text_phosphor, FoodValueIndices.INDEX_PHOSPHOR, false, false, false, false),

    CHLORINE(R.id.chlorineRow, R.string.display_text_chlorine, FoodValueIndices.INDEX_CHLORINE, false, false, false, false),

    IRON(R.id.ironRow, R.string.display_text_iron, FoodValueIndices.INDEX_IRON, false, false, false, false),

    ZINC(R.id.zincRow, R.string.display_text_zinc, FoodValueIndices.INDEX_ZINC, false, false, false, false),

    IODINE(R.id.iodineRow, R.string.display_text_iodine, FoodValueIndices.INDEX_IODINE, false, false, false, false),

    VITAMIN_A(R.id.vitaminARow, R.string.display_text_vitamin_a, FoodValueIndices.INDEX_VITAMIN_A, false, false, false, false),

    VITAMIN_D(R.id.vitaminDRow, R.string.display_text_vitamin_d, FoodValueIndices.INDEX_VITAMIN_D, false, false, false, false),

    VITAMIN_E(R.id.vitaminERow, R.string.display_text_vitamin_e, FoodValueIndices.INDEX_VITAMIN_E, false, false, false, false),

    FOLIC_ACID(R.id.folicAcidRow, R.string.display_text_folic_acid, FoodValueIndices.INDEX_FOLIC_ACID, false, false, false, false),

    VITAMIN_B1(R.id.vitaminB1Row, R.string.display_text_vitamin_b1, FoodValueIndices.INDEX_VITAMIN_B1, false, false, false, false),

    VITAMIN_B2(R.id.vitaminB2Row, R.string.display_text_vitamin_b2, FoodValueIndices.INDEX_VITAMIN_B2, false, false, false, false),

    VITAMIN_B3(R.id.vitaminB3Row, R.string.display_text_vitamin_b3, FoodValueIndices.INDEX_VITAMIN_B3, false, false, false, false),

    VITAMIN_B5(R.id.vitaminB5Row, R.string.display_text_vitamin_b5, FoodValueIndices.INDEX_VITAMIN_B5, false, false, false, false),

    VITAMIN_B6(R.id.vitaminB6Row, R.string.display_text_vitamin_b6, FoodValueIndices.INDEX_VITAMIN_B6, false, false, false, false),

    VITAMIN_B12(R.id.vitaminB12Row, R.string.display_text_vitamin_b12, FoodValueIndices.INDEX_VITAMIN_B12, false, false, false, false),

    VITAMIN_C(R.id.vitaminCRow, R.string.display_text_vitamin_c, FoodValueIndices.INDEX_VITAMIN_C, false, false, false, false),

    VITAMIN_K(R.id.vitaminKRow, R.string.display_text_vitamin_k, FoodValueIndices.INDEX_VITAMIN_K, false, false, false, false),

    OXALIC_ACID(R.id.oxalicAcidRow, R.string.display_text_oxalic_acid, FoodValueIndices.INDEX_OXALIC_ACID, false, false, false, false),

    /**
     * PRO_VERSION has no index, no flag and row id 0. The constructor accepts a flagless
     * null-index constant only when its row id is 0, and getSortedList appends this one after the
     * sorted rows.
     */
    PRO_VERSION(0, R.string.display_property_pro_version, null, false, false, false, false);

    /**
     * Key used in the edition maps and matched against the MyDayRowOrder list; 0 means the
     * property has no row of its own.
     */
    private final int rowResId;

    /**
     * Must be nonzero, or the constructor throws; init resolves it into displayText.
     */
    private final int textResId;

    /**
     * Null exactly for the constants that rely on a flag or on row id 0; a non-null index forbids
     * every flag and requires a nonzero row id.
     */
    private final FoodValueIndices foodValueIndex;

    /**
     * This and the next three flags are mutually exclusive, and the constructor lets at most one
     * of them be true.
     */
    private final boolean weightOrVolume;

    private final boolean wwPoints;

    private final boolean be;

    private final boolean skaldeman;

    /**
     * The only mutable field, shared by every user of the constant; it stays null until init runs,
     * and each later init call overwrites it.
     */
    private String displayText;

    private DisplayProperty(final int rowResIdParam,
            final int textResIdParam,
            final FoodValueIndices foodValueIndexParam,
            final boolean weightOrVolumeParam,
            final boolean wwPointsParam,
            final boolean beParam,
            final boolean skaldemanParam) {
        this.rowResId = rowResIdParam;
        this.textResId = textResIdParam;
        this.foodValueIndex = foodValueIndexParam;
        this.weightOrVolume = weightOrVolumeParam;
        this.wwPoints = wwPointsParam;
        this.be = beParam;
        this.skaldeman = skaldemanParam;
        // Every constant needs a label, because init looks up textResId for all values().
        if (textResIdParam == 0) {
            throw new IllegalArgumentException("resIdText was 0");
        }
        // The six pairs listed here are every pair of the four flags, so any two true flags throw.
        // BE passes, for example, because only beParam is true and every pair is false.
        if (wwPointsParam && beParam
                || wwPointsParam && weightOrVolumeParam
                || beParam && weightOrVolumeParam
                || weightOrVolumeParam && skaldemanParam
                || wwPointsParam && skaldemanParam
                || beParam && skaldemanParam) {
            throw new IllegalArgumentException("more than one flag was true");
        }
        // Example: ENERGY has a non-null index, all flags false and a nonzero row, so it passes.
        // Setting wwPoints on it would throw, with the index value in the message.
        if (foodValueIndexParam != null) {
            if (wwPointsParam
                    || beParam
                    || weightOrVolumeParam
                    || skaldemanParam
                    || rowResIdParam == 0) {
                throw new IllegalArgumentException("contract violation for " + foodValueIndexParam.getIndex());
            }
        } else {
            // A null index needs one flag or row id 0. PRO_VERSION passes through the row-id-0
            // exemption, while a flagless constant with a real row and no index would throw.
            if (!wwPointsParam && !beParam && !weightOrVolumeParam && !skaldemanParam && rowResIdParam != 0) {
                throw new IllegalArgumentException("all flags were false");
            }
        }
    }

    /**
     * Builds the pro full edition set: every constant except PURINE and PRO_VERSION. The insertion
     * order does not matter, since getSortedList reorders by MyDayRowOrder. A put with a row id
     * already present replaces the earlier entry.
     */
    private static SparseArray<DisplayProperty> createFullEditionMap(final boolean containsOxalicAcid) {
        SparseArray<DisplayProperty> retval = new SparseArray<DisplayProperty>();
        retval.put(DisplayProperty.WEIGHT_VOLUME.rowResId, DisplayProperty.WEIGHT_VOLUME);
        retval.put(DisplayProperty.ENERGY.rowResId, DisplayProperty.ENERGY);
        retval.put(DisplayProperty.PROTEIN.rowResId, DisplayProperty.PROTEIN);
        retval.put(DisplayProperty.CARB.rowResId, DisplayProperty.CARB);
        retval.put(DisplayProperty.STARCH.rowResId, DisplayProperty.STARCH);
        retval.put(DisplayProperty.SUGAR.rowResId, DisplayProperty.SUGAR);
        retval.put(DisplayProperty.FRUCTOSE.rowResId, DisplayProperty.FRUCTOSE);
        retval.put(DisplayProperty.FAT.rowResId, DisplayProperty.FAT);
        retval.put(DisplayProperty.SFA.rowResId, DisplayProperty.SFA);
        retval.put(DisplayProperty.MUFA.rowResId, DisplayProperty.MUFA);
        retval.put(DisplayProperty.PUFA.rowResId, DisplayProperty.PUFA);
        retval.put(DisplayProperty.CHOLESTEROL.rowResId, DisplayProperty.CHOLESTEROL);
        retval.put(DisplayProperty.FIBER.rowResId, DisplayProperty.FIBER);
        retval.put(DisplayProperty.NATRIUM.rowResId, DisplayProperty.NATRIUM);
        retval.put(DisplayProperty.WATER.rowResId, DisplayProperty.WATER);
        retval.put(DisplayProperty.WW_POINTS.rowResId, DisplayProperty.WW_POINTS);
        retval.put(DisplayProperty.SKALDEMAN.rowResId, DisplayProperty.SKALDEMAN);
        retval.put(DisplayProperty.BE.rowResId, DisplayProperty.BE);
        retval.put(DisplayProperty.ALCOHOL.rowResId, DisplayProperty.ALCOHOL);
        // OXALIC_ACID is included only when the caller reports that the data carries it; otherwise
        // its row never reaches the sorted list.
        if (containsOxalicAcid) {
            retval.put(DisplayProperty.OXALIC_ACID.rowResId, DisplayProperty.OXALIC_ACID);
        }
        retval.put(DisplayProperty.POTASSIUM.rowResId, DisplayProperty.POTASSIUM);
        retval.put(DisplayProperty.CALCIUM.rowResId, DisplayProperty.CALCIUM);
        retval.put(DisplayProperty.MAGNESIUM.rowResId, DisplayProperty.MAGNESIUM);
        retval.put(DisplayProperty.PHOSPHOR.rowResId, DisplayProperty.PHOSPHOR);
        retval.put(DisplayProperty.CHLORINE.rowResId, DisplayProperty.CHLORINE);
        retval.put(DisplayProperty.IRON.rowResId, DisplayProperty.IRON);
        retval.put(DisplayProperty.ZINC.rowResId, DisplayProperty.ZINC);
        retval.put(DisplayProperty.IODINE.rowResId, DisplayProperty.IODINE);
        retval.put(DisplayProperty.VITAMIN_A.rowResId, DisplayProperty.VITAMIN_A);
        retval.put(DisplayProperty.VITAMIN_D.rowResId, DisplayProperty.VITAMIN_D);
        retval.put(DisplayProperty.VITAMIN_E.rowResId, DisplayProperty.VITAMIN_E);
        retval.put(DisplayProperty.FOLIC_ACID.rowResId, DisplayProperty.FOLIC_ACID);
        retval.put(DisplayProperty.VITAMIN_B1.rowResId, DisplayProperty.VITAMIN_B1);
        retval.put(DisplayProperty.VITAMIN_B2.rowResId, DisplayProperty.VITAMIN_B2);
        retval.put(DisplayProperty.VITAMIN_B3.rowResId, DisplayProperty.VITAMIN_B3);
        retval.put(DisplayProperty.VITAMIN_B5.rowResId, DisplayProperty.VITAMIN_B5);
        retval.put(DisplayProperty.VITAMIN_B6.rowResId, DisplayProperty.VITAMIN_B6);
        retval.put(DisplayProperty.VITAMIN_B12.rowResId, DisplayProperty.VITAMIN_B12);
        retval.put(DisplayProperty.VITAMIN_C.rowResId, DisplayProperty.VITAMIN_C);
        retval.put(DisplayProperty.VITAMIN_K.rowResId, DisplayProperty.VITAMIN_K);
        return retval;
    }

    /**
     * Pro purine edition set: the only pro map holding PURINE. It leaves out starch, cholesterol,
     * WW points, Skaldeman and the minerals, and keeps only folic acid and vitamin C among the
     * vitamins.
     */
    private static SparseArray<DisplayProperty> createPurineEditionMap() {
        SparseArray<DisplayProperty> retval = new SparseArray<DisplayProperty>();
        retval.put(DisplayProperty.WEIGHT_VOLUME.rowResId, DisplayProperty.WEIGHT_VOLUME);
        retval.put(DisplayProperty.PURINE.rowResId, DisplayProperty.PURINE);
        retval.put(DisplayProperty.ENERGY.rowResId, DisplayProperty.ENERGY);
        retval.put(DisplayProperty.PROTEIN.rowResId, DisplayProperty.PROTEIN);
        retval.put(DisplayProperty.CARB.rowResId, DisplayProperty.CARB);
        retval.put(DisplayProperty.SUGAR.rowResId, DisplayProperty.SUGAR);
        retval.put(DisplayProperty.FRUCTOSE.rowResId, DisplayProperty.FRUCTOSE);
        retval.put(DisplayProperty.FAT.rowResId, DisplayProperty.FAT);
        retval.put(DisplayProperty.SFA.rowResId, DisplayProperty.SFA);
        retval.put(DisplayProperty.MUFA.rowResId, DisplayProperty.MUFA);
        retval.put(DisplayProperty.PUFA.rowResId, DisplayProperty.PUFA);
        retval.put(DisplayProperty.FIBER.rowResId, DisplayProperty.FIBER);
        retval.put(DisplayProperty.NATRIUM.rowResId, DisplayProperty.NATRIUM);
        retval.put(DisplayProperty.WATER.rowResId, DisplayProperty.WATER);
        retval.put(DisplayProperty.BE.rowResId, DisplayProperty.BE);
        retval.put(DisplayProperty.ALCOHOL.rowResId, DisplayProperty.ALCOHOL);
        retval.put(DisplayProperty.FOLIC_ACID.rowResId, DisplayProperty.FOLIC_ACID);
        retval.put(DisplayProperty.VITAMIN_C.rowResId, DisplayProperty.VITAMIN_C);
        return retval;
    }

    /**
     * Pro world edition set: the same constants as the full map, minus WW_POINTS and OXALIC_ACID.
     */
    private static SparseArray<DisplayProperty> createWorldEditionMap() {
        SparseArray<DisplayProperty> retval = new SparseArray<DisplayProperty>();
        retval.put(DisplayProperty.WEIGHT_VOLUME.rowResId, DisplayProperty.WEIGHT_VOLUME);
        retval.put(DisplayProperty.ENERGY.rowResId, DisplayProperty.ENERGY);
        retval.put(DisplayProperty.PROTEIN.rowResId, DisplayProperty.PROTEIN);
        retval.put(DisplayProperty.CARB.rowResId, DisplayProperty.CARB);
        retval.put(DisplayProperty.STARCH.rowResId, DisplayProperty.STARCH);
        retval.put(DisplayProperty.SUGAR.rowResId, DisplayProperty.SUGAR);
        retval.put(DisplayProperty.FRUCTOSE.rowResId, DisplayProperty.FRUCTOSE);
        retval.put(DisplayProperty.FAT.rowResId, DisplayProperty.FAT);
        retval.put(DisplayProperty.SFA.rowResId, DisplayProperty.SFA);
        retval.put(DisplayProperty.MUFA.rowResId, DisplayProperty.MUFA);
        retval.put(DisplayProperty.PUFA.rowResId, DisplayProperty.PUFA);
        retval.put(DisplayProperty.CHOLESTEROL.rowResId, DisplayProperty.CHOLESTEROL);
        retval.put(DisplayProperty.FIBER.rowResId, DisplayProperty.FIBER);
        retval.put(DisplayProperty.NATRIUM.rowResId, DisplayProperty.NATRIUM);
        retval.put(DisplayProperty.WATER.rowResId, DisplayProperty.WATER);
        retval.put(DisplayProperty.SKALDEMAN.rowResId, DisplayProperty.SKALDEMAN);
        retval.put(DisplayProperty.BE.rowResId, DisplayProperty.BE);
        retval.put(DisplayProperty.ALCOHOL.rowResId, DisplayProperty.ALCOHOL);
        retval.put(DisplayProperty.POTASSIUM.rowResId, DisplayProperty.POTASSIUM);
        retval.put(DisplayProperty.CALCIUM.rowResId, DisplayProperty.CALCIUM);
        retval.put(DisplayProperty.MAGNESIUM.rowResId, DisplayProperty.MAGNESIUM);
        retval.put(DisplayProperty.PHOSPHOR.rowResId, DisplayProperty.PHOSPHOR);
        retval.put(DisplayProperty.CHLORINE.rowResId, DisplayProperty.CHLORINE);
        retval.put(DisplayProperty.IRON.rowResId, DisplayProperty.IRON);
        retval.put(DisplayProperty.ZINC.rowResId, DisplayProperty.ZINC);
        retval.put(DisplayProperty.IODINE.rowResId, DisplayProperty.IODINE);
        retval.put(DisplayProperty.VITAMIN_A.rowResId, DisplayProperty.VITAMIN_A);
        retval.put(DisplayProperty.VITAMIN_D.rowResId, DisplayProperty.VITAMIN_D);
        retval.put(DisplayProperty.VITAMIN_E.rowResId, DisplayProperty.VITAMIN_E);
        retval.put(DisplayProperty.FOLIC_ACID.rowResId, DisplayProperty.FOLIC_ACID);
        retval.put(DisplayProperty.VITAMIN_B1.rowResId, DisplayProperty.VITAMIN_B1);
        retval.put(DisplayProperty.VITAMIN_B2.rowResId, DisplayProperty.VITAMIN_B2);
        retval.put(DisplayProperty.VITAMIN_B3.rowResId, DisplayProperty.VITAMIN_B3);
        retval.put(DisplayProperty.VITAMIN_B5.rowResId, DisplayProperty.VITAMIN_B5);
        retval.put(DisplayProperty.VITAMIN_B6.rowResId, DisplayProperty.VITAMIN_B6);
        retval.put(DisplayProperty.VITAMIN_B12.rowResId, DisplayProperty.VITAMIN_B12);
        retval.put(DisplayProperty.VITAMIN_C.rowResId, DisplayProperty.VITAMIN_C);
        retval.put(DisplayProperty.VITAMIN_K.rowResId, DisplayProperty.VITAMIN_K);
        return retval;
    }

    /**
     * Returns the rows to show, in display order. The edition and pro status choose the set,
     * MyDayRowOrder fixes the order, and a row-id-0 entry comes last. containsOxalicAcid matters
     * only for the pro full edition.
     */
    public static List<DisplayProperty> getSortedList(final CcnfEdition edition, final boolean proVersion,
            final boolean containsOxalicAcid) {
        // Checked first, because switching on a null enum would throw a NullPointerException
        // without this message.
        if (edition == null) {
            throw new IllegalArgumentException("edition was null");
        }
        SparseArray<DisplayProperty> baseMap;
        if (proVersion) {
            switch (edition) {
            case FULL:
                baseMap = createFullEditionMap(containsOxalicAcid);
                break;
            case WORLD:
                baseMap = createWorldEditionMap();
                break;
            case PURINE:
                baseMap = createPurineEditionMap();
                break;
            // An edition constant outside these three cases throws instead of returning a list.
            default:
                throw new IncompatibleClassChangeError();
            }
        } else {
            // Free version: only weight/volume, energy, purine (for the PURINE edition alone) and
            // PRO_VERSION, whatever containsOxalicAcid says.
            baseMap = new SparseArray<DisplayProperty>();
            baseMap.put(DisplayProperty.WEIGHT_VOLUME.rowResId, DisplayProperty.WEIGHT_VOLUME);
            if (CcnfEdition.PURINE.equals(edition)) {
                baseMap.put(DisplayProperty.PURINE.rowResId, DisplayProperty.PURINE);
            }
            baseMap.put(DisplayProperty.ENERGY.rowResId, DisplayProperty.ENERGY);
            // PRO_VERSION is stored under key 0, which the loop below does not reach through its
            // row ids, so the step after the loop picks it up.
            baseMap.put(DisplayProperty.PRO_VERSION.rowResId, DisplayProperty.PRO_VERSION);
        }
        List<Integer> sortOrder = new MyDayRowOrder().getSortOrder();
        List<DisplayProperty> retval = new ArrayList<DisplayProperty>(baseMap.size());
        // Walks the row ids in MyDayRowOrder's order and keeps only those present in baseMap.
        // Example: in the free PURINE edition, the three real rows come out in whatever order that
        // list places their ids, and all other ids are skipped.
        for (Integer rowResId : sortOrder) {
            DisplayProperty displayProperty = baseMap.get(rowResId.intValue());
            if (displayProperty != null) {
                retval.add(displayProperty);
            }
        }
        // properties without a row (row id 0) are appended at the end
        DisplayProperty displayProperty = baseMap.get(0);
        // In free mode this appends PRO_VERSION; the pro edition maps do not include it, so they
        // add nothing here.
        if (displayProperty != null) {
            retval.add(displayProperty);
        }
        return retval;
    }

    /**
     * Fills displayText on every constant from the Context's strings, then applies three
     * overrides: the BE label, salt instead of sodium, and uric acid instead of purine. It must
     * run before toString is relied on.
     */
    public static void init(final Context context, final boolean keUnit, final boolean saltInsteadOfSodium,
            final boolean withPurine) {
        if (context == null) {
            throw new IllegalArgumentException("context was null");
        }
        for (DisplayProperty displayProperty : DisplayProperty.values()) {
            // Each colon becomes a space and the result is trimmed. A label such as "Fat:" becomes
            // "Fat".
            displayProperty.displayText = context.getString(displayProperty.textResId).replace(':', ' ').trim();
        }
        // Overrides the loop's value for BE with the KE or BE string, taken as returned without
        // the colon replacement.
        DisplayProperty.BE.displayText = keUnit
                ? context.getString(R.string.display_text_ke_unit)
                : context.getString(R.string.display_text_be_unit);
        // NATRIUM keeps the loop's label unless the salt option is set, in which case the salt
        // string, cleaned the same way, replaces it.
        if (saltInsteadOfSodium) {
            DisplayProperty.NATRIUM.displayText = context.getString(R.string.display_text_salt).replace(':', ' ')
                    .trim();
        }
        // When purine is not wanted, the PURINE row is labelled with the uric acid text. When
        // it is wanted, the row keeps the purine text from the loop.
        if (!withPurine) {
            DisplayProperty.PURINE.displayText = context.getString(R.string.display_text_uricacid).replace(':', ' ')
                    .trim();
        }
    }

    /**
     * Null for WEIGHT_VOLUME, WW_POINTS, SKALDEMAN, BE and PRO_VERSION, so callers must test the
     * flags before using the index.
     */
    public FoodValueIndices getFoodValueIndex() {
        return this.foodValueIndex;
    }

    public boolean isBe() {
        return this.be;
    }

    public boolean isSkaldeman() {
        return this.skaldeman;
    }

    public boolean isWeightOrVolume() {
        return this.weightOrVolume;
    }

    public boolean isWwPoints() {
        return this.wwPoints;
    }

    /**
     * Returns the label set by init; before init has run it returns null.
     */
    @Override
    public String toString() {
        return this.displayText;
    }

}
