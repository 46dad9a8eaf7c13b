package app.bundle

import android.os.Bundle

/**
 * Builds argument bundles from key/value pairs.
 */
object BundleFactory {

    fun create(vararg pairs: Pair<String, Any?>): Bundle = androidx.core.os.bundleOf(*pairs)

    fun bundleOf(vararg pairs: Pair<String, Any?>): Bundle = androidx.core.os.bundleOf(*pairs)
}
