/*
 * Reads a SQLCipher-encrypted offline database of foods, portions, barcodes, categories and
 * sports, and turns rows into data objects through one converter object per entity. open() finds
 * the database file and opens it with a passphrase built by mixChannels. It then attaches an
 * in-memory database and copies the whole foodentry table into it, so every food query reads
 * inmem.foodentry while the other tables are read from the file. Most getters check isOpen, build
 * SQL text, walk a cursor through a converter, close the cursor and log SQL errors instead of
 * throwing, returning null, zero or an empty collection. Text search splits input with
 * splitTextIntoWords and turns words into LIKE patterns, fuzzy search ranks IDs by Double
 * Metaphone code hits, and batch lookups by ID share one temporary ID table under a lock.
 */
package org.calnenia.ccnf.common.io.database

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.SQLException
import android.util.Base64
import android.util.Log
import java.io.File
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.HashMap
import java.util.StringTokenizer
import java.util.TreeSet
import kotlin.text.Charsets
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteException
import org.calnenia.android.common.billing.characters.IdRange
import org.calnenia.android.common.database.DatabaseIdCache
import org.calnenia.android.common.database.IIdProvider
import org.calnenia.android.common.database.OffsetCursor
import app.util.ExternalStorageHelper
import org.calnenia.android.common.util.LocaleUtil
import org.calnenia.android.common.util.Util
import textutil.AccentRemover
import app.counting.IdRangeRegistry
import org.calnenia.ccnf.common.io.data.BarcodeAssignment
import org.calnenia.ccnf.common.io.data.Category
import org.calnenia.ccnf.common.io.data.Food
import org.calnenia.ccnf.common.io.data.FoodReplacement
import org.calnenia.ccnf.common.io.data.PhoneticAlgorithm
import org.calnenia.ccnf.common.io.data.PhoneticCode
import org.calnenia.ccnf.common.io.data.Portion
import org.calnenia.ccnf.common.io.data.Sport
import org.calnenia.ccnf.common.io.prefs.AppLocale
import org.calnenia.ccnf.common.io.database.converter.CategoryConverter
import org.calnenia.ccnf.common.io.database.converter.FoodConverter
import org.calnenia.ccnf.common.io.database.converter.FoodReplacementConverter
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter
import org.calnenia.ccnf.common.io.database.converter.PhoneticCodeConverter
import org.calnenia.ccnf.common.io.database.converter.PortionConverter
import org.calnenia.ccnf.common.io.database.converter.SportConverter
import org.calnenia.ccnf.common.io.database.converter.SportsCategoryConverter
import org.calnenia.ccnf.common.io.database.tableproperties.IBarcodeTableProperties
import org.calnenia.ccnf.common.io.database.tableproperties.ICategoryTableProperties
import org.calnenia.ccnf.common.io.database.tableproperties.IFoodTableProperties
import org.calnenia.ccnf.common.io.database.tableproperties.IPhoneticCodeTablesProperties
import org.calnenia.ccnf.common.io.database.tableproperties.IPortionTableProperties
import org.calnenia.ccnf.common.io.database.tableproperties.ISportTableProperties
import org.calnenia.ccnf.common.io.database.util.IdHitCounter
import org.calnenia.ccnf.common.io.database.util.PermutationUtil

/** Handles access to the encrypted offline db. */
class CcnfEncryptedDatabaseHelper(context: Context, var dbLocale: AppLocale) {
    /**
     * Null until open() succeeds and reset to null by close(); open, close and isOpen hold
     * SYNC_DB_ACCESS while reading or replacing it, and the query methods check isOpen before
     * using it.
     */
    private var database: SQLiteDatabase? = null

    /** converter for categories */
    private val categoryConverter: CategoryConverter
    /**
     * Each converter turns a cursor row into its entity for dbLocale and supplies the sort column
     * index and sort order, and for foods and sports the accent-free name column index, that the
     * queries below use; one instance per kind is reused for every call.
     */
    private val foodConverter: FoodConverter
    private val portionConverter: PortionConverter
    private val phoneticCodeConverter: PhoneticCodeConverter
    private val foodReplacementConverter: FoodReplacementConverter
    private val sportsCategoryConverter: SportsCategoryConverter
    private val sportConverter: SportConverter


    init {
        // SQLCipher's native libraries must be loaded before any SQLiteDatabase call, so this runs
        // first; the file itself is opened only later by open(context).
        SQLiteDatabase.loadLibs(context)

        this.categoryConverter = CategoryConverter()
        this.foodConverter = FoodConverter()
        this.portionConverter = PortionConverter()
        this.phoneticCodeConverter = PhoneticCodeConverter()
        this.foodReplacementConverter = FoodReplacementConverter()
        this.sportsCategoryConverter = SportsCategoryConverter()
        this.sportConverter = SportConverter()
    }


    /**
     * Returns false and logs when the statement throws; when database is null the ?. skips the
     * call and true is returned, but fillTempDbTable rules that case out before calling.
     */
    private fun createTempDbTable(): Boolean {
        var ret = false
        try {
            // TEMP places the table in the temp schema, so it belongs to this connection only and
            // disappears when the database is closed.
            database?.execSQL("CREATE TEMP TABLE $TEMP_ID_TABLE_NAME ( $TEMP_ID_TABLE_ID_COLUMN_NAME INTEGER PRIMARY KEY );")
            ret = true
        } catch (e: SQLException) {
            Log.e(Util.cutLogTag(TEMP_ID_TABLE_NAME), "Cannot create temporary table.", e)
        } catch (e: SQLiteException) {
            Log.e(Util.cutLogTag(TEMP_ID_TABLE_NAME), "Cannot create temporary table (3).", e)
        }

        return ret
    }


    private fun dropTempDbTable(): Boolean {
        var ret = false
        try {
            // IF EXISTS keeps the very first call, made before any temp table exists, from
            // failing.
            database?.execSQL("DROP TABLE IF EXISTS $TEMP_ID_TABLE_NAME;")
            ret = true
        } catch (e: SQLException) {
            Log.e(Util.cutLogTag(TEMP_ID_TABLE_NAME), "Cannot drop temporary table.", e)
        } catch (e: SQLiteException) {
            Log.e(Util.cutLogTag(TEMP_ID_TABLE_NAME), "Cannot drop temporary table (3).", e)
        }

        return ret
    }


    /**
     * Replaces the contents of the temp ID table with ids: the table is dropped, recreated and
     * filled with every ID inside one transaction. A missing database or an empty collection does
     * nothing, and a failed drop or create returns early, leaving the following join to run
     * against whatever table state exists. Callers hold SYNC_TEMP_DB_TABLE_ACCESS across this fill
     * and their join so the batches of concurrent callers do not interleave.
     */
    private fun fillTempDbTable(ids: Collection<Long>) {
        if (database == null || ids.isEmpty()) {
            return
        }

        if (!dropTempDbTable()) {
            return
        }

        if (!createTempDbTable()) {
            return
        }

        // All inserts commit together; if an exception is caught, setTransactionSuccessful is
        // skipped and endTransaction in finally rolls the inserts back.
        database?.beginTransaction()
        try {
            // Literal column name; it has to match TEMP_ID_TABLE_ID_COLUMN_NAME for the values to
            // land in the key column.
            val val_id = "id"
            var vals: ContentValues


            val valsList: MutableList<ContentValues> = ArrayList()
            for (_id in ids) {
                vals = ContentValues()
                vals.put(val_id, _id)
                valsList.add(vals)
            }

            for (_vals in valsList) {
                // Each ContentValues holds one key and value, so every call inserts a single row
                // for one ID.
                database?.insert(TEMP_ID_TABLE_NAME, null, _vals)
            }

            database?.setTransactionSuccessful()
        } catch (e: SQLException) {
            Log.e(
                Util.cutLogTag(TEMP_ID_TABLE_NAME),
                "Error while inserting an ID into the temporary table.",
                e
            )
        } catch (e: SQLiteException) {
            Log.e(
                Util.cutLogTag(TEMP_ID_TABLE_NAME),
                "Error while inserting an ID into the temporary table (3).",
                e
            )
        } finally {
            database?.endTransaction()
        }
    }


    /**
     * Loads the first row of tableName whose columnIdName equals _id and converts it with
     * databaseEntryConverter, or returns null when the database is closed, no row matches or the
     * query throws. The WHERE text is the column name followed by =42 for _id 42, so columnIdName
     * must be a plain column name. getCategory, getSport, getSportsCategory and, through
     * getFoodInternal, the food lookups use it.
     */
    private operator fun get(
        _id: Long,
        tableName: String,
        columnIdName: String,
        databaseEntryConverter: IDatabaseEntryConverter
    ): IIdProvider? {
        if (!isOpen) {
            Log.e(Util.cutLogTag(tableName), "Database not open! (117b)")
            return null
        }

        val columnIdNameSb = StringBuilder(columnIdName)
        columnIdNameSb.append("=").append(_id)

        var cur: Cursor? = null
        var returnValue: IIdProvider? = null
        try {
            cur = database?.query(
                tableName,
                null,
                columnIdNameSb.toString(),
                null,
                null,
                null,
                null
            )
            // Only the first row is converted; any further row with the same ID is ignored.
            if (cur != null && cur.moveToFirst()) {
                returnValue = databaseEntryConverter.convertCursorToEntry(
                    cur,
                    dbLocale
                )
            }
        } catch (e: SQLException) {
            Log.e(Util.cutLogTag(tableName), "Cannot get entry with ID $_id.")
        } catch (e: SQLiteException) {
            Log.e(Util.cutLogTag(tableName), "Cannot get entry with ID $_id (3).")
        } finally {
            if (cur != null && !cur.isClosed) {
                cur.close()
            }
        }

        return returnValue
    }


