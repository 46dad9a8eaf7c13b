/*
 * Collects the current logcat buffer by running the logcat command as a child process and reading
 * its output line by line. getLog keeps the lines of this process, or of all processes, and drops
 * any line matched by the private noise filters. It then trims the result to a sliding window of
 * the newest lines. Each filter is a plain substring test on the raw threadtime line, so a line is
 * kept only if every filter returns false.
 */
package org.calnenia.android.common.util

import android.os.Process
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import kotlin.jvm.JvmStatic

object LogUtil {

    /**
     * The PID is matched as a plain substring anywhere in the line, so any line whose text
     * contains these digits passes the process check, not only lines where they sit in the PID
     * column.
     */
    private val MY_PROCESS_ID: String = Process.myPid().toString()

    /**
     * This method returns the log output of this process (PID), or of all
     * processes if [includeAllProcesses] is set. If [limitOfLines] is positive,
     * only the newest lines up to that count are kept.
     */
    @JvmStatic
    fun getLog(includeAllProcesses: Boolean, limitOfLines: Int): List<String> {

        val allLines = ArrayList<String>()
        try {
            // The -d flag dumps the current buffer and exits, so the read loop ends at the end of
            // the output. The -v threadtime flag gives the date, time, PID, TID, level and tag
            // layout that the filters expect.
            val command = arrayOf("logcat", "-d", "-v", "threadtime")
            val logcatProcess = Runtime.getRuntime().exec(command)
            BufferedReader(InputStreamReader(logcatProcess.inputStream)).use { reader ->
                var line: String? = reader.readLine()
                while (line != null) {
                    if (includeAllProcesses || line.contains(MY_PROCESS_ID)) {
                        if (!isSamsungPhonyLineEntryIndexBeyondType(line)
                            && !isChattyIdenticalLinesStuff(line)
                            && !isViewRootImplStuff(line)
                            && !isMSHandlerLifeCycleStuff(line)
                            && !isInsetsControllerOnStateChanged(line)
                            && !isBLASTBufferQueueStuff(line)
                            && !isRippleDrawableSkippingAnimation(line)
                            && !isLockCanvas(line)
                            && !isAutofillManager(line)
                            && !isInputMethodManagerInvalidateInput(line)
                            && !isGralloc4SetMetadata(line)
                            && !isPixel7Stuff(line)
                        ) {
                            allLines.add(line)
                            // This is a sliding window: with limitOfLines 3 and kept lines A, B,
                            // C, adding D makes the size 4, so A is dropped and B, C, D remain. A
                            // zero or negative limit keeps every line.
                            if (limitOfLines > 0 && allLines.size > limitOfLines) {
                                allLines.removeAt(0) // remove first (=oldest) line
                            }
                        }
                    }
                    line = reader.readLine()
                }
            }
        } catch (e: IOException) {
            // If launching or reading fails, the lines gathered so far are kept and the error text
            // is appended as the last entry, so callers get a list instead of an exception.
            allLines.add("LogUtil.getLog() failed: " + e.message)
        }
        return allLines
    }

    /**
     * Unlike the other filters, any one of these three phrases is enough to drop the line.
     */
    private fun isPixel7Stuff(line: String): Boolean {
        return line.contains("Image decoding logging dropped!")
                || line.contains("calling assumeLayout()")
                || line.contains("Invalid resource ID 0x00000000.")
    }

    /**
     * All three substrings must appear, so an unrelated line that mentions only an entry index is
     * kept.
     */
    private fun isSamsungPhonyLineEntryIndexBeyondType(line: String) = (
            line.contains("For resource")
            // E 01819 res/asset/values/colors.xml:1810: For resource 0x7f050000, entry index(1) is beyond type entryCount(0).
                    && line.contains("entry index")
                    && line.contains("is beyond type entryCount")
            )

    /**
     * Drops chatty summary lines, which must contain the package prefix and both " identical " and
     * " lines" with their surrounding spaces.
     */
    private fun isChattyIdenticalLinesStuff(line: String) = (
            line.contains("chatty")
                    && line.contains("org.calnenia.")
                    && line.contains(" identical ")
                    && line.contains(" lines")
            )

    private fun isViewRootImplStuff(line: String) = (
            line.contains(" ViewRootImpl@")
            // 07-27 10:41:58.864 28588 28588 W ViewRootImpl@11d19b0[dialogButtonsFAB]: ViewPostIme pointer 0
                    && line.contains("]:")
            )

    private fun isMSHandlerLifeCycleStuff(line: String) = (
            line.contains(" MSHandlerLifeCycle: ")
            )

    private fun isInsetsControllerOnStateChanged(line: String) = (
            line.contains(" InsetsController: onStateChanged: ")
            )

    private fun isBLASTBufferQueueStuff(line: String) = (
            line.contains(" BLASTBufferQueue: ")
            // 07-27 10:41:58.858 28588 28691 D BLASTBufferQueue: mAppFrameRate=0 mode=0 isAutoTimestamp=true mDisplayState=android.view.Surface$FrameRateCompatibility@4f8ba5c Setting mNextTransaction
            )

    private fun isRippleDrawableSkippingAnimation(line: String) = (
            line.contains("RippleDrawable:")
            // 07-29 18:14:50.433  8680  8680 W RippleDrawable: Skipping animation. Too many concurrent animations for Background
                    && line.contains("Skipping animation.")
            )

    private fun isLockCanvas(line: String) = (
            line.contains("Surface : lockCanvas")
            // 07-29 18:19:50.713 19830 19830 D Surface  : lockCanvas
            )

    private fun isAutofillManager(line: String) = (
            line.contains("AutofillManager:")
            // 07-29 18:19:50.713 19830 19830 I AutofillManager: [user: 0] isAutofillSupported: false
            )

    private fun isInputMethodManagerInvalidateInput(line: String): Boolean {
        //        07-29 18:19:50.713 14520 14520 I InputMethodManager: invalidateInput() vs. mServedView=FrameLayout{1b6c221 V.E...... ......ID 0,111-1080,2312 #7f0a00da app:id/container
        return line.contains("InputMethodManager: invalidateInput")
    }

    private fun isGralloc4SetMetadata(line: String): Boolean {
        //        09-11 02:02:22.291 27491 28747 E gralloc4: @set_metadata: bad fd(47) in handle 0xb400007b379000c0
        return line.contains("gralloc4: @set_metadata:")
    }
}
