/*
 * Restores app preferences from a CSV backup in which each line holds a key, a Java type name and
 * an optional value. importPreferences turns each line into a value with parsePreferenceValue and
 * collects the values by key. Only after the whole stream has been read does it write them with
 * one setAll call and then store the tokens of licenses that the database reports as invalid. A
 * license is recognised by trying to parse a value as a StoredLicense, and invalid ones are left
 * out of the restore. Daily value configs under one key are also decoded into a caller list, and
 * when an outcome object is given the stored licenses before and after are compared to report a
 * change.
 */
package app.backup.csv;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;

import velnovio.CharacterInfo;
import org.calnenia.android.common.dataimport.DataImportResult;
import org.calnenia.ccnf.common.io.data.PreferenceValue;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.DailyValueConfig;
import org.calnenia.ccnf.common.logic.characters.CharacterEnum;
import org.calnenia.googleplaybilling.prefs.LicensePreferences;
import org.calnenia.googleplaybilling.prefs.InvalidLicenseToken;
import org.calnenia.googleplaybilling.prefs.StoredLicense;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import csvbase.CsvPreferencesImporterBase;

public class PreferencesCsvImporter extends CsvPreferencesImporterBase {

    private static final String LOG_TAG = "PrefsCsvImporter";

    /**
     * May be null; then nothing is written back, no licenses are loaded and the outcome object is
     * left as the caller set it.
     */
    private final CcnfPreferences preferences;

    /**
     * Decides which keys are checked for license content. Keys it rejects are still restored, only
     * without the license check and without being added to the output preference list.
     */
    public interface KeyFilter {
        boolean accepts(@NonNull String key);
    }

    /**
     * importPreferences sets this flag only when preferences is not null.
     */
    public static class PreferencesImportOutcome {
        public boolean licensesChanged;
    }

    public PreferencesCsvImporter(@NonNull final Context hostContext,
            @NonNull final InputStream inputStream, @Nullable final CcnfPreferences preferences) {
        super(hostContext, inputStream);
        this.preferences = preferences;
    }

    @NonNull
    private Map<CharacterInfo, StoredLicense> loadStoredLicenses(@NonNull final Context context) {
        final Map<CharacterInfo, StoredLicense> result = new HashMap<>();
        if (preferences == null) {
            return result;
        }
        // Each CharacterEnum value is looked up by its description. Characters without a stored
        // license are left out, so the map never holds null values.
        for (final CharacterInfo character : CharacterEnum.values()) {
            final StoredLicense license = preferences.getStoredLicense(context,
                    character.getDescription());
            if (license != null) {
                result.put(character, license);
            }
        }
        return result;
    }

    private boolean licensesMatch(
            @NonNull final Map<CharacterInfo, StoredLicense> pBeforeImport,
            @NonNull final Map<CharacterInfo, StoredLicense> pAfterImport) {
        // Neither map holds null values, so equal sizes plus finding every earlier key afterwards
        // means both maps have the same keys. Two licenses count as equal when purchase detail and
        // end date match; the purchase token is not compared.
        if (pBeforeImport.size() != pAfterImport.size()) {
            return false;
        }
        for (final CharacterInfo character : pBeforeImport.keySet()) {
            final StoredLicense before = pBeforeImport.get(character);
            final StoredLicense after = pAfterImport.get(character);
            if (before == null) {
                if (after != null) {
                    return false;
                }
            } else if (after == null
                    || !Objects.equals(before.getPurchaseDetail(), after.getPurchaseDetail())
                    || !Objects.equals(before.getEndDate(), after.getEndDate())) {
                return false;
            }
        }
        return true;
    }

    @NonNull
    private List<DailyValueConfig> parseDailyValueConfigs(@NonNull final String pImportedConfigs) {
        // An empty string means no configs. Otherwise the text must be a JSON array whose elements
        // are strings, each holding a JSON object.
        if (pImportedConfigs.isEmpty()) {
            return new ArrayList<>(0);
        }
        final JSONArray configArray;
        try {
            configArray = new JSONArray(pImportedConfigs);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error while reading the daily value configs: " + pImportedConfigs, e);
            return new ArrayList<>(0);
        }
        final List<DailyValueConfig> configs = new ArrayList<>();
        for (int i = 0; i < configArray.length(); ++i) {
            final JSONObject jsonConfig;
            try {
                final String configString = configArray.getString(i);
                jsonConfig = new JSONObject(configString);
            } catch (JSONException e) {
                // A single unreadable element discards the whole result, including configs already
                // decoded from earlier elements.
                Log.e(LOG_TAG, "Error while accessing daily value config " + i + " / "
                        + pImportedConfigs, e);
                return new ArrayList<>(0);
            }
            configs.add(DailyValueConfig.Companion.fromJson(jsonConfig));
        }
        return configs;
    }

