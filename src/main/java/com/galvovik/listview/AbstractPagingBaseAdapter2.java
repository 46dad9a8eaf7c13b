/*
 * Adds a trailing loading row to a RecyclerView adapter while more items are expected. When
 * hasMoreItems is set, getItemCount reports one extra row and getItemViewType gives that last
 * position a reserved type. onCreateViewHolder inflates the loading layout for that type, and
 * onBindViewHolder skips it, so subclasses bind only real items by position. addMoreItems and
 * setHasMoreItems change the data and then refresh every row.
 */
package com.galvovik.listview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.calnenia.android.common.R;
import org.calnenia.android.common.widget.AbstractBaseAdapter;

/**
 *  PagingBaseAdapter for Paging Recycler View
 *
 * @param <T> item type, for example: <code>class MyAdapter extends AbstractPagingBaseAdapter2&lt;ItemVO, ViewHolder&gt;</code>
 * @param <VH> ViewHolder
 */
public abstract class AbstractPagingBaseAdapter2<T, VH extends RecyclerView.ViewHolder> extends AbstractBaseAdapter<T, VH> implements IPagingBaseAdapter<T> {

    /**
     * Reserved view type for the footer; the base getItemViewType must never return this value for
     * a real item, or that item would get a footer holder.
     */
    private static final int TYPE_FOOTER = Integer.MIN_VALUE;

    private boolean hasMoreItems;

    public AbstractPagingBaseAdapter2(List<T> items) {
        super(items);
    }

    private boolean useFooter() {
        return hasMoreItems();
    }

    @Override
    public void addMoreItems(List<? extends T> elements) {
        // The append happens while holding the list's own monitor.
        synchronized (items) {
            items.addAll(elements);
        }
        // A full refresh is needed because the footer's position moves when items are appended.
        notifyDataSetChanged();
    }

    @Override
    public int getBasicItemCount() {
        return super.getItemCount();
    }

    @Override
    public int getItemCount() {
        // For example, 10 items with more pending gives 11 rows, and the footer sits at position
        // 10; with no more items the count is 10.
        return getBasicItemCount() + (useFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return (position == getBasicItemCount() && useFooter() ?
                TYPE_FOOTER :
                super.getItemViewType(position));
    }

    @Override
    public boolean hasMoreItems() {
        return hasMoreItems;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Footer rows have nothing to bind, so only holders that are not the footer at the last
        // position reach the subclass.
        if (!(position == getBasicItemCount() && holder.getItemViewType() == TYPE_FOOTER)) {
            onBindBasicItemView(holder, position);
        }
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            final View view =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_view, parent, false);
            return createNewFooterViewHolderInstance(view);
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    protected abstract VH createNewFooterViewHolderInstance(View view);

    /**
     * Called only with positions below getBasicItemCount, so subclasses can index the item list
     * directly.
     */
    public abstract void onBindBasicItemView(VH holder, int position);

    @Override
    public void setHasMoreItems(final boolean hasMoreItems) {
        this.hasMoreItems = hasMoreItems;
        // Refreshing makes the footer row appear or disappear to match the new flag.
        notifyDataSetChanged();
    }
}
