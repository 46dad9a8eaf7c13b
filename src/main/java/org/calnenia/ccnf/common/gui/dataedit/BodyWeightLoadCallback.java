/*
 * First step of a callback chain that refreshes a consumption candidate for a food. On success it
 * loads today's body weight into a PortionSpinnerCallback, which takes the candidate's portion
 * item, or loads a missing one through PortionItemCallback, and then calls
 * AddIngredientFragment.updateConsumptionCandidate. The fields captured here are read by every
 * later step through back references, so they fix the fragment, candidate, food and flags for the
 * whole chain. Failures at each step go to the activity's error handler, and cancellation is
 * ignored.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.Food;

import app.dataload.BodyWeightLoader;

class BodyWeightLoadCallback implements IDataAccessCallback {

    final AddIngredientFragment fragment;
    final ConsumptionCandidate candidate;
    final Food food;
    /**
     * Holds the update-amount-fields value. updateMealRow holds the update-meal-row value. Both
     * are passed on to updateConsumptionCandidate unchanged.
     */
    final boolean updateAmountFields;
    final boolean updateMealRow;
    final AddIngredientActivity2 activity;

    BodyWeightLoadCallback(final AddIngredientFragment theFragment, final ConsumptionCandidate theConsumptionCandidate,
            final Food theFood, final boolean theUpdateAmountFields,
            final boolean theUpdateMealRow, final AddIngredientActivity2 theActivity) {
        this.fragment = theFragment;
        this.candidate = theConsumptionCandidate;
        this.food = theFood;
        this.updateAmountFields = theUpdateAmountFields;
        this.updateMealRow = theUpdateMealRow;
        this.activity = theActivity;
    }

    @Override
    public boolean callOnSuccessFromUiThread() {
        // Results may arrive off the UI thread; this step only starts another load, whose callback
        // asks for the UI thread.
        return false;
    }

    @Override
    public void onSuccess(final Object result) {
        // The result carries no data; it only signals that the weight can now be loaded.
        onReadyToLoadWeight((Void) result);
    }

    public void onReadyToLoadWeight(final Void theArg) {
        final PortionSpinnerCallback portionSpinnerCallback = new PortionSpinnerCallback(this);
        final AbstractCalneNiaActivity cca = this.activity;
        BodyWeightLoader.getWeightByDate(cca,
                ((ICcnfAppContext) cca.getAppContext()).getDataAccess(), portionSpinnerCallback, new DateNoTime(), true);
    }

    @Override
    public void onFailure(final IDataAccessError error) {
        this.activity.handleDataAccessError(error);
    }

    @Override
    public void onCancelled() {
    }

}
