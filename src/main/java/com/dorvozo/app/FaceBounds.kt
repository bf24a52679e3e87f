/*
 * An edge-based rectangle with derived size and center. It counts as valid only when every value
 * is finite and both width and height are positive.
 */
package com.dorvozo.app

internal data class FaceBounds(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
) {
    val width get() = right - left
    val height get() = bottom - top
    val centerX get() = left + width / 2f
    val centerY get() = top + height / 2f

    /**
     * An inverted or zero-size box fails the check, as does the all-zero box from guideBounds.
     */
    internal fun isValid() =
        left.isFinite() && top.isFinite() && right.isFinite() && bottom.isFinite() &&
            width.isFinite() && height.isFinite() && centerX.isFinite() &&
            centerY.isFinite() && width > 0f && height > 0f
}
