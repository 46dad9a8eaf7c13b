package org.calnenia.android.common.phonetic;

/**
 * Thrown when a phonetic encoder cannot encode a text.
 */
public class EncoderException extends Exception {
}
