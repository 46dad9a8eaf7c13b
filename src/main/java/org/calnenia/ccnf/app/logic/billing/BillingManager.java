/*
 * Extends the shared billing manager for this app. A static block registers the character feature
 * IDs accepted on each store, and instance methods supply store settings and the billing view
 * model. The view model is built only after the internal database arrives through an asynchronous
 * callback, which also forwards cancellation and failure to the caller. The complimentary upgrade
 * check reads owned features and characters and, when it succeeds, also records a ZED license as a
 * side effect.
 */
package org.calnenia.ccnf.app.logic.billing;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import app.billing.AbstractCcnfBillingRepository;
import repoprovider.BillingRepositoryProvider;

import billing.viewmodel.CcnfBillingViewModel;
import billing.viewmodel.CcnfBillingViewModelFactory;

import velnovio.CharacterInfo;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.calnenia.android.common.billing.AbstractBillingManager;
import org.calnenia.android.common.billing.appstore.AppStore;
import org.calnenia.android.common.billing.characters.ICharacterManager;
import org.calnenia.android.common.context.IAppContext;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import org.calnenia.ccnf.common.logic.billing.AbstractCcnfBillingManager;
import org.calnenia.ccnf.common.logic.characters.CharacterEnum;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;
import org.calnenia.googleplaybilling.prefs.LicensePreferences;
import org.calnenia.googleplaybilling.prefs.StoredLicense;
import org.calnenia.android.common.billing.PurchaseTypes;

import billingbase.BaseBillingViewModel;

public class BillingManager extends AbstractCcnfBillingManager {
    /**
     * Handed to the base class through getVersionCodeThatRequiresStoreAttention; nothing in this
     * class compares against it.
     */
    private static final int REQUIRES_ATTENTION_IF_OLDER_THAN_VERSION_CODE = 148;

    static {
        // Runs once when the class is initialized and adds to static sets declared in
        // AbstractBillingManager, so every instance shares these registrations.
        AbstractBillingManager.SUPPORTED_GOOGLE_FEATURE_IDS.add(CharacterEnum.JULES.getGoogleFeatureId());
        AbstractBillingManager.SUPPORTED_GOOGLE_FEATURE_IDS.add(CharacterEnum.MIA.getGoogleFeatureId());
        AbstractBillingManager.SUPPORTED_GOOGLE_FEATURE_IDS.add(CharacterEnum.BUTCH.getGoogleFeatureId());
        AbstractBillingManager.SUPPORTED_GOOGLE_FEATURE_IDS.add(CharacterEnum.WINSTON.getGoogleFeatureId());
        AbstractBillingManager.SUPPORTED_GOOGLE_FEATURE_IDS.add(CharacterEnum.ESMERALDA.getGoogleFeatureId());
        AbstractBillingManager.SUPPORTED_GOOGLE_FEATURE_IDS.add(CharacterEnum.KOONS.getGoogleFeatureId());
        AbstractBillingManager.SUPPORTED_GOOGLE_FEATURE_IDS.add(CharacterEnum.ZED.getGoogleFeatureId());
        AbstractBillingManager.SUPPORTED_GOOGLE_FEATURE_IDS.add(CharacterEnum.BRETT.getGoogleFeatureId());
        AbstractBillingManager.SUPPORTED_GOOGLE_FEATURE_IDS.add(CharacterEnum.BUDD.getGoogleFeatureId());
        AbstractBillingManager.SUPPORTED_GOOGLE_FEATURE_IDS.add(CharacterEnum.BUDD2.getGoogleFeatureId());
        AbstractBillingManager.SUPPORTED_GOOGLE_FEATURE_IDS.add(CharacterEnum.MARSELLUS.getGoogleFeatureId());

        // The Samsung list has nine entries: BUDD2 and MARSELLUS are registered only for Google.
        AbstractBillingManager.SUPPORTED_SAMSUNG_FEATURE_IDS.add(CharacterEnum.JULES.getSamsungItemId());
        AbstractBillingManager.SUPPORTED_SAMSUNG_FEATURE_IDS.add(CharacterEnum.MIA.getSamsungItemId());
        AbstractBillingManager.SUPPORTED_SAMSUNG_FEATURE_IDS.add(CharacterEnum.BUTCH.getSamsungItemId());
        AbstractBillingManager.SUPPORTED_SAMSUNG_FEATURE_IDS.add(CharacterEnum.WINSTON.getSamsungItemId());
        AbstractBillingManager.SUPPORTED_SAMSUNG_FEATURE_IDS.add(CharacterEnum.ESMERALDA.getSamsungItemId());
        AbstractBillingManager.SUPPORTED_SAMSUNG_FEATURE_IDS.add(CharacterEnum.KOONS.getSamsungItemId());
        AbstractBillingManager.SUPPORTED_SAMSUNG_FEATURE_IDS.add(CharacterEnum.ZED.getSamsungItemId());
        AbstractBillingManager.SUPPORTED_SAMSUNG_FEATURE_IDS.add(CharacterEnum.BRETT.getSamsungItemId());
        AbstractBillingManager.SUPPORTED_SAMSUNG_FEATURE_IDS.add(CharacterEnum.BUDD.getSamsungItemId());
    }

