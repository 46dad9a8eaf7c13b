/*
 * Reports an insert outcome: a success flag plus, by default, id -1, no error message and no
 * license collection.
 */
package org.calnenia.ccnf.common.io.data.server

import org.calnenia.googleplaybilling.prefs.StoredLicense

data class WorldLicenseInsertResult(val isSuccess: Boolean, val id: Long = -1L,
                                    val errorMessage: String? = null,
                                    val currentLicenses: Collection<StoredLicense>? = null)
