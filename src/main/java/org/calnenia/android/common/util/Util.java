package org.calnenia.android.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

/**
 * This class gives access to a variety of different utilities.
 */
public final class Util {

	private static final String TAG = "Util"; //$NON-NLS-1$

	private static final long DEFAULT_UID = 349576712574567233L;

	private static long uid;
	private static final int SDK_VERSION;

	static {
		SDK_VERSION = Build.VERSION.SDK_INT;
	}

	/**
	 * Private Default constructor.
	 */
	private Util() {
		// no instantiation
	}

	/**
	 * Blindly shorten a proposed tag name.
	 * 
	 * @param value
	 *            the proposed tag name
	 * @return {@code value} itself if it is short enough (i.e. less than or equal
	 *         to 23 characters), else the tag truncated to 23 characters
	 */
	public static String cutLogTag(final String value) {
		if (value == null)
		{
			return ""; //$NON-NLS-1$
		}
		// 23 characters is the tag length Log.isLoggable accepts on older Android releases.
		if (value.length() <= 23)
		{
			return value;
		}
		return value.substring(0, 23);
	}

	/**
	 * Exits the application immediately.
	 */
	public static void exitApp() {
		// Ends the process with status 0; shutdown hooks run, activity callbacks do not.
		Runtime.getRuntime().exit(0);
	}

	public static int getSdkVersion() {
		return SDK_VERSION;
	}

	@SuppressLint("HardwareIds") 
	public static long getUid(final Context context) {
		// Zero means not yet computed, so a parsed value of zero is computed again on the next
		// call.
		if (uid != 0) {
			return uid;
		}
		String androidId = null;
		try {
			androidId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		catch (final NullPointerException nullPtrEx)
		{
			// ignored - the default UID is used below
		}
		if (androidId != null)
		{
			try
			{
				// A 16-digit hex ID starting with 8 to f overflows a signed long and throws.
				uid = Long.parseLong(androidId, 16);
				return uid;
			}
			catch (final NumberFormatException ex1)
			{
				// parsing full long failed - trying again without the first digit
				if (androidId.length() > 15)
				{
					try
					{
						// Dropping the first digit keeps 15 hex digits, which always fit, e.g.
						// "f000000000000001" becomes 1.
						uid = Long.parseLong(androidId.substring(1), 16);
						return uid;
					}
					catch (final NumberFormatException ex2)
					{
						Log.w(Util.TAG, "Unable to parse UID", ex1); //$NON-NLS-1$
					}
				}
			}
		}
		// Used when there is no ID or it cannot be parsed; shorter IDs skip the retry and are not
		// logged.
		uid = DEFAULT_UID;
		return uid;
	}

	/**
	 * "Null or empty" very common test.
	 * 
	 * @param str
	 *            the string to test
	 * @return {@code true} if the string is either {@code null} or empty
	 *         (i.e. has a zero character length)
	 */
	public static boolean isNullOrEmpty(final String str) {
		return str == null || str.isEmpty();
	}

	/**
	 * "null or empty or trim empty" test.
	 * 
	 * @param str
	 * @return {@code true} if string is {@code null}, empty or containing only
	 *         white space characters
	 */
	public static boolean isNullOrTrimEmpty(final String str) {
		if (str != null && !str.isEmpty())
		{
			for (int i = 0; i < str.length(); i++) {
				if (!Character.isWhitespace(str.charAt(i))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * "empty or trim empty" test.
	 * 
	 * @param str
	 * @return {@code true} if string is empty or containing only white space
	 *         characters
	 */
	public static boolean isTrimEmpty(final String str) {
		// str must not be null; use isNullOrTrimEmpty when null is possible.
		if (str.isEmpty())
		{
			return true;
		}
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isWhitespace(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

}
