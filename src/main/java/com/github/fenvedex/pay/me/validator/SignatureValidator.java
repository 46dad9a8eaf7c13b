package com.github.fenvedex.pay.me.validator;

/**
 * Checks signed purchase data.
 */
public interface SignatureValidator {

    /**
     * @return {@code true} only if {@code signature} is a valid signature of {@code signedData}
     */
    boolean validate(String signedData, String signature);
}
