/*
 * Shows whether the current export can go to a CSV file and offers the shop button when a license
 * is missing. It registers with ExportActivity as a LoadingListener between onResume and onStop.
 * Each event from the activity re-evaluates the status from the activity's ExportData and
 * ExportSettings.
 */
package org.calnenia.ccnf.common.gui.export;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import datetime.LoadingListener;

import java.util.List;

import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.export.data.ExportData;
import org.calnenia.ccnf.common.gui.export.data.ExportDestination;
import org.calnenia.ccnf.common.gui.export.data.ExportSettings;
import org.calnenia.ccnf.common.gui.export.data.ExportState;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

public class ExportCsvFragment extends AbstractCalneNiaFragment implements
		LoadingListener {

	private static final String TAG = "ExportCsvFragment";

	private ExportActivity getExportActivity() {
		return (ExportActivity) getActivity();
	}

	/**
	 * Returns quietly when the activity, the view, the data, the settings or either widget is
	 * missing, since events can arrive before the view exists or while the activity finishes. The
	 * shop button is disabled while the export state is RUNNING.
	 */
	@Override
	public void onLoadingChanged(final boolean notUsed) {
		final ExportActivity activity = getExportActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		final View fragmentView = getFragmentView();
		if (fragmentView == null) {
			return;
		}
		final ExportData data = activity.getExportData();
		if (data == null) {
			return;
		}
		final ExportSettings settings = activity.getExportSettings();
		if (settings == null) {
			return;
		}
		final TextView statusTextView = fragmentView
				.findViewById(R.id.csvStatusTextView);
		if (statusTextView == null) {
			return;
		}
		final Button shopButton = fragmentView.findViewById(R.id.csvShopButton);
		if (shopButton == null) {
			return;
		}
		shopButton.setEnabled(ExportState.RUNNING != settings
				.getState());
		// There are three outcomes: an unsupported source hides the shop button, a missing license
		// shows it, and an available CSV export hides it again.
		if (!data.getSource().getSupportedDestinations()
				.contains(ExportDestination.CSV_FILE)) {
			statusTextView.setText(R.string.export_message_not_supported);
			shopButton.setVisibility(View.GONE);
			return;
		}

		final boolean validLicense;
		final List<FeatureEnum> licenses = ExportDestination.CSV_FILE
				.getRequiredLicenses();
		// The license rule matches pressedStartButton: a null list needs no license, and otherwise
		// every listed feature is passed to isProVersion.
		if (licenses == null) {
			validLicense = true;
		} else {
			@SuppressWarnings("null")
			final FeatureEnum[] licensesArray = new FeatureEnum[licenses.size()];
			licenses.toArray(licensesArray);
			validLicense = activity.getAppContext().isProVersion(activity,
					licensesArray);
		}
		if (!validLicense) {
			statusTextView.setText(R.string.export_message_no_license);
			shopButton.setVisibility(View.VISIBLE);
			return;
		}

		statusTextView.setText(R.string.export_message_available);
		shopButton.setVisibility(View.GONE);
	}

	@Override
	protected String getAdMobUnitId() {
		return null;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// When the activity is gone or finishing, no view is created or stored, so later events
		// stop at the missing view.
		final Activity activity = getExportActivity();
		if (activity == null || activity.isFinishing()) {
			return null;
		}
		devLog(TAG, "onCreateView");
		final View fragmentView = inflater.inflate(R.layout.export_csv_fragment,
				container, false);
		setFragmentView(fragmentView);
		return fragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();

		final ExportActivity activity = getExportActivity();
		if (activity == null) {
			return;
		}
		// From here on, each notifyListeners call in the activity refreshes this fragment.
		activity.addListener(this);
	}

	@Override
	public void onStop() {
		// Unregistering before the superclass stop ends updates for a fragment that is no longer
		// visible.
		final ExportActivity activity = getExportActivity();
		if (activity != null) {
			activity.removeListener(this);
		}
		super.onStop();
	}

	@Override
	protected boolean supportsAds() {
		return false;
	}
}
