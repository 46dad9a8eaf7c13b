package consent

import com.google.android.ump.FormError

/**
 * Why a consent request or form failed: the code and message of the platform's [FormError].
 */
class ConsentFormError(error: FormError) {
    val code: Int = error.errorCode
    val message: String? = error.message
}
