/*
 * Shows the diet variants held by the init activity and lets the user add a new variant from an
 * energy amount typed in the preferred unit. The activity's getVariants() list is the only store:
 * the list adapter is rebuilt from it when the view is created, on every dataChanged callback and
 * after a successful add. The fragment registers with the activity as a data change listener in
 * onResume and deregisters in onStop. Adding a variant converts the entry to kcal and checks it
 * against a floor and against the direction of the weight goal. It then asks DietAssiCalculator
 * for a variant and inserts it at the top of the list as the selected one.
 */
package org.calnenia.ccnf.common.gui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import java.util.List;

import org.calnenia.android.common.app.AbstractCalneNiaListFragment;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.widget.LocalizedNumberDecimalEditText;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.diet.DietAssiCalculator;
import org.calnenia.ccnf.common.gui.diet.DietVariant;
import org.calnenia.ccnf.common.gui.diet.DietVariantAdapter;
import org.calnenia.ccnf.common.gui.util.IDataChangeListener;
import org.calnenia.ccnf.common.io.prefs.EnergyUnit;

import app.dataload.UnitConverter;
import tasks.ViewRefreshTask;

/**
 * Displays the diets offered as proposals.
 *
 */
public class InitDietVariantsFragment extends AbstractCalneNiaListFragment implements IDataChangeListener {
    /**
     * Fills the mode spinner from the newProposalSpinnerValues array, whose entry order must match
     * positions 0 to 2 as handled in pressedDietVariantsAddButton. Returns without change when the
     * layout has no such spinner.
     */
    private void fillNewProposalSpinner(FragmentActivity parent, View view) {
        Spinner ddSpinner = (Spinner) view.findViewById(R.id.newProposalSpinner);
        if (ddSpinner == null) {
            return;
        }
        String[] values = getResources().getStringArray(R.array.newProposalSpinnerValues);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(parent, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ddSpinner.setAdapter(adapter);

    }

    /**
     * Called by the activity when its variants change; it replaces the adapter rather than
     * notifying it, and does nothing while the activity is missing or finishing.
     */
    @Override
    public void dataChanged() {
        AbstractInitActivity activity = (AbstractInitActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        List<DietVariant> variants = activity.getVariants();
        setListAdapter(new DietVariantAdapter(activity, this, variants));
    }

    @Override
    protected String getAdMobUnitId() {
        return null;
    }

    /**
     * Returns no view when the activity is missing or finishing. The unit label shows the
     * preferred energy unit, which is the same unit the typed value is read in.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AbstractInitActivity activity = (AbstractInitActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        devLog("InitDietVariantsFragment", "onCreateView");

        View view = inflater.inflate(R.layout.init_diet_variants_fragment, container, false);
        setFragmentView(view);
        fillNewProposalSpinner(activity, view);
        TextView textView = (TextView) view.findViewById(R.id.newProposalUnitTextView);
        textView.setText(activity.getAppContext().getPreferences().getEnergyUnit(activity).toString());

        List<DietVariant> variants = activity.getVariants();
        setListAdapter(new DietVariantAdapter(activity, this, variants));

        view.findViewById(R.id.newProposalAddButton).setOnClickListener(v -> pressedDietVariantsAddButton());

        View[] viewsToRefresh = new View[] {
                view.findViewById(R.id.innerLayout)
        };
        ViewRefreshTask refreshTask = new ViewRefreshTask();
        refreshTask.execute(viewsToRefresh);

        return view;
    }

    @Override
    protected boolean supportsAds() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        AbstractInitActivity abstractInitActivity = (AbstractInitActivity) getActivity();
        if (abstractInitActivity != null) {
            abstractInitActivity.addDataChangeListener(this);
        }
    }

    @Override
    public void onStop() {
        AbstractInitActivity abstractInitActivity = (AbstractInitActivity) getActivity();
        if (abstractInitActivity != null) {
            abstractInitActivity.removeDataChangeListener(this);
        }
        super.onStop();
    }

    /**
     * Builds a new variant from the typed energy. Each of these stops the add: unparsable or
     * non-positive input, an unknown spinner position, a total below 800 kcal, a total that
     * contradicts the weight goal, or a null result from the calculator. Every case except the
     * unknown position shows a short snackbar.
     */
    public void pressedDietVariantsAddButton() {
        AbstractInitActivity activity = (AbstractInitActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        View view = getFragmentView();
        if (view == null) {
            return;
        }
        Spinner spinner = (Spinner) view.findViewById(R.id.newProposalSpinner);
        LocalizedNumberDecimalEditText editText = (LocalizedNumberDecimalEditText) view.findViewById(R.id.newProposalEditText);
        if (spinner == null || editText == null) {
            return;
        }
        double energyValue;
        try {
            energyValue = editText.getTextAsDouble();
        } catch (NumberFormatException e) {
            Snackbar snackbar = Snackbar.with(activity)
                    .type(SnackbarType.MULTI_LINE)
                    .text(R.string.diet_variants_new_error_invalid).duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true);
            SnackbarManager.show(snackbar, activity);
            return;
        }
        if (energyValue <= 0) {
            Snackbar snackbar = Snackbar.with(activity)
                    .type(SnackbarType.MULTI_LINE)
                    .text(R.string.diet_variants_new_error_invalid).duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true);
            SnackbarManager.show(snackbar, activity);
            return;
        }
        // Basic energy needs come from the activity in kcal and are converted to the preferred
        // unit, so they can be combined with the typed value in one unit.
        int bedInt = activity.getCalculatedBasicEnergyNeeds();
        EnergyUnit energyUnit = activity.getAppContext().getPreferences().getEnergyUnit(activity);
        double basicEnergyNeeds = UnitConverter.convertEnergy(bedInt, EnergyUnit.KCAL, energyUnit);
        int position = spinner.getSelectedItemPosition();
        // Example in kcal with basic needs of 2000 and an entry of 500: position 0 gives 500,
        // position 1 gives 1500 and position 2 gives 2500.
        switch (position) {
            case 0:
                // keep the value
                break;
            case 1:
                // value is subtracted from the basic energy needs
                energyValue = basicEnergyNeeds - energyValue;
                break;
            case 2:
                // value is added to the basic energy needs
                energyValue = basicEnergyNeeds + energyValue;
                break;
            default:
                return;
        }
        // From here on the value is in kcal again, so it can be compared directly with the 800
        // floor and with bedInt.
        energyValue = UnitConverter.convertEnergy(energyValue, energyUnit, EnergyUnit.KCAL);
        if (energyValue < 800.0d) {
            Snackbar snackbar = Snackbar.with(activity)
                    .type(SnackbarType.MULTI_LINE)
                    .text(R.string.diet_variants_new_error_toosmall).duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true);
            SnackbarManager.show(snackbar, activity);
            return;
        }
        // A negative difference means the target is below the current weight, so the total may not
        // exceed basic needs; a positive one means gaining, so the total may not fall below them.
        // With equal weights neither check applies.
        double weightDifference = activity.getTargetWeightKg() - activity.getCurrentWeightKg();
        if (weightDifference < 0.0d && energyValue > bedInt) {
            Snackbar snackbar = Snackbar.with(activity)
                    .type(SnackbarType.MULTI_LINE)
                    .text(R.string.diet_variants_new_error_toohigh).duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true);
            SnackbarManager.show(snackbar, activity);
            return;
        }
        if (weightDifference > 0.0d && energyValue < bedInt) {
            Snackbar snackbar = Snackbar.with(activity)
                    .type(SnackbarType.MULTI_LINE)
                    .text(R.string.diet_variants_new_error_toosmall).duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true);
            SnackbarManager.show(snackbar, activity);
            return;
        }
        // The kcal total is rounded half up before the int cast, so 1499.6 becomes 1500.
        DietVariant newDietVariant = DietAssiCalculator.generateVariant(weightDifference, (int) (energyValue + 0.5d),
                bedInt, new DateNoTime());
        if (newDietVariant == null) {
            Snackbar snackbar = Snackbar.with(activity)
                    .type(SnackbarType.MULTI_LINE)
                    .text(R.string.diet_variants_new_error_invalid).duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true);
            SnackbarManager.show(snackbar, activity);
            return;
        }
        // On success the input is cleared, the variant goes to index 0 of the activity's list and
        // becomes the only selected one, and the adapter is rebuilt so the list shows it at the
        // top.
        editText.setText("");
        activity.getVariants().add(0, newDietVariant);
        activity.unselectAllVariants();
        activity.selectVariant(0);
        setListAdapter(new DietVariantAdapter(activity, this, activity.getVariants()));
    }
}
