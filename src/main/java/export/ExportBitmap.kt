/*
 * Carries a bitmap and its width as a dated export entry whose id is 0.
 */
package export

import android.graphics.Bitmap
import java.util.Date

class ExportBitmap(override val date: Date?,
                   val width: Int,
                   val bitmap: Bitmap) : DatedEntry {

    override fun getId(): Long = 0

}
