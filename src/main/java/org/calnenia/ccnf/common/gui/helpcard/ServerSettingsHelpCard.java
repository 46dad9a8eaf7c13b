/*
 * Help card for server settings, offered only in the WORLD and PURINE editions. Its action maps
 * the edition to the fully qualified name of that edition's server preferences activity, loads the
 * class by name and starts it.
 */
package org.calnenia.ccnf.common.gui.helpcard;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.helpcard.IHelpCard;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;

public class ServerSettingsHelpCard implements IHelpCard {


	/**
	 * Class names are kept as strings and resolved with Class.forName, so this code does not
	 * reference the edition classes at compile time.
	 */
	private static final String CLASS_NAME_PURINE = "org.calnenia.ccnf.gout.gui.prefs.PurineServerPrefsActivity";

	private static final String CLASS_NAME_MYCALORIEAPP = "org.calnenia.ccnf.world.gui.prefs.WorldServerPrefsActivity";

	private static final String TAG = ServerSettingsHelpCard.class.getName();

	@Override
	public int getId() {
		return CcnfHelpCardId.SERVER_SETTINGS.getId();
	}

	@Override
	public boolean canBeDisplayed(final AbstractCalneNiaActivity<?> activity) {
		final CcnfEdition edition = ((ICcnfAppContext) activity.getAppContext()).getEdition();
		return CcnfEdition.WORLD.equals(edition) || CcnfEdition.PURINE.equals(edition);
	}

	@Override
	public int getImageResId() {
		return R.drawable.howto_settings;
	}

	@Override
	public String getHeadline(final Context context) {
		return context.getString(R.string.helpcard_server_title);
	}

	@Override
	public String getText(final Context context) {
		return context.getString(R.string.helpcard_server_text);
	}

	@Override
	public String getActionText(final Context context) {
		return context.getString(R.string.helpcard_googlefit_action);
	}

	@Override
	public void performAction(final AbstractCalneNiaActivity<?> activity) {
		final CcnfEdition edition = ((ICcnfAppContext) activity.getAppContext()).getEdition();
		// Repeats the edition check from canBeDisplayed; for any other edition the action does
		// nothing.
		if (!CcnfEdition.WORLD.equals(edition) && !CcnfEdition.PURINE.equals(edition)) {
			return;
		}
		final String className;
		// For example, WORLD resolves to WorldServerPrefsActivity; after the guard above, the else
		// branch can only be PURINE.
		if (CcnfEdition.WORLD.equals(edition)) {
			className = CLASS_NAME_MYCALORIEAPP;
		} else {
			className = CLASS_NAME_PURINE;
		}
		final Class<?> cls;
		try {
			cls = Class.forName(className);
		} catch (final ClassNotFoundException cnfe) {
			Log.e(TAG, "Unable to find server preferences class " + className + ", " + cnfe.getMessage());
			return;
		}
		activity.startActivity(new Intent(activity, cls));
	}

}
