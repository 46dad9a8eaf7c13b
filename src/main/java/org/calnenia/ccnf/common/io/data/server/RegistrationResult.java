package org.calnenia.ccnf.common.io.data.server;

/**
 * Possible result values for registration.
 */
public enum RegistrationResult {
    /** Registration was successful. */
    SUCCESS(),
    /** User already registered, account exists. */
    ERROR_IDENTICAL_ACCOUNT_EXISTS(),
    /** A similar account exists. */
    ERROR_SIMILAR_ACCOUNT_EXISTS(),
    /** The registration data is invalid. */
    ERROR_INVALID_REGISTRATION_DATA(),
    /** The user is on the black list. */
    BLACK_LIST;
}
