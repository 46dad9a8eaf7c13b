package com.galvovik.listview;

/**
 * Listener that is fired when a paging list wants to load more items
 *
 *
 */
public interface IPagingable {

	/**
	 * Called when the list needs more items to display
	 */
	public void onLoadMoreItems();
}
