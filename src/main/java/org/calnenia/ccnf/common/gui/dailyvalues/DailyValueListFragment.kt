/*
 * Shows the saved daily value entries as a list and opens the editor or the settings screens from
 * it. onCreateView inflates the layout, fills the header labels, adds this fragment as the menu
 * provider and subscribes to the activity-scoped view model's refresh event. onResume and every
 * refresh event call updateList, which loads a cursor through the data access layer, wraps it in a
 * DailyValueCursor and installs a new adapter on the UI thread. Before leaving the list, item
 * clicks and menu actions store the scroll position, and setAdapterFromCursor restores it after
 * the next load.
 */
package org.calnenia.ccnf.common.gui.dailyvalues

import adapter.CursorListAdapter
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.MenuProvider
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import org.calnenia.android.common.app.AbstractCalneNiaListFragment
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.gui.prefs.dailyvalueconfiglist.DailyValueConfigListActivity
import app.ui.DailyValueCursor
import app.ui.DailyValueCursorAdapter
import app.ui.DailyValuesViewModelFactory

class DailyValueListFragment : AbstractCalneNiaListFragment(), MenuProvider {
    /**
     * The view model is shared across the host activity. The factory runs only on first access,
     * and it dereferences the activity with !!, so that first access must happen while the
     * fragment is attached.
     */
    private val viewModel by activityViewModels<DailyValueListViewModel> { createViewModelFactory() }

    /**
     * An activity of any other type throws ClassCastException here; a detached fragment yields
     * null.
     */
    private val dailyValueActivity: DailyValueListActivity?
        get() = activity as DailyValueListActivity?

    private fun joinDailyValueConfigNames(activity: DailyValueListActivity): String {
        // The names keep the sorted order from preferences, so configs "Pulse" and "Sleep" give
        // the header "Pulse, Sleep".
        return activity.appContext.preferences.getAllDailyValueConfigsSorted(activity)
            .map { it.name }
            .toList()
            .joinToString(", ")
    }

    private fun bindLabels(activity: DailyValueListActivity, view: View) {
        view.findViewById<TextView?>(R.id.dateLabel)?.run {
            // Colons become spaces and the ends are trimmed, so a label "Date:" is shown as
            // "Date".
            text = activity.getString(R.string.weight_tab1_date_label).replace(':', ' ').trim()
        }
        view.findViewById<TextView?>(R.id.valueLabel)?.run {
            text = joinDailyValueConfigNames(activity)
        }
    }

    override fun getAdMobUnitId(): String? = null

    private fun updateList() {
        val activity = dailyValueActivity
        if (activity != null && !activity.isFinishing) {
            // The result arrives through the callback. Because callOnSuccessFromUiThread returns
            // false, the adapter swap below is posted with runOnUiThread.
            activity.appContext.dataAccess.getAllDailyValuesAsCursor(
                activity,
                object : IDataAccessCallback<Cursor> {

                    override fun callOnSuccessFromUiThread(): Boolean = false
                    override fun onCancelled() = Unit

                    override fun onFailure(error: IDataAccessError) {
                        activity.handleDataAccessError(error)
                    }

                    override fun onSuccess(result: Cursor?) {
                        onCursorLoaded(result)
                    }

                    private fun onCursorLoaded(result: Cursor?) {
                        // The activity may start finishing while the query runs. In that case, or
                        // when the result is null, the adapter is left unchanged and any cursor is
                        // closed.
                        if (!activity.isFinishing &&
                            result != null
                        ) {
                            // Both counts are logged, before and after wrapping, so the raw row
                            // count can be compared with the wrapped count.
                            Log.d(
                                "DailyValueListFragment",
                                "Found ${result.count} daily value (single) entries.",
                            )
                            val cursor = DailyValueCursor(result)
                            Log.d(
                                "DailyValueListFragment",
                                "Found ${cursor.count} daily value (meta) entries.",
                            )
                            activity.runOnUiThread {
                                setAdapterFromCursor(activity, cursor)
                            }
                        } else {
                            result?.close()
                        }
                    }
                },
            )
        }
    }

    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        // Clearing first keeps repeated onCreateMenu calls from adding the items twice.
        menu.clear()
        menuInflater.inflate(R.menu.daily_value_list, menu)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val activity = dailyValueActivity
        if (activity == null || activity.isFinishing) {
            return null
        }

