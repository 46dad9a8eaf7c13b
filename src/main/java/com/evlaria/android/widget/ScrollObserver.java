package com.evlaria.android.widget;

/**
 * Observer of the scrolling of an {@link ObservableScrollView}.
 */
public interface ScrollObserver {

   /** Called on every scroll change of the view, with the new and the old scroll position. */
   void onScrollChanged(ObservableScrollView scrollView, int l, int t, int oldl, int oldt);
}
