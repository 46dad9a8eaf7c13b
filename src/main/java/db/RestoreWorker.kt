package db

import app.backup.RestoreUtil

/**
 * Runs a restore in its own thread.
 */
class RestoreWorker(private val restoreUtil: RestoreUtil) : Thread("RestoreWorker") {

    override fun run() {
        restoreUtil.performRestore()
    }

    /**
     * Whether the restore runs and has not sent its result yet.
     */
    fun isActive(): Boolean = isAlive && restoreUtil.isShowingToasts()
}
