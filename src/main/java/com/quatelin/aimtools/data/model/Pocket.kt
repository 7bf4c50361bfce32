package com.quatelin.aimtools.data.model

/**
 * 球袋模型
 */
data class Pocket @JvmOverloads constructor(
    val id: Int,
    val name: String,
    val position: Vector2D,          // 球袋中心位置
    val type: PocketType,
    val captureRadius: Double = if (type == PocketType.CORNER) {
        7.5     // 四角袋口径更大
    } else {
        6.5
    }
) {
    /** 球是否在袋口内（完整落袋判断） */
    fun isBallCaptured(ballPos: Vector2D): Boolean {
        return position.distanceTo(ballPos) <= captureRadius
    }
}
