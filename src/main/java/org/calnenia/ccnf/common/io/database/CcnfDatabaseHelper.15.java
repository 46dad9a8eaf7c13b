package org.calnenia.ccnf.common.io.database;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.calnenia.android.common.database.DatabaseIdCache;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.io.data.BarcodeAssignment;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.Brand;
import org.calnenia.ccnf.common.io.data.Category;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.DailyValue;
import org.calnenia.ccnf.common.io.data.DaySummary;
import org.calnenia.ccnf.common.io.data.Event;
import org.calnenia.ccnf.common.io.data.Favorite;
import org.calnenia.ccnf.common.io.data.IngredientData;
import org.calnenia.ccnf.common.io.data.PhoneticAlgorithm;
import org.calnenia.ccnf.common.io.data.PhoneticCode;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.data.Training;
import org.calnenia.ccnf.common.io.database.converter.BarcodeConverter;
import org.calnenia.ccnf.common.io.database.converter.BodyWeightConverter;
import org.calnenia.ccnf.common.io.database.converter.BrandConverter;
import org.calnenia.ccnf.common.io.database.converter.CategoryConverter;
import org.calnenia.ccnf.common.io.database.converter.ConsumptionConverter;
import org.calnenia.ccnf.common.io.database.converter.DailyValueConverter;
import org.calnenia.ccnf.common.io.database.converter.DaySummaryConverter;
import org.calnenia.ccnf.common.io.database.converter.EventConverter;
import org.calnenia.ccnf.common.io.database.converter.FavoriteConverter;
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter;
import org.calnenia.ccnf.common.io.database.converter.IngredientDataConverter;
import org.calnenia.ccnf.common.io.database.converter.SportConverter;
import org.calnenia.ccnf.common.io.database.converter.TrainingConverter;
import org.calnenia.ccnf.common.io.database.tableproperties.IBodyWeightTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.ISportTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.ITrainingTableProperties;
import org.calnenia.ccnf.common.io.database.util.IdHitCounter;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

/**
 * Reads and writes the plain SQLite database and, where present, the encrypted offline and Google
 * Health helpers, merging their results. Most methods try to open the database on demand and
 * return an empty result or null if it stays closed.
 */
public class CcnfDatabaseHelper extends Binder implements ICcnfDatabase,SharedPreferences.OnSharedPreferenceChangeListener{

    private final String unknownName;

    private SQLiteDatabase database;

    private AppLocale dbLocale;


    private CcnfEncryptedOfflineDatabaseHelper encryptedOfflineDb;

    private CcnfEncryptedGarmeRaDatabaseHelper encryptedGarmeRaDb;

    // cache of favorite food IDs
    private final Set<Long> favoriteFoodsCache = new HashSet<Long>();

    // food IDs for fake express entries
    private long fakeExpressEnergyFoodId = -1;
    private long fakeExpressLegacyEnergyFoodId = -1;
    private long fakeExpressFatFoodId = -1;
    private long fakeExpressCarbsFoodId = -1;
    private long fakeExpressProteinFoodId = -1;
    private long fakeExpressPurineFoodId = -1;

    // converters
    private final IDatabaseEntryConverter categoryConverter = new CategoryConverter();
    private final IDatabaseEntryConverter consumptionConverter = new ConsumptionConverter();
    private final IDatabaseEntryConverter favoriteConverter = new FavoriteConverter();
    private final IDatabaseEntryConverter daySummaryConverter = new DaySummaryConverter();
    private final IDatabaseEntryConverter bodyWeightConverter = new BodyWeightConverter();
    private final IDatabaseEntryConverter ingredientDataConverter = new IngredientDataConverter();
    private final IDatabaseEntryConverter sportConverter = new SportConverter();
    private final IDatabaseEntryConverter trainingConverter = new TrainingConverter();
    private final IDatabaseEntryConverter dailyValueConverter = new DailyValueConverter();
    private final IDatabaseEntryConverter barcodeConverter = new BarcodeConverter();
    private final IDatabaseEntryConverter brandConverter = new BrandConverter();
    private final IDatabaseEntryConverter eventConverter = new EventConverter();

