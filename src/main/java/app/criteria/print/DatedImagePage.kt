/*
 * Renders a one-page PDF with a centered date label, an optional subtitle and a bitmap scaled to
 * fill the rest of the page. countPages only registers one empty PageContent so the printer sees a
 * single page, and drawPage does the whole layout itself. drawPage moves a running top offset down
 * past each block in turn, and the image frame is whatever height is left below the text.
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
import app.print.PageContent
import app.print.PdfPrintAdapter
import java.util.Calendar
import java.util.Date
import kotlin.math.max
import kotlin.math.min
import org.calnenia.android.common.util.DateFormatUtil
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.ICcnfAppContext

class DatedImagePage(
    context: Context,
    private val appContext: ICcnfAppContext,
    private val fileName: String,
    private val startDate: Date,
    private val endDate: Date?,
    private val subtitle: String?,
    private val bitmap: Bitmap
) : PdfPrintAdapter(context) {
    override val title: String
        get() = fileName

    /**
     * Gives the start date alone when there is no end date or both are the same instant; otherwise
     * it gives the start date, formatted with a pattern chosen for the span between the dates,
     * then the hyphen string and the end date.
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
        // Clearing first keeps repeated calls from stacking pages; the result is always one page.
        pages.clear()
        val pageContent = PageContent(this.pageHeight, this.marginTop, this.marginBottom)
        pages.add(pageContent)
        return 1
    }

    override fun drawPage(page: PdfDocument.Page, index: Int) {
        if (index < 0 || index >= pages.size) return

        var spaceFromTop = this.marginTop.toFloat()

        //draw content
        val canvas: Canvas = page.canvas
        val leftX: Float = this.leftMargin.toFloat()
        val rightX: Float = this.rightMargin.toFloat()

        val paint = Paint()
        paint.color = Color.BLACK
        paint.textSize = this.titleSize.toFloat()
        paint.textAlign = Paint.Align.LEFT
        var spaceHeight: Int = this.titleSize + this.sectionGap * 2
        //center title on page, but not left of the left margin
        val text = formatDateLabel()
        val textWidth: Int = measureTextWidth(paint, text)
        // Example: a 200-wide label on a 600-wide page starts at 200; a 700-wide label would start
        // at -50, so it is pinned to the left margin instead.
        val textX: Float = max(((this.pageWidth - textWidth) / 2f), leftX)
        canvas.drawText(text, textX, spaceFromTop + this.titleSize, paint)
        spaceFromTop += spaceHeight.toFloat()

        if (subtitle != null) {
            paint.textSize = this.paragraphSpacing.toFloat()
            paint.textAlign = Paint.Align.LEFT
            spaceHeight = this.paragraphSpacing + this.sectionGap
            canvas.drawText(subtitle, leftX, spaceFromTop + this.paragraphSpacing, paint)
            spaceFromTop += spaceHeight.toFloat()
        }

        if (bitmap.width > 0 && bitmap.height > 0) {
            val frameW: Float = this.pageWidth - leftX - rightX
            val frameH: Float = this.pageHeight - this.marginBottom - spaceFromTop
            // The smaller ratio keeps the aspect ratio and fits both sides: a 1000x500 bitmap in a
            // 500x400 frame gives min(0.5, 0.8) = 0.5, so it is drawn at 500x250.
            val scale =
                min(
                    frameW.toDouble() / bitmap.width,
                    frameH.toDouble() / bitmap.height
                )
            val w = (bitmap.width * scale).toInt()
            val h = (bitmap.height * scale).toInt()
            val bitmapX: Int = ((leftX + (frameW - w) / 2).toInt())
            val bitmapY = spaceFromTop.toInt()
            spaceFromTop += h.toFloat()
            // A null source rectangle draws the whole bitmap, stretched into dst, whose bottom is
            // bitmapY + h.
            val src = null
            val dst = Rect(bitmapX, bitmapY, bitmapX + w, spaceFromTop.toInt())
            canvas.drawBitmap(bitmap, src, dst, paint)
        }
    }
}
