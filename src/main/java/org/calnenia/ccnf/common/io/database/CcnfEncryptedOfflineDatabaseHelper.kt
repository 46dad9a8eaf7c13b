/*
 * Opens an encrypted SQLCipher database file and serves reads, searches and writes for foods,
 * portions, categories, sports, barcodes, brands and invalidated purchases. Public methods check
 * isOpen first and call the private open() if needed. That open() uses dbFile, which only
 * open(Context) assigns, so open(Context) must run before any other access. Each successful open
 * copies the on-disk food table into an attached in-memory schema named inmem. Most food reads go
 * to inmem.foodentry, and food writes go to both copies. Per-table converters turn cursor rows
 * into data objects and back, and batch ID lookups share one temporary ID table behind a second
 * lock.
 */
package org.calnenia.ccnf.common.io.database

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.util.Base64
import android.util.Log
import textutil.AccentRemover
import app.counting.IdRangeRegistry
import java.io.File
import java.nio.charset.Charset
import java.util.StringTokenizer
import java.util.TreeSet
import net.zetetic.database.sqlcipher.SQLiteDatabase
import org.calnenia.android.common.billing.characters.IdRange
import org.calnenia.android.common.database.ColumnOffsetCursor
import org.calnenia.android.common.database.DatabaseIdCache
import org.calnenia.android.common.database.IIdProvider
import org.calnenia.android.common.util.LocaleUtil
import org.calnenia.android.common.util.Util
import org.calnenia.ccnf.common.io.data.BarcodeAssignment
import org.calnenia.ccnf.common.io.data.Brand
import org.calnenia.ccnf.common.io.data.Category
import org.calnenia.ccnf.common.io.data.Food
import org.calnenia.ccnf.common.io.data.FoodReplacement
import org.calnenia.ccnf.common.io.data.PhoneticAlgorithm
import org.calnenia.ccnf.common.io.data.PhoneticCode
import org.calnenia.ccnf.common.io.data.Portion
import org.calnenia.ccnf.common.io.data.Sport
import org.calnenia.ccnf.common.io.database.converter.BarcodeConverter
import org.calnenia.ccnf.common.io.database.converter.BrandConverter
import org.calnenia.ccnf.common.io.database.converter.CategoryConverter
import org.calnenia.ccnf.common.io.database.converter.FoodConverter
import org.calnenia.ccnf.common.io.database.converter.FoodReplacementConverter
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter
import org.calnenia.ccnf.common.io.database.converter.PhoneticCodeConverter
import org.calnenia.ccnf.common.io.database.converter.PortionConverter
import org.calnenia.ccnf.common.io.database.converter.SportConverter
import org.calnenia.ccnf.common.io.database.converter.SportsCategoryConverter
import org.calnenia.ccnf.common.io.database.tableproperties.FoodReplacementTableProperties
import org.calnenia.ccnf.common.io.database.tableproperties.IBarcodeTableProperties
import org.calnenia.ccnf.common.io.database.tableproperties.IBrandTableProperties
import org.calnenia.ccnf.common.io.database.tableproperties.ICategoryTableProperties
import org.calnenia.ccnf.common.io.database.tableproperties.IFoodTableProperties
import org.calnenia.ccnf.common.io.database.tableproperties.IPhoneticCodeTablesProperties
import org.calnenia.ccnf.common.io.database.tableproperties.IPortionTableProperties
import org.calnenia.ccnf.common.io.database.tableproperties.ISportTableProperties
import org.calnenia.ccnf.common.io.database.tableproperties.InvalidOfflineLicenseTableProperties
import org.calnenia.ccnf.common.io.database.util.IdHitCounter
import org.calnenia.ccnf.common.io.database.util.PermutationUtil
import org.calnenia.ccnf.common.io.prefs.AppLocale
import org.calnenia.googleplaybilling.prefs.LicensePreferences
import app.util.ExternalStorageHelper

/**
 * Database helper class to handle the encrypted offline SQLCipher database.
 */
class CcnfEncryptedOfflineDatabaseHelper {
    /**
     * Kept only so isPurchaseInvalid can read the stored invalid license tokens from prefs.
     */
    private val context: Context
    /**
     * Source of the invalid license tokens that isPurchaseInvalid checks before it queries the
     * database.
     */
    private val prefs: LicensePreferences

    /**
     * Passed to every converter on each read. It picks the locale-specific sort column and
     * no-accent column, so a change affects every later query without reopening.
     */
    var dbLocale: AppLocale

    /**
     * Assigned only by open(Context) through getDatabaseFile. The private open() reads it, so
     * calling any accessor before open(Context) touches an uninitialized lateinit property.
     */
    private lateinit var dbFile: File
    /**
     * Stays null until a file has been opened, and close() sets it back to null. The isOpen checks
     * and many `database?.` calls depend on this.
     */
    private var database: SQLiteDatabase? = null

    /**
     * Each converter maps one table's rows to entries and back, and supplies that table's sort
     * column index and sort order for the current locale.
     */
    private val categoryConverter = CategoryConverter()
    private val foodConverter = FoodConverter()
    private val portionConverter = PortionConverter()
    private val phoneticCodeConverter = PhoneticCodeConverter()
    private val foodReplacementConverter = FoodReplacementConverter()
    private val sportsCategoryConverter = SportsCategoryConverter()
    private val sportConverter = SportConverter()
    private val barcodeConverter = BarcodeConverter()
    private val brandConverter = BrandConverter()

    /**
     * Loads the SQLCipher native libraries up front, before any open call needs them.
     */
    constructor(context: Context, prefs: LicensePreferences, dbLocale: AppLocale) {
        this.context = context
        this.prefs = prefs
        this.dbLocale = dbLocale
        net.sqlcipher.database.SQLiteDatabase.loadLibs(context)
    }

    /**
     * Resolves the file location again only when no open database exists. An already open database
     * is kept as it is, whatever context is passed.
     */
    fun open(context: Context) {
        synchronized(SYNC_DB_ACCESS) {
            if (database?.isOpen != true) {
                // Picks the external file, then the internal file, then a fallback path; see
                // getDatabaseFile.
                dbFile = getDatabaseFile(context)
                open()
            }
        }
    }

    /**
     * Holds SYNC_DB_ACCESS for the whole open so that two threads cannot open the file or build
     * the in-memory copy at the same time.
     */
    private fun open() {
        synchronized(SYNC_DB_ACCESS) {
            // A missing file is only logged. database then stays null, so callers see isOpen as
            // false and return their empty or default result.
            if (dbFile.exists()) {
                Log.i(TAG, "Opening encrypted offline DB file \"${dbFile.absolutePath}\"...")
                try {
                    // The password comes from mixChannels applied to the two companion constants.
                    // The two trailing nulls leave the library's default cursor factory and hook.
                    database = SQLiteDatabase.openOrCreateDatabase(dbFile, mixChannels(INPUT_CHANNEL, OUTPUT_CHANNEL), null, null)
                } catch (ex: RuntimeException) {
                    Log.e(TAG, "Exception while opening the encrypted DB.", ex)
                    // Rethrown after logging, so the caller sees the failure and database keeps
                    // its previous value.
                    throw ex
                }
                // Runs on every successful open, because the attached in-memory schema does not
                // outlive the connection that close() discards.
                initAndFillInMemoryDb()
            } else {
                Log.e(TAG, "Encrypted DB file does not exists! ${dbFile.absolutePath}")
            }
        }
    }

    /**
     * Attaches an in-memory database and copies the food table into it.
     */
    private fun initAndFillInMemoryDb() {
        // Each of the three steps has its own try block, so a failure is logged and the next step
        // is still tried. If the attach fails, the later steps fail too, and every read of
        // inmem.foodentry then logs an error and returns nothing.
        try {
            database!!.execSQL("ATTACH DATABASE ':memory:' as inmem;")
        } catch (ex: SQLException) {
            Log.e(Util.cutLogTag("CCNF_DATABASE"), "Unable to attach in-memory database", ex)
        }
        // Builds the in-memory schema from the on-disk CREATE statement by rewriting its prefix.
        // This works only while IFoodTableProperties.CREATE_TABLE contains exactly "CREATE TABLE
        // foodentry (".
        val createSql = IFoodTableProperties.CREATE_TABLE.replace("CREATE TABLE foodentry (", "CREATE TABLE inmem.foodentry (")
        try {
            database!!.execSQL(createSql)
        } catch (ex: SQLException) {
            Log.e(Util.cutLogTag("CCNF_DATABASE"), "Unable to execute create database SQL command for table: inmem.foodentry", ex)
        }
        try {
            // SELECT * copies columns by position. This is correct because both tables come from
            // the same CREATE statement and so have the same column order.
            database!!.execSQL("INSERT INTO inmem.foodentry SELECT * FROM foodentry;")
        } catch (ex: SQLException) {
            Log.e(Util.cutLogTag("CCNF_DATABASE"), "Unable to copy food table into memory: inmem.foodentry", ex)
        }
    }

    /**
     * Returns false instead of throwing, so fillTempDbTable can skip the inserts when the table
     * could not be made.
     */
    private fun createTempDbTable(): Boolean {
        val tag = Util.cutLogTag(TEMP_ID_TABLE_NAME)
        var result = true
        try {
            // The single INTEGER PRIMARY KEY column means each ID can be stored once. The joins in
            // getFoods and getSports key on this column.
            val sql = ("CREATE TEMP TABLE $TEMP_ID_TABLE_NAME ( $TEMP_ID_TABLE_ID_COLUMN_NAME INTEGER PRIMARY KEY );")
            database?.execSQL(sql)
        } catch (ex: RuntimeException) {
            Log.e(tag, "Cannot create temporary table.", ex)
            result = false
        }
        return result
    }

    /**
     * IF EXISTS makes the first call succeed when no temp table exists yet. The result is false
     * only when the statement itself throws.
     */
    private fun dropTempDbTable(): Boolean {
        val tag = Util.cutLogTag(TEMP_ID_TABLE_NAME)
        var result = true
        try {
            val sql = "DROP TABLE IF EXISTS $TEMP_ID_TABLE_NAME;"
            database?.execSQL(sql)
        } catch (ex: RuntimeException) {
            Log.e(tag, "Cannot drop temporary table.", ex)
            result = false
        }
        return result
    }

