/*
 * Runs one time-limited offer that unlocks a feature. showIfDue decides whether to show a start or
 * end dialog, using a time window, checks on the app context and a persisted state. onDialogResult
 * routes the button pressed to subclass hooks, and isFeatureValid tells the character manager
 * whether the offer currently grants a feature. The state (READY, RUNNING or DONE) and the running
 * offer's end time live in default shared preferences under the prefix plus "1" and plus "2". A
 * schedule is turned into a concrete window lazily, on the first showIfDue call that finds a
 * first-launch date.
 */
package org.calnenia.ccnf.common.gui.promo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.calnenia.android.common.app.AbstractDialogFragmentWithOnClickListenerWithKey;
import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.billing.appstore.AppStore;
import org.calnenia.android.common.billing.characters.IFeature;
import org.calnenia.android.common.prefs.CommonPreferences;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;

abstract class AbstractPromotion implements Promotion {
	/**
	 * Alert dialog built entirely from fragment arguments, so the fragment manager can recreate it
	 * from its bundle alone.
	 */
	public static class PromoDialogFragment extends AbstractDialogFragmentWithOnClickListenerWithKey {
		@Override
		public Dialog onCreateDialog(Bundle pSavedInstanceState) {
			Dialog rVal = super.onCreateDialog(pSavedInstanceState);
			FragmentActivity activity = getActivity();
			// With no live activity, the dialog from the superclass is returned unchanged.
			if ((activity != null) && (!activity.isFinishing())) {
				devLog(activity, "AbstractPromotion.PromoDialogFragment", "onCreateDialog");
				Bundle arguments = getArguments();
				// Title, message and both button IDs are required, and a missing one throws rather
				// than showing an incomplete dialog. getInt returns 0 for absent keys, which is
				// why 0 means unset.
				if (arguments == null) {
					throw new IllegalStateException("title was not set"); // $NON-NLS-1$
				}
				String title = arguments.getString("titleString");
				if (title == null) {
					throw new IllegalStateException("title was not set"); // $NON-NLS-1$
				}
				String message = arguments.getString("messageString");
				if (message == null) {
					throw new IllegalStateException("message was not set"); // $NON-NLS-1$
				}
				int iconId = arguments.getInt("iconId");
				// An absent icon falls back to the platform alert icon.
				if (iconId == 0) {
					iconId = android.R.drawable.ic_dialog_alert;
				}
				int posButtonId = arguments.getInt("posButtonId");
				if (posButtonId == 0) {
					throw new IllegalStateException("positive button ID was not set"); // $NON-NLS-1$
				}
				int negButtonId = arguments.getInt("negButtonId");
				if (negButtonId == 0) {
					throw new IllegalStateException("negative button ID was not set"); // $NON-NLS-1$
				}
				// The fragment itself is the listener for both buttons, so either press reaches
				// its inherited click handling.
				AlertDialog alertDialog = new AlertDialog.Builder(activity)
						.setIcon(iconId)
						.setTitle(title).setMessage(message)
						.setPositiveButton(posButtonId, this).setNegativeButton(negButtonId, this)
						.create();
				if (alertDialog == null) {
					super.setShowsDialog(false);
				}
				rVal = alertDialog;
			}
			return rVal;
		}
	}
	
	private final CcnfEdition edition;
	private final String prefix;
	private final IFeature feature;
	/**
	 * Features besides the main one that a running offer also reports as valid; filled once in the
	 * constructor.
	 */
	private final List<IFeature> extraFeatures = new ArrayList<>();
	/**
	 * Minimum time after the first app launch before the start dialog may appear.
	 */
	private final long delayMillis;
	/**
	 * The caller keys tell which dialog a result belongs to and also serve as fragment tags. An
	 * end key of 0 or less disables the end dialog.
	 */
	private final long startCallerKey;
	private final long endCallerKey;
	
