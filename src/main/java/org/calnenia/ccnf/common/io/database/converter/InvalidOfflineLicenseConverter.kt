/*
 * Maps InvalidOfflineLicense records to and from the invalidofflinelicenseentry table. A cursor
 * row yields the id, purchase detail and purchase token, and an entry yields ContentValues for
 * those same columns. Rows sort ascending by id, which is also the no-accent column.
 */
package org.calnenia.ccnf.common.io.database.converter

import android.content.ContentValues
import android.database.Cursor
import org.calnenia.android.common.database.IIdProvider
import org.calnenia.ccnf.common.io.data.InvalidOfflineLicense
import org.calnenia.ccnf.common.io.database.tableproperties.InvalidOfflineLicenseTableProperties
import org.calnenia.ccnf.common.io.prefs.AppLocale

class InvalidOfflineLicenseConverter : IDatabaseEntryConverter {
    override fun convertCursorToEntry(cursor: Cursor, dbLocale: AppLocale): IIdProvider {
        // Reads by fixed index, so the cursor must expose the columns in DB_COLUMNS order.
        return cursor.run {
            InvalidOfflineLicense(
                    getLong(InvalidOfflineLicenseTableProperties.INDEX_ID),
                    getString(InvalidOfflineLicenseTableProperties.INDEX_PURCHASE_DETAIL),
                    getString(InvalidOfflineLicenseTableProperties.INDEX_PURCHASE_TOKEN)
            )
        }
    }

    override fun convertEntryToContentValues(entry: IIdProvider, forInsertion: Boolean): ContentValues {
        // Throws ClassCastException for any other entry type.
        val myInvalidOfflineLicense = entry as InvalidOfflineLicense
        val cv = ContentValues()
        // The id is omitted for insertion so the AUTOINCREMENT key assigns one; otherwise the
        // entry's own id is written back.
        if (!forInsertion)
            cv.put(InvalidOfflineLicenseTableProperties.DB_COLUMNS[InvalidOfflineLicenseTableProperties.INDEX_ID], myInvalidOfflineLicense.id)
        cv.put(InvalidOfflineLicenseTableProperties.DB_COLUMNS[InvalidOfflineLicenseTableProperties.INDEX_PURCHASE_DETAIL], myInvalidOfflineLicense.purchaseDetail)
        cv.put(InvalidOfflineLicenseTableProperties.DB_COLUMNS[InvalidOfflineLicenseTableProperties.INDEX_PURCHASE_TOKEN], myInvalidOfflineLicense.purchaseToken)
        return cv
    }

    override fun getColumnNoAccentIndex(dbLocale: AppLocale): Int = getColumnSortIndex(dbLocale)
    override fun getColumnSortIndex(dbLocale: AppLocale): Int = InvalidOfflineLicenseTableProperties.INDEX_ID
    override fun getSortOrder(): String = "ASC"
}
