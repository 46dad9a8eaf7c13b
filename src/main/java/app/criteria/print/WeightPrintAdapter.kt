/*
 * Lays out a list of body weight entries as a paginated, column-aligned table for PDF printing.
 * countPages walks the entries twice: first it measures every printable value to size the columns
 * and decide which optional columns appear, then it builds PageContent pages with a header row,
 * breaking overlong comments onto their own line. drawPage renders one stored page, drawing list
 * lines cell by cell at the x positions kept in columns and string lines as indented text. columns
 * and pages are filled by countPages and only read by drawPage, so countPages must run first;
 * drawPage draws nothing for an index outside pages.
 */
package app.criteria.print

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.print.PrintAttributes
import app.print.PageContent
import app.print.PageContentLine
import app.print.PdfPrintAdapter
import soldanix.BodyMetrics
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.data.BodyWeight
import org.calnenia.ccnf.common.io.data.LengthUnit
import org.calnenia.ccnf.common.io.data.WeightUnit
import org.calnenia.ccnf.common.io.prefs.UnitSystem
import app.dataload.DecimalUtils
import app.dataload.UnitConverter

class WeightPrintAdapter(context: Context,
                               private val appContext: ICcnfAppContext,
                               private val fileName: String, private val weights: List<BodyWeight>) : PdfPrintAdapter(context) {

    /**
     * Placement of one table column; with Paint.Align.RIGHT the text ends at xPos, with LEFT it
     * starts there.
     */
    data class ColumnConfig(
    val isVisible: Boolean,
    val xPos: Float,
    val align: Paint.Align
    )

/**
 * Rebuilt by each countPages call in the same order as the 15 cells of a row (date, weight, BMI,
 * three percentages, eight body lengths, comment), because drawPage pairs column i with cell i.
 */
private val columns = mutableListOf<ColumnConfig>()

/**
 * Builds the 15 header labels in the same order as a data row; each colon becomes a space and is
 * trimmed away, so a label such as "Date:" prints as "Date". It is also passed as a callback to
 * createNewPageIfRequired.
 */
private fun addHeaderRow(pageContent: PageContent) {
    val header = Array(15) { "" }
    header[0] = context.getString(R.string.weight_tab1_date_label).replace(':', ' ').trim()
    header[1] = context.getString(R.string.weight_tab1_weight_label).replace(':', ' ').trim()
    header[2] = context.getString(R.string.main_weight_bmi)
    header[3] = context.getString(R.string.weight_tab1_bodyfat_label).replace(':', ' ').trim()
    header[4] = context.getString(R.string.weight_tab1_muscle_label).replace(':', ' ').trim()
    header[5] = context.getString(R.string.weight_tab1_water_label).replace(':', ' ').trim()
    header[6] = context.getString(R.string.weight_tab1_hip_label).replace(':', ' ').trim()
    header[7] = context.getString(R.string.weight_tab1_waist_label).replace(':', ' ').trim()
    header[8] = context.getString(R.string.weight_tab1_chest_label).replace(':', ' ').trim()
    header[9] = context.getString(R.string.weight_tab1_underbust_label).replace(':', ' ').trim()
    header[10] = context.getString(R.string.weight_tab1_upperarm_label).replace(':', ' ').trim()
    header[11] = context.getString(R.string.weight_tab1_thigh_label).replace(':', ' ').trim()
    header[12] = context.getString(R.string.weight_tab1_knee_label).replace(':', ' ').trim()
    header[13] = context.getString(R.string.weight_tab1_calf_label).replace(':', ' ').trim()
    header[14] = context.getString(R.string.add_training_text_note).replace(':', ' ').trim()
    val headerRow = header.toList()
    /**
     * Same height as a data row, so page-break arithmetic treats header and data alike.
     */
    pageContent.addLine(PageContentLine(headerRow, paragraphSpacing + sectionGap))
}

/**
 * Returns an empty string for zero or negative lengths, which prints as a blank cell. Metric
 * values print with one decimal in cm. Imperial values are rounded to a tenth of an inch, then
 * split into whole feet and leftover inches: for example, an exact 39.37 inches gives (393.7 +
 * 0.5).toInt() = 394, i.e. 39.4 inches, which prints as 3 feet and 3.4 inches.
 */
private fun formatLength(length: Double, unitSystem: UnitSystem): String {
    if (length <= 0.0) return ""
    return if (UnitSystem.METRIC == unitSystem) {
        "${DecimalUtils.format(length, 1, false)} cm"
    } else {
        val exactInches = UnitConverter.convertLength(length, LengthUnit.CENTIMETER, LengthUnit.INCH)
        // Adding 0.5 before truncating rounds half up, which is valid here because the early
        // return keeps the value positive.
        val inches = ((exactInches * 10.0) + 0.5).toInt() / 10.0
        val feet = UnitConverter.convertLength(inches, LengthUnit.INCH, LengthUnit.FEET)
        val remainingInches = UnitConverter.convertLength(feet - feet.toInt(), LengthUnit.FEET, LengthUnit.INCH)
        "${feet.toInt()}' ${DecimalUtils.format(remainingInches, 1, false)}\""
    }
}

// horizontal indent of comments that are drawn on a line of their own
private fun getTextIndent(): Int {
    return 16
}

/**
 * The document title is the file name passed in by the caller.
 */
override val title: String
    get() = fileName

/**
 * Clears columns and pages first, so calling this again replaces the earlier layout instead of
 * adding to it.
 */
override fun countPages(printAttributes: PrintAttributes): Int {
    val textPaint = Paint()
    textPaint.color = Color.BLACK
    textPaint.textAlign = Paint.Align.LEFT
    // The paint matches the one in drawPage, so the measured widths are the widths that are
    // actually drawn.
    textPaint.textSize = paragraphSpacing.toFloat()
    columns.clear()
    pages.clear()

    val heightCm = appContext.preferences.getHeightCm(context)
    val unitSystem = appContext.preferences.getUnitSystem(context)
    // The unit system selects both the weight unit and, through formatLength, metric or
    // feet-and-inches lengths.
    val weightUnit = if (UnitSystem.METRIC == unitSystem) WeightUnit.KILOGRAM else WeightUnit.POUND

    // find out text width of labels and visibility of intermediate columns
    var dateMaxWidth = measureTextWidth(textPaint, context.getString(R.string.weight_tab1_date_label).replace(':', ' ').trim())
    var weightMaxWidth = measureTextWidth(textPaint, context.getString(R.string.weight_tab1_weight_label).replace(':', ' ').trim())
    // The BMI label is measured with two extra characters in front, so this column's minimum width
    // is a little wider than its label.
    var bmiMaxWidth = measureTextWidth(textPaint, "AB" + context.getString(R.string.main_weight_bmi))
    var bodyFatMaxWidth = measureTextWidth(textPaint, context.getString(R.string.weight_tab1_bodyfat_label).replace(':', ' ').trim())
    var muscleMaxWidth = measureTextWidth(textPaint, context.getString(R.string.weight_tab1_muscle_label).replace(':', ' ').trim())
    var waterMaxWidth = measureTextWidth(textPaint, context.getString(R.string.weight_tab1_water_label).replace(':', ' ').trim())
    var hipMaxWidth = measureTextWidth(textPaint, context.getString(R.string.weight_tab1_hip_label).replace(':', ' ').trim())
    var waistMaxWidth = measureTextWidth(textPaint, context.getString(R.string.weight_tab1_waist_label).replace(':', ' ').trim())
    var chestMaxWidth = measureTextWidth(textPaint, context.getString(R.string.weight_tab1_chest_label).replace(':', ' ').trim())
    var underbustMaxWidth = measureTextWidth(textPaint, context.getString(R.string.weight_tab1_underbust_label).replace(':', ' ').trim())
    var upperarmMaxWidth = measureTextWidth(textPaint, context.getString(R.string.weight_tab1_upperarm_label).replace(':', ' ').trim())
    var thighMaxWidth = measureTextWidth(textPaint, context.getString(R.string.weight_tab1_thigh_label).replace(':', ' ').trim())
    var kneeMaxWidth = measureTextWidth(textPaint, context.getString(R.string.weight_tab1_knee_label).replace(':', ' ').trim())
    var calfMaxWidth = measureTextWidth(textPaint, context.getString(R.string.weight_tab1_calf_label).replace(':', ' ').trim())
    // Optional columns start hidden and become visible only when at least one printed entry has a
    // positive value. Date, weight and BMI are always shown.
    var bodyFatVisible = false
    var muscleVisible = false
    var waterVisible = false
    var hipVisible = false
    var waistVisible = false
    var chestVisible = false
    var underbustVisible = false
    var upperarmVisible = false
    var thighVisible = false
    var kneeVisible = false
    var calfVisible = false
    var commentVisible = false
    for (weight in weights) {
        // Entries without a positive weight are skipped here and in the layout pass, so both
        // passes cover the same rows.
        if (weight.weightKg <= 0) continue
        var width: Int
        val date = dateFormat.format(weight.date.toDate(), false)
        width = measureTextWidth(textPaint, date)
        if (width > dateMaxWidth) dateMaxWidth = width
        // This string must be built exactly as in the layout pass, or the measured widths would
        // not fit the printed text.
        val weightValue = DecimalUtils.format(UnitConverter.convertWeight(weight.weightKg, WeightUnit.KILOGRAM, weightUnit), 1, false) + " " + weightUnit
        width = measureTextWidth(textPaint, weightValue)
        if (width > weightMaxWidth) weightMaxWidth = width
        val bmi = DecimalUtils.format(BodyMetrics.computeBmi(weight.weightKg, heightCm), 1, false)
        width = measureTextWidth(textPaint, bmi)
        if (width > bmiMaxWidth) bmiMaxWidth = width
        if (weight.bodyFatPercentage > 0) {
            bodyFatVisible = true
            width = measureTextWidth(textPaint, DecimalUtils.format(weight.bodyFatPercentage, 1, false) + " %")
            if (width > bodyFatMaxWidth) bodyFatMaxWidth = width
        }
        if (weight.musclePercentage > 0) {
            muscleVisible = true
            width = measureTextWidth(textPaint, DecimalUtils.format(weight.musclePercentage, 1, false) + " %")
            if (width > muscleMaxWidth) muscleMaxWidth = width
        }
        if (weight.waterPercentage > 0) {
            waterVisible = true
            width = measureTextWidth(textPaint, DecimalUtils.format(weight.waterPercentage, 1, false) + " %")
            if (width > waterMaxWidth) waterMaxWidth = width
        }
        if (weight.hipCm > 0) {
            hipVisible = true
            width = measureTextWidth(textPaint, formatLength(weight.hipCm, unitSystem))
            if (width > hipMaxWidth) hipMaxWidth = width
        }
        if (weight.waistCm > 0) {
            waistVisible = true
            width = measureTextWidth(textPaint, formatLength(weight.waistCm, unitSystem))
            if (width > waistMaxWidth) waistMaxWidth = width
        }
        if (weight.chestCm > 0) {
            chestVisible = true
            width = measureTextWidth(textPaint, formatLength(weight.chestCm, unitSystem))
            if (width > chestMaxWidth) chestMaxWidth = width
        }
        if (weight.underbustCm > 0) {
            underbustVisible = true
            width = measureTextWidth(textPaint, formatLength(weight.underbustCm, unitSystem))
            if (width > underbustMaxWidth) underbustMaxWidth = width
        }
        if (weight.upperArmCm > 0) {
            upperarmVisible = true
            width = measureTextWidth(textPaint, formatLength(weight.upperArmCm, unitSystem))
            if (width > upperarmMaxWidth) upperarmMaxWidth = width
        }
        if (weight.thighCm > 0) {
            thighVisible = true
            width = measureTextWidth(textPaint, formatLength(weight.thighCm, unitSystem))
            if (width > thighMaxWidth) thighMaxWidth = width
        }
        if (weight.kneeCm > 0) {
            kneeVisible = true
            width = measureTextWidth(textPaint, formatLength(weight.kneeCm, unitSystem))
            if (width > kneeMaxWidth) kneeMaxWidth = width
        }
        if (weight.calfCm > 0) {
            calfVisible = true
            width = measureTextWidth(textPaint, formatLength(weight.calfCm, unitSystem))
            if (width > calfMaxWidth) calfMaxWidth = width
        }
        // Only the presence of a comment is recorded here; its width is checked later against the
        // space left on the row.
        if (!weight.comment.isNullOrBlank()) {
            commentVisible = true
        }
    }

    // define columns, their visibility and positions
    val indent = listIndent
    // Date is left-aligned at leftMargin. Every later column is right-aligned at the previous
    // right edge plus an indent plus its own width. Example: leftMargin 40, date width 60, indent
    // 10, weight width 50 puts the weight edge at 160; a BMI width of 30 puts the BMI edge at 200.
    var xPos: Int 
    xPos = leftMargin
    columns.add(ColumnConfig(true, xPos.toFloat(), Paint.Align.LEFT))
    xPos += dateMaxWidth + indent + weightMaxWidth
    columns.add(ColumnConfig(true, xPos.toFloat(), Paint.Align.RIGHT))
    xPos += bmiMaxWidth + indent
    columns.add(ColumnConfig(true, xPos.toFloat(), Paint.Align.RIGHT))
    // A hidden column does not move xPos, so it takes no space and shares the previous position.
    // drawPage skips it.
    if (bodyFatVisible) xPos += bodyFatMaxWidth + indent
    columns.add(ColumnConfig(bodyFatVisible, xPos.toFloat(), Paint.Align.RIGHT))
    if (muscleVisible) xPos += muscleMaxWidth + indent
    columns.add(ColumnConfig(muscleVisible, xPos.toFloat(), Paint.Align.RIGHT))
    if (waterVisible) xPos += waterMaxWidth + indent
    columns.add(ColumnConfig(waterVisible, xPos.toFloat(), Paint.Align.RIGHT))
    if (hipVisible) xPos += hipMaxWidth + indent
    columns.add(ColumnConfig(hipVisible, xPos.toFloat(), Paint.Align.RIGHT))
    if (waistVisible) xPos += waistMaxWidth + indent
    columns.add(ColumnConfig(waistVisible, xPos.toFloat(), Paint.Align.RIGHT))
    if (chestVisible) xPos += chestMaxWidth + indent
    columns.add(ColumnConfig(chestVisible, xPos.toFloat(), Paint.Align.RIGHT))
    if (underbustVisible) xPos += underbustMaxWidth + indent
    columns.add(ColumnConfig(underbustVisible, xPos.toFloat(), Paint.Align.RIGHT))
    if (upperarmVisible) xPos += upperarmMaxWidth + indent
    columns.add(ColumnConfig(upperarmVisible, xPos.toFloat(), Paint.Align.RIGHT))
    if (thighVisible) xPos += thighMaxWidth + indent
    columns.add(ColumnConfig(thighVisible, xPos.toFloat(), Paint.Align.RIGHT))
    if (kneeVisible) xPos += kneeMaxWidth + indent
    columns.add(ColumnConfig(kneeVisible, xPos.toFloat(), Paint.Align.RIGHT))
    if (calfVisible) xPos += calfMaxWidth + indent
    columns.add(ColumnConfig(calfVisible, xPos.toFloat(), Paint.Align.RIGHT))
    // The comment column starts one indent after the last visible right edge, so after this line
    // xPos is where comments begin.
    if (commentVisible) xPos += indent
    columns.add(ColumnConfig(commentVisible, xPos.toFloat(), Paint.Align.LEFT))

    // count the pages by generating them
    var currentPage = PageContent(pageHeight, marginTop, marginBottom)
    addHeaderRow(currentPage)
    // The room left for an inline comment. On a crowded table this can be zero or negative, and
    // then every non-empty comment moves to its own line.
    val maxCommentWidth = pageWidth - rightMargin - xPos
    for (weight in weights) {
        if (weight.weightKg <= 0) continue
        val date = dateFormat.format(weight.date.toDate(), false)
        val weightValue = DecimalUtils.format(UnitConverter.convertWeight(weight.weightKg, WeightUnit.KILOGRAM, weightUnit), 1, false) + " " + weightUnit
        val bmi = DecimalUtils.format(BodyMetrics.computeBmi(weight.weightKg, heightCm), 1, false)
        val bodyFat = if (weight.bodyFatPercentage > 0) DecimalUtils.format(weight.bodyFatPercentage, 1, false) + " %" else ""
        val muscle = if (weight.musclePercentage > 0) DecimalUtils.format(weight.musclePercentage, 1, false) + " %" else ""
        val water = if (weight.waterPercentage > 0) DecimalUtils.format(weight.waterPercentage, 1, false) + " %" else ""
        val hip = formatLength(weight.hipCm, unitSystem)
        val waist = formatLength(weight.waistCm, unitSystem)
        val chest = formatLength(weight.chestCm, unitSystem)
        val underbust = formatLength(weight.underbustCm, unitSystem)
        val upperarm = formatLength(weight.upperArmCm, unitSystem)
        val thigh = formatLength(weight.thighCm, unitSystem)
        val knee = formatLength(weight.kneeCm, unitSystem)
        val calf = formatLength(weight.calfCm, unitSystem)
        // Null or blank comments become "", so a missing comment and an empty one print the same.
        val comment = weight.comment.let { if (it.isNullOrBlank()) "" else it }
        var commentLineBreak = false
        if (comment.isNotEmpty()) {
            if (measureTextWidth(textPaint, comment) > maxCommentWidth) {
                commentLineBreak = true
            }
        }

        // add new page if required
        val lineHeight = paragraphSpacing + sectionGap
        // The page to keep writing to comes back from this call; addHeaderRow is passed so that a
        // page it starts can begin with a header.
        currentPage = createNewPageIfRequired(currentPage, lineHeight, ::addHeaderRow)

        // add line
        val line = listOf(date, weightValue, bmi, bodyFat, muscle, water, hip, waist, chest, underbust, upperarm, thigh, knee, calf, if (commentLineBreak) "" else comment)
        currentPage.addLine(PageContentLine(line, lineHeight))

        // add extra line for comment if needed
        if (commentLineBreak) {
            // The extra comment line is checked separately because it may not fit on a page that
            // the row did fit on.
            currentPage = createNewPageIfRequired(currentPage, lineHeight, ::addHeaderRow)
            // A plain string line is drawn by drawPage as indented text from the left margin, not
            // in the comment column.
            currentPage.addLine(PageContentLine(comment, lineHeight))
        }
    }

    // do not forget to keep the last page which we just filled
    if (!currentPage.isEmpty()) {
        pages.add(currentPage)
    }
    // The page count is the number of pages collected by this layout pass.
    return pages.size
}

/**
 * Renders one page from the pages and columns left by the latest countPages call.
 */
override fun drawPage(page: PdfDocument.Page, pageIndex: Int) {
    // An out-of-range index leaves the page blank instead of throwing.
    if (pageIndex < 0 || pageIndex >= pages.size) {
        return
    }

    val canvas = page.canvas
    val content = pages[pageIndex]
    val x = leftMargin.toFloat()
    // y is the top of the current line. Text is drawn at y + paragraphSpacing, so the baseline
    // sits one text size below the top, and y then advances by the line's height.
    var y = marginTop.toFloat()

    // use the text paint to draw the strings
    val textPaint = Paint()
    textPaint.color = Color.BLACK
    textPaint.textAlign = Paint.Align.LEFT
    textPaint.textSize = paragraphSpacing.toFloat()
    for (line in content.lines) {
        val element = line.content
        val h = line.height
        // A String line is a comment moved to its own line; a List line is a header or data row of
        // cells.
        if (element is String) {
            // draw text paragraph
            textPaint.textAlign = Paint.Align.LEFT
            canvas.drawText(element, x + getTextIndent(), y + paragraphSpacing, textPaint)
        } else if (element is List<*>) {
            // draw table row, column by column
            var i = 0
            for (col in columns) {
                // Hidden columns are skipped, but i still advances, so each cell stays paired with
                // its own column. A row with fewer cells than columns simply stops drawing early.
                if (col.isVisible && i < element.size) {
                    textPaint.textAlign = col.align
                    canvas.drawText(element[i].toString(), col.xPos, y + paragraphSpacing, textPaint)
                }
                i++
            }
        }
        y += h
    }
}
}
