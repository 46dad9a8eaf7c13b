// Stand-in for com.nispok:snackbar (not usable here): only the members the app calls.
package com.nispok.snackbar.enums;

/**
 * Line style of a snackbar: SINGLE_LINE shows one line of text, MULTI_LINE up to two.
 */
public enum SnackbarType {
    SINGLE_LINE,
    MULTI_LINE
}
