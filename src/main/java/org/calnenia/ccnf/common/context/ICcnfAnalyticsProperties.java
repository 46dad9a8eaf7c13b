/*
 * Analytics event names: CATEGORY_ constants name event categories and ACTION_ constants name
 * actions. The settings actions have no matching category here. Fields in an interface are
 * implicitly public, static and final, so the modifiers written are redundant.
 */
package org.calnenia.ccnf.common.context;

public interface ICcnfAnalyticsProperties {

	static final String CATEGORY_BROWSE_FOODS = "BrowseFoods";

	static final String ACTION_BROWSE_DIRECT_VS_UNSHARP = "DirectVsUnsharp";

	static final String ACTION_BROWSE_SEARCH_VS_BROWSE = "SearchVsBrowse";

	static final String CATEGORY_BROWSE_SPORTS = "BrowseSports";

	static final String CATEGORY_THIRDPARTY_STEPSAPP = "StepsApp";

	static final String ACTION_THIRDPARTY_STEPSAPP_INSTALLATION = "Installation";

	static final String CATEGORY_ADD_FOOD = "AddFood";

	static final String ACTION_ADD_FOOD_MATCHES = "AddFoodMatches";

	static final String ACTION_SETTINGS_AGE_BUCKET = "Age";

	static final String ACTION_SETTINGS_GENDER = "Gender";

	static final String ACTION_SETTINGS_DIET_ASSISTANT_STATE = "DietAssistant";

	static final String ACTION_SETTINGS_GOOGLE_FIT_STATE = "GoogleFit";

	static final String ACTION_SETTINGS_UNIT_SYSTEM = "UnitSystem";

	static final String ACTION_SETTINGS_DB_LANGUAGE = "DatabaseLanguage";

	static final String ACTION_SETTINGS_NBR_OF_USER_DEF_FOODS = "UserDefinedFoods";

	static final String ACTION_SETTINGS_STEP_COUNTER_STATUS = "StepCounter";
}
