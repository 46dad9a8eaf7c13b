package org.calnenia.android.common.billing.characters;

import android.content.Context;

/** See {@link ICharacterManager}. */
public interface ICharacterManagerExtension {

	/**
	 * @return 
	 * {@code true} if the feature should be considered valid,
	 * {@code false} if the standard character check should be used.
	 */
	boolean isFeatureValid(Context ctx, IFeature feature);

}
