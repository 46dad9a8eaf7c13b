package org.calnenia.android.common.app;

/**
 * String constants for extra variables in intents.
 */
public abstract class IntentExtras {
	/**
	 * Keyword for the title of a web page.
	 */
	public static final String PAGE_TITLE = "title";
	/**
	 * Keyword for the URL of a web page.
	 */
	public static final String PAGE_URL = "url";
	/**
	 * Keyword for the HTML code of a web page.
	 */
	public static final String PAGE_HTML = "htmlCode";

}
