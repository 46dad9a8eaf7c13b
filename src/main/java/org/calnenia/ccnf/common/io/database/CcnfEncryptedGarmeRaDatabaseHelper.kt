/*
 * Stores body-weight and training records in a SQLCipher-encrypted database and reads them back
 * for the app's screens and its sync with a secondary server. The public methods delete, query,
 * insert and update rows in the "weightentry" and "trainingentry" tables. Each method opens the
 * database lazily, builds a selection string from column names and converted dates, and hands the
 * cursor rows to the BodyWeightConverter or TrainingConverter. Opening only works after
 * open(application) has stored an Application once; close() drops the handle but keeps that
 * Application, so a later call reopens the database. Many entry points reject any
 * SecondaryServerStatus except one constant, checked by checkSecondaryServerStatus.
 */
package org.calnenia.ccnf.common.io.database

import android.app.Application
import android.database.Cursor
import android.database.SQLException
import android.util.Log
import java.util.Calendar
import net.zetetic.database.sqlcipher.SQLiteDatabase
import org.calnenia.android.common.database.IIdProvider
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.android.common.util.Util
import org.calnenia.ccnf.common.io.data.BodyWeight
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus
import org.calnenia.ccnf.common.io.data.Training
import org.calnenia.ccnf.common.io.database.converter.BodyWeightConverter
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter
import org.calnenia.ccnf.common.io.database.converter.TrainingConverter
import org.calnenia.ccnf.common.io.database.tableproperties.IBodyWeightTableProperties
import org.calnenia.ccnf.common.io.database.tableproperties.ITrainingTableProperties
import org.calnenia.ccnf.common.io.prefs.AppLocale
import org.calnenia.ccnf.common.io.prefs.RecentlyUsedSearchLength

/**
 * dbLocale is handed to both converters on every query. It picks the sort column and is used when
 * a cursor row is turned into an entry.
 */
public class CcnfEncryptedGarmeRaDatabaseHelper public constructor(dbLocale: AppLocale) {
    private companion object {
        private val TAG : String = "CcnfEncryptedGarmeRaDatabaseHelper"
        /**
         * The two channel constants are never used directly. open() passes both, in this order, to
         * CcnfEncryptedOfflineDatabaseHelper.mixChannels, and the result is the key for the
         * encrypted database.
         */
        private val INPUT_CHANNEL : String = "bipdcCUaFB4bEwgFEAQAXA=="
        private val OUTPUT_CHANNEL : String = "KEMpIERpZ2l0YWxDdXJlLg=="

        /**
         * The lock lives in the companion object, so every instance of this helper shares it.
         * Opening, closing and the isOpen check all synchronize on it.
         */
        private val SYNC_DB_ACCESS : Any = Any()
    }

    /**
     * Set only by open(application). While it is null, the private open() logs an error and leaves
     * database null, so every lazy-open path in this class fails until open(application) has been
     * called.
     */
    private var application : Application? = null
    /**
     * Holds the handle returned by the open helper's getWritableDatabase. close() sets it back to
     * null. Most methods dereference it with !! only after isOpen() has returned true.
     */
    private var database : SQLiteDatabase? = null
    /**
     * Both converters are created once in init and reused for every row. They supply the sort
     * column index, the sort order and the date encoding for the database, and they turn cursor
     * rows into entries and entries into ContentValues.
     */
    private val bodyWeightConverter : BodyWeightConverter
    private val trainingConverter : TrainingConverter

    /**
     * Changing the locale affects only later calls: it changes the sort column chosen by
     * getColumnSortIndex and the locale handed to convertCursorToEntry.
     */
    var dbLocale : AppLocale = dbLocale
        public set

    init {
        // The SQLCipher native libraries are loaded before any database object can be created,
        // which is why this runs in the constructor rather than in open().
        net.sqlcipher.database.SQLiteDatabase.loadLibs(null)
        this.bodyWeightConverter = BodyWeightConverter()
        this.trainingConverter = TrainingConverter()
    }   // CcnfEncryptedGarmeRaDatabaseHelper

    /**
     * Removes every training row whatever its secondary-server status, then logs how many rows
     * were deleted.
     */
    public fun clearTrainings() {
        // Same lazy-open pattern as in most methods here: if the database is closed, try the
        // private open(), and if it is still closed, log and give up. A second failure is silent
        // to the caller apart from the log entry.
        if (!this.isOpen()) {
            this.open()

            if (!this.isOpen()) {
                Log.e(Util.cutLogTag("trainingentry"), "Database not open! (3081)")
                return
            }
        }

        // A null where-clause makes SQLiteDatabase.delete remove all rows and return how many were
        // removed, for example 0 on an empty table.
        val numDeleted = this.database!!.delete("trainingentry", null, null)
        Log.d(Util.cutLogTag("trainingentry"), "Deleted " + numDeleted + " trainings.")
    }   // clearTrainings

    /**
     * Deletes all trainings whose date column falls on the given calendar day, in the device's
     * default time zone, again without looking at secondary-server status.
     */
    public fun clearTrainings(day : DateNoTime) {
        if (!this.isOpen()) {
            this.open()

            if (!this.isOpen()) {
                Log.e(Util.cutLogTag("trainingentry"), "Database not open! (3082)")
                return
            }
        }

        // whole day: from 00:00:00.000 to 23:59:59.999
        val dayCal = Calendar.getInstance()
        // Calendar.getInstance() uses the default time zone, so the day bounds are local midnight
        // and local 23:59:59.999 of that DateNoTime.
        dayCal.setTime(day.toDate())
        dayCal.set(Calendar.HOUR_OF_DAY, 0)
        dayCal.set(Calendar.MINUTE, 0)
        dayCal.set(Calendar.SECOND, 0)
        dayCal.set(Calendar.MILLISECOND, 0)
        // The converter's database encoding of the start instant is turned into a Long so that it
        // can be written as a bare numeric literal in the selection.
        val queryStartDate = this.trainingConverter.convertDateToDatabase(dayCal.getTime()).toLong()

        dayCal.setTime(day.toDate())
        dayCal.set(Calendar.HOUR_OF_DAY, 23)
        dayCal.set(Calendar.MINUTE, 59)
        dayCal.set(Calendar.SECOND, 59)
        dayCal.set(Calendar.MILLISECOND, 999)
        // dayCal is reset from day.toDate() before the end-of-day fields are set, so the end bound
        // does not depend on the values set for the start bound.
        val queryEndDate = this.trainingConverter.convertDateToDatabase(dayCal.getTime()).toLong()

        val dateColumn = ITrainingTableProperties.DB_COLUMNS[ITrainingTableProperties.INDEX_DATE]
        // Both bounds are inclusive. A training stamped at exactly 23:59:59.999 local time is
        // deleted, while one at 00:00:00.000 of the next day is kept.
        val numDeleted = this.database!!.delete("trainingentry", dateColumn + " >= " + queryStartDate + " AND " + dateColumn + " <= " + queryEndDate, null)
        Log.d(Util.cutLogTag("trainingentry"), "Deleted " + numDeleted + " trainings.")
    }   // clearTrainings

