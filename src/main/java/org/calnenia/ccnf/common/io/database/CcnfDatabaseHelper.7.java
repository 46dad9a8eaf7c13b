package org.calnenia.ccnf.common.io.database;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.calnenia.android.common.database.DatabaseIdCache;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.io.data.BarcodeAssignment;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.Brand;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.DailyValue;
import org.calnenia.ccnf.common.io.data.DaySummary;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.JobActivity;
import org.calnenia.ccnf.common.io.data.PhoneticAlgorithm;
import org.calnenia.ccnf.common.io.data.PhoneticCode;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.database.converter.BarcodeConverter;
import org.calnenia.ccnf.common.io.database.converter.BrandConverter;
import org.calnenia.ccnf.common.io.database.converter.ConsumptionConverter;
import org.calnenia.ccnf.common.io.database.converter.DailyValueConverter;
import org.calnenia.ccnf.common.io.database.converter.DaySummaryConverter;
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter;
import org.calnenia.ccnf.common.io.database.converter.PhoneticCodeConverter;
import org.calnenia.ccnf.common.io.database.tableproperties.DailyValueTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IBarcodeTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IBodyWeightTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IBrandTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IConsumptionTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IDaySummaryTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IFoodTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IRecipeDataTableProperties;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

/**
 * Each query opens the database on demand and returns an empty or negative result if it stays
 * closed. Plain tables are combined with the optional encrypted offline and Google Health stores.
 */
public class CcnfDatabaseHelper extends Binder implements SharedPreferences.OnSharedPreferenceChangeListener, ICcnfDatabase {
    /** The synchronization lock used to make sure the database is not used concurrently. */
    private static final Object SYNC_DB_ACCESS = new Object();

    private SQLiteDatabase database;

    private AppLocale dbLocale = null;

    /**
     * These caches are filled on demand when found empty, and each is guarded by synchronizing on
     * the set itself.
     */
    private final Set<Long> favoriteFoodsCache = new HashSet<Long>();
    private final Set<Long> favoriteSportsCache = new HashSet<Long>();
    private final Set<Long> favoriteListsCache = new HashSet<Long>();
    /**
     * -1 marks an unset fake express food id; existsFood only honours ids above zero.
     */
    private long fakeExpressEnergyFoodId = -1;
    private long fakeExpressLegacyEnergyFoodId = -1;
    private long fakeExpressFatFoodId = -1;
    private long fakeExpressCarbsFoodId = -1;
    private long fakeExpressProteinFoodId = -1;
    private long fakeExpressPurineFoodId = -1;

    private final IDatabaseEntryConverter consumptionConverter = new ConsumptionConverter();
    private final IDatabaseEntryConverter daySummaryConverter = new DaySummaryConverter();
    private final IDatabaseEntryConverter phoneticCodeConverter = new PhoneticCodeConverter();
    private final IDatabaseEntryConverter dailyValueConverter = new DailyValueConverter();
    private final IDatabaseEntryConverter barcodeConverter = new BarcodeConverter();
    private final IDatabaseEntryConverter brandConverter = new BrandConverter();

    /**
     * When false, generateAndInsertPhoneticCodes skips foods entirely.
     */
    private final boolean generatePhoneticCodesForFoods;

    /**
     * When null, lookups use the plain tables only.
     */
    private CcnfEncryptedOfflineDatabaseHelper encryptedOfflineDb;

    /**
     * When null, Google Health weights are neither deleted nor looked up in an encrypted store.
     */
    private CcnfEncryptedGarmeRaDatabaseHelper encryptedGarmeRaDb;

