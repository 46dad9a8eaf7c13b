package org.calnenia.android.common.widget;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;

import org.calnenia.android.common.util.NumberParserUtil;

/**
 * An edit text whose content can be read as a number, also with localized decimal separators.
 *
 */
@SuppressWarnings("unused")
public class LocalizedNumberDecimalEditText
    extends FormatRemovingEditText
{
    /**
     * Constructor.
     *
     * @param context context
     * @param attrs attributes
     */
    public LocalizedNumberDecimalEditText(final Context context, final AttributeSet attrs)
    {
        // The format remover installed by the parent constructor stays active, so pasted
        // formatting is removed before parsing.
        super(context, attrs);
    }

    /**
     * Constructor.
     *
     * @param context context
     * @param attrs attributes
     * @param defStyle style
     */
    public LocalizedNumberDecimalEditText(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Gets content as double.
     *
     * @return the content as a double.
     * @throws NumberFormatException if there is no content
     */
    public double getTextAsDouble()
    {
        // getText can return null, and this case gets its own NumberFormatException instead of
        // being passed on.
        final Editable content = getText();
        if (content == null)
        {
            throw new NumberFormatException("not a number: null");
        }
        // Parsing and the handling of localized decimal separators are done by NumberParserUtil on
        // the plain string.
        return NumberParserUtil.parseDoubleString(content.toString());
    }

    /**
     * Gets content as int.
     *
     * @return the content as an int.
     * @throws NumberFormatException if there is no content
     */
    public int getTextAsInt()
    {
        final Editable content = getText();
        if (content == null)
        {
            throw new NumberFormatException("not a number: null");
        }
        // Same null handling as getTextAsDouble; integer parsing is done by NumberParserUtil.
        return NumberParserUtil.parseIntString(content.toString());
    }
}
