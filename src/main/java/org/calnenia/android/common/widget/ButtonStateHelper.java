package org.calnenia.android.common.widget;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Enables or disables a button that shows an icon, and shows the icon for that state.
 */
public final class ButtonStateHelper {

    private static final ButtonStateHelper INSTANCE = new ButtonStateHelper();

    private ButtonStateHelper() {
    }

    public static ButtonStateHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The icon replaces the button's compound drawables where it has one (at the start if none).
     */
    public void setButtonEnabled(final TextView button, final boolean enabled, final int enabledIconId,
            final int disabledIconId) {
        if (button == null) {
            return;
        }
        button.setEnabled(enabled);
        final Drawable icon = ContextCompat.getDrawable(button.getContext(), enabled ? enabledIconId : disabledIconId);
        final Drawable[] drawables = button.getCompoundDrawablesRelative();
        boolean replaced = false;
        for (int i = 0; i < drawables.length; i++) {
            if (drawables[i] != null) {
                drawables[i] = icon;
                replaced = true;
            }
        }
        if (!replaced) {
            drawables[0] = icon;
        }
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
    }
}
