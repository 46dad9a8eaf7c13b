/*
 * Checks that EAN-13 and EAN-8 codes pass only when the last digit is the right check digit, and
 * how codes of other lengths or with letters are classed.
 */
package org.calnenia.android.common.util.barcode

import org.calnenia.android.common.util.barcode.BarcodeChecker.Result
import org.junit.Assert.assertEquals
import org.junit.Test

/** The barcode look-up accepts only EAN-8 and EAN-13 codes whose check digit fits. */
class BarcodeCheckerTest {
    @Test
    fun checkDigitDecidesValidity() {
        // With EAN weights 1 and 3 in turn, the first twelve digits sum to 89, so the check digit
        // is 1.
        assertEquals(Result.VALID_EAN13, BarcodeChecker.isBarcodeValid("4006381333931"))
        assertEquals(Result.INVALID_EAN13, BarcodeChecker.isBarcodeValid("4006381333932"))
        assertEquals(Result.VALID_EAN8, BarcodeChecker.isBarcodeValid("96385074"))
        assertEquals(Result.INVALID_EAN8, BarcodeChecker.isBarcodeValid("96385075"))
    }

    @Test
    fun otherInputIsRefused() {
        assertEquals(Result.UNKNOWN_BARCODE_TYPE, BarcodeChecker.isBarcodeValid("123456"))
        assertEquals(Result.INVALID_EAN13, BarcodeChecker.isBarcodeValid("40063813339ab"))
        assertEquals(Result.INVALID_EAN8, BarcodeChecker.isBarcodeValid("00000000"))
    }
}
