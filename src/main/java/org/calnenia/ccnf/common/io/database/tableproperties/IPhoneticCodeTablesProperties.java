package org.calnenia.ccnf.common.io.database.tableproperties;

public interface IPhoneticCodeTablesProperties {
    
    /**
     * The delimiters ignored when seeking the words to encode.
     */
    static final String FOOD_NAME_DELIMITERS = " /+-()[]{}.,;&";
    
    /** Index of the associated id */
    static final int INDEX_ASSOCIATED_ID = 0;
    /** Index of the app locale */
    static final int INDEX_APP_LOCALE = 1;
    /** Index of the code */
    static final int INDEX_CODE = 2;
    /** Index of the position of the word inside the whole food name */
    static final int INDEX_WORD_POSITION = 3;

    /**
     * The INDEX_ constants above address this array, and column 0 is stored under the name foodid.
     */
    static final String[] DB_COLUMNS = {"foodid", "appLocale", "code", "position"};
    
    /** The min length of a word to be a candidate for fuzzy search encoding */
    static final int MIN_NAME_LENGTH_FOR_FUZZY_SEARCH = 2;
    
    /**
     * No table name is fixed here. A full statement needs a name placed between prefix and suffix,
     * and the prefix's trailing space and the suffix's leading space keep the name apart.
     */
    static final String CREATE_TABLE_PREFIX = "CREATE TABLE ";
    static final String CREATE_TABLE_SUFFIX = " (" + DB_COLUMNS[IPhoneticCodeTablesProperties.INDEX_ASSOCIATED_ID] + " INTEGER, " 
        + DB_COLUMNS[IPhoneticCodeTablesProperties.INDEX_APP_LOCALE] + " VARCHAR, " 
        + DB_COLUMNS[IPhoneticCodeTablesProperties.INDEX_CODE] + " VARCHAR, "
        + DB_COLUMNS[IPhoneticCodeTablesProperties.INDEX_WORD_POSITION] + " INTEGER);";
    
}
