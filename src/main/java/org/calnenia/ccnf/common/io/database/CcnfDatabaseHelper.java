package org.calnenia.ccnf.common.io.database;
import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.io.data.DailyValue;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.JobActivity;
import org.calnenia.ccnf.common.io.data.Portion;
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
import org.calnenia.ccnf.common.io.database.converter.FoodConverter;
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter;
import org.calnenia.ccnf.common.io.database.converter.IngredientDataConverter;
import org.calnenia.ccnf.common.io.database.converter.JobActivityConverter;
import org.calnenia.ccnf.common.io.database.converter.PhoneticCodeConverter;
import org.calnenia.ccnf.common.io.database.converter.PortionConverter;
import org.calnenia.ccnf.common.io.database.converter.PrefsConverter;
import org.calnenia.ccnf.common.io.database.converter.RecipeDataConverter;
import org.calnenia.ccnf.common.io.database.converter.SportConverter;
import org.calnenia.ccnf.common.io.database.converter.SportsCategoryConverter;
import org.calnenia.ccnf.common.io.database.converter.TrainingConverter;
import org.calnenia.ccnf.common.io.database.tableproperties.DailyValueTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IJobActivityTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.ISportTableProperties;
import org.calnenia.ccnf.common.io.prefs.AppLocale;
import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteOpenHelper;
import java.util.Calendar;
import org.calnenia.android.common.context.CalneNiaStaticApplication;
import org.calnenia.android.common.database.DatabaseDowngradeException;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.database.tableproperties.IConsumptionTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.ITrainingTableProperties;
import android.app.Notification;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import app.counting.IdRangeRegistry;
import java.util.Collection;
import org.calnenia.android.common.billing.characters.IdRange;
import org.calnenia.android.common.context.IAppContext;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.Category;
import org.calnenia.ccnf.common.io.data.Favorite;
import org.calnenia.ccnf.common.io.data.IngredientData;
import org.calnenia.ccnf.common.io.data.PhoneticCode;
import org.calnenia.ccnf.common.io.database.tableproperties.IBodyWeightTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IFavoriteTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IFoodTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IIngredientDataTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IPhoneticCodeTablesProperties;
import android.annotation.SuppressLint;
import java.util.Collections;
import java.util.HashMap;
import kotlin.Pair;
import org.calnenia.android.common.database.DatabaseIdCache;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.data.SportNameComparator;
import org.calnenia.ccnf.common.io.database.util.RecentlyUsedObject;
import org.calnenia.ccnf.common.io.prefs.RecentlyUsedSearchLength;
import android.database.sqlite.SQLiteTransactionListener;
import java.util.Comparator;
import java.util.Iterator;
import org.calnenia.ccnf.common.io.data.Consumption;
import java.util.Locale;
import java.util.TreeMap;
import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.ccnf.common.io.data.BarcodeAssignment;
import org.calnenia.ccnf.common.io.data.PhoneticAlgorithm;
import org.calnenia.ccnf.common.io.database.tableproperties.IBarcodeTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IDaySummaryTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IEventTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IPortionTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IRecipeDataTableProperties;
import org.calnenia.ccnf.common.io.database.util.ObjectWithScore;
import org.calnenia.ccnf.common.io.database.util.ScoreCalculator;
import textutil.AccentRemover;
import org.calnenia.ccnf.common.io.data.Brand;
import org.calnenia.ccnf.common.io.data.DaySummary;
import org.calnenia.ccnf.common.io.database.tableproperties.IBrandTableProperties;
import org.calnenia.android.common.database.ZipCursor;
import org.calnenia.ccnf.common.io.data.DbPreference;
import org.calnenia.ccnf.common.io.database.tableproperties.ICategoryTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IPrefsTableProperties;
import org.calnenia.ccnf.common.io.data.Event;
import org.calnenia.ccnf.common.io.data.EventTypes;
import org.calnenia.android.common.database.ColumnOffsetCursor;
import org.calnenia.ccnf.common.io.data.FoodNameComparator;
import java.util.stream.Collectors;
import java.util.Arrays;
import java.util.TreeSet;
import org.calnenia.ccnf.common.io.database.util.IdHitCounter;
import org.calnenia.ccnf.common.io.database.util.PermutationUtil;
import org.calnenia.ccnf.common.io.prefs.RecentlyUsedOrder;
import org.calnenia.ccnf.common.io.prefs.IPreferencesDefaults;

/**
 * Database access for the app: local tables plus optional encrypted offline and Google Health
 * stores, with routing between them decided per call.
 */
