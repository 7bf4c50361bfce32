package com.quatelin.aimtools.data.model

import kotlin.math.abs

/**
 * 旋转（Spin）向量 ——
 *   sideSpin  : 横向旋转（左塞 / 右塞）
 *   verticalSpin : 纵向旋转（高杆 / 低杆 / 平推）
 */
data class SpinVector(
    val sideSpin: Double = 0.0,
    val verticalSpin: Double = 0.0
) {
    /** 是否近似为零（无旋转） */
    fun isNeutral(): Boolean =
        abs(sideSpin) < 0.08 && abs(verticalSpin) < 0.08

    companion object {
        val ZERO = SpinVector(0.0, 0.0)
    }
}
