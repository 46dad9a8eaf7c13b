package org.calnenia.ccnf.common.io.database;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Binder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.calnenia.android.common.context.CalneNiaStaticApplication;
import org.calnenia.android.common.database.DatabaseDowngradeException;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.DailyValue;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.data.Training;
import org.calnenia.ccnf.common.io.database.converter.ConsumptionConverter;
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter;
import org.calnenia.ccnf.common.io.database.converter.TrainingConverter;
import org.calnenia.ccnf.common.io.database.tableproperties.DailyValueTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IConsumptionTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.ITrainingTableProperties;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

public class CcnfDatabaseHelper extends Binder implements ICcnfDatabase, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final int MAX_OPEN_ATTEMPTS = 3;
    private static final int MAX_OPEN_RETRY_DELAY_MS = 1000;
    private static final int SQLITE_BUSY_DELAY_MS = 250;

    /**
     * Guards the open-or-reuse check on the database field below.
     */
    private static final Object SYNC_DB_ACCESS = new Object();

    private static final Food FAKE_EXPRESS_INPUT_ENERGY_FOOD = new Food();
    private static final Food FAKE_EXPRESS_INPUT_FAT_FOOD = new Food();
    private static final Food FAKE_EXPRESS_INPUT_CARBS_FOOD = new Food();
    private static final Food FAKE_EXPRESS_INPUT_PROTEIN_FOOD = new Food();
    private static final Food FAKE_EXPRESS_INPUT_PURINE_FOOD = new Food();
    private static final Sport FAKE_EXPRESS_INPUT_SPORT = new Sport();
    private static final Sport GOOGLE_HEALTH_SPORT = new Sport();

    private Application application;
    private SQLiteDatabase database;
    private AppLocale dbLocale;
    /**
     * -1 means no id was supplied. Only ids greater than 0 set up the matching static entry.
     */
    private long fakeExpressEnergyFoodId = -1L;
    private long fakeExpressLegacyEnergyFoodId = -1L;
    private long fakeExpressFatFoodId = -1L;
    private long fakeExpressCarbsFoodId = -1L;
    private long fakeExpressProteinFoodId = -1L;
    private long fakeExpressPurineFoodId = -1L;
    private long fakeExpressSportId = -1L;
    private long garmeRaSportId = -1L;
    private final IDatabaseEntryConverter consumptionConverter = new ConsumptionConverter();
    private final IDatabaseEntryConverter trainingConverter = new TrainingConverter();
    private CcnfEdition edition;
    private CcnfEncryptedOfflineDatabaseHelper encryptedOfflineDb;
    private CcnfEncryptedGarmeRaDatabaseHelper encryptedGarmeRaDb;

    // --- ============================ --- \\
    // --- Private methods for creation --- \\
    // --- ============================ --- \\

    private void open() {
        Context ctx = application.getApplicationContext();
        ICcnfAppContext appContext = (ICcnfAppContext) CalneNiaStaticApplication.getInstance(application, ctx).getApplicationDelegate().getAppContext();
        if (appContext != null) {
            edition = appContext.getEdition();
            // query the SQLite version with a temporary in-memory database
            Cursor cursor = null;
            SQLiteDatabase testDb = null;
            StringBuilder sbSqliteVer = new StringBuilder();
            try {
                // A throwaway in-memory database is used only to log the SQLite version. Any
                // failure is logged and ignored, and the real open continues.
                testDb = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
                cursor = testDb.rawQuery("select sqlite_version() AS sqlite_version", null);
                while (cursor.moveToNext()) {
                    sbSqliteVer.append(cursor.getString(0));
                }
            } catch (RuntimeException ex) {
                Log.e("CcnfDatabaseHelper", "Exception while creating in-memory database", ex);
            } finally {
                if ((cursor != null) && !cursor.isClosed()) {
                    cursor.close();
                }
                if ((testDb != null) && testDb.isOpen()) {
                    testDb.close();
                }
            }
            if (sbSqliteVer.length() > 0) {
                Log.i("CcnfDatabaseHelper", "SQLite version: " + sbSqliteVer);
            }
            fakeExpressEnergyFoodId = appContext.getFakeExpressEnergyFoodId();
            fakeExpressLegacyEnergyFoodId = appContext.getFakeExpressLegacyEnergyFoodId();
            fakeExpressFatFoodId = appContext.getFakeExpressFatFoodId();
            fakeExpressCarbsFoodId = appContext.getFakeExpressCarbsFoodId();
            fakeExpressProteinFoodId = appContext.getFakeExpressProteinFoodId();
            fakeExpressPurineFoodId = appContext.getFakeExpressPurineFoodId();
            fakeExpressSportId = appContext.getFakeExpressSportId();
            garmeRaSportId = appContext.getGarmeRaSportId();
            // The shared static entries are filled only for a positive id. They are filled again
            // only when the id differs from the one they carry, so repeated open() calls keep the
            // existing objects.
            if (fakeExpressEnergyFoodId > 0) {
                Food f = FAKE_EXPRESS_INPUT_ENERGY_FOOD;
                if (fakeExpressEnergyFoodId != f.getId()) {
                    f.setName(ctx.getString(R.string.express_input_energy_title));
                    f.setAmountType(AmountType.GRAMS);
                    f.setValue(FoodValueIndices.INDEX_ENERGY, 100.);
                    f.setWwFlexException(true);
                    f.setWwProPlusException(true);
                    f.setId(fakeExpressEnergyFoodId, false);
                    f.setIsVirtualFromRecipe(false);
                    f.setWasFromPublicRecipe(false);
                }
            }
            if (fakeExpressFatFoodId > 0) {
                Food f = FAKE_EXPRESS_INPUT_FAT_FOOD;
                if (fakeExpressFatFoodId != f.getId()) {
                    f.setName(ctx.getString(R.string.express_input_fat_title));
                    f.setAmountType(AmountType.GRAMS);
                    // Energy relative to the 100 set on the nutrient: 930 for fat means 9.3 energy
                    // units per unit of fat.
                    f.setValue(FoodValueIndices.INDEX_ENERGY, 930.);
                    f.setValue(FoodValueIndices.INDEX_FAT, 100.);
                    f.setWwFlexException(true);
                    f.setWwProPlusException(true);
                    f.setId(fakeExpressFatFoodId, false);
                    f.setIsVirtualFromRecipe(false);
                    f.setWasFromPublicRecipe(false);
                }
            }
            if (fakeExpressCarbsFoodId > 0) {
                Food f = FAKE_EXPRESS_INPUT_CARBS_FOOD;
                if (fakeExpressCarbsFoodId != f.getId()) {
                    f.setName(ctx.getString(R.string.express_input_carbs_title));
                    f.setAmountType(AmountType.GRAMS);
                    // 410 against 100 carbs means 4.1 energy units per unit of carbs; protein
                    // below uses the same ratio.
                    f.setValue(FoodValueIndices.INDEX_ENERGY, 410.);
                    f.setValue(FoodValueIndices.INDEX_CARB, 100.);
                    f.setWwFlexException(true);
                    f.setWwProPlusException(true);
                    f.setId(fakeExpressCarbsFoodId, false);
                    f.setIsVirtualFromRecipe(false);
                    f.setWasFromPublicRecipe(false);
                }
            }
            if (fakeExpressProteinFoodId > 0) {
                Food f = FAKE_EXPRESS_INPUT_PROTEIN_FOOD;
                if (fakeExpressProteinFoodId != f.getId()) {
                    f.setName(ctx.getString(R.string.express_input_protein_title));
                    f.setAmountType(AmountType.GRAMS);
                    f.setValue(FoodValueIndices.INDEX_ENERGY, 410.);
                    f.setValue(FoodValueIndices.INDEX_PROTEIN, 100.);
                    f.setWwFlexException(true);
                    f.setWwProPlusException(true);
                    f.setId(fakeExpressProteinFoodId, false);
                    f.setIsVirtualFromRecipe(false);
                    f.setWasFromPublicRecipe(false);
                }
            }
            if (fakeExpressPurineFoodId > 0) {
                Food f = FAKE_EXPRESS_INPUT_PURINE_FOOD;
                if (fakeExpressPurineFoodId != f.getId()) {
                    f.setName(ctx.getString(R.string.express_input_purine_title));
                    f.setAmountType(AmountType.GRAMS);
                    // The purine entry carries no energy, so logging it never changes energy
                    // totals.
                    f.setValue(FoodValueIndices.INDEX_ENERGY, 0.);
                    f.setValue(FoodValueIndices.INDEX_PURINE, 100.);
                    f.setWwFlexException(true);
                    f.setWwProPlusException(true);
                    f.setId(fakeExpressPurineFoodId, false);
                    f.setIsVirtualFromRecipe(false);
                    f.setWasFromPublicRecipe(false);
                }
            }
            if (fakeExpressSportId > 0) {
                Sport s = FAKE_EXPRESS_INPUT_SPORT;
                if (fakeExpressSportId != s.getId()) {
                    s.setName(ctx.getString(R.string.express_input_title));
                    // 60 kcal per hour is 1 kcal per minute, so a 30 minute entry counts 30 kcal.
                    s.setKcalPerHour(60.);
                    s.setDisplayTrainingDistance(false);
                    s.setId(fakeExpressSportId, false);
                }
            }
            if (garmeRaSportId > 0) {
                Sport s = GOOGLE_HEALTH_SPORT;
                if (garmeRaSportId != s.getId()) {
                    s.setName(ctx.getString(R.string.google_health_sport_name));
                    s.setKcalPerHour(60.);
                    s.setDisplayTrainingDistance(false);
                    s.setId(garmeRaSportId, false);
                }
            }
        }
        boolean success = false;
        int attemptNumber = 0;
        RuntimeException lastExc = null;
        // The lock is static, so every instance shares it and only one thread at a time can check
        // and open the database. All retry sleeps happen while it is held, so other callers can
        // wait up to about 3 x 1000 ms.
        synchronized (SYNC_DB_ACCESS) {
            if ((database == null) || !database.isOpen()) {
                SQLiteOpenHelper databaseOpenHelper;
                // Up to MAX_OPEN_ATTEMPTS tries. A locked or unopenable file waits 1000 ms before
                // the next try, and any other runtime error waits 250 ms. Each try builds a fresh
                // open helper.
                do {
                    // Starts each attempt as successful; every catch branch below resets it to
                    // false.
                    success = true;
                    databaseOpenHelper = new CcnfDatabaseOpenHelper(ctx);
                    try {
                        database = databaseOpenHelper.getWritableDatabase();
                    } catch (final DatabaseDowngradeException e) {
                        //should not continue to do anything at this point
                        database = null;
                        // A downgrade is not retried. The notification gets 30 s to be seen before
                        // the app exits, and lastExc stays null so nothing is rethrown.
                        displayDowngradeNotification(ctx, appContext);
                        try {
                            final long exitDelayMs = 30000L;
                            Thread.sleep(exitDelayMs);
                        } catch (final InterruptedException intExc) {
                        }
                        Util.exitApp();
                        success = false;
                    } catch (final SQLiteDatabaseLockedException | SQLiteCantOpenDatabaseException e) {
                        lastExc = e;
                        success = false;
                        attemptNumber++;
                        try {
                            Thread.sleep(MAX_OPEN_RETRY_DELAY_MS);
                        } catch (final InterruptedException intExc) {
                        }
                    } catch (final RuntimeException e) {
                        lastExc = e;
                        success = false;
                        attemptNumber++;
                        try {
                            Thread.sleep(SQLITE_BUSY_DELAY_MS);
                        } catch (final InterruptedException intExc) {
                        }
                    }
                } while (!success && (attemptNumber < MAX_OPEN_ATTEMPTS));
                // Once all attempts fail, the last exception is rethrown. Callers that check
                // isOpen() after open() can therefore get an exception instead of a closed
                // database.
                if (!success && (lastExc != null)) {
                    throw lastExc;
                }
                // The locale is read only after the main database is open, and before the
                // encrypted helpers are opened.
                updateLocale(ctx, appContext);
                // The encrypted helpers are opened only if they were already set. If one fails to
                // open it is dropped to null, and every later Google Health call then does
                // nothing.
                if (encryptedOfflineDb != null) {
                    try {
                        encryptedOfflineDb.open(ctx);
                    } catch (final RuntimeException e) {
                        encryptedOfflineDb = null;
                    }
                }
                if (encryptedGarmeRaDb != null) {
                    try {
                        encryptedGarmeRaDb.open(application);
                    } catch (final RuntimeException e) {
                        encryptedGarmeRaDb = null;
                    }
                }
            }
        }
    }

    // --- ======================================= --- \\
    // --- Other public methods for accessing data --- \\
    // --- ======================================= --- \\

    @Override
    public DailyValue getDailyValue(DateNoTime day, int deviceId) {
        // Asks for the same day as both start and end, and returns the first match or null when
        // there is none.
        List<DailyValue> list = getAllDailyValues(day, day, deviceId);
        return (list.isEmpty()) ? null : list.get(0);
    }

    @Override
    public void deleteTrainingsOfSecondaryServer(SecondaryServerStatus secondaryServerStatus, DateNoTime dateFrom, DateNoTime dateUntil) {
        // Google Health entries live only in the encrypted helper. When that helper is null,
        // nothing is deleted.
        if (SecondaryServerStatus.isGarmeRaEntry(secondaryServerStatus)) {
            if (encryptedGarmeRaDb != null) {
                encryptedGarmeRaDb.deleteTrainingsOfSecondaryServer(secondaryServerStatus, dateFrom, dateUntil);
            }
        } else {
            // Entries without a secondary server status are never removed through this method.
            if (SecondaryServerStatus.NONE.equals(secondaryServerStatus)) {
                return;
            }
            // Tries one lazy open. If the database is still closed, the call logs and returns
            // without effect.
            if (!isOpen()) {
                open();
                if (!isOpen()) {
                    Log.e(Util.cutLogTag("trainingentry"), "Database not open! (079)");
                    return;
                }
            }
            // Inclusive range from 00:00:00.000 on dateFrom to 23:59:59.999 on dateUntil in the
            // default time zone. For example, from = until = one day removes exactly that day's
            // entries.
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateFrom.toDate());
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long queryDateFrom = ((TrainingConverter) trainingConverter).convertDateToDatabase(cal.getTime());
            cal.setTime(dateUntil.toDate());
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            long queryDateUntil = ((TrainingConverter) trainingConverter).convertDateToDatabase(cal.getTime());
            int dbValue = secondaryServerStatus.getValue();
            StringBuilder sbWhereClause = new StringBuilder(60).append('(');
            final String[] dbCols = ITrainingTableProperties.DB_COLUMNS;
            // Only numeric values are concatenated into the clause, so no selection arguments are
            // needed.
            sbWhereClause.append(dbCols[9]).append(" = ").append(dbValue);
            sbWhereClause.append(" AND ").append(dbCols[5]).append(" >= ").append(queryDateFrom);
            sbWhereClause.append(" AND ").append(dbCols[5]).append(" <= ").append(queryDateUntil);
            sbWhereClause.append(')');
            try {
                // SQL errors are logged and swallowed, so the caller cannot tell whether anything
                // was deleted.
                database.delete("trainingentry", sbWhereClause.toString(), null);
            } catch (final SQLException e) {
                Log.e(Util.cutLogTag("trainingentry"), "Cannot delete trainings for secondary server status.", e);
            }
        }
    }

    @Override
    public List<Training> getTrainingsOfSecondaryServer(SecondaryServerStatus secondaryServerStatus, DateNoTime dateOrNull,
        DateNoTime dateUntilOrNull) {
        // The result is never null. It stays empty for NONE, a closed database, a missing Google
        // Health helper or an SQL error.
        List<Training> tList = new ArrayList<Training>();
        if (SecondaryServerStatus.isGarmeRaEntry(secondaryServerStatus)) {
            if (encryptedGarmeRaDb != null) {
                tList = encryptedGarmeRaDb.getTrainingsOfSecondaryServer(secondaryServerStatus, dateOrNull, dateUntilOrNull);
            }
        } else {
            if (SecondaryServerStatus.NONE.equals(secondaryServerStatus)) {
                return tList;
            }
            if (!isOpen()) {
                open();
                if (!isOpen()) {
                    Log.e(Util.cutLogTag("trainingentry"), "Database not open! (080)");
                    return tList;
                }
            }
            int dbValue = secondaryServerStatus.getValue();
            StringBuilder sbWhereClause = new StringBuilder(30).append('(');
            final String[] dbCols = ITrainingTableProperties.DB_COLUMNS;
            sbWhereClause.append(dbCols[9]).append(" = ").append(dbValue);
            // A null start or end date leaves that side of the range open.
            if (dateOrNull != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(dateOrNull.toDate());
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                long queryDateNoTime = ((TrainingConverter) trainingConverter).convertDateToDatabase(cal.getTime());
                sbWhereClause.append(" AND ").append(dbCols[5]).append(" >= ")
                    .append(queryDateNoTime);
            }
            if (dateUntilOrNull != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(dateUntilOrNull.toDate());
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                cal.set(Calendar.MILLISECOND, 999);
                long queryDateNoTime = ((TrainingConverter) trainingConverter).convertDateToDatabase(cal.getTime());
                sbWhereClause.append(" AND ").append(dbCols[5]).append(" <= ")
                    .append(queryDateNoTime);
            }
            sbWhereClause.append(')');
            Cursor cursor = null;
            try {
                cursor = database.query("trainingentry", null, sbWhereClause.toString(), null, null, null,
                    dbCols[trainingConverter.getColumnSortIndex(dbLocale)] + " ASC");
                if (cursor.moveToFirst()) {
                    do {
                        final Training t = (Training) trainingConverter.convertCursorToEntry(cursor, dbLocale);
                        // Rows the converter cannot map are skipped rather than failing the whole
                        // query.
                        if (t != null) {
                            tList.add(t);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (SQLException e) {
                Log.e(Util.cutLogTag("trainingentry"), "Cannot get all secondary server entries.", e);
            } finally {
                if ((cursor != null) && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return tList;
    }

    // --- ================= --- \\
    // --- Deletion of data --- \\
    // --- ================= --- \\

    @Override
    public void clearConsumptions(DateNoTime dateNoTime) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("daycounterentry"), "Database not open! (007)");
                return;
            }
        }
        // Covers the whole day, 00:00:00.000 through 23:59:59.999, in the default time zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateNoTime.toDate());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long queryDateFrom = ((ConsumptionConverter) consumptionConverter).convertDateToDatabase(cal.getTime());
        cal.setTime(dateNoTime.toDate());
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        long queryDateUntil = ((ConsumptionConverter) consumptionConverter).convertDateToDatabase(cal.getTime());
        StringBuilder sbWhereClause = new StringBuilder(60);
        final String[] dbCols = IConsumptionTableProperties.DB_COLUMNS;
        sbWhereClause.append(dbCols[3]).append(" >= ").append(queryDateFrom);
        sbWhereClause.append(" AND ").append(dbCols[3]).append(" <= ")
            .append(queryDateUntil);
        // Unlike the secondary-server delete, an SQLException here reaches the caller.
        int nrDeleted = database.delete("daycounterentry", sbWhereClause.toString(), null);
        Log.d(Util.cutLogTag("daycounterentry"), "Deleted " + nrDeleted + " consumptions.");
    }

    @Override
    public void clearDailyValues(DateNoTime dateNoTime) {
        // Rows are deleted one at a time by the id in column 0; a null list deletes nothing.
        List<DailyValue> dvList = getDailyValues(dateNoTime);
        if (dvList != null) {
            for (DailyValue dv : dvList) {
                delete(dv.getId(), "dailyvalueentry", //
                    DailyValueTableProperties.INSTANCE.getDB_COLUMNS()[0]);
            }
        }
    }

    private long insert(ContentValues cv, String tableName) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag(tableName), "Database not open! (114)");
                return -1L;
            }
        }
        long rowId = database.insert(tableName, null, cv);
        // SQLite returns -1 when the insert fails. The same -1 is returned when the database
        // cannot be opened.
        if (rowId < 0) {
            Log.e(Util.cutLogTag(tableName), "Creation of database entry failed!");
        }
        return rowId;
    }

    @Override
    public void insertFood(ContentValues cv) {
        // The new row id is discarded, so food insert failures are visible only in the log.
        insert(cv, "foodentry");
    }

    @Override
    public long insertPortion(ContentValues cv) {
        return insert(cv, "portionentry");
    }

    @Override
    public void clearTrainings(DateNoTime dateNoTime) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("trainingentry"), "Database not open! (082)");
                return;
            }
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateNoTime.toDate());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long queryDateFrom = ((TrainingConverter) trainingConverter).convertDateToDatabase(cal.getTime());
        cal.setTime(dateNoTime.toDate());
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        long queryDateUntil = ((TrainingConverter) trainingConverter).convertDateToDatabase(cal.getTime());
        StringBuilder sbWhereClause = new StringBuilder(60);
        final String[] dbCols = ITrainingTableProperties.DB_COLUMNS;
        sbWhereClause.append(dbCols[5]).append(" >= ").append(queryDateFrom);
        sbWhereClause.append(" AND ").append(dbCols[5]).append(" <= ")
            .append(queryDateUntil);
        // If this delete throws, the Google Health trainings for the day are left in place.
        int nrDeleted = database.delete("trainingentry", sbWhereClause.toString(), null);
        Log.d(Util.cutLogTag("trainingentry"), "Deleted " + nrDeleted + " trainings.");
        // The same day is also cleared in the encrypted Google Health store, after the plain
        // table.
        if (encryptedGarmeRaDb != null) {
            encryptedGarmeRaDb.clearTrainings(dateNoTime);
        }
    }

}
