package org.calnenia.ccnf.common.gui.util.serversync;

import java.util.Date;

/**
 * A simple struct to specify aspects to synchronize with the server and status display information.
 * 
 */
public class ServerSyncConfig
{
    /** Set to true to sync all foods. */
    public boolean syncAllFoods;
    /** Set to true to sync all food categories. */
    public boolean syncFoodCategories;
    /** Set to true to sync all food favorites. */
    public boolean syncFoodFavorites;
    /** Set to true to sync all sports and sport categories. */
    public boolean syncSportCategoriesAndSports;
    /** Set to true to sync all sport favorites. */
    public boolean syncSportFavorites;
    /** Set to true to sync profile data. */
    public boolean syncProfile;
    /** Set to true to sync all food diary consumption entries. */
    public boolean syncConsumptions;
    /** Set to true to sync all daily value entries. */
    public boolean syncDailyValues;
    /** Set to true to sync all training entries. */
    public boolean syncTrainings;
    /** Set to true to sync all job activities. */
    public boolean syncJobActivities;
    /** Set to true to sync lists. */
    public boolean syncLists;
    /** Set to true to sync events. */
    public boolean syncEvents;
    /** Set to true to sync food producers. */
    public boolean syncProducers;
    /** Set to true to sync the weight diary. */
    public boolean syncWeightDiary;

    /** The start date for the sync procedure. */
    public Date startDate;
    /** The end date for the sync procedure. */
    public Date endDate;
    /** The food ID that a sync activity was started for. */
    public long foodId;

    /** The title of the progress dialog to display. */
    public String progressDialogTitle;
    /** The message of the progress dialog to display. */
    public String progressDialogMessage;
}
