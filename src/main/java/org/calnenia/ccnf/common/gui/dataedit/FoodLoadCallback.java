/*
 * Applies a food loaded by data access to the add-ingredient activity on the UI thread, then fires
 * the value-changed and enable-state events. A null food leaves the current food in place, but the
 * events still fire, while a finishing activity receives nothing at all. Failures go to the
 * activity's error handler, and cancellation is ignored.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.common.io.data.Food;

/**
 * {@link IDataAccessCallback} that hands a loaded food to the add ingredient activity.
 */
class FoodLoadCallback implements IDataAccessCallback {

    final AddIngredientFragment fragment;
    final AddIngredientActivity2 activity;

    FoodLoadCallback(final AddIngredientFragment theFragment, final AddIngredientActivity2 theActivity) {
        this.fragment = theFragment;
        this.activity = theActivity;
    }

    @Override
    public boolean callOnSuccessFromUiThread() {
        return true;
    }

    @Override
    public void onSuccess(final Object result) {
        onFoodLoaded((Food) result);
    }

    public void onFoodLoaded(final Food theLoadedFood) {
        if (!this.activity.isFinishing()) {
            if (theLoadedFood != null) {
                this.activity.setFood(theLoadedFood);
            }
            // Fires even when theLoadedFood is null, with all three flags false.
            this.activity.fireValueChanged(false, false, false);
            this.activity.fireEnableStateChanged();
        }
    }

    @Override
    public void onFailure(final IDataAccessError error) {
        this.activity.handleDataAccessError(error);
    }

    @Override
    public void onCancelled() {
    }
}
