package velnovio

import android.util.Log
import com.github.fenvedex.pay.me.validator.DefaultSignatureValidator

/**
 * Checks the store's signature of purchase data against the app's public key.
 */
object RecipeDataCsvWriter {

    private const val TAG = "RecipeDataCsvWriter"

    /**
     * True only if [signature] is a valid signature of [signedData] made with the private key of
     * [base64PublicKey]. A key that can't be read verifies nothing.
     */
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean =
        try {
            DefaultSignatureValidator(base64PublicKey).validate(signedData, signature)
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "Public key can't be read, purchase not verified.")
            false
        }
}