    /**
     * Returns every row of tableName converted through databaseEntryConverter, skipping rows the
     * converter maps to null. The ORDER BY column is taken from columnNames at the converter's
     * sort index for dbLocale, so columnNames must be the column array of the table the converter
     * reads. On a closed database the list is empty, and on an SQL error it holds the rows read
     * before the error.
     */
    private fun getAll(
        tableName: String,
        columnNames: Array<String>,
        databaseEntryConverter: IDatabaseEntryConverter
    ): List<IIdProvider> {
        val entries = ArrayList<IIdProvider>()
        if (!isOpen) {
            Log.e(Util.cutLogTag(tableName), "Database not open! (121a)")
            return entries
        }

        var cur: Cursor? = null
        try {
            // A null projection selects all columns; the sort text is the chosen column name, a
            // space and the converter's sort order.
            cur = database?.query(
                tableName,
                null,
                null,
                null,
                null,
                null,
                columnNames[databaseEntryConverter.getColumnSortIndex(dbLocale)] + " " + databaseEntryConverter.sortOrder
            )
            if (cur != null && cur.moveToFirst()) {
                do {
                    val entry = databaseEntryConverter.convertCursorToEntry(
                        cur,
                        dbLocale
                    )
                    if (entry != null) {
                        entries.add(entry)
                    }
                } while (cur.moveToNext())
            }
        } catch (e: SQLException) {
            Log.e(Util.cutLogTag(tableName), "Cannot get all entries.", e)
        } catch (e: SQLiteException) {
            Log.e(Util.cutLogTag(tableName), "Cannot get all entries (3).", e)
        } finally {
            if (cur != null && !cur.isClosed) {
                cur.close()
            }
        }

        return entries
    }


    /**
     * Looks up a food in inmem.foodentry; when it is absent and level is below 6, the ID is
     * redirected through foodreplacement and the lookup repeats one level deeper. getFood starts
     * at level 1, so levels 1 to 6 allow at most five replacement hops: 10 missing, 10 to 20, 20
     * missing, 20 to 30, 30 found returns the row of food 30. A longer chain or a replacement
     * cycle ends with null after the sixth lookup.
     */
    private fun getFoodInternal(_id: Long, level: Int): Food? {
        var returnValue: Food? = null

        returnValue = get(
            _id,
            "$IN_MEMORY_DB_NAME.foodentry",
            IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID],
            this.foodConverter
        ) as Food?

        if (returnValue == null && level < 6) {
            val replacementId = getFoodReplacementId(_id)
            if (replacementId != null) {
                returnValue = getFoodInternal(replacementId, level + 1)
            }
        }

