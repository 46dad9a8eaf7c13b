/*
 * Drives the onboarding pager and progress bar from messages, and starts the next activity once
 * progress has reached the maximum and the user has reached a step that needs no more input. A
 * message with arg1 0 selects a step by the index in what. Any other arg1 carries a percentage in
 * what and an optional text resource id in obj. Both branches call checkForActivityChange, so the
 * two conditions can be met in either order.
 */
package org.calnenia.ccnf.common.gui.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.calnenia.ccnf.common.R;

/**
 * Handler object which moves the ViewPager pages when it receives messages. Also, it is capable of
 * moving to the next Activity in the onboarding process.
 * 
 */
class InitHandler extends Handler {
	private final ProgressBar progressbar;
	private final TextView textview;
	private final ViewPager2 viewPager;
	private final IInitStepsConfiguration initStepsConfig;
	private final Class<? extends Activity> nextActivityClass;
	private final AbstractInitActivity.IInterstitialCleaner interstitialCleaner;
	// set once no further user input is expected
	private boolean userInteractionFinished;
	/**
	 * Prevents the next activity from being started more than once, since later messages still
	 * reach checkForActivityChange.
	 */
	private boolean launchedNext;

	/**
	 * The parent must already have its content view set, because the pager, the bottom text and
	 * the progress bar are looked up in it here. The interstitial cleaner may be null.
	 */
	InitHandler(Activity parent, Class<? extends Activity> nextActivityClass,
			AbstractInitActivity.IInterstitialCleaner interstitialCleaner, IInitStepsConfiguration initStepsConfig) {
		if (parent == null) {
			throw new IllegalArgumentException("activity was null");
		}
		if (nextActivityClass == null) {
			throw new IllegalArgumentException("nextActivityClass was null");
		}
		if (initStepsConfig == null) {
			throw new IllegalArgumentException("initStepsConfig was null");
		}
		this.nextActivityClass = nextActivityClass;
		this.interstitialCleaner = interstitialCleaner;
		this.initStepsConfig = initStepsConfig;
		this.viewPager = (ViewPager2) parent.findViewById(R.id.pager);
		this.textview = (TextView) parent.findViewById(R.id.initTextViewBottom);
		this.progressbar = (ProgressBar) parent.findViewById(R.id.initProgressBar);
		this.progressbar.setProgress(0);
		this.progressbar.setMax(100);
	}

	private void checkForActivityChange() {
		if (launchedNext) {
			return;
		}
		if ((progressbar.getProgress() >= progressbar.getMax()) && userInteractionFinished) {
			launchedNext = true;
			if (interstitialCleaner != null) {
				interstitialCleaner.clearInterstitial();
			}
			Context context = viewPager.getContext();
			final Intent intent = new Intent(context, nextActivityClass);
			// These flags start the next activity in a new task and clear the current one, so
			// pressing back does not return to onboarding.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
		}
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.arg1 == 0) {
			// this is a page-setting command
			IInitStep step = initStepsConfig.getStep(msg.what);
			// An index with no step shows the last page and counts as the end of user input.
			if (step == null) {
				viewPager.setCurrentItem(initStepsConfig.getNumberOfSteps() - 1, false);
				userInteractionFinished = true;
				checkForActivityChange();
			} else {
				viewPager.setCurrentItem(msg.what, false);
				if (step.isWaitFragment()) {
					userInteractionFinished = true;
					checkForActivityChange();
				}
			}
		} else {
			// this is a text/percentage command
			final Integer textResId = (Integer) msg.obj;
			if (textResId != null) {
				textview.setText(textResId);
			}
			int percentage = msg.what;
			// A zero or negative percentage only updates the text and leaves the progress bar
			// unchanged.
			if (percentage > 0) {
				progressbar.setProgress(percentage);
				checkForActivityChange();
			}
		}
	}

}
