/*
 * Declares reads of Int, Long and String values, null marks, and values through a given
 * deserializer.
 */
package app.serial.codec

import kotlinx.serialization.DeserializationStrategy

interface Decoder {

    fun decodeNotNullMark(): Boolean
    fun decodeNull(): Nothing?
    fun decodeInt(): Int
    fun decodeLong(): Long
    fun decodeString(): String

    fun decodeSerializableValue(deserializer: DeserializationStrategy<*>): Any?
}
