package org.calnenia.android.common.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.MetricAffectingSpan;
import android.util.AttributeSet;
import android.widget.Toast;

import com.rengwuxian.materialedittext.MaterialEditText;

import org.calnenia.android.common.R;

/**
 * An edit text that removes all spans affecting the text metrics (e.g. the text size) whenever its text changes.
 *
 */
@SuppressWarnings("unused")
public class FormatRemovingEditText
    extends MaterialEditText
{
    /**
     * Constructor.
     *
     * @param context context
     */
    public FormatRemovingEditText(final Context context)
    {
        super(context);
        // Every constructor installs the watcher, so subclasses such as
        // LocalizedNumberDecimalEditText inherit it.
        installFormatRemover();
    }

    /**
     * Constructor.
     *
     * @param context context
     * @param attrs attributes
     */
    public FormatRemovingEditText(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        installFormatRemover();
    }

    /**
     * Constructor.
     *
     * @param context context
     * @param attrs attributes
     * @param defStyle style
     */
    public FormatRemovingEditText(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        installFormatRemover();
    }

    /**
     * Only MetricAffectingSpan subclasses, such as size or typeface spans, are removed; color
     * spans and other non-metric spans stay.
     */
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
                // The whole text is scanned on every change, so formatting brought in by a paste
                // is removed right after it.
                if (editable != null)
                {
                    final MetricAffectingSpan[] spans = editable.getSpans(0, editable.length(),
                            MetricAffectingSpan.class);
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

    /**
     * Handles text context menu clicks. On failure the formatting is removed and the action is retried once.
     *
     * @param id the menu-item /id which was clicked
     */
    @Override
    public boolean onTextContextMenuItem(final int id)
    {
        // The first attempt runs as is; formatting is removed only if it throws.
        try
        {
            return super.onTextContextMenuItem(id);
        }
        catch (final RuntimeException e1)
        {
            // Metric-affecting spans are removed before the single retry.
            final Editable editable = getText();
            if (editable != null)
            {
                final MetricAffectingSpan[] spans = editable.getSpans(0, editable.length(),
                        MetricAffectingSpan.class);
                if ((spans != null) && (spans.length > 0))
                {
                    for (final MetricAffectingSpan span : spans)
                    {
                        editable.removeSpan(span);
                    }
                }
            }
            try
            {
                // A success here returns directly and no toast is shown.
                return super.onTextContextMenuItem(id);
            }
            catch (final RuntimeException e2)
            {
                // give up, but keep app alive
            }
        }
        // Reached only when both attempts threw; the user gets a short message and the click
        // counts as not handled.
        Toast.makeText(getContext(), R.string.formatremovingedittext_text_context_menuitem_failed,
                Toast.LENGTH_SHORT).show();
        return false;
    }
}
