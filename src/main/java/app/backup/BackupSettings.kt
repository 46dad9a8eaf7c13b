package app.backup

/**
 * Settings of one backup run of [BackupUtil].
 */
class BackupSettings(
    /** The URI (as a string) of the ZIP file to write. */
    val targetUri: String,
    /** The ZIP password, or null for an unencrypted backup. */
    val password: String?,
) {
    /** The number of progress steps of a backup: one per CSV file in the ZIP. */
    val itemCount: Int = 16

    /** The progress steps, for a progress bar sized before the backup runs. */
    val progressStepCount: Int
        get() = itemCount
}
