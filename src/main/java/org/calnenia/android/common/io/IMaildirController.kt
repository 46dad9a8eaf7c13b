/*
 * Contract for file handling in a maildir-style directory tree: create a file in a named
 * directory, move a file to new, delete a file, clean up and expose the root directory. Every
 * operation may throw the nested MaildirException.
 */
package org.calnenia.android.common.io

import android.annotation.TargetApi
import android.os.Build

import java.io.File

interface IMaildirController {

    class MaildirException : Exception {
        constructor() : super()
        constructor(message: String) : super(message)
        constructor(message: String, throwable: Throwable) : super(message, throwable)
        constructor(throwable: Throwable) : super(throwable)
        /**
         * This constructor relies on the four-argument Throwable constructor, which exists only
         * from API level N onward.
         */
        @TargetApi(Build.VERSION_CODES.N)
        constructor(message: String?, cause: Throwable?, enableSuppression: Boolean, writableStackTrace: Boolean) : super(message, cause, enableSuppression, writableStackTrace)
    }

    @Throws(MaildirException::class)
    fun createFile(directoryName: String, fileName: String): File

    @Throws(MaildirException::class)
    fun moveToNew(file: File): File

    @Throws(MaildirException::class)
    fun deleteFile(file: File)

    @Throws(MaildirException::class)
    fun cleanUp()

    @Throws(MaildirException::class)
    fun getRootDirectory(): File
}
