/*
 * Shows a browsable and searchable list of categories, foods, lists and special entries inside an
 * AbstractBrowseDatabaseActivity, sharing one ViewModel with that activity. Each value posted to
 * the ViewModel's updateConfig runs updateList, which either browses the current parent category
 * or runs a text search. Results go to callback objects, and more pages come through the paging
 * listener classes. Row taps go through RowOnClickListener, which either changes parentCategoryId
 * or specialFeature and asks the ViewModel for a new update, or hands the row to the activity. The
 * companion SYNC lock guards every read and replacement of viewModel.items shown here, because
 * data-access callbacks may run off the UI thread.
 */
package org.calnenia.ccnf.common.gui.browse

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.MenuProvider
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.lang.ref.WeakReference

import org.calnenia.android.barcode.LiveBarcodeScanningActivity
import org.calnenia.android.common.app.AbstractCalneNiaFragment
import org.calnenia.android.common.app.InfoDialogFragment
import org.calnenia.android.common.app.ListDialogFragment
import org.calnenia.android.common.billing.characters.IFeature
import org.calnenia.android.common.context.AppPermission
import org.calnenia.android.common.context.AppPermissionUtil
import org.calnenia.android.common.context.CalneNiaStaticApplication
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.dataaccess.error.KnownHttpReturnCodes
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError
import org.calnenia.android.common.util.KeyboardUtil
import org.calnenia.android.common.util.Util
import org.calnenia.android.common.widget.BasePagingAdapter
import org.calnenia.android.common.widget.DividerItemDecoration as ListDividerDecoration
import org.calnenia.android.common.widget.paging.IPagingListView
import org.calnenia.android.common.widget.paging.IPagingable
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.gui.dataedit.AddFoodActivity3
import org.calnenia.ccnf.common.gui.dataedit.AddRecipeActivity2
import org.calnenia.ccnf.common.gui.dataedit.AddSportActivity
import org.calnenia.ccnf.common.gui.prefs.BrowseDatabasePrefsActivity
import org.calnenia.ccnf.common.gui.util.AbstractDbAccessingActivity
import org.calnenia.ccnf.common.gui.util.InHouseAdConfig
import org.calnenia.ccnf.common.gui.util.serversync.IServerSyncCallback
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncConfig
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncResult
import org.calnenia.ccnf.common.io.data.AmountType
import org.calnenia.ccnf.common.io.data.Category
import org.calnenia.ccnf.common.io.data.Food
import org.calnenia.ccnf.common.io.data.INameProvider
import org.calnenia.ccnf.common.logic.characters.FeatureEnum

/**
 * Base fragment typed by its ViewModel class VM. The host must be an
 * AbstractBrowseDatabaseActivity<VM>, because its viewModelClass picks the ViewModel instance
 * fetched in onCreateView. Subclasses may override the menu handlers, updateList,
 * performBarcodeScan, getParentCategoryName and finishedListUpdate.
 */
abstract class AbstractBrowseDatabaseFragment<VM : AbstractBrowseDatabaseViewModel> : AbstractCalneNiaFragment() {

    companion object {
        /**
         * Log tag for the error logs written by this fragment.
         */
        private const val TAG = "AbstractBrowseDatabaseFragment"

        const val DELAY_FOR_QUERY_OTHER_DATABASES = 500L

        /**
         * Separator placed between paragraphs of the permission explanation. Two of them make one
         * blank line between paragraphs.
         */
        private val SYSTEM_LINE_SEPARATOR = System.lineSeparator()
        /**
         * Lock object held in the companion, so every fragment instance in the process shares it.
         * It is taken whenever viewModel.items is read or replaced together with its adapter,
         * which keeps a click position and the list it indexes consistent.
         */
        internal val SYNC = Any()
    }

    /**
     * Created once in onCreateView and passed to every list adapter built here. It is volatile so
     * other threads see the assigned instance. Reading it before onCreateView has run throws,
     * because it is lateinit.
     */
    @Volatile
    internal lateinit var rowOnClickListener: RowOnClickListener<VM>
    /**
     * Fetched from a ViewModelProvider scoped to the activity, so the fragment and the activity
     * work on the same instance. It is assigned only in onCreateView.
     */
    lateinit var viewModel: VM
    /**
     * Launcher for the browse preferences screen, registered in onCreateView. Its result can flag
     * that the list must be refreshed.
     */
    private lateinit var browsePrefsResult: ActivityResultLauncher<Intent>

