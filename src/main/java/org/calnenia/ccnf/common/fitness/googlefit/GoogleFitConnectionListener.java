package org.calnenia.ccnf.common.fitness.googlefit;

/**
 * Told how an attempt to connect to Google Fit ended.
 */
public interface GoogleFitConnectionListener {

	void connectionSuccessful();

	void connectionFailed();

}
