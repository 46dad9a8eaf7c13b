/*
 * Copies the bundled offline.db asset over a database file, switching the offline database off
 * before the copy and back on after it. The public entry points only choose the target: the
 * helper's default database file, or the external or internal file. For the external and internal
 * targets, the file at the other location is deleted first. If the copy throws, the exception
 * propagates after cleanup and the database stays switched off.
 */
package org.calnenia.ccnf.common.io.database

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import org.calnenia.ccnf.common.context.ICcnfAppContext

object EncryptedDbFileManager {
    private val TAG = EncryptedDbFileManager::class.java.name

    @Throws(IOException::class)
    fun extractEncryptedDatabaseFile(
        context: Context,
        appContext: ICcnfAppContext,
        db: ICcnfDatabase
    ) {
        // Delegates with the file from the helper's getDatabaseFile; unlike the move functions, no
        // copy at another location is deleted here.
        extractEncryptedDatabaseFile(
            context,
            appContext,
            db,
            CcnfEncryptedDatabaseHelper.getDatabaseFile(context)
        )
    }

    @Throws(IOException::class)
    fun moveEncryptedDatabaseFile2ExternalMemory(
        context: Context, appContext: ICcnfAppContext, db: ICcnfDatabase
    ) {
        // A null external file skips the whole move: nothing is deleted, switched off or copied.
        val externalDbFile = CcnfEncryptedDatabaseHelper.getExternalDatabaseFile(context)
        if (externalDbFile != null) {
            val internalDbFile = CcnfEncryptedDatabaseHelper.getInternalDatabaseFile(context)
            if (internalDbFile != null && internalDbFile.exists()) {
                // If delete fails, deleteOnExit only marks the file for removal when the VM exits,
                // so the old copy can remain until then.
                if (!internalDbFile.delete()) {
                    internalDbFile.deleteOnExit()
                }
            }

            Log.i(TAG, "Switching off encrypted database...")
            db.setOfflineDbEnabled(false, context, appContext)
            // The asset is copied fresh rather than moving the old file's bytes, and
            // FileOutputStream overwrites whatever is already at the target.
            extractEncryptedDatabaseFile(context, appContext, db, externalDbFile)
        }
    }

    @Throws(IOException::class)
    fun moveEncryptedDatabaseFile2InternalMemory(
        context: Context, appContext: ICcnfAppContext, db: ICcnfDatabase
    ) {
        // Mirror of the external move: a null internal file skips everything, and otherwise the
        // external copy is removed first.
        val internalDbFile = CcnfEncryptedDatabaseHelper.getInternalDatabaseFile(context)
        if (internalDbFile != null) {
            val externalDbFile = CcnfEncryptedDatabaseHelper.getExternalDatabaseFile(context)
            if (externalDbFile != null && externalDbFile.exists()) {
                if (!externalDbFile.delete()) {
                    externalDbFile.deleteOnExit()
                }
            }

            Log.i(TAG, "Switching off encrypted database...")
            db.setOfflineDbEnabled(false, context, appContext)
            extractEncryptedDatabaseFile(context, appContext, db, internalDbFile)
        }
    }

    @Throws(IOException::class)
    private fun extractEncryptedDatabaseFile(
        context: Context, appContext: ICcnfAppContext,
        db: ICcnfDatabase, dbFile: File
    ) {
        Log.i(TAG, "Switching off encrypted database...")
        db.setOfflineDbEnabled(false, context, appContext)

        Log.d(TAG, "Copying offline database to \"" + dbFile.absolutePath + "\"...")
        var inStream: InputStream? = null
        var outStream: FileOutputStream? = null
        // only a completely copied file is kept; a partial copy is deleted again
        var copied = false
        try {
            // If opening the asset throws, the finally block still deletes any existing file at
            // dbFile, because copied is still false.
            inStream = context.assets.open("offline.db")
            outStream = FileOutputStream(dbFile)
            // read returns -1 at end of stream, and only len bytes are written per chunk, since a
            // read may fill the 10240-byte buffer only partly.
            val buf = ByteArray(10240)
            var len: Int
            while (true) {
                len = inStream.read(buf)
                if (len == -1) {
                    break
                }
                outStream.write(buf, 0, len)
            }
            copied = true
        } finally {
            // Each stream is closed in its own try, so a close error is only logged and does not
            // stop the other close or the cleanup below.
            if (inStream != null) {
                try {
                    inStream.close()
                } catch (e: IOException) {
                    Log.e(TAG, "Error while closing input stream of the offline DB asset", e)
                }

            }
            if (outStream != null) {
                try {
                    outStream.close()
                } catch (e: IOException) {
                    Log.e(TAG, "Error while closing the output stream of the offline DB", e)
                }

            }
            if (!copied && dbFile.exists()) {
                if (!dbFile.delete()) {
                    dbFile.deleteOnExit()
                }
            }
        }

        // Reached only after a complete copy; an exception skips this and leaves the offline
        // database switched off.
        Log.i(TAG, "Switching on encrypted database...")
        db.setOfflineDbEnabled(true, context, appContext)
    }
}
