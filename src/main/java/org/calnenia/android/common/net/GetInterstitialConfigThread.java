package org.calnenia.android.common.net;

import android.os.Handler;

public class GetInterstitialConfigThread extends DownloadFileToStringThread {

	/**
	 * Constructor.
	 * @param resultHandler	Handler for the download result
	 * @param url	URL to the file to be downloaded.
	 */
	public GetInterstitialConfigThread(final Handler resultHandler, final String url) {
		super(resultHandler, url);
	}
	
	@Override
	public void run() {
		// wait a little bit before downloading the file
		try {
			// Delays the download by 7 s; an interrupt only ends the wait early and the download
			// still runs.
			Thread.sleep(7000);
		} catch (final InterruptedException e) {
			// ignore
		}
		super.run();
	}

}
