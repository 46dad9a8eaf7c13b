package org.calnenia.android.common.util

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.util.Log
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat as DrawableTinting

/**
 * All overloads end in the four-argument getDrawable. The defaults are the intrinsic size and no
 * tint, and every failure is logged and returns null.
 */
object IconUtil {
    private const val TAG = "IconUtil"
    private const val RESOURCE_TYPE = "drawable"
    /**
     * Any negative size keeps the intrinsic size, not only this value.
     */
    const val ORIGINAL_SIZE = -1
    /**
     * Resource ID 0 is never valid, so it can mark "no tint".
     */
    val NO_TINTING = 0

    /**
     * Returns a Drawable object associated with a particular resource ID in its original size.
     *
     * If the resource ID is not found, null is returned.
     *
     * @param res resource ID
     *
     * @return `Drawable`, or null
     */
    fun getDrawable(
        context: Context,
        @DrawableRes res: Int
    ): Drawable? {
        return getDrawable(
            context,
            res,
            ORIGINAL_SIZE
        )
    }

    /**
     * Returns the drawable named after the short file name, followed by an underscore and the
     * description of the current theme mode.
     *
     * If the resource is not found, null is returned.
     *
     * @param shortFileName  the file name without the theme mode suffix
     *
     * @return resource drawable, or null
     */
    fun getDrawableFromFile(
        context: Context,
        shortFileName: String
    ): Drawable? {
        return getDrawableFromFile(
            context,
            shortFileName,
            ThemeUtil.getCurrentThemeMode(context)
        )
    }

    /**
     * Returns a Drawable object associated with a particular resource ID and resizes it to a certain
     * size.
     *
     * If the resource ID is not found, null is returned.
     *
     * @param res    resource ID
     * @param size   size (width and height) of the image in dp, or
     * [ORIGINAL_SIZE] to keep the intrinsic size of the resource
     *
     * @return resource drawable, or null
     */
    fun getDrawable(
        context: Context,
        @DrawableRes res: Int,
        size: Int
    ): Drawable? {
        return getDrawable(
            context,
            res,
            size,
            NO_TINTING
        )
    }

    /**
     * Returns the drawable named after the short file name, followed by an underscore and the
     * description of the given theme mode.
     *
     * If the resource is not found, null is returned.
     *
     * @param shortFileName  the file name without the theme mode suffix
     * @param themeMode      the theme mode whose description is appended to the file name
     *
     * @return resource drawable, or null
     */
    fun getDrawableFromFile(
        context: Context,
        shortFileName: String,
        themeMode: ThemeMode
    ): Drawable? {
        return getDrawableFromFile(
            context,
            shortFileName,
            themeMode,
            ORIGINAL_SIZE
        )
    }

    /**
     * Returns a Drawable object associated with a particular resource ID, resizes it to a certain
     * size and tints it. Without tinting, the tint list of the drawable is cleared.
     *
     * If the resource ID is not found, null is returned.
     *
     * @param res       resource ID
     * @param size      size (width and height) of the image in dp, or
     * [ORIGINAL_SIZE] to keep the intrinsic size of the resource
     * @param tintColor colour resource ID, or [NO_TINTING] for no tinting at all
     *
     * @return resource drawable, or null
     */
    fun getDrawable(
        context: Context,
        @DrawableRes res: Int,
        size: Int,
        @ColorRes tintColor: Int
    ): Drawable? {
        val drawable: Drawable?
        try {
            // An unknown ID, including 0 from a failed name lookup, throws
            // Resources.NotFoundException. It is reported as null, the same as a null drawable.
            drawable = ContextCompat.getDrawable(context, res)
        } catch (ex: Resources.NotFoundException) {
            Log.e(TAG, "Unable to load drawable for resource ID $res", ex)
            return null
        }
        if (drawable == null) {
            Log.e(TAG, "No drawable found for resource ID $res")
            return drawable
        }
        // A freshly loaded drawable has empty bounds. Setting them makes it usable where bounds
        // are required, such as TextView.setCompoundDrawables.
        if (size < 0) {
            drawable.setBounds(
                0,
                0,
                drawable.intrinsicWidth,
                drawable.intrinsicHeight
            )
        } else {
            val pxMaxSize = convertDpToPx(
                context,
                size
            )
            // The bounds are always square, so a non-square image is stretched to fit.
            drawable.setBounds(
                0,
                0,
                pxMaxSize,
                pxMaxSize
            )
        }
        if (tintColor == NO_TINTING) {
            drawable.setTintList(null)
        } else {
            DrawableTinting.setTintList(
                drawable,
                ContextCompat.getColorStateList(context, tintColor)
            )
        }
        return drawable
    }

    /**
     * Returns the drawable named after the short file name, followed by an underscore and the
     * description of the given theme mode, resized to a certain size.
     *
     * If the resource is not found, null is returned.
     *
     * @param shortFileName  the file name without the theme mode suffix
     * @param themeMode      the theme mode whose description is appended to the file name
     * @param size           size (width and height) of the image in dp, or
     * [ORIGINAL_SIZE] to keep the intrinsic size of the resource
     *
     * @return resource drawable, or null
     */
    fun getDrawableFromFile(
        context: Context,
        shortFileName: String,
        themeMode: ThemeMode,
        size: Int
    ): Drawable? {
        return getDrawableFromFile(
            context,
            shortFileName,
            themeMode,
            size,
            NO_TINTING
        )
    }

    /**
     * Returns the drawable named after the short file name, followed by an underscore and the
     * description of the given theme mode, resized to a certain size and tinted.
     *
     * If the resource is not found, null is returned.
     *
     * @param shortFileName  the file name without the theme mode suffix
     * @param themeMode      the theme mode whose description is appended to the file name
     * @param size           size (width and height) of the image in dp, or
     * [ORIGINAL_SIZE] to keep the intrinsic size of the resource
     * @param tintColor      colour resource ID, or [NO_TINTING] for no tinting at all
     *
     * @return resource drawable, or null
     */
    fun getDrawableFromFile(
        context: Context,
        shortFileName: String,
        themeMode: ThemeMode,
        size: Int,
        @ColorRes tintColor: Int
    ): Drawable? {
        // Example: "ic_star" with a theme mode whose description is d looks up the drawable
        // "ic_star_d".
        val drawableName = (shortFileName
                + "_" + themeMode.description)
        // Returns 0 when no drawable of that name exists in this package. This name lookup is
        // slower than using a resource ID directly.
        val drawableId = context.resources.getIdentifier(
            drawableName,
            RESOURCE_TYPE,
            context.packageName
        )
        return getDrawable(
            context,
            drawableId,
            size,
            tintColor
        )
    }

    private fun convertDpToPx(
        context: Context,
        sizeDp: Int
    ): Int {
        val scale = context.resources.displayMetrics.density
        // Adding 0.5 before truncation rounds to the nearest pixel. Example: 25 dp at density
        // 2.625 gives 65.625 + 0.5 = 66.125, so 66 px. Only non-negative sizes reach this method.
        return (sizeDp * scale + 0.5f).toInt()
    }
}
