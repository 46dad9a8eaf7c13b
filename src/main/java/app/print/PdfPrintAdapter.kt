/*
 * Base print adapter that lays content out into fixed-height pages and renders them to a PDF
 * through Android's print framework. Subclasses supply the title, the page count and the drawing
 * of each page. Helpers here split and measure text, open a new page when content no longer fits,
 * and merge underfilled pages. onLayout records the page size from the chosen media, creates the
 * PDF document and counts pages on a background thread, storing the count in shared state. onWrite
 * then uses that document and count: it draws the requested pages on another thread, writes the
 * PDF to the destination and discards the document.
 */
package app.print

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfDocument.Page
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.pdf.PrintedPdfDocument
import java.io.FileOutputStream
import java.io.IOException
import org.calnenia.android.common.util.ShortDateWithDayOfWeekFormat

/**
 * PDF print adapter.
 */
abstract class PdfPrintAdapter(val context: Context) : PrintDocumentAdapter() {

    /**
     * Page height in PDF units (1/72 inch).
     */
    var pageHeight = 0
        private set

    /**
     * Page width in PDF units (1/72 inch).
     */
    var pageWidth = 0
        private set

    /**
     * Style settings.
     */
    val lineGap: Int get() = 8
    val strokeWidth: Int get() = 1
    val bodyFontSize: Int get() = 12
    val captionGap: Int get() = 8
    val paragraphSpacing: Int get() = 10
    abstract val title: String
    val titleSize: Int get() = 16
    val indent: Int get() = 4
    val listIndent: Int get() = 6
    val sectionGap: Int get() = 2
    val columnSpacing: Int get() = 10

    /**
     * Page margins and collected pages.
     */
    val marginBottom: Int get() = 72
    /**
     * Evaluates to 54 units, three quarters of an inch.
     */
    val leftMargin: Int get() = (72 * 0.75f).toInt()
    val rightMargin: Int get() = (72 * 0.75f).toInt()
    val marginTop: Int get() = 72
    /**
     * Filled pages are collected by createNewPageIfRequired and compacted by mergePages; nothing
     * in this class clears the list.
     */
    val pages: MutableList<PageContent> = mutableListOf()

    /**
     * Formatter
     */
    val dateFormat = ShortDateWithDayOfWeekFormat(context)
    /**
     * Set by the layout thread and read by the write thread to bound the page loop.
     */
    private var pageCount = 0
    /**
     * Created in onLayout and set back to null once onWrite finishes, fails or is cancelled, so
     * each write needs a preceding layout.
     */
    private var document: PdfDocument? = null

    /**
     * Abstract functions
     */
    abstract fun countPages(attributes: PrintAttributes): Int

    /**
     * Check if we need to create some space for a new page and add it to the list of pages.
     */
    fun createNewPageIfRequired(
        page: PageContent,
        requiredHeight: Int,
        pageListener: ((PageContent) -> Unit)? = null
    ): PageContent {
        // Keeps the current page while its remaining height can hold the required height. E.g.
        // remaining 20 and required 24 gives -4, so the full page is stored and a fresh one is
        // returned. A page that always fits is not added to pages by this method.
        if (page.remainingHeight - requiredHeight < 0) {
            pages.add(page)
            val newPage = PageContent(
                pageHeight = pageHeight,
                marginTop = marginTop,
                marginBottom = marginBottom,
            )
            // Lets the caller place content such as headers on the fresh page before it is
            // returned; that content's height counts against the new page.
            pageListener?.invoke(newPage)
            return newPage
        }
        return page
    }

