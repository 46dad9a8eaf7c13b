package render

import android.graphics.Bitmap
import android.graphics.Color
import io.nayuki.qrcodegen.QrCode

/**
 * Draws a QR code into a bitmap.
 */
object QrBitmapRenderer {

    /**
     * Dark modules black, light ones white; each module is scale x scale pixels, and a light border of
     * border modules surrounds the code.
     */
    fun toBitmap(qr: QrCode, scale: Int, border: Int): Bitmap {
        require(scale > 0) { "scale must be positive" }
        require(border >= 0) { "border must not be negative" }
        val side = (qr.size + border * 2) * scale
        val pixels = IntArray(side * side)
        for (y in 0 until side) {
            for (x in 0 until side) {
                // getModule answers light for coordinates outside the code, which draws the border.
                val dark = qr.getModule(x / scale - border, y / scale - border)
                pixels[y * side + x] = if (dark) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888)
    }
}
