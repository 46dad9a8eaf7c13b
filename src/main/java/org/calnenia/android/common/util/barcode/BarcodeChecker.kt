/*
 * Checks an EAN-8 or EAN-13 string by recomputing its check digit and reports type together with
 * validity. Non-numeric, zero or too-long input fails before the length check, so it yields
 * INVALID_EAN8 at length 8 and INVALID_EAN13 at any other length.
 */
package org.calnenia.android.common.util.barcode

class BarcodeChecker {
    enum class Result {
        VALID_EAN8,
        INVALID_EAN8,
        VALID_EAN13,
        INVALID_EAN13,
        UNKNOWN_BARCODE_TYPE
    }

    companion object {
        fun isBarcodeValid(ean: String): Result {
            val isEan8 = ean.length == 8
            // is barcode non-numeric content?
            try {
                if (ean.toLong() < 1) {
                    throw NumberFormatException("invalid characters")
                }
            } catch (ignored: NumberFormatException) {
                return if (isEan8) Result.INVALID_EAN8 else Result.INVALID_EAN13
            }

            // is unknown string length?
            if (ean.length != 8 && ean.length != 13) {
                return Result.UNKNOWN_BARCODE_TYPE
            }
            var checksum1 = 0
            var checksum2 = 0
            var lastDigit = 0
            for (i in ean.indices) {
                val digit = ean[i].toString().toInt()
                if (i == ean.length - 1) {
                    lastDigit = digit
                } else {
                    // Weights count from the right: the digit just left of the check digit goes to
                    // checksum1 (weight 3), the next to checksum2 (weight 1), and so on.
                    if ((ean.length - i) % 2 == 0) {
                        checksum1 += digit
                    } else {
                        checksum2 += digit
                    }
                }
            }
            // Example with 96385074: checksum1 = 9+3+5+7 = 24, checksum2 = 6+8+0 = 14, and 14+72 =
            // 86, so (10-6)%10 = 4, which matches. The outer %10 turns a remainder of 0 into 0
            // instead of 10.
            val checksum = (10 - (checksum2 + checksum1 * 3) % 10) % 10
            if (lastDigit == checksum) {
                return if (isEan8) Result.VALID_EAN8 else Result.VALID_EAN13
            }
            return if (isEan8) Result.INVALID_EAN8 else Result.INVALID_EAN13
        }
    }
}
