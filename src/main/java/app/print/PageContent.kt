/*
 * Tracks the lines placed on one printed page and how much vertical space is left between the
 * margins. Each added line's measured height is subtracted from the remaining height.
 */
package app.print

data class PageContent(
    private val pageHeight: Int,
    private val marginTop: Int,
    private val marginBottom: Int,
) {
    /**
     * Starts at the usable height, e.g. 792 - 72 - 72 = 648. Adding lines never checks fit, so the
     * value can go below zero.
     */
    var remainingHeight: Int = pageHeight - marginTop - marginBottom
        private set

    private val contentLines: MutableList<PageContentLine> = mutableListOf()

    val lines: Collection<PageContentLine> get() = contentLines

    fun addLine(line: PageContentLine) {
        contentLines.add(line)
        remainingHeight -= line.measureHeight()
    }

    fun addLines(lines: Collection<PageContentLine>) {
        contentLines.addAll(lines)
        for (line in lines) {
            remainingHeight -= line.measureHeight()
        }
    }

    /**
     * Whether no lines have been added to this page.
     */
    fun isEmpty(): Boolean {
        return contentLines.isEmpty()
    }
}
