/*
 * Shows one editable row per config from the view model, with the config name, its current value
 * and its unit. Values are read from viewModel.currentValues by the same position as the config,
 * so that list must have an entry for every config. Binding tags each row's views with their
 * position. The focus listener made for each holder reads that tag and writes the edited value
 * back through setValueAt when the field loses focus.
 */
package app.ui

import android.view.View
import android.widget.TextView
import app.dataload.DecimalUtils
import org.calnenia.android.common.widget.AbstractListRecyclerViewAdapter
import org.calnenia.android.common.widget.LocalizedNumberDecimalEditText
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.browse.LabelAndSomethingViewHolder2
import org.calnenia.ccnf.common.io.prefs.DailyValueConfig

class DailyValuesEditAdapter(
    private val viewModel: DailyValuesEditViewModel,
) : AbstractListRecyclerViewAdapter<DailyValueConfig, LabelAndSomethingViewHolder2>(viewModel.configs, false, false) {

    override fun onBindItemViewHolder(holder: LabelAndSomethingViewHolder2, position: Int) {
        // Positions out of range leave the holder unchanged.
        if (position < 0 || position >= itemCount) {
            return
        }

        val config = viewModel.configs[position]
        // currentValues must hold a list before any row is bound, since a null throws here.
        val currentValues = viewModel.currentValues.value!!
        val value = currentValues[position]

        holder.label.text = config.name
        val editText = holder.getSomething(0) as TextView
        editText.text = formatValue(value)
        val unitTextView = holder.getSomething(1) as TextView
        unitTextView.text = config.unit

        // Tags are reset on every bind because a recycled holder can move to another position, and
        // the focus listener relies on the tag.
        holder.label.tag = position
        holder.getSomething(0).tag = position
        holder.getSomething(1).tag = position
    }

    override val itemLayoutResId: Int
        get() = R.layout.daily_values_edit_entry_row

    override fun createNewItemViewHolderInstance(view: View): LabelAndSomethingViewHolder2 {
        // Stores the entered value in the view model when the field loses focus
        val focusListener = View.OnFocusChangeListener { focusedView, hasFocus ->
            if (!hasFocus) {
                val position = focusedView.tag as? Int
                // A missing or stale tag writes nothing.
                if (position == null || position < 0 || position >= itemCount) {
                    return@OnFocusChangeListener
                }

                val editText = (focusedView as LocalizedNumberDecimalEditText)
                // A blank field stores null instead of being parsed.
                if (editText.getText().isNullOrBlank()) {
                    viewModel.setValueAt(position, null)
                    return@OnFocusChangeListener
                }

                // If the text does not parse, the field is reset to the stored value for that
                // position, and the view model is left unchanged.
                try {
                    viewModel.setValueAt(position, editText.getTextAsDouble())
                } catch (_: NumberFormatException) {
                    val currentValues = viewModel.currentValues.value!!
                    editText.setText(formatValue(currentValues[position]))
                }
            }
        }
        return LabelAndSomethingViewHolder2(view, R.id.valueEditText, R.id.unitLabel).also {
            it.getSomething(0).onFocusChangeListener = focusListener
        }
    }

    private fun formatValue(value: Double?): String {
        // A null value shows as an empty field, which maps back to null when focus leaves.
        if (value == null) {
            return ""
        }
        return DecimalUtils.format(value, 2, true)!!
    }

    private companion object
}
