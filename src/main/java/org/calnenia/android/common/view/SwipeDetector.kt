/*
 * Turns a quick press-and-release on one view into one of four swipe directions, reports it to a
 * listener and can shake the view sideways. The constructor registers the detector as the view's
 * touch listener. ACTION_DOWN records the start time and position, and the matching ACTION_UP is
 * measured against them. Only the axis with the larger travel is judged, and that axis can be
 * switched off. The setters return the detector so calls can be chained, apart from
 * setOnSwipeListener.
 */
package org.calnenia.android.common.view

import android.animation.ObjectAnimator
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

class SwipeDetector(private val view: View) : View.OnTouchListener {

    private var listener: OnSwipeListener? = null
    /**
     * Minimum travel, in MotionEvent x/y units, that the dominant axis must strictly exceed before
     * a swipe counts.
     */
    private var distanceThreshold = 150
    /**
     * Longest allowed time in milliseconds between down and up; a slower gesture is ignored.
     */
    private var timeThreshold = 200

    private var verticalEnabled = true
    private var horizontalEnabled = true
    private var shakeEnabled = true

    private var downX = 0f
    private var downY = 0f

    private var downTime: Long = 0

    init {
        // Registering here replaces any touch listener already set on the view.
        view.setOnTouchListener(this)
    }

    private fun dispatchBottomToTop() {
        // With no listener set, neither the callback nor the shake animation runs.
        listener?.let{
            playShakeAnimation()
            it.onSwipe(view, SwipeType.BOTTOM_TO_TOP)
        }
    }

    private fun dispatchLeftToRight() {
        listener?.let{
            playShakeAnimation()
            it.onSwipe(view, SwipeType.LEFT_TO_RIGHT)
        }
    }

    private fun dispatchRightToLeft() {
        listener?.let{
            playShakeAnimation()
            it.onSwipe(view, SwipeType.RIGHT_TO_LEFT)
        }
    }

    private fun dispatchTopToBottom() {
        listener?.let{
            playShakeAnimation()
            it.onSwipe(view, SwipeType.TOP_TO_BOTTOM)
        }
    }

    private fun playShakeAnimation() {
        if (shakeEnabled) {
            // The keyframes swing left and right with shrinking amplitude and end at 0, so the
            // view comes back to rest after 150 ms.
            ObjectAnimator.ofFloat(view, "translationX", 0f, 25f, -25f, 25f, -25f, 15f, -15f, 6f, -6f, 0f).setDuration(
                150L
            ).start()
        }
    }

    fun setHorizontalEnabled(enabled: Boolean): SwipeDetector {
        this.horizontalEnabled = enabled
        return this
    }

    fun setVerticalEnabled(enabled: Boolean): SwipeDetector {
        this.verticalEnabled = enabled
        return this
    }

    fun setShakeEnabled(enabled: Boolean): SwipeDetector {
        this.shakeEnabled = enabled
        return this
    }

    fun setTimeThreshold(threshold: Int): SwipeDetector {
        this.timeThreshold = threshold
        return this
    }

    fun setDistanceThreshold(threshold: Int): SwipeDetector {
        this.distanceThreshold = threshold
        return this
    }

    fun setOnSwipeListener(listener: OnSwipeListener?) {
        this.listener = listener
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val action = event.action
        // Returning true on down keeps the view receiving the rest of the gesture, including the
        // up event that is measured here.
        if (action == MotionEvent.ACTION_DOWN) {
            this.downTime = System.currentTimeMillis()
            this.downX = event.x
            this.downY = event.y
            return true
        } else if (action != MotionEvent.ACTION_UP) {
            return false
        } else {
            // For example, with the default 200 ms a release after 250 ms returns false without
            // dispatching.
            if (System.currentTimeMillis() - this.downTime > this.timeThreshold.toLong()) {
                return false
            }
            // Deltas are start minus end, so a positive dX means the finger moved left: down at
            // x=400 and up at x=200 gives dX=200 > 150, which is right to left.
            val dX = this.downX - event.x
            val dY = this.downY - event.y
            // When both deltas have the same size, the vertical branch decides.
            if (abs(dX) > abs(dY)) {
                if (!this.horizontalEnabled || !(abs(dX) > this.distanceThreshold.toFloat())) {
                    return false
                }
                if (dX < 0f) {
                    dispatchLeftToRight()
                } else if (dX > 0f) {
                    dispatchRightToLeft()
                }
            } else {
                if (!this.verticalEnabled || !(abs(dY) > this.distanceThreshold.toFloat())) {
                    return false
                }
                // A negative dY means the finger ended lower than it started.
                if (dY < 0f) {
                    dispatchTopToBottom()
                } else if (dY > 0f) {
                    dispatchBottomToTop()
                }
            }
            // The up event is consumed after a valid swipe, whether or not a listener received it.
            return true
        }
    }

    enum class SwipeType {
        RIGHT_TO_LEFT,
        LEFT_TO_RIGHT,
        TOP_TO_BOTTOM,
        BOTTOM_TO_TOP
    }

    interface OnSwipeListener {
        fun onSwipe(
            view: View,
            type: SwipeType
        )
    }
}