    @Override
    @SuppressLint("UseSparseArrays")
    public List<Sport> getSportsThatMatchFuzzy(final String searchText, final boolean displayOnly,
                                               final DatabaseIdCache<Sport> cache) {
        final List<Sport> result = new ArrayList<Sport>();
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("sportentry"), "Database not open! (070)");
                return result;
            }
        }

        // searchText must not be null. If it is empty or only whitespace, an empty list is
        // returned without consulting the encrypted database.
        final String text = searchText.trim();
        if (!text.isEmpty()) {
            // build cache for searched phonetic codes with their location and frequency
            final Locale defaultLocale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
            final String[] searchWords = CcnfEncryptedOfflineDatabaseHelper.Companion.splitTextIntoWords(text);
            for (int i = 0; i < searchWords.length; i++) {
                searchWords[i] = removeSearchStringCharacters(searchWords[i]).trim()
                        .toLowerCase(defaultLocale);
            }
            final Map<Long, IdHitCounter> counterHitMap = new HashMap<Long, IdHitCounter>();
            final PhoneticAlgorithm pa = PhoneticAlgorithm.DOUBLE_METAPHONE;
            final List<String> searchCodes = new ArrayList<String>(searchWords.length);
            for (final String s : searchWords) {
                // Words of two characters or fewer are not encoded. Identical codes from different
                // words are searched only once.
                if (s.length() > 2) {
                    final String code = pa.encode(s);
                    if (!Util.isNullOrEmpty(code) && !searchCodes.contains(code)) {
                        searchCodes.add(code);
                    }
                }
            }
            final String tableName = pa.getDatabaseTableNameSports();
            final AppLocale appLocale = this.dbLocale;
            final List<PhoneticCode> phoneticCodes = getPhoneticCodes(tableName, searchCodes, appLocale, null);
            for (final PhoneticCode code : phoneticCodes) {
                final long id = code.getId();
                final int wordPosition = code.getWordPosition();
                // One counter is kept per object ID. Further codes that hit the same ID raise its
                // count and update its word index.
                final IdHitCounter counter = counterHitMap.get(id);
                if (null == counter) {
                    final IdHitCounter newCounter = new IdHitCounter(id, wordPosition);
                    counterHitMap.put(id, newCounter);
                } else {
                    counter.increment();
                    counter.updateWordIndex(wordPosition);
                }
            }

            // collect at most 100 found IDs; skipped deleted cached entries are not counted
            final Set<IdHitCounter> uniqueIds = new TreeSet<IdHitCounter>(counterHitMap.values());
            final StringBuilder idStmt = new StringBuilder();
            int counter = 0;
            // The TreeSet walks the counters in IdHitCounter's own ordering. Cached hits are added
            // to the result in that order, while rows loaded from the table follow the converter's
            // sort order and come after all cached hits.
            for (final IdHitCounter c : uniqueIds) {
                // Both cached hits and IDs queued for the SQL query count toward the limit of 100.
                // Because the query results are filtered afterwards, fewer than 100 entries can
                // come back.
                if (counter >= 100) {
                    break;
                }
                final long objectId = c.getObjectId();
                final Sport object;
                if (null == cache) {
                    object = null;
                } else {
                    object = cache.get(objectId);
                }
                if (object == null) {
                    // Only long IDs are written into this clause, so no quoting or binding is
                    // needed. A null cache sends every ID to the query.
                    if (idStmt.length() > 0) {
                        idStmt.append(" OR ");
                    }
                    idStmt.append('(');
                    idStmt.append(ISportTableProperties.DB_COLUMNS[0]);
                    idStmt.append(" = ");
                    idStmt.append(objectId);
                    idStmt.append(')');
                } else {
                    if (displayOnly && object.isDeleted()) {
                        continue;
                    }
                    // add cached entry
                    result.add(object);
                }
                counter++;
            }

            if (idStmt.length() > 0) {
                final String tableName1 = "sportentry";
                // The sort column depends on dbLocale, so the order of the loaded rows can change
                // with the database locale.
                final int sortColumnIndex = this.sportConverter.getColumnSortIndex(this.dbLocale);
                final StringBuilder statement = new StringBuilder(80);
                statement.append("SELECT * FROM ").append(tableName1);
                statement.append(" WHERE ( ").append(idStmt).append(" ) ORDER BY ");
                statement.append(ISportTableProperties.DB_COLUMNS[sortColumnIndex]);
                statement.append(' ').append(this.sportConverter.getSortOrder());
                Cursor cursor = null;
                try {
                    cursor = this.database.rawQuery(statement.toString(), null);
                    // we could ignore any duplicate entry here as the counter map assures uniqueness
                    if (cursor.moveToFirst()) {
                        do {
                            final Sport entry = (Sport) this.sportConverter.convertCursorToEntry(cursor, this.dbLocale);
                            if ((entry != null) && (!entry.isDeleted() || !displayOnly)) {
                                result.add(entry);
                            }
                        } while (cursor.moveToNext());
                    }
                } catch (final SQLException e) {
                    Log.e(Util.cutLogTag("sportentry"), "Cannot get matching sport.", e);
                } finally {
                    if ((cursor != null) && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }

            // delegate to encrypted database
            final CcnfEncryptedOfflineDatabaseHelper encryptedOfflineDb = this.encryptedOfflineDb;
            // The encrypted helper receives searchText as given, not the trimmed text, and its
            // results are appended after all plain results.
            if (null != encryptedOfflineDb) {
                final List<Sport> encryptedSports = encryptedOfflineDb
                        .getSportsThatMatchFuzzy(searchText, cache);
                result.addAll(encryptedSports);
            }
        }
        return result;
    }

    @Override
    public Training getTraining(final long trainingId, final SecondaryServerStatus status,
                                final DatabaseIdCache<Sport> cache) {
        final Training result;
        // Google Health entries are read only from the encrypted helper. Without that helper the
        // result is null and no sport is attached.
        if (SecondaryServerStatus.isGarmeRaEntry(status)) {
            if (null == this.encryptedGarmeRaDb) {
                result = null;
            } else {
                result = this.encryptedGarmeRaDb.getTraining(trainingId, status);
            }
        } else {
            final String idColumnName = ITrainingTableProperties.DB_COLUMNS[0];
            result = (Training) get(trainingId, "trainingentry", idColumnName, this.trainingConverter);
        }
        if (null != result) {
            final long sportId = result.getSportId();
            Sport sport;
            if (null != cache) {
                sport = cache.get(sportId);
            } else {
                sport = null;
            }
            // The sport is resolved from the cache first, then from the database. A sport loaded
            // from the database is added to the cache; the placeholder is never added.
            if (null == sport) {
                sport = getSport(sportId);
                if (null == sport) {
                    // If the sport no longer exists, a placeholder carries the unknown name and
                    // the original sport ID, so the training always has a non-null sport.
                    sport = new Sport();
                    sport.setName(this.unknownName);
                    sport.setDisplayTrainingDistance(false);
                    sport.setId(sportId, false);
                } else if (null != cache) {
                    cache.add(sport);
                }
            }
            result.setSport(sport);
        }
        return result;
    }

    @Override
    public BodyWeight getWeight(final long id, final SecondaryServerStatus status) {
        final BodyWeight result;
        // A Google Health status never reaches the plain table, even when the encrypted helper is
        // missing.
        if (SecondaryServerStatus.isGarmeRaEntry(status)) {
            if (null == this.encryptedGarmeRaDb) {
                result = null;
            } else {
                return this.encryptedGarmeRaDb.getWeight(id, status);
            }
        } else {
            if (!isOpen()) {
                open();
                if (!isOpen()) {
                    Log.e(Util.cutLogTag("weightentry"), "Database not open! (036)");
                    return null;
                }
            }
            result = (BodyWeight) get(id, "weightentry", IBodyWeightTableProperties.DB_COLUMNS[0],
                    this.bodyWeightConverter);
        }
        return result;
    }

    @Override
    public BodyWeight getWeightByDate(DateNoTime date) {
        // The unencrypted entry takes precedence. The encrypted helper is asked only when no plain
        // entry exists for this date.
        BodyWeight result = getWeightByDateUnencrypted(date);
        if (null != result) {
            return result;
        }

        // delegate to encrypted database
        if (null != this.encryptedGarmeRaDb) {
            result = this.encryptedGarmeRaDb.getWeightByDate(date);
            if (null != result) {
                return result;
            }
        }

        return null;
    }

    @Override
    public List<BodyWeight> getWeightsFromToDates(DateNoTime from, DateNoTime to) {
        List<BodyWeight> result = new ArrayList<BodyWeight>();
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("weightentry"), "Database not open! (042)");
                return result;
            }
        }
        final long fromDB = ((BodyWeightConverter) this.bodyWeightConverter).convertDateToDatabase(from);
        final long toDB = ((BodyWeightConverter) this.bodyWeightConverter).convertDateToDatabase(to);
        Cursor cursor = null;
        try {
            final String colDate = IBodyWeightTableProperties.DB_COLUMNS[3];
            // Both bounds are inclusive. The dates are compared in the converter's database form.
            // The query is always ascending, whatever the converter's sort order is.
            cursor = this.database.query("weightentry", null, colDate + " >= " + fromDB
                    + " AND " + colDate + " <= " + toDB, null, null, null, IBodyWeightTableProperties.DB_COLUMNS[this.bodyWeightConverter
                    .getColumnSortIndex(this.dbLocale)] + " " + "ASC");
            if (cursor.moveToFirst()) {
                do {
                    final BodyWeight entry = (BodyWeight) this.bodyWeightConverter.convertCursorToEntry(cursor, this.dbLocale);
                    if (null != entry) {
                        result.add(entry);
                    }
                } while (cursor.moveToNext());
            }
        } catch (final SQLException e) {
            Log.e(Util.cutLogTag("weightentry"), "Cannot get all from/to entries.", e);
        } finally {
            if ((null != cursor) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // delegate to encrypted database
        List<BodyWeight> encryptedWeights;
        if (null == this.encryptedGarmeRaDb) {
            encryptedWeights = new ArrayList<BodyWeight>();
        } else {
            encryptedWeights = this.encryptedGarmeRaDb.getWeightsFromToDates(from, to);
        }

        if (encryptedWeights.isEmpty()) {
            // no encrypted data found: return unencrypted weights
            return result;
        } else if (result.isEmpty()) {
            // no unencrypted data found: return found encrypted weights
            return encryptedWeights;
        } else {
            // we found both unencrypted and encrypted data: merge both lists
            // but we need ascending order
            result.addAll(encryptedWeights);
            // The merged list is re-sorted by date, earliest first, to match the ASC order of the
            // query above. The difference is taken in seconds before the cast to int.
            result.sort((w1,w2)-> (int)((w1.getDate().getTime() - w2.getDate().getTime()) / 1000));
        }
        return result;
    }

    @Override
    public List<BodyWeight> getWeightsNumberToDate(final DateNoTime date, final int numberOfEntries) {
        List<BodyWeight> result = new ArrayList<BodyWeight>();
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("weightentry"), "Database not open! (043)");
                return result;
            }
        }

        // unencrypted data
        final long toDB = ((BodyWeightConverter) this.bodyWeightConverter).convertDateToDatabase(date);
        Cursor cursor = null;
        try {
            final String colDate = IBodyWeightTableProperties.DB_COLUMNS[3];
            cursor = this.database.query("weightentry", null, colDate + "<=" + toDB, null,
                    null, null, IBodyWeightTableProperties.DB_COLUMNS[this.bodyWeightConverter.getColumnSortIndex(this.dbLocale)]
                            + " " + this.bodyWeightConverter.getSortOrder());
            if (cursor.moveToFirst()) {
                do {
                    final BodyWeight entry = (BodyWeight) this.bodyWeightConverter.convertCursorToEntry(cursor, this.dbLocale);
                    if (null != entry) {
                        result.add(entry);
                    }
                } while (cursor.moveToNext() && (result.size() < numberOfEntries));
            }
        } catch (final SQLException e) {
            Log.e(Util.cutLogTag("weightentry"), "Cannot get all number to date entries.", e);
        } finally {
            if ((null != cursor) && !cursor.isClosed()) {
                cursor.close();
            }
        }


        // delegate to encrypted database
        List<BodyWeight> encryptedWeights;
        if (null == this.encryptedGarmeRaDb) {
            encryptedWeights = new ArrayList<BodyWeight>();
        } else {
            encryptedWeights = this.encryptedGarmeRaDb.getWeightsNumberToDate(date, numberOfEntries);
        }

        // A trim is applied only when both sources returned rows. A single-source list is returned
        // exactly as that source produced it.
        if (encryptedWeights.isEmpty()) {
            // no encrypted data found: return unencrypted weights
            return result;
        } else if (result.isEmpty()) {
            // no unencrypted data found: return found encrypted weights
            return encryptedWeights;
        } else {
            // we found both unencrypted and encrypted data: merge both lists
            // in the converter's sort order
            result.addAll(encryptedWeights);
            // The merged list follows the converter's sort order so that it lines up with the
            // order of the plain query above.
            if ("ASC".equals(this.bodyWeightConverter.getSortOrder())) {
                result.sort((w1,w2)->(int) ((w1.getDate().getTime() - w2.getDate().getTime()) / 1000));
            } else {
                result.sort((w1,w2)->(int) ((w2.getDate().getTime() - w1.getDate().getTime()) / 1000));
            }
            // drop last elements (too many elements)
            while (result.size() > numberOfEntries) {
                result.remove(result.size() - 1);
            }
        }
        return result;
    }

    @Override
    public List<BodyWeight> getWeightsOfSecondaryServer(final SecondaryServerStatus serverStatus) {
        final List<BodyWeight> result = new ArrayList<BodyWeight>();
        // Google Health entries come only from the encrypted helper, and without it the result is
        // an empty list. NONE also yields an empty list. Any other status is matched against
        // column 10 of the plain table.
        if (SecondaryServerStatus.isGarmeRaEntry(serverStatus)) {
            if (null != this.encryptedGarmeRaDb) {
                return this.encryptedGarmeRaDb.getWeightsOfSecondaryServer(serverStatus);
            }
        } else if (!SecondaryServerStatus.NONE.equals(serverStatus)) {
            if (!isOpen()) {
                open();
                if (!isOpen()) {
                    Log.e(Util.cutLogTag("weightentry"), "Database not open! (044)");
                    return result;
                }
            }
            // unencrypted data
            final StringBuilder statement = new StringBuilder(10);
            final int status = serverStatus.getValue();
            statement.append('(');
            statement.append(IBodyWeightTableProperties.DB_COLUMNS[10]);
            statement.append('=');
            statement.append(status);
            statement.append(')');
            Cursor cursor = null;
            try {
                cursor = this.database.query("weightentry", null, statement.toString(),
                        null, null, null,
                        IBodyWeightTableProperties.DB_COLUMNS[this.bodyWeightConverter.getColumnSortIndex(this.dbLocale)]
                                + " " + "ASC");
                if (cursor.moveToFirst()) {
                    do {
                        final BodyWeight entry = (BodyWeight) this.bodyWeightConverter.convertCursorToEntry(cursor, this.dbLocale);
                        if (null != entry) {
                            result.add(entry);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (final SQLException e) {
                Log.e(Util.cutLogTag("weightentry"),
                        "Cannot get all secondary server entries.", e);
            } finally {
                if ((null != cursor) && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        return result;
    }

    @Override
    public boolean ignoreFoodIdForRecentlyUsedFoods(final long foodId) {
        // An ID stays at -1 until it is set, so the positive check keeps -1 and 0 from ever
        // matching.
        if ((foodId == this.fakeExpressEnergyFoodId) && (this.fakeExpressEnergyFoodId > 0)) {
            return true;
        }
        if ((foodId == this.fakeExpressLegacyEnergyFoodId) && (this.fakeExpressLegacyEnergyFoodId > 0)) {
            return true;
        }
        if ((foodId == this.fakeExpressFatFoodId) && (this.fakeExpressFatFoodId > 0)) {
            return true;
        }
        if ((foodId == this.fakeExpressCarbsFoodId) && (this.fakeExpressCarbsFoodId > 0)) {
            return true;
        }
        if ((foodId == this.fakeExpressProteinFoodId) && (this.fakeExpressProteinFoodId > 0)) {
            return true;
        }
        if ((foodId == this.fakeExpressPurineFoodId) && (this.fakeExpressPurineFoodId > 0)) {
            return true;
        }
        return false;
    }

    @Override
    public void insertBarcode(final BarcodeAssignment object) {
        insert(object, "barcodeentry", this.barcodeConverter);
    }

    @Override
    public void insertBrands(final Collection<Brand> objects) {
        // The open check runs once for the whole batch. A null collection is a no-op.
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("brandentry"), "Database not open! (089)");
                return;
            }
        }
        if (null != objects) {
            for (final Brand object : objects) {
                insert(object, "brandentry", this.brandConverter);
            }
        }
    }

    @Override
    public void insertCategory(final Category object) {
        insert(object, "categoryentry", this.categoryConverter);
    }

    @Override
    public long insertConsumption(final Consumption object) {
        final long result = insert(object, "daycounterentry", this.consumptionConverter);
        // A negative result leaves the object's ID unchanged, so callers must check the returned
        // value.
        if (result >= 0) {
            object.setId(result);
        }
        return result;
    }

    @Override
    public long insertDailyValue(final DailyValue object) {
        final long result = insert(object, "dailyvalueentry", this.dailyValueConverter);
        if (result >= 0) {
            object.setId(result);
        }
        return result;
    }

    @Override
    public long insertDaySummary(final DaySummary object) {
        final long result = insert(object, "statisticsentry", this.daySummaryConverter);
        if (result >= 0) {
            object.setId(result);
        }
        return result;
    }

    @Override
    public long insertEvent(final Event object) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("evententry"), "Database not open! (095)");
                return -1;
            }
        }
        // -1 is returned without inserting when the database cannot be opened. The object's ID is
        // set only on success.
        final long result = insert(object, "evententry", this.eventConverter);
        if (result >= 0) {
            object.setId(result);
        }
        return result;
    }

    @Override
    public void insertFavorite(final Favorite object) {
        // The row is inserted before the lock is taken. An empty cache is not extended by one ID;
        // getAllFavorites is called instead. The ID added is the one the object already holds,
        // because the insert result is not applied to it.
        insert(object, "favoriteentry", this.favoriteConverter);
        synchronized (this.favoriteFoodsCache) {
            if (this.favoriteFoodsCache.isEmpty()) {
                getAllFavorites();
            } else {
                this.favoriteFoodsCache.add(object.getId());
            }
        }
    }

    @Override
    public long insertIngredientData(final IngredientData object) {
        final long result = insert(object, "ingredientdata", this.ingredientDataConverter);
        if (result >= 0) {
            object.setId(result);
        }
        return result;
    }
}
