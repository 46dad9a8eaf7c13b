/*
 * Translates body measurement records between database rows and BodyWeight objects using
 * fixed-point integers. Weights and centimetre measurements are stored in thousandths, and
 * percentages in hundredths. Dates are stored as seconds shifted by the current time zone offset.
 * Reading and writing use the same column indexes, and rows sort on the date column.
 */
package org.calnenia.ccnf.common.io.database;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.SecondaryServerSource;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

public class BodyWeightConverter implements IDatabaseEntryConverter {

    /**
     * Stored dates are in seconds, so writing drops the milliseconds by integer division.
     */
    private static final long DATE_CONVERSION_DIVIDER = 1000;
    private static final double WEIGHT_CONVERSION_FACTOR = 1000.0; // delivers a maximum of 1 gram weight granularity
    /**
     * Body fat, muscle and water percentages all use this factor, so 12.5 % is stored as 1250.
     */
    private static final double BODY_FAT_CONVERSION_FACTOR = 100.0;

    private double convertDatabaseToBodyFat(final int ivalue) {
        return ((double) ivalue) / BODY_FAT_CONVERSION_FACTOR;
    }

    /**
     * Reverses convertDateToDatabase. With an offset of 3,600,000 ms, a stored 1,003,600 becomes
     * 1,003,600,000 ms and then 1,000,000,000 ms. The offset is looked up for the shifted instant.
     */
    private Date convertDatabaseToDate(final long idate) {
        final long silentTimestamp = idate * DATE_CONVERSION_DIVIDER;
        final int offset1 = DateUtil.getCurrentTimezoneOffset(new Date(silentTimestamp));
        return new Date(silentTimestamp - offset1);
    }

    /**
     * Centimetre measurements use this too, so 95.5 cm is stored as 95500.
     */
    private double convertDatabaseToWeight(final int ivalue) {
        return ((double) ivalue) / WEIGHT_CONVERSION_FACTOR;
    }

    private int convertBodyFatToDatabase(final double dvalue) {
        // Rounds to the nearest unit, so 12.347 % is stored as 1235 and read back as 12.35.
        return (int) Math.round(dvalue * BODY_FAT_CONVERSION_FACTOR);
    }

    /**
     * The zone offset for the date is added and the milliseconds dropped: 1,000,000,500 ms with an
     * offset of 3,600,000 gives (1,000,000,500 + 3,600,000) / 1000 = 1,003,600. A null date throws
     * here.
     */
    long convertDateToDatabase(final Date date) {
        final int offset1 = DateUtil.getCurrentTimezoneOffset(date);
        return (date.getTime() + offset1) / DATE_CONVERSION_DIVIDER;
    }

    private int convertWeightToDatabase(final double dvalue) {
        // Rounds to whole grams: 75.4321 kg is stored as 75432 and read back as 75.432.
        return (int) Math.round(dvalue * WEIGHT_CONVERSION_FACTOR);
    }

