/*
 * Shows the state of today's diet assistant entry: target weight, start and target dates, the
 * stored and the recalculated daily energy needs, their difference, and a computed target date
 * with a state icon. dataChanged does the work as two chained asynchronous loads: first today's
 * assistant event, then, inside its success handler, today's body weight, whose handler fills the
 * fields that depend on weight. The fragment registers itself with its DietAssiActivity when its
 * view is created, listens for data changes from onResume until onStop, and adds an edit/delete
 * options menu through a MenuProvider that removeMenuProvider takes off again.
 */
package org.calnenia.ccnf.common.gui.diet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MenuProvider;

import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.ShortDateWithDayOfWeekFormat;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.util.IDataChangeListener;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.EventDietAssistant;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.EnergyUnit;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;

import app.dataload.BodyWeightLoader;
import app.dataload.DecimalUtils;
import app.dataload.DietAssistantEvents;
import app.dataload.UnitConverter;

/**
 * Menu items come from the MenuProvider held in the field below, and refreshes arrive through
 * dataChanged.
 */
public class DietAssiStatusFragment extends AbstractCalneNiaFragment 
    implements IDataChangeListener, DietAssiActivity.IMenuProviderFragment {

    /**
     * Holds the provider added in onCreateView so the same instance can be removed later; it is
     * reset to null after removal, so a second removal request does nothing.
     */
    private MenuProvider menuProvider = null;
    
    @Override
    public void dataChanged() {
        // Fetched again on each call because the fragment may be detached; a missing or finishing
        // activity means there is nothing to refresh.
        final DietAssiActivity activity = (DietAssiActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final View fragmentView = getFragmentView();
        if (fragmentView == null) {
            return;
        }
        
        // Every view is looked up before loading starts, and these captured references are written
        // later from the asynchronous callbacks.
        final TextView targetWeightTextView = fragmentView.findViewById(R.id.targetWeightTextView);
        final TextView targetWeightUnitTextView = fragmentView.findViewById(R.id.targetWeightUnitTextView);
        final TextView startDateTextView = fragmentView.findViewById(R.id.startDateTextView);
        final TextView targetDateTextView = fragmentView.findViewById(R.id.targetDateTextView);
        final TextView calculatedTargetDateTextView = fragmentView.findViewById(R.id.calculatedTargetDateTextView);
        final ImageView calculatedTargetDateStateIcon = fragmentView.findViewById(R.id.calculatedTargetDateStateIcon);
        final TextView unchangedBasicEnergyNeedsTextView = fragmentView.findViewById(R.id.unchangedEnergyTextView);
        final TextView unchangedBasicEnergyNeedsUnitTextView = fragmentView.findViewById(R.id.unchangedEnergyUnitTextView);
        final TextView basicEnergyNeedsLabel = findViewById(R.id.energyLabel);
        final TextView basicEnergyNeedsTextView = fragmentView.findViewById(R.id.energyTextView);
        final TextView basicEnergyNeedsUnitTextView = fragmentView.findViewById(R.id.energyUnitTextView);
        final TextView energyDiffTextView = fragmentView.findViewById(R.id.energyDiffTextView);
        final TextView energyDiffUnitTextView = fragmentView.findViewById(R.id.energyDiffUnitTextView);

        // If any of these views is absent, nothing is loaded or shown.
        if (targetWeightTextView == null || targetWeightUnitTextView == null 
                || startDateTextView == null || targetDateTextView == null 
                || calculatedTargetDateTextView == null || calculatedTargetDateStateIcon == null 
                || unchangedBasicEnergyNeedsTextView == null || unchangedBasicEnergyNeedsUnitTextView == null 
                || basicEnergyNeedsLabel == null || basicEnergyNeedsTextView == null
                || basicEnergyNeedsUnitTextView == null 
                || energyDiffTextView == null || energyDiffUnitTextView == null) {
            return;
        }

        final CcnfPreferences prefs = activity.getAppContext().getPreferences();
        final EnergyUnit energyUnit = prefs.getEnergyUnit(activity);
        final UnitSystem unitSystem = prefs.getUnitSystem(activity);
        // Metric shows kilograms and any other unit system shows pounds; weights arrive in
        // kilograms and are converted only for display.
        final WeightUnit weightUnit = UnitSystem.METRIC.equals(unitSystem) ? WeightUnit.KILOGRAM : WeightUnit.POUND;

        // Success is delivered on the UI thread because the handler writes straight into the
        // views.
        final IDataAccessCallback<EventDietAssistant> eventCallback = new IDataAccessCallback<EventDietAssistant>() {
            @Override
            public boolean callOnSuccessFromUiThread() {
                return true;
            }
            @Override
            public void onSuccess(final EventDietAssistant event) {
                // Checked again because the load finishes later and the activity may have finished
                // in the meantime.
                final DietAssiActivity activity = (DietAssiActivity) getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                final String minus = getString(R.string.refcriteria_minus);
                final double targetWeightKg = event.getTargetWeightKg();
                // A target weight of zero or less means none is set, so the placeholder is shown;
                // the same test later suppresses the calculated target date.
                if (targetWeightKg <= 0) {
                    targetWeightTextView.setText(minus);
                } else {
                    final double targetWeightDisplay = UnitConverter.convertWeight(
                            targetWeightKg, WeightUnit.KILOGRAM, weightUnit);
                    // The converted weight is shown with one decimal place.
                    targetWeightTextView.setText(DecimalUtils.formatClamped(targetWeightDisplay, 1, false));
                }
                targetWeightUnitTextView.setText(weightUnit.toString());
                final ShortDateWithDayOfWeekFormat formatter = new ShortDateWithDayOfWeekFormat(activity);
                final DateNoTime date = event.getDate();
                // The start date and the target date share one short format that includes the day
                // of the week.
                startDateTextView.setText(formatter.format(date.toDate(), false));
                final DateNoTime targetDate = event.getTargetDate();
                // A missing target date shows the placeholder here and also suppresses the
                // calculated target date further down.
                if (targetDate == null) {
                    targetDateTextView.setText(minus);
                } else {
                    targetDateTextView.setText(formatter.format(targetDate.toDate(), false));
                }
                // All three energy fields use the preferred energy unit.
                unchangedBasicEnergyNeedsUnitTextView.setText(energyUnit.toString());
                basicEnergyNeedsUnitTextView.setText(energyUnit.toString());
                energyDiffUnitTextView.setText(energyUnit.toString());

                // Handles today's body weight; it is also called directly with null when the event
                // has no stored energy needs, which is why the target date branch tests bw for
                // null.
                final IDataAccessCallback<BodyWeight> callback = new IDataAccessCallback<BodyWeight>() {
                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        return true;
                    }
                    @Override
                    public void onSuccess(final BodyWeight bw) {
                        // Recomputed from the current weight and the preferences, unlike the
                        // event's stored value: this one fills the "unchanged" field, while the
                        // stored value fills the energy field, and the daily difference is derived
                        // from the event, the weight and this recomputed value.
                        final double basicEnergyNeedsKcal = DietAssiCalculator.calcBasicEnergyNeeds(activity, prefs, bw);
                        final double energyDiffKcal = DietAssiCalculator.calcKcalDifferencePerDay(event, bw, basicEnergyNeedsKcal);
                        if (basicEnergyNeedsKcal <= 0) {
                            unchangedBasicEnergyNeedsTextView.setText(minus);
                        } else {
                            // Adding 0.5 before the int cast rounds positive values to the nearest
                            // whole number, e.g. 2149.6 becomes 2150 and 2149.4 becomes 2149.
                            final int basicEnergyNeedsDisplay = 
                                    (int) (UnitConverter.convertEnergy(basicEnergyNeedsKcal, EnergyUnit.KCAL, energyUnit) + 0.5);
                            unchangedBasicEnergyNeedsTextView.setText(DecimalUtils.formatClamped(basicEnergyNeedsDisplay, 0, false));
                        }
                        // A difference of exactly zero shows the placeholder instead of 0.
                        if (energyDiffKcal == 0) {
                            energyDiffTextView.setText(minus);
                        } else {
                            // The sign is chosen separately and the magnitude is rounded from the
                            // absolute value, so -312.6 kcal shows as the minus string followed by
                            // 313, and 200.2 shows as "+200".
                            final String sign = energyDiffKcal < 0 ? minus : "+";
                            final int energyDiffDisplay = 
                                    (int) (UnitConverter.convertEnergy(Math.abs(energyDiffKcal), EnergyUnit.KCAL, energyUnit) + 0.5);
                            energyDiffTextView.setText(sign + DecimalUtils.formatClamped(energyDiffDisplay, 0, false));
                        }
                        basicEnergyNeedsLabel.setText(R.string.diet_status_basic_needs);
                        // A calculated target date needs a non-zero energy difference, known
                        // energy needs, a set target weight and target date, and a current weight
                        // different from the target; if any of these fails, the date shows the
                        // placeholder and the icon is cleared with an empty drawable.
                        if (energyDiffKcal == 0 || basicEnergyNeedsKcal <= 0 || targetWeightKg <= 0 || bw == null 
                                || (bw.getWeightKg() - targetWeightKg) == 0
                                || event.getTargetDate() == null) {
                            calculatedTargetDateTextView.setText(minus);
                            calculatedTargetDateStateIcon.setImageResource(org.calnenia.android.common.R.drawable.empty);
                        } else {
                            final DietVariant variant = 
                                    DietAssiCalculator.generateVariant(
                                            event, bw, basicEnergyNeedsKcal);
                            // Even with all inputs present, a null variant is shown the same way
                            // as missing inputs.
                            if (variant == null) {
                                calculatedTargetDateTextView.setText(minus);
                                calculatedTargetDateStateIcon.setImageResource(org.calnenia.android.common.R.drawable.empty);
                            } else {
                                calculatedTargetDateTextView.setText(formatter.format(variant.getTargetDate().toDate(), false));
                                final int iconResource = DietAssiCalculator.calcTargetDateStateIcon(event, variant);
                                calculatedTargetDateStateIcon.setImageResource(iconResource);
                            }
                        }
                        // Rebuilding the menu makes onPrepareMenu run again once the data has
                        // arrived.
                        activity.invalidateOptionsMenu();
                    }
                    @Override
                    public void onFailure(final IDataAccessError error) {
                        activity.handleDataAccessError(error);
                    }
                    @Override
                    public void onCancelled() {
                        // void
                    }
                };

                // This is the energy value stored in the event, as an int in kcal, as opposed to
                // the one recomputed in the weight handler.
                final int basicEnergyNeedsKcal = event.getBasicEnergyNeeds();
                // With no stored energy needs the weight is not loaded; the weight handler runs at
                // once with null, so the remaining fields are still filled.
                if (basicEnergyNeedsKcal <= 0) {
                    basicEnergyNeedsTextView.setText(minus);
                    callback.onSuccess(null);
                } else {
                    final int basicEnergyNeedsDisplay = 
                            (int) (UnitConverter.convertEnergy(basicEnergyNeedsKcal, EnergyUnit.KCAL, energyUnit) + 0.5);
                    basicEnergyNeedsTextView.setText(DecimalUtils.formatClamped(
                            basicEnergyNeedsDisplay, 0, false));
                    
                    // Loads the body weight for today and passes it to the weight handler above.
                    BodyWeightLoader.getWeightByDate(activity, activity.getAppContext().getDataAccess(), callback,
                            new DateNoTime(), false);
                }
            }
            @Override
            public void onFailure(final IDataAccessError error) {
                activity.handleDataAccessError(error);
            }
            @Override
            public void onCancelled() {
                // void
            }
        };
        // Starts the chain by loading the diet assistant event for today.
        DietAssistantEvents.loadAssistantEventForActivity(activity, 
                new DateNoTime(), eventCallback);
    }

    /**
     * No ad unit is given, matching supportsAds returning false.
     */
    @Override
    protected String getAdMobUnitId() {
        return null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final DietAssiActivity activity = (DietAssiActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            // No view is created when the activity is missing or finishing.
            return null;
        }
        devLog("DietAssiStatusFragment", "onCreateView");

        // Registers with the activity before the view and the menu are set up.
        activity.registerFragment(this);

        // Stored through setFragmentView so that dataChanged can later find its views with
        // getFragmentView.
        setFragmentView(inflater.inflate(R.layout.diet_status_fragment, container, false));

        // A new provider is built on each view creation and added to the activity;
        // removeMenuProvider takes it off again.
        this.menuProvider = new MenuProvider() {
            
            @Override
            public void onCreateMenu(final Menu menu, final MenuInflater inflater) {
                inflater.inflate(R.menu.diet_status, menu);
            }
            
            @Override
            public boolean onMenuItemSelected(final MenuItem item) {                
                // Uses the activity captured at view creation, and ignores selections once it is
                // finishing.
                if (activity.isFinishing()) {
                    return false;
                }
                final int itemId = item.getItemId();
                // Edit and delete go to the activity; any other item returns false, so it is left
                // to other handlers.
                if (itemId == R.id.editButton) {
                    activity.pressedStatusEditButton();
                    return true;
                } else if (itemId == R.id.deleteButton) {
                    activity.pressedStatusCancelButton();
                    return true;
                }
                return false;
            }

            @Override
            public void onPrepareMenu(final Menu menu) {
                if (activity.isFinishing()) {
                    return;
                }
                // Hide options menu when nav drawer is opened
                final boolean navDrawerOpen = activity.isNavDrawerOpen();
                // Items are looked up by id and may be absent, so each one is checked for null.
                final MenuItem editButton = menu.findItem(R.id.editButton);
                if (editButton != null) {
                    editButton.setVisible(!navDrawerOpen);
                }
                final MenuItem cancelButton = menu.findItem(R.id.deleteButton);
                if (cancelButton != null) {
                    cancelButton.setVisible(!navDrawerOpen);
                }
                MenuProvider.super.onPrepareMenu(menu);
            }
            
        };
        activity.addMenuProvider(this.menuProvider);
        
        return getFragmentView();
    }

    @Override
    protected boolean supportsAds() {
        return false;
    }

    @Override
    public void onResume() {
        // The listener is added on every resume and a refresh is forced, so the view shows changes
        // made while the fragment was not visible.
        super.onResume();
        
        final DietAssiActivity activity = (DietAssiActivity) getActivity();
        if (activity != null) {
            activity.addDataChangeListener(this);
        }
        
        dataChanged();
    }
    
    @Override
    public void onStop() {
        // Removed on stop so that later data changes no longer start reloads for this fragment.
        final DietAssiActivity activity = (DietAssiActivity) getActivity();
        if (activity != null) {
            activity.removeDataChangeListener(this);
        }
        super.onStop();
    }

    @Override
    public void removeMenuProvider() {
        // The activity is told only when it still exists and is not finishing, but the field is
        // cleared in either case.
        if (this.menuProvider != null) {
            final DietAssiActivity activity = (DietAssiActivity) getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.removeMenuProvider(this.menuProvider);
            }
            this.menuProvider = null;
        }
        
    }
    
}
