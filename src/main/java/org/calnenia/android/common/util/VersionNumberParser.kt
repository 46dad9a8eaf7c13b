package org.calnenia.android.common.util

import android.util.Log
import java.util.StringTokenizer

object VersionNumberParser {

    private const val TAG = "VersionNumberParser"

    /**
     * Data class equality: a parsed "0.0.0" equals INVALID, so callers comparing against it cannot
     * tell them apart.
     */
    val INVALID = VersionNumber(0, 0, 0)

    /**
     * Parses a version number of form MAJOR.MINOR[.BUGFIX] and returns
     * an object representing that version. Anything after the first
     * space is stored as the special part. Parts that are invalid
     * are reported in a Log entry and the version object INVALID is
     * returned. The version parts must be separated by a "." (dot).
     *
     * Examples:
     *    "1.2", "1.2.3", "1.2.3.4", "1.2.3 - Codename", ...
     */
    fun parse(versionNumber: String): VersionNumber {

        var special: String? = null
        var version = versionNumber
        var readableVersionName = versionNumber
        // Splits at the first space only: "1.2.3 - Codename" gives version "1.2.3" and special "-
        // Codename". A trailing space yields special "".
        if (version.contains(" ")) {
            val version2name = version.split(" ", limit = 2)
            special = version2name[1].trim()
            version = version2name[0].trim()
        }

        // token count: 2, "1.2"
        // token count: 3, "1.2.3"
        // token count: 4, "1.2.3.4" (?!)
        val tokens = StringTokenizer(version, ".", false)
        val tokencount = tokens.countTokens()
        if (tokencount < 2) {
            Log.e(TAG, "Invalid version in $readableVersionName")
            return INVALID
        }

        // Mandatory parts
        val major: Int = try {
            // toInt accepts a sign, so "-1.2" gives major -1; numbers outside the Int range fail
            // here as invalid.
            tokens.nextToken().toInt()
        } catch (e: NumberFormatException) {
            Log.e(TAG, "Invalid major version in $readableVersionName")
            return INVALID
        }
        val minor: Int = try {
            tokens.nextToken().toInt()
        } catch (e: NumberFormatException) {
            Log.e(TAG, "Invalid minor version in $readableVersionName")
            return INVALID
        }

        // Optional parts (if there are tokens remaining)
        var bugfix = 0
        if (tokens.hasMoreTokens()) {
            bugfix = try {
                tokens.nextToken().toInt()
            } catch (e: NumberFormatException) {
                Log.e(TAG, "Invalid bugfix version in $readableVersionName")
                return INVALID
            }
        }

        if (tokens.hasMoreTokens()) {
            Log.w(TAG, "Got more than 3 version parts in $readableVersionName")
        }

        return VersionNumber(major, minor, bugfix, special)
    }

}
