// Stand-in for the Flutter embedding's MethodChannel (not served by any registry): a named channel
// on a messenger, whose handler answers Dart's calls through a Result.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    /**
     * Flutter's wraps this handler, turning its exceptions into error replies; here they
     * propagate.
     */
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodCallHandler(name, handler)

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }
}
