package org.calnenia.ccnf.common.io.database;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.calnenia.android.common.context.IAppContext;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.Category;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.DailyValue;
import org.calnenia.ccnf.common.io.data.DbPreference;
import org.calnenia.ccnf.common.io.data.Event;
import org.calnenia.ccnf.common.io.data.Favorite;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.IngredientData;
import org.calnenia.ccnf.common.io.data.JobActivity;
import org.calnenia.ccnf.common.io.data.PhoneticAlgorithm;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.data.Training;
import org.calnenia.ccnf.common.io.database.converter.BodyWeightConverter;
import org.calnenia.ccnf.common.io.database.converter.ConsumptionConverter;
import org.calnenia.ccnf.common.io.database.converter.DailyValueConverter;
import org.calnenia.ccnf.common.io.database.converter.EventConverter;
import org.calnenia.ccnf.common.io.database.converter.FavoriteConverter;
import org.calnenia.ccnf.common.io.database.converter.FoodConverter;
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter;
import org.calnenia.ccnf.common.io.database.converter.IngredientDataConverter;
import org.calnenia.ccnf.common.io.database.converter.JobActivityConverter;
import org.calnenia.ccnf.common.io.database.converter.PrefsConverter;
import org.calnenia.ccnf.common.io.database.converter.RecipeDataConverter;
import org.calnenia.ccnf.common.io.database.converter.SportConverter;
import org.calnenia.ccnf.common.io.database.converter.SportsCategoryConverter;
import org.calnenia.ccnf.common.io.database.converter.TrainingConverter;
import org.calnenia.ccnf.common.io.database.tableproperties.DailyValueTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IConsumptionTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IEventTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IFoodTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IIngredientDataTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IJobActivityTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IPrefsTableProperties;
import org.calnenia.ccnf.common.io.prefs.AppLocale;
import org.calnenia.ccnf.common.io.prefs.IPreferencesDefaults;

/**
 * Database access for the app. Google Health entries and edition-specific foods are routed to
 * encrypted helper databases, and the food locale follows the dblocale preference.
 */
public class CcnfDatabaseHelper extends Binder implements ICcnfDatabase,
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Static, so every instance shares this lock for open checks and transaction calls.
	 */
	private final static Object SYNC_DB_ACCESS = new Object();

	private SQLiteDatabase database;
	private AppLocale dbLocale;
	/**
	 * The favorite caches are guarded by locking the set itself, not SYNC_DB_ACCESS.
	 */
	private final Set<Long> favoriteSportsCache = new HashSet<Long>();
	private final Set<Long> favoriteListsCache = new HashSet<Long>();

	private final IDatabaseEntryConverter consumptionConverter = new ConsumptionConverter();
	private final IDatabaseEntryConverter favoriteConverter = new FavoriteConverter();
	private final IDatabaseEntryConverter foodConverter = new FoodConverter();
	private final IDatabaseEntryConverter bodyWeightConverter = new BodyWeightConverter();
	private final IDatabaseEntryConverter recipeDataConverter = new RecipeDataConverter();
	private final IDatabaseEntryConverter ingredientDataConverter = new IngredientDataConverter();
	private final IDatabaseEntryConverter sportsCategoryConverter = new SportsCategoryConverter();
	private final IDatabaseEntryConverter sportConverter = new SportConverter();
	private final IDatabaseEntryConverter trainingConverter = new TrainingConverter();
	private final IDatabaseEntryConverter jobActivityConverter = new JobActivityConverter();
	private final IDatabaseEntryConverter dailyValueConverter = new DailyValueConverter();
	private final IDatabaseEntryConverter eventConverter = new EventConverter();
	private final IDatabaseEntryConverter prefsConverter = new PrefsConverter();

	private CcnfEdition edition;

	private CcnfEncryptedOfflineDatabaseHelper encryptedOfflineDb;

	private CcnfEncryptedGarmeRaDatabaseHelper encryptedGarmeRaDb;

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
					IPrefsTableProperties.DB_COLUMNS[1] + " LIKE '"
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
				database.delete("prefsentry", IPrefsTableProperties.DB_COLUMNS[0] + "=" + toDeleteId, null);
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
					IConsumptionTableProperties.DB_COLUMNS[2] + " = "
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
					IConsumptionTableProperties.DB_COLUMNS[2] + " = " + foodId,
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
					IPrefsTableProperties.DB_COLUMNS[1] + " LIKE '"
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
					IPrefsTableProperties.DB_COLUMNS[0] + "=" + dbPrefs.getId(),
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
					IIngredientDataTableProperties.DB_COLUMNS[2] + " = "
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
				IConsumptionTableProperties.DB_COLUMNS[0],
				consumptionConverter);
	}

	@Override
	public void updateDailyValue(final DailyValue dailyValue) {
		update(dailyValue, "dailyvalueentry",
				DailyValueTableProperties.INSTANCE.getDB_COLUMNS()[0],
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
		update(event, "evententry", IEventTableProperties.DB_COLUMNS[0],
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
				&& ((foodId <= 100000) || (foodId >= 300001))) {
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
					IFoodTableProperties.DB_COLUMNS[0], foodConverter);
			generateAndInsertPhoneticCodes(true, foodId, food.getName(), null);
		}
	}

	@Override
	public void updateIngredientData(final IngredientData ingredientData) {
		update(ingredientData, "ingredientdata",
				IIngredientDataTableProperties.DB_COLUMNS[0],
				ingredientDataConverter);
	}

	@Override
	public void updateJobActivity(final JobActivity jobActivity) {
		update(jobActivity, "jobactivityentry",
				IJobActivityTableProperties.DB_COLUMNS[0],
				jobActivityConverter);
	}

}
