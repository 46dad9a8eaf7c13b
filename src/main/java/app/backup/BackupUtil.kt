/*
 * Exports the user's data tables and preferences into sixteen temporary CSV files and packs them
 * into a ZIP archive written to a content URI, AES-encrypted when a password is set. Progress and
 * the outcome are reported through an optional Handler. runBackup does all the work on a worker
 * thread: it picks a writable directory, then runs one exporter per table in a fixed order, each
 * only while every earlier step succeeded. It zips the files only after all exports succeed,
 * deletes the CSVs and ends with a single sendResult call. currentWriter holds the exporter of the
 * step in progress and is swapped under a lock shared by all instances, while active gates every
 * step and is cleared by sendResult.
 */
package app.backup

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.util.Log
import app.util.ExternalStorageHelper
import csv.AbstractCsvExporter
import net.lingala.zip4j.io.outputstream.ZipOutputStream
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.AesKeyStrength
import net.lingala.zip4j.model.enums.CompressionLevel
import net.lingala.zip4j.model.enums.CompressionMethod
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.calnenia.android.common.database.IIdProvider
import org.calnenia.android.common.dataexport.DataExportException
import org.calnenia.android.common.dataexport.DataExportResult
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.io.data.PreferenceValue
import org.calnenia.ccnf.common.io.database.ICcnfDatabase
import org.calnenia.ccnf.common.io.prefs.AppLocale
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences
import org.calnenia.ccnf.common.io.prefs.IPreferencesDefaults
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar
import java.util.Date

/**
 * Backs up all user data of the application into a ZIP file; see [runBackup].
 */
