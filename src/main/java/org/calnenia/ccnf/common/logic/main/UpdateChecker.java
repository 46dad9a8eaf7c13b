package org.calnenia.ccnf.common.logic.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.PhoneticAlgorithm;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.database.CcnfEncryptedOfflineDatabaseHelper;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase.PreferenceKeys;
import org.calnenia.ccnf.common.io.database.util.EncryptedOfflineDbFileManager;

import app.refresh.FavoriteCleaner;
import app.refresh.PortionFixer;
import app.refresh.RecipeNameFixer;

/**
 * Decides whether the predefined offline database data must be refreshed, by comparing a stored
 * version number with the edition's predefined one.
 */
public final class UpdateChecker {

	// ---------------------------------------------------------------------------
	// Constants
	// ---------------------------------------------------------------------------
	
	private static final String TAG = "UpdateChecker";
	
	/**
	 * After an update the stored version becomes one of these values. They must stay above every
	 * migration threshold in readAndMergeDatabaseDataFromFile, or those migrations would run on
	 * every update.
	 */
	public static final int OFFLINE_DB_GENERATION_DATE_PURINE = 251025;
	public static final int OFFLINE_DB_GENERATION_DATE_FULL = 251220;
			
	private static final String UPDATE_CHECKER_PREFS = "UpdateCheckerPrefs";
	
	/**
	 * Probed to confirm the predefined data is really present. If the id is absent from that
	 * edition's data, every check runs the update.
	 */
	private static final long PURINE_FOOD_ID_SAUSAGE = 27L;
	private static final long FULL_FOOD_ID_BAGEL = 2125L;
	
	/**
	 * Static, so all instances share one lock guarding handler.
	 */
	private static final Object SYNC = new Object();
	
	// ---------------------------------------------------------------------------
	// Private Members
	// ---------------------------------------------------------------------------
	
	private Handler handler;
	
	// ---------------------------------------------------------------------------
	// Private Methods
	// ---------------------------------------------------------------------------

	private int getDatabaseDataVersion(final Context context, final ICcnfDatabase db) {
		
		// -1 means the version is unknown. It is below every migration threshold, so all
		// migrations run.
		int dbDataVersion;
		final String versionStr = db.getPreferenceValue(PreferenceKeys.DATABASE_DATA_VERSION);
		if (versionStr != null) {
			try {
				dbDataVersion = Integer.parseInt(versionStr);
			} catch (final NumberFormatException e) {
				// The unparsable value is removed, so the next read falls back to the shared
				// preferences.
				db.removePreferenceValue(PreferenceKeys.DATABASE_DATA_VERSION);
				dbDataVersion = -1;
			}
		} else {
			
			// Try to migrate the version from the shared preferences
			
			final SharedPreferences prefs = context.getSharedPreferences(UPDATE_CHECKER_PREFS, Context.MODE_PRIVATE);
			dbDataVersion = prefs.getInt(PreferenceKeys.DATABASE_DATA_VERSION.getKey(), -1);
			// Only positive values are migrated, since the preferences default is -1. The database
			// is written before the preference is removed, so a failure in between does not lose
			// the value.
			if (dbDataVersion > 0) {
			
				// Write version to database, not to preferences anymore
				
				Log.d(TAG, "Migrating database data version " + dbDataVersion + " from preferences to database.");
				db.setPreferenceValue(PreferenceKeys.DATABASE_DATA_VERSION, String.valueOf(dbDataVersion));
				
				// Remove version from preferences
				
				final SharedPreferences.Editor editor = prefs.edit();
				editor.remove(PreferenceKeys.DATABASE_DATA_VERSION.getKey());
				editor.apply();
				
			}
		}
		return dbDataVersion;
		
	}
	
	private int getPredefinedDatabaseDataVersion(final CcnfEdition edition) {
		return CcnfEdition.PURINE.equals(edition)
			? OFFLINE_DB_GENERATION_DATE_PURINE
				: OFFLINE_DB_GENERATION_DATE_FULL;
	}
	
