package contract

/**
 * Marks the classes that describe a content provider to connect to.
 */
interface ProviderContract
