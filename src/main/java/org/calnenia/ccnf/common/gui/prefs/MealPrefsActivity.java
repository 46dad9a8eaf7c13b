package org.calnenia.ccnf.common.gui.prefs;

import android.os.Bundle;

import org.calnenia.ccnf.common.R;

public class MealPrefsActivity extends PrefsActivity2 {

    public static class UpdateMealConfigEvent {
    }

    f.b_2 listMealsResult;

    @Override
    protected int getLayoutId() {
        return R.layout.meal_prefs_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        devLog("MealPrefsActivity", "onCreate");
        super.onCreate(savedInstanceState);

        // Registered in onCreate as the result API requires. Every result, whatever its content,
        // posts an UpdateMealConfigEvent.
        listMealsResult = registerForActivityResult(
                new g.c_2(),
                result -> tc.c_2.d().o(new UpdateMealConfigEvent()));
    }

}
