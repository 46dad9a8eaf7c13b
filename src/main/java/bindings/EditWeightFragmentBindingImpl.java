/*
 * Binds the views of edit_weight_fragment to the LiveData values of an EditWeightViewModel. A
 * static map gives each view id a slot in the array that mapBindings fills, and the constructor
 * keeps those views and schedules a first pass. setViewModel and observed changes mark a pass as
 * due and request a rebind. executeBindings then walks every value in a fixed order, registers
 * each one under the next field id and copies it to its view. On the first pass after a view model
 * is set, it also attaches the text watchers that write edits back, and the click listeners.
 */
package bindings;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.feedback.ui.EditWeightFragmentBinding;
import app.weightchart.EditWeightViewModel;
import binding.BR;

import org.calnenia.android.common.widget.CatchedLinearLayout;
import org.calnenia.android.common.widget.LocalizedNumberDecimalEditText;
import org.calnenia.ccnf.common.R;

/**
 * Binds edit_weight_fragment to EditWeightViewModel, as the data binding compiler would: the texts
 * of the fields two-way, the unit labels, the Pro-only fields enabled only as the view model says,
 * the date and note texts, and the date, note and save clicks.
 */
public class EditWeightFragmentBindingImpl extends EditWeightFragmentBinding {

    /** Length measurements: the first field, its label, the second field, its label. */
    private static final int[][] MEASUREMENT_IDS = {
            {R.id.hipValueEditText1, R.id.hipUnitLabel1, R.id.hipValueEditText2, R.id.hipUnitLabel2},
            {R.id.waistValueEditText1, R.id.waistUnitLabel1, R.id.waistValueEditText2, R.id.waistUnitLabel2},
            {R.id.chestValueEditText1, R.id.chestUnitLabel1, R.id.chestValueEditText2, R.id.chestUnitLabel2},
            {R.id.underbustValueEditText1, R.id.underbustUnitLabel1, R.id.underbustValueEditText2, R.id.underbustUnitLabel2},
            {R.id.upperArmValueEditText1, R.id.upperArmUnitLabel1, R.id.upperArmValueEditText2, R.id.upperArmUnitLabel2},
            {R.id.thighValueEditText1, R.id.thighUnitLabel1, R.id.thighValueEditText2, R.id.thighUnitLabel2},
            {R.id.kneeValueEditText1, R.id.kneeUnitLabel1, R.id.kneeValueEditText2, R.id.kneeUnitLabel2},
            {R.id.calfValueEditText1, R.id.calfUnitLabel1, R.id.calfValueEditText2, R.id.calfUnitLabel2}};
    /** The other views, after the root (index 0) and the measurement views. */
    private static final int[] OTHER_IDS = {R.id.weightValueEditText, R.id.weightUnitLabel, R.id.bodyFatValueEditText,
            R.id.muscleValueEditText, R.id.waterValueEditText, R.id.dateButton, R.id.noteTextView, R.id.saveButton};
    /**
     * There are 41 slots: the root, 8 × 4 measurement views and 8 others. mapBindings fills an
     * array of this size.
     */
    private static final int VIEW_COUNT = 1 + MEASUREMENT_IDS.length * 4 + OTHER_IDS.length;
    /** The observed values: nine of the weight form, seven per measurement. */
    private static final int FIELD_COUNT = 9 + MEASUREMENT_IDS.length * 7;
    /**
     * Maps a view id to its slot in the bindings array, filled by the static block below.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // Slots are handed out in declaration order from 1: hipValueEditText1 gets 1,
        // calfUnitLabel2 gets 32, weightValueEditText gets 33 and saveButton gets 40.
        int index = 1;
        for (final int[] ids : MEASUREMENT_IDS) {
            for (final int id : ids) {
                sViewsWithIds.put(id, index++);
            }
        }
        for (final int id : OTHER_IDS) {
            sViewsWithIds.put(id, index++);
        }
    }

    /**
     * Holds all mapped views by slot index, read through view(id).
     */
    private final View[] views;
    /**
     * Whether the current view model's click listeners and inverse text watchers are attached;
     * setViewModel resets it.
     */
    private boolean listenersSet;
    /** A binding pass is due: set by invalidateAll, a new view model and a changed observed value. */
    private boolean dirty = true;

    public EditWeightFragmentBindingImpl(final DataBindingComponent bindingComponent, final View root) {
        // mapBindings finds the views listed in sViewsWithIds under root and returns them in an
        // array of VIEW_COUNT slots.
        this(bindingComponent, root, mapBindings(bindingComponent, root, VIEW_COUNT, null, sViewsWithIds));
    }

