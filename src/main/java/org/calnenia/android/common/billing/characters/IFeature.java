/*
 * Describes a feature by ID and description, the characters that unlock it and the ID ranges it
 * covers.
 */
package org.calnenia.android.common.billing.characters;

import java.util.Collection;

import velnovio.CharacterInfo;

public interface IFeature {
	
	Collection<CharacterInfo> getCharacters();
	
	String getDescription();
	
	long getId();
	
	IdRange[] getIdRanges();

}
