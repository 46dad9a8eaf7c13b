package org.calnenia.ccnf.common.gui.export.data

import java.io.Serializable
import java.util.Date

import org.calnenia.ccnf.common.gui.analysis.AnalysisCollapsableSections
import org.calnenia.ccnf.common.io.prefs.Meal
import org.calnenia.ccnf.common.logic.myday.DisplayProperty
import org.calnenia.ccnf.common.logic.weight.WeightDisplayProperty

/**
 * The data in Export layouts.
 */
data class ExportData(
        /** Identifies the source of the data. */
        val source: ExportDataSource,
        /** Timespan start date. */
        var startDate: Date? = null,
        /** Timespan end date. */
        var endDate: Date? = null,
        /** The meal to display. */
        val meal: Meal? = null,
        /** Which sections of the analysis are open. */
        val openAnalysisSections: List<AnalysisCollapsableSections>? = null,
        /** The nutrition display properties to use. */
        val nutritionDisplayProperty: DisplayProperty? = null,
        /** The weight display properties to use. */
        val weightDisplayProperty: WeightDisplayProperty? = null
) : Serializable {

    /**
     * @return a shallow copy of this object
     */
    fun duplicate(): ExportData {
        // copy() is shallow: the copy shares the same Date and List instances, so mutating a Date
        // in place affects both objects, while reassigning startDate or endDate does not.
        return this.copy()
    }

    companion object {
        /**
         * Must stay unchanged so that previously serialized instances can still be deserialized.
         */
        private const val serialVersionUID = 4489679L
    }

}
