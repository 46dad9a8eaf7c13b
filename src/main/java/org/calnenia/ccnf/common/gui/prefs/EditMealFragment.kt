/*
 * Supplies the edit screen's status message and the visibility of its delete menu item, reading
 * the candidate and its index from the host EditMealActivity. When the fragment has no host, or
 * the host is finishing, it gives no status message and leaves the delete item as the superclass
 * set it. Status checks run in a fixed order, and the first one that matches decides the message.
 */
package org.calnenia.ccnf.common.gui.prefs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import activity.MealResolver
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.io.prefs.Meal

class EditMealFragment : AddMealFragment() {
    /**
     * Null while the fragment is detached; a host of any other type makes the cast throw
     * ClassCastException.
     */
    private val editMealActivity: EditMealActivity?
        get() = activity as EditMealActivity?

    override fun determineStatusMessage(context: Context, meal: Meal): String? {
        editMealActivity?.let { activity ->
            if (!activity.isFinishing) {
                // A rest-of-day meal only gets its own notice, and its times are not checked.
                if (MealResolver.isRestOfDay(meal)) {
                    return getString(R.string.prefs_meal_add_status_restofday)
                }
                // Equal start and end times also count as invalid.
                if (meal.startTime >= meal.endTime) {
                    return getString(R.string.prefs_meal_add_status_invalidtimes)
                }
                // Gets the full meal list, the edited meal and that meal's stored index.
                val collidingMeal = MealResolver.findCollision(
                    getAllMeals(),
                    meal,
                    activity.candidateIndex
                )
                // Null means no problem was found.
                return if (collidingMeal == null) {
                    null
                } else {
                    context.getString(
                        R.string.prefs_meal_add_status_collision,
                        collidingMeal.name,
                        getTimeString(collidingMeal.startTime),
                        getTimeString(collidingMeal.endTime)
                    )
                }
            }
        }
        return null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        devLog("EditMealFragment", "onCreateView")
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onPrepareOptionsMenu2(menu: Menu) {
        super.onPrepareOptionsMenu2(menu)

        editMealActivity?.let { activity ->
            if (!activity.isFinishing) {
                val navDrawerIsOpen = activity.isNavDrawerOpen
                val cannotBeDeleted = activity.run { MealResolver.isRestOfDay(getCandidate()) }
                // The item is hidden while the navigation drawer is open or the candidate is
                // rest-of-day; if the menu has no such item, nothing happens.
                menu.findItem(R.id.deleteButton)?.let {
                    it.isVisible = !navDrawerIsOpen && !cannotBeDeleted
                }
            }
        }
    }
}