    @Override
    public boolean existsFood(final long id) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("foodentry"), "Database not open! (011)");
                return false;
            }
        }
        // The fake express food ids count as existing without any query. Each check also needs the
        // stored id to be positive, so an unset value of -1 never matches, and a caller passing -1
        // or 0 falls through to the table lookup.
        if (id == fakeExpressEnergyFoodId && fakeExpressEnergyFoodId > 0) {
            return true;
        } else if (id == fakeExpressLegacyEnergyFoodId && fakeExpressLegacyEnergyFoodId > 0) {
            return true;
        } else if (id == fakeExpressFatFoodId && fakeExpressFatFoodId > 0) {
            return true;
        } else if (id == fakeExpressCarbsFoodId && fakeExpressCarbsFoodId > 0) {
            return true;
        } else if (id == fakeExpressProteinFoodId && fakeExpressProteinFoodId > 0) {
            return true;
        } else if (id == fakeExpressPurineFoodId && fakeExpressPurineFoodId > 0) {
            return true;
        }
        // Ids from 100001 through 300000 are only checked against column 0 of the plain table and
        // never against the encrypted offline database. All other ids, when that database is
        // present, are checked against column 42 first, and the encrypted store is asked only if
        // that finds nothing. Without the encrypted store, column 0 is used for every id.
        if (encryptedOfflineDb != null && !(id > 1000 * 100 && id < (1000 * 300 + 1))) {
            boolean exists = exists(id, "foodentry", IFoodTableProperties.DB_COLUMNS[42]);
            if (!exists) {
                return encryptedOfflineDb.existsFood(id);
            }
            return exists;
        } else {
            return exists(id, "foodentry", IFoodTableProperties.DB_COLUMNS[0]);
        }
    }

    @Override
    public boolean existsSportsFavorite(final long id) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("sportsfavoriteentry"), "Database not open! (064)");
                return false;
            }
        }
        boolean exists = false;
        // An empty set is taken as not yet loaded, so the favourites are read before the lookup.
        // Loading and lookup both happen while holding the cache's own lock.
        synchronized (favoriteSportsCache) {
            if (favoriteSportsCache.isEmpty()) {
                getAllSportsFavorites();
            }
            exists = favoriteSportsCache.contains(id);
        }
        return exists;
    }

    @Override
    public boolean existsListFavorite(final long id) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("listfavoriteentry"), "Database not open! (091)");
                return false;
            }
        }
        boolean exists = false;
        // An empty set is taken as not yet loaded, so the list favourites are read before the
        // lookup, all under the cache's lock.
        synchronized (favoriteListsCache) {
            if (favoriteListsCache.isEmpty()) {
                getAllListsFavorites();
            }
            exists = favoriteListsCache.contains(id);
        }
        return exists;
    }

    @Override
    public boolean existsFavorite(final long id) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("favoriteentry"), "Database not open! (008)");
                return false;
            }
        }
        boolean exists = false;
        // An empty set is taken as not yet loaded, so the favourites are read before the lookup,
        // all under the cache's lock.
        synchronized (favoriteFoodsCache) {
            if (favoriteFoodsCache.isEmpty()) {
                getAllFavorites();
            }
            exists = favoriteFoodsCache.contains(id);
        }
        return exists;
    }

    @Override
    public boolean existsJobActivity(final JobActivity jobActivity) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("jobactivityentry"), "Database not open! (083)");
                return false;
            }
        }
        // Existence is decided by date alone; any entry on the same date counts, whatever its
        // other fields.
        DateNoTime date = jobActivity.getDate();
        JobActivity jobActivityFromDb = getJobActivity(date);
        return jobActivityFromDb != null;
    }

    @Override
    public boolean existsRecipeData(final long id) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("recipedata"), "Database not open! (052)");
                return false;
            }
        }
        return exists(id, "recipedata", IRecipeDataTableProperties.DB_COLUMNS[0]);
    }

    @Override
    public boolean existsDailyValue(final DailyValue dailyValue) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("dailyvalueentry"), "Database not open! (256)");
                return false;
            }
        }
        // Existence is decided by date and index alone; any entry with both counts.
        DateNoTime date = dailyValue.getDate();
        int index = dailyValue.getIndex();
        DailyValue dailyValueFromDb = getDailyValue(date, index);
        return dailyValueFromDb != null;
    }

    @Override
    public boolean existsBarcode(final BarcodeAssignment barcode) {
        // After one open attempt that still leaves the database closed, false is returned, so
        // false also means the database is unavailable.
        boolean isOpen = isOpen();
        if (!isOpen) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("barcodeentry"), "Database not open! (087)");
                return false;
            }
        }
        // The EAN is matched with LIKE, so '%' and '_' in it act as wildcards; the food id must
        // match exactly. Both values are passed as bound arguments.
        StringBuilder selection = new StringBuilder();
        selection.append(IBarcodeTableProperties.DB_COLUMNS[0]);
        selection.append(" LIKE ? ");
        selection.append("AND ");
        selection.append(IBarcodeTableProperties.DB_COLUMNS[1]);
        selection.append(" = ?");
        Cursor cursor = null;
        try {
            cursor = database.query("barcodeentry", null, selection.toString(),
                    new String[] { barcode.getEan(), String.valueOf(barcode.getFoodId()) }, null, null, null);
            if (cursor.moveToFirst()) {
                return true;
            }
        } catch (SQLException e) {
            Log.e(Util.cutLogTag("barcodeentry"),
                    "Cannot get entry with EAN " + barcode.getEan() + " and food ID " + barcode.getFoodId() + ".");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // The encrypted store is consulted when the plain table has no match, including after a
        // failed query.
        if (encryptedOfflineDb != null && encryptedOfflineDb.existsBarcode(barcode)) {
            return true;
        }
        return false;
    }

    @Override
    public void deleteWeight(final BodyWeight weight) {
        DateNoTime date = weight.getDate();
        // Weights live in the plain table and, when present, in the encrypted Google Health store,
        // and copies are matched by date only. A Google Health entry is removed from the encrypted
        // store, and then the plain weight of the same date is looked up and removed. Any other
        // entry is removed from the plain table, and then the encrypted weight of the same date is
        // removed.
        if (SecondaryServerStatus.isGarmeRaEntry(weight.getSecondaryServerStatus())) {
            if (encryptedGarmeRaDb != null) {
                encryptedGarmeRaDb.deleteWeight(weight);
            }
            BodyWeight weightUneEncr = getWeightByDateUnencrypted(date);
            if (weightUneEncr != null) {
                deleteWeightUnencrypted(weightUneEncr);
            }
        } else {
            deleteWeightUnencrypted(weight);
            if (encryptedGarmeRaDb != null) {
                BodyWeight weightEncr = encryptedGarmeRaDb.getWeightByDate(date);
                if (weightEncr != null) {
                    encryptedGarmeRaDb.deleteWeight(weightEncr);
                }
            }
        }
    }

    @Override
    public void deleteWeightsOfSecondaryServer(final SecondaryServerStatus status) {
        // Google Health statuses are routed only to the encrypted store, so nothing is deleted
        // when that store is absent. Every other status goes to the plain table.
        if (SecondaryServerStatus.isGarmeRaEntry(status)) {
            if (encryptedGarmeRaDb != null) {
                encryptedGarmeRaDb.deleteWeightsOfSecondaryServer(status);
            }
        } else {
            deleteWeightsOfSecondaryServerInternal(status);
        }
    }

    public void deleteWeightsOfSecondaryServerInternal(final SecondaryServerStatus status) {
        // NONE returns early, so entries without a secondary server are never bulk-deleted here.
        if (SecondaryServerStatus.NONE.equals(status)) {
            return;
        }
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("weightentry"), "Database not open! (034)");
                return;
            }
        }
        // The status value is written straight into the where clause, so a value of 2 gives
        // "(<column>=2)". The builder capacity of 10 is only an initial size.
        int statusValue = status.getValue();
        StringBuilder selection = new StringBuilder(10);
        selection.append('(');
        selection.append(IBodyWeightTableProperties.DB_COLUMNS[10]);
        selection.append('=');
        selection.append(statusValue);
        selection.append(')');
        try {
            database.delete("weightentry",
                    selection.toString(), null);
        } catch (SQLException e) {
            Log.e(Util.cutLogTag("weightentry"), "Cannot delete weights for secondary server status.", e);
        }
    }

    @Override
    public void endExclusiveTransaction() {
        // This holds the static lock shared by all instances. An IllegalStateException from
        // endTransaction, such as when no transaction is in progress, is logged and not rethrown.
        synchronized (SYNC_DB_ACCESS) {
            if (!isOpen()) {
                open();
                if (!isOpen()) {
                    Log.e(Util.cutLogTag("CCNF_DATABASE"), "Database not open! (003)");
                    return;
                }
            }
            try {
                database.endTransaction();
            } catch (IllegalStateException e) {
                Log.w("CcnfDatabaseHelper", "Exception while ending a transaction", e);
            }
        }
    }

    @Override
    public int generateAndInsertPhoneticCodes(final boolean forFoods, final long id, final String text, final AppLocale locale) {
        // For foods nothing is generated while the flag is off, and 0 is returned. Sports codes
        // are always generated.
        if (forFoods && !generatePhoneticCodesForFoods) {
            return 0;
        }
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                PhoneticAlgorithm algorithm = PhoneticAlgorithm.DOUBLE_METAPHONE;
                String tableName = forFoods ? algorithm.getDatabaseTableNameFoods() : algorithm.getDatabaseTableNameSports();
                Log.e(Util.cutLogTag(tableName), "Database not open! (061)");
                return 0;
            }
        }
        String[] words = CcnfEncryptedOfflineDatabaseHelper.Companion.splitTextIntoWords(text);
        int codesAddedCount = 0;
        // A null locale produces codes for every AppLocale, so 3 qualifying words and 4 locales
        // give 12 inserts.
        AppLocale[] appLocales = locale == null ? AppLocale.values() : new AppLocale[] { locale };
        for (AppLocale appLocale : appLocales) {
            String acronym = appLocale.getAcronym();
            PhoneticAlgorithm algorithm = PhoneticAlgorithm.DOUBLE_METAPHONE;
            for (int i = 0; i < words.length; ++i) {
                String word = words[i];
                // Only words longer than two characters get a phonetic code
                if (word.length() > 2) {
                    PhoneticCode phoneticCode = new PhoneticCode();
                    phoneticCode.setId(id);
                    phoneticCode.setAppLocaleAcronym(acronym);
                    phoneticCode.setCode(algorithm.encode(word));
                    // The position is the index in the full word array, short words included. For
                    // words ["an", "egg", "salad"], only positions 1 and 2 are stored.
                    phoneticCode.setWordPosition(i);
                    String tableName = forFoods ? algorithm.getDatabaseTableNameFoods() : algorithm.getDatabaseTableNameSports();
                    insert(phoneticCode, tableName, phoneticCodeConverter);
                    // This counts insert calls; the result of insert is not checked.
                    ++codesAddedCount;
                }
            }
        }
        return codesAddedCount;
    }

    @Override
    public Cursor getAllConsumptionsAsCursor() {
        return getAllAsCursor("daycounterentry", IConsumptionTableProperties.DB_COLUMNS, consumptionConverter);
    }

    @Override
    public Cursor getAllBarcodesAsCursor() {
        return getAllAsCursor("barcodeentry", IBarcodeTableProperties.DB_COLUMNS, barcodeConverter);
    }

    @Override
    public Cursor getAllDailyValuesAsCursor() {
        return getAllAsCursor("dailyvalueentry", DailyValueTableProperties.INSTANCE.getDB_COLUMNS(),
                dailyValueConverter);
    }

    @Override
    public Collection<Brand> getAllBrands() {
        if (encryptedOfflineDb != null) {
            return encryptedOfflineDb.getAllBrands();
        }
        // When the encrypted offline database is present, brands come only from it and the plain
        // table is not read. The double cast is unchecked and relies on the brand converter
        // producing Brand entries.
        return (Collection<Brand>) (Collection) getAll("brandentry",
                IBrandTableProperties.DB_COLUMNS, brandConverter);
    }

    @Override
    public List<Consumption> getAllConsumptions(final Context context, final DateNoTime startDay, final DateNoTime endDay, final DatabaseIdCache<Food> knownFoodsCache,
            final boolean loadFoods) {
        List<Consumption> consumptions = new ArrayList<Consumption>();
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("daycounterentry"), "Database not open! (005)");
                return consumptions;
            }
        }
        // The span runs from 00:00:00.000 of startDay to 23:59:59.999 of endDay in the default
        // time zone, with both bounds inclusive. If startDay equals endDay, one whole day is
        // covered; if endDay is earlier, nothing matches. The bounds use the converter's own date
        // encoding and go into the SQL as numeric literals.
        Calendar cal = Calendar.getInstance();
        // Start of the time span:
        cal.setTime(startDay.toDate());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long startVal = ((ConsumptionConverter) consumptionConverter).convertDateToDatabase(cal.getTime());
        // End of the time span:
        cal.setTime(endDay.toDate());
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        long endVal = ((ConsumptionConverter) consumptionConverter).convertDateToDatabase(cal.getTime());
        Cursor cursor = null;
        try {
            cursor = database.query("daycounterentry", null,
                    IConsumptionTableProperties.DB_COLUMNS[3]
                            + " >= " + startVal + " AND "
                            + IConsumptionTableProperties.DB_COLUMNS[3]
                            + " <= " + endVal, null, null, null,
                    IConsumptionTableProperties.DB_COLUMNS[consumptionConverter.getColumnSortIndex(dbLocale)] + " ASC");
            if (cursor.moveToFirst()) {
                do {
                    Consumption consumption = (Consumption) consumptionConverter.convertCursorToEntry(cursor, dbLocale);
                    // Rows that the converter turns into null are skipped.
                    if (consumption != null) {
                        consumptions.add(consumption);
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            Log.e(Util.cutLogTag("daycounterentry"), "Cannot get all entries of a time span.", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // Foods are attached after the cursor is closed, even when the query failed and the list
        // is empty.
        initFoodsForConsumptions(context, consumptions, knownFoodsCache, loadFoods);
        return consumptions;
    }

    @Override
    public List<DailyValue> getAllDailyValues(final DateNoTime startDay, final DateNoTime endDay, final int index) {
        List<DailyValue> values = new ArrayList<DailyValue>();
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("dailyvalueentry"),
                        "Database not open! No get all daily values for time span and index possible!");
                return values;
            }
        }
        // Same inclusive whole-day span as for consumptions, encoded by the daily value converter.
        Calendar cal = Calendar.getInstance();
        // Start of the time span:
        cal.setTime(startDay.toDate());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long startVal = ((DailyValueConverter) dailyValueConverter).convertDateToDatabase(cal.getTime());
        // End of the time span:
        cal.setTime(endDay.toDate());
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        long endVal = ((DailyValueConverter) dailyValueConverter).convertDateToDatabase(cal.getTime());
        Cursor cursor = null;
        try {
            DailyValueTableProperties properties = DailyValueTableProperties.INSTANCE;
            cursor = database.query("dailyvalueentry", null,
                    properties.getDB_COLUMNS()[1] + " >= " + startVal + " AND "
                            + properties.getDB_COLUMNS()[1] + " <= " + endVal + " AND "
                            + properties.getDB_COLUMNS()[2] + " = " + index,
                    null, null, null,
                    properties.getDB_COLUMNS()[dailyValueConverter.getColumnSortIndex(dbLocale)] + " ASC");
            if (cursor.moveToFirst()) {
                do {
                    DailyValue value = (DailyValue) dailyValueConverter.convertCursorToEntry(cursor, dbLocale);
                    values.add(value);
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            Log.e(Util.cutLogTag("dailyvalueentry"), "Cannot get all entries of a day.", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return values;
    }

    @Override
    public List<DaySummary> getAllDaySummaries(final DateNoTime startDay, final DateNoTime endDay) {
        List<DaySummary> summaries = new ArrayList<DaySummary>();
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("statisticsentry"), "Database not open! (030)");
                return summaries;
            }
        }
        // Same inclusive whole-day span as for consumptions, encoded by the day summary converter.
        Calendar cal = Calendar.getInstance();
        // Start of the time span:
        cal.setTime(startDay.toDate());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long startVal = ((DaySummaryConverter) daySummaryConverter).convertDateToDatabase(cal.getTime());
        // End of the time span:
        cal.setTime(endDay.toDate());
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        long endVal = ((DaySummaryConverter) daySummaryConverter).convertDateToDatabase(cal.getTime());
        Cursor cursor = null;
        try {
            cursor = database.query("statisticsentry", null,
                    IDaySummaryTableProperties.DB_COLUMNS[1]
                            + " >= " + startVal + " AND "
                            + IDaySummaryTableProperties.DB_COLUMNS[1]
                            + " <= " + endVal, null, null, null,
                    IDaySummaryTableProperties.DB_COLUMNS[daySummaryConverter.getColumnSortIndex(dbLocale)]
                            + " " + daySummaryConverter.getSortOrder());
            if (cursor.moveToFirst()) {
                do {
                    DaySummary summary = (DaySummary) daySummaryConverter.convertCursorToEntry(cursor, dbLocale);
                    if (summary != null) {
                        summaries.add(summary);
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            Log.e(Util.cutLogTag("statisticsentry"), "Cannot get day summaries for a time span.", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return summaries;
    }
}
