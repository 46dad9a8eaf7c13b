/*
 * Holds the editable list in a MutableLiveData that the adapter observes, together with a
 * subclass-defined maximum size. Construction hands the LiveData to triggerAsyncItemsInit so a
 * subclass can fill it later, and addNewItem adds entries when the menu asks for one.
 */
package org.calnenia.ccnf.common.gui.util.listconfig

import android.view.View
import android.view.ViewTreeObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity

/**
 * ViewModel with a list of [AbstractListConfigItemWrapper] items.
 *
 * @param T the wrapped item type
 * @param W the item wrapper type
 */
abstract class AbstractListConfigViewModel<T : Any, W : AbstractListConfigItemWrapper<T>>(
    activity: AbstractNavDrawerActivity,
    items: MutableList<W>
) : ViewModel() {

    abstract val maxNumberOfItems: Int

    /**
     * Counts 0 while the LiveData holds no list.
     */
    val currentNumberOfItems: Int
        get() = itemsLiveData.value?.size ?: 0

    val itemsLiveData: MutableLiveData<MutableList<W>>

    init {
        val itemsLiveData = MutableLiveData<MutableList<W>>(items)
        // Runs before the field is assigned, so an override must use the parameter; reading
        // itemsLiveData here would still find it unset.
        triggerAsyncItemsInit(activity, itemsLiveData)
        this.itemsLiveData = itemsLiveData
    }

    abstract fun triggerAsyncItemsInit(activity: AbstractNavDrawerActivity, itemsLiveData: MutableLiveData<MutableList<W>>)

    abstract fun addNewItem(activity: AbstractListConfigActivity<T, W, *>)

    /**
     * Waits for the view's next layout pass, then runs the runnable after delay milliseconds; the
     * listener removes itself, so the runnable is posted only once.
     */
    protected fun executeOnGlobalLayoutDelayed(view: View, delay: Long, runnable: Runnable) {
        val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                view.postDelayed(runnable, delay)
            }
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(listener)
    }
}
