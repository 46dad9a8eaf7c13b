package org.calnenia.android.common.util.devlog;

/**
 * The developer log: messages that are written only while dev logging is switched on.
 */
public interface IDevLog {

    void d(String tag, String message);

    void d(String tag, String message, Throwable throwable);
}
