/*
 * Merges several Android cursors into one Cursor whose row order is decided by the chooser
 * function. At construction the chooser is asked, row by row, which inner cursor supplies the next
 * row, and two maps record, for each combined position, that cursor's list index and its row
 * inside it. Navigation then looks up both maps and moves only the mapped inner cursor, while
 * every value getter forwards to the cursor mapped for the current combined position. Lifecycle
 * and observer calls fan out to all inner cursors. Column metadata, notification URI and move-call
 * preferences come from the first cursor.
 */
package org.calnenia.android.common.database

import android.content.ContentResolver
import android.database.CharArrayBuffer
import android.database.ContentObserver
import android.database.Cursor
import android.database.CursorIndexOutOfBoundsException
import android.database.DataSetObserver
import android.net.Uri
import android.os.Bundle
import android.util.Log

/**
 * A cursor implementation which allows the combination of several cursors into a
 * single one which is transparently forwarded to the internal cursors.
 *
 *
 * The index sequence of the combined cursor follows the order in which the cursors are given
 * to the instance. Beyond that, the order of the underlying cursors depends on the chooser
 * implementation which tells the ZipCursor instance from where it shall read the next
 * item. 
 *
 * @constructor Creates a new combined cursor out of the given list of cursors.
 * @param cursors List containing all the cursors to combine. The list must contain at least 2 cursors to be combined.
 * @param cursorEntryChooser Implementation by which to define the iteration sequence of the combined cursor.
 */
class ZipCursor(private val cursors: List<Cursor>, private val cursorEntryChooser: (List<Cursor>) -> Cursor?) : Cursor {

    /**
     * Combined position to index in cursors; keys run from -1 (before first) to count (after
     * last), filled once by initInternalMaps.
     */
    private val posToCursorListIndexMap: MutableMap<Int, Int> = mutableMapOf()
    /**
     * Combined position to the row inside the mapped cursor, sharing the keys of
     * posToCursorListIndexMap.
     */
    private val posToPosInsideCursorMap: MutableMap<Int, Int> = mutableMapOf()
    /**
     * Combined position, changed only by moveToPosition and initInternalMaps; -1 means before the
     * first row.
     */
    private var overallPosition = -1

    override fun close() {
        cursors.forEach { it.close() }
    }

    override fun copyStringToBuffer(columnIndex: Int, buffer: CharArrayBuffer?) {
        // Each getter resolves the cursor for the current combined position and reads from it,
        // relying on moveToPosition having already moved that cursor to the mapped row.
        val index = posToCursorListIndexMap[position]
                ?: throw CursorIndexOutOfBoundsException(position, count)

        cursors[index].copyStringToBuffer(columnIndex, buffer)
    }

    @Deprecated("Deprecated in Java")
    override fun deactivate() {
        cursors.forEach { it.deactivate() }
    }

    override fun getBlob(columnIndex: Int): ByteArray? {
        val index = posToCursorListIndexMap[position]
                ?: throw CursorIndexOutOfBoundsException(position, count)

        return cursors[index].getBlob(columnIndex)
    }

    /**
     * Column metadata is read from the first cursor only, so column indexes are only meaningful if
     * all cursors share its column layout.
     */
    override fun getColumnCount() = cursors[0].columnCount

    override fun getColumnIndex(columnName: String?) = cursors[0].getColumnIndex(columnName)

    override fun getColumnIndexOrThrow(columnName: String?) = cursors[0].getColumnIndexOrThrow(columnName)

    override fun getColumnName(columnIndex: Int): String = cursors[0].getColumnName(columnIndex)

    override fun getColumnNames(): Array<String> = cursors[0].columnNames

    /**
     * Recomputed on every call as the sum of the inner counts; reduce cannot meet an empty list
     * because init requires at least two cursors.
     */
    override fun getCount() = cursors
            .map { cursor -> cursor.count }
            .reduce { x, y -> x + y }

    override fun getDouble(columnIndex: Int): Double {
        val index = posToCursorListIndexMap[position]
                ?: throw CursorIndexOutOfBoundsException(position, count)

        return cursors[index].getDouble(columnIndex)
    }

