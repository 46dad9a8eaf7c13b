/*
 * Abstract data-binding holder for the daily_value_config_edit_fragment layout. It exposes the
 * name and unit text fields and keeps the DailyValueConfigEditViewModel for the concrete subclass
 * to bind. Its static inflate methods create that subclass through
 * ViewDataBinding.inflateInternal.
 */
package app.feedback.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.prefs.dailyvalueconfigedit.DailyValueConfigEditViewModel;

public abstract class DailyValueConfigEditFragmentBinding extends ViewDataBinding {
  protected DailyValueConfigEditViewModel viewModel;

  public final EditText nameEdit;

  public final EditText unitEdit;

  /**
   * The subclass passes in the two text fields it found in the inflated layout.
   */
  protected DailyValueConfigEditFragmentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, EditText nameEdit, EditText unitEdit) {
    super(_bindingComponent, _root, _localFieldCount);
    this.nameEdit = nameEdit;
    this.unitEdit = unitEdit;
  }

  public abstract void setViewModel(DailyValueConfigEditViewModel viewModel);

  /**
   * Passes the parent and attach flag straight on with DataBindingUtil's default component. The
   * parent supplies layout parameters even when attachToRoot is false.
   */
  public static DailyValueConfigEditFragmentBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  public static DailyValueConfigEditFragmentBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    return (DailyValueConfigEditFragmentBinding) ViewDataBinding.inflateInternal(inflater, R.layout.daily_value_config_edit_fragment, root, attachToRoot, component);
  }
}
