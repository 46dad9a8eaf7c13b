/*
 * Binds the backup_activity views to a BackupViewModel. Seven LiveData values drive the radio
 * buttons' checked state, the progress bar's visibility, max and progress, the backup button's
 * enabled state and the card's visibility, and radio clicks go back to the view model.
 * onFieldChange and setViewModel set bits in mDirtyFlags and request a rebind. executeBindings
 * then takes and clears those bits, re-reads only the affected LiveData, re-registers observers on
 * them and pushes the values into the views. The constructor calls invalidateAll so the first pass
 * sets every view and attaches the click listeners.
 */
package app.feedback.ui;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;

import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.LiveData;

import com.google.android.material.button.MaterialButton;

import db.BackupViewModel;
import binding.BR;
import callback.ClickListener;
import org.calnenia.android.common.widget.CatchedLinearLayout;
import org.calnenia.ccnf.common.R;

public class BackupActivityBindingImpl extends BackupActivityBinding implements ClickListener.ClickCallback {

  /**
   * Maps the scroll view's id to slot 7 of the bindings array, since mapBindings finds it by id
   * rather than by a binding tag.
   */
  private static final SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.scrollView, 7);
  }
  // views
  private final CatchedLinearLayout mainLayout;
  private final RadioButton backupRadio;
  private final RadioButton restoreRadio;
  private final ProgressBar progressBar;
  private final MaterialButton backupButton;
  private final CardView cardView;
  private final View.OnClickListener backupClickListener;
  private final View.OnClickListener restoreClickListener;
  /**
   * Bits 0 to 6 mark the seven LiveData fields, bit 7 (0x80) a new view model and bit 8 (0x100) a
   * full invalidation. The starting value is replaced by invalidateAll in the constructor.
   */
  private long mDirtyFlags = -1L;

  public BackupActivityBindingImpl(DataBindingComponent bindingComponent, View root) {
    // mapBindings walks the inflated tree and fills an array of 8 views, with slot 7 coming from
    // sViewsWithIds.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 8, null, sViewsWithIds));
  }

  private BackupActivityBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The 7 passed up is the number of LiveData observer slots, ids 0 to 6, used by
    // updateLiveDataRegistration and onFieldChange.
    super(bindingComponent, root, 7,
            (DrawerLayout) bindings[0]
            , (ScrollView) bindings[7]
            );
    // Clearing each bound view's tag removes the binding marker mapBindings used to find it.
    this.drawerLayout.setTag(null);
    this.mainLayout = (org.calnenia.android.common.widget.CatchedLinearLayout) bindings[1];
    this.mainLayout.setTag(null);
    this.backupRadio = (android.widget.RadioButton) bindings[2];
    this.backupRadio.setTag(null);
    this.restoreRadio = (android.widget.RadioButton) bindings[3];
    this.restoreRadio.setTag(null);
    this.progressBar = (android.widget.ProgressBar) bindings[4];
    this.progressBar.setTag(null);
    this.backupButton = (com.google.android.material.button.MaterialButton) bindings[5];
    this.backupButton.setTag(null);
    this.cardView = (androidx.cardview.widget.CardView) bindings[6];
    this.cardView.setTag(null);
    setRootTag(root);
    // listeners
    this.backupClickListener = new ClickListener(this, 2);
    this.restoreClickListener = new ClickListener(this, 1);
    // Sets the full-invalidation bit so the first executeBindings pass reads every value and
    // attaches the click listeners.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Overwriting earlier bits loses nothing, because 0x100 appears in every read mask from
        // 0x181 to 0x1c0 and so forces all seven values to be re-read.
        mDirtyFlags = 0x100L;
    }
    requestRebind();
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
  public final void onClick(int callbackId, View sourceView) {
    // A null view model means the click is ignored. The view model is read into a local once, so
    // the null check and the call use the same reference.
    switch (callbackId) {
    case 1: {
        BackupViewModel viewModel = this.viewModel;
        if (viewModel != null) {
          viewModel.onBackupSelected();
        }
        break;
      }

    case 2: {
        BackupViewModel viewModel = this.viewModel;
        if (viewModel != null) {
          viewModel.onRestoreSelected();
        }
        break;
      }
    }
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // localFieldId is the slot passed to updateLiveDataRegistration in executeBindings: slot 0 is
    // backupChecked and slot 6 is progress. Any other id is ignored.
    switch (localFieldId) {
      case 0 :
        return onChangeViewModelBackupChecked((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
      case 1 :
        return onChangeViewModelRestoreChecked((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
      case 2 :
        return onChangeViewModelCardVisibility((androidx.lifecycle.LiveData<java.lang.Integer>) object, fieldId);
      case 3 :
        return onChangeViewModelProgressMax((androidx.lifecycle.LiveData<java.lang.Integer>) object, fieldId);
      case 4 :
        return onChangeViewModelButtonEnabled((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
      case 5 :
        return onChangeViewModelProgressVisibility((androidx.lifecycle.LiveData<java.lang.Integer>) object, fieldId);
      case 6 :
        return onChangeViewModelProgress((androidx.lifecycle.LiveData<java.lang.Integer>) object, fieldId);
    }
    return false;
  }
  private boolean onChangeViewModelBackupChecked(androidx.lifecycle.LiveData<java.lang.Boolean> ViewModelBackupChecked
      , int fieldId) {
    // LiveData changes are reported with BR._all. Returning true after setting bit 0x1 makes the
    // base class schedule a rebind that re-reads only backupChecked.
    if (fieldId == BR._all) {
      synchronized(this) {
        mDirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }

  /**
   * Sets bit 0x2, matched by mask 0x182, which re-reads restoreChecked and updates the restore
   * radio's checked state.
   */
  private boolean onChangeViewModelRestoreChecked(androidx.lifecycle.LiveData<java.lang.Boolean> ViewModelRestoreChecked
      , int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
        mDirtyFlags |= 0x2L;
      }
      return true;
    }
    return false;
  }

  /**
   * Sets bit 0x10, which selects only the buttonEnabled read and the backup button's setEnabled.
   */
  private boolean onChangeViewModelButtonEnabled(androidx.lifecycle.LiveData<java.lang.Boolean> ViewModelButtonEnabled
      , int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
        mDirtyFlags |= 0x10L;
      }
      return true;
    }
    return false;
  }

  /**
   * Sets bit 0x8; executeBindings then re-reads progressMax and calls setMax.
   */
  private boolean onChangeViewModelProgressMax(androidx.lifecycle.LiveData<java.lang.Integer> ViewModelProgressMax
      , int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
        mDirtyFlags |= 0x8L;
      }
      return true;
    }
    return false;
  }

  /**
   * Sets bit 0x40, matched by mask 0x1c0, so only the progress value is re-read and applied.
   */
  private boolean onChangeViewModelProgress(androidx.lifecycle.LiveData<java.lang.Integer> ViewModelProgress
      , int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
        mDirtyFlags |= 0x40L;
      }
      return true;
    }
    return false;
  }

  /**
   * Sets bit 0x20 for progressVisibility, matched by mask 0x1a0.
   */
  private boolean onChangeViewModelProgressVisibility(androidx.lifecycle.LiveData<java.lang.Integer> ViewModelProgressVisibility
      , int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
        mDirtyFlags |= 0x20L;
      }
      return true;
    }
    return false;
  }

  /**
   * Sets bit 0x4 for cardVisibility, matched by mask 0x184.
   */
  private boolean onChangeViewModelCardVisibility(androidx.lifecycle.LiveData<java.lang.Integer> ViewModelCardVisibility
      , int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
        mDirtyFlags |= 0x4L;
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    // Only BR.viewModel is accepted. Any other variable id returns false so the caller knows it
    // was not applied.
    if (BR.viewModel == variableId) {
      setViewModel((BackupViewModel) variable);
      return true;
    }
    return false;
  }

  @Override
  public void setViewModel(BackupViewModel ViewModel) {
    // Bit 0x80 is part of every read mask, so the next pass reads all seven LiveData from the new
    // view model and moves the observers onto them.
    this.viewModel = ViewModel;
    synchronized(this) {
      mDirtyFlags |= 0x80L;
    }
    notifyPropertyChanged(BR.viewModel);
    super.requestRebind();
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Taking and zeroing the flags under the lock means a change arriving while views are
      // updated sets fresh bits and triggers another pass rather than being lost.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    BackupViewModel viewModel = this.viewModel;
    LiveData<Boolean> viewModelBackupChecked = null;
    Boolean viewModelBackupCheckedGetValue = null;
    boolean viewModelBackupCheckedGetValueBoolean = false;
    LiveData<Boolean> viewModelRestoreChecked = null;
    Boolean viewModelRestoreCheckedGetValue = null;
    boolean viewModelRestoreCheckedGetValueBoolean = false;
    LiveData<Integer> viewModelCardVisibility = null;
    Integer viewModelCardVisibilityGetValue = null;
    int viewModelCardVisibilityGetValueInt = 0;
    LiveData<Integer> viewModelProgressMax = null;
    Integer viewModelProgressMaxGetValue = null;
    int viewModelProgressMaxGetValueInt = 0;
    LiveData<Boolean> viewModelButtonEnabled = null;
    Boolean viewModelButtonEnabledGetValue = null;
    boolean viewModelButtonEnabledGetValueBoolean = false;
    LiveData<Integer> viewModelProgressVisibility = null;
    Integer viewModelProgressVisibilityGetValue = null;
    int viewModelProgressVisibilityGetValueInt = 0;
    LiveData<Integer> viewModelProgress = null;
    Integer viewModelProgressGetValue = null;
    int viewModelProgressGetValueInt = 0;

    if ((dirtyFlags & 0x1ffL) != 0) {

        // 0x181 combines the backupChecked bit with the view-model bit 0x80 and the
        // full-invalidation bit 0x100. The same shape repeats below for each value.
        if ((dirtyFlags & 0x181L) != 0) {
          // read viewModel.backupChecked
          if (viewModel != null) {
            viewModelBackupChecked = viewModel.getBackupChecked();
          }
          // Called even when the LiveData is null, so the observer moves to the current object or
          // is dropped when the view model has none.
          updateLiveDataRegistration(0, viewModelBackupChecked);

          // safeUnbox turns a missing view model, LiveData or value into false. For example, a
          // null view model leaves the backup radio unchecked.
          if (viewModelBackupChecked != null) {
            // read viewModel.backupChecked.getValue()
            viewModelBackupCheckedGetValue = viewModelBackupChecked.getValue();
          }
          // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.backupChecked.getValue())
          viewModelBackupCheckedGetValueBoolean = ViewDataBinding.safeUnbox(viewModelBackupCheckedGetValue);
        }
        if ((dirtyFlags & 0x182L) != 0) {
          // read viewModel.restoreChecked
          if (viewModel != null) {
            viewModelRestoreChecked = viewModel.getRestoreChecked();
          }
          updateLiveDataRegistration(1, viewModelRestoreChecked);

          if (viewModelRestoreChecked != null) {
            // read viewModel.restoreChecked.getValue()
            viewModelRestoreCheckedGetValue = viewModelRestoreChecked.getValue();
          }
          // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.restoreChecked.getValue())
          viewModelRestoreCheckedGetValueBoolean = ViewDataBinding.safeUnbox(viewModelRestoreCheckedGetValue);
        }
        if ((dirtyFlags & 0x184L) != 0) {
          // read viewModel.cardVisibility
          if (viewModel != null) {
            viewModelCardVisibility = viewModel.getCardVisibility();
          }
          updateLiveDataRegistration(2, viewModelCardVisibility);

          // An unset cardVisibility unboxes to 0, which is View.VISIBLE, so the card shows when no
          // value is available.
          if (viewModelCardVisibility != null) {
            // read viewModel.cardVisibility.getValue()
            viewModelCardVisibilityGetValue = viewModelCardVisibility.getValue();
          }
          // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.cardVisibility.getValue())
          viewModelCardVisibilityGetValueInt = ViewDataBinding.safeUnbox(viewModelCardVisibilityGetValue);
        }
        if ((dirtyFlags & 0x188L) != 0) {
          // read viewModel.progressMax
          if (viewModel != null) {
            viewModelProgressMax = viewModel.getProgressMax();
          }
          updateLiveDataRegistration(3, viewModelProgressMax);

          if (viewModelProgressMax != null) {
            // read viewModel.progressMax.getValue()
            viewModelProgressMaxGetValue = viewModelProgressMax.getValue();
          }
          // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.progressMax.getValue())
          viewModelProgressMaxGetValueInt = ViewDataBinding.safeUnbox(viewModelProgressMaxGetValue);
        }
        if ((dirtyFlags & 0x190L) != 0) {
          // read viewModel.buttonEnabled
          if (viewModel != null) {
            viewModelButtonEnabled = viewModel.getButtonEnabled();
          }
          updateLiveDataRegistration(4, viewModelButtonEnabled);

          if (viewModelButtonEnabled != null) {
            // read viewModel.buttonEnabled.getValue()
            viewModelButtonEnabledGetValue = viewModelButtonEnabled.getValue();
          }
          // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.buttonEnabled.getValue())
          viewModelButtonEnabledGetValueBoolean = ViewDataBinding.safeUnbox(viewModelButtonEnabledGetValue);
        }
        if ((dirtyFlags & 0x1a0L) != 0) {
          // read viewModel.progressVisibility
          if (viewModel != null) {
            viewModelProgressVisibility = viewModel.getProgressVisibility();
          }
          updateLiveDataRegistration(5, viewModelProgressVisibility);

          if (viewModelProgressVisibility != null) {
            // read viewModel.progressVisibility.getValue()
            viewModelProgressVisibilityGetValue = viewModelProgressVisibility.getValue();
          }
          // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.progressVisibility.getValue())
          viewModelProgressVisibilityGetValueInt = ViewDataBinding.safeUnbox(viewModelProgressVisibilityGetValue);
        }
        if ((dirtyFlags & 0x1c0L) != 0) {
          // read viewModel.progress
          if (viewModel != null) {
            viewModelProgress = viewModel.getProgress();
          }
          updateLiveDataRegistration(6, viewModelProgress);

          if (viewModelProgress != null) {
            // read viewModel.progress.getValue()
            viewModelProgressGetValue = viewModelProgress.getValue();
          }
          // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.progress.getValue())
          viewModelProgressGetValueInt = ViewDataBinding.safeUnbox(viewModelProgressGetValue);
        }
    }
    // batch finished
    if ((dirtyFlags & 0x181L) != 0) {
      // Applied only when backupChecked, the view model or a full invalidation is dirty, so an
      // unrelated change such as progress leaves the radio alone.
      androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.backupRadio, viewModelBackupCheckedGetValueBoolean);
    }
    // Listeners are attached only on full invalidation because they depend on no view-model value;
    // onClick reads the view model at click time.
    if ((dirtyFlags & 0x100L) != 0) {
      this.backupRadio.setOnClickListener(restoreClickListener);
      this.restoreRadio.setOnClickListener(backupClickListener);
    }
    if ((dirtyFlags & 0x182L) != 0) {
      androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.restoreRadio, viewModelRestoreCheckedGetValueBoolean);
    }
    if ((dirtyFlags & 0x1a0L) != 0) {
      this.progressBar.setVisibility(viewModelProgressVisibilityGetValueInt);
    }
    // setMax runs before setProgress because ProgressBar clamps progress to the current max. Going
    // from max 0 to max 100 with progress 50, setting progress first would pin it at 0.
    if ((dirtyFlags & 0x188L) != 0) {
      this.progressBar.setMax(viewModelProgressMaxGetValueInt);
    }
    if ((dirtyFlags & 0x1c0L) != 0) {
      this.progressBar.setProgress(viewModelProgressGetValueInt);
    }
    // The button's enabled state defaults to false when buttonEnabled has no value.
    if ((dirtyFlags & 0x190L) != 0) {
      this.backupButton.setEnabled(viewModelButtonEnabledGetValueBoolean);
    }
    if ((dirtyFlags & 0x184L) != 0) {
      this.cardView.setVisibility(viewModelCardVisibilityGetValueInt);
    }
  }
  // dirty flag
  /* flag mapping
      flag 0 (0x1L): viewModel.backupChecked
      flag 1 (0x2L): viewModel.restoreChecked
      flag 2 (0x4L): viewModel.cardVisibility
      flag 3 (0x8L): viewModel.progressMax
      flag 4 (0x10L): viewModel.buttonEnabled
      flag 5 (0x20L): viewModel.progressVisibility
      flag 6 (0x40L): viewModel.progress
      flag 7 (0x80L): viewModel
      flag 8 (0x100L): null
    flag mapping end*/
}
