/*
 * Pairs each exportable data source with a description string resource and the export destinations
 * it offers. Every source offers PDF_FILE_OR_PRINT. Value sources add CSV_FILE and chart sources
 * add PNG_SHARE. ANALYSIS_ENERGY_DISTRIBUTION offers all three destinations, and MAIN offers PDF
 * alone.
 */
package org.calnenia.ccnf.common.gui.export.data

import androidx.annotation.StringRes

import org.calnenia.ccnf.common.R

enum class ExportDataSource(
    @param:StringRes val descStringResId: Int,
    val supportedDestinations: List<ExportDestination>
) {
    /**
     * List order is kept as given, so PDF always comes first for every source.
     */
    MY_DAY(R.string.list_consumptions_title, listOf(
        ExportDestination.PDF_FILE_OR_PRINT,
        ExportDestination.CSV_FILE
    )),
    ANALYSIS_NUMBERS(R.string.export_source_analysis_values, listOf(
        ExportDestination.PDF_FILE_OR_PRINT,
        ExportDestination.CSV_FILE
    )),
    ANALYSIS_CHART(R.string.export_source_analysis_chart, listOf(
        ExportDestination.PDF_FILE_OR_PRINT,
        ExportDestination.PNG_SHARE
    )),
    ANALYSIS_ENERGY_DISTRIBUTION(R.string.export_source_analysis_energy_distribution, listOf(
        ExportDestination.PDF_FILE_OR_PRINT,
        ExportDestination.PNG_SHARE,
        ExportDestination.CSV_FILE
    )),
    WEIGHT_NUMBERS(R.string.export_source_weight_values, listOf(
        ExportDestination.PDF_FILE_OR_PRINT,
        ExportDestination.CSV_FILE
    )),
    WEIGHT_CHART(R.string.export_source_weight_chart, listOf(
        ExportDestination.PDF_FILE_OR_PRINT,
        ExportDestination.PNG_SHARE
    )),
    MAIN(R.string.export_source_status_report, listOf(
        ExportDestination.PDF_FILE_OR_PRINT
    ));
}