	/**
	 * Set by schedule and consumed by the first showIfDue that can compute a window. Until then,
	 * windowStart and windowEnd keep what setWindowStart and setWindowEnd gave them, or 0.
	 */
	private long scheduleStart;
	private int spanDays;
	private boolean startPending;
	
	private long windowStart;
	private long windowEnd;
	
	/**
	 * Length in days of a running offer; setState uses it to compute the saved end time.
	 */
	final int durationDays;
	
	AbstractPromotion(CcnfEdition pEdition, String pPrefix, IFeature pFeature,
			IFeature[] pExtraFeatures, long pDelayMillis, int pDurationDays,
			long pStartCallerKey, long pEndCallerKey) {
		if (pDurationDays < 1) {
			throw new IllegalArgumentException("realDurationDays was smaller than 1"); // $NON-NLS-1$
		}
		edition = pEdition;
		prefix = pPrefix;
		feature = pFeature;
		startCallerKey = pStartCallerKey;
		endCallerKey = pEndCallerKey;
		delayMillis = pDelayMillis;
		durationDays = pDurationDays;
		// A null array means no extra features.
		if (pExtraFeatures != null) {
			extraFeatures.addAll(Arrays.asList(pExtraFeatures));
		}
	}
	
	/* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.gui.promo.Promotion#showIfDue(org.calnenia.android.common.app.AbstractCalneNiaActivity)
	 */
	@Override
	public boolean showIfDue(final AbstractCalneNiaActivity pActivity) {
		boolean rVal = false;
		ICcnfAppContext appContext = (ICcnfAppContext) pActivity.getAppContext();
		CommonPreferences preferences = appContext.getPreferences();
		long currentTimeMillis = System.currentTimeMillis();
		// Resolves a pending schedule into a concrete window. With no first-launch date yet, the
		// method returns false and retries on the next call.
		if (startPending) {
			Date firstAppLaunchDate = preferences.getFirstAppLaunchDate(pActivity);
			if (firstAppLaunchDate == null) {
				return rVal;
			}
			long realWindowStart;
			// Before the scheduled start, the window is placed three 365-day years after it. Once
			// that instant has passed, the window starts at the first app launch. Example: span 20
			// and first launch at T give a window from T to T plus 20 days. startPending is
			// cleared either way, so the choice holds until schedule runs again.
			if (currentTimeMillis < scheduleStart) {
				realWindowStart = scheduleStart + (1000L * 60L * 60L * 24L * 365L * 3L);
			} else {
				realWindowStart = firstAppLaunchDate.getTime();
			}
			windowStart = realWindowStart;
			// spanDays is multiplied by a long, so the product is computed in long and does not
			// overflow int.
			windowEnd = realWindowStart + (spanDays * 1000L * 60L * 60L * 24L);
			startPending = false;
		}
		AppStore currentAppStore = appContext.getCurrentAppStore(pActivity);
		// The start dialog needs all of these: now strictly inside the window, the Google store,
		// shop support, a matching edition, saved state READY, and the main feature not already
		// owned (or no feature at all).
		if ((windowStart < currentTimeMillis) && (currentTimeMillis < windowEnd)
				&& AppStore.GOOGLE.equals(currentAppStore)
				&& appContext.isShopSupported(pActivity)
				&& edition.equals(appContext.getEdition())
				&& PromotionState.READY.equals(getSavedState(pActivity))
				&& ((feature == null)
						|| (!appContext.getCharacterManager().isFeatureValid(pActivity, false, feature)))) {
			Date firstAppLaunchDate = preferences.getFirstAppLaunchDate(pActivity);
			if (firstAppLaunchDate != null) {
				// The delay counts from first launch. With a 5-day delay and a launch at T, the
				// dialog can first show just after T plus 5 days.
				final boolean proDueToDate = currentTimeMillis - delayMillis > firstAppLaunchDate.getTime();
				if (proDueToDate) {
					Bundle args = new Bundle();
					args.putLong("callerKey", startCallerKey);
					fillStartDialogArgs(pActivity, args);
					PromoDialogFragment pdf = new PromoDialogFragment();
					pdf.setArguments(args);
					// Returning true stops here, so one call never shows both dialogs. A failed
					// show is logged, and the method goes on to the end check.
					try {
						pdf.show(
								pActivity.getSupportFragmentManager(),
								Long.toString(startCallerKey));
						return true;
					} catch (RuntimeException re) {
						Log.e("AbstractPromotion", "Display of start dialog failed.", re); // $NON-NLS-1$ $NLS-2$
					}
				}
			}
		}
		// A running offer ends at the saved end time when there is one. -1 means none was saved,
		// and the window end is used instead.
		if (PromotionState.RUNNING.equals(getSavedState(pActivity))) {
			long realWindowEnd;
			long savedEndTime = getSavedEndTime(pActivity);
			if (savedEndTime < 0L) {
				realWindowEnd = windowEnd;
			} else {
				realWindowEnd = savedEndTime;
			}
			if (realWindowEnd < currentTimeMillis) {
				// DONE is saved before the end dialog shows, so the end dialog is offered at most
				// once, even if showing it fails.
				setState(pActivity, PromotionState.DONE);
				// The end dialog appears only when an end key exists and the user still lacks the
				// main feature.
				if ((endCallerKey > 0) && (feature != null) && (!appContext.getCharacterManager().isFeatureValid(pActivity, false, feature))) {
					Bundle args = new Bundle();
					args.putLong("callerKey", endCallerKey);
					fillEndDialogArgs(pActivity, args);
					PromoDialogFragment pdf = new PromoDialogFragment();
					pdf.setArguments(args);
					try {
						pdf.show(
								pActivity.getSupportFragmentManager(),
								Long.toString(endCallerKey));
						rVal = true;
					} catch (RuntimeException re) {
						Log.e("AbstractPromotion", "Display of end dialog failed.", re); // $NON-NLS-1$ $NLS-2$
					}
				}
			}
		}
		return rVal;
	}