public class CcnfDatabaseHelper extends Binder implements ICcnfDatabase,
        SharedPreferences.OnSharedPreferenceChangeListener {
    
    private static final String TAG = "CcnfDatabaseHelper";
    
    private static final Object SYNC_DB_ACCESS = new Object();
    
    private static final Food FAKE_EXPRESS_INPUT_ENERGY_FOOD = new Food();
    private static final Food FAKE_EXPRESS_INPUT_FAT_FOOD = new Food();
    private static final Food FAKE_EXPRESS_INPUT_CARBS_FOOD = new Food();
    private static final Food FAKE_EXPRESS_INPUT_PROTEIN_FOOD = new Food();
    private static final Food FAKE_EXPRESS_INPUT_PURINE_FOOD = new Food();
    private static final Sport FAKE_EXPRESS_INPUT_SPORT = new Sport();
    private static final Sport GOOGLE_HEALTH_SPORT = new Sport();

    private static final long STEPS_APP_SPORT_ID = 455L;

    private static final int MAX_OPEN_ATTEMPTS = 3;
    private static final int MAX_OPEN_RETRY_DELAY_MS = 1000;
    private static final int SQLITE_BUSY_DELAY_MS = 250;

    private final boolean generatePhoneticCodesForFoods;

    private SQLiteDatabase database;
    private CcnfEdition edition;
    private CcnfEncryptedOfflineDatabaseHelper encryptedOfflineDb;
    private CcnfEncryptedGarmeRaDatabaseHelper encryptedGarmeRaDb;
    private AppLocale dbLocale;
    private final String unknownName;
    private Application application;

    private final Map<Long, Set<Long>> foodSearchCategoryCache = new ConcurrentHashMap<Long, Set<Long>>();
    private final Set<Long> favoriteFoodsCache = new HashSet<Long>();
    private final Set<Long> favoriteSportsCache = new HashSet<Long>();
    private final Set<Long> favoriteListsCache = new HashSet<Long>();

    private long fakeExpressEnergyFoodId = -1;
    private long fakeExpressLegacyEnergyFoodId = -1;
    private long fakeExpressFatFoodId = -1;
    private long fakeExpressCarbsFoodId = -1;
    private long fakeExpressProteinFoodId = -1;
    private long fakeExpressPurineFoodId = -1;
    private long fakeExpressSportId = -1;
    private long garmeRaSportId = -1;

    // persistence converters
    private final IDatabaseEntryConverter categoryConverter = new CategoryConverter();
    private final IDatabaseEntryConverter consumptionConverter = new ConsumptionConverter();
    private final IDatabaseEntryConverter favoriteConverter = new FavoriteConverter();
    private final IDatabaseEntryConverter foodConverter = new FoodConverter();
    private final IDatabaseEntryConverter daySummaryConverter = new DaySummaryConverter();
    private final IDatabaseEntryConverter bodyWeightConverter = new BodyWeightConverter();
    private final IDatabaseEntryConverter portionConverter = new PortionConverter();
    private final IDatabaseEntryConverter recipeDataConverter = new RecipeDataConverter();
    private final IDatabaseEntryConverter ingredientDataConverter = new IngredientDataConverter();
    private final IDatabaseEntryConverter phoneticCodeConverter = new PhoneticCodeConverter();
    private final IDatabaseEntryConverter sportsCategoryConverter = new SportsCategoryConverter();
    private final IDatabaseEntryConverter sportConverter = new SportConverter();
    private final IDatabaseEntryConverter trainingConverter = new TrainingConverter();
    private final IDatabaseEntryConverter jobActivityConverter = new JobActivityConverter();
    private final IDatabaseEntryConverter dailyValueConverter = new DailyValueConverter();
    private final IDatabaseEntryConverter barcodeConverter = new BarcodeConverter();
    private final IDatabaseEntryConverter brandConverter = new BrandConverter();
    private final IDatabaseEntryConverter eventConverter = new EventConverter();
    private final IDatabaseEntryConverter prefsConverter = new PrefsConverter();

    /**
     * Inserts an {@link IIdProvider} object into the local tables.
     * 
     * @param entry
     *            The entry to insert.
     * @param table
     *            	The table to insert to.
     * @param converter 
     * 			The {@link IDatabaseEntryConverter} for persisting the provided entry.
     * 
     * @return The ID of the row inserted if successful or -1 if not.
     */
    private long insert(IIdProvider entry, String table, IDatabaseEntryConverter converter) {
        // The database is opened lazily on first use. If it still cannot be opened, -1 is
        // returned, the same value SQLiteDatabase.insert returns on failure, so callers see one
        // failure signal.
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag(table), "Database not open! (113)");
                return -1;
            }
        }
        final ContentValues values = converter.convertEntryToContentValues(entry, true);
        long rowId = database.insert(table, null, values);
        if (rowId < 0) {
            Log.e(Util.cutLogTag(table), "Creation of database entry with ID " + entry.getId() + " failed!");
        }
        return rowId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearConsumptions() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("daycounterentry"), "Database not open! (006)");
                return;
            }
        }
        // A null where clause deletes every row, and the returned count is only logged.
        int count = database.delete("daycounterentry", null, null);
        Log.d(Util.cutLogTag("daycounterentry"), "Deleted " + count + " consumptions.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearDailyValues() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("dailyvalueentry"), "Database not open! (257)");
                return;
            }
        }
        int count = database.delete("dailyvalueentry", null, null);
        Log.d(Util.cutLogTag("dailyvalueentry"), "Deleted " + count + " daily values.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearTrainings() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("trainingentry"), "Database not open! (081)");
                return;
            }
        }
        int count = database.delete("trainingentry", null, null);
        Log.d(Util.cutLogTag("trainingentry"), "Deleted " + count + " trainings.");
        // Clearing trainings also empties the Google Health store, so both stores stay in step.
        if (encryptedGarmeRaDb != null) {
            encryptedGarmeRaDb.clearTrainings();
        }
    }

    @Override
    public void deleteTrainingsOfSecondaryServer(final SecondaryServerStatus secondaryServerStatus) {
        // Google Health trainings live only in the encrypted Google Health store. If that store is
        // absent, nothing is deleted.
        if (SecondaryServerStatus.isGarmeRaEntry(secondaryServerStatus)) {
            if (encryptedGarmeRaDb != null) {
                encryptedGarmeRaDb.deleteTrainingsOfSecondaryServer(secondaryServerStatus);
            }
        } else {
            deleteTrainingsOfSecondaryServerInternal(secondaryServerStatus);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DailyValue getDailyValue(long dailyValueId) {
        return (DailyValue) get(dailyValueId, "dailyvalueentry",
                DailyValueTableProperties.INSTANCE.getDB_COLUMNS()[DailyValueTableProperties.INDEX_ID], dailyValueConverter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JobActivity getJobActivity(long jobActivityId) {
        return (JobActivity) get(jobActivityId, "jobactivityentry",
                IJobActivityTableProperties.DB_COLUMNS[IJobActivityTableProperties.INDEX_ID], jobActivityConverter);
    }

    /**
     * Just calls {@link #getSportsForCategory(long, boolean)} with excludeHidden == false.
     */
    @Override
    public List<Sport> getSportsForCategory(long category) {
        return getSportsForCategory(category, false);
    }

    @Override
    public List<Training> getTrainingsOfSecondaryServer(final SecondaryServerStatus secondaryServerStatus) {
        // Google Health trainings are read only from their encrypted store, and an empty list is
        // returned if it is absent. All other servers are read locally with no further filters.
        if (SecondaryServerStatus.isGarmeRaEntry(secondaryServerStatus)) {
            if (encryptedGarmeRaDb == null) {
                return new ArrayList<Training>();
            } else {
                return encryptedGarmeRaDb.getTrainingsOfSecondaryServer(secondaryServerStatus);
            }
        } else {
            return getTrainingsOfSecondaryServer(secondaryServerStatus, null, null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void insertFood(Food food) {
        long id = food.getId();
        if (id <= 0) {
            throw new IllegalStateException("Illegal food ID " + id);
        }
        // For the FULL and PURINE editions only food IDs 100001 to 300000 are stored in the local
        // foodentry table, and every other ID goes to the encrypted offline database. All other
        // editions store every food locally. For example, ID 150000 stays local in every edition,
        // while ID 50000 in FULL goes to the encrypted store.
        if (!(CcnfEdition.FULL.equals(edition) || CcnfEdition.PURINE.equals(edition))
                || ((id > Food.UPPER_PREDEFINED_FOOD_ID_LIMIT) && (id < Food.UPPER_PRIVATE_FOOD_ID_RANGE))) {
            insert(food, "foodentry", foodConverter);
            // Phonetic codes are only generated for foods on the local path, so foods sent to the
            // encrypted store get none from this method.
            generateAndInsertPhoneticCodes(true, id, food.getName(), null);
        } else {
            // Without an encrypted offline database, a food routed here is not stored anywhere and
            // no error is raised.
            if (encryptedOfflineDb != null) {
                encryptedOfflineDb.insertFood(food);
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public long insertPortion(Portion portion) {
        long foodId = portion.getFoodId();
        if (foodId <= 0) {
            throw new IllegalStateException("Illegal food ID " + foodId);
        }
        long id;
        // This must use the same edition and ID-range rule as insertFood, keyed on the portion's
        // food ID, so that a portion always lands in the same store as its food.
        if (!(CcnfEdition.FULL.equals(edition) || CcnfEdition.PURINE.equals(edition))
                || ((foodId > Food.UPPER_PREDEFINED_FOOD_ID_LIMIT) && (foodId < Food.UPPER_PRIVATE_FOOD_ID_RANGE))) {
            id = insert(portion, "portionentry", portionConverter);
            // The portion keeps its old ID when the insert fails, so callers must check the
            // returned value, not the portion.
            if (id >= 0) {
                portion.setId(id);
            }
        } else {
            if (encryptedOfflineDb != null) {
                id = encryptedOfflineDb.insertPortion(portion);
            } else {
                // A portion routed to an absent encrypted store is reported as a failed insert
                // with -1.
                id = -1;
            }
        }
        return id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void open(Application application) {
        // The application is stored before open() runs, so it is set while the database opens.
        this.application = application;
        open();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JobActivity getJobActivity(DateNoTime date) {
        // The same date is used as both start and end, so only that day is matched, and the first
        // entry or null is returned.
        final List<JobActivity> list = getAllJobActivities(date, date);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Sport> getSportsForCategory(long category, boolean excludeHidden) {
        final List<Sport> result = new ArrayList<Sport>();
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("sportentry"), "Database not open! (068)");
                return result;
            }
        }
        // Category 0 matches nothing, so an empty list is returned without querying either store.
        if (category != 0) {
            StringBuilder sb = new StringBuilder(40);
            // A sport belongs to a category if any of four category columns holds it. The value is
            // appended as a long numeral, so it needs no quoting or binding.
            sb.append("( ")
                    .append(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_CATEGORY_ID]).append(" = ").append(category)
                    .append(" OR ")
                    .append(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_CATEGORY_ID2]).append(" = ").append(category)
                    .append(" OR ")
                    .append(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_CATEGORY_ID3]).append(" = ").append(category)
                    .append(" OR ")
                    .append(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_CATEGORY_ID4]).append(" = ").append(category)
                    .append(" )");
            // Hidden sports are those whose column 7 is non-zero, and they are left out only when
            // asked.
            if (excludeHidden) {
                sb.append(" AND ")
                .append(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_DELETED]).append(" = 0");
            }
            
            Cursor c = null;
            try {
                // Rows are sorted by a locale-dependent column chosen by the converter, so the
                // order can change when dbLocale changes.
                c = database.query("sportentry", ISportTableProperties.DB_COLUMNS,
                        sb.toString(), null, null, null,
                        ISportTableProperties.DB_COLUMNS[sportConverter.getColumnSortIndex(dbLocale)] + " "
                        + sportConverter.getSortOrder());
                if (c.moveToFirst()) {
                    do {
                        final Sport sport = (Sport) sportConverter.convertCursorToEntry(c, dbLocale);
                        // Rows the converter cannot turn into a Sport are skipped rather than
                        // added as null.
                        if (sport != null) {
                            result.add(sport);
                        }
                    } while (c.moveToNext());
                }
            } catch (SQLException e) {
                // On a query error the sports read before the failure stay in the result, and the
                // encrypted ones are still appended.
                Log.e(Util.cutLogTag("sportentry"), "Cannot get sport for categories entries.", e);
            } finally {
                if ((c != null) && (!c.isClosed())) {
                    c.close();
                }
            }
            // Encrypted offline sports are appended after the sorted local ones, not merged into
            // that order, and are fetched through the one-argument overload.
            if (encryptedOfflineDb != null) {
                result.addAll(encryptedOfflineDb.getSportsForCategory(category));
            }
        }
        return result;
    }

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
    public DailyValue getDailyValue(DateNoTime day, int index) {
        // Asks for the same day as both start and end, and returns the first match or null when
        // there is none.
        List<DailyValue> list = getAllDailyValues(day, day, index);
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
            sbWhereClause.append(dbCols[ITrainingTableProperties.INDEX_SEC_SERVER_STATUS]).append(" = ").append(dbValue);
            sbWhereClause.append(" AND ").append(dbCols[ITrainingTableProperties.INDEX_DATE]).append(" >= ").append(queryDateFrom);
            sbWhereClause.append(" AND ").append(dbCols[ITrainingTableProperties.INDEX_DATE]).append(" <= ").append(queryDateUntil);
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
            sbWhereClause.append(dbCols[ITrainingTableProperties.INDEX_SEC_SERVER_STATUS]).append(" = ").append(dbValue);
            // A null start or end date leaves that side of the range open.
            if (dateOrNull != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(dateOrNull.toDate());
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                long queryDateNoTime = ((TrainingConverter) trainingConverter).convertDateToDatabase(cal.getTime());
                sbWhereClause.append(" AND ").append(dbCols[ITrainingTableProperties.INDEX_DATE]).append(" >= ")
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
                sbWhereClause.append(" AND ").append(dbCols[ITrainingTableProperties.INDEX_DATE]).append(" <= ")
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
        sbWhereClause.append(dbCols[IConsumptionTableProperties.INDEX_DATE]).append(" >= ").append(queryDateFrom);
        sbWhereClause.append(" AND ").append(dbCols[IConsumptionTableProperties.INDEX_DATE]).append(" <= ")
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
                    DailyValueTableProperties.INSTANCE.getDB_COLUMNS()[DailyValueTableProperties.INDEX_ID]);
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
        sbWhereClause.append(dbCols[ITrainingTableProperties.INDEX_DATE]).append(" >= ").append(queryDateFrom);
        sbWhereClause.append(" AND ").append(dbCols[ITrainingTableProperties.INDEX_DATE]).append(" <= ")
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
                    DailyValueTableProperties.INSTANCE.getDB_COLUMNS()[DailyValueTableProperties.INDEX_INDEX] + " = " + daily,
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
                IPhoneticCodeTablesProperties.DB_COLUMNS[IPhoneticCodeTablesProperties.INDEX_ASSOCIATED_ID] + " >= " + minId + " AND " + IPhoneticCodeTablesProperties.DB_COLUMNS[IPhoneticCodeTablesProperties.INDEX_ASSOCIATED_ID] + " < " + maxId,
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
                IPhoneticCodeTablesProperties.DB_COLUMNS[IPhoneticCodeTablesProperties.INDEX_ASSOCIATED_ID] + " > 100000 AND " + IPhoneticCodeTablesProperties.DB_COLUMNS[IPhoneticCodeTablesProperties.INDEX_ASSOCIATED_ID] + " < 300001",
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
        final String foodIdColumn = IPhoneticCodeTablesProperties.DB_COLUMNS[IPhoneticCodeTablesProperties.INDEX_ASSOCIATED_ID];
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
        delete(weight.getId(), "weightentry", IBodyWeightTableProperties.DB_COLUMNS[IBodyWeightTableProperties.INDEX_ID]);
    }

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
                .setAutoCancel(true)
                .setDefaults(1)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title.toString())
                .setContentText(androidContext.getString(R.string.downgradedb_regular_text))
                .setTicker(androidContext.getString(R.string.downgradedb_regular_text))
                .setPriority(1)
                .setVisibility(1)
                .setCategory("err")
                .setOnlyAlertOnce(true);
        if (appContext != null) {
            builder.setSmallIcon(appContext.getNotificationIconId());
        }
        final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
        bigTextStyle.bigText(androidContext.getString(R.string.downgradedb_regular_text));
        bigTextStyle.setBigContentTitle(title.toString());
        final Notification notification = bigTextStyle.build();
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
        return database.query(
                tablename,
                null,
                null,
                null,
                null,
                null,
                // Note: ORDER BY delivers results in the correct SORTING order!
                idColumns[converter.getColumnSortIndex(dbLocale)] + " " + converter.getSortOrder());
    }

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
            sb.append(ICcnfDatabaseProperties.FOOD_SEARCH_LIMIT);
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

    private List<IngredientData> getIngredientDataForRecipe(long recipeId) {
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
                    IIngredientDataTableProperties.DB_COLUMNS[IIngredientDataTableProperties.INDEX_RECIPE_ID] + "=" + recipeId,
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

    private Food getLocalFoodWithUploadedFoodId(long uploadedFoodId) {
        // Looks the food up by the uploaded-food ID column, not by the primary key. Multiple
        // matches go through handleMultipleId like any get.
        return (Food) get(uploadedFoodId, "foodentry", IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_UPLOAD_ID], foodConverter);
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
                final int limit = Math.min(keySequences.size(), ICcnfDatabaseProperties.MAX_ENTITIES_IN_QUERY);
                for (int i = 0; i < limit; i++) {
                    final String keySequence = keySequences.get(i);
                    if (i > 0) {
                        whereClause.append(" OR ");
                    }
                    whereClause.append("( ");
                    whereClause.append(IPhoneticCodeTablesProperties.DB_COLUMNS[IPhoneticCodeTablesProperties.INDEX_CODE]);
                    whereClause.append(" = '");
                    whereClause.append(keySequence);
                    whereClause.append("' )");
                }
                whereClause.append(")  AND ");
                whereClause.append(IPhoneticCodeTablesProperties.DB_COLUMNS[IPhoneticCodeTablesProperties.INDEX_APP_LOCALE]);
                whereClause.append(" = '");
                whereClause.append(appLocale.getAcronym());
                whereClause.append("' )");
                // A null idRanges leaves the ID unrestricted. A non-null collection adds a
                // condition built by IdRangeRegistry on the ID column.
                if (idRanges != null) {
                    whereClause.append(" AND ( ");
                    whereClause.append(IdRangeRegistry.getInstance().createWhereClause(IPhoneticCodeTablesProperties.DB_COLUMNS[IPhoneticCodeTablesProperties.INDEX_ASSOCIATED_ID], idRanges));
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

    private List<Sport> getRecentlyUsedSportsViaAlphabet(DatabaseIdCache<Sport> usedSportsCache,
            RecentlyUsedSearchLength searchLength) {
        List<Sport> sports = new ArrayList<>();
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("sportentry"), "Database not open! (072)");
                return sports;
            }
        }
        final int actualSearchLength = searchLength.getSearchLength();
        final Set<Long> recentlyUsedSportIds = new HashSet<>(actualSearchLength / 2);
        Cursor myCursor = null;
        try {
            myCursor = getAllTrainingsAsCursor();
            if (myCursor != null && myCursor.moveToFirst()) {
                int trainingCount = 0;
                do {
                    final Training training = (Training) this.trainingConverter.convertCursorToEntry(
                            myCursor, this.dbLocale);
                    if (training != null) {
                        trainingCount++;
                        recentlyUsedSportIds.add(training.getSportId());
                    }
                } while (myCursor.moveToNext() && trainingCount < actualSearchLength / 2);
            }
        } catch (SQLException e) {
            Log.e(Util.cutLogTag("trainingentry"),
                    "Cannot get recently used sports by alphabet.", e);
        } finally {
            if (myCursor != null && !myCursor.isClosed()) {
                myCursor.close();
            }
        }
        if (this.encryptedGarmeRaDb != null) {
            recentlyUsedSportIds.addAll(this.encryptedGarmeRaDb.getRecentlyUsedSportIdsDesc(
                    searchLength));
        }

        if (recentlyUsedSportIds.isEmpty()) {
            return sports;
        }
        for (final Long sportId : recentlyUsedSportIds) {
            if (sportId == this.fakeExpressSportId && this.fakeExpressSportId > 0L) {
                continue;
            }
            if (sportId == this.garmeRaSportId && this.garmeRaSportId > 0L) {
                continue;
            }
            // this sport ID is never listed as recently used
            if (sportId.longValue() == STEPS_APP_SPORT_ID) {
                continue;
            }
            Sport sport = usedSportsCache == null ? null : usedSportsCache.get(sportId);
            if (sport == null) {
                sport = getSport(sportId);
            }
            if (sport == null) {
                Log.e(Util.cutLogTag("sportentry"), "Missing sport for ID " + sportId + "!");
            } else if (!sport.isDeleted()) {
                sports.add(sport);
            }
        }
        recentlyUsedSportIds.clear();
        sports.sort(new SportNameComparator());
        return sports;
    }

    @SuppressLint("UseSparseArrays")
    private List<Sport> getRecentlyUsedSportsViaDate(DatabaseIdCache<Sport> usedSportsCache,
            RecentlyUsedSearchLength searchLength) {
        List<Sport> sports = new ArrayList<>();
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("sportentry"), "Database not open! (073)");
                return sports;
            }
        }
        int actualSearchLength = searchLength.getSearchLength();
        final Map<Long, Long> recentlyUsedSportIdDates = new HashMap<>(actualSearchLength);
        Cursor myCursor = null;
        try {
            myCursor = getAllTrainingsAsCursor();
            if (myCursor != null && myCursor.moveToFirst()) {
                int trainingCount = 0;
                do {
                    final Training training = (Training) this.trainingConverter.convertCursorToEntry(
                            myCursor, this.dbLocale);
                    if (training != null) {
                        trainingCount++;
                        final Long sportId = training.getSportId();
                        final long sportDate = training.getChangeDate().getTime();
                        final Long existingSportDate = recentlyUsedSportIdDates.get(sportId);
                        if (existingSportDate == null || sportDate > existingSportDate.longValue()) {
                            recentlyUsedSportIdDates.put(sportId, Long.valueOf(sportDate));
                        }
                    }
                } while (myCursor.moveToNext() && trainingCount < actualSearchLength);
            }
        } catch (SQLException e) {
            Log.e(Util.cutLogTag("trainingentry"), "Cannot get recently used sports by date.", e);
        } finally {
            if (myCursor != null && !myCursor.isClosed()) {
                myCursor.close();
            }
        }
        if (this.encryptedGarmeRaDb != null) {
            this.encryptedGarmeRaDb.getRecentlyUsedSportIdsViaDate(searchLength).forEach(
                    (sportId, date) -> {
                        final Long existingSportDate = recentlyUsedSportIdDates.get(sportId);
                        if (existingSportDate == null
                                || date.longValue() > existingSportDate.longValue()) {
                            recentlyUsedSportIdDates.put(sportId, date);
                        }
                    });
        }
        if (!recentlyUsedSportIdDates.isEmpty()) {
            final List<RecentlyUsedObject> recentlyUsedObjects = new ArrayList<>(
                    recentlyUsedSportIdDates.size());
            for (final Long sportId : recentlyUsedSportIdDates.keySet()) {
                final Long date = recentlyUsedSportIdDates.get(sportId);
                if (date != null) {
                    recentlyUsedObjects.add(new RecentlyUsedObject(sportId.longValue(), false, 1, date
                            .longValue()));
                }
            }
            recentlyUsedSportIdDates.clear();
            Collections.sort(recentlyUsedObjects);
            for (RecentlyUsedObject rUO : recentlyUsedObjects) {
                final long sportId = rUO.getId();
                if (sportId == this.fakeExpressSportId && this.fakeExpressSportId > 0L) {
                    continue;
                }
                if (sportId == this.garmeRaSportId && this.garmeRaSportId > 0L) {
                    continue;
                }
                // this sport ID is never listed as recently used
                if (sportId == STEPS_APP_SPORT_ID) {
                    continue;
                }
                Sport sport = usedSportsCache == null ? null : usedSportsCache.get(sportId);
                if (sport == null) {
                    sport = getSport(sportId);
                }
                if (sport == null) {
                    Log.e(Util.cutLogTag("sportentry"), "Missing sport for ID " + sportId + "!");
                } else if (!sport.isDeleted()) {
                    sports.add(sport);
                }
            }
        }
        return sports;
    }

    @SuppressLint("UseSparseArrays")
    private List<Sport> getRecentlyUsedSportsViaFrequency(DatabaseIdCache<Sport> usedSportsCache,
            RecentlyUsedSearchLength searchLength) {
        List<Sport> sports = new ArrayList<>();
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("sportentry"), "Database not open! (074)");
                return sports;
            }
        }
        final int actualSearchLength = searchLength.getSearchLength();
        final Map<Long, Integer> recentlyUsedSportIdCounts = new HashMap<>(actualSearchLength);
        final Map<Long, Long> recentlyUsedSportIdDates = new HashMap<>(actualSearchLength);
        Cursor myCursor = null;
        try {
            myCursor = getAllTrainingsAsCursor();
            if (myCursor != null && myCursor.moveToFirst()) {
                int trainingCount = 0;
                do {
                    final Training training = (Training) this.trainingConverter.convertCursorToEntry(
                            myCursor, this.dbLocale);
                    if (training != null) {
                        trainingCount++;
                        final Long sportId = training.getSportId();
                        recentlyUsedSportIdCounts.merge(sportId, Integer.valueOf(1), Integer::sum);
                        final Long sportDate = Long.valueOf(training.getChangeDate().getTime());
                        final Long existingSportDate = recentlyUsedSportIdDates.get(sportId);
                        if (existingSportDate == null
                                || sportDate.longValue() > existingSportDate.longValue()) {
                            recentlyUsedSportIdDates.put(sportId, sportDate);
                        }
                    }
                } while (myCursor.moveToNext() && trainingCount < actualSearchLength);
            }
        } catch (SQLException e) {
            Log.e(Util.cutLogTag("trainingentry"), "Cannot get recently used sports by frequency.", e);
        } finally {
            if (myCursor != null && !myCursor.isClosed()) {
                myCursor.close();
            }
        }
        if (this.encryptedGarmeRaDb != null) {
            final Pair<Map<Long, Integer>, Map<Long, Long>> pair =
                    this.encryptedGarmeRaDb.getRecentlyUsedSportIdsViaFrequency(searchLength);
            final Map<Long, Integer> morePairs = pair.getFirst();
            final Map<Long, Long> moreDates = pair.getSecond();

            morePairs.forEach((sportId, count) -> {
                recentlyUsedSportIdCounts.merge(sportId, count, Integer::sum);
                final Long date = moreDates.get(sportId);
                if (date != null) {
                    final Long existingSportDate = recentlyUsedSportIdDates.get(sportId);
                    if (existingSportDate == null || date > existingSportDate.longValue()) {
                        recentlyUsedSportIdDates.put(sportId, date);
                    }
                }
            });
        }
        if (!recentlyUsedSportIdCounts.isEmpty()) {
            final List<RecentlyUsedObject> recentlyUsedObjects = new ArrayList<>(
                    recentlyUsedSportIdCounts.size());
            for (final Long sportId : recentlyUsedSportIdCounts.keySet()) {
                final Integer count = recentlyUsedSportIdCounts.get(sportId);
                final Long date = recentlyUsedSportIdDates.get(sportId);
                if (count != null && date != null) {
                    recentlyUsedObjects.add(new RecentlyUsedObject(sportId.longValue(), false, count
                            .intValue(), date.longValue()));
                }
            }
            recentlyUsedSportIdCounts.clear();
            recentlyUsedSportIdDates.clear();
            Collections.sort(recentlyUsedObjects);
            for (RecentlyUsedObject rUO : recentlyUsedObjects) {
                final long sportId = rUO.getId();
                if (sportId == this.fakeExpressSportId && this.fakeExpressSportId > 0L) {
                    continue;
                }
                if (sportId == this.garmeRaSportId && this.garmeRaSportId > 0L) {
                    continue;
                }
                // this sport ID is never listed as recently used
                if (sportId == STEPS_APP_SPORT_ID) {
                    continue;
                }
                Sport sport = usedSportsCache == null ? null : usedSportsCache.get(sportId);
                if (sport == null) {
                    sport = getSport(sportId);
                }
                if (sport == null) {
                    Log.e(Util.cutLogTag("sportentry"), "Missing sport for ID " + sportId + "!");
                } else if (!sport.isDeleted()) {
                    sports.add(sport);
                }
            }
        }
        return sports;
    }

    private List<RecipeData> getRecipeDatasThatMatchPattern(String fullTextSearchString) {
        final List<RecipeData> recipeDatas = new ArrayList<>();
        Cursor myCursor = null;
        try {
            final StringBuilder sb = new StringBuilder(80).append("SELECT * FROM ");
            sb.append("recipedata").append(" WHERE ( ").append(fullTextSearchString)
                    .append(" )").append(" LIMIT ").append(500);
            myCursor = this.database.rawQuery(sb.toString(), null);
            if (myCursor.moveToFirst()) {
                do {
                    final RecipeData recipeData = (RecipeData) this.recipeDataConverter.convertCursorToEntry(
                            myCursor, this.dbLocale);
                    if (recipeData != null) {
                        recipeDatas.add(recipeData);
                    }
                } while (myCursor.moveToNext());
            }
        } catch (SQLException e) {
            Log.e(Util.cutLogTag("recipedata"), "Cannot get matching recipe data.", e);
        } finally {
            if (myCursor != null && !myCursor.isClosed()) {
                myCursor.close();
            }
        }
        return recipeDatas;
    }

    private Long getSortColumnDateValue(Cursor myCursor, IDatabaseEntryConverter converter) {
        try {
            return Long.valueOf(myCursor.getLong(converter.getColumnSortIndex(this.dbLocale)));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private List<Sport> getSportsThatMatchPattern(String fullTextSearchString, boolean withSportType) {
        final List<Sport> sports = new ArrayList<>();
        final int columnSortIndex = this.sportConverter.getColumnSortIndex(this.dbLocale);
        Cursor myCursor = null;
        try {
            final StringBuilder sb = new StringBuilder(80);
            sb.append("SELECT * FROM ").append("sportentry");
            sb.append(" WHERE ( ").append(fullTextSearchString).append(" )");
            if (withSportType) {
                sb.append(" AND ").append(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_DELETED]);
                sb.append(" = 0");
            }
            sb.append(" ORDER BY ");
            sb.append(ISportTableProperties.DB_COLUMNS[columnSortIndex]);
            sb.append(' ');
            sb.append(this.sportConverter.getSortOrder());
            myCursor = this.database.rawQuery(sb.toString(), null);
            if (myCursor.moveToFirst()) {
                do {
                    final Sport sport = (Sport) this.sportConverter
                            .convertCursorToEntry(myCursor, this.dbLocale);
                    if (sport != null) {
                        sports.add(sport);
                    }
                } while (myCursor.moveToNext());
            }
        } catch (SQLException e) {
            Log.e(Util.cutLogTag("sportentry"), "Cannot get matching sport.", e);
        } finally {
            if (myCursor != null && !myCursor.isClosed()) {
                myCursor.close();
            }
        }
        return sports;
    }

    private BodyWeight getWeightByDateUnencrypted(final DateNoTime date) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("weightentry"), "Database not open! (037)");
                return null;
            }
        }
        final long dateLong = ((BodyWeightConverter) this.bodyWeightConverter).convertDateToDatabase(date);
        Cursor myCursor = null;
        try {
            myCursor = this.database.query("weightentry", null,
                    IBodyWeightTableProperties.DB_COLUMNS[IBodyWeightTableProperties.INDEX_DATE] + '=' + dateLong,
                    null, null, null, null);
            if (myCursor.moveToFirst()) {
                return (BodyWeight) this.bodyWeightConverter.convertCursorToEntry(myCursor, this.dbLocale);
            }
        } catch (SQLException e) {
            Log.e(Util.cutLogTag("weightentry"),
                    "Unable to run query, date " + dateLong + '.');
        } finally {
            if (myCursor != null && !myCursor.isClosed()) {
                myCursor.close();
            }
        }
        return null;
    }

    private void handleMultipleId(final IIdProvider entity, final String tableName,
            String idColumnName, final IDatabaseEntryConverter converter) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag(tableName), "Database not open! (118)");
                return;
            }
        }
        delete(entity.getId(), tableName, idColumnName);
        insert(entity, tableName, converter);
        Log.d(Util.cutLogTag(tableName), "Removed duplicate entries with ID " + entity.getId()
                + '.');
    }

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
                        if (encryptedOfflineDb != null && (foodId <= Food.UPPER_PREDEFINED_FOOD_ID_LIMIT || foodId >= Food.UPPER_PRIVATE_FOOD_ID_RANGE)) {
                            // add to query for upload IDs
                            if (uploadIds.length() > 0) {
                                uploadIds.append(" OR ");
                            }

                            uploadIds.append('(');
                            uploadIds.append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_UPLOAD_ID]);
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
                            foodIds.append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID]);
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
            } else if (sportId == STEPS_APP_SPORT_ID) {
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
                        sportIds.append(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_ID]);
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

    @Override
    public void clearBrands() {
        // The open is tried once. A second failure is only logged, so callers get no signal that
        // nothing was cleared.
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("brandentry"), "Database not open! (090)");
                return;
            }
        }
        final int deletedRows = database.delete("brandentry", null, null);
        Log.d(Util.cutLogTag("brandentry"), "Deleted " + deletedRows + " brands.");
    }

    @Override
    public void clearCategories() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("categoryentry"), "Database not open! No deletion possible!");
                return;
            }
        }
        final int deletedRows = database.delete("categoryentry", null, null);
        Log.d(Util.cutLogTag("categoryentry"), "Deleted " + deletedRows + " categories.");
    }

    @Override
    public void clearDaySummaries() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("statisticsentry"), "Database not open! (029)");
                return;
            }
        }
        final int deletedRows = database.delete("statisticsentry", null, null);
        Log.d(Util.cutLogTag("statisticsentry"), "Deleted " + deletedRows + " day summaries.");
    }

    @Override
    public void clearEvents() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("evententry"), "Database not open! (107)");
                return;
            }
        }
        final int deletedRows = database.delete("evententry", null, null);
        Log.d(Util.cutLogTag("evententry"), "Deleted " + deletedRows + " events.");
    }

    @Override
    public void clearFavorites() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("favoriteentry"), "Database not open! (010)");
                return;
            }
        }
        final int deletedRows = database.delete("favoriteentry", null, null);
        Log.d(Util.cutLogTag("favoriteentry"), "Deleted " + deletedRows + " favorites.");
        // Only the food favorites cache is reset here. The list and sport caches are reset by
        // their own clear methods.
        synchronized (favoriteFoodsCache) {
            favoriteFoodsCache.clear();
        }
    }

    @Override
    public void clearFoodRange(final long startIdInclusive, final long endIdExclusive) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("foodentry"), "Database not open! (028)");
                return;
            }
        }

        // The phonetic code rows for each algorithm are removed before the food rows, using the
        // same ID range, so no codes are left pointing at deleted foods.
        for (final PhoneticAlgorithm algorithm : PhoneticAlgorithm.values()) {
            clearPhoneticCodesRange(algorithm.getDatabaseTableNameFoods(), startIdInclusive, endIdExclusive);
        }

        // The range is half-open. With start 1000 and end 2000, IDs 1000 through 1999 are deleted
        // and 2000 is kept.
        final int deletedRows = database.delete("foodentry",
                IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID] + " >= " + startIdInclusive
                        + " AND " + IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID] + " < " + endIdExclusive, null);
        Log.d(Util.cutLogTag("foodentry"), "Deleted " + deletedRows + " food range entries.");
    }

    @Override
    public void clearJobActivities() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("jobactivityentry"), "Database not open! (084)");
                return;
            }
        }
        final int deletedRows = database.delete("jobactivityentry", null, null);
        Log.d(Util.cutLogTag("jobactivityentry"), "Deleted " + deletedRows + " job activities.");
    }

    @Override
    public void clearJobActivity(final DateNoTime date) {
        // The row ID comes from the date lookup. If there is no activity for that date, nothing
        // happens.
        final JobActivity existingJobActivity = getJobActivity(date);
        if (existingJobActivity != null) {
            delete(existingJobActivity.getId(), "jobactivityentry",
                    IJobActivityTableProperties.DB_COLUMNS[IJobActivityTableProperties.INDEX_ID]);
        }
    }

    @Override
    public void clearListFavorites() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("listfavoriteentry"), "Database not open! (094)");
                return;
            }
        }
        final int deletedRows = database.delete("listfavoriteentry", null, null);
        Log.d(Util.cutLogTag("listfavoriteentry"), "Deleted " + deletedRows + " list favorites.");
        // This keeps the in-memory list favorites in step with the emptied table.
        synchronized (favoriteListsCache) {
            favoriteListsCache.clear();
        }
    }

    @Override
    public void clearPredefinedFoods() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("foodentry"), "Database not open! (026)");
                return;
            }
        }

        for (final PhoneticAlgorithm algorithm : PhoneticAlgorithm.values()) {
            clearPredefinedPhoneticCodes(algorithm.getDatabaseTableNameFoods());
        }

        // Predefined food IDs are those at or below 100000 or at or above 300001. User-defined IDs
        // lie strictly between these. For example, 100000 and 300001 are predefined and 150000 is
        // user-defined. clearUserFoods uses the exact complement, so together the two clear every
        // row.
        final int deletedRows = database.delete("foodentry",
                IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID] + " <= 100000"
                        + " OR " + IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID] + " >= 300001", null);
        Log.d(Util.cutLogTag("foodentry"), "Deleted " + deletedRows + " predefined food entries.");
    }

    @Override
    public void clearPredefinedPhoneticCodes(final String tablePhoneticCode) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag(tablePhoneticCode), "Database not open! (058)");
                return;
            }
        }
        // This uses the same predefined ID rule as foods, at or below 100000 or at or above
        // 300001, applied to the phonetic table's first column.
        final int deletedRows = database.delete(tablePhoneticCode,
                IPhoneticCodeTablesProperties.DB_COLUMNS[IPhoneticCodeTablesProperties.INDEX_ASSOCIATED_ID] + " <= 100000"
                        + " OR " + IPhoneticCodeTablesProperties.DB_COLUMNS[IPhoneticCodeTablesProperties.INDEX_ASSOCIATED_ID] + " >= 300001", null);
        Log.d(Util.cutLogTag(tablePhoneticCode), "Deleted " + deletedRows + " predefined phonetic code entries.");
    }

    @Override
    public void clearPredefinedPortions() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("portionentry"), "Database not open! (050)");
                return;
            }
        }
        // Portions are classified by DB_COLUMNS[1], the column matched against a food ID in
        // deletePortionsForFood, not by the portion's own ID. Each portion is therefore predefined
        // or user-defined according to the food it belongs to.
        final int deletedRows = database.delete("portionentry",
                IPortionTableProperties.DB_COLUMNS[IPortionTableProperties.INDEX_FOOD_ID] + " <= 100000"
                        + " OR " + IPortionTableProperties.DB_COLUMNS[IPortionTableProperties.INDEX_FOOD_ID] + " >= 300001", null);
        Log.d(Util.cutLogTag("portionentry"), "Deleted " + deletedRows + " predefined portion entries.");
    }

    @Override
    public void clearPredefinedSports() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("sportentry"), "Database not open! (076)");
                return;
            }
        }

        for (final PhoneticAlgorithm algorithm : PhoneticAlgorithm.values()) {
            clearPredefinedPhoneticCodes(algorithm.getDatabaseTableNameSports());
        }

        // Sports use a single boundary with no upper limit. IDs up to 100000 are predefined, and
        // IDs from 100001 up, including 300001, count as user-defined.
        final int deletedRows = database.delete("sportentry",
                ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_ID] + " <= 100000", null);
        Log.d(Util.cutLogTag("sportentry"), "Deleted " + deletedRows + " predefined sport entries.");
    }

    @Override
    public void clearPreferences() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("prefsentry"), "Database not open! (112)");
                return;
            }
        }
        final int deletedRows = database.delete("prefsentry", null, null);
        Log.d(Util.cutLogTag("prefsentry"), "Deleted " + deletedRows + " preferences.");
    }

    @Override
    public void clearRecipeData() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("recipedata"), "Database not open! (053)");
                return;
            }
        }
        final int deletedRows = database.delete("recipedata", null, null);
        Log.d(Util.cutLogTag("recipedata"), "Deleted " + deletedRows + " recipe data.");

        // Ingredient data is cleared together with the recipes, so no ingredients are left without
        // a recipe.
        clearIngredientData();
    }

    @Override
    public void clearSportsCategories() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("sportscategoryentry"), "Database not open! (063)");
                return;
            }
        }
        final int deletedRows = database.delete("sportscategoryentry", null, null);
        Log.d(Util.cutLogTag("sportscategoryentry"), "Deleted " + deletedRows + " sports categories.");
    }

    @Override
    public void clearSportsFavorites() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("sportsfavoriteentry"), "Database not open! (067)");
                return;
            }
        }
        final int deletedRows = database.delete("sportsfavoriteentry", null, null);
        Log.d(Util.cutLogTag("sportsfavoriteentry"), "Deleted " + deletedRows + " sports favorites.");
        synchronized (favoriteSportsCache) {
            favoriteSportsCache.clear();
        }
    }

    @Override
    public void clearUserFoods() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("foodentry"), "Database not open! (027)");
                return;
            }
        }

        for (final PhoneticAlgorithm algorithm : PhoneticAlgorithm.values()) {
            clearUserPhoneticCodes(algorithm.getDatabaseTableNameFoods());
        }

        // This is the complement of the predefined range in clearPredefinedFoods. Both bounds are
        // exclusive, so 100000 and 300001 are never deleted here.
        final int deletedRows = database.delete("foodentry",
                IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID] + " > 100000"
                        + " AND " + IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID] + " < 300001", null);
        Log.d(Util.cutLogTag("foodentry"), "Deleted " + deletedRows + " user defined food entries.");
    }

    @Override
    public void clearUserPortions() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("portionentry"), "Database not open! (051)");
                return;
            }
        }
        // This is the complement of clearPredefinedPortions, keyed on the food ID column, with
        // both bounds exclusive.
        final int deletedRows = database.delete("portionentry",
                IPortionTableProperties.DB_COLUMNS[IPortionTableProperties.INDEX_FOOD_ID] + " > 100000"
                        + " AND " + IPortionTableProperties.DB_COLUMNS[IPortionTableProperties.INDEX_FOOD_ID] + " < 300001", null);
        Log.d(Util.cutLogTag("portionentry"), "Deleted " + deletedRows + " user defined portion entries.");
    }

    @Override
    public void clearUserSports() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("sportentry"), "Database not open! (077)");
                return;
            }
        }

        for (final PhoneticAlgorithm algorithm : PhoneticAlgorithm.values()) {
            clearUserPhoneticCodes(algorithm.getDatabaseTableNameSports());
        }

        // This is the complement of clearPredefinedSports. Every ID above 100000 is treated as
        // user-defined, with no 300001 cutoff as there is for foods.
        final int deletedRows = database.delete("sportentry",
                ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_ID] + " > 100000", null);
        Log.d(Util.cutLogTag("sportentry"), "Deleted " + deletedRows + " user defined sport entries.");
    }

    @Override
    public void clearWeights() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("weightentry"), "Database not open! (046)");
                return;
            }
        }
        final int deletedRows = database.delete("weightentry", null, null);
        Log.d(Util.cutLogTag("weightentry"), "Deleted " + deletedRows + " weights.");
        // Weights are also removed from the Google Health database when that helper exists.
        if (encryptedGarmeRaDb != null) {
            encryptedGarmeRaDb.clearWeights();
        }
    }

    @Override
    public void close() {
        // Setting the field to null after closing makes a later isOpen() check see a closed
        // database, so the next operation opens it again.
        synchronized (SYNC_DB_ACCESS) {
            if (database != null) {
                if (database.isOpen()) {
                    database.close();
                }
                database = null;
            }
            if (encryptedOfflineDb != null) {
                encryptedOfflineDb.close();
            }
            if (encryptedGarmeRaDb != null) {
                encryptedGarmeRaDb.close();
            }
        }
    }

    @Override
    public Map<ObjectWithScore<Food>, Food> createSortedFoodMap(final List<Food> foodList,
            final long fromCategoryId, final String[] queryStrings, final List<String> metaphoneCodes) {
        // The ObjectWithScore key determines the iteration order. The food ID is passed into the
        // key as well.
        final Map<ObjectWithScore<Food>, Food> sortedFoodsByScore = new TreeMap<>();
        final Set<Long> entriesAlreadyChecked = new HashSet<>();
        // The favorites lock is held for the whole scoring loop, so favorite changes from other
        // threads wait until sorting finishes.
        synchronized (favoriteFoodsCache) {
            // Favorites are loaded lazily. An empty cache cannot be told apart from "not loaded",
            // so a user with no food favorites triggers getAllFavorites on every call.
            if (favoriteFoodsCache.isEmpty()) {
                // init favorites
                getAllFavorites();
            }
            // Check for existence of category relation
            final Set<Long> categoriesToAsk = determineFoodSearchCategories(fromCategoryId);
            // Add the score as "key", this orders the map properly
            final Locale displayLocale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
            for (final Food food : foodList) {
                final long foodId = food.getId();
                // A food that appears more than once in the input list is scored only once, and
                // its first occurrence wins.
                if (entriesAlreadyChecked.contains(foodId)) {
                    continue;
                }
                entriesAlreadyChecked.add(foodId);
                // Food name cached? Optimize database access and string manipulation.
                String foodNameNoAccent = food.getNameNoAccent();
                if (foodNameNoAccent == null) {
                    if (food.getName() == null) {
                        foodNameNoAccent = "";
                    } else {
                        foodNameNoAccent = AccentRemover.removeAccents(food.getName().toLowerCase(displayLocale));
                    }
                    food.setNameNoAccent(foodNameNoAccent);
                }
                // The cached value may have been set elsewhere without lowercasing, so it is
                // lowercased again here before scoring.
                foodNameNoAccent = foodNameNoAccent.toLowerCase(displayLocale);
                // Brand cached? Optimize database access and string manipulation.
                String brandNoAccent = food.getBrandNoAccent();
                if (brandNoAccent == null && food.getBrand() != null) {
                    brandNoAccent = AccentRemover.removeAccents(food.getBrand().toLowerCase(displayLocale));
                    food.setBrandNoAccent(brandNoAccent);
                }
                if (brandNoAccent != null) {
                    brandNoAccent = brandNoAccent.toLowerCase(displayLocale);
                }
                // Calculate score for user query
                final ScoreCalculator scoreCalculator = ScoreCalculator.INSTANCE;
                int score = scoreCalculator.calcScore(foodNameNoAccent, brandNoAccent, food.isNaturalProduct(),
                        queryStrings, metaphoneCodes);
                // Only foods with a positive query score are kept. Without a category filter, a
                // favorite or user-defined bonus is added. With a category filter, a category
                // match bonus is added, except when fromCategoryId is -2, which gets no bonus.
                if (score > 0) {
                    // Add score for user defined or favorite entries only without category search
                    if (categoriesToAsk.isEmpty()) {
                        // Check for favorite and user defined (low to high priority)
                        score += scoreCalculator.calcFavoriteAndUserDefinedScore(foodId, favoriteFoodsCache);
                    } else if (fromCategoryId != -2L) {
                        // Add score for the category match
                        score += scoreCalculator.calcCategoryScore(food.getCategoryId(), food.getCategoryId2(), 0L, 0L,
                                food.isEditable(), categoriesToAsk);
                    }
                    sortedFoodsByScore.put(new ObjectWithScore<>(score, food, foodId), food);
                }
            }
        }
        return sortedFoodsByScore;
    }

    @Override
    public void deleteBarcode(final BarcodeAssignment barcodeAssignment) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("barcodeentry"), "Database not open! (086)");
                return;
            }
        }
        // Both the EAN and the food ID must match, so the same barcode assigned to other foods is
        // kept. The values are bound as parameters.
        database.delete("barcodeentry",
                IBarcodeTableProperties.DB_COLUMNS[IBarcodeTableProperties.INDEX_EAN] + " = ? AND " + IBarcodeTableProperties.DB_COLUMNS[IBarcodeTableProperties.INDEX_FOOD_ID] + " = ?",
                new String[]{barcodeAssignment.getEan(), String.valueOf(barcodeAssignment.getFoodId())});
    }

    @Override
    public void deleteConsumption(final long rowId) {
        delete(rowId, "daycounterentry", IConsumptionTableProperties.DB_COLUMNS[IConsumptionTableProperties.INDEX_ID]);
    }

    @Override
    public void deleteDailyValue(final DateNoTime date, final int index) {
        // A daily value is identified by date and index. The call does nothing if no entry matches.
        final DailyValue existingDailyValue = getDailyValue(date, index);
        if (existingDailyValue != null) {
            delete(existingDailyValue.getId(), "dailyvalueentry",
                    DailyValueTableProperties.INSTANCE.getDB_COLUMNS()[DailyValueTableProperties.INDEX_ID]);
        }
    }

    @Override
    public void deleteDaySummary(final long rowId) {
        delete(rowId, "statisticsentry", IDaySummaryTableProperties.DB_COLUMNS[IDaySummaryTableProperties.INDEX_ID]);
    }

    @Override
    public void deleteEvent(final long rowId) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("evententry"), "Database not open! (097)");
                return;
            }
        }
        // The row is deleted only if the event can still be read.
        if (getEvent(rowId) != null) {
            delete(rowId, "evententry", IEventTableProperties.DB_COLUMNS[IEventTableProperties.INDEX_ID]);
        }
    }

    @Override
    public void deleteFavorite(final long rowId) {
        delete(rowId, "favoriteentry", IFavoriteTableProperties.DB_COLUMNS[IFavoriteTableProperties.INDEX_ASSOCIATED_ID]);
        // Dropping the ID keeps the cached set in step with the table, so the favorite score bonus
        // stops at once.
        synchronized (favoriteFoodsCache) {
            favoriteFoodsCache.remove(rowId);
        }
    }

    public void deleteFood(final long rowId) {
        delete(rowId, "foodentry", IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID]);
    }

    @Override
    public void deleteIngredientData(final IngredientData ingredientData) {
        delete(ingredientData.getId(), "ingredientdata",
                IIngredientDataTableProperties.DB_COLUMNS[IIngredientDataTableProperties.INDEX_ID]);
    }

    @Override
    public void deleteListFavorite(final long rowId) {
        delete(rowId, "listfavoriteentry", IFavoriteTableProperties.DB_COLUMNS[IFavoriteTableProperties.INDEX_ASSOCIATED_ID]);
        synchronized (favoriteListsCache) {
            favoriteListsCache.remove(rowId);
        }
    }

    @Override
    public void deletePortion(final long rowId) {
        delete(rowId, "portionentry", IPortionTableProperties.DB_COLUMNS[IPortionTableProperties.INDEX_ID]);
    }

    @Override
    public void deletePortionsForFood(final long foodId) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("portionentry"), "Database not open! (047)");
                return;
            }
        }

        // This check runs only after the open attempt. If the database cannot be opened, an
        // invalid ID returns silently instead of throwing.
        if (foodId <= 0) {
            throw new IllegalStateException("Illegal food ID " + foodId);
        }

        // && binds tighter than ||, so the main database is used when the edition is neither FULL
        // nor PURINE, or when the food ID is in the user range (100000 < id < 300001). Otherwise,
        // for FULL or PURINE with a predefined ID such as 50000 or 300001, the portions are in the
        // encrypted offline database. If that helper is null, nothing is deleted.
        if (!(CcnfEdition.FULL.equals(edition) || CcnfEdition.PURINE.equals(edition))
                || foodId > Food.UPPER_PREDEFINED_FOOD_ID_LIMIT
                && foodId < Food.UPPER_PRIVATE_FOOD_ID_RANGE) {
            // portions held in the main database
            try {
                // An SQLException is logged and swallowed, so callers cannot tell whether the
                // portions were removed.
                database.delete("portionentry", IPortionTableProperties.DB_COLUMNS[IPortionTableProperties.INDEX_FOOD_ID]
                        + '=' + foodId, null);
            } catch (final SQLException e) {
                Log.e(Util.cutLogTag("portionentry"), "Cannot delete portions for food.", e);
            }
        } else {
            // portions held in the encrypted offline database
            if (encryptedOfflineDb != null) {
                encryptedOfflineDb.deletePortionsForFood(foodId);
            }
        }
    }

    @Override
    public void deleteRecipeData(final RecipeData recipeData) {
        delete(recipeData.getId(), "recipedata", IRecipeDataTableProperties.DB_COLUMNS[IRecipeDataTableProperties.INDEX_FOOD_ID]);

        // The recipe row is deleted first. The ingredients are then looked up by the recipe ID,
        // which stays valid after the row is gone, and deleted one by one.
        final List<IngredientData> ingredientDataList = getIngredientDataForRecipe(recipeData.getId());
        for (final IngredientData ingredientData : ingredientDataList) {
            deleteIngredientData(ingredientData);
        }
    }

    @Override
    public void deleteSportsFavorite(final long rowId) {
        delete(rowId, "sportsfavoriteentry", IFavoriteTableProperties.DB_COLUMNS[IFavoriteTableProperties.INDEX_ASSOCIATED_ID]);
        synchronized (favoriteSportsCache) {
            favoriteSportsCache.remove(rowId);
        }
    }

    @Override
    public void deleteTraining(final Training training) {
        // Google Health trainings live only in the encrypted Google Health database. If that
        // helper is null, the call does nothing.
        if (SecondaryServerStatus.isGarmeRaEntry(training.getSecondaryServerStatus())) {
            // Google Health training
            if (encryptedGarmeRaDb != null) {
                encryptedGarmeRaDb.deleteTraining(training);
            }
        } else {
            // Normal training
            delete(training.getId(), "trainingentry", ITrainingTableProperties.DB_COLUMNS[ITrainingTableProperties.INDEX_ID]);
        }
    }

    public void deleteTrainingsOfSecondaryServerInternal(final SecondaryServerStatus secondaryServerStatus) {
        // The NONE check comes before the open attempt, so the database is never opened for a call
        // that would delete nothing.
        if (SecondaryServerStatus.NONE.equals(secondaryServerStatus)) {
            // Trainings without a secondary server are never deleted here.
            return;
        }

        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("trainingentry"), "Database not open! (078)");
                return;
            }
        }

        final int statusValue = secondaryServerStatus.getValue();

        // The capacity is only an initial size. For a status value of 2, the clause reads
        // "(<column 9>=2)" and deletes every training carrying that status.
        final StringBuilder whereClause = new StringBuilder(10);
        whereClause.append('(').append(ITrainingTableProperties.DB_COLUMNS[ITrainingTableProperties.INDEX_SEC_SERVER_STATUS])
                .append('=').append(statusValue).append(')');

        try {
            database.delete("trainingentry", whereClause.toString(), null);
        } catch (final SQLException e) {
            Log.e(Util.cutLogTag("trainingentry"),
                    "Cannot delete trainings for secondary server status.", e);
        }
    }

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
        if (encryptedOfflineDb != null && !(id > Food.UPPER_PREDEFINED_FOOD_ID_LIMIT && id < Food.UPPER_PRIVATE_FOOD_ID_RANGE)) {
            boolean exists = exists(id, "foodentry", IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_UPLOAD_ID]);
            if (!exists) {
                return encryptedOfflineDb.existsFood(id);
            }
            return exists;
        } else {
            return exists(id, "foodentry", IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID]);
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
        return exists(id, "recipedata", IRecipeDataTableProperties.DB_COLUMNS[IRecipeDataTableProperties.INDEX_FOOD_ID]);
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
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("barcodeentry"), "Database not open! (087)");
                return false;
            }
        }
        // The EAN is matched with LIKE, so '%' and '_' in it act as wildcards; the food id must
        // match exactly. Both values are passed as bound arguments.
        StringBuilder selection = new StringBuilder();
        selection.append(IBarcodeTableProperties.DB_COLUMNS[IBarcodeTableProperties.INDEX_EAN]);
        selection.append(" LIKE ? ");
        selection.append("AND ");
        selection.append(IBarcodeTableProperties.DB_COLUMNS[IBarcodeTableProperties.INDEX_FOOD_ID]);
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
        selection.append(IBodyWeightTableProperties.DB_COLUMNS[IBodyWeightTableProperties.INDEX_SEC_SERVER_STATUS]);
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
                    IConsumptionTableProperties.DB_COLUMNS[IConsumptionTableProperties.INDEX_DATE]
                            + " >= " + startVal + " AND "
                            + IConsumptionTableProperties.DB_COLUMNS[IConsumptionTableProperties.INDEX_DATE]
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
                    properties.getDB_COLUMNS()[DailyValueTableProperties.INDEX_DATE] + " >= " + startVal + " AND "
                            + properties.getDB_COLUMNS()[DailyValueTableProperties.INDEX_DATE] + " <= " + endVal + " AND "
                            + properties.getDB_COLUMNS()[DailyValueTableProperties.INDEX_INDEX] + " = " + index,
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
                    IDaySummaryTableProperties.DB_COLUMNS[IDaySummaryTableProperties.INDEX_DATE]
                            + " >= " + startVal + " AND "
                            + IDaySummaryTableProperties.DB_COLUMNS[IDaySummaryTableProperties.INDEX_DATE]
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
        sb.append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID]);
        sb.append(" as _id, ");
        sb.append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_BRAND]).append(", ");
        sb.append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_NAME_EN]).append(", ");
        sb.append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_NAME_DE]).append(", ");
        sb.append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_NAME_ES]).append(", ");
        sb.append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_NAME_FR]).append(", ");
        sb.append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_NAME_IT]);
        sb.append(" FROM ");
        sb.append("foodentry").append(" WHERE (").append(querySearch).append(") AND");
        sb.append(" (").append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_DELETED]).append(" = 0)");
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
        
        String where = IJobActivityTableProperties.DB_COLUMNS[IJobActivityTableProperties.INDEX_DATE]
            + " >= " + dateThresholdBegin + " AND " + IJobActivityTableProperties.DB_COLUMNS[IJobActivityTableProperties.INDEX_DATE]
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
        
        String where = ITrainingTableProperties.DB_COLUMNS[ITrainingTableProperties.INDEX_DATE]
                + " >= " + dateThresholdBegin + " AND " + ITrainingTableProperties.DB_COLUMNS[ITrainingTableProperties.INDEX_DATE]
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
            if (ghDbResult != null) ghDbResult.close();
            return localDbResult; // might be null too
        } else if ((localDbResult == null) || (localDbResult.getCount() == 0)) {
            if (localDbResult != null) localDbResult.close();
            return ghDbResult;
        }
        
        List<Cursor> cursors = new ArrayList<>(3);
        cursors.add(localDbResult);
        cursors.add(ghDbResult);
        return new ZipCursor(cursors, this::getAllTrainingsCursorRowGenerator);
    }

    private Cursor getAllTrainingsCursorRowGenerator(final List<? extends Cursor> cursors) {
        return getNewestRowCursor(cursors, this.trainingConverter.getColumnSortIndex(this.dbLocale));
    }

    private Cursor getAllWeightsCursorRowGenerator(final List<? extends Cursor> cursors) {
        return getNewestRowCursor(cursors, this.bodyWeightConverter.getColumnSortIndex(this.dbLocale));
    }

    /**
     * Picks the cursor whose current row has the newest date in the given column, as each cursor
     * is sorted by that date, newest first. Cursors not on a row are skipped.
     */
    private static Cursor getNewestRowCursor(final List<? extends Cursor> cursors, final int dateColumn) {
        Cursor result = null;
        for (final Cursor cursor : cursors) {
            if (cursor.getCount() > 0 && !cursor.isBeforeFirst() && !cursor.isAfterLast()
                    && (result == null || cursor.getLong(dateColumn) > result.getLong(dateColumn))) {
                result = cursor;
            }
        }
        return result;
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
        whereClause.append("( ").append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID])
            .append(" > ").append(100000L).append(" ) AND ( ");
        whereClause.append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID]).append(" < ")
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
                        IPortionTableProperties.DB_COLUMNS[IPortionTableProperties.INDEX_FOOD_ID] + " > 100000"
                                + " AND " + IPortionTableProperties.DB_COLUMNS[IPortionTableProperties.INDEX_FOOD_ID] + " < 300001",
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
                        long portionId = cursor.getLong(IPortionTableProperties.INDEX_ID);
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

	//
	// GETTERS
	//

	@Override
	public List<Sport> getAllUserDefinedSports(final boolean filterNoHsl) {
		// Returns an empty list if the database cannot be opened or the query fails.
		final List<Sport> allUserDefined = new ArrayList<>();
		// Opens on demand. If opening fails, the method returns its empty result instead of
		// querying a closed database.
		if (!isOpen()) {
			open();
			if (!isOpen()) {
				Log.e(Util.cutLogTag("sportentry"), "Database not open! (071)");
				return allUserDefined;
			}
		}
		final StringBuilder query = new StringBuilder();
		query.append(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_ID]);
		query.append(" > ");
		// only IDs above this value belong to user defined sports
		query.append(100000L);
		if (filterNoHsl) {
			query.append(" AND ");
			// With filterNoHsl set, only rows whose eighth column is 0 are kept.
			query.append(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_DELETED]);
			query.append(" = 0");
		}
		Cursor cursor = null;
		try {
			// The converter chooses the sort column from the current database locale and supplies
			// the sort direction.
			cursor = database.query("sportentry", ISportTableProperties.DB_COLUMNS, query.toString(), null, null, null, ISportTableProperties.DB_COLUMNS[this.sportConverter.getColumnSortIndex(this.dbLocale)] + " "
			        + this.sportConverter.getSortOrder());
			// The do-while runs only after moveToFirst succeeded, so an empty result adds nothing.
			// Rows the converter cannot map come back as null and are skipped.
			if (cursor.moveToFirst()) {
				do {
					final Sport sport = (Sport) this.sportConverter.convertCursorToEntry(cursor, this.dbLocale);
					if (sport != null) {
						allUserDefined.add(sport);
					}
					// CHECKSTYLE:OFF
				} while (cursor.moveToNext());
				// CHECKSTYLE:ON
			}
		} catch (final SQLException e) {
			Log.e(Util.cutLogTag("sportentry"), "Cannot get all user defined entries.", e);
		} finally {
			// The cursor is closed in finally so it is released on both success and SQLException.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return allUserDefined;
	}

	/**
	 * Returns null, not an empty cursor, when the database cannot be opened. Callers must check
	 * for null.
	 */
	@Override
	public Cursor getAllWeightsAsCursor() {
		if (!isOpen()) {
			open();
			if (!isOpen()) {
				Log.e(Util.cutLogTag("weightentry"), "Database not open! (045)");
				return null;
			}
		}
		Cursor localWeigts = getAllAsCursor("weightentry", IBodyWeightTableProperties.DB_COLUMNS, this.bodyWeightConverter);
		Cursor fitWeights = null;
		if (this.encryptedGarmeRaDb != null) {
			fitWeights = this.encryptedGarmeRaDb.getAllWeightsAsCursor();
		}
		// An empty Google Health cursor counts as absent. In that case the local cursor is
		// returned as is, which may be null or empty.
		if (fitWeights != null && fitWeights.getCount() != 0) {
			if (localWeigts != null && localWeigts.getCount() != 0) {
				final List<Cursor> cursors = new ArrayList<>(3);
				cursors.add(localWeigts);
				cursors.add(fitWeights);
				// Both cursors hold rows here, so they are combined with the local cursor first
				// and the Google Health cursor second.
				return new ZipCursor(cursors, this::getAllWeightsCursorRowGenerator);
			} else {
				if (localWeigts != null) {
					localWeigts.close();
				}
				return fitWeights;
			}
		} else {
			if (fitWeights != null) {
				fitWeights.close();
			}
			return localWeigts;
		}
	}

	@Override
	public Set<String> getBarcodesForFood(final long foodId) {
		final Set<String> barcodes = new HashSet<>();
		if (!isOpen()) {
			open();
			if (!isOpen()) {
				Log.e(Util.cutLogTag("barcodeentry"), "Database not open! (231)");
				return barcodes;
			}
		}
		// IDs below 1 return an empty set without asking either database.
		if (foodId >= 1) {
			final StringBuilder query = new StringBuilder();
			query.append(IBarcodeTableProperties.DB_COLUMNS[IBarcodeTableProperties.INDEX_FOOD_ID]).append(" = ").append(foodId);
			Cursor cursor = null;
			try {
				cursor = this.database.query("barcodeentry", null, query.toString(), null, null, null, null);
				if (cursor.moveToFirst()) {
					do {
						final BarcodeAssignment barcode = (BarcodeAssignment) this.barcodeConverter.convertCursorToEntry(cursor, this.dbLocale);
						if (barcode != null) {
							barcodes.add(barcode.getEan());
						}
						// CHECKSTYLE:OFF
					} while (cursor.moveToNext());
					// CHECKSTYLE:ON
				}
			} catch (final SQLException e) {
				// On failure the local part stays partial or empty, but barcodes from the
				// encrypted helper are still added.
				Log.e(Util.cutLogTag("barcodeentry"), "Cannot get barcodes for food with ID " + foodId + ".");
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
			if (this.encryptedOfflineDb != null) {
				// Results go into a set, so a barcode found in both sources appears once.
				barcodes.addAll(this.encryptedOfflineDb.getBarcodesForFood(foodId));
			}
		}
		return barcodes;
	}

	@Override
	public List<BarcodeAssignment> getBarcodesForUploadIds(final Collection<Long> uploadIds) {
		final List<BarcodeAssignment> barcodeAssignments = new ArrayList<>();
		if (!isOpen()) {
			open();
			if (!isOpen()) {
				Log.e(Util.cutLogTag("barcodeentry"), "Database not open! (018y)");
				return barcodeAssignments;
			}
		}
		// An empty collection returns an empty list without a query. For IDs 4 and 9 the selection
		// reads "(  ( c = 4 ) OR  ( c = 9 ) )", where c is the third barcode column.
		if (!uploadIds.isEmpty()) {
			final StringBuilder sbQuery = new StringBuilder(40);
			sbQuery.append("( ");
			int ii = 0;
			for (final Long uploadId : uploadIds) {
				if (ii > 0) {
					sbQuery.append(" OR ");
				}
				sbQuery.append(" ( ");
				sbQuery.append(IBarcodeTableProperties.DB_COLUMNS[IBarcodeTableProperties.INDEX_UPLOAD_FOOD_ID]);
				sbQuery.append(" = ");
				sbQuery.append(uploadId);
				sbQuery.append(" )");
				ii++;
			}
			sbQuery.append(" )");
			Cursor cursor = null;
			try {
				cursor = this.database.query("barcodeentry", IBarcodeTableProperties.DB_COLUMNS, sbQuery.toString(), null, null, null, null);
				if (cursor.moveToFirst()) {
					do {
						final BarcodeAssignment barcodeAssignment = (BarcodeAssignment) this.barcodeConverter.convertCursorToEntry(cursor, this.dbLocale);
						if (barcodeAssignment != null) {
							barcodeAssignments.add(barcodeAssignment);
						}
						// CHECKSTYLE:OFF
					} while (cursor.moveToNext());
					// CHECKSTYLE:ON
				}
			} catch (final SQLException e) {
				Log.e(Util.cutLogTag("barcodeentry"), "Cannot get all barcodes for upload IDs.", e);
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return barcodeAssignments;
	}

	@Override
	public Category getCategory(final long id) {
		// When the encrypted helper is set, the local category table is never read.
		if (this.encryptedOfflineDb != null) {
			return this.encryptedOfflineDb.getCategory(id);
		}
		return (Category) get(id, "categoryentry", ICategoryTableProperties.DB_COLUMNS[ICategoryTableProperties.INDEX_ID], this.categoryConverter);
	}

	@Override
	public List<Category> getChildrenForCategory(final long parentId) {
		// When the encrypted helper is set, the local table is never queried, even if that helper
		// returns nothing.
		if (this.encryptedOfflineDb != null) {
			return this.encryptedOfflineDb.getChildrenForCategory(parentId);
		}
		final List<Category> children = new ArrayList<>();
		if (!isOpen()) {
			open();
			if (!isOpen()) {
				Log.e(Util.cutLogTag("categoryentry"), "Database not open! (004)");
				return children;
			}
		}
		Cursor cursor = null;
		try {
			// The parent ID is a long, so joining it into the selection yields only digits and an
			// optional sign.
			cursor = this.database.query("categoryentry", ICategoryTableProperties.DB_COLUMNS, ICategoryTableProperties.DB_COLUMNS[ICategoryTableProperties.INDEX_PARENT_ID] + "=" + parentId,
					null, null, null,
			        ICategoryTableProperties.DB_COLUMNS[this.categoryConverter.getColumnSortIndex(this.dbLocale)] + " " + this.categoryConverter.getSortOrder());
			if (cursor.moveToFirst()) {
				do {
					final Category category = (Category) this.categoryConverter.convertCursorToEntry(cursor, this.dbLocale);
					if (category != null) {
						children.add(category);
					}
					// CHECKSTYLE:OFF
				} while (cursor.moveToNext());
				// CHECKSTYLE:ON
			}
		} catch (final SQLException e) {
			Log.e(Util.cutLogTag("categoryentry"), "Cannot get child entries.", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return children;
	}

	@Override
	public List<Category> getChildrenForSportsCategory(final long parentId) {
		if (this.encryptedOfflineDb != null) {
			return this.encryptedOfflineDb.getChildrenForSportsCategory(parentId);
		}
		final List<Category> children = new ArrayList<>();
		if (!isOpen()) {
			open();
			if (!isOpen()) {
				Log.e(Util.cutLogTag("sportscategoryentry"), "Database not open! (062)");
				return children;
			}
		}
		Cursor cursor = null;
		try {
			cursor = this.database.query("sportscategoryentry", ICategoryTableProperties.DB_COLUMNS, ICategoryTableProperties.DB_COLUMNS[ICategoryTableProperties.INDEX_PARENT_ID] + "=" + parentId,
					null, null, null,
			        ICategoryTableProperties.DB_COLUMNS[this.sportsCategoryConverter.getColumnSortIndex(this.dbLocale)] + " " + this.sportsCategoryConverter.getSortOrder());
			if (cursor.moveToFirst()) {
				do {
					final Category category = (Category) this.sportsCategoryConverter.convertCursorToEntry(cursor, this.dbLocale);
					if (category != null) {
						children.add(category);
					}
					// CHECKSTYLE:OFF
				} while (cursor.moveToNext());
				// CHECKSTYLE:ON
			}
		} catch (final SQLException e) {
			Log.e(Util.cutLogTag("sportscategoryentry"), "Cannot get child entries.", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return children;
	}

	@Override
	public Event getClosestEventAfter(final DateNoTime date, final EventTypes eventType) {
		if (!isOpen()) {
			open();
			if (!isOpen()) {
				Log.e(Util.cutLogTag("evententry"), "Database not open! (101)");
				return null;
			}
		}
		Event event = null;
		Cursor cursor = null;
		// The date is converted with the event converter so it matches the stored column format.
		final long dateNumber = ((EventConverter) this.eventConverter).convertDateToDatabase(date);
		final StringBuilder query = new StringBuilder();
		query.append(IEventTableProperties.DB_COLUMNS[IEventTableProperties.INDEX_DATE]).append(" > ");
		query.append(dateNumber);
		query.append(" AND ");
		query.append(IEventTableProperties.DB_COLUMNS[IEventTableProperties.INDEX_EVENT_TYPE_ID]);
		query.append(" = ");
		query.append(eventType.getId());
		try {
			cursor = this.database.query("evententry", null, query.toString(), null, null, null, IEventTableProperties.DB_COLUMNS[IEventTableProperties.INDEX_DATE] + " ASC");
			if (cursor.moveToFirst()) {
				event = (Event) this.eventConverter.convertCursorToEntry(cursor, this.dbLocale);
			}
		} catch (final SQLException e) {
			// A failed query returns null, the same as no matching event.
			Log.e(Util.cutLogTag("evententry"), "Unable to run query, date " + dateNumber + ", type " + eventType.getId() + ".");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return event;
	}

	@Override
	public Event getClosestEventBefore(final DateNoTime date, final EventTypes eventType) {
		if (!isOpen()) {
			open();
			if (!isOpen()) {
				Log.e(Util.cutLogTag("evententry"), "Database not open! (100)");
				return null;
			}
		}
		Event event = null;
		Cursor cursor = null;
		final long dateNumber = ((EventConverter) this.eventConverter).convertDateToDatabase(date);
		final StringBuilder query = new StringBuilder();
		query.append(IEventTableProperties.DB_COLUMNS[IEventTableProperties.INDEX_DATE]).append(" < ");
		query.append(dateNumber);
		query.append(" AND ");
		query.append(IEventTableProperties.DB_COLUMNS[IEventTableProperties.INDEX_EVENT_TYPE_ID]);
		query.append(" = ");
		query.append(eventType.getId());
		try {
			// Descending order makes the first row the latest event of this type strictly before
			// the date.
			cursor = this.database.query("evententry", null, query.toString(), null, null, null, IEventTableProperties.DB_COLUMNS[IEventTableProperties.INDEX_DATE] + " DESC");
			if (cursor.moveToFirst()) {
				event = (Event) this.eventConverter.convertCursorToEntry(cursor, this.dbLocale);
			}
		} catch (final SQLException e) {
			Log.e(Util.cutLogTag("evententry"), "Unable to run query, date " + dateNumber + ", type " + eventType.getId() + ".");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return event;
	}

	@Override
	public BodyWeight getClosestWeightAfter(final DateNoTime date) {
		if (!isOpen()) {
			open();
			if (!isOpen()) {
				Log.e(Util.cutLogTag("weightentry"), "Database not open! (039)");
				return null;
			}
		}
		BodyWeight dbWeight = null;
		Cursor cursor = null;
		final long dateNumber = ((BodyWeightConverter) this.bodyWeightConverter).convertDateToDatabase(date);
		try {
			// The strict ">" leaves out a weight on the given date itself. Ascending order puts
			// the nearest later entry first.
			cursor = this.database.query("weightentry", null, IBodyWeightTableProperties.DB_COLUMNS[IBodyWeightTableProperties.INDEX_DATE] + ">" + dateNumber, null, null, null,
					IBodyWeightTableProperties.DB_COLUMNS[IBodyWeightTableProperties.INDEX_DATE] + " ASC");
			if (cursor.moveToFirst()) {
				dbWeight = (BodyWeight) this.bodyWeightConverter.convertCursorToEntry(cursor, this.dbLocale);
			}
		} catch (final SQLException e) {
			Log.e(Util.cutLogTag("weightentry"), "Unable to run query, date " + dateNumber + ".");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		BodyWeight fitWeight = null;
		if (this.encryptedGarmeRaDb != null) {
			fitWeight = this.encryptedGarmeRaDb.getClosestWeightAfter(date);
		}
		if (dbWeight == null) {
			return fitWeight;
		}
		if (fitWeight == null) {
			return dbWeight;
		}
		// The two sources are compared so that the earlier date wins, and on equal dates the local
		// entry is returned. If only one source found a weight, that one is returned, and null
		// only when both are empty.
		if (fitWeight.getDate().before(dbWeight.getDate())) {
			return fitWeight;
		}
		return dbWeight;
	}

	@Override
	public BodyWeight getClosestWeightBefore(final DateNoTime date) {
		if (!isOpen()) {
			open();
			if (!isOpen()) {
				Log.e(Util.cutLogTag("weightentry"), "Database not open! (038)");
				return null;
			}
		}
		BodyWeight dbWeight = null;
		Cursor cursor = null;
		final long dateNumber = ((BodyWeightConverter) this.bodyWeightConverter).convertDateToDatabase(date);
		try {
			// The strict "<" leaves out a weight on the given date itself. Descending order puts
			// the nearest earlier entry first.
			cursor = this.database.query("weightentry", null, IBodyWeightTableProperties.DB_COLUMNS[IBodyWeightTableProperties.INDEX_DATE] + "<" + dateNumber, null, null, null,
					IBodyWeightTableProperties.DB_COLUMNS[IBodyWeightTableProperties.INDEX_DATE] + " DESC");
			if (cursor.moveToFirst()) {
				dbWeight = (BodyWeight) this.bodyWeightConverter.convertCursorToEntry(cursor, this.dbLocale);
			}
		} catch (final SQLException e) {
			Log.e(Util.cutLogTag("weightentry"), "Unable to run query, date " + dateNumber + ".");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		BodyWeight fitWeight = null;
		if (this.encryptedGarmeRaDb != null) {
			fitWeight = this.encryptedGarmeRaDb.getClosestWeightBefore(date);
		}
		if (dbWeight == null) {
			return fitWeight;
		}
		if (fitWeight == null) {
			return dbWeight;
		}
		// The later of the two earlier weights wins, and on equal dates the local entry is
		// returned.
		if (fitWeight.getDate().after(dbWeight.getDate())) {
			return fitWeight;
		}
		return dbWeight;
	}

	/**
	 * The food is looked up only for consumptions made from a food. The cache is checked first and
	 * may be null. A food loaded from the database is added to the cache. If the food is missing
	 * in both, the consumption gets a null food.
	 */
	@Override
	public Consumption getConsumption(final long id, final DatabaseIdCache<Food> foodCache) {
		final Consumption ret = (Consumption) get(id, "daycounterentry", IConsumptionTableProperties.DB_COLUMNS[IConsumptionTableProperties.INDEX_ID], this.consumptionConverter);
		if (ret != null && ret.isFromFood()) {
			final long foodId = ret.getFoodId();
			Food food = foodCache == null ? null : foodCache.get(foodId);
			if (food == null) {
				food = this.getFood(foodId);
				if (food != null && foodCache != null) {
					foodCache.add(food);
				}
			}
			ret.setFood(food);
		}
		return ret;
	}

	@Override
	public List<DailyValue> getDailyValues(final DateNoTime date) {
		final List<DailyValue> daily = new ArrayList<>();
		// Opening is attempted once. If the database is still closed, an empty list is returned
		// rather than an exception being thrown.
		if (!this.isOpen()) {
			this.open();
			if (!this.isOpen()) {
				Log.e(Util.cutLogTag("dailyvalueentry"),
						"Database not open! No get all daily values for time span and index possible!");
				return daily;
			}
		}
		// Day bounds use the default time zone. For a date D, the range runs from D 00:00:00.000
		// to D 23:59:59.999, and both ends are inclusive in the query.
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date.toDate());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// The cast always succeeds because dailyValueConverter is a final DailyValueConverter. The
		// same holds for the EventConverter casts below.
		final long dayStart = ((DailyValueConverter) this.dailyValueConverter).convertDateToDatabase(calendar.getTime());
		calendar.setTime(date.toDate());
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		final long dayEnd = ((DailyValueConverter) this.dailyValueConverter).convertDateToDatabase(calendar.getTime());
		final String whereCond = DailyValueTableProperties.INSTANCE.getDB_COLUMNS()[DailyValueTableProperties.INDEX_DATE] + ' ' + ">= " + dayStart + ' '
				+ "AND" + ' ' + DailyValueTableProperties.INSTANCE.getDB_COLUMNS()[DailyValueTableProperties.INDEX_DATE] + ' ' + "<= " + dayEnd;
		final String orderByCond = DailyValueTableProperties.INSTANCE.getDB_COLUMNS()[this.dailyValueConverter
				.getColumnSortIndex(this.dbLocale)] + " ASC";
		Cursor cursor = null;
		try {
			cursor = this.database.query("dailyvalueentry", null, whereCond, null, null, null, orderByCond);
			if (cursor.moveToFirst()) {
				do {
					final DailyValue dailyValue = (DailyValue) this.dailyValueConverter.convertCursorToEntry(cursor,
							this.dbLocale);
					daily.add(dailyValue);
				} while (cursor.moveToNext());
			}
		} catch (final SQLException sqle) {
			Log.e(Util.cutLogTag("dailyvalueentry"), "Cannot get all entries of a day.", sqle);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		// An empty result is returned as null, not as an empty list, so callers must null-check. A
		// closed database still returns the empty list from above.
		return daily.isEmpty() ? null : daily;
	}

	@Override
	public DaySummary getDaySummaryForDate(final DateNoTime date) {
		// The same date is passed as both bounds, so at most the first summary of that day is
		// used. An empty result becomes null.
		final List<DaySummary> summaryList = this.getAllDaySummaries(date, date);
		if (summaryList.isEmpty()) {
			return null;
		}
		return summaryList.get(0);
	}

	@Override
	public int getEncryptedOfflineDbVersion() {
		// The lock is static, so this serialises across all helper instances.
		synchronized (SYNC_DB_ACCESS) {
			try {
				if (this.encryptedOfflineDb != null) {
					return this.encryptedOfflineDb.getDbVersion();
				}
			} catch (final RuntimeException ex) {
				Log.e(Util.cutLogTag("CcnfDatabaseHelper.getEncryptedOfflineDbVersion()"),
						"Unable to determine encrypted offline DB version", ex);
			}
			// -1 means there is no encrypted offline database or its version could not be read.
			return -1;
		}
	}

	@Override
	public Event getEvent(final long id) {
		if (!this.isOpen()) {
			this.open();
			if (!this.isOpen()) {
				Log.e(Util.cutLogTag("evententry"), "Database not open! (098)");
				return null;
			}
		}
		return (Event) this.get(id, "evententry", IEventTableProperties.DB_COLUMNS[IEventTableProperties.INDEX_ID], this.eventConverter);
	}

	@Override
	public Event getEventByDate(final DateNoTime date, final EventTypes eventType) {
		if (!this.isOpen()) {
			this.open();
			if (!this.isOpen()) {
				Log.e(Util.cutLogTag("evententry"), "Database not open! (099)");
				return null;
			}
		}
		final long dateInt = ((EventConverter) this.eventConverter).convertDateToDatabase(date);
		final StringBuilder whereCond = new StringBuilder();
		whereCond.append(IEventTableProperties.DB_COLUMNS[IEventTableProperties.INDEX_DATE]).append(" = ").append(dateInt).append(" AND ")
				.append(IEventTableProperties.DB_COLUMNS[IEventTableProperties.INDEX_EVENT_TYPE_ID]).append(" = ").append(eventType.getId());
		Cursor cursor = null;
		Event event = null;
		try {
			cursor = this.database.query("evententry", null, whereCond.toString(), null, null, null, null);
			// Only the first matching row is returned. The date must match the stored value
			// exactly after conversion.
			if (cursor.moveToFirst()) {
				event = (Event) this.eventConverter.convertCursorToEntry(cursor, this.dbLocale);
			}
		} catch (final SQLException sqle) {
			Log.e(Util.cutLogTag("evententry"),
					"Unable to run query, date " + dateInt + ", type " + eventType.getId() + '.');
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return event;
	}

	@Override
	public List<Event> getEventsFromToDates(final DateNoTime fromDate, final DateNoTime toDate,
			final EventTypes eventType) {
		if (!this.isOpen()) {
			this.open();
			if (!this.isOpen()) {
				Log.e(Util.cutLogTag("evententry"), "Database not open! (104)");
				return new ArrayList<Event>();
			}
		}
		final long fromDateInt = ((EventConverter) this.eventConverter).convertDateToDatabase(fromDate);
		final long toDateInt = ((EventConverter) this.eventConverter).convertDateToDatabase(toDate);
		final StringBuilder whereCond = new StringBuilder(45);
		// Both dates are inclusive. The capacity of 45 is only an initial size; the builder grows
		// if the column names are longer.
		whereCond.append(IEventTableProperties.DB_COLUMNS[IEventTableProperties.INDEX_DATE]).append(" >= ").append(fromDateInt).append(" AND ")
		.append(IEventTableProperties.DB_COLUMNS[IEventTableProperties.INDEX_DATE]).append(" <= ").append(toDateInt).append(" AND ")
		.append(IEventTableProperties.DB_COLUMNS[IEventTableProperties.INDEX_EVENT_TYPE_ID]).append(" = ").append(eventType.getId());
		final String orderByCond = IEventTableProperties.DB_COLUMNS[this.eventConverter
				.getColumnSortIndex(this.dbLocale)] + " ASC";
		final List<Event> events = new ArrayList<Event>();
		Cursor cursor = null;
		try {
			cursor = this.database.query("evententry", null, whereCond.toString(), null, null, null, orderByCond);
			if (cursor.moveToFirst()) {
				do {
					final Event event = (Event) this.eventConverter.convertCursorToEntry(cursor, this.dbLocale);
					if (event != null) {
						events.add(event);
					}
				} while (cursor.moveToNext());
			}
		} catch (final SQLException sqle) {
			Log.e(Util.cutLogTag("evententry"), "Cannot get all from/to entries.", sqle);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return events;
	}

	@Override
	public List<Event> getEventsNumberToDate(final DateNoTime toDate, final int maxResults, final EventTypes eventType) {
		if (!this.isOpen()) {
			this.open();
			if (!this.isOpen()) {
				Log.e(Util.cutLogTag("evententry"), "Database not open! (105)");
				return new ArrayList<Event>();
			}
		}
		final long toDateInt = ((EventConverter) this.eventConverter).convertDateToDatabase(toDate);
		final StringBuilder whereCond = new StringBuilder();
		whereCond.append(IEventTableProperties.DB_COLUMNS[IEventTableProperties.INDEX_DATE]).append(" <= ").append(toDateInt).append(" AND ")
				.append(IEventTableProperties.DB_COLUMNS[IEventTableProperties.INDEX_EVENT_TYPE_ID]).append(" = ").append(eventType.getId());
		final String orderByCond = IEventTableProperties.DB_COLUMNS[this.eventConverter
				.getColumnSortIndex(this.dbLocale)] + ' ' + this.eventConverter.getSortOrder();
		final List<Event> events = new ArrayList<Event>();
		Cursor cursor = null;
		try {
			cursor = this.database.query("evententry", null, whereCond.toString(), null, null, null, orderByCond);
			if (cursor.moveToFirst()) {
				do {
					final Event event = (Event) this.eventConverter.convertCursorToEntry(cursor, this.dbLocale);
					if (event != null) {
						events.add(event);
					}
				} while (cursor.moveToNext() && events.size() < maxResults);
			}
		} catch (final SQLException sqle) {
			Log.e(Util.cutLogTag("evententry"), "Cannot get all number to date entries.", sqle);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return events;
	}

	@Override
	public List<Food> getFavoriteFoods(final Collection<IdRange> idRanges, final boolean includeDeletedFoods) {
		final List<Food> favoriteFoods = new ArrayList<Food>();
		if (!this.isOpen()) {
			this.open();
			if (!this.isOpen()) {
				Log.e(Util.cutLogTag("favoriteentry"), "Database not open! (022)");
				return favoriteFoods;
			}
		}
		final int columnSortIndex = this.foodConverter.getColumnSortIndex(this.dbLocale);
		Cursor cursor = null;
		try {
			final StringBuilder sb = new StringBuilder(80).append("SELECT * FROM ")
					.append("favoriteentry").append(" INNER JOIN ")
					.append("foodentry").append(" ON ")
					.append("favoriteentry").append('.')
					.append(IFavoriteTableProperties.DB_COLUMNS[IFavoriteTableProperties.INDEX_ASSOCIATED_ID]).append('=').append("foodentry")
					.append('.').append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID]).append(" ORDER BY ")
					.append(IFoodTableProperties.DB_COLUMNS[columnSortIndex]).append(' ')
					.append(this.foodConverter.getSortOrder());
			cursor = this.database.rawQuery(sb.toString(), null);
			if (cursor.moveToFirst()) {
				// The result set starts with the favorite columns, followed by
				// the food columns. Shift the columns so that the food columns
				// start at index 0.
				final ColumnOffsetCursor offsetCursor = new ColumnOffsetCursor(cursor,
						IFavoriteTableProperties.DB_COLUMNS.length);
				do {
					// The ID range filter is applied in Java, so every joined favorite row is read
					// and converted before being discarded.
					if (IdRange.contains(idRanges, offsetCursor.getLong(IFoodTableProperties.INDEX_ID))) { // 0 is the food ID column
						final Food favoriteFood = (Food) this.foodConverter.convertCursorToEntry(offsetCursor,
								this.dbLocale);
						// Deleted foods are filtered here only. Foods added from the encrypted
						// offline database below never pass through this check.
						if (favoriteFood != null && (!favoriteFood.isDeleted() || !includeDeletedFoods)) {
							favoriteFoods.add(favoriteFood);
						}
					}
				} while (offsetCursor.moveToNext());
			}
		} catch (final SQLException sqle) {
			Log.e(Util.cutLogTag("favoriteentry/foodentry"), "Cannot get favorite food.", sqle);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		// The size before offline foods are appended decides whether a re-sort is needed. If
		// nothing was appended, the SQL ORDER BY result is kept as is.
		final int listSize = favoriteFoods.size();
		if (this.encryptedOfflineDb != null) {
			final List<Long> favoriteOnlineIds = new ArrayList<Long>();
			// The cache is read under its own lock, but the offline lookup below runs outside it
			// so the lock is not held during that call.
			synchronized (this.favoriteFoodsCache) {
				if (this.favoriteFoodsCache.isEmpty()) {
					// An empty cache causes getAllFavorites() to run before the cache is read. A
					// user with no favorites therefore triggers this on every call.
					this.getAllFavorites();
				}
				for (final Long favorite : this.favoriteFoodsCache) {
					if (IdRange.contains(idRanges, favorite.longValue())) {
						// Collect the favorite IDs outside the range 100001..300000
						if (favorite.longValue() <= Food.UPPER_PREDEFINED_FOOD_ID_LIMIT || favorite.longValue() >= Food.UPPER_PRIVATE_FOOD_ID_RANGE) {
							favoriteOnlineIds.add(favorite);
						}
					}
				}
			}
			final Map<Long, Food> idMappings = this.encryptedOfflineDb.getFoods(favoriteOnlineIds);
			for (final Map.Entry<Long, Food> entry : idMappings.entrySet()) {
				final long sourceId = entry.getKey();
				final Food targetFood = entry.getValue();
				// When the offline database maps a favorite to a different food ID, the favorite
				// row and the cache entry move to the new ID. The old row is deleted before the
				// new one is inserted, so the new ID never exists alongside the old one.
				if (sourceId != targetFood.getId()) {
					Log.d("CcnfDatabaseHelper",
							"Updating food favorite from " + sourceId + " to " + targetFood.getId() + '.');
					// Update ID mappings
					this.delete(sourceId, "favoriteentry", IFavoriteTableProperties.DB_COLUMNS[IFavoriteTableProperties.INDEX_ASSOCIATED_ID]);
					final Favorite premiumFavorite = new Favorite();
					premiumFavorite.setId(targetFood.getId());
					this.insert(premiumFavorite, "favoriteentry", this.favoriteConverter);
					synchronized (this.favoriteFoodsCache) {
						this.favoriteFoodsCache.remove(sourceId);
						this.favoriteFoodsCache.add(targetFood.getId());
					}
				}
			}
			favoriteFoods.addAll(idMappings.values());
		}
		if (listSize != favoriteFoods.size()) {
			// Once offline foods are appended, the whole list is re-sorted by FoodNameComparator,
			// replacing the locale-dependent column order from the query.
			favoriteFoods.sort(new FoodNameComparator());
		}
		return favoriteFoods;
	}

	@Override
	public List<RecipeData> getFavoriteLists() {
		final List<RecipeData> favoriteLists = new ArrayList<RecipeData>();
		if (!this.isOpen()) {
			this.open();
			if (!this.isOpen()) {
				Log.e(Util.cutLogTag("listfavoriteentry"), "Database not open! (093)");
				return favoriteLists;
			}
		}
		final int columnSortIndex = this.recipeDataConverter.getColumnSortIndex(this.dbLocale);
		Cursor cursor = null;
		try {
			final StringBuilder sb = new StringBuilder(80).append("SELECT * FROM ")
					.append("listfavoriteentry").append(" INNER JOIN ")
					.append("recipedata").append(" ON ")
					.append("listfavoriteentry").append('.')
					.append(IFavoriteTableProperties.DB_COLUMNS[IFavoriteTableProperties.INDEX_ASSOCIATED_ID]).append('=')
					.append("recipedata").append('.')
					.append(IRecipeDataTableProperties.DB_COLUMNS[IRecipeDataTableProperties.INDEX_FOOD_ID]).append(" ORDER BY ")
					.append(IRecipeDataTableProperties.DB_COLUMNS[columnSortIndex]).append(' ')
					.append(this.recipeDataConverter.getSortOrder());
			cursor = this.database.rawQuery(sb.toString(), null);
			if (cursor.moveToFirst()) {
				// The result set starts with the favorite columns, followed by
				// the recipe data columns. Shift the columns so that the recipe
				// data columns start at index 0.
				final ColumnOffsetCursor offsetCursor = new ColumnOffsetCursor(cursor,
						IFavoriteTableProperties.DB_COLUMNS.length);
				do {
					final RecipeData recipeData = (RecipeData) this.recipeDataConverter.convertCursorToEntry(
							offsetCursor, this.dbLocale);
					if (recipeData != null) {
						favoriteLists.add(recipeData);
					}
				} while (offsetCursor.moveToNext());
			}
		} catch (final SQLException sqle) {
			Log.e(Util.cutLogTag("listfavoriteentry/recipedata"), "Cannot get favorite list.", sqle);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		if (!favoriteLists.isEmpty()) {
			final Map<Long, RecipeData> lists = new HashMap<Long, RecipeData>(favoriteLists.size());
			for (final RecipeData recipeData : favoriteLists) {
				lists.put(recipeData.getId(), recipeData);
			}
			try {
				// All ingredient rows are read and attached by recipe ID. Rows whose recipe is not
				// a favorite list are skipped. The cursor variable is reused because the join
				// cursor was already closed in the finally block above.
				cursor = this.getAllIngredientDataAsCursor();
				if (cursor != null && cursor.moveToFirst()) {
					do {
						try {
							final IngredientData ingredientData = (IngredientData) this.ingredientDataConverter
									.convertCursorToEntry(cursor, this.dbLocale);
							if (ingredientData != null) {
								final RecipeData list = lists.get(ingredientData.getRecipeId());
								if (list != null) {
									list.getIngredients().add(ingredientData);
								}
							}
						} catch (final IllegalArgumentException iae) {
							Log.e(Util.cutLogTag("listfavoriteentry/recipedata"), "Error while reading database!", iae);
						}
					} while (cursor.moveToNext());
				}
			} catch (final SQLException sqle) {
				Log.e(Util.cutLogTag("ingredientdata"),
						"Cannot get all ingredient data entries for favorite recipe data entries.", sqle);
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return favoriteLists;
	}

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
            queryStringBuilder.append("sportsfavoriteentry").append('.').append(IFavoriteTableProperties.DB_COLUMNS[IFavoriteTableProperties.INDEX_ASSOCIATED_ID]).append('=');
            queryStringBuilder.append("sportentry").append('.').append(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_ID]);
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
    public Food getFood(final long foodId) {
        if (foodId == this.fakeExpressEnergyFoodId && fakeExpressEnergyFoodId > 0) {
            return FAKE_EXPRESS_INPUT_ENERGY_FOOD;
        }
        if (foodId == this.fakeExpressLegacyEnergyFoodId && fakeExpressLegacyEnergyFoodId > 0) {
            return FAKE_EXPRESS_INPUT_ENERGY_FOOD;
        } else if (foodId == this.fakeExpressFatFoodId && fakeExpressFatFoodId > 0) {
            return FAKE_EXPRESS_INPUT_FAT_FOOD;
        } else if (foodId == this.fakeExpressCarbsFoodId && fakeExpressCarbsFoodId > 0) {
            return FAKE_EXPRESS_INPUT_CARBS_FOOD;
        } else if (foodId == this.fakeExpressProteinFoodId && fakeExpressProteinFoodId > 0) {
            return FAKE_EXPRESS_INPUT_PROTEIN_FOOD;
        }  else if (foodId == this.fakeExpressPurineFoodId && fakeExpressPurineFoodId > 0) {
            return FAKE_EXPRESS_INPUT_PURINE_FOOD;
        } else if (this.encryptedOfflineDb != null && (foodId <= Food.UPPER_PREDEFINED_FOOD_ID_LIMIT || foodId >= Food.UPPER_PRIVATE_FOOD_ID_RANGE)) {
            // If initialized, get offline food
            Food food = getLocalFoodWithUploadedFoodId(foodId);
            if (food == null) {
                return this.encryptedOfflineDb.getFood(foodId);
            } else {
                return food;
            }
        } else {
            return (Food) get(foodId, "foodentry", IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID], this.foodConverter);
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
            } else if (this.encryptedOfflineDb != null && (currentId <= Food.UPPER_PREDEFINED_FOOD_ID_LIMIT || currentId >= Food.UPPER_PRIVATE_FOOD_ID_RANGE)) {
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
            final int loopCount = (remainingIds.size() - 1) / ICcnfDatabaseProperties.MAX_ENTITIES_IN_QUERY + 1;
            // One iterator runs across all chunks, so each chunk continues where the previous one
            // stopped.
            for (int loop = 0; loop < loopCount; loop++) {
                selectionStringBuilder.setLength(0);
                int maxEnd = Math.min((loop + 1) * ICcnfDatabaseProperties.MAX_ENTITIES_IN_QUERY, remainingIds.size());
                for (int i = loop * ICcnfDatabaseProperties.MAX_ENTITIES_IN_QUERY; i < maxEnd; i++) {
                    if (selectionStringBuilder.length() > 0) {
                        selectionStringBuilder.append(" OR ");
                    }
                    selectionStringBuilder.append('(').append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID]).append(" = ").append(iterator.next()).append(')');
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
            final int loopCount = (uploadedIdsToQuery.size() - 1) / ICcnfDatabaseProperties.MAX_ENTITIES_IN_QUERY + 1;
            for (int loop = 0; loop < loopCount; loop++) {
                selectionStringBuilder.setLength(0);
                int maxEnd = Math.min((loop + 1) * ICcnfDatabaseProperties.MAX_ENTITIES_IN_QUERY, uploadedIdsToQuery.size());
                for (int i = loop * ICcnfDatabaseProperties.MAX_ENTITIES_IN_QUERY; i < maxEnd; i++) {
                    if (selectionStringBuilder.length() > 0) {
                        selectionStringBuilder.append(" OR ");
                    }
                    selectionStringBuilder.append('(').append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_UPLOAD_ID]).append(" = ").append(iterator.next()).append(')');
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
        selectionStringBuilder.append(IBarcodeTableProperties.DB_COLUMNS[IBarcodeTableProperties.INDEX_EAN]).append(" LIKE ? )");
        // A set, so a food assigned to the barcode more than once is fetched once.
        final Set<Long> foodIds = new HashSet<>();
        Cursor cursor = null;
        try {
            cursor = this.database.query("barcodeentry", IBarcodeTableProperties.DB_COLUMNS, selectionStringBuilder.toString(), new String[] { ean }, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    // Column 1 is checked against the allowed ranges before conversion, so rows
                    // outside them are never converted.
                    if (IdRange.contains(allowedIdRanges, cursor.getLong(IBarcodeTableProperties.INDEX_FOOD_ID))) {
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
            selectionStringBuilder.append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_CATEGORY_ID]).append(" = ").append(categoryId);
            selectionStringBuilder.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_CATEGORY_ID2]).append(" = ").append(categoryId);
            selectionStringBuilder.append(" ) AND ( ");
            // Restricts local rows to the allowed id ranges on column 0.
            selectionStringBuilder.append(IdRangeRegistry.getInstance().createWhereClause(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID], allowedIdRanges)).append(" )");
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

    /**
     * Returns non-deleted foods whose ID lies between 100001 and 300000 and whose column 42 equals
     * one of uploadIds. An empty collection returns an empty list without a query; an SQL error is
     * logged and whatever was read before it is returned.
     */
    @Override
    public List<Food> getFoodsForUploadIds(Collection<Long> uploadIds) {
        final List<Food> foodList = new ArrayList<Food>();

        // Opens the database on demand; if that fails, an empty list is returned instead of an
        // error.
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("foodentry"), "Database not open! (018z)");
                return foodList;
            }
        }
        if (!uploadIds.isEmpty()) {
			// query foods for the given upload IDs
			final StringBuilder whereBldr = new StringBuilder(40);
			// Each condition is parenthesized so the OR list is evaluated as one term under the
			// ANDs. For IDs {7, 9}: "( c0 > 100000 ) AND ( c0 < 300001 ) AND (  ( c42 = 7 ) OR (
			// c42 = 9 ) )".
			whereBldr.append("( ");
			// limit to the ID range first
			whereBldr.append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID]).append(" > ")
					.append(100000L);
			whereBldr.append(" ) AND ( ");
			whereBldr.append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID]).append(" < ")
					.append(300001L);
			whereBldr.append(" ) AND ( ");
			// then limit to upload IDs
			int i = 0;
			for (Long nextUploadId : uploadIds) {
				if (i > 0) {
					whereBldr.append(" OR ");
				}
				whereBldr.append(" ( ").append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_UPLOAD_ID])
						.append(" = ").append(nextUploadId).append(" )");
				++i;
			}
			whereBldr.append(" )");

			Cursor cursor = null;
			try {
				cursor = database.query("foodentry", IFoodTableProperties.DB_COLUMNS, whereBldr.toString(), null, null, null, null);
				if (cursor.moveToFirst()) {
					// found foods until end of database result
					do {
						final Food food = (Food) foodConverter.convertCursorToEntry(cursor, dbLocale);
						if (food != null && !food.isDeleted()) {
							foodList.add(food);
						}
						// get next element and return if there are no more
					} while (cursor.moveToNext());
				}
			} catch (SQLException e) {
				Log.e(Util.cutLogTag("foodentry"), "Cannot get all foods for upload IDs.", e);
			} finally {
				// Closed in finally so a failed query does not leave the cursor open.
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
        return foodList;
    }

    /**
     * Codes in favoritePresets: -1 returns nothing; -2 searches favorites and then appends a
     * general search; -4 searches only user-defined foods; any other value below -2, and every
     * value from 0 up, runs the database LIKE search limited to idRanges. Blank search words
     * return an empty list.
     */
    @Override
    public List<Food> getFoodsThatMatch(final String searchWords, final long favoritePresets, final Collection<IdRange> idRanges, final Collection<IdRange> favoritesRanges, final boolean ignoreDeleted, final List<String> extraSearchTerms, final boolean useScore) {
        final List<Food> result = new ArrayList<Food>();
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("foodentry"), "Database not open! (015)");
                return result;
            }
        }
        // -1 yields nothing even for non-blank search words, but only after the open attempt.
        if (favoritePresets == -1L) {
            return result;
        }
        // empty strings are not searched
        final String preprocessedSearchWords = searchWords.trim();
        if (preprocessedSearchWords.isEmpty()) {
            return result;
        }
        final String[] searchWordsArray = CcnfEncryptedOfflineDatabaseHelper.Companion.splitTextIntoWords(preprocessedSearchWords);

        // build language specific query fields
        final int columnNoAccIndex = this.foodConverter.getColumnNoAccentIndex(this.dbLocale);
        // optimized for default locale (which is the target language for food names and search terms)
        final Locale defaultLocale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);

        List<Food> list;
        int searchArea = 0;
        // favoritePresets is folded into searchArea: below -2 gives -1, exactly -2 gives 0,
        // anything else gives 1. Only the value 0 is read later, to trigger the follow-up general
        // search.
        if (favoritePresets < -2L) {
            searchArea = -1;
        } else if (favoritePresets == -2L) {
            searchArea = 0;
        } else {
            searchArea = 1;
        }
        // Favorites are filtered in memory by doesMatch against the name lowercased in the display
        // locale; idRanges is not applied here, favoritesRanges limits the set instead.
        if (searchArea == 0) {
            // use favorites only
            list = new ArrayList<Food>();
            // get all foods from favorites
            final List<Food> allFavoriteFoods = getFavoriteFoods(favoritesRanges, ignoreDeleted);
            // add all matching foods to list
            for (Food nextFood : allFavoriteFoods) {
                // are all search words contained in this element?
                if (doesMatch(nextFood.getName().toLowerCase(defaultLocale), searchWordsArray)) {
                    list.add(nextFood);
                }
            }
        } else if (favoritePresets == -4L) {
            // use user-defined foods only
            list = new ArrayList<Food>();
            // get all user-defined foods
            final List<Food> all = getAllUserDefinedFoods(true);
            // add all matching foods to list
            for (Food nextFood : all) {
                // are all search words contained in this element?
                if (doesMatch(nextFood.getName().toLowerCase(defaultLocale), searchWordsArray)) {
                    list.add(nextFood);
                }
            }
        } else {
            // query database for foods matching the search terms
            // build query for LIKE clause
            final StringBuilder whereBldr = new StringBuilder(150);
            // Broad query: a row matches if any single search word matches the no-accent name
            // column for dbLocale or column 71, within idRanges. For "apple pie" that gives four
            // LIKE terms joined by OR, grouped before the AND.
            whereBldr.append("( ").append(IFoodTableProperties.DB_COLUMNS[columnNoAccIndex]).append(" LIKE '");
            // from position 0 all words in the array are to be searched for
            for (int i = 0; i < searchWordsArray.length; i++) {
                if (i > 0) {
                    whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[columnNoAccIndex])
                            .append(" LIKE '");
                }
                // add WHERE clause
                whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(searchWordsArray[i],
                            false)).append('\'');
            }
            whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_BRAND_NO_ACCENT])
                    .append(" LIKE '");
            for (int i = 0; i < searchWordsArray.length; i++) {
                if (i > 0) {
                    whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_BRAND_NO_ACCENT])
                            .append(" LIKE '");
                }
                whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(searchWordsArray[i],
                        false)).append('\'');
            }
            whereBldr.append(" ) AND ( ");
            whereBldr.append(IdRangeRegistry.getInstance().createWhereClause(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID], idRanges));
            whereBldr.append(" )");
            // query foods from database
            list = getFoodsThatMatchPattern(whereBldr.toString(), ignoreDeleted);

            // With 500 or more broad hits, narrower queries run. When a narrower query returns
            // more rows than the list so far, the list is replaced by its rows; otherwise they are
            // appended after the existing ones.
            if (list.size() >= ICcnfDatabaseProperties.FOOD_SEARCH_LIMIT) {
                // many results: run additional, more specific queries
                if (searchWordsArray.length == 1) {
                    // Single word: query both columns again with the pattern built with the flag
                    // set to true, still within idRanges.
                    whereBldr.setLength(0);
                    whereBldr.append("( ").append(IFoodTableProperties.DB_COLUMNS[columnNoAccIndex])
                            .append(" LIKE '");
                    // only one word to search for
                    whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(searchWordsArray[0],
                            true)).append('\'');
                    whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_BRAND_NO_ACCENT])
                            .append(" LIKE '");
                    whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(searchWordsArray[0],
                            true)).append('\'');
                    whereBldr.append(" ) AND ( ");
                    whereBldr.append(IdRangeRegistry.getInstance().createWhereClause(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID], idRanges));
                    whereBldr.append(" )");

                    final List<Food> listRest = getFoodsThatMatchPattern(whereBldr.toString(), ignoreDeleted);

                    if (listRest.size() > list.size()) {
                        // use these results first
                        list.clear();
                    }
                    list.addAll(listRest);

                } else {
                    // more than one word to search for: construct word permutations
                    boolean found = false;
                    final String[] firstFiveSearchWords;
                    // Only the first five words feed the permutations, which keeps the generated
                    // clause bounded. With fewer than six words the original array is used as is;
                    // with seven words, words 0 to 4 are used.
                    if (searchWordsArray.length < 6) {
                        firstFiveSearchWords = searchWordsArray;
                    } else {
                        // use the first five words only
                        firstFiveSearchWords = new String[5];
                        System.arraycopy(searchWordsArray, 0, firstFiveSearchWords, 0, firstFiveSearchWords.length);
                    }

                    if (firstFiveSearchWords.length > 2) {
                        // query permutations of three words
                        whereBldr.setLength(0);

                        final List<List<String>> triplePermutations =
                                new PermutationUtil<String>().generatePermutationsForFixedLength(
                                        new ArrayList<String>(), Arrays.asList(firstFiveSearchWords), 3);
                        // Each three-word entry adds all six orderings on both the no-accent
                        // column and column 71, twelve LIKE terms in all; entries of any other
                        // size are skipped.
                        for (List<String> permutation : triplePermutations) {
                            if (permutation.size() != 3) {
                                continue;
                            }
                            if (whereBldr.length() > 0) {
                                whereBldr.append(" OR ");
                            }
                            whereBldr.append(IFoodTableProperties.DB_COLUMNS[columnNoAccIndex]).append(" LIKE '");
                            // all three words ...
                            whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(permutation.get(0),
                                    permutation.get(1), permutation.get(2))).append('\'');
                            whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[columnNoAccIndex]).append(" LIKE '");
                            // ... in different order
                            whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(permutation.get(0),
                                    permutation.get(2), permutation.get(1))).append('\'');
                            whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[columnNoAccIndex]).append(" LIKE '");
                            // ... in different order
                            whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(permutation.get(1),
                                    permutation.get(0), permutation.get(2))).append('\'');
                            whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[columnNoAccIndex]).append(" LIKE '");
                            // ... in different order
                            whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(permutation.get(1),
                                    permutation.get(2), permutation.get(0))).append('\'');
                            whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[columnNoAccIndex]).append(" LIKE '");
                            // ... in different order
                            whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(permutation.get(2),
                                    permutation.get(0), permutation.get(1))).append('\'');
                            whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[columnNoAccIndex]).append(" LIKE '");
                            // ... in different order
                            whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(permutation.get(2),
                                    permutation.get(1), permutation.get(0))).append('\'');
                            whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_BRAND_NO_ACCENT]).append(" LIKE '");
                            // all three words ... (!!! changed column)
                            whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(permutation.get(0),
                                    permutation.get(1), permutation.get(2))).append('\'');
                            whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_BRAND_NO_ACCENT]).append(" LIKE '");
                            // ... in different order (!!! changed column)
                            whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(permutation.get(0),
                                    permutation.get(2), permutation.get(1))).append('\'');
                            whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_BRAND_NO_ACCENT]).append(" LIKE '");
                            // ... in different order (!!! changed column)
                            whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(permutation.get(1),
                                    permutation.get(0), permutation.get(2))).append('\'');
                            whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_BRAND_NO_ACCENT]).append(" LIKE '");
                            // ... in different order (!!! changed column)
                            whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(permutation.get(1),
                                    permutation.get(2), permutation.get(0))).append('\'');
                            whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_BRAND_NO_ACCENT]).append(" LIKE '");
                            // ... in different order (!!! changed column)
                            whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(permutation.get(2),
                                    permutation.get(0), permutation.get(1))).append('\'');
                            whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_BRAND_NO_ACCENT]).append(" LIKE '");
                            // ... in different order (!!! changed column)
                            whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(permutation.get(2),
                                    permutation.get(1), permutation.get(0))).append('\'');
                        }
                        // The clause stays empty when no three-word entry was generated, and then
                        // no query runs. The OR chain is wrapped in parentheses here so the AND
                        // with the ID range applies to all of it.
                        if (whereBldr.length() > 0) {
                            whereBldr.insert(0, "( ");
                            whereBldr.append(" ) AND ( ");
                            whereBldr.append(IdRangeRegistry.getInstance().createWhereClause(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID], idRanges));
                            whereBldr.append(" )");
                            final List<Food> listRest = getFoodsThatMatchPattern(whereBldr.toString(), ignoreDeleted);

                            // found is set only when the three-word query outnumbers the list;
                            // then the list holds just those rows and the two-word step is
                            // skipped.
                            if (listRest.size() > list.size()) {
                                // clear results first
                                found = true;
                                list.clear();
                            }
                            list.addAll(listRest);
                        }
                    }

                    // Runs whenever the three-word step did not replace the list, which includes
                    // every query of exactly two words.
                    if (!found) {
                        // query permutations of two words
                        whereBldr.setLength(0);

                        final List<List<String>> doublePermutations =
                                new PermutationUtil<String>().generatePermutationsForFixedLength(
                                        new ArrayList<String>(), Arrays.asList(firstFiveSearchWords), 2);
                        // Each pair adds both orderings on both columns, four LIKE terms.
                        for (List<String> permutation : doublePermutations) {
                            if (permutation.size() != 2) {
                                continue;
                            }
                            if (whereBldr.length() > 0) {
                                whereBldr.append(" OR ");
                            }
                            whereBldr.append(IFoodTableProperties.DB_COLUMNS[columnNoAccIndex]).append(" LIKE '");
                            // both words ...
                            whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(permutation.get(0),
                                    permutation.get(1))).append('\'');
                            whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[columnNoAccIndex]).append(" LIKE '");
                            // ... in different order
                            whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(permutation.get(1),
                                    permutation.get(0))).append('\'');
                            whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_BRAND_NO_ACCENT]).append(" LIKE '");
                            // both words ...
                            whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(permutation.get(0),
                                    permutation.get(1))).append('\'');
                            whereBldr.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_BRAND_NO_ACCENT]).append(" LIKE '");
                            // ... in different order
                            whereBldr.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(permutation.get(1),
                                    permutation.get(0))).append('\'');
                        }
                        if (whereBldr.length() > 0) {
                            whereBldr.insert(0, "( ");
                            whereBldr.append(" ) AND ( ");
                            whereBldr.append(IdRangeRegistry.getInstance().createWhereClause(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID], idRanges));
                            whereBldr.append(" )");
                            final List<Food> listRest = getFoodsThatMatchPattern(whereBldr.toString(), ignoreDeleted);

                            if (listRest.size() > list.size()) {
                                // clear results first? (not for 3 or more search strings)
                                if (firstFiveSearchWords.length < 3) {
                                    list.clear();
                                }
                            }
                            list.addAll(listRest);
                        }
                    }
                }
            }

            // search in offline encrypted database
            if (encryptedOfflineDb != null) {
                // The offline search gets the untrimmed searchWords. An offline food is skipped
                // when its ID equals the upload ID of a food already in the list; upload IDs of 0
                // or below are not collected, so such foods never suppress offline ones.
                List<Food> offlineFoods = encryptedOfflineDb.getFoodsThatMatch(searchWords, idRanges);
                if (!offlineFoods.isEmpty()) {
                    // collect upload IDs of the foods found so far
                    Set<Long> uploadIds = list.stream().map(Food::getUploadId).filter(it -> it > 0).collect(Collectors.toSet());
                    // add offline db results that are not already contained
                    if (uploadIds.isEmpty()) {
                        list.addAll(offlineFoods);
                    } else {
                        offlineFoods.stream().filter(it -> !uploadIds.contains(it.getId())).forEach(list::add);
                    }
                }
            }
        }

        // sort by score?
        if (useScore) {
            // get sorted map of found foods
            final Map<ObjectWithScore<Food>, Food> map =
                    createSortedFoodMap(list, favoritePresets, searchWordsArray, extraSearchTerms);
            // add best results first
            result.addAll(map.values());
        } else {
            // add the list of found foods in original order
            result.addAll(list);
        }

        // Repeat the search with favoritePresets 0, which selects the general database search, so
        // the recursion goes only one level deep. Favorite hits stay first; general hits are
        // appended unless an equal Food is already in the result.
        if (searchArea == 0) {
            // we searched for favorite foods
            // -> let's do the same search again but on general data and add the results at the end
            final List<Food> listAll = getFoodsThatMatch(searchWords, 0L, idRanges, favoritesRanges, ignoreDeleted, extraSearchTerms, useScore);

            // got results?
            if (!listAll.isEmpty()) {
                // filter result for duplicates
                if (useScore) {
                    // get sorted map of found foods without duplicates
                    final Map<ObjectWithScore<Food>, Food> mapAll = new TreeMap<ObjectWithScore<Food>, Food>();
                    // The score uses the lowercase no-accent name and brand; a missing brand is
                    // passed as null.
                    for (Food nextItem : listAll) {
                        final String nameNoAccToCheck = nextItem.getNameNoAccent().toLowerCase(defaultLocale);
                        String brandNoAccToCheck;
                        if (nextItem.getBrandNoAccent() == null) {
                            brandNoAccToCheck = null;
                        } else {
                            brandNoAccToCheck = nextItem.getBrandNoAccent().toLowerCase(defaultLocale);
                        }
                        // fill score object to sort result
                        final int score = ScoreCalculator.INSTANCE.calcScore(nameNoAccToCheck,
                                brandNoAccToCheck, nextItem.isNaturalProduct(), searchWordsArray,
                                extraSearchTerms);
                        final ObjectWithScore<Food> scoreObj = new ObjectWithScore<Food>(score, nextItem,
                                nextItem.getId());
                        mapAll.put(scoreObj, nextItem);
                    }

                    if (result.isEmpty()) {
                        // only use results from general search
                        result.addAll(mapAll.values());
                    } else {
                        // add all items that are not yet in the result
                        for (Food nextItem : mapAll.values()) {
                            // Duplicate check relies on Food.equals and scans the whole result for
                            // each item.
                            if (!result.contains(nextItem)) {
                                result.add(nextItem);
                            }
                        }
                    }

                } else {

                    if (result.isEmpty()) {
                        // only use results from general search
                        result.addAll(listAll);
                    } else {
                        // add all items that are not yet in the result
                        for (Food nextItem : listAll) {
                            if (!result.contains(nextItem)) {
                                result.add(nextItem);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Fuzzy search by phonetic codes. Food IDs are ranked by how many code rows hit them and at
     * most 100 foods are taken. Cache hits are added first in rank order, then the remaining IDs
     * are loaded in one query ordered by the locale's sort column, so the final order is not the
     * rank order.
     */
    @SuppressLint("UseSparseArrays")
    @Override
    public List<Food> getFoodsThatMatchFuzzy(final String searchWords, final Collection<IdRange> idRanges, final boolean ignoreDeleted, final DatabaseIdCache<Food> cache) {
        final List<Food> result = new ArrayList<Food>();

        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("foodentry"), "Database not open! (017)");
                return result;
            }
        }

        final String preprocessedSearchWords = searchWords.trim();
        if (preprocessedSearchWords.isEmpty()) {
            return result;
        }
        // optimized for default locale (which is the target language for food names and search terms)
        final Locale defaultLocale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
        final String[] wordsToSearchForFilterInput = CcnfEncryptedOfflineDatabaseHelper.Companion.splitTextIntoWords(preprocessedSearchWords);

        // Normalizes the split words in place: search-string characters removed, trimmed,
        // lowercased in the display locale.
        for (int i = 0; i < wordsToSearchForFilterInput.length; ++i) {
            wordsToSearchForFilterInput[i] = removeSearchStringCharacters(wordsToSearchForFilterInput[i]).trim().toLowerCase(defaultLocale);
        }

        final Map<Long, IdHitCounter> objectIdMap = new HashMap<Long, IdHitCounter>();

        // using Double Metaphone as default metaphone algorithm
        final PhoneticAlgorithm phoneticAlgorithm = PhoneticAlgorithm.DOUBLE_METAPHONE;

        final List<String> codesToSearchFor = new ArrayList<String>(wordsToSearchForFilterInput.length);
        for (String nextWordNoAcc : wordsToSearchForFilterInput) {
            // Words of one or two characters get no code, so "of" in "cup of tea" is ignored;
            // duplicate codes are added only once.
            if (nextWordNoAcc.length() > 2) {
                final String code = phoneticAlgorithm.encode(nextWordNoAcc);
                if (!Util.isNullOrEmpty(code)) {
                    if (!codesToSearchFor.contains(code)) {
                        codesToSearchFor.add(code);
                    }
                }
            }
        }
        final List<PhoneticCode> phoneticCodes = getPhoneticCodes(
                phoneticAlgorithm.getDatabaseTableNameFoods(), codesToSearchFor, this.dbLocale,
                idRanges);
        // for each database entry found
        for (PhoneticCode nextPhoCode : phoneticCodes) {
            final long foodId = nextPhoCode.getId();
            final int wordIndex = nextPhoCode.getWordPosition();
            // The first code row for a food creates its counter with that word position; each
            // further row increments it and passes the new position to updateWordIndex.
            IdHitCounter hitCounter = objectIdMap.get(foodId);
            if (hitCounter == null) {
                hitCounter = new IdHitCounter(foodId, wordIndex);
                objectIdMap.put(foodId, hitCounter);
            } else {
                hitCounter.increment();
                hitCounter.updateWordIndex(wordIndex);
            }
        }

        // create list sorted by ID hits
        final Set<IdHitCounter> objectIdMapSorted = new TreeSet<IdHitCounter>(objectIdMap.values());
        // WHERE clause for the IDs to query
        final StringBuilder foodIdsWhereClauseBldr = new StringBuilder();

        // add foods for the first 100 IDs collected above (max. 100 hits)
        int foundFoodCounter = 0;
        for (IdHitCounter nextIDHit : objectIdMapSorted) {
            if (foundFoodCounter >= ICcnfDatabaseProperties.FOOD_SEARCH_LIMIT_FUZZY) {
                // maximum reached
                break;
            }
            final long nextFoodId = nextIDHit.getObjectId();
            // With a null cache every ID is looked up in the database.
            Food nextItemInMap = cache == null ? null : cache.get(nextFoodId);
            if (nextItemInMap == null) {
                // query database: item not found in cache
                if (foodIdsWhereClauseBldr.length() > 0) {
                    foodIdsWhereClauseBldr.append(" OR ");
                }
                foodIdsWhereClauseBldr.append('(').append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID]).append(" = ").append(nextFoodId).append(')');
            } else if (!ignoreDeleted || !nextItemInMap.isDeleted()) {
                // add item
                result.add(nextItemInMap);
            } else {
                // A deleted cached food is skipped without using one of the 100 slots; a food
                // loaded from the database below still uses its slot even if it is then dropped as
                // deleted.
                continue;
            }

            ++foundFoodCounter;
        }

        // Only foods loaded from the database contribute upload IDs, so cached foods never
        // suppress offline results.
        Set<Long> onlineUploadIds = new HashSet<>();
        if (foodIdsWhereClauseBldr.length() > 0) {
            Cursor cursor = null;
            final int foodSortIndex = this.foodConverter.getColumnSortIndex(dbLocale);
            try {
                // build query for raw query; return columns as defined in table properties
                final StringBuilder bldr = new StringBuilder(80).append("SELECT * FROM ")
                        .append("foodentry").append(" WHERE ( ").append(foodIdsWhereClauseBldr)
                        .append(" ) AND ( ");
                bldr.append(IdRangeRegistry.getInstance().createWhereClause(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID], idRanges));
                bldr.append(" ) ");
                bldr.append("ORDER BY ").append(IFoodTableProperties.DB_COLUMNS[foodSortIndex]).append(' ').append(this.foodConverter.getSortOrder());

                cursor = database.rawQuery(bldr.toString(), null);
                if (cursor.moveToFirst()) {
                    // found foods until end of database result
                    do {
                        final Food foodItem = (Food) foodConverter.convertCursorToEntry(cursor, this.dbLocale);
                        // Same keep rule as for cached foods: deleted foods are dropped only when
                        // ignoreDeleted is set.
                        if (foodItem != null && !(foodItem.isDeleted() && ignoreDeleted)) {
                            result.add(foodItem);
                            long uploadId = foodItem.getUploadId();
                            if (uploadId > 0) {
                                onlineUploadIds.add(uploadId);
                            }
                        }
                        // get next element and return if there are no more
                    } while (cursor.moveToNext());
                }
            } catch (SQLException e) {
                Log.e(Util.cutLogTag("foodentry"), "Cannot get matching food.", e);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        if (encryptedOfflineDb != null) {
            // fuzzy search in offline database
            List<Food> offlineFoods = encryptedOfflineDb.getFoodsThatMatchFuzzy(searchWords, idRanges, cache);
            if (!offlineFoods.isEmpty()) {
                // give priority to online foods
                if (onlineUploadIds.isEmpty()) {
                    result.addAll(offlineFoods);
                } else {
                    // An offline food is dropped when its ID equals the upload ID of a food loaded
                    // above.
                    offlineFoods.stream().filter(it -> !onlineUploadIds.contains(it.getId())).forEach(result::add);
                }
            }
        }
        return result;
    }

	@Override
	public Event getLatestEvent(final EventTypes eventType) {
		if (!isOpen()) {
			open();
			if (!isOpen()) {
				Log.e(Util.cutLogTag("evententry"), "Database not open! (102)");
				return null;
			}
		}
		Cursor cursor = null;
		Event result = null;
		try {
			// Sorting by the locale-dependent sort column in descending order puts the latest
			// entry of this type first.
			cursor = database.query(
					"evententry", null,
					IEventTableProperties.DB_COLUMNS[IEventTableProperties.INDEX_EVENT_TYPE_ID] + "=" + eventType.getId(),
					null, null, null, IEventTableProperties.DB_COLUMNS[eventConverter.getColumnSortIndex(dbLocale)] + " DESC");
			// This loop runs at most once and acts as an if on a non-empty result.
			while (cursor.moveToFirst()) {
				result = (Event) eventConverter.convertCursorToEntry(cursor, dbLocale);
				break;
			}
		} catch (SQLException e) {
			Log.e(Util.cutLogTag("evententry"), "Cannot get latest event entry.", e);
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}

	@Override
	public BodyWeight getLatestWeight() {
		if (!isOpen()) {
			open();
			if (!isOpen()) {
				Log.e(Util.cutLogTag("weightentry"), "Database not open! (040)");
				return null;
			}
		}
		Cursor cursor = null;
		BodyWeight result = null;
		BodyWeight googleResult = null;
		try {
			cursor = database.query(
					"weightentry", null, null, null, null, null,
					IBodyWeightTableProperties.DB_COLUMNS[bodyWeightConverter.getColumnSortIndex(dbLocale)] + " DESC");
			if (cursor.moveToFirst()) {
				result = (BodyWeight) bodyWeightConverter.convertCursorToEntry(cursor, dbLocale);
			}
		} catch (SQLException e) {
			Log.e(Util.cutLogTag("weightentry"), "Cannot get latest weight entry.", e);
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}
		// The Google Health store is asked even when the local query failed, so its entry can
		// still be returned.
		if (encryptedGarmeRaDb != null) {
			googleResult = encryptedGarmeRaDb.getLatestWeight();
		}
		// Either source may be missing. When both have an entry, the newer date wins, and a tie
		// keeps the local entry.
		if (result == null) {
			return googleResult;
		}
		if (googleResult == null) {
			return result;
		}
		if (googleResult.getDate().after(result.getDate())) {
			return googleResult;
		}
		return result;
	}

	@Override
	public Consumption getMostRecentConsumption(final long foodId, final DatabaseIdCache<Food> foodCache) {
		// Non-positive food IDs return null before the database is touched.
		if (foodId <= 0) {
			return null;
		}
		if (!isOpen()) {
			open();
			if (!isOpen()) {
				Log.e(Util.cutLogTag("daycounterentry"), "Database not open! (004d)");
				return null;
			}
		}
		Cursor cursor = null;
		Consumption result = null;
		try {
			cursor = database.query(
					"daycounterentry", null,
					IConsumptionTableProperties.DB_COLUMNS[IConsumptionTableProperties.INDEX_FOOD_ID] + "=" + foodId,
					null, null, null,
					IConsumptionTableProperties.DB_COLUMNS[consumptionConverter.getColumnSortIndex(dbLocale)] + " DESC");
			if (cursor.moveToFirst()) {
				result = (Consumption) consumptionConverter.convertCursorToEntry(cursor, dbLocale);
			}
		} catch (SQLException e) {
			Log.e(Util.cutLogTag("daycounterentry"), "Cannot get most recent consumption with food ID " + foodId + '.');
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}

	@Override
	public long getNextFreeFoodId() {
		if (!isOpen()) {
			open();
			if (!isOpen()) {
				Log.e(Util.cutLogTag("foodentry"), "Database not open! (025)");
				return -1;
			}
		}
		// next ID above the largest food ID below 300001, at least 100001
		long nextFoodId = 100001;
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(
					"SELECT max(" + IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID] + ")" +
							" FROM foodentry" +
							" WHERE " + IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID] +
							" < 300001", new String[]{});
			if (cursor.moveToFirst()) {
				// max() yields NULL over no matching rows. Any value read that does not push m
				// above 100000 keeps the floor of 100001.
				final long m = 1 + cursor.getLong(0);
				if (m > Food.UPPER_PREDEFINED_FOOD_ID_LIMIT) {
					nextFoodId = m;
				}
			}
		} catch (SQLException e) {
			Log.e(Util.cutLogTag("foodentry"), "Cannot get next free (food) ID.", e);
			// Either failed scan returns -1 rather than a partial result that could collide with
			// the other table.
			return -1;
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}
		// same for the recipe data table
		long nextRecipeId = 100001;
		Cursor recipeCursor = null;
		try {
			recipeCursor = database.rawQuery(
					"SELECT max(" + IRecipeDataTableProperties.DB_COLUMNS[IRecipeDataTableProperties.INDEX_FOOD_ID] + ")" +
							" FROM recipedata" +
							" WHERE " + IRecipeDataTableProperties.DB_COLUMNS[IRecipeDataTableProperties.INDEX_FOOD_ID] +
							" < 300001", new String[]{});
			if (recipeCursor.moveToFirst()) {
				final long m = 1 + recipeCursor.getLong(0);
				if (m > Food.UPPER_PREDEFINED_FOOD_ID_LIMIT) {
					nextRecipeId = m;
				}
			}
		} catch (SQLException e) {
			Log.e(Util.cutLogTag("foodentry"), "Cannot get next free (recipe) ID.", e);
			return -1;
		} finally {
			if ((recipeCursor != null) && !recipeCursor.isClosed()) {
				recipeCursor.close();
			}
		}
		// Both candidates are free in their own table, so the larger one is free in both.
		return Math.max(nextFoodId, nextRecipeId);
	}

	@Override
	public long getNextFreeSportId() {
		if (!isOpen()) {
			open();
			if (!isOpen()) {
				Log.e(Util.cutLogTag("sportentry"), "Database not open! (075)");
				return -1;
			}
		}
		// Sport IDs have no upper bound, only the floor. Example: a largest ID of 42 gives 100001,
		// and 100500 gives 100501.
		long nextID;
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("select max(" + ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_ID] + ") from sportentry", new String[]{});
			if (cursor.moveToFirst()) {
				nextID = 1 + cursor.getLong(0);
				if (nextID <= 100000) {
					nextID = 100001;
				}
			} else {
				nextID = -1;
			}
			return nextID;
		} catch (final SQLException e) {
			Log.e(Util.cutLogTag("sportentry"), "Cannot get next free ID.", e);
			return -1;
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	@Override
	public int getNumberOfFoodsForCategory(final long categoryId, final String selectionCriteriaClause, final boolean applyHiddenFilter) {
		if (!isOpen()) {
			open();
			if (!isOpen()) {
				Log.e(Util.cutLogTag("foodentry"), "Database not open! (014)");
				return 0;
			}
		}
		// This is checked only after the open attempt, so an unopenable database still logs.
		if (categoryId == 0) {
			// a category with ID 0 does not exist
			return 0;
		}
		int numberOfFoodsFromSqlite = 0;
		Cursor cursor = null;
		StringBuilder whereClause = new StringBuilder(40);
		// category IDs -1 and -4 select the ID range 100001..300000
		if (categoryId == -1) {
			whereClause
					.append("( ")
					.append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID])
					.append(" > ")
					.append(100000L)
					.append(" ) AND ( ")
					.append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID])
					.append(" < ")
					.append(300001L)
					.append(" )");
		} else if (categoryId == -4) {
			whereClause
					.append("( ")
					.append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID])
					.append(" > ")
					.append(100000L)
					.append(" AND ")
					.append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID])
					.append(" < ")
					.append(300001L)
					.append(" )");
		} else {
			// A food matches when either category column holds the ID.
			whereClause
					.append("( ")
					.append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_CATEGORY_ID])
					.append(" = ")
					.append(categoryId)
					.append(" OR ")
					.append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_CATEGORY_ID2])
					.append(" = ")
					.append(categoryId)
					.append(" )");
			if (!Util.isNullOrEmpty(selectionCriteriaClause)) {
				whereClause.append(" AND ").append(selectionCriteriaClause);
			}
		}
		// Appended after the category part, so hidden foods are excluded in every branch.
		if (applyHiddenFilter) {
			whereClause.append(" AND ( ")
					.append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_DELETED])
					.append(" = 0 )");
		}
		try {
			cursor = database.query(
					"foodentry", new String[]{IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID]},
					whereClause.toString(), null, null, null, null);
			// The count is the row count of the ID-only query, and it stays 0 when no row matches.
			if (cursor.moveToFirst()) {
				numberOfFoodsFromSqlite = cursor.getCount();
			}
		} catch (SQLException e) {
			Log.e(Util.cutLogTag("foodentry"), "Cannot get food for categories entries.", e);
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}
		if (encryptedOfflineDb != null) {
			if ((categoryId != -1) && (categoryId != -4)) {
				numberOfFoodsFromSqlite += encryptedOfflineDb.getNumberOfFoodsForCategory(categoryId, selectionCriteriaClause);
			}
		}
		return numberOfFoodsFromSqlite;
	}

	@Override
	public int getNumberOfFoodsThatMatch(final String search, final String selectionCriteriaClause, final boolean applyHiddenFilter) {
		if (!isOpen()) {
			open();
			if (!isOpen()) {
				Log.e(Util.cutLogTag("foodentry"), "Database not open! (016)");
				return 0;
			}
		}
		// search must be non-null. A blank search returns 0 without asking the encrypted offline
		// store.
		final String searchTrimmed = search.trim();
		if (searchTrimmed.isEmpty()) {
			return 0;
		}
		int numberOfFoodsFromSqlite = 0;
		Cursor cursor = null;
		// Every word is matched against the no-accent name column for the locale and against
		// column 71. All terms are OR'd inside one parenthesised group, so any single word in
		// either column is enough.
		final String[] searchWords = CcnfEncryptedOfflineDatabaseHelper.Companion.splitTextIntoWords(searchTrimmed);
		final int foodNoAccentIndex = foodConverter.getColumnNoAccentIndex(dbLocale);
		final StringBuilder whereClause = new StringBuilder(160);
		whereClause
				.append("SELECT ")
				.append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID])
				.append(" FROM ")
				.append("foodentry")
				.append(" WHERE ( ")
				.append(IFoodTableProperties.DB_COLUMNS[foodNoAccentIndex])
				.append(" LIKE '");
		for (int i = 0; i < searchWords.length; i++) {
			if (i > 0) {
				whereClause
						.append(" OR ")
						.append(IFoodTableProperties.DB_COLUMNS[foodNoAccentIndex])
						.append(" LIKE '");
			}
			whereClause
					.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(searchWords[i], false))
					.append('\'');
		}
		whereClause
				.append(" OR ")
				.append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_BRAND_NO_ACCENT])
				.append(" LIKE '");
		for (int i = 0; i < searchWords.length; i++) {
			if (i > 0) {
				whereClause
						.append(" OR ")
						.append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_BRAND_NO_ACCENT])
						.append(" LIKE '");
			}
			whereClause
					.append(CcnfEncryptedOfflineDatabaseHelper.Companion.convertSearchStringToPattern(searchWords[i], false))
					.append('\'');
		}
		// The group is closed before the extra criteria, so the criteria and the hidden filter
		// apply to every OR branch.
		whereClause.append(" )");
		if (!Util.isNullOrEmpty(selectionCriteriaClause)) {
			whereClause.append(" AND ").append(selectionCriteriaClause);
		}
		if (applyHiddenFilter) {
			whereClause.append(" AND ( ")
					.append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_DELETED])
					.append(" = 0 )");
		}
		try {
			cursor = database.rawQuery(whereClause.toString(), null);
			if (cursor.moveToFirst()) {
				numberOfFoodsFromSqlite = cursor.getCount();
			}
		} catch (SQLException e) {
			Log.e(Util.cutLogTag("foodentry"), "Cannot get matching food.", e);
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}
		if (encryptedOfflineDb != null) {
			// The encrypted offline store gets the untrimmed search and does its own splitting.
			numberOfFoodsFromSqlite += encryptedOfflineDb.getNumberOfFoodsThatMatch(search, selectionCriteriaClause);
		}
		return numberOfFoodsFromSqlite;
	}

	@Override
	public Event getOldestEvent(final EventTypes eventType) {
		if (!isOpen()) {
			open();
			if (!isOpen()) {
				Log.e(Util.cutLogTag("evententry"), "Database not open! (103)");
				return null;
			}
		}
		Event result = null;
		Cursor cursor = null;
		try {
			// Ascending order puts the oldest entry of this type first. Otherwise this mirrors
			// getLatestEvent.
			cursor = database.query("evententry", null,
					IEventTableProperties.DB_COLUMNS[IEventTableProperties.INDEX_EVENT_TYPE_ID] + "=" + eventType.getId(),
					null, null, null, IEventTableProperties.DB_COLUMNS[eventConverter.getColumnSortIndex(dbLocale)] + " ASC");
			while (cursor.moveToFirst()) {
				result = (Event) eventConverter.convertCursorToEntry(cursor, dbLocale);
				break;
			}
		} catch (final SQLException e) {
			Log.e(Util.cutLogTag("evententry"), "Cannot get oldest event entry.", e);
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}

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
                weightRet = (BodyWeight) bodyWeightConverter.convertCursorToEntry(cursor, dbLocale);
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
            cursor = database.query(tableName, IPortionTableProperties.DB_COLUMNS, IPortionTableProperties.DB_COLUMNS[IPortionTableProperties.INDEX_FOOD_ID] + "=" + foodId, //$NON-NLS-1$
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
                        long id = cursor.getLong(IPortionTableProperties.INDEX_ID);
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
        if (encryptedOfflineDb != null && (foodId <= Food.UPPER_PREDEFINED_FOOD_ID_LIMIT
                || foodId >= Food.UPPER_PRIVATE_FOOD_ID_RANGE)) { // offline key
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
            cursor = database.query(tableName, null, IPrefsTableProperties.DB_COLUMNS[IPrefsTableProperties.INDEX_KEY] + " LIKE \'" + key.getKey() + "\'", null, null, null, null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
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
        RecipeData data = (RecipeData) get(id, "recipedata", IRecipeDataTableProperties.DB_COLUMNS[IRecipeDataTableProperties.INDEX_FOOD_ID], recipeDataConverter); //$NON-NLS-1$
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
            whereClauseBuilder.append("( ").append(IRecipeDataTableProperties.DB_COLUMNS[IRecipeDataTableProperties.INDEX_NAME_NO_ACCENT]).append( //$NON-NLS-1$
                    " LIKE \'"); //$NON-NLS-1$
            for (int i = 0; i < searchWords.length; i++) {
                if (i > 0) {
                    whereClauseBuilder.append(" OR ").append( //$NON-NLS-1$
                            IRecipeDataTableProperties.DB_COLUMNS[IRecipeDataTableProperties.INDEX_NAME_NO_ACCENT]).append(" LIKE \'"); //$NON-NLS-1$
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
        } else if (id == STEPS_APP_SPORT_ID) {
            return null;
        }

        // Only ids up to 100000 are looked up in the offline helper, with no local fallback.
        // Larger ids, or any id when the helper is absent, read the sportentry table.
        if (encryptedOfflineDb != null && id <= 100000) // offline key
        {
            return encryptedOfflineDb.getSport(id);
        } else {
            return (Sport) get(id, "sportentry", ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_ID], //$NON-NLS-1$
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
            return (Category) get(id, "sportscategoryentry", ICategoryTableProperties.DB_COLUMNS[ICategoryTableProperties.INDEX_ID], //$NON-NLS-1$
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
                    idStmt.append(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_ID]);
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
                final String sportTableName = "sportentry";
                // The sort column depends on dbLocale, so the order of the loaded rows can change
                // with the database locale.
                final int sortColumnIndex = this.sportConverter.getColumnSortIndex(this.dbLocale);
                final StringBuilder statement = new StringBuilder(80);
                statement.append("SELECT * FROM ").append(sportTableName);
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
            final String idColumnName = ITrainingTableProperties.DB_COLUMNS[ITrainingTableProperties.INDEX_ID];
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
            result = (BodyWeight) get(id, "weightentry", IBodyWeightTableProperties.DB_COLUMNS[IBodyWeightTableProperties.INDEX_ID],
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
            final String colDate = IBodyWeightTableProperties.DB_COLUMNS[IBodyWeightTableProperties.INDEX_DATE];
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
            final String colDate = IBodyWeightTableProperties.DB_COLUMNS[IBodyWeightTableProperties.INDEX_DATE];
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
            statement.append(IBodyWeightTableProperties.DB_COLUMNS[IBodyWeightTableProperties.INDEX_SEC_SERVER_STATUS]);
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
    public void insertBarcode(final BarcodeAssignment barcode) {
        insert(barcode, "barcodeentry", this.barcodeConverter);
    }

    @Override
    public void insertBrands(final Collection<Brand> brands) {
        // The open check runs once for the whole batch. A null collection is a no-op.
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("brandentry"), "Database not open! (089)");
                return;
            }
        }
        if (null != brands) {
            for (final Brand brand : brands) {
                insert(brand, "brandentry", this.brandConverter);
            }
        }
    }

    @Override
    public void insertCategory(final Category category) {
        insert(category, "categoryentry", this.categoryConverter);
    }

    @Override
    public long insertConsumption(final Consumption consumption) {
        final long result = insert(consumption, "daycounterentry", this.consumptionConverter);
        // A negative result leaves the object's ID unchanged, so callers must check the returned
        // value.
        if (result >= 0) {
            consumption.setId(result);
        }
        return result;
    }

    @Override
    public long insertDailyValue(final DailyValue dailyValue) {
        final long result = insert(dailyValue, "dailyvalueentry", this.dailyValueConverter);
        if (result >= 0) {
            dailyValue.setId(result);
        }
        return result;
    }

    @Override
    public long insertDaySummary(final DaySummary daySummary) {
        final long result = insert(daySummary, "statisticsentry", this.daySummaryConverter);
        if (result >= 0) {
            daySummary.setId(result);
        }
        return result;
    }

    @Override
    public long insertEvent(final Event event) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("evententry"), "Database not open! (095)");
                return -1;
            }
        }
        // -1 is returned without inserting when the database cannot be opened. The object's ID is
        // set only on success.
        final long result = insert(event, "evententry", this.eventConverter);
        if (result >= 0) {
            event.setId(result);
        }
        return result;
    }

    @Override
    public void insertFavorite(final Favorite favorite) {
        // The row is inserted before the lock is taken. An empty cache is not extended by one ID;
        // getAllFavorites is called instead. The ID added is the one the object already holds,
        // because the insert result is not applied to it.
        insert(favorite, "favoriteentry", this.favoriteConverter);
        synchronized (this.favoriteFoodsCache) {
            if (this.favoriteFoodsCache.isEmpty()) {
                getAllFavorites();
            } else {
                this.favoriteFoodsCache.add(favorite.getId());
            }
        }
    }

    @Override
    public long insertIngredientData(final IngredientData ingredientData) {
        final long result = insert(ingredientData, "ingredientdata", this.ingredientDataConverter);
        if (result >= 0) {
            ingredientData.setId(result);
        }
        return result;
    }

	@Override
	public long insertJobActivity(final JobActivity jobActivity) {
		final long result = insert(jobActivity, "jobactivityentry",
				jobActivityConverter);
		// A negative result means the insert failed, and the entry's ID is left unchanged.
		if (result >= 0) {
			jobActivity.setId(result);
		}
		return result;
	}

	@Override
	public void insertListFavorite(final Favorite favorite) {
		insert(favorite, "listfavoriteentry", favoriteConverter);
		synchronized (favoriteListsCache) {
			// An empty cache triggers a full read through getAllListsFavorites instead of adding
			// just this ID.
			if (favoriteListsCache.isEmpty()) {
				getAllListsFavorites();
			} else {
				favoriteListsCache.add(favorite.getId());
			}
		}
	}

	@Override
	public void insertPhoneticCode(final String tableName,
			final ContentValues values) {
		insert(values, tableName);
	}

	@Override
	public void insertRecipeData(final RecipeData recipeData,
			final boolean insertIngredientData) {
		insert(recipeData, "recipedata", recipeDataConverter);
		if (insertIngredientData) {
			// Stored ingredients are removed first so the saved set equals getIngredients().
			// Inserting without deleting would pile up duplicates on every save.
			for (final IngredientData existingIngredient : getIngredientDataForRecipe(recipeData
					.getId())) {
				deleteIngredientData(existingIngredient);
			}
			for (final IngredientData ingredientData : recipeData
					.getIngredients()) {
				insertIngredientData(ingredientData);
			}
		}
	}

	@Override
	public void insertSport(final Sport sport) {
		// Sport IDs must be positive and set by the caller. The insert keeps this ID, and the
		// phonetic codes are keyed by it.
		if (sport.getId() <= 0) {
			throw new IllegalStateException("Illegal sport ID "
					+ sport.getId());
		}
		insert(sport, "sportentry", sportConverter);
		generateAndInsertPhoneticCodes(false, sport.getId(), sport.getName(),
				null);
	}

	@Override
	public void insertSportsCategory(final Category sportsCategory) {
		insert(sportsCategory, "sportscategoryentry",
				sportsCategoryConverter);
	}

	@Override
	public void insertSportsFavorite(final Favorite favorite) {
		insert(favorite, "sportsfavoriteentry", favoriteConverter);
		synchronized (favoriteSportsCache) {
			// Same rule as for list favorites: an empty cache leads to a full read instead of a
			// single add.
			if (favoriteSportsCache.isEmpty()) {
				getAllSportsFavorites();
			} else {
				favoriteSportsCache.add(favorite.getId());
			}
		}
	}

	@Override
	public long insertTraining(final Training training) {
		// Google Health trainings go to the encrypted helper and never reach trainingentry.
		// Without that helper the result is -1, and the training's ID is only set on the local
		// path.
		if (SecondaryServerStatus.isGarmeRaEntry(training
				.getSecondaryServerStatus())) {
			if (encryptedGarmeRaDb == null) {
				return -1;
			} else {
				return encryptedGarmeRaDb.insertTraining(training);
			}
		}
		final long result = insert(training, "trainingentry",
				trainingConverter);
		if (result >= 0) {
			training.setId(result);
		}
		return result;
	}

	@Override
	public long insertWeight(final BodyWeight bodyWeight) {
		// At most one weight is kept per date. This check runs before Google Health routing, so
		// duplicates are refused on both paths with -1.
		final BodyWeight existingWeight = getWeightByDate(bodyWeight.getDate());
		if (existingWeight != null) {
			Log.e(Util.cutLogTag("weightentry"), "Duplicate weight entry for date: " + bodyWeight.getDate()
					+ ". ID of conflicting entry: " + existingWeight.getId() + ". Insertion aborted.");
			return -1;
		}
		if (SecondaryServerStatus.isGarmeRaEntry(bodyWeight
				.getSecondaryServerStatus())) {
			if (encryptedGarmeRaDb == null) {
				return -1;
			} else {
				return encryptedGarmeRaDb.insertWeight(bodyWeight);
			}
		}
		// The database is opened on demand. If it is still closed afterwards, -1 is returned and
		// nothing is written.
		if (!isOpen()) {
			open();
			if (!isOpen()) {
				Log.e(Util.cutLogTag("weightentry"), "Database not open! (031)");
				return -1;
			}
		}
		final long result = insert(bodyWeight, "weightentry",
				bodyWeightConverter);
		if (result >= 0) {
			bodyWeight.setId(result);
		}
		return result;
	}

	@Override
	public boolean isOpen() {
		synchronized (SYNC_DB_ACCESS) {
			return (database != null) && database.isOpen();
		}
	}

	@Override
	public boolean isPurchaseInvalid(final String purchaseToken,
			final String itemId) {
		// Without an offline database, no purchase is reported as invalid.
		return ((encryptedOfflineDb != null) && encryptedOfflineDb
				.isPurchaseInvalid(purchaseToken, itemId));
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences prefs,
			final String key) {
		// A null key is treated like a dblocale change. An acronym that AppLocale does not know
		// leaves the previous locale in place.
		if ((key == null) || "dblocale".equals(key)) {
			final AppLocale al = AppLocale.getLocaleForAcronym(prefs.getString(
					"dblocale", IPreferencesDefaults.DEFAULT_DB_LOCALE));
			if (al != null) {
				dbLocale = al;
			}
		}
	}

	@Override
	public void removePreferenceValue(final PreferenceKeys key) {
		if (!isOpen()) {
			open();
			if (!isOpen()) {
				Log.e(Util.cutLogTag("prefsentry"), "Database not open! (111)");
				return;
			}
		}
		Cursor c = null;
		long toDeleteId = -1;
		try {
			// LIKE also matches case variants and treats % and _ as wildcards, so each row is
			// checked again with equals(). Only the first exact match is deleted.
			c = database.query("prefsentry", null,
					IPrefsTableProperties.DB_COLUMNS[IPrefsTableProperties.INDEX_KEY] + " LIKE '"
							+ key.getKey() + "'", null, null, null, null);
			if (c.moveToFirst()) {
				do {
					final DbPreference dbPrefs = (DbPreference) prefsConverter
							.convertCursorToEntry(c, dbLocale);
					if ((dbPrefs != null) && key.getKey().equals(dbPrefs.getKey())) {
						toDeleteId = dbPrefs.getId();
						break;
					}
				} while (c.moveToNext());
			}
		} catch (final SQLException e) {
			Log.e(Util.cutLogTag("prefsentry"), "Cannot get prefs entry with key \"" + key + "\".");
		} finally {
			if ((c != null) && !c.isClosed()) {
				c.close();
			}
		}
		// -1 means no exact match was found, so nothing is deleted.
		if (toDeleteId >= 0) {
			try {
				database.delete("prefsentry", IPrefsTableProperties.DB_COLUMNS[IPrefsTableProperties.INDEX_ID] + "=" + toDeleteId, null);
			} catch (final RuntimeException e) {
				Log.w("CcnfDatabaseHelper", "Exception while deleting a preferences value", e);
			}
		}
	}

	@Override
	public void replaceFoodIdInAllConsumptions(final long oldFoodId,
			final long newFoodId) {
		// Matches are collected and the cursor closed before any update, so no row is rewritten
		// while the cursor over it is open. If the query fails, only the rows read so far get the
		// new food ID.
		final List<Consumption> consumptions = new ArrayList<Consumption>();
		Cursor cursor = null;
		try {
			cursor = database.query("daycounterentry", null,
					IConsumptionTableProperties.DB_COLUMNS[IConsumptionTableProperties.INDEX_FOOD_ID] + " = "
							+ oldFoodId, null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					final Consumption consumption = (Consumption) consumptionConverter
							.convertCursorToEntry(cursor, dbLocale);
					if (consumption != null) {
						consumptions.add(consumption);
					}
				} while (cursor.moveToNext());
			}
		} catch (final SQLException e) {
			Log.e(Util.cutLogTag("daycounterentry"), "Cannot get all consumptions for a food ID.", e);
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}
		for (final Consumption consumption : consumptions) {
			consumption.setFoodId(newFoodId);
			updateConsumption(consumption);
		}
	}

	@Override
	public void setExclusiveTransactionSuccess() {
		// The whole check-open-and-commit runs under the shared lock. The IllegalStateException
		// that SQLiteDatabase throws when no transaction can be marked is logged, not rethrown.
		synchronized (SYNC_DB_ACCESS) {
			if (!isOpen()) {
				open();
				if (!isOpen()) {
					Log.e(Util.cutLogTag("CCNF_DATABASE"), "Database not open! (002)");
					return;
				}
			}
			try {
				database.setTransactionSuccessful();
			} catch (final IllegalStateException e) {
				Log.w("CcnfDatabaseHelper", "Exception while committing a transaction", e);
			}
		}
	}

	@Override
	public int setFoodFlagOfAllConsumptionsForFoodId(final boolean fromFood,
			final long foodId) {
		final List<Consumption> consumptions = new ArrayList<Consumption>();
		Cursor cursor = null;
		try {
			cursor = database.query("daycounterentry", null,
					IConsumptionTableProperties.DB_COLUMNS[IConsumptionTableProperties.INDEX_FOOD_ID] + " = " + foodId,
					null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					final Consumption consumption = (Consumption) consumptionConverter
							.convertCursorToEntry(cursor, dbLocale);
					if (consumption != null) {
						consumptions.add(consumption);
					}
				} while (cursor.moveToNext());
			}
		} catch (final SQLException e) {
			Log.e(Util.cutLogTag("daycounterentry"), "Cannot get all consumptions for a food ID.", e);
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}
		// Only rows whose flag actually changes are written and counted. For example, with 5
		// matches of which 2 already carry the flag, 3 updates run and 3 is returned.
		int count = 0;
		for (final Consumption consumption : consumptions) {
			if (fromFood != consumption.isFromFood()) {
				consumption.setIsFromFood(fromFood);
				updateConsumption(consumption);
				++count;
			}
		}
		return count;
	}

	@Override
	public void setOfflineDbEnabled(final boolean enabled,
			final Context applicationContext, final IAppContext appContext) {
		synchronized (SYNC_DB_ACCESS) {
			// The edition is taken from the first call only and then kept for every later call and
			// for updateFood.
			if (edition == null) {
				edition = ((ICcnfAppContext) appContext).getEdition();
			}
			if (!enabled && (encryptedOfflineDb != null)) {
				encryptedOfflineDb.close();
				encryptedOfflineDb = null;
			}
			if (enabled && (encryptedOfflineDb == null)
					&& (CcnfEdition.FULL.equals(edition) || CcnfEdition.PURINE
							.equals(edition))) {
				encryptedOfflineDb = new CcnfEncryptedOfflineDatabaseHelper(
						applicationContext,
						((ICcnfAppContext) appContext).getPreferences(),
						dbLocale);
				// If opening fails, the helper is dropped, so callers see the offline database as
				// disabled.
				try {
					encryptedOfflineDb.open(applicationContext);
				} catch (final RuntimeException re) {
					encryptedOfflineDb = null;
				}
			}
		}
	}

	@Override
	public void setPreferenceValue(final PreferenceKeys key, final String value) {
		if (!isOpen()) {
			open();
			if (!isOpen()) {
				Log.e(Util.cutLogTag("prefsentry"), "Database not open! (110)");
				return;
			}
		}
		Cursor c = null;
		DbPreference dbPrefs = null;
		try {
			c = database.query("prefsentry", null,
					IPrefsTableProperties.DB_COLUMNS[IPrefsTableProperties.INDEX_KEY] + " LIKE '"
							+ key.getKey() + "'", null, null, null, null);
			if (c.moveToFirst()) {
				do {
					final DbPreference entry = (DbPreference) prefsConverter
							.convertCursorToEntry(c, dbLocale);
					if ((entry != null) && key.getKey().equals(entry.getKey())) {
						dbPrefs = entry;
						break;
					}
				} while (c.moveToNext());
			}
		} catch (final SQLException e) {
			Log.e(Util.cutLogTag("prefsentry"), "Cannot get prefs entry with key \"" + key + "\".");
		} finally {
			if ((c != null) && !c.isClosed()) {
				c.close();
			}
		}
		// With no exact key match a new row is inserted with ID 0. Otherwise the found row is
		// updated by its ID.
		if (dbPrefs == null) {
			dbPrefs = new DbPreference();
			dbPrefs.setId(0);
			dbPrefs.setKey(key.getKey());
			dbPrefs.setValue(value);
			final ContentValues contentValues = prefsConverter
					.convertEntryToContentValues(dbPrefs, true);
			database.insert("prefsentry", null, contentValues);
		} else {
			dbPrefs.setValue(value);
			final ContentValues contentValues = prefsConverter
					.convertEntryToContentValues(dbPrefs, false);
			database.update("prefsentry", contentValues,
					IPrefsTableProperties.DB_COLUMNS[IPrefsTableProperties.INDEX_ID] + "=" + dbPrefs.getId(),
					null);
		}
	}

	@Override
	public int setVirtualFoodFlagOfAllIngredientDataForFoodId(
			final boolean virtualFood, final long foodId) {
		final List<IngredientData> ingredientDataList = new ArrayList<IngredientData>();
		Cursor cursor = null;
		try {
			cursor = database.query("ingredientdata", null,
					IIngredientDataTableProperties.DB_COLUMNS[IIngredientDataTableProperties.INDEX_FOOD_ID] + " = "
							+ foodId, null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					// A row the converter rejects is logged and skipped, so one bad entry does not
					// stop the others from being updated.
					try {
						final IngredientData ingredientData = (IngredientData) ingredientDataConverter
								.convertCursorToEntry(cursor, dbLocale);
						if (ingredientData != null) {
							ingredientDataList.add(ingredientData);
						}
					} catch (final IllegalArgumentException iae) {
						Log.e("CcnfDatabaseHelper", "Error while reading IngredientData entry", iae);
					}
				} while (cursor.moveToNext());
			}
		} catch (final SQLException e) {
			Log.e(Util.cutLogTag("ingredientdata"), "Cannot get all ingredient data for a food ID.", e);
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}
		// Counts only the rows whose flag actually changed, as in
		// setFoodFlagOfAllConsumptionsForFoodId.
		int count = 0;
		for (final IngredientData data : ingredientDataList) {
			if (virtualFood != data.isVirtualFood()) {
				data.setVirtualFood(virtualFood);
				updateIngredientData(data);
				++count;
			}
		}
		return count;
	}

	@Override
	public void updateConsumption(final Consumption consumption) {
		update(consumption, "daycounterentry",
				IConsumptionTableProperties.DB_COLUMNS[IConsumptionTableProperties.INDEX_ID],
				consumptionConverter);
	}

	@Override
	public void updateDailyValue(final DailyValue dailyValue) {
		update(dailyValue, "dailyvalueentry",
				DailyValueTableProperties.INSTANCE.getDB_COLUMNS()[DailyValueTableProperties.INDEX_ID],
				dailyValueConverter);
	}

	@Override
	public void updateEvent(final Event event) {
		// Opens on demand. If the database is still closed, the update is skipped.
		if (!isOpen()) {
			open();
			if (!isOpen()) {
				Log.e(Util.cutLogTag("evententry"), "Database not open! (096)");
				return;
			}
		}
		update(event, "evententry", IEventTableProperties.DB_COLUMNS[IEventTableProperties.INDEX_ID],
				eventConverter);
	}

	@Override
	public void updateFood(final Food food) {
		final long foodId = food.getId();
		if (foodId <= 0) {
			throw new IllegalStateException("Illegal food ID " + foodId);
		}
		// foods of the full and purine editions outside this ID range live in the encrypted offline database
		if ((CcnfEdition.FULL.equals(edition) || CcnfEdition.PURINE
				.equals(edition))
				&& ((foodId <= Food.UPPER_PREDEFINED_FOOD_ID_LIMIT) || (foodId >= Food.UPPER_PRIVATE_FOOD_ID_RANGE))) {
			if (encryptedOfflineDb != null) {
				encryptedOfflineDb.updateFood(food);
			}
		} else {
			// Phonetic codes are deleted in every algorithm's table before the row update and
			// regenerated after it, so search codes follow the new name. The true flag here
			// contrasts with the false passed for sports.
			for (final PhoneticAlgorithm algorithm : PhoneticAlgorithm.values()) {
				deletePhoneticCodes(algorithm.getDatabaseTableNameFoods(),
						foodId);
			}
			update(food, "foodentry",
					IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID], foodConverter);
			generateAndInsertPhoneticCodes(true, foodId, food.getName(), null);
		}
	}

	@Override
	public void updateIngredientData(final IngredientData ingredientData) {
		update(ingredientData, "ingredientdata",
				IIngredientDataTableProperties.DB_COLUMNS[IIngredientDataTableProperties.INDEX_ID],
				ingredientDataConverter);
	}

	@Override
	public void updateJobActivity(final JobActivity jobActivity) {
		update(jobActivity, "jobactivityentry",
				IJobActivityTableProperties.DB_COLUMNS[IJobActivityTableProperties.INDEX_ID],
				jobActivityConverter);
	}

    @Override
    public final void updateLocale(final Context context, final IAppContext appContext) {
        if (appContext == null) return;
        
        // The edition is taken only on the first call with a context; later calls keep it.
        if (edition == null) edition = ((ICcnfAppContext)appContext).getEdition();
        // The locale is re-read on every call and falls back to the default acronym when the
        // preferences give none.
        if ((dbLocale = ((ICcnfAppContext)appContext).getPreferences().getDbLocale(context)) == null)
            dbLocale = AppLocale.getLocaleForAcronym(IPreferencesDefaults.DEFAULT_DB_LOCALE);
        // Only helpers that already exist get the new locale.
        if (encryptedOfflineDb != null) encryptedOfflineDb.setDbLocale(dbLocale);
        if (encryptedGarmeRaDb != null) encryptedGarmeRaDb.setDbLocale(dbLocale);
    }

    @Override
    public void updatePortion(final Portion portion) {
        update(portion, "portionentry", IPortionTableProperties.DB_COLUMNS[IPortionTableProperties.INDEX_ID], portionConverter);
    }
    
    @Override
    public void updateRecipeData(final RecipeData recipeData, final boolean updateIngredients) {
        update(recipeData, "recipedata", IRecipeDataTableProperties.DB_COLUMNS[IRecipeDataTableProperties.INDEX_FOOD_ID], recipeDataConverter);
        // Ingredients are replaced, not merged: all stored ones are deleted, then the current list
        // is inserted. An empty list leaves the recipe with none.
        if (updateIngredients) {
            // Remove all ingredients from recipe in database
            for (final IngredientData ing : getIngredientDataForRecipe(recipeData.getId())) {
                deleteIngredientData(ing);
            }
            // Insert new ingredients into recipe
            for (final IngredientData ing : recipeData.getIngredients()) {
                insertIngredientData(ing);
            }
        }
    }
    
    @Override
    public void updateSport(final Sport sport) {
        // Checked before any deletion, so an invalid ID leaves the existing phonetic codes
        // untouched.
        if (sport.getId() <= 0) throw new IllegalStateException("Illegal sport ID " + sport.getId());
        final long sportId = sport.getId();
        // Delete the old phonetic codes of the sport first
        for (final PhoneticAlgorithm algo : PhoneticAlgorithm.values()) {
            deletePhoneticCodes(algo.getDatabaseTableNameSports(), sportId);
        }
        update(sport, "sportentry", ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_ID], sportConverter);
        // Generate and insert the phonetic codes
        generateAndInsertPhoneticCodes(false, sportId, sport.getName(), null);
    }

    @Override
    public void updateTraining(final Training training) {
        // With no Google Health helper, a Google Health entry is not written anywhere.
        if (SecondaryServerStatus.isGarmeRaEntry(training.getSecondaryServerStatus())) {
            if (encryptedGarmeRaDb != null) encryptedGarmeRaDb.updateTraining(training);
        } else {
            update(training, "trainingentry", ITrainingTableProperties.DB_COLUMNS[ITrainingTableProperties.INDEX_ID], trainingConverter);
        }
    }
    
    @Override
    public void updateWeight(final BodyWeight weight) {
        if (SecondaryServerStatus.isGarmeRaEntry(weight.getSecondaryServerStatus())) {
            if (encryptedGarmeRaDb != null) encryptedGarmeRaDb.updateWeight(weight);
        } else {
            // Only the weight path opens the database on demand; if it still is not open, the
            // update is logged and dropped.
            if (!isOpen()) {
                open();
                if (!isOpen()) {
                    Log.e(Util.cutLogTag("weightentry"), "Database not open! (032)");
                    return;
                }
            }
            update(weight, "weightentry", IBodyWeightTableProperties.DB_COLUMNS[IBodyWeightTableProperties.INDEX_ID], bodyWeightConverter);
        }
    }
    
}
