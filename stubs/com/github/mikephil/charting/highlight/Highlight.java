// Stand-in for MPAndroidChart (not served): only the members the app calls.
package com.github.mikephil.charting.highlight;

/** A highlighted value. Callers only pass null to clear highlights, so the type carries no data. */
public class Highlight {
}
