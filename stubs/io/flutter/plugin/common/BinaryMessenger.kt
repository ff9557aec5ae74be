// Stand-in for the Flutter embedding's BinaryMessenger (not served by any registry). No Dart and
// no codec run here: a call reaches the handler set on its channel as a MethodCall, and its reply
// comes back through the Result handed in with it. The messenger answers nothing itself.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    internal fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Dart's side: hands [call] to the handler on [channel]; the handler replies to [result]. */
    fun invokeMethod(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // Throws; Flutter instead replies empty, which Dart reports as MissingPluginException.
        val handler = handlers[channel] ?: throw IllegalStateException("No handler on channel $channel")
        handler.onMethodCall(call, result)
    }
}
