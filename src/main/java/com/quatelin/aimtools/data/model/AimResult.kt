package com.quatelin.aimtools.data.model

/**
 * Output of one aim computation. Ghost ball, target ball and pocket are nullable, most path lists
 * default to empty, and both power fields use one percent scale.
 */
data class AimResult(
    val cuePath: List<PathSegment>,
    val targetPath: List<PathSegment>,
    val cueBallDeflectionPath: List<PathSegment>,
    val ghostBallPosition: Vector2D?,
    val targetBall: Ball?,
    val targetPocket: Pocket?,
    val cutAngleDegrees: Double,
    val isPotPossible: Boolean,
    val isObstructed: Boolean,
    val multiPocketPaths: List<PathSegment> = emptyList(),
    val activeSpin: SpinVector = SpinVector.ZERO,
    val isCueScratchRisk: Boolean = false,
    val assistMode: AssistMode = AssistMode.BANK_SHOT,
    val comboTargetPath: List<PathSegment> = emptyList(),
    val secondaryBallPosition: Vector2D? = null,
    val powerSoftPath: List<PathSegment> = emptyList(),
    val powerHardPath: List<PathSegment> = emptyList(),
    /** Recommended cue power in percent. */
    val recommendedPowerPercent: Int = 65,
    /** Live power hint (same scale as [recommendedPowerPercent]). */
    val livePowerPercent: Int? = null,
    val isOpponentOrStickOnly: Boolean = false
)
