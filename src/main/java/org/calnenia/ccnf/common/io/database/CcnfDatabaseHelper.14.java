package org.calnenia.ccnf.common.io.database;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.calnenia.android.common.database.DatabaseIdCache;
import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.Category;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.DbPreference;
import org.calnenia.ccnf.common.io.data.IngredientData;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.database.converter.BodyWeightConverter;
import org.calnenia.ccnf.common.io.database.converter.ConsumptionConverter;
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter;
import org.calnenia.ccnf.common.io.database.converter.PortionConverter;
import org.calnenia.ccnf.common.io.database.converter.PrefsConverter;
import org.calnenia.ccnf.common.io.database.converter.RecipeDataConverter;
import org.calnenia.ccnf.common.io.database.converter.SportConverter;
import org.calnenia.ccnf.common.io.database.converter.SportsCategoryConverter;
import org.calnenia.ccnf.common.io.database.tableproperties.IBodyWeightTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.ICategoryTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IPortionTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IPrefsTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IRecipeDataTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.ISportTableProperties;
import org.calnenia.ccnf.common.io.database.util.ObjectWithScore;
import org.calnenia.ccnf.common.io.database.util.ScoreCalculator;
import org.calnenia.ccnf.common.io.prefs.AppLocale;
import org.calnenia.ccnf.common.io.prefs.RecentlyUsedOrder;
import org.calnenia.ccnf.common.io.prefs.RecentlyUsedSearchLength;

/**
 * Each read method opens the database on demand. If it still is not open, the method logs and
 * returns null or an empty list instead of throwing. Results from the encrypted offline and Google
 * Health helpers are merged in when those helpers are set.
 */
