/*
 * Compresses and decompresses bytes and UTF-8 strings as raw deflate data with no zlib or gzip
 * header, because both the Deflater and the Inflater are created with the nowrap flag. Output of
 * zipByteArray is meant to be read back by unzipByteArray. Each call creates and ends its own
 * native compressor, so an instance holds no state.
 */
package org.calnenia.android.common.util

import java.io.ByteArrayOutputStream
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.Inflater

class ZipUtil {

    @Throws(DataFormatException::class)
    fun unzipByteArray(array: ByteArray): ByteArray {

        val buffer = ByteArray(1024)
        val inflater = Inflater(true)
        try {
            inflater.setInput(array)
            val out = ByteArrayOutputStream()
            // The array must hold one complete raw deflate stream; the loop stops when its final
            // block has been read, and throws if the data ends before that.
            while (!inflater.finished()) {
                val bytesRead = inflater.inflate(buffer)
                // Zero output while the inflater wants more input or a preset dictionary means the
                // stream cannot progress, so throwing here avoids an endless loop.
                if (bytesRead == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw DataFormatException("Incomplete deflate data")
                }
                out.write(buffer, 0, bytesRead)
            }
            out.close()
            return out.toByteArray()
        } finally {
            // Frees the native inflater memory even when a DataFormatException is thrown.
            inflater.end()
        }
    }

    @Throws(DataFormatException::class)
    fun unzipString(array: ByteArray): String {

        return String(unzipByteArray(array), Charsets.UTF_8)
    }

    fun zipByteArray(array: ByteArray): ByteArray {

        val buffer = ByteArray(1024)
        val deflater = Deflater(Deflater.BEST_COMPRESSION, true)
        deflater.setInput(array)
        deflater.finish()
        var out = ByteArray(0)
        while (true) {
            val bytesProduced = deflater.deflate(buffer)
            if (bytesProduced > 0) {
                if (out.isEmpty()) { // initial
                    out = ByteArray(bytesProduced)
                    System.arraycopy(buffer, 0, out, 0, bytesProduced)
                } else {
                    val newBuffer = ByteArray(out.size + bytesProduced)
                    System.arraycopy(out, 0, newBuffer, 0, out.size)
                    System.arraycopy(buffer, 0, newBuffer, out.size, bytesProduced)
                    out = newBuffer
                }
            }
            // The deflate call returns 0 once the stream has been fully written out, which ends
            // the loop because finish was called before it.
            if (bytesProduced <= 0) {
                break
            }
        }
        deflater.end()
        return out
    }

    fun zipString(text: String) = zipByteArray(text.toByteArray(Charsets.UTF_8))

}
