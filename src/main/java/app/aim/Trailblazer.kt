/*
 * Gives the extra angle a cushion adds to a ball's rebound.
 */
package app.aim

import kotlin.math.atan
import kotlin.math.tan

/** The cushion's rebound model for the path tracer. */
object Trailblazer {

    /**
     * Degrees the rebound opens beyond the mirror angle. The cushion returns the speed along the
     * wall but only part of the speed into it: from 50 % for a dead rebound to all of it at
     * cushionHeight 1, so tan(out) = tan(in) / restitution. A straight-on hit stays straight.
     */
    @JvmStatic
    fun cushionDeflection(angleDeg: Double, cushionHeight: Double): Double {
        val restitution = 0.5 + 0.5 * cushionHeight.coerceIn(0.0, 1.0)
        // The clamp below 90 degrees keeps tan finite, and negative angles become 0 and give 0.
        val incoming = Math.toRadians(angleDeg.coerceIn(0.0, 89.9))
        // For 45 degrees at height 0: restitution 0.5, tan 1 / 0.5 = 2, atan gives 63.43, so the
        // result is 18.43 degrees.
        return Math.toDegrees(atan(tan(incoming) / restitution)) - Math.toDegrees(incoming)
    }
}
