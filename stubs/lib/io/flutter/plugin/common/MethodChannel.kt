/*
 * Stand-in for the Flutter embedding's channels (Flutter is an engine that no registry serves):
 * only the members the app and its plug-ins call. Messages are passed as objects, not encoded: the
 * engine's DartExecutor delivers the Dart side's calls to the channel's handler and the platform
 * side's invokeMethod events to the Dart side.
 */
package io.flutter.plugin.common

/** The engine's end of the channels: the platform side's handlers and its events for Dart. */
interface BinaryMessenger {
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
    fun invokeMethod(channel: String, call: MethodCall, callback: MethodChannel.Result?)
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    override fun toString() = "$method $arguments"
}

interface MessageCodec<T>

class StandardMessageCodec : MessageCodec<Any?> {
    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
    }
}

class MethodChannel(private val messenger: BinaryMessenger, val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodCallHandler(name, handler)

    @JvmOverloads
    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) =
        messenger.invokeMethod(name, MethodCall(method, arguments), callback)
}
