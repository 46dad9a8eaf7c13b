package org.calnenia.ccnf.common.gui.widget;

/**
 * The alarm settings for all widgets
 * 
 */
interface IWidgetAlarmSettings {

    /**
     * The hour of the daily alarm (UTC)
     */
    int SCHEDULED_TIME_HOUR = 0;

    /**
     * The minute of the daily alarm (UTC)
     */
    int SCHEDULED_TIME_MINUTE = 1;

    /**
     * String id of "UTC" time zone
     */
    String TIME_ZONE_UTC = "UTC";

}
