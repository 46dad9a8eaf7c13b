/*
 * Application delegate that puts the full edition's app context into the shared delegate base.
 */
package org.calnenia.ccnf.app.context;

import android.content.Context;

import org.calnenia.ccnf.common.context.AbstractCcnfApplicationDelegate;

public class FullEditionApplicationDelegate extends AbstractCcnfApplicationDelegate {

  public FullEditionApplicationDelegate() {
  }

  @Override
  protected void initAppContext(Context base) {
    // The base class calls this to fill its inherited appContext field with the full edition's
    // context.
    appContext = new FullEditionAppContext(base);
  }

}
