/*
 * Returns one fixed User-Agent string, the same on every call.
 */
package app.net;

public abstract class HttpUserAgent {
    public static String getUserAgent() {
        return "okhttp/3.0.0";
    }
}