    /**
     * Casts the current host to the browse activity type. It is null while the fragment is not
     * attached, and a host of any other type makes the cast throw ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    val browseDatabaseActivity: AbstractBrowseDatabaseActivity<VM>?
        get() = activity as AbstractBrowseDatabaseActivity<VM>?

    @SuppressLint("ClickableViewAccessibility", "WrongConstant")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no host, or a finishing one, no view is built and the lateinit fields above stay
        // unassigned.
        val activity = browseDatabaseActivity
        if (activity == null || activity.isFinishing) {
            return null
        }

        // The result handler ORs the returned "extraListRefreshRequired" extra into the activity's
        // transferListRefreshFlag, so a refresh that is already pending is never cleared. It then
        // asks for an update that keeps the search text untrimmed. If the fragment is no longer
        // attached, the result is ignored.
        browsePrefsResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val activity = browseDatabaseActivity ?: return@registerForActivityResult

            // A missing result intent or a missing extra both count as false.
            activity.transferListRefreshFlag = activity.transferListRefreshFlag
                    || result.data?.getBooleanExtra("extraListRefreshRequired", false) == true

            viewModel.updateListNoTrimming()
        }

        // Inflated without attaching to the container. setFragmentView hands the root view to the
        // base class before findViewById is used on it.
        val sv = inflater.inflate(R.layout.browse_database_fragment, container, false)
        setFragmentView(sv)

        // The provider is scoped to the activity, not the fragment, so the ViewModel outlives
        // re-created fragment views.
        val viewModelProvider = ViewModelProvider(activity)
        @Suppress("UNCHECKED_CAST")
        viewModel = viewModelProvider.get(activity.viewModelClass as Class<VM>)

        // A single listener serves all rows. It keeps only a weak reference to this fragment.
        rowOnClickListener = RowOnClickListener(this)

        // The view with id android.R.id.list must be a RecyclerView that also implements
        // IPagingListView. The cast two steps below throws otherwise.
        val listView = sv.findViewById<RecyclerView>(android.R.id.list)

        // Vertical list that starts scrolled to the first row.
        val lm = LinearLayoutManager(activity)
        lm.setOrientation(LinearLayout.VERTICAL)
        lm.scrollToPosition(0)
        listView.layoutManager = lm

        listView.addItemDecoration(ListDividerDecoration(activity, LinearLayoutManager.VERTICAL))

        // Starts with an empty adapter and paging switched off. Real content arrives when
        // updateConfig first emits, and onFinishLoading(false, null) marks this empty load as
        // finished.
        listView.adapter = activity.createNewListAdapter(this, rowOnClickListener, true, false, emptyList())
        (listView as IPagingListView).setHasMoreItems(false)
        listView.onFinishLoading(false, null)

        // Any touch on the list hides the soft keyboard. Returning false leaves the touch to the
        // RecyclerView, so scrolling and row clicks still work.
        listView.setOnTouchListener { _, _ ->
            // hide keyboard
            KeyboardUtil.hideKeyboard(activity, listView)
            false
        }

        // create all name providers with icons
        viewModel.initNameProvidersWithIcon(activity)

        // Observed with the view lifecycle as owner, and null configs are ignored.
        viewModel.updateConfig.observe(viewLifecycleOwner) { updateConfig ->
            if (updateConfig != null) {
                // The three flags from the config pass straight into updateList: trim the search
                // field, restore the scroll position, and move focus to the list.
                updateList(updateConfig.doTrimming, updateConfig.restoreScrollPosition, updateConfig.moveFocus)
            }
        }

        // The menu provider is tied to viewLifecycleOwner, so it is removed when the view is
        // destroyed. Item handling and preparation go to the overridable onOptionsItemSelected2
        // and onPrepareOptionsMenu2.
        getActivity()?.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, inflater: MenuInflater) {
                inflater.inflate(R.menu.browse, menu)
            }

            override fun onMenuItemSelected(menuItem: MenuItem) = this@AbstractBrowseDatabaseFragment.onOptionsItemSelected2(menuItem)

            override fun onPrepareMenu(menu: Menu) {
                this@AbstractBrowseDatabaseFragment.onPrepareOptionsMenu2(menu)
                super.onPrepareMenu(menu)
            }
        }, viewLifecycleOwner)

        return sv
    }

    /**
     * Asks the host to cancel its delayed threads before the fragment is destroyed.
     */
    override fun onDestroy() {
        browseDatabaseActivity?.cancelAllDelayedThreads()
        super.onDestroy()
    }

    /**
     * Returns true only for items it handled. Search works in every edition, barcode only in WORLD
     * and FULL, sport only in FULL. An edition-gated item with the wrong edition falls through and
     * returns false. Negative parent category ids stand for the built-in views named in
     * getParentCategoryName.
     */
    open fun onOptionsItemSelected2(item: MenuItem): Boolean {
        val activity = browseDatabaseActivity
        if (activity == null || activity.isFinishing) {
            return false
        }

        val itemId = item.itemId
        if (itemId == R.id.searchButton) {
            activity.pressedSearchButton(null)
            return true
        }

        val edition = activity.appContext.edition
        val isFullEdition = CcnfEdition.FULL == edition
        val isWorldEdition = CcnfEdition.WORLD == edition

        if (itemId == R.id.barcodeButton && (isWorldEdition || isFullEdition)) {
            performBarcodeScan()
            return true
        }

        // A null parent category counts as the root view, id 0.
        val parentCategoryId = viewModel.parentCategoryId.value ?: 0L

        // In the WORLD edition a new food gets no preset category. New recipes and sports always
        // receive the current parent category id, which may be negative in a built-in view.
        if (itemId == R.id.addNewFoodButton) {
            val intent = Intent(activity, AddFoodActivity3::class.java)
            if (!isWorldEdition) {
                intent.putExtra("extraCategoryId", parentCategoryId)
            }
            // Each launched screen also dismisses the activity's snackbar.
            activity.addFoodRecipeResult.launch(intent)
            activity.cancelSnackbar()
            return true
        } else if (itemId == R.id.addNewRecipeButton) {
            val intent = Intent(activity, AddRecipeActivity2::class.java)
            intent.putExtra("extraCategoryId", parentCategoryId)
            activity.addFoodRecipeResult.launch(intent)
            activity.cancelSnackbar()
            return true
        } else if (itemId == R.id.addNewSportButton && isFullEdition) {
            val intent = Intent(activity, AddSportActivity::class.java)
            intent.putExtra("extraCategoryId", parentCategoryId)
            activity.addSportResult.launch(intent)
            activity.cancelSnackbar()
            return true
        } else if (itemId == R.id.prefsButton) {
            browsePrefsResult.launch(Intent(activity, BrowseDatabasePrefsActivity::class.java))
            activity.cancelSnackbar()
            return true
        } else if (itemId == R.id.syncButton) {
            // The sync scope follows the current view: -2 syncs food favorites, -1 syncs lists, -4
            // syncs all foods. Any other id leaves ServerSyncConfig at its defaults, though the
            // sync item is only shown in the first three views.
            val syncConfig = ServerSyncConfig()

            if (parentCategoryId == -2L) {
                syncConfig.syncFoodFavorites = true
            } else if (parentCategoryId == -1L) {
                syncConfig.syncLists = true
            } else if (parentCategoryId == -4L) {
                syncConfig.syncAllFoods = true
            }

            // Both SUCCESS and FAILURE set the refresh flag and reload the list on the UI thread
            // through runOnUiThread. Any other result leaves the list as it is.
            val serverSyncCallback = IServerSyncCallback { syncResult: ServerSyncResult ->
                if (ServerSyncResult.SUCCESS == syncResult || ServerSyncResult.FAILURE == syncResult) {
                    activity.transferListRefreshFlag = true
                    activity.runOnUiThread { viewModel.updateListNoTrimming() }
                }
            }

            val appContext = activity.appContext
            appContext.serverSyncManager.performServerSync(
                    CalneNiaStaticApplication.getInstance(activity.application, activity).applicationDelegate,
                    activity,
                    activity.appContext,
                    serverSyncCallback,
                    syncConfig
            )
            return true
        }

        return false
    }

