/*
 * Exposes a date without milliseconds.
 */
package org.calnenia.android.common.database

import org.calnenia.android.common.util.DateNoMilliseconds

interface IDateNoMillisecondsProvider {

	val date: DateNoMilliseconds

}
