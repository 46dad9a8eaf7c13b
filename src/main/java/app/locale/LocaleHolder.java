/*
 * Gives out one shared holder through INSTANCE, whose getLocale returns a single static AppLocale;
 * the private constructor stops other classes from creating more holders.
 */
package app.locale;

import org.calnenia.ccnf.common.io.prefs.AppLocale;

public final class LocaleHolder {
	
	public static final LocaleHolder INSTANCE = new LocaleHolder();
	
	private static final AppLocale locale = null;
	
	private LocaleHolder() {
		// singleton: not instantiable
	}
	
	public final AppLocale getLocale() {
		return LocaleHolder.locale;
	}
	
}