        devLog("DailyValueListFragment", "onCreateView")
        val view = inflater.inflate(R.layout.daily_value_list_fragment, container, false)
        setFragmentView(view)
        bindLabels(activity, view)
        // Tying the provider to the view lifecycle removes it when the view is destroyed, so a
        // recreated view does not register a second provider.
        this.activity?.addMenuProvider(this, viewLifecycleOwner)
        // The emitted refresh count is ignored; any emission reloads the whole list.
        viewModel.getRefreshEvent().observe(viewLifecycleOwner, ::onDataChanged)
        return view
    }

    override fun onDestroyView() {
        (listAdapter as CursorListAdapter?)?.setCursor(null)
        super.onDestroyView()
    }

    override fun onListItemClick(listView: ListView, view: View, position: Int, id: Long) {
        val activity = dailyValueActivity
        if (activity == null || activity.isFinishing) {
            return
        }

        val item = try {
            // If reading the item throws IllegalStateException, the click is ignored.
            this.listView.getItemAtPosition(position)
        } catch (e: IllegalStateException) {
            return
        }

        if (item is DailyValueCursor) {
            val entry = item.convertCursorToMetaEntry()
            if (entry != null) {
                // The first value's date identifies the day to edit. Dates at or before the epoch
                // (getTime() <= 0) are logged and the click goes no further.
                val date = entry.values.first().date
                if (date.getTime() <= 0L) {
                    devLog("DailyValueListFragment", "Daily value entry with invalid date! position $position")
                    return
                }

                devLog("DailyValueListFragment", "clicked list entry, date = $date")
                // Saved so that restoreListScrollPosition can return to this place after onResume
                // reloads the list.
                storeListScrollPosition()
                val intent = Intent(activity, DailyValuesEditEntryActivity::class.java)
                // The editor gets the day as epoch milliseconds; the add action below opens the
                // same editor without this extra.
                intent.putExtra("extraDisplayDate", date.getTime())
                activity.addOrEditDailyValueResult.launch(intent)
                activity.cancelSnackbar()
            }
        }
    }

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        val activity = dailyValueActivity
        if (activity == null || activity.isFinishing) {
            return false
        }

        when (menuItem.itemId) {
            R.id.addButton -> {
                devLog("DailyValueListFragment", "pressed add button")
                storeListScrollPosition()
                val intent = Intent(activity, DailyValuesEditEntryActivity::class.java)
                activity.addOrEditDailyValueResult.launch(intent)
                activity.cancelSnackbar()
                return true
            }

            R.id.exportButton -> {
                viewModel.onScreenStarted(activity)
                return true
            }

            R.id.syncButton -> {
                try {
                    activity.pressedSyncButton()
                } catch (e: IllegalArgumentException) {
                    Log.e("DailyValueListFragment", "Exception while synchronizing", e)
                }
                return true
            }

            R.id.prefsButton -> {
                val intent = Intent(activity, DailyValueConfigListActivity::class.java)
                activity.prefsResult.launch(intent)
                activity.cancelSnackbar()
                return true
            }
        }

        // Unknown item ids return false, leaving them to other menu handlers.
        return false
    }

    override fun onPrepareMenu(menu: Menu) {
        val activity = dailyValueActivity
        if (activity == null || activity.isFinishing) {
            return
        }

        // While the drawer is open, every item is hidden. Add also needs at least one config, sync
        // needs the WORLD edition, and export is always hidden. For example, with the drawer
        // closed, no configs and another edition, only prefs is shown.
        val isDrawerOpen = activity.isNavDrawerOpen
        val hasNoDailyValues = viewModel.dailyValueConfigs.isEmpty()
        val isWorldEdition = CcnfEdition.WORLD == activity.appContext.edition

        menu.findItem(R.id.addButton)?.run {
            isVisible = !isDrawerOpen && !hasNoDailyValues
        }
        menu.findItem(R.id.exportButton)?.run {
            isVisible = false
        }
        menu.findItem(R.id.syncButton)?.run {
            isVisible = !isDrawerOpen && isWorldEdition
        }
        menu.findItem(R.id.prefsButton)?.run {
            isVisible = !isDrawerOpen
        }

        super<MenuProvider>.onPrepareMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including returns from the editor and settings screens, so their
        // changes appear in the list.
        if (dailyValueActivity != null) {
            updateList()
            updateEnableState()
        }
    }

    override fun supportsAds(): Boolean = false

    fun updateEnableState() {
        val activity = dailyValueActivity
        if (activity == null || activity.isFinishing) {
            return
        }

        // Invalidating makes onPrepareMenu run again, so visibility reflects the current configs
        // and drawer state.
        activity.invalidateOptionsMenu()
    }

    private fun createViewModelFactory(): ViewModelProvider.Factory {
        // Reached only through the lazy viewModel delegate, so it must not be called while
        // detached.
        val activity = dailyValueActivity!!
        return DailyValuesViewModelFactory(
            activity,
            Bundle(),
            activity.application,
            activity.appContext.preferences,
        )
    }

    private fun setAdapterFromCursor(
        activity: DailyValueListActivity,
        dailyValueCursor: DailyValueCursor,
    ) {
        // Each load builds a fresh adapter around the new cursor. The scroll position is restored
        // afterwards because replacing the adapter resets the list.
        listAdapter = DailyValueCursorAdapter(activity, dailyValueCursor)
        restoreListScrollPosition()
    }

    private fun onDataChanged(refreshCount: Int?) {
        // The refresh count argument exists only to match the observer signature.
        updateList()
    }

    private companion object
}
