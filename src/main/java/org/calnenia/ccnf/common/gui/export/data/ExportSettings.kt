package org.calnenia.ccnf.common.gui.export.data

import java.io.Serializable

data class ExportSettings(
        /** Current export state. */
        var state: ExportState = ExportState.READY,
        /** Export destination. */
        var destination: ExportDestination? = null,
        /** The CSV file URI if applicable. */
        var csvFileUri: String? = null,
        /** The name of the export file. */
        var fileName: String? = null
) : Serializable {

    /**
     * @return a shallow copy of this object
     */
    fun duplicate(): ExportSettings {
        // Shallow copy: reassigning state, destination or a string on the copy leaves this object
        // unchanged.
        return this.copy()
    }

    companion object {
        /**
         * Must stay unchanged so that previously serialized instances can still be deserialized.
         */
        private const val serialVersionUID = 28397465L
    }

}
