/*
 * Defines the food table's schema as constants: the table name, an ordered array of 73 column
 * names, index constants that pick names out of that array, and a CREATE TABLE statement built
 * from them. CREATE_TABLE gets each column name by indexing DB_COLUMNS, either with a constant
 * declared here or with a value from FoodValueIndices.getIndex(). The array order and every index
 * therefore have to stay in step. Numeric, flag, id and date columns are INTEGER, text columns are
 * VARCHAR, and amountType is limited to VARCHAR(1).
 */
package org.calnenia.ccnf.common.io.database.tableproperties;

import org.calnenia.ccnf.common.io.data.FoodValueIndices;

public interface IFoodTableProperties {

    /**
     * The table name is spliced unquoted into CREATE_TABLE, so it has to stay a plain SQL
     * identifier.
     */
    String TABLE_NAME = "foodentry";

    /**
     * Each INDEX_ constant is a position in DB_COLUMNS, not a stored value; for example,
     * INDEX_NAME_EN = 2 selects "name". Many positions, such as 4 to 26, have no constant here,
     * and CREATE_TABLE names its remaining columns through FoodValueIndices.getIndex() instead.
     */
    int INDEX_ID = 0;
    int INDEX_CATEGORY_ID = 1;
    int INDEX_NAME_EN = 2;
    int INDEX_AMOUNT_TYPE = 3;
    /**
     * DB_COLUMNS[27] is "alkaliAcid".
     */
    int INDEX_ALKALI_ACID = 27;
    int INDEX_REVIEW = 28;
    /**
     * DB_COLUMNS[32] is "nameDe", which sits between the nutrient and portion columns rather than
     * next to the English name at 2.
     */
    int INDEX_NAME_DE = 32;
    int INDEX_CATEGORY_ID2 = 36;
    int INDEX_WW_PRO_PLUS_EXCEPTION = 37;
    int INDEX_COMMENT = 38;
    int INDEX_COPIED_ID = 39;
    int INDEX_DELETED = 40;
    int INDEX_STORAGE_TIMEOUT_DATE = 41;
    int INDEX_UPLOAD_ID = 42;
    /**
     * DB_COLUMNS[43] is "nameEs"; CREATE_TABLE writes this position as the literal 43 rather than
     * through this constant.
     */
    int INDEX_NAME_ES = 43;
    int INDEX_IS_VIRTUAL_FROM_RECIPE = 45;
    int INDEX_WW_FLEX_EXCEPTION = 51;
    int INDEX_BRAND = 52;
    /**
     * The Italian and French names take adjacent slots 57 and 58, followed by the four flag
     * columns 59 to 62.
     */
    int INDEX_NAME_IT = 57;
    int INDEX_NAME_FR = 58;
    int INDEX_VEGETARIAN_VEGAN = 59;
    int INDEX_LACTOSE_FREE = 60;
    int INDEX_GLUTEN_FREE = 61;
    int INDEX_NATURAL_PRODUCT = 62;
    /**
     * The creation and change dates are stored as INTEGER columns at 63 and 64.
     */
    int INDEX_CREATION_DATE = 63;
    int INDEX_CHANGE_DATE = 64;
    /**
     * The accent-free name columns form the contiguous run 66 to 71, one for each language plus
     * brand, after the purine slot at 65.
     */
    int INDEX_NAME_NO_ACCENT_EN = 66;
    int INDEX_NAME_NO_ACCENT_DE = 67;
    int INDEX_NAME_NO_ACCENT_ES = 68;
    int INDEX_NAME_NO_ACCENT_FR = 69;
    int INDEX_NAME_NO_ACCENT_IT = 70;
    int INDEX_BRAND_NO_ACCENT = 71;

    /**
     * Order matters: every INDEX_ constant and every FoodValueIndices value is a position in this
     * array. Inserting or removing an entry shifts the name at every later position. Valid
     * positions run from 0 to 72.
     */
    String[] DB_COLUMNS = { "id", "categoryId", "name", "amountType", 
            "energy",
            "carb", 
            "be", 
            "protein", 
            "cholesterol", 
            "fat", 
            "unsatFat", 
            "natrium", 
            "potassium", 
            "magnesium", 
            "calcium", 
            "phosphor", 
            "iron", 
            "zinc", 
            "vitaminA", 
            "betaCarotin", 
            "vitaminE", 
            "folicAcid", 
            "vitaminB1", 
            "vitaminB2", 
            "vitaminB6", 
            "vitaminC", 
            "water", 
            "alkaliAcid",
            "glyx",
            "smallPortion",
            "normalPortion",
            "hugePortion",
            "nameDe",
            "vitaminB12",
            "vitaminB3",
            "alcohol",
            "categoryId2",
            "wwException",
            "comment",
            "originalId",
            "deleted",
            "serverId",
            "serverRev",
            "nameEs",
            "vitaminD",
            "copper",
            "sulfur",
            "manganese",
            "chlorine",
            "fluorine",
            "phosphor2",
            "wwFlexException",
            "brand",
            "vitaminK",
            "fructose",
            "starch",
            "vitaminB5",
            "nameIt",
            "nameFr", 
            "vegetarianVeganFlags",
            "lactoseFreeFlag",
            "glutenFreeFlag",
            "naturalProductFlag",
            "creationDate",
            "changeDate",
            "purine",
            "nameNoAccentEn",
            "nameNoAccentDe",
            "nameNoAccentEs",
            "nameNoAccentFr",
            "nameNoAccentIt",
            "brandNoAccent",
            "oxalicAcid" 
    };

