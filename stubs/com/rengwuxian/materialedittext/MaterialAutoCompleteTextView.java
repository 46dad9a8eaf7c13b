// Stand-in for com.rengwuxian.materialedittext (not usable here): only the members the app calls.
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * A plain AutoCompleteTextView.
 */
public class MaterialAutoCompleteTextView extends AutoCompleteTextView {

    public MaterialAutoCompleteTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialAutoCompleteTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
