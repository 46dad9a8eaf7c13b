package org.calnenia.ccnf.common.io.database;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.util.Log;
import org.calnenia.android.common.database.DatabaseIdCache;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.Event;
import org.calnenia.ccnf.common.io.data.EventTypes;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.database.converter.BodyWeightConverter;
import org.calnenia.ccnf.common.io.database.converter.ConsumptionConverter;
import org.calnenia.ccnf.common.io.database.converter.EventConverter;
import org.calnenia.ccnf.common.io.database.converter.FoodConverter;
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter;
import org.calnenia.ccnf.common.io.database.tableproperties.IBodyWeightTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IConsumptionTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IEventTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IFoodTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IRecipeDataTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.ISportTableProperties;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

/**
 * Serves entry queries from the local SQLite database. For weight and food counts it also merges
 * results from the encrypted offline and Google Health helpers when they are set. Each method
 * opens the database on demand. If it still is not open, the method logs and returns a neutral
 * value: null, -1 or 0.
 */
public class CcnfDatabaseHelper extends Binder
		implements ICcnfDatabase, SharedPreferences.OnSharedPreferenceChangeListener {
	private SQLiteDatabase database;
	private AppLocale dbLocale;

	private final IDatabaseEntryConverter consumptionConverter = new ConsumptionConverter();
	private final IDatabaseEntryConverter foodConverter = new FoodConverter();
	private final IDatabaseEntryConverter bodyWeightConverter = new BodyWeightConverter();
	private final IDatabaseEntryConverter eventConverter = new EventConverter();

	private CcnfEncryptedOfflineDatabaseHelper encryptedOfflineDb;
	private CcnfEncryptedGarmeRaDatabaseHelper encryptedGarmeRaDb;

	@Override
	public Event getLatestEvent(final EventTypes eventType) {
		final boolean databaseOpen = isOpen();
		if (!databaseOpen) {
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
					IEventTableProperties.DB_COLUMNS[1] + "=" + eventType.getId(),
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
		final boolean databaseOpen = isOpen();
		if (!databaseOpen) {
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
					IConsumptionTableProperties.DB_COLUMNS[2] + "=" + foodId,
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
					"SELECT max(" + IFoodTableProperties.DB_COLUMNS[0] + ")" +
							" FROM foodentry" +
							" WHERE " + IFoodTableProperties.DB_COLUMNS[0] +
							" < 300001", new String[]{});
			if (cursor.moveToFirst()) {
				// max() yields NULL over no matching rows. Any value read that does not push m
				// above 100000 keeps the floor of 100001.
				final long m = 1 + cursor.getLong(0);
				if (m > 100000) {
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
					"SELECT max(" + IRecipeDataTableProperties.DB_COLUMNS[0] + ")" +
							" FROM recipedata" +
							" WHERE " + IRecipeDataTableProperties.DB_COLUMNS[0] +
							" < 300001", new String[]{});
			if (recipeCursor.moveToFirst()) {
				final long m = 1 + recipeCursor.getLong(0);
				if (m > 100000) {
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
			cursor = database.rawQuery("select max(" + ISportTableProperties.DB_COLUMNS[0] + ") from sportentry", new String[]{});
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
					.append(IFoodTableProperties.DB_COLUMNS[0])
					.append(" > ")
					.append(100000L)
					.append(" ) AND ( ")
					.append(IFoodTableProperties.DB_COLUMNS[0])
					.append(" < ")
					.append(300001L)
					.append(" )");
		} else if (categoryId == -4) {
			whereClause
					.append("( ")
					.append(IFoodTableProperties.DB_COLUMNS[0])
					.append(" > ")
					.append(100000L)
					.append(" AND ")
					.append(IFoodTableProperties.DB_COLUMNS[0])
					.append(" < ")
					.append(300001L)
					.append(" )");
		} else {
			// A food matches when either category column holds the ID.
			whereClause
					.append("( ")
					.append(IFoodTableProperties.DB_COLUMNS[1])
					.append(" = ")
					.append(categoryId)
					.append(" OR ")
					.append(IFoodTableProperties.DB_COLUMNS[36])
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
					.append(IFoodTableProperties.DB_COLUMNS[40])
					.append(" = 0 )");
		}
		try {
			cursor = database.query(
					"foodentry", new String[]{IFoodTableProperties.DB_COLUMNS[0]},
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
				.append(IFoodTableProperties.DB_COLUMNS[0])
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
				.append(IFoodTableProperties.DB_COLUMNS[71])
				.append(" LIKE '");
		for (int i = 0; i < searchWords.length; i++) {
			if (i > 0) {
				whereClause
						.append(" OR ")
						.append(IFoodTableProperties.DB_COLUMNS[71])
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
					.append(IFoodTableProperties.DB_COLUMNS[40])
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
		final boolean dbWasOpen = isOpen();
		if (!dbWasOpen) {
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
					IEventTableProperties.DB_COLUMNS[1] + "=" + eventType.getId(),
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
}
