package com.evlaria.android;

import org.calnenia.ccnf.common.R;

/**
 * The attribute sets that the widgets of this library read from XML (declared in the app's
 * resources).
 */
public final class Styleables {

   /** Style id (index 0) and style key (index 1) of a Button or EditText. */
   public static final int[] Button = R.styleable.EvlariaButton;

   /** All caps (index 0), style id (index 1) and style key (index 2) of a TextView. */
   public static final int[] TextView = R.styleable.EvlariaTextView;

   /** Maximum (index 0) and minimum (index 1) text size of an AutoResizeTextView. */
   public static final int[] AutoResizeTextView = R.styleable.EvlariaAutoResizeTextView;

   private Styleables() {
   }

}
