/*
 * Stand-in for the Flutter engine (an engine that no registry serves): it runs no Dart code. It
 * holds the plug-ins, the channels and the platform views, and it is where the Dart side (played
 * by the README's start command and the tests) makes its calls and hears the platform's events.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import io.flutter.plugin.platform.PlatformViewRegistry

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController(context)
    val plugins = PluginRegistry(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor, platformViewsController))

    fun destroy() = plugins.removeAll()
}

class DartExecutor : BinaryMessenger {
    /** The Dart side's ear: each invokeMethod of the platform side, with its channel. */
    fun interface DartListener {
        fun onPlatformCall(channel: String, call: MethodCall)
    }

    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    var dartListener: DartListener? = null

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun invokeMethod(channel: String, call: MethodCall, callback: MethodChannel.Result?) {
        dartListener?.onPlatformCall(channel, call)
        // Dart code registers no handlers here
        callback?.notImplemented()
    }

    /** A call of the Dart side; with no handler on the channel it is not implemented (MissingPluginException). */
    fun callFromDart(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), result) ?: result.notImplemented()
    }
}

class PlatformViewsController(private val context: Context) : PlatformViewRegistry {
    private val factories = HashMap<String, PlatformViewFactory>()

    override fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean {
        if (factories.containsKey(viewTypeId)) return false
        factories[viewTypeId] = factory
        return true
    }

    /** The Dart side's request for a view of a registered type; null for an unknown type. */
    fun createView(viewTypeId: String, viewId: Int, args: Any?): PlatformView? =
        factories[viewTypeId]?.create(context, viewId, args)
}
