/*
 * Converts body measurement rows to BodyWeight objects and back by scaling each decimal into an
 * integer column. Weight and body lengths are stored in thousandths, and body fat, muscle and
 * water percentages in hundredths. Dates are stored as whole seconds after adding the offset
 * DateUtil.getCurrentTimezoneOffset returns. convertCursorToEntry reads columns by fixed position,
 * while convertEntryToContentValues writes them by name through IBodyWeightTableProperties, so the
 * query projection and the index constants must describe the same layout. Unknown secondary server
 * codes fall back to NONE and UNKNOWN, and a missing comment becomes an empty string in both
 * directions.
 */
package org.calnenia.ccnf.common.io.database.converter;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import org.calnenia.android.common.app.ObjectUtils;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.SecondaryServerSource;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.database.tableproperties.IBodyWeightTableProperties;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

public class BodyWeightConverter implements IDatabaseEntryConverter {

    private static final double BODY_FAT_CONVERSION_FACTOR = 100.;
    /**
     * Scale for weight in kilograms and for every centimetre measurement, e.g. 72.5 is stored as
     * 72500.
     */
    private static final double WEIGHT_CONVERSION_FACTOR = 1000.;
    /**
     * Dates are kept in seconds, so integer division drops the millisecond part.
     */
    private static final long DATE_CONVERSION_DIVIDER = 1000;

    public BodyWeightConverter() {
        // empty
    }

    /**
     * Convenience method for {@link #convertDateToDatabase(DateNoTime)}.
     *
     * @param inDate date to convert to database value
     * @return database value of the given date
     */
    public long convertDateToDatabase(final Date inDate) {
        final long result;
        final int timezoneOffset = DateUtil.getCurrentTimezoneOffset(inDate);
        // The instant is shifted by the offset for that same instant before dividing, e.g.
        // 1,000,000,000,000 ms with an offset of 3,600,000 ms is stored as 1,000,003,600.
        result = (inDate.getTime() + timezoneOffset) / DATE_CONVERSION_DIVIDER;
        return result;
    }

    /**
     * Converts a date to the form the converter stores it in the database.
     *
     * @param inDate date to convert to database value
     * @return database value of the given date
     */
    public long convertDateToDatabase(final DateNoTime inDate) {
        final long result;
        final int timezoneOffset = DateUtil.getCurrentTimezoneOffset(inDate);
        // Same arithmetic as the Date overload, and convertDatabaseToDate is its reverse step.
        result = (inDate.getTime() + timezoneOffset) / DATE_CONVERSION_DIVIDER;
        return result;
    }

    private int convertBodyFatToDatabase(final double inBodyFat) {
        final int result;
        // Rounds to the nearest hundredth, e.g. 12.349 becomes 1235.
        result = (int) Math.round(inBodyFat * BODY_FAT_CONVERSION_FACTOR);
        return result;
    }

    private double convertDatabaseToBodyFat(final int inBodyFat) {
        final double result;
        result = ((double) inBodyFat) / BODY_FAT_CONVERSION_FACTOR;
        return result;
    }

    /**
     * Converts a date from the form it is stored in the database to a Date. Always guarantees that the returned Date object
     * represents a correct time and date combination acording to the calender. Use with care, might cause problems with
     * DST and time zone changes.
     *
     * @param inDatabaseDate date to convert to Java's Date
     * @return java.util.Date object for the given database date
     */
    private DateNoTime convertDatabaseToDate(final long inDatabaseDate) {
        final DateNoTime result;
        final long ms = inDatabaseDate * DATE_CONVERSION_DIVIDER;
        // Undoes convertDateToDatabase, e.g. 1,000,003,600 becomes 1,000,003,600,000 ms minus
        // 3,600,000. The offset is looked up at the shifted instant, so the stored instant comes
        // back only when both lookups give the same offset.
        final int timezoneOffset = DateUtil.getCurrentTimezoneOffset(new Date(ms));
        result = new DateNoTime(ms - timezoneOffset);
        return result;
    }

    private double convertDatabaseToWeight(final int inWeight) {
        final double result;
        result = ((double) inWeight) / WEIGHT_CONVERSION_FACTOR;
        return result;
    }

    private int convertWeightToDatabase(final double inWeight) {
        final int result;
        // Math.round returns a long that is cast to int, so values keep their magnitude on this
        // scale only up to about 2,147,483.647.
        result = (int) Math.round(inWeight * WEIGHT_CONVERSION_FACTOR);
        return result;
    }

