/*
 * One-method callback through which an activation reports success and its message.
 */
package app.aim

/** Receives the outcome of an activation: success and the message to show. */
interface ResultCallback {
    fun onResult(success: Boolean, message: String)
}
