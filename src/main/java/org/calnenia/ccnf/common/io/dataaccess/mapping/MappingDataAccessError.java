/*
 * An internal-category data access error that always advises contacting app support. Its
 * description is a fixed localized text, with optional extra detail appended.
 */
package org.calnenia.ccnf.common.io.dataaccess.mapping;

import android.content.Context;

import org.calnenia.android.common.dataaccess.error.DataAccessErrorCategories;
import org.calnenia.android.common.dataaccess.error.DataAccessErrorResolveStrategy;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.R;

public class MappingDataAccessError implements IDataAccessError {

    /**
     * May be null or blank, in which case only the fixed text is shown.
     */
    private final String additionalErrorText;

    public MappingDataAccessError(final String additionalErrorText) {
        this.additionalErrorText = additionalErrorText;
    }

    @Override
    public DataAccessErrorCategories getCategory() {
        return DataAccessErrorCategories.INTERNAL;
    }

    @Override
    public String getDescription(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context was null");
        }
        // Null, empty or whitespace-only extra text gives the fixed text alone; otherwise the
        // result is the fixed text, ", " and the extra text.
        if (Util.isNullOrTrimEmpty(this.additionalErrorText)) {
            return context.getString(R.string.dataaccess_error_server_mapping);
        }
        return context.getString(R.string.dataaccess_error_server_mapping) + ", " + this.additionalErrorText;
    }

    @Override
    public DataAccessErrorResolveStrategy getResolveStrategy() {
        return DataAccessErrorResolveStrategy.CONTACT_APP_SUPPORT;
    }

}
