package org.calnenia.googleplaybilling.prefs

import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import androidx.lifecycle.LiveData
import androidx.preference.PreferenceManager
import java.math.BigDecimal
import java.util.Calendar
import java.util.Date
import java.util.stream.Collectors
import org.calnenia.googleplaybilling.prefs.InvalidLicenseToken as LicenseToken

/**
 * Utility class for storing license data in [SharedPreferences].
 */
abstract class LicensePreferences {
    companion object {
        /** Tag for logging. */
        private const val TAG = "LicensePreferences"

        /** Number of letters in the alphabet. */
        private const val NUM_CHARACTERS = 26

        private const val NUM_DIGITS = 10

        /** Shift used to obfuscate stored licenses. */
        private const val CHARACTER_BIRTHDAY = 4

        /** Delimiter to be used to separate information inside the shared preferences file. */
        private const val CHARACTER_DELIMITER = "|"

        private val NO_LICENSE = StoredLicense(
            characterDesc = "",
            purchaseDetail = "<legacy license>",
            creationDate = StoredLicense.defaultDate(),
            startDate = StoredLicense.defaultDate(),
            endDate = StoredLicense.defaultDate(),
            purchaseTypeId = -1,
            purchaseLocation = "",
            purchaseToken = "",
            uploaded = false,
            cancelled = false,
        )

        /** Key for storing invalid license tokens in prefs. */
        private const val PREFS_KEY_INVALID_LICENSE_TOKENS = "invalidLicenseTokens"

        /** Suffix appended to all license preference keys. */
        const val LICENSE_KEY_SUFFIX: String = "_New"

        fun getNoLicense(): StoredLicense = NO_LICENSE

        /**
         * The license that stands for "no license"; the same as [getNoLicense].
         */
        fun getEmptyLicense(): StoredLicense = NO_LICENSE

        /**
         * The form a purchase token takes inside a stored license (see [licenseToString]): its
         * delimiters are escaped. A stored license's token is already in this form, so a token and
         * a stored license's token can be compared through this function.
         */
        fun licenseKeyOf(purchaseToken: String): String = escapeDelimiters(purchaseToken)

        /**
         * Reads a license as the preferences hold it, that is shifted by [CHARACTER_BIRTHDAY] (see
         * [setStoredLicense]), for example a value restored from a backup.
         */
        fun parseLicense(text: String): StoredLicense? =
            decodeLicense(object : LicensePreferences() {}.encrypt(text, -CHARACTER_BIRTHDAY))

        fun escapeDelimiters(text: String): String = text.replace(CHARACTER_DELIMITER, "-")

        fun decodeLicense(text: String): StoredLicense? {
            val licenseDataArray = text.split(CHARACTER_DELIMITER)
            val firstIndex = 0

            if (licenseDataArray.size < 4) {
                Log.e(TAG, "Unable to split license text: $text")
                return null
            }

            val characterDesc = licenseDataArray[firstIndex]
            val purchaseDetails = licenseDataArray[firstIndex + 1]
            val startDate = try {
                Date(licenseDataArray[firstIndex + 2].toLong())
            } catch (ignored: NumberFormatException) {
                Log.e(TAG, "Unable to parse license start date: ${licenseDataArray[firstIndex + 2]}")
                return null
            }
            val endDate = try {
                Date(licenseDataArray[firstIndex + 3].toLong())
            } catch (ignored: NumberFormatException) {
                Log.e(TAG, "Unable to parse license end date: ${licenseDataArray[firstIndex + 3]}")
                return null
            }
            val purchaseToken =
                if (licenseDataArray.size < 5) ""
                else licenseDataArray[firstIndex + 4]
            val uploaded = if (licenseDataArray.size < 6) {
                false
            } else try {
                licenseDataArray[firstIndex + 5].toBooleanStrict()
            } catch (ignored: IllegalArgumentException) {
                Log.e(TAG, "Unable to parse uploaded flag: ${licenseDataArray[firstIndex + 5]}")
                return null
            }

            val creationDate = if (licenseDataArray.size < 7) {
                startDate
            } else try {
                Date(licenseDataArray[firstIndex + 6].toLong())
            } catch (ignored: NumberFormatException) {
                Log.e(TAG, "Unable to parse license creation date: ${licenseDataArray[firstIndex + 6]}")
                return null
            }
            val purchaseTypeId = if (licenseDataArray.size < 8) {
                -1
            } else try {
                licenseDataArray[firstIndex + 7].toInt()
            } catch (ignored: NumberFormatException) {
                Log.e(TAG, "Unable to parse purchase type ID: ${licenseDataArray[firstIndex + 7]}")
                return null
            }
            val purchaseLocation = if (licenseDataArray.size < 9) "" else licenseDataArray[firstIndex + 8]
            val cancelled = if (licenseDataArray.size < 10) {
                false
            } else try {
                licenseDataArray[firstIndex + 9].toBooleanStrict()
            } catch (ignored: IllegalArgumentException) {
                Log.e(TAG, "Unable to parse cancelled flag: ${licenseDataArray[firstIndex + 9]}")
                return null
            }

            return StoredLicense(
                characterDesc,
                purchaseDetails,
                creationDate,
                startDate,
                endDate,
                purchaseTypeId,
                purchaseLocation,
                purchaseToken,
                uploaded,
                cancelled,
            )
        }
    }

