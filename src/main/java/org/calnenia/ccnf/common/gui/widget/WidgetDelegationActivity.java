/*
 * Routes home-screen widget taps: it reads the command extra from the launching intent and
 * forwards to the matching screen, finishing itself once that screen is started, except on the
 * barcode path. onCreate first compares the installed version name with the last used one and
 * restarts the app on a mismatch. It then waits for the internal database (full and purine
 * editions) or for usable login data (other editions) before handleCommand runs. handleCommand
 * stamps today's date into the date field, which the forwarding methods read. The barcode command
 * runs a camera permission flow where request code 111 and dialog keys 1111 and 1112 tie
 * pressedBarcodeButton, onRequestPermissionsResult, onResume and onClick together, and the scan
 * result ends in onScannedBarcode.
 */
package org.calnenia.ccnf.common.gui.widget;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import barcode.BarcodeConverter2;
import contract.StartActivityForResultContract;
import dialog.DialogClickListener;
import login.CcnfWorldDataLoginDialogUtil;
import localtransfer.LocalTransferReceiver;

import org.calnenia.android.barcode.BarcodeFormat;
import org.calnenia.android.barcode.LiveBarcodeScanningActivity;
import org.calnenia.android.common.app.InfoDialogFragment;
import org.calnenia.android.common.context.AppPermission;
import org.calnenia.android.common.context.AppPermissionUtil;
import org.calnenia.android.common.context.CalneNiaStaticApplication;
import org.calnenia.android.common.context.InterstitialProviders;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.Util;
import org.calnenia.android.common.util.barcode.BarcodeChecker;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.analysis.AnalysisActivity2;
import org.calnenia.ccnf.common.gui.browse.BrowseBarcodeDatabaseActivity;
import org.calnenia.ccnf.common.gui.browse.BrowseDatabaseActivity;
import org.calnenia.ccnf.common.gui.browse.BrowseMode;
import org.calnenia.ccnf.common.gui.browse.BrowseSportsDatabaseActivity;
import org.calnenia.ccnf.common.gui.main.MainActivity;
import org.calnenia.ccnf.common.gui.myday.MyDayActivity;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.gui.weight.WeightActivity;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import org.calnenia.ccnf.common.io.prefs.WidgetAddConsumptionTarget;
import org.calnenia.ccnf.common.io.prefs.server.UserAuthenticationMode;
import org.calnenia.ccnf.common.io.prefs.server.WorldLoginData;

/**
 * Implements DialogClickListener so the permission explanation and denial dialogs report their
 * clicks back through onClick.
 */
public class WidgetDelegationActivity extends AbstractNavDrawerActivity implements DialogClickListener {

	private static final String TAG = "WidgetDelegationActivity";
	
	/**
	 * Key of the intent extra that selects the target; handleCommand reads the same literal key.
	 */
	public static final String COMMAND = "command";
	public static final String COMMAND_SCAN_BARCODE = "scanBarcode";
	public static final String COMMAND_ADD_CONSUMPTION = "addConsumption";
	public static final String COMMAND_ADD_TRAINING = "addTraining";
	public static final String COMMAND_CHARTS = "charts";
	public static final String COMMAND_ANALYSIS = "analysis";
	public static final String COMMAND_MY_DAY = "myDay";
	public static final String COMMAND_DASHBOARD = "dashboard";
	public static final String COMMAND_WEIGHT_DIARY = "weightDiary";

	private static final String SYSTEM_LINE_SEPARATOR = System.lineSeparator();

	/**
	 * The posted scanner launch waits this long, and the lambda checks isFinishing when it fires.
	 */
	private static final long BARCODE_SCANNER_LAUNCH_DELAY_MS = 250L;

	/**
	 * Set when the camera request with code 111 is denied. onResume shows the denial dialog while
	 * it is true, onClick clears it for caller 1112, and pressedBarcodeButton resets it at the
	 * start of each attempt.
	 */
	private boolean cameraPermissionRequestFailed;
	/**
	 * Stamped by handleCommand; the forwarding methods call date.getTime() without a null check,
	 * so they must only be reached through handleCommand. onScannedBarcode and
	 * getDateForNextActivity handle a null value themselves.
	 */
	private DateNoTime date;

