package org.calnenia.ccnf.common.io.database;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.counting.IdRangeRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.calnenia.android.common.billing.characters.IdRange;
import org.calnenia.android.common.context.IAppContext;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.Category;
import org.calnenia.ccnf.common.io.data.Favorite;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.IngredientData;
import org.calnenia.ccnf.common.io.data.PhoneticCode;
import org.calnenia.ccnf.common.io.database.converter.FavoriteConverter;
import org.calnenia.ccnf.common.io.database.converter.FoodConverter;
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter;
import org.calnenia.ccnf.common.io.database.converter.IngredientDataConverter;
import org.calnenia.ccnf.common.io.database.converter.PhoneticCodeConverter;
import org.calnenia.ccnf.common.io.database.tableproperties.DailyValueTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IBodyWeightTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IFavoriteTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IFoodTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IIngredientDataTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IPhoneticCodeTablesProperties;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

public class CcnfDatabaseHelper extends Binder implements ICcnfDatabase, SharedPreferences.OnSharedPreferenceChangeListener {

    private final String unknownName;

    @Override
    public void clearDailyValues(int daily) {
        // Opening is attempted once. If the database is still closed, nothing is deleted.
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("dailyvalueentry"), "Database not open! No clear of all daily values of an index!");
                return;
            }
        }
        try {
            // Removes every row whose column 2 equals the index. A failed delete is only logged.
            database.delete(
                    "dailyvalueentry",
                    DailyValueTableProperties.INSTANCE.getDB_COLUMNS()[2] + " = " + daily,
                    null);
        } catch (SQLException e) {
            Log.e(Util.cutLogTag("dailyvalueentry"), "Cannot delete all daily values of an index.", e);
        }
    }

    private void clearIngredientData() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("ingredientdata"), "Database not open! (055)");
                return;
            }
        }
        // Passing a null where clause removes every row. SQLException is not caught here.
        final int amount = database.delete("ingredientdata", null, null);
        Log.d(Util.cutLogTag("ingredientdata"), "Deleted " + amount + " ingredient data.");
    }

    private void clearPhoneticCodesRange(String tablename, long minId, long maxId) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag(tablename), "Database not open! (060)");
                return;
            }
        }
        // minId is inclusive and maxId is exclusive. With minId 1000 and maxId 2000, IDs 1000
        // through 1999 are removed.
        final int amount = database.delete(
                tablename,
                IPhoneticCodeTablesProperties.DB_COLUMNS[0] + " >= " + minId + " AND " + IPhoneticCodeTablesProperties.DB_COLUMNS[0] + " < " + maxId,
                null);
        Log.d(Util.cutLogTag(tablename), "Deleted " + amount + " phonetic codes range entries.");
    }

    private void clearUserPhoneticCodes(String tablename) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag(tablename), "Database not open! (059)");
                return;
            }
        }
        // Both bounds are exclusive, so IDs 100001 through 300000 are removed.
        final int amount = database.delete(
                tablename,
                IPhoneticCodeTablesProperties.DB_COLUMNS[0] + " > 100000 AND " + IPhoneticCodeTablesProperties.DB_COLUMNS[0] + " < 300001",
                null);
        Log.d(Util.cutLogTag(tablename), "Deleted " + amount + " user defined phonetic codes entries.");
    }

    private void delete(long id, String tablename, String idColumn) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag(tablename), "Database not open! (116)");
                return;
            }
        }
        database.delete(tablename, idColumn + "=" + id, null);
    }

    private void deleteErroneousPortions(List<Long> idList) {
        // A null list is a no-op. Each ID is removed through deletePortion, one call per ID.
        if (idList != null) {
            for (Long id : idList) {
                Log.i(Util.cutLogTag("portionentry"), "Removing erroneous portion with ID " + id + ".");
                deletePortion(id);
            }
        }
    }

    private void deletePhoneticCodes(String tablename, long foodId) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag(tablename), "Database not open! (056)");
                return;
            }
        }
        final String foodIdColumn = IPhoneticCodeTablesProperties.DB_COLUMNS[0];
        database.delete(
                tablename,
                foodIdColumn + " = " + foodId,
                null);
    }

    private void deleteWeightUnencrypted(BodyWeight weight) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("weightentry"), "Database not open! (033)");
                return;
            }
        }
        delete(weight.getId(), "weightentry", IBodyWeightTableProperties.DB_COLUMNS[0]);
    }

    private final Map<Long, Set<Long>> foodSearchCategoryCache = new ConcurrentHashMap<Long, Set<Long>>();

    /**
     * Results are cached per category ID, including empty sets, and the same Set instance is
     * handed out on every later call, so a caller that modifies it changes the cached answer.
     */
    private Set<Long> determineFoodSearchCategories(long categoryId) {
        // containsKey followed by get is not atomic. Two threads may both compute the set, and the
        // last put wins, which gives the same content either way.
        if (foodSearchCategoryCache.containsKey(Long.valueOf(categoryId))) {
            return foodSearchCategoryCache.get(Long.valueOf(categoryId));
        }
        // determine child category IDs
        final Set<Long> ret = new HashSet<Long>();
        // For a positive ID the result holds the ID and all of its descendants, walked
        // breadth-first. -1 maps to {-1}, and 0 or any other negative ID maps to an empty set.
        if (categoryId > 0) {
            ret.add(Long.valueOf(categoryId));
            final List<Category> searches = getChildrenForCategory(categoryId);
            while (!searches.isEmpty()) {
                // Removing from the head while appending children keeps the walk breadth-first. A
                // cycle in the category tree would never empty this list.
                final Category child = searches.remove(0);
                final long childId = child.getId();
                ret.add(Long.valueOf(childId));
                searches.addAll(getChildrenForCategory(childId));
            }
        } else if (categoryId == -1L) {
            ret.add(Long.valueOf(categoryId));
        }
        foodSearchCategoryCache.put(Long.valueOf(categoryId), ret);
        return ret;
    }

    /**
     * Same walk as the food version, but with no cache, so every call queries the child categories
     * again.
     */
    private Set<Long> determineSportSearchCategories(long categoryId) {
        final Set<Long> ret = new HashSet<Long>();
        if (categoryId > 0) {
            ret.add(Long.valueOf(categoryId));
            final List<Category> searches = getChildrenForSportsCategory(categoryId);
            while (!searches.isEmpty()) {
                final Category child = searches.remove(0);
                final long childId = child.getId();
                ret.add(Long.valueOf(childId));
                searches.addAll(getChildrenForSportsCategory(childId));
            }
        } else if (categoryId == -1L) {
            ret.add(Long.valueOf(categoryId));
        }
        return ret;
    }

    private void displayDowngradeNotification(Context androidContext, IAppContext appContext) {
        final StringBuilder title = new StringBuilder();
        // Without an app context the title has no app-name prefix and no notification icon is set.
        if (appContext != null) {
            title.append(appContext.getAppName(androidContext, true));
            title.append(" - ");
        }
        title.append(androidContext.getString(R.string.downgradedb_regular_title));
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(androidContext, "CompatIssues")
                .e(true)
                .k(1)
                .v(System.currentTimeMillis())
                .j(title.toString())
                .i(androidContext.getString(R.string.downgradedb_regular_text))
                .t(androidContext.getString(R.string.downgradedb_regular_text))
                .q(1)
                .u(1)
                .f("err")
                .p(true);
        if (appContext != null) {
            builder.r(appContext.getNotificationIconId());
        }
        final NotificationCompat.f_2 bigTextStyle = new NotificationCompat.f_2(builder);
        bigTextStyle.i(androidContext.getString(R.string.downgradedb_regular_text));
        bigTextStyle.j(title.toString());
        final Notification notification = bigTextStyle.c();
        if (notification != null) {
            final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(androidContext);
            try {
                // A fixed notification ID means a repeated downgrade notice replaces the earlier
                // one instead of stacking.
                notificationManager.notify(101, notification);
            } catch (final SecurityException e) {
                Log.e(Util.cutLogTag("CCNF_DATABASE"), "Failed to send notification. This is a known Android bug, sigh.", e);
            }
        }
    }

    private boolean doesMatch(String name, String[] forbiddenPatterns) {
        // This is a case-sensitive substring test. An empty pattern array never matches.
        for (String forbiddenPattern : forbiddenPatterns) {
            if (name.contains(forbiddenPattern)) {
                return true;
            }
        }
        return false;
    }

    private boolean exists(long id, String tablename, String idColumn) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag(tablename), "Database not open! (119)");
                return false;
            }
        }
        // SQLException is logged and reported as false, the same answer as "no such row".
        boolean exists = false;
        Cursor cursor = null;
        try {
            // Note: Sorting not needed, because we are considering just one row!
            cursor = database.query(
                    tablename,
                    null,
                    idColumn + "=" + id,
                    null,
                    null,
                    null,
                    null);
            if (cursor.moveToFirst()) {
                exists = true;
            }
        }
        catch (SQLException e) {
            Log.e(Util.cutLogTag(tablename), "Cannot get entry with ID " + id + ".");
        }
        finally {
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
        }
        return exists;
    }

    private IIdProvider get(long id, String tablename, String idColumn, IDatabaseEntryConverter converter) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag(tablename), "Database not open! (117)");
                return null;
            }
        }
        IIdProvider entry = null;
        Cursor cursor = null;
        boolean returnMultipleIds = false;
        try {
            // Note: Sorting not needed, because we are considering just one row!
            cursor = database.query(
                    tablename,
                    null,
                    idColumn + "=" + id,
                    null,
                    null,
                    null,
                    null);
            // Not-open, no match and SQLException all yield null.
            if (cursor.moveToFirst()) {
                entry = converter.convertCursorToEntry(cursor, dbLocale);
                if (cursor.moveToNext()) {
                    returnMultipleIds = true;
                }
            }
        }
        catch (SQLException e) {
            Log.e(Util.cutLogTag(tablename), "Cannot get entry with ID " + id + ".");
        }
        finally {
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
        }
        // When several rows share the ID, the first row is returned. handleMultipleId runs only
        // after the cursor has been closed.
        if (returnMultipleIds && entry != null) {
            handleMultipleId(entry, tablename, idColumn, converter);
        }
        return entry;
    }

    private List<IIdProvider> getAll(String tablename, String[] idColumns, IDatabaseEntryConverter converter) {
        // sorted accordingly
        final List<IIdProvider> ret = new ArrayList<IIdProvider>();
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag(tablename), "Database not open! (121)");
                return ret;
            }
        }
        Cursor cursor = null;
        try {
            cursor = database.query(
                    tablename,
                    null,
                    null,
                    null,
                    null,
                    null,
                    // Note: ORDER BY delivers results in the correct SORTING order!
                    idColumns[converter.getColumnSortIndex(dbLocale)] + " " + converter.getSortOrder());
            // Rows the converter turns into null are skipped. On SQLException the entries read so
            // far are returned.
            if (cursor.moveToFirst()) {
                do {
                    final IIdProvider entry = converter.convertCursorToEntry(cursor, dbLocale);
                    if (entry != null) {
                        ret.add(entry);
                    }
                } while (cursor.moveToNext());
            }
        }
        catch (SQLException e) {
            Log.e(Util.cutLogTag(tablename), "Cannot get all entries.", e);
        }
        finally {
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * The caller owns the returned cursor and must close it. Returns null when the database cannot
     * be opened. SQLException is not caught here and reaches the caller.
     */
    private Cursor getAllAsCursor(String tablename, String[] idColumns, IDatabaseEntryConverter converter) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag(tablename), "Database not open! (120)");
                return null;
            }
        }
        final Cursor cursor = database.query(
                tablename,
                null,
                null,
                null,
                null,
                null,
                // Note: ORDER BY delivers results in the correct SORTING order!
                idColumns[converter.getColumnSortIndex(dbLocale)] + " " + converter.getSortOrder());
        return cursor;
    }

    private final Set<Long> favoriteSportsCache = new HashSet<Long>();

    @SuppressWarnings("unchecked")
    private List<Favorite> getAllSportsFavorites() {
        // The cache is guarded by its own monitor. Every read and fill of it in this method
        // happens inside this block.
        synchronized (favoriteSportsCache) {
            // An empty cache always triggers a database read, so an empty favorites table is
            // queried on every call.
            if (!favoriteSportsCache.isEmpty()) {
                // init from cache
                final List<Favorite> ret = new ArrayList<Favorite>(favoriteSportsCache.size());
                for (final Long sportId : favoriteSportsCache) {
                    final Favorite favorite = new Favorite();
                    favorite.setId(sportId);
                    ret.add(favorite);
                }
                return ret;
            } else {
                final List<Favorite> ret = (List<Favorite>) (List<?>) getAll(
                        "sportsfavoriteentry",
                        IFavoriteTableProperties.DB_COLUMNS,
                        favoriteConverter);
                for (final Favorite favorite : ret) {
                    favoriteSportsCache.add(favorite.getId());
                }
                return ret;
            }
        }
    }

    private final IDatabaseEntryConverter favoriteConverter = new FavoriteConverter();

    /**
     * Unlike the other readers, this method does not try to open the database first.
     */
    private List<Food> getFoodsThatMatchPattern(String whereCondition, boolean excludeDeleted) {
        final List<Food> ret = new ArrayList<Food>();
        Cursor cursor = null;
        try {
            // use query language to apply a condition to database
            final StringBuilder sb = new StringBuilder(80);
            sb.append("SELECT * FROM ");
            sb.append("foodentry");
            // Wrapping the condition in brackets keeps an OR inside it from escaping the
            // surrounding clause.
            sb.append(" WHERE ( ");
            sb.append(whereCondition);
            sb.append(" ) LIMIT ");
            // LIMIT is applied before deleted foods are filtered out, so fewer than 500 foods can
            // come back even when more rows match.
            sb.append(500);
            cursor = database.rawQuery(
                    sb.toString(),
                    null);
            if (cursor.moveToFirst()) {
                do {
                    final Food food = (Food) foodConverter.convertCursorToEntry(cursor, dbLocale);
                    // Deleted foods are dropped only when excludeDeleted is true.
                    if ((food != null) && !(food.isDeleted() && excludeDeleted)) {
                        ret.add(food);
                    }
                } while (cursor.moveToNext());
            }
        }
        catch (SQLException e) {
            Log.e(Util.cutLogTag("foodentry"), "Cannot get matching food.", e);
        }
        finally {
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
        }
        return ret;
    }

    private final IDatabaseEntryConverter foodConverter = new FoodConverter();

    private List<IngredientData> getIngredientDataForRecipe(long ingredientdataId) {
        // sorted accordingly
        final List<IngredientData> ret = new ArrayList<IngredientData>();
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("ingredientdata"), "Database not open! (054)");
                return ret;
            }
        }
        Cursor cursor = null;
        try {
            cursor = database.query(
                    "ingredientdata",
                    IIngredientDataTableProperties.DB_COLUMNS,
                    IIngredientDataTableProperties.DB_COLUMNS[1] + "=" + ingredientdataId,
                    null,
                    null,
                    null,
                    IIngredientDataTableProperties.DB_COLUMNS[ingredientDataConverter.getColumnSortIndex(dbLocale)] + " " + ingredientDataConverter.getSortOrder());
            if (cursor.moveToFirst()) {
                do {
                    // A row the converter rejects with IllegalArgumentException is logged and
                    // skipped, so the rest of the recipe is still read.
                    try {
                        final IngredientData entry = (IngredientData) ingredientDataConverter.convertCursorToEntry(cursor, dbLocale);
                        if (entry != null) {
                            ret.add(entry);
                        }
                    } catch (final IllegalArgumentException e) {
                        Log.e(Util.cutLogTag("ingredientdata"), "Error while reading database!", e);
                    }
                } while (cursor.moveToNext());
            }
        }
        catch (SQLException e) {
            Log.e(Util.cutLogTag("ingredientdata"), "Cannot get ingredient data for recipe entry.", e);
        }
        finally {
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
        }
        return ret;
    }

    private final IDatabaseEntryConverter ingredientDataConverter = new IngredientDataConverter();

    private Food getLocalFoodWithUploadedFoodId(long uploadedFoodId) {
        // Looks the food up by the uploaded-food ID column, not by the primary key. Multiple
        // matches go through handleMultipleId like any get.
        return (Food) get(uploadedFoodId, "foodentry", IFoodTableProperties.DB_COLUMNS[42], foodConverter);
    }

    private List<PhoneticCode> getPhoneticCodes(String tablename, List<String> keySequences, AppLocale appLocale, Collection<IdRange> idRanges) {
        final List<PhoneticCode> ret = new ArrayList<PhoneticCode>();
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag(tablename), "Database not open! (057)");
                return ret;
            }
        }
        // An empty key list returns an empty list without querying.
        if (!keySequences.isEmpty()) {
            Cursor cursor = null;
            try {
                final StringBuilder whereClause = new StringBuilder(50);
                // Resulting shape: (((k OR k ...) AND locale) AND (ranges)). With keys "A" and "B"
                // the start is "((( ( col = 'A' ) OR ( col = 'B' ))  AND ".
                whereClause.append("(((");
                // limit the number of searched key sequences to 250 so the query does not get too long
                final int limit = Math.min(keySequences.size(), 250);
                for (int i = 0; i < limit; i++) {
                    final String keySequence = keySequences.get(i);
                    if (i > 0) {
                        whereClause.append(" OR ");
                    }
                    whereClause.append("( ");
                    whereClause.append(IPhoneticCodeTablesProperties.DB_COLUMNS[2]);
                    whereClause.append(" = '");
                    whereClause.append(keySequence);
                    whereClause.append("' )");
                }
                whereClause.append(")  AND ");
                whereClause.append(IPhoneticCodeTablesProperties.DB_COLUMNS[1]);
                whereClause.append(" = '");
                whereClause.append(appLocale.getAcronym());
                whereClause.append("' )");
                // A null idRanges leaves the ID unrestricted. A non-null collection adds a
                // condition built by IdRangeRegistry on the ID column.
                if (idRanges != null) {
                    whereClause.append(" AND ( ");
                    whereClause.append(IdRangeRegistry.getInstance().buildSqlCondition(IPhoneticCodeTablesProperties.DB_COLUMNS[0], idRanges));
                    whereClause.append(" )");
                }
                // close the outermost bracket
                whereClause.append(')');
                cursor = database.query(
                        tablename,
                        IPhoneticCodeTablesProperties.DB_COLUMNS,
                        whereClause.toString(),
                        null,
                        null,
                        null,
                        null);
                if (cursor.moveToFirst()) {
                    do {
                        final PhoneticCode entry = (PhoneticCode) phoneticCodeConverter.convertCursorToEntry(cursor, dbLocale);
                        if (entry != null) {
                            ret.add(entry);
                        }
                    } while (cursor.moveToNext());
                }
            }
            catch (SQLException e) {
                Log.e(Util.cutLogTag(tablename), "Cannot get phonetic code entries for code and app locale.", e);
            }
            finally {
                if ((cursor != null) && (!cursor.isClosed())) {
                    cursor.close();
                }
            }
        }
        return ret;
    }
    private final IDatabaseEntryConverter phoneticCodeConverter = new PhoneticCodeConverter();

    private SQLiteDatabase database;

    private AppLocale dbLocale;

    private final boolean generatePhoneticCodesForFoods;

    private CcnfEdition edition;

    private CcnfEncryptedOfflineDatabaseHelper encryptedOfflineDb;

    private CcnfEncryptedGarmeRaDatabaseHelper encryptedGarmeRaDb;

    CcnfDatabaseHelper(Context androidContext, ICcnfAppContext appContext) {
        // With no app context there is no edition, locale, preference listener or encrypted
        // helper, and phonetic code generation is switched on.
        if (appContext == null) {
            generatePhoneticCodesForFoods = true;
        } else {
            edition = appContext.getEdition();
            generatePhoneticCodesForFoods = CcnfEdition.FULL.equals(edition) || CcnfEdition.PURINE.equals(edition);
            // The locale must be set before the encrypted helpers are built, because both receive
            // dbLocale.
            updateLocale(androidContext, appContext);
            appContext.getPreferences().registerOnSharedPreferenceChangeListener(androidContext, this);
            try {
                // The encrypted offline database exists only for the FULL and PURINE editions. In
                // every other case the field stays null.
                if (CcnfEdition.FULL.equals(edition) || CcnfEdition.PURINE.equals(edition)) {
                    encryptedOfflineDb = new CcnfEncryptedOfflineDatabaseHelper(androidContext, appContext.getPreferences(), dbLocale);
                }
            } catch (final UnsatisfiedLinkError e) {
                Log.e(Util.cutLogTag("CcnfDatabaseHelper(...)"), "Unable to launch encrypted offline database.", e);
                encryptedOfflineDb = null;
            }
            try {
                encryptedGarmeRaDb = new CcnfEncryptedGarmeRaDatabaseHelper(dbLocale);
            } catch (final UnsatisfiedLinkError e) {
                Log.e(Util.cutLogTag("CcnfDatabaseHelper(...)"), "Unable to launch encrypted Google Health database.", e);
                encryptedGarmeRaDb = null;
            }
        }
        // Read in both branches, so unknownName is always set even without an app context.
        unknownName = androidContext.getString(R.string.display_unknown_food_name);
    }

}
