/*
 * Turns a declined incoming call into a POST to the backend's reject endpoint without going
 * through Flutter. handleDecline finds a call id in the CallKit bundle, parseCallId converts it to
 * a Long, and rejectCall finds a token and starts a background thread with RejectCallRunnable.
 * postRejectRequest sends one POST with an empty JSON body and reports whether the status was 2xx.
 */
package app.callnotify

import android.content.Context
import android.os.Bundle
import java.io.Serializable
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Decline không vào Flutter: gọi thẳng API reject-call của backend.
 */
object CallRejectHelper {

    /**
     * One listener instance, exposed to Java as a plain static field.
     */
    @JvmField
    val declineListener = CallDeclineListener()

    /** Bỏ khoảng trắng và dấu nháy kép bao ngoài; rỗng hoặc "null" → null. */
    @JvmStatic
    fun cleanToken(value: String?): String? {
        var raw = value?.trim().orEmpty()
        // A lone quote character is kept, because stripping needs at least two characters; for
        // example "\"abc\"" becomes abc.
        if (raw.length >= 2 && raw.startsWith("\"") && raw.endsWith("\"")) {
            raw = raw.substring(1, raw.length - 1)
        }
        if (raw.isNotEmpty() && !raw.equals("null", ignoreCase = true)) return raw
        return null
    }

    /**
     * Formats are tried in order: "42" gives 42, and "mixi-call-42" gives 42.
     */
    @JvmStatic
    fun parseCallId(value: String?): Long? {
        val raw = value?.trim().orEmpty()
        if (raw.isEmpty() || raw.equals("null", ignoreCase = true)) return null
        raw.toLongOrNull()?.let { return it }
        raw.removePrefix("mixi-call-").toLongOrNull()?.let { return it }
        // The prefix is 24 characters long, so for example "00000000-0000-4000-8000-00000000002a"
        // gives 0x2a, which is 42; a hex tail too big for a Long gives null.
        if (raw.startsWith("00000000-0000-4000-8000-")) {
            return raw.substring(24).toLongOrNull(16)
        }
        // UUID có dấu gạch: lấy 12 ký tự hex cuối
        if (raw.length == 36 && raw.getOrNull(8) == '-') {
            // Twelve hex digits are at most 48 bits, so this always fits in a Long.
            return raw.takeLast(12).toLongOrNull(16)
        }
        return null
    }

    @JvmStatic
    fun rejectCall(context: Context, callId: Long?, token: String?) {
        // A missing, zero or negative id sends nothing.
        if (callId == null || callId <= 0) return

        // The order is the argument, then "token" in mixi_call, then "flutter.token", then "token"
        // in Flutter prefs; only the stored values go through cleanToken.
        val auth = token?.trim()?.takeIf { it.isNotEmpty() }
            ?: cleanToken(
                context.getSharedPreferences("mixi_call", Context.MODE_PRIVATE)
                    .getString("token", null)
            )
            ?: context.getSharedPreferences(
                "FlutterSharedPreferences",
                Context.MODE_PRIVATE
            ).let { prefs ->
                cleanToken(prefs.getString("flutter.token", null))
                    ?: cleanToken(prefs.getString("token", null))
            }

        if (auth.isNullOrEmpty()) return

        val path = "/api/v1/customer/order-call/$callId/reject"
        // The thread gets the application context, not the caller's.
        val appCtx = context.applicationContext
        Thread(RejectCallRunnable(path, auth, appCtx)).start()
    }

    @JvmStatic
    fun handleDecline(context: Context, callData: Bundle) {
        // Data may be nested under this key; otherwise the top-level bundle is read.
        val extra = callData.getBundle("EXTRA_CALLKIT_INCOMING_DATA") ?: callData

        // Once this key is present, its parse result is final, even if it is null; no other keys
        // are tried.
        extra.getString("mixi_call_id")?.trim()?.takeIf { it.isNotEmpty() }?.let {
            rejectCall(context, parseCallId(it), null)
            return
        }
        extra.getString("call_id")?.trim()?.takeIf { it.isNotEmpty() && it != "null" }?.let {
            rejectCall(context, parseCallId(it), null)
            return
        }

        // Any failure while reading the extra is treated as no extras.
        val serializable: Serializable? = try {
            extra.getSerializable("EXTRA_CALLKIT_EXTRA")
        } catch (_: Exception) {
            null
        }
        var vars: Map<String, String> = emptyMap()
        // Entries with null keys or blank or "null" values are dropped, so the lookup below falls
        // through them.
        if (serializable is Map<*, *>) {
            val map = HashMap<String, String>()
            vars = map
            for ((key, value) in serializable) {
                val text = value?.toString()?.trim().orEmpty()
                if (key != null && text.isNotEmpty() && text != "null") {
                    map[key.toString()] = text
                }
            }
        }
        val id = vars["call_id"]
            ?: vars["id"]
            ?: vars["mixi_call_id"]
            ?: extra.getString("EXTRA_CALLKIT_ID")
        rejectCall(context, parseCallId(id), null)
    }

    @JvmStatic
    fun postRejectRequest(url: String, auth: String, host: String?): Boolean {
        var conn: HttpURLConnection? = null
        // Exceptions, including timeouts, give false, and the connection is always disconnected.
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 15_000
                doOutput = true
                instanceFollowRedirects = true
                setRequestProperty("Authorization", "Bearer $auth")
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                setRequestProperty("Accept", "application/json")
                if (host != null) {
                    setRequestProperty("Host", host)
                    if (this is HttpsURLConnection) {
                        hostnameVerifier = HostMatchVerifier(host)
                    }
                }
            }
            // Writing the body sends the request, and responseCode then waits for the status.
            conn.outputStream.use { it.write("{}".toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Đọc hết body phản hồi (nội dung không dùng)
            (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() }
            code in 200..299
        } catch (e: Exception) {
            false
        } finally {
            conn?.disconnect()
        }
    }
}
