/*
 * Help card tied to the navigation drawer's Twitter entry, offered only in navigation-drawer
 * activities; its action reuses the drawer's Twitter button handler.
 */
package org.calnenia.ccnf.common.gui.helpcard;

import android.content.Context;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.helpcard.IHelpCard;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;

public class TwitterHelpCard implements IHelpCard {

	@Override
	public int getId() {
		return CcnfHelpCardId.TWITTER.getId();
	}

	/**
	 * Matches the guard in performAction, so when this returns true the action is not skipped.
	 */
	@Override
	public boolean canBeDisplayed(final AbstractCalneNiaActivity<?> activity) {
		return activity instanceof AbstractNavDrawerActivity;
	}

	@Override
	public int getImageResId() {
		return R.drawable.howto_contact;
	}

	@Override
	public String getHeadline(final Context context) {
		return context.getString(R.string.main_navdrawer_twitter);
	}

	@Override
	public String getText(final Context context) {
		return context.getString(R.string.helpcard_twitter_text);
	}

	@Override
	public String getActionText(final Context context) {
		return context.getString(R.string.helpcard_twitter_action);
	}

	@Override
	public void performAction(final AbstractCalneNiaActivity<?> activity) {
		// The instanceof guard makes the action a no-op outside AbstractNavDrawerActivity; inside
		// one, it calls pressedNavDrawerTwitterButton with null as its argument.
		if (activity instanceof AbstractNavDrawerActivity) {
			((AbstractNavDrawerActivity)activity).pressedNavDrawerTwitterButton(null);
		}
	}

}
