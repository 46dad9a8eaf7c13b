/*
 * Lets the user pick the earliest sync date through a warning dialog followed by a date picker.
 * Confirming the dialog identified by CALLER_KEY_DATE_WARNING_DIALOG opens a
 * DatePickerDialogFragment preset to the stored minimum sync date. onDateSet then saves the chosen
 * day at local midnight and clears the last weights sync date. PrefsActivity2 handles every other
 * dialog click.
 */
package org.calnenia.ccnf.common.gui.prefs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.fourmob.datetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.Date;

import org.calnenia.android.common.app.DatePickerDialogFragment;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;

/**
 * Specific preferences activity for Google Fit.
 */
public class GoogleFitPrefsActivity extends PrefsActivity2 {

	private static final String TAG = GoogleFitPrefsActivity.class.getName();

	/**
	 * onClick compares incoming caller keys against this value to recognise the date warning
	 * dialog.
	 */
	static final long CALLER_KEY_DATE_WARNING_DIALOG = 5191L;
	
	@Override
	protected int getLayoutId() {
		return R.layout.googlefit_prefs_activity;
	}

	@Override
	public void onClick(final long callerKey, final DialogInterface dialog, final int buttonId) {
		if ((CALLER_KEY_DATE_WARNING_DIALOG == callerKey) && (DialogInterface.BUTTON_POSITIVE == buttonId)) {

			cancelSnackbar();
			
			Date minSyncDate = getAppContext().getPreferences().getGoogleFitConfig(this).getMinSyncDate();
			// With no stored minimum, the picker opens at the current time.
			if (minSyncDate == null) {
				minSyncDate = new Date();
			}
			final long currentDate = minSyncDate.getTime();
			
			final Bundle dataPickerArgs = new Bundle();
			dataPickerArgs.putLong("currentDate", currentDate);
			
			final DatePickerDialogFragment fragment = new DatePickerDialogFragment();
			final Calendar calendar = Calendar.getInstance();
			// Years run from 2000 through the current year, so no future year can be picked.
			final int maxYear = calendar.get(Calendar.YEAR);
			final int minYear = 2000;
			fragment.setYearRange(minYear, maxYear);
			fragment.setArguments(dataPickerArgs);
			// A RuntimeException from show is only logged, so the click then has no visible
			// effect.
			try {
				fragment.show(getSupportFragmentManager(), "200178");
			} catch (final RuntimeException e) {
				Log.e(TAG, "Display of dialog failed", e);
			}
			
			
		} else {
			super.onClick(callerKey, dialog, buttonId);
		}
	}

	@Override
	public void onDateSet(final DatePickerDialog datePickerDialog, final int year, final int month, final int day) {
		
		// Starts from now and overwrites every field from year down to millisecond, so the stored
		// value is local midnight: picking day 5 stores 00:00:00.000 on day 5 in the device time
		// zone.
		final Calendar syncDateCalendar = Calendar.getInstance();
		syncDateCalendar.set(Calendar.YEAR, year);
		syncDateCalendar.set(Calendar.MONTH, month);
		syncDateCalendar.set(Calendar.DAY_OF_MONTH, day);
		syncDateCalendar.set(Calendar.HOUR_OF_DAY, 0);
		syncDateCalendar.set(Calendar.MINUTE, 0);
		syncDateCalendar.set(Calendar.SECOND, 0);
		syncDateCalendar.set(Calendar.MILLISECOND, 0);
		
		final CcnfPreferences prefs = getAppContext().getPreferences();
		prefs.setGoogleFitLastWeightsSyncDate(this, null);
		prefs.setGoogleFitMinSyncDate(this, syncDateCalendar.getTime());
	}
	
}
