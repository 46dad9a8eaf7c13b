/*
 * Receives notice of a feature whose state changed; AbstractCharacterManager holds listeners
 * weakly, so their owner must keep them reachable.
 */
package org.calnenia.android.common.billing.characters;

/** See {@link ICharacterManager}. */
public interface ICharacterManagerListener {

	void featureChanged(IFeature feature);

}
