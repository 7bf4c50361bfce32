/*
 * Lists the three assist modes that the floating panel switches between and the engine reads.
 */
package com.quatelin.aimtools.data.model

/**
 * 辅助模式: BEGINNER is the panel's single-line mode (one object-ball line), BANK_SHOT traces the
 * panel's bounce count, MULTI_LINE adds lines to every pocket.
 */
enum class AssistMode {
    BEGINNER,
    BANK_SHOT,
    MULTI_LINE
}
