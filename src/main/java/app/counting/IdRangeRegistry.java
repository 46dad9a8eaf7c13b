package app.counting;

import java.util.Collection;

import org.calnenia.android.common.billing.characters.IdRange;

/**
 * Turns the ID ranges a user may see into an SQL condition on an ID column.
 */
public final class IdRangeRegistry {

	private static final IdRangeRegistry INSTANCE = new IdRangeRegistry();

	private IdRangeRegistry() {
	}

	public static IdRangeRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * Builds "( column BETWEEN low AND high ) OR ..." for the fused ranges, without outer
	 * parentheses. An empty collection gives a condition that matches nothing.
	 */
	public String createWhereClause(final String column, final Collection<IdRange> idRanges) {
		final StringBuilder sb = new StringBuilder();
		for (final IdRange range : IdRange.fuseRanges(idRanges)) {
			if (sb.length() > 0) {
				sb.append(" OR ");
			}
			sb.append("( ").append(column).append(" BETWEEN ").append(range.getLow()).append(" AND ")
					.append(range.getHigh()).append(" )");
		}
		return sb.length() > 0 ? sb.toString() : "0 = 1";
	}
}