	@SuppressWarnings("deprecation")
	private void readAndMergeDatabaseDataFromFile(
		final ICcnfAppContext appCtx,
		final ICcnfDatabase db, 
		final int dbDataVersion) {
		
		appCtx.getDataAccess().clearFoodCache();
		appCtx.getDataAccess().clearSportCache();
		
		if (dbDataVersion < 87) {
			// The transaction may not start. In that case the clears still run, and success and
			// end are skipped.
			final boolean transactionActive = db.beginExclusiveTransaction(null);
			try {
				db.clearCategories();
				db.clearPredefinedPortions();
				db.clearPredefinedFoods();
				db.clearSportsCategories();
				db.clearPredefinedSports();
				// Clears the sports phonetic codes of every algorithm.
				for (final PhoneticAlgorithm phoneticAlgorithm : PhoneticAlgorithm.values()) {
					db.clearPredefinedPhoneticCodes(phoneticAlgorithm.getDatabaseTableNameSports());
				}
				if (transactionActive) {
					db.setExclusiveTransactionSuccess();
				}
			} finally {
				if (transactionActive) {
					db.endExclusiveTransaction();
				}
			}
		}
		
		// Convert only old user data
		
		if (dbDataVersion < 17) {
			final List<Food> userFoods = db.getAllUserDefinedFoods(false);
			if (!userFoods.isEmpty()) {
				final boolean transactionActive = db.beginExclusiveTransaction(null);
				try {
					for (final Food food : userFoods) {
						// Only foods not already in grams or milliliters are changed and written
						// back.
						if (!AmountType.GRAMS.equals(food.getAmountType()) &&
							!AmountType.MILLILITERS.equals(food.getAmountType())) {
							food.setAmountType(AmountType.GRAMS);
							db.updateFood(food);
						}
					}
					if (transactionActive) {
						db.setExclusiveTransactionSuccess();
					}
				} finally {
					if (transactionActive) {
						db.endExclusiveTransaction();
					}
				}
			}
		}
		
		// Generate phonetic codes for user defined foods
		
		int phoneticCodesCount = 0;
		if (dbDataVersion < 33) {
			final List<Food> allUserFoods = db.getAllUserDefinedFoods(true);
			if (!allUserFoods.isEmpty()) {
				for (final Food food : allUserFoods) {
					phoneticCodesCount += db.generateAndInsertPhoneticCodes(
						true, 
						food.getId(), 
						food.getName(),
						null);
				}
				// The count is used only for this log line.
				if (phoneticCodesCount > 0) {
					Log.i(TAG, "Generated " + phoneticCodesCount + " phonetic codes for " + allUserFoods.size() + " user defined foods.");
				}
			}
		}
		
		// Fix portions
				
		if (dbDataVersion < 210424) {
			PortionFixer.INSTANCE.fixPortions(db);
			PortionFixer.INSTANCE.migrate(db);
		}

		// Fix recipe names

		if (dbDataVersion < 210703) {
			RecipeNameFixer.INSTANCE.fixRecipeNames(db);
		}

		// Remove favorite orphans

		if (dbDataVersion < 211017) {
			FavoriteCleaner.INSTANCE.removeOrphans(db);
		}
	}
	
	private void updateProgress(final int progress) {
		synchronized (SYNC) {
			if (handler != null) {
				// what carries the progress value, arg1 is 1, and arg2 is 0. Messages are dropped
				// when no handler is set.
				handler.sendMessage(handler.obtainMessage(progress, 1, 0));
			}
		}
	}

	// ---------------------------------------------------------------------------
	// Public Methods
	// ---------------------------------------------------------------------------

	/**
	 * Checks if the offline database data needs to be updated. Always returns <code>false</code>
	 * for the "World" edition. If this returns <code>true</code> the data has been merged and the
	 * encrypted offline database file has been extracted.
	 */
	public boolean checkForDatabaseDataUpdate(
		final Context context, 
		final ICcnfAppContext appCtx,
		final ICcnfDatabase db) throws IOException {
		if (context == null) {
			throw new IllegalArgumentException("context was null");
		}
		if (appCtx == null) {
			throw new IllegalArgumentException("appContext was null");
		}
		if (db == null) {
			throw new IllegalArgumentException("db was null");
		}
		
		// Don't run the update for WORLD edition
		
		final CcnfEdition edition = appCtx.getEdition();
		if (CcnfEdition.WORLD.equals(edition)) {
			return false;
		}
		int dbDataVersion;

		// Read version from offline database
		
		dbDataVersion = getDatabaseDataVersion(context, db);

		// If the version is current and the database file exists, check one predefined
		// food - if it's present, no update is needed
		
		if (getPredefinedDatabaseDataVersion(appCtx.getEdition()) == dbDataVersion && CcnfEncryptedOfflineDatabaseHelper.Companion.getDatabaseFile(context).exists()) {
			// Only FULL probes the bagel id. Every other non-WORLD edition probes the sausage id.
			if (CcnfEdition.FULL.equals(edition)) {
				if (db.getFood(FULL_FOOD_ID_BAGEL) != null) {
					return false;
				}
			} else {
				if (db.getFood(PURINE_FOOD_ID_SAUSAGE) != null) {
					return false;
				}
			}
		}
		
		// Reset the last feature flag config check date
		
		appCtx.getPreferences().setLastFeatureFlagConfigCheckDate(context, null);
		
		// Read data from the offline database file
		
		readAndMergeDatabaseDataFromFile(appCtx, db, dbDataVersion);
		// Progress reaches 50 after the merge and before extraction.
		updateProgress(50);
		
		// Extract the encrypted offline database file
		
		EncryptedOfflineDbFileManager.INSTANCE.extractEncryptedDatabaseFile(context, appCtx, db);
		// The stored version is not written here. The caller must call
		// updateLastDatabaseDataVersion, or the next check repeats the update.
		return true;
	}

