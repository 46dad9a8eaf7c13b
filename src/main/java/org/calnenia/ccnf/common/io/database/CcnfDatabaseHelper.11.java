package org.calnenia.ccnf.common.io.database;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.util.Log;

import app.counting.IdRangeRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.calnenia.android.common.billing.characters.IdRange;
import org.calnenia.android.common.database.ColumnOffsetCursor;
import org.calnenia.android.common.database.DatabaseIdCache;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.io.data.BarcodeAssignment;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodNameComparator;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.data.SportNameComparator;
import org.calnenia.ccnf.common.io.database.converter.BarcodeConverter;
import org.calnenia.ccnf.common.io.database.converter.FoodConverter;
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter;
import org.calnenia.ccnf.common.io.database.converter.SportConverter;
import org.calnenia.ccnf.common.io.database.tableproperties.IBarcodeTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IFavoriteTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IFoodTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.ISportTableProperties;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

/**
 * Serves foods and sports from the local SQLite database and, when encryptedOfflineDb is set,
 * merges in entries from it. With the offline database present, food ids up to 100000 or from
 * 300001 upward are treated as offline ids; ids in between come from the local table only.
 */
public class CcnfDatabaseHelper extends Binder implements ICcnfDatabase, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * These shared instances are handed to every caller that asks for a fake express id, so all
     * callers get the same object.
     */
    private static final Food FAKE_EXPRESS_INPUT_ENERGY_FOOD = new Food();
    private static final Food FAKE_EXPRESS_INPUT_FAT_FOOD = new Food();
    private static final Food FAKE_EXPRESS_INPUT_CARBS_FOOD = new Food();
    private static final Food FAKE_EXPRESS_INPUT_PROTEIN_FOOD = new Food();
    private static final Food FAKE_EXPRESS_INPUT_PURINE_FOOD = new Food();
    private SQLiteDatabase database;
    private AppLocale dbLocale;
    private final Set<Long> favoriteSportsCache = new HashSet<Long>();
    /**
     * -1 means "not assigned"; every lookup also checks the id is above 0, so a requested id of -1
     * or 0 never hits a fake food.
     */
    private long fakeExpressEnergyFoodId = -1L;
    private  long fakeExpressLegacyEnergyFoodId = -1L;
    private long fakeExpressFatFoodId = -1L;
    private long fakeExpressCarbsFoodId = -1L;
    private long fakeExpressProteinFoodId = -1L;
    private long fakeExpressPurineFoodId = -1L;


    private final IDatabaseEntryConverter foodConverter = new FoodConverter();
    private final IDatabaseEntryConverter sportConverter = new SportConverter();
    private final IDatabaseEntryConverter barcodeConverter = new BarcodeConverter();

    private CcnfEncryptedOfflineDatabaseHelper encryptedOfflineDb;

    @Override
    public List<Sport> getFavoriteSports(final boolean withDeleted) {
        final List<Sport> favorites = new ArrayList<Sport>();
        // Opens the database once on demand; if it still is not open, the result is empty instead
        // of an exception.
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("sportsfavoriteentry"), "Database not open! (066)");
                return favorites;
            }
        }
        final int sortColumnIndex = this.sportConverter.getColumnSortIndex(this.dbLocale);
        Cursor cursor = null;
        try {
            final StringBuilder queryStringBuilder = new StringBuilder(80).append("SELECT * FROM ");
            queryStringBuilder.append("sportsfavoriteentry").append(" INNER JOIN ").append("sportentry").append(" ON ");
            queryStringBuilder.append("sportsfavoriteentry").append('.').append(IFavoriteTableProperties.DB_COLUMNS[0]).append('=');
            queryStringBuilder.append("sportentry").append('.').append(ISportTableProperties.DB_COLUMNS[0]);
            queryStringBuilder.append(" ORDER BY ").append(ISportTableProperties.DB_COLUMNS[sortColumnIndex]).append(' ').append(this.sportConverter.getSortOrder());
            cursor = this.database.rawQuery(queryStringBuilder.toString(), null);
            if (cursor.moveToFirst()) {
                // SELECT * over the join puts the favorite table's columns first, so the sport
                // converter reads through a cursor shifted by that column count.
                final ColumnOffsetCursor offsetCursor = new ColumnOffsetCursor(cursor, IFavoriteTableProperties.DB_COLUMNS.length);
                do {
                    final Sport favorite = (Sport) this.sportConverter.convertCursorToEntry(offsetCursor, this.dbLocale);
                    if (favorite != null && (!favorite.isDeleted() || !withDeleted)) {
                        favorites.add(favorite);
                    }
                } while (offsetCursor.moveToNext());
            }
        } catch (final SQLException e) {
            Log.e(Util.cutLogTag("sportsfavoriteentry/sportentry"), "Cannot get favorite sport.", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        if (this.encryptedOfflineDb != null) {
            List<Long> offlineFavorites = new ArrayList<>();
            // The cache is read and, if empty, filled under its own lock, so the id scan never
            // sees a half-filled set.
            synchronized (this.favoriteSportsCache) {
                if (this.favoriteSportsCache.isEmpty()) {
                    getAllSportsFavorites();
                }
                for (long favoriteId : this.favoriteSportsCache) {
                    // Only ids in the low offline range are looked up offline; higher favorite ids
                    // are expected in the local join above.
                    if (favoriteId <= 100000L) {
                        offlineFavorites.add(favoriteId);
                    }
                }
            }
            Collection<Sport> offlineSports = this.encryptedOfflineDb.getSports(offlineFavorites).values();
            favorites.addAll(offlineSports);
            // Re-sorting is needed because the SQL ORDER BY only covered the local rows.
            favorites.sort(new SportNameComparator());
        }

        return favorites;
    }

    @Override
    public Food getFood(final long id_) {
        if (id_ == this.fakeExpressEnergyFoodId && fakeExpressEnergyFoodId > 0) {
            return FAKE_EXPRESS_INPUT_ENERGY_FOOD;
        }
        if (id_ == this.fakeExpressLegacyEnergyFoodId && fakeExpressLegacyEnergyFoodId > 0) {
            return FAKE_EXPRESS_INPUT_ENERGY_FOOD;
        } else if (id_ == this.fakeExpressFatFoodId && fakeExpressFatFoodId > 0) {
            return FAKE_EXPRESS_INPUT_FAT_FOOD;
        } else if (id_ == this.fakeExpressCarbsFoodId && fakeExpressCarbsFoodId > 0) {
            return FAKE_EXPRESS_INPUT_CARBS_FOOD;
        } else if (id_ == this.fakeExpressProteinFoodId && fakeExpressProteinFoodId > 0) {
            return FAKE_EXPRESS_INPUT_PROTEIN_FOOD;
        }  else if (id_ == this.fakeExpressPurineFoodId && fakeExpressPurineFoodId > 0) {
            return FAKE_EXPRESS_INPUT_PURINE_FOOD;
        } else if (this.encryptedOfflineDb != null && (id_ <= 100000L || id_ >= 300001L)) {
            // If initialized, get offline food
            Food food = getLocalFoodWithUploadedFoodId(id_);
            if (food == null) {
                return this.encryptedOfflineDb.getFood(id_);
            } else {
                return food;
            }
        } else {
            return (Food) get(id_, "foodentry", IFoodTableProperties.DB_COLUMNS[0], this.foodConverter);
        }
    }

    @Override
    public Map<Long, Food> getFoods(final DatabaseIdCache<Food> cacheUsedOrNull, final Collection<Long> foodIds) {
        final Map<Long, Food> foods = new HashMap<Long, Food>(foodIds.size());
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("foodentry"), "Database not open! (812)");
                return foods;
            }
        }
        // Ids in the local range, queried by column 0.
        Set<Long> remainingIds = new HashSet<>();
        // Offline-range ids, first searched locally by upload id; whatever is still here
        // afterwards goes to the offline database.
        Set<Long> remainingUploadedIds = new HashSet<>();
        for (final long currentId : foodIds) {
            if (cacheUsedOrNull != null && cacheUsedOrNull.get(currentId) != null) {
                foods.put(currentId, cacheUsedOrNull.get(currentId));
            } else if (currentId == this.fakeExpressEnergyFoodId && fakeExpressEnergyFoodId > 0) {
                foods.put(currentId, FAKE_EXPRESS_INPUT_ENERGY_FOOD);
            } else if (currentId == this.fakeExpressLegacyEnergyFoodId && fakeExpressLegacyEnergyFoodId > 0) {
                foods.put(currentId, FAKE_EXPRESS_INPUT_ENERGY_FOOD);
            } else if (currentId == this.fakeExpressFatFoodId && fakeExpressFatFoodId > 0) {
                foods.put(currentId, FAKE_EXPRESS_INPUT_FAT_FOOD);
            } else if (currentId == this.fakeExpressCarbsFoodId && fakeExpressCarbsFoodId > 0) {
                foods.put(currentId, FAKE_EXPRESS_INPUT_CARBS_FOOD);
            } else if (currentId == this.fakeExpressProteinFoodId && fakeExpressProteinFoodId > 0) {
                foods.put(currentId, FAKE_EXPRESS_INPUT_PROTEIN_FOOD);
            } else if (currentId == this.fakeExpressPurineFoodId && fakeExpressPurineFoodId > 0) {
                foods.put(currentId, FAKE_EXPRESS_INPUT_PURINE_FOOD);
            } else if (this.encryptedOfflineDb != null && (currentId <= 100000L || currentId >= 300001L)) {
                remainingUploadedIds.add(currentId);
            } else {
                remainingIds.add(currentId);
            }
        }
        if (!remainingIds.isEmpty()) {
            Cursor cursor = null;
            final StringBuilder selectionStringBuilder = new StringBuilder();
            final Iterator<Long> iterator = remainingIds.iterator();
            // Queries are split into chunks of at most 250 OR terms. For example, 600 ids give
            // (599 / 250) + 1 = 3 queries of 250, 250 and 100 ids.
            final int loopCount = (remainingIds.size() - 1) / 250 + 1;
            // One iterator runs across all chunks, so each chunk continues where the previous one
            // stopped.
            for (int loop = 0; loop < loopCount; loop++) {
                selectionStringBuilder.setLength(0);
                int maxEnd = Math.min((loop + 1) * 250, remainingIds.size());
                for (int i = loop * 250; i < maxEnd; i++) {
                    if (selectionStringBuilder.length() > 0) {
                        selectionStringBuilder.append(" OR ");
                    }
                    selectionStringBuilder.append('(').append(IFoodTableProperties.DB_COLUMNS[0]).append(" = ").append(iterator.next()).append(')');
                }

                try {
                    final StringBuilder queryStringBuilder = new StringBuilder(80).append("SELECT * FROM ");
                    queryStringBuilder.append("foodentry").append(" WHERE ( ").append(selectionStringBuilder).append(" )");
                    cursor = this.database.rawQuery(queryStringBuilder.toString(), null);

                    if (cursor.moveToFirst()) {
                        do {
                            final Food food = (Food) this.foodConverter.convertCursorToEntry(cursor, this.dbLocale);
                            if (food != null) {
                                foods.put(food.getId(), food);
                                if (cacheUsedOrNull != null) {
                                    cacheUsedOrNull.add(food);
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                } catch (final SQLException e) {
                    Log.e(Util.cutLogTag("foodentry"), "Cannot get foods.", e);
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        }

        if (!remainingUploadedIds.isEmpty()) {
            final StringBuilder selectionStringBuilder = new StringBuilder();
            // Iterate over a copy, since found entries are removed from remainingUploadedIds
            final List<Long> uploadedIdsToQuery = new ArrayList<>(remainingUploadedIds);
            final Iterator<Long> iterator = uploadedIdsToQuery.iterator();
            final int loopCount = (uploadedIdsToQuery.size() - 1) / 250 + 1;
            for (int loop = 0; loop < loopCount; loop++) {
                selectionStringBuilder.setLength(0);
                int maxEnd = Math.min((loop + 1) * 250, uploadedIdsToQuery.size());
                for (int i = loop * 250; i < maxEnd; i++) {
                    if (selectionStringBuilder.length() > 0) {
                        selectionStringBuilder.append(" OR ");
                    }
                    selectionStringBuilder.append('(').append(IFoodTableProperties.DB_COLUMNS[42]).append(" = ").append(iterator.next()).append(')');
                }

                Cursor cursor = null;
                try {
                    final StringBuilder queryStringBuilder = new StringBuilder(80).append("SELECT * FROM ");
                    queryStringBuilder.append("foodentry").append(" WHERE ( ").append(selectionStringBuilder).append(" )");
                    cursor = this.database.rawQuery(queryStringBuilder.toString(), null);

                    if (cursor.moveToFirst()) {
                        do {
                            final Food food = (Food) this.foodConverter.convertCursorToEntry(cursor, this.dbLocale);
                            if (food != null) {
                                // Keyed by upload id so the caller finds the food under the id it
                                // asked for, not its local id.
                                foods.put(food.getUploadId(), food);
                                // Removing the id keeps the offline database from returning a
                                // second copy.
                                remainingUploadedIds.remove(food.getUploadId());
                                if (cacheUsedOrNull != null) {
                                    cacheUsedOrNull.add(food);
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                } catch (final SQLException e) {
                    Log.e(Util.cutLogTag("foodentry"), "Cannot get foods.", e);
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        }
        if (!remainingUploadedIds.isEmpty() && this.encryptedOfflineDb != null) {
            Map<Long, Food> offFoods = this.encryptedOfflineDb.getFoods(remainingUploadedIds);
            foods.putAll(offFoods);
            if (cacheUsedOrNull != null) {
                for (Food offFood : offFoods.values()) {
                    cacheUsedOrNull.add(offFood);
                }
            }
        }

        return foods;
    }

    @Override
    public List<Food> getFoodsForBarcode(final DatabaseIdCache<Food> cacheUsedOrNull, final String ean, final Collection<IdRange> allowedIdRanges, final boolean withDeleted) {
        // An empty ean throws here; a null ean throws NullPointerException from isEmpty().
        if (ean.isEmpty()) {
            throw new IllegalArgumentException("ean was empty");
        }
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("barcodeentry"), "Database not open! (024)");
                return Collections.emptyList();
            }
        }
        final StringBuilder selectionStringBuilder = new StringBuilder(30).append("( ");
        selectionStringBuilder.append(IBarcodeTableProperties.DB_COLUMNS[0]).append(" LIKE ? )");
        // A set, so a food assigned to the barcode more than once is fetched once.
        final Set<Long> foodIds = new HashSet<>();
        Cursor cursor = null;
        try {
            cursor = this.database.query("barcodeentry", IBarcodeTableProperties.DB_COLUMNS, selectionStringBuilder.toString(), new String[] { ean }, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    // Column 1 is checked against the allowed ranges before conversion, so rows
                    // outside them are never converted.
                    if (IdRange.contains(allowedIdRanges, cursor.getLong(1))) {
                        final BarcodeAssignment assignment = (BarcodeAssignment) this.barcodeConverter.convertCursorToEntry(cursor, this.dbLocale);
                        if (assignment != null) {
                            foodIds.add(assignment.getFoodId());
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (final SQLException e) {
            Log.e(Util.cutLogTag("barcodeentry"), "Cannot get foods for barcode.", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        Map<Long, Food> foodsMap = getFoods(cacheUsedOrNull, foodIds);
        List<Food> foods = new ArrayList<Food>(foodsMap.size());
        if (withDeleted) {
            foods.addAll(foodsMap.values());
        } else {
            // Check for deleted foods
            for (Food food : foodsMap.values()) {
                if (!food.isDeleted()) {
                    foods.add(food);
                }
            }
        }
        // Sorted before the offline foods are appended, so local results always come first.
        foods.sort(new FoodNameComparator());

        if (this.encryptedOfflineDb != null) {
            List<Food> foodList = this.encryptedOfflineDb.getFoodsForBarcode(ean, allowedIdRanges);
            if (!foods.isEmpty()) {
                // An offline food is dropped if its id equals a local food's id.
                final Set<Long> existingLocalIds = foods.stream().map(Food::getId).collect(Collectors.toSet());
                foodList = foodList.stream().filter(f -> !existingLocalIds.contains(f.getId())).collect(Collectors.toList());
                // An offline food is also dropped if its id equals the upload id of a local food,
                // since that local row stands for it. Upload ids of 0 or less mean "not uploaded"
                // and are ignored.
                final Set<Long> existingUploadedIds = foods.stream().map(Food::getUploadId).filter(f -> f > 0).collect(Collectors.toSet());
                if (!existingUploadedIds.isEmpty()) {
                    foodList = foodList.stream().filter(f -> !existingUploadedIds.contains(f.getId())).collect(Collectors.toList());
                }
            }
            foodList.sort(new FoodNameComparator());
            foods.addAll(foodList);
        }

        return foods;
    }

    @Override
    public List<Food> getFoodsForCategory(long categoryId, final Collection<IdRange> allowedIdRanges, boolean withDeleted) {
        final List<Food> foods = new ArrayList<Food>();
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("foodentry"), "Database not open! (013)");
                return foods;
            }
        }
        if (categoryId != 0L) {
            final StringBuilder selectionStringBuilder = new StringBuilder(30).append("( ");
            // A food matches if either column 1 or column 36 holds the category.
            selectionStringBuilder.append(IFoodTableProperties.DB_COLUMNS[1]).append(" = ").append(categoryId);
            selectionStringBuilder.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[36]).append(" = ").append(categoryId);
            selectionStringBuilder.append(" ) AND ( ");
            // Restricts local rows to the allowed id ranges on column 0.
            selectionStringBuilder.append(IdRangeRegistry.getInstance().toSqlCondition(IFoodTableProperties.DB_COLUMNS[0], allowedIdRanges)).append(" )");
            final String orderByClause = IFoodTableProperties.DB_COLUMNS[this.foodConverter.getColumnSortIndex(this.dbLocale)] + " " + this.foodConverter.getSortOrder();
            Cursor cursor = null;
            final Set<Long> uploadedIds = new HashSet<>();
            try {
                cursor = this.database.query("foodentry", IFoodTableProperties.DB_COLUMNS, selectionStringBuilder.toString(), null, null, null, orderByClause);
                if (cursor.moveToFirst()) {
                    do {
                        final Food food = (Food) this.foodConverter.convertCursorToEntry(cursor, this.dbLocale);
                        if (food != null) {
                            if (!food.isDeleted() || !withDeleted) {
                                foods.add(food);
                                long uploadId = food.getUploadId();
                                // Collected so offline foods with this id are skipped below.
                                if (uploadId > 0) {
                                    uploadedIds.add(uploadId);
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } catch (final SQLException e) {
                Log.e(Util.cutLogTag("foodentry"), "Cannot get food for categories entries.", e);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            if (this.encryptedOfflineDb != null) {
                List<Food> foodList = this.encryptedOfflineDb.getFoodsForCategory(categoryId, allowedIdRanges);
                if (!foodList.isEmpty()) {
                    if (uploadedIds.isEmpty()) {
                        foods.addAll(foodList);
                    } else {
                        // Offline foods are appended unsorted after the local ones, minus those
                        // whose id is the upload id of a local food.
                        foodList.stream().filter(f -> !uploadedIds.contains(f.getId())).forEach(foods::add);
                    }
                }
            }
        }
        return foods;
    }
}
