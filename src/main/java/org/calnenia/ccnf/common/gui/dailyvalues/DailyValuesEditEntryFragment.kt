/*
 * Shows and edits one day's entry: a date button, a list of daily values, a mood spinner and a
 * note line. All state lives in a view model scoped to the hosting DailyValuesEditEntryActivity.
 * The fragment observes four LiveData streams from it and redraws the matching widget on each
 * change. Spinner picks go back through commitMood. onCreateView must finish first, because it
 * sets dateFormat and recyclerView, which the observers use.
 */
package org.calnenia.ccnf.common.gui.dailyvalues

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.isGone
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import app.ui.DailyValuesEditAdapter
import app.ui.DailyValuesEditViewModel
import app.ui.DailyValuesEditViewModelFactory
import java.util.Arrays
import org.calnenia.android.common.app.AbstractCalneNiaFragment
import org.calnenia.android.common.util.DateFormatUtil
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.android.common.util.ShortDateWithDayOfWeekFormat
import org.calnenia.android.common.widget.DividerItemDecoration
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.io.data.Moods
import widgets.MoodSpinnerAdapter

class DailyValuesEditEntryFragment : AbstractCalneNiaFragment() {
    private lateinit var recyclerView: RecyclerView

    private lateinit var dateFormat: ShortDateWithDayOfWeekFormat

    private val editActivity: DailyValuesEditEntryActivity?
        get() = activity as? DailyValuesEditEntryActivity

    /**
     * Scoped to the activity, so it is shared with the activity and its other fragments. The
     * factory lambda runs only when no instance exists yet, and the !! throws if the host is not a
     * DailyValuesEditEntryActivity.
     */
    private val viewModel by activityViewModels<DailyValuesEditViewModel> {
        val activity = editActivity!!
        DailyValuesEditViewModelFactory(
            activity,
            Bundle(),
            activity.application,
            activity.intent.extras,
            activity.appContext.preferences
        )
    }

    /**
     * Used by showComment to turn multi-line notes into one line.
     */
    private val lineSeparator: String = System.lineSeparator()

    override fun getAdMobUnitId(): String? = null

    override fun supportsAds(): Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With a host of another type, or a finishing one, no view is made and the lateinit fields
        // stay unset.
        val activity = editActivity ?: return null
        if (!activity.isFinishing) {
            devLog("DailyValuesEditEntryFragment", "onCreateView")
            dateFormat = ShortDateWithDayOfWeekFormat(activity)
            val root = inflater.inflate(R.layout.daily_values_edit_entry_fragment, container, false)
            setFragmentView(root)
            recyclerView = root.findViewById(android.R.id.list) as RecyclerView
            recyclerView.layoutManager = LinearLayoutManager(activity).also {
                it.orientation = RecyclerView.VERTICAL
                it.isItemPrefetchEnabled = false
            }
            recyclerView.addItemDecoration(DividerItemDecoration(activity, 1))
            recyclerView.adapter = DailyValuesEditAdapter(viewModel)
            root.findViewById<MaterialButton?>(R.id.dateButton)?.run {
                // The date can be changed only when editMode is exactly false; a null (not yet
                // set) editMode leaves the button disabled.
                isEnabled = viewModel.editMode.value == false
            }
            root.findViewById<Spinner?>(R.id.moodSpinner)?.also {
                setupMoodAdapter(it)
                setupMoodSpinner(it)
            }
            root.findViewById<TextView>(R.id.noteMoodCloseTextView)?.isGone = true
            // Observers are bound to the view's lifecycle, so they stop when the view is
            // destroyed; each one also receives the current value as soon as it is registered, if
            // one is set.
            viewModel.currentDate.observe(viewLifecycleOwner) { date -> this.onDateChanged(date) }
            viewModel.currentValues.observe(viewLifecycleOwner) { values -> this.onValuesChanged(values) }
            viewModel.moodId.observe(viewLifecycleOwner) { moodId -> this.onMoodIdChanged(moodId) }
            viewModel.comment.observe(viewLifecycleOwner) { comment -> this.onCommentChanged(comment) }
            return root
        }
        return null
    }

    private fun setupMoodAdapter(spinner: Spinner) {
        val adapter = spinner.adapter
        // A new MoodSpinnerAdapter is made only when the spinner has no adapter or at most one
        // item; a populated adapter is kept.
        if (adapter == null || adapter.count <= 1) {
            editActivity?.takeIf { !it.isFinishing }?.let {
                spinner.adapter = MoodSpinnerAdapter(it)
            }
        }
    }

    private fun setupMoodSpinner(spinner: Spinner) {
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The spinner position is used directly as an index into Moods.entries, so spinner
                // order must match enum order; for example, position 2 commits
                // Moods.entries[2].id. Out-of-range positions are ignored.
                if (position >= 0 && position < Moods.entries.size) {
                    this@DailyValuesEditEntryFragment.editActivity?.takeIf { !it.isFinishing }?.let { activity ->
                        viewModel.commitMood(Moods.entries[position].id, activity)
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    private fun onDateChanged(date: DateNoTime?) {
        // Throws if the view model ever posts a null date.
        showDate(date!!)
    }

    private fun showDate(date: DateNoTime) {
        fragmentView?.findViewById<MaterialButton>(R.id.dateButton)?.apply {
            text = DateFormatUtil.formatDateVerbose(activity, dateFormat, date.toDate())
        }
    }

    private fun onValuesChanged(values: Array<Double?>?) {
        // Each new values array replaces the adapter with a fresh one, which reads its data from
        // the view model.
        recyclerView.adapter = DailyValuesEditAdapter(viewModel)
    }

    private fun onMoodIdChanged(moodId: Int?) {
        selectMood(moodId)
    }

    private fun selectMood(moodId: Int?) {
        moodId?.let {
            // Enum constants compare by ordinal and entries is in ordinal order, so a found mood's
            // position equals its ordinal; for example, a mood at ordinal 3 selects spinner item
            // 3.
            val position = Arrays.binarySearch(Moods.entries.toTypedArray<Moods>(), Moods.getMoodForId(it))
            fragmentView?.findViewById<Spinner>(R.id.moodSpinner)?.also { spinner -> spinner.setSelection(position) }
        }
    }

    private fun onCommentChanged(comment: String?) {
        showComment(comment)
    }

    private fun showComment(comment: String?) {
        // A null comment leaves the previous note text in place.
        if (comment != null) {
            fragmentView?.findViewById<TextView?>(R.id.noteTextView)?.also {
                // For example, "a" + separator + "b " becomes "a b": line breaks turn into spaces,
                // then leading and trailing characters at or below a space are trimmed.
                it.text = comment.replace(lineSeparator, " ").trim { c -> c <= ' ' }
            }
        }
    }
}
