package itemtouch

import androidx.recyclerview.widget.RecyclerView

/**
 * Is told when the user starts dragging a list item (by touching its handle).
 */
interface OnStartDragListener {
    fun onStartDrag(viewHolder: RecyclerView.ViewHolder)
}