    /**
     * Builds a one-time-purchase license named after the character's description, with the current
     * time as purchase date and the widest validity window the license type offers, tagged with
     * the current store's name. It then registers the license with the character manager and
     * records the feature ID with the current date. Its only caller is
     * isEligibleForFullProComplimentaryUpgrade.
     */
    private void storeFullProComplimentaryUpgrade(Context ctx, ICcnfAppContext appContext, CharacterInfo character) {
        AppStore appStore = appContext.getCurrentAppStore(ctx);
        StoredLicense lic =
                new StoredLicense(character.getDescription(), "<legacy license>", new Date(),
                        StoredLicense.Companion.getEarliestDate(), StoredLicense.Companion.getLatestDate(),
                        PurchaseTypes.ONE_TIME_PURCHASE.getId(), appStore.getName(ctx), "", false, false);
        appContext.getCharacterManager().addValidCharacter(ctx, lic, true);
        putPurchasedFeatureIdAndDateIfNewer(character.getGoogleFeatureId(), new Date());
    }

    /**
     * Requests the internal database and, once it is delivered, wires repository, factory and view
     * model before reporting the model to dataAccessCallback. Cancellation and failure are passed
     * through unchanged.
     */
    @Override
    protected void createGoogleBillingViewModel(ViewModelStoreOwner viewModelStoreOwner,
                                                Application application, final IAppContext appContext,
                                                final LicensePreferences prefs,
                                                IDataAccessCallback<BaseBillingViewModel> dataAccessCallback) {
        IDataAccessCallback<ICcnfDatabase> dac = new IDataAccessCallback<ICcnfDatabase>() {
            private void createViewModelWithDatabase(ICcnfDatabase dbAccess) {
                AbstractCcnfBillingRepository repository =
                        BillingRepositoryProvider.Companion.create((ICcnfAppContext) appContext, application,
                                prefs, dbAccess);
                CcnfBillingViewModelFactory factory =
                        new CcnfBillingViewModelFactory(application, repository);
                ViewModelProvider provider =
                        new ViewModelProvider(viewModelStoreOwner, factory);
                // ViewModelProvider returns the instance already held in the owner's store if
                // there is one, and calls the factory only when there is none. A repeated call
                // with the same owner therefore gets the first view model, and the repository
                // built for that call goes unused.
                BaseBillingViewModel m = provider.get(CcnfBillingViewModel.class);
                dataAccessCallback.onSuccess(m);
            }

            @Override
            public boolean callOnSuccessFromUiThread() {
                // Asks for onSuccess to be delivered on the UI thread, where the view model is
                // then created and handed on.
                return true;
            }

            @Override
            public void onCancelled() {
                dataAccessCallback.onCancelled();
            }

            @Override
            public void onFailure(IDataAccessError error) {
                dataAccessCallback.onFailure(error);
            }

            @Override
            public void onSuccess(ICcnfDatabase dataAccess) {
                createViewModelWithDatabase(dataAccess);
            }
        };

        ((ICcnfAppContext) appContext).getDataAccess().getInternalDatabaseAccess(null, dac);
    }

    @Override
    public boolean doConsumeImmediately(String featureId) {
        // Ignores featureId, so every purchase is consumed immediately.
        return true;
    }

    @Override
    public int getVersionCodeThatRequiresStoreAttention() {
        return REQUIRES_ATTENTION_IF_OLDER_THAN_VERSION_CODE;
    }

    /**
     * Returns false at once if either pro feature is already valid. Otherwise it is eligible with
     * both EU and US databases, or with BUTCH, or with exactly one database plus MIA. Example: EU
     * database plus MIA gives countEuUs 1, BUTCH invalid, MIA valid, so ZED is stored and true
     * returned. MIA alone gives countEuUs 0, so the MIA check is skipped and the result is false.
     * A true result always stores the license first, so this check has a side effect.
     */
    @Override
    public boolean isEligibleForFullProComplimentaryUpgrade(Context ctx,
                                                            ICcnfAppContext appContext) {
        ICharacterManager m = appContext.getCharacterManager();
        if (m.isFeatureValid(ctx, false, FeatureEnum.FEATURE_FULL_PRO_CLASSIC) ||
            m.isFeatureValid(ctx, false, FeatureEnum.FEATURE_FULL_PRO_PLATINUM)) {
            return false;
        }
        int countEuUs = 0;
        if (m.isFeatureValid(ctx, false, FeatureEnum.FEATURE_FULL_EU_DATABASE)) {
            countEuUs++;
        }
        if (m.isFeatureValid(ctx, false, FeatureEnum.FEATURE_FULL_US_DATABASE)) {
            countEuUs++;
        }
        boolean vote = (countEuUs == 2);
        if (!vote) {
            vote = m.isCharacterValid(ctx, false, CharacterEnum.BUTCH);
        }
        if (!vote && (countEuUs == 1)) {
            vote = m.isCharacterValid(ctx, false, CharacterEnum.MIA);
        }
        if (!vote) {
            return false;
        }
        storeFullProComplimentaryUpgrade(ctx, appContext, CharacterEnum.ZED);
        return true;
    }
}
