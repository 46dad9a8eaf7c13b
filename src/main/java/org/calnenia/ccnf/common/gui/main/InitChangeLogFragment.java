/*
 * Shows the app's changelog as HTML in a web view during initialization. onCreateView inflates the
 * layout and starts a ChangeLogLoader. The loader builds the HTML with a ChangeLogReader on a
 * background thread and loads it into the web view on the UI thread. The task holds the fragment
 * only weakly, and onDestroyView clears the web view field, so a result that arrives after the
 * view is gone is dropped. If inflation fails, the step is skipped by calling the activity's
 * next-button handler.
 */
package org.calnenia.ccnf.common.gui.main;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.android.common.util.ChangeLogReader;
import org.calnenia.android.common.widget.CatchedLinearLayout;
import org.calnenia.ccnf.common.R;

public class InitChangeLogFragment extends AbstractCalneNiaFragment {
    
    private static final String HTML_MIME_TYPE = "text/html";
    private static final String HTML_ENCODING = "utf-8";
    
    /** The web view used to display the changelog. */
    private WebView webView = null;

    @Override
    protected String getAdMobUnitId() {
        return null;
    }

    @Override
    protected boolean supportsAds() {
        return false;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final AbstractInitActivity activity = (AbstractInitActivity) getActivity();
        
        // Returning null gives the fragment no view when the host is missing or closing, and no
        // loader is started.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        
        devLog("InitChangeLogFragment", "onCreateView");
        
        View resultView = null;
        
        try {
            resultView = inflater.inflate(R.layout.init_changelog_fragment, container, false);
        } catch (InflateException e) {
            // if this dialog can't be inflated properly, just continue with the next step
            activity.pressedChangeLogNextButton(null);
            // The CatchedLinearLayout replaces the failed layout. It has no changeLogWebView
            // child, so the lookup below returns null and no loader is started.
            resultView = new CatchedLinearLayout(activity);
        }
        
        setFragmentView(resultView);
        
        this.webView = (WebView) resultView.findViewById(R.id.changeLogWebView);
        if (this.webView != null) {
            final ChangeLogLoader changelogLoader = new ChangeLogLoader(this);
            // The activity is passed as the task's Context parameter, and doInBackground reads the
            // changelog through it off the UI thread.
            changelogLoader.execute(activity);
        }
        
        return resultView;
    }

    @Override
    public void onDestroyView() {
        // Clearing the field makes a loader that finishes later find null and skip loading into a
        // web view whose view hierarchy has been destroyed.
        this.webView = null;
        
        super.onDestroyView();
    }
    
    // subclass for asynchronous compilation of changelog
    
    private static class ChangeLogLoader extends AsyncTask<Context, Void, String> {

        /**
         * A weak reference keeps a running task from keeping the fragment in memory after it has
         * been removed.
         */
        private final WeakReference<InitChangeLogFragment> fragmentRef;

        ChangeLogLoader(final InitChangeLogFragment outer) {
            this.fragmentRef = new WeakReference<InitChangeLogFragment>(outer);
        }

        @Override
        protected String doInBackground(final Context... params) {
            // This message becomes the page content when no usable context was passed, so the web
            // view still gets a string to display.
            String htmlChangelog = "Error: No context given.";
            
            if (params != null && params.length >= 1 && params[0] != null) {
                // use given context
                final Context ctx = params[0];
                
                // create reader for the changelog
                final ChangeLogReader changeLog = new ChangeLogReader(ctx);
                
                // read the entire changelog into a HTML string
                htmlChangelog = changeLog.getHtmlChangelog();
            }
            
            return htmlChangelog;
        }

        @Override
        protected void onPostExecute(final String changelog) {
            final InitChangeLogFragment ownerFragment = this.fragmentRef.get();
            // isDetached covers a fragment that is still referenced but no longer attached. The
            // webView null check below covers a view that has already been destroyed.
            if (ownerFragment == null || ownerFragment.isDetached()) {
                // fragment removed, don't do anything
                return;
            }

            if (changelog != null && ownerFragment.webView != null) {
                ownerFragment.webView.loadDataWithBaseURL(null, changelog, HTML_MIME_TYPE, HTML_ENCODING, null);
            }
        }
    }
}
