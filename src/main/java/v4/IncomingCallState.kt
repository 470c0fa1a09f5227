/*
 * Process-wide call flags; volatile, so writes are visible across threads.
 */
package v4

/** Whether an incoming call is showing, and whether the app was sent back for one. */
object IncomingCallState {
    @Volatile
    var active = false

    @Volatile
    var launchedForIncomingCall = false
}
