/*
 * Help card promoting Google Fit, offered only inside navigation-drawer activities; its action
 * opens the Google Fit preferences screen with an explicit intent.
 */
package org.calnenia.ccnf.common.gui.helpcard;

import android.content.Context;
import android.content.Intent;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.helpcard.IHelpCard;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.prefs.GoogleFitPrefsActivity;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;

public class GoogleFitHelpCard implements IHelpCard {

	@Override
	public int getId() {
		return CcnfHelpCardId.GOOGLE_FIT.getId();
	}

	/**
	 * Any activity outside the AbstractNavDrawerActivity hierarchy hides the card.
	 */
	@Override
	public boolean canBeDisplayed(final AbstractCalneNiaActivity<?> activity) {
		return activity instanceof AbstractNavDrawerActivity;
	}

	@Override
	public int getImageResId() {
		return R.drawable.howto_googlefit;
	}

	@Override
	public String getHeadline(final Context context) {
		return context.getString(R.string.prefs_datasources_googlefit_title);
	}

	@Override
	public String getText(final Context context) {
		return context.getString(R.string.helpcard_googlefit_text);
	}

	@Override
	public String getActionText(final Context context) {
		return context.getString(R.string.helpcard_googlefit_action);
	}

	/**
	 * Starts GoogleFitPrefsActivity with a plain startActivity, so no result comes back to the
	 * calling activity.
	 */
	@Override
	public void performAction(final AbstractCalneNiaActivity<?> activity) {
		activity.startActivity(new Intent(activity, GoogleFitPrefsActivity.class));
	}

}
