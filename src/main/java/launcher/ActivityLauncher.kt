package launcher

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher

/**
 * Starts an activity for a result, as registered with registerForActivityResult.
 */
typealias ActivityLauncher = ActivityResultLauncher<Intent>
