package org.calnenia.android.common.util;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class NumberParserUtil {

	private static final String CURRENT_DECIMAL_SEPARATOR;
	private static final String DEFAULT_DECIMAL_SEPARATOR;
	static {
		// Both separators are fixed at class load; a later change of the default locale is not
		// seen.
		String currentSeparator;
		try {
			currentSeparator = String
				.valueOf(DecimalFormatSymbols.getInstance().getDecimalSeparator());
		}
		catch (final NoSuchMethodError err)
		{
			// fallback if DecimalFormatSymbols.getInstance() is not available
			currentSeparator = String.valueOf(new DecimalFormatSymbols(LocaleUtil
				.getDefault(LocaleUtil.Category.FORMAT)).getDecimalSeparator());
		}
		CURRENT_DECIMAL_SEPARATOR = currentSeparator;

		String defaultSeparator;
		try {
			defaultSeparator = String.valueOf(DecimalFormatSymbols.getInstance(Locale.US)
				.getDecimalSeparator());
		}
		catch (final NoSuchMethodError err)
		{
			// fallback if DecimalFormatSymbols.getInstance(Locale) is not available
			defaultSeparator = String.valueOf(new DecimalFormatSymbols(Locale.US)
				.getDecimalSeparator());
		}
		DEFAULT_DECIMAL_SEPARATOR = defaultSeparator;
	}

	private NumberParserUtil() {
		// do nothing
	}

	private static String convertDoubleStringToDefaultLocale(final String original) {
		// Order matters: the US dot is dropped as grouping first, then the local separator becomes
		// a dot, e.g. "1.234,5" becomes "1234.5"; swapped, the new dot would be removed.
		return original.replace(DEFAULT_DECIMAL_SEPARATOR, "").replace(CURRENT_DECIMAL_SEPARATOR, //$NON-NLS-1$
			DEFAULT_DECIMAL_SEPARATOR);
	}

	/**
	 * Parses a string to a double value (if possible). The string is intended
	 * to represent a double number independently of the currently set locale
	 * and decimal separator.
	 * 
	 * @param str the string to convert
	 * @return the parsed double 
	 * @throws NumberFormatException if the strings holds a value that cannot be
	 *             parsed into a double value
	 */
	public static double parseDoubleString(final String str) {
		if (str == null) {
			throw new NumberFormatException("not a number: null"); //$NON-NLS-1$
		}
		// Input without the local separator is parsed as is, so "1.5" still reads as 1.5 under a
		// comma locale.
		if (DEFAULT_DECIMAL_SEPARATOR.equals(CURRENT_DECIMAL_SEPARATOR)
			|| !str.contains(CURRENT_DECIMAL_SEPARATOR)) {
			return Double.parseDouble(str);
		}
		else
		{
			try {
				return Double.parseDouble(convertDoubleStringToDefaultLocale(str));
			}
			catch (final NumberFormatException ex)
			{
				try {
					return Double.parseDouble(str);
				}
				catch (final NumberFormatException fallbackEx) {
					// If both attempts fail, the error from the converted string is reported.
					throw ex;
				}
			}
		}
	}

	/**
	 * Parses a string to an int value (if possible). The string is intended
	 * to represent an int number independently of the currently set locale
	 * and decimal separator.
	 * 
	 * @param str the string to convert
	 * @return the parsed int
	 * @throws NumberFormatException if the strings holds a value that cannot be
	 *             parsed into an int value
	 */
	public static int parseIntString(final String str)
	{
		if (str == null)
		{
			throw new NumberFormatException("not a number: null"); //$NON-NLS-1$
		}
		// Both separators are removed, so "1.234" parses to 1234 and "1.5" to 15.
		return Integer.parseInt(str.replace(DEFAULT_DECIMAL_SEPARATOR, "") //$NON-NLS-1$
			.replace(CURRENT_DECIMAL_SEPARATOR, "")); //$NON-NLS-1$
	}

}
