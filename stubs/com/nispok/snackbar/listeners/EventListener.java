// Stand-in for com.nispok:snackbar (not usable here): only the members the app calls.
package com.nispok.snackbar.listeners;

import com.nispok.snackbar.Snackbar;

/**
 * Told when a snackbar starts to show, is shown, starts to go away and is gone.
 */
public interface EventListener {

    void onShow(Snackbar snackbar);

    void onShown(Snackbar snackbar);

    void onDismiss(Snackbar snackbar);

    void onDismissed(Snackbar snackbar);
}
