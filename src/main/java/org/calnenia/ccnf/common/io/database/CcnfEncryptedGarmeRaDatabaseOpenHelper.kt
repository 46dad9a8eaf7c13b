/*
 * Opens the password-protected SQLCipher database garmera.db at schema version 56. A new file gets
 * UTF-8 encoding plus the weight and training tables, each statement in its own try so that one
 * failure is logged and the rest still run. Opening an older file runs the weight upgrade step and
 * then the training step with the stored version. Opening a newer file throws.
 */
package org.calnenia.ccnf.common.io.database

import android.content.Context
import android.database.SQLException
import android.util.Log
import net.zetetic.database.sqlcipher.SQLiteDatabase
import net.zetetic.database.sqlcipher.SQLiteOpenHelper
import org.calnenia.android.common.database.DatabaseDowngradeException
import org.calnenia.android.common.util.Util
import org.calnenia.ccnf.common.io.database.tableproperties.IBodyWeightTableProperties
import org.calnenia.ccnf.common.io.database.tableproperties.ITrainingTableProperties

/**
 * Version 56 is compared with the stored version to choose onCreate, onUpgrade or onDowngrade.
 */
internal class CcnfEncryptedGarmeRaDatabaseOpenHelper(
    context: Context,
    password: String
) : SQLiteOpenHelper(context, "garmera.db", password, null, 56, 0, null, null, false) {

    override fun onCreate(database: SQLiteDatabase) {
        Log.i(Util.cutLogTag("garmera.db"), "Creating database.")
        try {
            database.execSQL("PRAGMA encoding = \"UTF-8\";")
        } catch (e: SQLException) {
            Log.e(Util.cutLogTag("garmera.db"), "Unable to execute PRAGMA database SQL command", e)
        }
        try {
            // Creation errors are logged and not rethrown, so the open still succeeds even if a
            // table is missing.
            database.execSQL(IBodyWeightTableProperties.CREATE_TABLE)
        } catch (e: SQLException) {
            Log.e(
                Util.cutLogTag("garmera.db"),
                "Unable to execute create database SQL command for table: weightentry",
                e
            )
        }
        try {
            database.execSQL(ITrainingTableProperties.CREATE_TABLE)
        } catch (e: SQLException) {
            Log.e(
                Util.cutLogTag("garmera.db"),
                "Unable to execute create database SQL command for table: trainingentry",
                e
            )
        }
    }

    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Log.i(
            Util.cutLogTag("garmera.db"),
            "Updating database from version $oldVersion to $newVersion."
        )
        this.onUpgradeWeights(database, oldVersion)
        this.onUpgradeTrainings(database, oldVersion)
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        val exception = DatabaseDowngradeException(
            "Can't downgrade database from version $oldVersion to $newVersion."
        )
        Log.e(
            Util.cutLogTag("garmera.db"),
            "User tried to downgrade the database!",
            exception
        )
        // Throwing stops the open, so a file with a newer schema, for example stored version 57,
        // is not opened by this version 56 helper.
        throw exception
    }

    private fun onUpgradeWeights(database: SQLiteDatabase, oldVersion: Int) {
    }

    private fun onUpgradeTrainings(database: SQLiteDatabase, oldVersion: Int) {
    }

    /**
     * Builds ALTER TABLE name ADD COLUMN column type DEFAULT value; with every part inserted
     * verbatim, so a text default must arrive already quoted. Example: table t, column c, type
     * INTEGER and default 0 give ALTER TABLE t ADD COLUMN c INTEGER DEFAULT 0;
     */
    private fun addColumnToTable(
        database: SQLiteDatabase,
        tableName: String,
        columnName: String,
        columnType: String,
        defaultValue: String
    ) {
        val alterTableCommand = StringBuilder(50)
        alterTableCommand.append("ALTER TABLE ")
        alterTableCommand.append(tableName)
        alterTableCommand.append(" ADD COLUMN ")
        alterTableCommand.append(columnName)
        alterTableCommand.append(' ')
        alterTableCommand.append(columnType)
        alterTableCommand.append(" DEFAULT ")
        alterTableCommand.append(defaultValue)
        alterTableCommand.append(';')
        database.execSQL(alterTableCommand.toString())
    }
}
