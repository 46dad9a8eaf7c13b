package org.calnenia.ccnf.common.io.database;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.calnenia.android.common.billing.characters.IdRange;
import org.calnenia.android.common.database.ColumnOffsetCursor;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.io.data.DailyValue;
import org.calnenia.ccnf.common.io.data.DaySummary;
import org.calnenia.ccnf.common.io.data.Event;
import org.calnenia.ccnf.common.io.data.EventTypes;
import org.calnenia.ccnf.common.io.data.Favorite;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodNameComparator;
import org.calnenia.ccnf.common.io.data.IngredientData;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.database.converter.DailyValueConverter;
import org.calnenia.ccnf.common.io.database.converter.EventConverter;
import org.calnenia.ccnf.common.io.database.converter.FavoriteConverter;
import org.calnenia.ccnf.common.io.database.converter.FoodConverter;
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter;
import org.calnenia.ccnf.common.io.database.converter.IngredientDataConverter;
import org.calnenia.ccnf.common.io.database.converter.RecipeDataConverter;
import org.calnenia.ccnf.common.io.database.tableproperties.DailyValueTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IEventTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IFavoriteTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IFoodTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IRecipeDataTableProperties;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

/**
 * favoriteFoodsCache is guarded by its own monitor, separate from SYNC_DB_ACCESS.
 */
public class CcnfDatabaseHelper extends Binder implements ICcnfDatabase,
		SharedPreferences.OnSharedPreferenceChangeListener {
	private SQLiteDatabase database;
	private AppLocale dbLocale;
	private final IDatabaseEntryConverter foodConverter = new FoodConverter();
	private final IDatabaseEntryConverter favoriteConverter = new FavoriteConverter();
	private final IDatabaseEntryConverter recipeDataConverter = new RecipeDataConverter();
	private final IDatabaseEntryConverter ingredientDataConverter = new IngredientDataConverter();
	private final IDatabaseEntryConverter dailyValueConverter = new DailyValueConverter();
	private final IDatabaseEntryConverter eventConverter = new EventConverter();
	private CcnfEncryptedOfflineDatabaseHelper encryptedOfflineDb;

	/**
	 * Just used for synchronization.
	 */
	private static final Object SYNC_DB_ACCESS = new Object();

	/**
	 * Cache for the IDs of favorite foods.
	 */
	private final Set<Long> favoriteFoodsCache = new HashSet<Long>();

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
		final String whereCond = DailyValueTableProperties.INSTANCE.getDB_COLUMNS()[1] + ' ' + ">= " + dayStart + ' '
				+ "AND" + ' ' + DailyValueTableProperties.INSTANCE.getDB_COLUMNS()[1] + ' ' + "<= " + dayEnd;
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
		return (Event) this.get(id, "evententry", IEventTableProperties.DB_COLUMNS[0], this.eventConverter);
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
		whereCond.append(IEventTableProperties.DB_COLUMNS[2]).append(" = ").append(dateInt).append(" AND ")
				.append(IEventTableProperties.DB_COLUMNS[1]).append(" = ").append(eventType.getId());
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
		whereCond.append(IEventTableProperties.DB_COLUMNS[2]).append(" >= ").append(fromDateInt).append(" AND ")
		.append(IEventTableProperties.DB_COLUMNS[2]).append(" <= ").append(toDateInt).append(" AND ")
		.append(IEventTableProperties.DB_COLUMNS[1]).append(" = ").append(eventType.getId());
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
		whereCond.append(IEventTableProperties.DB_COLUMNS[2]).append(" <= ").append(toDateInt).append(" AND ")
				.append(IEventTableProperties.DB_COLUMNS[1]).append(" = ").append(eventType.getId());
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
					.append(IFavoriteTableProperties.DB_COLUMNS[0]).append('=').append("foodentry")
					.append('.').append(IFoodTableProperties.DB_COLUMNS[0]).append(" ORDER BY ")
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
					if (IdRange.contains(idRanges, offsetCursor.getLong(0))) { // 0 is the food ID column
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
						if (favorite.longValue() <= 100000L || favorite.longValue() >= 300001L) {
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
					this.delete(sourceId, "favoriteentry", IFavoriteTableProperties.DB_COLUMNS[0]);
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
					.append(IFavoriteTableProperties.DB_COLUMNS[0]).append('=')
					.append("recipedata").append('.')
					.append(IRecipeDataTableProperties.DB_COLUMNS[0]).append(" ORDER BY ")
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

}