    /**
     * Replaces the temp table's contents with exactly the given IDs, so rows left from an earlier
     * batch never join in. A null database or an empty collection leaves the table untouched.
     */
    private fun fillTempDbTable(ids: Collection<Long>) {
        if ((this.database != null) && (ids.isNotEmpty())) {
            val tag = Util.cutLogTag(TEMP_ID_TABLE_NAME)
            // Drop runs before create so the table always starts empty. Both must succeed before
            // any row is inserted.
            if (dropTempDbTable() && createTempDbTable()) {
                database?.beginTransaction()
                try {
                    // The literal "id" must match TEMP_ID_TABLE_ID_COLUMN_NAME. Otherwise no
                    // insert would put a value in the key column.
                    val valuesList = ids.map { id -> ContentValues().also { it.put("id", id) } }
                    for (values in valuesList) {
                        database?.insert(TEMP_ID_TABLE_NAME, null, values)
                    }
                    // Marked successful only when every insert ran without throwing. An exception
                    // skips this line, endTransaction rolls everything back, and the later join
                    // finds no rows.
                    database?.setTransactionSuccessful()
                } catch (ex: RuntimeException) {
                    Log.e(tag, "Error while inserting an ID into the temporary table.", ex)
                } finally {
                    // Ends the transaction on every path, so the connection is never left inside
                    // an open transaction.
                    database?.endTransaction()
                }
            }
        }
    }

    /**
     * Used only by the fuzzy searches. It removes the characters that the LIKE pattern helpers
     * turn into wildcards or escape, so "o'brien*" becomes "obrien".
     */
    private fun removeSearchStringCharacters(searchText: String): String =
        searchText.replace("*", "").replace("?", "").replace("'", "")

    /**
     * Can be called more than once. After a close, the next accessor call reopens the file through
     * open() with the last dbFile and rebuilds the in-memory food copy.
     */
    fun close() {
        synchronized(SYNC_DB_ACCESS) {
            if (database != null) {
                if (database!!.isOpen) {
                    database!!.close()
                }
                database = null
            }
        }
    }

