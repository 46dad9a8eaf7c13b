/*
 * Last step of the body weight chain: it receives the portion spinner item that
 * PortionSpinnerCallback requested because the candidate had none. A non-null item is stored on
 * the candidate and then handed, together with the carried weight and the food and update flags
 * from the BodyWeightLoadCallback, to updateConsumptionCandidate. A null item ends the chain
 * without an update.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;

/**
 * {@link IDataAccessCallback} for {@link PortionSpinnerCallback#onBodyWeightLoaded}.
 */
class PortionItemCallback implements IDataAccessCallback {

    final PortionSpinnerCallback portionSpinnerCallback;
    /**
     * Body weight in kilograms from the previous step, or 75 when no weight was known.
     */
    final double weightKg;

    PortionItemCallback(final PortionSpinnerCallback thePortionSpinnerCallback,
            final double theWeightKg) {
        this.portionSpinnerCallback = thePortionSpinnerCallback;
        this.weightKg = theWeightKg;
    }

    @Override
    public boolean callOnSuccessFromUiThread() {
        return true;
    }

    @Override
    public void onSuccess(final Object result) {
        onPortionItemLoaded((PortionSpinnerItem) result);
    }

    public void onPortionItemLoaded(final PortionSpinnerItem thePortionSpinnerItem) {
        if (thePortionSpinnerItem != null) {
            // Stored first, so a later refresh of the same candidate finds the item and skips this
            // load.
            this.portionSpinnerCallback.bodyWeightCallback.candidate.setPortionSpinnerItem(thePortionSpinnerItem);
            final BodyWeightLoadCallback cb = this.portionSpinnerCallback.bodyWeightCallback;
            AddIngredientFragment.updateConsumptionCandidate(cb.fragment, cb.candidate, cb.food, // NOPMD
                    thePortionSpinnerItem, cb.updateAmountFields, cb.updateMealRow, this.weightKg);
        }
    }

    @Override
    public void onFailure(final IDataAccessError error) {
        this.portionSpinnerCallback.bodyWeightCallback.activity.handleDataAccessError(error);
    }

    @Override
    public void onCancelled() {
    }

}
