/*
 * Abstract data-binding holder for the feedback_fragment layout. It exposes its
 * CatchedLinearLayout root as a public field and keeps a FeedbackViewModel for the concrete
 * subclass to bind. The static inflate methods build that subclass through
 * ViewDataBinding.inflateInternal.
 */
package app.feedback.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import org.calnenia.android.common.widget.CatchedLinearLayout;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.feedback.FeedbackViewModel;

public abstract class FeedbackFragmentBinding extends ViewDataBinding {
  protected FeedbackViewModel viewModel;

  public final CatchedLinearLayout rootLayout;

  protected FeedbackFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CatchedLinearLayout rootLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.rootLayout = rootLayout;
  }

  public abstract void setViewModel(FeedbackViewModel viewModel);

  /**
   * Uses DataBindingUtil's default component and passes the parent and attach flag unchanged to
   * the overload below.
   */
  public static FeedbackFragmentBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  public static FeedbackFragmentBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    return (FeedbackFragmentBinding) ViewDataBinding.inflateInternal(inflater, R.layout.feedback_fragment, root, attachToRoot, component);
  }
}
