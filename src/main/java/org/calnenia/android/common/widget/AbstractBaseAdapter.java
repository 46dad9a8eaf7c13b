package org.calnenia.android.common.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * RecyclerView adapter over a list of items, one row per item, each row inflated from
 * {@link #getItemLayoutResId()}. Access to the list is synchronized on the list itself.
 *
 * @param <T> item type
 * @param <VH> ViewHolder
 */
public abstract class AbstractBaseAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected final List<T> items;

    public AbstractBaseAdapter(final List<T> items) {
        this.items = items;
    }

    @LayoutRes
    protected abstract int getItemLayoutResId();

    protected abstract VH createNewViewHolderInstance(View view);

    @Override
    public int getItemCount() {
        synchronized (items) {
            return items.size();
        }
    }

    @Override
    public VH onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(getItemLayoutResId(), parent, false);
        return createNewViewHolderInstance(view);
    }
}
