/*
 * Classifies a pocket by its place on the table: corner or side.
 */
package com.quatelin.aimtools.data.model

/** 球袋种类: four corner pockets and two side pockets. */
enum class PocketType {
    CORNER,
    SIDE
}
