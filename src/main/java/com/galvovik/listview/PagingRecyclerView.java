/*
 * Watches scrolling and asks a listener for the next page when the user reaches the adapter's
 * loading footer. On each scroll, the listener compares the last visible position with the
 * adapter's real item count, and that position is the footer row. When no load is running, it sets
 * isLoading and calls onLoadMoreItems. No further requests fire until the caller reports back
 * through onFinishLoading, which updates hasMoreItems, clears isLoading and appends the new page.
 * Paging works only with a LinearLayoutManager and an IPagingBaseAdapter; otherwise the scroll
 * checks do nothing.
 */
package com.galvovik.listview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A {@link RecyclerView} that load more items when last item of the list is reached
 *
 */
public class PagingRecyclerView extends RecyclerView implements IPagingListView {

	private boolean isLoading;
	private IPagingable pagingableListener;
	/**
	 * Kept so it can be removed on detach and so attach can tell whether it must be installed
	 * again.
	 */
	private RecyclerView.OnScrollListener onScrollListener;

	public PagingRecyclerView(Context context) {
		super(context);
		init();
	}

    public PagingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PagingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

	private void init() {
		addOnScrollListener(onScrollListener = new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                RecyclerView.LayoutManager manager = getLayoutManager();
                RecyclerView.Adapter adapter = getAdapter();
				if (manager instanceof LinearLayoutManager && adapter instanceof IPagingBaseAdapter) {
					IPagingBaseAdapter iAdapter = (IPagingBaseAdapter) adapter;
					boolean hasMoreItems = iAdapter.hasMoreItems();
					int basicItemCount = iAdapter.getBasicItemCount();
					int lastItemInView = ((LinearLayoutManager) manager).findLastVisibleItemPosition();
					// With 20 items the footer is at position 20, so seeing position 20 triggers a
					// load. The count check stops an empty list, whose only row 0 is the footer,
					// from requesting more.
					if (!isLoading && hasMoreItems && basicItemCount > 0 && lastItemInView == basicItemCount) {
						if (pagingableListener != null) {
							// The flag is set only when a listener exists, so without one nothing
							// is marked as loading.
							isLoading = true;
							pagingableListener.onLoadMoreItems();
						}
					}
				}
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {}
		});
	}

	@Override
	public boolean hasMoreItems() {
		RecyclerView.Adapter adapter = getAdapter();
		if (adapter instanceof IPagingBaseAdapter) {
			return ((IPagingBaseAdapter) adapter).hasMoreItems();
		} else {
			return false;
		}
	}

	@Override
	public boolean isLoading() {
		return isLoading;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Detach clears the listener, so a view attached again re-registers it; on the first
		// attach the constructor's listener is still set and this is skipped.
		if (onScrollListener == null) {
			init();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (onScrollListener != null) {
			removeOnScrollListener(onScrollListener);
			onScrollListener = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void onFinishLoading(boolean hasMoreItems, List<?> newItems) {
		RecyclerView.Adapter adapter = getAdapter();
		if (adapter instanceof IPagingBaseAdapter) {
			IPagingBaseAdapter iAdapter = (IPagingBaseAdapter) adapter;
			// The flag is updated before the empty-page return, so a last empty page still hides
			// the footer, and loading is cleared in both cases.
			iAdapter.setHasMoreItems(hasMoreItems);
			setIsLoading(false);
			if (newItems == null || newItems.isEmpty()) {
				return;
			}
			iAdapter.addMoreItems(newItems);
		}
	}

	@Override
	public void setHasMoreItems(boolean hasMoreItems) {
		RecyclerView.Adapter adapter = getAdapter();
		if (adapter instanceof IPagingBaseAdapter) {
			((IPagingBaseAdapter) adapter).setHasMoreItems(hasMoreItems);
		}
	}

	@Override
	public void setIsLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	@Override
	public void setPagingableListener(IPagingable pagingableListener) {
		this.pagingableListener = pagingableListener;
	}
}
