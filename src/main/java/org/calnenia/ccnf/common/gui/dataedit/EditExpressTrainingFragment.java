package org.calnenia.ccnf.common.gui.dataedit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.io.data.Training;

/**
 * Resets a training's change date only when its date has moved to another day than the one it was
 * loaded with, or when no original date is known.
 */
public class EditExpressTrainingFragment extends AddExpressTrainingFragment {

	private EditExpressTrainingActivity getHostActivity() {
		return (EditExpressTrainingActivity) getActivity();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		devLog("EditExpressTrainingFragment", "onCreateView"); //$NON-NLS-1$ //$NON-NLS-2$
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected void touchChangeDate(final Training training) {
		EditExpressTrainingActivity activity = getHostActivity();
		// Does nothing once the host activity is gone or finishing.
		if ((activity == null) || activity.isFinishing()) {
			return;
		}
		final DateNoMilliseconds originalDate = activity.getOriginalDate();
		// A day difference of 0 keeps the change date. For example, moving the time from 10:00 to
		// 18:00 on the same day changes nothing, while moving it to the next day sets the change
		// date to now.
		if ((originalDate == null)
				|| (DateUtil.getDateDifferenceInDays(training.getDate().toDate(), originalDate.toDate()) != 0)) {
			training.setChangeDate(new DateNoMilliseconds());
		}
	}
}