    private fun saveInvalidLicenseTokens(context: Context, invalidLicenseTokens: String) {
        val prefsWriter = getSharedPrefs(context).edit()
        prefsWriter.putString(PREFS_KEY_INVALID_LICENSE_TOKENS, invalidLicenseTokens)
        prefsWriter.apply()
    }

    /**
     * Register a callback which is called when the shared preferences have been changed.
     */
    fun registerOnSharedPreferenceChangeListener(
        context: Context,
        listener: SharedPreferences.OnSharedPreferenceChangeListener,
    ) {
        getSharedPrefs(context).registerOnSharedPreferenceChangeListener(listener)
    }

    fun getStoredLicenseLiveData(context: Context, characterDesc: String): LiveData<StoredLicense> =
        SingleLicenseLiveData(context, this, characterDesc)

    fun getStoredLicenseLiveData(context: Context, vararg characterDescs: String): LiveData<StoredLicense> =
        MultiLicenseLiveData(context, this, characterDescs.toSet())

    private fun readStoredLicense(prefs: SharedPreferences, preferencesKey: String): StoredLicense? {
        val licenseText = prefs.getString(preferencesKey, null) ?: return null
        val decodedText = encrypt(licenseText, -CHARACTER_BIRTHDAY)
        return decodeLicense(decodedText)
    }

    private class SingleLicenseLiveData(
        context: Context,
        private val licensePrefs: LicensePreferences,
        characterDesc: String,
    ) : SharedPreferenceLiveData<StoredLicense>(
        licensePrefs.getSharedPrefs(context),
        licensePrefs.getLicenseKey(characterDesc),
        getNoLicense(),
    ) {
        override fun getValueFromPreferences(preferencesKey: String, defaultValue: StoredLicense): StoredLicense =
            getStoredLicenseValue(preferencesKey, defaultValue)

        fun getStoredLicenseValue(preferencesKey: String, defaultValue: StoredLicense): StoredLicense =
            licensePrefs.readStoredLicense(sharedPreferences, preferencesKey) ?: defaultValue
    }

