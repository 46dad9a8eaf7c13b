/*
 * Binds a feedback dialog layout to a FeedbackViewModel. It copies LiveData values into radio
 * buttons, texts, containers and a submit button, and sends clicks back to the view model. Pending
 * work is kept as bits in mDirtyFlags: setViewModel, invalidateAll and onFieldChange set bits
 * under the instance lock, and executeBindings takes and clears them, then re-reads and updates
 * only the views whose masks meet the taken bits. Each of the 19 LiveData sources has its own bit
 * and registration slot, and every mask also holds the view-model and full-rebind bits, so
 * swapping the view model refreshes every view. Clicks go through seven small listener classes
 * that are kept across passes and repointed at the current view model.
 */
package app.feedback.ui;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.material.button.MaterialButton;

import org.calnenia.android.common.widget.CatchedLinearLayout;
import org.calnenia.ccnf.common.gui.feedback.FeedbackViewModel;

import androidx.databinding.adapters.CompoundButtonBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;
import binding.BR;

/**
 * Extends FeedbackFragmentBinding, which supplies the rootLayout and viewModel fields that this
 * class reads and writes; the only bindable variable here is the view model.
 */
public class FeedbackDialogBinding extends FeedbackFragmentBinding  {

    /**
     * Null, so mapBindings looks up no extra views by id; every entry of the bindings array is a
     * view that carries a binding in the layout.
     */
    private static final SparseIntArray sViewsWithIds = null;
    // views
    private final TextView mboundView1;
    /**
     * Shares one visibility value with mboundView9: the value comes from
     * getValuesSectionVisibility in slot 13 and is applied to both views under the same mask.
     * mboundView1, declared above, shows the header string from getItemNameText.
     */
    private final LinearLayout mboundView10;
    /**
     * Checked state comes from getIllegalProduct (slot 5), and clicks go to onIllegalProductClick
     * through EditClickListener, so both sides of this button use the same view-model topic.
     */
    private final RadioButton mboundView11;
    /**
     * Checked state comes from getSpam (slot 2), and clicks go to onSpamClick through
     * ReplyClickListener.
     */
    private final RadioButton mboundView12;
    /**
     * Checked state comes from getAbusive (slot 16), and clicks go to onAbusiveClick through
     * DismissClickListener.
     */
    private final RadioButton mboundView13;
    /**
     * Checked state comes from getMedicalAdvice (slot 0), and clicks go to onMedicalAdviceClick
     * through RatingClickListener.
     */
    private final RadioButton mboundView14;
    /**
     * Checked state comes from getOther (slot 18), and clicks go to onOtherClick through
     * ReportClickListener.
     */
    private final RadioButton mboundView15;
    /**
     * Only its visibility is bound, from getOtherVisibility in slot 15.
     */
    private final TextView mboundView16;
    /**
     * The submit button: only its enabled state is bound, from getCanSubmit in slot 11.
     */
    private final MaterialButton mboundView17;
    /**
     * Shows a string resource id taken from getItemResId (slot 10), passed to setText(int).
     */
    private final TextView mboundView2;
    /**
     * Bound on four separate dirty bits: text resource from slot 6, checked from slot 1,
     * visibility from slot 12, and the ShareClickListener click handler. A change in one of them
     * leaves the other three untouched.
     */
    private final RadioButton mboundView3;
    /**
     * Only its visibility is bound, from getNameFoodVisibility in slot 7.
     */
    private final TextView mboundView4;
    /**
     * Shares the visibility value from getNameSectionVisibility (slot 3) with mboundView6; both
     * are set in the same step.
     */
    private final TextView mboundView5;
    private final LinearLayout mboundView6;
    /**
     * Like mboundView3, it is bound on four independent bits: text resource from slot 4, checked
     * from slot 9, visibility from slot 14, and clicks through DeleteClickListener to
     * onWrongValuesClick.
     */
    private final RadioButton mboundView7;
    /**
     * Only its visibility is bound, from getValuesFoodVisibility in slot 17.
     */
    private final TextView mboundView8;
    /**
     * Set together with mboundView10 from the slot 13 visibility value.
     */
    private final TextView mboundView9;
    // variables
    private RatingClickListener ratingClickListener;
    /**
     * These listener fields, together with ratingClickListener above, start null. executeBindings
     * creates each one lazily on the first pass that has a non-null view model, then reuses the
     * same object and only repoints it with setValue.
     */
    private ReplyClickListener replyClickListener;
    private EditClickListener editClickListener;
    private DeleteClickListener deleteClickListener;
    private ShareClickListener shareClickListener;
    private DismissClickListener dismissClickListener;
    private ReportClickListener reportClickListener;
    // one dirty bit per observed LiveData (0x1 - 0x40000), 0x80000 for the view model, 0x100000 for a full rebind
    private long mDirtyFlags = -1L;

