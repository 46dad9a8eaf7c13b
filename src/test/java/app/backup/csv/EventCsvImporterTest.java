/*
 * Checks that compactEvents leaves the stored events as they were when reinserting fails halfway.
 * A database proxy plays a transaction over a plain list. Beginning copies the list, and ending
 * without the success flag copies it back. The cursor supplies three rows, and the ids in the list
 * stand for those rows.
 */
package app.backup.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.database.MatrixCursor;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Compacting the event table.
 */
@RunWith(RobolectricTestRunner.class)
public class EventCsvImporterTest {

    @Test
    public void failedCompactKeepsStoredEvents() {
        // three stored rows, two of them the same event; the second reinsert fails
        final List<Object> stored = new ArrayList<>(List.of(1L, 2L, 3L));
        final List<Object> snapshot = new ArrayList<>();
        final boolean[] success = {false};
        final ICcnfDatabase database = (ICcnfDatabase) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ICcnfDatabase.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getAllEventsAsCursor":
                        final MatrixCursor cursor = new MatrixCursor(new String[] {"a", "b", "c", "d", "e", "f", "g"});
                        // Rows 1 and 2 differ only in the first column. Row 3 has 172800 in the
                        // third column in place of 86400.
                        cursor.addRow(new Object[] {1L, 0, 86400L, 1, 70000, 0L, 2000});
                        cursor.addRow(new Object[] {2L, 0, 86400L, 1, 70000, 0L, 2000});
                        cursor.addRow(new Object[] {3L, 0, 172800L, 1, 70000, 0L, 2000});
                        return cursor;
                    case "beginExclusiveTransaction":
                        snapshot.addAll(stored);
                        return true;
                    case "clearEvents":
                        stored.clear();
                        return null;
                    case "insertEvent":
                        // The first insert after clearEvents finds the list empty and succeeds.
                        // The second finds it non-empty and throws.
                        if (!stored.isEmpty()) {
                            throw new IllegalStateException("disk full");
                        }
                        stored.add(args[0]);
                        return 1L;
                    case "setExclusiveTransactionSuccess":
                        success[0] = true;
                        return null;
                    case "endExclusiveTransaction":
                        // Unless setExclusiveTransactionSuccess was called, the snapshot taken at
                        // begin is restored, which brings back all three ids.
                        if (!success[0]) {
                            stored.clear();
                            stored.addAll(snapshot);
                        }
                        return null;
                    default:
                        return null;
                }
            });

        // The exception must reach the caller, and a size of 3 shows the rollback ran.
        assertThrows(IllegalStateException.class, () -> EventCsvImporter.compactEvents(database));
        assertEquals(3, stored.size());
    }
}
