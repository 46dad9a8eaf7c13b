/*
 * Shows the view model's items in a RecyclerView that the user can reorder by dragging a handle
 * and remove by swiping, and adds an options menu with an add button. onCreateView creates the
 * view model and returns a bare RecyclerView. onViewCreated wires it to a ListConfigAdapter and an
 * ItemTouchHelper, passing this fragment as both drag starter and change callback. The adapter
 * edits the shared list first and then calls the subclass's onItemMove and onItemDismiss, so those
 * see the list already changed.
 */
package org.calnenia.ccnf.common.gui.util.listconfig

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nispok.snackbar.Snackbar
import com.nispok.snackbar.SnackbarManager
import com.nispok.snackbar.enums.SnackbarType
import itemtouch.OnStartDragListener
import itemtouch.ItemTouchHelperAdapter
import itemtouch.SimpleItemTouchHelperCallback
import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity

/**
 * Base class for the list configuration fragment.
 *
 * @param T the wrapped item type
 * @param W the item wrapper type
 * @param VM the view model type
 */
abstract class AbstractListConfigFragment<T : Any, W : AbstractListConfigItemWrapper<T>, VM : AbstractListConfigViewModel<T, W>> :
    Fragment(),
    OnStartDragListener,
    ItemTouchHelperAdapter {

    protected open fun devLog(tag: String, message: String) {
        val activity = activity
        // Messages are dropped unless the host is an AbstractCalneNiaActivity that is not
        // finishing.
        if (activity is AbstractCalneNiaActivity<*> && !activity.isFinishing) {
            activity.appContext.devLog.d(tag, message)
        }
    }

    /**
     * Same rule as the two-argument form; the throwable is passed on to the logger as well.
     */
    protected open fun devLog(tag: String, msg: String, tr: Throwable) {
        val activity = activity
        if (activity is AbstractCalneNiaActivity<*> && !activity.isFinishing) {
            activity.appContext.devLog.d(tag, msg, tr)
        }
    }

    /**
     * Called at the start of each onCreateView to set viewModel, before the menu provider or the
     * adapter reads it.
     */
    abstract fun createViewModel(): VM

    protected lateinit var viewModel: VM

    /**
     * Set in onViewCreated; while it is null, onStartDrag does nothing.
     */
    private var itemTouchHelper: ItemTouchHelper? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        viewModel = createViewModel()

        // The provider is registered on the host activity, so the add button lives in the
        // activity's menu.
        activity?.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.listconfig, menu)
            }

            override fun onPrepareMenu(menu: Menu) {
                val activity: AbstractNavDrawerActivity? = activity as? AbstractNavDrawerActivity
                if (activity != null && !activity.isFinishing) {
                    val navDrawerOpen = activity.isNavDrawerOpen
                    val canAddMoreItems = viewModel.currentNumberOfItems < viewModel.maxNumberOfItems
                    val addButton = menu.findItem(R.id.addButton)
                    if (addButton != null) {
                        // The add button shows only when the drawer is closed and the list is
                        // below its limit; with a maximum of 5 it is hidden at 5 items and shown
                        // at 4.
                        addButton.isVisible = !(navDrawerOpen || !canAddMoreItems)
                    }

                    super.onPrepareMenu(menu)
                }
            }

            override fun onMenuItemSelected(item: MenuItem): Boolean {
                val activity: AbstractListConfigActivity<T, W, VM>? =
                    activity as? AbstractListConfigActivity<T, W, VM>
                if (activity != null && !activity.isFinishing) {
                    if (item.itemId == R.id.addButton) {
                        // The limit is checked again because the menu state may be older than the
                        // list; the click is consumed even when nothing is added.
                        if (viewModel.currentNumberOfItems < viewModel.maxNumberOfItems) {
                            viewModel.addNewItem(activity)
                        }
                        return true
                    }
                }
                return false
            }
        })
        // Without a container there is no context to build the view; returning null means
        // onViewCreated is not called.
        val context = container?.context ?: return null
        val empty = RecyclerView(context)
        // onViewCreated casts the root view to RecyclerView, so the root must stay this
        // RecyclerView.
        empty.setId(android.R.id.list)
        return empty
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fragment is both the drag-start listener and the change callback, so the adapter
        // calls back into onItemMove and onItemDismiss here after editing the list.
        val adapter = ListConfigAdapter<T, W>(viewModel.itemsLiveData, this, this)
        val recyclerView = view as RecyclerView
        // Item changes do not alter the RecyclerView's own size, which lets it skip relayout of
        // itself on adapter updates.
        recyclerView.setHasFixedSize(true)
        recyclerView.setAdapter(adapter)
        recyclerView.setLayoutManager(LinearLayoutManager(activity))
        val touchCallback = SimpleItemTouchHelperCallback(adapter)
        val touchHelper = ItemTouchHelper(touchCallback)
        touchHelper.attachToRecyclerView(recyclerView)
        // Kept so that onStartDrag can start a drag when a row's handle is touched.
        this.itemTouchHelper = touchHelper
        val hostActivity: Activity? = activity
        if (hostActivity != null && !hostActivity.isFinishing) {
            // A short hint about swiping is shown each time the view is created, provided the host
            // is not finishing.
            val snackbar = Snackbar.with(hostActivity).type(SnackbarType.MULTI_LINE)
                .text(R.string.listconfig_fragment_swipe_snackbar)
                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true)
            SnackbarManager.show(snackbar, hostActivity)
        }
    }

    /**
     * Called by the adapter when a row's handle receives ACTION_DOWN.
     */
    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
        itemTouchHelper?.startDrag(viewHolder)
    }

    /**
     * Called after the adapter has already swapped the two entries in the shared list.
     */
    abstract override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean

    /**
     * Called after the adapter has removed the entry and before it notifies the RecyclerView of
     * the removal.
     */
    abstract override fun onItemDismiss(position: Int)
}