    /**
     * Removes every body-weight row regardless of status and logs the count.
     */
    public fun clearWeights() {
        if (!this.isOpen()) {
            this.open()

            if (!this.isOpen()) {
                Log.e(Util.cutLogTag("weightentry"), "Database not open! (3046)")
                return
            }
        }

        val numDeleted = this.database!!.delete("weightentry", null, null)
        Log.d(Util.cutLogTag("weightentry"), "Deleted " + numDeleted + " weights.")
    }   // clearWeights

    /**
     * Holds the shared lock so that close cannot interleave with open or isOpen. Calling it twice,
     * or on a helper that never opened, does nothing.
     */
    public fun close() {
        synchronized (CcnfEncryptedGarmeRaDatabaseHelper.SYNC_DB_ACCESS) {
            if (this.database != null) {

                if (this.database!!.isOpen()) {
                    this.database!!.close()
                }   // if

                // Nulling the handle makes isOpen() false, so the next data call reopens the
                // database through the stored Application.
                this.database = null
            }
        }   // synchronized
    }   // close

    /**
     * Deletes a training by its id, but only when the training carries the accepted
     * secondary-server status. Otherwise it logs and returns without touching the database.
     */
    public fun deleteTraining(training : Training) {
        // checkSecondaryServerStatus accepts exactly one status constant. Any other value stops
        // the call here, before the database is opened.
        if (!this.checkSecondaryServerStatus(training.secondaryServerStatus)) {
            Log.e(Util.cutLogTag("trainingentry"), "Secondary server status doesn't match: " + training.secondaryServerStatus)
            return
        }

        // delete() performs its own lazy open, which is why this method has no open check of its
        // own.
        this.delete(training.id, "trainingentry", ITrainingTableProperties.DB_COLUMNS[ITrainingTableProperties.INDEX_ID])
    }   // deleteTraining

    /**
     * Removes all trainings whose status column equals the integer value of the given status. The
     * status must still pass checkSecondaryServerStatus, so in practice only that single status
     * can be deleted this way.
     */
    public fun deleteTrainingsOfSecondaryServer(status : SecondaryServerStatus) {
        if (!this.checkSecondaryServerStatus(status)) {
            Log.e(Util.cutLogTag("trainingentry"), "Secondary server status doesn't match: " + status)
            return
        }

        if (!this.isOpen()) {
            this.open()

            if (!this.isOpen()) {
                Log.e(Util.cutLogTag("trainingentry"), "Database not open! (3078)")
                return
            }
        }

        val statusIntValue = status.value
        val dbColumns = ITrainingTableProperties.DB_COLUMNS
        val sb = StringBuilder(10)
        // This builds "(<status column>=<value>)". The StringBuilder capacity of 10 is only an
        // initial size and grows as needed.
        sb.append('(').append(dbColumns[ITrainingTableProperties.INDEX_SEC_SERVER_STATUS]).append('=').append(statusIntValue).append(')')

        try {
            this.database!!.delete("trainingentry", sb.toString(), null)
        } catch (sqle : SQLException) {
            Log.e(Util.cutLogTag("trainingentry"), "Cannot delete trainings for secondary server status.", sqle)
        }
    }   // deleteTrainingsOfSecondaryServer

    /**
     * Like the single-argument overload, but it also limits the dates to the span from the start
     * of startDate to the end of endDate. Both ends are inclusive.
     */
    public fun deleteTrainingsOfSecondaryServer(status : SecondaryServerStatus, startDate : DateNoTime, endDate : DateNoTime) {
        if (!this.checkSecondaryServerStatus(status)) {
            Log.e(Util.cutLogTag("trainingentry"), "Secondary server status doesn't match: " + status)
            return
        }

        if (!this.isOpen()) {
            this.open()

            if (!this.isOpen()) {
                Log.e(Util.cutLogTag("trainingentry"), "Database not open! (3079)")
                return
            }
        }

        val startCal = Calendar.getInstance()
        val startDateTime = startDate.toDate()
        startCal.setTime(startDateTime)
        startCal.set(Calendar.HOUR_OF_DAY, 0)
        startCal.set(Calendar.MINUTE, 0)
        startCal.set(Calendar.SECOND, 0)
        startCal.set(Calendar.MILLISECOND, 0)
        // The start is widened to local 00:00:00.000, so trainings recorded at any time on
        // startDate match.
        val queryStartDate = this.trainingConverter.convertDateToDatabase(startCal.getTime()).toLong()

        val endCal = Calendar.getInstance()
        val endDateTime = endDate.toDate()
        endCal.setTime(endDateTime)
        endCal.set(Calendar.HOUR_OF_DAY, 23)
        endCal.set(Calendar.MINUTE, 59)
        endCal.set(Calendar.SECOND, 59)
        endCal.set(Calendar.MILLISECOND, 999)
        // The end is widened to local 23:59:59.999 of endDate. If startDate is after endDate, the
        // two conditions cannot both hold and nothing is deleted.
        val queryEndDate = this.trainingConverter.convertDateToDatabase(endCal.getTime()).toLong()

        val statusIntValue = status.value
        val trainingColumnNames = ITrainingTableProperties.DB_COLUMNS
        val sb = StringBuilder(60)
        // The resulting selection has the form "(status = v AND date >= start AND date <= end)",
        // with all three values written as numeric literals.
        sb.append('(').append(trainingColumnNames[ITrainingTableProperties.INDEX_SEC_SERVER_STATUS]).append(" = ").append(statusIntValue)
                .append(" AND ").append(trainingColumnNames[ITrainingTableProperties.INDEX_DATE]).append(" >= ").append(queryStartDate)
                .append(" AND ").append(trainingColumnNames[ITrainingTableProperties.INDEX_DATE]).append(" <= ").append(queryEndDate).append(')')
        val selection = sb.toString()

        try {
            this.database!!.delete("trainingentry", selection, null)
        } catch (sqle : SQLException) {
            Log.e(Util.cutLogTag("trainingentry"), "Cannot delete trainings for secondary server status.", sqle)
        }
    }   // deleteTrainingsOfSecondaryServer

    /**
     * Deletes one weight entry by id when its status is the accepted one, after making sure the
     * database is open.
     */
    public fun deleteWeight(entry : BodyWeight) {
        if (!this.checkSecondaryServerStatus(entry.secondaryServerStatus)) {
            Log.e(Util.cutLogTag("weightentry"), "Secondary server status doesn't match: " + entry.secondaryServerStatus)
            return
        }

        if (!this.isOpen()) {
            this.open()

            if (!this.isOpen()) {
                Log.e(Util.cutLogTag("weightentry"), "Database not open! (3033)")
                return
            }
        }

        // The id column name comes from the weight table's column list, so the row that is removed
        // is the one whose id equals entry.id.
        this.delete(entry.id, "weightentry", IBodyWeightTableProperties.DB_COLUMNS[IBodyWeightTableProperties.INDEX_ID])
    }   // deleteWeight

