package app.json

import app.json.internal.SerializerCache
import app.json.internal.StreamingDecoder
import app.json.internal.StringJsonWriter
import app.json.internal.createJsonReader
import app.json.internal.encodeToWriter
import app.serialization.DeserializationStrategy
import app.serialization.SerializationStrategy
import app.serialization.modules.SerializersModule
import app.serialization.modules.defaultSerializersModule
import kotlinx.serialization.json.internal.WriteMode

/**
 * The main entry point for encoding and decoding JSON data.
 */
internal sealed class Json(
    val configuration: JsonConfiguration,
    open val serializersModule: SerializersModule,
) {

    /**
     * Each instance has its own cache, so a configured instance shares nothing with Default.
     */
    val _cache = SerializerCache()

    /**
     * Serializes the [value] into JSON using the provided [serializer] and returns
     * the serialized string.
     *
     * @return serialized JSON string
     */
    fun <T> encodeToString(serializer: SerializationStrategy<T>, value: T): String {
        val result = StringJsonWriter()
        try {
            encodeToWriter(this, result, serializer, value)
            return result.toString()
        } finally {
            // Runs in finally, so release happens whether encoding succeeds or throws; the string
            // is read before it.
            result.release()
        }
    }

    /**
     * Deserializes the given JSON [string] into a value of type [T] using the given [deserializer].
     */
    fun <T> decodeFromString(deserializer: DeserializationStrategy<T>, string: String): T {
        val lexer = createJsonReader(this, string)
        // Decoding starts in object mode with no parent descriptor, since this is the top-level
        // value.
        val input = StreamingDecoder(this, WriteMode.OBJ, lexer, deserializer.descriptor, null)
        val result = input.decodeSerializableValue(deserializer)
        // Checked only after a complete value has been decoded, so the end-of-input check covers
        // whatever follows that value.
        lexer.expectEof()
        return result
    }

    /**
     * Naming the companion Default lets `Json` itself be used as an instance with default
     * configuration and module.
     */
    internal companion object Default : Json(JsonConfiguration(), defaultSerializersModule())
}
