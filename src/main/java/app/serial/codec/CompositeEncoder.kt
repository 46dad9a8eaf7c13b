/*
 * Declares writes to the elements of one structure, each found by its descriptor and index: Int,
 * Long and String values, and nested values passed through a given serializer, nullable or not.
 */
package app.serial.codec

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.descriptors.SerialDescriptor

interface CompositeEncoder {

    fun encodeIntElement(descriptor: SerialDescriptor, index: Int, value: Int)

    fun encodeLongElement(descriptor: SerialDescriptor, index: Int, value: Long)

    fun encodeStringElement(descriptor: SerialDescriptor, index: Int, value: String)

    /**
     * The serializer is star-projected, so the type of value is not tied to it here.
     */
    fun encodeSerializableElement(
        descriptor: SerialDescriptor,
        index: Int,
        serializer: SerializationStrategy<*>,
        value: Any?
    )

    fun encodeNullableSerializableElement(
        descriptor: SerialDescriptor,
        index: Int,
        serializer: SerializationStrategy<*>,
        value: Any?
    )
}