public class CcnfDatabaseHelper extends Binder implements ICcnfDatabase, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Shared instances returned by getSport for the two special ids, so every caller gets the same
     * object.
     */
    private static final Sport FAKE_EXPRESS_INPUT_SPORT = new Sport();
    private static final Sport GOOGLE_HEALTH_SPORT = new Sport();

    private SQLiteDatabase database;
    private AppLocale dbLocale;

    /**
     * Sport ids used for the favorite bonus when scoring. Access in getSportsThatMatch
     * synchronizes on the set itself.
     */
    private final Set<Long> favoriteSportsCache = new HashSet<>();

    /**
     * -1 marks the id as unset; getSport only matches it once it is positive.
     */
    private long fakeExpressSportId = -1L;

    private long garmeRaSportId = -1L;

    private final IDatabaseEntryConverter consumptionConverter = new ConsumptionConverter();

    private final IDatabaseEntryConverter bodyWeightConverter = new BodyWeightConverter();

    private final IDatabaseEntryConverter portionConverter = new PortionConverter();

    private final IDatabaseEntryConverter recipeDataConverter = new RecipeDataConverter();

    private final IDatabaseEntryConverter sportsCategoryConverter = new SportsCategoryConverter();

    private final IDatabaseEntryConverter sportConverter = new SportConverter();

    private final IDatabaseEntryConverter prefsConverter = new PrefsConverter();

    private CcnfEncryptedOfflineDatabaseHelper encryptedOfflineDb;

    private CcnfEncryptedGarmeRaDatabaseHelper encryptedGarmeRaDb;

    @Override
    public BodyWeight getOldestWeight() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("weightentry"), "Database not open! (041)"); //$NON-NLS-1$
                return null;
            }
        }
        BodyWeight weightRet = null;
        Cursor cursor = null;
        try {
            String tableName = "weightentry"; //$NON-NLS-1$
            // Rows are sorted ascending on the converter's locale-dependent sort column, and the
            // first row is taken as the oldest local entry.
            cursor = database.query(tableName, null, null, null, null, null, IBodyWeightTableProperties.DB_COLUMNS[bodyWeightConverter.getColumnSortIndex(dbLocale)] + " " //$NON-NLS-1$
                    + "ASC"); //$NON-NLS-1$
            if (cursor.moveToFirst()) {
                BodyWeight dbBodyWeightTmp = (BodyWeight) bodyWeightConverter.convertCursorToEntry(cursor, dbLocale);
                weightRet = dbBodyWeightTmp;
            }
        } catch (SQLException ex) {
            Log.e(Util.cutLogTag("weightentry"), "Cannot get oldest weight entry.", ex); //$NON-NLS-1$ //$NON-NLS-2$
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Copying the field once means the null check and the call use the same helper even if the
        // field is replaced meanwhile.
        CcnfEncryptedGarmeRaDatabaseHelper encryptedGarmeRaDb = this.encryptedGarmeRaDb;
        BodyWeight garmeRaBodyWeight = encryptedGarmeRaDb != null ? encryptedGarmeRaDb.getOldestWeight() : null;

        BodyWeight result;
        if (weightRet == null) {
            result = garmeRaBodyWeight;
        } else {
            // before() is strict, so when both oldest entries share the same date the local entry
            // is returned.
            result = ((garmeRaBodyWeight != null && garmeRaBodyWeight.getDate().before(weightRet.getDate())) ? garmeRaBodyWeight : weightRet);
        }

        return result;
    }

    @Override
    public List<Portion> getPortionsForFood(long foodId) {
        List<Portion> result = new ArrayList<Portion>();
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("portionentry"), "Database not open! (048)"); //$NON-NLS-1$ //$NON-NLS-2$
                return result;
            }
        }
        if (ignoreFoodIdForRecentlyUsedFoods(foodId)) {
            return result;
        }
        Cursor cursor = null;
        List<Long> portionIdsToDeleteTmp = null;
        try {
            String tableName = "portionentry"; //$NON-NLS-1$
            // Only portions whose column 1 equals foodId are read, ordered by the converter's sort
            // column and direction.
            cursor = database.query(tableName, IPortionTableProperties.DB_COLUMNS, IPortionTableProperties.DB_COLUMNS[1] + "=" + foodId, //$NON-NLS-1$
                    null, null, null, IPortionTableProperties.DB_COLUMNS[portionConverter.getColumnSortIndex(dbLocale)] + " " //$NON-NLS-1$
                            + portionConverter.getSortOrder());
            if (cursor.moveToFirst()) {
                do {
                    try {
                        Portion dbPortionTmp = (Portion) portionConverter.convertCursorToEntry(cursor, dbLocale);
                        if (dbPortionTmp != null) {
                            result.add(dbPortionTmp);
                        }
                    } catch (IllegalArgumentException ex) {
                        Log.e(Util.cutLogTag("portionentry"), "Error while reading database!", ex); //$NON-NLS-1$ //$NON-NLS-2$
                        // Column 0 is taken as the row id of the unreadable portion, which is
                        // deleted below.
                        long id = cursor.getLong(0);
                        if (portionIdsToDeleteTmp == null) {
                            portionIdsToDeleteTmp = new ArrayList<Long>();
                        }
                        portionIdsToDeleteTmp.add(id);
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLException ex) {
            Log.e(Util.cutLogTag("portionentry"), "Cannot get portions for food entries.", ex); //$NON-NLS-1$ //$NON-NLS-2$
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // Deleting after the cursor is closed keeps the table unchanged while it is being read.
        // The list stays null when no row failed to convert.
        deleteErroneousPortions(portionIdsToDeleteTmp);

        // Offline portions are added only for ids up to 100000 or from 300001 on, so an id such as
        // 200000 uses the local table alone. They are also skipped when a local food already
        // carries this id as its uploaded id.
        if (encryptedOfflineDb != null && (foodId <= 100000L
                || foodId >= 300001L)) { // offline key
            if (getLocalFoodWithUploadedFoodId(foodId) == null) {
                result.addAll(encryptedOfflineDb.getPortionsForFood(foodId));
                result.sort((p1, p2) -> {
                    if (p1 == null && p2 == null) return 0;
                    if (p1 == null) return -1;
                    if (p2 == null) return 1;
                    return (int) ((p1).getWeightOrVolume() - (p2).getWeightOrVolume()) * 100;
                });
            }
        }
        return result;
    }

    @Override
    public String getPreferenceValue(ICcnfDatabase.PreferenceKeys key) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("prefsentry"), "Database not open! (108)"); //$NON-NLS-1$ //$NON-NLS-2$
                return null;
            }
        }
        String result = null;
        Cursor cursor = null;
        try {
            String tableName = "prefsentry"; //$NON-NLS-1$
            cursor = database.query(tableName, null, IPrefsTableProperties.DB_COLUMNS[1] + " LIKE \'" + key.getKey() + "\'", null, null, null, null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            if (cursor.moveToFirst()) {
                do {
                    DbPreference dbPreferenceTmp = (DbPreference) prefsConverter.convertCursorToEntry(cursor, dbLocale);
                    // SQLite LIKE ignores ASCII case and treats % and _ as wildcards, so the query
                    // can return rows for other keys. Only the first row whose key is exactly
                    // equal is taken.
                    if (dbPreferenceTmp != null && key.getKey().equals(dbPreferenceTmp.getKey())) {
                        result = dbPreferenceTmp.getValue();
                        break;
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLException ex) {
            Log.e(Util.cutLogTag("prefsentry"),
                    "Cannot get prefs entry with key \"" + key + "\"."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    @Override
    public List<Consumption> getRecentConsumptions(int max) {
        List<Consumption> result = new ArrayList<Consumption>();
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("daycounterentry"), "Database not open! (004w)"); //$NON-NLS-1$ //$NON-NLS-2$
                return result;
            }
        }
        Cursor dbCursor = null;
        try {
            dbCursor = getAllConsumptionsAsCursor();
            if (dbCursor != null && dbCursor.moveToFirst()) {
                do {
                    Consumption dbConsumptionTmp2 = (Consumption) consumptionConverter.convertCursorToEntry(dbCursor, dbLocale);
                    if (dbConsumptionTmp2 != null) {
                        result.add(dbConsumptionTmp2);
                    }
                } while (dbCursor.moveToNext() && result.size() < max);
            }
        } catch (SQLException ex) {
            Log.e(Util.cutLogTag("daycounterentry"), "Cannot get recent consumptions.", //$NON-NLS-1$ //$NON-NLS-2$
                    ex);
        } finally {
            if (dbCursor != null && !dbCursor.isClosed()) {
                dbCursor.close();
            }
        }
        return result;
    }

    @Override
    public List<Sport> getRecentlyUsedSports(RecentlyUsedOrder order, RecentlyUsedSearchLength searchLength, DatabaseIdCache<Sport> idCache) {
        switch (order) {
            case DATE: {
                return getRecentlyUsedSportsViaDate(idCache, searchLength);
            }
            case FREQUENCY: {
                return getRecentlyUsedSportsViaFrequency(idCache, searchLength);
            }
            case ALPHABETICAL: {
                return getRecentlyUsedSportsViaAlphabet(idCache, searchLength);
            }
        }
        // Reached only if order is a constant none of the cases handle. A null order already fails
        // in the switch with a NullPointerException.
        throw new IncompatibleClassChangeError();
    }

    @Override
    public RecipeData getRecipeData(long id) {
        RecipeData data = (RecipeData) get(id, "recipedata", IRecipeDataTableProperties.DB_COLUMNS[0], recipeDataConverter); //$NON-NLS-1$
        if (data != null) {
            // Ingredients are appended to the list the recipe already holds rather than replacing
            // it.
            List<IngredientData> ingredientDataForRecipe = getIngredientDataForRecipe(id);
            data.getIngredients().addAll(ingredientDataForRecipe);
        }
        return data;
    }

    @Override
    public List<RecipeData> getRecipeDataThatMatch(String searchText, long categoryId, boolean scoreOrder) {
        List<RecipeData> result = new ArrayList<RecipeData>();
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("recipedata"), "Database not open! (015r)"); //$NON-NLS-1$ //$NON-NLS-2$
                return result;
            }
        }
        // Category -4 never yields recipes, and a blank search returns nothing rather than every
        // recipe.
        if (categoryId == -4L) {
            return result;
        }
        String trimmedText = searchText.trim();
        if (trimmedText.isEmpty()) {
            return result;
        }

        String[] searchWords = CcnfEncryptedOfflineDatabaseHelper.Companion.splitTextIntoWords(trimmedText);
        Locale locale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);

        List<RecipeData> allDatas;
        if (categoryId == -2L) { // Favorites
            allDatas = getFavoriteLists();
            List<RecipeData> recipesTmp = new ArrayList<RecipeData>();
            for (RecipeData dbRecipeTmp : allDatas) {
                // Names are lowercased with the display locale before word matching, as in the
                // scored paths below.
                String name = dbRecipeTmp.getName().toLowerCase(locale);
                if (doesMatch(name, searchWords)) {
                    recipesTmp.add(dbRecipeTmp);
                }
            }
            allDatas = recipesTmp;
        } else {
            // Find all matching recipes
            StringBuilder whereClauseBuilder = new StringBuilder(40);
            // For two words the clause reads "( c LIKE '<p1>' OR c LIKE '<p2>' )", where c is
            // column 8 and each pattern comes from convertSearchStringToPattern.
            whereClauseBuilder.append("( ").append(IRecipeDataTableProperties.DB_COLUMNS[8]).append( //$NON-NLS-1$
                    " LIKE \'"); //$NON-NLS-1$
            for (int i = 0; i < searchWords.length; i++) {
                if (i > 0) {
                    whereClauseBuilder.append(" OR ").append( //$NON-NLS-1$
                            IRecipeDataTableProperties.DB_COLUMNS[8]).append(" LIKE \'"); //$NON-NLS-1$
                }
                whereClauseBuilder.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(searchWords[i], false));
                whereClauseBuilder.append('\'');
            }
            whereClauseBuilder.append(" )"); //$NON-NLS-1$
            String whereClause = whereClauseBuilder.toString();
            allDatas = getRecipeDatasThatMatchPattern(whereClause);
        }

        if (scoreOrder) {
            Map<ObjectWithScore<RecipeData>, RecipeData> scoreMap = new TreeMap<ObjectWithScore<RecipeData>, RecipeData>();
            for (RecipeData recipeData : allDatas) {
                String name = recipeData.getName().toLowerCase(locale);
                int score = ScoreCalculator.INSTANCE.calcScore(name, null, false, searchWords, null);
                // Recipes that do not score above zero are dropped; the TreeMap then yields the
                // rest in ObjectWithScore order.
                if (score > 0) {
                    ObjectWithScore<RecipeData> dataWithScore = new ObjectWithScore<RecipeData>(score, recipeData, recipeData.getId());
                    scoreMap.put(dataWithScore, recipeData);
                }
            }
            Collection<RecipeData> values = scoreMap.values();
            result.addAll(values);
        } else {
            result.addAll(allDatas);
        }
        if (categoryId == -2L) {
            // Recursing with category 0 cannot recurse again, since only -2 takes this branch. The
            // all-category matches are appended after the favorites, skipping ones already
            // present.
            List<RecipeData> searchForAllCategoryResult = getRecipeDataThatMatch(searchText, 0, scoreOrder);
            if (!searchForAllCategoryResult.isEmpty()) {
                if (scoreOrder) {
                    Map<ObjectWithScore<RecipeData>, RecipeData> scoreMap = new TreeMap<ObjectWithScore<RecipeData>, RecipeData>();
                    for (RecipeData recipeData : searchForAllCategoryResult) {
                        String name = recipeData.getName().toLowerCase(locale);
                        // Unlike the first pass, entries scoring zero are kept here, so every
                        // all-category match is appended.
                        int score = ScoreCalculator.INSTANCE.calcScore(name, null, false, searchWords, null);
                        ObjectWithScore<RecipeData> dataWithScore = new ObjectWithScore<RecipeData>(score, recipeData, recipeData.getId());
                        scoreMap.put(dataWithScore, recipeData);
                    }
                    if (result.isEmpty()) {
                        result.addAll(scoreMap.values());
                    } else {
                        for (RecipeData recipeData : scoreMap.values()) {
                            if (!result.contains(recipeData)) {
                                result.add(recipeData);
                            }
                        }
                    }
                } else {
                    if (result.isEmpty()) {
                        result.addAll(searchForAllCategoryResult);
                    } else {
                        for (RecipeData recipeData : searchForAllCategoryResult) {
                            if (!result.contains(recipeData)) {
                                result.add(recipeData);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public Sport getSport(long id) {
        // The special ids match only once set to a positive value. The initial -1 never matches,
        // so ids of 0 and below fall through.
        if ((id == fakeExpressSportId) && (this.fakeExpressSportId > 0)) {
            return FAKE_EXPRESS_INPUT_SPORT;
        }
        if (id == garmeRaSportId && this.garmeRaSportId > 0) {
            return GOOGLE_HEALTH_SPORT;
        } else if (id == 455) {
            return null;
        }

        // Only ids up to 100000 are looked up in the offline helper, with no local fallback.
        // Larger ids, or any id when the helper is absent, read the sportentry table.
        if (encryptedOfflineDb != null && id <= 100000) // offline key
        {
            return encryptedOfflineDb.getSport(id);
        } else {
            return (Sport) get(id, "sportentry", ISportTableProperties.DB_COLUMNS[0], //$NON-NLS-1$
                    sportConverter);
        }
    }

    @Override
    public Category getSportsCategory(long id) {
        // With the offline helper present, every category is read from it alone; the
        // sportscategoryentry table is used only without it.
        if (encryptedOfflineDb != null) {
            return encryptedOfflineDb.getSportsCategory(id);
        } else {
            return (Category) get(id, "sportscategoryentry", ICategoryTableProperties.DB_COLUMNS[0], //$NON-NLS-1$
                    sportsCategoryConverter);
        }
    }

    @Override
    public List<Sport> getSportsThatMatch(String searchText, long categoryId, boolean scoreOrder) {
        List<Sport> result = new ArrayList<Sport>();
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("sportentry"), "Database not open! (069)"); //$NON-NLS-1$ //$NON-NLS-2$
                return result;
            }
        }
        // Blank text returns nothing. Unlike the recipe search, there is no -4 early return here.
        String trimmedText = searchText.trim();
        if (trimmedText.isEmpty()) {
            return result;
        }

        String[] searchWords = CcnfEncryptedOfflineDatabaseHelper.Companion.splitTextIntoWords(trimmedText);
        final int columnIndex = sportConverter.getColumnNoAccentIndex(dbLocale);

        Set<Long> priorityCategoryIds = determineSportSearchCategories(categoryId);

        List<Sport> allSports;
        if (categoryId == -2L) { // Favorites
            // This path does not query the offline helper directly; further matches come only from
            // the category 0 search appended below.
            allSports = getFavoriteSports(scoreOrder);
        } else {
            // Find all matching sports
            StringBuilder whereClauseBuilder = new StringBuilder(20);
            // Same OR chain as for recipes, but on the locale's accent-free name column and
            // without surrounding parentheses.
            whereClauseBuilder.append(ISportTableProperties.DB_COLUMNS[columnIndex]).append(
                    " LIKE \'"); //$NON-NLS-1$
            for (int i = 0; i < searchWords.length; i++) {
                if (i > 0) {
                    whereClauseBuilder.append(" OR ").append( //$NON-NLS-1$
                            ISportTableProperties.DB_COLUMNS[columnIndex]).append(" LIKE \'"); //$NON-NLS-1$
                }
                whereClauseBuilder.append(
                        CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(searchWords[i], false));
                whereClauseBuilder.append('\'');
            }
            String whereClause = whereClauseBuilder.toString();
            allSports = getSportsThatMatchPattern(whereClause, scoreOrder);

            if (encryptedOfflineDb != null) {
                // The offline helper gets the untrimmed search text, and its matches are appended
                // before scoring so they are ranked together with the local ones.
                allSports.addAll(encryptedOfflineDb.getSportsThatMatch(searchText));
            }
        }
        Locale locale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
        Map<ObjectWithScore<Sport>, Sport> scoreMap = new TreeMap<ObjectWithScore<Sport>, Sport>();
        // The scoring loop holds the cache lock so the favorites set read while scoring does not
        // change mid-loop. An empty cache triggers getAllSportsFavorites first.
        synchronized (this.favoriteSportsCache) {
            if (this.favoriteSportsCache.isEmpty()) {
                getAllSportsFavorites();
            }
            for (Sport sport : allSports) {
                String nameNoAccent = sport.getNameNoAccent().toLowerCase(locale);
                int score = ScoreCalculator.INSTANCE.calcScore(nameNoAccent, null, false, searchWords, null);
                if (score > 0) {
                    if (priorityCategoryIds.isEmpty()) {
                        // A sport gets the favorite bonus only when no priority categories were
                        // found, and the category bonus only outside the favorites search, never
                        // both.
                        score += ScoreCalculator.INSTANCE.calcFavoriteAndUserDefinedScore(sport.getId(), favoriteSportsCache);
                    } else if (categoryId != -2L) {
                        score += ScoreCalculator.INSTANCE.calcCategoryScore(sport.getCategoryId(), sport.getCategoryId2(), sport.getCategoryId3(),
                                sport.getCategoryId4(), sport.isEditable(), priorityCategoryIds);
                    }
                    ObjectWithScore<Sport> objectWithScore = new ObjectWithScore<Sport>(score, sport, sport.getId());
                    scoreMap.put(objectWithScore, sport);
                }
            }
        }
        result.addAll(scoreMap.values());

        if (categoryId == -2L) {
            List<Sport> searchForAllCategoryResult = getSportsThatMatch(searchText, 0, scoreOrder);
            if (!searchForAllCategoryResult.isEmpty()) {
                // The map is reused for the all-category pass; the favorites were already copied
                // into result.
                scoreMap.clear();
                for (Sport sport : searchForAllCategoryResult) {
                    String nameNoAccent = sport.getNameNoAccent().toLowerCase(locale);
                    int score = ScoreCalculator.INSTANCE.calcScore(nameNoAccent, null, false, searchWords, null);
                    ObjectWithScore<Sport> objectWithScore = new ObjectWithScore<Sport>(score, sport, sport.getId());
                    scoreMap.put(objectWithScore, sport);
                }
                if (result.isEmpty()) {
                    result.addAll(scoreMap.values());
                } else {
                    for (Sport sport : scoreMap.values()) {
                        if (!result.contains(sport)) {
                            result.add(sport);
                        }
                    }
                }
            }
        }
        return result;
    }

}
