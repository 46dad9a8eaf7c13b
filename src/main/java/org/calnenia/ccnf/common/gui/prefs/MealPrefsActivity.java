/*
 * Meal preferences screen built on PrefsActivity2 with its own layout. It registers a launcher
 * that, whenever the started activity returns with any result, posts an UpdateMealConfigEvent on
 * the default EventBus.
 */
package org.calnenia.ccnf.common.gui.prefs;

import android.os.Bundle;

import org.calnenia.ccnf.common.R;

public class MealPrefsActivity extends PrefsActivity2 {

    public static class UpdateMealConfigEvent {
    }

    androidx.activity.result.ActivityResultLauncher<android.content.Intent> listMealsResult;

    @Override
    protected int getLayoutId() {
        return R.layout.meal_prefs_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        devLog("MealPrefsActivity", "onCreate");
        super.onCreate(savedInstanceState);

        // Registered in onCreate because the Activity Result API requires launchers to be
        // registered before the activity is started.
        listMealsResult = registerForActivityResult(
                new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                result -> org.greenrobot.eventbus.EventBus.getDefault().post(new UpdateMealConfigEvent()));
    }

}
