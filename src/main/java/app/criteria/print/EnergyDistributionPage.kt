/*
 * Lays out and draws a one-page energy distribution report: a centered date title, an optional
 * label, a chart bitmap, and a small table of fat, carbohydrate, protein and alcohol percentages
 * beside their targets. countPages must run before drawPage, because it rebuilds pages with a
 * single PageContent whose lines each hold typed content plus a height. drawPage then makes two
 * passes over those lines. The first measures text to fix shared column positions, and the second
 * draws each line by its content type while moving a running top offset down by that line's
 * height. Target values come from the energy distribution definition in the app preferences.
 */
package app.criteria.print

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.print.PrintAttributes
import app.dataload.DecimalUtils
import app.print.PageContent
import app.print.PageContentLine
import app.print.PdfPrintAdapter
import export.ExportBitmap
import export.ExportEnergyDistribution
import export.SingleNutritionValues
import java.util.Calendar
import java.util.Date
import kotlin.math.max
import kotlin.math.min
import org.calnenia.android.common.util.DateFormatUtil
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.prefs.EnergyDistributionDefinition

class EnergyDistributionPage(
    context: Context,
    private val appContext: ICcnfAppContext,
    private val fileName: String,
    private val startDate: Date,
    private val endDate: Date?,
    private val distribution: ExportEnergyDistribution,
    private val bitmap: Bitmap
) : PdfPrintAdapter(context) {
    companion object {
        /**
         * Passed as the first argument of every table row built in countPages.
         */
        private const val STATE_ROW_TITLE = 0
    }

    override val title: String
        get() = fileName

    /**
     * Gives the start date alone when endDate is null or the same instant; otherwise it gives the
     * start, formatted with a pattern chosen for the span, then the hyphen string and the end
     * date.
     */
    private fun formatDateLabel(): String {
        val builder = StringBuilder()
        if ((endDate == null) || startDate.equals(endDate)) {
            builder.append(dateFormat.format(startDate, true))
        } else {
            //show date range
            val cal =
                Calendar.getInstance()
            cal.time = startDate
            builder.append(
                DateFormatUtil.formatDate(
                    dateFormat,
                    DateFormatUtil.getDateValueFormatForTimeSpanAndStartDate(
                        startDate,
                        endDate
                    ),
                    DateFormatUtil.getDateFormatOrder(context),
                    cal, false, false
                )
            )
            builder.append(context.getString(R.string.refcriteria_date_hyphen))
            builder.append(dateFormat.format(endDate, false))
        }
        return "" + builder
    }

    override fun countPages(printAttributes: PrintAttributes): Int {
        // Clearing keeps repeated layout passes from adding pages; everything below goes into the
        // one PageContent, and the method always reports one page.
        pages.clear()
        val pageContent = PageContent(this.pageHeight, this.marginTop, this.marginBottom)
        pages.add(pageContent)
        // Supplies the target percentages used by the fat, carbohydrate and protein rows.
        val definition: EnergyDistributionDefinition =
            appContext.preferences.getEnergyDistributionDefinition(context)

        // This running offset is only used to size the bitmap; drawPage recomputes positions from
        // the line heights.
        var spaceFromTop = this.marginTop.toFloat()

        var spaceHeight = this.titleSize + this.sectionGap * 2
        // The pair marks the title line; drawPage does not read its values and formats the label
        // from the constructor dates.
        pageContent.addLine(PageContentLine(Pair(startDate, endDate), spaceHeight))
        spaceFromTop += spaceHeight

        // Only added when a label exists, so without one the bitmap frame and the rows move up by
        // one label height.
        if (distribution.label != null) {
            spaceHeight = this.paragraphSpacing + this.sectionGap
            pageContent.addLine(PageContentLine(distribution.label, spaceHeight))
            spaceFromTop += spaceHeight.toFloat()
        }

        if (bitmap.width > 0 && bitmap.height > 0) {
            //space to the frame + computed nutritionRowHeight for all values
            spaceFromTop += (this.paragraphSpacing + this.sectionGap) * 5
            val frameW: Float = this.pageWidth - this.leftMargin.toFloat() - this.rightMargin.toFloat()
            val frameH: Float = this.pageHeight - this.marginBottom - spaceFromTop
            // Example: a 500x400 frame and a 1000x500 bitmap give min(0.5, 0.8) = 0.5, so the line
            // is 250 high and the bitmap 500 wide.
            val scale =
                min(
                    frameW.toDouble() / bitmap.width,
                    frameH.toDouble() / bitmap.height
                )
            val w = (bitmap.width * scale).toInt()
            val h = (bitmap.height * scale).toInt()
            spaceHeight = h
            // drawPage takes the drawn width from content.width and the height from this line's
            // height.
            pageContent.addLine(PageContentLine(ExportBitmap(null, w, bitmap), spaceHeight))
        }

        spaceHeight = this.paragraphSpacing + this.sectionGap
        // Header row; drawPage draws its three strings at the same columns as the value, divider
        // and target cells of the rows.
        pageContent.addLine(
            PageContentLine(
                Triple(
                    context.getString(R.string.refcriteria_header_current),
                    context.getString(R.string.refcriteria_middle_of),
                    context.getString(R.string.refcriteria_energydistribution_header_target)
                ),
                spaceHeight
            )
        )

        spaceHeight =
            this.paragraphSpacing + this.sectionGap
        // The fat row gets the divider string and target value only when the definition has a fat
        // percentage; otherwise both are null and drawPage skips them.
        pageContent.addLine(
            PageContentLine(
                SingleNutritionValues(
                    STATE_ROW_TITLE,
                    context.getString(R.string.display_text_fat),
                    DecimalUtils.formatClamped(distribution.fat, 1, false) + " %",
                    definition.fatPercentage?.let { context.getString(R.string.refcriteria_middle_of) },
                    definition.fatPercentage?.let { DecimalUtils.format(it.toDouble(), 1, false) + " %" },
                    null,
                    R.color.energy_distribution_fat
                ),
                spaceHeight
            )
        )

        spaceHeight =
            this.paragraphSpacing + this.sectionGap
        pageContent.addLine(
            PageContentLine(
                SingleNutritionValues(
                    STATE_ROW_TITLE,
                    context.getString(R.string.display_text_carb_short),
                    DecimalUtils.formatClamped(distribution.carbohydrate, 1, false) + " %",
                    definition.carbPercentage?.let { context.getString(R.string.refcriteria_middle_of) },
                    definition.carbPercentage?.let { DecimalUtils.format(it.toDouble(), 1, false) + " %" },
                    null,
                    R.color.energy_distribution_carbs
                ),
                spaceHeight
            )
        )

        spaceHeight =
            this.paragraphSpacing + this.sectionGap
        pageContent.addLine(
            PageContentLine(
                SingleNutritionValues(
                    STATE_ROW_TITLE,
                    context.getString(R.string.display_text_protein),
                    DecimalUtils.formatClamped(distribution.protein, 1, false) + " %",
                    definition.proteinPercentage?.let { context.getString(R.string.refcriteria_middle_of) },
                    definition.proteinPercentage?.let { DecimalUtils.format(it.toDouble(), 1, false) + " %" },
                    null,
                    R.color.energy_distribution_protein
                ),
                spaceHeight
            )
        )

        spaceHeight =
            this.paragraphSpacing + this.sectionGap
        // Alcohol has no target in the definition, so this row only shows its name, its current
        // share and its colour swatch.
        pageContent.addLine(
            PageContentLine(
                SingleNutritionValues(
                    STATE_ROW_TITLE,
                    context.getString(R.string.display_text_alcohol),
                    DecimalUtils.formatClamped(distribution.alcohol, 1, false) + " %",
                    null,
                    null,
                    null,
                    R.color.energy_distribution_alcohol
                ),
                spaceHeight
            )
        )

        return 1
    }

    override fun drawPage(page: PdfDocument.Page, index: Int) {
        // Indexes outside the list built by countPages draw nothing.
        if (index < 0 || index >= pages.size) return

        val canvas: Canvas = page.canvas
        val pageContent = pages[index] as PageContent

        val leftX: Float = this.leftMargin.toFloat()
        val rightX: Float = this.rightMargin.toFloat()

        //align columns to match the widest columns
        val paint = Paint()
        paint.color = Color.BLACK
        paint.textAlign = Paint.Align.LEFT
        paint.textSize = this.paragraphSpacing.toFloat()
        // First pass: finds the widest text per column over all lines, measured at the row text
        // size so the positions match what is drawn.
        var value1MaxWidth = 0
        var value2MaxWidth = 0
        var dividerMaxWidth = 0
        var scaleMaxWidth = 0
        for (line in pageContent.lines) {
            val content = line!!.content
            if (content is Triple<*, *, *>) {
                // The header's middle string counts toward the divider column, so the header and
                // the rows share one center.
                val text = content.second as String
                dividerMaxWidth = max(dividerMaxWidth, measureTextWidth(paint, text))
            } else if (content is SingleNutritionValues) {
                // The width of the widest row name, which sets where the value columns start.
                scaleMaxWidth = max(scaleMaxWidth, measureTextWidth(paint, content.text))
                if (content.value1 != null) {
                    value1MaxWidth = max(value1MaxWidth, measureTextWidth(paint, content.value1!!))
                }
                if (content.divider != null) {
                    dividerMaxWidth = max(dividerMaxWidth, measureTextWidth(paint, content.divider!!))
                }
                if (content.value2 != null) {
                    value2MaxWidth = max(value2MaxWidth, measureTextWidth(paint, content.value2!!))
                }
            }
        }
        val dividerColumnWidth: Int = dividerMaxWidth + this.columnSpacing
        // Rows start after the indent and a square of side paragraphSpacing at the left margin,
        // which is where the colour swatch is drawn.
        val initialValueOffset: Int = this.indent + (this.paragraphSpacing + this.leftMargin)
        // initialValue1X is the right edge of the current value column. Example: name width 80,
        // indent 10, paragraphSpacing 12, leftMargin 40, columnSpacing 8 and value width 50 give
        // 80 + 62 + 8 + 50 = 200.
        val initialValue1X: Int =
            scaleMaxWidth + initialValueOffset + this.columnSpacing + value1MaxWidth
        // Continuing the example, a divider width of 20 makes the column 28 wide, so the divider
        // is centered at 214 and the target column begins at 228; a target width of 40 puts its
        // right edge at 268.
        val initialDividerX: Int = initialValue1X + dividerColumnWidth / 2
        val initialValue2X: Int = initialValue1X + dividerColumnWidth
        val value2MaxX: Int = value2MaxWidth + initialValue2X

        //draw content
        var spaceFromTop = this.marginTop.toFloat()
        // Second pass: each branch draws its line from the current offset and falls through to the
        // shared advance at the end of the loop.
        for (line in pageContent.lines) {
            val content = line!!.content
            val height = line.height

            if (content is Pair<*, *>) {
                paint.textSize = this.titleSize.toFloat()
                paint.textAlign = Paint.Align.LEFT
                //center title on page, but not left of the left margin
                val text = formatDateLabel()
                val textWidth: Int = measureTextWidth(paint, text)
                // Centered on the page, but never left of the left margin when the label is wider
                // than the page.
                val textX: Float = max(((this.pageWidth - textWidth) / 2f), leftX)
                canvas.drawText(text, textX, spaceFromTop + this.titleSize, paint)
            } else if (content is Triple<*, *, *>) {
                paint.textSize = this.paragraphSpacing.toFloat()
                // Right-aligned at initialValue1X so the header lines up with the right edge of
                // the current values below it.
                paint.textAlign = Paint.Align.RIGHT
                canvas.drawText(
                    content.first.toString(),
                    initialValue1X.toFloat(),
                    spaceFromTop + this.paragraphSpacing,
                    paint
                )
                paint.textAlign = Paint.Align.CENTER
                canvas.drawText(
                    content.second.toString(),
                    initialDividerX.toFloat(),
                    spaceFromTop + this.paragraphSpacing,
                    paint
                )
                paint.textAlign = Paint.Align.LEFT
                canvas.drawText(
                    content.third.toString(),
                    initialValue2X.toFloat(),
                    spaceFromTop + this.paragraphSpacing,
                    paint
                )
            } else if (content is SingleNutritionValues) {
                paint.textSize = this.paragraphSpacing.toFloat()
                paint.textAlign = Paint.Align.LEFT
                // The swatch is a filled square of side paragraphSpacing, placed sectionGap below
                // the row top, in the row's colour.
                if (content.iconResId != null) {
                    paint.textAlign = Paint.Align.LEFT
                    paint.color = context.resources.getColor(
                        content.iconResId!!,
                        null
                    )
                    canvas.drawRect(
                        this.leftMargin.toFloat(),
                        spaceFromTop + this.sectionGap,
                        (this.paragraphSpacing + this.leftMargin).toFloat(),
                        spaceFromTop + this.paragraphSpacing + this.sectionGap,
                        paint
                    )

                    //add border line
                    paint.color = Color.BLACK
                    // The colour was reset to black above, so the four border lines and all
                    // following text are not drawn in the swatch colour.
                    canvas.drawLine(
                        this.leftMargin.toFloat(),
                        spaceFromTop + this.sectionGap,
                        (this.paragraphSpacing + this.leftMargin).toFloat(),
                        spaceFromTop + this.sectionGap,
                        paint
                    )
                    canvas.drawLine(
                        this.leftMargin.toFloat(),
                        spaceFromTop + this.sectionGap,
                        this.leftMargin.toFloat(),
                        spaceFromTop + this.paragraphSpacing + this.sectionGap,
                        paint
                    )
                    canvas.drawLine(
                        (this.paragraphSpacing + this.leftMargin).toFloat(),
                        spaceFromTop + this.sectionGap,
                        (this.paragraphSpacing + this.leftMargin).toFloat(),
                        spaceFromTop + this.paragraphSpacing + this.sectionGap,
                        paint
                    )
                    canvas.drawLine(
                        this.leftMargin.toFloat(),
                        spaceFromTop + this.paragraphSpacing + this.sectionGap,
                        (this.paragraphSpacing + this.leftMargin).toFloat(),
                        spaceFromTop + this.paragraphSpacing + this.sectionGap,
                        paint
                    )
                }
                // The name is left-aligned at the start of the row area plus the row's own
                // indentation.
                canvas.drawText(
                    content.text,
                    (initialValueOffset + content.indentation).toFloat(),
                    spaceFromTop + this.paragraphSpacing,
                    paint
                )
                if (content.value1 != null) {
                    paint.textAlign = Paint.Align.RIGHT
                    canvas.drawText(
                        content.value1!!,
                        initialValue1X.toFloat(),
                        spaceFromTop + this.paragraphSpacing,
                        paint
                    )
                }
                if (content.divider != null) {
                    paint.textAlign = Paint.Align.CENTER
                    canvas.drawText(
                        content.divider!!,
                        initialDividerX.toFloat(),
                        spaceFromTop + this.paragraphSpacing,
                        paint
                    )
                }
                if (content.value2 != null) {
                    // Targets are right-aligned at value2MaxX, so values of different widths end
                    // at one edge.
                    paint.textAlign = Paint.Align.RIGHT
                    canvas.drawText(
                        content.value2!!,
                        value2MaxX.toFloat(),
                        spaceFromTop + this.paragraphSpacing,
                        paint
                    )
                }
            } else if (content is String) {
                paint.textSize = this.paragraphSpacing.toFloat()
                paint.textAlign = Paint.Align.LEFT
                // A string line is the distribution label, drawn after the meal text from
                // resources.
                canvas.drawText(
                    context.getText(R.string.add_consumption_meal)
                        .toString() + " " + content,
                    (this.leftMargin).toFloat(),
                    spaceFromTop + this.paragraphSpacing,
                    paint
                )
            } else if (content is ExportBitmap) {
                // Centers the bitmap between the margins using the width stored in the line.
                val bitmapX: Int =
                    ((pageWidth - leftX - rightX - content.width) / 2 + leftX).toInt()
                val bitmapY = spaceFromTop.toInt()
                // This branch advances the offset itself and then continues, so the shared advance
                // below does not count the bitmap twice.
                spaceFromTop += height.toFloat()
                val src = null
                val dst = Rect(
                    bitmapX,
                    bitmapY,
                    bitmapX + content.width,
                    spaceFromTop.toInt()
                )
                // Draws the page's own bitmap, whole, scaled into dst.
                canvas.drawBitmap(bitmap, src, dst, paint)
                continue
            } else {
                //unknown content takes no space
                continue
            }
            // Shared advance for the title, header, row and label lines.
            spaceFromTop += height.toFloat()
        }
    }
}
