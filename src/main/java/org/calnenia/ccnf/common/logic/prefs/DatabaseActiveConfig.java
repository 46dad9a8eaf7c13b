package org.calnenia.ccnf.common.logic.prefs;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.calnenia.android.common.billing.characters.IFeature;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

/**
 * Configuration of active states of food databases.
 */
public class DatabaseActiveConfig {

    /** Map of the states of different food databases. */
    private final Map<IFeature, DatabaseActiveState> stateMap =
            new ConcurrentHashMap<IFeature, DatabaseActiveState>();

    /**
     * Initializes this configuration by determining the current state of
     * each food database.
     *
     * @param context current Android context; must not be {@code null}
     * @param appContext the CCNF app context; must not be {@code null}
     */
    public DatabaseActiveConfig(final Context context, final ICcnfAppContext appContext) {
        super();
        if (context == null) {
            throw new IllegalArgumentException("context was null");
        }
        if (appContext == null) {
            throw new IllegalArgumentException("appContext was null");
        }
        // Only the full edition fills the map; in any other edition getState reports
        // NOT_IMPLEMENTED for every feature.
        if (CcnfEdition.FULL.equals(appContext.getEdition())) {
            stateMap.put(FeatureEnum.FEATURE_FULL_EU_DATABASE,
                    determineStateFull(context, appContext, FeatureEnum.FEATURE_FULL_EU_DATABASE));
            stateMap.put(FeatureEnum.FEATURE_FULL_US_DATABASE,
                    determineStateFull(context, appContext, FeatureEnum.FEATURE_FULL_US_DATABASE));
            stateMap.put(FeatureEnum.FEATURE_FULL_FASTFOOD_DATABASE,
                    determineStateFull(context, appContext, FeatureEnum.FEATURE_FULL_FASTFOOD_DATABASE));
            stateMap.put(FeatureEnum.FEATURE_FULL_SWISS_DATABASE,
                    determineStateFull(context, appContext, FeatureEnum.FEATURE_FULL_SWISS_DATABASE));
            stateMap.put(FeatureEnum.FEATURE_FULL_WORLD_DATABASE,
                    determineStateFull(context, appContext, FeatureEnum.FEATURE_FULL_WORLD_DATABASE));
        }
    }

    /**
     * Determine state of the given feature in the full version.
     *
     * @param context current Android context; must not be {@code null}
     * @param appContext the CCNF app context; must not be {@code null}
     * @param feature the feature to determine the state; must not be
     *        {@code null}
     * @return current state
     */
    private DatabaseActiveState determineStateFull(final Context context,
            final ICcnfAppContext appContext, final IFeature feature) {
        // Validity is checked before the stored preference, so a database whose feature is not
        // valid is MISSING even if it was saved as active.
        if (!appContext.getCharacterManager().isFeatureValid(context, false, feature)) {
            return DatabaseActiveState.MISSING;
        } else {
            return appContext.getPreferences().isDatabaseActive(context, feature)
                    ? DatabaseActiveState.ACTIVE : DatabaseActiveState.INACTIVE;
        }
    }

    /**
     * Get the state of the given feature.
     *
     * @param feature the feature to get the state; must not be {@code null}
     * @return current state; never {@code null}
     */
    public DatabaseActiveState getState(final IFeature feature) {
        // A feature that was never put into the map, such as any feature outside the full edition,
        // yields NOT_IMPLEMENTED rather than null. A null feature throws, because
        // ConcurrentHashMap accepts no null keys.
        final DatabaseActiveState state = stateMap.get(feature);
        return state == null ? DatabaseActiveState.NOT_IMPLEMENTED : state;
    }

    /**
     * Set the state of the given feature, both internally and persistent.
     *
     * @param context current Android context; must not be {@code null}
     * @param feature the feature to set the state; must not be {@code null}
     * @param state the state to set; must not be {@code null}
     * @param prefs the CCNF preferences; must not be {@code null}
     */
    public void setState(final Context context, final IFeature feature,
            final DatabaseActiveState state, final CcnfPreferences prefs) {
        // The map takes every state, but only ACTIVE and INACTIVE are written to the preferences,
        // so MISSING and NOT_IMPLEMENTED last only until this object is rebuilt. ConcurrentHashMap
        // rejects a null feature or state.
        stateMap.put(feature, state);
        if (DatabaseActiveState.ACTIVE.equals(state)) {
            prefs.setDatabaseActive(context, feature, true);
        } else if (DatabaseActiveState.INACTIVE.equals(state)) {
            prefs.setDatabaseActive(context, feature, false);
        }
    }
}
