/*
 * Binds the wrapper list held in a MutableLiveData to RecyclerView rows, each showing the
 * wrapper's toString and a drag handle. Drags and swipes edit the list in place, forward to an
 * optional callback, then notify the RecyclerView of the exact change. In-place edits emit no new
 * LiveData value, so the observer redraws everything only when a new list is set. Its registration
 * follows whether the RecyclerView is attached to a window.
 */
package org.calnenia.ccnf.common.gui.util.listconfig

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import java.util.Collections
import itemtouch.OnStartDragListener
import itemtouch.ItemTouchHelperAdapter
import itemtouch.ItemTouchHelperViewHolder
import org.calnenia.ccnf.common.R

/**
 * A RecyclerView.Adapter for the list configuration items that also is an [ItemTouchHelperAdapter].
 *
 * @param T the wrapped type
 * @param W the wrapper type
 */
class ListConfigAdapter<T : Any, W : AbstractListConfigItemWrapper<T>>(
    private val itemsLiveData: MutableLiveData<MutableList<W>>,
    private val dragStartListener: OnStartDragListener,
    private val itemChangeCallback: ItemTouchHelperAdapter? = null
) : RecyclerView.Adapter<ListConfigAdapter.ItemViewHolder>(),
    ItemTouchHelperAdapter {

    /**
     * Any new list value, from setValue or postValue, redraws all rows.
     */
    private val itemsObserver = Observer<MutableList<W>> { _ -> notifyDataSetChanged() }

    /**
     * Keeps the observer registered only while the RecyclerView is attached to a window, so no
     * updates reach a detached view.
     */
    private val windowListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            itemsLiveData.observeForever(itemsObserver)
        }

        override fun onViewDetachedFromWindow(v: View) {
            itemsLiveData.removeObserver(itemsObserver)
        }
    }

    init {
        // Registered at once so a value set before the view attaches is still seen; adding the
        // same observer again later has no effect in LiveData.
        itemsLiveData.observeForever(itemsObserver)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        recyclerView.addOnAttachStateChangeListener(windowListener)
        // If the RecyclerView is already attached, the attach callback will not fire for it, so
        // the observer is added here directly.
        if (recyclerView.isAttachedToWindow) itemsLiveData.observeForever(itemsObserver)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        recyclerView.removeOnAttachStateChangeListener(windowListener)
        // Removes both the listener and the observer so the LiveData no longer holds this adapter.
        itemsLiveData.removeObserver(itemsObserver)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.listconfig_item, parent, false))
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // Shows an empty string while the LiveData holds no list.
        holder.textView.text = itemsLiveData.value?.get(position)?.toString() ?: ""
        // Touching the handle starts dragging the item
        holder.handleView.setOnTouchListener { _, event ->
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                dragStartListener.onStartDrag(holder)
            }
            // Returning false leaves the touch event to any other handlers.
            false
        }
    }

    override fun getItemCount(): Int {
        return itemsLiveData.value?.size ?: 0
    }

    /**
     * The entry is removed from the backing list before the callback runs; dismissing position 2
     * of [A, B, C, D] leaves [A, B, D].
     */
    override fun onItemDismiss(position: Int) {
        itemsLiveData.value?.removeAt(position)
        itemChangeCallback?.onItemDismiss(position)
        notifyItemRemoved(position)
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        // Swaps the two entries in place: moving 0 to 1 in [A, B, C] gives [B, A, C].
        itemsLiveData.value?.let { Collections.swap(it, fromPosition, toPosition) }
        itemChangeCallback?.onItemMove(fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
        // The move is always reported as accepted.
        return true
    }

    /**
     * Holds the row views from listconfig_item; the row turns light gray while selected for
     * dragging or swiping and transparent again when cleared.
     */
    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        ItemTouchHelperViewHolder {

        val textView: TextView = itemView.findViewById(R.id.text)
        val handleView: ImageView = itemView.findViewById(R.id.handle)

        override fun onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY)
        }

        override fun onItemClear() {
            itemView.setBackgroundColor(Color.TRANSPARENT)
        }
    }
}
