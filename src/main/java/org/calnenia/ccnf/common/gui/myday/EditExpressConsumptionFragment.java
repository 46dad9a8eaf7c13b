/*
 * Edit-screen variant of the express consumption form: it fills the inherited views from the host
 * activity's consumption candidate and macro container, disables any field whose value is not
 * positive, and trims the options menu so delete is its only extra action. Each entry point
 * returns early while the activity is missing or finishing. The delete item hands over to the
 * activity's pressedDeleteButton, which asks for confirmation before anything is removed.
 */
package org.calnenia.ccnf.common.gui.myday;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.gui.dataedit.ConsumptionCandidate;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.WeightUnit;

import app.nutrition.PurineConverter;

public class EditExpressConsumptionFragment extends AddExpressConsumptionFragment {

    /**
     * Casts the host; it is null while detached, which every caller checks.
     */
    private EditExpressConsumptionActivity getEditActivity() {
        return (EditExpressConsumptionActivity) getActivity();
    }

    /**
     * @see org.calnenia.ccnf.common.gui.myday.AddExpressConsumptionFragment#applyWeightUnit(int, int, double, org.calnenia.ccnf.common.io.data.WeightUnit)
     */
    @Override
    protected WeightUnit applyWeightUnit(int textFieldId, int spinnerId, double weightInGram, WeightUnit defaultUnit) {
        // After the superclass shows the weight, field and spinner are enabled only for a positive
        // weight, so a value of 0 or below stays read-only.
        final WeightUnit result = super.applyWeightUnit(textFieldId, spinnerId, weightInGram, defaultUnit);
        final boolean enabled = weightInGram > 0;
        findViewById(textFieldId).setEnabled(enabled);
        findViewById(spinnerId).setEnabled(enabled);
        return result;
    }

    /* (non-Javadoc)
     * @see org.calnenia.ccnf.common.gui.myday.AddExpressConsumptionFragment#showAmountAndEnergyUnit(int, int, double)
     */
    @Override
    protected void showAmountAndEnergyUnit(final int amountFieldId, final int energyUnitFieldId, final double energyAmount) {
        super.showAmountAndEnergyUnit(amountFieldId, energyUnitFieldId, energyAmount);
        // Same rule for energy: for example, an amount of 0 leaves the amount field and unit label
        // disabled.
        final boolean enabled = energyAmount > 0;
        findViewById(amountFieldId).setEnabled(enabled);
        findViewById(energyUnitFieldId).setEnabled(enabled);
    }

