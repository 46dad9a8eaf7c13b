/*
 * Single-method contract for a task that needs only an Android Context.
 */
package org.calnenia.ccnf.common.logic.main

import android.content.Context

interface BootCompletedTask {
    fun execute(context: Context)
}
