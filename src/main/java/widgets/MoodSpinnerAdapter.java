/*
 * Shows every mood as a square icon in a spinner, both in the closed view and in the drop-down
 * list. Moods.values() is read once into an array, so positions, ids, icons and descriptions all
 * come from the same order. Both view methods share one builder, which reuses a recycled ImageView
 * when it gets one.
 */
package widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import org.calnenia.ccnf.common.io.data.Moods;

/**
 * Spinner adapter of the moods: one icon row per Moods constant, so a position is an index into
 * Moods.values().
 */
public class MoodSpinnerAdapter extends BaseAdapter {

    private final Context context;

    private final Moods[] moods = Moods.values();

    public MoodSpinnerAdapter(final Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return this.moods.length;
    }

    @Override
    public Object getItem(final int position) {
        return this.moods[position];
    }

    @Override
    public long getItemId(final int position) {
        return this.moods[position].getId();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        return this.iconView(position, convertView);
    }

    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
        return this.iconView(position, convertView);
    }

    private View iconView(final int position, final View convertView) {
        final ImageView imageView;
        // A null or non-ImageView convertView gets a new view with its size and scale type set. A
        // reused view keeps those and only gets a new icon and description.
        if (convertView instanceof ImageView) {
            imageView = (ImageView) convertView;
        } else {
            imageView = new ImageView(this.context);
            // 40 dp in pixels: at density 2.0 the icon is 80 by 80 px. At 1.5 the product 60.0
            // rounds to 60.
            final int size = Math.round(40 * this.context.getResources().getDisplayMetrics().density);
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        imageView.setImageResource(this.moods[position].getIconId());
        imageView.setContentDescription(this.moods[position].name());
        return imageView;
    }
}
