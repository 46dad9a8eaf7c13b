/*
 * Holds two string constants: the API version and the API key.
 */
package org.calnenia.ccnf.common.io.dataaccess

object OfflineServerProperties {
    const val API_VERSION: String = "v1"

    const val API_KEY: String = "YOUR_API_KEY"
}