    @Override
    public IIdProvider convertCursorToEntry(final Cursor cursor, final AppLocale locale) {
        final BodyWeight bodyWeight = new BodyWeight();
        bodyWeight.setId(cursor.getLong(0));
        bodyWeight.setWeightKg(convertDatabaseToWeight(cursor.getInt(1)));
        bodyWeight.setBodyFatPercentage(convertDatabaseToBodyFat(cursor.getInt(2)));
        bodyWeight.setDate(convertDatabaseToDate(cursor.getLong(3)));
        // Column 4, written as a fixed -1, is not read. Columns 6 to 9 and 12 to 17 hold the extra
        // measurements.
        bodyWeight.setMusclePercentage(convertDatabaseToBodyFat(cursor.getInt(6)));
        bodyWeight.setWaterPercentage(convertDatabaseToBodyFat(cursor.getInt(7)));
        bodyWeight.setHipCm(convertDatabaseToWeight(cursor.getInt(8)));
        bodyWeight.setWaistCm(convertDatabaseToWeight(cursor.getInt(9)));
        bodyWeight.setChestCm(convertDatabaseToWeight(cursor.getInt(12)));
        bodyWeight.setUnderbustCm(convertDatabaseToWeight(cursor.getInt(13)));
        bodyWeight.setUpperArmCm(convertDatabaseToWeight(cursor.getInt(14)));
        bodyWeight.setThighCm(convertDatabaseToWeight(cursor.getInt(15)));
        bodyWeight.setKneeCm(convertDatabaseToWeight(cursor.getInt(16)));
        bodyWeight.setCalfCm(convertDatabaseToWeight(cursor.getInt(17)));
        final String comment = cursor.getString(5);
        // A null comment is read back as an empty string.
        if (comment == null) {
            bodyWeight.setComment("");
        } else {
            bodyWeight.setComment(comment);
        }
        SecondaryServerStatus uploadStatus = SecondaryServerStatus.getStatusForValue(cursor
                .getInt(10));
        // When the stored status or source value maps to null, NONE or UNKNOWN is used so the
        // object never holds null here.
        if (uploadStatus == null) {
            uploadStatus = SecondaryServerStatus.NONE;
        }
        bodyWeight.setSecondaryServerStatus(uploadStatus);
        SecondaryServerSource dataSource = SecondaryServerSource.getSourceForValue(cursor
                .getInt(11));
        if (dataSource == null) {
            dataSource = SecondaryServerSource.UNKNOWN;
        }
        bodyWeight.setSecondaryServerSource(dataSource);

        return bodyWeight;
    }

    @Override
    public ContentValues convertEntryToContentValues(final IIdProvider entry, final boolean updateId) {
        final BodyWeight bodyWeight = (BodyWeight) entry;

        final String[] columns = IBodyWeightTableProperties.DB_COLUMNS;
        final ContentValues values = new ContentValues();

        // The id goes into the values only when updateId is false.
        if (!updateId) {
            values.put(columns[0], bodyWeight.getId());
        }
        values.put(columns[1], convertWeightToDatabase(bodyWeight.getWeightKg()));
        values.put(columns[2], convertBodyFatToDatabase(bodyWeight.getBodyFatPercentage()));
        values.put(columns[3], convertDateToDatabase(bodyWeight.getDate()));
        values.put(columns[4], -1); // fixed value for this column
        values.put(columns[6], convertBodyFatToDatabase(bodyWeight.getMusclePercentage()));
        values.put(columns[7], convertBodyFatToDatabase(bodyWeight.getWaterPercentage()));
        values.put(columns[8], convertWeightToDatabase(bodyWeight.getHipCm()));
        values.put(columns[9], convertWeightToDatabase(bodyWeight.getWaistCm()));
        values.put(columns[10], bodyWeight.getSecondaryServerStatus().getValue());
        values.put(columns[11], bodyWeight.getSecondaryServerSource().getValue());
        values.put(columns[12], convertWeightToDatabase(bodyWeight.getChestCm()));
        values.put(columns[13], convertWeightToDatabase(bodyWeight.getUnderbustCm()));
        values.put(columns[14], convertWeightToDatabase(bodyWeight.getUpperArmCm()));
        values.put(columns[15], convertWeightToDatabase(bodyWeight.getThighCm()));
        values.put(columns[16], convertWeightToDatabase(bodyWeight.getKneeCm()));
        values.put(columns[17], convertWeightToDatabase(bodyWeight.getCalfCm()));
        final String comment = bodyWeight.getComment();
        // As when reading, a null comment becomes an empty string.
        if (comment == null) {
            values.put(columns[5], "");
        } else {
            values.put(columns[5], comment);
        }

        return values;
    }

    @Override
    public int getColumnNoAccentIndex(final AppLocale locale) {
        return getColumnSortIndex(locale);
    }

    @Override
    public int getColumnSortIndex(final AppLocale locale) {
        // Column 3 holds the date in seconds, so DESC lists the newest entries first.
        return 3;
    }

    @Override
    public String getSortOrder() {
        return "DESC";
    }

}
