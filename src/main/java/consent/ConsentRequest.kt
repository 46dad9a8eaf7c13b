/*
 * Wraps the UMP ConsentRequestParameters builder: each setter returns the same Builder for
 * chaining, and build returns the parameters.
 */
package consent

import com.google.android.ump.ConsentRequestParameters

/**
 * Builds the parameters of a consent information request.
 */
object ConsentRequest {

    class Builder {
        private val parameters = ConsentRequestParameters.Builder()

        fun setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent: Boolean): Builder {
            parameters.setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent)
            return this
        }

        fun build(): ConsentRequestParameters = parameters.build()
    }
}