    @Override
    public IIdProvider convertCursorToEntry(final Cursor inCursor, final AppLocale inAppLocale) {
        final BodyWeight result = new BodyWeight();

        // Positions read here are 0 id, 1 weight, 2 body fat, 3 date, 5 comment, 6 muscle, 7
        // water, 8 hip, 9 waist, 10 secondary server status, 11 source, and 12 to 17 chest,
        // underbust, upper arm, thigh, knee and calf.
        result.setId(inCursor.getLong(0));
        result.setWeightKg(convertDatabaseToWeight(inCursor.getInt(1)));
        result.setBodyFatPercentage(convertDatabaseToBodyFat(inCursor.getInt(2)));
        result.setDate(convertDatabaseToDate(inCursor.getLong(3)));
        // column 4 is not read
        result.setMusclePercentage(convertDatabaseToBodyFat(inCursor.getInt(6)));
        result.setWaterPercentage(convertDatabaseToBodyFat(inCursor.getInt(7)));
        // Lengths in centimetres use the same thousandths scale as weight.
        result.setHipCm(convertDatabaseToWeight(inCursor.getInt(8)));
        result.setWaistCm(convertDatabaseToWeight(inCursor.getInt(9)));
        result.setChestCm(convertDatabaseToWeight(inCursor.getInt(12)));
        result.setUnderbustCm(convertDatabaseToWeight(inCursor.getInt(13)));
        result.setUpperArmCm(convertDatabaseToWeight(inCursor.getInt(14)));
        result.setThighCm(convertDatabaseToWeight(inCursor.getInt(15)));
        result.setKneeCm(convertDatabaseToWeight(inCursor.getInt(16)));
        result.setCalfCm(convertDatabaseToWeight(inCursor.getInt(17)));
        result.setComment((String) ObjectUtils.firstNonNull(inCursor.getString(5), ""));
        final int sssInt = inCursor.getInt(10);
        SecondaryServerStatus sss = SecondaryServerStatus.getStatusForValue(sssInt);
        // getStatusForValue yields null for a code it does not know. Such rows load as NONE
        // instead of a null status, which convertEntryToContentValues would call getValue on.
        if (sss == null) {
            sss = SecondaryServerStatus.NONE;
        }
        result.setSecondaryServerStatus(sss);
        final int ssInt = inCursor.getInt(11);
        SecondaryServerSource ss = SecondaryServerSource.getSourceForValue(ssInt);
        // Likewise, an unrecognised source code loads as UNKNOWN.
        if (ss == null) {
            ss = SecondaryServerSource.UNKNOWN;
        }
        result.setSecondaryServerSource(ss);

        return result;
    }

    @Override
    public ContentValues convertEntryToContentValues(final IIdProvider inEntry, final boolean inExcludeId) {
        final BodyWeight bodyWeight = (BodyWeight) inEntry;
        final String[] cols = IBodyWeightTableProperties.DB_COLUMNS;
        final ContentValues result = new ContentValues();
        // The id is written only when inExcludeId is false; otherwise the values carry no id
        // column.
        if (!inExcludeId) {
            result.put(cols[IBodyWeightTableProperties.INDEX_ID], bodyWeight.getId());
        }
        result.put(cols[IBodyWeightTableProperties.INDEX_WEIGHT], convertWeightToDatabase(bodyWeight.getWeightKg()));
        result.put(cols[IBodyWeightTableProperties.INDEX_BODYFAT], convertBodyFatToDatabase(bodyWeight.getBodyFatPercentage()));
        result.put(cols[IBodyWeightTableProperties.INDEX_DATE], convertDateToDatabase(bodyWeight.getDate()));
        result.put(cols[IBodyWeightTableProperties.INDEX_BMI], -1); // reserved
        result.put(cols[IBodyWeightTableProperties.INDEX_MUSCLES], convertBodyFatToDatabase(bodyWeight.getMusclePercentage()));
        result.put(cols[IBodyWeightTableProperties.INDEX_WATER], convertBodyFatToDatabase(bodyWeight.getWaterPercentage()));
        result.put(cols[IBodyWeightTableProperties.INDEX_HIP], convertWeightToDatabase(bodyWeight.getHipCm()));
        result.put(cols[IBodyWeightTableProperties.INDEX_WAIST], convertWeightToDatabase(bodyWeight.getWaistCm()));
        // Both secondary server fields are stored as the enums' integer values, which the reader
        // maps back with getStatusForValue and getSourceForValue.
        result.put(cols[IBodyWeightTableProperties.INDEX_SEC_SERVER_STATUS], bodyWeight.getSecondaryServerStatus().getValue());
        result.put(cols[IBodyWeightTableProperties.INDEX_SEC_SERVER_SOURCE], bodyWeight.getSecondaryServerSource().getValue());
        result.put(cols[IBodyWeightTableProperties.INDEX_CHEST], convertWeightToDatabase(bodyWeight.getChestCm()));
        result.put(cols[IBodyWeightTableProperties.INDEX_UNDERBUST], convertWeightToDatabase(bodyWeight.getUnderbustCm()));
        result.put(cols[IBodyWeightTableProperties.INDEX_UPPERARM], convertWeightToDatabase(bodyWeight.getUpperArmCm()));
        result.put(cols[IBodyWeightTableProperties.INDEX_THIGH], convertWeightToDatabase(bodyWeight.getThighCm()));
        result.put(cols[IBodyWeightTableProperties.INDEX_KNEE], convertWeightToDatabase(bodyWeight.getKneeCm()));
        result.put(cols[IBodyWeightTableProperties.INDEX_CALF], convertWeightToDatabase(bodyWeight.getCalfCm()));
        // a missing comment is stored as empty string instead of NULL
        final String comment = bodyWeight.getComment();
        result.put(cols[IBodyWeightTableProperties.INDEX_COMMENT], (String) ObjectUtils.firstNonNull(comment, ""));
        return result;
    }

    @Override
    public int getColumnNoAccentIndex(final AppLocale inAppLocale) {
        // no translatable table, therefore same column as for sorting
        return getColumnSortIndex(inAppLocale);
    }

    @Override
    public int getColumnSortIndex(final AppLocale inAppLocale) {
        // Sorts by position 3, which convertCursorToEntry reads as the date, and DESC lists the
        // newest entries first.
        return 3;
    }

    @Override
    public String getSortOrder() {
        return "DESC";
    }

}
