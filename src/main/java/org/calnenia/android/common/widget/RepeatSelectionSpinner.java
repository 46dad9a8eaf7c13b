/*
 * Extends the compat spinner so that choosing the position that is already selected still reaches
 * the item-selected listener. Each setSelection overload first checks whether the requested
 * position equals the current one, then calls the superclass. If the position was the same, it
 * calls the listener directly with the selected view and item id. A changed position gets no extra
 * call here.
 */
package org.calnenia.android.common.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * A spinner that notifies its listener also when the already selected position is selected again.
 */
public class RepeatSelectionSpinner extends AppCompatSpinner {
  public RepeatSelectionSpinner(final Context context) {
    super(context);
  }

  public RepeatSelectionSpinner(final Context context, final int mode) {
    super(context, mode);
  }

  public RepeatSelectionSpinner(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public RepeatSelectionSpinner(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public RepeatSelectionSpinner(final Context context, final AttributeSet attrs, final int defStyleAttr, final int mode) {
    super(context, attrs, defStyleAttr, mode);
  }

  public RepeatSelectionSpinner(final Context context, final AttributeSet attrs, final int defStyleAttr, final int mode, final Resources.Theme popupTheme) {
    super(context, attrs, defStyleAttr, mode, popupTheme);
  }

  @Override
  public void setSelection(final int position) {
    // The comparison must run before super, because afterwards the current position already
    // matches the request.
    final boolean isSelectionTheSame = position == getSelectedItemPosition();
    // call super
    super.setSelection(position);
    if (isSelectionTheSame) {
      // notify listener
      final OnItemSelectedListener onItemSelectedListener = getOnItemSelectedListener();
      final View selectedView = getSelectedView();
      // Nothing is reported when no listener is set or no view is shown for the selection, since
      // onItemSelected needs both.
      if (onItemSelectedListener != null && selectedView != null) {
        onItemSelectedListener.onItemSelected(this, selectedView, position, getSelectedItemId());
      }
    }
  }

  @Override
  public void setSelection(final int position, final boolean animate) {
    // The animated overload repeats the check, so a repeated selection is reported whichever
    // overload is called.
    final boolean isSelectionTheSame = position == getSelectedItemPosition();
    // call super
    super.setSelection(position, animate);
    if (isSelectionTheSame) {
      // notify listener
      final OnItemSelectedListener onItemSelectedListener = getOnItemSelectedListener();
      final View selectedView = getSelectedView();
      if (onItemSelectedListener != null && selectedView != null) {
        onItemSelectedListener.onItemSelected(this, selectedView, position, getSelectedItemId());
      }
    }
  }
}
