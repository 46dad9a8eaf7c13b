/*
 * Shared constants for the database code. Fields in an interface are implicitly public, static and
 * final, so DEBUG is as constant as the rest.
 */
package org.calnenia.ccnf.common.io.database;

public interface ICcnfDatabaseProperties {
	boolean DEBUG = false;
	public static final int MAX_STRING_LENGTH = 240;
	public static final int FOOD_SEARCH_LIMIT = 500;
	public static final int FOOD_SEARCH_LIMIT_FUZZY = 100;
	public static final int MAX_ENTITIES_IN_QUERY = 250;
	public static final int MAX_WORDS_IN_QUERY = 50;
	/**
	 * Zero names the top-level parent, and the other parents use negative ids from -1 to -4, so
	 * none of them coincides with it.
	 */
	public static final long PARENT_CATEGORY_ID_TOP = 0;
	public static final long PARENT_CATEGORY_ID_USER_DEFINED = -1;
	public static final long PARENT_CATEGORY_ID_FAVORITES = -2;
	public static final long PARENT_CATEGORY_ID_RECENTLY_USED = -3;
	public static final long PARENT_CATEGORY_ID_PRIVATE_FOODS = -4;
	public static final int DB_VERSION = 56;

	public static final String DB_NAME = "CCNF_DATABASE";
	public static final String ENCRYPTED_OFFLINE_DB_NAME = "offline.db";
	public static final String ENCRYPTED_GOOGLE_HEALTH_DB_NAME = "garmera.db";
}
