/*
 * Holds one drawable item and the fixed height it occupies on a page.
 */
package app.print

data class PageContentLine(val content: Any?, val height: Int) {
    fun measureHeight(): Int {
        return height
    }
}
