package org.calnenia.android.common.app;

import java.util.Objects;

/**
 * Some utility functions for Java objects.
 */
public abstract class ObjectUtils {
    /**
     * Returns the first argument, which is not null. Not both arguments are allowed to be null.
     *
     * @param <T>        any object type
     * @param object     any object, which can be null
     * @param defaultObj another object
     * @return the first non-null object
     * @throws NullPointerException if both arguments are null
     */
    public static <T> T firstNonNull(final T object, final T defaultObj) {
        if (object != null) {
            return object;
        }
        // Reached only when object is null, so a null defaultObj throws NullPointerException. A
        // non-null object is returned even if defaultObj is null.
        return Objects.requireNonNull(defaultObj, "defaultObj");
    }
}
