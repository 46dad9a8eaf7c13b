package org.calnenia.android.barcode

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity

/**
 * The barcode scanner. The live camera is a device this host does not have, so this screen stands in for
 * it: it takes the code from the starting intent ("SCAN_RESULT", optionally "SCAN_RESULT_FORMAT" and
 * "SCAN_RESULT_RAW") or as typed in, and returns it as the camera scanner did: RESULT_OK with
 * "SCAN_RESULT", "SCAN_RESULT_FORMAT" (a [BarcodeFormat] name) and "SCAN_RESULT_RAW" (the raw bytes).
 */
class LiveBarcodeScanningActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val givenCode = intent.getStringExtra(SCAN_RESULT)
        val givenRaw = intent.getByteArrayExtra(SCAN_RESULT_RAW)
        if (givenCode != null || givenRaw != null) {
            deliver(givenCode, givenRaw, intent.getStringExtra(SCAN_RESULT_FORMAT))
            return
        }

        setContentView(R.layout.activity_live_barcode)
        val input = findViewById<EditText>(R.id.barcode_input)
        findViewById<View>(R.id.product_search_button).setOnClickListener {
            val code = input.text.toString().trim()
            if (code.isNotEmpty()) {
                deliver(code, null, null)
            }
        }
        findViewById<View>(R.id.close_button).setOnClickListener { finish() }
    }

    private fun deliver(code: String?, raw: ByteArray?, formatName: String?) {
        val format = BarcodeFormat.fromName(formatName) ?: guessFormat(code)
        val result = Intent()
        if (code != null) {
            result.putExtra(SCAN_RESULT, code)
        }
        result.putExtra(SCAN_RESULT_FORMAT, format.name)
        result.putExtra(SCAN_RESULT_RAW, raw ?: code?.toByteArray(Charsets.ISO_8859_1))
        setResult(RESULT_OK, result)
        finish()
    }

    private fun guessFormat(code: String?): BarcodeFormat {
        if (code == null) {
            return BarcodeFormat.QR_CODE
        }
        val digitsOnly = code.isNotEmpty() && code.all { it.isDigit() }
        return when {
            digitsOnly && code.length == 13 -> BarcodeFormat.EAN_13
            digitsOnly && code.length == 12 -> BarcodeFormat.UPC_A
            digitsOnly && code.length == 8 -> BarcodeFormat.EAN_8
            else -> BarcodeFormat.CODE_128
        }
    }

    companion object {
        const val SCAN_RESULT = "SCAN_RESULT"
        const val SCAN_RESULT_FORMAT = "SCAN_RESULT_FORMAT"
        const val SCAN_RESULT_RAW = "SCAN_RESULT_RAW"
    }
}
