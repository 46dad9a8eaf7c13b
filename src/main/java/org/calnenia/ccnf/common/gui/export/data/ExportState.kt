package org.calnenia.ccnf.common.gui.export.data

import androidx.annotation.StringRes

import org.calnenia.ccnf.common.R

/**
 * The export state.
 */
enum class ExportState(
        @StringRes val descResId: Int
) {

    /** Ready, waiting for the export to start. */
    READY(R.string.export_state_ready),

    /** Running. */
    RUNNING(R.string.export_state_running),

    /** Error. */
    ERROR(R.string.export_state_error),

    /** Done. */
    DONE(R.string.export_state_done),

}
