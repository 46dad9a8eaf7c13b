/*
 * Creates and migrates the app's SQLite database file through Android's SQLiteOpenHelper
 * callbacks. A new file gets its schema from onCreate, which runs one CREATE statement per table
 * directly. An older file goes through onUpgrade, which passes the stored version to one helper
 * per table or table group. Each helper runs, top to bottom, every step whose threshold is above
 * that version: it creates tables, adds columns through addColumnToTable and rewrites rows read by
 * fixed cursor positions. Every SQL step catches and logs its own SQLException, so a failed step
 * is skipped and the rest still run, while a file newer than DATABASE_VERSION makes onDowngrade
 * throw.
 */
package org.calnenia.ccnf.common.io.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.calnenia.android.common.app.ObjectUtils;
import org.calnenia.android.common.database.DatabaseDowngradeException;
import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.io.data.DaySummaryValueIndices;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.PhoneticAlgorithm;
import org.calnenia.ccnf.common.io.data.UploadIds;
import org.calnenia.ccnf.common.io.database.tableproperties.DailyValueTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.FoodReplacementTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IBarcodeTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IBodyWeightTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IBrandTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.ICategoryTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IConsumptionTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IDaySummaryTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IEventTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IFavoriteTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IFoodTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IIngredientDataTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IJobActivityTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IListFavoriteTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IPhoneticCodeTablesProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IPortionTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IPrefsTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IRecipeDataTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.ISportTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.ISportsCategoryTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.ISportsFavoriteTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.ITrainingTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.InvalidOfflineLicenseTableProperties;
import org.calnenia.ccnf.common.io.database.util.DatabaseUtil;

import textutil.AccentRemover;

/**
 * Helper class for access to CCNF database.
 */
