package org.calnenia.ccnf.common.io.dataaccess;

import java.util.Date;
import java.util.List;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.googleplaybilling.prefs.StoredLicense;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.data.server.RegistrationResult;

/**
 * Public data access interface for Purine.
 */
public interface IPurinePublicDataAccess extends ICcnfDataAccess {

	/**
	 * Adds a license.
	 * 
	 * @param activity
	 *            current activity
	 * @param callback
	 *            result callback
	 * @param licence
	 *            license to be added
	 */
	void addLicense(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Boolean> callback, StoredLicense licence);

	/**
	 * Uploads the birthday to the server.
	 * 
	 * @param activity
	 *            current activity
	 * @param callback
	 *            result callback
	 * @param date
	 *            The birthday to set
	 */
	void uploadBirthday(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Boolean> callback, Date date);

	/**
	 * Uploads the gender to the server.
	 * 
	 * @param activity
	 *            current activity
	 * @param callback
	 *            result callback
	 * @param gender
	 *            the gender
	 */
	void uploadGender(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Boolean> callback, String gender);

	/**
	 * Uploads the body height to the server.
	 * 
	 * @param activity
	 *            current activity
	 * @param callback
	 *            result callback
	 * @param bodyHeight
	 *            the body height
	 */
	void uploadBodyHeight(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Boolean> callback, double bodyHeight);

	/**
	 * Downloads the license history.
	 * 
	 * @param activity
	 *            current activity
	 * @param callback
	 *            callback receiving the licenses
	 */
	void downloadLicenseHistory(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<List<StoredLicense>> callback);

	/**
	 * Sends a registration request to the server.
	 * 
	 * @param currentActivity
	 *            current activity
	 * @param callback
	 *            callback receiving the registration result
	 * @param email
	 *            account mail address
	 * @param password
	 *            the password
	 * @param gender
	 *            the gender
	 */
	void registerEmailAccount(AbstractCalneNiaActivity<?> currentActivity, IDataAccessCallback<RegistrationResult> callback, String email,
			String password, String gender);

	/**
	 * Sends a password reset request for the given account to the server.
	 * 
	 * @param currentActivity
	 *            current activity
	 * @param callback
	 *            result callback
	 * @param email
	 *            account mail address
	 */
	void resetEmailAccountPassword(AbstractCalneNiaActivity<?> currentActivity, IDataAccessCallback<Boolean> callback, String email);

	/**
	 * Downloads the public lists that match the search string.
	 * 
	 * @param activity
	 *            current activity
	 * @param callback
	 *            callback receiving the matching lists
	 * @param seek
	 *            search string, e.g. part of a name
	 * @param minState
	 *            minimum state
	 */
	void getPublicListsThatMatch(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<List<RecipeData>> callback, String seek,
			int minState);

	/**
	 * Inserts a new food.
	 * 
	 * @param activity
	 *            current activity
	 * @param callback
	 *            result callback
	 * @param newEntry
	 *            New Entry to insert
	 * @param newPortions
	 *            Portions of the new entry
	 * @param insertImage
	 *            whether to insert an image ({@code true}) or not ({@code false})
	 */
	void insertFood(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Boolean> callback, Food newEntry, List<Portion> newPortions,
			boolean insertImage);

	/**
	 * Updates a food.
	 * 
	 * @param activity
	 *            current activity
	 * @param callback
	 *            result callback
	 * @param newEntry
	 *            The entry to be updated
	 * @param newPortions
	 *            Portions of the entry
	 * @param updateImage
	 *            whether to update the image ({@code true}) or not ({@code false})
	 */
	void updateFood(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Boolean> callback, Food newEntry, List<Portion> newPortions,
			boolean updateImage);

}
