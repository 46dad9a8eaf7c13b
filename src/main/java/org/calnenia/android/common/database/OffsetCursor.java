/*
 * Wraps a Cursor and adds a fixed offset to every column index, so the first offset columns of the
 * wrapped cursor are hidden and its column offset becomes index 0 here. Row movement, positions,
 * counts, observers, extras and lifecycle calls pass straight through unchanged, because only
 * columns are shifted. For example, with offset 3, getString(0) reads column 3 of the wrapped
 * cursor. Closing this proxy closes the wrapped cursor.
 */
package org.calnenia.android.common.database;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

/**
 * <p>
 * Proxy cursor to another cursor that will hide a certain number of
 * columns from the beginning. This may be useful in a chain of inner
 * joins.
 * </p>
 *
 */
public class OffsetCursor implements Cursor {

    /**
     * Number of leading columns hidden, fixed at construction and never negative.
     */
    private final int offset;
    private final Cursor cursor;

    /**
     * The cursor must be non-null and the offset zero or more.
     */
    public OffsetCursor(final Cursor cursor, final int offset) {
        if (cursor == null) {
            throw new IllegalArgumentException("cursor was null");
        }
        if (offset < 0) {
            throw new IllegalArgumentException("offset was negative");
        }
        this.cursor = cursor;
        this.offset = offset;
    }

    /**
     * Delegates to the wrapped cursor, so the proxy and the wrapped cursor share one lifecycle.
     */
    @Override
    public void close() {
        cursor.close();
    }

    @Override
    public void copyStringToBuffer(final int columnIndex, final CharArrayBuffer buffer) {
        // Each index-based accessor adds offset before delegating; with offset 2, index 1 here is
        // column 3 underneath.
        cursor.copyStringToBuffer(columnIndex + offset, buffer);
    }

    @Override
    public void deactivate() {
        cursor.deactivate();
    }

    @Override
    public byte[] getBlob(final int columnIndex) {
        return cursor.getBlob(columnIndex + offset);
    }

    @Override
    public int getColumnCount() {
        // With 5 underlying columns and offset 2, this reports 3 visible columns.
        return cursor.getColumnCount() - offset;
    }

    @Override
    public int getColumnIndex(final String columnName) {
        // A name that matches only a hidden column gives a negative index and is reported as -1,
        // the same as not found. With offset 2, a match at underlying index 1 gives -1. A missing
        // name gives -1 - 2 = -3, which also becomes -1.
        final int shiftedIndex = cursor.getColumnIndex(columnName) - offset;
        return shiftedIndex < 0 ? -1 : shiftedIndex;
    }

    @Override
    public int getColumnIndexOrThrow(final String columnName) {
        // The wrapped cursor throws for unknown names; a name that resolves to a hidden column
        // goes negative after the shift and is rejected here as well.
        final int idx = cursor.getColumnIndexOrThrow(columnName) - offset;
        if (idx < 0) {
            throw new IllegalArgumentException("Unknown column name: " + columnName);
        }
        return idx;
    }

    @Override
    public String getColumnName(final int columnIndex) {
        return cursor.getColumnName(columnIndex + offset);
    }

    @Override
    public String[] getColumnNames() {
        // Copies only the names after the hidden columns: from 5 names with offset 2, result holds
        // underlying names 2, 3 and 4 at indices 0 to 2.
        final String[] cursorColumnNames = cursor.getColumnNames();
        final String[] result = new String[cursorColumnNames.length - offset];
        System.arraycopy(cursorColumnNames, offset, result, 0, result.length);
        return result;
    }

    @Override
    public int getCount() {
        // Row count is unaffected because only columns are hidden.
        return cursor.getCount();
    }

    @Override
    public double getDouble(final int columnIndex) {
        return cursor.getDouble(columnIndex + offset);
    }

    @Override
    public Bundle getExtras() {
        return cursor.getExtras();
    }

    @Override
    public float getFloat(final int columnIndex) {
        return cursor.getFloat(columnIndex + offset);
    }

    @Override
    public int getInt(final int columnIndex) {
        return cursor.getInt(columnIndex + offset);
    }

    @Override
    public long getLong(final int columnIndex) {
        return cursor.getLong(columnIndex + offset);
    }

    @Override
    public Uri getNotificationUri() {
        return cursor.getNotificationUri();
    }

    @Override
    public int getPosition() {
        // Positions are the wrapped cursor's own, since rows are not shifted.
        return cursor.getPosition();
    }

    @Override
    public short getShort(final int columnIndex) {
        return cursor.getShort(columnIndex + offset);
    }

    @Override
    public String getString(final int columnIndex) {
        return cursor.getString(columnIndex + offset);
    }

    @Override
    public int getType(final int columnIndex) {
        return cursor.getType(columnIndex + offset);
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        return cursor.getWantsAllOnMoveCalls();
    }

    @Override
    public boolean isAfterLast() {
        return cursor.isAfterLast();
    }

    @Override
    public boolean isBeforeFirst() {
        return cursor.isBeforeFirst();
    }

    @Override
    public boolean isClosed() {
        return cursor.isClosed();
    }

    @Override
    public boolean isFirst() {
        return cursor.isFirst();
    }

    @Override
    public boolean isLast() {
        return cursor.isLast();
    }

    @Override
    public boolean isNull(final int columnIndex) {
        return cursor.isNull(columnIndex + offset);
    }

    @Override
    public boolean move(final int moveOffset) {
        // moveOffset is a row delta and has nothing to do with the column offset, so it is passed
        // on as given.
        return cursor.move(moveOffset);
    }

    @Override
    public boolean moveToFirst() {
        return cursor.moveToFirst();
    }

    @Override
    public boolean moveToLast() {
        return cursor.moveToLast();
    }

    @Override
    public boolean moveToNext() {
        return cursor.moveToNext();
    }

    @Override
    public boolean moveToPosition(final int position) {
        return cursor.moveToPosition(position);
    }

    @Override
    public boolean moveToPrevious() {
        return cursor.moveToPrevious();
    }

    @Override
    public void registerContentObserver(final ContentObserver observer) {
        // Observers attach to the wrapped cursor, so change notifications come from it directly.
        cursor.registerContentObserver(observer);
    }

    @Override
    public void registerDataSetObserver(final DataSetObserver observer) {
        cursor.registerDataSetObserver(observer);
    }

    @Override
    @Deprecated
    public boolean requery() {
        // Requerying refills the wrapped cursor; the column offset stays the same afterwards.
        return cursor.requery();
    }

    @Override
    public Bundle respond(final Bundle extras) {
        return cursor.respond(extras);
    }

    @Override
    public void setExtras(final Bundle extras) {
        cursor.setExtras(extras);
    }

    @Override
    public void setNotificationUri(final ContentResolver cr, final Uri uri) {
        cursor.setNotificationUri(cr, uri);
    }

    @Override
    public void unregisterContentObserver(final ContentObserver observer) {
        cursor.unregisterContentObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(final DataSetObserver observer) {
        cursor.unregisterDataSetObserver(observer);
    }

}
