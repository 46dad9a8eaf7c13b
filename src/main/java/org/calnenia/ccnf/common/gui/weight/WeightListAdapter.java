/*
 * Fills each row of the weight list from one row of a body-weight cursor: the date, the weight in
 * the user's unit, the BMI computed from the stored height, an optional body-fat value, and an
 * arrow comparing the entry with the next cursor row. The unit and the body-fat flag are fixed
 * when the adapter is built, so a change of unit system only shows once a new adapter replaces
 * this one. While binding a row the adapter briefly moves the shared cursor to the next row and
 * moves it back before returning.
 */
package org.calnenia.ccnf.common.gui.weight;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import adapter.CursorListAdapter;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.util.ShortDateWithDayOfWeekFormat;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.database.converter.BodyWeightConverter;
import org.calnenia.ccnf.common.io.prefs.AppLocale;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;

import soldanix.BodyMetrics;

import app.dataload.DecimalUtils;
import app.dataload.UnitConverter;

class WeightListAdapter extends CursorListAdapter {

    private final static int rowLayout = R.layout.weight_list_row;
    /**
     * One converter is shared by all adapter instances; it turns the current cursor row into a
     * BodyWeight.
     */
    private final static BodyWeightConverter converter = new BodyWeightConverter();

    private final ShortDateWithDayOfWeekFormat dateFormat;
    private final CcnfPreferences preferences;
    private final boolean showBodyFat;
    /**
     * Chosen once in the constructor, so every row of this adapter uses the same unit.
     */
    private final WeightUnit weightUnit;

    /**
     * Constructor, needs the database cursor.
     * @param context context
     * @param cursor database cursor
     * @param showBodyFat whether to show the body fat percentage column
     */
    WeightListAdapter(@NonNull final AbstractCalneNiaActivity context, final Cursor cursor, final boolean showBodyFat) {
        super(context, rowLayout, cursor, 0);
        final ICcnfAppContext ccnfAppContext = (ICcnfAppContext) context.getAppContext();
        this.preferences = ccnfAppContext.getPreferences();
        final UnitSystem unitSystem = preferences.getUnitSystem(context);
        // Only METRIC gives kilograms; any other unit system, including a null one, gives pounds.
        this.weightUnit = UnitSystem.METRIC.equals(unitSystem) ? WeightUnit.KILOGRAM : WeightUnit.POUND;
        this.dateFormat = new ShortDateWithDayOfWeekFormat(context);
        this.showBodyFat = showBodyFat;
    }

    @Override
    public void bindView(final View view, final Context context, @NonNull final Cursor cursor) {
        // If the row cannot be converted, the method returns and leaves the row's views unchanged.
        final BodyWeight weight = (BodyWeight) converter.convertCursorToEntry(cursor, AppLocale.EN);
        if (weight == null) {
            return;
        }
        final double weightKg = weight.getWeightKg();

        // Date
        final TextView dateLabel = view.findViewById(R.id.dateLabel);
        dateLabel.setText(dateFormat.format(weight.getDate().toDate(), false));

        // Weight value
        final TextView weightLabel = view.findViewById(R.id.weightLabel);
        // Stored weights are in kilograms, so they are converted to the chosen unit and then
        // formatted with one decimal; with KILOGRAM selected the conversion is from kilograms to
        // kilograms.
        final String weightString = DecimalUtils.format(UnitConverter.convertWeight(weightKg, WeightUnit.KILOGRAM, this.weightUnit), 1, false);
        weightLabel.setText(weightString + " " + weightUnit);

        // BMI value (if available)
        final TextView bmiLabel = view.findViewById(R.id.bmiLabel);
        final double bmiValue = BodyMetrics.computeBmi(weight.getWeightKg(), preferences.getHeightCm(context));
        // A BMI of zero or below counts as unavailable, so the label is cleared rather than
        // showing a value.
        if (bmiValue <= 0.0d) {
            bmiLabel.setText("");
        } else {
            final String valueString = DecimalUtils.format(bmiValue, 1, false);
            bmiLabel.setText(context.getString(R.string.main_weight_bmi) + " " + valueString);
        }

        // Body fat value (if available)
        final TextView bodyFatLabel = view.findViewById(R.id.bodyfatLabel);
        // Zero or negative body fat means no value, so the label is emptied; when the column is
        // disabled the label is hidden instead of being filled.
        if (showBodyFat) {
            final double bodyFatPercentageValue = weight.getBodyFatPercentage();
            if (bodyFatPercentageValue <= 0.0d) {
                bodyFatLabel.setText("");
            } else {
                final String percentageValueString = DecimalUtils.format(bodyFatPercentageValue, 1, false);
                bodyFatLabel.setText(percentageValueString + " %");
            }
        } else {
            bodyFatLabel.setVisibility(View.GONE);
        }

        // Image: ascending or descending arrow, or just a simple bullet
        int resId = R.drawable.bullet_ball_glass_blue;
        // Reads the next cursor row: a heavier current entry gets sort_up, a lighter one
        // sort_down, and an equal weight, the last row or an unreadable next row keeps the bullet.
        if (!cursor.isLast()) {
            if (cursor.moveToNext()) {
                final BodyWeight weight2 = (BodyWeight) converter.convertCursorToEntry(cursor, AppLocale.EN);
                // Moves back right away so the cursor stays on the row the adapter positioned it
                // on; this runs only when moveToNext succeeded.
                cursor.moveToPrevious();
                if (weight2 != null) {
                    final double weightKg2 = weight2.getWeightKg();
                    if (weightKg > weightKg2) {
                        resId = R.drawable.sort_up;
                    } else if (weightKg < weightKg2) {
                        resId = R.drawable.sort_down;
                    }
                }
            }
        }
        final ImageView image = view.findViewById(R.id.image);
        image.setBackgroundResource(resId);
    }

}