	/**
	 * Created in onCreate and wired to onScannedBarcode; every scanner launch goes through it.
	 */
	private ActivityResultLauncher<Intent> scanBarcodeResult;

	/**
	 * Maps the command extra to one forwarding method. A missing extras bundle, a missing command,
	 * the dashboard command and any unknown string all fall through to the dashboard: "myDay"
	 * opens MyDayActivity, while "foo" sets performDefaultCommand and opens MainActivity.
	 */
	private void handleCommand() {
		// Reset on every call so the forwarded screens get the current day.
		date = new DateNoTime();
		boolean performDefaultCommand = false;
		final Bundle extras = getIntent().getExtras();
		if (extras == null) {
			performDefaultCommand = true;
		} else {
			final String command = extras.getString("command");
			if (command == null) {
				performDefaultCommand = true;
			} else {
				switch (command) {
				case COMMAND_SCAN_BARCODE:
					// No finish here; the activity stays alive through the permission flow and
					// until the scan result arrives.
					pressedBarcodeButton();
					break;
				case COMMAND_ADD_TRAINING:
					pressedAddTrainingButton();
					break;
				case COMMAND_ADD_CONSUMPTION:
					pressedAddConsumptionButton();
					break;
				case COMMAND_CHARTS:
					pressedChartsButton();
					break;
				case COMMAND_ANALYSIS:
					pressedAnalysisButton();
					break;
				case COMMAND_MY_DAY:
					pressedMyDayButton();
					break;
				case COMMAND_WEIGHT_DIARY:
					pressedWeightDiaryButton();
					break;
				case COMMAND_DASHBOARD:
				default:
					performDefaultCommand = true;
				}
			}
		}
		if (performDefaultCommand) {
			pressedDashboardButton();
		}
	}
	
	/**
	 * Launches the barcode scanner activity after a short delay, unless this
	 * activity is finishing by then.
	 */
	private void launchBarcodeScannerActivity() {
		// Posting on the main looper keeps the launch on the UI thread; since the lambda runs
		// later, the activity may have started finishing in the meantime.
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(() -> {
			if(WidgetDelegationActivity.this.isFinishing()) {
				return;
			}
			final Intent barcodeScanIntent = new Intent(WidgetDelegationActivity.this, LiveBarcodeScanningActivity.class);
			WidgetDelegationActivity.this.scanBarcodeResult.launch(barcodeScanIntent);
			cancelSnackbar();
		}, BARCODE_SCANNER_LAUNCH_DELAY_MS);
	}
	
