/*
 * Runs the export screen, which takes an ExportData from the launching intent and keeps
 * ExportSettings across state saves. When the user presses start, the code checks the destination
 * chosen on the ViewPager2 pages, whether the source supports it, the required licenses and the
 * file name, then starts an ExportThread on copies of both objects. A CSV export first opens the
 * system create-document picker, and its result finishes the same start steps with the chosen URI.
 * Each change of data or state is broadcast through notifyListeners to registered LoadingListener
 * fragments, which read the current values back through getExportData and getExportSettings.
 */
package org.calnenia.ccnf.common.gui.export;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import datetime.LoadingListener;

import app.export.ExportThread;
import app.myday.DaySummaryCalculator;

import contract.StartActivityForResultContract;
import pager.ExportPageDestinations;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.calnenia.android.common.context.AppPermission;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.listener.AbstractListenerManager;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.billing.BillingActivity;
import org.calnenia.ccnf.common.gui.billing.PurchaseSources;
import org.calnenia.ccnf.common.gui.export.data.ExportData;
import org.calnenia.ccnf.common.gui.export.data.ExportDataSource;
import org.calnenia.ccnf.common.gui.export.data.ExportDestination;
import org.calnenia.ccnf.common.gui.export.data.ExportSettings;
import org.calnenia.ccnf.common.gui.export.data.ExportState;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.TransferDateOnBackModes;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;
import org.calnenia.ccnf.common.logic.myday.DisplayProperty;
import org.calnenia.ccnf.common.logic.weight.WeightDisplayProperty;

import ui.DateRangePickerFragment;

/**
 * Receives the chosen dates from the DateRangePickerFragment that pressedDateButton opens.
 */
