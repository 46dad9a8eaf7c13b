package org.calnenia.android.common.phonetic;

/**
 * Encodes a text into its phonetic code.
 */
public interface PhoneticEncoder {

    String encode(String text) throws EncoderException;
}