	/**
	 * A non-OK result or missing data falls straight to finish(). A QR code is handed over as raw
	 * bytes to LocalTransferReceiver. Other formats are read as text, optionally converted by
	 * BarcodeConverter2, checked by BarcodeChecker and, if accepted, opened in the barcode browser
	 * before finishing.
	 */
	private void onScannedBarcode(ActivityResult result) {
		final Intent scanResultData = result.getData();
		if (result.getResultCode() == Activity.RESULT_OK && scanResultData != null) {
			final String format = scanResultData.getStringExtra("SCAN_RESULT_FORMAT");
			final BarcodeFormat formatObj = BarcodeFormat.Companion.fromName(format);
			if (BarcodeFormat.QR_CODE.equals(formatObj)) {
				final byte[] scannedDataBytes = scanResultData.getByteArrayExtra("SCAN_RESULT_RAW");
				final LocalTransferReceiver localTransferReceiver = new LocalTransferReceiver();
				localTransferReceiver.handleReceivedData(this, scannedDataBytes);
				// Returns without finish(), so the activity stays open after the bytes are passed
				// on.
				return;
			} else {
				final String contentNullable = scanResultData.getStringExtra("SCAN_RESULT");
				if (contentNullable == null) {
					Log.e(TAG, "Received no barcode, nor a QR code. Format: " + format);
					// Also skips finish(), leaving the activity open on its empty layout.
					return;
				} else {
					Log.d(TAG, "Barcode " + contentNullable + " (" + formatObj + ")");
					final String content;
					final Pair<String, BarcodeFormat> converted = BarcodeConverter2.INSTANCE.convert(contentNullable, formatObj);
					// A null from the converter means no conversion applies, so the scanned text
					// is used unchanged.
					if(converted == null) {
						content = contentNullable;
					} else {
						content = converted.getFirst();
						Log.d(TAG, "Converted to " + content + " (" + converted.getSecond() + ")");
					}
					final BarcodeChecker.Result checkResult = BarcodeChecker.Companion.isBarcodeValid(content);
					// Unknown barcode types are accepted alongside valid EAN-8 and EAN-13; every
					// other checker result counts as invalid.
					if (BarcodeChecker.Result.VALID_EAN8 == checkResult
							|| BarcodeChecker.Result.VALID_EAN13 == checkResult
							|| BarcodeChecker.Result.UNKNOWN_BARCODE_TYPE == checkResult) {
						final CcnfEdition ccnfEdition = getAppContext().getEdition();
						final boolean isFullCcnf = CcnfEdition.FULL.equals(ccnfEdition);

						// Falls back to today when the field is still null.
						final DateNoTime date = this.date == null ? new DateNoTime() : this.date;
						
						final Intent browseIntent = new Intent(this, BrowseBarcodeDatabaseActivity.class);
						// The same scanned text is passed both as the search text and as the EAN.
						browseIntent.putExtra("extraSearchText", content);
						browseIntent.putExtra("extraEan", content);
						browseIntent.putExtra("extraDisplayDate", date.getTime());
						browseIntent.putExtra("extraBrowseMode", BrowseMode.BROWSE);
						browseIntent.putExtra("extraSupportsExpressInput", false);
						browseIntent.putExtra("extraSupportsFavoriteItems", true);
						browseIntent.putExtra("extraSupportsBarcodeScanner", false);
						browseIntent.putExtra("extraSupportsRecentlyUsedItems", true);
						// User-defined items and going to the parent category are offered only in
						// the full edition.
						browseIntent.putExtra("extraSupportsUserDefinedItems", isFullCcnf);
						browseIntent.putExtra("extraSupportsGotoParent", isFullCcnf);
						browseIntent.putExtra("extraDisplayKeyboard", false);
						startActivity(browseIntent);
					} else {
						Toast.makeText(this, R.string.barcode_invalid_scan_again, Toast.LENGTH_SHORT).show();
						// The scanner is reopened and the return skips finish(), so the user can
						// retry at once.
						launchBarcodeScannerActivity();
						return;
					}
				}
			}
		}
		finish();
	}

	/**
	 * Opens the food browser at the category chosen in the widget preferences. Express input is
	 * offered only when the fake express food id is positive, and the barcode scanner button is
	 * hidden in the purine edition.
	 */
	private void pressedAddConsumptionButton() {
		final CcnfEdition ccnfEdition = getAppContext().getEdition();
		final boolean isPurineCcnf = CcnfEdition.PURINE.equals(ccnfEdition);
		
		final WidgetAddConsumptionTarget target = getAppContext().getPreferences().getWidgetAddConsumptionTarget(this);
		
		final Intent browseIntent = new Intent(this, BrowseDatabaseActivity.class);
		browseIntent.putExtra("extraCategoryId", target.getCategoryId());
		browseIntent.putExtra("extraDisplayDate", date.getTime());
		browseIntent.putExtra("extraBrowseMode", BrowseMode.BROWSE);
		browseIntent.putExtra("extraSearchPublicLists", false);
		browseIntent.putExtra("extraSupportsExpressInput", getAppContext().getFakeExpressEnergyFoodId() > 0L);
		browseIntent.putExtra("extraSupportsFavoriteItems", true);
		browseIntent.putExtra("extraSupportsBarcodeScanner", !isPurineCcnf);
		browseIntent.putExtra("extraSupportsRecentlyUsedItems", true);
		browseIntent.putExtra("extraSupportsUserDefinedItems", true);
		browseIntent.putExtra("extraSupportsGotoParent", true);
		browseIntent.putExtra("extraSuppressDummyCategoryPurine", true);
		browseIntent.putExtra("extraDisplayKeyboard", true);
		startActivity(browseIntent);
		finish();
	}
	
