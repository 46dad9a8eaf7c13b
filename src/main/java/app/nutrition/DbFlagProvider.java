/*
 * Maps a food id to a drawable for its source database, or 0 for none, through one shared
 * instance. The visibility setting is read on the first lookup, which also registers the instance
 * as a preference listener, and later preference changes refresh the stored value.
 */
package app.nutrition;

import android.content.Context;
import android.content.SharedPreferences;

import org.calnenia.android.common.billing.characters.IdRange;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.IPredefinedFoodRanges;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

/**
 * Helper for returning the flags for database countries.
 *
 */
public final class DbFlagProvider implements SharedPreferences.OnSharedPreferenceChangeListener {

  private static final DbFlagProvider INSTANCE = new DbFlagProvider();

  public static DbFlagProvider getInstance() {
    return DbFlagProvider.INSTANCE;
  }

  /**
   * Null until the first getFlagResource call; that null is what triggers the one-time read and
   * listener registration.
   */
  private Boolean flagsVisible;

  private DbFlagProvider() {
    // singleton
  }

  public int getFlagResource(Context context, ICcnfAppContext appContext, long foodId) {
    if (this.flagsVisible == null) {
      final CcnfPreferences prefs = appContext.getPreferences();
      this.flagsVisible = prefs.areDbFlagsVisible(context);
      prefs.registerOnSharedPreferenceChangeListener(context, this);
    }
    if (!this.flagsVisible) {
      return 0;
    }
    final CcnfEdition edition = appContext.getEdition();
    // The world edition marks only user-defined ids, with a lock icon, and the purine edition
    // shows no flags.
    if (CcnfEdition.WORLD.equals(edition)) {
      if (IPredefinedFoodRanges.USER_DEFINED_ID_RANGE.contains(foodId)) {
        return R.drawable.lock;
      }
      return 0;
    }
    if (CcnfEdition.PURINE.equals(edition)) {
      return 0;
    }
    if (IPredefinedFoodRanges.FREE_ID_RANGE.contains(foodId)) {
      return 0;
    }
    // The range checks run in order, so an id in several feature ranges gets the first matching
    // flag; ids in the free range were already given 0 above.
    if (IdRange.contains(FeatureEnum.FEATURE_FULL_EU_DATABASE.getIdRanges(), foodId)) {
      return R.drawable.flag_eu_small;
    }
    if (IdRange.contains(FeatureEnum.FEATURE_FULL_US_DATABASE.getIdRanges(), foodId)) {
      return R.drawable.flag_usacnd_small;
    }
    if (IdRange.contains(FeatureEnum.FEATURE_FULL_FASTFOOD_DATABASE.getIdRanges(), foodId)) {
      return R.drawable.flag_burger_small;
    }
    if (IdRange.contains(FeatureEnum.FEATURE_FULL_SWISS_DATABASE.getIdRanges(), foodId)) {
      return R.drawable.flag_switzerland;
    }
    if (IdRange.contains(FeatureEnum.FEATURE_FULL_WORLD_DATABASE.getIdRanges(), foodId)) {
      return R.drawable.flag_mycalorieapp;
    }
    return 0;
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // A null key is handled like a change to this key, so the value is read again, defaulting to
    // false.
    if (key == null || "dbFlagsVisible".equals(key)) {
      this.flagsVisible = sharedPreferences.getBoolean("dbFlagsVisible", false);
    }
  }
}
