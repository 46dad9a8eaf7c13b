/*
 * Mutable holder of a brand's id and name; getId answers IIdProvider from the same field that
 * setId writes.
 */
package org.calnenia.ccnf.common.io.data;

import org.calnenia.android.common.database.IIdProvider;

/**
 * A brand name of the food database.
 */
public class Brand implements IIdProvider {

	private long id;

	private String name;

	@Override
	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}
}
