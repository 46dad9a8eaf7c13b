package org.calnenia.ccnf.common.io.database;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.calnenia.android.common.database.DatabaseIdCache;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.database.ZipCursor;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.io.data.Category;
import org.calnenia.ccnf.common.io.data.DbPreference;
import org.calnenia.ccnf.common.io.data.Favorite;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.IngredientData;
import org.calnenia.ccnf.common.io.data.JobActivity;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.data.Training;
import org.calnenia.ccnf.common.io.database.converter.CategoryConverter;
import org.calnenia.ccnf.common.io.database.converter.DaySummaryConverter;
import org.calnenia.ccnf.common.io.database.converter.EventConverter;
import org.calnenia.ccnf.common.io.database.converter.FavoriteConverter;
import org.calnenia.ccnf.common.io.database.converter.FoodConverter;
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter;
import org.calnenia.ccnf.common.io.database.converter.IngredientDataConverter;
import org.calnenia.ccnf.common.io.database.converter.JobActivityConverter;
import org.calnenia.ccnf.common.io.database.converter.PortionConverter;
import org.calnenia.ccnf.common.io.database.converter.PrefsConverter;
import org.calnenia.ccnf.common.io.database.converter.RecipeDataConverter;
import org.calnenia.ccnf.common.io.database.converter.SportsCategoryConverter;
import org.calnenia.ccnf.common.io.database.converter.TrainingConverter;
import org.calnenia.ccnf.common.io.database.tableproperties.ICategoryTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IDaySummaryTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IEventTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IFavoriteTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IFoodTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IIngredientDataTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IJobActivityTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IPortionTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IPrefsTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IRecipeDataTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.ITrainingTableProperties;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

public class CcnfDatabaseHelper extends Binder implements ICcnfDatabase, SharedPreferences.OnSharedPreferenceChangeListener {
    
    private SQLiteDatabase database;
    private AppLocale dbLocale;
    
    private final Set<Long> favoriteFoodsCache = new HashSet<>();
    private final Set<Long> favoriteListsCache = new HashSet<>();
    
    private final IDatabaseEntryConverter categoryConverter = new CategoryConverter(),
                    favoriteConverter = new FavoriteConverter(),
                    foodConverter = new FoodConverter(),
                    daySummaryConverter = new DaySummaryConverter(),
                    portionConverter = new PortionConverter(),
                    recipeDataConverter = new RecipeDataConverter(),
                    ingredientDataConverter = new IngredientDataConverter(),
                    sportsCategoryConverter = new SportsCategoryConverter(),
                    trainingConverter = new TrainingConverter(),
                    jobActivityConverter = new JobActivityConverter(),
                    eventConverter = new EventConverter(),
                    prefsConverter = new PrefsConverter();
    
    private CcnfEncryptedOfflineDatabaseHelper encryptedOfflineDb;
    private CcnfEncryptedGarmeRaDatabaseHelper encryptedGarmeRaDb;
    
    @Override
    public Cursor getAllDaySummariesAsCursor() {
        return getAllAsCursor("statisticsentry", IDaySummaryTableProperties.DB_COLUMNS, daySummaryConverter);
    }
    
