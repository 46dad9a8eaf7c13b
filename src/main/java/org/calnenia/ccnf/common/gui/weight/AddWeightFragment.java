/*
 * Backs a form for one body weight record: the date, the weight, body fat, muscle and water
 * percentages, eight body measurements and a note, all held in the BodyWeight that the host
 * activity owns. Between onResume and onStop the fragment is registered with that host as loading
 * listener, date listener and date provider, and with the preferences as a change listener.
 * onLoadingChanged copies the stored record into the fields in the current unit system.
 * onWeightChanged copies the fields back into a given BodyWeight, converting the weight to
 * kilograms and the lengths to centimetres. updateEnableState lays out the length rows for metric
 * or feet and inches, and enables the muscle, water and length fields only when isProVersion
 * reports true for the four listed pro features.
 */
package org.calnenia.ccnf.common.gui.weight;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import datetime.LoadingListener;

import java.util.Date;

import app.dataload.DecimalUtils;
import app.dataload.UnitConverter;
import app.weightchart.DateProvider;
import app.weightchart.WeightHost;
import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.android.common.util.DateFormatUtil;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.widget.LocalizedNumberDecimalEditText;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.LengthUnit;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

/**
 * Every host callback here (onLoadingChanged, onWeightChanged, getDate, setDate,
 * onSharedPreferenceChanged) first checks for a WeightHost activity that is attached and not
 * finishing. A call that arrives while detached or while the activity is finishing therefore does
 * nothing, or returns a default in getDate.
 */
