package app.aim

import com.quatelin.aimtools.data.model.SpinVector

/** Spin read from the screen; confident only for the large cue-ball view. */
data class SpinDetection(val spin: SpinVector, val confident: Boolean)