	/* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.gui.promo.Promotion#schedule(long, int)
	 */
	@Override
	public void schedule(long pGoodMonth, int pTimeSpan) {
		// This only records the request. showIfDue turns it into a window later, and that window
		// replaces any bounds set directly.
		if (pTimeSpan < 1) {
			throw new IllegalArgumentException("timeSpan was smaller than 1"); // $NON-NLS-1$
		}
		startPending = true;
		scheduleStart = pGoodMonth;
		spanDays = pTimeSpan;
	}

	/* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.gui.promo.Promotion#setWindowEnd(long)
	 */
	@Override
	public void setWindowEnd(long pWindowEnd) {
		windowEnd = pWindowEnd;
	}

	/* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.gui.promo.Promotion#setWindowStart(long)
	 */
	@Override
	public void setWindowStart(long pWindowStart) {
		windowStart = pWindowStart;
	}

	/* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.gui.promo.Promotion#onDialogResult(org.calnenia.android.common.app.AbstractCalneNiaActivity, long, int)
	 */
	@Override
	public void onDialogResult(AbstractCalneNiaActivity pActivity,
			long pCallerKey, int pResult) {
		// For the start dialog, only an explicit positive or negative press acts. Any other result
		// leaves the state READY, so the offer can be shown again.
		if (pCallerKey == startCallerKey) {
			if (pResult == DialogInterface.BUTTON_POSITIVE) {
				onStartAccepted(pActivity);
			} else if (pResult == DialogInterface.BUTTON_NEGATIVE) {
				onStartDeclined(pActivity);
			}
		}
		// For the end dialog, every result other than positive counts as a decline.
		if ((endCallerKey > 0) && (pCallerKey == endCallerKey)) {
			if (pResult == DialogInterface.BUTTON_POSITIVE) {
				onEndAccepted(pActivity);
			} else {
				onEndDeclined(pActivity);
			}
		}
	}

