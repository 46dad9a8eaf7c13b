/*
 * Shows the form for the candidate meal held by AddMealActivity and exchanges data with it only
 * over EventBus, between onStart and onStop. On a DisplayMealEvent it fills the name field and the
 * start and end time rows. It also sets a status line that warns about a start not before the end,
 * or a collision with a stored meal. On a TransferDataEvent it writes the trimmed name back into
 * the candidate and reports the first validation error on the event. Times are minutes since
 * midnight, shown in the device's short time format. It also adds an options menu whose delete
 * item is hidden by default and otherwise routed to the activity.
 */
package org.calnenia.ccnf.common.gui.prefs

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.core.view.MenuProvider

import java.text.DateFormat
import java.util.Calendar
import java.util.Collections

import activity.MealResolver

import org.calnenia.android.common.app.AbstractCalneNiaFragment
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.io.prefs.Meal
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

open class AddMealFragment : AbstractCalneNiaFragment() {
    override fun supportsAds(): Boolean {
        return false
    }

    override fun getAdMobUnitId(): Nothing? {
        return null
    }

    /**
     * Clears the field, then appends the name. A null name leaves the field empty. If the view is
     * missing, nothing happens.
     */
    private fun displayName(nameEditTextId: Int, meal: Meal) {
        val nameEditText = this.findViewById<EditText>(nameEditTextId)
        if (nameEditText != null) {
            nameEditText.setText("")
            if (meal.getName() != null) {
                nameEditText.append(meal.getName())
            }
        }
    }

    /**
     * A null message hides the status view entirely (GONE); any other message shows it with that
     * text.
     */
    private fun displayStatus(statusTextViewId: Int, statusMessage: String?) {
        val statusTextView = this.findViewById<TextView>(statusTextViewId)
        if (statusTextView != null) {
            if (statusMessage == null) {
                statusTextView.visibility = View.GONE
            } else {
                statusTextView.visibility = View.VISIBLE
                statusTextView.text = statusMessage
            }
        }
    }

    /**
     * Hides the whole row for a meal without a time range. Otherwise it shows the start or end
     * minutes, chosen by startTime, as formatted time.
     */
    private fun displayTimeRow(
        rowViewId: Int,
        timeTextViewId: Int,
        meal: Meal,
        startTime: Boolean
    ) {
        val rowView = this.findViewById<View>(rowViewId)
        if (rowView != null) {
            if (MealResolver.hasNoTimeRange(meal)) {
                rowView.visibility = View.GONE
            } else {
                rowView.visibility = View.VISIBLE
                val timeTextView = this.findViewById<TextView>(timeTextViewId)
                if (timeTextView != null) {
                    val time: String = this.getTimeString(if (startTime) meal.getStartTime() else meal.getEndTime())
                    timeTextView.text = time
                }
            }
        }
    }

    /**
     * Null when the fragment is detached. A host of any other type makes the cast throw, so the
     * fragment must live in an AddMealActivity or a subclass.
     */
    private val addMealActivity: AddMealActivity?
        get() = this.getActivity() as AddMealActivity?

    protected open fun determineStatusMessage(context: Context, meal: Meal): String? {
        // Start not before end gives the invalid-times message, e.g. start 720 and end 720.
        // Otherwise the first colliding stored meal is named with its formatted times. Null means
        // nothing to report and hides the status line.
        var statusMessage: String? = null
        var matchingMeal: Meal?
        if (meal.getStartTime() >= meal.getEndTime()) {
            statusMessage = this.getString(R.string.prefs_meal_add_status_invalidtimes)
        } else {
            matchingMeal = MealResolver.findCollidingMeal(this.getAllMeals(), meal, -1)
            if (matchingMeal != null) {
                statusMessage = context.getString(
                    R.string.prefs_meal_add_status_collision,
                    matchingMeal.getName(), this.getTimeString(matchingMeal.getStartTime()), this.getTimeString(matchingMeal.getEndTime())
                )
            }
        }
        return statusMessage
    }

