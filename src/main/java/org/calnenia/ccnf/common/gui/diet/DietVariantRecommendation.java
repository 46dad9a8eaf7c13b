/*
 * Lists the recommendation a diet variant can carry, each tied to a string resource id, with NONE
 * using 0 for no text.
 */
package org.calnenia.ccnf.common.gui.diet;

import org.calnenia.ccnf.common.R;

public enum DietVariantRecommendation {

	NONE(0),
	POSITIVE(R.string.diet_variant_recommendation_positive),
	NEGATIVE(R.string.diet_variant_recommendation_negative);
	
	private final int resId;
	
	private DietVariantRecommendation(int resId) {
		this.resId = resId;
	}
	
	public int getStringResourceId() {
		return resId;
	}
	
}
