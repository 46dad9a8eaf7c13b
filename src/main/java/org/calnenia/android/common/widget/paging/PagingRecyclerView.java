/*
 * A RecyclerView that asks a listener for the next page when scrolling reaches the position just
 * past the adapter's core items. A scroll listener added by init checks the layout manager and
 * adapter on every scroll, and acts only with a LinearLayoutManager and an adapter implementing
 * IPagingBaseAdapter. The isLoading flag is set by that listener and cleared by onFinishLoading or
 * setIsLoading, so only one request is open at a time. The has-more flag lives in the adapter, not
 * in this view. The listener is removed on detach and added again on the next attach.
 */
package org.calnenia.android.common.widget.paging;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class PagingRecyclerView extends RecyclerView implements IPagingListView
{
	
	/**
	 * Null only while detached; onAttachedToWindow relies on that to know whether it must register
	 * a listener again.
	 */
	private OnScrollListener onScrollListener;
	private IPagingable pagingableListener;
	private boolean isLoading;
	
	public PagingRecyclerView(Context context)
	{
		super(context);
		// Each constructor calls init, so the scroll listener is active from construction on.
		init();
	}

	public PagingRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public PagingRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	/* (non-Javadoc)
	 * @see org.calnenia.android.common.widget.paging.IPagingListView#hasMoreItems()
	 */
	@Override
	public boolean hasMoreItems()
	{
		final Adapter<?> adapter = getAdapter();
		// Gives false when there is no adapter or it is not an IPagingBaseAdapter.
		return (adapter instanceof IPagingBaseAdapter)
				&& ((IPagingBaseAdapter) adapter).hasMoreItems();
	}

	/* (non-Javadoc)
	 * @see org.calnenia.android.common.widget.paging.IPagingListView#isLoading()
	 */
	@Override
	public boolean isLoading()
	{
		return isLoading;
	}

	
	/* (non-Javadoc)
	 * @see androidx.recyclerview.widget.RecyclerView#onAttachedToWindow()
	 */
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// The listener dropped on a previous detach is registered again.
		if (null == onScrollListener)
		{
			init();
		}
	}

	/* (non-Javadoc)
	 * @see androidx.recyclerview.widget.RecyclerView#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		if (null != onScrollListener)
		{
			removeOnScrollListener(onScrollListener);
			// Clearing the field lets onAttachedToWindow tell a detached view from a freshly built
			// one, whose listener init already added, so the view never holds two listeners.
			onScrollListener = null;
		}
		super.onDetachedFromWindow();
	}

	/* (non-Javadoc)
	 * @see org.calnenia.android.common.widget.paging.IPagingListView#onFinishLoading(boolean, java.util.List)
	 */
	@Override
	public void onFinishLoading(boolean moreItems, final List<?> newItems)
	{
		final Adapter<?> adapter = getAdapter();
		if (adapter instanceof IPagingBaseAdapter)
		{
			((IPagingBaseAdapter) adapter).setHasMoreItems(moreItems);
			// The has-more flag is stored before loading is cleared, so the next scroll check sees
			// both new values.
			setIsLoading(false);
			// A null or empty list leaves the adapter's items unchanged, though the flags are
			// still updated.
			if ((null != newItems) && !newItems.isEmpty())
			{
				((IPagingBaseAdapter) adapter).addMoreItems(newItems);
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.calnenia.android.common.widget.paging.IPagingListView#setHasMoreItems(boolean)
	 */
	@Override
	public void setHasMoreItems(boolean moreItems)
	{
		final Adapter<?> adapter = getAdapter();
		if (adapter instanceof IPagingBaseAdapter)
		{
			((IPagingBaseAdapter) adapter).setHasMoreItems(moreItems);
		}
	}

	/* (non-Javadoc)
	 * @see org.calnenia.android.common.widget.paging.IPagingListView#setIsLoading(boolean)
	 */
	@Override
	public void setIsLoading(boolean isLoading)
	{
		// Only sets the flag; a caller can pass false here to allow a new request without
		// delivering items.
		this.isLoading = isLoading;
	}

	/* (non-Javadoc)
	 * @see org.calnenia.android.common.widget.paging.IPagingListView#setPagingableListener(org.calnenia.android.common.widget.paging.IPagingable)
	 */
	@Override
	public void setPagingableListener(IPagingable pagingableListener)
	{
		this.pagingableListener = pagingableListener;
	}

	private void init()
	{
		// Adapter and layout manager are read on each scroll event, so replacing either later
		// takes effect at once.
		onScrollListener = new OnScrollListener()
		{
			
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState)
			{
				// do nothing
			}
			
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				final LayoutManager layoutManager = getLayoutManager();
				final Adapter<?> adapter = getAdapter();
				if ((layoutManager instanceof LinearLayoutManager)
						&& (adapter instanceof IPagingBaseAdapter))
				{
					final IPagingBaseAdapter pagingBaseAdapter = (IPagingBaseAdapter) adapter;
					final boolean moreItems = pagingBaseAdapter.hasMoreItems();
					final int coreItemCount = pagingBaseAdapter.getCoreItemCount();
					final int lastVisibleItem = ((LinearLayoutManager) layoutManager)
							.findLastVisibleItemPosition();
					// shift the position by one if the adapter shows a header
					final int correction = pagingBaseAdapter.hasHeader() ? 1 : 0;
					// With 20 core items and a header, the request fires when position 21 becomes
					// the last visible one; without a header it fires at position 20. An empty
					// adapter never triggers.
					if (!isLoading && moreItems && (coreItemCount > 0)
							&& (lastVisibleItem == (coreItemCount + correction))
							&& (null != pagingableListener))
					{
						// Set before the callback so that, if the listener calls onFinishLoading
						// synchronously, its reset is not overwritten afterwards.
						isLoading = true;
						pagingableListener.onLoadMoreItems();
					}
				}
			}
		};
		addOnScrollListener(onScrollListener);
	}

}
