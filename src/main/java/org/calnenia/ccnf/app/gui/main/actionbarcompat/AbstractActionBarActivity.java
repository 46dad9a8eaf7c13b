/*
 * Activity base class that hands action bar work to a helper created in the constructor with this
 * activity, then forwards menu inflater, options menu, title and lifecycle events to it. The
 * helper's onCreate runs after the platform onCreate, and its onPostCreate is followed by
 * afterPostCreate, both after the platform onPostCreate.
 */
package org.calnenia.ccnf.app.gui.main.actionbarcompat;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import org.calnenia.ccnf.app.context.AppContext;
import org.calnenia.ccnf.app.context.CcnfApplication;

/**
 * Partial {@link android.app.Activity} implementation which supports ActionBar in a backward compatible way
 * by delegating the ActionBar handling to a helper.
 */
public abstract class AbstractActionBarActivity extends Activity implements ActivityProvider {

    private final ChangeListener actionBarHelper;

    public AbstractActionBarActivity() {
        super();
        // Built before any lifecycle callback, so getMenuInflater and onCreate can rely on it from
        // the start.
        actionBarHelper = ChangeListener.createInstance(this);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return actionBarHelper.getMenuInflater(super.getMenuInflater());
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBarHelper.onCreate();
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        actionBarHelper.onPostCreate(savedInstanceState);
        actionBarHelper.afterPostCreate();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The non-short-circuit | makes both the helper and the superclass populate the menu; it
        // is shown if either returns true.
        return actionBarHelper.onCreateOptionsMenu(menu) | super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onTitleChanged(final CharSequence title, final int color) {
        // The helper sees the new title before the platform handles it.
        actionBarHelper.onTitleChanged(title);
        super.onTitleChanged(title, color);
    }

    @Override
    public final Activity getActivity() {
        return this;
    }

    protected final AppContext getCcnfContext() {
        // The cast throws ClassCastException unless the application object is a CcnfApplication.
        final CcnfApplication application = (CcnfApplication)getApplication();
        return (AppContext)application.getContext();
    }

    protected final void setOptionFlag(final int flag, final boolean setting) {
        actionBarHelper.setOptionFlag(flag, setting);
    }

}
