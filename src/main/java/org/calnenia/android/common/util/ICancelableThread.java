package org.calnenia.android.common.util;

/**
 * Interface for a thread that may potentially be cancelable.
 */
public interface ICancelableThread {
	/**
	 * Called to run the cancellable thread.
	 */
	void run(); // NOPMD

	/**
	 * Signals the thread to cancel.
	 */
	void cancel();

	/**
	 * Determines whether the thread/task was cancelled.
	 * @return {@code true} if the thread was cancelled.
	 */
	boolean isCancelled();

	/**
	 * Starts the thread.
	 */
	void start();
	
}
