/*
 * Writes a body-weight diary as a semicolon-separated CSV file to the given Uri. beginExport
 * writes one header line that starts with "#". writeRecord casts each record to BodyWeight and
 * writes it as one line whose fifteen columns follow the header's order. Negative measurements
 * become a single space, so their column stays empty. BMI is computed from each entry's weight and
 * a height read from preferences when the exporter is built.
 */
package export

import android.content.Context
import android.database.Cursor
import android.net.Uri
import soldanix.BodyMetrics
import csv.AbstractCsvExporter
import org.calnenia.android.common.database.IIdProvider
import org.calnenia.android.common.util.ShortDateWithDayOfWeekFormat
import org.calnenia.ccnf.common.io.data.BodyWeight
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences
import app.dataload.DecimalUtils

class WeightDiaryExporter(
    context: Context, private val prefs: CcnfPreferences,
    fileUri: Uri
) : AbstractCsvExporter(context, null, fileUri) {

    private val dateFormat: ShortDateWithDayOfWeekFormat = ShortDateWithDayOfWeekFormat(context)
    /**
     * This is read once at construction, and every row's BMI uses the same value.
     */
    private val heightCm: Double = prefs.getHeightCm(context)

    protected override fun getExportName(): String = "WeightDiary"

    /**
     * Writes nothing, because the column header line comes from beginExport.
     */
    override fun writeHeader() {
    }

    /**
     * Column names must keep the same order as the fields in writeBodyWeight. The "#" and " date"
     * together form the first column name.
     */
    protected override fun beginExport() {
        write("#")
        write(" date")
        write(";")
        write("weight (kg)")
        write(";")
        write("body fat (%)")
        write(";")
        write("BMI")
        write(";")
        write("muscles (%)")
        write(";")
        write("water (%)")
        write(";")
        write("hip (cm)")
        write(";")
        write("waist (cm)")
        write(";")
        write("chest (cm)")
        write(";")
        write("underbust (cm)")
        write(";")
        write("upper arm (cm)")
        write(";")
        write("thigh (cm)")
        write(";")
        write("knee (cm)")
        write(";")
        write("calf (cm)")
        write(";")
        writeLine("comment")
    }

    /**
     * A provider that is not a BodyWeight makes this cast throw ClassCastException.
     */
    override fun writeRecord(provider: IIdProvider) {
        writeBodyWeight(provider as BodyWeight)
    }

    /**
     * Returns null for every cursor, so no entry is built from a cursor here.
     */
    protected override fun createProvider(cursor: Cursor): BodyWeight? {
        return null
    }

    /**
     * Each numeric column is rounded to one decimal with DecimalUtils.round. A value below zero,
     * for example -1 for a hip that was not measured, is written as " ", so the line still has all
     * fifteen fields.
     */
    protected fun writeBodyWeight(entry: BodyWeight) {
        write(dateFormat.format(entry.date.toDate(), false))
        write(";")
        if (entry.weightKg < 0) {
            write(" ")
        } else {
            write(DecimalUtils.round(entry.weightKg, 1).toString())
        }
        write(";")
        if (entry.bodyFatPercentage < 0) {
            write(" ")
        } else {
            write(DecimalUtils.round(entry.bodyFatPercentage, 1).toString())
        }
        write(";")
        // The weight is passed even when it is negative. Only a negative result from computeBmi
        // leaves the BMI column blank.
        val bmi: Double = BodyMetrics.computeBmi(entry.weightKg, heightCm)
        if (bmi < 0) {
            write(" ")
        } else {
            write(DecimalUtils.round(bmi, 1).toString())
        }
        write(";")
        if (entry.musclePercentage < 0) {
            write(" ")
        } else {
            write(DecimalUtils.round(entry.musclePercentage, 1).toString())
        }
        write(";")
        if (entry.waterPercentage < 0) {
            write(" ")
        } else {
            write(DecimalUtils.round(entry.waterPercentage, 1).toString())
        }
        write(";")
        if (entry.hipCm < 0) {
            write(" ")
        } else {
            write(DecimalUtils.round(entry.hipCm, 1).toString())
        }
        write(";")
        if (entry.waistCm < 0) {
            write(" ")
        } else {
            write(DecimalUtils.round(entry.waistCm, 1).toString())
        }
        write(";")
        if (entry.chestCm < 0) {
            write(" ")
        } else {
            write(DecimalUtils.round(entry.chestCm, 1).toString())
        }
        write(";")
        if (entry.underbustCm < 0) {
            write(" ")
        } else {
            write(DecimalUtils.round(entry.underbustCm, 1).toString())
        }
        write(";")
        if (entry.upperArmCm < 0) {
            write(" ")
        } else {
            write(DecimalUtils.round(entry.upperArmCm, 1).toString())
        }
        write(";")
        if (entry.thighCm < 0) {
            write(" ")
        } else {
            write(DecimalUtils.round(entry.thighCm, 1).toString())
        }
        write(";")
        if (entry.kneeCm < 0) {
            write(" ")
        } else {
            write(DecimalUtils.round(entry.kneeCm, 1).toString())
        }
        write(";")
        if (entry.calfCm < 0) {
            write(" ")
        } else {
            write(DecimalUtils.round(entry.calfCm, 1).toString())
        }
        write(";")
        // Both a null comment and a null result from sanitize end the line with " ", so the last
        // column is never left out.
        if (entry.getComment() == null) {
            writeLine(" ")
        } else {
            writeLine(sanitize(entry.getComment()) ?: " ")
        }
    }

}
