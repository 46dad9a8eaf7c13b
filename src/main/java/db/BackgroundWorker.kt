package db

import app.backup.BackupUtil

/**
 * Runs a backup in its own thread.
 */
class BackgroundWorker(private val backupUtil: BackupUtil) : Thread("BackupWorker") {

    override fun run() {
        backupUtil.runBackup()
    }

    /**
     * Whether the backup runs and has not sent its result yet.
     */
    fun isActive(): Boolean = isAlive && backupUtil.isActive()
}