	protected abstract void fillEndDialogArgs(Context pContext, Bundle pArgs);
	protected abstract void fillStartDialogArgs(AbstractCalneNiaActivity pActivity, Bundle pArgs);

	/* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.gui.promo.Promotion#isFeatureValid(android.content.Context, org.calnenia.android.common.billing.characters.IFeature)
	 */
	@Override
	public boolean isFeatureValid(Context pContext, IFeature pFeature) {
		// True only for the main feature or an extra one, while the saved state is RUNNING and the
		// current time lies before the end.
		if (feature == null) {
			return false;
		}
		if (!(feature.equals(pFeature) || (extraFeatures.contains(pFeature)))) {
			return false;
		}
		if (!PromotionState.RUNNING.equals(getSavedState(pContext))) {
			return false;
		}
		long currentTimeMillis = System.currentTimeMillis();
		long savedEndTime = getSavedEndTime(pContext);
		// While a schedule is still pending the window is unknown, so only a saved positive end
		// time that is still in the future counts.
		if (startPending) {
			return (savedEndTime > 0) && (currentTimeMillis < savedEndTime);
		} else {
			long realWindowEnd;
			if (savedEndTime < 0) {
				realWindowEnd = windowEnd;
			} else {
				realWindowEnd = savedEndTime;
			}
			// Otherwise the window start must also have passed. The end is the saved end time or,
			// without one, the window end.
			boolean blockShopForPro = windowStart < currentTimeMillis && currentTimeMillis < realWindowEnd;
			return blockShopForPro;
		}
	}

	protected void onEndDeclined(AbstractCalneNiaActivity pActivity) {
		// NOOP by default
	}

	protected abstract void onEndAccepted(AbstractCalneNiaActivity pActivity);

	/**
	 * Declining the start ends the offer for good, so the start dialog is not offered again.
	 */
	protected void onStartDeclined(AbstractCalneNiaActivity pActivity) {
		setState(pActivity, PromotionState.DONE);
	}

	protected abstract void onStartAccepted(AbstractCalneNiaActivity pActivity);
	
	/**
	 * Returns -1 when no end time has been stored.
	 */
	private long getSavedEndTime(Context pContext) {
		return PreferenceManager.getDefaultSharedPreferences(pContext).getLong(prefix + "2", -1L); // $NON-NLS-1$
	}

	/**
	 * A missing entry reads as READY. A stored value that matches no state is treated as DONE.
	 */
	private PromotionState getSavedState(Context pContext) {
		PromotionState rVal;
		rVal = PromotionState.fromValue(
				PreferenceManager.getDefaultSharedPreferences(pContext).getInt(
						prefix + "1", PromotionState.READY.getValue())); // $NON-NLS-1$
		if (rVal == null) {
			rVal = PromotionState.DONE;
		}
		return rVal;
	}
	
	/**
	 * Writes the state and, for RUNNING with a feature, an end time. Afterwards, if a main feature
	 * exists, it is reported to the character manager as changed.
	 */
	void setState(AbstractCalneNiaActivity pActivity, PromotionState pState) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(pActivity).edit();
		editor.putInt(prefix + "1", pState.getValue()); // $NON-NLS-1$
		if (PromotionState.RUNNING.equals(pState) && (feature != null)) {
			// The end time is local midnight, durationDays days ahead. Example: with durationDays
			// 2 and acceptance at 15:00 on day D, the offer ends at 00:00 at the start of day D+2,
			// so it lasts a little over one day.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_YEAR, durationDays);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			editor.putLong(prefix + "2", cal.getTimeInMillis()); // $NON-NLS-1$
		}
		// apply writes asynchronously, but later reads in this process already see the new values
		// in memory.
		editor.apply();
		if (feature != null) {
			ICcnfAppContext appContext = (ICcnfAppContext) pActivity.getAppContext();
			appContext.getCharacterManager().featureChanged(feature);
		}
	}
}
