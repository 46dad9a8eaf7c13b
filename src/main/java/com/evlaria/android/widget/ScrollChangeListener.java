package com.evlaria.android.widget;

/**
 * Listener for the scrolling of an {@link ObservableHorizontalScrollView}.
 */
public interface ScrollChangeListener {
}
