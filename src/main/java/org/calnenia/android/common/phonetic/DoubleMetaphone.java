package org.calnenia.android.common.phonetic;

/**
 * The Double Metaphone encoder of Apache Commons Codec as a {@link PhoneticEncoder}.
 */
public class DoubleMetaphone extends org.apache.commons.codec.language.DoubleMetaphone implements PhoneticEncoder {
}
