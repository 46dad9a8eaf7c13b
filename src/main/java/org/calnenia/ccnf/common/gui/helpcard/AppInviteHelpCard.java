/*
 * Help card that offers inviting others to the app. It is shown only when the current app store is
 * Google Play and AppInviteUtil reports invites as available; its getters supply the share image
 * and the invite strings, and its action hands off to AppInviteUtil.sendInvite.
 */
package org.calnenia.ccnf.common.gui.helpcard;

import android.content.Context;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.billing.appstore.AppStore;
import org.calnenia.android.common.helpcard.IHelpCard;
import org.calnenia.android.common.io.AppInviteUtil;
import org.calnenia.ccnf.common.R;

public class AppInviteHelpCard implements IHelpCard {

	@Override
	public int getId() {
		return CcnfHelpCardId.APP_INVITE.getId();
	}

	/**
	 * Both conditions must hold: on any other store, or when invites are unavailable, the card
	 * stays hidden.
	 */
	@Override
	public boolean canBeDisplayed(final AbstractCalneNiaActivity<?> activity) {
		// Right now we support this only for google play
		return AppStore.GOOGLE.equals(activity.getAppContext().getCurrentAppStore(activity))
				&& AppInviteUtil.isAvailable(activity);
	}

	@Override
	public int getImageResId() {
		return R.drawable.helpcard_share;
	}

	@Override
	public String getHeadline(final Context context) {
		return context.getString(R.string.helpcard_invite_title);
	}

	@Override
	public String getText(final Context context) {
		return context.getString(R.string.helpcard_invite_text);
	}

	@Override
	public String getActionText(final Context context) {
		return context.getString(R.string.helpcard_invite_action);
	}

	@Override
	public void performAction(final AbstractCalneNiaActivity<?> activity) {
		// 112 is the request code of the invite
		AppInviteUtil.sendInvite(activity, 112);
	}

}
