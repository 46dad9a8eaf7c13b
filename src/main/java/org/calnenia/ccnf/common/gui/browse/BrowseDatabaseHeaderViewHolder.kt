/*
 * Looks up the food and list radio buttons of a browse list header once, so binding code can reach
 * them directly.
 */
package org.calnenia.ccnf.common.gui.browse

import android.view.View
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import org.calnenia.ccnf.common.R

data class BrowseDatabaseHeaderViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    val foodRadioButton: RadioButton = view.findViewById(R.id.foodRadioButton)
    val listRadioButton: RadioButton = view.findViewById(R.id.listRadioButton)
}
