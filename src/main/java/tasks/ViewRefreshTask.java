package tasks;

import android.os.AsyncTask;
import android.view.View;

/**
 * Lays out and redraws the given views once the pending work of the UI thread is done, so that
 * views changed while being built show their new state.
 */
public class ViewRefreshTask extends AsyncTask<View, Void, View[]> {

    @Override
    protected View[] doInBackground(final View... views) {
        return views;
    }

    @Override
    protected void onPostExecute(final View[] views) {
        if (views == null) {
            return;
        }
        for (final View view : views) {
            if (view != null) {
                view.requestLayout();
                view.invalidate();
            }
        }
    }
}
