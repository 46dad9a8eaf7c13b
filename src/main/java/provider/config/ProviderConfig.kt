/*
 * Implements ProviderContract while holding a Context and a provider package name as private
 * constructor properties.
 */
package provider.config

import android.content.Context
import contract.ProviderContract

class ProviderConfig(
    private val context: Context,
    private val providerPackageName: String
) : ProviderContract {

    companion object
}
