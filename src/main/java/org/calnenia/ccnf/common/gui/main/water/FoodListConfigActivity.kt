/*
 * Hosts the screen for configuring the foods shown as quick water-input buttons, on top of the
 * shared list-config base with a food-specific fragment and view model. The view model opens a
 * database browser through the launcher registered here. When that browser returns OK with data,
 * the chosen id and its virtual-food flag are handed back to the view model, which loads the item
 * and appends it. The activity and its fragment both get the view model from the activity-scoped
 * provider, so they share one instance.
 */
package org.calnenia.ccnf.common.gui.main.water

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.util.listconfig.AbstractListConfigActivity
import org.calnenia.ccnf.common.io.data.Food
import org.calnenia.ccnf.common.logic.main.FoodWrapper

/**
 * Creates an activity to define water input food items that are displayed as buttons for quick water input.
 *
 */
class FoodListConfigActivity :
    AbstractListConfigActivity<Food, FoodWrapper, FoodListConfigViewModel>() {

    /**
     * Set in onCreate and launched by the view model's addNewItem; reading it before onCreate
     * throws, since it is lateinit.
     */
    lateinit var addWaterFoodItemResult: ActivityResultLauncher<Intent>

    override val titleResId: Int
        get() = R.string.water_input_foods_title

    override fun requiresProPlatinumVersionOrProAccount(): Boolean = true

    override fun createFragment(): FoodListConfigFragment =
        FoodListConfigFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        devLog("FoodListConfigActivity", "onCreate")
        super.onCreate(savedInstanceState)
        // Registration is done during onCreate because the Activity Result API requires launchers
        // to be registered before the activity is started.
        addWaterFoodItemResult =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
                // the selected food (or recipe) is added to the list
                if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                    // A missing id gives -1, which addNewFood ignores because it accepts only ids
                    // above zero; a missing flag means a plain food.
                    val foodId = result.data!!.getLongExtra("extraFoodId", -1)
                    val isVirtualFood =
                        result.data!!.getBooleanExtra("extraIsVirtualFoodFromRecipe", false)
                    viewModel.addNewFood(this, foodId, isVirtualFood)
                }
            }
    }

    override fun createViewModel(): FoodListConfigViewModel =
        ViewModelProvider(this, FoodListConfigViewModelFactory(this)).get(
            FoodListConfigViewModel::class.java
        )

}
