/*
 * Loads one level of the browse list and installs it in the fragment's list view. onSuccess gets
 * the parent category, sets the "go to parent" row text when the id is not 0, and then picks a
 * data source from parentCategoryId. Ids of 0 or more fetch sub-categories through
 * categoriesCallback. For ids other than 0 it chains getObjects, may insert rows for unlicensed
 * database features, and passes the combined list on. Every path ends in uiUpdateCallback, which
 * adds the fixed rows, works out paging and installs the adapter while holding
 * AbstractBrowseDatabaseFragment.SYNC. The nested callbacks share the captured uiUpdateList and
 * the fragment's view-model values.
 */
package org.calnenia.ccnf.common.gui.browse

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.recyclerview.widget.RecyclerView
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError
import org.calnenia.android.common.widget.paging.IPagingListView
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.data.Category

/**
 * The nested onSuccess(newList) overrides reuse the name of an enclosing callback's parameter, so
 * the shadowing warning is silenced. The constructor values are captured by every nested callback.
 */
@Suppress("NAME_SHADOWING")
internal class BrowseParentCategoryCallback(
    private val parentCategoryId: Long,
    private val fragment: AbstractBrowseDatabaseFragment<*>,
    private val activity: AbstractBrowseDatabaseActivity<*>,
    private val edition: CcnfEdition,
    private val appContext: ICcnfAppContext,
    private val restoreScrollPosition: Boolean,
) : IDataAccessCallback<Category> {

    /**
     * Returning false means onSuccess is not asked for on the UI thread, which is why the
     * view-model writes below go through runOnUiThread.
     */
    override fun callOnSuccessFromUiThread(): Boolean {
        return false
    }

    override fun onCancelled() {
        // ignore
    }

    /**
     * The fragment shows its no-access state and the activity handles the error itself; the three
     * nested callbacks handle failure the same way.
     */
    override fun onFailure(error: IDataAccessError) {
        fragment.displayNoDatabaseAccess()
        activity.handleDataAccessError(error)
    }

    override fun onSuccess(parentCategory: Category?) {
        // Id 0 is the root and has no parent row. Negative list ids (favorites, recent, private,
        // user-defined) are not 0, so they also get a go-to-parent label.
        if (parentCategoryId != 0L) {
            val parentName = parentCategory?.name
            // When a special feature is active, the parent row is labelled with the feature's
            // display name instead of the category name.
            val specialFeature = fragment.viewModel.specialFeature.value
            try {
                if (specialFeature == null) {
                    // A null or empty name falls back to the short text without a placeholder; the
                    // name "Fruit" is formatted into the long text.
                    val gotoParentName = if (parentName != null && parentName.isNotEmpty()) {
                        String.format(
                            fragment.getString(R.string.browse_goto_parent_category_long),
                            parentName
                        )
                    } else {
                        fragment.getString(R.string.browse_goto_parent_category)
                    }
                    // The view-model value is written on the UI thread because this method may run
                    // on another thread.
                    activity.runOnUiThread {
                        fragment.viewModel.gotoParentCategoryItem.value = NameProviderWithIcon(
                            FakeNameProvider(gotoParentName),
                            R.drawable.arrow_up,
                            false
                        )
                    }
                } else {
                    // This call passes false as the last argument, while the unlicensed-feature
                    // rows further down pass true.
                    val specialFeatureName = fragment.getDisplayNameForFeature(
                        fragment, specialFeature, false
                    )
                    val gotoParentName =
                        if (specialFeatureName != null && specialFeatureName.isNotEmpty()) {
                            String.format(
                                fragment.getString(R.string.browse_goto_parent_special_feature_long),
                                specialFeatureName
                            )
                        } else {
                            fragment.getString(R.string.browse_goto_parent_special_feature)
                        }
                    activity.runOnUiThread {
                        fragment.viewModel.gotoParentCategoryItem.value = NameProviderWithIcon(
                            FakeNameProvider(gotoParentName),
                            R.drawable.arrow_up,
                            false
                        )
                    }
                }
            } catch (ignored: IllegalStateException) {
                // Fragment.getString throws IllegalStateException when the fragment is not
                // attached. Returning here drops the whole load, so no list is fetched.
                return
            } catch (ignored: NullPointerException) {
                return
            }
        }

        // This is the final stage, and it asks to run on the UI thread. Ids -2, -3, -4 and other
        // negative ids call it directly; categoriesCallback calls it for ids of 0 or more.
        val uiUpdateCallback = object : IDataAccessCallback<List<Any?>> {
            override fun callOnSuccessFromUiThread(): Boolean {
                return true
            }

            override fun onCancelled() {
                // ignore
            }

            override fun onFailure(error: IDataAccessError) {
                fragment.displayNoDatabaseAccess()
                activity.handleDataAccessError(error)
            }

            override fun onSuccess(newList: List<Any?>?) {
                // A null list is treated as an unknown data-access error.
                if (newList == null) {
                    Log.e(
                        "AbstractBrowseDatabaseFragment",
                        "uiUpdateCallback received null! parentCategoryId = $parentCategoryId",
                    )
                    onFailure(UnknownDataAccessError())
                    return
                }

                // Building the list, setting the adapter and configuring paging all run under the
                // shared SYNC lock, so they do not interleave with other code that locks the same
                // object.
                synchronized(AbstractBrowseDatabaseFragment.SYNC) {
                    val uiUpdateList: MutableList<NameProviderWithFavorite> = mutableListOf()

                    // Root leading rows come in a fixed order: barcode, express, favorites,
                    // recently used. Each `!!` requires the item to be set whenever its support
                    // flag is true.
                    if (parentCategoryId == 0L) {
                        if (fragment.viewModel.supportsBarcodeScanner.value == true) {
                            uiUpdateList.add(fragment.viewModel.barcodeScannerItem.value!!)
                        }

                        if (fragment.viewModel.supportsExpressInput.value == true) {
                            uiUpdateList.add(fragment.viewModel.expressItem.value!!)
                        }

                        if (fragment.viewModel.supportsFavoriteItems.value == true) {
                            uiUpdateList.add(fragment.viewModel.favoritesItem.value!!)
                        }

                        if (fragment.viewModel.supportsRecentlyUsedItems.value == true) {
                            uiUpdateList.add(fragment.viewModel.recentlyUsedItem.value!!)
                        }
                    } else {
                        // When supportsGotoParent is true, gotoParentCategoryItem must already
                        // hold a value or `!!` throws.
                        if (fragment.viewModel.supportsGotoParent.value == true) {
                            uiUpdateList.add(fragment.viewModel.gotoParentCategoryItem.value!!)
                        }
                    }

                    // This is an unchecked cast, so every element must really be a
                    // NameProviderWithFavorite.
                    uiUpdateList.addAll(newList as List<NameProviderWithFavorite>)

                    // Both values stay 0 and false at the root or when paging is unsupported.
                    var numberOfNonFoods = 0
                    var showPagingButton = false
                    if (fragment.viewModel.listSupportsPaging(edition)) {
                        if (parentCategoryId != 0L) {
                            numberOfNonFoods = fragment.getNumberOfNonFoods(uiUpdateList)
                            // A full page suggests more data. For example, 54 rows with 4
                            // non-foods and a foodPagingSize of 50 gives 50 == 50, so the button
                            // shows. With 53 rows the count is 49, so there is no button. The
                            // WORLD edition never pages here.
                            showPagingButton = CcnfEdition.WORLD != edition && uiUpdateList.isNotEmpty() &&
                                    uiUpdateList.size - numberOfNonFoods == appContext.dataAccess.foodPagingSize
                        }
                    }

                    // The root gets trailing user-defined and private-foods rows. Other ids get
                    // the activity's specific add rows, but only when no paging button is shown.
                    if (parentCategoryId == 0L) {
                        if (fragment.viewModel.supportsUserDefinedItems.value == true) {
                            uiUpdateList.add(fragment.viewModel.userDefinedFoodItem.value!!)
                        }
                        if (fragment.viewModel.isSupportingPrivateFoodsItem()) {
                            uiUpdateList.add(fragment.viewModel.privateFoodsItem.value!!)
                        }
                    } else if (!showPagingButton) {
                        activity.addSpecificAddItems(uiUpdateList, false)
                    }
                    // The final list is published to the view model before the adapter is built
                    // from the same list.
                    fragment.viewModel.items.value = uiUpdateList

                    // The third argument is true only for positive ids, so the negative list ids
                    // and the root pass false.
                    val adapter = activity.createNewListAdapter(
                        fragment, fragment.rowOnClickListener, parentCategoryId > 0,
                        false, uiUpdateList,
                    )

                    // Either caught exception skips the rest of the view setup, but scroll restore
                    // and finishedListUpdate still run. If the cast fails, the adapter has already
                    // been set while paging stays unconfigured.
                    try {
                        val listView =
                            fragment.findViewById<RecyclerView>(android.R.id.list)
                        if (listView != null) {
                            listView.adapter = adapter
                            val pagingListView = listView as IPagingListView
                            pagingListView.setHasMoreItems(showPagingButton)
                            // The listener receives the non-food count computed above, which is 0
                            // when paging is off or at the root.
                            pagingListView.setPagingableListener(AbstractBrowseDatabaseFragment.BrowsePaginableListener(
                                fragment, parentCategoryId, numberOfNonFoods
                            ))
                        }
                    } catch (ignored: IllegalStateException) {
                    } catch (ignored: ClassCastException) {
                    }

                    // The scroll position is restored only after the new adapter is in place.
                    if (restoreScrollPosition) {
                        fragment.restoreListScrollPosition()
                    }

                    // The fragment is notified last, with the complete list.
                    fragment.finishedListUpdate(uiUpdateList)
                }
            }
        }

        // This is the first stage for ids of 0 or more. Its onSuccess may run off the UI thread,
        // so UI work is posted or delegated to callbacks that run on the UI thread.
        val categoriesCallback = object : IDataAccessCallback<List<Any?>> {
            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }

            override fun onCancelled() {
                // ignore
            }

            override fun onFailure(error: IDataAccessError) {
                fragment.displayNoDatabaseAccess()
                activity.handleDataAccessError(error)
            }

            override fun onSuccess(newList: List<Any?>?) {
                if (newList == null) {
                    Log.e(
                        "AbstractBrowseDatabaseFragment",
                        "categoriesCallback received null!" +
                                "  parentCategoryId = $parentCategoryId"
                    )
                    // The failure is posted to the main looper because onFailure touches the
                    // fragment.
                    Handler(Looper.getMainLooper()).post { onFailure(UnknownDataAccessError()) }
                    return
                }

                // This list is captured and extended by the nested getObjects callback, so
                // categories always come first.
                val uiUpdateList: MutableList<NameProviderWithFavorite> = mutableListOf()

                uiUpdateList.addAll(activity.wrapCategories(newList as List<Category>))

                // The category count is taken before any objects are appended. Comparing it later
                // shows whether any objects followed.
                val numberOfCategories = uiUpdateList.size

                // For ids other than 0, objects are fetched after the categories, with 0 as the
                // second argument.
                if (parentCategoryId != 0L) {
                    activity.getObjects(
                        parentCategoryId,
                        0,
                        object : IDataAccessCallback<List<Any?>> {
                            override fun callOnSuccessFromUiThread(): Boolean {
                                return true
                            }

                            override fun onCancelled() {
                                // ignore
                            }

                            override fun onFailure(error: IDataAccessError) {
                                fragment.displayNoDatabaseAccess()
                                activity.handleDataAccessError(error)
                            }

                            override fun onSuccess(newList: List<Any?>?) {
                                // If the fragment is detached or the activity is finishing,
                                // nothing is shown and uiUpdateCallback is never called.
                                if (fragment.isDetached || activity.isFinishing) {
                                    return
                                }

                                if (newList == null) {
                                    Log.e(
                                        "AbstractBrowseDatabaseFragment",
                                        "getObjects($parentCategoryId, 0, _) returned null!",
                                    )
                                    // This callback asks to run on the UI thread, so onFailure is
                                    // called directly instead of being posted.
                                    onFailure(UnknownDataAccessError())
                                    return
                                }

                                uiUpdateList.addAll(newList as List<NameProviderWithFavorite>)

                                val numberOfItems = uiUpdateList.size

                                // Feature rows are added only when all of these hold: the FULL
                                // edition, a supported shop, at least one object after the
                                // categories, a positive id and no active special feature.
                                if (CcnfEdition.FULL == edition &&
                                    (activity.appContext as ICcnfAppContext).isShopSupported(activity) &&
                                    numberOfCategories != numberOfItems && parentCategoryId > 0 &&
                                    fragment.viewModel.specialFeature.value == null
                                ) {
                                    val unlicensedDatabaseFeatures = activity.unlicensedDatabaseFeatures
                                    if (unlicensedDatabaseFeatures != null && unlicensedDatabaseFeatures.isNotEmpty()) {
                                        // walk backwards so that inserting at the same index keeps the original order
                                        var i = unlicensedDatabaseFeatures.size - 1
                                        while (i >= 0) {
                                            val unlicensedDatabaseFeature = unlicensedDatabaseFeatures[i]
                                            try {
                                                // Features whose display text is null get no row,
                                                // and a null entry in the list throws at `!!`.
                                                val unlicensedDatabaseFeatureText = fragment.getDisplayNameForFeature(
                                                    fragment, unlicensedDatabaseFeature!!,
                                                    true,
                                                )
                                                if (unlicensedDatabaseFeatureText != null) {
                                                    // Every row is inserted at the count after objects,
                                                    // so the rows follow the objects. With 5 items and
                                                    // features [A, B], B goes to index 5 and then A goes
                                                    // to index 5, leaving A at 5 and B at 6.
                                                    uiUpdateList.add(
                                                        numberOfItems,
                                                        NameProviderWithIcon(
                                                            FakeNameProviderOtherDb(
                                                                unlicensedDatabaseFeature.id,
                                                                unlicensedDatabaseFeatureText,
                                                                fragment.getString(R.string.browse_other_search),
                                                                fragment.getString(R.string.browse_other_found_entries),
                                                            ),
                                                            R.drawable.info_gray, false,
                                                        ),
                                                    )
                                                }
                                            } catch (ignored: IllegalStateException) {
                                                // Returning here abandons the whole update, so
                                                // uiUpdateCallback is not reached and the list is
                                                // not replaced.
                                                return
                                            } catch (ignored: NullPointerException) {
                                                return
                                            }
                                            i--
                                        }
                                    }
                                }

                                // This callback already runs on the UI thread, so the final stage
                                // is called directly.
                                uiUpdateCallback.onSuccess(uiUpdateList)
                            }
                        },
                    )
                } else {
                    // At the root only categories are shown. They are handed over directly on the
                    // main thread and posted to it otherwise.
                    if (Looper.getMainLooper().thread == Thread.currentThread()) {
                        uiUpdateCallback.onSuccess(uiUpdateList)
                    } else {
                        Handler(Looper.getMainLooper()).post {
                            uiUpdateCallback.onSuccess(uiUpdateList)
                        }
                    }
                }
            }
        }
        // Ids of 0 or more are categories, -2 is favorites, -3 is recently used and -4 is private
        // foods. Any other negative id loads user-defined objects. The cast only changes the
        // callback's generic type.
        if (parentCategoryId >= 0) {
            activity.getCategories(parentCategoryId, categoriesCallback as IDataAccessCallback<List<Category>>)
        } else if (parentCategoryId == -2L) {
            activity.getFavoriteObjects(uiUpdateCallback)
        } else if (parentCategoryId == -3L) {
            activity.getRecentlyUsedObjects(uiUpdateCallback)
        } else if (parentCategoryId == -4L) {
            activity.getPrivateFoods(uiUpdateCallback)
        } else {
            activity.getUserDefinedObjects(uiUpdateCallback)
        }
    }

}
