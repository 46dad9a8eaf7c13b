package export

import java.util.Date
import org.calnenia.android.common.database.IIdProvider

/**
 * One entry of an exported diary (consumption, training, meal, day summary, chart bitmap...), with
 * the time it belongs to, or null where it has none.
 */
interface DatedEntry : IIdProvider {
    val date: Date?
}
