/*
 * Declares account, license, food, profile and list operations on top of ICcnfDataAccess. Every
 * method returns void. Every method except triggerFutureUploadOfLicenses takes an
 * IDataAccessCallback, which carries its typed result.
 */
package org.calnenia.ccnf.common.io.dataaccess;

import java.util.List;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.io.data.BarcodeAssignment;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.data.server.LicensePurchasePreparationData;
import org.calnenia.ccnf.common.io.data.server.RegistrationResult;
import org.calnenia.ccnf.common.io.data.server.WorldLicenseInsertResult;
import org.calnenia.ccnf.common.io.prefs.server.WorldLoginData;
import org.calnenia.googleplaybilling.prefs.StoredLicense;

public interface IWorldPublicDataAccess extends ICcnfDataAccess {


    /**
     * The food, its rdi text, portions and crowdsource flag go in one call, and the outcome
     * arrives as a Boolean.
     */
    void insertFood(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Boolean> callback, Food food,
            String rdi, List<Portion> portions, boolean crowdsource);

    void getLicensePurchasePreparationData(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<LicensePurchasePreparationData> callback);

    /**
     * Takes no activity, unlike most methods here, and reports an Integer result.
     */
    void redeemPromoCode(IDataAccessCallback<Integer> callback, String code);


    /**
     * Overloaded with the next method: this one takes explicit WorldLoginData, the other only the
     * license.
     */
    void addLicense(IDataAccessCallback<WorldLicenseInsertResult> callback, WorldLoginData credentials, StoredLicense license);

    void addLicense(IDataAccessCallback<WorldLicenseInsertResult> callback, StoredLicense license);


    /**
     * Has no callback and no return value, so a caller gets no result from it.
     */
    void triggerFutureUploadOfLicenses();

    void uploadBodyHeight(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Boolean> callback, double size);

    void updateFood(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Boolean> callback, Food food, List<Portion> portions,
            boolean crowdsource);

    void resetEmailAccountPassword(final AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Boolean> callback, final String email);

    void registerEmailAccount(final AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<RegistrationResult> callback, final String gcmRegId, final String email,
            final String name, boolean keepMeInTheLoop);

    void uploadGender(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Boolean> callback, String gender);

    void uploadBirthday(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Boolean> callback, DateNoTime date);

    /**
     * Callback is typed Void, so completion is signalled without a value.
     */
    void incBarcodeCounter(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback, BarcodeAssignment assignment);

    void getPublicListsThatMatch(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<List<RecipeData>> callback,
                                 String query, int limit);

    /**
     * Takes no activity and delivers the list of stored licenses through the callback.
     */
    void downloadLicenseHistory(IDataAccessCallback<List<StoredLicense>> callback);

}
