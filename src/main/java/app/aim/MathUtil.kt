/*
 * The colour tests take HSV arrays with hue in degrees and saturation and value in 0..1, as
 * android.graphics.Color.colorToHSV produces them. The cushion and cloth tests meet at value 0.38,
 * so no pixel passes both.
 */
package app.aim

/** Clamps, the table colour tests of the table scan and its fallback bounds. */
object MathUtil {

    /**
     * clampDouble and clamp behave the same. coerceIn throws if min is greater than max.
     */
    @JvmStatic
    fun clampInt(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)

    @JvmStatic
    fun clampDouble(value: Double, min: Double, max: Double): Double = value.coerceIn(min, max)

    @JvmStatic
    fun clamp(value: Double, min: Double, max: Double): Double = value.coerceIn(min, max)

    /** The darker rubber or rail band around the cloth: coloured, but dim. */
    @JvmStatic
    fun isCushionColor(hsv: FloatArray): Boolean = hsv[1] >= 0.25f && hsv[2] >= 0.08f && hsv[2] < 0.38f

    /** The playing cloth: a bright green to blue. */
    @JvmStatic
    fun isClothColor(hsv: FloatArray): Boolean = hsv[0] in 75f..255f && hsv[1] >= 0.3f && hsv[2] >= 0.38f

    /**
     * The table where the game shows it when the scan finds no edges: 67.7 % of the height, 2:1,
     * centred across and at 57.4 % down, as OverlayService pre-calibrates.
     */
    @JvmStatic
    fun defaultTableBounds(width: Int, height: Int): ColorBounds {
        // Example for 2400 × 1080: height 731.16, width 1462.32, left 468.84 and top 254.34, so
        // the table ends at 985.5.
        val tableH = height * 0.677f
        val tableW = tableH * 2f
        val left = (width - tableW) / 2f
        val top = height * 0.574f - tableH / 2f
        return ColorBounds(left, top, left + tableW, top + tableH)
    }
}
