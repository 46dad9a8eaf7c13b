/*
 * Shows the configured meals in a vertical RecyclerView inside a MealListPrefsActivity and adds
 * add and reset entries to the host's options menu. The list starts empty. Its content arrives
 * only through an UpdateListEvent, delivered on the main thread over EventBus while the fragment
 * is between onStart and onStop. Handling that event reads the meal config from preferences,
 * writes it back if MealResolver asks for it, and installs a new adapter. The first visible row is
 * stored when state is saved and is scrolled back to after a refresh, but only when the event asks
 * for that.
 */
package org.calnenia.ccnf.common.gui.prefs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.view.MenuProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import activity.MealResolver
import java.util.Collections
import org.calnenia.android.common.app.AbstractCalneNiaFragment
import org.calnenia.android.common.widget.DividerItemDecoration
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.util.InHouseAdConfig
import org.calnenia.ccnf.common.io.prefs.Meal
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MealListPrefsFragment : AbstractCalneNiaFragment() {

    /**
     * Index of the first visible row, kept across state saves; 0 when nothing was stored.
     */
    private var lastListIndex = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val mealListPrefsActivity = getMealListPrefsActivity()
        // When the host is missing or finishing, no view is made and the rest of setup is skipped.
        if (mealListPrefsActivity == null || mealListPrefsActivity.isFinishing) {
            return null
        }
        devLog("MealListPrefsFragment", "onCreateView")

        if (savedInstanceState != null) {
            // The index is only read here; the scroll happens later in restoreListScrollPosition,
            // when an update event requests it.
            lastListIndex = savedInstanceState.getInt(SAVED_DATA_KEY_LIST_INDEX, 0)
        }

        val viewRoot = inflater.inflate(R.layout.meal_list_fragment, container, false)
        setFragmentView(viewRoot)

        val list = viewRoot.findViewById<RecyclerView>(android.R.id.list)
        val layoutManager = LinearLayoutManager(mealListPrefsActivity)
        layoutManager.orientation = RecyclerView.VERTICAL
        layoutManager.scrollToPosition(0)
        list.layoutManager = layoutManager
        list.addItemDecoration(
            DividerItemDecoration(
                mealListPrefsActivity,
                LinearLayoutManager.VERTICAL
            )
        )
        // An empty placeholder gives the RecyclerView an adapter until the first update event
        // replaces it.
        val mealList: List<Meal> = Collections.EMPTY_LIST as List<Meal>
        val adapter = MealListAdapter(mealListPrefsActivity, mealList)
        list.adapter = adapter
        // Both menu actions are forwarded to the hosting activity, which owns adding and resetting
        // meals.
        activity?.addMenuProvider(object : MenuProvider {

            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.meal_list, menu)
            }

            override fun onPrepareMenu(menu: Menu) {
                if (mealListPrefsActivity.isFinishing) return
                val mealConfig = mealListPrefsActivity.appContext.preferences
                    .getMealConfig(mealListPrefsActivity)
                val meals = mealConfig.meals
                val mealCount = meals.size
                // The meal count is read fresh from preferences each time the menu is prepared: 9
                // meals shows the add button, 10 or more hide it.
                menu.findItem(R.id.addButton)?.isVisible = mealCount < 10
                menu.findItem(R.id.resetButton)?.isVisible = true
                super.onPrepareMenu(menu)
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                // Returning false leaves the item to other handlers, the same as for ids not
                // matched below.
                if (mealListPrefsActivity.isFinishing) return false
                when (menuItem.itemId) {
                    R.id.addButton -> {
                        mealListPrefsActivity.pressedAddButton()
                        return true
                    }
                    R.id.resetButton -> {
                        mealListPrefsActivity.pressedResetButton()
                        return true
                    }
                }
                return false
            }
        })
        return viewRoot
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Captures the current first visible row just before saving, so the stored index matches
        // what is on screen.
        storeListScrollPosition()
        outState.putInt(SAVED_DATA_KEY_LIST_INDEX, lastListIndex)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // The fragment receives update events only while started; registration is undone in
        // onStop.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    // no ad
    override fun getAdMobUnitId(): String? {
        return null
    }

    override fun supportsAds(): Boolean {
        return false
    }

    override fun getImageViewForHouseAdConfig(): InHouseAdConfig {
        // The non-null assertion throws if this is called while no MealListPrefsActivity is
        // attached.
        val mealListPrefsActivity = getMealListPrefsActivity()!!
        return InHouseAdConfig(mealListPrefsActivity)
    }

    private fun getMealListPrefsActivity(): MealListPrefsActivity? {
        return activity as MealListPrefsActivity?
    }

    private fun restoreListScrollPosition() {
        val listView = findViewById(android.R.id.list) as RecyclerView?
        if (listView != null) {
            val layoutManager = listView.layoutManager
            val adapter = listView.adapter
            if (layoutManager != null && adapter != null) {
                val itemCount = adapter.itemCount
                // Scrolls only to an index that exists in the new adapter. A stored 5 with 3 meals
                // leaves the list at the top. The -1 check covers findFirstVisibleItemPosition
                // reporting that no row was visible.
                if (lastListIndex != -1 && lastListIndex < itemCount) {
                    layoutManager.scrollToPosition(lastListIndex)
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateList(updateListEvent: MealListPrefsActivity.UpdateListEvent) {
        val mealListPrefsActivity = getMealListPrefsActivity()
        if (mealListPrefsActivity != null && !mealListPrefsActivity.isFinishing && !isDetached) {
            // Drops the event from EventBus's sticky store so a later registration does not
            // deliver it again.
            EventBus.getDefault().removeStickyEvent(updateListEvent)

            // update list data
            val prefs = mealListPrefsActivity.appContext.preferences
            val mealConfig = prefs.getMealConfig(mealListPrefsActivity)
            // The config is written back only when MealResolver reports it needs saving.
            if (MealResolver.needsSave(mealConfig)) {
                prefs.setMealConfig(mealListPrefsActivity, mealConfig)
            }
            val meals = mealConfig.meals
            // The meals are copied into a new list for the adapter, instead of handing over the
            // config's own list.
            val mealList: MutableList<Meal> = mutableListOf()
            mealList.addAll(meals)

            // set loaded data to the list view
            val listView = findViewById(android.R.id.list) as RecyclerView?
            if (listView != null) {
                // Each update installs a new adapter rather than changing the old one.
                listView.setAdapter(MealListAdapter(mealListPrefsActivity, mealList))

                // optional scroll to remembered position
                if (updateListEvent.restoreScrollPosition) {
                    restoreListScrollPosition()
                }
            }
        }
    }

    private fun storeListScrollPosition() {
        // Reset first, so a missing list or a non-linear layout manager stores the top row.
        lastListIndex = 0
        val listView = findViewById(android.R.id.list) as RecyclerView?
        if (listView != null) {
            val layoutManager = listView.layoutManager
            if (layoutManager is LinearLayoutManager) {
                // This can be -1 when no row is visible; restoreListScrollPosition then skips
                // scrolling.
                lastListIndex = layoutManager.findFirstVisibleItemPosition()
            }
        }
    }

    private companion object {
        private const val SAVED_DATA_KEY_LIST_INDEX = "scrollIndex"
    }
}
