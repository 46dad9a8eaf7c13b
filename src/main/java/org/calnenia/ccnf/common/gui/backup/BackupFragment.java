/*
 * Backup page of BackupAndRestoreActivity2: it fills a backup-mode spinner and a path field, then
 * enables its controls from the state the activity reports. The initial mode and path come from
 * the saved bundle, then from preferences, then from defaults. The fragment is registered as a
 * listener with the activity from onResume until onStop, so the activity can call
 * updateEnableState. The current mode and path are always read back from the activity, not from
 * the widgets.
 */
package org.calnenia.ccnf.common.gui.backup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.android.common.billing.appstore.AppStore;
import org.calnenia.android.common.io.IoUtil;
import org.calnenia.android.common.util.Util;
import org.calnenia.android.common.widget.ButtonStateHelper;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.dataexport.BackupMode;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

/**
 * Backup page.
 *
 */
public class BackupFragment extends AbstractCalneNiaFragment implements BackupAndRestoreActivity2.BackupAndRestoreListener {

	/**
	 * Returns null when the fragment is not attached; every caller checks for that.
	 */
	private BackupAndRestoreActivity2 getBackupActivity() {
		return (BackupAndRestoreActivity2) getLifecycleActivity();
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final BackupAndRestoreActivity2 backupActivity = getBackupActivity();
		// With no activity or a finishing one, no view is inflated and null is returned.
		if ((backupActivity == null) || backupActivity.isFinishing()) {
			return null;
		}
		final View fragmentView = inflater.inflate(R.layout.backup_fragment, container, false);
		setFragmentView(fragmentView);
		// An Amazon store build offers only LOCAL; any other store lists every BackupMode in enum
		// order.
		final BackupMode[] backupModes = AppStore.AMAZON.equals(backupActivity.getAppContext().getCurrentAppStore(backupActivity))
				? new BackupMode[] {BackupMode.LOCAL}
				: BackupMode.values();
		// -1 marks "not yet known"; a saved bundle takes precedence over preferences.
		int backupModeIndex = -1;
		String backupPathString = null;
		if (savedInstanceState != null) {
			backupModeIndex = savedInstanceState.getInt("backupMode", -1);
			backupPathString = savedInstanceState.getString("backupPath");
		}
		final CcnfPreferences prefs = backupActivity.getAppContext().getPreferences();
		if (backupModeIndex < 0) {
			backupModeIndex = prefs.getBackupRestoreLastBackupModeIndex(backupActivity);
			// A stored index outside the offered modes falls back to 0; for example, a stored 2
			// with only LOCAL offered (length 1) becomes 0.
			if ((backupModeIndex < 0) || (backupModeIndex >= backupModes.length)) {
				backupModeIndex = 0;
			}
		}
		// Google Drive always starts at the root "/"; other modes use the last path saved for that
		// mode, or the default IoUtil gives when there is none.
		if (backupPathString == null) {
			final BackupMode backupMode = backupModes[backupModeIndex];
			switch (backupMode) {
			case GOOGLE_DRIVE:
				backupPathString = "/";
				break;
			default:
				backupPathString = IoUtil.getPathOrDefault(backupActivity, prefs.getBackupRestoreLastPath(backupActivity, backupMode));
				break;
			}
		}
		final Spinner backupModeSpinner = (Spinner)fragmentView.findViewById(R.id.backupBackupModeSpinner);
		if (backupModeSpinner != null) {
			final List<String> backupModeNames = new ArrayList<String>(backupModes.length);
			for (final BackupMode backupMode : backupModes) {
				backupModeNames.add(getString(backupMode.getNameResId()));
			}
			final ArrayAdapter<String> backupModeSpinnerAdapter = new ArrayAdapter<String>(backupActivity, android.R.layout.simple_spinner_item, backupModeNames);
			backupModeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			backupModeSpinner.setAdapter(backupModeSpinnerAdapter);
			backupModeSpinner.setSelection(backupModeIndex);
			backupModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
					// The new mode is read from the activity, not from position, so it relies on
					// the activity's view of the spinner.
					final BackupMode newBackupMode = backupActivity.getBackupMode();
					final String path;
					switch (newBackupMode) {
					case GOOGLE_DRIVE:
						path = "/";
						break;
					default:
						path = IoUtil.getPathOrDefault(backupActivity, prefs.getBackupRestoreLastPath(backupActivity, newBackupMode));
						break;
					}
					final EditText backupPathEditText = (EditText) fragmentView.findViewById(R.id.backupPathEditText);
					if (backupPathEditText != null) {
						// Clearing and then appending leaves the cursor at the end of the path.
						backupPathEditText.setText("");
						backupPathEditText.append(path);
					}
					// Users without a full pro feature only see a warning for Drive; the selection
					// itself is kept.
					if (BackupMode.GOOGLE_DRIVE.equals(newBackupMode)) {
						if (!((ICcnfAppContext)backupActivity.getAppContext()).isProVersion(backupActivity, FeatureEnum.FEATURE_FULL_PRO_CLASSIC, FeatureEnum.FEATURE_FULL_PRO_PLATINUM)) {
							backupActivity.displayProVersionWarningSnackbar();
						}
					}
					updateEnableState();
				}
				@Override
				public void onNothingSelected(final AdapterView<?> parent) {
					// With no selection the path is cleared, which disables the start button.
					final EditText backupPathEditText = (EditText) fragmentView.findViewById(R.id.backupPathEditText);
					if (backupPathEditText != null) {
						backupPathEditText.setText("");
					}
					updateEnableState();
				}
			});
		}
		// Shows the initial path chosen above; this runs whether or not the spinner exists.
		final EditText backupPathEditText = (EditText) fragmentView.findViewById(R.id.backupPathEditText);
		if (backupPathEditText != null) {
			backupPathEditText.setText("");
			backupPathEditText.append(backupPathString);
		}
		return fragmentView;
	}

	@Override
	protected String getAdMobUnitId() {
		return null;
	}

	@Override
	protected boolean supportsAds() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		final BackupAndRestoreActivity2 backupActivity = getBackupActivity();
		if (backupActivity != null) {
			// Registration lets the activity push state changes here; it is undone in onStop.
			backupActivity.registerListener(this);
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outBundle) {
		final BackupAndRestoreActivity2 backupActivity = getBackupActivity();
		if (backupActivity != null) {
			final BackupMode mode = backupActivity.getBackupMode();
			if (mode != null) {
				outBundle.putInt("backupMode", BackupMode.indexOf(mode));
			}
			final String path = backupActivity.getBackupPath();
			// The path is saved only when it is non-empty and is either a Drive path or a valid
			// local directory; otherwise a rebuilt view falls back to the preference or default
			// path.
			if (!Util.isNullOrEmpty(path)
					&& (BackupMode.GOOGLE_DRIVE.equals(mode)
							|| IoUtil.isValidDirectory(new File(path)))) {
				outBundle.putString("backupPath", path);
			}
		}
		// Extra keys are written before the superclass call.
		super.onSaveInstanceState(outBundle);
	}

	@Override
	public void onStop() {
		final BackupAndRestoreActivity2 backupActivity = getBackupActivity();
		if (backupActivity != null) {
			// Unregisters before the superclass stops, so no updates arrive for a stopped page.
			backupActivity.unregisterListener(this);
		}
		super.onStop();
	}

	@Override
	public void updateEnableState() {
		final BackupAndRestoreActivity2 backupActivity = getBackupActivity();
		if ((backupActivity == null) || backupActivity.isFinishing()) {
			return;
		}
		final View fragmentView = getFragmentView();
		if (fragmentView == null) {
			return;
		}
		final boolean backupRunning = backupActivity.isBackupRunning();
		final BackupMode mode = backupActivity.getBackupMode();
		final int modeIndex = (mode == null) ? -1 : BackupMode.indexOf(mode);
		final String path = backupActivity.getBackupPath();
		// INVISIBLE rather than GONE keeps the layout from shifting when the bar toggles.
		fragmentView.findViewById(R.id.backupProgressBar).setVisibility(backupRunning ? View.VISIBLE : View.INVISIBLE);
		ButtonStateHelper.getInstance().setButtonEnabled((TextView)fragmentView.findViewById(R.id.startButton_backup),
				(!backupRunning) && (modeIndex >= 0) && (!Util.isNullOrEmpty(path))
						&& (BackupMode.GOOGLE_DRIVE.equals(mode)
								|| IoUtil.isValidDirectory(new File(path))),
				R.drawable.upload,
				R.drawable.upload_disabled);
		ButtonStateHelper.getInstance().setButtonEnabled((TextView)fragmentView.findViewById(R.id.backupPathButton),
				(!backupRunning) && BackupMode.LOCAL.equals(mode),
				R.drawable.folder,
				R.drawable.folder_disabled);
		fragmentView.findViewById(R.id.backupPathEditText).setEnabled(
				(!backupRunning) && BackupMode.LOCAL.equals(mode)
				);
	}

}