    /**
     * Extras are not combined: reads and respond give an empty bundle and setExtras ignores its
     * argument.
     */
    override fun getExtras(): Bundle = Bundle.EMPTY

    override fun getFloat(columnIndex: Int): Float {
        val index = posToCursorListIndexMap[position]
                ?: throw CursorIndexOutOfBoundsException(position, count)

        return cursors[index].getFloat(columnIndex)
    }

    override fun getInt(columnIndex: Int): Int {
        val index = posToCursorListIndexMap[position]
                ?: throw CursorIndexOutOfBoundsException(position, count)

        return cursors[index].getInt(columnIndex)
    }

    override fun getLong(columnIndex: Int): Long {
        val index = posToCursorListIndexMap[position]
                ?: throw CursorIndexOutOfBoundsException(position, count)

        return cursors[index].getLong(columnIndex)
    }

    override fun getNotificationUri(): Uri? = cursors[0].notificationUri

    override fun getPosition() = overallPosition

    override fun getShort(columnIndex: Int): Short {
        val index = posToCursorListIndexMap[position]
                ?: throw CursorIndexOutOfBoundsException(position, count)

        return cursors[index].getShort(columnIndex)
    }

    override fun getString(columnIndex: Int): String? {
        val index = posToCursorListIndexMap[position]
                ?: throw CursorIndexOutOfBoundsException(position, count)

        return cursors[index].getString(columnIndex)
    }

    override fun getType(columnIndex: Int) = cursors[posToCursorListIndexMap[position] ?: throw CursorIndexOutOfBoundsException(position, count)].getType(columnIndex)

    override fun getWantsAllOnMoveCalls() = cursors[0].wantsAllOnMoveCalls

    /**
     * Compared with the combined count, so for counts 2 and 3 any position of 5 or more is after
     * last.
     */
    override fun isAfterLast(): Boolean = position >= count

    override fun isBeforeFirst(): Boolean = position < 0

    /**
     * Reports closed as soon as any single inner cursor is closed.
     */
    override fun isClosed(): Boolean = cursors
            .map { cursor -> cursor.isClosed }
            .any { value -> value }

    override fun isFirst(): Boolean = position == 0

    override fun isLast(): Boolean = position == count - 1

    override fun isNull(columnIndex: Int): Boolean {
        val index = posToCursorListIndexMap[position]
                ?: throw CursorIndexOutOfBoundsException(position, count)

        return cursors[index].isNull(columnIndex)
    }

    /**
     * Relative to the combined position, so move(1) from 1 goes to combined 2, which may lie in a
     * different inner cursor.
     */
    override fun move(offset: Int): Boolean = moveToPosition(this.position + offset)

    override fun moveToFirst(): Boolean {
        // The result of moveToPosition is ignored; success is judged only by whether any rows
        // exist.
        moveToPosition(0)
        return count != 0
    }

    override fun moveToLast(): Boolean {
        // With no rows, count - 1 is -1, which is mapped, so this moves to before first and
        // returns false.
        moveToPosition(count - 1)
        return count != 0
    }

    override fun moveToNext() = move(1)

    override fun moveToPosition(position: Int): Boolean {
        // Positions outside -1..count, or left unmapped when the chooser stopped early, have no
        // entry, so the move is refused and the position stays unchanged.
        val index = posToCursorListIndexMap[position]
        val posInsideCursor = posToPosInsideCursorMap[position]

        if (index == null || posInsideCursor == null) {
            return false
        }

        overallPosition = position
        // For -1 and count the first cursor is sent to its before-first or just-past-last row, so
        // the returned value comes from that inner move.
        return cursors[index].moveToPosition(posInsideCursor)
    }

    override fun moveToPrevious() = move(-1)

    override fun registerContentObserver(observer: ContentObserver?) {
        // The same observer is registered with every inner cursor, so a change in any of them
        // reaches it.
        cursors.forEach { it.registerContentObserver(observer) }
    }

    override fun registerDataSetObserver(observer: DataSetObserver?) {
        cursors.forEach { it.registerDataSetObserver(observer) }
    }

