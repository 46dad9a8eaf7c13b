/*
 * Recognises GS1-128 strings and takes the item number from application identifier 01 or 02. A
 * string counts as GS1-128 if it starts with ]C1 and has no parentheses, or if it has equal,
 * nonzero counts of '(' and ')'. Extraction handles both shapes: fixed offsets for a ]C101 or
 * ]C102 prefix, otherwise tokenizing on parentheses.
 */
package org.calnenia.android.common.util.barcode

import java.util.Locale
import java.util.StringTokenizer

object GS1Code128Util {

    @JvmStatic
    fun isGs1Code128(barcode: String?): Boolean {
        if (barcode.isNullOrBlank()) {
            return false
        }
        if (barcode.uppercase(Locale.ENGLISH).startsWith("]C1") &&
            !barcode.contains("(") &&
            !barcode.contains(")")
        ) {
            return true
        }
        val countOpening = barcode.length - barcode.replace("(", "").length
        if (countOpening == 0) {
            return false
        }
        val countClosing = barcode.length - barcode.replace(")", "").length
        return countOpening == countClosing
    }

    @JvmStatic
    fun extractEanFromGs1Code128(barcode: String): String? {
        if (barcode.uppercase(Locale.ENGLISH).startsWith("]C101") ||
            barcode.uppercase(Locale.ENGLISH).startsWith("]C102")
        ) {
            if (barcode.length >= 19) {
                // Indexes 5 to 18 hold the 14-digit value after the prefix. Starting at 6 drops
                // its first digit and leaves 13.
                return barcode.substring(6, 19)
            }
        }
        val actualBarcode =
            if (barcode.isNotEmpty() && barcode[0] == '(') {
                barcode.substring(1)
            } else {
                barcode
            }
        val tokenizer = StringTokenizer(actualBarcode, "(")
        var ean01: String? = null
        var ean02: String? = null
        while (tokenizer.hasMoreTokens()) {
            val tokenizerDetail = StringTokenizer(tokenizer.nextToken(), ")")
            // Only a segment like 01)value splits into exactly two tokens; an identifier with an
            // empty value is skipped. A repeated identifier overwrites the earlier one.
            if (tokenizerDetail.countTokens() == 2) {
                val elementStringIdentificator: Any = tokenizerDetail.nextToken()
                if ("01" == elementStringIdentificator) {
                    ean01 = tokenizerDetail.nextToken()
                } else if ("02" == elementStringIdentificator) {
                    ean02 = tokenizerDetail.nextToken()
                }
            }
        }
        if (ean01 == null && ean02 == null) {
            return null
        }
        if (ean01 == null) {
            // Identifier 01 wins; 02 is used only when 01 is absent.
            ean01 = ean02
        }
        if (ean01!!.length == 14) {
            ean01 = ean01.substring(1)
        }
        return ean01
    }
}