public class ExportActivity extends AbstractNavDrawerActivity implements
		DateRangePickerFragment.OnDateRangeSelectedListener {

	private static final String TAG = "ExportActivity";
	/**
	 * Static, so it outlives any single activity instance: a recreated activity finds a running
	 * thread in onResume, and both start paths refuse a second export while it runs.
	 * setExportState clears it once the state leaves RUNNING.
	 */
	private static ExportThread runningExport;

	/**
	 * Adapts the generic listener manager to LoadingListener: a listener handed to fireEvent is
	 * cast and gets onLoadingChanged(false), whatever the arguments. The flag carries nothing, so
	 * listeners must re-read state from the activity.
	 */
	private static final class ExportListenerManager extends
			AbstractListenerManager {

		public ExportListenerManager() {
			super();
		}

		public void notifyListener(final LoadingListener listener,
				final Object... arguments) {
			listener.onLoadingChanged(false);
		}

		@Override
		public void fireEvent(final Object listener, final Object[] arguments) {
			notifyListener((LoadingListener) listener, arguments);
		}

	}

	/**
	 * Fragments join this list in their onResume and leave it in onStop, and onDestroy empties it
	 * so finished fragments are not kept.
	 */
	private final AbstractListenerManager listeners = new ExportListenerManager();
	/**
	 * Registered in onCreate, because androidx requires result launchers to be registered before
	 * the activity is started, and it routes the create-document result to onCreateDocumentResult.
	 */
	private ActivityResultLauncher<Intent> exportLauncher;

	/**
	 * Comes from the "extraExportData" intent extra or, in onResume, from a copy held by a running
	 * thread. If it is null, onResume shows an error and finishes.
	 */
	private ExportData exportData;
	/**
	 * Holds the destination, state, file name and CSV URI. It is replaced by the copy saved in
	 * onSaveInstanceState when the activity is restored.
	 */
	private ExportSettings exportSettings = new ExportSettings();

	/**
	 * Appends the date as year, two-digit month and two-digit day with no separators, in the
	 * default time zone. Calendar.MONTH counts from zero, so month index 2 becomes 3 and is padded
	 * to "03", and day 5 becomes "05".
	 */
	private void appendDate(final StringBuilder builder, final Date date) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		final int day = calendar.get(Calendar.DAY_OF_MONTH);
		final int month = calendar.get(Calendar.MONTH) + 1;

		builder.append(calendar.get(Calendar.YEAR));

		if (month < 10) {
			builder.append('0');
		}
		builder.append(month);

		if (day < 10) {
			builder.append('0');
		}
		builder.append(day);
	}

	/**
	 * Returns null when the data, the settings or the destination is missing, and
	 * pressedStartButton reports that as unsupported. For example, WEIGHT_NUMBERS sent to CSV_FILE
	 * with a start and end date gives "Export_Weight_Numbers_" plus the start date, '-', the end
	 * date, '.' and the CSV extension.
	 */
	private String buildFileName() {
		if (this.exportData == null || this.exportSettings == null
				|| this.exportSettings.getDestination() == null) {
			return null;
		}

		final StringBuilder target = new StringBuilder("Export_");

		// There is no default branch, so a source not listed here adds nothing after "Export_".
		switch (this.exportData.getSource()) {
		case MY_DAY: {
			target.append("MyDay");
			break;
		}

		case ANALYSIS_NUMBERS: {
			target.append("Analysis_Numbers");
			break;
		}
		case ANALYSIS_CHART: {
			target.append("Analysis_Chart");
			break;
		}
		case ANALYSIS_ENERGY_DISTRIBUTION: {
			target.append("Analysis_EnergyDistribution");
			break;
		}

		case WEIGHT_NUMBERS: {
			target.append("Weight_Numbers");
			break;
		}
		case WEIGHT_CHART: {
			target.append("Weight_Chart");
			break;
		}

		case MAIN: {
			target.append("Status");
			break;
		}
		}

		// Display property names go into the name only for destinations other than CSV. " / " is
		// replaced first, so "a / b" becomes "a-b" and not "a - b". The remaining slashes and
		// colons are then replaced, so the name contains no path separators or colons.
		if (!ExportDestination.CSV_FILE
				.equals(this.exportSettings.getDestination())
				&& this.exportData.getNutritionDisplayProperty() != null) {
			target.append('_');
			target.append(this.exportData.getNutritionDisplayProperty()
					.toString().replace(" / ", "-").replace('/', '-')
					.replace(':', '-'));
		}

		if (!ExportDestination.CSV_FILE
				.equals(this.exportSettings.getDestination())
				&& this.exportData.getWeightDisplayProperty() != null) {
			target.append('_');
			target.append(this.exportData.getWeightDisplayProperty().toString()
					.replace(" / ", "-").replace('/', '-').replace(':', '-'));
		}

		// The end date is added only after a start date, so a lone end date never appears in the
		// name.
		if (this.exportData.getStartDate() != null) {
			target.append('_');
			appendDate(target, this.exportData.getStartDate());
			if (this.exportData.getEndDate() != null) {
				target.append('-');
				appendDate(target, this.exportData.getEndDate());
			}
		}

		target.append('.').append(this.exportSettings.getDestination()
				.getFileExtension());

		return target.toString();
	}

	/**
	 * Handles the CSV picker's result. A cancelled picker returns without changing the state, and
	 * a missing URI sets ERROR. Otherwise the URI string is stored, the state becomes RUNNING and
	 * listeners are told before the running-thread check.
	 */
	private void onCreateDocumentResult(final ActivityResult result) {
		if (result.getResultCode() != Activity.RESULT_OK) {
			return;
		}
		final Intent data = result.getData();
		final Uri csvFileUri = data == null ? null : data.getData();
		if (csvFileUri == null) {
			SnackbarManager
					.show(Snackbar
							.with(ExportActivity.this)
							.type(SnackbarType.MULTI_LINE)
							.text(R.string.export_error_no_csv_folder)
							.duration(
									Snackbar.SnackbarDuration.LENGTH_SHORT)
							.animation(true),
							ExportActivity.this);
			ExportActivity.this.exportSettings
					.setState(ExportState.ERROR);
			notifyListeners();
			return;
		}
		ExportActivity.this.exportSettings
				.setCsvFileUri(csvFileUri.toString());
		ExportActivity.this.exportSettings
				.setState(ExportState.RUNNING);
		notifyListeners();
		if (runningExport != null
				&& runningExport.isRunning()) {
			SnackbarManager
					.show(Snackbar
							.with(ExportActivity.this)
							.type(SnackbarType.MULTI_LINE)
							.text(R.string.export_error_already_running)
							.duration(
									Snackbar.SnackbarDuration.LENGTH_SHORT)
							.animation(true),
							ExportActivity.this);
			return;
		}
		// The thread gets duplicates, so later edits to the screen's data or settings do not reach
		// an export in progress.
		runningExport = new ExportThread(
				ExportActivity.this, new ExportHandler(
						ExportActivity.this),
				ExportActivity.this.exportData.duplicate(),
				ExportActivity.this.exportSettings
						.duplicate());
		runningExport.start();
	}

	void notifyListeners() {
		this.listeners.fireEvent();
	}

	ExportData getExportData() {
		return this.exportData;
	}

	ExportSettings getExportSettings() {
		return this.exportSettings;
	}

	/**
	 * Does nothing once the activity is finishing or when the state is unchanged, so a repeated
	 * report fires no extra event. Any state other than RUNNING drops the static thread reference,
	 * which lets the next start go ahead.
	 */
	void setExportState(final ExportState state) {
		if (!isFinishing() && this.exportSettings.getState() != state) {
			this.exportSettings.setState(state);
			notifyListeners();
			if (state != ExportState.RUNNING) {
				// the export is over, so no thread is running any more
				runningExport = null;
			}
		}
	}

	void addListener(final LoadingListener listener) {
		this.listeners.addListener(listener);
	}

	void removeListener(final LoadingListener listener) {
		this.listeners.removeListener(listener);
	}

	@Override
	protected String getAdMobUnitId() {
		return null;
	}

	/**
	 * Gives back the date in milliseconds, with 0 meaning no date, and onCreate adds the extra
	 * only when the value is above 0. NEVER, missing data or no dates give 0, and a start date
	 * with no end date gives the start date. With both dates, NOT_FOR_DATE_INTERVALS gives 0 and
	 * any other mode gives the end date.
	 */
	@Override
	public long getDateForNextActivity() {
		final TransferDateOnBackModes transferDateOnBackMode = getAppContext()
				.getPreferences().getTransferDateOnBackMode(this);
		if (TransferDateOnBackModes.NEVER.equals(transferDateOnBackMode)) {
			return 0L;
		}
		final ExportData data = this.exportData;
		if (data == null) {
			return 0L;
		}
		final Date end = data.getEndDate();
		if (end == null) {
			final Date start = this.exportData.getStartDate();
			if (start == null) {
				return 0L;
			} else {
				return start.getTime();
			}
		} else if (TransferDateOnBackModes.NOT_FOR_DATE_INTERVALS
				.equals(transferDateOnBackMode)) {
			return 0L;
		} else {
			return end.getTime();
		}
	}

	/**
	 * All three network permissions are listed with the same explanation string.
	 */
	@Override
	protected List getLocalAppPermissions() {
		final List result = new ArrayList();
		result.add(new AppPermission(Manifest.permission.INTERNET, true,
				R.string.permission_internet_print));
		result.add(new AppPermission(Manifest.permission.ACCESS_NETWORK_STATE,
				true, R.string.permission_internet_print));
		result.add(new AppPermission(Manifest.permission.ACCESS_WIFI_STATE,
				true, R.string.permission_internet_print));
		return result;
	}

	@Override
	protected int getMainLayoutId() {
		return R.id.mainLayout;
	}

	/**
	 * The result intent is built once, from the data read out of the intent extras, so the back
	 * date reflects the range the screen was opened with.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		devLog(TAG, "onCreate");

		this.exportLauncher = this
				.registerForActivityResult(
						new StartActivityForResultContract(),
						result -> onCreateDocumentResult(result));

		final ICcnfAppContext appContext = getAppContext();

		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			final ExportData paramData = (ExportData) extras
					.getSerializable("extraExportData");
			if (paramData != null) {
				this.exportData = paramData;
			}
		}

		setContentView(R.layout.export_activity);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setTitle(R.string.export_title);
			setSupportActionBar(toolbar);
		}

		initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout);

		final CcnfPreferences preferences = appContext.getPreferences();
		final boolean displayCarbUnitBase10 = preferences
				.isCarbUnitBase10(this);
		final boolean displaySalt = preferences.isSalt(this);
		final boolean displayPurine = preferences.isPurine(this);
		// The display properties are initialised from the current preferences before the pages can
		// ask for property names.
		DisplayProperty.init(this, displayCarbUnitBase10, displaySalt,
				displayPurine);
		WeightDisplayProperty.init(this);

		final Intent resultIntent = new Intent();
		final long nextActivityDate = getDateForNextActivity();
		if (nextActivityDate > 0) {
			resultIntent.putExtra("extraDisplayDate",
					nextActivityDate);
		}
		setResult(Activity.RESULT_OK, resultIntent);
	}

	/**
	 * Uses DateNoTime values and swaps a reversed pair, so the stored start never lies after the
	 * end. A start that is not selectable shows an invalid-date message. An end that is not
	 * selectable shows the pro warning, in its platinum variant for the FULL edition. Only when
	 * both pass are the dates stored and the listeners told.
	 */
	@Override
	public void onDateRangeSelected(final Calendar fromCalendar,
			final Calendar toCalendar) {

		DateNoTime dateStart = new DateNoTime(fromCalendar.getTime());
		DateNoTime dateEnd = new DateNoTime(toCalendar.getTime());

		if (dateStart.after(dateEnd)) {
			// Swap dates
			DateNoTime temp = dateStart;
			dateStart = dateEnd;
			dateEnd = temp;
		}

		final boolean proVersion = getAppContext().isProVersion(this,
				FeatureEnum.FEATURE_FULL_PRO_CLASSIC,
				FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
				FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO);

		if (!DaySummaryCalculator.isDateSelectable(dateStart, proVersion)) {
			if (!isFinishing()) {
				SnackbarManager.show(Snackbar.with(ExportActivity.this).type(
						SnackbarType.MULTI_LINE).text(
						R.string.list_consumptions_invalid_date).duration(
						Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true),
						this);
			}
			return;
		}

		if (!DaySummaryCalculator.isDateSelectable(dateEnd, proVersion)) {
			if (CcnfEdition.FULL.equals(getAppContext().getEdition())) {
				displayProPlatinumVersionWarningSnackbar();
			} else {
				displayProVersionWarningSnackbar();
			}
			return;
		}

		this.exportData.setStartDate(dateStart.toDate());
		this.exportData.setEndDate(dateEnd.toDate());

		notifyListeners();
	}

	@Override
	protected void onDestroy() {
		this.listeners.clear();

		super.onDestroy();
	}

	/**
	 * Errors from restoring the superclass state are only logged, so the saved export settings can
	 * still be read afterwards.
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		try {
			super.onRestoreInstanceState(savedInstanceState);
		} catch (BadParcelableException | IllegalStateException
				| IllegalArgumentException e) {
			Log.e(TAG, "super.onRestoreInstanceState(...) failed", e);
		}

		final ExportSettings restoredExportSettings = (ExportSettings) savedInstanceState
				.getSerializable("exportSettings");
		if (restoredExportSettings != null) {
			this.exportSettings = restoredExportSettings;
		}

	}

	/**
	 * While a thread is running, its copies replace the local data and settings, so a recreated
	 * screen shows the export in progress.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (runningExport != null && runningExport.isRunning()) {
			this.exportData = runningExport.getExportData().duplicate();
			this.exportSettings = runningExport.getExportSettings().duplicate();
		}
		// A start date is required except for WEIGHT_NUMBERS, and an end date before the start
		// date is rejected. Invalid data shows an error and finishes the activity.
		boolean validData = this.exportData != null;
		if (validData) {
			final ExportDataSource source = this.exportData.getSource();
			final Date start = this.exportData.getStartDate();
			final Date end = this.exportData.getEndDate();
			if (start == null && !ExportDataSource.WEIGHT_NUMBERS.equals(source)) {
				validData = false;
			} else if (start != null && end != null && end.before(start)) {
				validData = false;
			}
		}
		if (!validData) {
			SnackbarManager.show(Snackbar.with(ExportActivity.this).type(
					SnackbarType.MULTI_LINE).text(
					R.string.export_error_invalid_export_data).duration(
					Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true),
					this);
			finish();
			return;
		}
		notifyListeners();
	}

	/**
	 * Saves the destination of the visible pager page into the settings, so the restored settings
	 * keep the user's choice.
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		final ViewPager2 pager = findViewById(R.id.pager);
		if (pager != null) {
			final int pagerPosition = pager.getCurrentItem();
			if (pagerPosition >= 0) {
				final ExportDestination selectedDestination = ExportPageDestinations
						.destinationAt(pagerPosition);
				if (selectedDestination != null) {
					this.exportSettings.setDestination(selectedDestination);
				}
			}
		}
		outState.putSerializable("exportSettings", this.exportSettings);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Does nothing without a start date, and a missing end date falls back to the start date, so
	 * the picker opens on a one-day range. If show throws IllegalStateException, for example after
	 * the state has been saved, the activity finishes.
	 */
	public void pressedDateButton(final View unusedButton) {
		final Date dateFirst = this.exportData.getStartDate();
		if (dateFirst == null) {
			return;
		}
		final Date dateLast;
		if (this.exportData.getEndDate() != null) {
			dateLast = this.exportData.getEndDate();
		} else {
			dateLast = dateFirst;
		}
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateFirst);
		final Calendar calendarEnd = Calendar.getInstance();
		calendarEnd.setTime(dateLast);

		// setup the actual dialog
		final DateRangePickerFragment dialogFragment = DateRangePickerFragment
				.newInstance(this);
		dialogFragment.setCalendars(calendar, calendarEnd);
		try {
			dialogFragment.show(getSupportFragmentManager(), Long
					.toString(1113L));
		} catch (final IllegalStateException e) {
			finish();
		}
	}

	/**
	 * Opens billing with BROWSE_FOOD as the purchase source and closes this screen.
	 */
	public void pressedShopButton(final View unusedButton) {
		final Intent intent = new Intent(this, BillingActivity.class);
		intent.putExtra("extraPurchaseSource",
				PurchaseSources.BROWSE_FOOD);
		startActivity(intent);
		finish();
	}

	/**
	 * Checks in order: a destination mapped from the pager page, support by the source, licenses,
	 * then the file name. Each failure shows a message, sets ERROR and notifies listeners. The
	 * destination stays null when there is no pager, the position is negative or no destination is
	 * mapped to it.
	 */
	public void pressedStartButton(final View unusedButton) {
		final ExportDestination destination;
		final ViewPager2 pager = findViewById(R.id.pager);
		if (pager != null) {
			final int pagerPosition = pager.getCurrentItem();
			if (pagerPosition >= 0) {
				destination = ExportPageDestinations.destinationAt(pagerPosition);
				if (destination != null) {
					this.exportSettings.setDestination(destination);
				}
			} else {
				destination = null;
			}
		} else {
			destination = null;
		}
		if (destination == null) {
			SnackbarManager.show(Snackbar
					.with(ExportActivity.this)
					.type(SnackbarType.MULTI_LINE)
					.text(R.string.export_error_unknown_destination)
					.duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
					.animation(true), this);
			this.exportSettings.setState(ExportState.ERROR);
			notifyListeners();
			return;
		}

		if (!this.exportData.getSource().getSupportedDestinations()
				.contains(destination)) {
			SnackbarManager.show(Snackbar.with(ExportActivity.this).type(
					SnackbarType.MULTI_LINE).text(
					R.string.export_message_not_supported).duration(
					Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true),
					this);
			this.exportSettings.setState(ExportState.ERROR);
			notifyListeners();
			return;
		}

		final boolean validLicense;
		final List<FeatureEnum> licenses = destination.getRequiredLicenses();
		// A null license list means the destination needs no license. Otherwise isProVersion is
		// asked with all the listed features.
		if (licenses == null) {
			validLicense = true;
		} else {
			@SuppressWarnings("null")
			final FeatureEnum[] licensesArray = new FeatureEnum[licenses.size()];
			licenses.toArray(licensesArray);
			validLicense = getAppContext().isProVersion(this, licensesArray);
		}
		if (!validLicense) {
			// A FULL edition that already holds the classic pro feature gets the platinum warning,
			// and every other case gets the plain pro warning.
			if (CcnfEdition.FULL.equals(getAppContext().getEdition())
					&& getAppContext().isProVersion(this,
							FeatureEnum.FEATURE_FULL_PRO_CLASSIC)) {
				displayProPlatinumVersionWarningSnackbar();
			} else {
				displayProVersionWarningSnackbar();
			}
			this.exportSettings.setState(ExportState.ERROR);
			notifyListeners();
			return;
		}

		final String fileName = buildFileName();
		if (fileName == null) {
			SnackbarManager.show(Snackbar.with(ExportActivity.this).type(
					SnackbarType.MULTI_LINE).text(
					R.string.export_message_not_supported).duration(
					Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true),
					this);
			this.exportSettings.setState(ExportState.ERROR);
			notifyListeners();
			return;
		}
		this.exportSettings.setFileName(fileName);

		// A CSV export stops here after launching the picker, and onCreateDocumentResult continues
		// it. A RuntimeException, such as having no activity to handle the intent, shows the
		// no-file-viewer message and leaves the state unchanged.
		if (ExportDestination.CSV_FILE.equals(destination)) {
			if (isFinishing()) {
				return;
			}
			cancelSnackbar();
			try {
				final Intent createDocumentIntent = new Intent(
						Intent.ACTION_CREATE_DOCUMENT);
				createDocumentIntent.addCategory(Intent.CATEGORY_OPENABLE);
				createDocumentIntent.setType("text/csv");
				createDocumentIntent.putExtra(Intent.EXTRA_TITLE, buildFileName());
				this.exportLauncher.launch(createDocumentIntent);
			} catch (final RuntimeException e) {
				SnackbarManager.show(Snackbar.with(ExportActivity.this).type(
						SnackbarType.MULTI_LINE).text(
						org.calnenia.android.common.R.string.error_no_file_system_viewer)
						.duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
						.animation(true), this);
			}
			return;
		} else {
			// Other destinations start at once, but a thread that is still running blocks a second
			// one after the state has already been set to RUNNING.
			this.exportSettings.setState(ExportState.RUNNING);
		}
		notifyListeners();
		if (runningExport != null && runningExport.isRunning()) {
			SnackbarManager
					.show(Snackbar
							.with(ExportActivity.this)
							.type(SnackbarType.MULTI_LINE)
							.text(R.string.export_error_already_running)
							.duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
							.animation(true), this);
			return;
		}
		runningExport = new ExportThread(ExportActivity.this, new ExportHandler(
				ExportActivity.this), this.exportData.duplicate(),
				this.exportSettings.duplicate());
		runningExport.start();
	}

	@Override
	protected boolean supportsBannerAds() {
		return false;
	}
}
