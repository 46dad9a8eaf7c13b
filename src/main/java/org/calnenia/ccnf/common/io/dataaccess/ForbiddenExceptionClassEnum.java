/*
 * Classifies an error message by its leading text into one of four error kinds. Each kind carries
 * a resolve strategy and a string resource for its user-facing description, and all of them report
 * the REMOTE_DB category.
 */
package org.calnenia.ccnf.common.io.dataaccess;

import android.content.Context;

import org.calnenia.android.common.dataaccess.error.DataAccessErrorCategories;
import org.calnenia.android.common.dataaccess.error.DataAccessErrorResolveStrategy;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.common.R;

public enum ForbiddenExceptionClassEnum implements IDataAccessError {

    /**
     * Each prefix ends with a space, so "LICENSE expired" matches but a bare "LICENSE" does not.
     */
    LICENSE("LICENSE ", DataAccessErrorResolveStrategy.CONTACT_APP_SUPPORT,
            R.string.forbidden_exception_class_license),

    ACCESS_VIOLATION("ACCESS VIOLATION ", DataAccessErrorResolveStrategy.CONTACT_APP_SUPPORT,
            R.string.forbidden_exception_class_access_violation),

    ITEM_LIMIT("ITEM LIMIT ", DataAccessErrorResolveStrategy.NONE,
            R.string.forbidden_exception_class_item_limit),

    DAILY_LIMIT("DAILY LIMIT ", DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.forbidden_exception_class_daily_limit);

    private final String prefix;

    private final DataAccessErrorResolveStrategy resolveStrategy;

    private final int descResId;

    private ForbiddenExceptionClassEnum(final String prefix, final DataAccessErrorResolveStrategy resolveStrategy,
            final int descResId) {
        this.prefix = prefix;
        this.resolveStrategy = resolveStrategy;
        this.descResId = descResId;
    }

    /**
     * Returns the first constant, in declaration order, whose prefix begins the message; the match
     * is case-sensitive, and null or unmatched input yields null.
     */
    public static ForbiddenExceptionClassEnum getClassForErrorMessage(final String errorMessage) {
        if (errorMessage == null) {
            return null;
        }
        for (final ForbiddenExceptionClassEnum current : ForbiddenExceptionClassEnum.values()) {
            if (errorMessage.startsWith(current.prefix)) {
                return current;
            }
        }
        return null;
    }

    @Override
    public DataAccessErrorCategories getCategory() {
        return DataAccessErrorCategories.REMOTE_DB;
    }

    @Override
    public String getDescription(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context was null");
        }
        // Resolves the text through Android resources, so the context must not be null.
        return context.getString(this.descResId);
    }

    public String getPrefix() {
        return this.prefix;
    }

    @Override
    public DataAccessErrorResolveStrategy getResolveStrategy() {
        return this.resolveStrategy;
    }

    @Override
    public String toString() {
        // Gives the constant name, such as "ITEM_LIMIT", not the prefix "ITEM LIMIT ".
        return this.name();
    }
}
