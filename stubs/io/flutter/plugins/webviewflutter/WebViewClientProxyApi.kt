// Stand-in for the webview_flutter plugin's WebViewClient proxy API (not served on any registry
// here): it passes a WebView's login and HTTP auth requests to the Dart side through a channel.
package io.flutter.plugins.webviewflutter

import android.webkit.HttpAuthHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class WebViewClientProxyApi(messenger: BinaryMessenger) {
    private val channel = MethodChannel(messenger, "webview_flutter/WebViewClient")

    fun onReceivedLoginRequest(client: WebViewClientImpl, view: WebView, realm: String, account: String?, args: String) {
        channel.invokeMethod("onReceivedLoginRequest", mapOf("realm" to realm, "account" to account, "args" to args))
    }

    /**
     * Ignores the client, the view and the handler, while the plugin passes them to Dart too so
     * that Dart can answer the request.
     */
    fun onReceivedHttpAuthRequest(client: WebViewClientImpl, view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
        channel.invokeMethod("onReceivedHttpAuthRequest", mapOf("host" to host, "realm" to realm))
    }

    /**
     * Overrides no WebViewClient callback, unlike the plugin's client, so no WebView event reaches
     * the API through it.
     */
    class WebViewClientImpl(val api: WebViewClientProxyApi) : WebViewClient() {
        companion object {
            @JvmStatic
            fun v(impl: WebViewClientImpl, view: WebView, realm: String, account: String?, args: String) =
                impl.api.onReceivedLoginRequest(impl, view, realm, account, args)

            @JvmStatic
            fun l(impl: WebViewClientImpl, view: WebView, handler: HttpAuthHandler, host: String, realm: String) =
                impl.api.onReceivedHttpAuthRequest(impl, view, handler, host, realm)
        }
    }
}
