package org.calnenia.ccnf.common.io.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteTransactionListener;
import android.os.Binder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.calnenia.android.common.database.DatabaseIdCache;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.data.Training;
import org.calnenia.ccnf.common.io.database.converter.BodyWeightConverter;
import org.calnenia.ccnf.common.io.database.converter.FoodConverter;
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter;
import org.calnenia.ccnf.common.io.database.converter.SportConverter;
import org.calnenia.ccnf.common.io.database.converter.TrainingConverter;
import org.calnenia.ccnf.common.io.database.tableproperties.IFoodTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.ISportTableProperties;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

public class CcnfDatabaseHelper extends Binder implements ICcnfDatabase,
                                                          SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * A static lock, so it is shared by every instance of this helper.
     */
    private static final Object SYNC_DB_ACCESS = new Object();

    /**
     * These placeholders are single shared instances. Every consumption or training matched to
     * them holds the same object, so changing one changes all.
     */
    private static final Food FAKE_EXPRESS_INPUT_ENERGY_FOOD;
    private static final Food FAKE_EXPRESS_INPUT_FAT_FOOD;
    private static final Food FAKE_EXPRESS_INPUT_CARBS_FOOD;
    private static final Food FAKE_EXPRESS_INPUT_PROTEIN_FOOD;
    private static final Food FAKE_EXPRESS_INPUT_PURINE_FOOD;

    private static final Sport FAKE_EXPRESS_INPUT_SPORT;
    private static final Sport GOOGLE_HEALTH_SPORT;

    static {
        FAKE_EXPRESS_INPUT_ENERGY_FOOD = new Food();
        FAKE_EXPRESS_INPUT_FAT_FOOD = new Food();
        FAKE_EXPRESS_INPUT_CARBS_FOOD = new Food();
        FAKE_EXPRESS_INPUT_PROTEIN_FOOD = new Food();
        FAKE_EXPRESS_INPUT_PURINE_FOOD = new Food();

        FAKE_EXPRESS_INPUT_SPORT = new Sport();

        GOOGLE_HEALTH_SPORT = new Sport();
    }

    private final String unknownName;

    private final Set<Long> favoriteFoodsCache = new HashSet<>();

    private final Set<Long> favoriteSportsCache = new HashSet<>();

    private final Set<Long> favoriteListsCache = new HashSet<>();

    private final IDatabaseEntryConverter foodConverter = new FoodConverter();

    private final IDatabaseEntryConverter bodyWeightConverter = new BodyWeightConverter();

    private final IDatabaseEntryConverter sportConverter = new SportConverter();

    private final IDatabaseEntryConverter trainingConverter = new TrainingConverter();

    private SQLiteDatabase database = null;

    private AppLocale dbLocale;

    private CcnfEncryptedOfflineDatabaseHelper encryptedOfflineDb;

    /**
     * -1 means "not assigned". The lookups match these ids only when they are positive.
     */
    private long fakeExpressEnergyFoodId = -1L;

    private long fakeExpressLegacyEnergyFoodId = -1L;

    private long fakeExpressFatFoodId = -1L;

    private long fakeExpressCarbsFoodId = -1L;

    private long fakeExpressProteinFoodId = -1L;

    private long fakeExpressPurineFoodId = -1L;

    private long fakeExpressSportId = -1L;

    private long garmeRaSportId = -1L;

    @SuppressLint("UseSparseArrays")
    private void initFoodsForConsumptions(final Context context, final List<Consumption> consumption,
                                          final DatabaseIdCache<Food> foodCache,
                                          final boolean useEntryForNotFound) {

        final Map<Long, List<Consumption>> foodIdToConsumptionEntryMap = new HashMap<>();
        final StringBuilder foodIds = new StringBuilder();
        final StringBuilder uploadIds = new StringBuilder();

        for (Iterator<Consumption> iterator = consumption.iterator(); iterator.hasNext(); ) {
            Consumption consumptionEntry = iterator.next();

            if (consumptionEntry.isFromFood()) {
                // search for food for this consumption
                final long foodId = consumptionEntry.getFoodId();

                // Both the current and the legacy energy id map to the same shared food. An id of
                // -1 (unset) never matches because of the positive check.
                if ((foodId == fakeExpressEnergyFoodId && fakeExpressEnergyFoodId > 0L) ||
                        (foodId == fakeExpressLegacyEnergyFoodId && fakeExpressLegacyEnergyFoodId > 0L)) {

                    consumptionEntry.setFood(FAKE_EXPRESS_INPUT_ENERGY_FOOD);
                } else if (foodId == fakeExpressFatFoodId && fakeExpressFatFoodId > 0L) {
                    consumptionEntry.setFood(FAKE_EXPRESS_INPUT_FAT_FOOD);
                } else if (foodId == fakeExpressCarbsFoodId && fakeExpressCarbsFoodId > 0L) {
                    consumptionEntry.setFood(FAKE_EXPRESS_INPUT_CARBS_FOOD);
                } else if (foodId == fakeExpressProteinFoodId && fakeExpressProteinFoodId > 0L) {
                    consumptionEntry.setFood(FAKE_EXPRESS_INPUT_PROTEIN_FOOD);
                } else if (foodId == fakeExpressPurineFoodId && fakeExpressPurineFoodId > 0L) {
                    consumptionEntry.setFood(FAKE_EXPRESS_INPUT_PURINE_FOOD);
                } else {
                    final Food foodInCache = foodCache == null ? null : foodCache.get(foodId);

                    if (foodInCache != null) {
                        consumptionEntry.setFood(foodInCache);
                    } else {
                        // Consumptions are grouped by food id, so one row fills all of them. The
                        // batch size counts distinct ids, not consumptions.
                        foodIdToConsumptionEntryMap.computeIfAbsent(foodId, newKey -> new ArrayList<>(2))
                                .add(consumptionEntry);

                        // With an encrypted offline database present, ids up to 100000 and from
                        // 300001 upward are matched against the upload-id column (index 42)
                        // instead of the row id. Ids 100001 to 300000, and every id when there is
                        // no offline database, go by row id (column 0).
                        if (encryptedOfflineDb != null && (foodId <= 100000L || foodId >= 300001L)) {
                            // add to query for upload IDs
                            if (uploadIds.length() > 0) {
                                uploadIds.append(" OR ");
                            }

                            uploadIds.append('(');
                            uploadIds.append(IFoodTableProperties.DB_COLUMNS[42]);
                            uploadIds.append(" = ");
                            uploadIds.append(foodId);
                            uploadIds.append(')');
                        } else {
                            // The same id can be appended more than once when several consumptions
                            // share it. This only repeats an OR term.
                            if (foodIds.length() > 0) {
                                foodIds.append(" OR ");
                            }

                            foodIds.append('(');
                            foodIds.append(IFoodTableProperties.DB_COLUMNS[0]);
                            foodIds.append(" = ");
                            foodIds.append(foodId);
                            foodIds.append(')');
                        }
                    }
                }
            }

            // resolve pending IDs in batches of 100 or at the end of the list
            if (foodIdToConsumptionEntryMap.size() < 100
                    && (foodIdToConsumptionEntryMap.isEmpty() || iterator.hasNext())) {
                continue;
            }

            // query database & collect all results

            if (!Util.isTrimEmpty(foodIds.toString())) {
                // query by foods table IDs
                Cursor cursor = null;

                try {
                    StringBuilder selection = new StringBuilder(80).append("SELECT * FROM ");


                    selection.append("foodentry");
                    selection.append(" WHERE ( ").append(foodIds).append(" )");

                    cursor = database.rawQuery(selection.toString(), null);

                    if (cursor.moveToFirst()) {
                        do {
                            final Food food = (Food) foodConverter.convertCursorToEntry(cursor, dbLocale);

                            if (food != null) {
                                // Every row returned is cached, even one that no longer has a
                                // pending consumption.
                                if (foodCache != null) {
                                    foodCache.add(food);
                                }

                                // Removing the id means the upload-id query, the offline database
                                // and the placeholder step only ever see ids that are still
                                // unresolved.
                                final List<Consumption> consListForFood = foodIdToConsumptionEntryMap.remove(
                                        food.getId());

                                if (consListForFood != null) {
                                    for (final Iterator<Consumption> it=consListForFood.iterator(); it.hasNext(); ) {
                                        final Consumption cons = it.next();

                                        if (cons != null) {
                                            cons.setFood(food);
                                        }
                                    }
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                } catch (SQLException e) {
                    Log.e(Util.cutLogTag("foodentry"), "Cannot get matching food for consumption.", e);
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }

            if (!Util.isTrimEmpty(uploadIds.toString())) {
                // query by upload IDs
                Cursor cursor = null;

                try {
                    StringBuilder selection = new StringBuilder(80).append("SELECT * FROM ");

                    selection.append("foodentry");
                    selection.append(" WHERE ( ").append(uploadIds).append(" )");

                    cursor = database.rawQuery(selection.toString(), null);

                    if (cursor.moveToFirst()) {
                        do {
                            final Food food = (Food) foodConverter.convertCursorToEntry(cursor, dbLocale);

                            if (food != null) {
                                if (foodCache != null) {
                                    foodCache.add(food);
                                }

                                // The map is keyed by the consumption's food id, so a row found
                                // here is matched through its upload id, not its row id.
                                final List<Consumption> consListForFood = foodIdToConsumptionEntryMap.remove(
                                        food.getUploadId());

                                if (consListForFood != null) {
                                    for (final Consumption cons : consListForFood) {
                                        if (cons != null) {
                                            cons.setFood(food);
                                        }
                                    }
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                } catch (SQLException e) {
                    Log.e(Util.cutLogTag("foodentry"), "Cannot get matching food for consumption.", e);
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }

            // The offline database is asked for every id still pending, including row-id lookups
            // that the foodentry query did not find.
            if (encryptedOfflineDb != null) {
                final Map<Long, Food> secFoods = encryptedOfflineDb.getFoods(foodIdToConsumptionEntryMap.keySet());

                for (Long sFoodId : secFoods.keySet()) {
                    final Food food = secFoods.get(sFoodId);

                    if (foodCache != null) {
                        foodCache.add(food);
                    }

                    final List<Consumption> consListForFood = foodIdToConsumptionEntryMap.remove(sFoodId);

                    if (consListForFood != null) {
                        for (final Consumption cons : consListForFood) {
                            if (cons != null) {
                                cons.setFood(food);
                            }
                        }
                    }
                }
            }

            // Each unresolved consumption gets its own placeholder that keeps the original food
            // id. If this flag is false, the food of unresolved consumptions is left unchanged.
            if (useEntryForNotFound) {
                for (final List<Consumption> conLs : foodIdToConsumptionEntryMap.values()) {
                    for (final Consumption con : conLs) {
                        final Food food = new Food();

                        food.setName(context.getString(R.string.display_unknown_food_name));
                        food.setId(con.getFoodId(), false);

                        con.setFood(food);
                    }
                }
            }

            // Resets all batch state so the next batch starts empty.
            foodIdToConsumptionEntryMap.clear();
            foodIds.setLength(0);
            uploadIds.setLength(0);
        }
    }

    @SuppressLint("UseSparseArrays")
    private void initSportsForTrainings(final List<Training> training,
                                        final DatabaseIdCache<Sport> sportsCache) {

        if (training == null) {
            return ;
        }

        final Map<Long, List<Training>> sportIdToTrainingEntryMap = new HashMap<>();
        final StringBuilder sportIds = new StringBuilder();

        for (Iterator<Training> iterator = training.iterator(); iterator.hasNext(); ) {
            Training trainingEntry = iterator.next();

            // search for sport for this training
            final long sportId = trainingEntry.getSportId();

            if (sportId == fakeExpressSportId && fakeExpressSportId > 0L) {
                trainingEntry.setSport(FAKE_EXPRESS_INPUT_SPORT);
            } else if (sportId == garmeRaSportId && garmeRaSportId > 0L) {
                trainingEntry.setSport(GOOGLE_HEALTH_SPORT);
            } else if (sportId == 455L) {
                final Sport sport = new Sport();

                sport.setName(unknownName);
                sport.setKcalPerHour(60.0);
                sport.setDisplayTrainingDistance(true);
                sport.setId(sportId, false);

                trainingEntry.setSport(sport);
            } else {
                final Sport sportInCash = sportsCache == null ? null : sportsCache.get(sportId);

                if (sportInCash != null) {
                    trainingEntry.setSport(sportInCash);
                } else {
                    sportIdToTrainingEntryMap.computeIfAbsent(sportId, newKey -> new ArrayList<>(2))
                            .add(trainingEntry);

                    // With an offline database, ids below 100000 are never queried in sportentry;
                    // only the offline database can resolve them.
                    if (encryptedOfflineDb == null || sportId >= 100000L) {
                        if (sportIds.length() > 0) {
                            sportIds.append(" OR ");
                        }

                        sportIds.append('(');
                        sportIds.append(ISportTableProperties.DB_COLUMNS[0]);
                        sportIds.append(" = ");
                        sportIds.append(sportId);
                        sportIds.append(')');
                    }
                }
            }

            // resolve pending IDs in batches of 100 or at the end of the list
            if (sportIdToTrainingEntryMap.size() < 100
                    && (sportIdToTrainingEntryMap.isEmpty() || iterator.hasNext())) {
                continue;
            }

            // query database & collect all results

            // query by sports table IDs

            if (!Util.isTrimEmpty(sportIds.toString())) {
                Cursor cursor = null;

                try {
                    StringBuilder selection = new StringBuilder(80).append("SELECT * FROM ");


                    selection.append("sportentry");
                    selection.append(" WHERE ( ").append(sportIds).append(" )");

                    cursor = database.rawQuery(selection.toString(), null);

                    if (cursor.moveToFirst()) {
                        do {
                            final Sport sport = (Sport) sportConverter.convertCursorToEntry(cursor, dbLocale);

                            if (sport != null) {
                                final List<Training> trainingListForSport = sportIdToTrainingEntryMap.remove(
                                        sport.getId());

                                if (trainingListForSport != null) {
                                    for (final Training train : trainingListForSport) {
                                        if (train != null) {
                                            train.setSport(sport);
                                            // Unlike foods, a sport is cached only when it matched
                                            // at least one pending training.
                                            if (sportsCache != null) {
                                                sportsCache.add(sport);
                                            }
                                        }
                                    }
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                } catch (SQLException e) {
                    Log.e(Util.cutLogTag("sportentry"), "Cannot get matching sport for training.", e);
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }

            if (encryptedOfflineDb != null) {
                final Map<Long, Sport> sportsFromOfflineDb = encryptedOfflineDb.getSports(
                        sportIdToTrainingEntryMap.keySet());

                for (Long offlineSportId : sportsFromOfflineDb.keySet()) {
                    final Sport sport = sportsFromOfflineDb.get(offlineSportId);
                    if (sportsCache != null) {
                        sportsCache.add(sport);
                    }
                    final List<Training> trainingListForSport = sportIdToTrainingEntryMap.remove(offlineSportId);

                    if (trainingListForSport != null) {
                        for (final Training train: trainingListForSport) {
                            if (train != null) {
                                train.setSport(sport);
                            }
                        }
                    }
                }
            }

            // Whatever neither source resolved always gets a fresh unnamed sport that keeps its id
            // and hides distance. There is no flag to turn this off, unlike foods.
            for (final List<Training> trngList : sportIdToTrainingEntryMap.values()) {
                for (final Training trng : trngList) {
                    final Sport sport = new Sport();

                    sport.setName(unknownName);
                    sport.setDisplayTrainingDistance(false);
                    sport.setId(trng.getSportId(), false);

                    trng.setSport(sport);
                }
            }

            sportIdToTrainingEntryMap.clear();
            sportIds.setLength(0);
        }
    }

    private void putTrainingCursorByDate(final Map<Long, Cursor> map, final Cursor cursor) {
        final Long date = getSortColumnDateValue(cursor, trainingConverter);

        if (date != null) {
            map.put(date, cursor);
        }
    }

    /**
     * Picks the cursor whose current row has the earliest sort date for "ASC" order and the latest
     * otherwise. Example: dates 5 and 9 with ASC give the cursor at 5. Cursors without a date are
     * skipped. On equal dates the later cursor in the list wins. Returns null if no cursor has a
     * date.
     */
    private Cursor pickTrainingCursor(final List<Cursor> cursorList) {
        final Map<Long, Cursor> dateCursors = new HashMap<>();

        cursorList.forEach(crs -> putTrainingCursorByDate(dateCursors, crs));

        if (dateCursors.isEmpty()) {
            return null;
        }

        return dateCursors.get("ASC".equals(trainingConverter.getSortOrder()) ?
                dateCursors.keySet().stream().min(Comparator.naturalOrder()).get() :
                    dateCursors.keySet().stream().max(Comparator.naturalOrder()).get());
    }

    private void putWeightCursorByDate(final Map<Long, Cursor> map, final Cursor cursor) {
        final Long date = getSortColumnDateValue(cursor, bodyWeightConverter);

        if (date != null) {
            map.put(date, cursor);
        }
    }

    /**
     * Same selection as pickTrainingCursor, but using the body-weight converter's sort column and
     * order.
     */
    private Cursor pickWeightCursor(final List<Cursor> cursorList) {
        final Map<Long, Cursor> dateCursors = new HashMap<>();

        cursorList.forEach(crs -> putWeightCursorByDate(dateCursors, crs));

        if (dateCursors.isEmpty()) {
            return null;
        }

        return dateCursors.get("ASC".equals(bodyWeightConverter.getSortOrder()) ?
                dateCursors.keySet().stream().min(Comparator.naturalOrder()).get() :
                    dateCursors.keySet().stream().max(Comparator.naturalOrder()).get());
    }

    private String removeSearchStringCharacters(final String searchString) {
        // Strips "*", "?" and single quotes, e.g. "o'ne*" becomes "one". A null argument throws.
        return searchString.replace("*", "").replace("?", "").replace("'", "");
    }

    /**
     * Writes the converted values to the row whose id column equals the entry id. Returns without
     * writing, and only logs, if the database cannot be opened.
     */
    private void update(final IIdProvider entryV,
                        final String tableName,
                        final String tableIdColumn,
                        final IDatabaseEntryConverter converter) {

        if (!isOpen()) {
            open();

            if (!isOpen()) {
                Log.e(Util.cutLogTag(tableName), "Database not open! (115)");
                return;
            }
        }

        final ContentValues values = converter.convertEntryToContentValues(entryV, false);

        // The id is a number, so it is concatenated into the WHERE clause without quoting.
        database.update(tableName, values, tableIdColumn + "=" + entryV.getId(), null);
    }

    @Override
    @SuppressLint("UseSparseArrays")
    public List<Boolean> areFavorites(final Collection<Food> foods) {
        final int foodCount = foods == null ? 0 : foods.size();
        final List<Boolean> retVal = new ArrayList<>(foodCount);

        if (foodCount == 0) {
            return retVal;
        }

        if (!isOpen()) {
            open();

            if (!isOpen()) {
                Log.e(Util.cutLogTag("favoriteentry"), "Database not open! (009)");
                for (int i = 0; i < foodCount; i++) {
                    retVal.add(false);
                }
                return retVal;
            }
        }

        synchronized (favoriteFoodsCache) {
            // The cache is reloaded whenever it is empty, so with no favorites at all the reload
            // repeats on every call. Holding the lock keeps other callers from reading a
            // half-filled cache.
            if (favoriteFoodsCache.isEmpty()) {
                getAllFavorites();
            }

            for (Food food : foods) {
                retVal.add(favoriteFoodsCache.contains(food.getId()));
            }
        }
        return retVal;
    }

    @Override
    @SuppressLint("UseSparseArrays")
    public List<Boolean> areListFavorites(final Collection<Food> foods) {
        final int foodCount = foods == null ? 0 : foods.size();
        final List<Boolean> retVal = new ArrayList<>(foodCount);

        if (foodCount == 0) {
            return retVal;
        }

        if (!isOpen()) {
            open();

            if (!isOpen()) {
                Log.e(Util.cutLogTag("listfavoriteentry"), "Database not open! (092)");

                for (int i = 0; i < foodCount; i++) {
                    retVal.add(false);
                }
                return retVal;
            }
        }

        synchronized (favoriteListsCache) {

            if (favoriteListsCache.isEmpty()) {
                getAllListsFavorites();
            }

            for (Food food : foods) {
                retVal.add(favoriteListsCache.contains(food.getId()));
            }
        }

        return retVal;
    }

    @Override
    @SuppressLint("UseSparseArrays")
    public List<Boolean> areSportsFavorites(final Collection<Sport> sports) {
        final int sportCount = sports == null ? 0 : sports.size();
        final List<Boolean> retVal = new ArrayList<>(sportCount);

        if (sportCount == 0) {
            return retVal;
        }

        if (!isOpen()) {
            open();

            if (!isOpen()) {
                Log.e(Util.cutLogTag("sportsfavoriteentry"), "Database not open! (065)");
                for (int i = 0; i < sportCount; i++) {
                    retVal.add(false);
                }
                return retVal;
            }
        }

        synchronized (favoriteSportsCache) {
            if (favoriteSportsCache.isEmpty()) {
                getAllSportsFavorites();
            }

            for (Sport sport : sports) {
                retVal.add(favoriteSportsCache.contains(sport.getId()));
            }
        }

        return retVal;
    }

    @Override
    public boolean beginExclusiveTransaction(final SQLiteTransactionListener listener) {
        synchronized (SYNC_DB_ACCESS) {
            if (!isOpen()) {
                open();

                if (!isOpen()) {
                    Log.e(Util.cutLogTag("CCNF_DATABASE"), "Database not open! (001)");
                    return false;
                }
            }

            if (listener == null) {
                // On Android, beginTransaction starts an exclusive transaction; the listener
                // variant differs only by the callbacks.
                database.beginTransaction();
            }

            else {
                database.beginTransactionWithListener(listener);
            }

            return true;
        }
    }

    @Override
    public void clearBarcodes() {
        if (!isOpen()) {
            open();

            if (!isOpen()) {
                Log.e(Util.cutLogTag("barcodeentry"), "Database not open! (088)");
                return;
            }
        }

        // A null WHERE clause deletes every row, and the return value is the number of rows
        // removed.
        final int deleted = database.delete("barcodeentry", null, null);

        Log.d(Util.cutLogTag("barcodeentry"), "Deleted " + deleted +  " barcode assignments.");
    }
}
