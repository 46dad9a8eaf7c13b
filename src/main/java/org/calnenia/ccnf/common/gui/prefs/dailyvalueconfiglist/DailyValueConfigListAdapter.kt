/*
 * Fills each row of the daily value config list with the config's name and unit. The label, the
 * edit button and the row layout all share one click listener. Each bind stores the row position
 * in those views' tags, and a click reads the tag back to find the config. The click then applies
 * the same pro check as the activity and opens the edit activity through the activity's launcher,
 * so the list reloads when editing ends.
 */
package org.calnenia.ccnf.common.gui.prefs.dailyvalueconfiglist

import android.content.Intent
import android.graphics.Color
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.calnenia.android.common.widget.BasePagingAdapter
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.gui.browse.LabelAndSomethingViewHolder2
import org.calnenia.ccnf.common.gui.prefs.dailyvalueconfigedit.DailyValueConfigEditActivity
import org.calnenia.ccnf.common.io.prefs.DailyValueConfig
import org.calnenia.ccnf.common.logic.characters.FeatureEnum

class DailyValueConfigListAdapter(val activity: DailyValueConfigListActivity, configs: List<DailyValueConfig>)
    : BasePagingAdapter(configs, false, false) {

    /**
     * These are the indices used with getSomething, and they follow the order of the two view ids
     * given to the holder at construction.
     */
    private companion object {
        private const val INDEX_EDIT_BUTTON = 0
        private const val INDEX_LAYOUT = 1
    }

    override fun getItemLayoutResId(): Int {
        return R.layout.daily_value_config_list_row
    }

    override fun createNewItemViewHolderInstance(view: View): LabelAndSomethingViewHolder2 {
        val onClickListener = View.OnClickListener { view ->
            val index = view.tag as? Int
            // The bounds check drops a tag that is out of range because the list shrank after
            // binding.
            if (index != null && index >= 0 && index < itemCount && !activity.isFinishing) {
                // Billing: Feature "Full & Pro & Platinum" erforderlich, oder einzeln: World Pro bzw. Purine Pro
                if (activity.appContext.isProVersion(activity, FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO)) {
                    val config = getItem(index) as DailyValueConfig?
                    if (config != null) {
                        val intent = Intent(activity, DailyValueConfigEditActivity::class.java)
                        // This passes the config's own index, not the row position, so the edit
                        // activity can find the config without relying on list order.
                        intent.putExtra("extraIndex", config.index)
                        // This uses the activity's launcher, so the list refreshes when editing
                        // returns.
                        activity.addOrEditResult.launch(intent)
                        activity.cancelSnackbar()
                    }
                } else if (CcnfEdition.FULL == activity.appContext.edition) {
                    activity.displayProPlatinumVersionWarningSnackbar()
                } else {
                    activity.displayProVersionWarningSnackbar()
                }
            }
        }
        val holder = LabelAndSomethingViewHolder2(view, R.id.editButton, R.id.layout)
        holder.label.setOnClickListener(onClickListener)
        holder.getSomething(INDEX_EDIT_BUTTON).setOnClickListener(onClickListener)
        holder.getSomething(INDEX_LAYOUT).setOnClickListener(onClickListener)
        return holder
    }

    override fun onBindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as LabelAndSomethingViewHolder2
        // For example, with itemCount 3 only positions 0 to 2 are bound.
        if (position in 0..<itemCount) {
            val config = getItem(position) as DailyValueConfig?
            if (config != null) {
                // Label ist der Name der Konfiguration, optional mit angefügter Maßeinheit versehen:
                holder.label.text =
                    if (config.unit.isBlank()) {
                        // A blank unit such as "  " is left out. Name "Water" with unit "ml" gives
                        // "Water (ml)".
                        config.name
                    } else {
                        "${config.name} (${config.unit})"
                    }

                // Hintergrundfarbe des Layouts auf Weiß setzen:
                holder.getSomething(INDEX_LAYOUT).setBackgroundColor(Color.WHITE)

                // Tag für den OnClickListener entspricht der Zeilen-Position:
                holder.label.tag = position
                // Holders are recycled for other positions, so all three tags are overwritten on
                // every bind to keep clicks pointing at the right row.
                holder.getSomething(INDEX_EDIT_BUTTON).tag = position
                holder.getSomething(INDEX_LAYOUT).tag = position
            }
        }
    }
}