    /**
     * Most items are hidden while the navigation drawer is open. Sport, edit and
     * barcode-assignment items are always hidden here. Sync is shown only in the WORLD edition,
     * with an empty search text, in one of the three views that onOptionsItemSelected2 can sync
     * (-2, -1, -4).
     */
    open fun onPrepareOptionsMenu2(menu: Menu) {
        val activity = browseDatabaseActivity
        if (activity == null || activity.isFinishing) {
            return
        }

        val edition = activity.appContext.edition
        val isFullEdition = CcnfEdition.FULL == edition
        val isWorldEdition = CcnfEdition.WORLD == edition
        val isNavDrawerOpen = activity.isNavDrawerOpen

        // search button is always visible
        menu.findItem(R.id.searchButton)?.isVisible = true

        menu.findItem(R.id.barcodeButton)?.isVisible = !isNavDrawerOpen && (isWorldEdition || isFullEdition)

        menu.findItem(R.id.addNewFoodButton)?.isVisible = !isNavDrawerOpen

        menu.findItem(R.id.addNewRecipeButton)?.let {
            // The recipe menu item gets the browse_add_list_item title.
            it.setTitle(R.string.browse_add_list_item)
            it.isVisible = !isNavDrawerOpen
        }

        menu.findItem(R.id.addNewSportButton)?.isVisible = false
        menu.findItem(R.id.editButton)?.isVisible = false
        menu.findItem(R.id.addNewBarcodeAssignmentButton)?.isVisible = false

        menu.findItem(R.id.prefsButton)?.isVisible = !isNavDrawerOpen

        // If the activity has no search field, the sync item keeps the visibility it was inflated
        // with.
        menu.findItem(R.id.syncButton)?.let {
            activity.searchEditText?.let { searchEditText ->
                val searchText = searchEditText.text.toString().trim { c -> c <= ' ' }
                val parentCategoryId = viewModel.parentCategoryId.value ?: 0L
                it.isVisible = (!isNavDrawerOpen && isWorldEdition
                        && searchText.isEmpty()
                        && (parentCategoryId == -2L
                        || parentCategoryId == -1L
                        || parentCategoryId == -4L))
            }
        }
    }

    /**
     * Stores the first visible row in the ViewModel before state is saved, so
     * restoreListScrollPosition can go back there once the list is rebuilt.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        storeListScrollPosition()
        super.onSaveInstanceState(outState)
    }

    /**
     * Needs an attached host, since the !! throws when there is none.
     */
    override fun getImageViewForHouseAdConfig() = InHouseAdConfig(browseDatabaseActivity!!)

    override fun getAdMobUnitId(): String? = null

    override fun supportsAds() = false

    /**
     * Launches the live barcode scanner once the camera permission is granted. Otherwise it
     * requests the permission directly, or, when a rationale should be shown, shows an explanation
     * dialog and makes no request.
     */
    open fun performBarcodeScan() {
        val activity = browseDatabaseActivity
        if (activity == null || activity.isFinishing) {
            return
        }

        // Cleared on every scan attempt.
        activity.cameraPermissionRequestFailed = false

        val permissions = ArrayList<AppPermission>(1)
        permissions.add(AppPermission("android.permission.CAMERA", true, R.string.permission_camera_barcode))

        // collect the permissions which are not granted yet
        val missingPermissions = ArrayList<AppPermission>()
        for (permission in permissions) {
            // A permission counts as missing only when the device SDK reaches the level
            // AppPermissionUtil gives for it and it is not granted. On lower SDK levels it is
            // treated as present.
            if (Util.getSdkVersion() >= AppPermissionUtil.getRequiredApiLevel(permission)
                    && ContextCompat.checkSelfPermission(activity, permission.permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission)
            }
        }

        // Nothing missing: open the scanner right away.
        if (missingPermissions.isEmpty()) {
            activity.scanBarcodeResult.launch(Intent(activity, LiveBarcodeScanningActivity::class.java))
            activity.cancelSnackbar()
            return
        }

        // collect the permissions which need an explanation
        val rationalePermissions = ArrayList<AppPermission>(missingPermissions.size)
        for (permission in missingPermissions) {
            // If the rationale check throws, the whole scan attempt ends silently, with no request
            // and no dialog.
            try {
                if (AppPermissionUtil.shouldShowRequestPermissionRationale(activity, permission)) {
                    rationalePermissions.add(permission)
                }
            } catch (rex: RuntimeException) {
                return
            }
        }

        if (rationalePermissions.isEmpty()) {
            // Duplicate permission names collapse into one entry before the request.
            val permissionNames = ArrayList<String>(missingPermissions.size)
            for (permission in missingPermissions) {
                val permissionName = permission.permission
                if (!permissionNames.contains(permissionName)) {
                    permissionNames.add(permissionName)
                }
            }

            if (permissionNames.isEmpty()) {
                activity.scanBarcodeResult.launch(Intent(activity, LiveBarcodeScanningActivity::class.java))
                activity.cancelSnackbar()
                return
            }

            // Request code 112 tags this request when the result comes back to the activity.
            ActivityCompat.requestPermissions(activity, permissionNames.toTypedArray(), 112)
            return
        }

        // explain the missing permissions to the user
        val askedPermissions = HashSet<String>()
        val descriptions = HashSet<String>()
        val message = StringBuilder()
        message.append(activity.getString(org.calnenia.android.common.R.string.permission_dialog_local_message_top))
        for (permission in missingPermissions) {
            AppPermissionUtil.askedForPermission(activity, activity.appContext, permission)

            val permissionName = permission.permission
            if (askedPermissions.contains(permissionName)) {
                continue
            }
            askedPermissions.add(permissionName)

            val description = permission.getDescription(activity)
            if (descriptions.contains(description)) {
                continue
            }
            descriptions.add(description)

            // Example with one permission: top text, blank line, the camera description, blank
            // line, bottom text.
            message.append(SYSTEM_LINE_SEPARATOR)
            message.append(SYSTEM_LINE_SEPARATOR)
            message.append(description)
        }
        message.append(SYSTEM_LINE_SEPARATOR).append(SYSTEM_LINE_SEPARATOR)
                .append(activity.getString(org.calnenia.android.common.R.string.permission_dialog_global_message_bottom))

        val arguments = Bundle()
        // callerKey 1012 and the fragment tag "1012" identify this explanation dialog.
        arguments.putLong("callerKey", 1012L)
        arguments.putString("titleString", activity.appContext.getAppName(activity, false))
        arguments.putString("messageString", message.toString())
        val dialog = InfoDialogFragment()
        dialog.arguments = arguments
        try {
            // FragmentManager can throw when the activity state is already saved. Any
            // RuntimeException here is logged and the dialog is skipped.
            dialog.show(activity.supportFragmentManager, "1012")
        } catch (rex: RuntimeException) {
            Log.e(TAG, "Display of permission explanation dialog failed.", rex)
        }
    }