/* default */class CcnfDatabaseOpenHelper extends SQLiteOpenHelper {

    /* default */CcnfDatabaseOpenHelper(final Context context) {
        // The null argument leaves cursor creation to the framework's default factory. The
        // framework compares DATABASE_VERSION with the number stored in the file. It calls
        // onCreate for a new file, onUpgrade when the stored number is lower and onDowngrade when
        // it is higher. A new step guarded by oldVersion < 57 would run for any file being
        // upgraded, but a file already stamped 56 never reaches onUpgrade until this constant is
        // raised.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Adds a new column to an existing table.
     * 
     * @param sqLiteDatabase {@link SQLiteDatabase} to perform the query on.
     * @param tableName Table to add the column to.
     * @param columnName Name of the column to add.
     * @param columnType Type of the column to add.
     * @param defaultValue Default value for the new column.
     */
    private void addColumnToTable(final SQLiteDatabase sqLiteDatabase, final String tableName,
            final String columnName, final String columnType, final String defaultValue) {
        // Builds the statement by plain concatenation with no quoting or escaping, so every
        // argument is spliced in verbatim. For table foodentry, a column c, type VARCHAR and
        // defaultValue written as two quote characters, the result is ALTER TABLE foodentry ADD
        // COLUMN c VARCHAR DEFAULT ''; which gives an empty-string default. A text default
        // therefore has to carry its own quotes. The 50 passed to StringBuilder is only an initial
        // capacity, and longer statements grow the buffer.
        final String alterQuery = new StringBuilder(50).append("ALTER TABLE ").append(tableName)
                .append(" ADD COLUMN ").append(columnName).append(' ').append(columnType)
                .append(" DEFAULT ").append(defaultValue).append(';').toString();
        // SQLite fills the new column of every existing row with the default, so steps that run
        // later in the same upgrade can read that column from old rows. If the column already
        // exists, SQLite rejects the statement and execSQL throws SQLException. Every caller
        // catches and logs it, and any further addColumnToTable calls in the same try block are
        // skipped.
        sqLiteDatabase.execSQL(alterQuery);
    }

    /**
     * Barcode steps, run in ascending version order within one call. A file at version 20 skips
     * the table creation but still gets the steps for versions 33 and 55. The order matters,
     * because the step for 55 updates the column that the step for 33 adds, and both run when
     * upgrading from version 30.
     */
    private void onUpgradeBarcodes(final SQLiteDatabase db, final int oldVersion) {
        if (oldVersion < 19) {
            try {
                // Runs the same CREATE_TABLE constant that onCreate uses, so the new table takes
                // whatever columns that constant defines. If that already includes the upload food
                // id column, the ALTER TABLE step for version 33 throws on the duplicate, and its
                // catch only logs it.
                db.execSQL(IBarcodeTableProperties.CREATE_TABLE);
            } catch (SQLException e) {
                final String logTag = Util.cutLogTag(DATABASE_NAME);
                Log.e(logTag, "Unable to execute create database SQL command for table: barcodeentry", e);
            }
        }
        if (oldVersion < 33) {
            try {
                // UploadIds.NO_UPLOAD.toStringValue() supplies the DEFAULT text. Barcode rows that
                // existed before this step then read the no-upload id in the new column instead of
                // NULL.
                this.addColumnToTable(db, "barcodeentry", IBarcodeTableProperties.DB_COLUMNS[IBarcodeTableProperties.INDEX_UPLOAD_FOOD_ID], "INTEGER",
                        UploadIds.NO_UPLOAD.toStringValue());
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add column to table: barcodeentry", e);
            }
        }
        // When a file older than 33 is upgraded, this runs right after the column is added. The
        // rows then get the no-upload value a second time, this time as the long from getValue().
        if (oldVersion < 55) {
            final String columnName = IBarcodeTableProperties.DB_COLUMNS[IBarcodeTableProperties.INDEX_UPLOAD_FOOD_ID];
            final long defaultUploadId = UploadIds.NO_UPLOAD.getValue();
            try {
                // There is no WHERE clause, so every barcode row gets the no-upload long as its
                // upload food id. That includes rows written while the file was between versions
                // 33 and 54. The value is concatenated into the SQL rather than bound as an
                // argument.
                db.execSQL("UPDATE barcodeentry SET " + columnName + " = " + defaultUploadId + ";");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Cannot set default value for " + columnName + '.', e);
            }
        }
    }

    /**
     * Creates the brand table for files older than version 32 and does nothing else. Files at 32
     * or later are left as they are, and a failure is logged before onUpgrade moves on to the next
     * helper.
     */
    private void onUpgradeBrands(final SQLiteDatabase db, final int oldVersion) {
        if (oldVersion < 32) {
            try {
                db.execSQL(IBrandTableProperties.CREATE_TABLE);
            } catch (SQLException e) {
                final String logTag = Util.cutLogTag(DATABASE_NAME);
                Log.e(logTag, "Unable to execute create database SQL command for table: brandentry", e);
            }
        }
    }

    /**
     * Category steps in ascending version order. A file at version 29 runs only the step for 45,
     * while one at version 3 runs all of them, starting with the table creation. Every ADD COLUMN
     * step except the one for 29 has its own try block, so a column that already exists costs only
     * that step.
     */
    private void onUpgradeCategories(final SQLiteDatabase db, final int oldVersion) {
        if (oldVersion < 4) {
            try {
                db.execSQL(ICategoryTableProperties.CREATE_TABLE);
            } catch (SQLException e) {
                final String logTag = Util.cutLogTag(DATABASE_NAME);
                Log.e(logTag, "Unable to execute create database SQL command for table: categoryentry", e);
            }
        }
        if (oldVersion < 6) {
            try {
                // Rows present before this step read the text a in the German-name column, and
                // nothing later in the upgrade replaces it.
                this
                        .addColumnToTable(db, "categoryentry", ICategoryTableProperties.DB_COLUMNS[ICategoryTableProperties.INDEX_NAME_DE],
                                "VARCHAR", "a");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add column to table: categoryentry", e);
            }
        }
        if (oldVersion < 8) {
            try {
                this
                        .addColumnToTable(db, "categoryentry", ICategoryTableProperties.DB_COLUMNS[ICategoryTableProperties.INDEX_IMAGE_NAME],
                                "VARCHAR", "a");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add column to table: categoryentry", e);
            }
        }
        if (oldVersion < 21) {
            try {
                // The Spanish-name column defaults to es for rows that already exist.
                // onUpgradeSportsCategories adds a column of the same name to sportscategoryentry
                // at the same threshold of 21.
                this
                        .addColumnToTable(db, "categoryentry", ICategoryTableProperties.DB_COLUMNS[ICategoryTableProperties.INDEX_NAME_ES],
                                "VARCHAR", "es");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add column to table: categoryentry", e);
            }
        }
        if (oldVersion < 29) {
            try {
                this
                        .addColumnToTable(db, "categoryentry", ICategoryTableProperties.DB_COLUMNS[ICategoryTableProperties.INDEX_NAME_IT],
                                "VARCHAR", "it");
                // Shares its try block with the Italian column above. If that ALTER TABLE throws,
                // the French column is not attempted, and one log line records the failure.
                this
                        .addColumnToTable(db, "categoryentry", ICategoryTableProperties.DB_COLUMNS[ICategoryTableProperties.INDEX_NAME_FR],
                                "VARCHAR", "fr");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add column to table: categoryentry", e);
            }
        }
        if (oldVersion < 45) {
            try {
                // A one-character column defaulting to G. The sports category table gets a column
                // with the same name, type and default at the same threshold of 45, and the recipe
                // table gets one at 35.
                this
                        .addColumnToTable(db, "categoryentry", ICategoryTableProperties.DB_COLUMNS[ICategoryTableProperties.INDEX_AMOUNT_TYPE], "VARCHAR(1)",
                                "G");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add column to table: categoryentry", e);
            }
        }
    }

    /**
     * Consumption-table steps. The step for version 10 both adds the change-date column and
     * backfills it, so the backfill only sees rows from files older than 10. The other steps only
     * add columns, each in its own try block.
     */
    private void onUpgradeConsumptions(final SQLiteDatabase db, final int oldVersion) {
        if (oldVersion < 4) {
            try {
                db.execSQL(IConsumptionTableProperties.CREATE_TABLE);
            } catch (SQLException e) {
                final String logTag = Util.cutLogTag(DATABASE_NAME);
                Log.e(logTag, "Unable to execute create database SQL command for table: daycounterentry", e);
            }
        }
        if (oldVersion < 10) {
            try {
                // Adds the change-date column with -1 as default. This call sits inside the outer
                // try, so if the ALTER TABLE throws, the whole backfill below is skipped and the
                // outer catch logs it.
                this
                        .addColumnToTable(db, "daycounterentry", IConsumptionTableProperties.DB_COLUMNS[IConsumptionTableProperties.INDEX_CHANGE_DATE],
                                "INTEGER", "-1");
                // Rows are gathered into this list and written only after the cursor is closed. No
                // update therefore touches the table while the query that reads it is still open.
                final List<ContentValues> changedConsumptionEntries = new ArrayList<ContentValues>();
                Cursor consumptionCursor = null;
                try {
                    // A null column list returns every column in table order, and the fixed
                    // positions below depend on that order. The DESC sort on date has no effect on
                    // the outcome, because each row is later updated by its own id.
                    consumptionCursor = db.query("daycounterentry", null, null, null, null, null,
                            IConsumptionTableProperties.DB_COLUMNS[IConsumptionTableProperties.INDEX_DATE] + " DESC");
                    if (consumptionCursor != null) {
                        if (consumptionCursor.moveToFirst()) {
                            do {
                                final ContentValues consumptionEntry = new ContentValues();
                                // Reads by position: 0 as id, 1 as amount, 2 as food id and 3 as
                                // date. These four values and the change date are all that the
                                // update writes back. Any other column of the row keeps its stored
                                // value.
                                consumptionEntry.put(IConsumptionTableProperties.DB_COLUMNS[IConsumptionTableProperties.INDEX_ID],
                                        consumptionCursor.getLong(0));
                                consumptionEntry.put(IConsumptionTableProperties.DB_COLUMNS[IConsumptionTableProperties.INDEX_AMOUNT],
                                        consumptionCursor.getLong(1));
                                consumptionEntry.put(IConsumptionTableProperties.DB_COLUMNS[IConsumptionTableProperties.INDEX_FOOD_ID],
                                        consumptionCursor.getLong(2));
                                // Copies the date into both the date and the change-date column. A
                                // row whose date holds 1234 therefore goes from change date -1,
                                // the column default, to 1234.
                                final long internalDateAndDate = consumptionCursor.getLong(3);
                                consumptionEntry.put(IConsumptionTableProperties.DB_COLUMNS[IConsumptionTableProperties.INDEX_DATE], internalDateAndDate);
                                consumptionEntry.put(IConsumptionTableProperties.DB_COLUMNS[IConsumptionTableProperties.INDEX_CHANGE_DATE], internalDateAndDate);
                                changedConsumptionEntries.add(consumptionEntry);
                            } while (consumptionCursor.moveToNext());
                        }
                    }
                } catch (SQLException e) {
                    // A failed read is only logged. Entries already collected stay in the list and
                    // are still written below, so a failure part-way through the cursor leaves
                    // only part of the table backfilled.
                    Log.e(Util.cutLogTag(DATABASE_NAME), "Cannot get all consumption entries.", e);
                } finally {
                    // Closes the cursor whether the loop finished or threw, before any update
                    // begins.
                    if (consumptionCursor != null && !consumptionCursor.isClosed()) {
                        consumptionCursor.close();
                    }
                }
                // If the table is empty, or the read failed before the first row, there is nothing
                // to write and no transaction is opened.
                if (!changedConsumptionEntries.isEmpty()) {
                    try {
                        // Groups the updates in one transaction. If an update throws, the finally
                        // block calls endTransaction without the successful mark, so the batch is
                        // not committed. The exception then reaches the outer catch, which logs it
                        // as a failure to add the column.
                        db.beginTransaction();
                        for (final ContentValues changedConsumptionEntry : changedConsumptionEntries) {
                            final long id = changedConsumptionEntry.getAsLong(IConsumptionTableProperties.DB_COLUMNS[IConsumptionTableProperties.INDEX_ID]);
                            // The where clause is built as the id column, an equals sign and the
                            // long from getAsLong, for example id=42. Each ContentValues therefore
                            // updates the rows whose id equals the one it was read from.
                            db.update("daycounterentry", changedConsumptionEntry, IConsumptionTableProperties.DB_COLUMNS[IConsumptionTableProperties.INDEX_ID]
                                    + '=' + id, null);
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add column to table: daycounterentry", e);
            }
        }
        if (oldVersion < 24) {
            try {
                // External-id column with default 0. The training table gets an external-id column
                // at the same threshold of 24.
                this
                        .addColumnToTable(db, "daycounterentry", IConsumptionTableProperties.DB_COLUMNS[IConsumptionTableProperties.INDEX_EXTERNAL_ID],
                                "INTEGER",
                                "0");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add column to table: daycounterentry", e);
            }
        }
        if (oldVersion < 35) {
            try {
                // Every existing consumption row gets 1 in the new flag column.
                this
                        .addColumnToTable(db, "daycounterentry",
                                IConsumptionTableProperties.DB_COLUMNS[IConsumptionTableProperties.INDEX_IS_FOOD_FLAG],
                                "INTEGER", "1");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add columns to table: daycounterentry", e);
            }
        }
        if (oldVersion < 41) {
            try {
                // The comment column defaults to the empty string, written as two quote characters
                // so that the DEFAULT clause holds a SQL string literal.
                this
                        .addColumnToTable(db, "daycounterentry",
                                IConsumptionTableProperties.DB_COLUMNS[IConsumptionTableProperties.INDEX_COMMENT],
                                "VARCHAR", "''");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add column to table: daycounterentry", e);
            }
        }
    }

    /**
     * Creates the daily-value table for files older than 54, using the same statement from the
     * INSTANCE accessor that onCreate runs.
     */
    private void onUpgradeDailyValues(final SQLiteDatabase db, final int oldVersion) {
        if (oldVersion < 54) {
            try {
                db.execSQL(DailyValueTableProperties.INSTANCE.getCREATE_TABLE());
            } catch (SQLException e) {
                final String logTag = Util.cutLogTag(DATABASE_NAME);
                Log.e(logTag,
                        "Unable to execute create database SQL command for table: dailyvalueentry",
                        e);
            }
        }
    }

    /**
     * Day-summary steps. Columns are named through DaySummaryValueIndices, where each getIndex()
     * picks an entry of IDaySummaryTableProperties.DB_COLUMNS, so renumbering that enum changes
     * which name these statements add. Most nutrient columns default to -1000, and the step for
     * version 4 also uses 0 and -1.
     */
    private void onUpgradeDaySummaries(final SQLiteDatabase db, final int oldVersion) {
        if (oldVersion < 3) {
            try {
                db.execSQL(IDaySummaryTableProperties.CREATE_TABLE);
            } catch (SQLException e) {
                final String logTag = Util.cutLogTag(DATABASE_NAME);
                Log.e(logTag, "Unable to execute create database SQL command for table: statisticsentry", e);
            }
        }
        if (oldVersion < 4) {
            try {
                // Five columns share one try block, so if the first throws, none of the other four
                // are attempted. Defaults are 0 for the first, -1 for the second and -1000 for the
                // last three.
                this
                        .addColumnToTable(db, "statisticsentry",
                                IDaySummaryTableProperties.DB_COLUMNS[DaySummaryValueIndices.INDEX_ALKALI_ACID.getIndex()], "INTEGER", "0");
                this
                        .addColumnToTable(db, "statisticsentry", IDaySummaryTableProperties.DB_COLUMNS[DaySummaryValueIndices.INDEX_GLYX.getIndex()],
                                "INTEGER", "-1");
                this
                        .addColumnToTable(db, "statisticsentry", IDaySummaryTableProperties.DB_COLUMNS[DaySummaryValueIndices.INDEX_SFA.getIndex()],
                                "INTEGER", "-1000");
                this.addColumnToTable(db, "statisticsentry", IDaySummaryTableProperties.DB_COLUMNS[DaySummaryValueIndices.INDEX_MUFA.getIndex()],
                        "INTEGER", "-1000");
                this.addColumnToTable(db, "statisticsentry",
                        IDaySummaryTableProperties.DB_COLUMNS[DaySummaryValueIndices.INDEX_TRANS_FAT.getIndex()], "INTEGER", "-1000");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add columns to table: statisticsentry", e);
            }
        }
        if (oldVersion < 8) {
            try {
                // Three columns are added together for files older than 8, each with -1000. The
                // food table gets columns for the same enum constant names at the same threshold.
                this.addColumnToTable(db, "statisticsentry",
                        IDaySummaryTableProperties.DB_COLUMNS[DaySummaryValueIndices.INDEX_VITAMIN_B12.getIndex()], "INTEGER", "-1000");
                this.addColumnToTable(db, "statisticsentry",
                        IDaySummaryTableProperties.DB_COLUMNS[DaySummaryValueIndices.INDEX_VITAMIN_B3.getIndex()], "INTEGER", "-1000");
                this.addColumnToTable(db, "statisticsentry", IDaySummaryTableProperties.DB_COLUMNS[DaySummaryValueIndices.INDEX_ALCOHOL.getIndex()],
                        "INTEGER", "-1000");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add columns to table: statisticsentry", e);
            }
        }
        if (oldVersion < 20) {
            try {
                // Seven columns share one try block for files older than 20. If, for example, the
                // copper column already exists, that statement throws, and sulfur, manganese,
                // chlorine, fluorine and phosphor are not added in this call.
                this.addColumnToTable(db, "statisticsentry",
                        IDaySummaryTableProperties.DB_COLUMNS[DaySummaryValueIndices.INDEX_VITAMIN_D.getIndex()], "INTEGER", "-1000");
                this.addColumnToTable(db, "statisticsentry",
                        IDaySummaryTableProperties.DB_COLUMNS[DaySummaryValueIndices.INDEX_COPPER.getIndex()], "INTEGER", "-1000");
                this.addColumnToTable(db, "statisticsentry",
                        IDaySummaryTableProperties.DB_COLUMNS[DaySummaryValueIndices.INDEX_SULFUR.getIndex()], "INTEGER", "-1000");
                this.addColumnToTable(db, "statisticsentry",
                        IDaySummaryTableProperties.DB_COLUMNS[DaySummaryValueIndices.INDEX_MANGANESE.getIndex()], "INTEGER", "-1000");
                this.addColumnToTable(db, "statisticsentry", IDaySummaryTableProperties.DB_COLUMNS[DaySummaryValueIndices.INDEX_CHLORINE.getIndex()],
                        "INTEGER", "-1000");
                this.addColumnToTable(db, "statisticsentry", IDaySummaryTableProperties.DB_COLUMNS[DaySummaryValueIndices.INDEX_FLUORINE.getIndex()],
                        "INTEGER", "-1000");
                this.addColumnToTable(db, "statisticsentry", IDaySummaryTableProperties.DB_COLUMNS[DaySummaryValueIndices.INDEX_PHOSPHOR.getIndex()],
                        "INTEGER", "-1000");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add columns to table: statisticsentry", e);
            }
        }
        // The steps for 27, 29, 43 and 53 follow the same pattern: -1000 defaults, a logged
        // failure, and the later steps still run.
        if (oldVersion < 27) {
            try {
                this.addColumnToTable(db, "statisticsentry",
                        IDaySummaryTableProperties.DB_COLUMNS[DaySummaryValueIndices.INDEX_VITAMIN_K.getIndex()], "INTEGER", "-1000");
                this.addColumnToTable(db, "statisticsentry", IDaySummaryTableProperties.DB_COLUMNS[DaySummaryValueIndices.INDEX_FRUCTOSE.getIndex()],
                        "INTEGER", "-1000");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add columns to table: statisticsentry", e);
            }
        }
        if (oldVersion < 29) {
            try {
                this.addColumnToTable(db, "statisticsentry", IDaySummaryTableProperties.DB_COLUMNS[DaySummaryValueIndices.INDEX_STARCH.getIndex()],
                        "INTEGER", "-1000");
                this.addColumnToTable(db, "statisticsentry", IDaySummaryTableProperties.DB_COLUMNS[DaySummaryValueIndices.INDEX_VITAMIN_B5.getIndex()],
                        "INTEGER", "-1000");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add columns to table: statisticsentry", e);
            }
        }
        if (oldVersion < 43) {
            try {
                this.addColumnToTable(db, "statisticsentry", IDaySummaryTableProperties.DB_COLUMNS[DaySummaryValueIndices.INDEX_PURINE.getIndex()],
                        "INTEGER", "-1000");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add column to table: statisticsentry", e);
            }
        }
        // The oxalic-acid column matches the food-table step at the same threshold of 53, so both
        // tables gain it in the same upgrade.
        if (oldVersion < 53) {
            try {
                this.addColumnToTable(db, "statisticsentry",
                        IDaySummaryTableProperties.DB_COLUMNS[DaySummaryValueIndices.INDEX_OXALIC_ACID.getIndex()], "INTEGER", "-1000");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add column to table: statisticsentry", e);
            }
        }
    }

    /**
     * Creates the event table for files older than 37. There are no column steps for this table.
     */
    private void onUpgradeEvents(final SQLiteDatabase db, final int oldVersion) {
        if (oldVersion < 37) {
            try {
                db.execSQL(IEventTableProperties.CREATE_TABLE);
            } catch (SQLException e) {
                final String logTag = Util.cutLogTag(DATABASE_NAME);
                Log.e(logTag, "Unable to execute create database SQL command for table: evententry", e);
            }
        }
    }

    /**
     * Creates the favorite table for files older than 5. Nothing else in the upgrade changes it.
     */
    private void onUpgradeFavorites(final SQLiteDatabase db, final int oldVersion) {
        if (oldVersion < 5) {
            try {
                db.execSQL(IFavoriteTableProperties.CREATE_TABLE);
            } catch (SQLException e) {
                final String logTag = Util.cutLogTag(DATABASE_NAME);
                Log.e(logTag, "Unable to execute create database SQL command for table: favoriteentry", e);
            }
        }
    }

    /**
     * Creates the food replacement table for files older than 47, using the same statement from
     * the INSTANCE accessor that onCreate runs.
     */
    private void onUpgradeFoodReplacements(final SQLiteDatabase db, final int oldVersion) {
        if (oldVersion < 47) {
            try {
                db.execSQL(FoodReplacementTableProperties.INSTANCE.getCREATE_TABLE());
            } catch (SQLException e) {
                final String logTag = Util.cutLogTag(DATABASE_NAME);
                Log.e(logTag,
                        "Unable to execute create database SQL command for table: foodreplacement",
                        e);
            }
        }
    }

    /**
     * Food-table steps, the longest chain. Later steps read columns by fixed cursor position,
     * including columns added by earlier steps in this method, so the steps must stay in ascending
     * version order. The rewrite for version 29 reads position 52, the brand column added at 26.
     * The rewrite for 48 reads positions 59 to 64, added at 34 and 40. Upgrading from 46 runs only
     * the steps for 48, 53 and 55.
     */
    private void onUpgradeFoods(final SQLiteDatabase db, final int oldVersion) {
        if (oldVersion < 3) {
            try {
                db.execSQL(IFoodTableProperties.CREATE_TABLE);
            } catch (SQLException e) {
                final String logTag = Util.cutLogTag(DATABASE_NAME);
                Log.e(logTag, "Unable to execute create database SQL command for table: foodentry", e);
            }
        }
        if (oldVersion < 4) {
            try {
                // Five columns share one try block. The first two default to 0, and the three
                // nutrient columns, named through FoodValueIndices, default to -1000. A failure on
                // any of them stops the rest.
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ALKALI_ACID], "INTEGER", "0");
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_REVIEW], "INTEGER", "0");
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[FoodValueIndices.INDEX_SFA.getIndex()], "INTEGER", "-1000");
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[FoodValueIndices.INDEX_MUFA.getIndex()], "INTEGER", "-1000");
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[FoodValueIndices.INDEX_TRANS_FAT.getIndex()], "INTEGER", "-1000");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add columns to table: foodentry", e);
            }
        }
        if (oldVersion < 6) {
            try {
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_NAME_DE], "VARCHAR", "a");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add column to table: foodentry", e);
            }
        }
        if (oldVersion < 8) {
            try {
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[FoodValueIndices.INDEX_VITAMIN_B12.getIndex()], "INTEGER",
                        "-1000");
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[FoodValueIndices.INDEX_VITAMIN_B3.getIndex()], "INTEGER", "-1000");
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[FoodValueIndices.INDEX_ALCOHOL.getIndex()], "INTEGER", "-1000");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add columns to table: foodentry", e);
            }
        }
        if (oldVersion < 12) {
            try {
                // The second category id defaults to -1 and the exception flag to 0. The rewrites
                // for versions 29 and 48 read these columns back from positions 36 and 37.
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_CATEGORY_ID2], "INTEGER", "-1");
                this.addColumnToTable(db, "foodentry",
                        IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_WW_PRO_PLUS_EXCEPTION],
                        "INTEGER", "0");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add columns to table: foodentry", e);
            }
        }
        if (oldVersion < 17) {
            try {
                // The comment defaults to the empty string and the copied id to -1. Both rewrites
                // read the copied id from position 39.
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_COMMENT], "VARCHAR", "''");
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_COPIED_ID], "INTEGER", "-1");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add columns to table: foodentry", e);
            }
        }
        if (oldVersion < 18) {
            try {
                // Three columns for files older than 18: deleted with 0, storage timeout with -1,
                // and upload id with the UploadIds.NO_UPLOAD text. The rewrites read them back
                // from positions 40, 41 and 42.
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_DELETED], "INTEGER", "0");
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_STORAGE_TIMEOUT_DATE], "INTEGER", "-1");
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_UPLOAD_ID], "INTEGER",
                        UploadIds.NO_UPLOAD.toStringValue());
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add columns to table: foodentry", e);
            }
        }
        if (oldVersion < 20) {
            try {
                // Eight columns share one try block for files older than 20. The Spanish name has
                // the text default es, and the seven integer columns default to -1000. The rewrite
                // for version 48 reads the Spanish name from position 43.
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_NAME_ES], "VARCHAR", "es");
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[FoodValueIndices.INDEX_VITAMIN_D.getIndex()], "INTEGER", "-1000");
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_IS_VIRTUAL_FROM_RECIPE], "INTEGER", "-1000");
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[FoodValueIndices.INDEX_SULFUR.getIndex()], "INTEGER", "-1000");
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[FoodValueIndices.INDEX_MANGANESE.getIndex()], "INTEGER", "-1000");
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[FoodValueIndices.INDEX_CHLORINE.getIndex()], "INTEGER", "-1000");
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[FoodValueIndices.INDEX_FLUORINE.getIndex()], "INTEGER", "-1000");
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[FoodValueIndices.INDEX_PHOSPHOR.getIndex()], "INTEGER", "-1000");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add columns to table: foodentry", e);
            }
        }
        if (oldVersion < 22) {
            try {
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_WW_FLEX_EXCEPTION], "INTEGER", "0");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add columns to table: foodentry", e);
            }
        }
        if (oldVersion < 26) {
            try {
                // Brand column with an empty-string default. Both rewrites read it from position
                // 52 and write it back, with the empty string in place of null.
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_BRAND], "VARCHAR", "''");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add columns to table: foodentry", e);
            }
        }
        if (oldVersion < 27) {
            try {
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[FoodValueIndices.INDEX_VITAMIN_K.getIndex()], "INTEGER", "-1000");
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[FoodValueIndices.INDEX_FRUCTOSE.getIndex()], "INTEGER", "-1000");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add columns to table: foodentry", e);
            }
        }
        if (oldVersion < 29) {
            try {
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[FoodValueIndices.INDEX_STARCH.getIndex()], "INTEGER", "-1000");
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[FoodValueIndices.INDEX_VITAMIN_B5.getIndex()], "INTEGER", "-1000");
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_NAME_IT], "VARCHAR", "it");
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_NAME_FR], "VARCHAR", "fr");
                // The rewrite for version 29 runs only if all four ALTER TABLE statements above
                // succeeded, because a throw jumps to the outer catch. Each selected row is read
                // into a ContentValues and written back by id, and the English name is spread into
                // the new language columns.
                final List<ContentValues> changedFoodEntries = new ArrayList<ContentValues>();
                Cursor userDefinedFoodCursor = null;
                try {
                    // Selects rows whose id is above 100000 and below 300001, that is 100001 to
                    // 300000 inclusive. Rows outside that range keep the column defaults it and fr
                    // in the new name columns.
                    final String extraUserDefinedFoodSelection = IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID] + " > 100000 AND "
                            + IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID] + " < 300001";
                    // Ordering by English name has no effect on the result, because every row is
                    // updated by its own id.
                    final String extraUserDefinedFoodOrderBy = IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_NAME_EN] + " ASC";
                    userDefinedFoodCursor = db.query("foodentry", null, extraUserDefinedFoodSelection, null, null, null, extraUserDefinedFoodOrderBy);
                    if (userDefinedFoodCursor != null) {
                        if (userDefinedFoodCursor.moveToFirst()) {
                            do {
                                final ContentValues foodEntry = new ContentValues();
                                // Positions are fixed: 0 id, 1 category, 36 second category, 51
                                // and 37 exception flags, 39 copied id, 2 English name, 3 amount
                                // type, 27 and 28, 38 comment source, 52 brand, then 40 to 42. The
                                // table's column order at this point must match these positions
                                // for the right values to be copied.
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID], userDefinedFoodCursor.getLong(0));
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_CATEGORY_ID], userDefinedFoodCursor.getLong(1));
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_CATEGORY_ID2],
                                        userDefinedFoodCursor.getLong(36));
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_WW_FLEX_EXCEPTION],
                                        userDefinedFoodCursor.getLong(51));
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_WW_PRO_PLUS_EXCEPTION],
                                        userDefinedFoodCursor.getLong(37));
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_COPIED_ID],
                                        userDefinedFoodCursor.getLong(39));
                                // copy the single user defined name into all name columns
                                final String englishUserDefinedFoodName = userDefinedFoodCursor.getString(2);
                                // ContentValues keeps a null name as null, so a row with no
                                // English name gets NULL in all five language columns, including
                                // the German and Spanish ones it had before.
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_NAME_EN], englishUserDefinedFoodName);
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_NAME_DE], englishUserDefinedFoodName);
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_NAME_ES], englishUserDefinedFoodName);
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_NAME_IT], englishUserDefinedFoodName);
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_NAME_FR], englishUserDefinedFoodName);
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_AMOUNT_TYPE],
                                        userDefinedFoodCursor.getString(3));
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ALKALI_ACID],
                                        userDefinedFoodCursor.getInt(27));
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_REVIEW],
                                        userDefinedFoodCursor.getInt(28));
                                // Position 38 is read into a variable named eanUserDefinedFood and
                                // written to the comment column. The empty string is given to
                                // firstNonNull as the fallback for a null read.
                                final String eanUserDefinedFood = userDefinedFoodCursor.getString(38);
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_COMMENT], ObjectUtils.firstNonNull(eanUserDefinedFood, ""));
                                final String brandUserDefinedFood = userDefinedFoodCursor.getString(52);
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_BRAND], ObjectUtils.firstNonNull(brandUserDefinedFood, ""));
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_DELETED],
                                        userDefinedFoodCursor.getInt(40));
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_STORAGE_TIMEOUT_DATE],
                                        userDefinedFoodCursor.getLong(41));
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_UPLOAD_ID],
                                        userDefinedFoodCursor.getLong(42));
                                // Copies every FoodValueIndices value whose index is below the
                                // cursor's column count, using that number both as the cursor
                                // position and as the DB_COLUMNS index. With 60 columns, an index
                                // of 59 is copied and an index of 60 is skipped, so enum entries
                                // beyond the table's width are ignored.
                                final int mainColumnCount = userDefinedFoodCursor.getColumnCount();
                                for (final FoodValueIndices currentFoodValueIndex : FoodValueIndices.values()) {
                                    final int currentFoodValueIndexInt = currentFoodValueIndex.getIndex();
                                    if (currentFoodValueIndexInt < mainColumnCount) {
                                        foodEntry.put(IFoodTableProperties.DB_COLUMNS[currentFoodValueIndexInt], userDefinedFoodCursor.getLong(currentFoodValueIndexInt));
                                    }
                                }
                                changedFoodEntries.add(foodEntry);
                            } while (userDefinedFoodCursor.moveToNext());
                        }
                    }
                } catch (SQLException e) {
                    Log.e(Util.cutLogTag(DATABASE_NAME), "Cannot get all user defined food entries.", e);
                } finally {
                    if (userDefinedFoodCursor != null && !userDefinedFoodCursor.isClosed()) {
                        userDefinedFoodCursor.close();
                    }
                }
                // Same commit pattern as the consumption backfill. The batch is written in one
                // transaction keyed by id, and an update that throws leaves the batch uncommitted
                // and is logged by the outer catch.
                if (!changedFoodEntries.isEmpty()) {
                    try {
                        db.beginTransaction();
                        for (final ContentValues changedFoodEntry : changedFoodEntries) {
                            final long id = changedFoodEntry.getAsLong(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID]);
                            db.update("foodentry", changedFoodEntry, IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID]
                                    + '=' + id, null);
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add columns to table: foodentry", e);
            }
        }
        if (oldVersion < 34) {
            try {
                // Four flag columns default to 0. The rewrite for version 48 reads them from
                // positions 59 to 62.
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_VEGETARIAN_VEGAN], "INTEGER", "0");
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_LACTOSE_FREE], "INTEGER", "0");
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_GLUTEN_FREE], "INTEGER", "0");
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_NATURAL_PRODUCT], "INTEGER", "0");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add columns to table: foodentry", e);
            }
        }
        if (oldVersion < 40) {
            try {
                // Creation and change dates default to 0. The rewrite for version 48 reads them
                // back at positions 63 and 64.
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_CREATION_DATE], "INTEGER", "0");
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_CHANGE_DATE], "INTEGER", "0");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add columns to table: foodentry", e);
            }
        }
        if (oldVersion < 43) {
            try {
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[FoodValueIndices.INDEX_PURINE.getIndex()], "INTEGER", "-1000");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add column to table: foodentry", e);
            }
        }
        if (oldVersion < 48) {
            try {
                // Six no-accent columns, five for names and one for the brand, all defaulting to
                // the empty string. The rewrite below fills them for the selected rows, and every
                // other row keeps the empty string.
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_NAME_NO_ACCENT_EN], "VARCHAR", "''");
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_NAME_NO_ACCENT_DE], "VARCHAR", "''");
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_NAME_NO_ACCENT_ES], "VARCHAR", "''");
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_NAME_NO_ACCENT_FR], "VARCHAR", "''");
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_NAME_NO_ACCENT_IT], "VARCHAR", "''");
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_BRAND_NO_ACCENT], "VARCHAR", "''");
                final List<ContentValues> changedFoodEntries = new ArrayList<ContentValues>();
                Cursor userDefinedFoodCursor = null;
                try {
                    final String extraUserDefinedFoodSelection = IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID] + " > 100000 AND "
                            + IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID] + " < 300001";
                    // Uses the same id range as the rewrite for version 29, this time ordered by
                    // id. The order still has no effect on the result.
                    final String extraUserDefinedFoodOrderBy = IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID] + " ASC";
                    userDefinedFoodCursor = db.query("foodentry", null, extraUserDefinedFoodSelection, null, null, null, extraUserDefinedFoodOrderBy);
                    if (userDefinedFoodCursor != null) {
                        if (userDefinedFoodCursor.moveToFirst()) {
                            do {
                                final ContentValues foodEntry = new ContentValues();
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID], userDefinedFoodCursor.getLong(0));
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_CATEGORY_ID], userDefinedFoodCursor.getLong(1));
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_CATEGORY_ID2],
                                        userDefinedFoodCursor.getLong(36));
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_WW_FLEX_EXCEPTION],
                                        userDefinedFoodCursor.getLong(51));
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_WW_PRO_PLUS_EXCEPTION],
                                        userDefinedFoodCursor.getLong(37));
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_COPIED_ID],
                                        userDefinedFoodCursor.getLong(39));
                                // Unlike the rewrite for version 29, each language keeps its own
                                // name, read from positions 2, 32, 43, 57 and 58. The no-accent
                                // columns below are derived from these same positions.
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_NAME_EN],
                                        userDefinedFoodCursor.getString(2));
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_NAME_DE],
                                        userDefinedFoodCursor.getString(32));
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_NAME_ES],
                                        userDefinedFoodCursor.getString(43));
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_NAME_IT],
                                        userDefinedFoodCursor.getString(57));
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_NAME_FR],
                                        userDefinedFoodCursor.getString(58));
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_AMOUNT_TYPE],
                                        userDefinedFoodCursor.getString(3));
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ALKALI_ACID],
                                        userDefinedFoodCursor.getInt(27));
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_REVIEW],
                                        userDefinedFoodCursor.getInt(28));
                                final String eanUserDefinedFood = userDefinedFoodCursor.getString(38);
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_COMMENT], ObjectUtils.firstNonNull(eanUserDefinedFood, ""));
                                final String brandUserDefinedFood = userDefinedFoodCursor.getString(52);
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_BRAND], ObjectUtils.firstNonNull(brandUserDefinedFood, ""));
                                // lower case names without brand and accents, used for searching
                                String foodName = userDefinedFoodCursor.getString(2);
                                // String.toLowerCase on a null reference would throw
                                // NullPointerException, so a null name becomes the empty string
                                // first. The same guard is repeated for each language.
                                if (foodName == null) {
                                    foodName = "";
                                }
                                // DatabaseUtil.extractNameFromNameAndBrand receives the brand
                                // exactly as read from position 52, null included. Only the name
                                // has been guarded against null.
                                final String nameWithoutBrand = DatabaseUtil.extractNameFromNameAndBrand(foodName, brandUserDefinedFood);
                                // The default locale for the display category is looked up once
                                // per row and reused for all five names and the brand.
                                final Locale locale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_NAME_NO_ACCENT_EN], AccentRemover.removeAccents(nameWithoutBrand.toLowerCase(locale)));
                                foodName = userDefinedFoodCursor.getString(32);
                                if (foodName == null) {
                                    foodName = "";
                                }
                                // German, Spanish, Italian and French follow the same three steps,
                                // each from its own cursor position and with the same brand.
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_NAME_NO_ACCENT_DE], AccentRemover.removeAccents(DatabaseUtil
                                        .extractNameFromNameAndBrand(foodName, brandUserDefinedFood).toLowerCase(locale)));
                                foodName = userDefinedFoodCursor.getString(43);
                                if (foodName == null) {
                                    foodName = "";
                                }
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_NAME_NO_ACCENT_ES], AccentRemover.removeAccents(DatabaseUtil
                                        .extractNameFromNameAndBrand(foodName, brandUserDefinedFood).toLowerCase(locale)));
                                foodName = userDefinedFoodCursor.getString(57);
                                if (foodName == null) {
                                    foodName = "";
                                }
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_NAME_NO_ACCENT_IT], AccentRemover.removeAccents(DatabaseUtil
                                        .extractNameFromNameAndBrand(foodName, brandUserDefinedFood).toLowerCase(locale)));
                                foodName = userDefinedFoodCursor.getString(58);
                                if (foodName == null) {
                                    foodName = "";
                                }
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_NAME_NO_ACCENT_FR], AccentRemover.removeAccents(DatabaseUtil
                                        .extractNameFromNameAndBrand(foodName, brandUserDefinedFood).toLowerCase(locale)));
                                // The brand is only lowercased and has its accents removed, with
                                // no name extraction. A null brand stores the empty string.
                                final String brandNoAccentUserDefinedFood;
                                if (brandUserDefinedFood != null) {
                                    brandNoAccentUserDefinedFood = AccentRemover.removeAccents(brandUserDefinedFood.toLowerCase(locale));
                                } else {
                                    brandNoAccentUserDefinedFood = "";
                                }
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_BRAND_NO_ACCENT], brandNoAccentUserDefinedFood);
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_DELETED],
                                        userDefinedFoodCursor.getInt(40));
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_STORAGE_TIMEOUT_DATE],
                                        userDefinedFoodCursor.getLong(41));
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_UPLOAD_ID],
                                        userDefinedFoodCursor.getLong(42));
                                // Positions 59 to 62 are the four flags added at version 34, and
                                // positions 63 and 64 are the dates added at 40. Unlike the
                                // rewrite for version 29, this one writes them back as well.
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_VEGETARIAN_VEGAN],
                                        userDefinedFoodCursor.getInt(59));
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_LACTOSE_FREE],
                                        userDefinedFoodCursor.getInt(60));
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_GLUTEN_FREE],
                                        userDefinedFoodCursor.getInt(61));
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_NATURAL_PRODUCT],
                                        userDefinedFoodCursor.getInt(62));
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_CREATION_DATE],
                                        userDefinedFoodCursor.getLong(63));
                                foodEntry.put(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_CHANGE_DATE],
                                        userDefinedFoodCursor.getLong(64));
                                // Repeats the nutrient copy from the rewrite for version 29, again
                                // limited to indices below the cursor's column count.
                                final int mainColumnCount = userDefinedFoodCursor.getColumnCount();
                                for (final FoodValueIndices currentFoodValueIndex : FoodValueIndices.values()) {
                                    final int currentFoodValueIndexInt = currentFoodValueIndex.getIndex();
                                    if (currentFoodValueIndexInt < mainColumnCount) {
                                        foodEntry.put(IFoodTableProperties.DB_COLUMNS[currentFoodValueIndexInt], userDefinedFoodCursor.getLong(currentFoodValueIndexInt));
                                    }
                                }
                                changedFoodEntries.add(foodEntry);
                            } while (userDefinedFoodCursor.moveToNext());
                        }
                    }
                } catch (SQLException e) {
                    Log.e(Util.cutLogTag(DATABASE_NAME), "Cannot get all user defined food entries.", e);
                } finally {
                    if (userDefinedFoodCursor != null && !userDefinedFoodCursor.isClosed()) {
                        userDefinedFoodCursor.close();
                    }
                }
                // Written in one transaction per batch, as in the earlier rewrites, and an update
                // that throws is logged by the outer catch.
                if (!changedFoodEntries.isEmpty()) {
                    try {
                        db.beginTransaction();
                        for (final ContentValues changedFoodEntry : changedFoodEntries) {
                            final long id = changedFoodEntry.getAsLong(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID]);
                            db.update("foodentry", changedFoodEntry, IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID]
                                    + '=' + id, null);
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add columns to table: foodentry", e);
            }
        }
        if (oldVersion < 53) {
            try {
                this.addColumnToTable(db, "foodentry", IFoodTableProperties.DB_COLUMNS[FoodValueIndices.INDEX_OXALIC_ACID.getIndex()], "INTEGER", "-1000");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add column to table: foodentry", e);
            }
        }
        // Sets every food row's upload id to the long from UploadIds.NO_UPLOAD.getValue(), with no
        // WHERE clause. The barcode table gets the same reset at the same threshold of 55.
        if (oldVersion < 55) {
            final String columnName = IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_UPLOAD_ID];
            final long defaultUploadId = UploadIds.NO_UPLOAD.getValue();
            try {
                db.execSQL("UPDATE foodentry SET " + columnName + " = " + defaultUploadId + ";");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Cannot set default value for " + columnName + '.', e);
            }
        }
    }

    /**
     * Ingredient-data steps: table creation for files older than 11, then three single-column
     * additions. Each addition has its own try block, so one failure does not block the others.
     */
    private void onUpgradeIngredientData(final SQLiteDatabase db, final int oldVersion) {
        if (oldVersion < 11) {
            try {
                db.execSQL(IIngredientDataTableProperties.CREATE_TABLE);
            } catch (SQLException e) {
                final String logTag = Util.cutLogTag(DATABASE_NAME);
                Log.e(logTag, "Unable to execute create database SQL command for table: ingredientdata", e);
            }
        }
        if (oldVersion < 28) {
            try {
                // External-id column defaulting to 0 at version 28, the same threshold at which
                // the recipe table gains its name and portion columns.
                this.addColumnToTable(db, "ingredientdata",
                        IIngredientDataTableProperties.DB_COLUMNS[IIngredientDataTableProperties.INDEX_EXTERNAL_ID], "INTEGER", "0");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add columns to table: ingredientdata", e);
            }
        }
        if (oldVersion < 44) {
            try {
                this.addColumnToTable(db, "ingredientdata",
                        IIngredientDataTableProperties.DB_COLUMNS[IIngredientDataTableProperties.INDEX_COMMENT], "VARCHAR", "''");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add columns to table: ingredientdata", e);
            }
        }
        if (oldVersion < 50) {
            try {
                // The virtual-food flag defaults to 0 for ingredients already stored.
                this.addColumnToTable(db, "ingredientdata", IIngredientDataTableProperties.DB_COLUMNS[IIngredientDataTableProperties.INDEX_IS_VIRTUAL_FOOD],
                        "INTEGER", "0");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add columns to table: ingredientdata", e);
            }
        }
    }

    /**
     * License-table steps: creation at version 51 and one added column at 56, the current
     * DATABASE_VERSION. A file at version 50 runs both steps, creation first.
     */
    private void onUpgradeInvalidOfflineLicenses(final SQLiteDatabase db, final int oldVersion) {
        if (oldVersion < 51) {
            try {
                db.execSQL(InvalidOfflineLicenseTableProperties.INSTANCE.getCREATE_TABLE());
            } catch (SQLException e) {
                final String logTag = Util.cutLogTag(DATABASE_NAME);
                Log.e(logTag,
                        "Unable to execute create database SQL command for table: invalidofflinelicenseentry",
                        e);
            }
        }
        if (oldVersion < 56) {
            try {
                // Names the new column by position 2 of getDB_COLUMNS(), its third entry, with the
                // empty string as default.
                this.addColumnToTable(db, "invalidofflinelicenseentry",
                        InvalidOfflineLicenseTableProperties.INSTANCE.getDB_COLUMNS()[2],
                        "VARCHAR", "''");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add column to table: invalidofflinelicenseentry", e);
            }
        }
    }

    /**
     * Job-activity steps: table creation for files older than 16, then the mood and comment
     * columns together at 39.
     */
    private void onUpgradeJobActivities(final SQLiteDatabase db, final int oldVersion) {
        if (oldVersion < 16) {
            try {
                db.execSQL(IJobActivityTableProperties.CREATE_TABLE);
            } catch (SQLException e) {
                final String logTag = Util.cutLogTag(DATABASE_NAME);
                Log.e(logTag, "Unable to execute create database SQL command for table: jobactivityentry", e);
            }
        }
        if (oldVersion < 39) {
            try {
                // The mood id defaults to -1 and the comment to the empty string. If the mood
                // column throws, the comment column is not added.
                this.addColumnToTable(db, "jobactivityentry", IJobActivityTableProperties.DB_COLUMNS[IJobActivityTableProperties.INDEX_MOOD_ID],
                        "INTEGER", "-1");
                this.addColumnToTable(db, "jobactivityentry", IJobActivityTableProperties.DB_COLUMNS[IJobActivityTableProperties.INDEX_COMMENT], "VARCHAR",
                        "''");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add column to table: jobactivityentry", e);
            }
        }
    }

    /**
     * Creates the list favorite table for files older than 36. No other step touches it.
     */
    private void onUpgradeListFavorites(final SQLiteDatabase db, final int oldVersion) {
        if (oldVersion < 36) {
            try {
                db.execSQL(IListFavoriteTableProperties.CREATE_TABLE);
            } catch (SQLException e) {
                final String logTag = Util.cutLogTag(DATABASE_NAME);
                Log.e(logTag, "Unable to execute create database SQL command for table: listfavoriteentry", e);
            }
        }
    }

    /**
     * Phonetic-code tables come in pairs, one for foods and one for sports, for each
     * PhoneticAlgorithm value, created at versions 14 and 15. These loops run only for files older
     * than those versions. A value added to the enum later therefore gets tables only through
     * onCreate or a new step with a higher threshold.
     */
    private void onUpgradePhoneticCodes(final SQLiteDatabase db, final int oldVersion) {
        if (oldVersion < 14) {
            // create foods tables for phonetic codes
            for (final PhoneticAlgorithm phoneticAlgorithm : PhoneticAlgorithm.values()) {
                // The name comes from the enum value, and the statement is CREATE TABLE, then that
                // name, then the shared CREATE_TABLE_SUFFIX, so all these tables share one layout.
                final String tableName = phoneticAlgorithm.getDatabaseTableNameFoods();
                try {
                    db.execSQL("CREATE TABLE " + tableName + IPhoneticCodeTablesProperties.CREATE_TABLE_SUFFIX);
                } catch (SQLException e) {
                    Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to execute create database SQL command for table: " + tableName, e);
                }
            }
        }
        if (oldVersion < 15) {
            // create sports tables for phonetic codes
            for (final PhoneticAlgorithm phoneticAlgorithm : PhoneticAlgorithm.values()) {
                // Each table has its own try block, so a failure for one algorithm is logged with
                // that table's name and the loop continues with the next value.
                final String tableName = phoneticAlgorithm.getDatabaseTableNameSports();
                try {
                    db.execSQL("CREATE TABLE " + tableName + IPhoneticCodeTablesProperties.CREATE_TABLE_SUFFIX);
                } catch (SQLException e) {
                    Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to execute create database SQL command for table: " + tableName, e);
                }
            }
        }
    }

    /**
     * Portion steps: creation at version 8, the read-only flag at 12 and the external id at 25,
     * each in its own try block.
     */
    private void onUpgradePortions(final SQLiteDatabase db, final int oldVersion) {
        if (oldVersion < 8) {
            try {
                db.execSQL(IPortionTableProperties.CREATE_TABLE);
            } catch (SQLException e) {
                final String logTag = Util.cutLogTag(DATABASE_NAME);
                Log.e(logTag, "Unable to execute create database SQL command for table: portionentry", e);
            }
        }
        if (oldVersion < 12) {
            try {
                // Portions stored before version 12 get 0 in the read-only column.
                this.addColumnToTable(db, "portionentry", IPortionTableProperties.DB_COLUMNS[IPortionTableProperties.INDEX_READ_ONLY], "INTEGER", "0");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add columns to table: portionentry", e);
            }
        }
        if (oldVersion < 25) {
            try {
                this.addColumnToTable(db, "portionentry", IPortionTableProperties.DB_COLUMNS[IPortionTableProperties.INDEX_EXTERNAL_ID],
                        "INTEGER", "0");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add columns to table: portionentry", e);
            }
        }
    }

    /**
     * Creates the prefs table for files older than 38 and makes no other change.
     */
    private void onUpgradePreferences(final SQLiteDatabase db, final int oldVersion) {
        if (oldVersion < 38) {
            try {
                db.execSQL(IPrefsTableProperties.CREATE_TABLE);
            } catch (SQLException e) {
                final String logTag = Util.cutLogTag(DATABASE_NAME);
                Log.e(logTag, "Unable to execute create database SQL command for table: prefsentry", e);
            }
        }
    }

    /**
     * Recipe-data steps. The rewrite for version 52 reads positions 0 to 7 in a fixed order. These
     * cover the name and portions added at 28, the amount type and comment at 35, the private flag
     * at 42 and the copied id at 49, so those steps must run first.
     */
    private void onUpgradeRecipeData(final SQLiteDatabase db, final int oldVersion) {
        if (oldVersion < 11) {
            try {
                db.execSQL(IRecipeDataTableProperties.CREATE_TABLE);
            } catch (SQLException e) {
                final String logTag = Util.cutLogTag(DATABASE_NAME);
                Log.e(logTag, "Unable to execute create database SQL command for table: recipedata", e);
            }
        }
        if (oldVersion < 28) {
            try {
                // The name defaults to the empty string and the portion count to 0. If the name
                // column throws, the count column is skipped.
                this.addColumnToTable(db, "recipedata", IRecipeDataTableProperties.DB_COLUMNS[IRecipeDataTableProperties.INDEX_NAME],
                        "VARCHAR", "''");
                this.addColumnToTable(db, "recipedata", IRecipeDataTableProperties.DB_COLUMNS[IRecipeDataTableProperties.INDEX_NUM_PORTIONS], "INTEGER", "0");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add columns to table: recipedata", e);
            }
        }
        // The first column is VARCHAR(1) with default "G", matching the category tables. If it
        // throws, the comment column is not added either.
        if (oldVersion < 35) {
            try {
                this.addColumnToTable(db, "recipedata", IRecipeDataTableProperties.DB_COLUMNS[IRecipeDataTableProperties.INDEX_AMOUNT_TYPE], "VARCHAR(1)", "G");
                this.addColumnToTable(db, "recipedata",
                        IRecipeDataTableProperties.DB_COLUMNS[IRecipeDataTableProperties.INDEX_COMMENT], "VARCHAR", "''");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add columns to table: recipedata", e);
            }
        }
        if (oldVersion < 42) {
            try {
                // Every existing recipe gets 1 in the private-flag column.
                this.addColumnToTable(db, "recipedata", IRecipeDataTableProperties.DB_COLUMNS[IRecipeDataTableProperties.INDEX_PRIVATE], "INTEGER", "1");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add columns to table: recipedata", e);
            }
        }
        if (oldVersion < 49) {
            try {
                // The copied-from-public-recipe id defaults to -1 for existing rows.
                this.addColumnToTable(db, "recipedata", IRecipeDataTableProperties.DB_COLUMNS[IRecipeDataTableProperties.INDEX_COPIED_FROM_PUBLIC_RECIPE_ID],
                        "INTEGER", "-1");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add columns to table: recipedata", e);
            }
        }
        if (oldVersion < 52) {
            try {
                // Adds the no-accent name column. If this throws, the outer catch skips the whole
                // backfill below.
                this.addColumnToTable(db, "recipedata", IRecipeDataTableProperties.DB_COLUMNS[IRecipeDataTableProperties.INDEX_NAME_NO_ACCENT],
                        "VARCHAR", "''");
                // Looked up once before the loop, so every recipe name is lowercased with the same
                // display locale. The food and sport rewrites fetch the locale inside their loops
                // instead.
                final Locale curLocale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
                final List<ContentValues> changedRecipeEntries = new ArrayList<ContentValues>();
                Cursor recipeCursor = null;
                try {
                    // Reads every recipe row, not an id range, ordered by food id. The order does
                    // not affect the result, because each update targets one food id.
                    recipeCursor = db.query("recipedata", null, null, null, null, null, IRecipeDataTableProperties.DB_COLUMNS[IRecipeDataTableProperties.INDEX_FOOD_ID]
                            + " ASC");
                    if (recipeCursor != null) {
                        if (recipeCursor.moveToFirst()) {
                            do {
                                // Fixed positions 0 to 7: food id, water reduction, name, portion
                                // count, amount type, comment, private flag and copied id.
                                // Position 8, the column just added, is not read.
                                final long id = recipeCursor.getLong(0);
                                final long waterReduction = recipeCursor.getLong(1);
                                final String name = recipeCursor.getString(2);
                                final int numPortions = recipeCursor.getInt(3);
                                final String amountType = recipeCursor.getString(4);
                                final String comment = recipeCursor.getString(5);
                                final int privateFlag = recipeCursor.getInt(6);
                                final long copiedFromPublicRecipeId = recipeCursor.getLong(7);
                                final String nameNoAccent;
                                // A null name stores "" both as the name and in column 8. A null
                                // comment stores "", while the amount type is written back as read, null
                                // included.
                                if (name != null) {
                                    // Lowercased with the display locale, stripped of accents,
                                    // then passed to DatabaseUtil.cutStringLength with 240 as the
                                    // limit.
                                    nameNoAccent = DatabaseUtil.cutStringLength(AccentRemover.removeAccents(name.toLowerCase(curLocale)), 240);
                                } else {
                                    nameNoAccent = "";
                                }
                                final ContentValues recipeEntry = new ContentValues();
                                recipeEntry.put(IRecipeDataTableProperties.DB_COLUMNS[IRecipeDataTableProperties.INDEX_FOOD_ID], id);
                                recipeEntry.put(IRecipeDataTableProperties.DB_COLUMNS[IRecipeDataTableProperties.INDEX_WATER_REDUCTION], waterReduction);
                                recipeEntry.put(IRecipeDataTableProperties.DB_COLUMNS[IRecipeDataTableProperties.INDEX_NAME],
                                        (name != null) ? name : "");
                                recipeEntry.put(IRecipeDataTableProperties.DB_COLUMNS[IRecipeDataTableProperties.INDEX_NUM_PORTIONS], numPortions);
                                // The update rewrites the eight columns read above with their own
                                // values and adds the new no-accent name.
                                recipeEntry.put(IRecipeDataTableProperties.DB_COLUMNS[IRecipeDataTableProperties.INDEX_AMOUNT_TYPE], amountType);
                                recipeEntry.put(IRecipeDataTableProperties.DB_COLUMNS[IRecipeDataTableProperties.INDEX_COMMENT],
                                        (comment != null) ? comment : "");
                                recipeEntry.put(IRecipeDataTableProperties.DB_COLUMNS[IRecipeDataTableProperties.INDEX_PRIVATE], privateFlag);
                                recipeEntry.put(IRecipeDataTableProperties.DB_COLUMNS[IRecipeDataTableProperties.INDEX_COPIED_FROM_PUBLIC_RECIPE_ID],
                                        copiedFromPublicRecipeId);
                                recipeEntry.put(IRecipeDataTableProperties.DB_COLUMNS[IRecipeDataTableProperties.INDEX_NAME_NO_ACCENT],
                                        nameNoAccent);
                                changedRecipeEntries.add(recipeEntry);
                            } while (recipeCursor.moveToNext());
                        }
                    }
                } catch (SQLException e) {
                    Log.e(Util.cutLogTag(DATABASE_NAME), "Cannot get all recipe data entries.", e);
                } finally {
                    if (recipeCursor != null && !recipeCursor.isClosed()) {
                        recipeCursor.close();
                    }
                }
                // Same batch commit as the other rewrites, keyed by the food id column rather than
                // a separate id.
                if (!changedRecipeEntries.isEmpty()) {
                    try {
                        db.beginTransaction();
                        for (final ContentValues changedRecipeEntry : changedRecipeEntries) {
                            final long id = changedRecipeEntry.getAsLong(IRecipeDataTableProperties.DB_COLUMNS[IRecipeDataTableProperties.INDEX_FOOD_ID]);
                            db.update("recipedata", changedRecipeEntry, IRecipeDataTableProperties.DB_COLUMNS[IRecipeDataTableProperties.INDEX_FOOD_ID]
                                    + '=' + id, null);
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add column to table: recipedata", e);
            }
        }
    }

    /**
     * Creates the sports favorite table for files older than 15. No later steps touch it.
     */
    private void onUpgradeSportFavorites(final SQLiteDatabase db, final int oldVersion) {
        if (oldVersion < 15) {
            try {
                db.execSQL(ISportsFavoriteTableProperties.CREATE_TABLE);
            } catch (SQLException e) {
                final String logTag = Util.cutLogTag(DATABASE_NAME);
                Log.e(logTag, "Unable to execute create database SQL command for table: sportsfavoriteentry", e);
            }
        }
    }

    /**
     * Sport-table steps. Both rewrites read position 8 and positions 10 to 12, which are columns
     * added at versions 21 and 23. The rewrite for 48 also reads positions 13 and 14 from the step
     * for 29, so the steps must stay in this order.
     */
    private void onUpgradeSports(final SQLiteDatabase db, final int oldVersion) {
        if (oldVersion < 15) {
            try {
                db.execSQL(ISportTableProperties.CREATE_TABLE);
            } catch (SQLException e) {
                final String logTag = Util.cutLogTag(DATABASE_NAME);
                Log.e(logTag, "Unable to execute create database SQL command for table: sportentry", e);
            }
        }
        if (oldVersion < 18) {
            try {
                // The deleted flag defaults to 0 for sports present before version 18.
                this.addColumnToTable(db, "sportentry", ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_DELETED], "INTEGER", "0");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add columns to table: sportentry", e);
            }
        }
        if (oldVersion < 21) {
            try {
                // The Spanish-name column defaults to es. The rewrite for version 29 overwrites it
                // with the English name for the selected rows.
                this.addColumnToTable(db, "sportentry", ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_NAME_ES], "VARCHAR", "es");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add columns to table: sportentry", e);
            }
        }
        if (oldVersion < 23) {
            try {
                // The description and three extra category ids default to the empty string and -1.
                // They share one try block, so the first failure skips the remaining columns.
                this.addColumnToTable(db, "sportentry", ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_DESC], "VARCHAR", "''");
                this.addColumnToTable(db, "sportentry", ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_CATEGORY_ID2], "INTEGER", "-1");
                this.addColumnToTable(db, "sportentry", ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_CATEGORY_ID3], "INTEGER", "-1");
                this.addColumnToTable(db, "sportentry", ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_CATEGORY_ID4], "INTEGER", "-1");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add columns to table: sportentry", e);
            }
        }
        if (oldVersion < 29) {
            try {
                // The Italian and French name columns default to it and fr. The rewrite below then
                // spreads the English name over them for the selected rows.
                this.addColumnToTable(db, "sportentry", ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_NAME_IT], "VARCHAR", "it");
                this.addColumnToTable(db, "sportentry", ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_NAME_FR], "VARCHAR", "fr");
                final List<ContentValues> changedSportEntries = new ArrayList<ContentValues>();
                Cursor sportCursor = null;
                try {
                    // Selects only ids above 100000, with no upper bound, unlike the food
                    // rewrites, which stop at 300000.
                    final String extraSportSelection = ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_ID] + ">100000";
                    final String extraSportOrderBy = ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_NAME_EN] + " ASC";
                    sportCursor = db.query("sportentry", null, extraSportSelection, null, null, null, extraSportOrderBy);
                    if (sportCursor != null) {
                        if (sportCursor.moveToFirst()) {
                            do {
                                final ContentValues sportEntry = new ContentValues();
                                // Fixed positions: 0 id, 1 category, 10 to 12 extra categories, 2
                                // English name, 9 description, 4 MET, 5 kcal per hour, 6 distance
                                // flag, 7 deleted. The German and Spanish names at 3 and 8 are not
                                // read, because they are overwritten with the English name.
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_ID], sportCursor.getLong(0));
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_CATEGORY_ID], sportCursor.getLong(1));
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_CATEGORY_ID2], sportCursor.getLong(10));
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_CATEGORY_ID3], sportCursor.getLong(11));
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_CATEGORY_ID4], sportCursor.getLong(12));
                                // copy the single user defined name into all name columns
                                final String englishUserDefinedSportName = sportCursor.getString(2);
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_NAME_EN], englishUserDefinedSportName);
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_NAME_DE], englishUserDefinedSportName);
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_NAME_ES], englishUserDefinedSportName);
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_NAME_IT], englishUserDefinedSportName);
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_NAME_FR], englishUserDefinedSportName);
                                // Position 9 is read into a variable named
                                // userDefinedSportIntensitiesName and stored as the description,
                                // with the empty string as firstNonNull's fallback.
                                final String userDefinedSportIntensitiesName = sportCursor.getString(9);
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_DESC], ObjectUtils.firstNonNull(userDefinedSportIntensitiesName, ""));
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_MET], sportCursor.getLong(4));
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_KCAL_PER_HOUR],
                                        sportCursor.getLong(5));
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_DISPLAY_TRAINING_DISTANCE],
                                        sportCursor.getInt(6));
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_DELETED],
                                        sportCursor.getInt(7));
                                changedSportEntries.add(sportEntry);
                            } while (sportCursor.moveToNext());
                        }
                    }
                } catch (SQLException e) {
                    Log.e(Util.cutLogTag(DATABASE_NAME), "Cannot get all user defined sport entries.", e);
                } finally {
                    if (sportCursor != null && !sportCursor.isClosed()) {
                        sportCursor.close();
                    }
                }
                // Committed in one transaction keyed by id, like the food rewrites, and logged by
                // the outer catch if an update throws.
                if (!changedSportEntries.isEmpty()) {
                    try {
                        db.beginTransaction();
                        for (final ContentValues changedSportEntry : changedSportEntries) {
                            final long id = changedSportEntry.getAsLong(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_ID]);
                            db.update("sportentry", changedSportEntry,
                                    ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_ID] + '=' + id, null);
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add columns to table: sportentry", e);
            }
        }
        if (oldVersion < 48) {
            try {
                this.addColumnToTable(db, "sportentry", ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_NAME_NO_ACCENT_EN], "VARCHAR",
                        "''");
                this.addColumnToTable(db, "sportentry", ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_NAME_NO_ACCENT_DE], "VARCHAR",
                        "''");
                this.addColumnToTable(db, "sportentry", ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_NAME_NO_ACCENT_ES], "VARCHAR",
                        "''");
                this.addColumnToTable(db, "sportentry", ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_NAME_NO_ACCENT_FR], "VARCHAR",
                        "''");
                this.addColumnToTable(db, "sportentry", ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_NAME_NO_ACCENT_IT], "VARCHAR",
                        "''");
                final List<ContentValues> changedSportEntries = new ArrayList<ContentValues>();
                Cursor sportCursor = null;
                try {
                    final String extraSportSelection = ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_ID] + ">100000";
                    final String extraSportOrderBy = ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_NAME_EN] + " ASC";
                    // Same selection and ordering as the rewrite for version 29.
                    sportCursor = db.query("sportentry", null, extraSportSelection, null, null, null, extraSportOrderBy);
                    if (sportCursor != null) {
                        if (sportCursor.moveToFirst()) {
                            do {
                                final ContentValues sportEntry = new ContentValues();
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_ID], sportCursor.getLong(0));
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_CATEGORY_ID], sportCursor.getLong(1));
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_CATEGORY_ID2], sportCursor.getLong(10));
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_CATEGORY_ID3], sportCursor.getLong(11));
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_CATEGORY_ID4], sportCursor.getLong(12));
                                // Here each language keeps its own name: positions 2, 3, 8, 13 and
                                // 14 hold English, German, Spanish, Italian and French.
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_NAME_EN], sportCursor.getString(2));
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_NAME_DE], sportCursor.getString(3));
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_NAME_ES], sportCursor.getString(8));
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_NAME_IT], sportCursor.getString(13));
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_NAME_FR], sportCursor.getString(14));
                                // lower case names without accents, used for searching
                                final Locale locale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
                                // A null name stores the empty string; otherwise the name is
                                // lowercased and then passed to removeAccents. Unlike the food
                                // rewrite, there is no brand-stripping step.
                                String sportName = sportCursor.getString(2);
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_NAME_NO_ACCENT_EN],
                                        sportName != null ? AccentRemover.removeAccents(sportName.toLowerCase(locale)) : "");
                                sportName = sportCursor.getString(3);
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_NAME_NO_ACCENT_DE],
                                        sportName != null ? AccentRemover.removeAccents(sportName.toLowerCase(locale)) : "");
                                sportName = sportCursor.getString(8);
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_NAME_NO_ACCENT_ES],
                                        sportName != null ? AccentRemover.removeAccents(sportName.toLowerCase(locale)) : "");
                                sportName = sportCursor.getString(13);
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_NAME_NO_ACCENT_IT],
                                        sportName != null ? AccentRemover.removeAccents(sportName.toLowerCase(locale)) : "");
                                sportName = sportCursor.getString(14);
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_NAME_NO_ACCENT_FR],
                                        sportName != null ? AccentRemover.removeAccents(sportName.toLowerCase(locale)) : "");
                                // The remaining fields repeat the rewrite for version 29, from
                                // position 9 and positions 4 to 7.
                                final String userDefinedSportIntensitiesName = sportCursor.getString(9);
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_DESC], ObjectUtils.firstNonNull(userDefinedSportIntensitiesName, ""));
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_MET], sportCursor.getLong(4));
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_KCAL_PER_HOUR],
                                        sportCursor.getLong(5));
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_DISPLAY_TRAINING_DISTANCE],
                                        sportCursor.getInt(6));
                                sportEntry.put(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_DELETED],
                                        sportCursor.getInt(7));
                                changedSportEntries.add(sportEntry);
                            } while (sportCursor.moveToNext());
                        }
                    }
                } catch (SQLException e) {
                    Log.e(Util.cutLogTag(DATABASE_NAME), "Cannot get all user defined sport entries.", e);
                } finally {
                    if (sportCursor != null && !sportCursor.isClosed()) {
                        sportCursor.close();
                    }
                }
                if (!changedSportEntries.isEmpty()) {
                    try {
                        db.beginTransaction();
                        for (final ContentValues changedSportEntry : changedSportEntries) {
                            final long id = changedSportEntry.getAsLong(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_ID]);
                            db.update("sportentry", changedSportEntry,
                                    ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_ID] + '=' + id, null);
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add columns to table: sportentry", e);
            }
        }
    }

    /**
     * Sports-category steps. The added columns take their names from ICategoryTableProperties, so
     * sportscategoryentry gets the same column names, types and defaults as categoryentry for the
     * steps at 21, 29 and 45.
     */
    private void onUpgradeSportsCategories(final SQLiteDatabase db, final int oldVersion) {
        if (oldVersion < 15) {
            try {
                db.execSQL(ISportsCategoryTableProperties.CREATE_TABLE);
            } catch (SQLException e) {
                final String logTag = Util.cutLogTag(DATABASE_NAME);
                Log.e(logTag, "Unable to execute create database SQL command for table: sportscategoryentry", e);
            }
        }
        if (oldVersion < 21) {
            try {
                this.addColumnToTable(db, "sportscategoryentry", ICategoryTableProperties.DB_COLUMNS[ICategoryTableProperties.INDEX_NAME_ES],
                        "VARCHAR", "es");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add column to table: sportscategoryentry", e);
            }
        }
        if (oldVersion < 29) {
            try {
                // The Italian and French columns share one try block, as in the category table, so
                // a failure on Italian skips French.
                this.addColumnToTable(db, "sportscategoryentry", ICategoryTableProperties.DB_COLUMNS[ICategoryTableProperties.INDEX_NAME_IT],
                        "VARCHAR", "it");
                this.addColumnToTable(db, "sportscategoryentry", ICategoryTableProperties.DB_COLUMNS[ICategoryTableProperties.INDEX_NAME_FR],
                        "VARCHAR", "fr");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add column to table: sportscategoryentry", e);
            }
        }
        if (oldVersion < 45) {
            try {
                this.addColumnToTable(db, "sportscategoryentry", ICategoryTableProperties.DB_COLUMNS[ICategoryTableProperties.INDEX_AMOUNT_TYPE],
                        "VARCHAR(1)",
                        "G");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add column to table: sportscategoryentry", e);
            }
        }
    }

    /**
     * Training steps: creation at version 15, the external id at 24 and two server columns at 31.
     * All the added columns are integers with default 0.
     */
    private void onUpgradeTrainings(final SQLiteDatabase db, final int oldVersion) {
        if (oldVersion < 15) {
            try {
                db.execSQL(ITrainingTableProperties.CREATE_TABLE);
            } catch (SQLException e) {
                final String logTag = Util.cutLogTag(DATABASE_NAME);
                Log.e(logTag, "Unable to execute create database SQL command for table: trainingentry", e);
            }
        }
        if (oldVersion < 24) {
            try {
                this.addColumnToTable(db, "trainingentry", ITrainingTableProperties.DB_COLUMNS[ITrainingTableProperties.INDEX_EXTERNAL_ID], "INTEGER", "0");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add column to table: trainingentry", e);
            }
        }
        if (oldVersion < 31) {
            try {
                // Status and source are added together, so if the status column throws, the source
                // column is skipped.
                this.addColumnToTable(db, "trainingentry", ITrainingTableProperties.DB_COLUMNS[ITrainingTableProperties.INDEX_SEC_SERVER_STATUS], "INTEGER", "0");
                this.addColumnToTable(db, "trainingentry", ITrainingTableProperties.DB_COLUMNS[ITrainingTableProperties.INDEX_SEC_SERVER_SOURCE], "INTEGER", "0");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to add column to table: trainingentry", e);
            }
        }
    }

    /**
     * Body-weight steps, from table creation at version 7 to six measurement columns at 46, each
     * group in its own try block.
     */
    private void onUpgradeWeights(final SQLiteDatabase db, final int oldVersion) {
        if (oldVersion < 7) {
            try {
                db.execSQL(IBodyWeightTableProperties.CREATE_TABLE);
            } catch (SQLException e) {
                final String logTag = Util.cutLogTag(DATABASE_NAME);
                Log.e(logTag, "Unable to execute create database SQL command for table: weightentry", e);
            }
        }
        if (oldVersion < 9) {
            try {
                // BMI defaults to -1 for weight entries stored before version 9.
                this.addColumnToTable(db, "weightentry", IBodyWeightTableProperties.DB_COLUMNS[IBodyWeightTableProperties.INDEX_BMI], "INTEGER", "-1");
            } catch (SQLException e) {
                final String logTag = Util.cutLogTag(DATABASE_NAME);
                Log.e(logTag, "Unable to execute create database SQL command for table: weightentry", e);
            }
        }
        if (oldVersion < 17) {
            try {
                this.addColumnToTable(db, "weightentry", IBodyWeightTableProperties.DB_COLUMNS[IBodyWeightTableProperties.INDEX_COMMENT], "VARCHAR", "''");
            } catch (SQLException e) {
                final String logTag = Util.cutLogTag(DATABASE_NAME);
                Log.e(logTag, "Unable to execute create database SQL command for table: weightentry", e);
            }
        }
        if (oldVersion < 30) {
            try {
                // Muscles and water default to -100, hip and waist to -1000, and all four share
                // one try block.
                this.addColumnToTable(db, "weightentry", IBodyWeightTableProperties.DB_COLUMNS[IBodyWeightTableProperties.INDEX_MUSCLES], "INTEGER", "-100");
                this.addColumnToTable(db, "weightentry", IBodyWeightTableProperties.DB_COLUMNS[IBodyWeightTableProperties.INDEX_WATER], "INTEGER", "-100");
                this.addColumnToTable(db, "weightentry", IBodyWeightTableProperties.DB_COLUMNS[IBodyWeightTableProperties.INDEX_HIP], "INTEGER", "-1000");
                this.addColumnToTable(db, "weightentry", IBodyWeightTableProperties.DB_COLUMNS[IBodyWeightTableProperties.INDEX_WAIST], "INTEGER", "-1000");
            } catch (SQLException e) {
                final String logTag = Util.cutLogTag(DATABASE_NAME);
                Log.e(logTag, "Unable to execute create database SQL command for table: weightentry", e);
            }
        }
        if (oldVersion < 31) {
            try {
                // Server status and source default to 0, at the same threshold as the matching
                // training columns.
                this.addColumnToTable(db, "weightentry", IBodyWeightTableProperties.DB_COLUMNS[IBodyWeightTableProperties.INDEX_SEC_SERVER_STATUS], "INTEGER", "0");
                this.addColumnToTable(db, "weightentry", IBodyWeightTableProperties.DB_COLUMNS[IBodyWeightTableProperties.INDEX_SEC_SERVER_SOURCE], "INTEGER", "0");
            } catch (SQLException e) {
                final String logTag = Util.cutLogTag(DATABASE_NAME);
                Log.e(logTag, "Unable to execute create database SQL command for table: weightentry", e);
            }
        }
        if (oldVersion < 46) {
            try {
                // Six measurement columns with -1000. A file at version 45 runs only this weight
                // step.
                this.addColumnToTable(db, "weightentry", IBodyWeightTableProperties.DB_COLUMNS[IBodyWeightTableProperties.INDEX_CHEST], "INTEGER", "-1000");
                this.addColumnToTable(db, "weightentry", IBodyWeightTableProperties.DB_COLUMNS[IBodyWeightTableProperties.INDEX_UNDERBUST], "INTEGER", "-1000");
                this.addColumnToTable(db, "weightentry", IBodyWeightTableProperties.DB_COLUMNS[IBodyWeightTableProperties.INDEX_UPPERARM], "INTEGER", "-1000");
                this.addColumnToTable(db, "weightentry", IBodyWeightTableProperties.DB_COLUMNS[IBodyWeightTableProperties.INDEX_THIGH], "INTEGER", "-1000");
                this.addColumnToTable(db, "weightentry", IBodyWeightTableProperties.DB_COLUMNS[IBodyWeightTableProperties.INDEX_KNEE], "INTEGER", "-1000");
                this.addColumnToTable(db, "weightentry", IBodyWeightTableProperties.DB_COLUMNS[IBodyWeightTableProperties.INDEX_CALF], "INTEGER", "-1000");
            } catch (SQLException e) {
                final String logTag = Util.cutLogTag(DATABASE_NAME);
                Log.e(logTag, "Unable to execute create database SQL command for table: weightentry", e);
            }
        }
    }

    @Override
    public void onCreate(final SQLiteDatabase sqlDb) {
        Log.i(Util.cutLogTag(DATABASE_NAME), "Creating database.");

        try {
            sqlDb.execSQL("PRAGMA encoding = \"UTF-8\";");
        } catch (SQLException e) {
            final String logTag = Util.cutLogTag(DATABASE_NAME);
            Log.e(logTag, "Unable to execute PRAGMA database SQL command", e);
        }

        try {
            sqlDb.execSQL(ICategoryTableProperties.CREATE_TABLE);
        } catch (SQLException e) {
            final String logTag = Util.cutLogTag(DATABASE_NAME);
            Log.e(logTag, "Unable to execute create database SQL command for table: categoryentry", e);
        }
        try {
            sqlDb.execSQL(IConsumptionTableProperties.CREATE_TABLE);
        } catch (SQLException e) {
            final String logTag = Util.cutLogTag(DATABASE_NAME);
            Log.e(logTag, "Unable to execute create database SQL command for table: daycounterentry", e);
        }
        try {
            sqlDb.execSQL(IFavoriteTableProperties.CREATE_TABLE);
        } catch (SQLException e) {
            final String logTag = Util.cutLogTag(DATABASE_NAME);
            Log.e(logTag, "Unable to execute create database SQL command for table: favoriteentry", e);
        }
        try {
            sqlDb.execSQL(IFoodTableProperties.CREATE_TABLE);
        } catch (SQLException e) {
            final String logTag = Util.cutLogTag(DATABASE_NAME);
            Log.e(logTag, "Unable to execute create database SQL command for table: foodentry", e);
        }
        try {
            sqlDb.execSQL(IDaySummaryTableProperties.CREATE_TABLE);
        } catch (SQLException e) {
            final String logTag = Util.cutLogTag(DATABASE_NAME);
            Log.e(logTag, "Unable to execute create database SQL command for table: statisticsentry", e);
        }
        try {
            sqlDb.execSQL(IBodyWeightTableProperties.CREATE_TABLE);
        } catch (SQLException e) {
            final String logTag = Util.cutLogTag(DATABASE_NAME);
            Log.e(logTag, "Unable to execute create database SQL command for table: weightentry", e);
        }
        try {
            sqlDb.execSQL(IPortionTableProperties.CREATE_TABLE);
        } catch (SQLException e) {
            final String logTag = Util.cutLogTag(DATABASE_NAME);
            Log.e(logTag, "Unable to execute create database SQL command for table: portionentry", e);
        }
        try {
            sqlDb.execSQL(IRecipeDataTableProperties.CREATE_TABLE);
        } catch (SQLException e) {
            final String logTag = Util.cutLogTag(DATABASE_NAME);
            Log.e(logTag, "Unable to execute create database SQL command for table: recipedata", e);
        }
        try {
            sqlDb.execSQL(IIngredientDataTableProperties.CREATE_TABLE);
        } catch (SQLException e) {
            final String logTag = Util.cutLogTag(DATABASE_NAME);
            Log.e(logTag, "Unable to execute create database SQL command for table: ingredientdata", e);
        }
        // create foods and sports tables for phonetic codes
        for (final PhoneticAlgorithm phoneticAlgorithm : PhoneticAlgorithm.values()) {
            // Creates both phonetic tables for every PhoneticAlgorithm value, foods then sports,
            // reusing tableName for the second. The upgrade path creates the same pairs at
            // versions 14 and 15.
            String tableName = phoneticAlgorithm.getDatabaseTableNameFoods();
            try {
                sqlDb.execSQL("CREATE TABLE " + tableName + IPhoneticCodeTablesProperties.CREATE_TABLE_SUFFIX);
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to execute create database SQL command for table: " + tableName, e);
            }
            tableName = phoneticAlgorithm.getDatabaseTableNameSports();
            try {
                sqlDb.execSQL("CREATE TABLE " + tableName + IPhoneticCodeTablesProperties.CREATE_TABLE_SUFFIX);
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to execute create database SQL command for table: " + tableName, e);
            }
        }
        try {
            sqlDb.execSQL(ISportsCategoryTableProperties.CREATE_TABLE);
        } catch (SQLException e) {
            final String logTag = Util.cutLogTag(DATABASE_NAME);
            Log.e(logTag, "Unable to execute create database SQL command for table: sportscategoryentry", e);
        }
        try {
            sqlDb.execSQL(ISportsFavoriteTableProperties.CREATE_TABLE);
        } catch (SQLException e) {
            final String logTag = Util.cutLogTag(DATABASE_NAME);
            Log.e(logTag, "Unable to execute create database SQL command for table: sportsfavoriteentry", e);
        }
        try {
            sqlDb.execSQL(ISportTableProperties.CREATE_TABLE);
        } catch (SQLException e) {
            final String logTag = Util.cutLogTag(DATABASE_NAME);
            Log.e(logTag, "Unable to execute create database SQL command for table: sportentry", e);
        }
        try {
            sqlDb.execSQL(ITrainingTableProperties.CREATE_TABLE);
        } catch (SQLException e) {
            final String logTag = Util.cutLogTag(DATABASE_NAME);
            Log.e(logTag, "Unable to execute create database SQL command for table: trainingentry", e);
        }
        try {
            sqlDb.execSQL(IJobActivityTableProperties.CREATE_TABLE);
        } catch (SQLException e) {
            final String logTag = Util.cutLogTag(DATABASE_NAME);
            Log.e(logTag, "Unable to execute create database SQL command for table: jobactivityentry", e);
        }
        try {
            // The daily-value, food-replacement and invalid-offline-license statements come from
            // INSTANCE accessors, the same ones their upgrade steps use.
            sqlDb.execSQL(DailyValueTableProperties.INSTANCE.getCREATE_TABLE());
        } catch (SQLException e) {
            final String logTag = Util.cutLogTag(DATABASE_NAME);
            Log.e(logTag, "Unable to execute create database SQL command for table: dailyvalueentry", e);
        }
        try {
            sqlDb.execSQL(IBarcodeTableProperties.CREATE_TABLE);
        } catch (SQLException e) {
            final String logTag = Util.cutLogTag(DATABASE_NAME);
            Log.e(logTag, "Unable to execute create database SQL command for table: barcodeentry", e);
        }
        try {
            sqlDb.execSQL(IBrandTableProperties.CREATE_TABLE);
        } catch (SQLException e) {
            final String logTag = Util.cutLogTag(DATABASE_NAME);
            Log.e(logTag, "Unable to execute create database SQL command for table: brandentry", e);
        }
        try {
            sqlDb.execSQL(IListFavoriteTableProperties.CREATE_TABLE);
        } catch (SQLException e) {
            final String logTag = Util.cutLogTag(DATABASE_NAME);
            Log.e(logTag, "Unable to execute create database SQL command for table: listfavoriteentry", e);
        }
        try {
            sqlDb.execSQL(IEventTableProperties.CREATE_TABLE);
        } catch (SQLException e) {
            final String logTag = Util.cutLogTag(DATABASE_NAME);
            Log.e(logTag, "Unable to execute create database SQL command for table: evententry", e);
        }
        try {
            sqlDb.execSQL(IPrefsTableProperties.CREATE_TABLE);
        } catch (SQLException e) {
            final String logTag = Util.cutLogTag(DATABASE_NAME);
            Log.e(logTag, "Unable to execute create database SQL command for table: prefsentry", e);
        }
        try {
            sqlDb.execSQL(FoodReplacementTableProperties.INSTANCE.getCREATE_TABLE());
        } catch (SQLException e) {
            final String logTag = Util.cutLogTag(DATABASE_NAME);
            Log.e(logTag, "Unable to execute create database SQL command for table: foodreplacement", e);
        }
        try {
            sqlDb.execSQL(InvalidOfflineLicenseTableProperties.INSTANCE.getCREATE_TABLE());
        } catch (SQLException e) {
            final String logTag = Util.cutLogTag(DATABASE_NAME);
            Log.e(logTag, "Unable to execute create database SQL command for table: invalidofflinelicenseentry", e);
        }
    }

    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // The message carries both numbers: opening a file stamped 57 with this code gives Can't
        // downgrade database from version 57 to 56.
        final DatabaseDowngradeException databaseDowngradeException = new DatabaseDowngradeException("Can't downgrade database from version " + oldVersion + " to "
                + newVersion + '.');
        Log.e(Util.cutLogTag(DATABASE_NAME), "User tried to downgrade the database!", databaseDowngradeException);
        // The exception is logged and then thrown, so it leaves the framework's open call, and
        // this method makes no change to the file.
        throw databaseDowngradeException;
    }

    @Override
    public void onUpgrade(final SQLiteDatabase sqlDb, final int oldVersion, final int newVersion) {
        // Only oldVersion is passed on. The helpers compare it with fixed thresholds and never
        // look at newVersion.
        Log.i(Util.cutLogTag(DATABASE_NAME), "Updating database from version " + oldVersion + " to " + newVersion + '.');
        if (oldVersion < 3) {
            try {
                sqlDb.execSQL("PRAGMA encoding = \"UTF-8\";");
            } catch (SQLException e) {
                Log.e(Util.cutLogTag(DATABASE_NAME), "Unable to execute PRAGMA database SQL command", e);
            }
        }
        // Helpers run in this fixed order, and each touches only its own tables, so none reads
        // another's results. Upgrading from 46 runs foods 48, 53 and 55, day summaries 53, recipe
        // data 49 and 52, ingredient data 50, sports 48, daily values 54, barcodes 55, food
        // replacements 47 and invalid offline licenses 51 and 56. Every other helper finds no
        // threshold above 46.
        this.onUpgradeCategories(sqlDb, oldVersion);
        this.onUpgradeConsumptions(sqlDb, oldVersion);
        this.onUpgradeFavorites(sqlDb, oldVersion);
        this.onUpgradeFoods(sqlDb, oldVersion);
        this.onUpgradeDaySummaries(sqlDb, oldVersion);
        this.onUpgradeWeights(sqlDb, oldVersion);
        this.onUpgradePortions(sqlDb, oldVersion);
        this.onUpgradeRecipeData(sqlDb, oldVersion);
        this.onUpgradeIngredientData(sqlDb, oldVersion);
        this.onUpgradePhoneticCodes(sqlDb, oldVersion);
        this.onUpgradeSportsCategories(sqlDb, oldVersion);
        this.onUpgradeSportFavorites(sqlDb, oldVersion);
        this.onUpgradeSports(sqlDb, oldVersion);
        this.onUpgradeTrainings(sqlDb, oldVersion);
        this.onUpgradeJobActivities(sqlDb, oldVersion);
        this.onUpgradeDailyValues(sqlDb, oldVersion);
        this.onUpgradeBarcodes(sqlDb, oldVersion);
        this.onUpgradeBrands(sqlDb, oldVersion);
        this.onUpgradeListFavorites(sqlDb, oldVersion);
        this.onUpgradeEvents(sqlDb, oldVersion);
        this.onUpgradePreferences(sqlDb, oldVersion);
        this.onUpgradeFoodReplacements(sqlDb, oldVersion);
        // This is the last helper. When onUpgrade returns normally, the framework stores
        // DATABASE_VERSION even if some steps were only logged as failures, so those steps are not
        // attempted again on a later open.
        this.onUpgradeInvalidOfflineLicenses(sqlDb, oldVersion);
    }

    /**
     * Name of the database file.
     */
    private static final String DATABASE_NAME = "CCNF_DATABASE";
    /**
     * Version of the database.
     */
    private static final int DATABASE_VERSION = 56;

}
