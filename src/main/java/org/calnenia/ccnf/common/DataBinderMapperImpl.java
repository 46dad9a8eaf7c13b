/*
 * Maps this module's four layouts to their generated binding classes for Android data binding. A
 * layout resource ID is first translated through a sparse lookup into a small internal constant.
 * The view's tag must then match the expected "layout/<name>_0" string before the binding is
 * constructed. getLayoutId maps tags back to resource IDs, and collectDependencies adds the base
 * adapters mapper.
 */
package org.calnenia.ccnf.common;

import app.feedback.ui.BackupActivityBindingImpl;
import app.feedback.ui.DailyValueConfigEditFragmentBindingImpl;
import bindings.EditWeightFragmentBindingImpl;
import app.feedback.ui.FeedbackDialogBinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends androidx.databinding.DataBinderMapper {
  /**
   * The internal constants start at 1 because SparseIntArray.get returns 0 for a missing key, so 0
   * means the layout is not handled here.
   */
  private static final int LAYOUT_BACKUPACTIVITY = 1;

  private static final int LAYOUT_DAILYVALUECONFIGEDITFRAGMENT = 2;

  private static final int LAYOUT_EDITWEIGHTFRAGMENT = 3;

  private static final int LAYOUT_FEEDBACKFRAGMENT = 4;

  /**
   * Sized for exactly the four layouts registered below.
   */
  private static final android.util.SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new android.util.SparseIntArray(4);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(org.calnenia.ccnf.common.R.layout.backup_activity, LAYOUT_BACKUPACTIVITY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(org.calnenia.ccnf.common.R.layout.daily_value_config_edit_fragment, LAYOUT_DAILYVALUECONFIGEDITFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(org.calnenia.ccnf.common.R.layout.edit_weight_fragment, LAYOUT_EDITWEIGHTFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(org.calnenia.ccnf.common.R.layout.feedback_fragment, LAYOUT_FEEDBACKFRAGMENT);
  }
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // An unknown layout ID yields 0, skips the switch and ends in the null return.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A view inflated for one of these layouts must carry its layout tag; a missing tag is an
      // error rather than a null result.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_BACKUPACTIVITY: {
          // Only the exact tag with the _0 suffix is accepted; any other tag for a known layout
          // throws.
          if("layout/backup_activity_0".equals(tag)) {
            return new BackupActivityBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for backup_activity is invalid. Received: " + tag);
        }
        case  LAYOUT_DAILYVALUECONFIGEDITFRAGMENT: {
          if("layout/daily_value_config_edit_fragment_0".equals(tag)) {
            return new DailyValueConfigEditFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for daily_value_config_edit_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_EDITWEIGHTFRAGMENT: {
          if("layout/edit_weight_fragment_0".equals(tag)) {
            return new EditWeightFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for edit_weight_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_FEEDBACKFRAGMENT: {
          if("layout/feedback_fragment_0".equals(tag)) {
            // The feedback_fragment layout is bound with FeedbackDialogBinding.
            return new FeedbackDialogBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for feedback_fragment is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Holds the single base adapters mapper.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag is treated like an unknown tag and returns 0.
    if (tag == null) {
      return 0;
    }
    switch (tag) {
      case "layout/backup_activity_0":
        return org.calnenia.ccnf.common.R.layout.backup_activity;
      case "layout/daily_value_config_edit_fragment_0":
        return org.calnenia.ccnf.common.R.layout.daily_value_config_edit_fragment;
      case "layout/edit_weight_fragment_0":
        return org.calnenia.ccnf.common.R.layout.edit_weight_fragment;
      case "layout/feedback_fragment_0":
        return org.calnenia.ccnf.common.R.layout.feedback_fragment;
      default:
        return 0;
    }
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only the two binding IDs _all and viewModel have names; any other ID gives null.
    switch (localId) {
      case binding.BR._all:
        return "_all";
      case binding.BR.viewModel:
        return "viewModel";
      default:
        return null;
    }
  }
}
