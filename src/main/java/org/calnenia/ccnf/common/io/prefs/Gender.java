package org.calnenia.ccnf.common.io.prefs;

/**
 * The user's gender, stored as the first character of the gender code. For women the code may
 * carry a second character (nursing, partly nursing, pregnant).
 */
public enum Gender {

	MALE("M"),

	FEMALE("F");

	private final String code;

	Gender(final String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/**
	 * @return the gender whose code starts the given code, null for a null, empty or unknown code
	 */
	public static Gender getGenderForCode(final String code) {
		if (code != null) {
			for (final Gender gender : values()) {
				if (code.startsWith(gender.code)) {
					return gender;
				}
			}
		}
		return null;
	}
}