    /**
     * mapBindings walks the root hierarchy and returns an array of 18 views, indices 0 to 17,
     * where index 0 is the root layout and the other indices match the mboundView suffixes.
     */
    public FeedbackDialogBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 18, null, sViewsWithIds));
    }

    private FeedbackDialogBinding(final DataBindingComponent bindingComponent, final View root, final Object[] bindings) {
        // The 19 passed up is the number of LiveData registration slots, matching ids 0 to 18 used
        // with updateLiveDataRegistration; bindings[0] becomes rootLayout and must be a
        // CatchedLinearLayout or the cast throws.
        super(bindingComponent, root, 19, (CatchedLinearLayout) bindings[0]);
        // Each bound view's layout tag is cleared after mapping, so the tags no longer carry
        // binding markers while the views are in use.
        rootLayout.setTag(null);
        mboundView1 = (TextView) bindings[1];
        mboundView1.setTag(null);
        mboundView10 = (LinearLayout) bindings[10];
        mboundView10.setTag(null);
        mboundView11 = (RadioButton) bindings[11];
        mboundView11.setTag(null);
        mboundView12 = (RadioButton) bindings[12];
        mboundView12.setTag(null);
        mboundView13 = (RadioButton) bindings[13];
        mboundView13.setTag(null);
        mboundView14 = (RadioButton) bindings[14];
        mboundView14.setTag(null);
        mboundView15 = (RadioButton) bindings[15];
        mboundView15.setTag(null);
        mboundView16 = (TextView) bindings[16];
        mboundView16.setTag(null);
        mboundView17 = (MaterialButton) bindings[17];
        mboundView17.setTag(null);
        mboundView2 = (TextView) bindings[2];
        mboundView2.setTag(null);
        mboundView3 = (RadioButton) bindings[3];
        mboundView3.setTag(null);
        mboundView4 = (TextView) bindings[4];
        mboundView4.setTag(null);
        mboundView5 = (TextView) bindings[5];
        mboundView5.setTag(null);
        mboundView6 = (LinearLayout) bindings[6];
        mboundView6.setTag(null);
        mboundView7 = (RadioButton) bindings[7];
        mboundView7.setTag(null);
        mboundView8 = (TextView) bindings[8];
        mboundView8.setTag(null);
        mboundView9 = (TextView) bindings[9];
        mboundView9.setTag(null);
        // Attaches this binding to the root view, so the binding can later be looked up from that
        // view.
        setRootTag(root);
        // Sets the full-rebind bit, so the first executeBindings reads every LiveData, registers
        // every slot and writes every view.
        invalidateAll();
    }

    /**
     * Reports work as pending while any dirty bit is set; executeBindings clears all bits at its
     * start, so this turns false once a pass has begun.
     */
    @Override
    public boolean hasPendingBindings() {
        // The read is locked because other methods change mDirtyFlags under the same monitor.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setViewModel(FeedbackViewModel ViewModel) {
        // The field is written outside the lock; only the dirty bit below is guarded.
        this.viewModel = ViewModel;
        synchronized(this) {
            // Bit 0x80000 is part of every mask in executeBindings, so a new view model makes the
            // next pass re-read all 19 LiveData values, re-register every slot and reattach all
            // click listeners.
            mDirtyFlags |= 0x80000L;
        }
        // Tells observers of this binding that its viewModel variable changed.
        notifyPropertyChanged(BR.viewModel);
        // Schedules executeBindings; the bit set above makes that pass a full refresh.
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Only the view-model variable belongs to this layout; a value of another type throws
        // ClassCastException at the cast.
        if (BR.viewModel == variableId) {
            setViewModel((FeedbackViewModel) variable);
        }
        else {
            // Returning false tells the caller this binding does not hold that variable id.
            variableSet = false;
        }
        return variableSet;
    }

    public void invalidateAll() {
        synchronized(this) {
                // Assigns instead of ORing: 0x100000 is part of every mask, so any bits set
                // earlier are covered by it anyway.
                mDirtyFlags = 0x100000L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot number given to updateLiveDataRegistration in executeBindings,
        // so case N marks the bit of the LiveData read in slot N.
        switch (localFieldId) {
            case 0 :
                return onObservable0Changed((MutableLiveData) object, fieldId);
            case 1 :
                return onObservable1Changed((MutableLiveData) object, fieldId);
            case 2 :
                return onObservable2Changed((MutableLiveData) object, fieldId);
            case 3 :
                return onObservable3Changed((MutableLiveData) object, fieldId);
            case 4 :
                return onObservable4Changed((MutableLiveData) object, fieldId);
            case 5 :
                return onObservable5Changed((MutableLiveData) object, fieldId);
            case 6 :
                return onObservable6Changed((MutableLiveData) object, fieldId);
            case 7 :
                return onObservable7Changed((MutableLiveData) object, fieldId);
            case 8 :
                return onObservable8Changed((MutableLiveData) object, fieldId);
            case 9 :
                return onObservable9Changed((MutableLiveData) object, fieldId);
            case 10 :
                return onObservable10Changed((MutableLiveData) object, fieldId);
            case 11 :
                return onObservable11Changed((MutableLiveData) object, fieldId);
            case 12 :
                return onObservable12Changed((MutableLiveData) object, fieldId);
            case 13 :
                return onObservable13Changed((MutableLiveData) object, fieldId);
            case 14 :
                return onObservable14Changed((MutableLiveData) object, fieldId);
            case 15 :
                return onObservable15Changed((MutableLiveData) object, fieldId);
            case 16 :
                return onObservable16Changed((MutableLiveData) object, fieldId);
            case 17 :
                return onObservable17Changed((MutableLiveData) object, fieldId);
            case 18 :
                return onObservable18Changed((MutableLiveData) object, fieldId);
        }
        // An unknown slot marks nothing, and returning false means no rebind is requested.
        return false;
    }
    /**
     * Slot 0 handler; the handlers for slots 1 to 18 below follow the same pattern, each ORing in
     * 1 shifted left by its slot number. For example, slot 5 sets 0x20 and slot 18 sets 0x40000.
     */
    private boolean onObservable0Changed(MutableLiveData object, int fieldId) {
        // Only whole-value notifications set the bit and return true to request a rebind; any
        // other field id leaves the flags unchanged.
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onObservable1Changed(MutableLiveData object, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onObservable2Changed(MutableLiveData object, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onObservable3Changed(MutableLiveData object, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onObservable4Changed(MutableLiveData object, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onObservable5Changed(MutableLiveData object, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onObservable6Changed(MutableLiveData object, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    private boolean onObservable7Changed(MutableLiveData object, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }
    private boolean onObservable8Changed(MutableLiveData object, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }
    private boolean onObservable9Changed(MutableLiveData object, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }
    private boolean onObservable10Changed(MutableLiveData object, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x400L;
            }
            return true;
        }
        return false;
    }
    private boolean onObservable11Changed(MutableLiveData object, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x800L;
            }
            return true;
        }
        return false;
    }
    private boolean onObservable12Changed(MutableLiveData object, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x1000L;
            }
            return true;
        }
        return false;
    }
    private boolean onObservable13Changed(MutableLiveData object, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x2000L;
            }
            return true;
        }
        return false;
    }
    private boolean onObservable14Changed(MutableLiveData object, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x4000L;
            }
            return true;
        }
        return false;
    }
    private boolean onObservable15Changed(MutableLiveData object, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x8000L;
            }
            return true;
        }
        return false;
    }
    private boolean onObservable16Changed(MutableLiveData object, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x10000L;
            }
            return true;
        }
        return false;
    }
    private boolean onObservable17Changed(MutableLiveData object, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x20000L;
            }
            return true;
        }
        return false;
    }
    private boolean onObservable18Changed(MutableLiveData object, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x40000L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Takes a snapshot of the flags and clears them in one locked step. A change that arrives
        // during this pass then sets a fresh bit for the next pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }

        // Reads the field once, so every read in this pass uses the same view model even if
        // setViewModel runs during the pass.
        FeedbackViewModel viewModel = this.viewModel;
        // These defaults stay in place when a block is skipped or the view model is null. Booleans
        // are then false, ints 0 and the header null; a visibility of 0 equals View.VISIBLE.
        boolean viewModelRatingChecked = false;
        boolean viewModelShareChecked = false;
        boolean viewModelReplyChecked = false;
        boolean viewModelEditChecked = false;
        boolean viewModelDeleteChecked = false;
        boolean viewModelDismissChecked = false;
        boolean viewModelReportChecked = false;
        boolean viewModelSubmitEnabled = false;
        int viewModelOptionsVisibility = 0;
        int viewModelDeleteText = 0;
        int viewModelShareText = 0;
        int viewModelHintVisibility = 0;
        java.lang.String viewModelHeaderText = null;
        int viewModelMessageText = 0;
        int viewModelShareVisibility = 0;
        int viewModelDetailsVisibility = 0;
        int viewModelDeleteVisibility = 0;
        int viewModelInfoVisibility = 0;
        int viewModelNoteVisibility = 0;
        RatingClickListener viewModelOnRatingClickedAndroidViewView = null;
        ReplyClickListener viewModelOnReplyClickedAndroidViewView = null;
        EditClickListener viewModelOnEditClickedAndroidViewView = null;
        DeleteClickListener viewModelOnDeleteClickedAndroidViewView = null;
        ShareClickListener viewModelOnShareClickedAndroidViewView = null;
        DismissClickListener viewModelOnDismissClickedAndroidViewView = null;
        ReportClickListener viewModelOnReportClickedAndroidViewView = null;

        // 0x1fffff covers bits 0 to 20, that is all 19 slot bits plus the view-model and
        // full-rebind bits, so any pending change enters the read phase.
        if ((dirtyFlags & 0x1fffffL) != 0) {
            // Each read mask is the slot bit ORed with 0x180000. For slot 0 that gives 0x180001: a
            // change to slot 0 alone (flags 0x1) runs only this block and the mboundView14 checked
            // update, while 0x80000 or 0x100000 runs every block.
            if ((dirtyFlags & 0x180001L) != 0) {
                LiveData viewModelRatingCheckedLiveData = null;
                if (viewModel != null) {
                    // read viewModel.getMedicalAdvice()
                    viewModelRatingCheckedLiveData = viewModel.getMedicalAdvice();
                }
                // Registers this slot with the LiveData just read, replacing any earlier source.
                // When the view model is null it passes null, which leaves the slot observing
                // nothing.
                updateLiveDataRegistration(0, viewModelRatingCheckedLiveData);
                // safeUnbox turns a missing LiveData or a null value into false, so the radio
                // button is shown unchecked rather than causing an unboxing error.
                viewModelRatingChecked = ViewDataBinding.safeUnbox(viewModelRatingCheckedLiveData != null ? (java.lang.Boolean) viewModelRatingCheckedLiveData.getValue() : null);
            }
            if ((dirtyFlags & 0x180002L) != 0) {
                LiveData viewModelShareCheckedLiveData = null;
                if (viewModel != null) {
                    // read viewModel.getWrongNameBrandSelected()
                    viewModelShareCheckedLiveData = viewModel.getWrongNameBrandSelected();
                }
                updateLiveDataRegistration(1, viewModelShareCheckedLiveData);
                viewModelShareChecked = ViewDataBinding.safeUnbox(viewModelShareCheckedLiveData != null ? (java.lang.Boolean) viewModelShareCheckedLiveData.getValue() : null);
            }
            if ((dirtyFlags & 0x180004L) != 0) {
                LiveData viewModelReplyCheckedLiveData = null;
                if (viewModel != null) {
                    // read viewModel.getSpam()
                    viewModelReplyCheckedLiveData = viewModel.getSpam();
                }
                updateLiveDataRegistration(2, viewModelReplyCheckedLiveData);
                viewModelReplyChecked = ViewDataBinding.safeUnbox(viewModelReplyCheckedLiveData != null ? (java.lang.Boolean) viewModelReplyCheckedLiveData.getValue() : null);
            }
            // Listeners depend only on which view model is set, not on any LiveData, so they are
            // refreshed only on view-model or full rebinds. A null view model skips this block,
            // leaving the locals null.
            if ((dirtyFlags & 0x180000L) != 0 && viewModel != null) {
                // read viewModel::onRatingClicked
                RatingClickListener ratingClickListener = this.ratingClickListener;
                // Created once and kept in the field; later passes only call setValue, so the same
                // listener object stays on the view.
                if (ratingClickListener == null) {
                    ratingClickListener = new RatingClickListener();
                    this.ratingClickListener = ratingClickListener;
                }
                // The view model is non-null here, so setValue returns the listener itself rather
                // than null.
                viewModelOnRatingClickedAndroidViewView = ratingClickListener.setValue(viewModel);
                // read viewModel::onReplyClicked
                ReplyClickListener replyClickListener = this.replyClickListener;
                if (replyClickListener == null) {
                    replyClickListener = new ReplyClickListener();
                    this.replyClickListener = replyClickListener;
                }
                viewModelOnReplyClickedAndroidViewView = replyClickListener.setValue(viewModel);
                // read viewModel::onEditClicked
                EditClickListener editClickListener = this.editClickListener;
                if (editClickListener == null) {
                    editClickListener = new EditClickListener();
                    this.editClickListener = editClickListener;
                }
                viewModelOnEditClickedAndroidViewView = editClickListener.setValue(viewModel);
                // read viewModel::onDeleteClicked
                DeleteClickListener deleteClickListener = this.deleteClickListener;
                if (deleteClickListener == null) {
                    deleteClickListener = new DeleteClickListener();
                    this.deleteClickListener = deleteClickListener;
                }
                viewModelOnDeleteClickedAndroidViewView = deleteClickListener.setValue(viewModel);
                // read viewModel::onShareClicked
                ShareClickListener shareClickListener = this.shareClickListener;
                if (shareClickListener == null) {
                    shareClickListener = new ShareClickListener();
                    this.shareClickListener = shareClickListener;
                }
                viewModelOnShareClickedAndroidViewView = shareClickListener.setValue(viewModel);
                // read viewModel::onDismissClicked
                DismissClickListener dismissClickListener = this.dismissClickListener;
                if (dismissClickListener == null) {
                    dismissClickListener = new DismissClickListener();
                    this.dismissClickListener = dismissClickListener;
                }
                viewModelOnDismissClickedAndroidViewView = dismissClickListener.setValue(viewModel);
                // read viewModel::onReportClicked
                ReportClickListener reportClickListener = this.reportClickListener;
                if (reportClickListener == null) {
                    reportClickListener = new ReportClickListener();
                    this.reportClickListener = reportClickListener;
                }
                viewModelOnReportClickedAndroidViewView = reportClickListener.setValue(viewModel);
            }
            if ((dirtyFlags & 0x180008L) != 0) {
                LiveData viewModelOptionsVisibilityLiveData = null;
                if (viewModel != null) {
                    // read viewModel.getNameSectionVisibility()
                    viewModelOptionsVisibilityLiveData = viewModel.getNameSectionVisibility();
                }
                updateLiveDataRegistration(3, viewModelOptionsVisibilityLiveData);
                // An Integer visibility value is unboxed to 0 when absent. The value is applied to
                // both mboundView5 and mboundView6 further down.
                viewModelOptionsVisibility = ViewDataBinding.safeUnbox(viewModelOptionsVisibilityLiveData != null ? (java.lang.Integer) viewModelOptionsVisibilityLiveData.getValue() : null);
            }
            if ((dirtyFlags & 0x180010L) != 0) {
                LiveData viewModelDeleteTextLiveData = null;
                if (viewModel != null) {
                    // read viewModel.getWrongValuesTextResId()
                    viewModelDeleteTextLiveData = viewModel.getWrongValuesTextResId();
                }
                updateLiveDataRegistration(4, viewModelDeleteTextLiveData);
                viewModelDeleteText = ViewDataBinding.safeUnbox(viewModelDeleteTextLiveData != null ? (java.lang.Integer) viewModelDeleteTextLiveData.getValue() : null);
            }
            if ((dirtyFlags & 0x180020L) != 0) {
                LiveData viewModelEditCheckedLiveData = null;
                if (viewModel != null) {
                    // read viewModel.getIllegalProduct()
                    viewModelEditCheckedLiveData = viewModel.getIllegalProduct();
                }
                updateLiveDataRegistration(5, viewModelEditCheckedLiveData);
                viewModelEditChecked = ViewDataBinding.safeUnbox(viewModelEditCheckedLiveData != null ? (java.lang.Boolean) viewModelEditCheckedLiveData.getValue() : null);
            }
            if ((dirtyFlags & 0x180040L) != 0) {
                LiveData viewModelShareTextLiveData = null;
                if (viewModel != null) {
                    // read viewModel.getWrongNameBrandTextResId()
                    viewModelShareTextLiveData = viewModel.getWrongNameBrandTextResId();
                }
                updateLiveDataRegistration(6, viewModelShareTextLiveData);
                viewModelShareText = ViewDataBinding.safeUnbox(viewModelShareTextLiveData != null ? (java.lang.Integer) viewModelShareTextLiveData.getValue() : null);
            }
            if ((dirtyFlags & 0x180080L) != 0) {
                LiveData viewModelHintVisibilityLiveData = null;
                if (viewModel != null) {
                    // read viewModel.getNameFoodVisibility()
                    viewModelHintVisibilityLiveData = viewModel.getNameFoodVisibility();
                }
                updateLiveDataRegistration(7, viewModelHintVisibilityLiveData);
                viewModelHintVisibility = ViewDataBinding.safeUnbox(viewModelHintVisibilityLiveData != null ? (java.lang.Integer) viewModelHintVisibilityLiveData.getValue() : null);
            }
            if ((dirtyFlags & 0x180100L) != 0) {
                LiveData viewModelHeaderTextLiveData = null;
                if (viewModel != null) {
                    // read viewModel.getItemNameText()
                    viewModelHeaderTextLiveData = viewModel.getItemNameText();
                }
                // The header is the only String value read in this pass, and it is not unboxed.
                updateLiveDataRegistration(8, viewModelHeaderTextLiveData);
                // With no LiveData the header stays null; the text adapter below receives that
                // null.
                if (viewModelHeaderTextLiveData != null) {
                    viewModelHeaderText = (java.lang.String) viewModelHeaderTextLiveData.getValue();
                }
            }
            if ((dirtyFlags & 0x180200L) != 0) {
                LiveData viewModelDeleteCheckedLiveData = null;
                if (viewModel != null) {
                    // read viewModel.getWrongValuesSelected()
                    viewModelDeleteCheckedLiveData = viewModel.getWrongValuesSelected();
                }
                updateLiveDataRegistration(9, viewModelDeleteCheckedLiveData);
                viewModelDeleteChecked = ViewDataBinding.safeUnbox(viewModelDeleteCheckedLiveData != null ? (java.lang.Boolean) viewModelDeleteCheckedLiveData.getValue() : null);
            }
            if ((dirtyFlags & 0x180400L) != 0) {
                LiveData viewModelMessageTextLiveData = null;
                if (viewModel != null) {
                    // read viewModel.getItemResId()
                    viewModelMessageTextLiveData = viewModel.getItemResId();
                }
                updateLiveDataRegistration(10, viewModelMessageTextLiveData);
                // This value is a string resource id; it is applied with setText(int) to
                // mboundView2.
                viewModelMessageText = ViewDataBinding.safeUnbox(viewModelMessageTextLiveData != null ? (java.lang.Integer) viewModelMessageTextLiveData.getValue() : null);
            }
            if ((dirtyFlags & 0x180800L) != 0) {
                LiveData viewModelSubmitEnabledLiveData = null;
                if (viewModel != null) {
                    // read viewModel.getCanSubmit()
                    viewModelSubmitEnabledLiveData = viewModel.getCanSubmit();
                }
                updateLiveDataRegistration(11, viewModelSubmitEnabledLiveData);
                // A missing or null value unboxes to false, which disables the submit button
                // below.
                viewModelSubmitEnabled = ViewDataBinding.safeUnbox(viewModelSubmitEnabledLiveData != null ? (java.lang.Boolean) viewModelSubmitEnabledLiveData.getValue() : null);
            }
            if ((dirtyFlags & 0x181000L) != 0) {
                LiveData viewModelShareVisibilityLiveData = null;
                if (viewModel != null) {
                    // read viewModel.getNameVisibility()
                    viewModelShareVisibilityLiveData = viewModel.getNameVisibility();
                }
                updateLiveDataRegistration(12, viewModelShareVisibilityLiveData);
                viewModelShareVisibility = ViewDataBinding.safeUnbox(viewModelShareVisibilityLiveData != null ? (java.lang.Integer) viewModelShareVisibilityLiveData.getValue() : null);
            }
            if ((dirtyFlags & 0x182000L) != 0) {
                LiveData viewModelDetailsVisibilityLiveData = null;
                if (viewModel != null) {
                    // read viewModel.getValuesSectionVisibility()
                    viewModelDetailsVisibilityLiveData = viewModel.getValuesSectionVisibility();
                }
                updateLiveDataRegistration(13, viewModelDetailsVisibilityLiveData);
                viewModelDetailsVisibility = ViewDataBinding.safeUnbox(viewModelDetailsVisibilityLiveData != null ? (java.lang.Integer) viewModelDetailsVisibilityLiveData.getValue() : null);
            }
            if ((dirtyFlags & 0x184000L) != 0) {
                LiveData viewModelDeleteVisibilityLiveData = null;
                if (viewModel != null) {
                    // read viewModel.getValuesVisibility()
                    viewModelDeleteVisibilityLiveData = viewModel.getValuesVisibility();
                }
                updateLiveDataRegistration(14, viewModelDeleteVisibilityLiveData);
                viewModelDeleteVisibility = ViewDataBinding.safeUnbox(viewModelDeleteVisibilityLiveData != null ? (java.lang.Integer) viewModelDeleteVisibilityLiveData.getValue() : null);
            }
            if ((dirtyFlags & 0x188000L) != 0) {
                LiveData viewModelInfoVisibilityLiveData = null;
                if (viewModel != null) {
                    // read viewModel.getOtherVisibility()
                    viewModelInfoVisibilityLiveData = viewModel.getOtherVisibility();
                }
                updateLiveDataRegistration(15, viewModelInfoVisibilityLiveData);
                viewModelInfoVisibility = ViewDataBinding.safeUnbox(viewModelInfoVisibilityLiveData != null ? (java.lang.Integer) viewModelInfoVisibilityLiveData.getValue() : null);
            }
            // Mask 0x190000 is 0x180000 plus 0x10000, the bit for slot 16.
            if ((dirtyFlags & 0x190000L) != 0) {
                LiveData viewModelDismissCheckedLiveData = null;
                if (viewModel != null) {
                    // read viewModel.getAbusive()
                    viewModelDismissCheckedLiveData = viewModel.getAbusive();
                }
                updateLiveDataRegistration(16, viewModelDismissCheckedLiveData);
                viewModelDismissChecked = ViewDataBinding.safeUnbox(viewModelDismissCheckedLiveData != null ? (java.lang.Boolean) viewModelDismissCheckedLiveData.getValue() : null);
            }
            if ((dirtyFlags & 0x1a0000L) != 0) {
                LiveData viewModelNoteVisibilityLiveData = null;
                if (viewModel != null) {
                    // read viewModel.getValuesFoodVisibility()
                    viewModelNoteVisibilityLiveData = viewModel.getValuesFoodVisibility();
                }
                updateLiveDataRegistration(17, viewModelNoteVisibilityLiveData);
                viewModelNoteVisibility = ViewDataBinding.safeUnbox(viewModelNoteVisibilityLiveData != null ? (java.lang.Integer) viewModelNoteVisibilityLiveData.getValue() : null);
            }
            // Mask 0x1c0000 is 0x180000 plus 0x40000, the bit for slot 18, the highest slot bit.
            if ((dirtyFlags & 0x1c0000L) != 0) {
                LiveData viewModelReportCheckedLiveData = null;
                if (viewModel != null) {
                    // read viewModel.getOther()
                    viewModelReportCheckedLiveData = viewModel.getOther();
                }
                updateLiveDataRegistration(18, viewModelReportCheckedLiveData);
                viewModelReportChecked = ViewDataBinding.safeUnbox(viewModelReportCheckedLiveData != null ? (java.lang.Boolean) viewModelReportCheckedLiveData.getValue() : null);
            }
        }
        // The write phase starts here. Each view update uses the same mask as the read that
        // produced its value, so a view is only written when its value was recomputed in this
        // pass.
        if ((dirtyFlags & 0x180100L) != 0) {
            // The header text goes through TextViewBindingAdapter, not setText directly, and may be null
            // when no value is present.
            TextViewBindingAdapter.setText(this.mboundView1, viewModelHeaderText);
        }
        if ((dirtyFlags & 0x182000L) != 0) {
            // One value drives both containers, so they always share the same visibility.
            this.mboundView10.setVisibility(viewModelDetailsVisibility);
            this.mboundView9.setVisibility(viewModelDetailsVisibility);
        }
        if ((dirtyFlags & 0x180020L) != 0) {
            // CompoundButtonBindingAdapter only calls setChecked when the current state differs,
            // which avoids redundant check-change events.
            CompoundButtonBindingAdapter.setChecked(this.mboundView11, viewModelEditChecked);
        }
        // Passing the null locals of a pass without a view model removes the click handlers from
        // all seven radio buttons.
        if ((dirtyFlags & 0x180000L) != 0) {
            this.mboundView11.setOnClickListener(viewModelOnEditClickedAndroidViewView);
            this.mboundView12.setOnClickListener(viewModelOnReplyClickedAndroidViewView);
            this.mboundView13.setOnClickListener(viewModelOnDismissClickedAndroidViewView);
            this.mboundView14.setOnClickListener(viewModelOnRatingClickedAndroidViewView);
            this.mboundView15.setOnClickListener(viewModelOnReportClickedAndroidViewView);
            this.mboundView3.setOnClickListener(viewModelOnShareClickedAndroidViewView);
            this.mboundView7.setOnClickListener(viewModelOnDeleteClickedAndroidViewView);
        }
        if ((dirtyFlags & 0x180004L) != 0) {
            CompoundButtonBindingAdapter.setChecked(this.mboundView12, viewModelReplyChecked);
        }
        if ((dirtyFlags & 0x190000L) != 0) {
            CompoundButtonBindingAdapter.setChecked(this.mboundView13, viewModelDismissChecked);
        }
        if ((dirtyFlags & 0x180001L) != 0) {
            CompoundButtonBindingAdapter.setChecked(this.mboundView14, viewModelRatingChecked);
        }
        if ((dirtyFlags & 0x1c0000L) != 0) {
            CompoundButtonBindingAdapter.setChecked(this.mboundView15, viewModelReportChecked);
        }
        if ((dirtyFlags & 0x188000L) != 0) {
            this.mboundView16.setVisibility(viewModelInfoVisibility);
        }
        if ((dirtyFlags & 0x180800L) != 0) {
            this.mboundView17.setEnabled(viewModelSubmitEnabled);
        }
        if ((dirtyFlags & 0x180400L) != 0) {
            // The int overload of setText treats the value as a string resource id, not as a
            // number to display.
            this.mboundView2.setText(viewModelMessageText);
        }
        if ((dirtyFlags & 0x180040L) != 0) {
            // mboundView3 text, checked and visibility are each guarded by their own bit, so each
            // can change without rewriting the others.
            this.mboundView3.setText(viewModelShareText);
        }
        if ((dirtyFlags & 0x180002L) != 0) {
            // Reflects getWrongNameBrandSelected (slot 1) on the same button that
            // ShareClickListener routes to onWrongNameBrandClick.
            CompoundButtonBindingAdapter.setChecked(this.mboundView3, viewModelShareChecked);
        }
        if ((dirtyFlags & 0x181000L) != 0) {
            this.mboundView3.setVisibility(viewModelShareVisibility);
        }
        if ((dirtyFlags & 0x180080L) != 0) {
            this.mboundView4.setVisibility(viewModelHintVisibility);
        }
        if ((dirtyFlags & 0x180008L) != 0) {
            // mboundView5 and mboundView6 both follow slot 3.
            this.mboundView5.setVisibility(viewModelOptionsVisibility);
            this.mboundView6.setVisibility(viewModelOptionsVisibility);
        }
        if ((dirtyFlags & 0x180010L) != 0) {
            // Text resource from getWrongValuesTextResId (slot 4); checked state and visibility
            // follow below on their own bits.
            this.mboundView7.setText(viewModelDeleteText);
        }
        if ((dirtyFlags & 0x180200L) != 0) {
            CompoundButtonBindingAdapter.setChecked(this.mboundView7, viewModelDeleteChecked);
        }
        if ((dirtyFlags & 0x184000L) != 0) {
            // Visibility from getValuesVisibility (slot 14), set independently of this button's
            // text and checked state.
            this.mboundView7.setVisibility(viewModelDeleteVisibility);
        }
        if ((dirtyFlags & 0x1a0000L) != 0) {
            // Last write of the pass; slot 17 controls only this view.
            this.mboundView8.setVisibility(viewModelNoteVisibility);
        }
    }

    /**
     * Forwards a click to onMedicalAdviceClick of the view model it was last given. It is a static
     * nested class, so it holds only the view model and no reference to the binding.
     */
    public static class RatingClickListener implements android.view.View.OnClickListener{
        private FeedbackViewModel feedback;

        /**
         * Stores the view model and returns this listener, or null when given null. That lets a
         * caller pass the result straight to setOnClickListener and get no handler when there is
         * no view model.
         */
        public RatingClickListener setValue(FeedbackViewModel feedback) {
            this.feedback = feedback;
            return feedback == null ? null : this;
        }

        @Override
        public void onClick(View view) {
            // Receives the clicked view and hands it on unchanged. executeBindings attaches this
            // listener only after a setValue call with a non-null view model.
            feedback.onMedicalAdviceClick(view);
        }
    }
    /**
     * Same pattern as RatingClickListener, forwarding clicks to onSpamClick; it is attached to
     * mboundView12.
     */
    public static class ReplyClickListener implements android.view.View.OnClickListener{
        private FeedbackViewModel feedback;

        public ReplyClickListener setValue(FeedbackViewModel feedback) {
            this.feedback = feedback;
            return feedback == null ? null : this;
        }

        @Override
        public void onClick(View view) {
            feedback.onSpamClick(view);
        }
    }
    /**
     * Same pattern, forwarding clicks to onIllegalProductClick; it is attached to mboundView11.
     */
    public static class EditClickListener implements android.view.View.OnClickListener{
        private FeedbackViewModel feedback;

        public EditClickListener setValue(FeedbackViewModel feedback) {
            this.feedback = feedback;
            return feedback == null ? null : this;
        }

        @Override
        public void onClick(View view) {
            feedback.onIllegalProductClick(view);
        }
    }
    /**
     * Same pattern, forwarding clicks to onWrongValuesClick; it is attached to mboundView7.
     */
    public static class DeleteClickListener implements android.view.View.OnClickListener{
        private FeedbackViewModel feedback;

        public DeleteClickListener setValue(FeedbackViewModel feedback) {
            this.feedback = feedback;
            return feedback == null ? null : this;
        }

        @Override
        public void onClick(View view) {
            feedback.onWrongValuesClick(view);
        }
    }
    /**
     * Same pattern, forwarding clicks to onWrongNameBrandClick; it is attached to mboundView3.
     */
    public static class ShareClickListener implements android.view.View.OnClickListener{
        private FeedbackViewModel feedback;

        public ShareClickListener setValue(FeedbackViewModel feedback) {
            this.feedback = feedback;
            return feedback == null ? null : this;
        }

        @Override
        public void onClick(View view) {
            feedback.onWrongNameBrandClick(view);
        }
    }
    /**
     * Same pattern, forwarding clicks to onAbusiveClick; it is attached to mboundView13.
     */
    public static class DismissClickListener implements android.view.View.OnClickListener{
        private FeedbackViewModel feedback;

        public DismissClickListener setValue(FeedbackViewModel feedback) {
            this.feedback = feedback;
            return feedback == null ? null : this;
        }

        @Override
        public void onClick(View view) {
            feedback.onAbusiveClick(view);
        }
    }
    /**
     * Same pattern, forwarding clicks to onOtherClick; it is attached to mboundView15.
     */
    public static class ReportClickListener implements android.view.View.OnClickListener{
        private FeedbackViewModel feedback;

        public ReportClickListener setValue(FeedbackViewModel feedback) {
            this.feedback = feedback;
            return feedback == null ? null : this;
        }

        @Override
        public void onClick(View view) {
            feedback.onOtherClick(view);
        }
    }
}
