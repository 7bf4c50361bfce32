package app.aim

import com.quatelin.aimtools.data.model.Vector2D

/** Where a traced ray meets a cushion, at what distance, and whether it ends there (a pocket). */
class HitResult(
    @JvmField val point: Vector2D,
    @JvmField val wall: Wall,
    @JvmField val distance: Double,
    @JvmField val terminal: Boolean
)