    /**
     * Tries to merge pages to reduce the amount of blank space on each.
     */
    fun mergePages() {
        if (pages.isNotEmpty()) {
            // Usable height per page; maxPageHeight minus a page's remainingHeight is the height
            // its lines use.
            val maxPageHeight = pageHeight - marginTop - marginBottom
            var i = 0
            while (i < pages.size - 1) {
                val firstPage = pages[i]
                val secondPage = pages[i + 1]
                // Merges when the first page's free space holds the second page's content plus a
                // gap line. E.g. with 648 usable, first remaining 300 and second remaining 400,
                // the second page uses 248; 248 + 8 = 256 fits, leaving 44.
                if (firstPage.remainingHeight >=
                    maxPageHeight - secondPage.remainingHeight + lineGap
                ) {
                    // The spacer line carries a placeholder object and only contributes lineGap to
                    // the height.
                    firstPage.addLine(
                        PageContentLine(
                            Any(), lineGap
                        )
                    )
                    firstPage.addLines(secondPage.lines)
                    // The index is not advanced after a merge, so the same page is tried against
                    // the following one until it no longer fits.
                    pages.removeAt(i + 1)
                } else {
                    i++
                }
            }
        }
    }

    fun measureTextWidth(paint: Paint, text: String): Int {
        // Width of the rectangle enclosing the drawn glyphs, as reported by getTextBounds.
        val bounds = Rect()
        paint.getTextBounds(text, 0, text.length, bounds)
        return bounds.width()
    }

    fun wrapText(paint: Paint, text: String, maxWidth: Int): List<String> {
        // Splits on single spaces only, so consecutive spaces yield empty words, which are kept.
        val words = text.split(" ")
        if (words.isEmpty()) {
            return emptyList()
        }
        val lines = mutableListOf<String>()
        val lineBuilder = StringBuilder()
        var i = 0
        while (i < words.size) {
            // Each line starts with the next word even if that word alone is wider than maxWidth,
            // so the loop always advances.
            lineBuilder.append(words[i])
            var ii = i + 1
            while (ii < words.size) {
                // Greedy fill: words are appended while the trial line with one more word still
                // measures within maxWidth. E.g. if "a b" fits and "a b c" does not, "c" begins
                // the next line.
                if (measureTextWidth(paint, lineBuilder.toString() + " " + words[ii]) <= maxWidth) {
                    lineBuilder.append(" ").append(words[ii])
                } else {
                    break
                }
                ii++
            }
            lines.add(lineBuilder.toString())
            lineBuilder.setLength(0)
            // Resumes at the first word that did not fit.
            i = ii
        }
        return lines
    }


    fun splitLines(text: String?): List<String>? {
        // Null, empty or whitespace-only text yields null rather than an empty list.
        if (text.isNullOrBlank()) {
            return null
        }
        // Only outer whitespace is trimmed; blank lines inside the text stay as empty strings.
        return text.trim().split('\n')
    }

    fun truncateToWidth(
        paint: Paint,
        text: String,
        maxWidth: Int,
    ): String {
        var newText = text
        val bounds = Rect()
        paint.getTextBounds(newText, 0, newText.length, bounds)
        // Drops one trailing character per step and measures again, stopping when the text fits or
        // is empty. An empty string is returned when even the first character is too wide.
        while (bounds.width() > maxWidth && newText.isNotEmpty()) {
            newText = newText.substring(0, newText.length - 1)
            paint.getTextBounds(newText, 0, newText.length, bounds)
        }
        return newText
    }

