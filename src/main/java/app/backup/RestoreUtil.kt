/*
 * Restores the app's user data and preferences from a ZIP archive, optionally password protected,
 * whose location and item count come from RestoreSettings. performRestore switches the GarmeRa
 * setting off for the run and hands over to restoreFromUri, which reads the archive three times:
 * once to count recognised CSV entries and reject an archive with none, once to import only the
 * preferences entry, and once to feed each data entry to its own importer. Each data importer runs
 * inside an exclusive database transaction. User tables and caches are cleared between the check
 * and the imports, so a rejected archive leaves existing data in place. Progress and outcome go to
 * the Handler as messages whose what field carries the step, while succeeded, showToasts,
 * restoreGarmeRa and activeImport carry state between the steps.
 */
package app.backup

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.util.Log
import app.backup.csv.BarcodeAssignmentCsvImporter
import app.backup.csv.BodyWeightCsvImporter
import app.backup.csv.ConsumptionCsvImporter
import app.backup.csv.DailyValueImporter
import app.backup.csv.DaySummaryCsvImporter
import app.backup.csv.EventCsvImporter
import app.backup.csv.FavoriteCsvImporter
import app.backup.csv.FoodCsvImporter
import app.backup.csv.IngredientDataCsvImporter
import app.backup.csv.JobActivityCsvImporter
import app.backup.csv.PortionCsvImporter
import app.backup.csv.PreferencesCsvImporter
import app.backup.csv.RecipeDataCsvImporter
import app.backup.csv.SportCsvImporter
import app.backup.csv.SportsFavoriteCsvImporter
import app.backup.csv.TrainingImporter
import app.refresh.FavoriteCleaner
import app.refresh.RecipeNameFixer
import backup.RestoreSettings
import csvbase.CsvPreferencesImporterBase
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import net.lingala.zip4j.io.inputstream.ZipInputStream
import org.calnenia.android.common.dataimport.DataImportResult
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess
import org.calnenia.ccnf.common.io.database.ICcnfDatabase
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences
import org.calnenia.ccnf.common.logic.characters.CharacterEnum

/**
 * Also serves as the key filter handed to the preferences importer. Every method runs on the
 * calling thread and returns only when the restore has ended; only activeImport is written under a
 * lock.
 */
