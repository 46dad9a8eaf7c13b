/*
 * Help card leading to the individual daily values preferences. Its action first checks whether
 * those preferences may be opened and shows a pro-version warning if not. Otherwise it loads
 * today's diet assistant state asynchronously. In the callback it opens the preferences screen
 * when the assistant is inactive, or shows the active-diet-assistant dialog instead.
 */
package org.calnenia.ccnf.common.gui.helpcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Date;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.helpcard.IHelpCard;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.dataaccess.loader.DietAssistantLoader;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.prefs.IndividualDailyValuesPrefsActivity;
import org.calnenia.ccnf.common.gui.prefs.NutritionsPrefsFragment;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.io.data.DietAssistantRunStates;
import org.calnenia.ccnf.common.io.data.EventDietAssistant;
import org.calnenia.ccnf.common.logic.prefs.IndividualDailyValues;

public class IndividualDailyValuesHelpCard implements IHelpCard {
	
	private static final String TAG = IndividualDailyValuesHelpCard.class.getName();

	@Override
	public int getId() {
		return CcnfHelpCardId.INDIVIDUAL_DAILY_VALUES.getId();
	}

	@Override
	public boolean canBeDisplayed(final AbstractCalneNiaActivity<?> activity) {
		return activity instanceof AbstractNavDrawerActivity;
	}

	@Override
	public int getImageResId() {
		return R.drawable.howto_settings;
	}

	@Override
	public String getHeadline(final Context context) {
		return context.getString(R.string.prefs_nutritions_individual_title);
	}

	@Override
	public String getText(final Context context) {
		return context.getString(R.string.helpcard_inddailyvalues_text);
	}

	@Override
	public String getActionText(final Context context) {
		return context.getString(R.string.helpcard_googlefit_action);
	}

	@Override
	public void performAction(final AbstractCalneNiaActivity<?> activity) {
		// The casts to AbstractNavDrawerActivity here and in the callback depend on the activity
		// being one, which is the same condition canBeDisplayed checks.
		if (!IndividualDailyValues.mayOpenIndividualDailyValuesPrefs(activity, (ICcnfAppContext)activity.getAppContext())) {
			((AbstractNavDrawerActivity)activity).displayProVersionWarningSnackbar();
			return;
		}

		// Cancellation is ignored, a load failure goes to the activity's data access error
		// handling, and success decides which screen to show.
		final IDataAccessCallback<EventDietAssistant> dietAssistantCallback = new IDataAccessCallback<EventDietAssistant>() {

			@Override
			public void onCancelled() {
				// ignore
			}

			@Override
			public void onFailure(final IDataAccessError error) {
				((AbstractNavDrawerActivity)activity).handleDataAccessError(error);
			}

			@Override
			public void onSuccess(final EventDietAssistant result) {
				if (DietAssistantRunStates.INACTIVE.equals(result.getRunState())) {
					final Intent intent = new Intent(activity, IndividualDailyValuesPrefsActivity.class);
					activity.startActivityForResult(intent, 1143);
				} else {
					// While the diet assistant is not INACTIVE, the dialog is shown instead of the
					// preferences; 12048 is both its callerKey argument and, as a string, its
					// fragment tag.
					final Bundle args = new Bundle();
					args.putLong("callerKey", 12048L);
					final NutritionsPrefsFragment.ActiveDietAssistantDialogFragment dialog = new NutritionsPrefsFragment.ActiveDietAssistantDialogFragment();
					dialog.setArguments(args);
					// Showing a fragment dialog can throw once the activity has saved its state,
					// which an asynchronous callback may reach, so the failure is logged rather
					// than propagated.
					try {
						dialog.show(activity.getSupportFragmentManager(), Long.toString(12048L));
					} catch (final RuntimeException re) {
						Log.e(TAG, "Display of dialog failed", re);
					}
				}
			}

			@Override
			public boolean callOnSuccessFromUiThread() {
				// Yes, we do.
				return true;
			}
		};
		// The date passed is the current day with its time part removed by DateUtil.removeTime, so
		// the state is looked up for today.
		DietAssistantLoader.load(activity, DateUtil.removeTime(new Date()), dietAssistantCallback, true);
	}

}
