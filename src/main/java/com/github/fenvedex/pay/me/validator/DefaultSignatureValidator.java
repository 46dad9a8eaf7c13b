/*
 * Checks that a string was signed with the private key matching a configured RSA public key. The
 * constructor decodes the Base64 X.509 key once and keeps it. An empty key string leaves the key
 * null, so every validate call then returns false. validate rejects empty data or signature before
 * verify decodes the Base64 signature and checks it with SHA1withRSA over the data's bytes.
 * Decoding errors, mismatches and crypto exceptions all give false instead of throwing.
 */
package com.github.fenvedex.pay.me.validator;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Verifies signed purchase data on the device using a Base64 encoded RSA public key.
 */
public class DefaultSignatureValidator implements SignatureValidator {
    private static final String TAG = "DefaultSignatureValidat";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    private final PublicKey mPublicKey;

    public DefaultSignatureValidator(String publicKey) {
        mPublicKey = TextUtils.isEmpty(publicKey)
                ? null
                : generatePublicKey(publicKey);
    }

    /**
     * A key that decodes but is not a valid X.509 RSA key fails construction with
     * IllegalArgumentException. Base64.decode also throws IllegalArgumentException on malformed
     * Base64, and that is not caught here.
     */
    private static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.e(TAG, "Invalid key specification.");
            throw new IllegalArgumentException(e);
        }
    }

    private boolean verify(String signedData, String signature) {
        Signature sig;
        byte[] signatureBytes;

        try {
            // Base64.decode reports malformed input with IllegalArgumentException, which is turned
            // into a plain failed check.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Error decoding signature.");
            return false;
        }

        try {
            sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(mPublicKey);
            // getBytes uses the platform default charset, so these bytes must match exactly those
            // that were signed.
            sig.update(signedData.getBytes());
            if (!sig.verify(signatureBytes)) {
                Log.e(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e(TAG, "Signature exception.");
        }
        // Reached only through one of the caught exceptions above.
        return false;
    }

    @Override
    public boolean validate(String signedData, String signature) {
        // A null key means construction was given an empty string, so no signature can be checked.
        if (mPublicKey == null
                || TextUtils.isEmpty(signedData)
                || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }

        return verify(signedData, signature);
    }
}
