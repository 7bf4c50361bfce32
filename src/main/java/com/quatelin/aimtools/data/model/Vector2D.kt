package com.quatelin.aimtools.data.model

import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 二维矢量
 */
data class Vector2D(val x: Double = 0.0, val y: Double = 0.0) {

    operator fun plus(other: Vector2D) = Vector2D(x + other.x, y + other.y)
    operator fun minus(other: Vector2D) = Vector2D(x - other.x, y - other.y)
    operator fun times(scalar: Double) = Vector2D(x * scalar, y * scalar)
    operator fun div(scalar: Double) = if (scalar == 0.0) ZERO else Vector2D(x / scalar, y / scalar)

    /** 点积 */
    infix fun dot(other: Vector2D): Double = x * other.x + y * other.y

    /** 叉积（标量，返回 z 分量） */
    infix fun cross(other: Vector2D): Double = x * other.y - y * other.x

    /** 矢量模长 */
    fun length(): Double = sqrt(x * x + y * y)

    /** 模长平方（避免开方，用于比较） */
    fun lengthSquared(): Double = x * x + y * y

    /** 归一化，零向量返回 ZERO */
    fun normalized(): Vector2D {
        val len = length()
        return if (len > 1e-9) Vector2D(x / len, y / len) else ZERO
    }

    /** 与另一矢量的夹角（弧度 0 ~ π） */
    fun angleTo(other: Vector2D): Double {
        val dot = this dot other
        val lenProduct = length() * other.length()
        if (lenProduct < 1e-9) return 0.0
        return acos((dot / lenProduct).coerceIn(-1.0, 1.0))
    }

    /** 矢量角（从 X 轴正方向到此矢量的逆时针角度，弧度） */
    fun angle(): Double = atan2(y, x)

    /** 90度逆时针旋转（垂直矢量） */
    fun perpendicular(): Vector2D = Vector2D(-y, x)

    /** 距另一点的距离 */
    fun distanceTo(other: Vector2D): Double = (this - other).length()

    /** 距另一点的距离平方 */
    fun distanceSquaredTo(other: Vector2D): Double = (this - other).lengthSquared()

    /** 将点 this 投影到线段 AB 上，返回投影点 */
    fun closestPointOnSegment(segStart: Vector2D, segEnd: Vector2D): Vector2D {
        val segVec = segEnd - segStart
        val segLenSq = segVec.lengthSquared()
        if (segLenSq < 1e-9) return segStart
        val t = (((this - segStart) dot segVec) / segLenSq).coerceIn(0.0, 1.0)
        return segStart + segVec * t
    }

    /** 到线段 AB 的最短距离 */
    fun distanceToSegment(segStart: Vector2D, segEnd: Vector2D): Double {
        return this.distanceTo(this.closestPointOnSegment(segStart, segEnd))
    }

    companion object {
        val ZERO = Vector2D(0.0, 0.0)
        val UNIT_X = Vector2D(1.0, 0.0)
        val UNIT_Y = Vector2D(0.0, 1.0)

        /** 从角度和长度创建向量（默认长度为 1） */
        fun fromAngle(angleRad: Double, length: Double = 1.0): Vector2D =
            Vector2D(cos(angleRad) * length, sin(angleRad) * length)
    }
}
