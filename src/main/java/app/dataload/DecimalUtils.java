package app.dataload;

import org.calnenia.android.common.util.LocaleUtil;

public abstract class DecimalUtils {
	
	/**
	 * Rounds a value to a number of digits corresponding to the provided
	 * precision parameter.
	 * 
	 * The behaviour of this method does not exactly represent the expected
	 * behaviour since it relies on floating point representation. It is
	 * eventually sufficient for most applications, though.
	 * 
	 * @param value The value to round.
	 * @param precision The number of digits after the decimal separator to
	 *                  round to.
	 * @return The rounded value.
	 */
	public static double round(double value, int precision) {
		long scale = 0;
		if (precision == 0) {
			// Adding 0.5 before the int cast rounds half up only for non-negative values. Values
			// beyond int range saturate at the cast.
			scale = (int)(value + 0.5d);
		} else {
			double mask = Math.pow(10, precision);
			// Example: round(1.25, 1) gives 12.5 + 0.5, truncated to 13, which is divided back to
			// 1.3.
			scale = (long)(value * mask + 0.5d);
		}
		return scale / Math.pow(10, precision);
	}
	
	public static String format(double value, int precision, boolean clampFractionDigits) {
		// Negative values give an empty string, while formatClamped maps them to zero instead.
		if (value < 0) {
			return "";
		}
		
		double rounded = round(value, precision);
		
		int digits = precision;
		// Drops trailing fraction digits that do not change the value. Example: format(1.5, 2,
		// true) compares against round 1.5 at one digit, which matches, and 2 at zero, which does
		// not, so it prints one digit.
		if (clampFractionDigits) {
			double limit = Math.pow(10, -(digits + 1));
			while (--digits >= 0) {
				if (Math.abs(rounded - round(value, digits)) > limit) {
					break;
				}
			}
			digits++;
		}
		
		// The locale from LocaleUtil decides the decimal separator.
		return String.format(LocaleUtil.getDefault(LocaleUtil.Category.FORMAT), "%."+digits+"f", rounded);
	}
	
	public static String formatClamped(double value, int precision, boolean clampFractionDigits) {
		if (value < 0) {
			return format(0.0d, precision, clampFractionDigits);
		} else {
			return format(value, precision, clampFractionDigits);
		}
	}
}
