/*
 * Separates the cue ball, the eight ball and every other ball.
 */
package com.quatelin.aimtools.data.model

/** 球的种类 */
enum class BallType {
    CUE,
    EIGHT_BALL,
    OBJECT
}