    @Override
    public Cursor getAllEventsAsCursor() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("evententry"), "Database not open! (106)");
                return null;
            }
        }
        return getAllAsCursor("evententry", IEventTableProperties.DB_COLUMNS, eventConverter);
    }
    
    @Override
    public List<Favorite> getAllFavorites() {
        List<Favorite> result;
        synchronized (favoriteFoodsCache) {
            if (!favoriteFoodsCache.isEmpty()) {
                // build favs list from cache
                result = new ArrayList<>(favoriteFoodsCache.size());
                for (Long favId : favoriteFoodsCache) {
                    Favorite newFav = new Favorite();
                    newFav.setId(favId);
                    result.add(newFav);
                }
            } else {
                // use convenience method
                result = (List<Favorite>) (List) getAll("favoriteentry", IFavoriteTableProperties.DB_COLUMNS, favoriteConverter);
                // remember to avoid next DB access
                for (Favorite fav : result) {
                    favoriteFoodsCache.add(fav.getId());
                }
            }
        }
        return result;
    }
    
    @Override
    public Cursor getAllFavoritesAsCursor() {
        return getAllAsCursor("favoriteentry", IFavoriteTableProperties.DB_COLUMNS, favoriteConverter);
    }
    
    @Override
    public List<Category> getAllFoodCategories() {
        if (encryptedOfflineDb != null) return encryptedOfflineDb.getAllFoodCategories();
        // use convenience method
        return (List<Category>) (List) getAll("categoryentry", ICategoryTableProperties.DB_COLUMNS, categoryConverter);
    }
    
    @Override
    public Cursor getAllFoodNamesAsCursor(String querySearch) {
        if (encryptedOfflineDb != null) return encryptedOfflineDb.getAllFoodNamesAsCursor(querySearch);
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("foodentry"), "Database not open! (012)");
                return null;
            }
        }
        StringBuilder sb = new StringBuilder(120);
        sb.append("SELECT ");
        sb.append(IFoodTableProperties.DB_COLUMNS[0]);
        sb.append(" as _id, ");
        sb.append(IFoodTableProperties.DB_COLUMNS[52]).append(", ");
        sb.append(IFoodTableProperties.DB_COLUMNS[2]).append(", ");
        sb.append(IFoodTableProperties.DB_COLUMNS[32]).append(", ");
        sb.append(IFoodTableProperties.DB_COLUMNS[43]).append(", ");
        sb.append(IFoodTableProperties.DB_COLUMNS[58]).append(", ");
        sb.append(IFoodTableProperties.DB_COLUMNS[57]);
        sb.append(" FROM ");
        sb.append("foodentry").append(" WHERE (").append(querySearch).append(") AND");
        sb.append(" (").append(IFoodTableProperties.DB_COLUMNS[40]).append(" = 0)");
        sb.append(" ORDER BY ");
        sb.append(IFoodTableProperties.DB_COLUMNS[foodConverter.getColumnSortIndex(dbLocale)]).append(' ').append(foodConverter.getSortOrder());
        return database.rawQuery(sb.toString(), null);
    }
    
    @Override
    public Cursor getAllIngredientDataAsCursor() {
        return getAllAsCursor("ingredientdata", IIngredientDataTableProperties.DB_COLUMNS, ingredientDataConverter);
    }
    
    @Override
    public List<JobActivity> getAllJobActivities(DateNoTime dateBegin, DateNoTime dateEnd) {
        ArrayList<JobActivity> result = new ArrayList<>();
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("jobactivityentry"), "Database not open! No get all job activities for time span possible!");
                return result;
            }
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateBegin.toDate());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long dateThresholdBegin = ((JobActivityConverter) jobActivityConverter).convertDateToDatabase(cal.getTime());
        
        cal.setTime(dateEnd.toDate());
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        long dateThresholdEnd = ((JobActivityConverter) jobActivityConverter).convertDateToDatabase(cal.getTime());
        
        String where = IJobActivityTableProperties.DB_COLUMNS[2]
            + " >= " + dateThresholdBegin + " AND " + IJobActivityTableProperties.DB_COLUMNS[2]
            + " <= " + dateThresholdEnd;

        Cursor cursor = null;
        try {
            cursor = database.query("jobactivityentry", null, where, null, null, null,
                IJobActivityTableProperties.DB_COLUMNS[jobActivityConverter.getColumnSortIndex(dbLocale)] + " ASC");
            
            if (cursor.moveToFirst()) {
                do {
                    JobActivity entry = (JobActivity) jobActivityConverter.convertCursorToEntry(cursor, dbLocale);
                    if (null != entry) {
                        result.add(entry);
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            Log.e(Util.cutLogTag("jobactivityentry"), "Cannot get all entries of a day.", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        
        return result;
    }
    
    @Override
    public Cursor getAllJobActivitiesAsCursor() {
        return getAllAsCursor("jobactivityentry", IJobActivityTableProperties.DB_COLUMNS, jobActivityConverter);
    }
    
    @Override
    public Cursor getAllListFavoritesAsCursor() {
        return getAllAsCursor("listfavoriteentry", IFavoriteTableProperties.DB_COLUMNS, favoriteConverter);
    }
    
    @Override
    public List<Favorite> getAllListsFavorites() {
        List<Favorite> result;
        synchronized (favoriteListsCache) {
            if (!favoriteListsCache.isEmpty()) {
                // build favs list from cache
                result = new ArrayList<>(favoriteListsCache.size());
                for (Long favId : favoriteListsCache) {
                    Favorite newFav = new Favorite();
                    newFav.setId(favId);
                    result.add(newFav);
                }
            } else {
                // use convenience method
                result = (List<Favorite>) (List) getAll("listfavoriteentry", IFavoriteTableProperties.DB_COLUMNS, favoriteConverter);
                // remember to avoid next DB access
                for (Favorite fav : result) {
                    favoriteListsCache.add(fav.getId());
                }
            }
        }
        return result;
    }
    
    @Override
    public Map<String,String> getAllPreferenceValues() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("prefsentry"), "Database not open! (109)");
                return null;
            }
        }
        List<IIdProvider> prefsList = getAll("prefsentry", IPrefsTableProperties.DB_COLUMNS, prefsConverter);
        Map<String,String> result = new HashMap<>(prefsList.size());
        for (DbPreference pref : (List<DbPreference>) (List) prefsList) {
            result.put(pref.getKey(), pref.getValue());
        }
        return result;
    }
    
    @Override
    public List<RecipeData> getAllRecipeData() {
        List<IIdProvider> recipeDatasAll = getAll("recipedata", IRecipeDataTableProperties.DB_COLUMNS, recipeDataConverter);
        Map<Long,RecipeData> recipeDataMap = new HashMap<>(recipeDatasAll.size());
        for (RecipeData recipeData : (List<RecipeData>) (List) recipeDatasAll) {
            recipeDataMap.put(recipeData.getId(), recipeData);
        }
        Cursor cursor = null;
        try {
            cursor = getAllIngredientDataAsCursor();
            if ((null != cursor) && cursor.moveToFirst()) {
                do {
                    try {
                        IngredientData ingredientData = (IngredientData) ingredientDataConverter.convertCursorToEntry(cursor, dbLocale);
                        if (ingredientData != null) {
                            RecipeData recipeData = recipeDataMap.get(ingredientData.getRecipeId());
                            if (recipeData != null) {
                                recipeData.getIngredients().add(ingredientData);
                            }
                        }
                    } catch (IllegalArgumentException ex) {
                        Log.e(Util.cutLogTag("recipedata"), "Error while reading database!", ex);
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLException ex) {
            Log.e(Util.cutLogTag("ingredientdata"), "Cannot get all ingredient data entries for all recipe data entries.", ex);
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return (List<RecipeData>) (List) recipeDatasAll;
    }
    
    @Override
    public Cursor getAllRecipeDataAsCursor() {
        return getAllAsCursor("recipedata", IRecipeDataTableProperties.DB_COLUMNS, recipeDataConverter);
    }
    
    @Override
    public List<Category> getAllSportsCategories() {
        if (encryptedOfflineDb != null) return encryptedOfflineDb.getAllSportsCategories();
        // use convenience method
        return (List<Category>) (List) getAll("sportscategoryentry", ICategoryTableProperties.DB_COLUMNS, sportsCategoryConverter);
    }
    
    @Override
    public Cursor getAllSportsFavoritesAsCursor() {
        return getAllAsCursor("sportsfavoriteentry", IFavoriteTableProperties.DB_COLUMNS, favoriteConverter);
    }
    
    @Override
    public List<Training> getAllTrainings(DateNoTime dateBegin, DateNoTime dateEnd, DatabaseIdCache<Sport> sportsCache) {
        ArrayList<Training> result = new ArrayList<>();
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("trainingentry"), "Database not open! No get all trainings for time span possible!");
                return result;
            }
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateBegin.toDate());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long dateThresholdBegin = ((TrainingConverter) trainingConverter).convertDateToDatabase(cal.getTime());
        
        cal.setTime(dateEnd.toDate());
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        long dateThresholdEnd = ((TrainingConverter) trainingConverter).convertDateToDatabase(cal.getTime());
        
        String where = ITrainingTableProperties.DB_COLUMNS[5]
                + " >= " + dateThresholdBegin + " AND " + ITrainingTableProperties.DB_COLUMNS[5]
                + " <= " + dateThresholdEnd;
        
        Cursor cursor = null;
        try {
            cursor = database.query("trainingentry", null, where, null, null, null,
                    ITrainingTableProperties.DB_COLUMNS[trainingConverter.getColumnSortIndex(dbLocale)] + " ASC");
            
            if (cursor.moveToFirst()) {
                do {
                    Training entry = (Training) trainingConverter.convertCursorToEntry(cursor, dbLocale);
                    if (null != entry) {
                        result.add(entry);
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            Log.e(Util.cutLogTag("trainingentry"), "Cannot get all entries of a day.", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        
        if (encryptedGarmeRaDb != null) {
            List<Training> ghTrainings = encryptedGarmeRaDb.getAllTrainings(dateBegin, dateEnd);
            if (!ghTrainings.isEmpty()) {
                boolean needsSort = !result.isEmpty();
                result.addAll(ghTrainings);
                if (needsSort) {
                    // sort by change date ASC
                    result.sort((t1, t2) -> (int) ((t1.getChangeDate().getTime() - t2.getChangeDate().getTime()) / 1000d));
                }
            }
        }
        
        initSportsForTrainings(result, sportsCache);
        return result;
    }
    
    @Override
    public Cursor getAllTrainingsAsCursor() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("weightentry"), "Database not open! (045d)");
                return null;
            }
        }
        
        Cursor localDbResult = getAllAsCursor("trainingentry", ITrainingTableProperties.DB_COLUMNS, trainingConverter);
        
        Cursor ghDbResult = null;
        if (encryptedGarmeRaDb != null) ghDbResult = encryptedGarmeRaDb.getAllTrainingsAsCursor();
        
        if ((ghDbResult == null) || (ghDbResult.getCount() == 0)) {
            return localDbResult; // might be null too
        } else if ((localDbResult == null) || (localDbResult.getCount() == 0)) {
            return ghDbResult;
        }
        
        List<Cursor> cursors = new ArrayList<>(3);
        cursors.add(localDbResult);
        cursors.add(ghDbResult);
        return new ZipCursor(cursors, this::getAllTrainingsCursorRowGenerator);
    }
    
    @Override
    public List<Food> getAllUserDefinedFoods(boolean excludeDeleted) {
        ArrayList<Food> result = new ArrayList<>();
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("foodentry"), "Database not open! (018)");
                return result;
            }
        }
        StringBuilder whereClause = new StringBuilder(40);
        whereClause.append("( ").append(IFoodTableProperties.DB_COLUMNS[0])
            .append(" > ").append(100000L).append(" ) AND ( ");
        whereClause.append(IFoodTableProperties.DB_COLUMNS[0]).append(" < ")
            .append(300001L).append(" )");
        
        Cursor cursor = null;
        try {
            cursor = database.query("foodentry", IFoodTableProperties.DB_COLUMNS,
                        whereClause.toString(), null, null, null,
                        IFoodTableProperties.DB_COLUMNS[foodConverter.getColumnSortIndex(dbLocale)] + ' ' + foodConverter.getSortOrder());
            if (cursor.moveToFirst()) {
                do {
                    Food curFood = (Food) foodConverter.convertCursorToEntry(cursor, dbLocale);
                    if (null != curFood) {
                        if (!curFood.isDeleted() || !excludeDeleted) result.add(curFood);
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLException ex) {
            Log.e(Util.cutLogTag("foodentry"), "Cannot get all user defined entries.", ex);
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return result;
    }
    
    @Override
    public List<Portion> getAllUserDefinedPortions() {
        ArrayList<Portion> result = new ArrayList<>();
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("portionentry"), "Database not open! (049)");
                return result;
            }
        }
        Cursor cursor = null;
        ArrayList<Long> corruptedIds = null;
        try {
            cursor = database.query("portionentry", IPortionTableProperties.DB_COLUMNS,
                        IPortionTableProperties.DB_COLUMNS[1] + " > 100000"
                                + " AND " + IPortionTableProperties.DB_COLUMNS[1] + " < 300001",
                        null, null, null,
                        IPortionTableProperties.DB_COLUMNS[portionConverter.getColumnSortIndex(dbLocale)] + ' ' + portionConverter.getSortOrder());
            if (cursor.moveToFirst()) {
                do {
                    try {
                        Portion entry = (Portion) portionConverter.convertCursorToEntry(cursor, dbLocale);
                        if (null != entry) {
                            result.add(entry);
                        }
                    } catch (IllegalArgumentException ex) {
                        Log.e(Util.cutLogTag("portionentry"), "Error while reading database!", ex);
                        long portionId = cursor.getLong(0);
                        if (corruptedIds == null) corruptedIds = new ArrayList<>();
                        corruptedIds.add(portionId);
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLException ex) {
            Log.e(Util.cutLogTag("portionentry"), "Cannot get all user defined entries.", ex);
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        
        deleteErroneousPortions(corruptedIds);
        
        return result;
    }
}
