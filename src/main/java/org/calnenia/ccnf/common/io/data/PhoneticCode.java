/*
 * Stores one phonetic code string for a word at a given position, tied to an associated record ID
 * and a locale acronym; getId exposes that associated ID.
 */
package org.calnenia.ccnf.common.io.data;

import org.calnenia.android.common.database.IIdProvider;

public class PhoneticCode implements IIdProvider {
	
	private long associatedId;
	private String appLocaleAcronym;
	private int wordPosition;
	private String code;

	public PhoneticCode() {
		super();
		// -1 marks an object not yet tied to a record.
		this.associatedId = -1;
	}
	
	public String getAppLocaleAcronym() {
		return this.appLocaleAcronym;
	}

	public String getCode() {
		return this.code;
	}

	/* (non-Javadoc)
	 * @see org.calnenia.android.common.database.IIdProvider#getId()
	 */
	@Override
	public long getId() {
		return this.associatedId;
	}

	public int getWordPosition() {
		return this.wordPosition;
	}

	public void setAppLocaleAcronym(String appLocaleAcronym) {
		this.appLocaleAcronym = appLocaleAcronym;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setId(long associatedId) {
		// Rejects zero as well as negatives, so an associated ID must be 1 or more.
		if (associatedId <= 0) {
			throw new IllegalArgumentException("associated ID is not positive");
		}
		this.associatedId = associatedId;
	}

	public void setWordPosition(int wordPosition) {
		this.wordPosition = wordPosition;
	}
}
