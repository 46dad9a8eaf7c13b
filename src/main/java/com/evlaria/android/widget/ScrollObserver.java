package com.evlaria.android.widget;

/**
 * Observer of the scrolling of an {@link ObservableScrollView}.
 */
public interface ScrollObserver {
}
