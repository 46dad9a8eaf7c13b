/*
 * Unchecked exception with the three usual RuntimeException constructor forms, so callers need not
 * declare it.
 */
package org.calnenia.ccnf.common.io.dataaccess.mapping;

public class MappingException extends RuntimeException {

    /**
     * Fixed serialization id for this exception type.
     */
    private static final long serialVersionUID = 7253647;

    public MappingException(final String detailMessage) {
        super(detailMessage);
    }

    public MappingException(final Throwable throwable) {
        super(throwable);
    }

    public MappingException(final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
    }

}
