/*
 * Connects the app's feature purchases to either the Google or the Samsung store. The store is
 * chosen in init from the app context, and the class keeps two shared maps: the features the store
 * offers, and the newest start date for each purchased feature. Google setup runs on the main
 * thread, builds a billing view model through the subclass and waits for its first billing state.
 * It then processes inventory and stored licenses on a worker thread and reports back on the main
 * thread. Samsung setup has two stages: the owned-list callback reports HAS_TO_BE_CONTINUED, and
 * the caller must then call completeInitIfRequired, which loads product details and reports
 * SUCCESS. Purchases, consumption and last-order lookups are refused until the feature map is
 * non-empty.
 */
package org.calnenia.android.common.billing;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelStoreOwner;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.calnenia.android.common.billing.appstore.AppStore;
import org.calnenia.android.common.context.IAppContext;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.prefs.CommonPreferences;
import org.calnenia.googleplaybilling.prefs.StoredLicense;
import org.calnenia.googleplaybilling.prefs.LicensePreferences;
import org.calnenia.android.common.billing.PurchaseTypes;

import velnovio.CharacterInfo;
import velnovio.GoogleFeatureProduct;

import billingstate.GoogleBillingState;

import billingbase.BaseBillingViewModel;

/**
 * Abstract base for the billing manager that also registers itself as the listener for Samsung
 * owned-list, product-detail, consumption and payment callbacks. Subclasses supply the Google
 * billing view model, the license check run during the Samsung owned-list scan, the Google
 * last-order lookup and, optionally, Samsung license generation. Each operation keeps one pending
 * listener in a field; a new request for the same kind of operation overwrites it.
 */
