/*
 * Turns the URI of an incoming intent into a navigation argument map and sends it to the Flutter
 * side over a method channel, or keeps it in pendingNavigation for later. Links with http or https
 * are accepted only for the two shop hosts, and buildRouteArguments routes them by path segments.
 * Links with the mixi scheme are routed by host. The result is always stored first. It is cleared
 * only after invokeMethod has been called, which needs allowImmediate, channelReady and a non-null
 * channel together.
 */
package app.callnotify

import android.content.Intent
import android.net.Uri
import io.flutter.plugin.common.MethodChannel

object DeepLinkHandler {
    /**
     * Set from outside this object; while it is null, parsed arguments stay in pendingNavigation.
     */
    var channel: MethodChannel? = null
    var channelReady = false
    /**
     * Holds the latest parsed navigation not yet sent; a later valid link overwrites it, while an
     * unrecognised link leaves it unchanged.
     */
    var pendingNavigation: Map<String, Any>? = null

    fun handleIntent(
        intent: Intent?,
        allowImmediate: Boolean,
    ) {
        val uri = intent?.data ?: return
        val scheme = uri.scheme?.lowercase() ?: ""
        val host = uri.host?.lowercase() ?: ""

        val args: Map<String, Any>? =
            when {
                scheme == "https" || scheme == "http" -> {
                    if (host == "shop.example" || host == "www.shop.example") {
                        buildRouteArguments(uri.pathSegments, uri)
                    } else {
                        null
                    }
                }
                scheme == "mixi" -> {
                    when (host) {
                        "category" -> {
                            val id =
                                uri.pathSegments.firstOrNull()
                                    ?: uri.getQueryParameter("id")
                            // A blank or missing id drops the link entirely instead of sending a
                            // category without an id.
                            if (id.isNullOrBlank()) {
                                null
                            } else {
                                buildMap {
                                    put("type", "category")
                                    put("id", id)
                                    // The name is added only when present and non-blank, so the
                                    // map has either two or three entries.
                                    uri.getQueryParameter("name")?.takeIf { it.isNotBlank() }?.let {
                                        put("name", it)
                                    }
                                }
                            }
                        }
                        "product" -> {
                            val id =
                                uri.pathSegments.firstOrNull()
                                    ?: uri.getQueryParameter("id")
                            if (id.isNullOrBlank()) {
                                null
                            } else {
                                buildMap {
                                    put("type", "product")
                                    put("id", id)
                                    uri.getQueryParameter("name")?.takeIf { it.isNotBlank() }?.let {
                                        put("name", it)
                                    }
                                }
                            }
                        }
                        "search" -> mapOf("type" to "search")
                        "home" -> mapOf("type" to "home")
                        else -> {
                            // Unknown host: fall back to routing by path segments
                            if (uri.pathSegments.isNotEmpty()) {
                                buildRouteArguments(uri.pathSegments, uri)
                            } else {
                                null
                            }
                        }
                    }
                }
                else -> null
            }

        if (args != null) {
            // Stored before any send, so if the immediate send is skipped the arguments remain for
            // later delivery.
            pendingNavigation = args
            if (allowImmediate && channelReady) {
                channel?.let {
                    it.invokeMethod("onNavigationRequested", args)
                    // Reached only inside let, after invokeMethod was called on a non-null
                    // channel; the call's result is not awaited before clearing.
                    pendingNavigation = null
                }
            }
        }
    }

    /**
     * Chooses the route from the first segment, compared case-insensitively, and uses the second
     * segment verbatim as the id; segments after the second are ignored. Returns null for an empty
     * list, an unknown first segment, or category, product or order without an id.
     */
    fun buildRouteArguments(
        segments: List<String>,
        uri: Uri,
    ): Map<String, Any>? {
        if (segments.isEmpty()) return null
        val first = segments.first().lowercase()

        if (first == "category" && segments.size >= 2) {
            return buildMap {
                put("type", "category")
                put("id", segments[1])
                uri.getQueryParameter("name")?.takeIf { it.isNotBlank() }?.let {
                    put("name", it)
                }
            }
        }

        if (first == "product" && segments.size >= 2) {
            return buildMap {
                put("type", "product")
                put("id", segments[1])
                uri.getQueryParameter("name")?.takeIf { it.isNotBlank() }?.let {
                    put("name", it)
                }
            }
        }

        // Search and home need only the first segment; any segments after it are ignored.
        if (first == "search") {
            return mapOf("type" to "search")
        }

        if (first == "home") {
            return mapOf("type" to "home")
        }

        if (first == "order" && segments.size >= 2) {
            // Unlike category and product, order never carries the name query parameter.
            return mapOf("type" to "order", "id" to segments[1])
        }

        return null
    }
}
