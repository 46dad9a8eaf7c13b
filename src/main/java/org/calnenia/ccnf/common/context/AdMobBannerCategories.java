package org.calnenia.ccnf.common.context;

/**
 * Enumeration for the different AdMob banner ad categories for which AdMob
 * banner ids can be looked up with {@link ICcnfAppContext#getAdMobBannerUnitIdForCategory(android.content.Context, AdMobBannerCategories) getAdMobBannerUnitIdForCategory}.
 */
public enum AdMobBannerCategories {
    /** Ads for adding/removing/editing meals or searching in food list. */
    FOOD,
    /** Ads for adding/removing/editing sport training or searching in sport training list. */
    SPORT,
    /** Ads for adding/removing/editing body weight or searching in body weight list. */
    WEIGHT,
    /** Ads for analysis. */
    ANALYSIS,
    /** Ads for other places in the app. */
    MAIN
}