public abstract class AbstractBillingManager implements IBillingManager, OnGetOwnedListListener, OnGetProductsDetailsListener, OnConsumePurchasedItemsListener, OnPaymentListener {
    private static final String TAG = "AbstractBillingManager";
    /**
     * Set by init and not reset by onDestroy, so later callbacks can still reach the character
     * manager and preferences through it.
     */
    protected IAppContext appContext;
    /**
     * Null before init and after onDestroy; completeInitIfRequired treats null as a failed setup.
     */
    protected AppStore appStore;
    /**
     * Holds the application context taken in init rather than the caller's context; it is nulled
     * by onDestroy, which makes isBillingAvailable return false.
     */
    protected Context context;
    /**
     * Assigned only in BillingViewModelCallback.onSuccess, dropped by setUpGoogleBilling before a
     * rebuild and by onDestroy; purchaseGoogle fails when it is null.
     */
    protected BaseBillingViewModel googleBillingViewModel;
    /**
     * Shared by every instance because it is static; this class only reads it, and
     * getSupportedGoogleFeatureIds hands callers a copy.
     */
    protected static final List<String> SUPPORTED_GOOGLE_FEATURE_IDS = new ArrayList();
    /**
     * Joined with commas by getSamsungProductIdString for the product-details query; as a HashSet
     * its iteration order, and so the order in the joined string, is not fixed.
     */
    protected static final Set<String> SUPPORTED_SAMSUNG_FEATURE_IDS = new HashSet();
    /**
     * Start date requested for the pending purchase. purchase sets it, Samsung onPayment may move
     * it forward to the purchase time, and every finish or failure path resets it to null.
     */
    private Date licenseStartDate;
    /**
     * Pending init listener; the code nulls it after each init result so a later state change
     * cannot notify the same caller a second time.
     */
    private IInitBillingManagerListener initListener = null;
    private IPurchaseListener purchaseListener = null;
    private IConsumptionListener consumptionListener = null;
    /**
     * Maps a Google feature id to the newest start date seen for it and is written only through
     * putPurchasedFeatureIdAndDateIfNewer. It is a concurrent map because processInventory writes
     * it from a worker thread while other methods read it.
     */
    private final Map<String, Date> purchasedFeatures = new ConcurrentHashMap();
    /**
     * Keyed by feature id and filled from Google inventory or Samsung product details; while it is
     * empty isBillingAvailable is false, so purchase, consume and getLastOrderForFeatureId all
     * refuse to run.
     */
    private final Map<String, FeatureDetails> availableFeatures = new ConcurrentHashMap();
    private boolean supportedAppStore = false;
    /**
     * Each Samsung date is parsed with the dash pattern first and this dot pattern second.
     * SimpleDateFormat is not thread-safe, so every parse with either format runs inside
     * synchronized on this OLD instance, which serves as the one lock for both.
     */
    private static final SimpleDateFormat SAMSUNG_DATE_FORMAT_LONG_OLD = new SimpleDateFormat("yyyy.MM.dd hh:mm:ss", Locale.ENGLISH);
    private static final SimpleDateFormat SAMSUNG_DATE_FORMAT_LONG_NEW = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH);

    /**
     * Called from onGetOwnedProducts with the Google feature id mapped from the Samsung item, the
     * derived start date and the generated license; its boolean result is ignored here.
     */
    protected abstract boolean checkAndStoreLicense(String str, Date date, StoredLicense storedLicense);

    /**
     * Must eventually call the given callback; BillingViewModelCallback asks for onSuccess on the
     * UI thread, where it registers a LiveData observer.
     */
    protected abstract void createGoogleBillingViewModel(ViewModelStoreOwner viewModelStoreOwner, Application application, IAppContext iAppContext, LicensePreferences licensePreferences, IDataAccessCallback<BaseBillingViewModel> iDataAccessCallback);

    /**
     * Returns the live values view of the concurrent map, not a copy, so the collection reflects
     * features added or cleared after the call.
     */
    @Override
    public Collection<FeatureDetails> getAllAvailableFeatures() {
        return this.availableFeatures.values();
    }

    protected abstract void getLastOrderForFeatureIdGoogle(String str, IInventoryListener iInventoryListener);

    @Override
    public List<String> getSupportedGoogleFeatureIds() {
        return new ArrayList<>(SUPPORTED_GOOGLE_FEATURE_IDS);
    }

    @Override
    public void billingGotAttention(Context context, IAppContext iAppContext) {
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // version code falls back to 0 below
        }
        if (info == null) {
            iAppContext.getCommonPreferences(context).setLastBillingAttentionVersionCode(context, 0);
        } else {
            iAppContext.getCommonPreferences(context).setLastBillingAttentionVersionCode(context, info.versionCode);
        }
    }

    /**
     * Returns null by default; onPayment treats a null license as a failed purchase, so Samsung
     * purchases only succeed when a subclass overrides this.
     */
    protected StoredLicense generateLicenseFromSamsung(PurchaseVo purchaseVo, Context context, Date purchaseDate, Date startDate) {
        return null;
    }

    /**
     * Returns null by default, which makes onGetOwnedProducts skip checkAndStoreLicense for every
     * owned Samsung item.
     */
    protected StoredLicense generateLicenseFromSamsung(OwnedProductVo ownedProductVo, Context context, Date purchaseDate, Date startDate) {
        return null;
    }

    /**
     * Steps back from a subscription end date by the character's validity months and truncates to
     * midnight. Example: an end on the 20th at 16:45 with 3 validity months gives the 20th three
     * months earlier at 00:00:00.000. Calendar clamps the day, so the 31st minus one month from a
     * 30-day month lands on the 30th. It returns null when the end date is missing or no character
     * matches the feature id, and callers then drop or fall back for that item.
     */
    private Date calcStartDate(Date endDate, String googleFeatureId) {
        if (endDate == null) {
            Log.e(TAG, "No subscription end date!");
            return null;
        }
        CharacterInfo charInfo = this.appContext.getCharacterManager().getCharacterForGoogleFeatureId(googleFeatureId);
        if (charInfo == null) {
            Log.e(TAG, "No character for Google feature ID " + googleFeatureId);
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(endDate);
        // Field 2 is Calendar.MONTH; the negative amount subtracts months.
        cal.add(2, -charInfo.getValidityMonths());
        // Fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so these four sets move
        // the time to the start of the day.
        cal.set(11, 0);
        cal.set(12, 0);
        cal.set(13, 0);
        cal.set(14, 0);
        return cal.getTime();
    }

    @Override
    public void init(Context context, IAppContext appContext, ViewModelStoreOwner viewModelStoreOwner, Application application, IInitBillingManagerListener listener) {
        this.context = context.getApplicationContext();
        this.appContext = appContext;
        this.appStore = appContext.getCurrentAppStore(this.context);
        this.initListener = null;
        this.purchaseListener = null;
        this.licenseStartDate = null;
        this.consumptionListener = null;
        this.purchasedFeatures.clear();
        this.availableFeatures.clear();
        switch (this.appStore) {
            case GOOGLE:
                this.supportedAppStore = true;
                this.initListener = listener;
                // Google results arrive asynchronously through BillingViewModelCallback.
                initGoogle(viewModelStoreOwner, application);
                break;
            case SAMSUNG:
                this.supportedAppStore = true;
                this.initListener = listener;
                // Samsung results arrive in onGetOwnedProducts, which this object receives as the
                // IapHelper listener.
                initSamsung(this.context);
                break;
            default:
                this.supportedAppStore = false;
                break;
        }
        if (!this.supportedAppStore && listener != null) {
            listener.initBillingFailed();
        }
    }

    /**
     * Second Samsung stage: asks for details of every supported Samsung product, and onGetProducts
     * receives the answer and finishes init.
     */
    private void completeInitIfRequiredSamsung(Context context) {
        Log.i(TAG, "Querying product details...");
        IapHelper iapHelper = IapHelper.getInstance(context);
        // Production mode is set on the helper before each Samsung request in this class.
        iapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION);
        iapHelper.getProductsDetails(getSamsungProductIdString(), this);
    }

    @Override
    public void completeInitIfRequired(Context context, IInitBillingManagerListener listener) {
        this.initListener = listener;
        this.purchaseListener = null;
        this.licenseStartDate = null;
        this.consumptionListener = null;
        AppStore appStore = this.appStore;
        if (appStore == null) {
            if (listener != null) {
                listener.initBillingFailed();
                this.initListener = null;
            }
        } else if (AppStore.SAMSUNG.equals(appStore)) {
            this.availableFeatures.clear();
            completeInitIfRequiredSamsung(context);
        } else {
            IInitBillingManagerListener iInitBillingManagerListener = this.initListener;
            if (iInitBillingManagerListener != null) {
                iInitBillingManagerListener.initBillingFinished(BillingState.SUCCESS, null);
                this.initListener = null;
            }
        }
    }

    /**
     * Checks the shared fields, then posts setUpGoogleBilling to the main looper so that view
     * model creation runs on the main thread whichever thread called init.
     */
    private void initGoogle(final ViewModelStoreOwner viewModelStoreOwner, final Application application) {
        if (this.context == null || this.appContext == null) {
            Log.e(TAG, "context or appContext is null");
            IInitBillingManagerListener iInitBillingManagerListener = this.initListener;
            if (iInitBillingManagerListener != null) {
                iInitBillingManagerListener.initBillingFailed();
                this.initListener = null;
                return;
            }
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public final void run() {
                AbstractBillingManager.this.setUpGoogleBilling(viewModelStoreOwner, application);
            }
        });
    }

    /**
     * Clearing the owner's ViewModelStore removes every view model that owner holds, not just the
     * billing one; this happens only when a billing view model already exists. The new view model
     * is delivered later to BillingViewModelCallback.
     */
    private void setUpGoogleBilling(ViewModelStoreOwner viewModelStoreOwner, Application application) {
        if (this.googleBillingViewModel != null) {
            this.googleBillingViewModel = null;
            viewModelStoreOwner.getViewModelStore().clear();
        }
        Log.d(TAG, "Creating billing view model...");
        CommonPreferences licPrefs = this.appContext.getCommonPreferences(this.context);
        IDataAccessCallback<BaseBillingViewModel> callback = new BillingViewModelCallback();
        createGoogleBillingViewModel(viewModelStoreOwner, application, this.appContext, licPrefs, callback);
    }

    /**
     * Receives the Google billing view model, watches its billing state until the first non-null
     * value arrives, then loads inventory and completes or fails init.
     */
    class BillingViewModelCallback implements IDataAccessCallback<BaseBillingViewModel> {
        BillingViewModelCallback() {
        }

        @Override
        public boolean callOnSuccessFromUiThread() {
            // Returning true asks for onSuccess on the UI thread, where LiveData.observeForever
            // may be called.
            return true;
        }

        @Override
        public void onSuccess(BaseBillingViewModel result) {
            // A null result is only logged; the init listener stays set and receives no result
            // from this path.
            if (result == null) {
                Log.e(AbstractBillingManager.TAG, "Creation of Google billing view model failed! VM was null.");
                return;
            }
            AbstractBillingManager.this.googleBillingViewModel = result;
            final LiveData<GoogleBillingState> liveData = AbstractBillingManager.this.googleBillingViewModel.getBillingState();
            Observer<GoogleBillingState> observer = new Observer<GoogleBillingState>() {
                @Override
                public void onChanged(GoogleBillingState billingState) {
                    if (billingState != null) {
                        liveData.removeObserver(this);
                        final int resultCode = billingState.getResultCode();
                        if (resultCode != 0) {
                            Log.e(AbstractBillingManager.TAG, "Initialization of Google billing failed! Code " + resultCode);
                            Set<Integer> responseCodesSet = billingState.getResponseCodes();
                            // Joins all response codes with a leading comma and space, then cuts
                            // the first two characters; codes 3 and 6 become "3, 6".
                            if (responseCodesSet.size() > 1) {
                                StringBuilder codes = new StringBuilder();
                                for (Integer code : responseCodesSet) {
                                    codes.append(", ").append(code);
                                }
                                Log.e(AbstractBillingManager.TAG, "All response codes: " + codes.substring(2));
                            }
                            if (AbstractBillingManager.this.initListener != null) {
                                // The code maps a result of -2 to the Play Services outdated
                                // callback; every other failure code maps to the generic failure.
                                if (resultCode == -2) {
                                    AbstractBillingManager.this.initListener.initBillingFailedPlayServicesOutdated();
                                } else {
                                    AbstractBillingManager.this.initListener.initBillingFailed();
                                }
                                AbstractBillingManager.this.initListener = null;
                                return;
                            }
                            return;
                        }
                        Log.d(AbstractBillingManager.TAG, "Query inventory was successful.");
                        AbstractBillingManager.this.appContext.getCommonPreferences(AbstractBillingManager.this.context).setLastSuccessfulBillingServiceConnection(AbstractBillingManager.this.context, new Date());
                        // Copies the field into a final local so the worker thread keeps working
                        // on this view model even if the field changes; a null field here fails
                        // init.
                        final BaseBillingViewModel theBillingViewModel = AbstractBillingManager.this.googleBillingViewModel;
                        if (theBillingViewModel == null) {
                            Log.e(AbstractBillingManager.TAG, "Initialization of Google billing failed! VM is null");
                            if (AbstractBillingManager.this.initListener != null) {
                                AbstractBillingManager.this.initListener.initBillingFailed();
                                AbstractBillingManager.this.initListener = null;
                                return;
                            }
                            return;
                        }
                        // Inventory and license processing runs on a new worker thread; only the
                        // final notification is posted back to the main thread.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public final void run() {
                                processInventory(theBillingViewModel, billingState);
                            }
                        });
                        thread.start();
                    }
                }

                // Puts owned products and then available products into the feature map under their
                // feature ids, so an available entry replaces an owned one with the same id. Each
                // stored license is then matched to a character by description: unknown
                // descriptions are skipped, and known ones record their start date and register
                // the character.
                private void processInventory(BaseBillingViewModel theBillingViewModel, GoogleBillingState billingState) {
                    List<GoogleFeatureProduct> list = theBillingViewModel.getOwnedProducts().getValue();
                    if (list != null) {
                        for (GoogleFeatureProduct googleProduct : list) {
                            FeatureDetails featureDetails = FeatureDetails.createFromGoogle(googleProduct);
                            AbstractBillingManager.this.availableFeatures.put(featureDetails.getFeatureId(), featureDetails);
                        }
                    }
                    List<GoogleFeatureProduct> list2 = theBillingViewModel.getAvailableProducts().getValue();
                    if (list2 != null) {
                        for (GoogleFeatureProduct googleProduct2 : list2) {
                            FeatureDetails featureDetails2 = FeatureDetails.createFromGoogle(googleProduct2);
                            AbstractBillingManager.this.availableFeatures.put(featureDetails2.getFeatureId(), featureDetails2);
                        }
                    }
                    for (StoredLicense storedLicense : theBillingViewModel.getStoredLicenses()) {
                        String characterDesc = storedLicense.getCharacterDesc();
                        CharacterInfo character = AbstractBillingManager.this.appContext.getCharacterManager().getCharacterForDesc(characterDesc);
                        if (character == null) {
                            Log.e(AbstractBillingManager.TAG, "No character found for description \"" + characterDesc + "\", ignoring license.");
                        } else {
                            Date startDate = storedLicense.getStartDate();
                            // A character without a Google feature id is still registered as valid
                            // but gets no entry in purchasedFeatures.
                            if (character.getGoogleFeatureId() != null) {
                                AbstractBillingManager.this.putPurchasedFeatureIdAndDateIfNewer(character.getGoogleFeatureId(), startDate);
                            }
                            AbstractBillingManager.this.appContext.getCharacterManager().addValidCharacter(AbstractBillingManager.this.context, storedLicense, false);
                        }
                    }
                    Log.d(AbstractBillingManager.TAG, "Already purchased " + AbstractBillingManager.this.purchasedFeatures.size() + " out of " + AbstractBillingManager.this.availableFeatures.size() + " features.");
                    // Checked here on the worker thread and again in notifyInitFinished on the
                    // main thread, since the listener can be cleared between the two.
                    if (AbstractBillingManager.this.initListener != null) {
                        final Set<StoredLicense> newLicenses = billingState.getNewLicenses();
                        newLicenses.forEach(new Consumer() {
                            @Override
                            public final void accept(Object obj) {
                                Log.i(AbstractBillingManager.TAG, "Generated new license for character " + ((StoredLicense) obj).getCharacterDesc());
                            }
                        });
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public final void run() {
                                notifyInitFinished(newLicenses);
                            }
                        });
                    }
                }

                // Passes the newly generated licenses with SUCCESS and clears the listener, so
                // only the first notification reaches the caller.
                private void notifyInitFinished(Set newLicenses) {
                    if (AbstractBillingManager.this.initListener != null) {
                        AbstractBillingManager.this.initListener.initBillingFinished(BillingState.SUCCESS, newLicenses);
                        AbstractBillingManager.this.initListener = null;
                    }
                }
            };
            // observeForever is not tied to a lifecycle, so the observer has to remove itself,
            // which it does on its first non-null state.
            liveData.observeForever(observer);
            // Pushes an existing state to the observer directly when the live data already holds a
            // value and still has active observers.
            if (liveData.getValue() != null && liveData.hasActiveObservers()) {
                observer.onChanged((GoogleBillingState) liveData.getValue());
            }
        }

        @Override
        public void onFailure(IDataAccessError error) {
            // Creation failures and cancellations are only logged; the init listener is not
            // notified here.
            Log.e(AbstractBillingManager.TAG, "Creation of Google billing view model failed! " + error.getDescription(AbstractBillingManager.this.context));
        }

        @Override
        public void onCancelled() {
            Log.e(AbstractBillingManager.TAG, "Creation of Google billing view model failed! Cancelled.");
        }
    }

    /**
     * First Samsung stage: requests the owned list for all item types with this object as
     * listener, so onGetOwnedProducts handles the answer.
     */
    private void initSamsung(final Context context) {
        Log.i(TAG, "Querying inbox list...");
        IapHelper iapHelper = IapHelper.getInstance(context);
        iapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION);
        iapHelper.getOwnedList("all", this);
    }

    /**
     * Makes no store call: the given license is reported back as consumed right away and the
     * listener is cleared.
     */
    private void consumeGoogle(final String featureId, StoredLicense license) {
        if (this.consumptionListener != null) {
            this.consumptionListener.consumptionFinished(featureId, license);
            this.consumptionListener = null;
        }
    }

    /**
     * Sends the license's purchase-detail string to the helper as the items to consume. The
     * listener hears consumptionFinished as soon as the request is accepted, not from
     * onConsumePurchasedItems. On this success path the listener field stays set; the null-field
     * and exception paths clear it after consumptionFailed.
     */
    private void consumeSamsung(String featureId, StoredLicense license) {
        Context context = this.context;
        if (context == null || this.appContext == null) {
            Log.e(TAG, "context or appContext is null");
            if (this.consumptionListener != null) {
                this.consumptionListener.consumptionFailed(false);
                this.consumptionListener = null;
                return;
            }
            return;
        }
        IapHelper iapHelper = IapHelper.getInstance(context);
        iapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION);
        String purchaseDetail = license.getPurchaseDetail();
        try {
            iapHelper.consumePurchasedItems(purchaseDetail, this);
        } catch (IllegalStateException e) {
            Log.e(TAG, "Samsung purchase failed with exception: ", e);
            if (this.consumptionListener != null) {
                this.consumptionListener.consumptionFailed(false);
                this.consumptionListener = null;
            }
            return;
        }
        if (this.consumptionListener != null) {
            this.consumptionListener.consumptionFinished(featureId, license);
        }
    }

    @Override
    public void getLastOrderForFeatureId(String googleFeatureId, IInventoryListener listener) {
        if (!isBillingAvailable()) {
            listener.lastOrderForFeatureId(googleFeatureId, null);
            return;
        }
        switch (this.appStore) {
            case GOOGLE:
                getLastOrderForFeatureIdGoogle(googleFeatureId, listener);
                return;
            case SAMSUNG:
                getLastOrderForFeatureIdSamsung(googleFeatureId, listener);
                return;
            default:
                listener.lastOrderForFeatureId(googleFeatureId, null);
                return;
        }
    }

    /**
     * Uses its own owned-list listener that captures the feature id and caller, so this query
     * bypasses onGetOwnedProducts and its init handling.
     */
    private void getLastOrderForFeatureIdSamsung(final String featureId, final IInventoryListener listener) {
        if (this.context == null || this.appContext == null) {
            Log.e(TAG, "context or appContext is null");
            listener.lastOrderForFeatureId(featureId, null);
            return;
        }
        Log.i(TAG, "Querying inbox list...");
        IapHelper iapHelper = IapHelper.getInstance(this.context);
        iapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION);
        iapHelper.getOwnedList("all", new OnGetOwnedListListener() {
            @Override
            public final void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> ownedList) {
                AbstractBillingManager.this.handleOwnedListForLastOrder(featureId, listener, errorVo, ownedList);
            }
        });
    }

    /**
     * Finds the owned Samsung item mapped to featureId with the latest purchase date and turns it
     * into a license. For subscriptions, the second date is the computed period start,
     * calcStartDate of the subscription end; for other items it is the purchase date itself. An
     * item needs both dates to count, and a later item replaces the best so far only when its
     * purchase date is strictly later, so on equal dates the first one wins. A null errorVo, a
     * non-zero error code or no match gives a null license.
     */
    private void handleOwnedListForLastOrder(String featureId, IInventoryListener listener, ErrorVo errorVo, ArrayList<OwnedProductVo> ownedList) {
        Date startDateLastPurchase = null;
        Date endDateLastPurchase = null;
        OwnedProductVo lastOwnedProductVo = null;
        if (errorVo == null) {
            Log.e(TAG, "Failed to query Samsung owned list: errorVo = null");
            listener.lastOrderForFeatureId(featureId, null);
            return;
        }
        if (errorVo.getErrorCode() == 0) {
            Log.i(TAG, "Query inventory was successful.");
            if (ownedList != null) {
                Iterator<OwnedProductVo> it = ownedList.iterator();
                while (it.hasNext()) {
                    OwnedProductVo ownedVo = it.next();
                    String samsungItemId = ownedVo.getItemId();
                    String googleFeatureId = this.appContext.getCharacterManager().getGoogleFeatureIdForSamsungItemId(samsungItemId);
                    // Unmapped Samsung ids give a null Google id, which never equals the requested
                    // feature id.
                    if (featureId.equals(googleFeatureId)) {
                        Date purchaseDate = null;
                        // One ParsePosition serves both attempts. A failed parse leaves its index
                        // at 0 and sets the error index, so the fallback starts from the beginning
                        // and the logged index comes from the last attempt.
                        ParsePosition pos = new ParsePosition(0);
                        synchronized (SAMSUNG_DATE_FORMAT_LONG_OLD) {
                            try {
                                purchaseDate = SAMSUNG_DATE_FORMAT_LONG_NEW.parse(ownedVo.getPurchaseDate(), pos);
                                // parse with a ParsePosition reports failure by returning null
                                if (purchaseDate == null) {
                                    throw new IllegalArgumentException();
                                }
                            } catch (IllegalArgumentException e) {
                                try {
                                    purchaseDate = SAMSUNG_DATE_FORMAT_LONG_OLD.parse(ownedVo.getPurchaseDate(), pos);
                                    if (purchaseDate == null) {
                                        throw new IllegalArgumentException();
                                    }
                                } catch (IllegalArgumentException e2) {
                                    Log.e(TAG, "Parsing of Samsung purchase date failed: " + ownedVo.getPurchaseDate() + ", error position: " + pos.getErrorIndex());
                                }
                            }
                        }
                        // For non-subscriptions the period start is the purchase date itself.
                        Date endDate = purchaseDate;
                        if ("subscription".equals(ownedVo.getType())) {
                            Date endDate2 = null;
                            ParsePosition pos2 = new ParsePosition(0);
                            synchronized (SAMSUNG_DATE_FORMAT_LONG_OLD) {
                                try {
                                    endDate2 = SAMSUNG_DATE_FORMAT_LONG_NEW.parse(ownedVo.getSubscriptionEndDate(), pos2);
                                    if (endDate2 == null) {
                                        throw new IllegalArgumentException();
                                    }
                                } catch (IllegalArgumentException e3) {
                                    try {
                                        endDate2 = SAMSUNG_DATE_FORMAT_LONG_OLD.parse(ownedVo.getSubscriptionEndDate(), pos2);
                                        if (endDate2 == null) {
                                            throw new IllegalArgumentException();
                                        }
                                    } catch (IllegalArgumentException e4) {
                                        Log.e(TAG, "Parsing of Samsung subscription end date failed: " + ownedVo.getSubscriptionEndDate() + ", error position: " + pos2.getErrorIndex());
                                    }
                                }
                            }
                            // For subscriptions, endDate is the period start at midnight: the
                            // parsed subscription end minus the character's validity months.
                            endDate = calcStartDate(endDate2, googleFeatureId);
                            if (endDate == null) {
                                Log.e(TAG, "Subscription end date: " + ownedVo.getSubscriptionEndDate() + ", Samsung item ID " + samsungItemId);
                            }
                        }
                        if (purchaseDate == null) {
                            // When the purchase date cannot be parsed, the computed start stands
                            // in for it, so a subscription with a readable end date still counts.
                            purchaseDate = endDate;
                        }
                        if (purchaseDate != null && endDate != null && (lastOwnedProductVo == null || purchaseDate.after(startDateLastPurchase))) {
                            lastOwnedProductVo = ownedVo;
                            startDateLastPurchase = purchaseDate;
                            endDateLastPurchase = endDate;
                        }
                    }
                }
            }
            // The connection time is recorded whenever the query itself succeeded, even when no
            // item matched.
            this.appContext.getCommonPreferences(this.context).setLastSuccessfulBillingServiceConnection(this.context, new Date());
            if (lastOwnedProductVo == null) {
                listener.lastOrderForFeatureId(featureId, null);
                return;
            }
            CharacterInfo charInfo = this.appContext.getCharacterManager().getCharacterForGoogleFeatureId(featureId);
            // The purchase type comes from the character's auto-renew flag, not from Samsung's
            // item type.
            PurchaseTypes purchaseType = charInfo.isAutoRenewingSubscription() ? PurchaseTypes.SUBSCRIPTION : PurchaseTypes.ONE_TIME_PURCHASE;
            Calendar cal = Calendar.getInstance();
            cal.setTime(endDateLastPurchase);
            // Expiry is the period start plus the validity months at 23:59:59.999 that day. With
            // the calcStartDate example, a subscription ending on the 20th with 3 months starts at
            // midnight on the 20th three months earlier and expires at the last millisecond of the
            // 20th again.
            cal.add(2, charInfo.getValidityMonths());
            cal.set(11, 23);
            cal.set(12, 59);
            cal.set(13, 59);
            cal.set(14, 999);
            Date endDate3 = cal.getTime();
            // The store name is resolved from the class's context field; the purchase date, the
            // period start and the computed expiry go into the license in that order.
            listener.lastOrderForFeatureId(featureId, new StoredLicense(charInfo.getDescription(), lastOwnedProductVo.getPurchaseId(), startDateLastPurchase, endDateLastPurchase, endDate3, purchaseType.getId(), AppStore.SAMSUNG.getName(context), "", false, false));
            return;
        }
        Log.e(TAG, "Failed to query Samsung owned list: " + errorVo.getErrorCode());
        if (errorVo.getErrorString() != null) {
            Log.e(TAG, "Failed to query Samsung owned list: " + errorVo.getErrorString());
        }
        listener.lastOrderForFeatureId(featureId, null);
    }

    /**
     * Joins the supported Samsung ids with commas and no spaces, adding a comma only before the
     * second and later ids; ids x and y give "x,y".
     */
    private String getSamsungProductIdString() {
        StringBuilder productIdString = new StringBuilder();
        for (String productId : SUPPORTED_SAMSUNG_FEATURE_IDS) {
            if (productIdString.length() > 0) {
                productIdString.append(',');
            }
            productIdString.append(productId);
        }
        return productIdString.toString();
    }

    @Override
    public void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> products) {
        if (this.context == null || this.appContext == null) {
            Log.e(TAG, "context or appContext is null");
            IInitBillingManagerListener iInitBillingManagerListener = this.initListener;
            if (iInitBillingManagerListener != null) {
                iInitBillingManagerListener.initBillingFailed();
                this.initListener = null;
            }
        } else if (errorVo == null) {
            Log.e(TAG, "Failed to query Samsung product details: errorVo = null");
            IInitBillingManagerListener iInitBillingManagerListener2 = this.initListener;
            if (iInitBillingManagerListener2 != null) {
                iInitBillingManagerListener2.initBillingFailed();
                this.initListener = null;
            }
        } else if (errorVo.getErrorCode() != 0) {
            Log.e(TAG, "Failed to query Samsung product details: " + errorVo.getErrorCode());
            if (errorVo.getErrorString() != null) {
                Log.e(TAG, "Failed to query Samsung product details: " + errorVo.getErrorString());
            }
            IInitBillingManagerListener iInitBillingManagerListener3 = this.initListener;
            if (iInitBillingManagerListener3 != null) {
                iInitBillingManagerListener3.initBillingFailed();
                this.initListener = null;
            }
        } else {
            if (products != null) {
                Iterator<ProductVo> it = products.iterator();
                while (it.hasNext()) {
                    ProductVo product = it.next();
                    FeatureDetails featureDetails = FeatureDetails.createFromSamsung(product, this.appContext.getCharacterManager());
                    this.availableFeatures.put(featureDetails.getFeatureId(), featureDetails);
                }
            }
            Log.i(TAG, "Query product details was successful. Got " + this.availableFeatures.size() + " items.");
            this.appContext.getCommonPreferences(this.context).setLastSuccessfulBillingServiceConnection(this.context, new Date());
            IInitBillingManagerListener iInitBillingManagerListener4 = this.initListener;
            if (iInitBillingManagerListener4 != null) {
                iInitBillingManagerListener4.initBillingFinished(BillingState.SUCCESS, null);
                this.initListener = null;
            }
        }
    }

    @Override
    public void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> ownedProducts) {
        if (this.context == null || this.appContext == null) {
            Log.e(TAG, "context or appContext is null");
            IInitBillingManagerListener iInitBillingManagerListener = this.initListener;
            if (iInitBillingManagerListener != null) {
                iInitBillingManagerListener.initBillingFailed();
                this.initListener = null;
            }
        } else if (errorVo == null) {
            Log.e(TAG, "Failed to query Samsung owned list: errorVo = null");
            IInitBillingManagerListener iInitBillingManagerListener2 = this.initListener;
            if (iInitBillingManagerListener2 != null) {
                iInitBillingManagerListener2.initBillingFailed();
                this.initListener = null;
            }
        } else if (errorVo.getErrorCode() != 0) {
            Log.e(TAG, "Failed to query Samsung owned list: " + errorVo.getErrorCode());
            if (errorVo.getErrorString() != null) {
                Log.e(TAG, "Failed to query Samsung owned list: " + errorVo.getErrorString());
            }
            IInitBillingManagerListener iInitBillingManagerListener3 = this.initListener;
            if (iInitBillingManagerListener3 != null) {
                iInitBillingManagerListener3.initBillingFailed();
                this.initListener = null;
            }
        } else {
            if (ownedProducts != null) {
                Iterator<OwnedProductVo> it = ownedProducts.iterator();
                while (it.hasNext()) {
                    OwnedProductVo ownedVo = it.next();
                    // Reset for each item so dates from one item never leak into the next.
                    Date startDateLastPurchase = null;
                    Date endDateLastPurchase = null;
                    String samsungItemId = ownedVo.getItemId();
                    String googleFeatureId = this.appContext.getCharacterManager().getGoogleFeatureIdForSamsungItemId(samsungItemId);
                    ParsePosition pos = new ParsePosition(0);
                    synchronized (SAMSUNG_DATE_FORMAT_LONG_OLD) {
                        try {
                            startDateLastPurchase = SAMSUNG_DATE_FORMAT_LONG_NEW.parse(ownedVo.getPurchaseDate(), pos);
                            // parse with a ParsePosition reports failure by returning null
                            if (startDateLastPurchase == null) {
                                throw new IllegalArgumentException();
                            }
                        } catch (IllegalArgumentException e) {
                            try {
                                startDateLastPurchase = SAMSUNG_DATE_FORMAT_LONG_OLD.parse(ownedVo.getPurchaseDate(), pos);
                                if (startDateLastPurchase == null) {
                                    throw new IllegalArgumentException();
                                }
                            } catch (IllegalArgumentException e2) {
                                Log.e(TAG, "Parsing of Samsung purchase date failed: " + ownedVo.getPurchaseDate() + ", error position: " + pos.getErrorIndex());
                            }
                        }
                    }
                    if ("subscription".equals(ownedVo.getType())) {
                        ParsePosition pos2 = new ParsePosition(0);
                        synchronized (SAMSUNG_DATE_FORMAT_LONG_OLD) {
                            try {
                                endDateLastPurchase = SAMSUNG_DATE_FORMAT_LONG_NEW.parse(ownedVo.getSubscriptionEndDate(), pos2);
                                if (endDateLastPurchase == null) {
                                    throw new IllegalArgumentException();
                                }
                            } catch (IllegalArgumentException e3) {
                                try {
                                    endDateLastPurchase = SAMSUNG_DATE_FORMAT_LONG_OLD.parse(ownedVo.getSubscriptionEndDate(), pos2);
                                    if (endDateLastPurchase == null) {
                                        throw new IllegalArgumentException();
                                    }
                                } catch (IllegalArgumentException e4) {
                                    Log.e(TAG, "Parsing of Samsung subscription end date failed: " + ownedVo.getSubscriptionEndDate() + ", error position: " + pos2.getErrorIndex());
                                }
                            }
                        }
                        // As in the last-order lookup, the subscription end is turned into the
                        // period start: minus the validity months, at midnight.
                        endDateLastPurchase = calcStartDate(endDateLastPurchase, googleFeatureId);
                        if (endDateLastPurchase == null) {
                            Log.e(TAG, "Subscription end date: " + ownedVo.getSubscriptionEndDate() + ", Samsung item ID " + samsungItemId);
                        }
                    } else {
                        // A one-time item's period starts at its purchase date.
                        endDateLastPurchase = startDateLastPurchase;
                    }
                    if (startDateLastPurchase == null) {
                        // When the purchase date cannot be parsed, the computed subscription start
                        // is used in its place.
                        startDateLastPurchase = endDateLastPurchase;
                    }
                    // Items with neither date usable are skipped without a license; the parse
                    // errors were already logged above.
                    if (startDateLastPurchase != null && endDateLastPurchase != null) {
                        StoredLicense license = generateLicenseFromSamsung(ownedVo, this.context, startDateLastPurchase, endDateLastPurchase);
                        if (license != null) {
                            checkAndStoreLicense(googleFeatureId, endDateLastPurchase, license);
                        }
                    }
                }
            }
            Log.i(TAG, "Query owned list was successful. Already purchased " + this.purchasedFeatures.size() + " items.");
            this.appContext.getCommonPreferences(this.context).setLastSuccessfulBillingServiceConnection(this.context, new Date());
            IInitBillingManagerListener iInitBillingManagerListener4 = this.initListener;
            if (iInitBillingManagerListener4 != null) {
                iInitBillingManagerListener4.initBillingFinished(BillingState.HAS_TO_BE_CONTINUED, null);
                this.initListener = null;
            }
        }
    }

    @Override
    public void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<ConsumeVo> consumeItems) {
    }

    @Override
    public boolean isBillingAvailable() {
        return this.context != null && this.supportedAppStore && !this.availableFeatures.isEmpty();
    }

    @Override
    public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
        Date parsedDate;
        if (this.context == null || this.appContext == null) {
            Log.e(TAG, "context or appContext is null");
            IPurchaseListener iPurchaseListener = this.purchaseListener;
            if (iPurchaseListener != null) {
                this.licenseStartDate = null;
                iPurchaseListener.purchaseFailed(false);
                this.purchaseListener = null;
            }
        } else if (errorVo == null) {
            Log.e(TAG, "Error purchasing: errorVo = null");
            IPurchaseListener iPurchaseListener2 = this.purchaseListener;
            if (iPurchaseListener2 != null) {
                this.licenseStartDate = null;
                iPurchaseListener2.purchaseFailed(false);
                this.purchaseListener = null;
            }
        } else if (purchaseVo == null) {
            Log.e(TAG, "Error purchasing: errorVo = " + errorVo.dump() + ", purchaseVo = null");
            IPurchaseListener iPurchaseListener3 = this.purchaseListener;
            if (iPurchaseListener3 != null) {
                this.licenseStartDate = null;
                iPurchaseListener3.purchaseFailed(false);
                this.purchaseListener = null;
            }
        } else {
            String samsungItemId = purchaseVo.getItemId();
            if (errorVo.getErrorCode() != 0) {
                Log.e(TAG, "Error purchasing item ID " + samsungItemId + ": " + errorVo.getErrorCode());
                if (errorVo.getErrorString() != null) {
                    Log.e(TAG, "Error purchasing item ID " + samsungItemId + ": " + errorVo.getErrorString());
                }
                // Only for error code -1008 is the store's error string also shown to the user as
                // a short toast; duration 0 is Toast.LENGTH_SHORT.
                if (errorVo.getErrorCode() == -1008) {
                    Toast.makeText(this.context, errorVo.getErrorString(), 0).show();
                }
                IPurchaseListener iPurchaseListener4 = this.purchaseListener;
                if (iPurchaseListener4 != null) {
                    this.licenseStartDate = null;
                    iPurchaseListener4.purchaseFailed(false);
                    this.purchaseListener = null;
                    return;
                }
                return;
            }
            ParsePosition pos = new ParsePosition(0);
            synchronized (SAMSUNG_DATE_FORMAT_LONG_OLD) {
                try {
                    parsedDate = SAMSUNG_DATE_FORMAT_LONG_NEW.parse(purchaseVo.getPurchaseDate(), pos);
                    // parse with a ParsePosition reports failure by returning null
                    if (parsedDate == null) {
                        throw new IllegalArgumentException();
                    }
                } catch (IllegalArgumentException e) {
                    try {
                        parsedDate = SAMSUNG_DATE_FORMAT_LONG_OLD.parse(purchaseVo.getPurchaseDate(), pos);
                        if (parsedDate == null) {
                            throw new IllegalArgumentException();
                        }
                    } catch (IllegalArgumentException e2) {
                        parsedDate = null;
                        Log.e(TAG, "Parsing of Samsung purchase date failed: " + purchaseVo.getPurchaseDate() + ", error position: " + pos.getErrorIndex());
                    }
                }
            }
            // An unparsable purchase date falls back to the current time.
            Date purchaseDate = parsedDate == null ? new Date() : parsedDate;
            // The license start is never earlier than the purchase time. With no requested start
            // it becomes now and is then raised to the purchase date if that is later; a requested
            // start after the purchase is kept as it is.
            if (this.licenseStartDate == null) {
                this.licenseStartDate = new Date();
            }
            if (this.licenseStartDate.before(purchaseDate)) {
                this.licenseStartDate = purchaseDate;
            }
            StoredLicense license = generateLicenseFromSamsung(purchaseVo, this.context, purchaseDate, this.licenseStartDate);
            if (license == null) {
                IPurchaseListener iPurchaseListener5 = this.purchaseListener;
                if (iPurchaseListener5 != null) {
                    this.licenseStartDate = null;
                    iPurchaseListener5.purchaseFailed(false);
                    this.purchaseListener = null;
                    return;
                }
                return;
            }
            String googleFeatureId = this.appContext.getCharacterManager().getGoogleFeatureIdForSamsungItemId(samsungItemId);
            // Passes true to addValidCharacter, where the Google inventory and purchase paths pass
            // false.
            this.appContext.getCharacterManager().addValidCharacter(this.context, license, true);
            putPurchasedFeatureIdAndDateIfNewer(googleFeatureId, this.licenseStartDate);
            Log.i(TAG, "Purchase of feature " + googleFeatureId + " successful.");
            IPurchaseListener iPurchaseListener6 = this.purchaseListener;
            if (iPurchaseListener6 != null) {
                iPurchaseListener6.purchaseFinished(googleFeatureId, license);
                this.purchaseListener = null;
                this.licenseStartDate = null;
            }
        }
    }

    @Override
    public void purchase(final Activity activity, final String featureId, Date licenseStartDate, IPurchaseListener listener) {
        if (!isBillingAvailable()) {
            Log.e(TAG, "No billing available: " + (this.appStore != null ? this.appStore.name() : "null") + " / " + this.supportedAppStore + " / " + this.availableFeatures.size());
            if (listener != null) {
                listener.purchaseFailed(false);
                return;
            }
            return;
        }
        this.purchaseListener = null;
        this.licenseStartDate = licenseStartDate;
        Log.i(TAG, "Launching purchase of feature " + featureId + "...");
        switch (this.appStore) {
            case GOOGLE:
                this.purchaseListener = listener;
                purchaseGoogle(activity, featureId);
                return;
            case SAMSUNG:
                this.purchaseListener = listener;
                purchaseSamsung(featureId);
                return;
            default:
                Log.e(TAG, "Unknown app store: " + this.appStore.name());
                this.licenseStartDate = null;
                if (listener != null) {
                    listener.purchaseFailed(false);
                    return;
                }
                return;
        }
    }

    /**
     * Maps the Google feature id to a Samsung item id and starts the payment with an empty second
     * argument; the outcome arrives in onPayment. An IllegalStateException from the helper is
     * reported as purchaseFailed.
     */
    private void purchaseSamsung(final String featureId) {
        if (this.context == null || this.appContext == null) {
            Log.e(TAG, "context or appContext is null");
            IPurchaseListener iPurchaseListener = this.purchaseListener;
            if (iPurchaseListener != null) {
                this.licenseStartDate = null;
                iPurchaseListener.purchaseFailed(false);
                this.purchaseListener = null;
                return;
            }
            return;
        }
        String samsungItemId = this.appContext.getCharacterManager().getSamsungItemIdForGoogleFeatureId(featureId);
        IapHelper iapHelper = IapHelper.getInstance(this.context);
        iapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION);
        try {
            iapHelper.startPayment(samsungItemId, "", this);
        } catch (IllegalStateException e) {
            Log.e(TAG, "Samsung purchase failed with exception: ", e);
            IPurchaseListener iPurchaseListener2 = this.purchaseListener;
            if (iPurchaseListener2 != null) {
                this.licenseStartDate = null;
                iPurchaseListener2.purchaseFailed(false);
                this.purchaseListener = null;
            }
        }
    }

    /**
     * Runs launchGooglePurchase on the activity's UI thread, because it registers a LiveData
     * observer and starts the purchase flow. A null view model, as left by onDestroy, reports
     * purchaseFailed instead.
     */
    private void purchaseGoogle(final Activity activity, final String featureId) {
        if (this.context == null || this.appContext == null) {
            Log.e(TAG, "context or appContext is null");
            this.licenseStartDate = null;
            IPurchaseListener iPurchaseListener = this.purchaseListener;
            if (iPurchaseListener != null) {
                iPurchaseListener.purchaseFailed(false);
                this.purchaseListener = null;
                return;
            }
            return;
        }
        final BaseBillingViewModel theBillingViewModel = this.googleBillingViewModel;
        if (theBillingViewModel != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    AbstractBillingManager.this.launchGooglePurchase(theBillingViewModel, featureId, activity);
                }
            });
            return;
        }
        Log.e(TAG, "Billing manager was already disposed!");
        this.licenseStartDate = null;
        IPurchaseListener iPurchaseListener2 = this.purchaseListener;
        if (iPurchaseListener2 != null) {
            iPurchaseListener2.purchaseFailed(false);
            this.purchaseListener = null;
        }
    }

    /**
     * One-shot observer for a single Google purchase. On its first non-null state it removes
     * itself and clears the requested start date. Result 0 counts as success, 7 as already owned,
     * and any other code as failure.
     */
    class PurchaseStateObserver implements Observer<GoogleBillingState> {
        final String featureId;
        final LiveData<GoogleBillingState> liveData;

        PurchaseStateObserver(LiveData<GoogleBillingState> liveData, String featureId) {
            this.liveData = liveData;
            this.featureId = featureId;
        }

        @Override
        public void onChanged(GoogleBillingState billingState) {
            if (billingState != null) {
                this.liveData.removeObserver(this);
                AbstractBillingManager.this.licenseStartDate = null;
                int resultCode = billingState.getResultCode();
                if (resultCode == 0) {
                    Log.d(AbstractBillingManager.TAG, "Purchase was successful.");
                    AbstractBillingManager.this.appContext.getCommonPreferences(AbstractBillingManager.this.context).setLastSuccessfulBillingServiceConnection(AbstractBillingManager.this.context, new Date());
                    // Every new license with a known character is registered and recorded, but
                    // only the first one the set's iterator yields goes back to the listener; with
                    // licenses A then B, both are stored and the caller gets A. With no valid
                    // license the caller gets null.
                    Set<StoredLicense> newLicenses = billingState.getNewLicenses();
                    Log.i(AbstractBillingManager.TAG, "Purchase of feature " + this.featureId + " successful.");
                    Log.i(AbstractBillingManager.TAG, "Found " + newLicenses.size() + " newly purchased licenses.");
                    StoredLicense licenseToConsider = null;
                    Iterator<StoredLicense> it = newLicenses.iterator();
                    while (it.hasNext()) {
                        StoredLicense storedLicense = it.next();
                        String characterDesc = storedLicense.getCharacterDesc();
                        CharacterInfo character = AbstractBillingManager.this.appContext.getCharacterManager().getCharacterForDesc(characterDesc);
                        if (character == null) {
                            Log.e(AbstractBillingManager.TAG, "No character found for description \"" + characterDesc + "\", ignoring license.");
                        } else {
                            Date startDate = storedLicense.getStartDate();
                            if (character.getGoogleFeatureId() != null) {
                                AbstractBillingManager.this.putPurchasedFeatureIdAndDateIfNewer(character.getGoogleFeatureId(), startDate);
                            }
                            AbstractBillingManager.this.appContext.getCharacterManager().addValidCharacter(AbstractBillingManager.this.context, storedLicense, false);
                            if (licenseToConsider == null) {
                                Log.i(AbstractBillingManager.TAG, "Generated new license for character " + character.getDescription());
                                licenseToConsider = storedLicense;
                            } else {
                                Log.i(AbstractBillingManager.TAG, "License was already generated, no further processing for character " + character.getDescription());
                            }
                        }
                    }
                    Log.d(AbstractBillingManager.TAG, "Already purchased " + AbstractBillingManager.this.purchasedFeatures.size() + " out of " + AbstractBillingManager.this.availableFeatures.size() + " features.");
                    if (AbstractBillingManager.this.purchaseListener != null) {
                        AbstractBillingManager.this.purchaseListener.purchaseFinished(this.featureId, licenseToConsider);
                        AbstractBillingManager.this.purchaseListener = null;
                        return;
                    }
                    return;
                }
                Log.e(AbstractBillingManager.TAG, "Error purchasing: code = " + resultCode + ", feature ID = " + this.featureId);
                Set<Integer> responseCodesSet = billingState.getResponseCodes();
                if (responseCodesSet.size() > 1) {
                    StringBuilder codes = new StringBuilder();
                    Iterator<Integer> it2 = responseCodesSet.iterator();
                    while (it2.hasNext()) {
                        Integer code = it2.next();
                        codes.append(", ").append(code);
                    }
                    Log.e(AbstractBillingManager.TAG, "All response codes: " + codes.substring(2));
                }
                // The code treats result 7 as the item already being owned and reports it through
                // purchaseItemAlreadyOwned rather than as a failure.
                if (resultCode == 7) {
                    Log.e(AbstractBillingManager.TAG, "Item " + this.featureId + " was already owned.");
                    if (AbstractBillingManager.this.purchaseListener != null) {
                        AbstractBillingManager.this.purchaseListener.purchaseItemAlreadyOwned(this.featureId);
                        AbstractBillingManager.this.purchaseListener = null;
                        return;
                    }
                    return;
                }
                if (AbstractBillingManager.this.purchaseListener != null) {
                    AbstractBillingManager.this.purchaseListener.purchaseFailed(false);
                    AbstractBillingManager.this.purchaseListener = null;
                }
            }
        }
    }

    /**
     * Looks for the product to buy first in the owned products and then in the available ones,
     * taking the first whose product id equals featureId. An unknown id reports purchaseFailed
     * without starting a flow. The purchase-state observer is registered before the flow is
     * launched.
     */
    private void launchGooglePurchase(BaseBillingViewModel theBillingViewModel, String featureId, Activity activity) {
        GoogleFeatureProduct productForPurchase = null;
        List<GoogleFeatureProduct> ownedProducts = theBillingViewModel.getOwnedProducts().getValue();
        if (ownedProducts != null) {
            Iterator<GoogleFeatureProduct> it = ownedProducts.iterator();
            while (true) {
                if (it.hasNext()) {
                    GoogleFeatureProduct product = it.next();
                    if (featureId.equals(product.getDetails().getProductId())) {
                        productForPurchase = product;
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        if (productForPurchase == null) {
            List<GoogleFeatureProduct> availableProducts = theBillingViewModel.getAvailableProducts().getValue();
            if (availableProducts != null) {
                Iterator<GoogleFeatureProduct> it2 = availableProducts.iterator();
                while (true) {
                    if (it2.hasNext()) {
                        GoogleFeatureProduct product2 = it2.next();
                        if (featureId.equals(product2.getDetails().getProductId())) {
                            productForPurchase = product2;
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
        }
        if (productForPurchase == null) {
            Log.e(TAG, "Google purchase failed. Unknown feature ID: " + featureId);
            this.licenseStartDate = null;
            if (this.purchaseListener != null) {
                this.purchaseListener.purchaseFailed(false);
                this.purchaseListener = null;
                return;
            }
            return;
        }
        LiveData<GoogleBillingState> liveData = theBillingViewModel.getPurchaseState();
        liveData.observeForever(new PurchaseStateObserver(liveData, featureId));
        theBillingViewModel.launchPurchaseFlow(activity, productForPurchase);
    }

    @Override
    public void consume(String featureId, StoredLicense license, IConsumptionListener listener) {
        if (!isBillingAvailable()) {
            if (listener != null) {
                listener.consumptionFailed(false);
                return;
            }
            return;
        }
        this.consumptionListener = null;
        Log.i(TAG, "Launching consumption of feature " + featureId + "...");
        switch (this.appStore) {
            case GOOGLE:
                this.consumptionListener = listener;
                consumeGoogle(featureId, license);
                return;
            case SAMSUNG:
                this.consumptionListener = listener;
                consumeSamsung(featureId, license);
                return;
            default:
                if (listener != null) {
                    listener.consumptionFailed(false);
                    return;
                }
                return;
        }
    }

    @Override
    public FeatureDetails getFeatureDetails(String googleFeatureId) {
        return this.availableFeatures.get(googleFeatureId);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Destroying billing manager.");
        this.supportedAppStore = false;
        this.appStore = null;
        this.context = null;
        this.purchasedFeatures.clear();
        this.availableFeatures.clear();
        this.initListener = null;
        this.purchaseListener = null;
        this.licenseStartDate = null;
        this.consumptionListener = null;
        this.googleBillingViewModel = null;
    }

    /**
     * Keeps only the newest start date per feature: a later date replaces the stored one, while an
     * earlier or null date leaves it unchanged. When nothing is stored yet the date must be
     * non-null, because ConcurrentHashMap rejects null values.
     */
    protected final void putPurchasedFeatureIdAndDateIfNewer(String googleProductId, Date startDate) {
        Date oldStoredDate = this.purchasedFeatures.get(googleProductId);
        if (oldStoredDate == null || (startDate != null && startDate.after(oldStoredDate))) {
            this.purchasedFeatures.put(googleProductId, startDate);
        }
    }

    @Override
    public void logGoogleLiveDataStatus() {
        if (this.googleBillingViewModel != null) {
            this.googleBillingViewModel.logLiveDataStatus();
        }
    }
}
