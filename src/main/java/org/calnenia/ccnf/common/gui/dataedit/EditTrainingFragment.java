/*
 * Behaves like the add-training fragment, except that touchChangeDate updates the training's
 * change date only when there is no original date or the training was moved to a different day.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.io.data.Training;

public class EditTrainingFragment extends AddTrainingFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.devLog("EditTrainingFragment", "onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private EditTrainingActivity getTrainingActivity2() {
        // Returns null when detached, and throws ClassCastException if the host is not an
        // EditTrainingActivity.
        return (EditTrainingActivity) this.getActivity();
    }

    @Override
    protected void touchChangeDate(Training training) {
        final EditTrainingActivity trainingActivity = this.getTrainingActivity2();
        if (trainingActivity != null && !trainingActivity.isFinishing()) {
            final DateNoMilliseconds originalDate = trainingActivity.getOriginalDate();

            // if original date was not set or if the training was moved to
            // another day, mark training as changed
            if ((originalDate == null) || DateUtil.getDateDifferenceInDays(
                    training.getDate().toDate(), originalDate.toDate()) != 0) {
                training.setChangeDate(new DateNoMilliseconds());
            }
        }
    }

}