    @Nullable
    protected PreferenceValue parsePreferenceValue(@NonNull final String pLine) {
        final StringTokenizer tokenizer = new StringTokenizer(pLine, getSeparators());
        // Only key and type are required; a missing value is read as an empty string.
        if (tokenizer.countTokens() < 2) {
            Log.e(LOG_TAG, "Line from CSV file is too short (is " + tokenizer.countTokens()
                    + ", expected 3): " + pLine);
            return null;
        }
        final String key;
        final String typeAsString;
        Object value;
        try {
            key = tokenizer.nextToken();
            typeAsString = tokenizer.nextToken();
            final String stringValue;
            if (tokenizer.hasMoreTokens()) {
                stringValue = tokenizer.nextToken().trim();
                value = stringValue;
            } else {
                stringValue = "";
                value = stringValue;
            }
            // The type token must be a fully qualified class name such as "java.lang.Integer".
            // With the value "3" this gives Integer 3, while an empty or non-numeric value throws
            // NumberFormatException and the line yields null.
            if (String.class.getName().equals(typeAsString)) {
                // use string
            } else if (Boolean.class.getName().equals(typeAsString)) {
                // Boolean.valueOf never throws: "true" in any letter case gives true, and anything
                // else, an empty value included, gives false.
                value = Boolean.valueOf(stringValue);
            } else if (Long.class.getName().equals(typeAsString)) {
                value = Long.valueOf(stringValue);
            } else if (Integer.class.getName().equals(typeAsString)) {
                value = Integer.valueOf(stringValue);
            } else if (Float.class.getName().equals(typeAsString)) {
                value = Float.valueOf(stringValue);
            } else {
                // Any other type name is rejected through the same catch, so the whole import
                // stops with a read error.
                throw new IllegalArgumentException("Invalid value type: " + typeAsString);
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        return new PreferenceValue(key, value);
    }

    @NonNull
    public DataImportResult importPreferences(@Nullable final ICcnfDatabase pDatabase,
            @NonNull final KeyFilter pKeyFilter, @Nullable final List<PreferenceValue> pOutPreferences,
            @Nullable final List<DailyValueConfig> pOutDailyValueConfigList,
            @Nullable final PreferencesImportOutcome pOutcome) {
        int lineCount = 0;
        String line = null;
        try {
            final DataImportResult result = initImport();
            if (!DataImportResult.SUCCESS.equals(result)) {
                return result;
            }
            if (!running) {
                return DataImportResult.CANCELLED;
            }
            // This snapshot is taken before any value is written, so it can be compared with the
            // state after setAll.
            final Map<CharacterInfo, StoredLicense> licensesBeforeImport = loadStoredLicenses(context);
            // A later line with the same key overwrites an earlier one here, so the last
            // occurrence in the file wins.
            final Map<String, Object> valuesToUpdate = new HashMap<>();
            final ArrayList<InvalidLicenseToken> invalidatedTokens = new ArrayList<>();
            PreferenceValue value;
            do {
                lineCount++;
                line = readLine();
                if (line != null && !isIgnoredLine(line)) {
                    value = parsePreferenceValue(line);
                    if (value == null) {
                        return DataImportResult.ERROR_READ_ERROR;
                    }
                    // Counting happens before any filtering, so an invalid license that is skipped
                    // below still adds to the imported count.
                    incrementImportedCount();
                    if (value.getKey() != null && value.getValue() != null && pKeyFilter.accepts(value
                            .getKey())) {
                        // Every accepted value is tried as a license string. A value that does not
                        // parse as a license gives null and is restored as an ordinary preference.
                        final StoredLicense storedLicense = LicensePreferences.Companion.parseLicense(value
                                .getValue().toString());
                        if (storedLicense != null) {
                            // The check needs both preferences and a database; without either, a
                            // license is never treated as invalid.
                            if (preferences != null && pDatabase != null
                                    && pDatabase.isPurchaseInvalid(storedLicense
                                    .getPurchaseDetail(), storedLicense.getPurchaseToken())) {
                                // The token is kept so it can be stored after setAll. The continue
                                // below jumps straight to the do-while condition, which skips the
                                // config parsing, the map update and the cancel check for this
                                // line.
                                final InvalidLicenseToken token = InvalidLicenseToken.Factory.create(
                                        storedLicense.getPurchaseDetail(), storedLicense
                                                .getPurchaseToken());
                                if (token != null) {
                                    invalidatedTokens.add(token);
                                }
                                // an invalid license is not restored
                                continue;
                            }
                            // The output list receives only values that parsed as licenses and
                            // were not invalidated.
                            if (pOutPreferences != null) {
                                pOutPreferences.add(value);
                            }
                        }
                    }
                    // The configs are decoded in addition to storing the raw string under the same
                    // key in valuesToUpdate.
                    if (pOutDailyValueConfigList != null && "dailyValueConfigList".equals(
                            value.getKey())
                            && value.getValue() != null) {
                        pOutDailyValueConfigList.addAll(parseDailyValueConfigs(value.getValue()
                                .toString()));
                    }
                    valuesToUpdate.put(value.getKey(), value.getValue());
                }
                if (!running) {
                    return DataImportResult.CANCELLED;
                }
            } while (line != null);
            if (preferences != null) {
                // This point is reached only when the full stream was read without a parse error,
                // IOException or cancel, so such an import writes no values and stores no invalid
                // tokens.
                preferences.setAll(context, valuesToUpdate, true);
                Log.i(LOG_TAG, "Restored " + valuesToUpdate.size() + " preference entries.");
                for (final InvalidLicenseToken invalidLicenseToken : invalidatedTokens) {
                    preferences.addInvalidLicenseToken(context, invalidLicenseToken);
                }
                if (pOutcome != null) {
                    // The licenses are reloaded after setAll, so licenses restored from the file
                    // are part of the comparison.
                    final Map<CharacterInfo, StoredLicense> licensesAfterImport = loadStoredLicenses(
                            context);
                    pOutcome.licensesChanged = !licensesMatch(licensesBeforeImport,
                            licensesAfterImport);
                }
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error while reading preferences data - line: " + lineCount, e);
            return DataImportResult.ERROR_READ_ERROR;
        } finally {
            // This runs on every exit, the early returns included.
            closeInput();
        }
        return DataImportResult.SUCCESS;
    }

}