	/**
	 * Opens the sports browser at category 0. Recently used and user-defined items are offered
	 * only outside the world edition, and express input only when the fake express sport id is
	 * positive.
	 */
	private void pressedAddTrainingButton() {
		final CcnfEdition ccnfEdition = getAppContext().getEdition();
		final boolean isWorldCcnf = CcnfEdition.WORLD.equals(ccnfEdition);
		final Intent browseIntent = new Intent(this, BrowseSportsDatabaseActivity.class);
		browseIntent.putExtra("extraCategoryId", 0L);
		browseIntent.putExtra("extraDisplayDate", date.getTime());
		browseIntent.putExtra("extraSupportsExpressInput", getAppContext().getFakeExpressSportId() > 0L);
		browseIntent.putExtra("extraSupportsFavoriteItems", true);
		browseIntent.putExtra("extraSupportsBarcodeScanner", false);
		browseIntent.putExtra("extraSupportsRecentlyUsedItems", !isWorldCcnf);
		browseIntent.putExtra("extraSupportsUserDefinedItems", !isWorldCcnf);
		browseIntent.putExtra("extraSupportsGotoParent", true);
		browseIntent.putExtra("extraDisplayKeyboard", true);
		startActivity(browseIntent);
		finish();
	}
	
	private void pressedAnalysisButton() {
		final Intent analysisIntent = new Intent(this, AnalysisActivity2.class);
		analysisIntent.putExtra("extraDisplayDate", date.getTime());
		startActivity(analysisIntent);
		finish();
	}
	
