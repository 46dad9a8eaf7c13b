package com.evlaria.android.widget;

/**
 * Listener for the scrolling of an {@link ObservableHorizontalScrollView}.
 */
public interface ScrollChangeListener {

   /** Called on every scroll change of the view, with the new and the old scroll position. */
   void onScrollChanged(ObservableHorizontalScrollView scrollView, int l, int t, int oldl, int oldt);
}