    /**
     * Draws only when the activity is live and the view exists. Otherwise the sticky event is kept
     * and delivered again at the next registration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun displayMeal(event: AddMealActivity.DisplayMealEvent) {
        val addMealActivity = this.addMealActivity
        if (addMealActivity != null && !addMealActivity.isFinishing && this.getFragmentView() != null) {
            EventBus.getDefault().removeStickyEvent(event)
            val meal = addMealActivity.getCandidate()
            this.displayName(R.id.nameEditText, meal)
            this.displayTimeRow(R.id.startTimeRow, R.id.startTimeTextView, meal, true)
            this.displayTimeRow(R.id.endTimeRow, R.id.endTimeTextView, meal, false)
            val statusMessage: String? = this.determineStatusMessage(addMealActivity, meal)
            this.displayStatus(R.id.statusTextView, statusMessage)
        }
    }

    /**
     * Reads the stored configuration on every call. Returns an empty list, so no collisions are
     * found, when the activity is gone or finishing.
     */
    protected fun getAllMeals(): List<Meal> {
        val addMealActivity = this.addMealActivity
        if (addMealActivity != null && !addMealActivity.isFinishing) {
            val mealConfig = addMealActivity.appContext.preferences.getMealConfig(addMealActivity)
            return mealConfig.getMeals()
        } else {
            return Collections.emptyList()
        }
    }

    protected fun getLayoutId(): Int {
        return R.layout.add_meal_fragment
    }

    /**
     * The current date from Calendar.getInstance only carries the time and is not shown. A value
     * of 1440 sets HOUR_OF_DAY to 24, which the lenient default Calendar rolls over to midnight.
     */
    protected fun getTimeString(timeMinutes: Int): String {
        val hour = timeMinutes / 60
        val cal = Calendar.getInstance()
        // e.g. 825 gives 13:45:00.000.
        cal[Calendar.HOUR_OF_DAY] = hour
        cal[Calendar.MINUTE] = timeMinutes - hour * 60
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(cal.time)
    }

    /**
     * Returns no view when the activity is missing or finishing. The event handlers also test for
     * that view before doing anything.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val addMealActivity = this.addMealActivity
        if (addMealActivity != null && !addMealActivity.isFinishing) {
            devLog("AddMealFragment", "onCreateView")
            val result = inflater.inflate(this.getLayoutId(), container, false)
            this.setFragmentView(result)
            val activity = this.getActivity()
            if (activity != null) {
                // Tied to viewLifecycleOwner so the menu entries are removed when this view is
                // destroyed and are not added twice on recreation.
                activity.addMenuProvider(object : MenuProvider {
                    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                        menuInflater.inflate(R.menu.add_meal, menu)
                    }

                    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                        return this@AddMealFragment.onOptionsItemSelected2(menuItem)
                    }

                    override fun onPrepareMenu(menu: Menu) {
                        this@AddMealFragment.onPrepareOptionsMenu2(menu)
                        super.onPrepareMenu(menu)
                    }
                }, this.viewLifecycleOwner)
            }

            return result
        } else {
            return null
        }
    }

    /**
     * Handles only the delete item. An IllegalArgumentException from deleting is logged and the
     * item still counts as consumed.
     */
    open fun onOptionsItemSelected2(item: MenuItem): Boolean {
        val addMealActivity = this.addMealActivity
        val result: Boolean
        if (addMealActivity != null && !addMealActivity.isFinishing && item.itemId == R.id.deleteButton) {
            try {
                addMealActivity.pressedDeleteButton()
            } catch (e: IllegalArgumentException) {
                Log.e("AddMealFragment", "Exception while deleting meal", e)
            }
            result = true
        } else {
            result = false
        }
        return result
    }

    /**
     * Hides delete here. Subclasses override this to show it for existing meals.
     */
    open fun onPrepareOptionsMenu2(menu: Menu) {
        val addMealActivity = this.addMealActivity
        if (addMealActivity != null && !addMealActivity.isFinishing) {
            val deleteMenuItem = menu.findItem(R.id.deleteButton)
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(false)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Registering delivers any pending sticky DisplayMealEvent at once. Pairing this with
        // onStop keeps events from reaching a stopped fragment.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun transfer(event: AddMealActivity.TransferDataEvent) {
        val addMealActivity = this.addMealActivity
        if (addMealActivity != null && !addMealActivity.isFinishing && this.getFragmentView() != null) {
            val meal = addMealActivity.getCandidate()
            var firstException: IllegalArgumentException? = null
            val nameEditText = this.findViewById<EditText>(R.id.nameEditText)
            if (nameEditText != null) {
                meal.setName(nameEditText.text.toString().trim())
                if (meal.getName().length == 0) {
                    firstException =
                        IllegalArgumentException(this.getString(R.string.prefs_meal_add_error_name_empty))
                }
            }
            if (!MealResolver.hasNoTimeRange(meal) && meal.getStartTime() >= meal.getEndTime() && firstException == null) {
                firstException =
                    IllegalArgumentException(this.getString(R.string.prefs_meal_add_error_begin_after_end))
            }
            if (firstException != null) {
                event.firstException = firstException
            }
        }
    }

    companion object {
        private const val TAG = "AddMealFragment"
    }
}
