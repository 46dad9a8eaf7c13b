/*
 * Backup agent whose key-value onBackup and onRestore do nothing, while full backups use the
 * platform's default handling with log lines around it. Once a restore finishes, it hands a fixed
 * list of characters to migrateCharacters in common preferences.
 */
package org.calnenia.ccnf.app.io.app

import android.app.backup.BackupAgent
import android.app.backup.BackupDataInput
import android.app.backup.BackupDataOutput
import android.app.backup.FullBackupDataOutput
import android.os.ParcelFileDescriptor
import android.util.Log
import org.calnenia.android.common.prefs.CommonPreferences
import org.calnenia.ccnf.common.logic.characters.CharacterEnum
import java.io.IOException

class FullBackupAgent : BackupAgent() {

  override fun onBackup(oldState: ParcelFileDescriptor?, data: BackupDataOutput, newState: ParcelFileDescriptor) {

  }

  @Throws(IOException::class)
  override fun onFullBackup(data: FullBackupDataOutput) {
    Log.i("FullBackupAgent", "Full backup was triggered...")
    // The superclass call performs the default full backup; this override only adds logging before
    // and after.
    super.onFullBackup(data)
    Log.i("FullBackupAgent", "Full backup finished.")
  }

  override fun onQuotaExceeded(backupDataBytes: Long, quotaBytes: Long) {
    Log.e("FullBackupAgent", "Backup quota exceeded: backupDataBytes = $backupDataBytes, quotaBytes = $quotaBytes")
    super.onQuotaExceeded(backupDataBytes, quotaBytes)
  }

  override fun onRestore(data: BackupDataInput, appVersionCode: Int, newState: ParcelFileDescriptor?) {

  }

  override fun onRestoreFinished() {
    Log.i("FullBackupAgent", "Backup restore finished, starting post-processing...")
    // Runs before the superclass call, so the migration is done before the platform's own
    // restore-finished handling.
    CommonPreferences(this).migrateCharacters(this, characters.toTypedArray())
    Log.i("FullBackupAgent", "Backup restore finished, finished post-processing.")
    super.onRestoreFinished()
  }

  companion object {

    /**
     * The fixed character list passed as an array to migrateCharacters after each restore.
     */
    private val characters = listOf(
      CharacterEnum.VINCENT,
      CharacterEnum.JULES,
      CharacterEnum.MIA,
      CharacterEnum.BUTCH,
      CharacterEnum.WINSTON,
      CharacterEnum.KOONS,
      CharacterEnum.ESMERALDA,
      CharacterEnum.JODY,
      CharacterEnum.ZED,
      CharacterEnum.BRETT,
      CharacterEnum.VERNITA,
      CharacterEnum.BUDD,
      CharacterEnum.BUDD2,
      CharacterEnum.MARSELLUS
    )
  }
}
