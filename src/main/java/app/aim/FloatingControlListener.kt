package app.aim

/** Host of the floating control panel; the panel casts it back to OverlayService. */
interface FloatingControlListener
