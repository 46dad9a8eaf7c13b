package org.calnenia.android.common.net;

import android.os.Handler;

/**
 * Thread to fetch the remote file holding the feature flag values.
 */
public class FeatureFlagConfigThread extends DownloadFileToStringThread {

    /**
     * Constructor.
     *
     * @param handler
     *            answer handler which receives a {@link android.os.Message} with the loaded string
     * @param urlString
     *            URL of the file
     */
    public FeatureFlagConfigThread(final Handler handler, final String urlString) {
        super(handler, urlString, false);
    }

    @Override
    public void run() {
        try {
            // Wait 10 seconds before downloading, so the app start is not slowed down.
            Thread.sleep(10000);
        } catch (InterruptedException e) { /* ignored */ }
        super.run();
    }
}