    /**
     * Deletes all weight rows with the given status value. As with trainings, the status must
     * first pass checkSecondaryServerStatus.
     */
    public fun deleteWeightsOfSecondaryServer(status : SecondaryServerStatus) {
        if (!this.checkSecondaryServerStatus(status)) {
            Log.e(Util.cutLogTag("weightentry"), "Secondary server status doesn't match: " + status)
            return
        }

        if (!this.isOpen()) {
            this.open()

            if (!this.isOpen()) {
                Log.e(Util.cutLogTag("weightentry"), "Database not open! (3034)")
                return
            }
        }

        val statusIntValue = status.value
        val dbColumns = IBodyWeightTableProperties.DB_COLUMNS
        val sb = StringBuilder(10)
        sb.append('(').append(dbColumns[IBodyWeightTableProperties.INDEX_SEC_SERVER_STATUS]).append('=').append(statusIntValue).append(')')

        try {
            this.database!!.delete("weightentry", sb.toString(), null)
        } catch (sqle : SQLException) {
            Log.e(Util.cutLogTag("weightentry"), "Cannot delete weights for secondary server status.", sqle)
        }
    }   // deleteWeightsOfSecondaryServer

    /**
     * Deletes weights with the given status whose date lies between startDate and endDate, both
     * included.
     */
    public fun deleteWeightsOfSecondaryServer(status : SecondaryServerStatus, startDate : DateNoTime, endDate : DateNoTime) {
        if (!this.checkSecondaryServerStatus(status)) {
            Log.e(Util.cutLogTag("weightentry"), "Secondary server status doesn't match: " + status)
            return
        }

        if (!this.isOpen()) {
            this.open()

            if (!this.isOpen()) {
                Log.e(Util.cutLogTag("weightentry"), "Database not open! (3035)")
                return
            }
        }

        val statusIntValue = status.value
        // Unlike the training variant, weight dates are converted straight from DateNoTime with no
        // time-of-day widening. Inclusion therefore depends only on the converter's per-day
        // encoding.
        val queryStartDate = this.bodyWeightConverter.convertDateToDatabase(startDate)
        val queryEndDate = this.bodyWeightConverter.convertDateToDatabase(endDate)

        val tableColumnNames = IBodyWeightTableProperties.DB_COLUMNS
        val sb = StringBuilder(60)
        // The selection has the same "(status = v AND date >= start AND date <= end)" shape as in
        // the training variant, built with the weight table's column names.
        sb.append('(').append(tableColumnNames[IBodyWeightTableProperties.INDEX_SEC_SERVER_STATUS]).append(" = ").append(statusIntValue)
                .append(" AND ").append(tableColumnNames[IBodyWeightTableProperties.INDEX_DATE]).append(" >= ").append(queryStartDate)
                .append(" AND ").append(tableColumnNames[IBodyWeightTableProperties.INDEX_DATE]).append(" <= ").append(queryEndDate).append(')')
        val selection = sb.toString()

        try {
            this.database!!.delete("weightentry", selection, null)
        } catch (sqle : SQLException) {
            Log.e(Util.cutLogTag("weightentry"), "Cannot delete weights for secondary server status.", sqle)
        }
    }   // deleteWeightsOfSecondaryServer

