package com.galvovik.listview;

import java.util.List;

/**
 * List view that supports pagination
 *
 *
 */
public interface IPagingListView {

	/**
	 * If there are more items to load
	 * 
	 * @return true if has more items otherwise false
	 */
	public boolean hasMoreItems();
	
	/**
	 * If list currently is loading
	 * 
	 * @return true when loading otherwise false
	 */
	public boolean isLoading();
	
	/**
	 * Finishes loading the list, should be called after more items has been 
	 * fetched
	 */
	public void onFinishLoading(boolean hasMoreItems, List<?> newItems);
	
	/**
	 * Tells the list whether there are more items to load
	 * @param hasMoreItems Set to true if there are more items otherwise false 
	 */
	public void setHasMoreItems(boolean hasMoreItems);
	
	/**
	 * Sets if the list is currently in a loading state
	 */
	public void setIsLoading(boolean isLoading);
	
	/**
	 * Sets the listener for when requesting more items 
	 * @param pagingableListener listener to be notified
	 */
	public void setPagingableListener(IPagingable pagingableListener);
}
