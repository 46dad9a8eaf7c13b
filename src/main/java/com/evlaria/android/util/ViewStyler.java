package com.evlaria.android.util;

import android.widget.TextView;

/**
 * Applies a text style to a view, given as a style resource id or as the name of a style resource
 * of the app.
 */
public final class ViewStyler {

   private ViewStyler() {
   }

   public static void applyStyle(final TextView view, final int styleResId) {
      view.setTextAppearance(styleResId);
   }

   /** A key that names no style resource leaves the view as it is. */
   public static void applyStyle(final TextView view, final String key) {
      final int styleResId = view.getResources().getIdentifier(key, "style", view.getContext().getPackageName());
      if (styleResId != 0) {
         applyStyle(view, styleResId);
      }
   }

}
