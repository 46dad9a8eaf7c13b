package org.calnenia.ccnf.common.io.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.util.Log;
import org.calnenia.android.common.context.IAppContext;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.IngredientData;
import org.calnenia.ccnf.common.io.data.PhoneticAlgorithm;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.data.Training;
import org.calnenia.ccnf.common.io.database.converter.BodyWeightConverter;
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter;
import org.calnenia.ccnf.common.io.database.converter.PortionConverter;
import org.calnenia.ccnf.common.io.database.converter.RecipeDataConverter;
import org.calnenia.ccnf.common.io.database.converter.SportConverter;
import org.calnenia.ccnf.common.io.database.converter.TrainingConverter;
import org.calnenia.ccnf.common.io.database.tableproperties.IBodyWeightTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IPortionTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IRecipeDataTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.ISportTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.ITrainingTableProperties;
import org.calnenia.ccnf.common.io.prefs.AppLocale;
import org.calnenia.ccnf.common.io.prefs.IPreferencesDefaults;

/**
 * Routes entry updates either to the main tables or, for Google Health entries, to the encrypted
 * Google Health helper, and keeps the database locale in sync with the preferences.
 */
public class CcnfDatabaseHelper extends Binder implements ICcnfDatabase,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private transient AppLocale dbLocale;

    private final transient IDatabaseEntryConverter bodyWeightConverter = new BodyWeightConverter();
    private final transient IDatabaseEntryConverter portionConverter = new PortionConverter();
    private final transient IDatabaseEntryConverter recipeDataConverter = new RecipeDataConverter();
    private final transient IDatabaseEntryConverter sportConverter = new SportConverter();
    private final transient IDatabaseEntryConverter trainingConverter = new TrainingConverter();

    private transient CcnfEdition edition;

    private transient CcnfEncryptedOfflineDatabaseHelper encryptedOfflineDb;
    private transient CcnfEncryptedGarmeRaDatabaseHelper encryptedGarmeRaDb;

    @Override
    public final void updateLocale(final Context context, final IAppContext appContext) {
        if (appContext == null) return;
        
        // The edition is taken only on the first call with a context; later calls keep it.
        if (edition == null) edition = ((ICcnfAppContext)appContext).getEdition();
        // The locale is re-read on every call and falls back to the default acronym when the
        // preferences give none.
        if ((dbLocale = ((ICcnfAppContext)appContext).getPreferences().getDbLocale(context)) == null)
            dbLocale = AppLocale.getLocaleForAcronym(IPreferencesDefaults.DEFAULT_DB_LOCALE);
        // Only helpers that already exist get the new locale.
        if (encryptedOfflineDb != null) encryptedOfflineDb.setDbLocale(dbLocale);
        if (encryptedGarmeRaDb != null) encryptedGarmeRaDb.setDbLocale(dbLocale);
    }

    @Override
    public void updatePortion(final Portion portion) {
        update(portion, "portionentry", IPortionTableProperties.DB_COLUMNS[0], portionConverter);
    }
    
    @Override
    public void updateRecipeData(final RecipeData recipeData, final boolean updateIngredients) {
        update(recipeData, "recipedata", IRecipeDataTableProperties.DB_COLUMNS[0], recipeDataConverter);
        // Ingredients are replaced, not merged: all stored ones are deleted, then the current list
        // is inserted. An empty list leaves the recipe with none.
        if (updateIngredients) {
            // Remove all ingredients from recipe in database
            for (final IngredientData ing : getIngredientDataForRecipe(recipeData.getId())) {
                deleteIngredientData(ing);
            }
            // Insert new ingredients into recipe
            for (final IngredientData ing : recipeData.getIngredients()) {
                insertIngredientData(ing);
            }
        }
    }
    
    @Override
    public void updateSport(final Sport sport) {
        // Checked before any deletion, so an invalid ID leaves the existing phonetic codes
        // untouched.
        if (sport.getId() <= 0) throw new IllegalStateException("Illegal sport ID " + sport.getId());
        final long sportId = sport.getId();
        // Delete the old phonetic codes of the sport first
        for (final PhoneticAlgorithm algo : PhoneticAlgorithm.values()) {
            deletePhoneticCodes(algo.getDatabaseTableNameSports(), sportId);
        }
        update(sport, "sportentry", ISportTableProperties.DB_COLUMNS[0], sportConverter);
        // Generate and insert the phonetic codes
        generateAndInsertPhoneticCodes(false, sportId, sport.getName(), null);
    }

    @Override
    public void updateTraining(final Training training) {
        final String secondaryId = training.getSecondaryServerStatus();
        // With no Google Health helper, a Google Health entry is not written anywhere.
        if (SecondaryServerStatus.isGarmeRaEntry(secondaryId)) {
            if (encryptedGarmeRaDb != null) encryptedGarmeRaDb.updateTraining(training);
        } else {
            update(training, "trainingentry", ITrainingTableProperties.DB_COLUMNS[0], trainingConverter);
        }
    }
    
    @Override
    public void updateWeight(final BodyWeight weight) {
        final String secondaryId = weight.getSecondaryServerStatus();
        if (SecondaryServerStatus.isGarmeRaEntry(secondaryId)) {
            if (encryptedGarmeRaDb != null) encryptedGarmeRaDb.updateWeight(weight);
        } else {
            // Only the weight path opens the database on demand; if it still is not open, the
            // update is logged and dropped.
            if (!isOpen()) {
                open();
                if (!isOpen()) {
                    Log.e(Util.cutLogTag("weightentry"), "Database not open! (032)");
                    return;
                }
            }
            update(weight, "weightentry", IBodyWeightTableProperties.DB_COLUMNS[0], bodyWeightConverter);
        }
    }
}
