package app.counting;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.calnenia.android.common.billing.characters.IFeature;
import org.calnenia.android.common.billing.characters.IdRange;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.IPredefinedFoodRanges;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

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

	/**
	 * The ID ranges of the food databases the user may see: in the world edition all of them; otherwise the
	 * free foods, the user's own foods and each licensed database, which must also be switched on unless the
	 * ranges are for favourites.
	 */
	public Collection<IdRange> getPermittedIdRanges(final Context context, final ICcnfAppContext appContext,
			final boolean favorites) {
		final List<IdRange> ranges = new ArrayList<IdRange>();
		if (CcnfEdition.WORLD.equals(appContext.getEdition())) {
			ranges.add(IPredefinedFoodRanges.FREE_ID_WORLD_RANGE);
			return ranges;
		}
		ranges.add(IPredefinedFoodRanges.FREE_ID_RANGE);
		ranges.add(IPredefinedFoodRanges.USER_DEFINED_ID_RANGE);
		final FeatureEnum[] databases = { FeatureEnum.FEATURE_FULL_EU_DATABASE, FeatureEnum.FEATURE_FULL_US_DATABASE,
				FeatureEnum.FEATURE_FULL_FASTFOOD_DATABASE, FeatureEnum.FEATURE_FULL_SWISS_DATABASE,
				FeatureEnum.FEATURE_FULL_WORLD_DATABASE };
		for (final FeatureEnum database : databases) {
			if (isLicensed(context, appContext, database)
					&& (favorites || appContext.getPreferences().isDatabaseActive(context, database))) {
				IdRange.addToCollection(database.getIdRanges(), ranges);
			}
		}
		return ranges;
	}

	/** The ID ranges of one feature, e.g. a food database. */
	public Collection<IdRange> getIdRangesForFeature(final IFeature feature, final Context context,
			final ICcnfAppContext appContext) {
		final List<IdRange> ranges = new ArrayList<IdRange>();
		IdRange.addToCollection(feature.getIdRanges(), ranges);
		return ranges;
	}

	/** The SQL condition on the ID column that matches the foods of one feature. */
	public String getWhereClause(final IFeature feature, final ICcnfAppContext appContext, final String column) {
		final List<IdRange> ranges = new ArrayList<IdRange>();
		IdRange.addToCollection(feature.getIdRanges(), ranges);
		return createWhereClause(column, ranges);
	}

	/** A database is licensed by its own feature or by a pro feature whose ranges cover it. */
	private boolean isLicensed(final Context context, final ICcnfAppContext appContext, final FeatureEnum database) {
		if (appContext.isProVersion(context, database)) {
			return true;
		}
		final long firstId = database.getIdRanges()[0].getLow();
		for (final FeatureEnum pro : new FeatureEnum[] { FeatureEnum.FEATURE_FULL_PRO_CLASSIC,
				FeatureEnum.FEATURE_FULL_PRO_PLATINUM }) {
			if (IdRange.contains(pro.getIdRanges(), firstId) && appContext.isProVersion(context, pro)) {
				return true;
			}
		}
		return false;
	}
}
