/*
 * Routes Flutter method-channel calls for shortcuts and navigation to Android-side work.
 * indexCategories cleans a list of category maps, saves them as JSON in shared preferences and
 * rebuilds dynamic shortcuts on the main thread, while two ShortcutUpdateTask modes rebuild or
 * clear shortcuts. The navigation calls share DeepLinkHandler's fields: markNavigationReady flags
 * the channel ready and flushes any waiting payload, and getPendingNavigation hands the payload
 * over and clears it. Every known method replies success, with null or the pending payload;
 * unknown methods get notImplemented.
 */
package app.callnotify

import android.content.Context

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.json.JSONArray
import org.json.JSONObject

/**
 * Handles shortcut and navigation method channel calls.
 */
class ShortcutChannelHandler(private val context: Context)
    : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {

            "indexCategories" -> {
                @Suppress("UNCHECKED_CAST")
                val args = call.arguments as? List<Map<String, Any?>>
                // If the arguments are not a list of maps, nothing is stored or updated, but the
                // call still succeeds.
                args?.let { list ->
                    val normalized = list.mapNotNull { map ->
                        val id    = (map["id"]?.toString()?.trim()) ?: ""
                        val name  = (map["name"]?.toString()?.trim()) ?: ""
                        // Entries missing an id or name after trimming are dropped; for example
                        // {"id":" 5 ","name":""} yields nothing, while {"id":" 5 ","name":"Food"}
                        // becomes id "5", name "Food".
                        if (id.isEmpty() || name.isEmpty()) return@mapNotNull null
                        buildMap<String, String> {
                            put("id", id)
                            put("name", name)
                            val img = (map["imageUrl"]?.toString()?.trim()) ?: ""
                            if (img.isNotEmpty()) put("imageUrl", img)
                        }
                    }
                    // An empty cleaned list leaves the saved categories and current shortcuts
                    // untouched.
                    if (normalized.isNotEmpty()) {
                        // Persist for cold-start rebuild.
                        val categoriesJson = JSONArray().apply {
                            for (c in normalized) {
                                put(JSONObject().apply {
                                    put("id", c["id"])
                                    put("name", c["name"])
                                    c["imageUrl"]?.let { put("imageUrl", it) }
                                })
                            }
                        }.toString()
                        // apply() writes in the background, so the result is sent without waiting
                        // for the save.
                        context.getSharedPreferences(
                            ShortcutHelper.PREFS_NAME, Context.MODE_PRIVATE
                        ).edit()
                            .putString(ShortcutHelper.PREF_CATEGORIES, categoriesJson)
                            .apply()

                        // The shortcut update is posted to the main thread and may run after this
                        // call has already replied.
                        ShortcutHelper.runOnMainThread {
                            ShortcutHelper.updateDynamicShortcuts(context, normalized)
                        }
                    }
                }
                result.success(null)
            }

            "indexProducts" -> result.success(null) // no-op on Android

            "indexShortcutCategories" -> {
                ShortcutHelper.runOnMainThread(ShortcutUpdateTask(context, 0))
                result.success(null)
            }

            "clearSpotlightIndex" -> {
                // Mode 1 removes all dynamic shortcuts where indexShortcutCategories rebuilds them.
                ShortcutHelper.runOnMainThread(ShortcutUpdateTask(context, 1))
                result.success(null)
            }

            "donateUserActivity" -> result.success(null) // no-op on Android

            "indexAppBrand" -> result.success(null) // no-op on Android

            "markNavigationReady" -> {
                DeepLinkHandler.channelReady = true
                // The payload is cleared only when a channel exists to send it on; otherwise it
                // stays for getPendingNavigation.
                DeepLinkHandler.pendingNavigation?.let { payload ->
                    DeepLinkHandler.channel?.let { channel ->
                        channel.invokeMethod("onNavigationRequested", payload)
                        DeepLinkHandler.pendingNavigation = null
                    }
                }
                result.success(null)
            }

            "getPendingNavigation" -> {
                val pending = DeepLinkHandler.pendingNavigation
                // Clearing before replying means a repeated call returns null, so each payload is
                // handed over once.
                DeepLinkHandler.pendingNavigation = null
                result.success(pending)
            }

            else -> result.notImplemented()
        }
    }
}