    /**
     * Resets the index to 0 first, so a missing list or a non-linear layout stores the top. On an
     * empty list findFirstVisibleItemPosition returns -1, which restoreListScrollPosition treats
     * as no position.
     */
    private fun storeListScrollPosition() {
        viewModel.lastListIndex.value = 0
        val listView = findViewById(android.R.id.list) as RecyclerView? ?: return
        val lm = listView.layoutManager
        if (lm is LinearLayoutManager) {
            viewModel.lastListIndex.value = lm.findFirstVisibleItemPosition()
        }
    }

    /**
     * Scrolls only when the stored index is not -1 and is below the adapter's item count. Example:
     * stored 25 with 20 items leaves the position unchanged. It needs lastListIndex to hold a
     * value, or the !! throws.
     */
    internal fun restoreListScrollPosition() {
        val listView = findViewById(android.R.id.list) as RecyclerView? ?: return
        val lm = listView.layoutManager ?: return
        val adapter = listView.adapter
        if (adapter != null) {
            val itemCount = adapter.itemCount
            if ((viewModel.lastListIndex.value != -1) && (viewModel.lastListIndex.value!! < itemCount)) {
                lm.scrollToPosition(viewModel.lastListIndex.value!!)
            }
        }
    }

    /**
     * Under SYNC, replaces the list with just the data-access error row. The new adapter gets the
     * same list instance stored in viewModel.items, so click positions resolve against it.
     * dataAccessErrorItem must be non-null.
     */
    internal fun displayNoDatabaseAccess() {
        val activity = browseDatabaseActivity
        if (activity == null || activity.isFinishing) {
            return
        }

        synchronized(SYNC) {
            val foodList = ArrayList<NameProviderWithFavorite>()
            foodList.add(viewModel.dataAccessErrorItem.value!!)
            viewModel.items.value = foodList

            try {
                // If the view lookup or the paging cast throws, the ViewModel already holds the
                // error list while the old adapter stays in place.
                val listView = findViewById(android.R.id.list) as RecyclerView? ?: return
                listView.adapter = activity.createNewListAdapter(this, rowOnClickListener, true, false, foodList)
                (listView as? IPagingListView)?.let {
                    it.setHasMoreItems(false)
                    it.onFinishLoading(false, null)
                }
            } catch (e: IllegalStateException) {
                /* intended fail */
            } catch (e: ClassCastException) {
                /* intended fail */
            }
        }
    }

    /**
     * Called for every rebuild triggered by updateConfig. The order is fixed: cancel delayed work,
     * refresh the menu, normalize the search text and store it in the ViewModel, rebuild the where
     * clauses, then browse or search. Without a host or a search field, nothing after that point
     * runs.
     */
    protected open fun updateList(doTrimming: Boolean, restoreScrollPosition: Boolean, moveFocus: Boolean) {
        val activity = browseDatabaseActivity ?: return

        activity.cancelAllDelayedThreads()
        if (activity.isFinishing) {
            return
        }

        activity.invalidateOptionsMenu()

        val searchEditText = activity.searchEditText ?: return

        val searchText = searchEditText.text.toString()
        val searchTextTrimmed = searchText.trim { it <= ' ' }

        // trim searchText
        if (doTrimming && searchTextTrimmed.length != searchText.length) {
            searchEditText.setText("")
            searchEditText.append(searchTextTrimmed)
        }

        // update the searchText ViewModel property
        viewModel.searchText.value = searchTextTrimmed

        // Runs after searchText is stored and before any query is issued.
        activity.initWhereClauses()

        if (moveFocus) {
            findViewById<View>(android.R.id.list)?.requestFocus()
        }

        if (searchTextTrimmed.isEmpty()) {
            updateListBrowse(activity, restoreScrollPosition)
        } else {
            updateListSearch(activity, searchTextTrimmed, restoreScrollPosition)
        }
    }

    /**
     * The parent id picks the source. A positive id loads that category asynchronously. 0 passes a
     * null category for the root. A negative id builds a Category in place with id 1, parent 0,
     * the name from getParentCategoryName and GRAMS. Example: -3 gives a category titled with the
     * recently-used string.
     */
    private fun updateListBrowse(activity: AbstractBrowseDatabaseActivity<VM>, restoreScrollPosition: Boolean) {
        val appContext = activity.appContext
        val edition = appContext.edition
        val parentCategoryId = viewModel.parentCategoryId.value ?: 0L

        val callback = BrowseParentCategoryCallback(parentCategoryId, this, activity, edition, appContext, restoreScrollPosition)

        if (parentCategoryId > 0) {
            activity.getCategory(parentCategoryId, callback)
        } else if (parentCategoryId == 0L) {
            callback.onSuccess(null)
        } else {
            callback.onSuccess(Category(1L, 0L, getParentCategoryName(parentCategoryId), "", AmountType.GRAMS))
        }
    }

