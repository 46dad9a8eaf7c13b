/*
 * Defines a text log whose messages are read back as one string.
 */
package org.calnenia.android.common.util.bufferlog

interface BufferLog {
    fun log(message: String)
    fun clear()
    val loggedMessages: String
}
