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
                DailyValueTableProperties.INSTANCE.getDB_COLUMNS()[0], dailyValueConverter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JobActivity getJobActivity(long jobActivityId) {
        return (JobActivity) get(jobActivityId, "jobactivityentry",
                IJobActivityTableProperties.DB_COLUMNS[0], jobActivityConverter);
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
                || ((id > 100000) && (id < 300001))) {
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
                || ((foodId > 100000) && (foodId < 300001))) {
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
                    .append(ISportTableProperties.DB_COLUMNS[1]).append(" = ").append(category)
                    .append(" OR ")
                    .append(ISportTableProperties.DB_COLUMNS[10]).append(" = ").append(category)
                    .append(" OR ")
                    .append(ISportTableProperties.DB_COLUMNS[11]).append(" = ").append(category)
                    .append(" OR ")
                    .append(ISportTableProperties.DB_COLUMNS[12]).append(" = ").append(category)
                    .append(" )");
            // Hidden sports are those whose column 7 is non-zero, and they are left out only when
            // asked.
            if (excludeHidden) {
                sb.append(" AND ")
                .append(ISportTableProperties.DB_COLUMNS[7]).append(" = 0");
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
    
}