    /**
     * The text "." with public-list search on shows an empty list that pages in public lists
     * through SearchPaginableListener from offset 0, then clears the search field. Any other text
     * queries matches at offset 0 and goes on to the fuzzy step.
     */
    private fun updateListSearch(activity: AbstractBrowseDatabaseActivity<VM>, searchText: String, restoreScrollPosition: Boolean) {
        // Needs both the activity's support and the ViewModel flag. A null flag counts as false.
        val searchPublicLists = activity.supportsPublicListsMode(false) && (viewModel.searchPublicLists.value ?: false)

        // search for lists?
        if ("." == searchText && searchPublicLists) {
            synchronized(SYNC) {
                val foodList = ArrayList<NameProviderWithFavorite>()
                viewModel.items.value = foodList

                // The adapter wraps the same list instance that was just stored in
                // viewModel.items.
                val adapter = activity.createNewListAdapter(this, rowOnClickListener, false, true, foodList)

                try {
                    val listView = findViewById(android.R.id.list) as RecyclerView?
                    if (listView != null) {
                        listView.adapter = adapter
                        (listView as IPagingListView).setHasMoreItems(false)
                        // The listener starts with 0 virtual foods, so later offsets subtract only
                        // the extra row.
                        listView.setPagingableListener(SearchPaginableListener(this, searchText, 0, true))
                    }
                } catch (e: IllegalStateException) {
                    /* intended fail */
                } catch (e: ClassCastException) {
                    /* intended fail */
                }

                // Subclasses get the empty list while the lock is still held.
                finishedListUpdate(foodList)
            }

            // reset search field
            activity.searchEditText?.setText("")

            // we performed a search, do not continue this method!
            return
        }

        val parentCategoryId = viewModel.parentCategoryId.value ?: 0L
        val callback = object : IDataAccessCallback<List<INameProvider?>?> {

            // Returning false means onSuccess may run on the data-access thread, which is why the
            // null-result failure is posted to the main looper.
            override fun callOnSuccessFromUiThread() = false

            override fun onSuccess(result: List<INameProvider?>?) {
                // Results that arrive after detachment, or once the activity is finishing, are
                // dropped.
                if (isDetached || activity.isFinishing) {
                    return
                } else if (result == null) {
                    Log.e(TAG, "getObjectsThatMatch($searchText, $parentCategoryId, 0, $searchPublicLists, _) returned null!")
                    // since this callback may be called within the I/O thread, we need to do this in the UI thread
                    Handler(Looper.getMainLooper()).post { onFailure(UnknownDataAccessError()) }
                    return
                }

                val appContext = activity.appContext
                val edition = appContext.edition

                // copy the result into a new list
                val foodList = ArrayList<INameProvider?>()
                foodList.addAll(result)

                // check whether there are still more entries
                val isNumEntriesGreaterPageSize: Boolean

                // Only when paging is supported are the leading virtual and private foods left out
                // before comparing with the page size. A page exactly full means more entries may
                // follow. Example: page size 50, 3 leading virtual foods and 53 results gives 50,
                // so more are assumed; 52 results gives 49, so none.
                var numVirtualFoods = 0
                if (viewModel.listSupportsPaging(edition)) {
                    numVirtualFoods = getNumberOfVirtualAndPrivateFoods(foodList)
                    isNumEntriesGreaterPageSize = !foodList.isEmpty() && foodList.size - numVirtualFoods == appContext.dataAccess.foodPagingSize
                } else {
                    isNumEntriesGreaterPageSize = false
                }

                // FuzzySearchCallback receives the exact matches and the paging facts. It runs
                // either with fuzzy results or directly with null.
                val searchFuzzyCallback = FuzzySearchCallback(this@AbstractBrowseDatabaseFragment, activity, foodList as MutableList<INameProvider>, searchPublicLists, edition,
                        parentCategoryId, appContext, restoreScrollPosition, isNumEntriesGreaterPageSize, searchText, numVirtualFoods)

                val isPredefinedCategory = (parentCategoryId == -2L || parentCategoryId == -1L
                        || parentCategoryId == -4L)

                // Fuzzy search runs only with fewer than 100 exact matches, outside the -2, -1 and
                // -4 views, and when the preference is enabled. Example: 120 matches skips it.
                if (foodList.size < 100 && !isPredefinedCategory && appContext.preferences.isFuzzySearchEnabled(activity)) {
                    activity.getObjectsThatMatchFuzzy(searchText, edition, searchFuzzyCallback)
                } else {
                    searchFuzzyCallback.onSuccess(null) // enforce call of FuzzySearchCallback.onSuccess()
                }
            }

            override fun onFailure(error: IDataAccessError) {
                // A 404 is treated as an empty result list. Every other error shows the error row
                // and passes the error to the activity.
                if (KnownHttpReturnCodes.CODE404_NOT_FOUND == error) {
                    onSuccess(ArrayList())
                } else {
                    displayNoDatabaseAccess()
                    activity.handleDataAccessError(error)
                }
            }

            // On cancellation only the loading state ends, and the list contents stay unchanged.
            override fun onCancelled() {
                // this method may be called from a background thread, so finish loading in the UI thread
                Handler(Looper.getMainLooper()).post {
                    try {
                        val listView = findViewById(android.R.id.list) as RecyclerView?
                        if (listView != null) {
                            (listView as IPagingListView).onFinishLoading(false, null)
                        }
                    } catch (e: IllegalStateException) {
                        /* intended fail */
                    }
                }
            }
        }

        // Requests the first page, offset 0, of matches inside the current parent category.
        activity.getObjectsThatMatch(searchText, parentCategoryId, 0, searchPublicLists, callback)
    }

    /**
     * Counts the leading entries before the first real food. In the WORLD edition, recipe-derived
     * virtual foods and foods with ids 100001 to 300000 also count as non-foods. Example:
     * [category, category, food id 5] gives 2. Null or empty gives 0, all non-foods gives the
     * size, and null elements throw.
     */
    internal fun getNumberOfNonFoods(items: List<NameProviderWithFavorite?>?): Int {
        if (items.isNullOrEmpty()) {
            return 0
        }
        val activity = browseDatabaseActivity
        if (activity == null || activity.isFinishing) {
            return 0
        }

        val edition = activity.appContext.edition

        val numEntries = items.size
        for (i in 0 until numEntries) {
            val nameProvider = items[i]!!.nameProvider
            if (nameProvider is Food) {
                // in the world edition virtual foods from recipes and user-defined foods are no real foods
                if (CcnfEdition.WORLD == edition && (nameProvider.isVirtualFromRecipe
                                || nameProvider.id > 100000L && nameProvider.id < 300001L)) {
                    continue
                }
                return i
            }
        }

        // seems that no entry is a food
        return numEntries
    }

    /**
     * Counts the leading foods before the first non-Food entry. In the WORLD edition it also stops
     * at a food that is neither recipe-derived nor in the id range 100001 to 300000. Example:
     * [virtual food, food id 150000, food id 42] gives 2. Outside WORLD, every leading Food
     * counts. A null element stops the count.
     */
    private fun getNumberOfVirtualAndPrivateFoods(nameProviders: List<INameProvider?>?): Int {
        val activity = browseDatabaseActivity
        if (activity == null || activity.isFinishing) {
            return 0
        } else if (nameProviders.isNullOrEmpty()) {
            return 0
        }

        val appContext = activity.appContext
        val isWorldEdition = CcnfEdition.WORLD == appContext.edition

        val numEntries = nameProviders.size
        for (i in 0 until numEntries) {
            val nameProvider = nameProviders[i]

            if (nameProvider !is Food) {
                return i
            } else if (isWorldEdition && !nameProvider.isVirtualFromRecipe
                    && (nameProvider.id <= 100000L || nameProvider.id >= 300001L)) {
                return i
            }
        }

        // seems that all entries are of type "virtual food from recipe" or "user-defined food"
        return numEntries
    }

    /**
     * Might be overridden in subclasses.
     *
     * @param items Items which are used in the search list.
     */
    open fun finishedListUpdate(items: List<NameProviderWithFavorite>) = Unit

