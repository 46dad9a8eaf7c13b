package sections;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

/**
 * Helpers for the sections of a screen: the content view group, swapping a view for a new one and
 * the close marks of the closable sections.
 */
public final class SectionVisibility {

    private SectionVisibility() {
    }

    /**
     * The content view group of the activity (android.R.id.content), used as the parent for
     * layout parameters when inflating dialog views.
     */
    public static ViewGroup getRootViewGroup(final Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    public static ViewGroup getContentViewGroup(final Activity activity) {
        return getRootViewGroup(activity);
    }

    public static ViewGroup getParentViewGroup(final Activity activity) {
        return getRootViewGroup(activity);
    }

    /**
     * Puts newView in the place of oldView in its parent, with linear layout parameters of the
     * given width, height and weight.
     */
    public static void replaceView(final View oldView, final View newView, final int width, final int height,
            final float weight) {
        final ViewGroup parent = (ViewGroup) oldView.getParent();
        if (parent == null) {
            return;
        }
        final int index = parent.indexOfChild(oldView);
        parent.removeViewAt(index);
        parent.addView(newView, index, new LinearLayout.LayoutParams(width, height, weight));
    }

    public static void replace(final View oldView, final View newView, final int width, final int height,
            final float weight) {
        replaceView(oldView, newView, width, height, weight);
    }

    /**
     * Shows the close mark of a section only while the section itself is shown.
     */
    public static void setupClosableSection(final View root, final int sectionId, final int closeViewId) {
        final View section = root.findViewById(sectionId);
        final View closeView = root.findViewById(closeViewId);
        if (section != null && closeView != null) {
            closeView.setVisibility(section.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        }
    }

    public static void setupSectionToggle(final View root, final int sectionId, final int closeViewId) {
        setupClosableSection(root, sectionId, closeViewId);
    }

    /**
     * Runs the fragment transactions still pending, so the sections they show or hide are in
     * place before the state is saved.
     */
    public static void update(final FragmentManager fragmentManager) {
        try {
            fragmentManager.executePendingTransactions();
        } catch (final IllegalStateException e) {
            // a transaction is already running or the state was saved: nothing left to run here
        }
    }
}
