/*
 * Feeds a toolbar spinner from a growing list of strings, inflating one layout for the closed
 * spinner and another for its dropdown rows. It reuses a recycled view only when that view's tag
 * marks it as built for the same mode.
 */
package app.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import org.calnenia.ccnf.common.R

class ToolbarSpinnerAdapter(private val activity: Activity) : BaseAdapter() {
    private val items = mutableListOf<String>()
    /**
     * An out-of-range position shows empty text rather than throwing. getItem has no such guard.
     */
    private fun textAt(index: Int) = if (index in items.indices) items[index] else ""

    fun addItems(itemArray: Array<String>) {
        // Items are appended, not replaced, so calling this twice with the same array lists each
        // string twice.
        items += itemArray.toList()
    }

    override fun getCount() = items.size
    override fun getItem(position: Int) = items[position]
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        // A view with no tag reads as "null" through toString, so it fails the match and a fresh
        // view is inflated. This also keeps dropdown views out of the closed spinner.
        if (view == null || "NON_DROPDOWN" != view.tag.toString()) {
            view = activity.layoutInflater.inflate(R.layout.toolbar_spinner_item_actionbar, parent, false)
            view.tag = "NON_DROPDOWN"
        }
        view.findViewById<TextView>(android.R.id.text1)?.text = textAt(position)
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        if (view == null || "DROPDOWN" != view.tag.toString()) {
            view = activity.layoutInflater.inflate(R.layout.toolbar_spinner_item_dropdown, parent, false)
            view.tag = "DROPDOWN"
        }
        view.findViewById<TextView>(android.R.id.text1)?.text = textAt(position)
        return view
    }
}
