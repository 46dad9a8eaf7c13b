/*
 * Writes one semicolon-separated row per ExportEnergyDistribution, giving fat, carbohydrate,
 * protein and alcohol as energy percentages, after a header line written by beginExport.
 */
package export

import android.content.Context
import android.database.Cursor
import android.net.Uri
import app.dataload.DecimalUtils
import csv.AbstractCsvExporter
import org.calnenia.android.common.database.IIdProvider
import org.calnenia.android.common.util.ShortDateWithDayOfWeekFormat

class EnergyDistributionCsvExporter(
    context: Context,
    fileUri: Uri
) : AbstractCsvExporter(context, null, fileUri) {
    private val dateFormat = ShortDateWithDayOfWeekFormat(context)

    override fun getExportName(): String = "EnergyDistribution"

    override fun writeHeader() {
        // The header is written in beginExport
    }

    override fun beginExport() {
        write("#")
        write(" date")
        write(";")
        write("meal")
        write(";")
        write("total fat (energy %)")
        write(";")
        write("carbs (energy %)")
        write(";")
        write("protein (energy %)")
        write(";")
        writeLine("alcohol (energy %)")
    }

    /**
     * Casts the record to ExportEnergyDistribution; any other IIdProvider causes a
     * ClassCastException.
     */
    override fun writeRecord(provider: IIdProvider) {
        writeEntry(provider as ExportEnergyDistribution)
    }

    /**
     * Returning null means this exporter builds no record from a cursor; entries arrive through
     * writeRecord.
     */
    override fun createProvider(cursor: Cursor): ExportEnergyDistribution? = null

    /**
     * A negative share is written as a single space, leaving the cell blank rather than 0.0 as
     * AnalysisCsvExporter's writeNumber does. Other values are rounded to one decimal place.
     */
    protected fun writeEntry(entry: ExportEnergyDistribution) {
        if (entry.date == null) {
            write(" ")
        } else {
            write(dateFormat.format(entry.date, false))
        }
        write(";")

        if (entry.label == null) {
            write(" ")
        } else {
            // Falls back to a space when sanitize yields null.
            write(sanitize(entry.label) ?: " ")
        }
        write(";")

        if (entry.fat < 0.0) {
            write(" ")
        } else {
            write(DecimalUtils.round(entry.fat, 1).toString())
        }
        write(";")

        if (entry.carbohydrate < 0.0) {
            write(" ")
        } else {
            write(DecimalUtils.round(entry.carbohydrate, 1).toString())
        }
        write(";")

        if (entry.protein < 0.0) {
            write(" ")
        } else {
            write(DecimalUtils.round(entry.protein, 1).toString())
        }
        write(";")

        // The alcohol cell ends the row through writeLine, so no trailing separator follows it.
        if (entry.alcohol < 0.0) {
            writeLine(" ")
        } else {
            writeLine(DecimalUtils.round(entry.alcohol, 1).toString())
        }
    }
}
