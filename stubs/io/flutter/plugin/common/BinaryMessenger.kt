// Stand-in for Flutter's BinaryMessenger (not served on any registry here). It plays Dart's side:
// callFromDart hands a call to the handler registered on a channel and gives back its answer, and
// the calls native code sends to Dart with invokeMethod are kept in sentToDart.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val sentToDart = mutableListOf<Pair<String, MethodCall>>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /**
     * Only records the call, unencoded, while Flutter's messenger sends encoded bytes to the
     * running Dart side.
     */
    fun send(channel: String, call: MethodCall) {
        sentToDart.add(channel to call)
    }

    /** Calls [method] on [channel] as Dart would; a channel with no handler answers not implemented. */
    fun callFromDart(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = handlers[channel] ?: return reply.also { it.notImplemented() }
        handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /** What the handler answered. */
    class Reply : MethodChannel.Result {
        var value: Any? = null
        var errorCode: String? = null
        var isNotImplemented = false

        override fun success(result: Any?) {
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode
        }

        override fun notImplemented() {
            isNotImplemented = true
        }
    }
}