	/**
	 * Resets the "database data version" to the predefined version minus 1.
	 */
	public void resetLastDatabaseDataVersion(final ICcnfDatabase db, final CcnfEdition edition) {
		final int predefinedDatabaseDataVersion = getPredefinedDatabaseDataVersion(edition);
		// One below the predefined version forces a mismatch, so the next check reruns the update.
		// For example, 251025 becomes 251024, which stays above all migration thresholds, so no
		// migration reruns.
		db.setPreferenceValue(PreferenceKeys.DATABASE_DATA_VERSION, String.valueOf(predefinedDatabaseDataVersion - 1));
	}
	
	/**
	 * Rebuilds the phonetic codes of the user defined foods and sports unless they were built for
	 * the edition's current predefined data version. Updating a food or sport deletes its codes and
	 * generates them again. The callback gets true when the codes were rebuilt, false when they
	 * were current; the caller then stores the version with
	 * updateLastDatabaseDataVersionPhoneticCodes.
	 */
	public void checkForDatabaseDataUpdatePhoneticCodes(
		final Context context,
		final ICcnfAppContext appCtx,
		final ICcnfDatabase db,
		final IDataAccessCallback<Boolean> callback) {
		final String version = String.valueOf(getPredefinedDatabaseDataVersion(appCtx.getEdition()));
		if (version.equals(db.getPreferenceValue(PreferenceKeys.DATABASE_DATA_VERSION_PHONETIC_CODES))) {
			callback.onSuccess(Boolean.FALSE);
			return;
		}
		try {
			final List<Food> userFoods = db.getAllUserDefinedFoods(true);
			final List<Sport> userSports = db.getAllUserDefinedSports(true);
			final int count = userFoods.size() + userSports.size();
			int done = 0;
			for (final Food food : userFoods) {
				db.updateFood(food);
				updateProgress(++done * 100 / count);
			}
			for (final Sport sport : userSports) {
				db.updateSport(sport);
				updateProgress(++done * 100 / count);
			}
		} catch (final RuntimeException e) {
			Log.e(TAG, "Rebuilding the phonetic codes failed.", e);
			callback.onFailure(new UnknownDataAccessError());
			return;
		}
		callback.onSuccess(Boolean.TRUE);
	}

	/**
	 * Stores that the phonetic codes were built for the edition's predefined data version.
	 */
	public void updateLastDatabaseDataVersionPhoneticCodes(final ICcnfAppContext appCtx, final ICcnfDatabase db) {
		db.setPreferenceValue(PreferenceKeys.DATABASE_DATA_VERSION_PHONETIC_CODES,
			String.valueOf(getPredefinedDatabaseDataVersion(appCtx.getEdition())));
	}

	public void setHandler(final Handler handler) {
		synchronized (SYNC) {
			this.handler = handler;
		}
	}
	
	/**
	 * Sets the "database data version" to the predefined version.
	 */
	public void updateLastDatabaseDataVersion(final ICcnfDatabase db, final CcnfEdition edition) {
		final int predefinedDatabaseDataVersion = getPredefinedDatabaseDataVersion(edition);
		db.setPreferenceValue(PreferenceKeys.DATABASE_DATA_VERSION, String.valueOf(predefinedDatabaseDataVersion));
	}
}
