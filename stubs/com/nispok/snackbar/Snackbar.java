// Stand-in for com.nispok:snackbar (not usable here): only the members the app calls.
package com.nispok.snackbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.EventListener;

/**
 * A bar with one text at the bottom of an activity's content. It is built with {@link #with(Context)}
 * and the chained setters, and shown through {@link SnackbarManager#show(Snackbar, Activity)}. Unless
 * its duration is {@link SnackbarDuration#LENGTH_INDEFINITE}, it goes away by itself after its
 * duration. Must be shown, updated and dismissed on the main thread.
 */
public class Snackbar extends LinearLayout {

    /** How long a snackbar stays; LENGTH_INDEFINITE stays until it is dismissed. */
    public enum SnackbarDuration {
        LENGTH_SHORT(2000),
        LENGTH_LONG(3500),
        LENGTH_INDEFINITE(-1);

        private final long millis;

        SnackbarDuration(final long millis) {
            this.millis = millis;
        }

        public long getDuration() {
            return millis;
        }
    }

    private final TextView textView;
    private SnackbarDuration duration = SnackbarDuration.LENGTH_LONG;
    private boolean animated = true;
    private EventListener eventListener;
    private boolean showing;
    private boolean dismissed;
    private final Runnable dismissRunnable = this::dismiss;

    private Snackbar(final Context context) {
        super(context);
        final float density = context.getResources().getDisplayMetrics().density;
        final int padding = (int) (16 * density);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.parseColor("#323232"));
        setPadding(padding, padding, padding, padding);
        setClickable(true);
        this.textView = new TextView(context);
        this.textView.setTextColor(Color.WHITE);
        this.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        this.textView.setEllipsize(TextUtils.TruncateAt.END);
        addView(this.textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        type(SnackbarType.SINGLE_LINE);
    }

    public static Snackbar with(final Context context) {
        return new Snackbar(context);
    }

    public Snackbar type(final SnackbarType type) {
        final int lines = (type == SnackbarType.SINGLE_LINE) ? 1 : 2;
        this.textView.setMaxLines(lines);
        this.textView.setSingleLine(lines == 1);
        return this;
    }

    public Snackbar text(final CharSequence text) {
        this.textView.setText(text);
        return this;
    }

    public Snackbar text(final int resId) {
        return text(getContext().getText(resId));
    }

    public Snackbar duration(final SnackbarDuration duration) {
        this.duration = duration;
        return this;
    }

    public Snackbar animation(final boolean withAnimation) {
        this.animated = withAnimation;
        return this;
    }

    public Snackbar eventListener(final EventListener listener) {
        this.eventListener = listener;
        return this;
    }

    /** Replaces the text of this snackbar, also while it is shown. */
    public void updateText(final CharSequence text) {
        this.textView.setText(text);
    }

    public boolean isShowing() {
        return this.showing;
    }

    public boolean isDismissed() {
        return this.dismissed;
    }

    /** Puts this snackbar at the bottom of the activity's content view. */
    void showIn(final Activity activity) {
        final ViewGroup root = activity.findViewById(android.R.id.content);
        if (root == null) {
            throw new NullPointerException("The activity has no content view");
        }
        if (this.eventListener != null) {
            this.eventListener.onShow(this);
        }
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        root.addView(this, params);
        this.showing = true;
        this.dismissed = false;
        if (this.animated) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(200).start();
        }
        if (this.eventListener != null) {
            this.eventListener.onShown(this);
        }
        if (this.duration != SnackbarDuration.LENGTH_INDEFINITE) {
            postDelayed(this.dismissRunnable, this.duration.millis);
        }
    }

    /** Removes this snackbar from the screen; does nothing if it is not shown. */
    public void dismiss() {
        if (!this.showing) {
            return;
        }
        removeCallbacks(this.dismissRunnable);
        if (this.eventListener != null) {
            this.eventListener.onDismiss(this);
        }
        animate().cancel();
        final ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        this.showing = false;
        this.dismissed = true;
        if (this.eventListener != null) {
            this.eventListener.onDismissed(this);
        }
    }
}
