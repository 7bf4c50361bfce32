/*
 * Holds the table's on-screen rectangle, which calibrate sets, and converts points both ways with
 * one linear map per axis that also flips y. mapSegment applies mapPoint to both ends.
 */
package app.aim

import com.quatelin.aimtools.data.model.PathSegment
import com.quatelin.aimtools.data.model.Vector2D

/**
 * Maps between screen pixels and table space. The table is 254 x 127 units centred on the
 * origin with y up; on screen it fills left/top/width/height, width / 254 px per unit.
 */
class SpaceTransformer {
    /**
     * Example: after calibrate(50, 80, 558, 334) the width is 508, which is 2 px per unit, and
     * mapPoint sends table (-60, 0) to screen (50 + 67 * 2, 80 + 63.5 * 2) = (184, 207).
     */
    @JvmField var left = 0f
    @JvmField var top = 0f
    @JvmField var width = 0f
    @JvmField var height = 0f

    /**
     * Keeps the left/top corner and the size. With a zero width or height, toTableSpace yields
     * infinite or NaN coordinates.
     */
    fun calibrate(left: Float, top: Float, right: Float, bottom: Float) {
        this.left = left
        this.top = top
        this.width = right - left
        this.height = bottom - top
    }

    /** Screen pixel -> table units. */
    fun toTableSpace(screen: Vector2D): Vector2D = Vector2D(
        (screen.x - left) / width * TABLE_WIDTH - TABLE_WIDTH / 2,
        TABLE_HEIGHT / 2 - (screen.y - top) / height * TABLE_HEIGHT
    )

    /** Table units -> screen pixel. */
    fun mapPoint(table: Vector2D): Vector2D = Vector2D(
        left + (table.x + TABLE_WIDTH / 2) * width / TABLE_WIDTH,
        top + (TABLE_HEIGHT / 2 - table.y) * height / TABLE_HEIGHT
    )

    fun mapSegment(segment: PathSegment): PathSegment =
        segment.copy(start = mapPoint(segment.start), end = mapPoint(segment.end))

    companion object {
        const val TABLE_WIDTH = 254.0
        const val TABLE_HEIGHT = 127.0

        /** A screen direction (y down) as a table direction (y up); the 2:1 table keeps one scale. */
        @JvmStatic
        fun toDirection(screen: Vector2D): Vector2D = Vector2D(screen.x, -screen.y)
    }
}
