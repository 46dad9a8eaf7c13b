/*
 * Restore page of BackupAndRestoreActivity2, the counterpart of the backup page: a restore-mode
 * spinner and a backup-file field whose buttons follow the state the activity reports. The mode
 * index comes from the saved bundle, then from preferences, then 0; the file comes only from the
 * saved bundle. The fragment is registered as a listener between onResume and onStop, and it reads
 * the mode and file from the activity.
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

import java.util.ArrayList;
import java.util.List;

import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.android.common.billing.appstore.AppStore;
import org.calnenia.android.common.util.Util;
import org.calnenia.android.common.widget.ButtonStateHelper;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.dataexport.BackupMode;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

/**
 * Restore page.
 *
 */
public class RestoreFragment extends AbstractCalneNiaFragment implements BackupAndRestoreActivity2.BackupAndRestoreListener {

	/**
	 * Returns null while detached; callers check it.
	 */
	private BackupAndRestoreActivity2 getRestoreActivity() {
		return (BackupAndRestoreActivity2) getLifecycleActivity();
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final BackupAndRestoreActivity2 restoreActivity = getRestoreActivity();
		// No view is built for a missing or finishing activity.
		if ((restoreActivity == null) || restoreActivity.isFinishing()) {
			return null;
		}
		final View fragmentView = inflater.inflate(R.layout.restore_fragment, container, false);
		setFragmentView(fragmentView);
		// Amazon store builds offer only LOCAL; other stores offer every mode in enum order.
		final BackupMode[] backupModes = AppStore.AMAZON.equals(restoreActivity.getAppContext().getCurrentAppStore(restoreActivity))
				? new BackupMode[] {BackupMode.LOCAL}
				: BackupMode.values();
		int backupModeIndex = -1;
		String backupFileString = null;
		if (savedInstanceState != null) {
			backupModeIndex = savedInstanceState.getInt("backupMode", -1);
			backupFileString = savedInstanceState.getString("backupFile");
		}
		if (backupModeIndex < 0) {
			backupModeIndex = restoreActivity.getAppContext().getPreferences().getBackupRestoreLastBackupModeIndex(restoreActivity);
			// A preference index beyond the offered modes resets to 0, for example a stored 1 when
			// only LOCAL is listed.
			if ((backupModeIndex < 0) || (backupModeIndex >= backupModes.length)) {
				backupModeIndex = 0;
			}
		}
		final Spinner backupModeSpinner = (Spinner)fragmentView.findViewById(R.id.restoreBackupModeSpinner);
		if (backupModeSpinner != null) {
			final List<String> backupModeNames = new ArrayList<String>(backupModes.length);
			for (final BackupMode backupMode : backupModes) {
				backupModeNames.add(getString(backupMode.getNameResId()));
			}
			final ArrayAdapter<String> backupModeSpinnerAdapter = new ArrayAdapter<String>(restoreActivity, android.R.layout.simple_spinner_item, backupModeNames);
			backupModeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			backupModeSpinner.setAdapter(backupModeSpinnerAdapter);
			backupModeSpinner.setSelection(backupModeIndex);
			backupModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
					// Changing the mode clears the chosen file, because that file belonged to the
					// previous mode.
					final EditText restoreFileEditText = (EditText)fragmentView.findViewById(R.id.restoreFileEditText);
					if (restoreFileEditText != null) {
						restoreFileEditText.setText("");
					}
					final BackupMode newBackupMode = restoreActivity.getRestoreMode();
					// Non-pro users get a warning for Google Drive, but the selection stays.
					if (BackupMode.GOOGLE_DRIVE.equals(newBackupMode)) {
						if (!((ICcnfAppContext)restoreActivity.getAppContext()).isProVersion(restoreActivity, FeatureEnum.FEATURE_FULL_PRO_CLASSIC, FeatureEnum.FEATURE_FULL_PRO_PLATINUM)) {
							restoreActivity.displayProVersionWarningSnackbar();
						}
					}
					updateEnableState();
				}
				@Override
				public void onNothingSelected(final AdapterView<?> parent) {
					final EditText restoreFileEditText = (EditText)fragmentView.findViewById(R.id.restoreFileEditText);
					if (restoreFileEditText != null) {
						restoreFileEditText.setText("");
					}
					updateEnableState();
				}
			});
		}
		final EditText restoreFileEditText = (EditText)fragmentView.findViewById(R.id.restoreFileEditText);
		if (restoreFileEditText != null) {
			restoreFileEditText.setText("");
			// Appending only a non-empty saved file keeps the field empty otherwise, so start
			// stays disabled until a file is picked.
			if (!Util.isNullOrEmpty(backupFileString)) {
				restoreFileEditText.append(backupFileString);
			}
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
		final BackupAndRestoreActivity2 restoreActivity = getRestoreActivity();
		if (restoreActivity != null) {
			restoreActivity.registerListener(this);
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outBundle) {
		final BackupAndRestoreActivity2 restoreActivity = getRestoreActivity();
		if (restoreActivity != null) {
			final BackupMode mode = restoreActivity.getRestoreMode();
			if (mode != null) {
				outBundle.putInt("backupMode", BackupMode.indexOf(mode));
			}
			final String path = restoreActivity.getRestoreFile();
			// Unlike the backup path, the file is saved without checking that it exists.
			if (!Util.isNullOrEmpty(path)) {
				outBundle.putString("backupFile", path);
			}
		}
		super.onSaveInstanceState(outBundle);
	}

	@Override
	public void onStop() {
		final BackupAndRestoreActivity2 restoreActivity = getRestoreActivity();
		if (restoreActivity != null) {
			restoreActivity.unregisterListener(this);
		}
		super.onStop();
	}

	@Override
	public void updateEnableState() {
		final BackupAndRestoreActivity2 restoreActivity = getRestoreActivity();
		if ((restoreActivity == null) || restoreActivity.isFinishing()) {
			return;
		}
		final View fragmentView = getFragmentView();
		if (fragmentView == null) {
			return;
		}
		final boolean restoreRunning = restoreActivity.isRestoreRunning();
		final BackupMode mode = restoreActivity.getRestoreMode();
		final int modeIndex = (mode == null) ? -1 : BackupMode.indexOf(mode);
		final String file = restoreActivity.getRestoreFile();
		fragmentView.findViewById(R.id.restoreProgressBar).setVisibility(restoreRunning ? View.VISIBLE : View.INVISIBLE);
		// Start needs an idle restore, a set mode and a non-empty file name; the file is not
		// checked on disk.
		ButtonStateHelper.getInstance().setButtonEnabled((TextView)fragmentView.findViewById(R.id.startButton_restore),
				(!restoreRunning) && (modeIndex >= 0) && (!Util.isNullOrEmpty(file)),
				R.drawable.download,
				R.drawable.download_disabled);
		// The file chooser stays usable in every mode whenever no restore is running.
		ButtonStateHelper.getInstance().setButtonEnabled((TextView)fragmentView.findViewById(R.id.restoreFileButton),
				!restoreRunning,
				R.drawable.folder,
				R.drawable.folder_disabled);
	}

}
