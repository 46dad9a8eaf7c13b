package org.calnenia.ccnf.common.io.maildir

/**
 * A simple Maildir command with an id text.
 */
enum class MaildirCommand(val idText: String)
{
    PLACEHOLDER("placeholder");

    /**
     * An empty companion lets extension functions be declared on MaildirCommand.Companion.
     */
    companion object
}
