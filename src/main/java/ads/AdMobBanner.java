/*
 * Wraps one banner ad: callers set its id, description, size, unit id and listener, then load,
 * pause, clear or destroy it; getView returns its view.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * A banner ad view.
 */
public interface AdMobBanner {

    void clear();

    void setViewId(int id);

    void setDescription(String description);

    void setAdSizeFor(Activity context);

    void destroy();

    void setAdUnitId(String id);

    void loadAd(Context context);

    void setAdListener(AdListenerCallback listener);

    void clearAdListener();

    View getView();

    void pause();
}
