/*
 * Sets the export name to "sportsfavorite" and a one-column header "# sportId". All other
 * behaviour is inherited from FavoriteCsvExporter, which receives the locale.
 */
package app.backup;

import android.content.Context;
import android.os.Handler;

import org.calnenia.ccnf.common.io.prefs.AppLocale;

public class SportsFavoriteExporter extends FavoriteCsvExporter {
	
	public SportsFavoriteExporter(final Context ctx, final Handler handler, final String folder, final String fileName, final AppLocale locale) {
		super(ctx, handler, folder, fileName, locale);
	}
	
	@Override
	protected String getExportName() {
		return "sportsfavorite";
	}
	
	@Override
	protected void beginExport() {
		// header specification
		write("#"); writeLine(" sportId");
	}

}