class RestoreUtil(
    private val context: Context,
    private val handler: Handler,
    private val database: ICcnfDatabase,
    private val dataAccess: ICcnfDataAccess?,
    private val preferences: CcnfPreferences,
    settings: RestoreSettings,
) : PreferencesCsvImporter.KeyFilter {
    /**
     * Lives in the companion object, so one lock object is shared by every RestoreUtil instance
     * rather than one per restore.
     */
    private companion object {
        private val lock = Any()
    }

    /**
     * Set when GarmeRa was active as the restore began. Each exit path that sees it true switches
     * GarmeRa back on and clears the flag, so GarmeRa is re-enabled only once.
     */
    private var restoreGarmeRa = false
    /**
     * Raised to true in performRestore and only ever lowered afterwards: by a failed check, a read
     * error, a non-SUCCESS import result, or showToasts being false when the result is reported.
     */
    private var succeeded = false
    /**
     * Starts true and is never set back to true; each finished or aborted run lowers it. Every
     * loop over the archive also tests it, so a second performRestore on the same instance finds
     * no entries in the check pass and fails there.
     */
    private var showToasts = true
    /**
     * Holds the importer currently reading an entry, or null between entries. The import helpers
     * write it inside synchronized(lock).
     */
    private var activeImport: CsvPreferencesImporterBase? = null
    /**
     * Kept from the constructor. itemCount, password and fileUri are read from it on every run.
     */
    private val settings: RestoreSettings = settings

    /**
     * Key filter for the preferences import. A key passes only when it equals some CharacterEnum
     * description exactly, or that description followed by the suffix _New, compared
     * case-sensitively. For a description X, the keys X and X_New pass, while x, X_Old and
     * X_New_New do not.
     */
    override fun accepts(key: String): Boolean {
        return CharacterEnum.entries.any { key == it.description || key == it.description + "_New" }
    }

    /**
     * Runs one whole restore for the archive at interfaceUri, and the caller reads the outcome
     * from succeeded afterwards. The check pass must come first because it is the only step that
     * may abort before the tables are cleared.
     */
    private fun restoreFromUri(interfaceUri: Uri) {
        // what = 1 marks the start of the check pass; it follows the what = 0 message from
        // performRestore.
        handler.sendMessage(handler.obtainMessage(1))

        // itemCount doubles as the what code of the final message, so success and failure are both
        // posted under the same code.
        val itemCount = settings.itemCount

        val contentResolver = context.applicationContext.contentResolver

        // Asks to keep read and write access to the URI. A SecurityException here is logged, and
        // the restore carries on with whatever access the URI already gives.
        try {
            contentResolver.takePersistableUriPermission(
                interfaceUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
        } catch (e: SecurityException) {
            // Caught, but can be ignored
            Log.w("RestoreUtil", "Caught, but ignoring SecurityException", e)
        }

        // Counts recognised entries in the check pass; it is reset further down and reused as the
        // progress counter.
        var inputCount = 0

        // Converted once and reused by all three passes, since every pass opens a fresh stream and
        // needs the same password. It is null when the settings hold none.
        val password: CharArray? = settings.password?.toCharArray()
        try {
            // Check pass. Each use block closes its own stream, so the content resolver stream,
            // the buffer and the ZIP reader are all closed even when reading throws.
            contentResolver.openInputStream(interfaceUri).use { inputStream ->
                BufferedInputStream(inputStream).use { bufferedInput ->
                    ZipInputStream(bufferedInput, password).use { zipStream ->
                        var entry = zipStream.nextEntry
                        // The loop also stops when showToasts is false; inputCount then stays at 0
                        // and the check below fails.
                        while (entry != null && showToasts) {
                            // Only these 16 exact names count. Any other entry, including one of
                            // these names inside a folder, is ignored, and a name that is present
                            // twice is counted twice. For an archive holding backup_food.csv,
                            // backup_portions.csv and a readme, inputCount ends at 2.
                            when (entry.fileName) {
                                "backup_jobactivities.csv" -> inputCount++
                                "backup_preferences.csv" -> inputCount++
                                "backup_consumptions.csv" -> inputCount++
                                "backup_recipedata.csv" -> inputCount++
                                "backup_barcodes.csv" -> inputCount++
                                "backup_weightdiary.csv" -> inputCount++
                                "backup_sportfavorites.csv" -> inputCount++
                                "backup_sports.csv" -> inputCount++
                                "backup_ingredientdata.csv" -> inputCount++
                                "backup_dailyvalues.csv" -> inputCount++
                                "backup_portions.csv" -> inputCount++
                                "backup_favorites.csv" -> inputCount++
                                "backup_statistics.csv" -> inputCount++
                                "backup_events.csv" -> inputCount++
                                "backup_trainings.csv" -> inputCount++
                                "backup_food.csv" -> inputCount++
                            }
                            entry = zipStream.nextEntry
                        }
                    }
                }
            }

            Log.i("RestoreUtil", "Restore: Found $inputCount valid entries")
            // Turning the empty case into an IOException sends it through the same failure branch
            // as an archive that cannot be read.
            if (inputCount == 0) {
                throw IOException("Found none of the expected ZIP file entries")
            }
        } catch (e: IOException) {
            // Failure before anything was cleared. The branch reports failure under itemCount,
            // switches GarmeRa back on if it was switched off, and returns without touching
            // existing data.
            Log.e("RestoreUtil", "Check of file \"$interfaceUri\" failed" + " (0a).", e)
            handler.sendMessage(handler.obtainMessage(itemCount, R.string.restore_toast_failure))
            if (restoreGarmeRa) {
                preferences.setGarmeRaActive(context, true)
                restoreGarmeRa = false
            }
            showToasts = false // Omit further messages
            activeImport = null
            succeeded = false
            return
        } catch (e: SecurityException) {
            // Handled the same way as the IOException branch; the (0c) tag in the log tells the
            // two apart.
            Log.e("RestoreUtil", "Check of file \"$interfaceUri\" failed" + " (0c).", e)
            handler.sendMessage(handler.obtainMessage(itemCount, R.string.restore_toast_failure))
            if (restoreGarmeRa) {
                preferences.setGarmeRaActive(context, true)
                restoreGarmeRa = false
            }
            showToasts = false // Omit further messages
            activeImport = null
            succeeded = false
            return
        }

        // User data is wiped only after the archive passed the check. Each cache clear directly
        // follows the table it belongs to. When dataAccess is null, only the tables are cleared.
        // Tables whose entry is missing from the archive stay empty after the restore.
        if (showToasts) {
            database.clearUserFoods()
            dataAccess?.clearFoodCache()
            database.clearUserPortions()
            database.clearBarcodes()
            database.clearRecipeData()
            database.clearConsumptions()
            database.clearDaySummaries()
            database.clearFavorites()
            database.clearJobActivities()
            dataAccess?.clearJobActivityCache()
            database.clearWeights()
            dataAccess?.clearBodyWeightCache()
            database.clearDailyValues()
            database.clearUserSports()
            dataAccess?.clearSportCache()
            database.clearSportsFavorites()
            database.clearTrainings()
            database.clearEvents()
            dataAccess?.clearEventCache()
        }
        // Both import passes share this result. The first non-SUCCESS value stops both loops and
        // decides the final message.
        var importResult = DataImportResult.SUCCESS
        // Taken from the preferences importer's licensesChanged outcome and passed through to the
        // final message. It stays false when the archive has no preferences entry.
        var geofencesUpdated = false
        // The counter restarts at 1 and is incremented before each send, so the first imported
        // entry posts what = 2. With preferences, food and portions in the archive, the progress
        // messages are 2, 3 and 4.
        inputCount = 1 // Progress message counter from here on
        // Preferences pass. It runs before the data pass because several data importers read
        // isAutoConvertedTimezone when they are built, so they see the restored value rather than
        // the value in place before the restore.
        try {
            // For reading preferences only
            contentResolver.openInputStream(interfaceUri).use { inputStream ->
                BufferedInputStream(inputStream).use { bufferedInput ->
                    ZipInputStream(bufferedInput, password).use { zipStream ->
                        var entry = zipStream.nextEntry
                        // Leaves the loop as soon as the preferences import returns anything but
                        // SUCCESS. In that case the data pass below imports nothing either.
                        while (entry != null && showToasts && importResult === DataImportResult.SUCCESS) {
                            if (entry.fileName == "backup_preferences.csv") {
                                val result = importPreferences(database, zipStream)
                                importResult = result.first
                                geofencesUpdated = result.second
                                inputCount++
                                handler.sendMessage(handler.obtainMessage(inputCount))
                                // Called after each preferences entry, so migrateCharacters works
                                // on the values just imported, before any data importer runs.
                                preferences.migrateCharacters(context, CharacterEnum.entries.toTypedArray())
                            }
                            entry = zipStream.nextEntry
                        }
                    }
                }
            }
        } catch (e: IOException) {
            // A read error here makes the data pass skip its loop, which requires SUCCESS, while
            // the tables stay cleared.
            Log.e("RestoreUtil", "Import of file \"$interfaceUri\" failed" + " (1a).", e)
            importResult = DataImportResult.ERROR_READ_ERROR
            succeeded = false
        }
        // Data pass. Entries are imported in the order they appear in the archive, not in the
        // order of the cases below. If importResult is already non-SUCCESS, this pass still opens
        // the archive, but its loop body never runs.
        try {
            contentResolver.openInputStream(interfaceUri).use { inputStream ->
                BufferedInputStream(inputStream).use { bufferedInput ->
                    ZipInputStream(bufferedInput, password).use { zipStream ->
                        var entry = zipStream.nextEntry
                        while (entry != null && showToasts && importResult === DataImportResult.SUCCESS) {
                            // Unknown names fall through without effect, and so does
                            // backup_preferences.csv, which was handled above. Each handled entry
                            // posts the next progress number even when its import failed.
                            when (entry.fileName) {
                                "backup_statistics.csv" -> {
                                    // Each helper reads from zipStream while it is positioned at
                                    // the current entry and replaces importResult. A failure
                                    // cannot be overwritten by a later SUCCESS, because the loop
                                    // condition stops first.
                                    importResult = importStatistics(zipStream)
                                    inputCount++
                                    handler.sendMessage(handler.obtainMessage(inputCount))
                                }

                                "backup_food.csv" -> {
                                    importResult = importFoods(zipStream)
                                    inputCount++
                                    handler.sendMessage(handler.obtainMessage(inputCount))
                                }

                                "backup_ingredientdata.csv" -> {
                                    importResult = importIngredients(zipStream)
                                    inputCount++
                                    handler.sendMessage(handler.obtainMessage(inputCount))
                                }

                                "backup_dailyvalues.csv" -> {
                                    importResult = importDailyValues(zipStream)
                                    inputCount++
                                    handler.sendMessage(handler.obtainMessage(inputCount))
                                }

                                "backup_portions.csv" -> {
                                    importResult = importPortions(zipStream)
                                    inputCount++
                                    handler.sendMessage(handler.obtainMessage(inputCount))
                                }

                                "backup_barcodes.csv" -> {
                                    importResult = importBarcodes(zipStream)
                                    inputCount++
                                    handler.sendMessage(handler.obtainMessage(inputCount))
                                }

                                "backup_recipedata.csv" -> {
                                    importResult = importRecipes(zipStream)
                                    inputCount++
                                    handler.sendMessage(handler.obtainMessage(inputCount))
                                }

                                "backup_consumptions.csv" -> {
                                    importResult = importConsumptions(zipStream)
                                    inputCount++
                                    handler.sendMessage(handler.obtainMessage(inputCount))
                                }

                                "backup_favorites.csv" -> {
                                    importResult = importFoodFavorites(zipStream)
                                    inputCount++
                                    handler.sendMessage(handler.obtainMessage(inputCount))
                                }

                                "backup_jobactivities.csv" -> {
                                    importResult = importJobActivities(zipStream)
                                    inputCount++
                                    handler.sendMessage(handler.obtainMessage(inputCount))
                                }

                                "backup_weightdiary.csv" -> {
                                    importResult = importWeights(zipStream)
                                    inputCount++
                                    handler.sendMessage(handler.obtainMessage(inputCount))
                                }

                                "backup_sportfavorites.csv" -> {
                                    importResult = importSportFavorites(zipStream)
                                    inputCount++
                                    handler.sendMessage(handler.obtainMessage(inputCount))
                                }

                                "backup_sports.csv" -> {
                                    importResult = importSports(zipStream)
                                    inputCount++
                                    handler.sendMessage(handler.obtainMessage(inputCount))
                                }

                                "backup_trainings.csv" -> {
                                    importResult = importTrainings(zipStream)
                                    inputCount++
                                    handler.sendMessage(handler.obtainMessage(inputCount))
                                }

                                "backup_events.csv" -> {
                                    importResult = importEvents(zipStream)
                                    inputCount++
                                    handler.sendMessage(handler.obtainMessage(inputCount))
                                }
                            }
                            entry = zipStream.nextEntry
                        }
                    }
                }
            }

            // Runs after the loop whenever this pass did not throw, even when an import failed or
            // the loop never ran. Both calls therefore work on whatever rows the imports left in
            // the database.
            RecipeNameFixer.fixRecipeNames(database)
            FavoriteCleaner.removeOrphans(database)
        } catch (e: IOException) {
            // A read error in the data pass also skips the two calls above, since they sit in the
            // same try.
            Log.e("RestoreUtil", "Import of file \"$interfaceUri\" failed" + " (2a).", e)
            importResult = DataImportResult.ERROR_READ_ERROR
            succeeded = false
        }
        // Every path that reaches this point ends through reportResult; only the check failures
        // return earlier.
        reportResult(importResult, itemCount, geofencesUpdated)
    }

    /**
     * Sends the final message with what = itemCount and arg1 = 1 when the preferences import
     * reported licensesChanged. Without showToasts, obj is left empty and the restore counts as
     * failed.
     */
    private fun reportResult(importResult: DataImportResult, itemCount: Int, geofencesUpdated: Boolean) {
        if (showToasts) {
            val messageResource =
                if (importResult === DataImportResult.SUCCESS) {
                    R.string.restore_toast_success
                } else {
                    succeeded = false
                    R.string.restore_toast_failure
                }
            handler.sendMessage(
                handler.obtainMessage(itemCount, if (geofencesUpdated) 1 else 0, 0, messageResource),
            )
        } else {
            succeeded = false
            handler.sendMessage(handler.obtainMessage(itemCount, if (geofencesUpdated) 1 else 0, 0))
        }
        // Switches GarmeRa back on only if performRestore switched it off, and clears the flag so
        // this happens once.
        if (restoreGarmeRa) {
            preferences.setGarmeRaActive(context, true)
            restoreGarmeRa = false
        }
        // Lowering showToasts marks this instance as finished, and isShowingToasts reports false
        // from then on.
        showToasts = false
        activeImport = null
    }

    /**
     * Unlike the data helpers, this runs without an exclusive transaction. It passes this instance
     * as the key filter, so preference keys are judged by accepts, and it reads licensesChanged
     * from the outcome object the importer fills.
     */
    private fun importPreferences(database: ICcnfDatabase, inputStream: InputStream): Pair<DataImportResult, Boolean> {
        Log.i("RestoreUtil", "Restoring preferences...")
        val importer = PreferencesCsvImporter(context, inputStream, preferences)
        synchronized(lock) {
            activeImport = importer
        }
        val outcome = PreferencesCsvImporter.PreferencesImportOutcome()
        val result = importer.importPreferences(
            database,
            this,
            null,
            null,
            outcome,
        )
        synchronized(lock) {
            activeImport = null
        }
        return Pair(result, outcome.licensesChanged)
    }

    /**
     * Pattern shared by the data helpers: publish the importer as activeImport, read every row
     * inside one exclusive transaction, then clear activeImport. When beginExclusiveTransaction
     * returns false, the transaction is neither marked nor ended, and the rows are read without
     * one.
     */
    private fun importBarcodes(inputStream: InputStream): DataImportResult {
        Log.i("RestoreUtil", "Restoring barcodes...")
        val importer = BarcodeAssignmentCsvImporter(context, inputStream)
        synchronized(lock) {
            activeImport = importer
        }
        val beganTransaction = database.beginExclusiveTransaction(null)
        val result: DataImportResult
        try {
            result = importer.readItems(database)
            // The transaction is marked successful whenever readItems returns, whether or not its
            // result is SUCCESS. Only an exception skips the mark.
            if (beganTransaction) {
                database.setExclusiveTransactionSuccess()
            }
        } finally {
            // Ending the transaction in finally closes it even when readItems throws. The
            // exception then propagates through restoreFromUri, which catches only IOException.
            if (beganTransaction) {
                database.endExclusiveTransaction()
            }
        }
        // Reached only when readItems returned normally.
        synchronized(lock) {
            activeImport = null
        }
        return result
    }

    private fun importConsumptions(inputStream: InputStream): DataImportResult {
        Log.i("RestoreUtil", "Restoring consumptions...")
        // Built with the current auto-converted-timezone preference. At this point that preference
        // already holds the restored value if the archive had a preferences entry.
        val importer = ConsumptionCsvImporter(
            context,
            inputStream,
            preferences.isAutoConvertedTimezone(context),
        )
        synchronized(lock) {
            activeImport = importer
        }
        val beganTransaction = database.beginExclusiveTransaction(null)
        val result: DataImportResult
        try {
            result = importer.readItems(database)
            if (beganTransaction) {
                database.setExclusiveTransactionSuccess()
            }
        } finally {
            if (beganTransaction) {
                database.endExclusiveTransaction()
            }
        }
        synchronized(lock) {
            activeImport = null
        }
        return result
    }

    private fun importFoodFavorites(inputStream: InputStream): DataImportResult {
        Log.i("RestoreUtil", "Restoring food favorites...")
        val importer = FavoriteCsvImporter(context, inputStream)
        synchronized(lock) {
            activeImport = importer
        }
        val beganTransaction = database.beginExclusiveTransaction(null)
        val result: DataImportResult
        try {
            result = importer.readItems(database)
            if (beganTransaction) {
                database.setExclusiveTransactionSuccess()
            }
        } finally {
            if (beganTransaction) {
                database.endExclusiveTransaction()
            }
        }
        synchronized(lock) {
            activeImport = null
        }
        return result
    }

    private fun importFoods(inputStream: InputStream): DataImportResult {
        Log.i("RestoreUtil", "Restoring foods...")
        val importer = FoodCsvImporter(context, inputStream)
        synchronized(lock) {
            activeImport = importer
        }
        val beganTransaction = database.beginExclusiveTransaction(null)
        val result: DataImportResult
        try {
            result = importer.readItems(database)
            if (beganTransaction) {
                database.setExclusiveTransactionSuccess()
            }
        } finally {
            if (beganTransaction) {
                database.endExclusiveTransaction()
            }
        }
        synchronized(lock) {
            activeImport = null
        }
        return result
    }

    private fun importIngredients(inputStream: InputStream): DataImportResult {
        Log.i("RestoreUtil", "Restoring ingredients...")
        val importer = IngredientDataCsvImporter(context, inputStream)
        synchronized(lock) {
            activeImport = importer
        }
        val beganTransaction = database.beginExclusiveTransaction(null)
        val result: DataImportResult
        try {
            result = importer.readItems(database)
            if (beganTransaction) {
                database.setExclusiveTransactionSuccess()
            }
        } finally {
            if (beganTransaction) {
                database.endExclusiveTransaction()
            }
        }
        synchronized(lock) {
            activeImport = null
        }
        return result
    }

    private fun importJobActivities(inputStream: InputStream): DataImportResult {
        Log.i("RestoreUtil", "Restoring job activities...")
        // Takes the same timezone flag as the consumptions importer, read at construction time.
        val importer = JobActivityCsvImporter(
            context,
            inputStream,
            preferences.isAutoConvertedTimezone(context),
        )
        synchronized(lock) {
            activeImport = importer
        }
        val beganTransaction = database.beginExclusiveTransaction(null)
        val result: DataImportResult
        try {
            result = importer.readItems(database)
            if (beganTransaction) {
                database.setExclusiveTransactionSuccess()
            }
        } finally {
            if (beganTransaction) {
                database.endExclusiveTransaction()
            }
        }
        synchronized(lock) {
            activeImport = null
        }
        return result
    }

    private fun importPortions(inputStream: InputStream): DataImportResult {
        Log.i("RestoreUtil", "Restoring portions...")
        val importer = PortionCsvImporter(context, inputStream)
        synchronized(lock) {
            activeImport = importer
        }
        val beganTransaction = database.beginExclusiveTransaction(null)
        val result: DataImportResult
        try {
            result = importer.readItems(database)
            if (beganTransaction) {
                database.setExclusiveTransactionSuccess()
            }
        } finally {
            if (beganTransaction) {
                database.endExclusiveTransaction()
            }
        }
        synchronized(lock) {
            activeImport = null
        }
        return result
    }

    private fun importRecipes(inputStream: InputStream): DataImportResult {
        Log.i("RestoreUtil", "Restoring recipes...")
        val importer = RecipeDataCsvImporter(context, inputStream)
        synchronized(lock) {
            activeImport = importer
        }
        val beganTransaction = database.beginExclusiveTransaction(null)
        val result: DataImportResult
        try {
            result = importer.readItems(database)
            if (beganTransaction) {
                database.setExclusiveTransactionSuccess()
            }
        } finally {
            if (beganTransaction) {
                database.endExclusiveTransaction()
            }
        }
        synchronized(lock) {
            activeImport = null
        }
        return result
    }

    private fun importSportFavorites(inputStream: InputStream): DataImportResult {
        Log.i("RestoreUtil", "Restoring sport favorites...")
        val importer = SportsFavoriteCsvImporter(context, inputStream)
        synchronized(lock) {
            activeImport = importer
        }
        val beganTransaction = database.beginExclusiveTransaction(null)
        val result: DataImportResult
        try {
            result = importer.readItems(database)
            if (beganTransaction) {
                database.setExclusiveTransactionSuccess()
            }
        } finally {
            if (beganTransaction) {
                database.endExclusiveTransaction()
            }
        }
        synchronized(lock) {
            activeImport = null
        }
        return result
    }

    private fun importSports(inputStream: InputStream): DataImportResult {
        Log.i("RestoreUtil", "Restoring sports...")
        val importer = SportCsvImporter(context, inputStream)
        synchronized(lock) {
            activeImport = importer
        }
        val beganTransaction = database.beginExclusiveTransaction(null)
        val result: DataImportResult
        try {
            result = importer.readItems(database)
            if (beganTransaction) {
                database.setExclusiveTransactionSuccess()
            }
        } finally {
            if (beganTransaction) {
                database.endExclusiveTransaction()
            }
        }
        synchronized(lock) {
            activeImport = null
        }
        return result
    }

    private fun importTrainings(inputStream: InputStream): DataImportResult {
        Log.i("RestoreUtil", "Restoring trainings...")
        // Like the other time-based importers, this one is given the timezone flag when it is
        // constructed.
        val importer = TrainingImporter(
            context,
            inputStream,
            preferences.isAutoConvertedTimezone(context),
        )
        synchronized(lock) {
            activeImport = importer
        }
        val beganTransaction = database.beginExclusiveTransaction(null)
        val result: DataImportResult
        try {
            result = importer.readItems(database)
            if (beganTransaction) {
                database.setExclusiveTransactionSuccess()
            }
        } finally {
            if (beganTransaction) {
                database.endExclusiveTransaction()
            }
        }
        synchronized(lock) {
            activeImport = null
        }
        return result
    }

    private fun importStatistics(inputStream: InputStream): DataImportResult {
        Log.i("RestoreUtil", "Restoring statistics...")
        val importer = DaySummaryCsvImporter(context, inputStream)
        synchronized(lock) {
            activeImport = importer
        }
        val beganTransaction = database.beginExclusiveTransaction(null)
        val result: DataImportResult
        try {
            result = importer.readItems(database)
            if (beganTransaction) {
                database.setExclusiveTransactionSuccess()
            }
        } finally {
            if (beganTransaction) {
                database.endExclusiveTransaction()
            }
        }
        synchronized(lock) {
            activeImport = null
        }
        return result
    }

    private fun importDailyValues(inputStream: InputStream): DataImportResult {
        Log.i("RestoreUtil", "Restoring daily values...")
        val importer = DailyValueImporter(
            context,
            inputStream,
            preferences.isAutoConvertedTimezone(context),
        )
        synchronized(lock) {
            activeImport = importer
        }
        val beganTransaction = database.beginExclusiveTransaction(null)
        val result: DataImportResult
        try {
            // This importer is driven by importData rather than readItems; the transaction
            // handling around it is the same.
            result = importer.importData(database)
            if (beganTransaction) {
                database.setExclusiveTransactionSuccess()
            }
        } finally {
            if (beganTransaction) {
                database.endExclusiveTransaction()
            }
        }
        synchronized(lock) {
            activeImport = null
        }
        return result
    }

    private fun importWeights(inputStream: InputStream): DataImportResult {
        Log.i("RestoreUtil", "Restoring weights...")
        // The weight importer also takes the timezone flag at construction time.
        val importer = BodyWeightCsvImporter(
            context,
            inputStream,
            preferences.isAutoConvertedTimezone(context),
        )
        synchronized(lock) {
            activeImport = importer
        }
        val beganTransaction = database.beginExclusiveTransaction(null)
        val result: DataImportResult
        try {
            result = importer.readItems(database)
            if (beganTransaction) {
                database.setExclusiveTransactionSuccess()
            }
        } finally {
            if (beganTransaction) {
                database.endExclusiveTransaction()
            }
        }
        synchronized(lock) {
            activeImport = null
        }
        return result
    }

    private fun importEvents(inputStream: InputStream): DataImportResult {
        Log.i("RestoreUtil", "Restoring events...")
        // The event importer takes the timezone flag too, and is followed below by a compaction
        // step.
        val importer = EventCsvImporter(
            context,
            inputStream,
            preferences.isAutoConvertedTimezone(context),
        )
        synchronized(lock) {
            activeImport = importer
        }
        val beganTransaction = database.beginExclusiveTransaction(null)
        val result: DataImportResult
        try {
            result = importer.readItems(database)
            if (beganTransaction) {
                database.setExclusiveTransactionSuccess()
            }
        } finally {
            if (beganTransaction) {
                database.endExclusiveTransaction()
            }
        }
        synchronized(lock) {
            activeImport = null
        }
        // Runs after the transaction has ended and activeImport is cleared, and runs even when the
        // import result was not SUCCESS.
        EventCsvImporter.compactEvents(database)

        return result
    }

    /**
     * Returns false once a run has finished or aborted, and it stays false for the rest of this
     * instance's life.
     */
    fun isShowingToasts(): Boolean {
        return showToasts
    }

    /**
     * Returns true only if the check, preferences and data passes all succeeded and showToasts was
     * still set at the end. Progress and result go to the handler: 0 with the item count as a
     * string at the start, 1 before the check, counted messages during import, and itemCount at
     * the end.
     */
    fun performRestore(): Boolean {
        Log.i("RestoreUtil", "Performing restore...")
        // Reset to true at the start of each call. restoreFromUri and reportResult only ever lower
        // it, so the return value reflects this run alone.
        succeeded = true

        val itemCount = settings.itemCount
        // This start message is skipped on a repeated call, when showToasts is already false.
        if (showToasts) {
            handler.sendMessage(handler.obtainMessage(0, itemCount.toString()))
        }
        // GarmeRa is switched off for the length of the restore and remembered in restoreGarmeRa,
        // so each exit in restoreFromUri that reports a result switches it back on.
        if (preferences.isGarmeRaActive(context)) {
            restoreGarmeRa = true
            preferences.setGarmeRaActive(context, false)
        } else {
            restoreGarmeRa = false
        }
        Log.i("RestoreUtil", "Restore: Using file ${settings.fileUri}")
        // settings.fileUri is held as a string and is parsed here on every call.
        val dataUri = Uri.parse(settings.fileUri)
        restoreFromUri(dataUri)

        return succeeded
    }
}