    /**
     * @see org.calnenia.ccnf.common.gui.myday.AddExpressConsumptionFragment#onValueChanged(boolean, boolean, boolean)
     */
    @Override
    public void onValueChanged(
            final boolean listModeOrEditionChanged,
            final boolean amountChanged,
            final boolean mealChanged) {
        final EditExpressConsumptionActivity activity = getEditActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }
        // Nothing is shown until the activity has a food.
        final Food food = activity.getFood2();
        if (food == null) {
            return;
        }
        // The unit adapters are created on first use, before any row needs them.
        if (unitAdapter == null) {
            initUnitAdapters();
        }
        final ConsumptionCandidate consumptionCandidate = activity.getConsumptionCandidate();
        // name row
        setNameText(R.id.nameTextView, food.getName());
        // meal row
        if (mealChanged) {
            // The meal row is rebuilt only when the meal flag is set, and the amount row only on a
            // list mode or edition change; the date button and note are refreshed on every call.
            setMealRow(R.id.mealRow, R.id.mealSpinner, consumptionCandidate);
        }
        // amount
        if (listModeOrEditionChanged) {
            showAmountAndEnergyUnit(R.id.amountEditText, R.id.energyUnitTextView, consumptionCandidate.getAmount());
        }
        // date
        initDateButton(R.id.dateButton);
        // note
        setCommentText(R.id.noteTextView2, consumptionCandidate.getComment());
        // macros
        final AddExpressConsumptionActivity.MacroContainer macroContainer = activity.getMacroContainer();
        // A macro that the stored entry does not carry stays at its container value, so with 0 its
        // row ends up disabled.
        applyWeightUnit(R.id.fatEditText, R.id.fatUnitSpinner, macroContainer.fat, WeightUnit.GRAM);
        applyWeightUnit(R.id.carbEditText, R.id.carbUnitSpinner, macroContainer.carbs, WeightUnit.GRAM);
        applyWeightUnit(R.id.proteinEditText, R.id.proteinUnitSpinner, macroContainer.protein, WeightUnit.GRAM);
        // The purine row is filled only in the PURINE edition.
        if (CcnfEdition.PURINE.equals(activity.getAppContext().getEdition())) {
            final boolean displayPurine = activity.getAppContext().getPreferences().isPurine(activity);
            // When the purine preference is off, the value is shown scaled via PurineConverter
            // under the uric acid label. Negative values are passed through unscaled.
            applyWeightUnit(R.id.purineEditText, R.id.purineUnitSpinner, displayPurine || (macroContainer.purine < 0) ? macroContainer.purine : PurineConverter.purineToUricAcid(macroContainer.purine), WeightUnit.MILLIGRAM);
            // Fix label
            final TextView purineLabel = (TextView) findViewById(R.id.purineLabel);
            // The label may be absent from the layout, so a missing view is skipped.
            if (purineLabel != null) {
                purineLabel.setText(displayPurine ? R.string.display_text_purine : R.string.display_text_uricacid);
            }
        }
    }

    /**
     * @see org.calnenia.ccnf.common.gui.myday.AddExpressConsumptionFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        devLog("EditExpressConsumptionFragment", "onCreateView");

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * @see org.calnenia.ccnf.common.gui.myday.AddExpressConsumptionFragment#onOptionsItemSelected2(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected2(final MenuItem item) {
        final EditExpressConsumptionActivity activity = getEditActivity();
        if ((activity == null) || activity.isFinishing()) {
            return false;
        }
        if (item.getItemId() == R.id.deleteButton) {
            // An IllegalArgumentException while starting the delete is logged, and the item still
            // counts as handled.
            try {
                activity.pressedDeleteButton();
            } catch (IllegalArgumentException e) {
                Log.e("EditExpressConsumptionFragment", "Exception while deleting express consumption", e);
            }
            return true;
        }
        // Every item other than delete is left to the superclass.
        return super.onOptionsItemSelected2(item);
    }

    /**
     * @see org.calnenia.ccnf.common.gui.myday.AddExpressConsumptionFragment#onPrepareOptionsMenu2(android.view.Menu)
     */
    @Override
    public void onPrepareOptionsMenu2(final Menu menu) {
        final EditExpressConsumptionActivity activity = getEditActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }
        // The superclass runs first so the visibility settings below override what it sets.
        super.onPrepareOptionsMenu2(menu);
        final boolean isDrawerOpen = activity.isNavDrawerOpen();
        final MenuItem syncButtonItem = menu.findItem(R.id.syncButton);
        if (syncButtonItem != null) {
            syncButtonItem.setVisible(false);
        }
        final MenuItem deleteButtonItem = menu.findItem(R.id.deleteButton);
        if (deleteButtonItem != null) {
            // Delete is offered only for a valid consumption ID and while the navigation drawer is
            // closed.
            deleteButtonItem.setVisible((activity.getConsumptionId() >= 0) && !isDrawerOpen);
        }
        final MenuItem addButtonItem = menu.findItem(R.id.addToListButton);
        if (addButtonItem != null) {
            addButtonItem.setVisible(false);
        }
        final MenuItem detailsButtonItem = menu.findItem(R.id.detailsButton);
        if (detailsButtonItem != null) {
            detailsButtonItem.setVisible(false);
        }
        final MenuItem prefsButtonItem = menu.findItem(R.id.prefsButton);
        if (prefsButtonItem != null) {
            prefsButtonItem.setVisible(false);
        }
        final MenuItem listModeButtonItem = menu.findItem(R.id.listModeButton);
        if (listModeButtonItem != null) {
            listModeButtonItem.setVisible(false);
        }
        final MenuItem feedbackButtonItem = menu.findItem(R.id.feedbackButton);
        if (feedbackButtonItem != null) {
            feedbackButtonItem.setVisible(false);
        }
        final MenuItem barcodeButtonItem = menu.findItem(R.id.barcodeButton);
        if (barcodeButtonItem != null) {
            barcodeButtonItem.setVisible(false);
        }
        final MenuItem offlineSyncButtonItem = menu.findItem(R.id.offlineSyncButton);
        if (offlineSyncButtonItem != null) {
            offlineSyncButtonItem.setVisible(false);
        }
    }

    /**
     * @see org.calnenia.ccnf.common.gui.myday.AddExpressConsumptionFragment#updateEnableState()
     */
    @Override
    public void updateEnableState() {
        final EditExpressConsumptionActivity activity = getEditActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }
        // The view is null before it is created or after it is destroyed, and then nothing is
        // updated.
        final View rootView = getFragmentView();
        if (rootView != null) {
            // The superclass sets its enable state first; the amount field and spinner are then
            // overridden.
            super.updateEnableState();
            // An amount of 0, as on a macro-only entry, disables both the amount field and its
            // unit spinner.
            final boolean enabled = activity.getConsumptionCandidate().getAmount() > 0;
            rootView.findViewById(R.id.amountEditText).setEnabled(enabled);
            final Spinner amountUnitSpinner = (Spinner) rootView.findViewById(R.id.amountUnitSpinner);
            if (amountUnitSpinner != null) {
                amountUnitSpinner.setEnabled(enabled);
            }
        }
    }
}
