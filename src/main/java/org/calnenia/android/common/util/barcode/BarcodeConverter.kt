package org.calnenia.android.common.util.barcode

object BarcodeConverter {
    fun fromUpcA2Ean13(upcA: String): String? {
        // ean-8 (8 digits): F1 F2 F3 F4 F5 F6 F7 FC
        // upc-a (12 digits): C1 C2 C3 C4 C5 M1 M2 M3 M4 M5 M6 MC
        // ean-13 (13 digits): L1 F1 F2 F3 F4 F5 F6 C1 C2 C3 C4 M1 MC
        //
        // the last digit is the control digit
        if (upcA.length == 12) {
            // A leading zero adds nothing to the weighted sum, so the UPC-A check digit still
            // fits.
            return '0' + upcA
        }

        // Don't support UPC-E for now.
        return null
    }

    fun fromUpcE2UpcA(upcE: String): String? {
        // ean-8 (8 digits): F1 F2 F3 F4 F5 F6 F7 FC
        // upc-a (12 digits): C1 C2 C3 C4 C5 M1 M2 M3 M4 M5 M6 MC
        // ean-13 (13 digits): L1 F1 F2 F3 F4 F5 F6 C1 C2 C3 C4 M1 MC
        //
        // the last digit is the control digit
        if (upcE.length != 8) {
            return null
        }

        // only number systems 0 and 1 are supported
        if (upcE[0] != '0' && upcE[0] != '1') {
            return null
        }
        // The seventh character picks the expansion, and the check digit upcE[7] is copied as is;
        // any result has 12 characters. For example, 01234565 becomes 012345000065.
        return when (upcE[6]) {
            '0', '1', '2' -> upcE.substring(0, 3) + upcE[6] + "0000" + upcE.substring(
                3,
                6
            ) + upcE[7]
            '3' -> upcE.substring(0, 4) + "00000" + upcE.substring(4, 6) + upcE[7]
            '4' -> upcE.substring(0, 5) + "00000" + upcE[5] + upcE[7]
            '5', '6', '7', '8', '9' -> upcE.substring(0, 6) + "0000" + upcE.substring(6)
            else -> null
        }
    }
}
