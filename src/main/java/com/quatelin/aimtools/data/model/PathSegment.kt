/*
 * One straight path piece between two points, optionally marking a cushion bounce.
 */
package com.quatelin.aimtools.data.model

data class PathSegment(
    val start: Vector2D,
    val end: Vector2D,
    val isCushionBounce: Boolean = false,
    val bounceIndex: Int = 0
)
