package org.calnenia.android.barcode

/**
 * Format of a scanned code, named as the scanner reports it in "SCAN_RESULT_FORMAT".
 */
enum class BarcodeFormat {
    AZTEC,
    CODABAR,
    CODE_39,
    CODE_93,
    CODE_128,
    DATA_MATRIX,
    EAN_8,
    EAN_13,
    ITF,
    PDF417,
    QR_CODE,
    UPC_A,
    UPC_E;

    companion object {
        /** The format with this name, or null for a missing or unknown name. */
        fun fromName(name: String?): BarcodeFormat? =
            if (name == null) null else entries.firstOrNull { it.name == name }

        fun fromString(name: String?): BarcodeFormat? = fromName(name)
    }
}
