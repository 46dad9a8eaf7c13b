/*
 * Adds a negative list button to the inherited info dialog, with the dialog itself as the click
 * listener; BillingActivity reacts to that button by opening the matching database list.
 */
package org.calnenia.ccnf.app.gui.billing;

import org.calnenia.android.common.app.InfoDialogFragment;
import org.calnenia.ccnf.app.R;
import org.holoeverywhere.app.AlertDialog;

/**
 * features the "view database" button.
 */
public class FoodDatabaseInfoDialogFragment extends InfoDialogFragment {

    @Override
    protected final AlertDialog.Builder buildDialog(final AlertDialog.Builder builder) {
        return super.buildDialog(builder).setNegativeButton(R.string.billing_button_list, this);
    }

}
