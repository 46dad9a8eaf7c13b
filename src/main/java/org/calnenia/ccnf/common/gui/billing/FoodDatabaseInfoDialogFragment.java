/*
 * Extends the info dialog built by the parent class with a negative button labelled with the
 * billing list text, registering this fragment as the button's click listener.
 */
package org.calnenia.ccnf.common.gui.billing;

import androidx.appcompat.app.AlertDialog;

import org.calnenia.android.common.app.InfoDialogFragment;
import org.calnenia.ccnf.common.R;

public class FoodDatabaseInfoDialogFragment extends InfoDialogFragment {

    @Override
    protected AlertDialog.Builder configureBuilder(AlertDialog.Builder builder) {
        return super.configureBuilder(builder)
                .setNegativeButton(R.string.billing_button_list,
                        this
                );
    }

}
