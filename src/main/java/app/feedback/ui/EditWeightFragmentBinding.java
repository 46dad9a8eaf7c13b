/*
 * Abstract data-binding holder for the edit_weight_fragment layout. It exposes nine localized
 * decimal text fields and their enclosing linear layout as public final fields, and keeps an
 * EditWeightViewModel for the concrete subclass to bind. Its static inflate methods create that
 * subclass through ViewDataBinding.inflateInternal, using DataBindingUtil's default component
 * unless one is given.
 */
package app.feedback.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import org.calnenia.android.common.widget.CatchedLinearLayout;
import org.calnenia.android.common.widget.LocalizedNumberDecimalEditText;
import org.calnenia.ccnf.common.R;

import app.weightchart.EditWeightViewModel;

public abstract class EditWeightFragmentBinding extends ViewDataBinding {
  protected EditWeightViewModel viewModel;

  public final LocalizedNumberDecimalEditText weightEdit1;

  public final LocalizedNumberDecimalEditText weightEdit2;

  public final LocalizedNumberDecimalEditText weightEdit3;

  public final LocalizedNumberDecimalEditText weightEdit4;

  public final CatchedLinearLayout rootLayout;

  public final LocalizedNumberDecimalEditText weightEdit5;

  public final LocalizedNumberDecimalEditText weightEdit6;

  public final LocalizedNumberDecimalEditText weightEdit7;

  public final LocalizedNumberDecimalEditText weightEdit8;

  public final LocalizedNumberDecimalEditText weightEdit9;

  /**
   * A subclass must pass the views in this exact parameter order, with rootLayout between
   * weightEdit4 and weightEdit5. Each view is stored once and never reassigned.
   */
  protected EditWeightFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LocalizedNumberDecimalEditText weightEdit1, LocalizedNumberDecimalEditText weightEdit2,
      LocalizedNumberDecimalEditText weightEdit3, LocalizedNumberDecimalEditText weightEdit4,
      CatchedLinearLayout rootLayout, LocalizedNumberDecimalEditText weightEdit5,
      LocalizedNumberDecimalEditText weightEdit6, LocalizedNumberDecimalEditText weightEdit7,
      LocalizedNumberDecimalEditText weightEdit8, LocalizedNumberDecimalEditText weightEdit9) {
    super(_bindingComponent, _root, _localFieldCount);
    this.weightEdit1 = weightEdit1;
    this.weightEdit2 = weightEdit2;
    this.weightEdit3 = weightEdit3;
    this.weightEdit4 = weightEdit4;
    this.rootLayout = rootLayout;
    this.weightEdit5 = weightEdit5;
    this.weightEdit6 = weightEdit6;
    this.weightEdit7 = weightEdit7;
    this.weightEdit8 = weightEdit8;
    this.weightEdit9 = weightEdit9;
  }

  public abstract void setViewModel(EditWeightViewModel viewModel);

  /**
   * Both overloads return the binding for edit_weight_fragment; the parent and attach flag go
   * straight to inflateInternal.
   */
  public static EditWeightFragmentBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  public static EditWeightFragmentBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    // The cast holds as long as the layout's generated binding extends this class.
    return (EditWeightFragmentBinding) ViewDataBinding.inflateInternal(inflater, R.layout.edit_weight_fragment, root, attachToRoot, component);
  }
}
