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
import java.util.Set;
import org.calnenia.android.common.database.DatabaseIdCache;
import org.calnenia.android.common.database.ZipCursor;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.io.data.BarcodeAssignment;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.Category;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.Event;
import org.calnenia.ccnf.common.io.data.EventTypes;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.database.converter.BarcodeConverter;
import org.calnenia.ccnf.common.io.database.converter.BodyWeightConverter;
import org.calnenia.ccnf.common.io.database.converter.CategoryConverter;
import org.calnenia.ccnf.common.io.database.converter.ConsumptionConverter;
import org.calnenia.ccnf.common.io.database.converter.EventConverter;
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter;
import org.calnenia.ccnf.common.io.database.converter.SportConverter;
import org.calnenia.ccnf.common.io.database.converter.SportsCategoryConverter;
import org.calnenia.ccnf.common.io.database.tableproperties.IBarcodeTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IBodyWeightTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.ICategoryTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IConsumptionTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IEventTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.ISportTableProperties;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

/**
 * Serves the ICcnfDatabase reads from the local SQLite tables. When the encrypted helpers are set,
 * it either hands a read to them or merges their results with the local ones.
 */
public class CcnfDatabaseHelper extends Binder implements ICcnfDatabase, SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * The simple API for working with the database.
	 */
	private SQLiteDatabase database;

	//
	// entry converters
	//
	private final IDatabaseEntryConverter categoryConverter = new CategoryConverter();
	private final IDatabaseEntryConverter consumptionConverter = new ConsumptionConverter();
	private final IDatabaseEntryConverter bodyWeightConverter = new BodyWeightConverter();
	private final IDatabaseEntryConverter sportsCategoryConverter = new SportsCategoryConverter();
	private final IDatabaseEntryConverter sportConverter = new SportConverter();
	private final IDatabaseEntryConverter barcodeConverter = new BarcodeConverter();
	private final IDatabaseEntryConverter eventConverter = new EventConverter();

	private AppLocale dbLocale;

	/**
	 * When set, category and sports category reads go only to this helper, and barcodes for a food
	 * are merged from both sources.
	 */
	private CcnfEncryptedOfflineDatabaseHelper encryptedOfflineDb;
	/**
	 * When set, body weights from this helper are merged with the local weight table by the weight
	 * getters.
	 */
	private CcnfEncryptedGarmeRaDatabaseHelper encryptedGarmeRaDb;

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
		query.append(ISportTableProperties.DB_COLUMNS[0]);
		query.append(" > ");
		// only IDs above this value belong to user defined sports
		query.append(100000L);
		if (filterNoHsl) {
			query.append(" AND ");
			// With filterNoHsl set, only rows whose eighth column is 0 are kept.
			query.append(ISportTableProperties.DB_COLUMNS[7]);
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
				return new ZipCursor(cursors, list -> _lambda$getAllWeightsAsCursor$12(list));
			} else {
				return fitWeights;
			}
		} else {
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
			query.append(IBarcodeTableProperties.DB_COLUMNS[1]).append(" = ").append(foodId);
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
		final List<BarcodeAssignment> barcodeAssignemngs = new ArrayList<>();
		if (!isOpen()) {
			open();
			if (!isOpen()) {
				Log.e(Util.cutLogTag("barcodeentry"), "Database not open! (018y)");
				return barcodeAssignemngs;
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
				sbQuery.append(IBarcodeTableProperties.DB_COLUMNS[2]);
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
						final BarcodeAssignment barcodeAssignemng = (BarcodeAssignment) this.barcodeConverter.convertCursorToEntry(cursor, this.dbLocale);
						if (barcodeAssignemng != null) {
							barcodeAssignemngs.add(barcodeAssignemng);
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
		return barcodeAssignemngs;
	}

	@Override
	public Category getCategory(final long id) {
		// When the encrypted helper is set, the local category table is never read.
		if (this.encryptedOfflineDb != null) {
			return this.encryptedOfflineDb.getCategory(id);
		}
		return (Category) get(id, "categoryentry", ICategoryTableProperties.DB_COLUMNS[0], this.categoryConverter);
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
			cursor = this.database.query("categoryentry", ICategoryTableProperties.DB_COLUMNS, ICategoryTableProperties.DB_COLUMNS[1] + "=" + parentId,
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
			cursor = this.database.query("sportscategoryentry", ICategoryTableProperties.DB_COLUMNS, ICategoryTableProperties.DB_COLUMNS[1] + "=" + parentId,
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
		query.append(IEventTableProperties.DB_COLUMNS[2]).append(" > ");
		query.append(dateNumber);
		query.append(" AND ");
		query.append(IEventTableProperties.DB_COLUMNS[1]);
		query.append(" = ");
		query.append(eventType.getId());
		try {
			cursor = this.database.query("evententry", null, query.toString(), null, null, null, IEventTableProperties.DB_COLUMNS[2] + " DESC");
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
		query.append(IEventTableProperties.DB_COLUMNS[2]).append(" < ");
		query.append(dateNumber);
		query.append(" AND ");
		query.append(IEventTableProperties.DB_COLUMNS[1]);
		query.append(" = ");
		query.append(eventType.getId());
		try {
			// Descending order makes the first row the latest event of this type strictly before
			// the date.
			cursor = this.database.query("evententry", null, query.toString(), null, null, null, IEventTableProperties.DB_COLUMNS[2] + " DESC");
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
			cursor = this.database.query("weightentry", null, IBodyWeightTableProperties.DB_COLUMNS[3] + ">" + dateNumber, null, null, null,
					IBodyWeightTableProperties.DB_COLUMNS[3] + " ASC");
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
			cursor = this.database.query("weightentry", null, IBodyWeightTableProperties.DB_COLUMNS[3] + "<" + dateNumber, null, null, null,
					IBodyWeightTableProperties.DB_COLUMNS[3] + " DESC");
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
		final Consumption ret = (Consumption) get(id, "daycounterentry", IConsumptionTableProperties.DB_COLUMNS[0], this.consumptionConverter);
		if (ret != null && ret.isFromFood()) {
			final long id2 = ret.getFoodId();
			Food food = foodCache == null ? null : foodCache.get(id2);
			if (food == null) {
				food = this.getFood(id2);
				if (food != null && foodCache != null) {
					foodCache.add(food);
				}
			}
			ret.setFood(food);
		}
		return ret;
	}

}
