/*
 * Callback a paging list calls to ask for its next page.
 */
package org.calnenia.android.common.widget.paging;

public interface IPagingable
{
	
	/**
	 * PagingRecyclerView calls this from its scroll listener, after setting its loading flag, when
	 * the position just past the last core item becomes the last visible one.
	 */
	void onLoadMoreItems();

}
