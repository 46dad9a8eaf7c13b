/*
 * Keeps messages in memory, each followed by a newline; loggedMessages returns everything since
 * the last clear.
 */
package org.calnenia.android.common.util.bufferlog

class BufferLogImpl: BufferLog {
    private val buffer: StringBuilder = StringBuilder()

    override fun clear() {
        buffer.clear()
    }

    override val loggedMessages: String
        get() = buffer.toString()

    override fun log(message: String) {
        buffer.append(message).append('\n')
    }
}