    /**
     * Internal get [Food] method which calls itself recursively when the requested food was not found but its ID
     * is found in the food replacement table.
     */
    private fun getFoodInternal(id: Long, recursionLevel: Int): Food? {
        // Reads the in-memory copy. A food inserted or updated through this helper is present
        // there too, because insertFood and updateFood write both tables.
        val tableName = "inmem.foodentry"
        val columnName = IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID]
        val entry = get(id, tableName, columnName, foodConverter) as Food?
        return if (entry != null) {
            entry
        } else {
            // getFood starts at level 1, so replacement lookups happen on levels 1 to 5 and at
            // most five hops are followed. Example: if 10 is replaced by 20 and 20 exists,
            // getFoodInternal(10, 1) misses, finds 20, and getFoodInternal(20, 2) returns food 20.
            // A replacement cycle stops after five hops and returns null.
            val newId = if (recursionLevel < 6) getFoodReplacementId(id) else null
            if (newId != null) {
                getFoodInternal(newId, recursionLevel + 1)
            } else {
                null
            }
        }
    }

    /**
     * Gets the override for the food ID of the given ID from the food replacement table.
     *
     * @return The ID of the override of the given food or null if no replacement exists.
     */
    private fun getFoodReplacementId(id: Long): Long? {
        // Replacements are read from the on-disk table; no in-memory copy of it exists.
        val tableName = "foodreplacement"
        val columnNames = FoodReplacementTableProperties.DB_COLUMNS
        var newId: Long? = null
        var c: Cursor? = null
        try {
            val selection = "${columnNames[FoodReplacementTableProperties.INDEX_FROM_FOOD_ID]} = $id"
            c = database?.query(tableName, null, selection, null, null, null, null)
            // Only the first matching row is used. If one source ID has several replacement rows,
            // the one SQLite returns first wins.
            if (c != null && c.moveToFirst()) {
                val entry = foodReplacementConverter.convertCursorToEntry(c, dbLocale) as FoodReplacement
                newId = entry.toId
            }
        } catch (ex: RuntimeException) {
            val logTag = Util.cutLogTag(tableName)
            // Any query error counts as "no replacement", so getFoodInternal returns null instead
            // of throwing.
            Log.e(logTag, "Cannot get food replacement for food ID $id.")
        } finally {
            if (c != null && !c.isClosed) {
                c.close()
            }
        }
        return newId
    }

    /**
     * Shared single-row lookup by ID column. It reopens a closed database, returns the first
     * converted row, and returns null when there is no match, the database cannot be opened, or
     * the query throws.
     */
    private fun get(id: Long, fullTableName: String, idColumnName: String, converter: IDatabaseEntryConverter): IIdProvider? {
        if (!isOpen) {
            open()
            if (!isOpen) {
                Log.e(Util.cutLogTag(fullTableName), "Database not open! (117b)")
                return null
            }
        }
        var entry: IIdProvider? = null
        var c: Cursor? = null
        try {
            // The ID is a Long written straight into the selection, so no argument binding is
            // needed.
            c = database?.query(fullTableName, null, "$idColumnName=$id", null, null, null, null)
            if (c != null && c.moveToFirst()) {
                entry = converter.convertCursorToEntry(c, dbLocale)
            }
        } catch (ex: RuntimeException) {
            Log.e(Util.cutLogTag(fullTableName), "Cannot get entry with ID $id.")
        } finally {
            if (c != null && !c.isClosed) {
                c.close()
            }
        }
        return entry
    }

    /**
     * Shared full-table read, sorted by the converter's locale-specific sort column and sort
     * order. Rows that the converter turns into null are dropped. A database that cannot be
     * opened, or a query error, gives an empty or partial list.
     */
    private fun getAll(fullTableName: String, dbColumns: Array<String>, converter: IDatabaseEntryConverter): List<IIdProvider> {
        val result = ArrayList<IIdProvider>()
        if (!isOpen) {
            open()
            if (!isOpen) {
                Log.e(Util.cutLogTag(fullTableName), "Database not open! (121a)")
                return result
            }
        }
        var c: Cursor? = null
        try {
            if (database != null) {
                val sortIdx = converter.getColumnSortIndex(dbLocale)
                // The ORDER BY text is the column name at the converter's sort index, followed by
                // a space and the converter's sortOrder.
                val order = (dbColumns[sortIdx] + " " + converter.sortOrder)
                c = database!!.query(fullTableName, null, null, null, null, null, order)
            }
            if (c != null && c.moveToFirst()) {
                do {
                    val entry = converter.convertCursorToEntry(c, dbLocale)
                    if (entry != null) {
                        result.add(entry)
                    }
                } while (c.moveToNext())
            }
        } catch (ex: RuntimeException) {
            Log.e(Util.cutLogTag(fullTableName), "Cannot get all entries.", ex)
        } finally {
            if (c != null && !c.isClosed) {
                c.close()
            }
        }
        return result
    }

    /**
     * Checks if an food entry for a food ID exists in the database or an override exists.
     *
     * @param id ID of the food to check for existence in the database.
     * @return If the food with the given ID exists or an override exists.
     */
    fun existsFood(id: Long): Boolean {
        // Goes through getFood, so it opens the database if needed and also returns true for an ID
        // whose row is missing but whose replacement chain leads to an existing food.
        val entry = getFood(id)
        return entry != null
    }

    /**
     * True only when one barcode row holds both this EAN and this food ID. The same EAN under
     * another food does not count.
     */
    fun existsBarcode(entry: BarcodeAssignment): Boolean {
        if (!isOpen) {
            open()
            if (!isOpen) {
                Log.e(Util.cutLogTag("barcodeentry"), "Database not open! (087b)")
                return false
            }
        }
        var exists = false
        val tableName = "barcodeentry"
        val columnNames = IBarcodeTableProperties.DB_COLUMNS
        var c: Cursor? = null
        try {
            val selection = "${columnNames[IBarcodeTableProperties.INDEX_EAN]} = ? AND ${columnNames[IBarcodeTableProperties.INDEX_FOOD_ID]} = ?"
            // Both values are bound as selection arguments; the food ID is passed in its string
            // form.
            val selectionArgs = arrayOf(entry.ean, "${entry.foodId}")
            c = database?.query(tableName, null, selection, selectionArgs, null, null, null)
            // One row is enough; the cursor is never read further.
            exists = c != null && c.moveToFirst()
        } catch (ex: RuntimeException) {
            Log.e(Util.cutLogTag(tableName), "Cannot get entry with EAN ${entry.ean} and food ID ${entry.foodId}.")
        } finally {
            if (c != null && !c.isClosed) {
                c.close()
            }
        }
        return exists
    }

    /**
     * Gets a single food entry from the database for a given food ID.
     *
     * @param id [Food.getId]
     * @return The [Food] found in the database or null if not found.
     */
    fun getFood(id: Long): Food? {
        if (!isOpen) {
            open()
            if (!isOpen) {
                Log.e(Util.cutLogTag("foodentry"), "Database not open! (001b)")
                return null
            }
        }
        // Level 1 is the start of the replacement chain in getFoodInternal, which allows up to
        // five replacement hops.
        return getFoodInternal(id, 1)
    }

    /**
     * Gets all foods from the database that match the given food IDs.
     *
     * @param ids Food IDs.
     * @return The map of food ID to [Food] entries found in the database.
     */
    fun getFoods(ids: Collection<Long>): Map<Long, Food> {
        val databaseEntries = HashMap<Long, Food>()
        if (!isOpen) {
            open()
            if (!isOpen) {
                Log.e(Util.cutLogTag("foodentry"), "Database not open! (001c)")
                return databaseEntries
            }
        }
        // An empty collection returns the empty map at once, without touching the temp table.
        if (ids.isNotEmpty()) {
            try {
                // The temp table is one shared table on the single connection, and getSports uses
                // it too. Holding this lock from fill to the end of the read stops another batch
                // from refilling it in between.
                synchronized(SYNC_TEMP_DB_TABLE_ACCESS) {
                    var c: Cursor? = null
                    try {
                        // Fill the temp DB ID table.
                        fillTempDbTable(ids)

                        // Build SQL and query the database.
                        val sql = ("SELECT * FROM $TEMP_ID_TABLE_NAME INNER JOIN inmem.foodentry" +
                            " ON $TEMP_ID_TABLE_NAME.$TEMP_ID_TABLE_ID_COLUMN_NAME = inmem.foodentry" +
                            ".${IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID]}")
                        // Each joined row starts with the temp table's single id column, followed
                        // by all food columns.
                        c = database?.rawQuery(sql, null)
                        if (c != null && c.moveToFirst()) {
                            // The offset of 1 skips the temp id column, so the converter sees the
                            // food columns at the indexes it expects.
                            val cc = ColumnOffsetCursor(c, 1)
                            do {
                                val entry = foodConverter.convertCursorToEntry(cc, dbLocale)
                                if (entry != null) {
                                    // Keyed by the ID of the food that was read. With a direct
                                    // join this equals the requested ID.
                                    databaseEntries[entry.id] = entry as Food
                                }
                            } while (cc.moveToNext())
                        }
                    } finally {
                        if (c != null && !c.isClosed) {
                            c.close()
                        }
                    }
                }
            } catch (ex: RuntimeException) {
                Log.e(Util.cutLogTag("$TEMP_ID_TABLE_NAME/foodentry"), "Cannot get food.", ex)
            }
            // Any requested ID the join did not return is resolved on its own through getFood,
            // which follows replacements. This also covers a failed temp table fill. The result is
            // stored under the requested ID. Example: for ids {10, 11}, where 11 is replaced by
            // 40, the map becomes 10→food 10 and 11→food 40. IDs that are still unresolved are
            // left out.
            if (ids.size != databaseEntries.size) {
                ids.filter { id -> !databaseEntries.containsKey(id) }
                    .map { Pair(it, getFood(it)) }
                    .filter { it.second != null }
                    .forEach { databaseEntries[it.first] = it.second!! }
            }
        }
        return databaseEntries
    }

    /**
     * Gets all foods assigned to a barcode whose IDs lie within the permitted ID ranges.
     *
     * @param ean Barcode to get foods for. May not be null or empty.
     * @param permittedIdRanges Permitted food ID ranges.
     * @return List of [Food] found in the database or an empty list.
     */
    fun getFoodsForBarcode(ean: String?, permittedIdRanges: Collection<IdRange>?): List<Food> {
        // Null and empty EANs are rejected with IllegalArgumentException before the database is
        // touched.
        if (ean == null) {
            throw IllegalArgumentException("ean was null")
        }
        if (ean.isEmpty()) {
            throw IllegalArgumentException("ean was empty")
        }
        val result = ArrayList<Food>()
        if (!isOpen) {
            open()
            if (!isOpen) {
                Log.e(Util.cutLogTag("barcodeentry"), "Database not open! (024b)")
                return result
            }
        }
        val sortIdx = foodConverter.getColumnSortIndex(dbLocale)
        var c: Cursor? = null
        try {
            val barcodeColumns = IBarcodeTableProperties.DB_COLUMNS
            val foodColumns = IFoodTableProperties.DB_COLUMNS
            // Joins barcode rows to the in-memory foods. The EAN is bound as an argument, and the
            // rows come back in the locale's food sort order.
            val query = ("SELECT * FROM barcodeentry INNER JOIN inmem.foodentry ON barcodeentry.${barcodeColumns[IBarcodeTableProperties.INDEX_FOOD_ID]}" +
                "=inmem.foodentry.${foodColumns[IFoodTableProperties.INDEX_ID]} WHERE ( ${barcodeColumns[IBarcodeTableProperties.INDEX_EAN]} = ? ) ORDER BY " +
                "${foodColumns[sortIdx]} ${foodConverter.sortOrder}")
            c = database?.rawQuery(query, arrayOf(ean))
            if (c != null && c.moveToFirst()) {
                // Skip the barcode columns so that the food columns start at index 0.
                val cc = ColumnOffsetCursor(c, barcodeColumns.size)
                do {
                    // The ID range check runs in Kotlin on column 0 of the shifted cursor, which
                    // it reads as the food ID. Rows outside the permitted ranges are skipped
                    // before conversion.
                    if (IdRange.contains(permittedIdRanges, cc.getLong(0))) {
                        val entry = foodConverter.convertCursorToEntry(cc, dbLocale)
                        if (entry != null) {
                            result.add(entry as Food)
                        }
                    }
                } while (cc.moveToNext())
            }
        } catch (ex: RuntimeException) {
            Log.e(Util.cutLogTag("barcodeentry/foodentry"), "Cannot get foods for EAN.", ex)
        } finally {
            if (c != null && !c.isClosed) {
                c.close()
            }
        }
        return result
    }

    /**
     * Reads the whole on-disk category table, sorted by the category converter's locale column.
     */
    fun getAllFoodCategories(): List<Category> {
        val tableName = "categoryentry"
        val columnNames = ICategoryTableProperties.DB_COLUMNS
        return getAll(tableName, columnNames, this.categoryConverter) as List<Category>
    }

    /**
     * Plain ID lookup in the on-disk category table; no replacement chain applies to categories.
     */
    fun getCategory(id: Long): Category? {
        val tableName = "categoryentry"
        val columnName = ICategoryTableProperties.DB_COLUMNS[ICategoryTableProperties.INDEX_ID]
        return this.get(id, tableName, columnName, this.categoryConverter) as Category?
    }

    /**
     * Returns only the direct children, meaning rows whose parent column equals parentId, not
     * deeper descendants. They are sorted by the category converter's locale column.
     */
    fun getChildrenForCategory(parentId: Long): List<Category> {
        val result = ArrayList<Category>()
        if (!isOpen) {
            open()
            if (!isOpen) {
                Log.e(Util.cutLogTag("categoryentry"), "Database not open! (004b)")
                return result
            }
        }
        var c: Cursor? = null
        var entry: Category?
        try {
            val dbColumns = ICategoryTableProperties.DB_COLUMNS
            val selection = ("${dbColumns[ICategoryTableProperties.INDEX_PARENT_ID]} = $parentId")
            val sortIdx = this.categoryConverter.getColumnSortIndex(this.dbLocale)
            val order = (dbColumns[sortIdx] + " " + this.categoryConverter.sortOrder)
            // The explicit column list keeps the cursor's column positions in line with the
            // converter's indexes.
            c = database?.query("categoryentry", dbColumns, selection, null, null, null, order)
            if (c != null && c.moveToFirst()) {
                do {
                    entry = this.categoryConverter.convertCursorToEntry(c, this.dbLocale) as Category?
                    if (entry != null) {
                        result.add(entry!!)
                    }
                } while (c.moveToNext())
            }
        } catch (ex: RuntimeException) {
            Log.e(Util.cutLogTag("categoryentry"), "Cannot get child entries.", ex)
        } finally {
            if (c != null && !c.isClosed) {
                c.close()
            }
        }
        return result
    }

    /**
     * Gets all [Food] for a food category.
     *
     * @param categoryId Food category ID to get foods for.
     * @param permittedIdRanges Permitted food ID ranges or null for no restriction.
     * @return List of [Food] entries or an empty list if none found.
     */
    fun getFoodsForCategory(categoryId: Long, permittedIdRanges: Collection<IdRange>?): List<Food> {
        val result = ArrayList<Food>()
        if (!isOpen) {
            open()
            if (!isOpen) {
                Log.e(Util.cutLogTag("foodentry"), "Database not open! (013b)")
                return result
            }
        }
        // A category ID of 0 is never queried and yields an empty list.
        if (categoryId != 0L) {
            var entry: Food?
            val selectionSb = StringBuilder()
            val dbColumns = IFoodTableProperties.DB_COLUMNS
            // A food matches when either of its two category columns holds the ID. For example, a
            // food filed under categories 5 and 9 appears in the lists for both.
            selectionSb.append("( ${dbColumns[IFoodTableProperties.INDEX_CATEGORY_ID]} = $categoryId OR ")
            selectionSb.append("${dbColumns[IFoodTableProperties.INDEX_CATEGORY_ID2]} = $categoryId )")
            if (permittedIdRanges != null) {
                val colName = dbColumns[IFoodTableProperties.INDEX_ID]
                // Added only when ranges are given; null means no ID restriction.
                val rangeWhereClause = IdRangeRegistry.getInstance().createWhereClause(colName, permittedIdRanges)
                selectionSb.append(" AND ( ${rangeWhereClause} )")
            }
            var c: Cursor? = null
            try {
                val sortIdx = foodConverter.getColumnSortIndex(dbLocale)
                val order = (dbColumns[sortIdx] + " " + foodConverter.sortOrder)
                // The query runs on the in-memory copy, sorted by the food converter's locale sort
                // column.
                c = database?.query("inmem.foodentry", dbColumns, selectionSb.toString(), null, null, null, order)
                if (c != null && c.moveToFirst()) {
                    do {
                        entry = foodConverter.convertCursorToEntry(c, dbLocale) as Food?
                        if (entry != null) {
                            result.add(entry!!)
                        }
                    } while (c.moveToNext())
                }
            } catch (ex: RuntimeException) {
                Log.e(Util.cutLogTag("foodentry"), "Cannot get food for categories entries.", ex)
            } finally {
                if (c != null && !c.isClosed) {
                    c.close()
                }
            }
        }
        return result
    }

    /**
     * Searches the database for foods matching a given search text.
     * The search text will be broken down into single words; word combinations and single words will be
     * matched with LIKE patterns against the no-accent name and tag columns.
     *
     * @param searchText Search string. May be null.
     * @param permittedIdRanges Permitted food ID ranges.
     * @return List of [Food] found in the database or an empty list.
     */
    fun getFoodsThatMatch(searchText: String?, permittedIdRanges: Collection<IdRange>): List<Food> {
        val result = ArrayList<Food>()
        if (!isOpen) {
            open()
            if (!isOpen) {
                Log.e(Util.cutLogTag("foodentry"), "Database not open! (015b)")
                return result
            }
        }

        // A null or blank search text returns an empty list after the open check.
        if ((searchText != null) && (searchText.trim().isNotEmpty())) {
            // The words come back lowercased, accent-free, without duplicates, limited to 50 and
            // sorted shortest first; see splitTextIntoWords.
            val searchTextWords = splitTextIntoWords(searchText.trim())
            // The no-accent name column depends on dbLocale. The brand column is the same for
            // every locale.
            val noAccentColumnIndex = foodConverter.getColumnNoAccentIndex(dbLocale)
            val sb = StringBuilder(40)

            // One word is searched as a prefix, because startsWithOnly is true, on the name or the
            // brand. "apf" becomes the pattern 'apf%'. The permitted ID ranges are always ANDed
            // in.
            if (searchTextWords.size == 1) {
                // Search for one-word input `X` and build: [select|delete|update ...] where ( colX like "X*" )
                val dbColumns = IFoodTableProperties.DB_COLUMNS
                val columnId = dbColumns[IFoodTableProperties.INDEX_ID]
                sb.append("( ${dbColumns[noAccentColumnIndex]} LIKE ")
                sb.append("'${convertSearchStringToPattern(searchTextWords[0], true)}' OR ")
                sb.append("${dbColumns[IFoodTableProperties.INDEX_BRAND_NO_ACCENT]} LIKE ")
                sb.append("'${convertSearchStringToPattern(searchTextWords[0], true)}' ) AND ( ")
                sb.append("${IdRangeRegistry.getInstance().createWhereClause(columnId, permittedIdRanges)} )")
                result.addAll(getFoodsThatMatchPattern(sb.toString()))
            } else {
                // Combination search uses at most the first five words of the length-sorted list.
                // A seven-word query uses its five shortest words, while the single-word stage
                // below still uses all of them.
                val textWords = if (searchTextWords.size < 6) searchTextWords else searchTextWords.copyOfRange(0, 5)

                // Search for all orders of three-word combinations `X Y Z` of the input.
                if (textWords.size > 2) {
                    // Needs at least three words. The three-word stage always runs first and fills
                    // result directly.
                    val combinations = PermutationUtil<String>().generatePermutationsForFixedLength(ArrayList(), textWords.toList(), 3)
                    val wordCombinationSqlList = ArrayList<String>()
                    for (k in combinations.indices) {
                        // Only complete triples are turned into SQL. Each triple is expanded into
                        // all six orders below, so a name matches whichever order the words appear
                        // in.
                        if (combinations[k].size == 3) {
                            val dbColumns = IFoodTableProperties.DB_COLUMNS
                            val sel = StringBuilder()
                            val nameColumn = dbColumns[noAccentColumnIndex]
                            val brandColumn = dbColumns[IFoodTableProperties.INDEX_BRAND_NO_ACCENT]
                            // The words become one contains pattern in the given order. For "red",
                            // "hot" and "chili", pa1 is '%red%hot%chili%'.
                            val pa1 = convertSearchStringToPattern(combinations[k][0], combinations[k][1], combinations[k][2])
                            val pa2 = convertSearchStringToPattern(combinations[k][0], combinations[k][2], combinations[k][1])
                            val pa3 = convertSearchStringToPattern(combinations[k][1], combinations[k][0], combinations[k][2])
                            val pa4 = convertSearchStringToPattern(combinations[k][1], combinations[k][2], combinations[k][0])
                            val pa5 = convertSearchStringToPattern(combinations[k][2], combinations[k][0], combinations[k][1])
                            val pa6 = convertSearchStringToPattern(combinations[k][2], combinations[k][1], combinations[k][0])
                            sel.append("$nameColumn LIKE '$pa1' OR $nameColumn LIKE '$pa2' OR $nameColumn LIKE '$pa3' OR $nameColumn LIKE '$pa4' OR $nameColumn LIKE '$pa5' OR $nameColumn LIKE '$pa6' OR ")
                            sel.append("$brandColumn LIKE '$pa1' OR $brandColumn LIKE '$pa2' OR $brandColumn LIKE '$pa3' OR $brandColumn LIKE '$pa4' OR $brandColumn LIKE '$pa5' OR $brandColumn LIKE '$pa6'")
                            wordCombinationSqlList.add(sel.toString())
                        }
                    }
                    // All triples are ORed together, and the ID ranges are ANDed onto the whole
                    // group.
                    val wordCombinationSql = wordCombinationSqlList.joinToString(" OR ")
                    if (wordCombinationSql.isNotEmpty()) {
                        val columnId = IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID]
                        val rangeWhereClause = IdRangeRegistry.getInstance().createWhereClause(columnId, permittedIdRanges)
                        result.addAll(getFoodsThatMatchPattern("( $wordCombinationSql ) AND ( $rangeWhereClause )"))
                    }
                }

                // Search for both-words input `X Y` and build: [select|delete|update ...] where ( (colX like X || Y*) OR (colX  like Y || X*) )
                if (result.size < 500) {
                    val combinations = PermutationUtil<String>().generatePermutationsForFixedLength(ArrayList(), textWords.toList(), 2)
                    val wordCombinationSqlList = ArrayList<String>()
                    for (k in combinations.indices) {
                        if (combinations[k].size == 2) {
                            val dbColumns = IFoodTableProperties.DB_COLUMNS
                            val nameColumn = dbColumns[noAccentColumnIndex]
                            val brandColumn = dbColumns[IFoodTableProperties.INDEX_BRAND_NO_ACCENT]
                            // A pair gives both orders. For "hot" and "dog" these are '%hot%dog%'
                            // and '%dog%hot%', and both are tried on the name and brand columns.
                            val pa1 = convertSearchStringToPattern(combinations[k][0], combinations[k][1])
                            val pa2 = convertSearchStringToPattern(combinations[k][1], combinations[k][0])
                            wordCombinationSqlList.add("$nameColumn LIKE '$pa1' OR $nameColumn LIKE '$pa2' OR $brandColumn LIKE '$pa1' OR $brandColumn LIKE '$pa2'")
                        }
                    }
                    val wordCombinationSql = wordCombinationSqlList.joinToString(" OR ")
                    if (wordCombinationSql.isNotEmpty()) {
                        val columnId = IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID]
                        val rangeWhereClause = IdRangeRegistry.getInstance().createWhereClause(columnId, permittedIdRanges)
                        // Foods already in the list are filtered out using Food's equality.
                        // Because each query may return up to 500 rows, the final list can grow
                        // past 500.
                        result.addAll(getFoodsThatMatchPattern("( $wordCombinationSql ) AND ( $rangeWhereClause )").filter { !result.contains(it) })
                    }
                }
            }

            // Search for single words input: build: [select|delete|update ...] where ( colX like X* OR colX like Y* )
            if (result.size < 500) {
                // This stage also runs after a one-word prefix search. Its contains patterns, such
                // as '%apf%', then add the foods where the word appears inside the name, after the
                // prefix hits.
                sb.setLength(0)
                sb.append("( ${IFoodTableProperties.DB_COLUMNS[noAccentColumnIndex]} LIKE '")
                // Uses every word from the split, not just the first five. Any single word
                // matching the name or brand is enough.
                for (k in searchTextWords.indices) {
                    if (k > 0) {
                        sb.append(" OR ${IFoodTableProperties.DB_COLUMNS[noAccentColumnIndex]} LIKE '")
                    }
                    sb.append("${convertSearchStringToPattern(searchTextWords[k], false)}'")
                }
                sb.append(" OR ${IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_BRAND_NO_ACCENT]} LIKE '")
                for (k in searchTextWords.indices) {
                    if (k > 0) {
                        sb.append(" OR ${IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_BRAND_NO_ACCENT]} LIKE '")
                    }
                    sb.append("${convertSearchStringToPattern(searchTextWords[k], false)}'")
                }
                val columnId = IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID]
                val rangeWhereClause = IdRangeRegistry.getInstance().createWhereClause(columnId, permittedIdRanges)
                // Closes the OR group of name and brand patterns, then ANDs in the ID ranges.
                sb.append(" ) AND ( ${rangeWhereClause} )")
                result.addAll(getFoodsThatMatchPattern(sb.toString()).filter { !result.contains(it) })
            }
        }
        return result
    }

    /**
     * Fuzzy search: phonetic codes of the words find candidate IDs in the phonetic table. Hit
     * counters rank them, the top 100 are taken, cached foods are used directly, and the rest are
     * loaded in one query.
     */
    fun getFoodsThatMatchFuzzy(searchText: String?, permittedIdRanges: Collection<IdRange>?, foodCache: DatabaseIdCache<Food>?): List<Food> {
        val result = ArrayList<Food>()
        if (!isOpen) {
            open()
            if (!isOpen) {
                Log.e(Util.cutLogTag("foodentry"), "Database not open! (017b)")
                return result
            }
        }
        if ((searchText != null) && (searchText.trim().isNotEmpty())) {
            val locale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY)
            val searchTextWords = splitTextIntoWords(searchText.trim())
            for (i in searchTextWords.indices) {
                var word = searchTextWords[i]
                // Removes the wildcard and quote characters before encoding, and lowercases the
                // word with the display locale.
                word = removeSearchStringCharacters(word).trim()
                word = word.lowercase(locale)
                searchTextWords[i] = word
            }

            val collectedIdHitCounters = HashMap<Long, IdHitCounter>()

            val algorithm = PhoneticAlgorithm.DOUBLE_METAPHONE
            val phoneticCodes = ArrayList<CharSequence>(searchTextWords.size)
            for (k in searchTextWords.indices) {
                val word = searchTextWords[k]
                // Words of one or two characters are skipped. A code already collected from
                // another word is not added again.
                if (word.length > 2) {
                    val code = algorithm.encode(word)
                    if ((code != null) && code.isNotEmpty() && !phoneticCodes.contains(code)) {
                        phoneticCodes.add(code)
                    }
                }
            }
            val tableName = algorithm.databaseTableNameFoods
            // Each returned row links one entry ID with the position of a word. The phonetic table
            // is filtered by dbLocale and by the permitted ID ranges.
            val phoneticCodeFoods = getPhoneticCodes(tableName, phoneticCodes, dbLocale, permittedIdRanges)
            for (phoneticCodeFood in phoneticCodeFoods) {
                val entryId = phoneticCodeFood.id
                val wordIndex = phoneticCodeFood.wordPosition
                // The first hit for an ID creates its counter. Later hits increment it and pass
                // the new word position on to the counter.
                var hitCount = collectedIdHitCounters[entryId]
                if (hitCount == null) {
                    hitCount = IdHitCounter(entryId, wordIndex)
                    collectedIdHitCounters[entryId] = hitCount
                } else {
                    hitCount.increment()
                    hitCount.updateWordIndex(wordIndex)
                }
            }
            // The TreeSet orders the counters by IdHitCounter's natural ordering, and only the
            // first 100 are resolved.
            val sortedHitCounters = TreeSet(collectedIdHitCounters.values)
            val whereClause = StringBuilder()
            for (idHitCounter in sortedHitCounters.take(100)) {
                val objectId = idHitCounter.getObjectId()
                // Cached foods go straight into the result, ahead of any database rows. Foods not
                // in the cache are collected into an OR clause of ID equalities.
                val cachedEntry = foodCache?.get(objectId)
                if (cachedEntry == null) {
                    if (whereClause.isNotEmpty()) {
                        whereClause.append(" OR ")
                    }
                    whereClause.append("(${IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID]} = $objectId)")
                } else {
                    result.add(cachedEntry)
                }
            }

            // Runs only if at least one candidate was missing from the cache. The loaded foods are
            // appended in the locale's food sort order.
            if (whereClause.isNotEmpty()) {
                val sortIdx = foodConverter.getColumnSortIndex(dbLocale)
                var c: Cursor? = null
                try {
                    val selectionSb = StringBuilder()
                    selectionSb.append("SELECT * FROM inmem.foodentry WHERE ( $whereClause ) ")
                    if (permittedIdRanges != null) {
                        val colName = IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID]
                        val rangeWhereClause = IdRangeRegistry.getInstance().createWhereClause(colName, permittedIdRanges)
                        selectionSb.append("AND ( $rangeWhereClause ) ")
                    }
                    selectionSb.append("ORDER BY ${IFoodTableProperties.DB_COLUMNS[sortIdx]} ${foodConverter.sortOrder}")
                    c = database?.rawQuery(selectionSb.toString(), null)
                    if (c != null && c.moveToFirst()) {
                        do {
                            val entry = foodConverter.convertCursorToEntry(c, dbLocale)
                            if (entry != null) {
                                result.add(entry as Food)
                            }
                        } while (c.moveToNext())
                    }
                } catch (ex: RuntimeException) {
                    Log.e(Util.cutLogTag("foodentry"), "Cannot get matching food.", ex)
                } finally {
                    if (c != null && !c.isClosed) {
                        c.close()
                    }
                }
            }
        }
        return result
    }

    /**
     * Counts the foods in either category column. addWhereClause is appended as raw SQL after AND,
     * so it must be a complete, valid condition.
     */
    fun getNumberOfFoodsForCategory(categoryId: Long, addWhereClause: String?): Int {
        if (!isOpen) {
            open()
            if (!isOpen) {
                Log.e(Util.cutLogTag("foodentry"), "Database not open! (014b)")
                return 0
            }
        }

        // The check comes after the open check, so category 0 returns 0 even on a database that
        // opens without problems.
        if (categoryId == 0L) {
            return 0
        }

        val columnNames = IFoodTableProperties.DB_COLUMNS
        var whereClause = ("( ${columnNames[IFoodTableProperties.INDEX_CATEGORY_ID]} = $categoryId OR ${columnNames[IFoodTableProperties.INDEX_CATEGORY_ID2]}  = $categoryId )")
        if (!addWhereClause.isNullOrEmpty()) {
            whereClause += " AND $addWhereClause"
        }

        var result = 0
        var c: Cursor? = null
        try {
            // Only the ID column is selected, because only the row count is used.
            c = database?.query("inmem.foodentry", arrayOf(columnNames[IFoodTableProperties.INDEX_ID]), whereClause, null, null, null, null)
            if (c != null && c.moveToFirst()) {
                // The count is read only when at least one row exists. Otherwise the result stays
                // 0.
                result = c.count
            }
        } catch (ex: RuntimeException) {
            Log.e(Util.cutLogTag("foodentry"), "Cannot get food for categories entries.", ex)
        } finally {
            if (c != null && !c.isClosed) {
                c.close()
            }
        }

        return result
    }

    /**
     * Builds the same word patterns as the single-word stage of getFoodsThatMatch, without ID
     * ranges or the 500-row limit. Its count can therefore differ from the length of that method's
     * list.
     */
    fun getNumberOfFoodsThatMatch(searchText: String?, addWhereClause: String?): Int {
        if (!isOpen) {
            open()
            if (!isOpen) {
                Log.e(Util.cutLogTag("foodentry"), "Database not open! (016b)")
                return 0
            }
        }
        var result = 0
        if ((searchText != null) && (searchText.trim().isNotEmpty())) {
            val searchTextWords = splitTextIntoWords(searchText.trim())
            val noAccentColumnIndex = foodConverter.getColumnNoAccentIndex(dbLocale)
            val sb = StringBuilder(160)

            val dbColumns = IFoodTableProperties.DB_COLUMNS
            sb.append("SELECT ${dbColumns[IFoodTableProperties.INDEX_ID]} ")
            // Searches the in-memory copy. Each word's contains pattern is tried on the no-accent
            // name column and then on the brand column.
            sb.append("FROM inmem.foodentry WHERE ( ")
            sb.append("${dbColumns[noAccentColumnIndex]} LIKE '")
            for (k in searchTextWords.indices) {
                if (k > 0) {
                    sb.append(" OR ${IFoodTableProperties.DB_COLUMNS[noAccentColumnIndex]} LIKE '")
                }
                sb.append("${convertSearchStringToPattern(searchTextWords[k], false)}'")
            }
            sb.append(" OR ${IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_BRAND_NO_ACCENT]} LIKE '")
            for (k in searchTextWords.indices) {
                if (k > 0) {
                    sb.append(" OR ${IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_BRAND_NO_ACCENT]} LIKE '")
                }
                sb.append("${convertSearchStringToPattern(searchTextWords[k], false)}'")
            }
            sb.append(" )")
            if (!addWhereClause.isNullOrEmpty()) {
                // Appended as raw SQL after the closing parenthesis, so its conditions apply to
                // the whole OR group.
                sb.append(" AND $addWhereClause")
            }
            var c: Cursor? = null
            try {
                c = database?.rawQuery(sb.toString(), null)
                if (c != null && c.moveToFirst()) {
                    result = c.count
                }
            } catch (ex: RuntimeException) {
                Log.e(Util.cutLogTag("foodentry"), "Cannot get matching food.", ex)
            } finally {
                if (c != null && !c.isClosed) {
                    c.close()
                }
            }
        }
        return result
    }

    /**
     * Returns a food's portions sorted by the portion converter's locale column.
     */
    fun getPortionsForFood(foodId: Long): List<Portion> {
        val result = ArrayList<Portion>()
        if (!isOpen) {
            open()
            if (!isOpen) {
                Log.e(Util.cutLogTag("portionentry"), "Database not open! (048b)")
                return result
            }
        }
        var c: Cursor? = null
        try {
            val tableName = "portionentry"
            val dbColumns = IPortionTableProperties.DB_COLUMNS
            val selection = ("${dbColumns[IPortionTableProperties.INDEX_FOOD_ID]} = $foodId")
            val sortIdx = portionConverter.getColumnSortIndex(dbLocale)
            val order = (dbColumns[sortIdx] + " " + portionConverter.sortOrder)
            c = database?.query(tableName, dbColumns, selection, null, null, null, order)
            if (c != null && c.moveToFirst()) {
                do {
                    // A row that makes the converter throw IllegalArgumentException is logged and
                    // skipped, and the loop goes on with the next row.
                    try {
                        val entry = portionConverter.convertCursorToEntry(c, dbLocale)
                        if (entry != null) {
                            result.add(entry as Portion)
                        }
                    } catch (iex: IllegalArgumentException) {
                        Log.e(Util.cutLogTag("portionentry"), "Error while reading database!", iex)
                    }
                } while (c.moveToNext())
            }
        } catch (ex: RuntimeException) {
            Log.e(Util.cutLogTag("portionentry"), "Cannot get portions for food entries.", ex)
        } finally {
            if (c != null && !c.isClosed) {
                c.close()
            }
        }
        return result
    }

    fun insertFood(entry: Food) {
        val id = entry.id
        // Valid food IDs are above 0 and outside 100001 to 300000. For example, 100000 and 300001
        // pass, while 100001 and 300000 throw IllegalStateException.
        if (id <= 0L) {
            throw IllegalStateException("Illegal food ID $id")
        } else if ((id > 100000L) && (id < 300001L)) {
            throw IllegalStateException("Illegal food ID $id, not an offline DB food")
        }
        val tableName1 = "foodentry"
        // Writes the on-disk table first and then the in-memory copy, so reads from inmem see the
        // new food. The second insert runs even if the first one fails.
        insert(entry, tableName1, foodConverter)
        val tableName2 = "inmem.foodentry"
        insert(entry, tableName2, foodConverter)
    }

    /**
     * Inserts a portion and sets its new ID on success.
     *
     * @param entry Portion to insert.
     * @return The new row ID or a negative value on failure.
     */
    fun insertPortion(entry: Portion): Long {
        val foodId = entry.foodId
        // A portion must belong to a food ID that insertFood would accept.
        if (foodId <= 0L) {
            throw IllegalStateException("Illegal food ID $foodId")
        } else if ((foodId > 100000L) && (foodId < 300001L)) {
            throw IllegalStateException("Illegal food ID $foodId, not an offline DB food")
        }
        val tableName = "portionentry"
        val insertId = insert(entry, tableName, portionConverter)
        // Only a non-negative row ID is stored on the portion. On failure, or when the database
        // cannot be opened, the entry keeps its ID and the method returns -1 or another negative
        // value.
        if (insertId >= 0) {
            entry.setId(insertId)
        }
        return insertId
    }

    /**
     * Shared insert. It returns the new row ID, or a negative value when the database cannot be
     * opened or the library reports a failed insert. The true flag is passed to the converter's
     * content-value conversion.
     */
    private fun insert(entry: IIdProvider, fullTableName: String, converter: IDatabaseEntryConverter): Long {
        if (!isOpen) {
            open()
            if (!isOpen) {
                Log.e(Util.cutLogTag(fullTableName), "Database not open! (113b)")
                return (-1)
            }
        }
        val values = converter.convertEntryToContentValues(entry, true)
        val id = database!!.insert(fullTableName, null, values)
        if (id < 0) {
            Log.e(Util.cutLogTag(fullTableName), "Creation of database entry with ID ${entry.id} failed!")
        }
        return id
    }

    /**
     * Both checks run under SYNC_DB_ACCESS, so they never see a database that a concurrent close()
     * is halfway through releasing.
     */
    val isOpen: Boolean
        get() {
            synchronized(SYNC_DB_ACCESS) { return (database != null) && (database?.isOpen == true) }
        }

    /**
     * Checks if a given purchase has been marked as invalid, either in the stored invalid license tokens or
     * in the invalid offline license table.
     *
     * @param purchaseDetail Purchase detail to look up, may be blank.
     * @param purchaseToken Token that identifies the purchase being validated, may be blank.
     * @return If the purchase has been invalidated.
     */
    fun isPurchaseInvalid(purchaseDetail: String, purchaseToken: String): Boolean {
        // First test if the purchase token has been processed already.
        if (purchaseToken.isNotBlank() && (prefs.getInvalidLicenseTokens(context).count { token -> token.purchaseToken == purchaseToken } > 0)) {
            return true
        }

        // Reached only when the token is blank or absent from the stored invalid tokens. The
        // database checks below need the file to be open.
        val logTag = Util.cutLogTag("invalidofflinelicenseentry")
        if (!isOpen) {
            open()
            if (!isOpen) {
                Log.e(logTag, "Database not open! (297)")
                return false
            }
        }

        if (purchaseDetail.isNotBlank()) {
            val columnOrder = InvalidOfflineLicenseTableProperties.DB_COLUMNS[InvalidOfflineLicenseTableProperties.INDEX_PURCHASE_DETAIL]
            // The detail is bound as the LIKE argument, so any % or _ in it acts as a wildcard,
            // and NOCASE ignores ASCII case.
            val query = ("SELECT * FROM invalidofflinelicenseentry WHERE $columnOrder LIKE ? COLLATE NOCASE;")
            var c: Cursor? = null
            try {
                c = database!!.rawQuery(query, arrayOf(purchaseDetail))
                if ((c != null) && c.moveToFirst()) {
                    // Returns right away; the finally block still closes the cursor.
                    return true
                }
            } catch (ex: RuntimeException) {
                Log.e(logTag, "Cannot get entry with purchase detail \"${purchaseDetail}\" (1).")
            } finally {
                if ((c != null) && !c.isClosed) {
                    c.close()
                }
            }
        }
        // The token is looked up only when the detail gave no match. isOpen is checked again
        // because the first block never reopens the database.
        if (isOpen && (purchaseToken.isNotBlank())) {
            val columnToken = InvalidOfflineLicenseTableProperties.DB_COLUMNS[InvalidOfflineLicenseTableProperties.INDEX_PURCHASE_TOKEN]
            val query = ("SELECT * FROM invalidofflinelicenseentry WHERE $columnToken LIKE ? COLLATE NOCASE;")
            var c: Cursor? = null
            try {
                c = database!!.rawQuery(query, arrayOf(purchaseToken))
                if ((c != null) && c.moveToFirst()) {
                    return true
                }
            } catch (ex: RuntimeException) {
                Log.e(logTag, "Cannot get entry with purchase token (1).")
            } finally {
                if ((c != null) && !c.isClosed) {
                    c.close()
                }
            }
        }
        // No stored token and no table row matched, or the queries failed, so the purchase counts
        // as valid.
        return false
    }

    fun updateFood(entry: Food) {
        val id = entry.id
        // Uses the same ID rule as insertFood.
        if (id <= 0L) {
            throw IllegalStateException("Illegal food ID $id")
        } else if ((id > 100000L) && (id < 300001L)) {
            throw IllegalStateException("Illegal food ID $id, not an offline DB food")
        }
        val dbColumns = IFoodTableProperties.DB_COLUMNS
        var fullTableName = "foodentry"
        // Updates the on-disk row and then the in-memory row, so both copies stay in step for
        // later reads.
        update(entry, fullTableName, dbColumns[IFoodTableProperties.INDEX_ID], foodConverter)
        fullTableName = "inmem.foodentry"
        update(entry, fullTableName, dbColumns[IFoodTableProperties.INDEX_ID], foodConverter)
    }

    /**
     * Overwrites the row whose ID column equals the entry's ID, using the converter's values with
     * the false flag. The affected row count is ignored, so an ID with no row changes nothing, and
     * the method returns without a signal.
     */
    private fun update(entry: IIdProvider, fullTableName: String, columnName: String, converter: IDatabaseEntryConverter) {
        if (!isOpen) {
            open()
            if (!isOpen) {
                Log.e(Util.cutLogTag(fullTableName), "Database not open! (115b)")
                return
            }
        }
        val values = converter.convertEntryToContentValues(entry, false)
        val whereClause = "${columnName}=${entry.id}"
        database!!.update(fullTableName, values, whereClause, null)
    }

    fun deletePortionsForFood(foodId: Long) {
        // The open check comes before the ID check, so on a database that cannot be opened an
        // illegal ID returns silently instead of throwing.
        if (!isOpen) {
            open()
            if (!isOpen) {
                Log.e(Util.cutLogTag("portionentry"), "Database not open! (047b)")
                return
            }
        }
        if (foodId <= 0L) {
            throw IllegalStateException("Illegal food ID $foodId")
        } else if ((foodId > 100000L) && (foodId < 300001L)) {
            throw IllegalStateException("Illegal food ID $foodId, not an offline DB food")
        }
        try {
            val tableName = "portionentry"
            val columnName = IPortionTableProperties.DB_COLUMNS[IPortionTableProperties.INDEX_FOOD_ID]
            // Removes every portion of the food in one statement; SQL errors are only logged.
            database!!.delete(tableName, ("${columnName}=$foodId"), null)
        } catch (ex: SQLException) {
            Log.e(Util.cutLogTag("portionentry"), "Cannot delete portions for food.", ex)
        }
    }

    /**
     * Sports categories use the same column layout as food categories, so the
     * ICategoryTableProperties names are reused with the sports category converter.
     */
    fun getAllSportsCategories(): List<Category> {
        val tableName = "sportscategoryentry"
        val columnNames = ICategoryTableProperties.DB_COLUMNS
        return getAll(tableName, columnNames, this.sportsCategoryConverter) as List<Category>
    }

    fun getSportsCategory(id: Long): Category? {
        val columnName = ICategoryTableProperties.DB_COLUMNS[ICategoryTableProperties.INDEX_ID]
        // Plain ID lookup in the on-disk sports category table.
        return this.get(id, "sportscategoryentry", columnName, this.sportsCategoryConverter) as Category?
    }

    /**
     * Works like getChildrenForCategory on the sports category table: direct children only, sorted
     * by the sports category converter's locale column.
     */
    fun getChildrenForSportsCategory(parentId: Long): List<Category> {
        val result = ArrayList<Category>()
        if (!isOpen) {
            open()
            if (!isOpen) {
                Log.e(Util.cutLogTag("sportscategoryentry"), "Database not open! (062a)")
                return result
            }
        }
        var c: Cursor? = null
        var entry: Category?
        try {
            val dbColumns = ICategoryTableProperties.DB_COLUMNS
            val selection = ("${dbColumns[ICategoryTableProperties.INDEX_PARENT_ID]} = $parentId")
            val sortIdx = this.sportsCategoryConverter.getColumnSortIndex(this.dbLocale)
            val order = (dbColumns[sortIdx] + " " + this.sportsCategoryConverter.sortOrder)
            c = database?.query("sportscategoryentry", dbColumns, selection, null, null, null, order)
            if (c != null && c.moveToFirst()) {
                do {
                    entry = this.sportsCategoryConverter.convertCursorToEntry(c, this.dbLocale) as Category?
                    if (entry != null) {
                        result.add(entry!!)
                    }
                } while (c.moveToNext())
            }
        } catch (ex: RuntimeException) {
            Log.e(Util.cutLogTag("sportscategoryentry"), "Cannot get child entries.", ex)
        } finally {
            if (c != null && !c.isClosed) {
                c.close()
            }
        }
        return result
    }

    /**
     * Reads the on-disk sport table. Unlike getFood, it follows no replacement chain.
     */
    fun getSport(id: Long): Sport? {
        val tableName = "sportentry"
        val columnName = ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_ID]
        return this.get(id, tableName, columnName, this.sportConverter) as Sport?
    }

    /**
     * Uses the same temp table join as getFoods, against the on-disk sport table. IDs that are not
     * found are simply missing from the map, because there is no per-ID fallback.
     */
    fun getSports(ids: Collection<Long>): Map<Long, Sport> {
        val databaseEntries = HashMap<Long, Sport>()
        if (!isOpen) {
            open()
            if (!isOpen) {
                Log.e(Util.cutLogTag("sportentry"), "Database not open! (001d)")
                return databaseEntries
            }
        }
        // Returns early, so the shared temp table is left alone for an empty request.
        if (ids.isEmpty()) {
            return databaseEntries
        }
        try {
            synchronized(SYNC_TEMP_DB_TABLE_ACCESS) {
                var c: Cursor? = null
                try {
                    // Fill the temp DB ID table.
                    fillTempDbTable(ids)

                    // Build SQL and query the database.
                    val tableName = "sportentry"
                    val sql = ("SELECT * FROM $TEMP_ID_TABLE_NAME INNER JOIN $tableName ON $TEMP_ID_TABLE_NAME." +
                        TEMP_ID_TABLE_ID_COLUMN_NAME + " = " + tableName + "." + ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_ID])
                    c = database?.rawQuery(sql, null)
                    if (c != null && c.moveToFirst()) {
                        // The offset of 1 skips the temp id column, so the sport converter reads
                        // the sport columns at their usual indexes.
                        val cc = ColumnOffsetCursor(c, 1)
                        do {
                            val entry = sportConverter.convertCursorToEntry(cc, dbLocale)
                            if (entry != null) {
                                databaseEntries[entry.id] = entry as Sport
                            }
                        } while (cc.moveToNext())
                    }
                } finally {
                    if (c != null && !c.isClosed) {
                        c.close()
                    }
                }
            }
        } catch (ex: RuntimeException) {
            Log.e(Util.cutLogTag("$TEMP_ID_TABLE_NAME/sportentry"), "Cannot get sport.", ex)
        }
        return databaseEntries
    }

    fun getSportsForCategory(categoryId: Long): List<Sport> {
        val result = ArrayList<Sport>()
        if (!isOpen) {
            open()
            if (!isOpen) {
                Log.e(Util.cutLogTag("sportentry"), "Database not open! (068b)")
                return result
            }
        }
        if (categoryId != 0L) {
            var entry: Sport?
            val dbColumns = ISportTableProperties.DB_COLUMNS
            // A sport matches when any of its four category columns equals the ID.
            val selection = (
                "( ${dbColumns[ISportTableProperties.INDEX_CATEGORY_ID]} = $categoryId OR " +
                    "${dbColumns[ISportTableProperties.INDEX_CATEGORY_ID2]} = $categoryId OR " +
                    "${dbColumns[ISportTableProperties.INDEX_CATEGORY_ID3]} = $categoryId OR " +
                    "${dbColumns[ISportTableProperties.INDEX_CATEGORY_ID4]} = $categoryId )"
                )
            var c: Cursor? = null
            try {
                val sortIdx = sportConverter.getColumnSortIndex(dbLocale)
                val order = (dbColumns[sortIdx] + " " + sportConverter.sortOrder)
                c = database?.query("sportentry", dbColumns, selection, null, null, null, order)
                if (c != null && c.moveToFirst()) {
                    do {
                        entry = sportConverter.convertCursorToEntry(c, dbLocale) as Sport?
                        if (entry != null) {
                            result.add(entry!!)
                        }
                    } while (c.moveToNext())
                }
            } catch (ex: RuntimeException) {
                Log.e(Util.cutLogTag("sportentry"), "Cannot get sport for categories entries.", ex)
            } finally {
                if (c != null && !c.isClosed) {
                    c.close()
                }
            }
        }
        return result
    }

    /**
     * Matches any word as a contains pattern on the locale's no-accent sport name. There is no
     * brand column, no ID range and no row limit.
     */
    fun getSportsThatMatch(searchText: String?): List<Sport> {
        val result = ArrayList<Sport>()
        if (!isOpen) {
            open()
            if (!isOpen) {
                Log.e(Util.cutLogTag("sportentry"), "Database not open! (069b)")
                return result
            }
        }

        if ((searchText != null) && (searchText.trim().isNotEmpty())) {
            val searchTextWords = splitTextIntoWords(searchText.trim())
            val noAccentColumnIndex = sportConverter.getColumnNoAccentIndex(dbLocale)
            val sb = StringBuilder(20)

            // Each word adds one "LIKE" term, joined by OR, with patterns such as '%run%'.
            sb.append("${ISportTableProperties.DB_COLUMNS[noAccentColumnIndex]} LIKE '")
            for (k in searchTextWords.indices) {
                if (k > 0) {
                    sb.append(" OR ${ISportTableProperties.DB_COLUMNS[noAccentColumnIndex]} LIKE '")
                }
                sb.append("${convertSearchStringToPattern(searchTextWords[k], false)}'")
            }
            result.addAll(getSportsThatMatchPattern(sb.toString()))
        }
        return result
    }

    /**
     * Same phonetic ranking as getFoodsThatMatchFuzzy, on the sport phonetic table with no ID
     * range restriction, loading uncached sports from the on-disk table.
     */
    @SuppressLint("UseSparseArrays")
    fun getSportsThatMatchFuzzy(searchText: String?, sportCache: DatabaseIdCache<Sport>?): List<Sport> {
        val result = ArrayList<Sport>()
        if (!isOpen) {
            open()
            if (!isOpen) {
                Log.e(Util.cutLogTag("sportentry"), "Database not open! (070b)")
                return result
            }
        }
        if ((searchText != null) && (searchText.trim().isNotEmpty())) {
            val locale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY)
            val searchTextWords = splitTextIntoWords(searchText.trim())
            for (k in searchTextWords.indices) {
                var word = searchTextWords[k]
                word = removeSearchStringCharacters(word).trim()
                word = word.lowercase(locale)
                searchTextWords[k] = word
            }

            val collectedIdHitCounters = HashMap<Long, IdHitCounter>()

            val algorithm = PhoneticAlgorithm.DOUBLE_METAPHONE
            val phoneticCodes = ArrayList<CharSequence>(searchTextWords.size)
            for (k in searchTextWords.indices) {
                val word = searchTextWords[k]
                if (word.length > 2) {
                    val code = algorithm.encode(word)
                    if ((code != null) && code.isNotEmpty() && !phoneticCodes.contains(code)) {
                        phoneticCodes.add(code)
                    }
                }
            }
            val tableName = algorithm.databaseTableNameSports
            // Passing null for the ranges leaves the phonetic query unrestricted by ID.
            val phoneticCodeSports = getPhoneticCodes(tableName, phoneticCodes, dbLocale, null)
            for (phoneticCodeSport in phoneticCodeSports) {
                val entryId = phoneticCodeSport.id
                val wordIndex = phoneticCodeSport.wordPosition
                var hitCount = collectedIdHitCounters[entryId]
                if (hitCount == null) {
                    hitCount = IdHitCounter(entryId, wordIndex)
                    collectedIdHitCounters[entryId] = hitCount
                } else {
                    hitCount.increment()
                    hitCount.updateWordIndex(wordIndex)
                }
            }
            val sortedHitCounters = TreeSet(collectedIdHitCounters.values)
            val whereClause = StringBuilder()
            for (idHitCounter in sortedHitCounters.take(100)) {
                val objectId = idHitCounter.getObjectId()
                val cachedEntry = sportCache?.get(objectId)
                if (cachedEntry == null) {
                    if (whereClause.isNotEmpty()) {
                        whereClause.append(" OR ")
                    }
                    // Each uncached top candidate adds one ID equality to the OR clause.
                    whereClause.append("(${ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_ID]} = $objectId)")
                } else {
                    result.add(cachedEntry)
                }
            }

            if (whereClause.isNotEmpty()) {
                val sortIdx = sportConverter.getColumnSortIndex(dbLocale)
                var c: Cursor? = null
                try {
                    val order = ISportTableProperties.DB_COLUMNS[sortIdx] + " " + sportConverter.sortOrder
                    // The loaded sports come after the cached ones, in the sport converter's
                    // locale sort order.
                    val query = "SELECT * FROM sportentry WHERE ( $whereClause ) ORDER BY $order"
                    c = database?.rawQuery(query, null)
                    if (c != null && c.moveToFirst()) {
                        do {
                            val entry = sportConverter.convertCursorToEntry(c, dbLocale)
                            if (entry != null) {
                                result.add(entry as Sport)
                            }
                        } while (c.moveToNext())
                    }
                } catch (ex: RuntimeException) {
                    Log.e(Util.cutLogTag("sportentry"), "Cannot get matching sport.", ex)
                } finally {
                    if (c != null && !c.isClosed) {
                        c.close()
                    }
                }
            }
        }
        return result
    }

    /**
     * Gets all phonetic code entries of a table that match one of the given codes and the app locale.
     *
     * @param tableName Phonetic code table to search in.
     * @param phoneticCodes Phonetic codes to find entries by; at most 250 are used.
     * @param appLocale Application locale for which entries will be searched.
     * @param permittedIdRanges Permitted ID ranges or null for no restriction.
     * @return List of [PhoneticCode] found in the database or an empty list.
     */
    private fun getPhoneticCodes(tableName: String?, phoneticCodes: List<CharSequence>, appLocale: AppLocale, permittedIdRanges: Collection<IdRange>?): List<PhoneticCode> {
        val databaseEntries = ArrayList<PhoneticCode>()
        if (!isOpen) {
            open()
            if (!isOpen) {
                Log.e(Util.cutLogTag(tableName), "Database not open! (057b)")
                return databaseEntries
            }
        }

        // An empty code list skips the query and returns an empty list.
        if (phoneticCodes.isNotEmpty()) {
            val sb = StringBuilder(35)
            sb.append("(((")
            // At most 250 codes are used. Both callers pass at most one code per word, and a split
            // never has more than 50 words.
            for (i in 0 until Math.min(phoneticCodes.size, 250)) {
                if (i > 0) {
                    sb.append(" OR ")
                }
                sb.append("( ${IPhoneticCodeTablesProperties.DB_COLUMNS[IPhoneticCodeTablesProperties.INDEX_CODE]} = '${phoneticCodes[i]}' )")
            }
            // Only rows for the given app locale's acronym match, so each language has its own
            // phonetic entries.
            sb.append(") AND ${IPhoneticCodeTablesProperties.DB_COLUMNS[IPhoneticCodeTablesProperties.INDEX_APP_LOCALE]} = '${appLocale.getAcronym()}' )")
            if (permittedIdRanges != null) {
                val colName = IPhoneticCodeTablesProperties.DB_COLUMNS[IPhoneticCodeTablesProperties.INDEX_ASSOCIATED_ID]
                val rangeWhereClause = IdRangeRegistry.getInstance().createWhereClause(colName, permittedIdRanges)
                sb.append(" AND ( $rangeWhereClause )")
            }
            sb.append(')')

            var c: Cursor? = null
            try {
                // The explicit column list keeps the positions in line with the phonetic code
                // converter.
                c = database?.query(tableName, IPhoneticCodeTablesProperties.DB_COLUMNS, sb.toString(), null, null, null, null)
                if (c != null && c.moveToFirst()) {
                    do {
                        val entry = phoneticCodeConverter.convertCursorToEntry(c, dbLocale)
                        if (entry != null) {
                            databaseEntries.add(entry as PhoneticCode)
                        }
                    } while (c.moveToNext())
                }
            } catch (ex: RuntimeException) {
                Log.e(Util.cutLogTag(tableName), "Cannot get phonetic code entries for code and app locale.", ex)
            } finally {
                if (c != null && !c.isClosed) {
                    c.close()
                }
            }
        }
        return databaseEntries
    }

    /**
     * Gets all sports that match a where clause, ordered by the sort column of the current locale.
     *
     * @param wherePattern WHERE clause to select sports by. May not be null.
     * @return List of [Sport] found in the database or an empty list.
     */
    private fun getSportsThatMatchPattern(wherePattern: String): List<Sport> {
        // Has no open check of its own: callers check isOpen first, and a null database just
        // yields an empty list.
        val result = ArrayList<Sport>()

        // Build query and execute it.
        val columnSortIndex = sportConverter.getColumnSortIndex(dbLocale)
        var c: Cursor? = null
        try {
            // The pattern is wrapped in parentheses, so ORs inside it cannot bind with the ORDER
            // BY part.
            val query = (
                "SELECT * FROM sportentry " +
                    "WHERE ( $wherePattern ) ORDER BY ${ISportTableProperties.DB_COLUMNS[columnSortIndex]} ${sportConverter.sortOrder}"
                )
            c = database?.rawQuery(query, null)
            if (c != null && c.moveToFirst()) {
                // Loop through all entries that are in the database and add them to the list.
                do {
                    val entry = sportConverter.convertCursorToEntry(c, dbLocale) as Sport?
                    if (entry != null) {
                        result.add(entry)
                    }
                } while (c.moveToNext())
            }
        } catch (ex: RuntimeException) {
            Log.e(Util.cutLogTag("sportentry"), "Cannot get matching sport.", ex)
        } finally {
            // Close the cursor if it has not been closed beforehand.
            if (c != null && !c.isClosed) {
                c.close()
            }
        }

        // Return what we have.
        return result
    }

    /**
     * Gets up to 500 foods from the in-memory food table that match a where clause.
     *
     * @param wherePattern WHERE clause text.
     * @return List of [Food] found in the database or an empty list.
     */
    private fun getFoodsThatMatchPattern(wherePattern: String): List<Food> {
        // Has no open check of its own, and the query has no ORDER BY, so rows come back in
        // whatever order SQLite returns. The LIMIT caps each call at 500 foods, which the search
        // stages in getFoodsThatMatch count against.
        val result = ArrayList<Food>()
        var c: Cursor? = null
        try {
            val tableName = "inmem.foodentry"
            val query = "SELECT * FROM $tableName WHERE ( $wherePattern ) LIMIT 500"
            c = database?.rawQuery(query, null)
            if (c != null && c.moveToFirst()) {
                do {
                    val entry = foodConverter.convertCursorToEntry(c, dbLocale)
                    if (entry != null) {
                        result.add(entry as Food)
                    }
                } while (c.moveToNext())
            }
        } catch (ex: RuntimeException) {
            Log.e(Util.cutLogTag("foodentry"), "Cannot get matching food.", ex)
        } finally {
            if (c != null && !c.isClosed) {
                c.close()
            }
        }
        return result
    }

    fun getBarcodesForFood(foodId: Long): Set<String> {
        // A LinkedHashSet keeps the query order and keeps an EAN only once, even when it appears
        // on several rows.
        val result = LinkedHashSet<String>()
        if (!isOpen) {
            open()
            if (!isOpen) {
                Log.e(Util.cutLogTag("barcodeentry"), "Database not open! (231b)")
                return result
            }
        }
        // IDs below 1 skip the query and return an empty set.
        if (foodId >= 1) {
            var entry: BarcodeAssignment?
            var c: Cursor? = null
            try {
                // Get the data, execute the query.
                val columnNames = IBarcodeTableProperties.DB_COLUMNS
                val selection = ("${columnNames[IBarcodeTableProperties.INDEX_FOOD_ID]} = $foodId")
                // database!! is reached only after the open check above.
                c = database!!.query("barcodeentry", null, selection, null, null, null, null)
                if (c != null && c.moveToFirst()) {
                    do {
                        entry = barcodeConverter.convertCursorToEntry(c, dbLocale) as BarcodeAssignment
                        result.add(entry.ean)
                    } while (c.moveToNext())
                }
            } catch (ex: RuntimeException) {
                Log.e(Util.cutLogTag("barcodeentry"), "Cannot get barcodes for food with ID $foodId.")
            } finally {
                if (c != null && !c.isClosed) {
                    c.close()
                }
            }
        }
        return result
    }

    /**
     * Returns -1 when no database is open; this getter never opens one.
     */
    val dbVersion: Int
        get() = database?.version ?: (-1)

    /**
     * All brand entities of the database.
     */
    val allBrands: List<Brand>
        get() {
            val tableName = "brandentry"
            val columnNames = IBrandTableProperties.DB_COLUMNS
            return getAll(tableName, columnNames, brandConverter) as List<Brand>
        }

    /**
     * Returns the open cursor to the caller, who must close it. The ID is aliased as _id, the
     * column name Android's CursorAdapter requires. whereClause goes in as raw SQL, and a null
     * value is appended as the text null, which matches no rows.
     */
    fun getAllFoodNamesAsCursor(whereClause: String?): Cursor? {
        if (!isOpen) {
            open()
            if (!isOpen) {
                Log.e(Util.cutLogTag("foodentry"), "Database not open! (002b)")
                return null
            }
        }
        val columnNames = IFoodTableProperties.DB_COLUMNS
        val stringBuilder = StringBuilder(111)
        stringBuilder.append("SELECT ")
        stringBuilder.append(columnNames[IFoodTableProperties.INDEX_ID]).append(" as _id")
        stringBuilder.append(", ").append(columnNames[IFoodTableProperties.INDEX_BRAND])
        stringBuilder.append(", ").append(columnNames[IFoodTableProperties.INDEX_NAME_EN])
        stringBuilder.append(", ").append(columnNames[IFoodTableProperties.INDEX_NAME_DE])
        stringBuilder.append(", ").append(columnNames[IFoodTableProperties.INDEX_NAME_ES])
        stringBuilder.append(", ").append(columnNames[IFoodTableProperties.INDEX_NAME_FR])
        stringBuilder.append(", ").append(columnNames[IFoodTableProperties.INDEX_NAME_IT])
        stringBuilder.append(" FROM inmem.foodentry")
        stringBuilder.append(" WHERE (")
        stringBuilder.append(whereClause)
        stringBuilder.append(") ORDER BY ")
        // Sorted by the food converter's locale column, the same order as the other food lists.
        val sortIdx: Int = foodConverter.getColumnSortIndex(dbLocale)
        stringBuilder.append(columnNames[sortIdx]).append(' ').append(foodConverter.sortOrder)
        return database?.rawQuery(stringBuilder.toString(), null)
    }

    companion object {
        private const val TAG: String = "CcnfEncryptedOfflineDatabaseHelper"

        private const val IN_MEMORY_DB_NAME = "inmem"
        /**
         * Shared name of the per-connection temporary table that the batch ID lookups fill and
         * join against.
         */
        private const val TEMP_ID_TABLE_NAME: String = "temp_ids"
        private const val TEMP_ID_TABLE_ID_COLUMN_NAME: String = "id"

        /**
         * Two Base64 strings that mixChannels decodes and XORs into the database password.
         */
        private const val INPUT_CHANNEL: String = "EQFlEnBBIhAbMhQgOyJWXw=="
        private const val OUTPUT_CHANNEL: String = "KEMpIERpZ2l0YWxDdXJlLg=="

        /**
         * Both locks live in the companion object, so they are shared by every helper instance,
         * not held per object.
         */
        private val SYNC_DB_ACCESS: Any = Any()
        private val SYNC_TEMP_DB_TABLE_ACCESS: Any = Any()

        /**
         * Charset used to turn the XOR result back into the password string.
         */
        private val ENCODING_CHARSET: Charset = Charsets.UTF_8

        /**
         * Prefers an existing offline.db in external storage whose folder is writable, then one in
         * internal storage. If neither exists, it returns the path under the writable path without
         * checking that the file is there, and open() then logs that the file is missing.
         */
        fun getDatabaseFile(context: Context): File {
            if (ExternalStorageHelper.isExternalStorageWritable()) {
                val externalFile = getDbFileOfPath(ExternalStorageHelper.getExternalFilesDir(context, null))
                if (checkDbFile(externalFile)) {
                    return externalFile!!
                }
            }
            val internalFile = getDbFileOfPath(ExternalStorageHelper.getInternalFilesDir(context))
            if (checkDbFile(internalFile)) {
                return internalFile!!
            }
            return getDbFileOfPath(File(ExternalStorageHelper.getWritablePath(context)))!!
        }

        /**
         * Unlike getDatabaseFile, this only requires a writable parent folder, so it gives a
         * target location even when no file exists there yet.
         */
        fun getExternalDatabaseFile(context: Context): File? {
            var result: File? = null
            if (ExternalStorageHelper.isExternalStorageWritable()) {
                val file = getDbFileOfPath(ExternalStorageHelper.getExternalFilesDir(context, null))
                if ((file != null) && (file.parentFile != null) && file.parentFile.canWrite()) {
                    result = file
                }
            }
            return result
        }

        /**
         * Internal counterpart of getExternalDatabaseFile: it needs a writable parent folder, not
         * an existing file.
         */
        fun getInternalDatabaseFile(context: Context): File? {
            var result: File? = null
            val file = getDbFileOfPath(ExternalStorageHelper.getInternalFilesDir(context))
            if ((file != null) && (file.parentFile != null) && file.parentFile.canWrite()) {
                result = file
            }
            return result
        }

        /**
         * A null directory gives null, and the checks below treat null as not usable.
         */
        private fun getDbFileOfPath(path: File?): File? = path?.let { File(it, "offline.db") }

        /**
         * True only when the file exists and its parent folder is writable.
         */
        private fun checkDbFile(file: File?): Boolean {
            var result = false
            if (file?.exists() == true && file.parentFile != null && file.parentFile.canWrite()) {
                result = true
            }
            return result
        }

        /**
         * XORs the two decoded byte arrays position by position; for example, bytes 0x0F and 0x33
         * give 0x3C. The result has the first array's length, so the second array must be at least
         * as long, or indexing throws. The bytes are then read as UTF-8.
         */
        fun mixChannels(inputChannel: String, outputChannel: String): String {
            val raw1 = Base64.decode(inputChannel, 0)
            val raw2 = Base64.decode(outputChannel, 0)
            val orig = ByteArray(raw1.size)
            for (k in raw1.indices) {
                orig[k] = (raw1[k].toInt() xor raw2[k].toInt()).toByte()
            }
            return String(orig, ENCODING_CHARSET)
        }

        /**
         * Splits a multi-word text into lower-case single words without accents (at most 50, no duplicates).
         *
         * @param text Text to split into words.
         * @return Words or an empty array.
         */
        fun splitTextIntoWords(text: String): Array<String> {
            val locale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY)
            // Lowercasing happens before accent removal, so the words line up with the lowercase
            // no-accent columns in the LIKE searches.
            var checkText = text.lowercase(locale)
            checkText = AccentRemover.removeAccents(checkText)
            // Tokens split on spaces and the listed punctuation. For example, "Apple-pie, hot"
            // gives "apple", "pie" and "hot".
            val wordLexer = StringTokenizer(checkText, " /+-()[]{}.,;&")
            val searchTextWords = ArrayList<String>()
            // The limit is checked before each token is read, so at most 50 distinct words are
            // kept and the rest of the text is ignored.
            while (wordLexer.hasMoreTokens() && (searchTextWords.size < 50)) {
                val word = wordLexer.nextToken()
                val trimmedWord = word.trim()
                // Trimming removes tabs or line breaks at the ends of a token, since only spaces
                // are delimiters. Empty tokens and repeated words are dropped.
                if ((trimmedWord.isNotEmpty()) && !searchTextWords.contains(trimmedWord)) {
                    searchTextWords.add(trimmedWord)
                }
            }
            if (searchTextWords.size > 1) {
                // sortBy is stable, so words of equal length keep their input order. "apple",
                // "pie", "hot" becomes "pie", "hot", "apple", which is the order the combination
                // searches use when they take the first five words.
                searchTextWords.sortBy { it.length }
            }
            return searchTextWords.toTypedArray()
        }

        /**
         * Converts a search text into a SQLite LIKE pattern. '*' becomes '%', '?' becomes '_' and quotes are
         * escaped. A leading '%' is added unless only the start is searched or the text starts with a wildcard;
         * a trailing '%' is added unless the text ends with a wildcard.
         *
         * @param searchText Text to convert into a SQLite query pattern.
         * @param startsWithOnly True, if only search for text in front of the search text.
         * @return The searchPattern.
         */
        fun convertSearchStringToPattern(searchText: String, startsWithOnly: Boolean): String {
            // Replace asterisk and quotes by SQLite's wildcard.
            var textCopy = searchText.replace("*", "%").replace("?", "_").replace("'", "''")
            // Traces: ("apf", true) gives "apf%", ("apf", false) gives "%apf%", "*apf" with false
            // gives "%apf%", and "o'neil" with false gives "%o''neil%". An empty text gives "%",
            // which matches every non-null value.
            val sb = StringBuilder()
            if (!startsWithOnly) {
                if ((textCopy.isNotEmpty()) && ((textCopy[0] != '%') && (textCopy[0] != '_'))) {
                    sb.append('%')
                }
            }
            sb.append(textCopy)
            // Append an wildcard if the search text does not end with one.
            if (!textCopy.endsWith("%") && !textCopy.endsWith("_")) {
                sb.append('%')
            }
            return sb.toString()
        }

        /**
         * Converts two search words into one SQLite LIKE pattern that matches them in the given order.
         */
        fun convertSearchStringToPattern(searchText1: String, searchText2: String): String {
            // Replace asterisk and quotes by SQLite's wildcard.
            val textCopy1 = searchText1.replace("*", "%").replace("?", "_").replace("'", "''")
            // Same conversion as the one-word form for each word. Example: "hot" and "dog" give
            // "%hot%dog%". With an empty second word the result is "%hot%".
            val textCopy2 = searchText2.replace("*", "%").replace("?", "_").replace("'", "''")
            val sb = StringBuilder()
            if ((textCopy1.isNotEmpty()) && ((textCopy1[0] != '%') && (textCopy1[0] != '_'))) {
                sb.append('%')
            }
            sb.append(textCopy1)
            // The middle '%' is left out when the first word already ends with '%' or the second
            // starts with '%', so no doubled wildcard appears.
            if (!textCopy1.endsWith("%") && ((!textCopy2.isEmpty()) && (textCopy2[0] != '%'))) {
                sb.append('%')
            }
            sb.append(textCopy2)
            if (!textCopy2.endsWith("%") && !textCopy2.endsWith("_")) {
                sb.append('%')
            }
            return sb.toString()
        }

        /**
         * Converts three search words into one SQLite LIKE pattern that matches them in the given order.
         */
        fun convertSearchStringToPattern(searchText1: String, searchText2: String, searchText3: String): String {
            // Replace asterisk and quotes by SQLite's wildcard.
            val textCopy1 = searchText1.replace("*", "%").replace("?", "_").replace("'", "''")
            // Example: "red", "hot" and "chili" give "%red%hot%chili%". A '%' between two words is
            // only added when neither side already has one.
            val textCopy2 = searchText2.replace("*", "%").replace("?", "_").replace("'", "''")
            val textCopy3 = searchText3.replace("*", "%").replace("?", "_").replace("'", "''")
            val sb = StringBuilder()
            if ((!textCopy1.isEmpty()) && ((textCopy1[0] != '%') && (textCopy1[0] != '_'))) {
                sb.append('%')
            }
            sb.append(textCopy1)
            if (!textCopy1.endsWith("%") && (!textCopy2.isEmpty()) && (textCopy2[0] != '%')) {
                sb.append('%')
            }
            sb.append(textCopy2)
            if (!textCopy2.endsWith("%") && (!textCopy3.isEmpty()) && (textCopy3[0] != '%')) {
                sb.append('%')
            }
            sb.append(textCopy3)
            if (!textCopy3.endsWith("%") && !textCopy3.endsWith("_")) {
                sb.append('%')
            }
            return sb.toString()
        }
    }
}
