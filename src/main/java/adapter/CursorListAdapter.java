package adapter;

import android.content.Context;
import android.database.Cursor;

import androidx.cursoradapter.widget.ResourceCursorAdapter;

/**
 * A list adapter that shows the rows of a database cursor, each row in a view inflated from the
 * given layout.
 */
public abstract class CursorListAdapter extends ResourceCursorAdapter {

    public CursorListAdapter(final Context context, final int layout, final Cursor cursor, final int flags) {
        super(context, layout, cursor, flags);
    }

    /**
     * Replaces the cursor and closes the old one (null releases it).
     */
    public void setCursor(final Cursor cursor) {
        changeCursor(cursor);
    }
}
