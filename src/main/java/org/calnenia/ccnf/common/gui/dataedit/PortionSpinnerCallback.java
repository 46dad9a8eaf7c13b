/*
 * Middle step of the chain: turns the loaded body weight into kilograms and makes sure the
 * candidate has a portion spinner item before it is updated. When an item is already present,
 * updateConsumptionCandidate is called at once; otherwise the activity is asked to load one, and
 * the update is deferred to a PortionItemCallback.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.common.io.data.BodyWeight;

/**
 * {@link IDataAccessCallback} for {@link BodyWeightLoadCallback#onReadyToLoadWeight(Void)}.
 */
class PortionSpinnerCallback implements IDataAccessCallback {

    final BodyWeightLoadCallback bodyWeightCallback;

    PortionSpinnerCallback(final BodyWeightLoadCallback theBodyWeightCallback) {
        this.bodyWeightCallback = theBodyWeightCallback;
    }

    @Override
    public boolean callOnSuccessFromUiThread() {
        return true;
    }

    @Override
    public void onSuccess(final Object result) {
        onBodyWeightLoaded((BodyWeight) result);
    }

    public void onBodyWeightLoaded(final BodyWeight theWeight) {
        // fall back to 75 kg if no body weight is known
        final double weightKg = (theWeight == null) ? 75.0 : theWeight.getWeightKg();
        // An existing item on the candidate is reused, so a second refresh of the same candidate
        // skips the load.
        final PortionSpinnerItem portionSpinnerItem = this.bodyWeightCallback.candidate.getPortionSpinnerItem();
        if (portionSpinnerItem == null) {
            // The weight travels with the item callback because it is needed after the
            // asynchronous load finishes.
            final PortionItemCallback portionItemCallback = new PortionItemCallback(this, weightKg);
            final BodyWeightLoadCallback cb = this.bodyWeightCallback;
            cb.activity.loadPortionSpinnerItem(cb.food, portionItemCallback);
        } else {
            final BodyWeightLoadCallback cb = this.bodyWeightCallback;
            AddIngredientFragment.updateConsumptionCandidate(cb.fragment, cb.candidate, cb.food, // NOPMD
                    portionSpinnerItem, cb.updateAmountFields, cb.updateMealRow, weightKg);
        }
    }

    @Override
    public void onFailure(final IDataAccessError error) {
        this.bodyWeightCallback.activity.handleDataAccessError(error);
    }

    @Override
    public void onCancelled() {
    }

}
