/*
 * Provides two-way binding between the name and unit text fields and a
 * DailyValueConfigEditViewModel's two MutableLiveData strings, and forwards save-button clicks to
 * pressedSaveButton. View-model changes set dirty bits via onFieldChange or setViewModel, and
 * executeBindings copies the current values into the fields. Edits go the other way through two
 * inverse listeners that write the text back into the LiveData. The constructor calls
 * invalidateAll, so the first pass installs the text watchers and the initial values.
 */
package app.feedback.ui;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.lifecycle.MutableLiveData;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import binding.BR;
import org.calnenia.android.common.widget.CatchedLinearLayout;
import org.calnenia.ccnf.common.gui.prefs.dailyvalueconfigedit.DailyValueConfigEditViewModel;

public class DailyValueConfigEditFragmentBindingImpl extends DailyValueConfigEditFragmentBinding {
  /**
   * Null because every view is found by its binding tag, so mapBindings needs no id lookup.
   */
  private static final SparseIntArray sViewsWithIds = null;
  // views
  private final CatchedLinearLayout mainLayout;
  private final FloatingActionButton saveButton;
  /**
   * Reused across passes, so a new view model retargets the same listener object instead of
   * creating a new one.
   */
  private SaveClickListener mOldViewModelClickListener;
  /**
   * Runs when nameEdit's text changes and stores that text in viewModel.name. With no view model
   * or no name LiveData the edit is dropped. setValue is LiveData's main-thread setter, which
   * matches the UI thread that text watchers run on.
   */
  private InverseBindingListener nameInverseBindingListener = new InverseBindingListener() {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onChange() {
      // Inverse of viewModel.name
      // is viewModel.name.setValue((java.lang.String) newValue)
      MutableLiveData<String> viewModelName = null;
      // viewModel != null
      boolean viewModelJavaLangObjectNull = false;
      org.calnenia.ccnf.common.gui.prefs.dailyvalueconfigedit.DailyValueConfigEditViewModel viewModel = DailyValueConfigEditFragmentBindingImpl.this.viewModel;

      // TextViewBindingAdapter.getTextString(nameEdit)
      java.lang.String newViewModelName = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(nameEdit);



      viewModelJavaLangObjectNull = (viewModel) != (null);
      if (viewModelJavaLangObjectNull) {




        // read viewModel.name
        viewModelName = viewModel.getName();

        if (viewModelName != null) {
          // read viewModel.name.setValue((java.lang.String) newValue)
          viewModelName.setValue(newViewModelName);
        }
      }
    }
  };
  /**
   * Same write-back as the name listener, from unitEdit into viewModel.unit.
   */
  private InverseBindingListener unitInverseBindingListener = new InverseBindingListener() {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onChange() {
      // Inverse of viewModel.unit
      // is viewModel.unit.setValue((java.lang.String) newValue)
      MutableLiveData<String> viewModelUnit = null;
      // viewModel != null
      boolean viewModelJavaLangObjectNull = false;
      org.calnenia.ccnf.common.gui.prefs.dailyvalueconfigedit.DailyValueConfigEditViewModel viewModel = DailyValueConfigEditFragmentBindingImpl.this.viewModel;

      // TextViewBindingAdapter.getTextString(unitEdit)
      java.lang.String newViewModelUnit = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(unitEdit);



      viewModelJavaLangObjectNull = (viewModel) != (null);
      if (viewModelJavaLangObjectNull) {




        // read viewModel.unit
        viewModelUnit = viewModel.getUnit();

        if (viewModelUnit != null) {
          // read viewModel.unit.setValue((java.lang.String) newValue)
          viewModelUnit.setValue(newViewModelUnit);
        }
      }
    }
  };
  /**
   * Bit 0x1 is name, 0x2 unit, 0x4 a new view model and 0x8 a full invalidation.
   */
  private long mDirtyFlags = -1L;

  public DailyValueConfigEditFragmentBindingImpl(DataBindingComponent bindingComponent,
      View root) {
    // Four views are mapped: the layout at slot 0, the two text fields at 1 and 2, and the save
    // button at 3.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
  }

  private DailyValueConfigEditFragmentBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // The 2 is the number of LiveData observer slots: 0 for name and 1 for unit.
    super(bindingComponent, root, 2
        , (android.widget.EditText) bindings[1]
        , (android.widget.EditText) bindings[2]
        );
    this.mainLayout = (org.calnenia.android.common.widget.CatchedLinearLayout) bindings[0];
    this.mainLayout.setTag(null);
    this.saveButton = (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[3];
    this.saveButton.setTag(null);
    this.nameEdit.setTag(null);
    this.unitEdit.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  public void invalidateAll() {
    synchronized(this) {
        // 0x8 is in every mask tested in executeBindings. One full pass therefore refreshes
        // everything and also installs the text watchers, which happens only under this bit.
        mDirtyFlags = 0x8L;
    }
    requestRebind();
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    boolean variableSet = true;
    // Returns false for any variable id other than BR.viewModel.
    if (BR.viewModel == variableId) {
      setViewModel((DailyValueConfigEditViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Slots match updateLiveDataRegistration, where 0 is name and 1 is unit; other ids report no
    // change.
    switch (localFieldId) {
      case 0 :
        return onChangeViewModelName((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
      case 1 :
        return onChangeViewModelUnit((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
    }
    return false;
  }
  private boolean onChangeViewModelName(androidx.lifecycle.MutableLiveData<java.lang.String> ViewModelName
      , int fieldId) {
    // Marks name dirty so the next pass re-reads it and rewrites nameEdit. Returning true tells
    // the base class to schedule that pass.
    if (fieldId == BR._all) {
      synchronized(this) {
        mDirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }

  private boolean onChangeViewModelUnit(androidx.lifecycle.MutableLiveData<java.lang.String> ViewModelUnit
      , int fieldId) {
    // Same as for name, with bit 0x2.
    if (fieldId == BR._all) {
      synchronized(this) {
        mDirtyFlags |= 0x2L;
      }
      return true;
    }
    return false;
  }

  @Override
  public void setViewModel(DailyValueConfigEditViewModel ViewModel) {
    this.viewModel = ViewModel;
    synchronized(this) {
      // Bit 0x4 appears in masks 0xc, 0xd and 0xe, so the click listener, both observers and both
      // texts are refreshed from the new view model.
      mDirtyFlags |= 0x4L;
    }
    notifyPropertyChanged(BR.viewModel);
    super.requestRebind();
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Flags are taken and cleared under the lock, so changes arriving during the pass set fresh
      // bits for a later one.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    java.lang.String viewModelNameGetValue = null;
    MutableLiveData<String> viewModelUnit = null;
    org.calnenia.ccnf.common.gui.prefs.dailyvalueconfigedit.DailyValueConfigEditViewModel viewModel = this.viewModel;
    java.lang.String viewModelUnitGetValue = null;
    MutableLiveData<String> viewModelName = null;
    SaveClickListener viewModelClickListenerPressedSaveButtonAndroidViewViewAndroidViewView = null;

    if ((dirtyFlags & 0xfL) != 0) {

        // When the view model is null the local stays null and the save button's listener is
        // cleared below. Otherwise the shared SaveClickListener is pointed at the current view
        // model.
        if (((dirtyFlags & 0xcL) != 0) && (viewModel != null)) {
          // read (viewModel)::pressedSaveButton
          viewModelClickListenerPressedSaveButtonAndroidViewViewAndroidViewView = (((mOldViewModelClickListener == null) ? (mOldViewModelClickListener = new SaveClickListener()) : mOldViewModelClickListener).setValue(viewModel));
        }
        if ((dirtyFlags & 0xdL) != 0) {
          // read viewModel.name
          viewModelName = null;
          if (viewModel != null) {
            viewModelName = viewModel.getName();
          }
          // Moves the observer to the current name LiveData, or drops it when there is none.
          updateLiveDataRegistration(0, viewModelName);


          if (viewModelName != null) {
            // read viewModel.name.getValue()
            viewModelNameGetValue = viewModelName.getValue();
          }
        }
        if ((dirtyFlags & 0xeL) != 0) {
          // read viewModel.unit
          viewModelUnit = null;
          if (viewModel != null) {
            viewModelUnit = viewModel.getUnit();
          }
          updateLiveDataRegistration(1, viewModelUnit);


          if (viewModelUnit != null) {
            // read viewModel.unit.getValue()
            viewModelUnitGetValue = viewModelUnit.getValue();
          }
        }
    }
    // batch finished
    if ((dirtyFlags & 0xcL) != 0) {
      this.saveButton.setOnClickListener(viewModelClickListenerPressedSaveButtonAndroidViewViewAndroidViewView);
    }
    // Writing a value back into the field it came from does not loop, because the text adapter
    // leaves the field untouched when the content is unchanged.
    if ((dirtyFlags & 0xdL) != 0) {
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.nameEdit, viewModelNameGetValue);
    }
    // Text watchers are attached only on full invalidation. They reach the view model through the
    // field at change time, so a new view model needs no new watcher.
    if ((dirtyFlags & 0x8L) != 0) {
      androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.nameEdit, null, null, null, nameInverseBindingListener);
      androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.unitEdit, null, null, null, unitInverseBindingListener);
    }
    if ((dirtyFlags & 0xeL) != 0) {
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.unitEdit, viewModelUnitGetValue);
    }
  }
  // Listener Stub Implementations
  public static class SaveClickListener implements android.view.View.OnClickListener{
    private DailyValueConfigEditViewModel value;
    /**
     * Returns null for a null view model so the caller installs no listener; otherwise returns
     * this same instance.
     */
    public SaveClickListener setValue(DailyValueConfigEditViewModel value) {
      this.value = value;
      return value == null ? null : this;
    }
    @Override
    public void onClick(android.view.View arg0) {
      // Runs only while installed, and executeBindings installs it only after setValue received a
      // non-null view model.
      this.value.pressedSaveButton(arg0); 
    }
  }
  // dirty flag
  /* flag mapping
      flag 0 (0x1L): viewModel.name
      flag 1 (0x2L): viewModel.unit
      flag 2 (0x4L): viewModel
      flag 3 (0x8L): null
    flag mapping end*/
}