    /**
     * The map is evaluated in full before all, so every cursor is requeried even after one fails.
     */
    @Deprecated("Deprecated in Java")
    override fun requery() = cursors
            .map { cursor -> cursor.requery() }
            .all { value -> value }

    override fun respond(extras: Bundle?): Bundle = Bundle.EMPTY

    override fun setExtras(extras: Bundle?) {
        /* not implemented */
    }

    override fun setNotificationUri(cr: ContentResolver?, uri: Uri?) {
        cursors.forEach { it.setNotificationUri(cr, uri) }
    }

    override fun unregisterContentObserver(observer: ContentObserver?) {
        cursors.forEach { it.unregisterContentObserver(observer) }
    }

    override fun unregisterDataSetObserver(observer: DataSetObserver?) {
        cursors.forEach { it.unregisterDataSetObserver(observer) }
    }

    companion object {
        private const val TAG = "ZipCursor"
    }

    init {
        // Runs after the fields above are initialised, so the maps and overallPosition exist when
        // initInternalMaps fills them.
        require(cursors.size > 1) { "The list of cursors must contain at least two elements." }
        initInternalMaps()
    }

    /**
     * Maps every overall position to an internal cursor and the position inside it, then
     * restores the positions of the internal cursors.
     */
    private fun initInternalMaps() {
        // Before first is mapped to row -1 of the first cursor so that moveToPosition(-1) succeeds
        // in resetting.
        posToCursorListIndexMap[-1] = 0
        posToPosInsideCursorMap[-1] = -1

        // After last maps to the first cursor's row count, e.g. counts 2 and 3 give key 5 mapped
        // to row 2 of cursor 0.
        posToCursorListIndexMap[count] = 0
        posToPosInsideCursorMap[count] = cursors[0].count

        // Asked before any cursor is moved, this finds which row the chooser would serve next at
        // the callers' positions; that row becomes the starting combined position.
        val chosenCursor = cursorEntryChooser(cursors)

        val chosenCursorIndex = chosenCursor?.let { cursors.indexOf(it) } ?: -1
        val chosenCursorPosition = chosenCursor?.position ?: -1

        val iterationCursors = cursors.toMutableList()
        // Saved so the inner positions can be restored after the iteration below moves every
        // cursor.
        val cursorPositions = cursors.map { it.position }

        // The chooser then sees each cursor at its first row.
        cursors.forEach { cursor -> cursor.moveToFirst() }

        val entryCount = cursors
                .map { cursor -> cursor.count }
                .sum()

        // Example: cursors A with 2 rows and B with 1, chooser picking A, B, A gives 0 to (0,0), 1
        // to (1,0) and 2 to (0,1).
        for (pos in 0 until entryCount) {
            val nextCursor = cursorEntryChooser(iterationCursors)

            // The chooser returning null ends the mapping early; later positions stay unmapped.
            if (nextCursor == null) {
                Log.e(TAG, "Iterating the internal cursors failed, aborting, pos = $pos")
                break
            }

            val nextCursorIndex = cursors.indexOf(nextCursor)

            posToCursorListIndexMap[pos] = nextCursorIndex
            val nextCursorPosition = nextCursor.position
            posToPosInsideCursorMap[pos] = nextCursorPosition

            // Matching both index and row identifies the exact row found before iteration; a row
            // of -1 never matches, so the position stays before first.
            if (nextCursorIndex == chosenCursorIndex && nextCursorPosition == chosenCursorPosition) {
                overallPosition = pos
            }

            // A cursor leaves the chooser's list only after moveToNext fails on its last row;
            // other cursors remain even if empty.
            if (!nextCursor.moveToNext()) {
                iterationCursors.remove(nextCursor)
            }
        }

        // If the starting row was found, every inner cursor returns to where the caller left it,
        // keeping the mapped cursor on the current row.
        if (overallPosition >= 0) {
            for (i in cursors.indices) {
                cursors[i].moveToPosition(cursorPositions[i])
            }
        } else {
            // Otherwise everything is reset to before first, matching overallPosition of -1.
            cursors.forEach { cursor -> cursor.moveToPosition(-1) }
        }
    }
}
