package request

import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.CancellableContinuation

/**
 * A request to bring the area returned by [bounds] into view. [cancellableDeferred] is resumed once
 * the area is in view, or cancelled.
 */
class BringIntoViewRequest(
    val bounds: () -> Rect?,
    val cancellableDeferred: CancellableContinuation<Unit>
)
