package backup

/**
 * Settings of one restore run of [app.backup.RestoreUtil].
 */
class RestoreSettings(
    /** The URI (as a string) of the ZIP file to read. */
    val fileUri: String,
    /** The ZIP password, or null for an unencrypted backup. */
    val password: String?,
) {
    /**
     * The what of the final message to the handler, which is also the progress maximum that the
     * first message announces: the check of the file plus one step per CSV file in the ZIP.
     */
    val itemCount: Int = 17

    /** The progress steps, for a progress bar sized before the restore runs. */
    val progressStepCount: Int
        get() = itemCount
}
