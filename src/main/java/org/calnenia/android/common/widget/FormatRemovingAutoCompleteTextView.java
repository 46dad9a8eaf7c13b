/*
 * Strips every metric-affecting span, such as one that changes text size, from the autocomplete
 * field's text after each edit. Both constructors register one TextWatcher through
 * installFormatRemover once the superclass is built. Only afterTextChanged does work, so pasted or
 * suggested text keeps its characters but loses styling that alters text metrics.
 */
package org.calnenia.android.common.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.MetricAffectingSpan;
import android.util.AttributeSet;

import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;

/**
 * An autocomplete text view that removes all spans affecting the text metrics (e.g. the text size) whenever its text
 * changes.
 *
 */
@SuppressWarnings("unused")
public class FormatRemovingAutoCompleteTextView
    extends MaterialAutoCompleteTextView
{
    /**
     * Constructor.
     *
     * @param context context
     * @param attrs attributes
     */
    public FormatRemovingAutoCompleteTextView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        // The watcher is added after the superclass constructor, so text set while that
        // constructor runs is not filtered.
        installFormatRemover();
    }

    /**
     * Constructor.
     *
     * @param context context
     * @param attrs attributes
     * @param defStyle style
     */
    public FormatRemovingAutoCompleteTextView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        installFormatRemover();
    }

    private void installFormatRemover()
    {
        addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2)
            {
            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2)
            {
            }

            @Override
            public void afterTextChanged(final Editable editable)
            {
                if (editable != null)
                {
                    // The whole text, from 0 to its length, is searched rather than just the
                    // changed range, so a metric-affecting span anywhere in the text is removed.
                    final MetricAffectingSpan[] spans = editable.getSpans(0, editable.length(),
                            MetricAffectingSpan.class);
                    // An empty result skips the loop; only span objects are removed, and the
                    // characters stay as typed.
                    if ((spans != null) && (spans.length > 0))
                    {
                        for (final MetricAffectingSpan span : spans)
                        {
                            editable.removeSpan(span);
                        }
                    }
                }
            }
        });
    }
}
