/*
 * Models one ball by id, centre, radius and potted flag.
 */
package com.quatelin.aimtools.data.model

data class Ball(
    val id: Int,
    val position: Vector2D,
    val radius: Double = 4.25,
    val type: BallType = when {
        /**
         * Default type follows id: 0 cue, 8 eight-ball, others object.
         */
        id == 0 -> BallType.CUE
        id == 8 -> BallType.EIGHT_BALL
        else -> BallType.OBJECT
    },
    val isPotted: Boolean = false
) {
    val x: Double get() = position.x
    val y: Double get() = position.y
}
