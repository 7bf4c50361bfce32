package app.aim

/** A status from the licence server with a link to open. */
class ActivationStatus(@JvmField val url: String)
