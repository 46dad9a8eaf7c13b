/*
 * Exposes a date without a time part.
 */
package org.calnenia.android.common.database

import org.calnenia.android.common.util.DateNoTime

interface IDateNoTimeProvider {

	val date: DateNoTime

}
