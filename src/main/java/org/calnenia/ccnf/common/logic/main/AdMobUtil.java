/*
 * Keeps the user's age and pushes a matching under-age-of-consent tag into the global MobileAds
 * request configuration.
 */
package org.calnenia.ccnf.common.logic.main;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import org.calnenia.android.common.ads.AbstractAdUtil;

public final class AdMobUtil extends AbstractAdUtil {

	private int userAge;

	public AdMobUtil() {
		super();
	}

	@Override
	public Boolean isUserUnderAgeOfConsent() {
		// Tri-state: age 0 or less means unknown (null); 17 gives TRUE, 18 gives FALSE.
		return this.userAge <= 0 ? null : (this.userAge < 18 ? Boolean.TRUE : Boolean.FALSE);
	}

	public void setUserAge(final int userAge) {
		// Non-positive or unchanged ages are ignored, so a known age never returns to unknown.
		if (userAge > 0 && userAge != this.userAge) {
			this.userAge = userAge;
			final boolean tfuaoc = userAge < 18;
			// Builds from the current configuration so its other settings survive; child-directed
			// treatment is always set false.
			MobileAds.setRequestConfiguration(
					MobileAds.getRequestConfiguration().toBuilder()
					.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE)
					.setTagForUnderAgeOfConsent(tfuaoc ? RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE
							: RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE)
					.build());
		}
	}
}
