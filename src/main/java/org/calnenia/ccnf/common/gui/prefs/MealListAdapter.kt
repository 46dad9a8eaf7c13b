/*
 * Binds a header and one row per meal into a paging RecyclerView list. Each row shows the meal's
 * name and time span, and turns red when MealResolver reports a conflict. Item positions start at
 * 1 after the header, so position - 1 is the meal's list index. Binding stores the position as a
 * tag on four views, and a single listener reads that tag back to open EditMealActivity through
 * the owning activity's launcher.
 */
package org.calnenia.ccnf.common.gui.prefs

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import activity.MealResolver
import java.text.DateFormat
import java.util.Calendar
import org.calnenia.android.common.widget.BasePagingAdapter
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.gui.browse.LabelAndSomethingViewHolder2
import org.calnenia.ccnf.common.io.prefs.Meal
import org.calnenia.ccnf.common.logic.characters.FeatureEnum

class MealListAdapter(
    val activity: MealListPrefsActivity,
    val meals: List<Meal>
) : BasePagingAdapter(meals, true, false) {

    override fun getHeaderLayoutResId(): Int {
        return R.layout.meal_list_header
    }

    override fun getItemLayoutResId(): Int {
        return R.layout.meal_list_row
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
        // nothing to bind
    }

    /**
     * Positions outside 1..getItemCount() and null items leave the holder unchanged.
     */
    override fun onBindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as LabelAndSomethingViewHolder2
        if (position < 1 || position > getItemCount()) {
            return
        }
        val meal = getItem(position) as Meal?
        if (meal == null) {
            return
        }
        holder.getLabel()!!.setText(meal.getName())
        val timeSpanView: View? = holder.getSomething(INDEX_TIME_SPAN_LABEL)
        if (timeSpanView is TextView) {
            timeSpanView.setText(getTimeSpanString(meal))
        }
        // overlapping meals are highlighted in red
        val conflict: Boolean = MealResolver.hasConflict(meals, meal, position - 1)
        // Both colors are set explicitly because holders are recycled; a red row would otherwise
        // stay red when rebound to a meal without conflict.
        val rowColor = if (conflict) Color.RED else Color.WHITE
        val layout = holder.getSomething(INDEX_LAYOUT)
        layout!!.setBackgroundColor(rowColor)
        // Tags are rewritten on every bind so the shared listener sees the row's current position,
        // not the one the holder was created for.
        holder.getLabel()!!.setTag(position)
        val timespanBtn = holder.getSomething(INDEX_TIME_SPAN_LABEL)
        timespanBtn!!.setTag(position)
        val editBtn = holder.getSomething(INDEX_EDIT_BUTTON)
        editBtn!!.setTag(position)
        val layoutBtn = holder.getSomething(INDEX_LAYOUT)
        layoutBtn!!.setTag(position)
    }

    override fun createNewHeaderViewHolderInstance(header: Any?): RecyclerView.ViewHolder {
        return LabelAndSomethingViewHolder2(header as View)
    }

    override fun createNewItemViewHolderInstance(view: View): LabelAndSomethingViewHolder2 {
        // One listener serves the label, time-span label, edit button and layout; it acts only for
        // a tag in range while the activity is not finishing.
        val clickListener = View.OnClickListener { v: View ->
            val positionTag = v.getTag() as? Int
            if (positionTag != null && positionTag >= 1 && positionTag <= getItemCount() && !activity.isFinishing()) {
                // If none of the three features is present, only a snackbar appears, with the
                // platinum wording for the FULL edition.
                if (!activity.getAppContext()
                        .isProVersion(
                            activity,
                            FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
                            FeatureEnum.FEATURE_WORLD_PRO,
                            FeatureEnum.FEATURE_PURINE2_PRO
                        )
                ) {
                    if (CcnfEdition.FULL == activity.getAppContext().getEdition()) {
                        activity.displayProPlatinumVersionWarningSnackbar()
                    } else {
                        activity.displayProVersionWarningSnackbar()
                    }
                    return@OnClickListener
                }
                val meal = getItem(positionTag) as Meal?
                val intent = Intent(activity, EditMealActivity::class.java)
                // The editor gets the 0-based index (tag 3 becomes 2) plus the meal; its result
                // returns through the activity's launcher, which reloads the list.
                intent.putExtra("extraIndex", positionTag - 1)
                intent.putExtra("extraMeal", meal)
                activity.addOrEditMealResult.launch(intent)
                activity.cancelSnackbar()
            }
        }
        val vh = LabelAndSomethingViewHolder2(view, R.id.timeSpanLabel, R.id.editButton, R.id.layout)
        vh.getLabel()!!.setOnClickListener(clickListener)
        val timespanBtn = vh.getSomething(INDEX_TIME_SPAN_LABEL)
        timespanBtn!!.setOnClickListener(clickListener)
        val editBtn = vh.getSomething(INDEX_EDIT_BUTTON)
        editBtn!!.setOnClickListener(clickListener)
        val layoutBtn = vh.getSomething(INDEX_LAYOUT)
        layoutBtn!!.setOnClickListener(clickListener)
        return vh
    }

    private fun getTimeSpanString(meal: Meal): String {
        val timeSpanText: String
        // Uses the rest-of-day text when MealResolver says so, otherwise start and end joined by a
        // figure dash.
        if (MealResolver.isRestOfDay(meal)) {
            timeSpanText = activity.getString(R.string.prefs_meal_list_restofday)
        } else {
            timeSpanText = (getTimeString(meal.getStartTime()) + " \u2012 "
                    + getTimeString(meal.getEndTime()))
        }
        return timeSpanText
    }

    private fun getTimeString(timeMinutes: Int): String {
        // Takes minutes since midnight: 510 gives 8 hours and 510 - 480 = 30 minutes. Only today's
        // time fields are set, and the SHORT format follows the device locale.
        val hours = timeMinutes / 60
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, hours)
        cal.set(Calendar.MINUTE, timeMinutes - hours * 60)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        val df = DateFormat.getTimeInstance(DateFormat.SHORT)
        return df.format(cal.getTime())
    }

    companion object {
        /**
         * Indices passed to getSomething for the time-span label, edit button and row layout.
         */
        private const val INDEX_TIME_SPAN_LABEL: Int = 0
        private const val INDEX_EDIT_BUTTON: Int = 1
        private const val INDEX_LAYOUT: Int = 2
    }
}