public class AddWeightFragment extends AbstractCalneNiaFragment implements LoadingListener, DateListener,
        DateProvider, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Tag passed with every devLog call from this class.
     */
    private static final String LOG_CLASS = "AddWeightFragment";
    /**
     * Platform line separator. onLoadingChanged replaces each occurrence in the stored comment
     * with a space, so a note with several lines shows on one line.
     */
    private static final String lineSeparator = System.lineSeparator();

    /**
     * Shows the record's date. updateEnableState also uses it as the marker that onCreateView has
     * bound the views.
     */
    private Button dateButton;
    /**
     * Text comes from weightUnit's toString in updateEnableState, so it follows unit changes.
     */
    private TextView weightUnitLabel;
    /**
     * Holds the weight in weightUnit. It is the only field onWeightChanged requires: an empty or
     * zero entry is rejected.
     */
    private LocalizedNumberDecimalEditText weightEditText;
    private LocalizedNumberDecimalEditText bodyFatEditText;
    private LocalizedNumberDecimalEditText muscleEditText;
    private LocalizedNumberDecimalEditText waterEditText;
    /**
     * Each body measurement uses two fields with a label each. In metric the first field holds
     * centimetres and spans the row while the second field is hidden. Otherwise the first field
     * holds whole feet and the second holds inches.
     */
    private LocalizedNumberDecimalEditText hipEditText1;
    private TextView hipUnitLabel1;
    private LocalizedNumberDecimalEditText hipEditText2;
    private TextView hipUnitLabel2;
    private LocalizedNumberDecimalEditText waistEditText1;
    private TextView waistUnitLabel1;
    private LocalizedNumberDecimalEditText waistEditText2;
    private TextView waistUnitLabel2;
    private LocalizedNumberDecimalEditText chestEditText1;
    private TextView chestUnitLabel1;
    private LocalizedNumberDecimalEditText chestEditText2;
    private TextView chestUnitLabel2;
    private LocalizedNumberDecimalEditText underbustEditText1;
    private TextView underbustUnitLabel1;
    private LocalizedNumberDecimalEditText underbustEditText2;
    private TextView underbustUnitLabel2;
    private LocalizedNumberDecimalEditText upperArmEditText1;
    private TextView upperArmUnitLabel1;
    private LocalizedNumberDecimalEditText upperArmEditText2;
    private TextView upperArmUnitLabel2;
    private LocalizedNumberDecimalEditText thighEditText1;
    private TextView thighUnitLabel1;
    private LocalizedNumberDecimalEditText thighEditText2;
    private TextView thighUnitLabel2;
    private LocalizedNumberDecimalEditText kneeEditText1;
    private TextView kneeUnitLabel1;
    private LocalizedNumberDecimalEditText kneeEditText2;
    private TextView kneeUnitLabel2;
    private LocalizedNumberDecimalEditText calfEditText1;
    private TextView calfUnitLabel1;
    private LocalizedNumberDecimalEditText calfEditText2;
    private TextView calfUnitLabel2;
    /**
     * Shows the stored note on one line. onWeightChanged never reads it back into the record.
     */
    private TextView noteTextView;

    /**
     * Read from the preferences in onCreateView and again when the unit preference changes. It
     * picks both the layout of the length rows and how they are parsed.
     */
    private UnitSystem unitSystem;
    /**
     * KILOGRAM for metric, POUND otherwise. The weight field is shown and read in this unit, while
     * BodyWeight keeps kilograms.
     */
    private WeightUnit weightUnit;

    /**
     * Shows a length given in cm. Metric: cm in the first field. Otherwise: feet in the first field,
     * the remaining inches in the second.
     */
    private void displayLength(final double length,
                               @NonNull final LocalizedNumberDecimalEditText editText1,
                               @NonNull final LocalizedNumberDecimalEditText editText2,
                               boolean proVersion) {
        // Both fields are cleared first. A record without the value (0 or below), or a user
        // without the pro feature, then sees empty fields rather than text left over from an
        // earlier record.
        editText1.setText("");
        editText2.setText("");
        if (proVersion && (length > 0.0)) {
            // Metric shows the stored centimetres with one decimal in the first field only. The
            // second field stays empty and updateEnableState hides it.
            if (UnitSystem.METRIC.equals(unitSystem)) {
                editText1.append(DecimalUtils.format(length, 1, false));
            } else {
                // The length is rounded to a tenth of an inch before splitting, so the feet and
                // inch parts describe the same rounded value. Example: 100 cm is 39.37 in, which
                // gives 393.7 + 0.5 = 394.2, truncated to 394, so 39.4 in.
                final double lengthInInch = ((int) ((UnitConverter.convertLength(length,
                        LengthUnit.CENTIMETER, LengthUnit.INCH) * 10.0) + 0.5)) / 10.0;
                // Continuing the example: 39.4 in is 3.283 ft. wholeFeet is 3 and the 0.283 ft
                // remainder converts back to 3.4 in, so the fields show "3" and "3.4".
                final double lengthInFeet = UnitConverter.convertLength(lengthInInch,
                        LengthUnit.INCH, LengthUnit.FEET);
                final int wholeFeet = (int) lengthInFeet;
                final double decimalBehindComma = lengthInFeet - wholeFeet;
                final double decimalInInch = UnitConverter.convertLength(decimalBehindComma,
                        LengthUnit.FEET, LengthUnit.INCH);
                // The feet are written as a whole number without decimals. The inch part keeps one
                // decimal.
                editText1.append(String.valueOf(wholeFeet));
                editText2.append(DecimalUtils.format(decimalInInch, 1, false));
            }
        }
    }

    @Nullable
    private WeightHost getWeightHost() {
        // Casts the attached activity. The result is null while the fragment is detached, and a
        // host activity that does not implement WeightHost throws ClassCastException here.
        return (WeightHost) getActivity();
    }

    /**
     * Redisplays the host's stored record in every field. The isLoading flag is never consulted,
     * so onSharedPreferenceChanged can call this with false just to redraw after a unit change.
     * Anything typed but not yet written back is overwritten.
     */
    @Override
    public void onLoadingChanged(final boolean isLoading) {
        // getFragmentView is null when onCreateView returned no view, and then none of the fields
        // are bound.
        if (getFragmentView() != null) {
            final WeightHost host = getWeightHost();
            final Activity activity = getActivity();
            if ((host != null) && (activity != null) && !activity.isFinishing()) {
                // The pro check decides whether muscle, water and the lengths are displayed.
                // Weight and body fat are displayed either way.
                final boolean isProVersion = host.getAppContext().isProVersion(activity, FeatureEnum.FEATURE_FULL_PRO_CLASSIC,
                        FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO);
                super.devLog(LOG_CLASS, "displayObject, isProVersion = " + isProVersion);
                // The record belongs to the host. This method only reads it.
                final BodyWeight weight = host.getBodyWeight();
                String str;

                str = DateFormatUtil.formatDateVerbose(activity, host.getDateFormatOptions(), weight.getDate());
                this.dateButton.setText(str);
                super.devLog(LOG_CLASS, "displayObject, date = " + str);

                // The stored weight is in kilograms and is shown in weightUnit with one decimal.
                // For example, 70 kg with POUND as weightUnit shows as about 154.3.
                str = DecimalUtils.format(UnitConverter.convertWeight(weight.getWeightKg(),
                        WeightUnit.KILOGRAM, this.weightUnit), 1, false);
                // Clearing and then appending replaces the previous content. The weight is written
                // even when it is 0 or below, unlike the optional values that follow.
                this.weightEditText.setText("");
                this.weightEditText.append(str);
                super.devLog(LOG_CLASS, "displayObject, weight = " + str);

                this.bodyFatEditText.setText("");
                final double bodyFatPercentage = weight.getBodyFatPercentage();
                // Values of 0 or below mean "not set" and leave the field empty. onWeightChanged
                // stores -1.0 for an empty field, so an empty field stays empty after a round
                // trip.
                if (bodyFatPercentage > 0.0) {
                    str = DecimalUtils.format(bodyFatPercentage, 1, false);
                    this.bodyFatEditText.append(str);
                    super.devLog(LOG_CLASS, "displayObject, body fat = " + str);
                }

                this.muscleEditText.setText("");
                // Without the pro feature the field stays empty here, and updateEnableState then
                // writes the placeholder text into it.
                if (isProVersion) {
                    final double musclePercentage = weight.getMusclePercentage();
                    if (musclePercentage > 0.0) {
                        str = DecimalUtils.format(musclePercentage, 1, false);
                        this.muscleEditText.append(str);
                        super.devLog(LOG_CLASS, "displayObject, muscle = " + str);
                    }
                }

                this.waterEditText.setText("");
                if (isProVersion) {
                    final double waterPercentage = weight.getWaterPercentage();
                    if (waterPercentage > 0.0) {
                        str = DecimalUtils.format(waterPercentage, 1, false);
                        this.waterEditText.append(str);
                        super.devLog(LOG_CLASS, "displayObject, water = " + str);
                    }
                }


                // Each measurement is stored in centimetres. displayLength turns it into
                // centimetres or feet and inches for the current unit system.
                this.displayLength(weight.getHipCm(), this.hipEditText1,
                        this.hipEditText2, isProVersion);

                this.displayLength(weight.getWaistCm(), this.waistEditText1,
                        this.waistEditText2, isProVersion);

                this.displayLength(weight.getChestCm(), this.chestEditText1,
                        this.chestEditText2, isProVersion);

                this.displayLength(weight.getUnderbustCm(), this.underbustEditText1,
                        this.underbustEditText2, isProVersion);

                this.displayLength(weight.getUpperArmCm(), this.upperArmEditText1,
                        this.upperArmEditText2, isProVersion);

                this.displayLength(weight.getThighCm(), this.thighEditText1,
                        this.thighEditText2, isProVersion);

                this.displayLength(weight.getKneeCm(), this.kneeEditText1,
                        this.kneeEditText2, isProVersion);

                this.displayLength(weight.getCalfCm(), this.calfEditText1,
                        this.calfEditText2, isProVersion);

                this.noteTextView.setText("");
                final String comment = weight.getComment();
                if (comment != null) {
                    // Line separators become spaces and surrounding blanks are trimmed. A null
                    // comment leaves the note empty.
                    final String note = comment.replace(AddWeightFragment.lineSeparator, " ").trim();
                    this.noteTextView.append(note);
                }

                // Called last because, without the pro feature, it writes placeholder text into
                // fields this method has just cleared. It also refreshes the unit labels and the
                // row layout.
                this.updateEnableState();
            }
        }
    }

    /**
     * Writes the form into the given record, one field at a time. When a field fails to parse, the
     * error is kept and that field's setter is skipped, so the record keeps its previous value
     * there while later fields are still stored. Only the first failure is rethrown at the end,
     * with that field's error message.
     */
    @Override
    public void onWeightChanged(final BodyWeight weight) {
        super.devLog(LOG_CLASS, "transferGuiValues");
        final WeightHost host = this.getWeightHost();
        final Activity activity = this.getActivity();
        // Nothing is read and nothing is thrown when the host or activity is missing or finishing,
        // or when no view was created.
        if ((host != null) && (activity != null) && !activity.isFinishing()) {
            if (this.getFragmentView() == null) {
                super.devLog(LOG_CLASS, "No fragment view");
                return;
            }
            // the first error is thrown after all fields have been read
            IllegalArgumentException firstException = null;

            // This uses the same feature list as onLoadingChanged and updateEnableState, so all three
            // agree on which fields count.
            final boolean isProVersion = host.getAppContext().isProVersion(activity, FeatureEnum.FEATURE_FULL_PRO_CLASSIC,
                    FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO);
            super.devLog(LOG_CLASS, "isProVersion = " + isProVersion);

            try {
                // Converts from weightUnit to kilograms. An empty or zero field fails here, so the
                // weight setter is skipped.
                weight.setWeightKg(this.getWeightFromEditText(this.weightEditText, WeightUnit.KILOGRAM));
                super.devLog(LOG_CLASS, "weightKg = " + weight.getWeightKg());
            } catch (final IllegalArgumentException ex) {
                super.devLog(LOG_CLASS, "Error reading body weight", ex);
                firstException = ex;
            }

            try {
                // Body fat is read with or without the pro feature. An empty field stores -1.0.
                weight.setBodyFatPercentage(this.getDoubleFromEditText(this.bodyFatEditText, R.string.weight_tab1_error_bodyfat));
                super.devLog(LOG_CLASS, "body fat percentage = " + weight.getBodyFatPercentage());
            } catch (final IllegalArgumentException ex) {
                super.devLog(LOG_CLASS, "Error reading body weight", ex);
                if (firstException == null) {
                    firstException = ex;
                }
            }

            // Without the pro feature the stored muscle value is overwritten with -1.0 (not set),
            // which discards any value the record already held. The same holds for water and for
            // each measurement below.
            if (isProVersion) {
                try {
                    weight.setMusclePercentage(this.getDoubleFromEditText(this.muscleEditText, R.string.weight_tab1_error_muscle));
                    super.devLog(LOG_CLASS, "muscle percentage = " + weight.getMusclePercentage());
                } catch (final IllegalArgumentException ex) {
                    super.devLog(LOG_CLASS, "Error reading muscle", ex);
                    if (firstException == null) {
                        firstException = ex;
                    }
                }
            } else {
                weight.setMusclePercentage(-1.0);
            }

            if (isProVersion) {
                try {
                    weight.setWaterPercentage(this.getDoubleFromEditText(this.waterEditText, R.string.weight_tab1_error_water));
                    super.devLog(LOG_CLASS, "water percentage = " + weight.getWaterPercentage());
                } catch (final IllegalArgumentException ex) {
                    super.devLog(LOG_CLASS, "Error reading water", ex);
                    if (firstException == null) {
                        firstException = ex;
                    }
                }
            } else {
                weight.setWaterPercentage(-1.0);
            }


            // Metric reads centimetres from the first field only. The second field is hidden in
            // that layout and is ignored here.
            if (isProVersion) {
                if (UnitSystem.METRIC.equals(this.unitSystem)) {
                    try {
                        final double hip = this.getDoubleFromEditText(this.hipEditText1, R.string.weight_tab1_error_hip);
                        weight.setHipCm(hip);
                        super.devLog(LOG_CLASS, "hip = " + weight.getHipCm());
                    } catch (final IllegalArgumentException ex) {
                        super.devLog(LOG_CLASS, "Error reading hip", ex);
                        if (firstException == null) {
                            firstException = ex;
                        }
                    }
                } else {
                    // Feet and inches are each read as non-negative numbers. A parse error in the
                    // feet field skips the inch field, and the record's hip value stays unchanged.
                    // Example: 2 ft and 10 in give 60.96 + 25.4 = 86.36 cm.
                    try {
                        final double feet = this.getDoubleFromEditText(this.hipEditText1, R.string.weight_tab1_error_hip);
                        final double inch = this.getDoubleFromEditText(this.hipEditText2, R.string.weight_tab1_error_hip);
                        // an empty field counts as zero; both empty means not set
                        final double hipCm = ((feet < 0.0) && (inch < 0.0)) ? -1.0
                                : UnitConverter.convertLength(Math.max(feet, 0.0), LengthUnit.FEET, LengthUnit.CENTIMETER)
                                + UnitConverter.convertLength(Math.max(inch, 0.0), LengthUnit.INCH, LengthUnit.CENTIMETER);
                        // The stored value is in centimetres. It is -1.0 only when both fields
                        // were empty.
                        weight.setHipCm(hipCm);
                    } catch (final IllegalArgumentException ex) {
                        if (firstException == null) {
                            firstException = ex;
                        }
                    }
                }
            } else {
                // Without the pro feature the hip is stored as -1.0 (not set).
                weight.setHipCm(-1.0);
            }

            // Waist and the measurements after it follow the same steps as hip: the pro check,
            // then either centimetres from the first field or feet plus inches, with -1.0 when
            // both fields are empty or the pro feature is absent.
            if (isProVersion) {
                if (UnitSystem.METRIC.equals(this.unitSystem)) {
                    try {
                        final double waist = this.getDoubleFromEditText(this.waistEditText1, R.string.weight_tab1_error_waist);
                        weight.setWaistCm(waist);
                        super.devLog(LOG_CLASS, "waist = " + weight.getWaistCm());
                    } catch (final IllegalArgumentException ex) {
                        super.devLog(LOG_CLASS, "Error reading waist", ex);
                        if (firstException == null) {
                            firstException = ex;
                        }
                    }
                } else {
                    try {
                        final double feet = this.getDoubleFromEditText(this.waistEditText1, R.string.weight_tab1_error_waist);
                        final double inch = this.getDoubleFromEditText(this.waistEditText2, R.string.weight_tab1_error_waist);

                        // Example: an empty feet field (-1.0) and 30 in give max(-1.0, 0.0) = 0 ft
                        // plus 76.2 cm, so 76.2 cm is stored.
                        final double waistCm = ((feet < 0.0) && (inch < 0.0)) ? -1.0
                                : UnitConverter.convertLength(Math.max(feet, 0.0), LengthUnit.FEET, LengthUnit.CENTIMETER)
                                + UnitConverter.convertLength(Math.max(inch, 0.0), LengthUnit.INCH, LengthUnit.CENTIMETER);
                        weight.setWaistCm(waistCm);
                    } catch (final IllegalArgumentException ex) {
                        if (firstException == null) {
                            firstException = ex;
                        }
                    }
                }
            } else {
                weight.setWaistCm(-1.0);
            }

            if (isProVersion) {
                if (UnitSystem.METRIC.equals(this.unitSystem)) {
                    try {
                        final double chest = this.getDoubleFromEditText(this.chestEditText1, R.string.weight_tab1_error_chest);
                        weight.setChestCm(chest);
                        super.devLog(LOG_CLASS, "chest = " + weight.getChestCm());
                    } catch (final IllegalArgumentException ex) {
                        super.devLog(LOG_CLASS, "Error reading chest", ex);
                        if (firstException == null) {
                            firstException = ex;
                        }
                    }
                } else {
                    try {
                        final double feet = this.getDoubleFromEditText(this.chestEditText1, R.string.weight_tab1_error_chest);
                        final double inch = this.getDoubleFromEditText(this.chestEditText2, R.string.weight_tab1_error_chest);

                        // With 5 in the feet field and an empty inch field, the result is 152.4 cm
                        // plus 0, because the empty inch value is clamped to 0.
                        final double chestCm = ((feet < 0.0) && (inch < 0.0)) ? -1.0
                                : UnitConverter.convertLength(Math.max(feet, 0.0), LengthUnit.FEET, LengthUnit.CENTIMETER)
                                + UnitConverter.convertLength(Math.max(inch, 0.0), LengthUnit.INCH, LengthUnit.CENTIMETER);
                        weight.setChestCm(chestCm);
                    } catch (final IllegalArgumentException ex) {
                        if (firstException == null) {
                            firstException = ex;
                        }
                    }
                }
            } else {
                weight.setChestCm(-1.0);
            }

            if (isProVersion) {
                if (UnitSystem.METRIC.equals(this.unitSystem)) {
                    try {
                        final double underbust = this.getDoubleFromEditText(this.underbustEditText1, R.string.weight_tab1_error_underbust);
                        weight.setUnderbustCm(underbust);
                        super.devLog(LOG_CLASS, "underbust = " + weight.getUnderbustCm());
                    } catch (final IllegalArgumentException ex) {
                        super.devLog(LOG_CLASS, "Error reading underbust", ex);
                        if (firstException == null) {
                            firstException = ex;
                        }
                    }
                } else {
                    try {
                        final double feet = this.getDoubleFromEditText(this.underbustEditText1, R.string.weight_tab1_error_underbust);
                        final double inch = this.getDoubleFromEditText(this.underbustEditText2, R.string.weight_tab1_error_underbust);

                        final double underbustCm = ((feet < 0.0) && (inch < 0.0)) ? -1.0
                                : UnitConverter.convertLength(Math.max(feet, 0.0), LengthUnit.FEET, LengthUnit.CENTIMETER)
                                + UnitConverter.convertLength(Math.max(inch, 0.0), LengthUnit.INCH, LengthUnit.CENTIMETER);
                        weight.setUnderbustCm(underbustCm);
                    } catch (final IllegalArgumentException ex) {
                        if (firstException == null) {
                            firstException = ex;
                        }
                    }
                }
            } else {
                weight.setUnderbustCm(-1.0);
            }

            // Same steps for upper arm; its error text is shared by the feet and inch fields.
            if (isProVersion) {
                if (UnitSystem.METRIC.equals(this.unitSystem)) {
                    try {
                        final double upperArm = this.getDoubleFromEditText(this.upperArmEditText1, R.string.weight_tab1_error_upperarm);
                        weight.setUpperArmCm(upperArm);
                        super.devLog(LOG_CLASS, "upper arm = " + weight.getUpperArmCm());
                    } catch (final IllegalArgumentException ex) {
                        super.devLog(LOG_CLASS, "Error reading upper arm", ex);
                        if (firstException == null) {
                            firstException = ex;
                        }
                    }
                } else {
                    try {
                        final double feet = this.getDoubleFromEditText(this.upperArmEditText1, R.string.weight_tab1_error_upperarm);
                        final double inch = this.getDoubleFromEditText(this.upperArmEditText2, R.string.weight_tab1_error_upperarm);

                        final double upperArmCm = ((feet < 0.0) && (inch < 0.0)) ? -1.0
                                : UnitConverter.convertLength(Math.max(feet, 0.0), LengthUnit.FEET, LengthUnit.CENTIMETER)
                                + UnitConverter.convertLength(Math.max(inch, 0.0), LengthUnit.INCH, LengthUnit.CENTIMETER);
                        weight.setUpperArmCm(upperArmCm);
                    } catch (final IllegalArgumentException ex) {
                        if (firstException == null) {
                            firstException = ex;
                        }
                    }
                }
            } else {
                weight.setUpperArmCm(-1.0);
            }

            if (isProVersion) {
                if (UnitSystem.METRIC.equals(this.unitSystem)) {
                    try {
                        final double thigh = this.getDoubleFromEditText(this.thighEditText1, R.string.weight_tab1_error_thigh);
                        weight.setThighCm(thigh);
                        super.devLog(LOG_CLASS, "thigh = " + weight.getThighCm());
                    } catch (final IllegalArgumentException ex) {
                        super.devLog(LOG_CLASS, "Error reading thigh", ex);
                        if (firstException == null) {
                            firstException = ex;
                        }
                    }
                } else {
                    try {
                        final double feet = this.getDoubleFromEditText(this.thighEditText1, R.string.weight_tab1_error_thigh);
                        final double inch = this.getDoubleFromEditText(this.thighEditText2, R.string.weight_tab1_error_thigh);

                        final double thighCm = ((feet < 0.0) && (inch < 0.0)) ? -1.0
                                : UnitConverter.convertLength(Math.max(feet, 0.0), LengthUnit.FEET, LengthUnit.CENTIMETER)
                                + UnitConverter.convertLength(Math.max(inch, 0.0), LengthUnit.INCH, LengthUnit.CENTIMETER);
                        weight.setThighCm(thighCm);
                    } catch (final IllegalArgumentException ex) {
                        if (firstException == null) {
                            firstException = ex;
                        }
                    }
                }
            } else {
                weight.setThighCm(-1.0);
            }

            // Same steps for knee.
            if (isProVersion) {
                if (UnitSystem.METRIC.equals(this.unitSystem)) {
                    try {
                        final double knee = this.getDoubleFromEditText(this.kneeEditText1, R.string.weight_tab1_error_knee);
                        weight.setKneeCm(knee);
                        super.devLog(LOG_CLASS, "knee = " + weight.getKneeCm());
                    } catch (final IllegalArgumentException ex) {
                        super.devLog(LOG_CLASS, "Error reading knee", ex);
                        if (firstException == null) {
                            firstException = ex;
                        }
                    }
                } else {
                    try {
                        final double feet = this.getDoubleFromEditText(this.kneeEditText1, R.string.weight_tab1_error_knee);
                        final double inch = this.getDoubleFromEditText(this.kneeEditText2, R.string.weight_tab1_error_knee);

                        final double kneeCm = ((feet < 0.0) && (inch < 0.0)) ? -1.0
                                : UnitConverter.convertLength(Math.max(feet, 0.0), LengthUnit.FEET, LengthUnit.CENTIMETER)
                                + UnitConverter.convertLength(Math.max(inch, 0.0), LengthUnit.INCH, LengthUnit.CENTIMETER);
                        weight.setKneeCm(kneeCm);
                    } catch (final IllegalArgumentException ex) {
                        if (firstException == null) {
                            firstException = ex;
                        }
                    }
                }
            } else {
                weight.setKneeCm(-1.0);
            }

            // Calf is the last field read, so any earlier error is already held in firstException
            // by now.
            if (isProVersion) {
                if (UnitSystem.METRIC.equals(this.unitSystem)) {
                    try {
                        final double calf = this.getDoubleFromEditText(this.calfEditText1, R.string.weight_tab1_error_calf);
                        weight.setCalfCm(calf);
                        super.devLog(LOG_CLASS, "calf = " + weight.getCalfCm());
                    } catch (final IllegalArgumentException ex) {
                        super.devLog(LOG_CLASS, "Error reading calf", ex);
                        if (firstException == null) {
                            firstException = ex;
                        }
                    }
                } else {
                    try {
                        final double feet = this.getDoubleFromEditText(this.calfEditText1, R.string.weight_tab1_error_calf);
                        final double inch = this.getDoubleFromEditText(this.calfEditText2, R.string.weight_tab1_error_calf);

                        final double calfCm = ((feet < 0.0) && (inch < 0.0)) ? -1.0
                                : UnitConverter.convertLength(Math.max(feet, 0.0), LengthUnit.FEET, LengthUnit.CENTIMETER)
                                + UnitConverter.convertLength(Math.max(inch, 0.0), LengthUnit.INCH, LengthUnit.CENTIMETER);
                        weight.setCalfCm(calfCm);
                    } catch (final IllegalArgumentException ex) {
                        if (firstException == null) {
                            firstException = ex;
                        }
                    }
                }
            } else {
                weight.setCalfCm(-1.0);
            }

            // Rethrown only after every setter has run. A caller that catches it still holds a
            // record updated with all the fields that parsed.
            if (firstException != null) {
                throw firstException;
            }
        } else {
            // Reached when there is no host or activity, or the activity is finishing. The record
            // is then left untouched.
            super.devLog(LOG_CLASS, "No activity");
        }
    }

    @NonNull
    @Override
    public DateNoTime getDate() {
        final WeightHost host = this.getWeightHost();
        final Activity activity = this.getActivity();
        if ((host != null) && (activity != null) && !activity.isFinishing()) {
            return host.getBodyWeight().getDate();
        }
        return new DateNoTime();
    }

    /**
     * Reads a non-negative number from the edit text. Returns -1.0 (not set) for an empty field.
     */
    protected double getDoubleFromEditText(final LocalizedNumberDecimalEditText editText, final int errorMessageResId) {
        // Zero is accepted and returned as 0.0. Only an empty field maps to -1.0, which keeps "not
        // set" apart from zero. onLoadingChanged shows a stored 0.0 as an empty field.
        final Editable editable = editText.getText();
        // A null Editable is treated the same as an empty field.
        if (editable == null) {
            super.devLog(LOG_CLASS, "getDoubleAndConvert editable = null");
            return -1.0;
        }
        final String text = editable.toString();
        if (text.isEmpty()) {
            super.devLog(LOG_CLASS, "getDoubleAndConvert text.isEmpty()");
            return -1.0;
        }

        // Logs the raw text before parsing, which helps trace locale-specific input.
        super.devLog(LOG_CLASS, "getDoubleAndConvert text = '" + text + "'");
        final double value;

        // A parse failure becomes an IllegalArgumentException carrying this field's error text.
        // That is the only exception type onWeightChanged collects.
        try {
            value = editText.getTextAsDouble();
            super.devLog(LOG_CLASS, "getDoubleAndConvert value = " + value);
        } catch (final NumberFormatException ex) {
            super.devLog(LOG_CLASS, "getDoubleAndConvert, error when converting value, " + ex.getMessage());
            throw new IllegalArgumentException(this.getString(errorMessageResId), ex);
        }
        // A negative result, e.g. -2, is rejected with the field's error text and no cause
        // exception.
        if (value < 0.0) {
            super.devLog(LOG_CLASS, "getDoubleAndConvert value < 0.0");
            throw new IllegalArgumentException(this.getString(errorMessageResId));
        }
        return value;
    }

    /**
     * Supplies no ad unit id. supportsAds also returns false.
     */
    @Override
    protected String getAdMobUnitId() {
        return null;
    }

    /**
     * Reads the weight field and converts it from weightUnit to destiUnit. Unlike the other fields
     * the weight is required, so empty (-1.0) and 0 are both rejected with the weight error text.
     * Example: 150 with POUND as weightUnit and KILOGRAM as target gives about 68.04.
     */
    protected double getWeightFromEditText(final LocalizedNumberDecimalEditText editText, final WeightUnit destiUnit) {
        // A null argument fails with a fixed English message rather than a localized resource
        // string.
        if (editText == null) {
            throw new IllegalArgumentException("editText was null");
        }
        if (destiUnit == null) {
            throw new IllegalArgumentException("destiUnit was null");
        }

        final double value = this.getDoubleFromEditText(editText, R.string.weight_tab1_error_weight);
        super.devLog(LOG_CLASS, "getWeightAndConvert value = " + value);
        if (value <= 0.0) {
            super.devLog(LOG_CLASS, "getWeightAndConvert value <= 0.0");
            throw new IllegalArgumentException(this.getString(R.string.weight_tab1_error_weight));
        }
        // weightUnit has to be set already, which onCreateView and onSharedPreferenceChanged do.
        return UnitConverter.convertWeight(value, this.weightUnit, destiUnit);
    }

    /**
     * Receives a date from the host, as a date listener. A null date or a date after the current
     * moment is rejected with a short toast, and the record's date stays as it was.
     */
    @Override
    public void setDate(final DateNoTime date) {
        final WeightHost host = this.getWeightHost();
        final Activity activity = this.getActivity();
        if ((host != null) && (activity != null) && !activity.isFinishing()) {
            // The date is compared against new Date(), the current time of the device.
            if ((date == null) || date.after(new Date())) {
                if (!activity.isFinishing()) {
                    Toast.makeText(activity, R.string.weight_tab1_error_future, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // Only the host's record changes. updateEnableState then shows the new date on the
            // button.
            host.getBodyWeight().setDate(date);
            // After a date is accepted, focus moves to the weight field.
            this.weightEditText.requestFocus();

            this.updateEnableState();
        }
    }

    /**
     * Builds the form only while a live WeightHost is attached. It reads the unit system first,
     * then inflates the layout and binds every field and label.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final WeightHost host = this.getWeightHost();
        final Activity activity = this.getActivity();
        if ((host != null) && (activity != null) && !activity.isFinishing()) {
            super.devLog(LOG_CLASS, "onCreateView");

            // The unit system is read before the view is built, so weightUnit is set before
            // onLoadingChanged or onWeightChanged use it.
            this.unitSystem = host.getAppContext().getPreferences().getUnitSystem(activity);
            // KILOGRAM for METRIC and POUND for any other unit system. onSharedPreferenceChanged
            // repeats this rule, so the two places must stay in step.
            this.weightUnit = UnitSystem.METRIC.equals(this.unitSystem) ? WeightUnit.KILOGRAM : WeightUnit.POUND;

            // attachToRoot is false because the fragment returns the view and the fragment manager
            // attaches it to the container.
            final View fragmentView = inflater.inflate(R.layout.add_weight_fragment, container, false);
            // Stored so that getFragmentView reports a view. onLoadingChanged and onWeightChanged
            // check it before touching any field.
            this.setFragmentView(fragmentView);
            // updateEnableState checks only dateButton before using the fields, so every id looked
            // up here must exist in the layout.
            this.dateButton = fragmentView.findViewById(R.id.dateButton);
            this.weightEditText = fragmentView.findViewById(R.id.weightValueEditText);
            this.weightUnitLabel = fragmentView.findViewById(R.id.weightUnitLabel);
            this.bodyFatEditText = fragmentView.findViewById(R.id.bodyFatValueEditText);
            this.muscleEditText = fragmentView.findViewById(R.id.muscleValueEditText);
            this.waterEditText = fragmentView.findViewById(R.id.waterValueEditText);

            // Each measurement binds two fields and two labels. updateEnableState rearranges them
            // for the unit system.
            this.hipEditText1 = fragmentView.findViewById(R.id.hipValueEditText1);
            this.hipUnitLabel1 = fragmentView.findViewById(R.id.hipUnitLabel1);
            this.hipEditText2 = fragmentView.findViewById(R.id.hipValueEditText2);
            this.hipUnitLabel2 = fragmentView.findViewById(R.id.hipUnitLabel2);

            this.waistEditText1 = fragmentView.findViewById(R.id.waistValueEditText1);
            this.waistUnitLabel1 = fragmentView.findViewById(R.id.waistUnitLabel1);
            this.waistEditText2 = fragmentView.findViewById(R.id.waistValueEditText2);
            this.waistUnitLabel2 = fragmentView.findViewById(R.id.waistUnitLabel2);

            this.chestEditText1 = fragmentView.findViewById(R.id.chestValueEditText1);
            this.chestUnitLabel1 = fragmentView.findViewById(R.id.chestUnitLabel1);
            this.chestEditText2 = fragmentView.findViewById(R.id.chestValueEditText2);
            this.chestUnitLabel2 = fragmentView.findViewById(R.id.chestUnitLabel2);

            this.underbustEditText1 = fragmentView.findViewById(R.id.underbustValueEditText1);
            this.underbustUnitLabel1 = fragmentView.findViewById(R.id.underbustUnitLabel1);
            this.underbustEditText2 = fragmentView.findViewById(R.id.underbustValueEditText2);
            this.underbustUnitLabel2 = fragmentView.findViewById(R.id.underbustUnitLabel2);

            this.upperArmEditText1 = fragmentView.findViewById(R.id.upperArmValueEditText1);
            this.upperArmUnitLabel1 = fragmentView.findViewById(R.id.upperArmUnitLabel1);
            this.upperArmEditText2 = fragmentView.findViewById(R.id.upperArmValueEditText2);
            this.upperArmUnitLabel2 = fragmentView.findViewById(R.id.upperArmUnitLabel2);

            this.thighEditText1 = fragmentView.findViewById(R.id.thighValueEditText1);
            this.thighUnitLabel1 = fragmentView.findViewById(R.id.thighUnitLabel1);
            this.thighEditText2 = fragmentView.findViewById(R.id.thighValueEditText2);
            this.thighUnitLabel2 = fragmentView.findViewById(R.id.thighUnitLabel2);

            this.kneeEditText1 = fragmentView.findViewById(R.id.kneeValueEditText1);
            this.kneeUnitLabel1 = fragmentView.findViewById(R.id.kneeUnitLabel1);
            this.kneeEditText2 = fragmentView.findViewById(R.id.kneeValueEditText2);
            this.kneeUnitLabel2 = fragmentView.findViewById(R.id.kneeUnitLabel2);

            this.calfEditText1 = fragmentView.findViewById(R.id.calfValueEditText1);
            this.calfUnitLabel1 = fragmentView.findViewById(R.id.calfUnitLabel1);
            this.calfEditText2 = fragmentView.findViewById(R.id.calfValueEditText2);
            this.calfUnitLabel2 = fragmentView.findViewById(R.id.calfUnitLabel2);

            // The note is only displayed. No listener is attached to it here.
            this.noteTextView = fragmentView.findViewById(R.id.noteTextView);

            return fragmentView;
        }
        // Without a host, or while the activity is finishing, no view is created and the view
        // fields stay null. onLoadingChanged and onWeightChanged then do nothing, and
        // updateEnableState returns early.
        return null;
    }

    /**
     * Unregisters the preference listener when the view goes away, so a unit change no longer
     * reaches the fields of a destroyed view. It runs even while the activity is finishing, since
     * only host and activity are checked.
     */
    @Override
    public void onDestroyView() {
        final WeightHost host = this.getWeightHost();
        final FragmentActivity activity = this.getActivity();
        if ((host != null) && (activity != null)) {
            host.getAppContext().getPreferences().unregisterOnSharedPreferenceChangeListener(activity, this);
        }
        super.onDestroyView();
    }

    /**
     * Registers with the host and the preferences each time the fragment resumes. onStop undoes
     * all four registrations.
     */
    @Override
    public void onResume() {
        super.onResume();

        final WeightHost host = this.getWeightHost();
        final FragmentActivity activity = this.getActivity();
        if ((host != null) && (activity != null)) {
            host.addLoadingListener(this);
            host.addDateListener(this);
            // Makes this fragment the host's date provider. onStop sets it back to null.
            host.setDateProvider(this);
            host.getAppContext().getPreferences().registerOnSharedPreferenceChangeListener(activity, this);
        }
    }

    /**
     * Reacts to a change of the unit system preference. A null key, which the platform passes when
     * the preferences are cleared, is treated as a possible change.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        final WeightHost host = this.getWeightHost();
        final Activity activity = this.getActivity();
        if ((host != null) && (activity != null) && !activity.isFinishing()) {
            // Only the "unitsystem2" key, or a null key, triggers a reload. Other preference
            // changes are ignored.
            if ((key == null) || "unitsystem2".equals(key)) {
                this.unitSystem = host.getAppContext().getPreferences().getUnitSystem(activity);
                this.weightUnit = UnitSystem.METRIC.equals(this.unitSystem) ? WeightUnit.KILOGRAM : WeightUnit.POUND;
                // Redisplays the stored record in the new units, which also re-lays the length
                // rows through updateEnableState. Values typed but not yet written back are
                // replaced.
                this.onLoadingChanged(false);
            }
        }
    }

    /**
     * Removes every registration made in onResume, including the date provider and the preference
     * listener.
     */
    @Override
    public void onStop() {
        final WeightHost host = this.getWeightHost();
        final FragmentActivity activity = this.getActivity();
        if ((host != null) && (activity != null)) {
            host.removeLoadingListener(this);
            host.removeDateListener(this);
            host.setDateProvider(null);
            host.getAppContext().getPreferences().unregisterOnSharedPreferenceChangeListener(activity, this);
        }
        super.onStop();
    }

    @Override
    protected boolean supportsAds() {
        return false;
    }

    /**
     * Refreshes the date text and the weight unit label, enables or disables the pro fields, and
     * lays out the length rows for the current unit system. It is called from onLoadingChanged and
     * setDate, and returns early until onCreateView has bound the views.
     */
    public void updateEnableState() {
        final WeightHost host = this.getWeightHost();
        final Activity activity = this.getActivity();
        if ((host != null) && (activity != null) && !activity.isFinishing()) {
            if (this.dateButton == null) {
                super.devLog(LOG_CLASS, "updateEnableState, GUI not initialized");
                return;
            }
            final BodyWeight bw = host.getBodyWeight();
            // The date button is formatted here as well as in onLoadingChanged, so setDate can
            // refresh it without a full redisplay.
            final String dateButtonText = DateFormatUtil.formatDateVerbose(activity, host.getDateFormatOptions(), bw.getDate());
            this.dateButton.setText(dateButtonText);
            this.weightUnitLabel.setText(this.weightUnit.toString());
            super.devLog(LOG_CLASS, "updateEnableState, date = " + dateButtonText + ", weight unit = " + this.weightUnit);

            // Uses the same four features as onLoadingChanged and onWeightChanged.
            final boolean isProVersion = host.getAppContext().isProVersion(activity, FeatureEnum.FEATURE_FULL_PRO_CLASSIC,
                    FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO);
            // Disabling only blocks editing. Whatever text the field holds stays visible.
            this.muscleEditText.setEnabled(isProVersion);
            this.waterEditText.setEnabled(isProVersion);

            this.hipEditText1.setEnabled(isProVersion);
            this.hipEditText2.setEnabled(isProVersion);
            this.waistEditText1.setEnabled(isProVersion);
            this.waistEditText2.setEnabled(isProVersion);
            this.chestEditText1.setEnabled(isProVersion);
            this.chestEditText2.setEnabled(isProVersion);
            this.underbustEditText1.setEnabled(isProVersion);
            this.underbustEditText2.setEnabled(isProVersion);
            this.upperArmEditText1.setEnabled(isProVersion);
            this.upperArmEditText2.setEnabled(isProVersion);
            this.thighEditText1.setEnabled(isProVersion);
            this.thighEditText2.setEnabled(isProVersion);
            this.kneeEditText1.setEnabled(isProVersion);
            this.kneeEditText2.setEnabled(isProVersion);
            this.calfEditText1.setEnabled(isProVersion);
            this.calfEditText2.setEnabled(isProVersion);

            // Placeholders go only into the first field of each length pair. onWeightChanged
            // never parses these fields without the pro feature.
            if (!isProVersion) {
                this.muscleEditText.setText(R.string.add_weight_placeholder_pro_version);
                this.waterEditText.setText(R.string.add_weight_placeholder_pro_version);
                this.hipEditText1.setText(R.string.add_weight_placeholder_pro_version);
                this.waistEditText1.setText(R.string.add_weight_placeholder_pro_version);
                this.chestEditText1.setText(R.string.add_weight_placeholder_pro_version);
                this.underbustEditText1.setText(R.string.add_weight_placeholder_pro_version);
                this.upperArmEditText1.setText(R.string.add_weight_placeholder_pro_version);
                this.thighEditText1.setText(R.string.add_weight_placeholder_pro_version);
                this.kneeEditText1.setText(R.string.add_weight_placeholder_pro_version);
                this.calfEditText1.setText(R.string.add_weight_placeholder_pro_version);
            }

            // Metric: the first field spans four columns, and the feet label and the inch field
            // are hidden. The second label stays visible in both modes and carries the unit, here
            // cm.
            if (UnitSystem.METRIC.equals(this.unitSystem)) {
                TableRow.LayoutParams layoutParams = (TableRow.LayoutParams) this.hipEditText1.getLayoutParams();
                layoutParams.span = 4;
                // setLayoutParams applies the changed span. Changing the params object alone would
                // not schedule a new layout.
                this.hipEditText1.setLayoutParams(layoutParams);
                this.hipUnitLabel1.setVisibility(View.GONE);
                this.hipEditText2.setVisibility(View.GONE);
                this.hipUnitLabel2.setText(R.string.prefs_height_unit_cm);
                layoutParams = (TableRow.LayoutParams) this.waistEditText1.getLayoutParams();
                layoutParams.span = 4;
                this.waistEditText1.setLayoutParams(layoutParams);
                this.waistUnitLabel1.setVisibility(View.GONE);
                this.waistEditText2.setVisibility(View.GONE);
                this.waistUnitLabel2.setText(R.string.prefs_height_unit_cm);
                layoutParams = (TableRow.LayoutParams) this.chestEditText1.getLayoutParams();
                layoutParams.span = 4;
                this.chestEditText1.setLayoutParams(layoutParams);
                this.chestUnitLabel1.setVisibility(View.GONE);
                this.chestEditText2.setVisibility(View.GONE);
                this.chestUnitLabel2.setText(R.string.prefs_height_unit_cm);
                layoutParams = (TableRow.LayoutParams) this.underbustEditText1.getLayoutParams();
                layoutParams.span = 4;
                this.underbustEditText1.setLayoutParams(layoutParams);
                this.underbustUnitLabel1.setVisibility(View.GONE);
                this.underbustEditText2.setVisibility(View.GONE);
                this.underbustUnitLabel2.setText(R.string.prefs_height_unit_cm);
                layoutParams = (TableRow.LayoutParams) this.upperArmEditText1.getLayoutParams();
                layoutParams.span = 4;
                this.upperArmEditText1.setLayoutParams(layoutParams);
                this.upperArmUnitLabel1.setVisibility(View.GONE);
                this.upperArmEditText2.setVisibility(View.GONE);
                this.upperArmUnitLabel2.setText(R.string.prefs_height_unit_cm);
                layoutParams = (TableRow.LayoutParams) this.thighEditText1.getLayoutParams();
                layoutParams.span = 4;
                this.thighEditText1.setLayoutParams(layoutParams);
                this.thighUnitLabel1.setVisibility(View.GONE);
                this.thighEditText2.setVisibility(View.GONE);
                this.thighUnitLabel2.setText(R.string.prefs_height_unit_cm);
                layoutParams = (TableRow.LayoutParams) this.kneeEditText1.getLayoutParams();
                layoutParams.span = 4;
                this.kneeEditText1.setLayoutParams(layoutParams);
                this.kneeUnitLabel1.setVisibility(View.GONE);
                this.kneeEditText2.setVisibility(View.GONE);
                this.kneeUnitLabel2.setText(R.string.prefs_height_unit_cm);
                layoutParams = (TableRow.LayoutParams) this.calfEditText1.getLayoutParams();
                layoutParams.span = 4;
                this.calfEditText1.setLayoutParams(layoutParams);
                this.calfUnitLabel1.setVisibility(View.GONE);
                this.calfEditText2.setVisibility(View.GONE);
                this.calfUnitLabel2.setText(R.string.prefs_height_unit_cm);
            } else {
                // Imperial restores span 1 and shows both fields with feet and inch labels. Each
                // branch resets the span, visibility and label text that the other branch changes,
                // so switching units at runtime fully undoes the previous layout.
                TableRow.LayoutParams layoutParams = (TableRow.LayoutParams) this.hipEditText1.getLayoutParams();
                layoutParams.span = 1;
                this.hipEditText1.setLayoutParams(layoutParams);
                // The feet label was hidden by the metric branch and is made visible again before
                // its text is set.
                this.hipUnitLabel1.setVisibility(View.VISIBLE);
                this.hipUnitLabel1.setText(R.string.prefs_height_unit_feet);
                this.hipEditText2.setVisibility(View.VISIBLE);
                this.hipUnitLabel2.setText(R.string.prefs_height_unit_inch);
                layoutParams = (TableRow.LayoutParams) this.waistEditText1.getLayoutParams();
                layoutParams.span = 1;
                this.waistEditText1.setLayoutParams(layoutParams);
                this.waistUnitLabel1.setVisibility(View.VISIBLE);
                this.waistUnitLabel1.setText(R.string.prefs_height_unit_feet);
                this.waistEditText2.setVisibility(View.VISIBLE);
                this.waistUnitLabel2.setText(R.string.prefs_height_unit_inch);
                layoutParams = (TableRow.LayoutParams) this.chestEditText1.getLayoutParams();
                layoutParams.span = 1;
                this.chestEditText1.setLayoutParams(layoutParams);
                this.chestUnitLabel1.setVisibility(View.VISIBLE);
                this.chestUnitLabel1.setText(R.string.prefs_height_unit_feet);
                this.chestEditText2.setVisibility(View.VISIBLE);
                this.chestUnitLabel2.setText(R.string.prefs_height_unit_inch);
                layoutParams = (TableRow.LayoutParams) this.underbustEditText1.getLayoutParams();
                layoutParams.span = 1;
                this.underbustEditText1.setLayoutParams(layoutParams);
                this.underbustUnitLabel1.setVisibility(View.VISIBLE);
                this.underbustUnitLabel1.setText(R.string.prefs_height_unit_feet);
                this.underbustEditText2.setVisibility(View.VISIBLE);
                this.underbustUnitLabel2.setText(R.string.prefs_height_unit_inch);
                layoutParams = (TableRow.LayoutParams) this.upperArmEditText1.getLayoutParams();
                layoutParams.span = 1;
                this.upperArmEditText1.setLayoutParams(layoutParams);
                this.upperArmUnitLabel1.setVisibility(View.VISIBLE);
                this.upperArmUnitLabel1.setText(R.string.prefs_height_unit_feet);
                this.upperArmEditText2.setVisibility(View.VISIBLE);
                this.upperArmUnitLabel2.setText(R.string.prefs_height_unit_inch);
                layoutParams = (TableRow.LayoutParams) this.thighEditText1.getLayoutParams();
                layoutParams.span = 1;
                this.thighEditText1.setLayoutParams(layoutParams);
                this.thighUnitLabel1.setVisibility(View.VISIBLE);
                this.thighUnitLabel1.setText(R.string.prefs_height_unit_feet);
                this.thighEditText2.setVisibility(View.VISIBLE);
                this.thighUnitLabel2.setText(R.string.prefs_height_unit_inch);
                layoutParams = (TableRow.LayoutParams) this.kneeEditText1.getLayoutParams();
                layoutParams.span = 1;
                this.kneeEditText1.setLayoutParams(layoutParams);
                this.kneeUnitLabel1.setVisibility(View.VISIBLE);
                this.kneeUnitLabel1.setText(R.string.prefs_height_unit_feet);
                this.kneeEditText2.setVisibility(View.VISIBLE);
                this.kneeUnitLabel2.setText(R.string.prefs_height_unit_inch);
                layoutParams = (TableRow.LayoutParams) this.calfEditText1.getLayoutParams();
                layoutParams.span = 1;
                this.calfEditText1.setLayoutParams(layoutParams);
                this.calfUnitLabel1.setVisibility(View.VISIBLE);
                this.calfUnitLabel1.setText(R.string.prefs_height_unit_feet);
                this.calfEditText2.setVisibility(View.VISIBLE);
                this.calfUnitLabel2.setText(R.string.prefs_height_unit_inch);
            }

            // Lets the activity prepare its options menu again for the current date and pro state.
            activity.invalidateOptionsMenu();
            super.devLog(LOG_CLASS, "updateEnableState() called invalidateOptionsMenu()");
        }
    }

}
