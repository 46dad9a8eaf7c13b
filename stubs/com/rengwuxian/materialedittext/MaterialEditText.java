// Stand-in for com.rengwuxian.materialedittext (not usable here): only the members the app calls.
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A plain EditText. With a character limit set, a text longer than the limit is marked with the
 * error "length / limit"; the text itself is not cut.
 */
public class MaterialEditText extends EditText {

    private int maxCharacters;
    private boolean counterErrorShown;

    public MaterialEditText(final Context context) {
        super(context);
    }

    public MaterialEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialEditText(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMaxCharacters(final int max) {
        final boolean firstLimit = this.maxCharacters <= 0;
        this.maxCharacters = max;
        if (firstLimit) {
            addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                }

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                }

                @Override
                public void afterTextChanged(final Editable s) {
                    checkCharacterCount();
                }
            });
        }
        checkCharacterCount();
    }

    private void checkCharacterCount() {
        final int length = (getText() == null) ? 0 : getText().length();
        if (this.maxCharacters > 0 && length > this.maxCharacters) {
            this.counterErrorShown = true;
            setError(length + " / " + this.maxCharacters);
        } else if (this.counterErrorShown) {
            this.counterErrorShown = false;
            setError(null);
        }
    }
}
