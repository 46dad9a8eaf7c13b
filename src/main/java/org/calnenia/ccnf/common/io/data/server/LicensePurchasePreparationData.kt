/*
 * Carries a product id list, a regular-license flag, an optional longest license end date and the
 * next license start date.
 */
package org.calnenia.ccnf.common.io.data.server

import java.util.Date

import org.calnenia.android.common.util.DateNoTime

data class LicensePurchasePreparationData(val productIds: List<Long>, val hasRegularLicense: Boolean,
                                          val longestLicenseEndDate: Date?,
                                          val nextLicenseStartDate: DateNoTime)
