package app.aim

import com.quatelin.aimtools.data.model.Vector2D

/**
 * What the vision found in one frame, in screen pixels: the cue ball, the aim heading (radians)
 * from it, the ghost ball and the directions (radians) of the object-ball and cue-ball lines from
 * the ghost ball. invalid marks a stick-only find. The detectors also pass the object balls they
 * saw and a spare slot; nothing reads them, so they are not kept.
 */
class AimCandidate(
    val cue: Vector2D?,
    objectBalls: List<Any?>? = null,
    val angle: Double? = null,
    val ghost: Vector2D? = null,
    val angles: List<Double> = emptyList(),
    spare: Any? = null,
    val invalid: Boolean = false
)
