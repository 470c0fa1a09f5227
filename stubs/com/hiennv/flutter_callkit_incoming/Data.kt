// Stand-in for the flutter_callkit_incoming plugin (not served on any registry here): the call's
// data, kept in a Bundle under the plugin's EXTRA_CALLKIT_* keys, and the register of active calls.
package com.hiennv.flutter_callkit_incoming

import android.content.Context
import android.os.Bundle
import java.io.Serializable
import java.util.concurrent.ConcurrentHashMap

class Data(args: Map<String, Any?>) {
    val id: String = args["id"]?.toString().orEmpty()
    val nameCaller: String = args["nameCaller"]?.toString().orEmpty()
    val handle: String = args["handle"]?.toString().orEmpty()
    val extra: HashMap<String, Any?> = HashMap((args["extra"] as? Map<*, *>).orEmpty().mapKeys { it.key.toString() })
    private val android = args["android"] as? Map<*, *>
    val textAccept: String = android?.get("textAccept")?.toString() ?: "Accept"
    val textDecline: String = android?.get("textDecline")?.toString() ?: "Decline"
    var from: String = ""

    fun toBundle(): Bundle = Bundle().apply {
        putString(EXTRA_CALLKIT_ID, id)
        putString(EXTRA_CALLKIT_NAME_CALLER, nameCaller)
        putString(EXTRA_CALLKIT_HANDLE, handle)
        putSerializable(EXTRA_CALLKIT_EXTRA, extra as Serializable)
        putString(EXTRA_CALLKIT_TEXT_ACCEPT, textAccept)
        putString(EXTRA_CALLKIT_TEXT_DECLINE, textDecline)
        putString(EXTRA_CALLKIT_FROM, from)
    }

    companion object {
        const val EXTRA_CALLKIT_ID = "EXTRA_CALLKIT_ID"
        const val EXTRA_CALLKIT_NAME_CALLER = "EXTRA_CALLKIT_NAME_CALLER"
        const val EXTRA_CALLKIT_HANDLE = "EXTRA_CALLKIT_HANDLE"
        const val EXTRA_CALLKIT_EXTRA = "EXTRA_CALLKIT_EXTRA"
        const val EXTRA_CALLKIT_TEXT_ACCEPT = "EXTRA_CALLKIT_TEXT_ACCEPT"
        const val EXTRA_CALLKIT_TEXT_DECLINE = "EXTRA_CALLKIT_TEXT_DECLINE"
        const val EXTRA_CALLKIT_FROM = "EXTRA_CALLKIT_FROM"

        @Suppress("DEPRECATION")
        fun fromBundle(bundle: Bundle): Data = Data(
            mapOf(
                "id" to bundle.getString(EXTRA_CALLKIT_ID),
                "nameCaller" to bundle.getString(EXTRA_CALLKIT_NAME_CALLER),
                "handle" to bundle.getString(EXTRA_CALLKIT_HANDLE),
                "extra" to bundle.getSerializable(EXTRA_CALLKIT_EXTRA),
                "android" to mapOf(
                    "textAccept" to bundle.getString(EXTRA_CALLKIT_TEXT_ACCEPT),
                    "textDecline" to bundle.getString(EXTRA_CALLKIT_TEXT_DECLINE),
                ),
            ),
        ).also { it.from = bundle.getString(EXTRA_CALLKIT_FROM).orEmpty() }
    }
}

/** Active calls by id. */
val activeCalls: MutableMap<String, Data> = ConcurrentHashMap()

/**
 * The context is ignored and the call is kept only in this in-memory map, unlike the plugin, which
 * saves active calls to its shared preferences so that they outlive the process.
 */
fun addCall(context: Context, data: Data) {
    activeCalls[data.id] = data
}
