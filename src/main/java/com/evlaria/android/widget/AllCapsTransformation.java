/*
 * Shows a view's text in upper case using the default locale, while the text the view holds stays
 * unchanged; focus changes do nothing.
 */
package com.evlaria.android.widget;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import java.util.Locale;

/**
 * Shows the text of a view in capitals, in the default locale.
 */
class AllCapsTransformation implements TransformationMethod {

   @Override
   public CharSequence getTransformation(final CharSequence source, final View view) {
      // A null source stays null; the result is a plain String, so any spans of the source are
      // dropped.
      return source == null ? null : source.toString().toUpperCase(Locale.getDefault());
   }

   @Override
   public void onFocusChanged(final View view, final CharSequence sourceText, final boolean focused,
                              final int direction, final Rect previouslyFocusedRect) {
   }

}