    /**
     * PrintDocumentAdapter overrides
     */
    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes,
        cancellationSignal: CancellationSignal,
        callback: LayoutResultCallback,
        extras: Bundle?
    ) {
        // Without a media size no page dimensions can be computed, so layout is cancelled.
        val mediaSize: PrintAttributes.MediaSize = newAttributes.mediaSize ?: run {
            callback.onLayoutCancelled()
            return
        }

        // Any document from an earlier layout is closed before one is created for the new
        // attributes.
        document?.close()
        document = PrintedPdfDocument(context, newAttributes)

        // save pages height width
        // pdf pages unit is 1/72" so we get the page height and width in these units
        pageHeight = mediaSize.heightMils * 72 / 1000
        // Mils are thousandths of an inch; e.g. letter paper at 8500 by 11000 mils gives 612 by
        // 792 units, with integer division truncating any fraction.
        pageWidth = mediaSize.widthMils * 72 / 1000
        if (cancellationSignal.isCanceled) {
            callback.onLayoutCancelled()
            return
        }

        // Count the pages on a separate thread
        val thread =
            Thread(
                {
                    // countPages runs on this worker thread, after the page size fields have been
                    // set above.
                    val pagesNum: Int = countPages(newAttributes)

                    // save page number for onWrite(...)
                    pageCount = pagesNum

                    // Check if rendering has been canceled
                    if (cancellationSignal.isCanceled) {
                        // Layout callbacks are invoked from this worker thread, not from the
                        // thread that called onLayout.
                        callback.onLayoutCancelled()
                        return@Thread
                    }

                    // Documents without pages cannot be printed
                    if (pagesNum > 0) {
                        // The true passed to onLayoutFinished reports the layout as changed on
                        // every successful pass.
                        val info =
                            PrintDocumentInfo.Builder(title)
                                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                                .setPageCount(pagesNum)
                                .build()

                        // Rendering done
                        callback.onLayoutFinished(info, true)
                    } else callback.onLayoutFailed("Page count calculation failed.")
                },
                "Print onLayout Thread",
            )

        thread.start() // run above code
    }

    override fun onWrite(
        pageRanges: Array<PageRange>,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal,
        callback: WriteResultCallback
    ) {
        // Fails when no layout has created a document or a previous write has already discarded
        // it.
        val doc = document ?: run {
            callback.onWriteFailed("No document available.")
            return
        }

        if (cancellationSignal.isCanceled) {
            callback.onWriteCancelled()
            document = null
            return
        }

        val thread =
            Thread(
                {
                    // Iterates over all counted pages but starts PDF pages only for indices within
                    // a requested range; each PDF page keeps its original index as its page
                    // number.
                    for (i in 0 until pageCount) {
                        if (pageInRange(pageRanges, i)) {
                            val pageInfo: PdfDocument.PageInfo =
                                PdfDocument.PageInfo.Builder(pageWidth, pageHeight, i).create()
                            val page: Page? = doc.startPage(pageInfo)

                            // check for cancellation
                            if (cancellationSignal.isCanceled) {
                                // Cancellation is checked after each page is started; the document
                                // is then closed and dropped, ignoring errors from closing.
                                callback.onWriteCancelled()
                                try {
                                    doc.close()
                                } catch (e: IllegalArgumentException) {
                                    // ignore
                                } catch (e: IllegalStateException) {
                                    // ignore
                                }
                                document = null
                                return@Thread
                            }

                            // draw page
                            try {
                                // Any exception from the subclass drawing, including one from a
                                // null page, is reported as a write failure and ends the thread.
                                drawPage(page!!, i)

                                // finish this page
                                doc.finishPage(page)
                            } catch (e: Exception) {
                                // Report any exception that occurs while drawing a page
                                callback.onWriteFailed(e.toString())
                                // Close the document
                                try {
                                    doc.close()
                                } catch (e: IllegalArgumentException) {
                                    // ignore
                                } catch (e: IllegalStateException) {
                                    // ignore
                                }
                                document = null
                                return@Thread
                            }
                        }
                    }
                    // all pages written so send it to android
                    var success = true
                    try {
                        // The whole document is written only after every requested page has been
                        // finished.
                        doc.writeTo(
                            FileOutputStream(
                                destination.getFileDescriptor(),
                            ),
                        )
                    } catch (e: IOException) {
                        callback.onWriteFailed(e.toString())
                        success = false
                    } finally {
                        // The document is closed and cleared whether or not writing succeeded, so
                        // a further onWrite needs a new onLayout.
                        doc.close()
                        document = null
                    }

                    if (success) {
                        // Reports the requested ranges back as the ranges written.
                        callback.onWriteFinished(pageRanges)
                    }
                },
                "Print onWrite Thread",
            )

        thread.start()
    }

    /**
     * Called on the write thread for each requested page with its zero-based index, between
     * startPage and finishPage.
     */
    abstract fun drawPage(page: Page, pageIndex: Int)

    /**
     * Finds out if page in range.
     * @param pages Array<PageRange>.
     * @param page Int.
     * @return Boolean.
     */
    private fun pageInRange(pages: Array<PageRange>, page: Int): Boolean {
        // Both range ends are inclusive; e.g. a range from 2 to 4 accepts indices 2, 3 and 4.
        for (i in pages.indices) if (page >= pages[i].start && page <= pages[i].end) return true
        return false
    }
}
