/*
 * Shared string keys for Intent extras, so the starting and started activities read and write the
 * same names. Most values are the constant's name in camel case, but not all. Interface fields are
 * implicitly public, static and final, so the modifiers here are redundant. The type stored under
 * each key is decided by the activities that put and read it.
 */
package org.calnenia.ccnf.common.gui.util;

/**
 * Defines Intent extra keys used when starting activities.
 * Call Intent.getExtra* to retrieve the data back.
 */
public interface IDataExtra {

	/**
	 * Keys only; nothing here checks or converts the values stored under them.
	 */
	public static final String EXTRA_ADD_FOOD_MODE = "extraAddFoodMode";
	
	public static final String EXTRA_FOOD_ID = "extraFoodId";
	
	public static final String EXTRA_IS_VIRTUAL_FOOD_FROM_RECIPE = "extraIsVirtualFoodFromRecipe";
	
	public static final String EXTRA_RECIPE_DATA = "extraRecipeData";
	
	public static final String EXTRA_ANALYSIS_TIME_SPAN = "extraAnalysisTimeSpan";
	
	public static final String EXTRA_MAX_CHART_SIZE = "extraMaxChartSize";
	
	public static final String EXTRA_BROWSE_MODE = "extraBrowseMode";
	
	public static final String EXTRA_EXPORT_DATA = "extraExportData";
	
	/**
	 * A key for a title passed in from the starting activity.
	 */
	public static final String EXTRA_ACTIVITY_TITLE = "extraActivityTitle";

	public static final String EXTRA_LOGIN_DATA = "extraLoginData";

	/**
	 * Together with the following list and category keys, used to pass list context between
	 * screens.
	 */
	public static final String EXTRA_LIST_REFRESH_REQUIRED = "extraListRefreshRequired";
	public static final String EXTRA_LIST_ID = "extraListId";
	public static final String EXTRA_CATEGORY_ID = "extraCategoryId";
	public static final String EXTRA_DO_NOT_CLOSE_BROWSE = "extraDoNotCloseBrowse";
	public static final String EXTRA_TEMP_PREVIEW_FOOD = "extraTempPreviewFood";
	public static final String EXTRA_ITEM_ID = "extraItemId";
	public static final String EXTRA_ITEM_NAME = "extraItemName";
	public static final String EXTRA_ITEM_TYPE = "extraItemType";
	public static final String EXTRA_SPORT_ID = "extraSportId";
	public static final String EXTRA_CONSUMPTION_ID = "extraConsumptionId";
	public static final String EXTRA_MEAL = "extraMeal";
	public static final String EXTRA_PORTION = "extraPortion";
	/**
	 * Its value is "extraIsLiquid", not the name-derived form, so senders and receivers must both
	 * use the constant.
	 */
	public static final String EXTRA_FOOD_IS_LIQUID = "extraIsLiquid";
	public static final String EXTRA_EAN = "extraEan";
	public static final String EXTRA_TRAINING_ID = "extraTrainingId";
	public static final String EXTRA_VERY_FIRST_APP_LAUNCH = "extraVeryFirstAppLaunch";
	public static final String EXTRA_SUPPORTS_BARCODE_SCANNER = "extraSupportsBarcodeScanner";
	public static final String EXTRA_SUPPORTS_FAVORITE_ITEMS = "extraSupportsFavoriteItems";
	public static final String EXTRA_SUPPORTS_RECENTLY_USED_ITEMS = "extraSupportsRecentlyUsedItems";
	public static final String EXTRA_SUPPORTS_USER_DEFINED_ITEMS = "extraSupportsUserDefinedItems";
	public static final String EXTRA_SUPPORTS_GOTO_PARENT = "extraSupportsGotoParent";
	public static final String EXTRA_SUPPORTS_EXPRESS_INPUT = "extraSupportsExpressInput";
	public static final String EXTRA_DISPLAY_PROPERTY = "extraDisplayProperty";
	/**
	 * The value types of these keys are fixed only by the code that uses them, so check both sides
	 * before changing one.
	 */
	public static final String EXTRA_DISPLAY_DATE = "extraDisplayDate";
	public static final String EXTRA_INGREDIENT_LIST = "extraIngredientList";
	public static final String EXTRA_INGREDIENT_AMOUNT = "extraIngredientAmount";
	public static final String EXTRA_COMMENT = "extraComment";
	public static final String EXTRA_INDEX = "extraIndex";
	public static final String EXTRA_DELETE = "extraDelete";
	public static final String EXTRA_GENERAL_TOS_ONLY = "extraGeneralTosOnly";
	public static final String EXTRA_SEARCH_TEXT = "extraSearchText";
	public static final String EXTRA_SUPPRESS_DUMMY_CATEGORY_PURINE = "extraSuppressDummyCategoryPurine";
	/**
	 * Keys here must stay unique; two constants sharing a value would overwrite each other in the
	 * same Intent.
	 */
	public static final String EXTRA_SECONDARY_SERVER_STATUS = "extraSecondaryServerStatus";
	public static final String EXTRA_DISPLAY_KEYBOARD = "extraDisplayKeyboard";
	public static final String EXTRA_PURCHASE_SOURCE = "extraPurchaseSource";
	public static final String EXTRA_SEARCH_PUBLIC_LISTS = "extraSearchPublicLists";
	public static final String EXTRA_RETURN_NEW_LOGIN_DATA = "extraReturnNewLoginData";
	public static final String EXTRA_DISPLAY_COPY_PUBLIC_LIST_NOTE = "extraDisplayCopyPublicListNote";
	/**
	 * Put with value true by this package's 401 handling when it restarts the init activity.
	 */
	public static final String EXTRA_DONT_SKIP_USER_AUTH = "extraDontSkipUserAuth";
	/**
	 * Changing any value breaks Intents built by code still using the old string.
	 */
	public static final String EXTRA_RAW_DATA = "extraRawData";
}
