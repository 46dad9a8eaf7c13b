/*
 * Implements ProviderContract with a no-argument constructor and an empty companion object.
 */
package provider.config

import contract.ProviderContract

class ProviderFactory : ProviderContract {
    companion object
}