    /**
     * Returns all trainings dated from the start of startDate to the end of endDate, sorted
     * ascending by the converter's locale-dependent sort column. The result is empty if the
     * database cannot be opened.
     */
    public fun getAllTrainings(startDate : DateNoTime, endDate : DateNoTime) : List<Training?> {
        val resultList = ArrayList<Training?>()

        if (!this.isOpen()) {
            this.open()

            if (!this.isOpen()) {
                Log.e(Util.cutLogTag("trainingentry"), "Database not open! No get all trainings for time span possible!")
                return resultList
            }
        }

        val startCal = Calendar.getInstance()
        val startDateTime = startDate.toDate()
        startCal.setTime(startDateTime)
        startCal.set(Calendar.HOUR_OF_DAY, 0)
        startCal.set(Calendar.MINUTE, 0)
        startCal.set(Calendar.SECOND, 0)
        startCal.set(Calendar.MILLISECOND, 0)
        // The same local-midnight and end-of-day widening is used as in clearTrainings, so the
        // range covers whole calendar days.
        val queryStartDate = this.trainingConverter.convertDateToDatabase(startCal.getTime()).toLong()

        val endCal = Calendar.getInstance()
        val endDateTime = endDate.toDate()
        endCal.setTime(endDateTime)
        endCal.set(Calendar.HOUR_OF_DAY, 23)
        endCal.set(Calendar.MINUTE, 59)
        endCal.set(Calendar.SECOND, 59)
        endCal.set(Calendar.MILLISECOND, 999)
        val queryEndDate = this.trainingConverter.convertDateToDatabase(endCal.getTime()).toLong()

        val dbColumns = ITrainingTableProperties.DB_COLUMNS
        val dateColumn = dbColumns[ITrainingTableProperties.INDEX_DATE]
        val selection = dateColumn + " >= " + queryStartDate + " AND " + dateColumn + " <= " + queryEndDate

        var cursor : Cursor? = null

        try {
            // Passing null columns returns every column, which convertCursorToEntry needs in order
            // to rebuild a full Training.
            cursor = this.database!!.query("trainingentry", null, selection, null, null, null, dbColumns[this.trainingConverter.getColumnSortIndex(this.dbLocale)] + " ASC")

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Rows that the converter cannot turn into a Training come back as null and
                    // are skipped, so the list can be shorter than the row count.
                    val training = this.trainingConverter.convertCursorToEntry(cursor, this.dbLocale) as Training?

                    if (training != null)
                        resultList.add(training)

                } while (cursor.moveToNext())
            }

        } catch (sqle : SQLException) {
            // If an SQLException is thrown part way through the loop, it is logged and the
            // trainings collected so far are still returned. The finally block closes the cursor
            // in both cases.
            Log.e(Util.cutLogTag("trainingentry"), "Cannot get all entries of a day.", sqle)
        } finally { if ((cursor != null) && !cursor.isClosed()) cursor.close() }

        return resultList
    }   // getAllTrainings

    /**
     * The returned cursor stays open, so the caller must close it. The sort column and direction
     * come from trainingConverter; the lazy open is done inside getAllAsCursor.
     */
    public fun getAllTrainingsAsCursor() : Cursor? =
        this.getAllAsCursor("trainingentry", ITrainingTableProperties.DB_COLUMNS, this.trainingConverter)

    /**
     * Returns an open cursor over all weight rows, ordered by the converter's sort column and
     * order. It returns null if the database cannot be opened, and the caller must close the
     * cursor.
     */
    public fun getAllWeightsAsCursor() : Cursor? {
        if (!this.isOpen()) {
            this.open()

            if (!this.isOpen()) {
                Log.e(Util.cutLogTag("weightentry"), "Database not open! (3045)")
                return null
            }
        }

        return this.getAllAsCursor("weightentry", IBodyWeightTableProperties.DB_COLUMNS, this.bodyWeightConverter)
    }   // getAllWeightsAsCursor

    /**
     * Finds the weight entry with the smallest date strictly after the given day. It returns null
     * if there is none, if the database is closed, or if the query fails.
     */
    public fun getClosestWeightAfter(date : DateNoTime) : BodyWeight? {
        if (!this.isOpen()) {
            this.open()

            if (!this.isOpen()) {
                Log.e(Util.cutLogTag("weightentry"), "Database not open! (3039)")
                return null
            }
        }

        val queryDate = this.bodyWeightConverter.convertDateToDatabase(date)
        var weightCursor : Cursor? = null

        try {
            try {
                val dbColumns = IBodyWeightTableProperties.DB_COLUMNS
                // The strict ">" excludes an entry on the given day itself. Ascending date order
                // puts the nearest later entry first, so only the first row is read.
                weightCursor = this.database!!.query("weightentry", null, dbColumns[IBodyWeightTableProperties.INDEX_DATE] + ">" + queryDate, null, null, null, dbColumns[IBodyWeightTableProperties.INDEX_DATE] + " ASC")

            } catch (sqle : SQLException) {
                Log.e(Util.cutLogTag("weightentry"), "Unable to run query, date " + queryDate + ".")
                return null
            }

            try  {
                // An empty result leaves moveToFirst false, and the method returns null. The
                // finally block still closes the cursor.
                if (weightCursor == null || !weightCursor.moveToFirst())
                    return null

                return this.bodyWeightConverter.convertCursorToEntry(weightCursor, this.dbLocale) as BodyWeight?

            } catch (sqle : SQLException) {
                Log.e(Util.cutLogTag("weightentry"), "Unable to run query, date " + queryDate + ".")
            }

        } finally {
            if ((weightCursor != null) && !weightCursor.isClosed())
                weightCursor.close()

        }   // finally

        return null
    }   // getClosestWeightAfter

    /**
     * Mirror of getClosestWeightAfter: it finds the entry with the largest date strictly before
     * the given day.
     */
    public fun getClosestWeightBefore(date : DateNoTime) : BodyWeight? {
        if (!this.isOpen()) {
            this.open()

            if (!this.isOpen()) {
                Log.e(Util.cutLogTag("weightentry"), "Database not open! (3038)")
                return null
            }
        }

        val queryDate = this.bodyWeightConverter.convertDateToDatabase(date)
        var weightCursor : Cursor? = null

        try {
            try {
                val dbColumnNames = IBodyWeightTableProperties.DB_COLUMNS
                // Descending date order with "<" puts the nearest earlier entry first. For
                // example, with entries on days 3, 5 and 9 and a query for day 9, the row for day
                // 5 is returned.
                weightCursor = this.database!!.query("weightentry", null, dbColumnNames[IBodyWeightTableProperties.INDEX_DATE] + "<" + queryDate, null, null, null, dbColumnNames[IBodyWeightTableProperties.INDEX_DATE] + " DESC")

            } catch (sqle : SQLException) {
                Log.e(Util.cutLogTag("weightentry"), "Unable to run query, date " + queryDate + ".")
                return null
            }

            try  {
                if (weightCursor == null || !weightCursor.moveToFirst())
                    return null

                return this.bodyWeightConverter.convertCursorToEntry(weightCursor, this.dbLocale) as BodyWeight?

            } catch (sqle : SQLException) {
                Log.e(Util.cutLogTag("weightentry"), "Unable to run query, date " + queryDate + ".")
            }

        } finally {
            if ((weightCursor != null) && !weightCursor.isClosed())
                weightCursor.close()

        }   // finally

        return null
    }   // getClosestWeightBefore

    /**
     * Returns -1 when no database handle exists, for example before the first open or after
     * close().
     */
    public fun getDbVersion() : Int = this.database?.version ?: -1

    /**
     * Returns the first weight row when the rows are sorted descending by the converter's
     * locale-dependent sort column. It returns null for an empty table, a closed database or a
     * query error.
     */
    public fun getLatestWeight() : BodyWeight? {
        if (!this.isOpen()) {
            this.open()

            if (!this.isOpen()) {
                Log.e(Util.cutLogTag("weightentry"), "Database not open! (3040)")
                return null
            }
        }

        var cursor : Cursor? = null

        return try {
            val dbColumns = IBodyWeightTableProperties.DB_COLUMNS
            val columnIndex = this.bodyWeightConverter.getColumnSortIndex(this.dbLocale)
            // The sort column is chosen through getColumnSortIndex, not fixed to the date column,
            // so what "latest" means follows the converter and dbLocale.
            cursor = this.database!!.query("weightentry", null, null, null, null, null, dbColumns[columnIndex] + " DESC")

            if (cursor == null || !cursor.moveToFirst())
                return null

            this.bodyWeightConverter.convertCursorToEntry(cursor, dbLocale) as BodyWeight?

        } catch (sqle : SQLException) {
            Log.e(Util.cutLogTag("weightentry"), "Cannot get latest weight entry.", sqle)
            return null

        } finally {
            if ((cursor != null) && !cursor.isClosed())
                cursor.close()
        }
    }   // getLatestWeight

    /**
     * Same as getLatestWeight but with ascending order, so the first row is the entry that sorts
     * lowest by the converter's column.
     */
    public fun getOldestWeight() : BodyWeight? {
        if (!this.isOpen()) {
            this.open()

            if (!this.isOpen()) {
                Log.e(Util.cutLogTag("weightentry"), "Database not open! (3041)")
                return null
            }
        }

        var cursor : Cursor? = null

        return try {
            val dbColumns = IBodyWeightTableProperties.DB_COLUMNS
            val columnIndex = this.bodyWeightConverter.getColumnSortIndex(this.dbLocale)
            // Only the first row is converted. The cursor is closed in finally even when the early
            // return for an empty result is taken.
            cursor = this.database!!.query("weightentry", null, null, null, null, null, dbColumns[columnIndex] + " ASC")

            if (cursor == null || !cursor.moveToFirst())
                return null

            this.bodyWeightConverter.convertCursorToEntry(cursor, dbLocale) as BodyWeight?

        } catch (sqle : SQLException) {
            Log.e(Util.cutLogTag("weightentry"), "Cannot get oldest weight entry.", sqle)
            return null

        } finally { if ((cursor != null) && !cursor.isClosed()) cursor.close() }
    }   // getOldestWeight

    /**
     * Collects distinct sport ids from the first trainings in getAllTrainingsAsCursor order. The
     * list keeps the order in which each sport id first appears.
     */
    public fun getRecentlyUsedSportIdsDesc(searchLength : RecentlyUsedSearchLength) : List<Long> {
        val numberOfSportsToAdd = 2
        // Integer division halves the search length. For example, a search length of 10 gives 5,
        // so at most five convertible trainings are read.
        val maxTrainingsToCheck = searchLength.getSearchLength() / numberOfSportsToAdd
        var sportsCounted = 0
        val sportIds = LinkedHashSet<Long>()

        if (!this.isOpen()) {
            this.open()

            if (!this.isOpen()) {
                Log.e(Util.cutLogTag("sportentry"), "Database not open! (3072)")
                return ArrayList<Long>(sportIds)
            }
        }

        var cursor : Cursor? = null

        try {
            cursor = this.getAllTrainingsAsCursor()

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val training = this.trainingConverter.convertCursorToEntry(cursor, this.dbLocale) as Training?

                    if (training != null) {
                        // Only trainings that convert successfully count toward the limit. The
                        // LinkedHashSet drops repeated sport ids while keeping first-seen order,
                        // so five trainings of sports 4,4,7,4,2 yield [4, 7, 2].
                        sportsCounted++
                        sportIds.add(training.sportId)
                    }
                } while (cursor.moveToNext() && (sportsCounted < maxTrainingsToCheck))
            }

        } catch (sqle : SQLException) {
            Log.e(Util.cutLogTag("trainingentry"), "Cannot get recently used sport IDs desc.", sqle)

        } finally {
            if ((cursor != null) && !cursor.isClosed())
                cursor.close()

        }   // finally

        return ArrayList<Long>(sportIds)
    }   // getRecentlyUsedSportIdsDesc

    /**
     * Maps each sport id to the newest changeDate, in epoch milliseconds, among the first
     * searchLength convertible trainings in cursor order. It returns an empty map if the database
     * cannot be opened.
     */
    public fun getRecentlyUsedSportIdsViaDate(searchLength : RecentlyUsedSearchLength) : Map<Long?, Long?> {
        if (!this.isOpen()) {
          this.open()

            if (!this.isOpen()) {
                Log.e(Util.cutLogTag("sportentry"), "Database not open! (3073)")
                return emptyMap<Long?, Long?>()
            }
        }

        // Here the full search length is the limit, unlike getRecentlyUsedSportIdsDesc, which
        // halves it.
        val maxTrainingsToCheck = searchLength.getSearchLength()
        val result = LinkedHashMap<Long?, Long?>()
        var cursor : Cursor? = null

        try {
            cursor = this.getAllTrainingsAsCursor()

            if (cursor != null && cursor.moveToFirst()) {
                var numberOfEntries = 0

                do {
                    val training = this.trainingConverter.convertCursorToEntry(cursor, this.dbLocale) as Training?
                    if (training != null) {
                        numberOfEntries++
                        val sportId = training.sportId
                        val date = training.changeDate.getTime()
                        val alreadyContainedDate = result.get(sportId)

                        // A later row replaces the stored time only when it is strictly newer. For
                        // example, rows (sport 5, 1000), (sport 2, 2000), (sport 5, 3000) give
                        // {5=3000, 2=2000}, and the keys keep first-seen order.
                        if ((alreadyContainedDate == null) || (alreadyContainedDate < date))
                            result.put(sportId, date)

                    }   // if ... training != null
                } while (cursor.moveToNext() && (numberOfEntries < maxTrainingsToCheck))
            }

        } catch (sqle : SQLException) {
            Log.e(Util.cutLogTag("trainingentry"), "Cannot get recently used sport IDs by date.", sqle)

        } finally {
            if ((cursor != null) && !cursor.isClosed())
                cursor.close()

        }

        return result
    }

    /**
     * Over the first searchLength convertible trainings, counts how often each sport id occurs and
     * records its newest changeDate. The first map holds the counts and the second holds the
     * dates.
     */
    public fun getRecentlyUsedSportIdsViaFrequency(searchLength : RecentlyUsedSearchLength) : Pair<Map<Long?, Int?>, Map<Long?, Long?>> {
        if (!this.isOpen()) {
            this.open()

            if (!this.isOpen()) {
                Log.e(Util.cutLogTag("sportentry"), "Database not open! (3074)")
                return Pair(emptyMap<Long?, Int?>(), emptyMap<Long?, Long?>())
            }
        }

        val maxTrainingsToCheck = searchLength.getSearchLength()
        val result = LinkedHashMap<Long?, Int?>()
        val dateResult = LinkedHashMap<Long?, Long?>()
        var cursor : Cursor? = null

        try {
            cursor = this.getAllTrainingsAsCursor()

            if (cursor != null && cursor.moveToFirst()) {
                var numberOfEntries = 0

                do {
                    val training = this.trainingConverter.convertCursorToEntry(cursor, this.dbLocale) as Training?
                    if (training != null) {
                        numberOfEntries++
                        val sportId = training.sportId
                        // With a search length of 4 and sport ids 7,3,7,9,7 in cursor order, the
                        // loop stops after the fourth training and the counts are {7=2, 3=1, 9=1}.
                        val count = result.get(sportId)

                        if (count == null)
                            result.put(sportId, 1)
                        else
                            result.put(sportId, count + 1)

                        val date = training.changeDate.getTime()
                        val alreadyContainedDate = dateResult.get(sportId)

                        if ((alreadyContainedDate == null) || (alreadyContainedDate < date))
                            dateResult.put(sportId, date)

                    }   // if ... training != null
                } while (cursor.moveToNext() && (numberOfEntries < maxTrainingsToCheck))
            }

        } catch (sqle : SQLException) {
            Log.e(Util.cutLogTag("trainingentry"), "Cannot get recently used sport IDs by frequency.", sqle)

        } finally {
            if ((cursor != null) && !cursor.isClosed())
                cursor.close()

        }

        // Both maps keep the order in which sport ids first appeared in the cursor. If an error
        // occurs, they hold whatever had been gathered before it.
        return Pair<Map<Long?, Int?>, Map<Long?, Long?>>(result, dateResult)
    }   // getRecentlyUsedSportIdsViaFrequency

    /**
     * Looks up one training by id. The status must pass checkSecondaryServerStatus; if it does
     * not, the call returns null without opening the database.
     */
    public fun getTraining(id : Long, status : SecondaryServerStatus) : Training? {
        if (!this.checkSecondaryServerStatus(status)) {
            Log.e(Util.cutLogTag("trainingentry"), "Secondary server status doesn't match: " + status)
            return null
        }

        return this.get(id, "trainingentry", ITrainingTableProperties.DB_COLUMNS[ITrainingTableProperties.INDEX_ID], this.trainingConverter) as Training?
    }   // getTraining

    /**
     * Passing nulls for both dates leaves only the status condition in the selection.
     */
    public fun getTrainingsOfSecondaryServer(status : SecondaryServerStatus) : List<Training?> =
        this.getTrainingsOfSecondaryServer(status, null, null)

    /**
     * Returns trainings with the given status value. When startDate and endDate are non-null, the
     * dates are also bounded by whole local days. The result is sorted ascending by the
     * converter's sort column.
     */
    public fun getTrainingsOfSecondaryServer(status : SecondaryServerStatus, startDate : DateNoTime?, endDate : DateNoTime?) : List<Training?> {
        val resultList = ArrayList<Training?>()

        if (!this.checkSecondaryServerStatus(status)) {
            Log.e(Util.cutLogTag("trainingentry"), "Secondary server status doesn't match: " + status)
            return resultList
        }

        if (!this.isOpen()) {
            this.open()

            if (!this.isOpen()) {
                Log.e(Util.cutLogTag("trainingentry"), "Database not open! (3080)")
                return resultList
            }
        }

        var selection : CharSequence? = null
        val statusIntValue = status.value
        val trainingColumnNames = ITrainingTableProperties.DB_COLUMNS
        val sb = StringBuilder(10)
        // The closing parenthesis is appended only after the optional date clauses, so they end up
        // inside the same group as the status condition.
        sb.append('(').append(trainingColumnNames[ITrainingTableProperties.INDEX_SEC_SERVER_STATUS]).append(" = ").append(statusIntValue)

        // With only startDate given, the selection becomes "(status = v AND date >= start)", and
        // there is no upper bound.
        if (startDate != null) {
            val startCal = Calendar.getInstance()
            val startDateTime = startDate.toDate()
            startCal.setTime(startDateTime)
            startCal.set(Calendar.HOUR_OF_DAY, 0)
            startCal.set(Calendar.MINUTE, 0)
            startCal.set(Calendar.SECOND, 0)
            startCal.set(Calendar.MILLISECOND, 0)
            val queryStartDate = this.trainingConverter.convertDateToDatabase(startCal.getTime()).toLong()
            sb.append(" AND ").append(trainingColumnNames[ITrainingTableProperties.INDEX_DATE]).append(" >= ").append(queryStartDate)
        }   // if ... startDate != null

        // With only endDate given, the selection becomes "(status = v AND date <= end)", where end
        // is local 23:59:59.999 of that day.
        if (endDate != null) {
            val endCal = Calendar.getInstance()
            val endDateTime = endDate.toDate()
            endCal.setTime(endDateTime)
            endCal.set(Calendar.HOUR_OF_DAY, 23)
            endCal.set(Calendar.MINUTE, 59)
            endCal.set(Calendar.SECOND, 59)
            endCal.set(Calendar.MILLISECOND, 999)
            val queryEndDate = this.trainingConverter.convertDateToDatabase(endCal.getTime()).toLong()
            sb.append(" AND ").append(trainingColumnNames[ITrainingTableProperties.INDEX_DATE]).append(" <= ").append(queryEndDate)
        }   // if ... endDate != null

        sb.append(')')
        selection = sb.toString()

        var cursor : Cursor? = null

        try {
            // The selection is built as a CharSequence and converted with toString() here, because
            // query takes a String.
            cursor = this.database!!.query("trainingentry", null, selection.toString(), null, null, null, trainingColumnNames[this.trainingConverter.getColumnSortIndex(this.dbLocale)] + " ASC")

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val training = this.trainingConverter.convertCursorToEntry(cursor, this.dbLocale) as Training?

                    if (training != null)
                        resultList.add(training)

                } while (cursor.moveToNext())
            }

        } catch (sqle : SQLException) {
            Log.e(Util.cutLogTag("trainingentry"), "Cannot get all secondary server entries.", sqle)
        } finally { if ((cursor != null) && !cursor.isClosed()) cursor.close() }

        return resultList
    }   // getTrainingsOfSecondaryServer

    /**
     * Looks up one weight entry by id after the status check and a lazy open. It returns null if
     * the check fails, the database cannot be opened, or no row has that id.
     */
    public fun getWeight(id : Long, status : SecondaryServerStatus) : BodyWeight? {
        if (!this.checkSecondaryServerStatus(status)) {
            Log.e(Util.cutLogTag("weightentry"), "Secondary server status doesn't match: " + status)
            return null
        }

        if (!this.isOpen()) {
            this.open()

            if (!this.isOpen()) {
                Log.e(Util.cutLogTag("weightentry"), "Database not open! (3036)")
                return null
            }
        }

        return this.get(id, "weightentry", IBodyWeightTableProperties.DB_COLUMNS[IBodyWeightTableProperties.INDEX_ID], this.bodyWeightConverter) as BodyWeight?
    }   // getWeight

    /**
     * Returns the weight whose encoded date equals that of the given day exactly. If several rows
     * match, the first row the database returns is used, since no order is given.
     */
    public fun getWeightByDate(date : DateNoTime) : BodyWeight? {
        if (!this.isOpen()) {
            this.open()

            if (!this.isOpen()) {
                Log.e(Util.cutLogTag("weightentry"), "Database not open! (3037)")
                return null
            }
        }

        val queryDate = this.bodyWeightConverter.convertDateToDatabase(date)
        var weightCursor : Cursor? = null

        try {
            try {
                val dbColumnNames = IBodyWeightTableProperties.DB_COLUMNS
                // The equality test compares converter-encoded day values, so it matches only if
                // the stored value was encoded in the same way.
                weightCursor = this.database!!.query("weightentry", null, dbColumnNames[IBodyWeightTableProperties.INDEX_DATE] + "=" + queryDate, null, null, null, null)

            } catch (sqle : SQLException) {
                Log.e(Util.cutLogTag("weightentry"), "Unable to run query, date " + queryDate + ".")
                return null
            }

            try  {
                if (weightCursor == null || !weightCursor.moveToFirst())
                    return null

                return this.bodyWeightConverter.convertCursorToEntry(weightCursor, this.dbLocale) as BodyWeight?

            } catch (sqle : SQLException) {
                Log.e(Util.cutLogTag("weightentry"), "Unable to run query, date " + queryDate + ".")
            }

        } finally {
            if ((weightCursor != null) && !weightCursor.isClosed())
                weightCursor.close()

        }   // finally

        return null
    }   // getWeightByDate

    /**
     * Returns every convertible weight whose encoded date lies from startDate to endDate
     * inclusive, sorted ascending by the converter's sort column.
     */
    public fun getWeightsFromToDates(startDate : DateNoTime, endDate : DateNoTime) : List<BodyWeight?> {
        if (!this.isOpen()) {
            this.open()

            if (!this.isOpen()) {
                Log.e(Util.cutLogTag("weightentry"), "Database not open! (3042)")
                return emptyList<BodyWeight?>()
            }
        }

        val queryFromDate = this.bodyWeightConverter.convertDateToDatabase(startDate)
        val queryToDate = this.bodyWeightConverter.convertDateToDatabase(endDate)
        val resultList = ArrayList<BodyWeight?>()
        var cursor : Cursor? = null

        try {
            val dbColumnNames = IBodyWeightTableProperties.DB_COLUMNS
            val dateColumn = dbColumnNames[IBodyWeightTableProperties.INDEX_DATE]
            // The dates are written straight into the selection as the converter's encoded values.
            // Both bounds are inclusive.
            val selection = dateColumn + " >= " + queryFromDate + " AND " + dateColumn + " <= " + queryToDate
            cursor = this.database!!.query("weightentry", null, selection, null, null, null, dbColumnNames[this.bodyWeightConverter.getColumnSortIndex(this.dbLocale)] + " ASC")

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val weight = this.bodyWeightConverter.convertCursorToEntry(cursor, this.dbLocale) as BodyWeight?

                    if (weight != null)
                        resultList.add(weight)

                } while (cursor.moveToNext())
            }

        } catch (sqle : SQLException) {
            Log.e(Util.cutLogTag("weightentry"), "Cannot get all from/to entries.", sqle)
        } finally { if ((cursor != null) && !cursor.isClosed()) cursor.close() }

        return resultList
    }   // getWeightsFromToDates

    /**
     * Returns weights dated on or before endDate, ordered by the converter's sort column and sort
     * order, and stops once numEntries convertible entries have been collected.
     */
    public fun getWeightsNumberToDate(endDate : DateNoTime, numEntries : Int) : List<BodyWeight?> {
        if (!this.isOpen()) {
            this.open()

            if (!this.isOpen()) {
                Log.e(Util.cutLogTag("weightentry"), "Database not open! (3043)")
                return emptyList<BodyWeight?>()
            }
        }

        val queryDate = this.bodyWeightConverter.convertDateToDatabase(endDate)
        val resultList = ArrayList<BodyWeight?>()
        var cursor : Cursor? = null

        try {
            val dbColumnNames = IBodyWeightTableProperties.DB_COLUMNS
            // Unlike getWeightsFromToDates, this query uses the converter's own getSortOrder, so
            // which entries are kept within the limit depends on that order.
            cursor = this.database!!.query("weightentry", null, dbColumnNames[IBodyWeightTableProperties.INDEX_DATE] + "<=" + queryDate, null, null, null, dbColumnNames[this.bodyWeightConverter.getColumnSortIndex(this.dbLocale)] + " " + this.bodyWeightConverter.getSortOrder())

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val weight = this.bodyWeightConverter.convertCursorToEntry(cursor, this.dbLocale) as BodyWeight?

                    if (weight != null)
                        // The size check runs after each moveToNext. With numEntries set to 3, the
                        // loop ends as soon as the third weight has been added, even if more rows
                        // remain.
                        resultList.add(weight)

                } while (cursor.moveToNext() && (resultList.size < numEntries))
            }

        } catch (sqle : SQLException) {
            Log.e(Util.cutLogTag("weightentry"), "Cannot get all number to date entries.", sqle)
        } finally { if ((cursor != null) && !cursor.isClosed()) cursor.close() }

        return resultList
    }   // getWeightsNumberToDate

    /**
     * Returns all weight entries with the given status value, sorted ascending by the converter's
     * sort column. The list is empty if the status is rejected or the database cannot be opened.
     */
    public fun getWeightsOfSecondaryServer(status : SecondaryServerStatus) : List<BodyWeight?> {
        val resultList = ArrayList<BodyWeight?>()

        if (!this.checkSecondaryServerStatus(status)) {
            Log.e(Util.cutLogTag("weightentry"), "Secondary server status doesn't match: " + status)
            return resultList
        }

        if (!this.isOpen()) {
            this.open()

            if (!this.isOpen()) {
                Log.e(Util.cutLogTag("weightentry"), "Database not open! (3044)")
                return resultList
            }
        }

        val statusIntValue = status.value
        val dbColumns = IBodyWeightTableProperties.DB_COLUMNS
        val sb = StringBuilder(10)
        sb.append('(').append(dbColumns[IBodyWeightTableProperties.INDEX_SEC_SERVER_STATUS]).append('=').append(statusIntValue).append(')')

        var cursor : Cursor? = null

        try {
            // The sort column comes from bodyWeightConverter.getColumnSortIndex(dbLocale), so a
            // locale change alters the order of the returned list.
            cursor = this.database!!.query("weightentry", null, sb.toString(), null, null, null, dbColumns[this.bodyWeightConverter.getColumnSortIndex(this.dbLocale)] + " ASC")

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val weight = this.bodyWeightConverter.convertCursorToEntry(cursor, this.dbLocale) as BodyWeight?

                    if (weight != null)
                        resultList.add(weight)

                } while (cursor.moveToNext())
            }

        } catch (sqle : SQLException) {
            Log.e(Util.cutLogTag("weightentry"), "Cannot get all secondary server entries.", sqle)
        } finally { if ((cursor != null) && !cursor.isClosed()) cursor.close() }

        return resultList
    }   // getWeightsOfSecondaryServer

    /**
     * Inserts a training and, on success, writes the new row id back into entry.id. It returns -1
     * if the status is rejected or the database cannot be opened, and otherwise passes through the
     * id that insert() returns.
     */
    public fun insertTraining(entry : Training) : Long {
        if (!this.checkSecondaryServerStatus(entry.secondaryServerStatus)) {
            Log.e(Util.cutLogTag("trainingentry"), "Secondary server status doesn't match: " + entry.secondaryServerStatus)
            return -1
        }

        val newId = this.insert(entry, "trainingentry", this.trainingConverter)
        // The id is copied back only for non-negative results, so a failed insert leaves the
        // caller's id unchanged.
        if (newId >= 0)
            entry.id = newId

        return newId
    }   // insertTraining

    /**
     * Same as insertTraining for body weights, with an extra open check before delegating to
     * insert(), which checks again.
     */
    public fun insertWeight(entry : BodyWeight) : Long {
        if (!this.checkSecondaryServerStatus(entry.secondaryServerStatus)) {
            Log.e(Util.cutLogTag("weightentry"), "Secondary server status doesn't match: " + entry.secondaryServerStatus)
            return -1
        }

        if (!this.isOpen()) {
            this.open()

            if (!this.isOpen()) {
                Log.e(Util.cutLogTag("weightentry"), "Database not open! (3031)")
                return -1
            }
        }

        val newId = this.insert(entry, "weightentry", this.bodyWeightConverter)
        if (newId >= 0)
            entry.id = newId

        return newId
    }   // insertWeight

    /**
     * Must be called before any data method can open the database, because it stores the
     * Application that the private open() needs for a context.
     */
    public fun open(application : Application) {
        synchronized (CcnfEncryptedGarmeRaDatabaseHelper.SYNC_DB_ACCESS) {
            this.application = application

            // If the database is already open, nothing is reopened. Only the stored Application is
            // replaced.
            if (!((this.database != null) && this.database!!.isOpen()))
                this.open()

        }   // synchronized
    }   // open

    /**
     * Reads the handle under the shared lock, so the answer is consistent with a concurrent open
     * or close that is also holding that lock.
     */
    public fun isOpen() : Boolean {
        var retValue : Boolean
        synchronized (CcnfEncryptedGarmeRaDatabaseHelper.SYNC_DB_ACCESS) {
            retValue = (this.database != null) && this.database!!.isOpen()
        }   // synchronized

        return retValue
    }   // isOpen

    /**
     * Updates a training row matched by id. Entries whose status fails the check are skipped with
     * a log message, and update() does its own lazy open.
     */
    public fun updateTraining(entry : Training) {
        if (!this.checkSecondaryServerStatus(entry.secondaryServerStatus)) {
            Log.e(Util.cutLogTag("trainingentry"), "Secondary server status doesn't match: " + entry.secondaryServerStatus)
            return
        }

        this.update(entry, "trainingentry", ITrainingTableProperties.DB_COLUMNS[ITrainingTableProperties.INDEX_ID], this.trainingConverter)
    }   // updateTraining

    /**
     * Updates a weight row matched by id after the status check and a lazy open.
     */
    public fun updateWeight(entry : BodyWeight) {
        if (!this.checkSecondaryServerStatus(entry.secondaryServerStatus)) {
            Log.e(Util.cutLogTag("weightentry"), "Secondary server status doesn't match: " + entry.secondaryServerStatus)
            return
        }

        if (!this.isOpen()) {
            this.open()

            if (!this.isOpen()) {
                Log.e(Util.cutLogTag("weightentry"), "Database not open! (3032)")
                return
            }
        }

        this.update(entry, "weightentry", IBodyWeightTableProperties.DB_COLUMNS[IBodyWeightTableProperties.INDEX_ID], this.bodyWeightConverter)
    }   // updateWeight

    /**
     * Opens the encrypted database, or logs an error and leaves database untouched when no
     * Application has been stored. Every lazy-open path in the public methods ends up here.
     */
    private fun open() {
        synchronized (CcnfEncryptedGarmeRaDatabaseHelper.SYNC_DB_ACCESS) {
            if (this.application != null) {
                Log.i(TAG, "Opening encrypted Google Health DB file...")
                val context = this.application!!.getApplicationContext()

                try {
                    // The key is derived from the two channel constants each time the database is
                    // opened. It is not kept in a field.
                    val printableKey = CcnfEncryptedOfflineDatabaseHelper.mixChannels(CcnfEncryptedGarmeRaDatabaseHelper.INPUT_CHANNEL,
                            CcnfEncryptedGarmeRaDatabaseHelper.OUTPUT_CHANNEL)
                    this.database = CcnfEncryptedGarmeRaDatabaseOpenHelper(context, printableKey).getWritableDatabase() as SQLiteDatabase
                } catch (re : RuntimeException) {
                    Log.e(CcnfEncryptedGarmeRaDatabaseHelper.TAG, "Exception while opening the encrypted DB (21).", re)
                    throw re
                }

            } else {
                Log.e(CcnfEncryptedGarmeRaDatabaseHelper.TAG, "Application is null")
            }   // if ... else ... application != null
        }   // synchronized
    }   // open

    /**
     * Uses reference comparison against a single status constant. Every public method that takes a
     * SecondaryServerStatus or an entry's status gates on this result.
     */
    private fun checkSecondaryServerStatus(secondaryServerStatus : SecondaryServerStatus) : Boolean =
        secondaryServerStatus === SecondaryServerStatus.GOOGLE_HEALTH_SYNCED

    /**
     * Shared by deleteTraining and deleteWeight: it removes the rows whose id column equals id,
     * after a lazy open. Nothing is returned, and the number of deleted rows is ignored.
     */
    private fun delete(id : Long, tableName : String, idColumnName : String) {
        if (!this.isOpen()) {
            this.open()

            if (!this.isOpen()) {
                Log.e(Util.cutLogTag(tableName), "Database not open! (3116)")
                return
            }
        }

        // An id that matches no row simply deletes nothing, without an error or a log entry.
        this.database!!.delete(tableName, idColumnName + "=" + id, null)
    }   // delete

    /**
     * Shared lookup by id for both tables. It returns the converted first matching row, or null
     * when the database is closed, no row matches, or the query throws.
     */
    private fun get(id : Long, tableName : String, idColumnName : String, converter : IDatabaseEntryConverter) : IIdProvider? {
        if (!this.isOpen()) {
            this.open()

            if (!this.isOpen()) {
                Log.e(Util.cutLogTag(tableName), "Database not open! (3117b)")
                return null
            }
        }

        var resultEntry : IIdProvider? = null
        var cursor : Cursor? = null

        try {
            // The null check on database covers a close() by another thread between the isOpen
            // check above and this query.
            cursor = (if (this.database != null) this.database!!.query(tableName, null, idColumnName + "=" + id, null, null, null, null) else null)

            if (cursor != null && cursor.moveToFirst())
                resultEntry = converter.convertCursorToEntry(cursor, this.dbLocale)

        } catch (re : RuntimeException) {
            // android.database.SQLException is a RuntimeException, so query failures are caught
            // here as well. The exception object itself is not logged, only the id.
            Log.e(Util.cutLogTag(tableName), "Cannot get entry with ID " + id + " (21).")

        } finally { if ((cursor != null) && !cursor.isClosed()) cursor.close() }

        return resultEntry
    }   // get

    /**
     * Returns an unclosed cursor over every row of tableName, ordered by the converter's sort
     * column index and sort order. The caller owns the cursor and must close it, as the
     * getRecentlyUsedSportIds methods do in finally.
     */
    private fun getAllAsCursor(tableName : String, dbColumnNames : Array<String>, converter : IDatabaseEntryConverter) : Cursor? {
        if (!this.isOpen()) {
            this.open()

            if (!this.isOpen()) {
                Log.e(Util.cutLogTag(tableName), "Database not open! (3120)")
                return null
            }
        }

        // dbColumnNames must be the column list of tableName, because the converter's sort index
        // is used as a position in that array.
        return this.database!!.query(tableName, null, null, null, null, null, dbColumnNames[converter.getColumnSortIndex(this.dbLocale)] + " " + converter.getSortOrder() )
    }   // getAllAsCursor

    /**
     * Shared insert for both tables. It returns the new row id, or a negative value when the
     * database is closed or the insert fails.
     */
    private fun insert(entry : IIdProvider, tableName : String, converter : IDatabaseEntryConverter) : Long {
        if (!this.isOpen()) {
            this.open()

            if (!this.isOpen()) {
                Log.e(Util.cutLogTag(tableName), "Database not open! (3113)")
                return -1
            }
        }

        // insert passes true as the converter flag and update passes false. The converter decides
        // what that changes in the resulting ContentValues.
        val values = converter.convertEntryToContentValues(entry, true)
        val id = this.database!!.insert(tableName, 1, values)

        // A negative id signals failure. The log reports the entry's own id, because no new row id
        // exists.
        if (id < 0)
            Log.e(Util.cutLogTag(tableName), "Creation of database entry with ID " + entry.getId() + " failed!")

        return id
    }   // insert

    /**
     * Shared update for both tables: it rewrites the row whose id column equals entry.getId() with
     * the converter's ContentValues. A missing row is not reported.
     */
    private fun update(entry : IIdProvider, tableName : String, idColumnName : String, converter : IDatabaseEntryConverter) {
        if (!this.isOpen()) {
            this.open()

            if (!this.isOpen()) {
                Log.e(Util.cutLogTag(tableName), "Database not open! (3115)")
                return
            }
        }

        val values = converter.convertEntryToContentValues(entry, false)
        // The count of updated rows is ignored, so the caller cannot tell whether any row matched
        // the id.
        this.database!!.update(tableName, values, idColumnName + "=" + entry.getId(), null)
    }   // update
}   // class CcnfEncryptedGarmeRaDatabaseHelper
