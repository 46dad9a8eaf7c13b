/*
 * Copies the bundled "offline.db" asset into the app's database file location so the encrypted
 * offline database can run from internal or external storage. Every copy runs with the database
 * switched off through ICcnfDatabase.setOfflineDbEnabled and switches it back on only after the
 * copy succeeds. The two move methods first delete the copy in the other storage, then switch the
 * database off and extract a fresh copy to the target. No file is moved; each move extracts the
 * asset again.
 */
package org.calnenia.ccnf.common.io.database.util

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.database.CcnfEncryptedOfflineDatabaseHelper
import org.calnenia.ccnf.common.io.database.ICcnfDatabase

/**
 * Manages the encrypted offline DB file.
 */
object EncryptedOfflineDbFileManager
{
    private const val TAG = "EncryptedOfflineDbFileManager"

    // Extracts the asset to whichever file CcnfEncryptedOfflineDatabaseHelper.getDatabaseFile
    // currently reports.
    @Throws(IOException::class)
    fun extractEncryptedDatabaseFile (
        context: Context,
        appContext: ICcnfAppContext,
        db: ICcnfDatabase
    ) = extractEncryptedDatabaseFile(
        context,
        appContext,
        db,
        CcnfEncryptedOfflineDatabaseHelper.getDatabaseFile(context)
    )

    // If opening, reading or writing throws, the IOException propagates after the finally block,
    // so the database is never switched back on.
    @Throws(IOException::class)
    private fun extractEncryptedDatabaseFile(context: Context, appContext: ICcnfAppContext, db: ICcnfDatabase, dbFile: File)
    {
        // Disable DB
        Log.i(TAG, "Switching off encrypted offline database...")
        db.setOfflineDbEnabled(false, context, appContext)

        // Copy DB to desired location
        Log.d(TAG, "Copying offline database to \"" + dbFile.absolutePath + "\"...")
        // Both streams are nullable so the finally block can close whichever of them was actually
        // opened.
        var assetInputStream: InputStream? = null
        var dbFileOutputStream: FileOutputStream? = null
        // Set only after the last write, so the finally block can tell a finished copy from a
        // partial one.
        var copySucceeded = false
        try
        {
            assetInputStream = context.assets.open("offline.db")
            dbFileOutputStream = FileOutputStream(dbFile)
            val buffer = ByteArray(10240)
            var bytesRead: Int
            // read returns -1 at end of stream; each chunk of up to 10240 bytes is written with
            // its real length.
            while (assetInputStream.read(buffer).also { bytesRead = it } != -1)
            {
                dbFileOutputStream.write(buffer, 0, bytesRead)
            }
            copySucceeded = true
        }
        finally
            {
                if (assetInputStream != null)
                {
                    try
                    {
                        assetInputStream.close()
                    }
                    catch (e: IOException)
                    {
                        Log.e(TAG, "Error while closing input stream of the offline DB asset", e)
                    }
                }
                if (dbFileOutputStream != null)
                {
                    try
                    {
                        dbFileOutputStream.close()
                    }
                    catch (e: IOException)
                    {
                        Log.e(TAG, "Error while closing the output stream of the offline DB", e)
                    }
                }
                // Remove an incomplete copy if copying failed
                if (!copySucceeded && dbFile.exists() && !dbFile.delete())
                {
                    // If the partial file cannot be deleted now, the JVM is asked to delete it at
                    // exit.
                    dbFile.deleteOnExit()
                }
            }

        // Enable DB at new location
        Log.i(TAG, "Switching on encrypted offline database...")
        // Reached only when the copy completed without an exception.
        db.setOfflineDbEnabled(true, context, appContext)
    }

    @Throws(IOException::class)
    fun moveEncryptedDatabaseFile2ExternalMemory(context: Context, appContext: ICcnfAppContext, db: ICcnfDatabase)
    {
        // Without an external location there is nothing to do, and the database state is left
        // unchanged.
        val externalDbFile: File = CcnfEncryptedOfflineDatabaseHelper.getExternalDatabaseFile(context) ?: return

        // Disable DB
        val internalDbFile: File? = CcnfEncryptedOfflineDatabaseHelper.getInternalDatabaseFile(context)
        if (internalDbFile != null && internalDbFile.exists() && !internalDbFile.delete())
        {
            internalDbFile.deleteOnExit()
        }
        Log.i(TAG, "Switching off encrypted offline database...")
        db.setOfflineDbEnabled(false, context, appContext)
        extractEncryptedDatabaseFile(context, appContext, db, externalDbFile)
    }

    @Throws(IOException::class)
    fun moveEncryptedDatabaseFile2InternalMemory(context: Context, appContext: ICcnfAppContext, db: ICcnfDatabase)
    {
        // Mirror of the external move: the external copy is removed and the asset is extracted to
        // internal storage.
        val internalDbFile: File = CcnfEncryptedOfflineDatabaseHelper.getInternalDatabaseFile(context) ?: return
        val externalDbFile: File? = CcnfEncryptedOfflineDatabaseHelper.getExternalDatabaseFile(context)
        if (externalDbFile != null && externalDbFile.exists() && !externalDbFile.delete())
        {
            externalDbFile.deleteOnExit()
        }
        Log.i(TAG, "Switching off encrypted offline database...")
        db.setOfflineDbEnabled(false, context, appContext)
        extractEncryptedDatabaseFile(context, appContext, db, internalDbFile)
    }
}
