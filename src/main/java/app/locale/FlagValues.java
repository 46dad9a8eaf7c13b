/*
 * Holds two int flag constants: zero means none, one means set.
 */
package app.locale;

public abstract class FlagValues {
	
	public static final int NONE = 0;
	public static final int SET = 1;
	
}
