/*
 * Renders each DietVariant as a row with a checkbox, a weight-change label, a recommendation line
 * and a details line, converting stored kilograms and kcal into the user's units. Units are fixed
 * once in the constructor from the preferences of the fragment's activity, falling back to kcal
 * and kilograms when no activity is attached. Row views are recycled and carry a
 * NutritionRowHolder tag; a row click clears all selections through the provider, selects the
 * clicked variant unless its checkbox was already ticked, then redraws the list and refreshes the
 * options menu. The fragment is held through a weak reference.
 */
package org.calnenia.ccnf.common.gui.diet;

import static java.lang.Math.abs;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import datetime.NutritionRowHolder;

import java.lang.ref.WeakReference;
import java.util.List;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.app.AbstractCalneNiaListFragment;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.ShortDateWithDayOfWeekFormat;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.EnergyUnit;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;

import app.dataload.DecimalUtils;
import app.dataload.UnitConverter;

/**
 * Adapter that manages a list of DietVariant objects.
 */
public class DietVariantAdapter extends ArrayAdapter<DietVariant> {

    /**
     * Supplies the context for strings and resources and carries out selection changes and menu
     * refreshes for row clicks.
     */
    private final IDietVariantsProvider provider;
    /**
     * A weak reference, so the adapter does not keep the fragment reachable; a cleared or detached
     * fragment makes getView return placeholders and clicks do nothing.
     */
    private final WeakReference<AbstractCalneNiaListFragment> fragmentRef;
    private final ShortDateWithDayOfWeekFormat dateFormat;
    private final EnergyUnit energyUnit;
    private final WeightUnit weightUnit;