    /**
     * Picks the browsing or the dialog wording for the six known features. Any other feature gives
     * null, and RowOnClickListener then opens no dialog. Strings come from the passed fragment,
     * not from this.
     */
    internal fun getDisplayNameForFeature(fragment: AbstractBrowseDatabaseFragment<*>, feature: IFeature, forBrowsing: Boolean): String? {
        return when {
            forBrowsing -> when (feature) {
                FeatureEnum.FEATURE_FULL_EU_DATABASE -> fragment.getString(R.string.billing_feature_db_europe_browse)
                FeatureEnum.FEATURE_FULL_US_DATABASE -> fragment.getString(R.string.billing_feature_db_usa_browse)
                FeatureEnum.FEATURE_FULL_FASTFOOD_DATABASE -> fragment.getString(R.string.billing_feature_db_fastfood_browse)
                FeatureEnum.FEATURE_FULL_SWISS_DATABASE -> fragment.getString(R.string.billing_feature_db_swiss_browse)
                FeatureEnum.FEATURE_FULL_WORLD_DATABASE -> fragment.getString(R.string.billing_feature_db_world_browse)
                FeatureEnum.FEATURE_FULL_PRO_PLATINUM -> fragment.getString(R.string.billing_feature_pro_browse)
                else -> null
            }
            else -> when (feature) {
                FeatureEnum.FEATURE_FULL_EU_DATABASE -> fragment.getString(R.string.billing_feature_db_europe)
                FeatureEnum.FEATURE_FULL_US_DATABASE -> fragment.getString(R.string.billing_feature_db_usa)
                FeatureEnum.FEATURE_FULL_FASTFOOD_DATABASE -> fragment.getString(R.string.billing_feature_db_fastfood)
                FeatureEnum.FEATURE_FULL_SWISS_DATABASE -> fragment.getString(R.string.billing_feature_db_swiss)
                FeatureEnum.FEATURE_FULL_WORLD_DATABASE -> fragment.getString(R.string.billing_feature_db_world)
                FeatureEnum.FEATURE_FULL_PRO_PLATINUM -> fragment.getString(R.string.billing_feature_pro)
                else -> null
            }
        }
    }

    /**
     * Titles for the built-in views: -2 favorites, -3 recently used. -4 and -1 use two different
     * user-defined-food strings. Every other id, 0 included, gives an empty name.
     */
    protected open fun getParentCategoryName(parentCategoryId: Long): String = when {
        parentCategoryId == -2L -> getString(R.string.browse_favorites)
        parentCategoryId == -3L -> getString(R.string.browse_recently_used)
        parentCategoryId == -4L -> getString(R.string.browse_user_defined_food)
        parentCategoryId == -1L -> getString(R.string.browse_user_defined_food_fddb)
        // else use empty string
        else -> ""
    }

    /**
     * Loads further search pages. It holds the fragment weakly, so a pending listener does not
     * keep a destroyed fragment alive, and every load is skipped once the fragment or activity is
     * gone.
     */
    internal class SearchPaginableListener<VM : AbstractBrowseDatabaseViewModel>(
            fragment: AbstractBrowseDatabaseFragment<VM>,
            val searchText: String,
            private val numVirtualFoods: Int,
            val searchPublicLists: Boolean
    ) : IPagingable {

        private val fragmentRef = WeakReference(fragment)

        override fun onLoadMoreItems() {
            val fragment = fragmentRef.get() ?: return
            if (fragment.isDetached) {
                return
            }
            val activity = fragment.browseDatabaseActivity ?: return
            if (activity.isFinishing) {
                return
            }

            val listView = fragment.findViewById(android.R.id.list) as RecyclerView? ?: return
            val adapter = listView.adapter ?: return
            val numEntries = adapter.itemCount
            // The offset is the adapter count minus numVirtualFoods minus one more row, rounded
            // down to a multiple of the page size. Example: 54 rows, 3 virtual foods, page size 50
            // gives 50 / 50 * 50 = 50. An empty adapter gives offset 0.
            val adjNumEntries = if (numEntries > 0) numEntries - numVirtualFoods - 1 else numEntries
            val appContext = activity.appContext
            val pagingSize = appContext.dataAccess.foodPagingSize
            val offset = adjNumEntries / pagingSize * pagingSize
            val parentCategoryId = fragment.viewModel.parentCategoryId.value ?: 0L

            // SearchLoadMoreCallback receives the offset and page size of the page it fills.
            activity.getObjectsThatMatch(
                    searchText, parentCategoryId, offset, searchPublicLists, SearchLoadMoreCallback(fragment, activity, this, parentCategoryId, offset, pagingSize)
            )
        }
    }

    /**
     * Loads further pages while browsing a category. Unlike search, it subtracts only numNonFoods.
     * Example: 57 rows, 7 non-foods, page size 50 gives offset 50. 30 rows and 7 non-foods gives
     * 23 / 50 = 0, so offset 0.
     */
    internal class BrowsePaginableListener<VM : AbstractBrowseDatabaseViewModel>(
            fragment: AbstractBrowseDatabaseFragment<VM>,
            val categoryId: Long,
            private val numNonFoods: Int
    ) : IPagingable {

        private val fragmentRef = WeakReference(fragment)

        override fun onLoadMoreItems() {
            val fragment = fragmentRef.get() ?: return
            if (fragment.isDetached) {
                return
            }
            val activity = fragment.browseDatabaseActivity ?: return
            if (activity.isFinishing) {
                return
            }

            val listView = fragment.findViewById(android.R.id.list) as RecyclerView? ?: return
            val adapter = listView.adapter ?: return
            val numEntries = adapter.itemCount
            val adjNumEntries = if (numEntries > 0) numEntries - numNonFoods else numEntries
            val appContext = activity.appContext
            val pagingSize = appContext.dataAccess.foodPagingSize
            val offset = adjNumEntries / pagingSize * pagingSize

            activity.getObjects(categoryId, offset, BrowsePaginableLoadMoreCallback(fragment, activity, this, offset, pagingSize))
        }
    }

