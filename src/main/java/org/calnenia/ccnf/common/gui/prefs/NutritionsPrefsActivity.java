package org.calnenia.ccnf.common.gui.prefs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import dialog.DialogClickListener;

import org.calnenia.android.common.util.listener.AbstractListenerManager;

/**
 * Prefs activity of "Nutritions" category.
 */
public class NutritionsPrefsActivity extends PrefsActivity2 implements
		DialogClickListener {

	/**
	 * Implemented by fragments whose summaries depend on values edited in child screens launched
	 * through prefsResult.
	 */
	public static interface ISummaryUpdater {

		/**
		 * This method is to be called when the prefs UI is to be updated.
		 */
		public void updateSummaries();

	}

	private static final class SummaryUpdaterManager extends
			AbstractListenerManager<ISummaryUpdater> {

		@Override
		public void fireEvent(final ISummaryUpdater listener,
				final Object... args) {
			// The event arguments are ignored, and every listener simply refreshes its summaries.
			listener.updateSummaries();
		}

	}

	private final SummaryUpdaterManager summaryUpdateManager = new SummaryUpdaterManager();

	ActivityResultLauncher<Intent> prefsResult;

	@Override
	protected int getLayoutId() {
		return org.calnenia.ccnf.common.R.layout.nutritions_prefs_activity;
	}

	/**
	 * Adds the specified summary updater to this object.
	 * 
	 * @param summaryUpdater
	 *            The summary updater to be added.
	 */
	public void addSummaryUpdater(final ISummaryUpdater summaryUpdater) {
		this.summaryUpdateManager.addListener(summaryUpdater);
	}

	@Override
	public void onClick(final long callerKey, final DialogInterface dialog,
			final int which) {
		// 1054 is the caller key set by NutritionsPrefsFragment for its active diet assistant
		// dialog. Only the positive button acts, by opening the diet assistant.
		if (callerKey == 1054L) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				this.pressedNavDrawerDietAssiButton(null);
			}
		} else {
			super.onClick(callerKey, dialog, which);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		this.devLog("NutritionPrefsActivity", "onCreate");

		super.onCreate(savedInstanceState);

        // registerForActivityResult has to run during onCreate. Any returned result, whatever its
        // code, refreshes every registered summary updater.
        this.prefsResult = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
				this.summaryUpdateManager.fireEvent();
			});
	}

	/**
	 * Removes the specified summary updater.
	 * 
	 * @param summaryUpdater
	 *            The summary updater to be removed.
	 */
	public void removeSummaryUpdater(final ISummaryUpdater summaryUpdater) {
		this.summaryUpdateManager.removeListener(summaryUpdater);
	}

}