    /**
     * Creates a new instance of this adapter with the specified provider,
     * fragment and items.
     * 
     * @param provider the variants provider, must not be null
     * @param fragment the fragment, must not be null
     * @param items the items, must not be null
     * @throws IllegalArgumentException if fragment or items was null
     */
    public DietVariantAdapter(final IDietVariantsProvider provider, final AbstractCalneNiaListFragment fragment, final List<DietVariant> items)
            throws IllegalArgumentException {
        // The super call must come first and already uses provider, so a null provider fails here
        // with NullPointerException before the checks below.
        super(provider.getContext(), R.layout.diet_variants_row, items);
        if (fragment == null) {
            throw new IllegalArgumentException("fragment was null");
        }
        if (items == null) {
            throw new IllegalArgumentException("items was null");
        }
        this.provider = provider;
        this.fragmentRef = new WeakReference<AbstractCalneNiaListFragment>(fragment);
        this.dateFormat = new ShortDateWithDayOfWeekFormat(provider.getContext());
        final Activity activity = fragment.getActivity();
        if (activity == null) {
            energyUnit = EnergyUnit.KCAL;
            weightUnit = WeightUnit.KILOGRAM;
        } else {
            final ICcnfAppContext appContext = (ICcnfAppContext) ((AbstractCalneNiaActivity) activity).getAppContext();
            final CcnfPreferences prefs = appContext.getPreferences();
            energyUnit = prefs.getEnergyUnit(provider.getContext());
            final UnitSystem unitSystem = prefs.getUnitSystem(provider.getContext());
            // Any unit system other than METRIC, including a null preference, selects pounds.
            WeightUnit usedWeightUnit = WeightUnit.KILOGRAM;
            if (!UnitSystem.METRIC.equals(unitSystem)) {
                usedWeightUnit = WeightUnit.POUND;
            }
            weightUnit = usedWeightUnit;
        }
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        final AbstractCalneNiaListFragment fragment = this.fragmentRef.get();
        // An empty View keeps the list supplied with a non-null row while the fragment is gone or
        // detached.
        if (fragment == null || fragment.isDetached()) {
            return new View(getContext());
        }
        final Activity activity = (AbstractCalneNiaActivity) fragment.getActivity();
        if (activity == null) {
            return new View(getContext());
        }

        View answer = convertView;
        if (answer == null) {
            final LayoutInflater inflater = activity.getLayoutInflater();
            answer = inflater.inflate(R.layout.diet_variants_row, parent, false);
        }

        // A missing holder tag marks a newly inflated view; only then are the holder and click
        // listener created, so recycled views keep both.
        NutritionRowHolder rowHolder = (NutritionRowHolder) answer.getTag();
        if (rowHolder == null) {
            rowHolder = new NutritionRowHolder(answer, R.id.checkbox, R.id.recommendationLabel, R.id.detailsLabel);
            answer.setTag(rowHolder);
            // The listener captures no position; it reads the checkbox tag set at the end of
            // getView, so a recycled row acts on the item it currently shows.
            answer.setOnClickListener(view -> {
                final AbstractCalneNiaListFragment fragment2 = DietVariantAdapter.this.fragmentRef.get();
                if (fragment2 == null || fragment2.isDetached()) {
                    return;
                }
                final NutritionRowHolder rowHolder2 = (NutritionRowHolder) view.getTag();
                if (rowHolder2 == null) {
                    return;
                }
                final CheckBox checkBox = (CheckBox) rowHolder2.getRow(0);
                if (checkBox == null) {
                    return;
                }
                final Integer pos = (Integer) checkBox.getTag();
                if (pos == null) {
                    return;
                }
                // The checkbox still shows the bound state here. Example: clicking unticked row 2
                // clears all and selects 2, leaving exactly one selected; clicking ticked row 2
                // clears all and selects nothing, so the click deselects it.
                DietVariantAdapter.this.provider.unselectAllVariants();
                if (!checkBox.isChecked()) {
                    DietVariantAdapter.this.provider.selectVariant(pos);
                }
                // Redrawing updates every checkbox, and the menu refresh lets the save item follow
                // the new selection.
                notifyDataSetChanged();
                DietVariantAdapter.this.provider.invalidateOptionsMenu();
            });
        }

        final DietVariant item = getItem(position);
        // A null item leaves the row as inflated or recycled, without binding data or tags.
        if (item == null) {
            return answer;
        }

        // The stored kilograms are converted to the chosen unit and shown as an absolute value, so
        // a weightDiff of -0.5 and of 0.5 produce the same label.
        final double usedWeightDiff = UnitConverter.convertWeight(item.getWeightDiff(), WeightUnit.KILOGRAM, weightUnit);
        StringBuilder sb = new StringBuilder();
        sb.append(DecimalUtils.format(abs(usedWeightDiff), 2, true)).append(' ').append(weightUnit).append(' ')
                .append(provider.getContext().getString(R.string.diet_variants_suffix_perweek));
        final TextView label = rowHolder.getLabel();
        label.setText(sb.toString());

        final boolean selected = item.isSelected();
        final CheckBox checkBox = (CheckBox) rowHolder.getRow(0);
        checkBox.setChecked(selected);

        final Resources res = provider.getContext().getResources();
        // NEGATIVE takes the diet_variant_recommendation color and POSITIVE the
        // diet_variant_norecommendation color; NONE leaves empty text in black. The strings are
        // looked up directly here, not through getStringResourceId.
        int recommendationColor = Color.BLACK;
        String recommendationText = "";
        switch (item.getRecommendation()) {
        case NEGATIVE:
            recommendationText = provider.getContext().getString(R.string.diet_variant_recommendation_negative);
            if (res != null) {
                recommendationColor = res.getColor(R.color.diet_variant_recommendation, null);
            }
            break;
        case POSITIVE:
            recommendationText = provider.getContext().getString(R.string.diet_variant_recommendation_positive);
            if (res != null) {
                recommendationColor = res.getColor(R.color.diet_variant_norecommendation, null);
            }
            break;
        default:
            break;
        }
        final TextView recommendationTextView = (TextView) rowHolder.getRow(1);
        recommendationTextView.setText(recommendationText);
        recommendationTextView.setTypeface(null, Typeface.ITALIC);
        recommendationTextView.setTextColor(recommendationColor);

        // The builder is reused for the details line after clearing it.
        sb.setLength(0);
        // The converted value is cut to an int by the cast, so a conversion giving 7531.8 is shown
        // as 7531.
        final int usedBasicEnergyNeeds = (int) UnitConverter.convertEnergy(item.getBasicEnergyNeeds(), EnergyUnit.KCAL, energyUnit);
        sb.append(provider.getContext().getString(R.string.diet_variants_prefix_remaining)).append(' ')
                .append(DecimalUtils.formatClamped(usedBasicEnergyNeeds, 0, false))
                .append(' ').append(energyUnit).append(" | ").append(provider.getContext().getString(R.string.diet_variants_prefix_initially))
                .append(' ');
        // The sign comes from the stored kcal value and only the magnitude is converted: -500
        // shows the minus string and then 500 kcal converted; 0 shows a plus sign.
        final int energyDiff = item.getKcalDiff();
        if (energyDiff < 0) {
            sb.append(provider.getContext().getString(R.string.refcriteria_minus));
        } else {
            sb.append('+');
        }
        final int usedEnergyDiff = (int) UnitConverter.convertEnergy(abs(energyDiff), EnergyUnit.KCAL, energyUnit);
        sb.append(DecimalUtils.formatClamped(usedEnergyDiff, 0, false)).append(' ').append(energyUnit).append(" | ");
        final DateNoTime targetDate = item.getTargetDate();
        sb.append(provider.getContext().getString(R.string.diet_variants_prefix_date)).append(' ')
                .append(this.dateFormat.format(targetDate.toDate(), false));
        final TextView detailsTextView = (TextView) rowHolder.getRow(2);
        detailsTextView.setText(sb.toString());

        // Every view of the row is tagged with the current position, which the click listener
        // reads from the checkbox to find the item after recycling.
        label.setTag(position);
        rowHolder.getRow(0).setTag(position);
        rowHolder.getRow(1).setTag(position);
        rowHolder.getRow(2).setTag(position);
        return answer;

    }

}