    private EditWeightFragmentBindingImpl(final DataBindingComponent bindingComponent, final View root, final Object[] bindings) {
        // The base class gets the field count for its LiveData registrations and the views it
        // keeps as fields, each looked up by its slot.
        super(bindingComponent, root, FIELD_COUNT,
                (LocalizedNumberDecimalEditText) bindings[sViewsWithIds.get(R.id.weightValueEditText)],
                (LocalizedNumberDecimalEditText) bindings[sViewsWithIds.get(R.id.hipValueEditText1)],
                (LocalizedNumberDecimalEditText) bindings[sViewsWithIds.get(R.id.waistValueEditText1)],
                (LocalizedNumberDecimalEditText) bindings[sViewsWithIds.get(R.id.chestValueEditText1)],
                (CatchedLinearLayout) bindings[0],
                (LocalizedNumberDecimalEditText) bindings[sViewsWithIds.get(R.id.underbustValueEditText1)],
                (LocalizedNumberDecimalEditText) bindings[sViewsWithIds.get(R.id.upperArmValueEditText1)],
                (LocalizedNumberDecimalEditText) bindings[sViewsWithIds.get(R.id.thighValueEditText1)],
                (LocalizedNumberDecimalEditText) bindings[sViewsWithIds.get(R.id.kneeValueEditText1)],
                (LocalizedNumberDecimalEditText) bindings[sViewsWithIds.get(R.id.calfValueEditText1)]);
        // Copies every slot, the root included, so view(id) can reach any mapped view.
        this.views = new View[VIEW_COUNT];
        for (int i = 0; i < VIEW_COUNT; i++) {
            this.views[i] = (View) bindings[i];
        }
        // Clearing the root layout's tag and tagging root ties this binding to the view;
        // invalidateAll then schedules the first pass.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * SparseIntArray.get gives 0 for an id that is not in the map, so an unknown id returns the
     * root view.
     */
    private View view(final int id) {
        return this.views[sViewsWithIds.get(id)];
    }

    /**
     * Marks a pass as due and asks the base class to schedule executeBindings.
     */
    public void invalidateAll() {
        this.dirty = true;
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return this.dirty;
    }

    @Override
    public boolean setVariable(final int variableId, final Object variable) {
        // Only the viewModel variable is known here; any other id is refused with false.
        if (BR.viewModel == variableId) {
            setViewModel((EditWeightViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(final EditWeightViewModel viewModel) {
        this.viewModel = viewModel;
        // A new view model needs its own listeners, so the next pass attaches them again.
        this.listenersSet = false;
        this.dirty = true;
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    /**
     * Returns true and marks a pass as due only when the change carries BR._all; any other
     * property id is ignored.
     */
    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        // any change of an observed value binds all views again
        if (fieldId == BR._all) {
            this.dirty = true;
        }
        return fieldId == BR._all;
    }

    @Override
    protected void executeBindings() {
        // Cleared first, so a change raised while this pass runs marks it as due again.
        this.dirty = false;
        final EditWeightViewModel vm = this.viewModel;
        // Without a view model nothing is registered or set, and the views keep what they show.
        if (vm == null) {
            return;
        }
        // Each bind call registers its LiveData under field and returns field + 1, so the order of
        // calls fixes each value's id. The order must stay the same on every pass, and its 9 + 8 ×
        // 7 = 65 registrations match FIELD_COUNT.
        int field = 0;
        field = bindText(field, vm.getDateText(), R.id.dateButton, false);
        field = bindText(field, vm.getWeightText(), R.id.weightValueEditText, true);
        field = bindText(field, vm.getWeightUnitText(), R.id.weightUnitLabel, false);
        field = bindText(field, vm.getBodyFatText(), R.id.bodyFatValueEditText, true);
        field = bindText(field, vm.getMuscleText(), R.id.muscleValueEditText, true);
        field = bindEnabled(field, vm.getMuscleProEnabled(), R.id.muscleValueEditText);
        field = bindText(field, vm.getWaterText(), R.id.waterValueEditText, true);
        field = bindEnabled(field, vm.getWaterProEnabled(), R.id.waterValueEditText);
        field = bindText(field, vm.getCommentText(), R.id.noteTextView, false);
        // per measurement: feet (or cm), its label, inch, its label, Pro flag, inch span
        final LiveData<?>[][] measurements = {
                {vm.getHipFeet(), vm.getHipFeetLabel(), vm.getHipInch(), vm.getHipInchLabel(), vm.getHipProEnabled(), vm.getHipInchSpan()},
                {vm.getWaistFeet(), vm.getWaistFeetLabel(), vm.getWaistInch(), vm.getWaistInchLabel(), vm.getWaistProEnabled(), vm.getWaistInchSpan()},
                {vm.getChestFeet(), vm.getChestFeetLabel(), vm.getChestInch(), vm.getChestInchLabel(), vm.getChestProEnabled(), vm.getChestInchSpan()},
                {vm.getUnderbustFeet(), vm.getUnderbustFeetLabel(), vm.getUnderbustInch(), vm.getUnderbustInchLabel(), vm.getUnderbustProEnabled(), vm.getUnderbustInchSpan()},
                {vm.getUpperArmFeet(), vm.getUpperArmFeetLabel(), vm.getUpperArmInch(), vm.getUpperArmInchLabel(), vm.getUpperArmProEnabled(), vm.getUpperArmInchSpan()},
                {vm.getThighFeet(), vm.getThighFeetLabel(), vm.getThighInch(), vm.getThighInchLabel(), vm.getThighProEnabled(), vm.getThighInchSpan()},
                {vm.getKneeFeet(), vm.getKneeFeetLabel(), vm.getKneeInch(), vm.getKneeInchLabel(), vm.getKneeProEnabled(), vm.getKneeInchSpan()},
                {vm.getCalfFeet(), vm.getCalfFeetLabel(), vm.getCalfInch(), vm.getCalfInchLabel(), vm.getCalfProEnabled(), vm.getCalfInchSpan()}};
        for (int i = 0; i < MEASUREMENT_IDS.length; i++) {
            final int[] ids = MEASUREMENT_IDS[i];
            final LiveData<?>[] m = measurements[i];
            field = bindText(field, m[0], ids[0], true);
            field = bindText(field, m[1], ids[1], false);
            field = bindText(field, m[2], ids[2], true);
            field = bindText(field, m[3], ids[3], false);
            // The Pro flag is registered twice, under two field ids, once for each of the
            // measurement's two fields.
            field = bindEnabled(field, m[4], ids[0]);
            field = bindEnabled(field, m[4], ids[2]);
            // one centimetre field in the metric system (span 8), feet and inch fields otherwise
            updateLiveDataRegistration(field++, m[5]);
            // For example, a hip span of 8 hides hipUnitLabel1 and hipValueEditText2 and leaves
            // hipValueEditText1 and hipUnitLabel2 shown; any other value, null included, shows all
            // four.
            final int visibility = Integer.valueOf(8).equals(m[5].getValue()) ? View.GONE : View.VISIBLE;
            view(ids[1]).setVisibility(visibility);
            view(ids[2]).setVisibility(visibility);
        }
        // Set once per view model, after every bindText call of this pass, so each two-way field
        // gets its watcher on the same pass.
        if (!this.listenersSet) {
            this.listenersSet = true;
            // The method references capture vm, so after setViewModel the next pass replaces them
            // with ones for the new model.
            view(R.id.dateButton).setOnClickListener(vm::pressedDateButton);
            view(R.id.noteTextView).setOnClickListener(vm::pressedEditNoteButton);
            view(R.id.saveButton).setOnClickListener(vm::pressedSaveButton);
        }
    }

    /**
     * Registers liveData so its changes reach onFieldChange, shows its value as a string (a null
     * value gives null text) and returns the next field id.
     */
    private int bindText(final int field, final LiveData<?> liveData, final int viewId, final boolean twoWay) {
        updateLiveDataRegistration(field, liveData);
        final TextView textView = (TextView) view(viewId);
        final Object value = liveData.getValue();
        TextViewBindingAdapter.setText(textView, value == null ? null : value.toString());
        // The watcher is attached only on a listener pass and only to a MutableLiveData, whose
        // value it treats as a String.
        if (twoWay && !this.listenersSet && liveData instanceof MutableLiveData) {
            @SuppressWarnings("unchecked")
            final MutableLiveData<String> target = (MutableLiveData<String>) liveData;
            final InverseBindingListener inverse = () -> {
                final String text = TextViewBindingAdapter.getTextString(textView);
                // Writing only on a difference keeps the text that a pass has just set from being
                // written back to the same LiveData.
                if (!text.equals(target.getValue())) {
                    target.setValue(text);
                }
            };
            TextViewBindingAdapter.setTextWatcher(textView, null, null, null, inverse);
        }
        return field + 1;
    }

    /**
     * A null or false value disables the view; only Boolean.TRUE enables it.
     */
    private int bindEnabled(final int field, final LiveData<?> liveData, final int viewId) {
        updateLiveDataRegistration(field, liveData);
        view(viewId).setEnabled(Boolean.TRUE.equals(liveData.getValue()));
        return field + 1;
    }
}
