package org.calnenia.android.common.net;

import android.os.Handler;

/**
 * Thread to fetch remote file containing eventual remote notifications.
 */
public class RemoteNotificationThread extends DownloadFileToStringThread {

    /**
     * Constructor.
     * 
     * @param answerTo
     *            answer handler which receives a {@link android.os.Message} with the
     *            loaded string
     * @param aBaseUrl
     *            base URL
     */
    public RemoteNotificationThread(final Handler answerTo, final String aBaseUrl) {
        super(answerTo, aBaseUrl, false);
    }

    /* (non-Javadoc)
     * @see org.calnenia.android.common.net.DownloadFileToStringThread#run()
     */
    @Override
    public void run() {
        try {
            // Wait 20 seconds before downloading. An interrupt only shortens the wait; the
            // download still runs afterwards.
            Thread.sleep(20000);
        } catch (InterruptedException e) { /* ignored */ }
        super.run();
    }

}
