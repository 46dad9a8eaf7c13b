package window.util

import android.graphics.Rect

/**
 * Represents a rectangle on a screen or parent window. * A bounding rectangle is the rectangle with the smallest measure (area,
 * volume, or hypervolume in higher dimensions) within which all the
 * geometry resides.
 */
class Bounds {

    private val bottom: Int
    private val top: Int
    private val right: Int
    private val left: Int

    constructor(rect: Rect) {
        top = rect.top
        bottom = rect.bottom
        left = rect.left
        right = rect.right
    }

    /**
     * No ordering is enforced: right below left, or bottom above top, gives a negative width or
     * height.
     */
    constructor(left: Int, top: Int, right: Int, bottom: Int) {
        this.top = top
        this.bottom = bottom
        this.left = left
        this.right = right
    }

    /** Get height of the bounding rectangle. */
    fun getHeight(): Int {
        // Example: Bounds(10, 20, 30, 50) has height 50 - 20 = 30 and width 30 - 10 = 20.
        return bottom - top
    }

    /** Get the [Bounds.left]-most coordinate of the bounding rectangle. */
    fun getLeft(): Int {
        return left
    }

    /** Get the [Bounds.top]-most coordinate of the bounding rectangle. */
    fun getTop(): Int {
        return top
    }

    /** Get width of the bounding rectangle. */
    fun getWidth(): Int {
        return right - left
    }

    /** Returns `true` if the rectangle is empty, false otherwise. */
    fun isEmpty(): Boolean {
        // True when either side is zero, so Bounds(0, 0, 0, 5) is empty.
        return getHeight() == 0 || getWidth() == 0
    }

    /** Count equality based on coordinates of each corner of this rectangle. */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A null other has a null class here, so it never equals this.
        if (javaClass != other?.javaClass) return false

        (other as Bounds).let { that ->
            if (bottom != that.bottom) return false
            if (top != that.top) return false
            if (right != that.right) return false
            if (left != that.left) return false
        }

        return true
    }

    fun toRect(): Rect {
        return Rect(left, top, right, bottom)
    }

    override fun hashCode(): Int {
        // Uses the same four fields as equals, so equal bounds get equal hashes.
        var result = left
        result = 31 * result + top
        result = 31 * result + right
        result = 31 * result + bottom
        return result
    }

    override fun toString(): String {
        // Example: Bounds(1, 2, 3, 4) prints "Bounds { [1,2,3,4] }".
        return Bounds::class.java.simpleName + " { " +
                "[" + left + "," + top + "," + right + "," + bottom + "] }"
    }
}