    private class MultiLicenseLiveData(
        context: Context,
        private val licensePrefs: LicensePreferences,
        characterDescs: Set<String>,
    ) : LiveData<StoredLicense>() {
        private val preferences: SharedPreferences = licensePrefs.getSharedPrefs(context)
        private val characterKeys = characterDescs.map { licensePrefs.getLicenseKey(it) }.toHashSet()
        private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key != null && key in characterKeys) {
                value = computeLatestLicense(characterKeys)
            }
        }

        private fun computeLatestLicense(keys: Set<String>): StoredLicense =
            keys.mapNotNull { licensePrefs.readStoredLicense(preferences, it) }
                .filter { license ->
                    // ignore licenses whose end year is 10000 or later
                    Calendar.getInstance().apply { time = license.endDate }.get(Calendar.YEAR) < 10_000
                }
                .maxByOrNull { it.endDate }
                ?: getNoLicense()

        override fun onActive() {
            super.onActive()
            value = computeLatestLicense(characterKeys)
            preferences.registerOnSharedPreferenceChangeListener(preferenceListener)
        }

        override fun onInactive() {
            preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener)
            super.onInactive()
        }
    }

    fun getStoredLicense(context: Context, characterDesc: String): StoredLicense? =
        readStoredLicense(getSharedPrefs(context), getLicenseKey(characterDesc))

    fun getAllLicenses(context: Context, characterDescs: Collection<String>): Map<String, StoredLicense> =
        characterDescs
            .map { it to getStoredLicense(context, it) }
            .filter { (_, sl) -> sl != null }
            .associate { (cd, sl) -> cd to sl!! }

    fun getAll(context: Context): Map<String, Any?> =
        getSharedPrefs(context).all

    /**
     * Writes all given values into the shared preferences.
     *
     * @param context
     *            A context to acquire the shared preferences.
     * @param values
     *            The values to store, mapped by their preference keys.
     * @param clear
     *            Whether the shared preferences are to be cleared first.
     */
    open fun setAll(context: Context, values: Map<String, *>, clear: Boolean) {
        if (clear) {
            getSharedPrefs(context).edit {
                clear()
            }
        }
        additionalClearBeforeSetAll()
        with(getSharedPrefs(context).edit()) {
            try {
                for ((key, value) in values) {
                    if (specialPrefHandlingInSetAll(context, key, value)) continue
                    when (value) {
                        null -> {}
                        is String -> putString(key, value)
                        is Boolean -> putBoolean(key, value)
                        is Long -> putLong(key, value)
                        is Int -> putInt(key, value)
                        is Float -> putFloat(key, value)
                        is BigDecimal -> putInt(key, value.toInt())
                        else -> Log.e(TAG, "Invalid value type: ${value::class.java.name}, key: $key")
                    }
                }
            } finally {
                apply()
            }
        }
    }

    open fun specialPrefHandlingInSetAll(context: Context, key: String, value: Any?): Boolean =
        false

    open fun additionalClearBeforeSetAll() {}

    /**
     * Returns the preference key used to store licenses in shared preferences bound to the
     * [given character descriptor][characterDesc].
     */
    fun getLicenseKey(characterDesc: String): String =
        "$characterDesc${LICENSE_KEY_SUFFIX}"

    /**
     * Returns the preference key of the given license.
     */
    private fun licenseKeyOf(license: StoredLicense): String =
        getLicenseKey(license.characterDesc)

    /**
     * Returns the [SharedPreferences] to be used to store licenses.
     *
     * @param context
     *            A context.
     * @return A [SharedPreferences] instance to store licenses in.
     */
    protected fun getSharedPrefs(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Stores a [stored license][license] without setting it to be uploaded.
     *
     * @param context
     *            A context where the preferences are to be stored.
     * @param license
     *            A stored license.
     */
    fun setStoredLicense(context: Context, license: StoredLicense) {
        val licenseString = licenseToString(license)
        val encodedLicenseText = encrypt(licenseString, CHARACTER_BIRTHDAY)
        getSharedPrefs(context).edit {
            putString(licenseKeyOf(license), encodedLicenseText)
        }
        BackupManager(context).dataChanged()
    }

    /**
     * Marks a given [stored license][license] as _uploaded_.
     *
     * @param context
     *            A context where the preferences are to be stored.
     * @param license
     *            A stored license.
     * @return A new [StoredLicense] instance with the [uploaded][StoredLicense.uploaded] flag set.
     */
    fun markUploadedAndSetStoredLicense(context: Context, license: StoredLicense): StoredLicense {
        val uploadedLicense = license.copy(uploaded = true)
        setStoredLicense(
            context,
            uploadedLicense,
        )
        return uploadedLicense
    }

    /**
     * Removes a certain license from the shared preferences.
     *
     * @param context
     *            A context.
     * @param characterDesc
     *            The _unique_ character descriptor of the license to be removed.
     */
    fun removeStoredLicense(context: Context, characterDesc: String) {
        getSharedPrefs(context).edit {
            remove(getLicenseKey(characterDesc))
        }
    }

    /**
     * Stores the license in a string form.
     *
     * @param license
     *            License to store.
     * @return A string version of the stored license.
     */
    fun licenseToString(license: StoredLicense): String =
        "${license.characterDesc}${CHARACTER_DELIMITER}" +
                "${license.purchaseDetail}${CHARACTER_DELIMITER}" +
                "${license.startDate.time}${CHARACTER_DELIMITER}" +
                "${license.endDate.time}${CHARACTER_DELIMITER}" +
                "${escapeDelimiters(license.purchaseToken)}${CHARACTER_DELIMITER}" +
                "${license.uploaded}${CHARACTER_DELIMITER}" +
                "${license.creationDate.time}${CHARACTER_DELIMITER}" +
                "${license.purchaseTypeId}${CHARACTER_DELIMITER}" +
                "${escapeDelimiters(license.purchaseLocation)}${CHARACTER_DELIMITER}" +
                "${license.cancelled}"

    /**
     * Returns all stored invalid license tokens.
     *
     * @param context
     *            A context.
     * @return A list of invalid license tokens.
     */
    fun getInvalidLicenseTokens(context: Context): List<LicenseToken> {
        val invalidLicenseTokensString = getSharedPrefs(context).getString(PREFS_KEY_INVALID_LICENSE_TOKENS, null)
        return stringToInvalidLicenseTokens(invalidLicenseTokensString)
    }

    /**
     * Adds an invalid license token to storage.
     *
     * @param context
     *            A context.
     * @param token
     *            An invalid license token to add.
     */
    fun addInvalidLicenseToken(context: Context, token: LicenseToken) {
        val existingInvalidLicenseTokens = getInvalidLicenseTokens(context).associateBy { it.purchaseToken }.toMutableMap()
        if (!existingInvalidLicenseTokens.containsKey(token.purchaseToken)) {
            existingInvalidLicenseTokens[token.purchaseToken] = token
            saveInvalidLicenseTokens(context, invalidLicenseTokensToString(existingInvalidLicenseTokens.values))
        }
    }

    /**
     * Adds or replaces an invalid license token (matched by _purchase token_) with the given token [token].
     *
     * @param context
     *            A context.
     * @param token
     *            The source of the data to update the existing invalid license token.
     */
    fun updateInvalidLicenseToken(context: Context, token: LicenseToken) {
        val existingInvalidLicenseTokens = getInvalidLicenseTokens(context).associateBy { it.purchaseToken }.toMutableMap()
        existingInvalidLicenseTokens[token.purchaseToken] = token
        saveInvalidLicenseTokens(context, invalidLicenseTokensToString(existingInvalidLicenseTokens.values))
    }

    fun clearInvalidLicenseTokens(context: Context) {
        saveInvalidLicenseTokens(context, "")
    }

    /**
     * Converts an invalid license token into a string version.
     *
     * @param ilt
     *            An invalid license token.
     * @return A string with all the data contained in the invalid license token.
     */
    fun invalidLicenseTokenToString(ilt: LicenseToken): String {
        val detail = ilt.purchaseDetail.ifBlank { " " }
        val token = escapeDelimiters(ilt.purchaseToken.ifBlank { " " })
        val uploadId = ilt.uploadId
        return "$detail${CHARACTER_DELIMITER}$token${CHARACTER_DELIMITER}$uploadId"
    }

    /**
     * Converts a collection of invalid license tokens into a single string.
     *
     * @param collection
     *            The invalid license tokens.
     * @return A string with all the data of the given invalid license tokens.
     */
    fun invalidLicenseTokensToString(collection: Collection<LicenseToken>): String =
        collection.stream()
            .map { invalidLicenseTokenToString(it) }
            .collect(Collectors.joining(CHARACTER_DELIMITER))

    /**
     * Reads the list of invalid license tokens stored as a string.
     *
     * @param invalidLicenseTokens
     *            A string identifying invalid licenses via tokens.
     * @return A new list filled with items derived from the given string representation.
     */
    fun stringToInvalidLicenseTokens(invalidLicenseTokens: String?): List<LicenseToken> {
        val count = 3 // string must have 3 handlingSubParts per item (purchase detail, token, uploadId)

        val parsedInvalidLicenseTokens = mutableListOf<LicenseToken>()

        if (invalidLicenseTokens.isNullOrBlank()) {
            return parsedInvalidLicenseTokens
        }

        val handlingSubParts = invalidLicenseTokens.split(CHARACTER_DELIMITER)

        if (handlingSubParts.size % count != 0) {
            Log.e(TAG, "Unable to split invalid license token text: $invalidLicenseTokens")
            return parsedInvalidLicenseTokens
        }

        val subCount = handlingSubParts.size / count
        for (i in 0 ..< subCount) {
            val purchaseDetail = handlingSubParts[i * count].trim()
            val purchaseToken = handlingSubParts[i * count + 1].trim()
            val uploadId = try {
                handlingSubParts[i * count + 2].toLong()
            } catch (ignored: NumberFormatException) {
                Log.e(TAG, "Unable to parse uploadId: ${handlingSubParts[i * count + 2]}")
                continue
            }
            parsedInvalidLicenseTokens += LicenseToken(
                purchaseDetail,
                purchaseToken,
                uploadId,
            )
        }

        return parsedInvalidLicenseTokens
    }

    /**
     * Performs an encryption of some text.
     *
     * @param str
     *            A string to encrypt.
     * @param shift
     *            The shift affects the way the string is encrypted. The "encryption" shifts the text forward and the
     *            "decryption" is obtained by shifting backward.
     * @return An encrypted string.
     */
    @Throws(IllegalArgumentException::class)
    fun encrypt(str: String, shift: Int): String {
        if (str.isEmpty()) {
            return str
        }

        if (shift == 0) {
            return str
        }

        if (shift <= -NUM_DIGITS) {
            throw IllegalArgumentException("Min. supported shift is -9!")
        }

        if (shift >= NUM_DIGITS) {
            throw IllegalArgumentException("Max. supported shift is 9!")
        }

        val buf = StringBuilder()
        for (textPtr in str.indices) {
            var ch = str[textPtr].code

            if (Character.isLetter(ch.toChar())) {
                var c = (ch + shift).toChar()

                if (shift < 0 && ((Character.isLowerCase(ch.toChar()) && c.code < 'a'.code) ||
                    (Character.isUpperCase(ch.toChar()) && c.code < 'A'.code))
                ) {
                    // shift negative
                    ch += NUM_CHARACTERS
                    c = (ch + shift).toChar()
                } else if (shift > 0 && ((Character.isLowerCase(ch.toChar()) && c.code > 'z'.code) ||
                    (Character.isUpperCase(ch.toChar()) && c.code > 'Z'.code))
                ) {
                    // shift positive
                    ch -= NUM_CHARACTERS
                    c = (ch + shift).toChar()
                }
                ch = c.code
            } else if (Character.isDigit(ch.toChar())) {
                var c = (ch + shift).toChar()
                if (shift < 0 && c.code < '0'.code) // shift negative
                {
                    ch += NUM_DIGITS
                    c = (ch + shift).toChar()
                } else if (shift > 0 && c.code > '9'.code) // shift positive
                {
                    ch -= NUM_DIGITS
                    c = (ch + shift).toChar()
                }
                ch = c.code
            }
            buf.append(ch.toChar())
        }
        return buf.toString()
    }

    /**
     * Unregisters a callback which is called when the shared preferences have been changed.
     */
    fun unregisterOnSharedPreferenceChangeListener(
        context: Context,
        listener: SharedPreferences.OnSharedPreferenceChangeListener,
    ) {
        getSharedPrefs(context).unregisterOnSharedPreferenceChangeListener(listener)
    }
}
