/*
 * Wraps a Cursor and presents runs of rows as single rows, starting a new group wherever
 * getCommonProperty yields a non-null value that differs from the last one seen. Count, position
 * and movement all refer to groups. convertCursorToMetaEntry turns the current group's rows into
 * entries, combines them into one meta entry, and advances the position. Apart from column
 * metadata, only the "_id" column can be read; the remaining calls are passed to the wrapped
 * cursor.
 */
package org.calnenia.android.common.database

import android.content.ContentResolver
import android.database.CharArrayBuffer
import android.database.ContentObserver
import android.database.Cursor
import android.database.DataSetObserver
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.os.Bundle

internal open class MetaEntryCursor<C, E, M>(cursor: Cursor, getCommonProperty: (Cursor) -> C,
										   private val convertCursorToEntry: (Cursor) -> E?,
										   private val convertEntriesToMetaEntry: (List<E>) -> M?) : Cursor {

	private val cursor: Cursor
	/**
	 * Row index in the wrapped cursor where each group begins, in ascending order; its size is the
	 * group count.
	 */
	private val beginIndexList: MutableList<Int>
	/**
	 * A group index starting at 0, not a row index.
	 */
	private var cursorPosition: Int = 0
	private val rowIdColumn: Int

	init {
		this.cursor = cursor
		this.beginIndexList = ArrayList()
		var currentIndex = 0
		var currentCompareProperty: C? = null
		// Example: properties A, A, null, B, A give [0, 3, 4], so the groups are rows 0–2, row 3
		// and row 4. A value that returns after a different one starts a new group.
		if (cursor.moveToFirst()) {
			do {
				val newCompareProperty = getCommonProperty(cursor)
				// Null never starts a group: a null row joins the group before it, and null rows
				// ahead of the first non-null value belong to no group.
				if (newCompareProperty != null && newCompareProperty != currentCompareProperty) {
					beginIndexList.add(currentIndex)
					currentCompareProperty = newCompareProperty
				}
				currentIndex++
			} while (cursor.moveToNext())
		}
		// Puts the wrapped cursor back on row 0 to match cursorPosition 0.
		cursor.moveToFirst()
		// Is -1 when there is no "_id" column, and then getLong always throws.
		this.rowIdColumn = cursor.getColumnIndex("_id")
	}

	/**
	 * Converts every row of the current group, dropping null entries, and then advances to the
	 * next group.
	 */
	fun convertCursorToMetaEntry(): M? {
		if (cursorPosition < 0 || cursorPosition >= beginIndexList.size) return null
		var rowIndex = beginIndexList[cursorPosition]
		// The end index is exclusive; the last group runs to the end of the wrapped cursor.
		val endRowIndex = if (cursorPosition + 1 < beginIndexList.size) beginIndexList[cursorPosition + 1] else cursor.getCount()
		val entryList = ArrayList<E>()
		var cursorExists: Boolean
		do {
			cursorExists = cursor.moveToPosition(rowIndex)
			if (cursorExists) {
				val entry = convertCursorToEntry(cursor)
				if (entry != null) {
					entryList.add(entry)
				}
				rowIndex++
			}
		} while (cursorExists && rowIndex < endRowIndex)
		// If a row cannot be reached, the method returns null and the group position does not
		// change.
		if (!cursorExists) return null
		// The wrapped cursor is left on the group's last row, not on the next group's first row.
		cursorPosition++
		return convertEntriesToMetaEntry(entryList)
	}

	override fun getCount(): Int {
		return beginIndexList.size
	}

	override fun getPosition(): Int {
		return cursorPosition
	}

	override fun move(offset: Int): Boolean {
		return moveToPosition(cursorPosition + offset)
	}

	override fun moveToPosition(position: Int): Boolean {
		// An out-of-range position returns false and leaves cursorPosition unchanged.
		if (position < 0 || position >= beginIndexList.size) return false
		// The wrapped cursor moves to the group's first row, so getLong reads that row's _id.
		val realPosition = beginIndexList[position]
		val moveToPosition = cursor.moveToPosition(realPosition)
		if (moveToPosition) cursorPosition = position
		return moveToPosition
	}

	override fun moveToFirst(): Boolean {
		return moveToPosition(0)
	}

	override fun moveToLast(): Boolean {
		// With no groups this asks for position -1, which returns false.
		return moveToPosition(beginIndexList.size - 1)
	}

	override fun moveToNext(): Boolean {
		return move(1)
	}

	override fun moveToPrevious(): Boolean {
		return move(-1)
	}

	override fun isFirst(): Boolean {
		return cursorPosition == 0
	}

	override fun isLast(): Boolean {
		return cursorPosition == beginIndexList.size - 1
	}

	override fun isBeforeFirst(): Boolean {
		return cursorPosition < 0
	}

	override fun isAfterLast(): Boolean {
		// Becomes true only after convertCursorToMetaEntry consumes the last group; moveToPosition
		// never moves past the end.
		return cursorPosition >= beginIndexList.size
	}

	override fun getColumnIndex(columnName: String): Int {
		return cursor.getColumnIndex(columnName)
	}

	override fun getColumnIndexOrThrow(columnName: String): Int {
		return cursor.getColumnIndexOrThrow(columnName)
	}

	override fun getColumnName(columnIndex: Int): String {
		return cursor.getColumnName(columnIndex)
	}

	override fun getColumnNames(): Array<String> {
		return cursor.getColumnNames()
	}

	override fun getColumnCount(): Int {
		return cursor.getColumnCount()
	}

	/* unsupported Cursor methods */

	override fun getBlob(columnIndex: Int): ByteArray? {
		throw SQLiteException()
	}

	override fun getString(columnIndex: Int): String? {
		throw SQLiteException()
	}

	override fun copyStringToBuffer(columnIndex: Int, buffer: CharArrayBuffer): Unit {
		throw SQLiteException()
	}

	override fun getShort(columnIndex: Int): Short {
		throw SQLiteException()
	}

	override fun getInt(columnIndex: Int): Int {
		throw SQLiteException()
	}

	// only the "_id" column can be read
	override fun getLong(columnIndex: Int): Long {
		// Reads the wrapped cursor's current row, which may be the last row of a group after
		// convertCursorToMetaEntry.
		if (rowIdColumn < 0 || columnIndex != rowIdColumn) throw SQLiteException()
		return cursor.getLong(rowIdColumn)
	}

	override fun getFloat(columnIndex: Int): Float {
		throw SQLiteException()
	}

	override fun getDouble(columnIndex: Int): Double {
		throw SQLiteException()
	}

	override fun getType(columnIndex: Int): Int {
		throw SQLiteException()
	}

	override fun isNull(columnIndex: Int): Boolean {
		throw SQLiteException()
	}

	/* other forwarded methods */

	@Deprecated("Deprecated in Java")
	override fun deactivate(): Unit {
		return cursor.deactivate()
	}

	@Deprecated("Deprecated in Java")
	override fun requery(): Boolean {
		// The groups are built only in init, so a requery of the wrapped cursor does not recompute
		// beginIndexList.
		return cursor.requery()
	}

	override fun getExtras(): Bundle {
		return cursor.getExtras()
	}

	override fun registerContentObserver(observer: ContentObserver): Unit {
		cursor.registerContentObserver(observer)
	}

	override fun unregisterContentObserver(observer: ContentObserver): Unit {
		cursor.unregisterContentObserver(observer)
	}

	override fun registerDataSetObserver(observer: DataSetObserver): Unit {
		cursor.registerDataSetObserver(observer)
	}

	override fun unregisterDataSetObserver(observer: DataSetObserver): Unit {
		cursor.unregisterDataSetObserver(observer)
	}

	override fun setNotificationUri(cr: ContentResolver, uri: Uri): Unit {
		cursor.setNotificationUri(cr, uri)
	}

	override fun getNotificationUri(): Uri? {
		return cursor.getNotificationUri()
	}

	override fun getWantsAllOnMoveCalls(): Boolean {
		return cursor.getWantsAllOnMoveCalls()
	}

	override fun setExtras(extras: Bundle): Unit {
		cursor.setExtras(extras)
	}

	override fun respond(extras: Bundle): Bundle {
		return cursor.respond(extras)
	}

	override fun isClosed(): Boolean {
		return cursor.isClosed()
	}

	override fun close(): Unit {
		// Closing this cursor closes the wrapped cursor.
		cursor.close()
	}

}