class BackupUtil(
    private val context: Context,
    /**
     * Handler instance to which results shall be sent.
     */
    private val handler: Handler?,
    /**
     * CCNF database.
     */
    private val database: ICcnfDatabase,
    /**
     * The backup's settings.
     */
    private val settings: BackupSettings,
    /**
     * CCNF preferences manager.
     */
    private val prefs: CcnfPreferences,
    /**
     * Whether or not backup is executed because scheduled?
     */
    private val autoBackup: Boolean
) {

    /**
     * The CSV writer that is currently writing.
     */
    private var currentWriter: AbstractCsvExporter? = null

    /**
     * Whether the backup's still going on.
     */
    private var running = false

    /**
     * Whether the backup's still active.
     */
    private var active = true

    /**
     * Sends the backup's result (error or success) to the assigned [Handler] object.
     *
     * @param finalResult
     * the final result
     * @param itemCount
     * the item count
     * @param errorTableName
     * name of the table where the error happened
     * @param afterEntryId
     * id of the entry where the error happened, or a negative value
     */
    private fun sendResult(
        finalResult: DataExportResult, itemCount: Int, errorTableName: String?, afterEntryId: Long
    ) {
        // The result payload is an array whose first element is a string resource id, optionally
        // followed by the result, the failing table name and the entry id.
        val resultArguments: Array<Any?>
        if (active) {
            // A success result sends only the success resource, so a receiver can tell success
            // from failure by the array length of one.
            if (DataExportResult.SUCCESS === finalResult) {
                resultArguments = arrayOf(R.string.backup_toast_success)
            } else {
                // With no table name and a negative entry id, the failure array has two elements.
                // This covers a missing storage directory, a null cursor and errors while zipping.
                if (errorTableName == null && afterEntryId < 0) {
                    running = false
                    resultArguments = arrayOf(
                        R.string.backup_toast_failure, finalResult
                    )
                } else {
                    // Failures raised as DataExportException carry their table name and entry id,
                    // giving a four-element array such as failure resource, ERROR_WRITE_ERROR, the
                    // table name, 42.
                    running = false
                    resultArguments = arrayOf(
                        R.string.backup_toast_failure, finalResult, errorTableName, afterEntryId
                    )
                }
            }
            // The final message uses itemCount as its what code and the array as its obj. Progress
            // messages instead use the step number as what and carry no obj.
            if (handler != null) handler.sendMessage(handler.obtainMessage(itemCount, resultArguments))
        } else {
            // Once active is false, only a bare message with itemCount as what is sent, without a
            // result array.
            running = false
            if (handler != null) handler.sendMessage(handler.obtainMessage(itemCount))
        }
        // Clearing active makes isActive report false and sends any later call of this method down
        // the bare-message branch. Clearing currentWriter also drops a writer left behind when an
        // export threw.
        active = false
        currentWriter = null
    }

    /**
     * Gets whether the backup's still active.
     *
     * @return `true` while the backup's still active,
     * `false` otherwise
     */
    fun isActive(): Boolean {
        // Stays true from construction until sendResult has run once.
        return active
    }

    /**
     * Does a backup.
     * You need to call this method from within a worker thread.
     */
    fun runBackup() {
        // Cleared again by the failure paths below and by sendResult's failure and inactive
        // branches. A successful run leaves it set.
        running = true
        // The total is taken from the settings, not counted from the database, and is 0 if the
        // instance has already reported a result.
        val itemCount = if (active) settings.itemCount else 0
        if (active) {
            if (handler != null) {
                // The first message uses what 0 and passes the expected item total as a decimal
                // string in obj, before any data is read.
                handler.sendMessage(handler.obtainMessage(0, itemCount.toString()))
            }
        }
        // flags whether the export was successful or not
        var success = true

        //
        // verify CSV output path
        //
        // path to write the CSV files to
        var outputPath: File? = ExternalStorageHelper.getExternalFilesDir(context, null)
        // Falls back from app-specific external storage to internal storage. Only when neither
        // directory is writable does the backup abort.
        if (!ExternalStorageHelper.isWritableDir(outputPath)) {
            outputPath = ExternalStorageHelper.getInternalFilesDir(context)
            if (!ExternalStorageHelper.isWritableDir(outputPath)) {
                outputPath = null
            }
        }
        // Leaving here happens before any CSV is written, so no cleanup is needed, and the
        // receiver gets the two-element failure array.
        if (outputPath == null) {
            // no writable dir
            Log.e("BackupUtil", "External storage is not available!")
            sendResult(DataExportResult.ERROR_NOT_AVAILABLE, itemCount, null, -1L)
            running = false
            return
        }

        //
        // determine database locale
        //
        var locale = prefs.getDbLocale(context)
        // Every locale-aware exporter below is built with this locale, so a missing preference
        // still yields a concrete locale instead of null.
        if (locale == null) {
            // no locale set - take default locale instead
            locale = AppLocale.getLocaleForAcronym(IPreferencesDefaults.DEFAULT_DB_LOCALE)
        }

        // item counter for progress messages
        var step = 0

        // number of items written so far
        var writtenCount = 0

        // These stay null and -1 unless a DataExportException fills them, which decides between
        // the short and long failure arrays in sendResult.
        var errorTableName: String? = null
        var afterEntryId = -1L

        // Each step overwrites this with its exporter's result, so after the chain it holds the
        // last executed step's outcome. That is a failure whenever any step failed, because later
        // steps are skipped.
        var finalResult = DataExportResult.SUCCESS

        //
        // write data to CSV files
        //
        try {
            //
            // #1: food
            //
            // data to be written
            var dataCursor: Cursor? = null
            // resulting collection
            var dataCollection: Collection<IIdProvider>? = null
            // CSV writer
            var writer: AbstractCsvExporter?
            if (active && success) {
                // Only this first step unwraps the collection with !!, so a null from the database
                // raises an exception that the DataExportException handler below does not catch.
                dataCollection = database.getAllUserDefinedFoods(false)
                writer = FoodExporter(context, null, outputPath!!.absolutePath, "backup_food.csv", locale)
                // Publishing the writer under the companion-level lock makes the assignment
                // visible to other threads holding the same lock. The lock is shared by every
                // BackupUtil instance.
                synchronized(BackupUtil.BACKUP_LOCK) {
                    this.currentWriter = writer
                }
                // The first exporter starts its counter at zero. Later steps seed theirs with the
                // running total in writtenCount.
                writer.setCount(0)
                finalResult = writer.exportCollection(dataCollection!!)
                // A single non-SUCCESS result turns success false, and every later step's guard
                // then skips it.
                success = DataExportResult.SUCCESS === finalResult
                // Assigned rather than added because this is the first step.
                writtenCount = writer.getCount()
                // Cleared after each completed export, so between steps no writer is published.
                synchronized(BackupUtil.BACKUP_LOCK) { this.currentWriter = null }
                // step is pre-incremented, so a fully successful run sends progress codes 1
                // through 16 in table order, from food up to preferences.
                if (handler != null) handler.sendMessage(handler.obtainMessage(++step))
            }

            //
            // #2: meals
            //
            if (active && success) {
                // Cursor-based steps treat a null cursor as an unknown error. They skip the
                // exporter and send no progress message for that step.
                dataCursor = database.allRecipeDataAsCursor
                if (dataCursor == null) {
                    // Clearing success here skips all remaining steps and the zipping. The CSVs
                    // already written are still deleted at the end.
                    success = false
                    finalResult = DataExportResult.ERROR_UNKNOWN
                } else {
                    writer = RecipeDataExporter(
                        context, null, outputPath!!.absolutePath, "backup_recipedata.csv", locale
                    )
                    synchronized(BackupUtil.BACKUP_LOCK) {
                        this.currentWriter = writer
                    }
                    // The running total seeds this writer's counter. For example, after food
                    // yields a count of 10, the recipe exporter starts at 10, and its getCount
                    // result is then added to writtenCount.
                    writer.setCount(writtenCount)
                    finalResult = writer.exportCursor(dataCursor)
                    success = DataExportResult.SUCCESS === finalResult
                    writtenCount += writer.getCount()
                    synchronized(BackupUtil.BACKUP_LOCK) { this.currentWriter = null }
                    if (handler != null) handler.sendMessage(handler.obtainMessage(++step))
                }
            }

            //
            // #3: ingredients
            //
            if (active && success) {
                dataCursor = database.allIngredientDataAsCursor
                if (dataCursor == null) {
                    success = false
                    finalResult = DataExportResult.ERROR_UNKNOWN
                } else {
                    writer = IngredientDataExporter(
                        context,
                        null,
                        outputPath!!.absolutePath,
                        "backup_ingredientdata.csv",
                        locale
                    )
                    synchronized(BackupUtil.BACKUP_LOCK) {
                        this.currentWriter = writer
                    }
                    writer.setCount(writtenCount)
                    finalResult = writer.exportCursor(dataCursor)
                    success = DataExportResult.SUCCESS === finalResult
                    writtenCount += writer.getCount()
                    synchronized(BackupUtil.BACKUP_LOCK) { this.currentWriter = null }
                    if (handler != null) handler.sendMessage(handler.obtainMessage(++step))
                }
            }

            //
            // #4: barcodes
            //
            if (active && success) {
                dataCursor = database.allBarcodesAsCursor
                if (dataCursor == null) {
                    success = false
                    finalResult = DataExportResult.ERROR_UNKNOWN
                } else {
                    writer = BarcodeAssignmentCsvExporter(
                        context, null, outputPath!!.absolutePath, "backup_barcodes.csv", locale
                    )
                    synchronized(BackupUtil.BACKUP_LOCK) {
                        this.currentWriter = writer
                    }
                    writer.setCount(writtenCount)
                    finalResult = writer.exportCursor(dataCursor)
                    success = DataExportResult.SUCCESS === finalResult
                    writtenCount += writer.getCount()
                    synchronized(BackupUtil.BACKUP_LOCK) { this.currentWriter = null }
                    if (handler != null) handler.sendMessage(handler.obtainMessage(++step))
                }
            }

            //
            // #5: portions
            //
            if (active && success) {
                // Portions and sports pass their collections straight to exportCollection, without
                // the explicit unwrap used for food.
                dataCollection = database.allUserDefinedPortions
                writer = PortionExporter(
                    context, null, outputPath!!.absolutePath, "backup_portions.csv", locale
                )
                synchronized(BackupUtil.BACKUP_LOCK) {
                    this.currentWriter = writer
                }
                writer.setCount(writtenCount)
                finalResult = writer.exportCollection(dataCollection)
                success = DataExportResult.SUCCESS === finalResult
                writtenCount += writer.getCount()
                synchronized(BackupUtil.BACKUP_LOCK) { this.currentWriter = null }
                if (handler != null) handler.sendMessage(handler.obtainMessage(++step))
            }

            //
            // #6: consumptions
            //
            if (active && success) {
                // Consumptions follow the same cursor pattern, so a null cursor here ends the
                // chain with ERROR_UNKNOWN.
                dataCursor = database.allConsumptionsAsCursor
                if (dataCursor == null) {
                    success = false
                    finalResult = DataExportResult.ERROR_UNKNOWN
                } else {
                    writer = ConsumptionCsvExporter(
                        context, null, outputPath!!.absolutePath, "backup_consumptions.csv", locale
                    )
                    synchronized(BackupUtil.BACKUP_LOCK) {
                        this.currentWriter = writer
                    }
                    writer.setCount(writtenCount)
                    finalResult = writer.exportCursor(dataCursor)
                    success = DataExportResult.SUCCESS === finalResult
                    writtenCount += writer.getCount()
                    synchronized(BackupUtil.BACKUP_LOCK) { this.currentWriter = null }
                    if (handler != null) handler.sendMessage(handler.obtainMessage(++step))
                }
            }

            //
            // #7: day summaries / statistics
            //
            if (active && success) {
                dataCursor = database.allDaySummariesAsCursor
                if (dataCursor == null) {
                    success = false
                    finalResult = DataExportResult.ERROR_UNKNOWN
                } else {
                    // Day summaries are written to backup_statistics.csv, which is the name the
                    // zip list and the cleanup expect.
                    writer = DaySummaryCsvExporter(context, null, outputPath!!.absolutePath, "backup_statistics.csv", locale)
                    synchronized(BackupUtil.BACKUP_LOCK) {
                        this.currentWriter = writer
                    }
                    writer.setCount(writtenCount)
                    finalResult = writer.exportCursor(dataCursor)
                    success = DataExportResult.SUCCESS === finalResult
                    writtenCount += writer.getCount()
                    synchronized(BackupUtil.BACKUP_LOCK) { this.currentWriter = null }
                    if (handler != null) handler.sendMessage(handler.obtainMessage(++step))
                }
            }

            //
            // #8: favorites
            //
            if (active && success) {
                dataCursor = database.allFavoritesAsCursor
                if (dataCursor == null) {
                    success = false
                    finalResult = DataExportResult.ERROR_UNKNOWN
                } else {
                    writer = FavoriteCsvExporter(
                        context, null, outputPath!!.absolutePath, "backup_favorites.csv", locale
                    )
                    synchronized(BackupUtil.BACKUP_LOCK) {
                        this.currentWriter = writer
                    }
                    writer.setCount(writtenCount)
                    finalResult = writer.exportCursor(dataCursor)
                    success = DataExportResult.SUCCESS === finalResult
                    writtenCount += writer.getCount()
                    synchronized(BackupUtil.BACKUP_LOCK) { this.currentWriter = null }
                    if (handler != null) handler.sendMessage(handler.obtainMessage(++step))
                }
            }

            //
            // #9: sports
            //
            if (active && success) {
                dataCollection = database.getAllUserDefinedSports(false)
                writer = SportExporter(context, null, outputPath!!.absolutePath, "backup_sports.csv", locale)
                synchronized(BackupUtil.BACKUP_LOCK) {
                    this.currentWriter = writer
                }
                writer.setCount(writtenCount)
                finalResult = writer.exportCollection(dataCollection)
                success = DataExportResult.SUCCESS === finalResult
                writtenCount += writer.getCount()
                synchronized(BackupUtil.BACKUP_LOCK) { this.currentWriter = null }
                if (handler != null) handler.sendMessage(handler.obtainMessage(++step))
            }

            //
            // #10: sport favorites
            //
            if (active && success) {
                dataCursor = database.allSportsFavoritesAsCursor
                if (dataCursor == null) {
                    success = false
                    finalResult = DataExportResult.ERROR_UNKNOWN
                } else {
                    writer = SportsFavoriteExporter(
                        context, null, outputPath!!.absolutePath, "backup_sportfavorites.csv", locale
                    )
                    synchronized(BackupUtil.BACKUP_LOCK) {
                        this.currentWriter = writer
                    }
                    writer.setCount(writtenCount)
                    finalResult = writer.exportCursor(dataCursor)
                    success = DataExportResult.SUCCESS === finalResult
                    writtenCount += writer.getCount()
                    synchronized(BackupUtil.BACKUP_LOCK) { this.currentWriter = null }
                    if (handler != null) handler.sendMessage(handler.obtainMessage(++step))
                }
            }

            //
            // #11: trainings
            //
            if (active && success) {
                dataCursor = database.allTrainingsAsCursor
                if (dataCursor == null) {
                    success = false
                    finalResult = DataExportResult.ERROR_UNKNOWN
                } else {
                    // Trainings and the weight diary take an extra boolean constructor argument
                    // after the locale. Both pass false.
                    writer = TrainingCsvWriter(
                        context, null, outputPath!!.absolutePath, "backup_trainings.csv", locale, false
                    )
                    synchronized(BackupUtil.BACKUP_LOCK) {
                        this.currentWriter = writer
                    }
                    writer.setCount(writtenCount)
                    finalResult = writer.exportCursor(dataCursor)
                    success = DataExportResult.SUCCESS === finalResult
                    writtenCount += writer.getCount()
                    synchronized(BackupUtil.BACKUP_LOCK) { this.currentWriter = null }
                    if (handler != null) handler.sendMessage(handler.obtainMessage(++step))
                }
            }

            //
            // #12: job activities
            //
            if (active && success) {
                dataCursor = database.allJobActivitiesAsCursor
                if (dataCursor == null) {
                    success = false
                    finalResult = DataExportResult.ERROR_UNKNOWN
                } else {
                    writer = JobActivityExporter(context, null, outputPath!!.absolutePath, "backup_jobactivities.csv", locale)
                    synchronized(BackupUtil.BACKUP_LOCK) {
                        this.currentWriter = writer
                    }
                    writer.setCount(writtenCount)
                    finalResult = writer.exportCursor(dataCursor)
                    success = DataExportResult.SUCCESS === finalResult
                    writtenCount += writer.getCount()
                    synchronized(BackupUtil.BACKUP_LOCK) { this.currentWriter = null }
                    if (handler != null) handler.sendMessage(handler.obtainMessage(++step))
                }
            }

            //
            // #13: weight diary
            //
            if (active && success) {
                dataCursor = database.allWeightsAsCursor
                if (dataCursor == null) {
                    success = false
                    finalResult = DataExportResult.ERROR_UNKNOWN
                } else {
                    writer = BodyWeightCsvExporter(
                        context, null, outputPath!!.absolutePath, "backup_weightdiary.csv", locale, false
                    )
                    synchronized(BackupUtil.BACKUP_LOCK) {
                        this.currentWriter = writer
                    }
                    writer.setCount(writtenCount)
                    finalResult = writer.exportCursor(dataCursor)
                    success = DataExportResult.SUCCESS === finalResult
                    writtenCount += writer.getCount()
                    synchronized(BackupUtil.BACKUP_LOCK) { this.currentWriter = null }
                    if (handler != null) handler.sendMessage(handler.obtainMessage(++step))
                }
            }

            //
            // #14: daily values
            //
            if (active && success) {
                dataCursor = database.allDailyValuesAsCursor
                if (dataCursor == null) {
                    success = false
                    finalResult = DataExportResult.ERROR_UNKNOWN
                } else {
                    // The daily values and preferences exporters are built without the database
                    // locale.
                    writer = DailyValuesCsvWriter(
                        context, null, outputPath!!.absolutePath, "backup_dailyvalues.csv"
                    )
                    synchronized(BackupUtil.BACKUP_LOCK) {
                        this.currentWriter = writer
                    }
                    writer.setCount(writtenCount)
                    finalResult = writer.exportCursor(dataCursor)
                    success = DataExportResult.SUCCESS === finalResult
                    writtenCount += writer.getCount()
                    synchronized(BackupUtil.BACKUP_LOCK) { this.currentWriter = null }
                    if (handler != null) handler.sendMessage(handler.obtainMessage(++step))
                }
            }

            //
            // #15: events
            //
            if (active && success) {
                dataCursor = database.allEventsAsCursor
                if (dataCursor == null) {
                    success = false
                    finalResult = DataExportResult.ERROR_UNKNOWN
                } else {
                    writer = EventCsvExporter(context, null, outputPath!!.absolutePath, "backup_events.csv", locale)
                    synchronized(BackupUtil.BACKUP_LOCK) {
                        this.currentWriter = writer
                    }
                    writer.setCount(writtenCount)
                    finalResult = writer.exportCursor(dataCursor)
                    success = DataExportResult.SUCCESS === finalResult
                    writtenCount += writer.getCount()
                    synchronized(BackupUtil.BACKUP_LOCK) { this.currentWriter = null }
                    if (handler != null) handler.sendMessage(handler.obtainMessage(++step))
                }
            }
            //
            // #16: preferences
            //
            if (active && success) {
                // Preferences are exported from an in-memory list rather than a cursor, so this
                // step cannot fail on a null cursor.
                val prefEntries = prefs.getAll(context)
                // skip entries without value, permission request flags and, for scheduled backups, the last backup date
                val prefKeys = prefEntries.keys.filter {
                    // For a scheduled backup, entries {a=1, asked4PermissionCamera=true,
                    // autoBackupReminderLastBackupDate=old} keep only a. A manual backup also
                    // keeps the stored last-backup date.
                    prefEntries[it] != null && !it.startsWith("asked4Permission") && (!autoBackup || it != "autoBackupReminderLastBackupDate")
                }
                val dataList: MutableList<PreferenceValue<Any?>> =
                    prefKeys.map { PreferenceValue<Any?>(it, prefEntries[it]) }.toMutableList()
                // A scheduled backup replaces the stored last-backup date with the current time in
                // epoch milliseconds. A restored archive then carries the time of this backup.
                if (autoBackup) {
                    dataList.add(
                        PreferenceValue<Any?>(
                            "autoBackupReminderLastBackupDate", Date().time
                        )
                    )
                }
                writer = PreferenceExporter(
                    context, null, outputPath!!.absolutePath, "backup_preferences.csv"
                )
                synchronized(BackupUtil.BACKUP_LOCK) {
                    this.currentWriter = writer
                }
                writer.setCount(writtenCount)
                // Only this step writes a list built here instead of data read straight from the
                // database.
                finalResult = writer.exportCollection(dataList)
                success = DataExportResult.SUCCESS === finalResult
                // The preference count is not added to writtenCount, which therefore covers the
                // fifteen data tables only.
                synchronized(BackupUtil.BACKUP_LOCK) { this.currentWriter = null }
                if (handler != null) handler.sendMessage(handler.obtainMessage(++step))
            }
        } catch (e: DataExportException) {
            // Only DataExportException is turned into a result here. It marks a write error and
            // records where it happened, which selects the four-element failure array.
            finalResult = DataExportResult.ERROR_WRITE_ERROR
            errorTableName = e.tableName
            afterEntryId = e.entryId
            running = false
        }

        //
        // zip the CSV files, encrypted if a password is set
        //
        if (active && DataExportResult.SUCCESS === finalResult) {
            // The preceding check lets zipping run only when the last export succeeded. Since a
            // failure skips every later step, that means the whole chain succeeded.
            try {
                // These are the same sixteen names the exporters wrote, listed in step order,
                // which becomes the entry order inside the archive.
                val filesToZip = listOf(
                    File(outputPath, "backup_food.csv"),
                    File(outputPath, "backup_recipedata.csv"),
                    File(outputPath, "backup_ingredientdata.csv"),
                    File(outputPath, "backup_barcodes.csv"),
                    File(outputPath, "backup_portions.csv"),
                    File(outputPath, "backup_consumptions.csv"),
                    File(outputPath, "backup_statistics.csv"),
                    File(outputPath, "backup_favorites.csv"),
                    File(outputPath, "backup_sports.csv"),
                    File(outputPath, "backup_sportfavorites.csv"),
                    File(outputPath, "backup_trainings.csv"),
                    File(outputPath, "backup_jobactivities.csv"),
                    File(outputPath, "backup_weightdiary.csv"),
                    File(outputPath, "backup_dailyvalues.csv"),
                    File(outputPath, "backup_events.csv"),
                    File(outputPath, "backup_preferences.csv")
                )
                // Compression is set for every entry, and encryption settings are added only when
                // a password exists.
                val zipParameters = ZipParameters()
                zipParameters.compressionMethod = CompressionMethod.DEFLATE
                zipParameters.compressionLevel = CompressionLevel.NORMAL

                // A non-null password switches on AES with a 256-bit key for every entry, because
                // the same parameters object is reused for all files.
                if (settings.password != null) {
                    zipParameters.isEncryptFiles = true
                    zipParameters.encryptionMethod = EncryptionMethod.AES
                    zipParameters.aesKeyStrength = AesKeyStrength.KEY_STRENGTH_256
                }
                // The ZipOutputStream receives the password as a char array. It is null when no
                // password is set, matching the unencrypted parameters above.
                val password: CharArray? = settings.password?.toCharArray()

                // The target is opened through the content resolver in write mode. If the resolver
                // returns null, the block is skipped and finalResult stays as it was. The nested
                // use blocks close the zip stream first, then the file stream, then the
                // descriptor.
                context.applicationContext.contentResolver.openFileDescriptor(Uri.parse(settings.targetUri), "w")?.use { outputDescriptor ->
                    FileOutputStream(outputDescriptor.fileDescriptor).use { archiveOutputStream ->
                        ZipOutputStream(archiveOutputStream, password).use { zipOutputStream ->
                            val buffer = ByteArray(4096)
                            // Each file is copied in 4096-byte chunks, so memory use does not
                            // depend on CSV size.
                            for (file in filesToZip) {
                                // The entry name is the bare file name, so the archive is flat,
                                // with no directory prefix from outputPath.
                                zipParameters.fileNameInZip = file.name
                                // putNextEntry must come before any write and closeEntry after the
                                // last one, so each file's bytes land in its own entry.
                                zipOutputStream.putNextEntry(zipParameters)
                                FileInputStream(file).use { fis ->
                                    var bytesRead = fis.read(buffer)
                                    // read returns -1 at end of file, and only the bytesRead
                                    // actually filled are written, so a short final chunk is
                                    // copied exactly.
                                    while (bytesRead != -1) {
                                        zipOutputStream.write(buffer, 0, bytesRead)
                                        bytesRead = fis.read(buffer)
                                    }
                                }
                                // Closing the entry finishes it before the next file's entry is
                                // opened.
                                zipOutputStream.closeEntry()
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                // An I/O failure while zipping becomes a write error with no table name, so
                // sendResult sends the two-element failure array.
                finalResult = DataExportResult.ERROR_WRITE_ERROR
                running = false
            } catch (ex: NullPointerException) {
                // A NullPointerException raised while opening or writing the target gets the same
                // write-error result.
                finalResult = DataExportResult.ERROR_WRITE_ERROR
                running = false
            } catch (ex: SecurityException) {
                // A SecurityException, such as the resolver refusing access to the target URI, is
                // likewise reported as a write error.
                finalResult = DataExportResult.ERROR_WRITE_ERROR
                running = false
            }
        }
        // map runs every delete before all checks the results, so one failed deletion does not
        // stop the others. Files from skipped steps were never created, so deleting them returns
        // false.
        val isAllDeleted = listOf(
            File(outputPath, "backup_food.csv"),
            File(outputPath, "backup_recipedata.csv"),
            File(outputPath, "backup_ingredientdata.csv"),
            File(outputPath, "backup_barcodes.csv"),
            File(outputPath, "backup_portions.csv"),
            File(outputPath, "backup_consumptions.csv"),
            File(outputPath, "backup_statistics.csv"),
            File(outputPath, "backup_favorites.csv"),
            File(outputPath, "backup_sports.csv"),
            File(outputPath, "backup_sportfavorites.csv"),
            File(outputPath, "backup_trainings.csv"),
            File(outputPath, "backup_jobactivities.csv"),
            File(outputPath, "backup_weightdiary.csv"),
            File(outputPath, "backup_dailyvalues.csv"),
            File(outputPath, "backup_events.csv")
        ).map { it.delete() }.all { it }

        // The preferences delete is the left operand, so it always runs. A single failed deletion,
        // including a missing file after an early failure, triggers the log line.
        if (!File(outputPath, "backup_preferences.csv").delete() || !isAllDeleted) {
            Log.e("BackupUtil", "Unable to delete temporary CSV file")
        }

        // The result goes out after the cleanup, so a receiver reacting to it does not race
        // against the temporary files being deleted.
        sendResult(finalResult, itemCount, errorTableName, afterEntryId)
    }

    // ------------------------------------------------------------------------
    // CONSTANTS AND BACKUP FILE NAMES
    // ------------------------------------------------------------------------
    companion object {

        /**
         * Synchronization lock.
         */
        private val BACKUP_LOCK = Any()

        /** Replaces '!' and blanks in the app name by '_' after trimming it. */
        private fun normalizeAppName(appName: String): String {
            // For example, " My  App! " becomes "My  App " and then "My  App", "My App" and
            // finally "My_App". Only one pass removes double spaces, so a run of three spaces
            // still ends as two underscores.
            return appName.replace('!', ' ').trim { it <= ' ' }.replace("  ", " ").replace(' ', '_')
        }

        /**
         * Creates a backup file name for the current date / time.
         *
         * @param appName
         * (sub-)application name
         * @return backup file name
         */
        fun createBackupFileName(appName: String): String {
            // 35 is only the initial capacity, and the builder grows if the app name is long.
            val sb = StringBuilder(35)
            sb.append(normalizeAppName(appName))
            sb.append("_Backup_")
            val cal = Calendar.getInstance()
            sb.append(cal[Calendar.YEAR])
            // Calendar.MONTH is zero-based, so a raw value of 2 becomes 3 and is written as "03".
            val month = cal[Calendar.MONTH] + 1
            // Every date and time field below 10 gets a leading zero, giving fixed-width two-digit
            // fields that sort in time order as text.
            if (month < 10) {
                sb.append('0')
            }
            sb.append(month)
            val day = cal[Calendar.DAY_OF_MONTH]
            if (day < 10) {
                sb.append('0')
            }
            sb.append(day)
            sb.append('_')
            // HOUR_OF_DAY is the 24-hour value, so an afternoon hour of 15 is written as "15" with
            // no AM/PM ambiguity.
            val hour = cal[Calendar.HOUR_OF_DAY]
            if (hour < 10) {
                sb.append('0')
            }
            sb.append(hour)
            val minute = cal[Calendar.MINUTE]
            if (minute < 10) {
                sb.append('0')
            }
            sb.append(minute)
            val second = cal[Calendar.SECOND]
            if (second < 10) {
                sb.append('0')
            }
            sb.append(second)
            // The result is the normalized name, then "_Backup_", the date as year, month and day,
            // an underscore, the 24-hour time as hour, minute and second, and ".zip".
            sb.append(".zip")
            return sb.toString()
        }
    }

}
