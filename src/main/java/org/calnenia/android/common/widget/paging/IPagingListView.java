package org.calnenia.android.common.widget.paging;

import java.util.List;

/**
 * Contract for a list that asks for the next page on scroll and is told when that page has
 * arrived.
 */
@SuppressWarnings("unused")
public interface IPagingListView
{
	boolean hasMoreItems();
	
	/**
	 * Stays true from the moment a load is requested until loading is reported finished.
	 */
	boolean isLoading();
	
	/**
	 * 
	 * @param moreItems if the list can load more items
	 * @param newItems that have been loaded or null if none could be loaded
	 */
	void onFinishLoading(boolean moreItems, final List<?> newItems);
	
	void setHasMoreItems(boolean moreItems);
	
	void setIsLoading(boolean isLoading);
	
	void setPagingableListener(IPagingable pagingableListener);

}