        return returnValue
    }


    /**
     * Returns the target ID of the first foodreplacement row whose source column equals _id, or
     * null when there is none or the query fails. This reads the foodreplacement table of the
     * attached file, not the in-memory copy, and does not check isOpen; with no database the ?.
     * yields no cursor and null comes back.
     */
    private fun getFoodReplacementId(_id: Long): Long? {
        var ret: Long? = null

        val whereClause =
            IFoodReplacementTableProperties.DB_COLUMNS[IFoodReplacementTableProperties.INDEX_FROM_FOOD_ID] + " = " + _id.toString()
        var cur: Cursor? = null

        try {
            cur = database?.query(
                "foodreplacement",
                null,
                whereClause,
                null,
                null,
                null,
                null
            )
            if (cur != null && cur.moveToFirst()) {
                val entry = this.foodReplacementConverter.convertCursorToEntry(
                    cur,
                    dbLocale
                )
                if (entry != null) {
                    // The converter returns the generic interface type, so the row is cast to
                    // FoodReplacement to read toId.
                    ret = (entry as FoodReplacement).toId
                }
            }
        } catch (e: SQLException) {
            Log.e(
                Util.cutLogTag("foodreplacement"),
                "Cannot get food replacement for food ID $_id."
            )
        } catch (e: SQLiteException) {
            Log.e(
                Util.cutLogTag("foodreplacement"),
                "Cannot get food replacement for food ID $_id (3)."
            )
        } finally {
            if (cur != null && !cur.isClosed) {
                cur.close()
            }
        }

        return ret
    }


    /**
     * Runs SELECT * on inmem.foodentry with pattern inserted verbatim as the WHERE condition,
     * capped at 500 rows, and converts each row. pattern must already be valid SQL with quotes
     * doubled, which convertSearchStringToPattern provides for search words. No ORDER BY is given,
     * so which 500 rows a broad pattern returns depends on SQLite's scan order; callers check
     * isOpen beforehand.
     */
    private fun getFoodsThatMatchPattern(pattern: String): List<Food> {
        val foods = ArrayList<Food>()

        var cur: Cursor? = null
        try {
            val query =
                "SELECT * FROM " + IN_MEMORY_DB_NAME + ".foodentry WHERE ( " + pattern + " ) LIMIT 500"
            cur = database?.rawQuery(query, null)
            if (cur != null && cur.moveToFirst()) {
                do {
                    val entry = foodConverter.convertCursorToEntry(
                        cur,
                        dbLocale
                    )
                    if (entry != null) {
                        foods.add(entry as Food)
                    }
                } while (cur.moveToNext())
            }
        } catch (e: SQLException) {
            Log.e(Util.cutLogTag("foodentry"), "Cannot get matching food.", e)
        } catch (e: SQLiteException) {
            Log.e(Util.cutLogTag("foodentry"), "Cannot get matching food (3).", e)
        } finally {
            if (cur != null && !cur.isClosed) {
                cur.close()
            }
        }

        return foods
    }


    /**
     * Collects rows of tableName whose code equals any of the first 250 entries of foodNameCodes,
     * whose locale column equals appLocale.acronym and, when permittedIdRanges is not null, whose
     * associated ID satisfies the clause built by IdRangeRegistry. Codes go between single quotes
     * unescaped, so they must not contain a quote. An empty code list returns an empty list
     * without querying.
     */
    private fun getPhoneticCodes(
        tableName: String,
        foodNameCodes: List<String>,
        appLocale: AppLocale,
        permittedIdRanges: Collection<IdRange?>?
    ): List<PhoneticCode> {
        val codes = ArrayList<PhoneticCode>()
        if (!isOpen) {
            Log.e(
                Util.cutLogTag(tableName),
                "Database not open! (057b)"
            )
            return codes
        }

        if (foodNameCodes.isEmpty()) {
            return codes
        }

        // Initial capacity only; the builder grows as codes are appended.
        val sb = StringBuilder(5 * 7)
        // The three opening parentheses close after the OR list, after the locale test and at the
        // very end, giving (((c1) OR (c2)) AND locale) AND (ranges) inside one outer pair once the
        // optional range clause is added.
        sb.append("(")
        sb.append("(")
        sb.append("(")

        // At most 250 codes enter the OR list; with 300 codes, indices 0 to 249 are used and the
        // rest are ignored.
        val max = if (foodNameCodes.size < 250)
            foodNameCodes.size
        else
            250
        for (i in 0 until max) {
            val code = foodNameCodes[i]

            if (i > 0) {
                sb.append(" OR ")
            }
            sb.append("( ")
                .append(IPhoneticCodeTablesProperties.DB_COLUMNS[IPhoneticCodeTablesProperties.INDEX_CODE])
                .append(" = '")
                .append(code)
                .append("' )")
        }

        val dbColumns = IPhoneticCodeTablesProperties.DB_COLUMNS
        sb.append(") AND ").append(dbColumns[IPhoneticCodeTablesProperties.INDEX_APP_LOCALE])
            .append(" = '")
            .append(appLocale.acronym)
            .append("' )")

        if (permittedIdRanges != null) {
            sb.append(" AND ( ")
                .append(IdRangeRegistry.getInstance().createWhereClause(dbColumns[IPhoneticCodeTablesProperties.INDEX_ASSOCIATED_ID], permittedIdRanges))
                .append(" )")
        }

        sb.append(")")

        var cur: Cursor? = null
        try {
            // Only the phonetic table's columns are projected, in the order of that array.
            cur = database?.query(
                tableName,
                dbColumns,
                sb.toString(),
                null,
                null,
                null,
                null
            )
            if (cur != null && cur.moveToFirst()) {
                do {
                    val entry = this.phoneticCodeConverter.convertCursorToEntry(
                        cur,
                        dbLocale
                    )
                    if (entry != null) {
                        codes.add(entry as PhoneticCode)
                    }
                } while (cur.moveToNext())
            }
        } catch (e: SQLException) {
            Log.e(
                Util.cutLogTag(tableName),
                "Cannot get phonetic code entries for code and app locale.",
                e
            )
        } catch (e: SQLiteException) {
            Log.e(
                Util.cutLogTag(tableName),
                "Cannot get phonetic code entries for code and app locale (3).",
                e
            )
        } finally {
            if (cur != null && !cur.isClosed) {
                cur.close()
            }
        }

        return codes
    }


    /**
     * Runs pattern as the WHERE condition against sportentry in the attached file and returns the
     * converted rows sorted by the sport converter's locale sort column and order. Unlike the food
     * variant no row limit is applied.
     */
    private fun getSportsThatMatchPattern(pattern: String): List<Sport> {
        val sports = ArrayList<Sport>()
        val sortColumnIndex = sportConverter.getColumnSortIndex(dbLocale)

        var cur: Cursor? = null
        try {
            val query =
                "SELECT * FROM sportentry WHERE ( " + pattern + " ) ORDER BY " + ISportTableProperties.DB_COLUMNS[sortColumnIndex] + " " + sportConverter.sortOrder
            cur = database?.rawQuery(query, null)
            if (cur != null && cur.moveToFirst()) {
                do {
                    val entry = sportConverter.convertCursorToEntry(
                        cur,
                        dbLocale
                    ) as Sport?
                    if (entry != null) {
                        sports.add(entry)
                    }
                } while (cur.moveToNext())
            }
        } catch (e: SQLException) {
            Log.e(Util.cutLogTag("sportentry"), "Cannot get matching sport.", e)
        } catch (e: SQLiteException) {
            Log.e(Util.cutLogTag("sportentry"), "Cannot get matching sport (3).", e)
        } finally {
            if (cur != null && !cur.isClosed) {
                cur.close()
            }
        }

        return sports
    }


    /**
     * Initialize the in-memory database and fill it with all records from the regular offline database
     */
    private fun initAndFillInMemoryDb() {
        // Attach an in-memory database
        try {
            // ':memory:' attaches a new empty database that lives only as long as this connection;
            // a failure is logged, and the following steps then fail and log as well.
            database!!.execSQL("ATTACH DATABASE ':memory:' as " + IN_MEMORY_DB_NAME + ";")
        } catch (e: SQLException) {
            Log.e(Util.cutLogTag("CCNF_DATABASE"), "Unable to attach in-memory database", e)
        }

        // Create the table in the in-memory database
        var sql = IFoodTableProperties.CREATE_TABLE
        // The stored CREATE TABLE text is reused with the schema name prefixed; the replacement
        // only takes effect if CREATE_TABLE contains exactly the text CREATE TABLE foodentry (,
        // otherwise the unqualified name stays.
        sql = sql.replace(
            "CREATE TABLE foodentry (",
            "CREATE TABLE " + IN_MEMORY_DB_NAME + ".foodentry ("
        )
        try {
            database!!.execSQL(sql)
        } catch (e: SQLException) {
            Log.e(
                Util.cutLogTag("CCNF_DATABASE"),
                "Unable to execute create database SQL command for table: " + IN_MEMORY_DB_NAME + ".foodentry",
                e
            )
        }

        // Insert all records from table on disk to table in memory
        try {
            // SELECT * copies columns by position, so the in-memory table relies on CREATE_TABLE
            // declaring the same columns in the same order as the table in the file.
            sql =
                "INSERT INTO " + IN_MEMORY_DB_NAME + ".foodentry SELECT * FROM foodentry;"
            database!!.execSQL(sql)
        } catch (e: SQLException) {
            Log.e(
                Util.cutLogTag("CCNF_DATABASE"),
                "Unable to copy food table into memory: " + IN_MEMORY_DB_NAME + ".foodentry",
                e
            )
        }
    }


    /**
     * Builds the database passphrase: both arguments are Base64-decoded, XORed byte by byte over
     * the length of the first, and the bytes are decoded as UTF-8 text. The second array must be
     * at least as long as the first or indexing throws ArrayIndexOutOfBoundsException; extra bytes
     * of the second are ignored.
     */
    private fun mixChannels(inputChannel: String, outputChannel: String): String {
        var bic = StringBuilder()
        // Flag 0 is Base64.DEFAULT.
        val inputData = Base64.decode(inputChannel, 0)
        val outputData = Base64.decode(outputChannel, 0)
        val bicData = ByteArray(inputData.size)
        for (i in inputData.indices) {
            bicData[i] = (inputData[i].toInt() xor outputData[i].toInt()).toByte()
        }

        // Byte sequences that are not valid UTF-8 are replaced while decoding, so the passphrase
        // is the decoded text rather than the raw XOR bytes.
        bic = StringBuilder(String(bicData, ENCODING_CHARSET))

        return bic.toString()
    }


    /**
     * Removes the user wildcards * and ? and the quote character, so "o'br*ien?" becomes "obrien";
     * fuzzy search uses this before phonetic encoding.
     */
    private fun removeSearchStringCharacters(term: String): String {
        val sb = StringBuilder(term.replace("*", ""))
        return sb.toString().replace("?", "").replace("'", "")
    }


    /**
     * Closes the handle under SYNC_DB_ACCESS and clears it, so isOpen turns false and a later
     * open(context) reopens the file. The in-memory food copy and the temp ID table belong to the
     * closed connection; the next open rebuilds the copy and the next batch lookup recreates the
     * temp table.
     */
    fun close() {
        synchronized(SYNC_DB_ACCESS) {
            database.let {
                if (it != null) {
                    if (it.isOpen) {
                        it.close()
                    }

                    database = null
                }
            }
        }
    }


    /**
     * True when barcodeentry holds a row with both the entry's EAN and food ID. Quotes in the EAN
     * are doubled for the SQL literal; a null EAN is appended as the text null inside quotes, so
     * it matches only a stored string of that text. The food ID is compared as given, without
     * following replacements.
     */
    fun existsBarcode(entry: BarcodeAssignment): Boolean {
        var ret = false

        if (!isOpen) {
            Log.e(
                Util.cutLogTag("barcodeentry"),
                "Database not open! (087b)"
            )
            return ret
        }

        val columnNames =
            IBarcodeTableProperties.DB_COLUMNS
        val sb = StringBuilder(columnNames[IBarcodeTableProperties.INDEX_EAN])
        sb.append(" = '").append(entry.ean?.replace("'", "''")).append("'")
            .append(" AND ")
            .append(columnNames[IBarcodeTableProperties.INDEX_FOOD_ID])
            .append(" = ").append(entry.foodId)

        var cur: Cursor? = null
        try {
            cur = database?.query(
                "barcodeentry",
                null,
                sb.toString(),
                null,
                null,
                null,
                null
            )
            if (cur != null && cur.moveToFirst()) {
                ret = true
            }
        } catch (e: SQLException) {
            Log.e(
                Util.cutLogTag("barcodeentry"),
                "Cannot get entry with EAN " + entry.ean + " and food ID " + entry.foodId + "."
            )
        } catch (e: SQLiteException) {
            Log.e(
                Util.cutLogTag("barcodeentry"),
                "Cannot get entry with EAN " + entry.ean + " and food ID " + entry.foodId + " (3)."
            )
        } finally {
            if (cur != null && !cur.isClosed) {
                cur.close()
            }
        }

        return ret
    }


    /**
     * Goes through getFood, so an ID that is absent but redirected through foodreplacement to an
     * existing food counts as existing.
     */
    fun existsFood(id: Long): Boolean {
        var ret = false

        ret = (this.getFood(id) != null)

        return ret
    }


    /**
     * Reads all of categoryentry sorted by the category converter; the list is cast unchecked to
     * List<Category>, which holds as long as categoryConverter produces Category objects.
     */
    fun getAllFoodCategories(): List<Category> {
        val tableColumnNames =
            ICategoryTableProperties.DB_COLUMNS

        val ret = ArrayList<IIdProvider>()
        ret.addAll(
            getAll(
                "categoryentry",
                tableColumnNames,
                categoryConverter
            )
        )

        return ret as List<Category>
    }


    /**
     * Returns an open cursor over inmem.foodentry with the ID aliased as _id plus brand and the
     * five localized name columns, filtered by whereClause and sorted the way the food converter
     * sorts. The caller owns the cursor and must close it. whereClause is inserted raw inside
     * parentheses; a null value becomes the text null, and WHERE (null) selects no rows. SQL
     * errors are not caught here and reach the caller.
     */
    fun getAllFoodNamesAsCursor(whereClause: String?): android.database.Cursor? {
        if (!isOpen) {
            Log.e(Util.cutLogTag("foodentry"), "Database not open! (002b)")
            return null
        }

        val dbColumns = IFoodTableProperties.DB_COLUMNS
        val sql = StringBuilder("SELECT ")
        // The _id alias is the column name Android's CursorAdapter classes require.
        sql.append(dbColumns[IFoodTableProperties.INDEX_ID])
            .append(" as ")
            .append("_id")
            .append(", ")
            .append(dbColumns[IFoodTableProperties.INDEX_BRAND])
            .append(", ")
            .append(dbColumns[IFoodTableProperties.INDEX_NAME_EN])
            .append(", ")
            .append(dbColumns[IFoodTableProperties.INDEX_NAME_DE])
            .append(", ")
            .append(dbColumns[IFoodTableProperties.INDEX_NAME_ES])
            .append(", ")
            .append(dbColumns[IFoodTableProperties.INDEX_NAME_FR])
            .append(", ")
            .append(dbColumns[IFoodTableProperties.INDEX_NAME_IT])
            .append(" FROM ")
        sql.append(IN_MEMORY_DB_NAME).append(".").append("foodentry")
        sql.append(" ")
        sql.append("WHERE")
        sql.append(" (")
        sql.append(whereClause)
        sql.append(") ")
        sql.append("ORDER BY")
        sql.append(" ").append(dbColumns[this.foodConverter.getColumnSortIndex(this.dbLocale)])
        sql.append(" ").append(this.foodConverter.sortOrder)

        return database?.rawQuery(sql.toString(), null)
    }


    /**
     * Same as getAllFoodCategories, read from sportscategoryentry through the sports category
     * converter.
     */
    fun getAllSportsCategories(): List<Category> {
        val tableColumnNames =
            ICategoryTableProperties.DB_COLUMNS

        val ret = ArrayList<IIdProvider>()
        ret.addAll(
            getAll(
                "sportscategoryentry",
                tableColumnNames,
                sportsCategoryConverter
            )
        )

        return ret as List<Category>
    }


    /**
     * Single-row lookup through get; returns null when the database is closed, no category has
     * this ID or the query fails.
     */
    fun getCategory(id: Long): Category? {
        // assumption: column with id is column 0
        val columnIdName =
            ICategoryTableProperties.DB_COLUMNS[ICategoryTableProperties.INDEX_ID]

        return get(
            id,
            "categoryentry",
            columnIdName,
            categoryConverter
        ) as Category?
    }


    /**
     * Returns categories whose parent column equals parentId, sorted by the category converter's
     * column and order for dbLocale. Rows the converter maps to null are skipped, so no null
     * reaches the list even though its type allows it.
     */
    fun getChildrenForCategory(parentId: Long): List<Category?> {
        val returnValue = ArrayList<Category?>()
        if (!isOpen) {
            Log.e(Util.cutLogTag("categoryentry"), "Database not open! (004b)")
            return returnValue
        }

        var cur: Cursor? = null
        try {
            val dbColumnNames =
                ICategoryTableProperties.DB_COLUMNS
            cur = database?.query(
                "categoryentry",
                dbColumnNames,
                dbColumnNames[ICategoryTableProperties.INDEX_PARENT_ID] + " = " + parentId,
                null,
                null,
                null,
                dbColumnNames[categoryConverter.getColumnSortIndex(dbLocale)] + " " + categoryConverter.sortOrder
            )
            if (cur != null && cur.moveToFirst()) {
                do {
                    val entry = categoryConverter.convertCursorToEntry(
                        cur,
                        dbLocale
                    ) as Category?
                    if (entry != null) {
                        returnValue.add(entry)
                    }
                } while (cur.moveToNext())
            }
        } catch (e: SQLException) {
            Log.e(Util.cutLogTag("categoryentry"), "Cannot get child entries.", e)
        } catch (e: SQLiteException) {
            Log.e(Util.cutLogTag("categoryentry"), "Cannot get child entries (3).", e)
        } finally {
            if (cur != null && !cur.isClosed) {
                cur.close()
            }
        }

        return returnValue
    }


    /**
     * Same query as getChildrenForCategory, run on sportscategoryentry with the sports category
     * converter; both tables use the ICategoryTableProperties column names.
     */
    fun getChildrenForSportsCategory(parentId: Long): List<Category?> {
        val returnValue = ArrayList<Category?>()
        if (!isOpen) {
            Log.e(Util.cutLogTag("sportscategoryentry"), "Database not open! (062a)")
            return returnValue
        }

        var cur: Cursor? = null
        try {
            val dbColumnNames =
                ICategoryTableProperties.DB_COLUMNS
            cur = database?.query(
                "sportscategoryentry",
                dbColumnNames,
                dbColumnNames[ICategoryTableProperties.INDEX_PARENT_ID] + " = " + parentId,
                null,
                null,
                null,
                dbColumnNames[sportsCategoryConverter.getColumnSortIndex(dbLocale)] + " " + sportsCategoryConverter.sortOrder
            )
            if (cur != null && cur.moveToFirst()) {
                do {
                    val entry = sportsCategoryConverter.convertCursorToEntry(
                        cur,
                        dbLocale
                    ) as Category?
                    if (entry != null) {
                        returnValue.add(entry)
                    }
                } while (cur.moveToNext())
            }
        } catch (e: SQLException) {
            Log.e(Util.cutLogTag("sportscategoryentry"), "Cannot get child entries.", e)
        } catch (e: SQLiteException) {
            Log.e(Util.cutLogTag("sportscategoryentry"), "Cannot get child entries (3).", e)
        } finally {
            if (cur != null && !cur.isClosed) {
                cur.close()
            }
        }

        return returnValue
    }


    /**
     * Schema version of the held database handle, or -1 when no handle is held.
     */
    val dbVersion: Int
        get() {
            return (if (database != null) database!!.version else -1)
        }


    /**
     * Checks isOpen once, then resolves the ID with replacement lookups starting at level 1.
     */
    fun getFood(id: Long): Food? {
        if (!isOpen) {
            Log.e(Util.cutLogTag("foodentry"), "Database not open! (001b)")
            return null
        }

        return getFoodInternal(id, 1)
    }


    /**
     * Loads many foods with one join: under SYNC_TEMP_DB_TABLE_ACCESS the IDs are written to the
     * temp table and joined with inmem.foodentry, and the map is keyed by each row's own ID. Any
     * requested ID still missing is then retried one by one through getFood, which follows
     * replacements and stores the result under the requested ID. For ids 5 and 7, with 5 present
     * and 7 replaced by 9, the result maps 5 to food 5 and 7 to food 9. IDs that resolve to
     * nothing are left out.
     */
    fun getFoods(ids: Collection<Long>): Map<Long, Food> {
        val foodMap = HashMap<Long, Food>()
        if (!isOpen) {
            Log.e(Util.cutLogTag("foodentry"), "Database not open! (001c)")
            return foodMap
        }

        if (ids.isEmpty()) {
            return foodMap
        }

        try {
            // The lock spans filling and reading because there is one shared temp table; another
            // caller refilling it in between would change which rows this join returns.
            synchronized(SYNC_TEMP_DB_TABLE_ACCESS) {
                var cur: Cursor? = null
                try {
                    fillTempDbTable(ids)

                    val sql = StringBuilder("SELECT * FROM ")
                    sql.append(TEMP_ID_TABLE_NAME)
                        .append(" INNER JOIN ")
                        .append(IN_MEMORY_DB_NAME)
                        .append(".")
                        .append("foodentry")
                        .append(" ON ")
                        .append(TEMP_ID_TABLE_NAME)
                        .append(".")
                        .append(TEMP_ID_TABLE_ID_COLUMN_NAME)
                        .append(" = ")
                        .append(IN_MEMORY_DB_NAME)
                        .append(".")
                        .append("foodentry")
                        .append(".")
                        .append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID])

                    cur = database?.rawQuery(sql.toString(), null)
                    if (cur != null && cur.moveToFirst()) {
                        // SELECT * puts the temp table's single id column first, so OffsetCursor
                        // with offset 1 hands the converter the foodentry columns.
                        val offsetCursor = OffsetCursor(cur, 1)
                        do {
                            val entry = foodConverter.convertCursorToEntry(
                                offsetCursor,
                                dbLocale
                            )
                            if (entry != null) {
                                // Rows are keyed by the converted entry's ID; a requested ID
                                // missing from foodentry produces no row here and is handled by
                                // the retry below.
                                foodMap[entry.id] = entry as Food
                            }
                        } while (offsetCursor.moveToNext())
                    }
                } finally {
                    if (cur != null && !cur.isClosed) {
                        cur.close()
                    }
                }
            }
        } catch (e: SQLException) {
            Log.e(
                Util.cutLogTag("$TEMP_ID_TABLE_NAME/foodentry"),
                "Cannot get food.",
                e
            )
        } catch (e: SQLiteException) {
            Log.e(
                Util.cutLogTag("$TEMP_ID_TABLE_NAME/foodentry"),
                "Cannot get food (3).",
                e
            )
        }

        // A size mismatch also arises when ids holds duplicates, e.g. a list 5, 5 gives a map of
        // size 1; the loop then finds every key present and adds nothing.
        if (ids.size != foodMap.size) {
            for (id in ids) {
                if (!foodMap.containsKey(id)) {
                    val f = getFood(id)
                    if (f != null) {
                        foodMap[id] = f
                    }
                }
            }
        }

        return foodMap
    }


    /**
     * Returns foods linked to ean in barcodeentry, joined with inmem.foodentry and sorted by the
     * food converter's sort column and order. A null or empty EAN throws IllegalArgumentException
     * before the open check; otherwise errors are logged and the foods read so far are returned.
     * Rows are filtered in Kotlin with IdRange.contains on the food ID rather than in SQL.
     */
    fun getFoodsForBarcode(ean: String?, permittedIdRanges: Collection<IdRange?>?): List<Food> {
        if (ean == null) {
            throw IllegalArgumentException("ean was null")
        }
        if (ean.isEmpty()) {
            throw IllegalArgumentException("ean was empty")
        }

        val foods = ArrayList<Food>()
        if (!isOpen) {
            Log.e(
                Util.cutLogTag("barcodeentry"),
                "Database not open! (024b)"
            )
            return foods
        }

        val sortColumnIndex =
            foodConverter.getColumnSortIndex(dbLocale)

        var cur: Cursor? = null
        try {
            val dbColumns =
                IBarcodeTableProperties.DB_COLUMNS
            val dbFoodColumns =
                IFoodTableProperties.DB_COLUMNS
            val sql = StringBuilder("SELECT * FROM ")
            sql.append("barcodeentry").append(" INNER JOIN ")
                .append(IN_MEMORY_DB_NAME).append(".").append("foodentry")
                .append(" ON ")
                .append("barcodeentry").append(".").append(dbColumns[IBarcodeTableProperties.INDEX_FOOD_ID])
                .append("=")
                .append(IN_MEMORY_DB_NAME).append(".").append("foodentry").append(".").append(
                    dbFoodColumns[IFoodTableProperties.INDEX_ID]
                )
                .append(" ")
                .append("WHERE ( ").append(dbColumns[IBarcodeTableProperties.INDEX_EAN]).append(" = '").append(ean.replace("'", "''")).append("'")
                .append(" )")
            sql.append(" ").append("ORDER BY").append(" ")
                .append(dbFoodColumns[sortColumnIndex])
            sql.append(" ").append(foodConverter.sortOrder)

            cur = database?.rawQuery(sql.toString(), null)
            if (cur != null && cur.moveToFirst()) {
                // SELECT * lists all barcodeentry columns before the foodentry columns, so
                // offsetting by the barcode column count makes column 0 the first foodentry
                // column, which getLong(0) reads as the food ID.
                val offsetCursor = OffsetCursor(cur, dbColumns.size)
                do {
                    if (IdRange.contains(permittedIdRanges, offsetCursor.getLong(0))) {
                        val entry =
                            foodConverter.convertCursorToEntry(offsetCursor, dbLocale)
                        if (entry != null) {
                            foods.add(entry as Food)
                        }
                    }
                } while (offsetCursor.moveToNext())
            }
        } catch (e: SQLException) {
            Log.e(
                Util.cutLogTag("barcodeentry/foodentry"),
                "Cannot get foods for EAN.",
                e
            )
        } catch (e: SQLiteException) {
            Log.e(
                Util.cutLogTag("barcodeentry/foodentry"),
                "Cannot get foods for EAN (3).",
                e
            )
        } finally {
            if (cur != null && !cur.isClosed) {
                cur.close()
            }
        }

        return foods
    }


    /**
     * Retrieves the foods attached to the category whose ID is categoryId
     *
     * @param categoryId           Long ID of the category whose attached foods are to be retrieved
     * @param permittedIdRanges    Collection of IdRanges to check for; if not null, only food IDs in one of these ranges will be returned.
     * @return List of Food entries, if there are any foods attached to this category, empty list otherwise
     */
    fun getFoodsForCategory(
        categoryId: Long,
        permittedIdRanges: Collection<IdRange?>?
    ): List<Food> {
        val foods = ArrayList<Food>()
        if (!isOpen) {
            Log.e(Util.cutLogTag("foodentry"), "Database not open! (013b)")
            return foods
        }

        // Category ID 0 yields an empty list without a query.
        if (categoryId == 0L) {
            return foods
        }

        val dbFoodColumns =
            IFoodTableProperties.DB_COLUMNS
        val sb = StringBuilder()
        // A food matches when either of its two category columns equals categoryId, e.g. for 12
        // both columns are tested against 12 with OR, optionally ANDed with the permitted ID range
        // clause.
        sb.append("( ")
            .append(dbFoodColumns[IFoodTableProperties.INDEX_CATEGORY_ID])
            .append(" = ")
            .append(categoryId)
            .append(" OR ")
            .append(dbFoodColumns[IFoodTableProperties.INDEX_CATEGORY_ID2])
            .append(" = ")
            .append(categoryId)
            .append(" )")

        if (permittedIdRanges != null) {
            sb.append(" AND ( ")
                .append(IdRangeRegistry.getInstance().createWhereClause(dbFoodColumns[IFoodTableProperties.INDEX_ID], permittedIdRanges))
                .append(" )")
        }

        var cur: Cursor? = null
        try {
            cur = database?.query(
                "$IN_MEMORY_DB_NAME.foodentry",
                dbFoodColumns,
                sb.toString(),
                null,
                null,
                null,
                dbFoodColumns[foodConverter.getColumnSortIndex(dbLocale)] + " " + foodConverter.sortOrder
            )
            if (cur != null && cur.moveToFirst()) {
                do {
                    val entry = foodConverter.convertCursorToEntry(
                        cur,
                        dbLocale
                    )
                    if (entry != null) {
                        foods.add(entry as Food)
                    }
                } while (cur.moveToNext())
            }
        } catch (e: SQLException) {
            Log.e(Util.cutLogTag("foodentry"), "Cannot get food for categories entries.", e)
        } catch (e: SQLiteException) {
            Log.e(Util.cutLogTag("foodentry"), "Cannot get food for categories entries (3).", e)
        } finally {
            if (cur != null && !cur.isClosed) {
                cur.close()
            }
        }

        return foods
    }


    /**
     * Text search over inmem.foodentry in two stages, each restricted to permittedIdRanges. A
     * single word matches names or brands that start with it; several words match when any pair of
     * the first five words appears in that order in a name or brand, e.g. "%red%apple%". If that
     * stage finds fewer than 500 foods, a second query matching any word anywhere appends its rows
     * after the first results. Typed wildcards * and ? reach SQL as % and _, and both words and
     * columns are accent-free.
     */
    fun getFoodsThatMatch(
        searchText: String?,
        permittedIdRanges: Collection<IdRange?>
    ): List<Food> {
        val foods = ArrayList<Food>()
        if (!isOpen) {
            Log.e(Util.cutLogTag("foodentry"), "Database not open! (015b)")
            return foods
        }

        if (searchText == null) {
            return foods
        }

        // The trim drops every character up to and including the space, so control characters at
        // the ends go too; a blank text returns an empty list.
        val trimmedSearchTerm = searchText.trim { it <= ' ' }
        if (trimmedSearchTerm.isEmpty()) {
            return foods
        }

        val searchTerms = splitTextIntoWords(trimmedSearchTerm)

        // Index of the accent-free name column for dbLocale; splitTextIntoWords removes accents
        // from the words, so both sides are compared without accents.
        val noAccentColumnIndex = foodConverter.getColumnNoAccentIndex(dbLocale)

        val sb = StringBuilder(8 * 5)

        if (searchTerms.size == 1) {
            // First check: a single word only matches names starting with it
            val dbColumns = IFoodTableProperties.DB_COLUMNS
            // Prefix match: the word app* becomes 'app%', so "apple pie" matches while "green
            // apple" does not.
            sb.append("( ").append(dbColumns[noAccentColumnIndex]).append(" LIKE '")
                .append(convertSearchStringToPattern(searchTerms[0], true)).append("' OR ")
            sb.append(dbColumns[IFoodTableProperties.INDEX_BRAND_NO_ACCENT]).append(" LIKE '")
                .append(convertSearchStringToPattern(searchTerms[0], true)).append("' ) AND ( ")
            // restrict to the permitted food IDs
            sb.append(IdRangeRegistry.getInstance().createWhereClause(dbColumns[IFoodTableProperties.INDEX_ID], permittedIdRanges)).append(" )")

            val query = sb.toString()
            val matchingFoods = getFoodsThatMatchPattern(query)
            if (matchingFoods.size > foods.size) {
                foods.clear()
            }
            foods.addAll(matchingFoods)
        } else {
            // First check: pairs of (at most the first five) words directly following each other
            val permutationWords = if (searchTerms.size < 6)
                searchTerms
            else
                searchTerms.copyOfRange(0, 5)
            // Results are filtered to lists of exactly two words below; each pair adds four LIKE
            // tests, both orders against the name column and against the brand column.
            val permutations = PermutationUtil<String>().generatePermutationsForFixedLength(
                ArrayList(),
                listOf(*permutationWords),
                2
            )

            val patternParts = ArrayList<String>()
            for (searchWords in permutations) {
                if (searchWords.size == 2) {
                    val dbColumns = IFoodTableProperties.DB_COLUMNS
                    patternParts.add(
                        dbColumns[noAccentColumnIndex] + " LIKE '" + convertSearchStringToPattern(searchWords[0], searchWords[1]) + "' OR " +
                            dbColumns[noAccentColumnIndex] + " LIKE '" + convertSearchStringToPattern(searchWords[1], searchWords[0]) + "' OR " +
                            dbColumns[IFoodTableProperties.INDEX_BRAND_NO_ACCENT] + " LIKE '" + convertSearchStringToPattern(searchWords[0], searchWords[1]) + "' OR " +
                            dbColumns[IFoodTableProperties.INDEX_BRAND_NO_ACCENT] + " LIKE '" + convertSearchStringToPattern(searchWords[1], searchWords[0]) + "'"
                    )
                }
            }

            // Joined with OR, so a food matching any one pair qualifies; an empty join skips the
            // query.
            val joinedPatterns = patternParts.joinToString(" OR ")
            if (joinedPatterns.isNotEmpty()) {
                val matchingFoods = getFoodsThatMatchPattern(
                    "( " + joinedPatterns + " ) AND ( " +
                        IdRangeRegistry.getInstance().createWhereClause(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID], permittedIdRanges) + " )"
                )
                if (matchingFoods.size > foods.size) {
                    foods.clear()
                }
                foods.addAll(matchingFoods)
            }
        }

        // Second check: any of the words anywhere in the name, if fewer than 500 foods were found
        if (foods.size < 500) {
            // Reuses the first stage's builder after clearing it.
            sb.setLength(0)
            // Builds ( name LIKE w1 OR name LIKE w2 ... OR brand LIKE w1 OR ... ) AND ( ranges ),
            // where each word is wrapped as %word% unless the user gave a leading or trailing
            // wildcard.
            sb.append("( ").append(IFoodTableProperties.DB_COLUMNS[noAccentColumnIndex])
                .append(" LIKE '")
            for (i in searchTerms.indices) {
                if (i > 0) {
                    sb.append(" OR ")
                        .append(IFoodTableProperties.DB_COLUMNS[noAccentColumnIndex])
                        .append(" LIKE '")
                }
                sb.append(convertSearchStringToPattern(searchTerms[i], false)).append("'")
            }

            sb.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_BRAND_NO_ACCENT]).append(" LIKE '")
            for (i in searchTerms.indices) {
                if (i > 0) {
                    sb.append(" OR ").append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_BRAND_NO_ACCENT]).append(
                        " LIKE '"
                    )
                }
                sb.append(convertSearchStringToPattern(searchTerms[i], false)).append("'")
            }

            sb.append(" ) AND ( ")
            // restrict to the permitted food IDs
            sb.append(IdRangeRegistry.getInstance().createWhereClause(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID], permittedIdRanges))
                .append(" )")

            val queryEnd = sb.toString()

            // Up to another 500 rows are appended after the first stage's results.
            foods.addAll(getFoodsThatMatchPattern(queryEnd))
        }

        return foods
    }


    /**
     * Phonetic search: each cleaned, lowercased word longer than two characters is Double
     * Metaphone encoded, and matching code rows of the food table for dbLocale and
     * permittedIdRanges are counted per food ID. The first 100 IDs in IdHitCounter order are
     * taken; foods found in foodCache are added directly in that order, and the rest are loaded in
     * one query sorted by the food converter. The result therefore holds cached foods first, then
     * database foods in sort-column order.
     */
    fun getFoodsThatMatchFuzzy(
        searchText: String?,
        permittedIdRanges: Collection<IdRange?>?,
        foodCache: DatabaseIdCache<Food>?
    ): List<Food> {
        val foods = ArrayList<Food>()
        if (!isOpen) {
            Log.e(Util.cutLogTag("foodentry"), "Database not open! (017b)")
            return foods
        }

        if (searchText == null) {
            return foods
        }

        val trimmedSearchTerm = searchText.trim { it <= ' ' }
        if (trimmedSearchTerm.isEmpty()) {
            return foods
        }

        val currentLocale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY)

        val rawSearchTerms = splitTextIntoWords(trimmedSearchTerm)
        val searchTerms = ArrayList<String>(rawSearchTerms.size)
        for (rawSearchTerm in rawSearchTerms) {
            // remove the SQL wildcard characters
            val term = removeSearchStringCharacters(rawSearchTerm).trim { it <= ' ' }
            // Lowercasing repeats what splitTextIntoWords already did, now after
            // removeSearchStringCharacters; words left empty by the stripping fail the length test
            // below.
            searchTerms.add(term.lowercase(currentLocale))
        }

        // Get the list of food names codes from the search terms
        val idHitCounterMap = HashMap<Long, IdHitCounter>()

        val phoneticAlgorithm = PhoneticAlgorithm.DOUBLE_METAPHONE
        val foodNameCodes = ArrayList<String>()
        for (term in searchTerms) {
            // Words of one or two characters get no code, so "of" is skipped while "oat" is
            // encoded; if no word qualifies, getPhoneticCodes returns nothing and the result stays
            // empty.
            if (term.length > 2) {
                val searchCode = phoneticAlgorithm.encode(term)
                if (!Util.isNullOrEmpty(searchCode)) {
                    foodNameCodes.add(searchCode!!)
                }
            }
        }

        // The algorithm supplies the table holding its food codes, so a different algorithm reads
        // a different table.
        val tableName = phoneticAlgorithm.databaseTableNameFoods
        val phoneticCodes = getPhoneticCodes(tableName, foodNameCodes, dbLocale, permittedIdRanges)
        for (phoneticCode in phoneticCodes) {
            // The first hit for a food ID creates its counter with that row's word position; later
            // hits increment it and pass their positions to updateWordIndex, so a food with more
            // matching code rows gathers more hits.
            val idHitCounter = idHitCounterMap[phoneticCode.id]
            if (idHitCounter == null) {
                idHitCounterMap[phoneticCode.id] =
                    IdHitCounter(phoneticCode.id, phoneticCode.wordPosition)
            } else {
                idHitCounter.increment()
                idHitCounter.updateWordIndex(phoneticCode.wordPosition)
            }
        }

        // sort the HashMap according to the IdHitCounter.compareTo
        val sortedIdHitCounterSet = TreeSet(idHitCounterMap.values)
        // Becomes an OR list of ID equality tests, one parenthesized test per ID not found in the
        // cache, e.g. IDs 3 and 8 give two tests joined by OR.
        val concatenatedIdRanges = StringBuilder()
        // take only the first 100 elements
        for (idHitCounter in sortedIdHitCounterSet.take(100)) {
            val foodId = idHitCounter.objectId
            // Without a cache every ranked ID goes into the query.
            val cachedFood = foodCache?.get(foodId)
            if (cachedFood == null) {
                if (concatenatedIdRanges.isNotEmpty()) {
                    concatenatedIdRanges.append(" OR ")
                }
                concatenatedIdRanges.append("(")
                    .append(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID])
                    .append(" = ")
                    .append(foodId)
                    .append(")")
            } else {
                foods.add(cachedFood)
            }
        }

        // Only continue searching in the database if at least one food wasn't cached already
        if (concatenatedIdRanges.isNotEmpty()) {
            val sortColumnIndex = foodConverter.getColumnSortIndex(dbLocale)

            var cur: Cursor? = null
            try {
                val sql = StringBuilder()
                sql.append("SELECT * FROM ").append(IN_MEMORY_DB_NAME).append(".")
                    .append("foodentry")
                    .append(" ")
                    .append("WHERE").append(" ")
                sql.append("(").append(" ").append(concatenatedIdRanges).append(" )")
                sql.append(" ")
                // The range restriction is applied a second time here, on top of the one already
                // used when reading phonetic codes.
                if (permittedIdRanges != null) {
                    sql.append("AND").append(" (").append(" ")
                        .append(
                            IdRangeRegistry.getInstance()
                                .createWhereClause(IFoodTableProperties.DB_COLUMNS[IFoodTableProperties.INDEX_ID], permittedIdRanges)
                        )
                    sql.append(" )").append(" ")
                }
                sql.append("ORDER BY").append(" ")
                    .append(IFoodTableProperties.DB_COLUMNS[sortColumnIndex])
                sql.append(" ").append(foodConverter.sortOrder)

                // Sorting happens in SQL, so database foods follow the sort column while cached
                // foods added earlier keep the hit-counter order.
                cur = database?.rawQuery(sql.toString(), null)
                if (cur != null && cur.moveToFirst()) {
                    do {
                        val entry = foodConverter.convertCursorToEntry(
                            cur,
                            dbLocale
                        )
                        if (entry != null) {
                            foods.add(entry as Food)
                        }
                    } while (cur.moveToNext())
                }
            } catch (e: SQLException) {
                Log.e(Util.cutLogTag("foodentry"), "Cannot get matching food.", e)
            } catch (e: SQLiteException) {
                Log.e(Util.cutLogTag("foodentry"), "Cannot get matching food (3).", e)
            } finally {
                if (cur != null && !cur.isClosed) {
                    cur.close()
                }
            }
        }

        return foods
    }


    /**
     * Counts foods with either category column equal to categoryId, optionally narrowed by
     * addWhereClause, and returns 0 for category 0, a closed database or a query error.
     * addWhereClause is appended raw after AND without parentheses, so an OR inside it combines
     * with the category test under SQL precedence. The count is the cursor's row count for an
     * ID-only projection.
     */
    fun getNumberOfFoodsForCategory(
        categoryId: Long,
        addWhereClause: String?
    ): Int {
        var ret = 0

        if (!isOpen) {
            Log.e(Util.cutLogTag("foodentry"), "Database not open! (014b)")
            return ret
        }

        if (categoryId == 0L) {
            return ret
        }

        val dbColumns =
            IFoodTableProperties.DB_COLUMNS
        val selection = StringBuilder("( ")
            .append(dbColumns[IFoodTableProperties.INDEX_CATEGORY_ID])
            .append(" = ")
            .append(categoryId)
            .append(" OR ")
            .append(dbColumns[IFoodTableProperties.INDEX_CATEGORY_ID2])
            .append(" ")
            .append(" = ")
            .append(categoryId)
            .append(" )")

        if (!Util.isNullOrEmpty(addWhereClause)) {
            selection.append(" AND ").append(addWhereClause)
        }

        var cur: Cursor? = null
        try {
            val columns = arrayOf(dbColumns[IFoodTableProperties.INDEX_ID])
            cur = database?.query(
                "$IN_MEMORY_DB_NAME.foodentry",
                columns,
                selection.toString(),
                null,
                null,
                null,
                null
            )
            if (cur != null && cur.moveToFirst()) {
                // moveToFirst fails on an empty result, which leaves the count at 0.
                ret = cur.count
            }
        } catch (e: SQLException) {
            Log.e(Util.cutLogTag("foodentry"), "Cannot get food for categories entries.", e)
        } catch (e: SQLiteException) {
            Log.e(Util.cutLogTag("foodentry"), "Cannot get food for categories entries (3).", e)
        } finally {
            if (cur != null && !cur.isClosed) {
                cur.close()
            }
        }

        return ret
    }


    /**
     * Counts foods whose accent-free name or brand contains any of the words, the same test as the
     * second stage of getFoodsThatMatch but without ID ranges; addWhereClause is appended raw
     * after AND. No row limit applies, so the count can exceed the 500 rows getFoodsThatMatch
     * reads per query.
     */
    fun getNumberOfFoodsThatMatch(
        searchText: String?,
        addWhereClause: String?
    ): Int {
        var ret = 0

        if (!isOpen) {
            Log.e(Util.cutLogTag("foodentry"), "Database not open! (016b)")
            return ret
        }

        if (searchText == null) {
            return ret
        }

        val trimmedSearchTerm = searchText.trim { it <= ' ' }
        if (trimmedSearchTerm.isEmpty()) {
            return ret
        }

        val searchTerms = splitTextIntoWords(trimmedSearchTerm)

        val noAccentColumnIndex = foodConverter.getColumnNoAccentIndex(dbLocale)

        val sb = StringBuilder(8 * 20)


        val dbColumnNames =
            IFoodTableProperties.DB_COLUMNS
        // The parenthesis opened here closes after the brand tests; for words a and b the
        // condition tests the name column against '%a%' and '%b%', then the brand column against
        // the same two patterns, all joined by OR.
        val queryStart =
            "SELECT " + dbColumnNames[IFoodTableProperties.INDEX_ID] + " FROM " + IN_MEMORY_DB_NAME + ".foodentry WHERE ( " + dbColumnNames[noAccentColumnIndex]
        sb.append(queryStart).append(" LIKE '")

        for (i in searchTerms.indices) {
            if (i > 0) {
                sb.append(" OR ").append(dbColumnNames[noAccentColumnIndex]).append(" LIKE '")
            }
            sb.append(convertSearchStringToPattern(searchTerms[i], false)).append("'")
        }

        sb.append(" OR ").append(dbColumnNames[IFoodTableProperties.INDEX_BRAND_NO_ACCENT]).append(" LIKE '")
        for (i in searchTerms.indices) {
            if (i > 0) {
                sb.append(" OR ").append(dbColumnNames[IFoodTableProperties.INDEX_BRAND_NO_ACCENT]).append(" LIKE '")
            }
            sb.append(convertSearchStringToPattern(searchTerms[i], false)).append("'")
        }

        sb.append(" )")

        // append the additional where clause, if there is one
        if (!Util.isNullOrEmpty(addWhereClause)) {
            sb.append(" AND ").append(addWhereClause)
        }

        val query = sb.toString()

        var cur: Cursor? = null
        try {
            cur = database?.rawQuery(query, null)
            if (cur != null && cur.moveToFirst()) {
                ret = cur.count
            }
        } catch (e: SQLException) {
            Log.e(Util.cutLogTag("foodentry"), "Cannot get matching food.", e)
        } catch (e: SQLiteException) {
            Log.e(Util.cutLogTag("foodentry"), "Cannot get matching food (3).", e)
        } finally {
            if (cur != null && !cur.isClosed) {
                cur.close()
            }
        }

        return ret
    }


    /**
     * Returns portions whose food column equals foodId, sorted by the portion converter. A row
     * whose conversion throws IllegalArgumentException is logged and skipped while the remaining
     * rows are still read. foodId is used as given, without following food replacements.
     */
    fun getPortionsForFood(foodId: Long): List<Portion> {
        val ret = ArrayList<Portion>()
        if (!isOpen) {
            Log.e(Util.cutLogTag("portionentry"), "Database not open! (048b)")
            return ret
        }

        var cur: Cursor? = null
        try {
            val dbColumnNames =
                IPortionTableProperties.DB_COLUMNS
            cur = database?.query(
                "portionentry",
                dbColumnNames,
                dbColumnNames[IPortionTableProperties.INDEX_FOOD_ID] + " = " + foodId,
                null,
                null,
                null,
                dbColumnNames[portionConverter.getColumnSortIndex(dbLocale)] + " " + portionConverter.sortOrder
            )
            if (cur != null && cur.moveToFirst()) {
                do {
                    try {
                        val entry = portionConverter.convertCursorToEntry(
                            cur,
                            dbLocale
                        )
                        if (entry != null) {
                            ret.add(entry as Portion)
                        }
                    } catch (e: IllegalArgumentException) {
                        Log.e(Util.cutLogTag("portionentry"), "Error while reading database!", e)
                    }
                } while (cur.moveToNext())
            }
        } catch (e: SQLException) {
            Log.e(Util.cutLogTag("portionentry"), "Cannot get portions for food entries.", e)
        } catch (e: SQLiteException) {
            Log.e(
                Util.cutLogTag("portionentry"),
                "Cannot get portions for food entries (3).",
                e
            )
        } finally {
            if (cur != null && !cur.isClosed) {
                cur.close()
            }
        }

        return ret
    }


    /**
     * Single-row lookup of sportentry through get; null when closed, missing or on a query error.
     */
    fun getSport(id: Long): Sport? {
        // assumption: column with id is column 0
        val columnIdName =
            ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_ID]

        return get(
            id,
            "sportentry",
            columnIdName,
            sportConverter
        ) as Sport?
    }


    /**
     * Batch sport lookup like getFoods, but the join reads sportentry from the attached file and
     * no per-ID retry follows, so IDs without a row are simply absent from the map.
     */
    fun getSports(ids: Collection<Long>): Map<Long, Sport> {
        val sportMap = HashMap<Long, Sport>()
        if (!isOpen) {
            Log.e(Util.cutLogTag("sportentry"), "Database not open! (001d)")
            return sportMap
        }

        if (ids.isEmpty()) {
            return sportMap
        }

        try {
            synchronized(SYNC_TEMP_DB_TABLE_ACCESS) {
                var cur: Cursor? = null
                try {
                    fillTempDbTable(ids)

                    val sql = StringBuilder("SELECT * FROM ")
                    sql.append(TEMP_ID_TABLE_NAME)
                        .append(" INNER JOIN ")
                        .append("sportentry")
                        .append(" ON ")
                        .append(TEMP_ID_TABLE_NAME)
                        .append(".")
                        .append(TEMP_ID_TABLE_ID_COLUMN_NAME)
                        .append(" = ")
                        .append("sportentry")
                        .append(".")
                        .append(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_ID])

                    cur = database?.rawQuery(sql.toString(), null)
                    if (cur != null && cur.moveToFirst()) {
                        // Offset 1 skips the temp table's id column that SELECT * puts first.
                        val offsetCursor = OffsetCursor(cur, 1)
                        do {
                            val entry = sportConverter.convertCursorToEntry(
                                offsetCursor,
                                dbLocale
                            )
                            if (entry != null) {
                                sportMap[entry.id] = entry as Sport
                            }
                        } while (offsetCursor.moveToNext())
                    }
                } finally {
                    if (cur != null && !cur.isClosed) {
                        cur.close()
                    }
                }
            }
        } catch (e: SQLException) {
            Log.e(
                Util.cutLogTag("$TEMP_ID_TABLE_NAME/sportentry"),
                "Cannot get sport.",
                e
            )
        } catch (e: SQLiteException) {
            Log.e(
                Util.cutLogTag("$TEMP_ID_TABLE_NAME/sportentry"),
                "Cannot get sport (3).",
                e
            )
        }

        return sportMap
    }


    /**
     * Single-row lookup of sportscategoryentry through get, with the sports category converter.
     */
    fun getSportsCategory(id: Long): Category? {
        // assumption: column with id is column 0
        val columnIdName =
            ICategoryTableProperties.DB_COLUMNS[ICategoryTableProperties.INDEX_ID]

        return get(
            id,
            "sportscategoryentry",
            columnIdName,
            sportsCategoryConverter
        ) as Category?
    }


    /**
     * A sport matches when any of its four category columns equals categoryId; category 0 returns
     * an empty list without a query.
     */
    fun getSportsForCategory(categoryId: Long): List<Sport> {
        val ret = ArrayList<Sport>()
        if (!isOpen) {
            Log.e(Util.cutLogTag("sportentry"), "Database not open! (068b)")
            return ret
        }

        if (categoryId == 0L) {
            return ret
        }

        val sb =
            StringBuilder("( ")
        val dbColumns =
            ISportTableProperties.DB_COLUMNS
        sb.append(dbColumns[ISportTableProperties.INDEX_CATEGORY_ID])
            .append(" = ")
            .append(categoryId)
            .append(" OR ")
            .append(dbColumns[ISportTableProperties.INDEX_CATEGORY_ID2])
            .append(" = ")
            .append(categoryId)
            .append(" OR ")
            .append(dbColumns[ISportTableProperties.INDEX_CATEGORY_ID3])
            .append(" = ")
            .append(categoryId)
            .append(" OR ")
            .append(dbColumns[ISportTableProperties.INDEX_CATEGORY_ID4])
            .append(" = ")
            .append(categoryId)
            .append(" )")

        var cur: Cursor? = null
        try {
            cur = database?.query(
                "sportentry",
                dbColumns,
                sb.toString(),
                null,
                null,
                null,
                dbColumns[sportConverter.getColumnSortIndex(dbLocale)] + " " + sportConverter.sortOrder
            )
            if (cur != null && cur.moveToFirst()) {
                do {
                    val entry = sportConverter.convertCursorToEntry(
                        cur,
                        dbLocale
                    ) as Sport?
                    if (entry != null) {
                        ret.add(entry)
                    }
                } while (cur.moveToNext())
            }
        } catch (e: SQLException) {
            Log.e(Util.cutLogTag("sportentry"), "Cannot get sport for categories entries.", e)
        } catch (e: SQLiteException) {
            Log.e(
                Util.cutLogTag("sportentry"),
                "Cannot get sport for categories entries (3).",
                e
            )
        } finally {
            if (cur != null && !cur.isClosed) {
                cur.close()
            }
        }

        return ret
    }


    /**
     * Returns sports whose accent-free name for dbLocale contains any of the words, sorted by the
     * sport converter; brand and ID ranges play no part. The condition has no outer parentheses
     * because getSportsThatMatchPattern wraps it.
     */
    fun getSportsThatMatch(searchText: String?): List<Sport> {
        val ret = ArrayList<Sport>()
        if (!isOpen) {
            Log.e(Util.cutLogTag("sportentry"), "Database not open! (069b)")
            return ret
        }

        if (searchText == null) {
            return ret
        }

        val trimmedSearchTerm = searchText.trim { it <= ' ' }
        if (trimmedSearchTerm.isEmpty()) {
            return ret
        }

        val wordSearchTerms = splitTextIntoWords(trimmedSearchTerm)

        val noAccentColumnIndex =
            sportConverter.getColumnNoAccentIndex(
                dbLocale
            )

        val sb = StringBuilder(20)

        val dbColumnNames =
            ISportTableProperties.DB_COLUMNS
        sb.append(dbColumnNames[noAccentColumnIndex]).append(" LIKE '")
        for (i in wordSearchTerms.indices) {
            if (i > 0) {
                sb.append(" OR ").append(dbColumnNames[noAccentColumnIndex]).append(" LIKE '")
            }
            sb.append(convertSearchStringToPattern(wordSearchTerms[i], false)).append("'")
        }

        val query = sb.toString()

        // add the entries to the list
        ret.addAll(getSportsThatMatchPattern(query))

        return ret
    }


    /**
     * Sport counterpart of getFoodsThatMatchFuzzy: words are cleaned and lowercased, phonetic
     * codes are read from the sport table without ID ranges, the first 100 IDs by hit counter are
     * taken, cached sports come from sportCache and the rest are loaded from sportentry sorted by
     * the sport converter.
     */
    @SuppressLint("UseSparseArrays")
    fun getSportsThatMatchFuzzy(searchText: String?, sportCache: DatabaseIdCache<Sport>?): List<Sport> {
        val ret = ArrayList<Sport>()
        if (!isOpen) {
            Log.e(Util.cutLogTag("sportentry"), "Database not open! (070b)")
            return ret
        }

        if (searchText == null) {
            return ret
        }

        val trimmedSearchTerm = searchText.trim { it <= ' ' }
        if (trimmedSearchTerm.isEmpty()) {
            return ret
        }

        val currentLocale = LocaleUtil.getDefault(
            LocaleUtil.Category.DISPLAY
        )

        val searchTerms = splitTextIntoWords(trimmedSearchTerm)
        // The array from splitTextIntoWords is overwritten in place with the cleaned words.
        for (i in searchTerms.indices) {
            // remove the SQL wildcard characters
            searchTerms[i] =
                removeSearchStringCharacters(
                    searchTerms[i]
                ).trim { it <= ' ' }.lowercase(
                    currentLocale
                )
        }

        // Get the list of sport name codes from the search terms
        val idHitCounterMap = HashMap<Long, IdHitCounter>()

        val phoneticAlgorithm = PhoneticAlgorithm.DOUBLE_METAPHONE
        val sportNameCodes: MutableList<String> = ArrayList(searchTerms.size)
        for (term in searchTerms) {
            if (term.length > 2) {
                val searchCode = phoneticAlgorithm.encode(term)
                if (!Util.isNullOrEmpty(searchCode)) {
                    sportNameCodes.add(searchCode!!)
                }
            }
        }

        val tableName = phoneticAlgorithm.databaseTableNameSports
        // Passing null for the ranges leaves the ID range clause out of the phonetic query.
        val phoneticCodes = getPhoneticCodes(tableName, sportNameCodes, dbLocale, null)
        for (phoneticCode in phoneticCodes) {
            val idHitCounter = idHitCounterMap[phoneticCode.id]
            if (idHitCounter == null) {
                idHitCounterMap[phoneticCode.id] =
                    IdHitCounter(phoneticCode.id, phoneticCode.wordPosition)
            } else {
                idHitCounter.increment()
                idHitCounter.updateWordIndex(phoneticCode.wordPosition)
            }
        }

        // sort the HashMap according to the IdHitCounter.compareTo
        val sortedIdHitCounterSet = TreeSet(idHitCounterMap.values)
        val concatenatedIdRanges = StringBuilder()
        // Take only the first 100 elements
        for (idHitCounter in sortedIdHitCounterSet.take(100)) {
            val sportId = idHitCounter.objectId
            val cachedSport = sportCache?.get(sportId)
            if (cachedSport == null) {
                if (concatenatedIdRanges.isNotEmpty()) {
                    concatenatedIdRanges.append(" OR ")
                }
                concatenatedIdRanges.append("(")
                    .append(ISportTableProperties.DB_COLUMNS[ISportTableProperties.INDEX_ID])
                    .append(" = ")
                    .append(sportId)
                    .append(")")
            } else {
                ret.add(cachedSport)
            }
        }

        // Only continue searching in the database if at least one sport wasn't cached already
        if (concatenatedIdRanges.isNotEmpty()) {
            val sortColumnIndex =
                sportConverter.getColumnSortIndex(
                    dbLocale
                )

            var cur: Cursor? = null
            try {
                val sql = StringBuilder()
                sql.append("SELECT * FROM ").append("sportentry").append(" ")
                    .append("WHERE").append(" ")
                sql.append("(").append(" ").append(concatenatedIdRanges).append(" )")
                sql.append(" ")
                sql.append("ORDER BY").append(" ")
                    .append(ISportTableProperties.DB_COLUMNS[sortColumnIndex])
                sql.append(" ").append(sportConverter.sortOrder)

                cur = database?.rawQuery(sql.toString(), null)
                if (cur != null && cur.moveToFirst()) {
                    do {
                        val entry = sportConverter.convertCursorToEntry(
                            cur,
                            dbLocale
                        ) as Sport?
                        if (entry != null) {
                            ret.add(entry)
                        }
                    } while (cur.moveToNext())
                }
            } catch (e: SQLException) {
                Log.e(Util.cutLogTag("sportentry"), "Cannot get matching sport.", e)
            } catch (e: SQLiteException) {
                Log.e(Util.cutLogTag("sportentry"), "Cannot get matching sport (3).", e)
            } finally {
                if (cur != null && !cur.isClosed) {
                    cur.close()
                }
            }
        }

        return ret
    }


    /**
     * True only while a handle is held and reports itself open; read under the same lock that open
     * and close hold.
     */
    val isOpen: Boolean
        get() {
            synchronized(SYNC_DB_ACCESS) {
                return (database != null && database!!.isOpen)
            }
        }


    /**
     * Opens the file from getDatabaseFile under SYNC_DB_ACCESS and does nothing if a handle is
     * already open. A missing file is logged and leaves the helper closed, which keeps
     * openOrCreateDatabase from creating an empty file at that path. SQLCipher and Android SQLite
     * exceptions and IllegalArgumentException are logged and rethrown. After a successful open the
     * in-memory food copy is built, which every food query depends on.
     */
    fun open(context: Context) {
        synchronized(SYNC_DB_ACCESS) {
            if (database == null || !database!!.isOpen) {
                val databaseFile =
                    getDatabaseFile(context)

                if (!databaseFile.exists()) {
                    Log.e(
                        TAG,
                        "Encrypted DB file does not exists! " + databaseFile.absolutePath
                    )
                    return
                }

                Log.i(
                    TAG,
                    "Opening encrypted DB file \"" + databaseFile.absolutePath + "\"..."
                )

                try {
                    database = SQLiteDatabase.openOrCreateDatabase(
                        databaseFile,
                        mixChannels(INPUT_CHANNEL, OUTPUT_CHANNEL),
                        null
                    )
                } catch (e: SQLiteException) {
                    Log.e(TAG, "Exception while opening the encrypted DB", e)
                    throw e
                } catch (e: android.database.sqlite.SQLiteException) {
                    Log.e(TAG, "Exception while opening the encrypted DB (2)", e)
                    throw e
                } catch (e: IllegalArgumentException) {
                    Log.e(TAG, "Exception while opening the encrypted DB (4)", e)
                    throw e
                }

                // Attach and fill the in-memory database
                initAndFillInMemoryDb()
            }
        }
    }


    companion object {
        /**
         * Charset for turning the XOR bytes of mixChannels into passphrase text.
         */
        private val ENCODING_CHARSET: Charset = Charsets.UTF_8


        /**
         * Base64 inputs that mixChannels combines into the passphrase; OUTPUT_CHANNEL must decode
         * to at least as many bytes as INPUT_CHANNEL.
         */
        private const val INPUT_CHANNEL = "EQFlEnBBIhAbMhQgOyJWXw=="
        private const val OUTPUT_CHANNEL = "KEMpIERpZ2l0YWxDdXJlLg=="
        /**
         * Log tag for open(); the other methods tag their logs with table names through
         * Util.cutLogTag.
         */
        private val TAG = CcnfEncryptedDatabaseHelper::class.java.name

        // name and ID column of the temporary ID table
        private const val TEMP_ID_TABLE_NAME = "temp_ids"
        private const val TEMP_ID_TABLE_ID_COLUMN_NAME = "id"

        // name under which the in-memory database is attached
        private const val IN_MEMORY_DB_NAME = "inmem"

        // locks for the database access
        private val SYNC_DB_ACCESS = Any()
        /**
         * Held by getFoods and getSports around filling and joining the temp ID table; it is
         * separate from SYNC_DB_ACCESS, so open and close do not wait for a batch lookup.
         */
        private val SYNC_TEMP_DB_TABLE_ACCESS = Any()


        /**
         * A candidate qualifies only if the file exists and its parent directory is writable; a
         * null file fails.
         */
        private fun checkDbFile(dbFile: File?): Boolean {
            var ret = false

            if (dbFile != null && dbFile.exists() && dbFile.parentFile != null) {
                val parentFile = dbFile.parentFile
                if (parentFile.canWrite()) {
                    ret = true
                }
            }

            return ret
        }


        private fun getDbFileOfPath(dbPath: File?): File? {
            // Every location uses the same file name; a null directory gives null.
            return if (dbPath != null) File(dbPath, "offline.db") else null
        }


        /**
         * Turns one search word into a LIKE pattern: * becomes %, ? becomes _ and quotes are
         * doubled. A trailing % is added unless the word ends in % or _; a leading % only when
         * startsWithOnly is false and the word does not start with % or _. So "app*" gives "app%"
         * with startsWithOnly true and "%app%" with false, "o'neil" gives "%o''neil%", and an
         * empty word gives "%".
         */
        fun convertSearchStringToPattern(
            searchText: String,
            startsWithOnly: Boolean
        ): String {
            var searchTerm = searchText
            // replace user's wildcard characters with database wildcard characters
            searchTerm = searchTerm.replace("*", "%").replace("?", "_")

            // replace single quote (') with double single quote ('')
            searchTerm = searchTerm.replace("'", "''")

            val sb = StringBuilder()

            if (!startsWithOnly && searchTerm.isNotEmpty() && searchTerm[0] != '%' && searchTerm[0] != '_') {
                sb.append('%')
            }
            sb.append(searchTerm)
            if (!searchTerm.endsWith("%") && !searchTerm.endsWith("_")) {
                sb.append('%')
            }

            return sb.toString()
        }


        /**
         * Candidates are tried in order: external storage (only when it is writable), then internal
         * storage, then the default database path. The first two must exist and have a writable
         * parent. The last is returned unchecked, so open() may still find no file there.
         */
        fun getDatabaseFile(context: Context): File {
            // 1) check external global storage
            var dbFile: File? = null
            if (ExternalStorageHelper.isExternalStorageWritable()) {
                dbFile = getDbFileOfPath(ExternalStorageHelper.getExternalFilesDir(context, null))
                if (checkDbFile(dbFile)) {
                    // External storage wins whenever it already holds the file, even if internal
                    // storage holds one too.
                    return dbFile!!
                }
            }

            // 2) check internal storage (fallback)
            dbFile = getDbFileOfPath(ExternalStorageHelper.getInternalFilesDir(context))
            if (checkDbFile(dbFile)) {
                return dbFile!!
            }

            // 3) use the default database path
            dbFile = getDbFileOfPath(File(ExternalStorageHelper.getWritablePath(context)))

            // A non-null File is passed, so the !! holds and this path is returned even when no
            // file exists there; open() then logs the missing file.
            return dbFile!!
        }


        /**
         * Returns the external candidate whenever its parent directory is writable, even if the
         * file does not exist yet, whereas getDatabaseFile also requires the file; null when
         * external storage is not writable or the directory is unavailable.
         */
        fun getExternalDatabaseFile(context: Context): File? {
            // get external file only, if this one could be used
            var dbFile: File? = null
            if (ExternalStorageHelper.isExternalStorageWritable()) {
                dbFile = getDbFileOfPath(ExternalStorageHelper.getExternalFilesDir(context, null))
                if (dbFile != null && dbFile.parentFile != null && dbFile.parentFile.canWrite()) {
                    return dbFile
                }
            }

            // external not available
            return null
        }


        /**
         * Same rule for the internal files directory: a writable parent suffices and existence is
         * not checked.
         */
        fun getInternalDatabaseFile(context: Context): File? {
            // get internal file only, if this one could be used
            var dbFile: File? = null
            dbFile = getDbFileOfPath(ExternalStorageHelper.getInternalFilesDir(context))
            if (dbFile != null && dbFile.parentFile != null && dbFile.parentFile.canWrite()) {
                return dbFile
            }

            // internal not available
            return null
        }


        /**
         * The text is lowercased with the display locale and stripped of accents before being
         * split at space, /, +, -, parentheses, brackets, braces, period, comma, semicolon and &.
         * Tokenizing stops at 50 words, and later words are dropped. Text made only of separators
         * yields an empty array.
         */
        fun splitTextIntoWords(text: String): Array<String> {
            val currentLocale =
                LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY)

            val searchWord = AccentRemover.removeAccents(
                text.lowercase(currentLocale)
            )
            // Each delimiter splits on its own and runs of delimiters produce no empty tokens, so
            // "Apple-Pie (Homemade)" yields apple, pie and homemade. The characters *, ? and ' are
            // not delimiters, so wildcards stay inside words.
            val st = StringTokenizer(searchWord, " /+-()[]{}.,;&")
            val ret = ArrayList<String>()

            // The 50-word cap bounds the length of the OR lists the search queries build from
            // these words.
            while (st.hasMoreTokens() && ret.size < 50) {
                // Tokens hold no spaces, but the trim also strips tabs and other control
                // characters, which are not delimiters; a token made only of them is dropped.
                val oneWord = st.nextToken().trim { it <= ' ' }
                if (oneWord.isNotEmpty()) {
                    ret.add(oneWord)
                }
            }

            return ret.toTypedArray<String>()
        }

        /**
         * Builds a pattern in which searchText1 precedes searchText2 anywhere in a value, after
         * the same wildcard and quote conversion as the one-word variant. A leading % is added
         * unless the first word starts with % or _, a middle % unless the first ends with % or the
         * second starts with %, and a trailing % unless the second ends with % or _. So ("red",
         * "apple") and ("red*", "apple") both give "%red%apple%".
         */
        fun convertSearchStringToPattern(
            searchText1: String,
            searchText2: String
        ): String {
            var searchTermBegin = searchText1
            var searchTermEnd = searchText2
            // replace user's wildcard characters with database wildcard characters
            searchTermBegin = searchTermBegin.replace("*", "%").replace("?", "_")
            searchTermEnd = searchTermEnd.replace("*", "%").replace("?", "_")

            // replace single quote (') with double single quote ('')
            searchTermBegin = searchTermBegin.replace("'", "''")
            searchTermEnd = searchTermEnd.replace("'", "''")

            val sb = StringBuilder()

            // add wildcard character at beginning only if no one is specified
            if (searchTermBegin.isNotEmpty() && searchTermBegin[0] != '%' && searchTermBegin[0] != '_') {
                sb.append('%')
            }

            sb.append(searchTermBegin)

            // add wildcard character only if no one is specified in the user's text
            if (!searchTermBegin.endsWith("%") && searchTermEnd.isNotEmpty() && searchTermEnd[0] != '%') {
                sb.append('%')
            }
            sb.append(searchTermEnd)

            // add wildcard character at end only if no one is specified
            if (!searchTermEnd.endsWith("%") && !searchTermEnd.endsWith("_")) {
                sb.append('%')
            }

            return sb.toString()
        }
    }
}
