/*
 * Enumerates the places in the app from which a purchase flow can be opened. Each constant carries
 * a fixed label, which toString returns instead of the constant name.
 */
package org.calnenia.ccnf.common.gui.billing;

public enum PurchaseSources {

    UNKNOWN("Unknown"),
    NAV_DRAWER("NavDrawer"),
    BROWSE_FOOD("BrowseFood"),
    MY_DAY_SPINNER("MyDaySpinner"),
    ANALYSIS_CHART_SPINNER("AnalysisChartSpinner"),
    WEIGHT_DIARY_CHART_SPINNER("WeightDiaryChartSpinner"),
    PREFS_ACTIVATE_DB("PrefsActivateDb"),
    IN_HOUSE_AD("InHouseAd"),
    PRO_VERSION_SNACKBAR("ProVersionCrouton"),
    PROMO_FIXED("PromoFixed"),
    PROMO_INDIVIDUAL("PromoIndividual"),
    MAIN_METRICS("MainMetrics"),
    HELP_CARD("HelpCard"),
    PURINE_TEST_PERIOD_CHECK("PurineTestPeriodCheck"),
    LOCAL_DATA_TRANSFER("LocalDataTransfer"),
    OFFLINE_DATATRANSFER("OfflineDataTransfer");


    private final String desc;

    private PurchaseSources(final String desc) {
        this.desc = desc;
    }

    /**
     * Any code that turns a source into a string gets the label, so PRO_VERSION_SNACKBAR yields
     * "ProVersionCrouton"; renaming a constant leaves that text unchanged.
     */
    @Override
    public String toString() {
        return this.desc;
    }

}