    /**
     * Dispatches row taps. The position comes from the Int tag on the row's label view and is
     * checked against viewModel.items under SYNC. The checks run in order: the ".." item,
     * categories, links to other databases, the special entries compared by equality, then
     * ordinary rows, which go to the activity.
     */
    internal class RowOnClickListener<VM : AbstractBrowseDatabaseViewModel>(
            fragment: AbstractBrowseDatabaseFragment<VM>
    ) : View.OnClickListener {

        private val fragmentRef = WeakReference(fragment)

        override fun onClick(v: View) {
            val fragment = fragmentRef.get() ?: return
            if (fragment.isDetached) {
                return
            }
            val activity = fragment.browseDatabaseActivity ?: return
            if (activity.isFinishing) {
                return
            }

            (v.findViewById<View>(R.id.label)?.tag as Int?)?.let { pos ->
                var foodOrFoodList: NameProviderWithFavorite? = null
                synchronized(SYNC) {
                    // A position outside the current list, for example a stale tag after the list
                    // was replaced, is ignored.
                    if (pos >= 0 && pos < fragment.viewModel.items.value!!.size) {
                        foodOrFoodList = (fragment.viewModel.items.value!!)[pos]
                    }
                }

                // now work with foodOrFoodList object
                foodOrFoodList?.let { foodOrFoodList ->
                    val parentCategoryId = fragment.viewModel.parentCategoryId.value ?: 0L
                    val nameProvider = foodOrFoodList.nameProvider

                    // On the ".." row, leaving a special feature resets only the feature and keeps
                    // the category. Otherwise a built-in negative view returns to root, and a
                    // positive id loads the current category so RowClickCategoryCallback can act
                    // on it.
                    if (fragment.viewModel.gotoParentCategoryItem.value == foodOrFoodList) {
                        // has been clicked on ".." item
                        if (fragment.viewModel.specialFeature.value == null) {
                            // no special entry, i.e. no separate mode
                            if (parentCategoryId < 0L) {
                                // if parent ID is < 0, fall back to root
                                fragment.viewModel.parentCategoryId.value = 0L
                                fragment.viewModel.updateListScrollToTop()
                            } else {
                                activity.getCategory(parentCategoryId, RowClickCategoryCallback(fragment, activity))
                            }
                        } else {
                            // back from special entry, doesn't change parent category id but resets special feature
                            fragment.viewModel.specialFeature.value = null
                            fragment.viewModel.updateListScrollToTop()
                        }
                    } else if (nameProvider is Category) {
                        // has been clicked on a category
                        activity.supportActionBar?.let {
                            // The action bar is shown again if it was hidden before entering a
                            // view.
                            if (!it.isShowing) {
                                it.show()
                            }
                        }

                        // Entering a category clears any special feature and scrolls the new list
                        // to the top.
                        fragment.viewModel.parentCategoryId.value = nameProvider.id
                        fragment.viewModel.specialFeature.value = null
                        fragment.viewModel.updateListScrollToTop()
                    } else if (nameProvider is FakeNameProviderOtherDb) {
                        // has been clicked on link to other database

                        if (nameProvider.numEntries >= 1) {
                            // get feature from fake object by ID
                            val featureId = nameProvider.id
                            val appContext = activity.appContext
                            // The fake row's id is the feature id. An unknown id gives no feature
                            // and nothing happens.
                            val feature = appContext.characterManager.getFeatureForId(featureId)

                            feature?.let { feature ->
                                // get dialog title from feature
                                val dialogTitle = fragment.getDisplayNameForFeature(fragment, feature, false)

                                // check for valid title text
                                dialogTitle?.let { dialogTitle ->
                                    activity.searchEditText?.let { searchEditText ->
                                        // determine search text and category ID
                                        val searchText = searchEditText.text.toString().trim { it <= ' ' }

                                        // feature has not been bought?
                                        if (!(activity.appContext as ICcnfAppContext).characterManager.isFeatureValid(activity, false, feature)) {
                                            // no, display dialog with list name
                                            val arguments = Bundle()
                                            arguments.putLong("callerKey", 1010L)
                                            arguments.putString("titleString", dialogTitle)
                                            arguments.putLong(ListOtherDbDialogFragment.KEY_FEATURE_ID, featureId)
                                            arguments.putString(ListOtherDbDialogFragment.KEY_SEARCH_TEXT, searchText)
                                            arguments.putLong(ListOtherDbDialogFragment.KEY_CATEGORY_ID, parentCategoryId)
                                            arguments.putBoolean(ListOtherDbDialogFragment.KEY_SOLD_FLAG, false)
                                            val dialogListOtherDb = ListOtherDbDialogFragment()
                                            dialogListOtherDb.arguments = arguments
                                            try {
                                                dialogListOtherDb.show(activity.supportFragmentManager, "1010")
                                            } catch (rex: RuntimeException) {
                                                Log.e("AbstractBrowseDatabaseFragment", "Display of list dialog failed.", rex)
                                            }
                                        } else {
                                            // feature already bought, switch to this feature's data
                                            fragment.viewModel.specialFeature.value = feature
                                            fragment.viewModel.updateListScrollToTop()
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        if (fragment.viewModel.recentlyUsedItem.value == foodOrFoodList) {
                            // has been clicked on recently used item
                            activity.supportActionBar?.let {
                                if (!it.isShowing) {
                                    it.show()
                                }
                            }

                            fragment.viewModel.parentCategoryId.value = -3L
                            fragment.viewModel.specialFeature.value = null
                            fragment.viewModel.updateListScrollToTop()
                        } else if (fragment.viewModel.userDefinedFoodItem.value == foodOrFoodList) {
                            // has been clicked on user-defined foods item
                            activity.supportActionBar?.let {
                                if (!it.isShowing) {
                                    it.show()
                                }
                            }

                            fragment.viewModel.parentCategoryId.value = -1L
                            fragment.viewModel.specialFeature.value = null
                            fragment.viewModel.updateListScrollToTop()
                        } else if (fragment.viewModel.privateFoodsItem.value == foodOrFoodList) {
                            // has been clicked on private foods item
                            activity.supportActionBar?.let {
                                if (!it.isShowing) {
                                    it.show()
                                }
                            }

                            fragment.viewModel.parentCategoryId.value = -4L
                            fragment.viewModel.specialFeature.value = null
                            fragment.viewModel.updateListScrollToTop()
                        } else if (fragment.viewModel.favoritesItem.value == foodOrFoodList) {
                            // has been clicked on favorites item
                            activity.supportActionBar?.let {
                                if (!it.isShowing) {
                                    it.show()
                                }
                            }

                            fragment.viewModel.parentCategoryId.value = -2L
                            fragment.viewModel.specialFeature.value = null
                            fragment.viewModel.updateListScrollToTop()
                        } else if (fragment.viewModel.barcodeScannerItem.value == foodOrFoodList && activity is BrowseDatabaseActivity) {
                            // has been clicked on barcode scanner item
                            fragment.performBarcodeScan()
                        } else if (fragment.viewModel.expressItem.value == foodOrFoodList) {
                            // has been clicked on "Express" item
                            activity.performExpressInput()
                        } else {
                            // Rows above the "did you mean" item are direct matches. When that
                            // item is absent, indexOf gives -1 and every row counts as direct.
                            // Example: did-you-mean at index 10 and a tap at 12 gives false.
                            val didYouMeanIndex = fragment.viewModel.items.value!!.indexOf(fragment.viewModel.didYouMeanItem.value)
                            val isDirectMatch = didYouMeanIndex < 0 || pos < didYouMeanIndex

                            // A missing display date is passed as 0.
                            activity.handleSpecialOnRowClick(foodOrFoodList, fragment.viewModel.displayDate.value ?: 0L, fragment.viewModel.displayMeal.value, parentCategoryId, isDirectMatch)
                        }
                    }
                }
            }
        }
    }

    /**
     * Called when a count query for an other-database link finishes. Under SYNC it edits a copy of
     * items and writes it back. A row absent from the list gets its count and the whole list
     * refreshes. A listed row with a count below 1 in a paging adapter is removed. Otherwise the
     * count is set and only that row refreshes.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun updateFakeNameProviderOtherDbItem(recyclerView: RecyclerView, nameProvider: NameProviderWithFavorite, numEntries: Int) {
        // the query for this entry has finished
        (nameProvider.nameProvider as FakeNameProviderOtherDb).setQueryIsRunning(false)

        synchronized(SYNC) {
            val items = ArrayList(viewModel.items.value!!)
            val listAdapter = recyclerView.adapter
            if (listAdapter != null) {
                val posInAdapter = items.indexOf(nameProvider)
                if (posInAdapter < 0) {
                    // no entry in adapter --> update the entry and refresh the whole list
                    (nameProvider.nameProvider as FakeNameProviderOtherDb).setNumEntries(numEntries.toLong())
                    listAdapter.notifyDataSetChanged()
                } else if (numEntries < 1 && listAdapter is BasePagingAdapter) {
                    // entry already in adapter, but no entries anymore
                    items.removeAt(posInAdapter)
                    listAdapter.removeItemAt(posInAdapter)
                } else {
                    (nameProvider.nameProvider as FakeNameProviderOtherDb).setNumEntries(numEntries.toLong())
                    listAdapter.notifyItemChanged(posInAdapter)
                }

                // The copy is written back only when the adapter exists, so the ViewModel list and
                // the adapter stay in step.
                viewModel.items.value = items
            }
        }
    }

    /**
     * Dialog listing another database's entries for a feature, filled asynchronously. Its positive
     * button leads to preferences when the sold flag is set, and to billing otherwise.
     */
    class ListOtherDbDialogFragment : ListDialogFragment() {

        override fun configureBuilder(builder: AlertDialog.Builder): AlertDialog.Builder {
            val arguments = arguments

            return if (arguments != null && arguments.getBoolean(KEY_SOLD_FLAG)) {
                super.configureBuilder(builder)
                        .setPositiveButton(R.string.main_menu_button_prefs, this)
            } else {
                super.configureBuilder(builder)
                        .setPositiveButton(R.string.main_menu_button_billing, this)
            }
        }

        /**
         * Returns no synchronous adapter, so the list comes only from createListAdapterAsync.
         */
        override fun createListAdapter() = null

        override fun createListAdapterAsync(listView: ListView) {
            val activity = activity as? AbstractBrowseDatabaseActivity<*> ?: return
            if (activity.isFinishing) {
                return
            }

            val arguments = arguments

            // A missing key falls back to -1.
            val featureId = arguments?.getLong(KEY_FEATURE_ID) ?: -1
            val appContext = activity.appContext
            val feature = appContext.characterManager.getFeatureForId(featureId)

            val searchText = arguments?.getString(KEY_SEARCH_TEXT)
            val categoryId = arguments?.getLong(KEY_CATEGORY_ID) ?: -1

            val callback = OtherDbListCallback(searchText, feature, categoryId, listView, activity)

            // An empty or missing search text lists the category's entries in the other database.
            // Any other text searches it.
            if (searchText.isNullOrEmpty()) {
                activity.getObjectsFromOtherDb(feature, categoryId, callback)
            } else {
                activity.getObjectsThatMatchFromOtherDb(feature, searchText, callback)
            }
        }

        /**
         * When a live host exists, it checks that the host is an AbstractDbAccessingActivity and
         * that all four argument keys are present, and throws IllegalStateException otherwise.
         * With no host, or a finishing one, the checks are skipped.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val activity = activity

            // the following code block checks for several "precondition" properties
            // and throws an exception if one of them is missing
            if (activity != null && !activity.isFinishing) {
                if (activity !is AbstractDbAccessingActivity) {
                    throw IllegalStateException("Surrounding activity has to be an AbstractDbAccessingActivity!")
                }

                val arguments = arguments
                if (arguments == null || !arguments.containsKey(KEY_FEATURE_ID)) {
                    throw IllegalStateException("Key of the feature ID (KEY_CHARACTER_ID) was not set!")
                } else if (!arguments.containsKey(KEY_SEARCH_TEXT)) {
                    throw IllegalStateException("Key of the search text (KEY_SEARCH_TEXT) was not set!")
                } else if (!arguments.containsKey(KEY_CATEGORY_ID)) {
                    throw IllegalStateException("Key of the category ID (KEY_CATEGORY_ID) was not set!")
                } else if (!arguments.containsKey(KEY_SOLD_FLAG)) {
                    throw IllegalStateException("Key of the sold flag (KEY_SOLD_FLAG) was not set!")
                }
            }

            // return created dialog
            return super.onCreateDialog(savedInstanceState)
        }

        /**
         * Argument keys shared by RowOnClickListener, which sets them, and this dialog, which
         * reads them.
         */
        companion object {
            const val KEY_FEATURE_ID = "featureId"
            const val KEY_SEARCH_TEXT = "searchText"
            const val KEY_CATEGORY_ID = "categoryId"
            const val KEY_SOLD_FLAG = "soldFlag"
        }
    }

    /**
     * Simple list adapter that shows each item's name, with ", brand" added for foods that have a
     * non-empty brand.
     */
    internal class SimpleFoodNameAdapter internal constructor(context: Activity, items: List<INameProvider?>) : ArrayAdapter<INameProvider>(context, R.layout.foodname_list_row, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val rowView = convertView ?: (context as Activity).layoutInflater.inflate(R.layout.foodname_list_row, parent, false)

            // The label TextView is cached in the row's tag, so findViewById runs only once per
            // inflated row and recycled rows reuse it.
            val foodNameTextView: TextView = rowView.tag as TextView?
                    ?: rowView.findViewById<TextView>(R.id.label).also { rowView.tag = it }

            // Example: a food named Yogurt with brand Farm gives "Yogurt, Farm". A null item
            // leaves the label empty.
            foodNameTextView.text = StringBuilder().apply {
                getItem(position)?.let {
                    append(it.name)
                    if (it is Food) {
                        val foodBrand = it.brand
                        if (!foodBrand.isNullOrEmpty()) {
                            append(", ")
                            append(foodBrand)
                        }
                    }
                }
            }.toString()

            return rowView
        }
    }
}
