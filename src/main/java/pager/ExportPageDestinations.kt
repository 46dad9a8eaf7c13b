package pager

import org.calnenia.ccnf.common.gui.export.data.ExportDestination

/**
 * The pages of the export pager: page n shows the destination whose index is n.
 */
object ExportPageDestinations {

    /** The destination of pager page [position], or null when no destination has that index. */
    @JvmStatic
    fun destinationAt(position: Int): ExportDestination? =
        ExportDestination.entries.firstOrNull { it.index == position }
}
