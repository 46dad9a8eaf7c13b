package barcode

import org.calnenia.android.barcode.BarcodeFormat
import org.calnenia.android.common.util.barcode.BarcodeConverter
import org.calnenia.android.common.util.barcode.GS1Code128Util

/**
 * Turns a scanned UPC-A, UPC-E or GS1-128 code into the EAN-13 that the food database stores.
 */
object BarcodeConverter2 {

    /** The converted code with its new format, or null when the code stays as scanned. */
    fun convert(barcode: String, format: BarcodeFormat?): Pair<String, BarcodeFormat>? {
        val ean13 = when (format) {
            BarcodeFormat.UPC_A -> BarcodeConverter.fromUpcA2Ean13(barcode)
            BarcodeFormat.UPC_E -> BarcodeConverter.fromUpcE2UpcA(barcode)?.let { BarcodeConverter.fromUpcA2Ean13(it) }
            BarcodeFormat.CODE_128 ->
                if (GS1Code128Util.isGs1Code128(barcode)) GS1Code128Util.extractEanFromGs1Code128(barcode) else null
            else -> null
        }
        return ean13?.let { Pair(it, BarcodeFormat.EAN_13) }
    }
}
