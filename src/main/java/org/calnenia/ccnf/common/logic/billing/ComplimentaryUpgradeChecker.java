/*
 * Declares a single yes-or-no check, taking an Android Context and the app context, for
 * complimentary full pro upgrade eligibility.
 */
package org.calnenia.ccnf.common.logic.billing;

import android.content.Context;

import org.calnenia.ccnf.common.context.ICcnfAppContext;

public interface ComplimentaryUpgradeChecker {

	public boolean isEligibleForFullProComplimentaryUpgrade(
   	 Context context, 
   	 ICcnfAppContext appCtx
  	);
}