    /**
     * The order in which columns appear in this string sets the table's column order. Because the
     * FoodValueIndices lookups are method calls, this is not a compile-time constant expression;
     * it is built when the interface is initialized. An index outside 0 to 72 makes that
     * initialization fail with an exception. The id column is a plain INTEGER with no PRIMARY KEY,
     * unlike the _id columns of the other tables shown.
     */
    String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " ("
                + DB_COLUMNS[INDEX_ID] + " INTEGER, "
                + DB_COLUMNS[INDEX_CATEGORY_ID] + " INTEGER, "
                + DB_COLUMNS[INDEX_NAME_EN] + " VARCHAR, "
                + DB_COLUMNS[INDEX_AMOUNT_TYPE] + " VARCHAR(1), "
                + DB_COLUMNS[FoodValueIndices.INDEX_ENERGY.getIndex()] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_CARB.getIndex()] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_IODINE.getIndex()] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_PROTEIN.getIndex()] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_CHOLESTEROL.getIndex()] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_FAT.getIndex()] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_PUFA.getIndex()] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_NATRIUM.getIndex()] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_POTASSIUM.getIndex()] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_MAGNESIUM.getIndex()] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_CALCIUM.getIndex()] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_FIBER.getIndex()] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_IRON.getIndex()] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_ZINC.getIndex()] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_VITAMIN_A.getIndex()] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_SUGAR.getIndex()] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_VITAMIN_E.getIndex()] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_FOLIC_ACID.getIndex()] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_VITAMIN_B1.getIndex()] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_VITAMIN_B2.getIndex()] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_VITAMIN_B6.getIndex()] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_VITAMIN_C.getIndex()] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_WATER.getIndex()] + " INTEGER, "
                + DB_COLUMNS[INDEX_ALKALI_ACID] + " INTEGER, "
                + DB_COLUMNS[INDEX_REVIEW] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_SFA.getIndex()] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_MUFA.getIndex()] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_TRANS_FAT.getIndex()] + " INTEGER, "
                + DB_COLUMNS[INDEX_NAME_DE] + " VARCHAR, "
                + DB_COLUMNS[FoodValueIndices.INDEX_VITAMIN_B12.getIndex()] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_VITAMIN_B3.getIndex()] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_ALCOHOL.getIndex()] + " INTEGER, "
                + DB_COLUMNS[INDEX_CATEGORY_ID2] + " INTEGER, "
                + DB_COLUMNS[INDEX_WW_PRO_PLUS_EXCEPTION] + " INTEGER, "
                + DB_COLUMNS[INDEX_COMMENT] + " VARCHAR, "
                + DB_COLUMNS[INDEX_COPIED_ID] + " INTEGER, "
                + DB_COLUMNS[INDEX_DELETED] + " INTEGER, "
                + DB_COLUMNS[INDEX_STORAGE_TIMEOUT_DATE] + " INTEGER, "
                + DB_COLUMNS[INDEX_UPLOAD_ID] + " INTEGER, "
                + DB_COLUMNS[43] + " VARCHAR, " // 43 nameEs
                + DB_COLUMNS[FoodValueIndices.INDEX_VITAMIN_D.getIndex()] + " INTEGER, "
                + DB_COLUMNS[INDEX_IS_VIRTUAL_FROM_RECIPE] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_SULFUR.getIndex()] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_MANGANESE.getIndex()] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_CHLORINE.getIndex()] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_FLUORINE.getIndex()] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_PHOSPHOR.getIndex()] + " INTEGER, "
                + DB_COLUMNS[INDEX_WW_FLEX_EXCEPTION] + " INTEGER, "
                + DB_COLUMNS[INDEX_BRAND] + " VARCHAR, "
                + DB_COLUMNS[FoodValueIndices.INDEX_VITAMIN_K.getIndex()] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_FRUCTOSE.getIndex()] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_STARCH.getIndex()] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_VITAMIN_B5.getIndex()] + " INTEGER, "
                + DB_COLUMNS[INDEX_NAME_IT] + " VARCHAR, "
                + DB_COLUMNS[INDEX_NAME_FR] + " VARCHAR, "
                + DB_COLUMNS[INDEX_VEGETARIAN_VEGAN] + " INTEGER, "
                + DB_COLUMNS[INDEX_LACTOSE_FREE] + " INTEGER, "
                + DB_COLUMNS[INDEX_GLUTEN_FREE] + " INTEGER, "
                + DB_COLUMNS[INDEX_NATURAL_PRODUCT] + " INTEGER, "
                + DB_COLUMNS[INDEX_CREATION_DATE] + " INTEGER, "
                + DB_COLUMNS[INDEX_CHANGE_DATE] + " INTEGER, "
                + DB_COLUMNS[FoodValueIndices.INDEX_PURINE.getIndex()] + " INTEGER, "
                + DB_COLUMNS[INDEX_NAME_NO_ACCENT_EN] + " VARCHAR, "
                + DB_COLUMNS[INDEX_NAME_NO_ACCENT_DE] + " VARCHAR, "
                + DB_COLUMNS[INDEX_NAME_NO_ACCENT_ES] + " VARCHAR, "
                + DB_COLUMNS[INDEX_NAME_NO_ACCENT_FR] + " VARCHAR, "
                + DB_COLUMNS[INDEX_NAME_NO_ACCENT_IT] + " VARCHAR, "
                + DB_COLUMNS[INDEX_BRAND_NO_ACCENT] + " VARCHAR, "
                + DB_COLUMNS[FoodValueIndices.INDEX_OXALIC_ACID.getIndex()] + " INTEGER);";

}
