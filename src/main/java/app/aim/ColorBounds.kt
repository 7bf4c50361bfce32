package app.aim

import android.graphics.RectF
import kotlin.math.hypot

/** The table's inner edges in screen pixels, as found by the colour scan. */
class ColorBounds(left: Float, top: Float, right: Float, bottom: Float) : RectF(left, top, right, bottom) {

    /** The diagonal: the longest line that fits on the table. */
    fun span(): Double = hypot(width().toDouble(), height().toDouble())
}