	/**
	 * Starts the camera permission flow. Permissions above the device's API level or already
	 * granted are dropped, and with none left the scanner launches at once. Otherwise, if no
	 * rationale is needed the system dialog is requested with code 111; if one is, an explanation
	 * dialog with caller key 1111 is shown and onClick continues the request.
	 */
	private void pressedBarcodeButton() {
		// Cleared so a denial from an earlier attempt does not bring up the denial dialog again.
		this.cameraPermissionRequestFailed = false;
		
		final List<AppPermission> requiredPermissions = new ArrayList<>(1);
		requiredPermissions.add(new AppPermission(Manifest.permission.CAMERA, true, R.string.permission_camera_barcode));
		
		final List<AppPermission> permissionsToRequest = new ArrayList<>();
		for (final AppPermission permission : requiredPermissions) {
			// A permission whose required API level is above the device SDK is treated as not
			// needed there.
			if (Util.getSdkVersion() >= AppPermissionUtil.INSTANCE.getRequiredApiLevel(permission)) {
				if (ContextCompat.checkSelfPermission(this, permission.getPermission()) != PackageManager.PERMISSION_GRANTED) {
					permissionsToRequest.add(permission);
				}
			}
		}
		
		if (permissionsToRequest.isEmpty()) {
			launchBarcodeScannerActivity();
		} else {
			final List<AppPermission> permissionsRequestRationale = new ArrayList<AppPermission>(permissionsToRequest.size());
			for (final AppPermission permission : permissionsToRequest) {
				try {
					if (AppPermissionUtil.INSTANCE.shouldShowRequestPermissionRationale(this, permission)) {
						permissionsRequestRationale.add(permission);
					}
				} catch (final RuntimeException e) {
					// rationale check failed; give up silently
					return;
				}
			}
			
			if (permissionsRequestRationale.isEmpty()) {
				// Each permission string is collected once, so duplicate entries become a single
				// request entry.
				final List<String> arrayAsSet = new ArrayList<String>(permissionsToRequest.size());
				for (final AppPermission permission : permissionsToRequest) {
					final String permString = permission.getPermission();
					if (!arrayAsSet.contains(permString)) {
						arrayAsSet.add(permString);
					}
				}
				if (arrayAsSet.isEmpty()) {
					launchBarcodeScannerActivity();
				} else {
					// system permission request dialog for requested permission
					final String[] permissionArray = arrayAsSet.toArray(new String[arrayAsSet.size()]);
					ActivityCompat.requestPermissions(this, permissionArray, 111);
				}
			} else {
				// Two sets keep the message from repeating: each permission string is described
				// once, and permissions sharing the same description text add it only once.
				final Set<String> visitedPermissionStrings = new HashSet<String>();
				final Set<String> visitedPermissionDescriptions = new HashSet<String>();
				// Message layout: the top text, then each description after a blank line, then a
				// blank line and the bottom text.
				final StringBuilder reasonMessage = new StringBuilder();
				reasonMessage.append(this.getString(org.calnenia.android.common.R.string.permission_dialog_local_message_top));
				for (final AppPermission permission : permissionsToRequest) {
					// Recorded for every entry, before the duplicate checks, so repeated
					// permissions are recorded too.
					AppPermissionUtil.INSTANCE.askedForPermission(this, getAppContext(), permission);
					final String permString = permission.getPermission();
					if (visitedPermissionStrings.contains(permString)) {
						continue;
					}
					visitedPermissionStrings.add(permString);
					final String desc = permission.getDescription(this);
					if (visitedPermissionDescriptions.contains(desc)) {
						continue;
					}
					visitedPermissionDescriptions.add(desc);
					reasonMessage.append(SYSTEM_LINE_SEPARATOR);
					reasonMessage.append(SYSTEM_LINE_SEPARATOR);
					reasonMessage.append(desc);
				}
				reasonMessage.append(SYSTEM_LINE_SEPARATOR);
				reasonMessage.append(SYSTEM_LINE_SEPARATOR);
				reasonMessage.append(this.getString(org.calnenia.android.common.R.string.permission_dialog_global_message_bottom));
				final Bundle args = new Bundle();
				// Caller key 1111 routes this dialog's click to the first branch of onClick.
				args.putLong("callerKey", 1111L);
				args.putString("titleString", getAppContext().getAppName(this, false));
				args.putString("messageString", reasonMessage.toString());
				final InfoDialogFragment infoDlg = new InfoDialogFragment();
				infoDlg.setArguments(args);
				try {
					infoDlg.show(getSupportFragmentManager(), Long.toString(1111L));
				} catch (final RuntimeException e) {
					Log.e(TAG, "Display of permission explanation dialog failed.", e);
				}
			}
		}
	}
	
	/**
	 * Same target as pressedAnalysisButton, but also passes an extraIndex of 1.
	 */
	private void pressedChartsButton() {
		final Intent analysisIntent = new Intent(this, AnalysisActivity2.class);
		analysisIntent.putExtra("extraDisplayDate", date.getTime());
		analysisIntent.putExtra("extraIndex", 1);
		startActivity(analysisIntent);
		finish();
	}

	private void pressedDashboardButton() {
		final Intent dashboardIntent = new Intent(this, MainActivity.class);
		dashboardIntent.putExtra("extraDisplayDate", date.getTime());
		startActivity(dashboardIntent);
		finish();
	}
	
	private void pressedMyDayButton() {
		final Intent myDayIntent = new Intent(this, MyDayActivity.class);
		myDayIntent.putExtra("extraDisplayDate", date.getTime());
		startActivity(myDayIntent);
		finish();
	}
	
	/**
	 * Unlike the other targets, no display date is passed.
	 */
	private void pressedWeightDiaryButton() {
		final Intent weightIntent = new Intent(this, WeightActivity.class);
		startActivity(weightIntent);
		finish();
	}
	
	/**
	 * Relaunches the edition's init activity as the root of a fresh task, then calls Util.exitApp.
	 * makeRestartActivityTask clears the existing task, and setPackage limits the intent to this
	 * app.
	 */
	private void restartApp() {
		final ICcnfAppContext ccnfAppContext = getAppContext();
		final Class<?> initActivityClass = ccnfAppContext.getInitActivityClass();
		final Intent intent = Intent.makeRestartActivityTask(new ComponentName(this, initActivityClass));
		intent.setPackage(this.getPackageName());
		startActivity(intent);
		Util.exitApp();
	}
	
