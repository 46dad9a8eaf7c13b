package ads;

import android.view.View;

/**
 * What a house ad shows: its image and what a click on it does (null: nothing).
 */
public interface HouseAdConfig {

    int getImageResourceId();

    View.OnClickListener getOnClickListener();
}
