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
) {
    /**
     * The engine's names for the same fields: tangent line = cue path, ob1 = object ball, ob2 = cue
     * ball after contact, finish lines = lines to every pocket, multi-ball = the cue ball ends near
     * a pocket (scratch risk), power mode = a stick-only candidate.
     */
    constructor(
        tangentLines: List<PathSegment>,
        ob1Lines: List<PathSegment>,
        ob2Lines: List<PathSegment>,
        ghostBall: Vector2D?,
        ghostBallCenter: Vector2D?,
        targetPocket: Pocket?,
        cutAngle: Double,
        isPocketAlign: Boolean,
        isFinishPoint: Boolean,
        finishLines: List<PathSegment>,
        appliedSpin: SpinVector,
        hasMultiBall: Boolean,
        mode: AssistMode,
        smartMarks: List<PathSegment> = emptyList(),
        displayIntensity: Ball? = null,
        ob1LinesLowPower: List<PathSegment>,
        ob1LinesHighPower: List<PathSegment>,
        achievabilityScore: Int,
        strikePowerPercent: Int?,
        isPowerMode: Boolean
    ) : this(
        tangentLines, ob1Lines, ob2Lines, ghostBall, displayIntensity, targetPocket, cutAngle,
        isPocketAlign, isFinishPoint, finishLines, appliedSpin, hasMultiBall, mode, smartMarks,
        ghostBallCenter, ob1LinesLowPower, ob1LinesHighPower, achievabilityScore, strikePowerPercent,
        isPowerMode
    )
}
