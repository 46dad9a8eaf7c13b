package org.calnenia.android.common.net;

import android.os.Handler;

/**
 * Thread to check remote file for new application version.
 */
public class CheckNewVersionThread extends DownloadFileToStringThread {

    /**
     * Constructor.
     * 
     * @param answerTo
     *            answer handler which receives a {@link android.os.Message} with the
     *            loaded string
     * @param aBaseUrl
     *            base URL
     */
    public CheckNewVersionThread(final Handler answerTo, final String aBaseUrl) {
        super(answerTo, aBaseUrl, false);
    }

    /* (non-Javadoc)
     * @see org.calnenia.android.common.net.DownloadFileToStringThread#run()
     */
    @Override
    public void run() {
        try {
            // Wait 5 seconds before downloading. An interrupt only ends the wait early; the check
            // still runs.
            Thread.sleep(5000);
        } catch (InterruptedException e) { /* ignored */ }
        super.run();
    }

}