	@Override
	protected boolean supportsBannerAds() {
		return false;
	}
	
	@Override
	protected boolean supportsInterstitialAds(final InterstitialProviders interstitialProviders) {
		return false;
	}
	
	@Override
	protected String getAdMobUnitId() {
		return null;
	}

	@Override
	protected int getMainLayoutId() {
		return R.id.mainLayout;
	}

	/**
	 * Returns 0 until handleCommand has set the date.
	 */
	@Override
	public long getDateForNextActivity() {
		return date == null ? 0L : date.getTime();
	}
	
	@Override
	public boolean supportsAddingOfConsumptionAfterLocalTransfer() {
		return false;
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Runs before super.onCreate, so whatever it sets up is in place while the base class
		// initialises.
		CalneNiaStaticApplication.getInstance(getApplication(), this);
		super.onCreate(savedInstanceState);

		devLog(TAG, "onCreate");

		setContentView(R.layout.empty);

		// registerForActivityResult must be called before the activity reaches STARTED, so the
		// launcher is created here rather than when a scan is requested.
		scanBarcodeResult = registerForActivityResult(new StartActivityForResultContract(), this::onScannedBarcode);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setTitle(getAppContext().getAppName(this, false));
			setSupportActionBar(toolbar);
		}
		
		initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout);
		String versionName;
		try {
			final PackageManager pm = this.getPackageManager();
			final PackageInfo packageInfo = pm.getPackageInfo(this.getPackageName(), 0);
			versionName = packageInfo.versionName;
			// A missing version name and a failed lookup both become "N/A", which is then compared
			// like any other version.
			if (versionName == null) {
				versionName = "N/A"; //$NON-NLS-1$
			}
		} catch (final PackageManager.NameNotFoundException e) {
			versionName = "N/A"; //$NON-NLS-1$
		}
		// Any difference from the stored last used version restarts the app instead of handling
		// the command.
		if (!versionName.equals(getAppContext().getPreferences().getLastUsedAppVersion(this))) {
			restartApp();
			return;
		}
		final CcnfEdition edition = getAppContext().getEdition();
		// Full and purine editions wait for the internal database; every other edition goes
		// through the world login instead.
		if (CcnfEdition.FULL.equals(edition) || CcnfEdition.PURINE.equals(edition)) {
			final IDataAccessCallback<ICcnfDatabase> onDbAvailable = new IDataAccessCallback<ICcnfDatabase>() {
				@Override
				public void onSuccess(final ICcnfDatabase data) {
					// A null database or a finishing activity drops the command without notice;
					// callOnSuccessFromUiThread returning true requests this callback on the UI
					// thread, where handleCommand starts activities.
					if(data == null) {
						return;
					}
					if (WidgetDelegationActivity.this.isFinishing()) {
						return;
					}
					handleCommand();
				}

				@Override
				public void onFailure(final IDataAccessError error) {
					handleDataAccessError(error);
				}

				@Override
				public void onCancelled() {
				}

				@Override
				public boolean callOnSuccessFromUiThread() {
					return true;
				}
			};
			getAppContext().getDataAccess().getInternalDatabaseAccess(this, onDbAvailable);
		} else {
			// Stores the login data in the app context, then checks it. A missing auth mode
			// restarts; EMAIL mode needs both email and password, and any other mode needs both
			// account id and token. For example, EMAIL with an empty password sets restart and
			// relaunches the init activity instead of running the widget command.
			final Function1<WorldLoginData, Unit> loginDataProvidedCallback = (worldLoginDataNullable) -> {
				getAppContext().setLoginData(worldLoginDataNullable);
				final UserAuthenticationMode authMode = worldLoginDataNullable.getAuthMode();
				if (authMode != null) {
					boolean restart = false;
					if(UserAuthenticationMode.EMAIL.equals(authMode)) {
						if (Util.isNullOrEmpty(worldLoginDataNullable.getEmail()) || Util.isNullOrEmpty(worldLoginDataNullable.getPassword())) {
							restart = true;
						}
					} else {
						if (Util.isNullOrEmpty(worldLoginDataNullable.getAccountId()) || Util.isNullOrEmpty(worldLoginDataNullable.getToken())) {
							restart = true;
						}
					}
					if(restart) {
						restartApp();
					} else {
						this.handleCommand();
					}
				} else {
					restartApp();
				}
				return null;
			};
			// The second callback restarts the app at its init activity.
			final Function0<Unit> returnToLogin = () -> {
				this.restartApp();
				return null;
			};
			
			CcnfWorldDataLoginDialogUtil.INSTANCE.requestLoginData(this, loginDataProvidedCallback, returnToLogin);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 111) {
			// An empty result array counts as a denial, and the loop stops at the first entry not
			// granted. For example, results {GRANTED, DENIED} set the flag after the second entry.
			boolean anyPermissionsDenied = grantResults.length == 0;
			for (int i = 0; !anyPermissionsDenied && i < grantResults.length; ++i) {
				anyPermissionsDenied |= grantResults[i] != PackageManager.PERMISSION_GRANTED; 
			}
			if (anyPermissionsDenied) {
				// the denial is reported to the user in onResume()
				cameraPermissionRequestFailed = true;
			} else {
				launchBarcodeScannerActivity();
			}

		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The flag stays set until the denial dialog is clicked, so each resume before then shows
		// the dialog again.
		if(cameraPermissionRequestFailed) {
			final Bundle args = new Bundle();
			args.putLong("callerKey", 1112L);
			args.putString("titleString", getAppContext().getAppName(this, false));
			args.putString("messageString", getString(org.calnenia.android.common.R.string.permission_dialog_local_message_denied));
			final InfoDialogFragment infoDlg = new InfoDialogFragment();
			infoDlg.setArguments(args);
			try {
				infoDlg.show(getSupportFragmentManager(), Long.toString(1112L));
			} catch (final RuntimeException e) {
				Log.e(TAG, "Display of permission denied dialog failed.", e);
			}
		}

		// Runs on every resume, whatever the permission state.
		getAppContext().getServerSyncManager().relaunchServerSyncFor(this);
	}
	
	@Override
	public void onClick(final long caller, final DialogInterface dialog, final int which) {
		// Any button on the explanation dialog re-checks the camera permission. If it was granted
		// in the meantime, the scanner starts at once; otherwise the system request is made with
		// the same code 111 that onRequestPermissionsResult handles.
		if (caller == 1111L) {
			final List<AppPermission> requiredPermissions = new ArrayList<>(1);
			requiredPermissions.add(new AppPermission(Manifest.permission.CAMERA, true, R.string.permission_camera_barcode));
			
			final List<AppPermission> permissionsToRequest = new ArrayList<>();
			for (final AppPermission permission : requiredPermissions) {
				if (Util.getSdkVersion() >= AppPermissionUtil.INSTANCE.getRequiredApiLevel(permission)) {
					if (ContextCompat.checkSelfPermission(this, permission.getPermission()) != PackageManager.PERMISSION_GRANTED) {
						permissionsToRequest.add(permission);
					}
				}
			}
			final List<String> arrayAsSet = new ArrayList<String>(permissionsToRequest.size());
			for (final AppPermission permission : permissionsToRequest) {
				final String permString = permission.getPermission();
				if (!arrayAsSet.contains(permString)) {
					arrayAsSet.add(permString);
				}
			}
			if(arrayAsSet.isEmpty()) {
				launchBarcodeScannerActivity();
			} else {
				final String[] permissionArray = arrayAsSet.toArray(new String[arrayAsSet.size()]);
				ActivityCompat.requestPermissions(this, permissionArray, 111);
			}
		} else if (caller == 1112L) {
			// Any click on the denial dialog clears the flag so onResume stops showing it.
			cameraPermissionRequestFailed = false;
			finish(); // cannot do anything
		} else {
			super.onClick(caller, dialog, which);
		}
	}
}
