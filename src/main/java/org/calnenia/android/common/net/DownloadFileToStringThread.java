package org.calnenia.android.common.net;

import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Thread that downloads a text file and hands its content to a handler: message 1 with the content
 * as a String when the download worked, message 0 otherwise.
 */
public class DownloadFileToStringThread extends Thread {

    private static final String TAG = "DownloadFileToString";
    private static final int TIMEOUT_MS = 15000;

    private final Handler answerTo;
    private final String url;
    private final boolean useCaches;

    /**
     * Constructor; the download may be answered from the HTTP cache.
     *
     * @param answerTo
     *            handler which receives the result
     * @param url
     *            URL of the file
     */
    public DownloadFileToStringThread(final Handler answerTo, final String url) {
        this(answerTo, url, true);
    }

    /**
     * Constructor.
     *
     * @param answerTo
     *            handler which receives the result
     * @param url
     *            URL of the file
     * @param useCaches
     *            whether the download may be answered from the HTTP cache
     */
    public DownloadFileToStringThread(final Handler answerTo, final String url, final boolean useCaches) {
        if (answerTo == null) {
            throw new IllegalArgumentException("answerTo was null");
        }
        if (url == null) {
            throw new IllegalArgumentException("url was null");
        }
        this.answerTo = answerTo;
        this.url = url;
        this.useCaches = useCaches;
    }

    @Override
    public void run() {
        String content = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(this.url).openConnection();
            connection.setUseCaches(this.useCaches);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream in = connection.getInputStream()) {
                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                    final byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    content = new String(out.toByteArray(), StandardCharsets.UTF_8);
                }
            } else {
                Log.w(TAG, "Download of " + this.url + " answered " + connection.getResponseCode());
            }
        } catch (final IOException | RuntimeException e) {
            Log.w(TAG, "Download of " + this.url + " failed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (content == null) {
            this.answerTo.sendMessage(this.answerTo.obtainMessage(0));
        } else {
            this.answerTo.sendMessage(this.answerTo.obtainMessage(1, content));
        }
    }
}
