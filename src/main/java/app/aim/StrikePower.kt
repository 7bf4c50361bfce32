package app.aim

/** Cue power 0..1 read from the power bar; active when a marker was found. */
data class StrikePower(val power: Double, val active: Boolean)
