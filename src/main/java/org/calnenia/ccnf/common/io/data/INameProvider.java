package org.calnenia.ccnf.common.io.data;

import org.calnenia.android.common.database.IIdProvider;

/**
 * An ID plus a display name. Food implements it.
 */
public interface INameProvider
extends IIdProvider {

	/**
	 * Gets the name, to be used as a name.
	 * 
	 * @return the name
	 */
	public String getName();

}
