/*
 * Reads barcode-scanner settings from the default shared preferences and turns them into geometry.
 * The reticle is a rectangle centred on the overlay. The size scale compares a detected barcode's
 * width with a minimum fraction of that reticle and is capped at 1. getBarcodeSizeScale calls
 * getReticleRect, so both use the same reticle settings. Camera preview and picture sizes are
 * parsed from stored strings, and the remaining functions write, remove or clear the barcode keys.
 */
package app.barcode.prefs

import android.content.Context
import android.graphics.RectF
import androidx.preference.PreferenceManager
import com.google.android.gms.common.images.Size
import app.camera.CameraSizes
import com.google.mlkit.vision.barcode.common.Barcode
import org.calnenia.android.barcode.R
import org.calnenia.android.barcode.camera.GraphicOverlay

object BarcodePrefs
{
    fun getReticleRect(overlay: GraphicOverlay): RectF
    {
        val context                         = overlay.context
        val overlayWidth: Float             = overlay.width.toFloat()
        val overlayHeight: Float            = overlay.height.toFloat()
        // The width preference is a percentage; it is multiplied here and divided by 100 only at
        // dx, while height divides at once. With an overlay of 1000x2000 and the defaults 80 and
        // 35: overlayDWidth = 80000, dx = 400, so left 100 and right 900; overlayDHeight = 700, dy
        // = 350, so top 650 and bottom 1350.
        val overlayDWidth: Float            = context.getIntPref(R.string.android_barcode_pref_key_barcode_reticle_width, 80) * overlayWidth
        val overlayDHeight: Float           = context.getIntPref(R.string.android_barcode_pref_key_barcode_reticle_height, 35) * overlayHeight / 100f
        val x: Float = overlayWidth / 2f
        val y: Float = overlayHeight / 2f
        val dx: Float = overlayDWidth / 100f / 2f
        val dy: Float = overlayDHeight / 2f
        return RectF(x - dx, y - dy, x + dx, y + dy)
    }

    fun getBarcodeSizeScale(overlay: GraphicOverlay, barcode: Barcode): Float
    {
        val result: Float
        val context: Context = overlay.context
        if (context.getBooleanPref(R.string.android_barcode_pref_key_enable_barcode_size_check, false))
        {
            val boxWidth: Float = getReticleRect(overlay).width()

            // A barcode with no bounding box counts as width 0, so the scale becomes 0.
            val deviceWidth: Float = overlay.scale(barcode.boundingBox?.width()?.toFloat() ?: 0f)

            // The scale divides the barcode width by the minimum percentage of the reticle width.
            // With a reticle 800 wide and the default 50, the threshold is 400: a width of 200
            // gives 0.5, and 600 gives 1.5, capped to 1.
            result = (deviceWidth /
                (boxWidth * context.getIntPref(R.string.android_barcode_pref_key_minimum_barcode_width, 50) / 100))
                .coerceAtMost(1f)
        }
        else result = 1f
        return result
    }

    // A missing key fails the !! and a malformed string fails parseSize; either yields null, so
    // both sizes must be stored for a result.
    fun getCameraSizes(context: Context): CameraSizes? = try
    {
        val previewKey = context.getString(R.string.android_barcode_pref_key_rear_camera_preview_size)
        val pictureKey = context.getString(R.string.android_barcode_pref_key_rear_camera_picture_size)
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        CameraSizes(
            cameraPreviewSize = Size.parseSize(prefs.getString(previewKey, null)!!),
            cameraPictureSize = Size.parseSize(prefs.getString(pictureKey, null)!!))
    }
    catch (e: Exception)
    {
        null
    }

    // apply() updates the in-memory preferences at once and writes to disk asynchronously.
    fun removePref(context: Context, resId: Int)                                                  = PreferenceManager.getDefaultSharedPreferences(context).run { edit().remove(context.getString(resId)).apply() }
    fun putStringPref(context: Context, resId: Int, value: String?)                               = PreferenceManager.getDefaultSharedPreferences(context).run { edit().putString(context.getString(resId), value).apply() }
    // All six barcode keys are removed in one editor and one apply, so readers never see a partly
    // cleared set.
    fun clearBarcodePrefs(context: Context)                                                       = PreferenceManager.getDefaultSharedPreferences(context).run()
    {
        edit().remove(context.getString(R.string.android_barcode_pref_key_enable_barcode_size_check))
            .remove(context.getString(R.string.android_barcode_pref_key_minimum_barcode_width))
            .remove(context.getString(R.string.android_barcode_pref_key_barcode_reticle_width))
            .remove(context.getString(R.string.android_barcode_pref_key_barcode_reticle_height))
            .remove(context.getString(R.string.android_barcode_pref_key_rear_camera_preview_size))
            .remove(context.getString(R.string.android_barcode_pref_key_rear_camera_picture_size))
            .apply()
    }

    private fun Context.getBooleanPref(resId: Int, defValue: Boolean) = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(resId), defValue)
    // getInt throws ClassCastException if the key holds a non-int value, for example one written
    // through putStringPref.
    private fun Context.getIntPref(resId: Int, defValue: Int)         = PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(resId), defValue)
}
