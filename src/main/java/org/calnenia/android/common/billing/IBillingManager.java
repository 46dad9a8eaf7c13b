package org.calnenia.android.common.billing;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.lifecycle.ViewModelStoreOwner;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.calnenia.android.common.context.IAppContext;
import org.calnenia.googleplaybilling.prefs.StoredLicense;

/**
 * Defines the client interface of all billing managers.
 */
public interface IBillingManager {
    /**
     * Initializes the billing manager.
     *
     * @param activity                   the calling context
     * @param applicationDelegate        the app context
     * @param lifeCycleOwner             the lifecycle component
     * @param application                the application
     * @param initBillingManagerListener listener for notification about completion or failure of initialization
     */
    void init(Context activity, IAppContext applicationDelegate, ViewModelStoreOwner lifeCycleOwner, Application application, IInitBillingManagerListener initBillingManagerListener);

    /**
     * Completes the initialization, if required.
     *
     * @param activity                   the calling context
     * @param initBillingManagerListener listener for notification about completion or failure of initialization
     */
    void completeInitIfRequired(Context activity, IInitBillingManagerListener initBillingManagerListener);


    /**
     * Logs the states of all live data objects used by this billing manager. Used for debugging only!
     */
    void logGoogleLiveDataStatus();

    /**
     * Returns true if the in-app billing is available right now.
     *
     * @return true if the in-app billing is available
     */
    boolean isBillingAvailable();

    /**
     * Determines whether an activity requires attention.
     *
     * @param activity the calling context
     * @param application the app context
     * @return true if something happened which needs to be renewed in the currently running activity
     */
    boolean billingRequiresAttention(Context activity, IAppContext application);

    /**
     * Is called when an activity took care of the billing attention.
     *
     * @param activity the calling context
     * @param application the app context
     */
    void billingGotAttention(Context activity, IAppContext application);

    /**
     * Returns the supported Google Play feature Ids.
     *
     * @return the supported Google feature Ids
     */
    List<String> getSupportedGoogleFeatureIds();

    /**
     * Returns true if the given feature has to be consumed immediately.
     *
     * @param featureId the feature Id
     * @return true if the feature has to be consumed immediately
     */
    boolean doConsumeImmediately(String featureId);

    /**
     * Consumes a certain feature.
     *
     * @param featureId the feature Id
     * @param license   the license
     * @param listener  the listener
     */
    void consume(String featureId, StoredLicense license, IConsumptionListener listener);

    /**
     * Purchases a feature.
     *
     * @param activity          the activity
     * @param featureId         the Id of the feature
     * @param transactionDate   the transaction date
     * @param purchaseListener  the purchase listener
     */
    void purchase(Activity activity, String featureId, Date transactionDate, IPurchaseListener purchaseListener);

    /**
     * Requests the last order for a feature Id.
     *
     * @param legacyFeatureId  the feature Id
     * @param inventoryListener the inventory listener
     */
    void getLastOrderForFeatureId(String legacyFeatureId, IInventoryListener inventoryListener);

    /**
     * Returns a collection with the details of all available features.
     *
     * @return collection with all feature details
     */
    Collection<FeatureDetails> getAllAvailableFeatures();

    /**
     * Returns all details regarding the given unique feature Id.
     *
     * @param uniqueFeatureId unique feature Id
     * @return details of the given feature Id
     */
    FeatureDetails getFeatureDetails(String uniqueFeatureId);

    /**
     * Called by the activity in <code>onDestroy</code>.
     */
    void onDestroy();
}
