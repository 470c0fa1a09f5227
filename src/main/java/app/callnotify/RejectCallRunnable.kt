/*
 * Sends one reject request when run, on whichever thread runs it.
 */
package app.callnotify

import android.content.Context

/** Posts one reject request to the backend whose base URL is in "mixi_call"/base_url. */
class RejectCallRunnable(
    private val path: String,
    private val auth: String,
    private val context: Context,
) : Runnable {
    override fun run() {
        // A saved base URL wins, otherwise a fixed fallback is used; path is appended unchanged.
        val base = context.getSharedPreferences("mixi_call", Context.MODE_PRIVATE)
            .getString("base_url", null) ?: "https://shop.example"
        CallRejectHelper.postRejectRequest(base + path, auth, null)
    }
}
