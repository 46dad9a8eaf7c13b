/*
 * A frame callback that advances the transition with a fixed playTime, ignoring frames while the
 * transition is seeking.
 */
package androidx.compose.animation.core

internal class TransitionFrameCallback(
    private val transition: Transition<*>,
    private val playTime: Float
) :
    Function1<Long, Unit> {
    override operator fun invoke(frameTimeMillis: Long) {
        if (!transition.isSeeking) {
            transition.onFrame(frameTimeMillis, playTime)
        }
    }
}
